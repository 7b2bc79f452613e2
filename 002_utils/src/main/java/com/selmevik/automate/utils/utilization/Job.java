/*
 * Describes one job as a mutable serializable bean. It holds timing epochs, the execution state,
 * progress, error and warning flags, the ids of related records, a priority and a name-to-value
 * parameter map. Matter, resource pool, execution profile, engine and workflow are referenced only
 * by id strings, never by object. getParameters expands the parameter map into one Parameter per
 * entry, each stamped with this job's id. It is marked for Jackson to skip, so the derived list is
 * not serialized next to jobParameters.
 */
package com.selmevik.automate.utils.utilization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Job as recorded in utilization records; parameters are stored apart (parameterV2)
 */
public class Job implements Serializable {

    private String jobId;
    /**
     * Submission, start and end times are boxed Longs, so null means the time has not been set; no
     * setter checks that start is at or after submission, or that end is at or after start.
     */
    private Long jobSubmissionEpoch;
    private Long jobStartEpoch;
    private Long jobEndEpoch;
    /**
     * ExecutionState comes from the workflow package and stays null until set.
     */
    private ExecutionState jobExecutionState;
    /**
     * Boxed Double with no range check in the setter, so any value, including null, is accepted.
     */
    private Double jobPercentageComplete;
    /**
     * The error, warning and soft-error flags are boxed Booleans that are set independently, so
     * null is a third state and unboxing without a check throws.
     */
    private Boolean jobHasErrors;
    private Boolean jobHasWarnings;
    private String matterId;
    private String resourcePoolId;
    private String executionProfileId;
    private String engineId;
    private String workflowId;
    private String jobName;
    private String jobSubmittedByUserId;
    private String jobModifiedByUserId;
    /**
     * Priority ranks run from LOWEST (0) to HIGHEST (4). When a rank comes in as an integer,
     * Priority.fromInteger turns null or an out-of-range value such as 7 into MEDIUM.
     */
    private Priority jobPriority;
    private Boolean excludeMetrics;
    private Boolean jobHasSoftErrors;
    /**
     * The setter stores the given map reference without copying it, so later changes to that map
     * show up in getParameters.
     */
    private Map<String, String> jobParameters;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Long getJobSubmissionEpoch() {
        return jobSubmissionEpoch;
    }

    public void setJobSubmissionEpoch(Long jobSubmissionEpoch) {
        this.jobSubmissionEpoch = jobSubmissionEpoch;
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

    public String getExecutionProfileId() {
        return executionProfileId;
    }

    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }

    public String getEngineId() {
        return engineId;
    }

    public void setEngineId(String engineId) {
        this.engineId = engineId;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobSubmittedByUserId() {
        return jobSubmittedByUserId;
    }

    public void setJobSubmittedByUserId(String jobSubmittedByUserId) {
        this.jobSubmittedByUserId = jobSubmittedByUserId;
    }

    public String getJobModifiedByUserId() {
        return jobModifiedByUserId;
    }

    public void setJobModifiedByUserId(String jobModifiedByUserId) {
        this.jobModifiedByUserId = jobModifiedByUserId;
    }

    public Priority getJobPriority() {
        return jobPriority;
    }

    public void setJobPriority(Priority jobPriority) {
        this.jobPriority = jobPriority;
    }

    public Boolean getExcludeMetrics() {
        return excludeMetrics;
    }

    public void setExcludeMetrics(Boolean excludeMetrics) {
        this.excludeMetrics = excludeMetrics;
    }

    public Boolean getJobHasSoftErrors() {
        return jobHasSoftErrors;
    }

    public void setJobHasSoftErrors(Boolean jobHasSoftErrors) {
        this.jobHasSoftErrors = jobHasSoftErrors;
    }

    public Map<String, String> getJobParameters() {
        return jobParameters;
    }

    public void setJobParameters(Map<String, String> jobParameters) {
        this.jobParameters = jobParameters;
    }

    /**
     * The job parameters as parameter records of this job
     */
    @JsonIgnore
    public List<Parameter> getParameters() {
        // A null map gives null, not an empty list, so callers must check; an empty map gives an
        // empty list.
        if (jobParameters == null) {
            return null;
        }
        List<Parameter> parameters = new ArrayList<>();
        // The list follows the entry iteration order of whatever Map implementation was passed in,
        // so it is ordered only if that map is.
        for (Map.Entry<String, String> jobParameter : jobParameters.entrySet()) {
            Parameter parameter = new Parameter();
            // jobId is read at call time, so set it before calling this. For example, jobId "J1"
            // with {"a":"1","b":"2"} gives two Parameters, (J1, a, 1) and (J1, b, 2). A null jobId
            // leaves every Parameter's job id null.
            parameter.setJobId(jobId);
            parameter.setParameterName(jobParameter.getKey());
            parameter.setParameterValue(jobParameter.getValue());
            parameters.add(parameter);
        }
        return parameters;
    }
}
