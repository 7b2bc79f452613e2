/*
 * Carries the request for submitting a new processing job: its name, the library workflow to run,
 * optional matter, execution profile and resource pool IDs, a priority, notes and a list of
 * parameter values. It is a serializable bean whose fields are read and written through plain
 * getters and setters.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

import org.hibernate.validator.constraints.NotBlank;

public class ProcessingJobSubmission implements Serializable {

    /**
     * NotBlank rejects null, empty and whitespace-only names, but only when a bean validator is
     * run on this object; the setters themselves check nothing.
     */
    @Schema(description="Job Name", example="Processing Job 1", required = true)
    @NotBlank
    private String name;

    @Schema(description="Matter ID", example="11111111-1111-1111-1111-111111111111")
    private String matterId;

    @Schema(description="Execution Profile ID", example="11111111-1111-1111-1111-111111111111")
    private String executionProfileId;

    @Schema(description="Resource Pool ID", example="11111111-1111-1111-1111-111111111111")
    private String resourcePoolId;

    /**
     * The priority is an enum value that stays null when omitted; this class applies no default.
     */
    @Schema(description="Priority", example = "MEDIUM")
    private Priority priority;

    /**
     * Like the name, the workflow ID is marked required in the schema and NotBlank. The other IDs
     * carry neither marking and may be null.
     */
    @Schema(description="Workflow ID", example="11111111-1111-1111-1111-111111111111", required = true)
    @NotBlank
    private String libraryWorkflowId;

    @Schema(description="Job Notes", example="This is a Job submitted using the API")
    private String notes;

    /**
     * The setter stores the list reference as given, with no copy and no check of its entries.
     */
    @Schema(description = "Job Parameters")
    private List<ParameterSubmission> sessionParameters;

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLibraryWorkflowId() {
        return libraryWorkflowId;
    }

    public void setLibraryWorkflowId(String libraryWorkflowId) {
        this.libraryWorkflowId = libraryWorkflowId;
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
