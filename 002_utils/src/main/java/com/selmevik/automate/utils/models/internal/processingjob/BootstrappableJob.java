/*
 * Serializable carrier bundling a JobModel, the workflow as XML text, an ExecutionProfileModel and
 * two String-keyed maps, one of DatasetMetadata and one of FileLibraryFile. An instance can be
 * built empty, from the first three parts, or as a copy of another instance. Apart from the
 * constructors, the class has only accessors that store and return references as given.
 */
package com.selmevik.automate.utils.models.internal.processingjob;

import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Map;

/**
 * Everything an engine needs to start a job: the job, its workflow, its execution profile, data set metadata and library files.
 */
public class BootstrappableJob implements Serializable {

    @Schema(description = "Job Model")
    private JobModel jobModel;

    @Schema(description = "Workflow Xml")
    private String workflowXml;

    @Schema(description = "Execution Profile")
    private ExecutionProfileModel executionProfile;

    @Schema(description = "Data Sets Metadata")
    private Map<String, DatasetMetadata> dataSetsMetadata;

    @Schema(description = "File Library Files")
    private Map<String, FileLibraryFile> fileLibraryFiles;

    public BootstrappableJob() {
    }

    /**
     * Leaves both maps null; callers that need data set metadata or library files must set them
     * afterwards.
     */
    public BootstrappableJob(JobModel jobModel, String workflowXml, ExecutionProfileModel executionProfile) {
        this.jobModel = jobModel;
        this.workflowXml = workflowXml;
        this.executionProfile = executionProfile;
    }

    /**
     * The job is copied through the JobModel copy constructor, which duplicates its session
     * parameters, so they can be decrypted on the copy alone; the other fields are shared.
     */
    public BootstrappableJob(BootstrappableJob other) {
        // A null job stays null rather than being passed to the JobModel copy constructor.
        this.jobModel = other.jobModel == null ? null : new JobModel(other.jobModel);
        this.workflowXml = other.workflowXml;
        this.executionProfile = other.executionProfile;
        // These are the same map instances as the source's, so putting or removing an entry
        // through either object is visible in both.
        this.dataSetsMetadata = other.dataSetsMetadata;
        this.fileLibraryFiles = other.fileLibraryFiles;
    }

    public JobModel getJobModel() {
        return jobModel;
    }

    public void setJobModel(JobModel jobModel) {
        this.jobModel = jobModel;
    }

    public String getWorkflowXml() {
        return workflowXml;
    }

    public void setWorkflowXml(String workflowXml) {
        this.workflowXml = workflowXml;
    }

    public ExecutionProfileModel getExecutionProfile() {
        return executionProfile;
    }

    public void setExecutionProfile(ExecutionProfileModel executionProfile) {
        this.executionProfile = executionProfile;
    }

    public Map<String, DatasetMetadata> getDataSetsMetadata() {
        return dataSetsMetadata;
    }

    public void setDataSetsMetadata(Map<String, DatasetMetadata> dataSetsMetadata) {
        this.dataSetsMetadata = dataSetsMetadata;
    }

    public Map<String, FileLibraryFile> getFileLibraryFiles() {
        return fileLibraryFiles;
    }

    public void setFileLibraryFiles(Map<String, FileLibraryFile> fileLibraryFiles) {
        this.fileLibraryFiles = fileLibraryFiles;
    }
}
