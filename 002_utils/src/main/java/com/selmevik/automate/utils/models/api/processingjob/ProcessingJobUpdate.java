/*
 * Carries the fields that an update to an existing processing job may set: execution profile and
 * resource pool IDs, priority, notes and parameter values. Unlike the submission request, it has
 * no job name, matter ID or workflow ID and no validation annotations, so any field may be null.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

public class ProcessingJobUpdate implements Serializable {

    @Schema(description="Execution Profile ID", example="11111111-1111-1111-1111-111111111111")
    private String executionProfileId;

    @Schema(description="Resource Pool ID", example="11111111-1111-1111-1111-111111111111")
    private String resourcePoolId;

    @Schema(description="Priority", example = "MEDIUM")
    private Priority priority;

    @Schema(description="Job Notes", example="This is a Job submitted using the API")
    private String notes;

    /**
     * The setters store references as given. The class does not copy, merge or check values, so a
     * field left unset simply reads as null.
     */
    @Schema(description = "Job Parameters")
    private List<ParameterSubmission> sessionParameters;

    public String getExecutionProfileId() {
        return executionProfileId;
    }

    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }

    public String getResourcePoolId() {
        return resourcePoolId;
    }

    public void setResourcePoolId(String resourcePoolId) {
        this.resourcePoolId = resourcePoolId;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public List<ParameterSubmission> getSessionParameters() {
        return sessionParameters;
    }

    public void setSessionParameters(List<ParameterSubmission> sessionParameters) {
        this.sessionParameters = sessionParameters;
    }
}
