/*
 * Holds one job row of the version 1 utilization store as a serializable bean. Other rows (matter,
 * resource pool, server, engine, library workflow) are referenced by plain string IDs rather than
 * by object, so joining them is up to whoever reads the row. Every field is a boxed or reference
 * type with no initial value, so any column stays null until its setter is called, and callers
 * must check before unboxing. Java serialization of this row also serializes its Priority and
 * ExecutionState values, so those types must be serializable too.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import com.selmevik.automate.utils.utilization.Priority;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table job)
 */
public class JobUtilizationModel implements Serializable {

    private String jobId;
    private String jobName;
    /**
     * Key of the matter row, which the matter model holds; nothing here checks that such a row
     * exists.
     */
    private String matterId;
    private String resourcePoolId;
    private Priority jobPriority;
    private String jobSubmittedBy;
    /**
     * The three epoch fields are boxed Long, so a job that has not yet started or ended can leave
     * those values null; this class does not fix their unit.
     */
    private Long jobSubmittedEpoch;
    private Long jobStartEpoch;
    private Long jobEndEpoch;
    private String libraryWorkflowId;
    private ExecutionState jobExecutionState;
    /**
     * Boxed Double with no range check here, so any value the writer stores, including null, is
     * kept as given.
     */
    private Double jobPercentageComplete;
    /**
     * The three flags are boxed Boolean, so an unset flag reads as null rather than false, and
     * unboxing it into a plain boolean throws NullPointerException.
     */
    private Boolean jobIsConfidential;
    private Boolean jobHasErrors;
    private Boolean jobHasWarnings;
    /**
     * Keys of the server and engine rows the job ran on, as plain strings.
     */
    private String serverId;
    private String engineId;
    /**
     * The four version fields are free text, and no format is checked.
     */
    private String jobSchedulerVersion;
    private String jobEngineServerVersion;
    private String jobEngineWorkflowVersion;
    private String jobEngineNuixVersion;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public Priority getJobPriority() {
        return jobPriority;
    }

    public void setJobPriority(Priority jobPriority) {
        this.jobPriority = jobPriority;
    }

    public String getJobSubmittedBy() {
        return jobSubmittedBy;
    }

    public void setJobSubmittedBy(String jobSubmittedBy) {
        this.jobSubmittedBy = jobSubmittedBy;
    }

    public Long getJobSubmittedEpoch() {
        return jobSubmittedEpoch;
    }

    public void setJobSubmittedEpoch(Long jobSubmittedEpoch) {
        this.jobSubmittedEpoch = jobSubmittedEpoch;
    }

    public Long getJobStartEpoch() {
        return jobStartEpoch;
    }

    public void setJobStartEpoch(Long jobStartEpoch) {
        this.jobStartEpoch = jobStartEpoch;
    }

    public Long getJobEndEpoch() {
        return jobEndEpoch;
    }

    public void setJobEndEpoch(Long jobEndEpoch) {
        this.jobEndEpoch = jobEndEpoch;
    }

    public String getLibraryWorkflowId() {
        return libraryWorkflowId;
    }

    public void setLibraryWorkflowId(String libraryWorkflowId) {
        this.libraryWorkflowId = libraryWorkflowId;
    }

    public ExecutionState getJobExecutionState() {
        return jobExecutionState;
    }

    public void setJobExecutionState(ExecutionState jobExecutionState) {
        this.jobExecutionState = jobExecutionState;
    }

    public Double getJobPercentageComplete() {
        return jobPercentageComplete;
    }

    public void setJobPercentageComplete(Double jobPercentageComplete) {
        this.jobPercentageComplete = jobPercentageComplete;
    }

    public Boolean getJobIsConfidential() {
        return jobIsConfidential;
    }

    public void setJobIsConfidential(Boolean jobIsConfidential) {
        this.jobIsConfidential = jobIsConfidential;
    }

    public Boolean getJobHasErrors() {
        return jobHasErrors;
    }

    public void setJobHasErrors(Boolean jobHasErrors) {
        this.jobHasErrors = jobHasErrors;
    }

    public Boolean getJobHasWarnings() {
        return jobHasWarnings;
    }

    public void setJobHasWarnings(Boolean jobHasWarnings) {
        this.jobHasWarnings = jobHasWarnings;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public String getJobSchedulerVersion() {
        return jobSchedulerVersion;
    }

    public void setJobSchedulerVersion(String jobSchedulerVersion) {
        this.jobSchedulerVersion = jobSchedulerVersion;
    }

    public String getJobEngineServerVersion() {
        return jobEngineServerVersion;
    }

    public void setJobEngineServerVersion(String jobEngineServerVersion) {
        this.jobEngineServerVersion = jobEngineServerVersion;
    }

    public String getJobEngineWorkflowVersion() {
        return jobEngineWorkflowVersion;
    }

    public void setJobEngineWorkflowVersion(String jobEngineWorkflowVersion) {
        this.jobEngineWorkflowVersion = jobEngineWorkflowVersion;
    }

    public String getJobEngineNuixVersion() {
        return jobEngineNuixVersion;
    }

    public void setJobEngineNuixVersion(String jobEngineNuixVersion) {
        this.jobEngineNuixVersion = jobEngineNuixVersion;
    }
}
