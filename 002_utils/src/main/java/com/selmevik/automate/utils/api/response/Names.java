/*
 * Groups the display names of nine related entities (client, matter, library, workflow, execution
 * profile, resource pool, processing job, collection and legal hold) into one response object.
 * Each name is a plain String with its own getter and setter. The fields line up one to one with
 * the ids held in Ids, so a caller can fill both from the same entity.
 */
package com.selmevik.automate.utils.api.response;

import io.swagger.v3.oas.annotations.media.Schema;

public class Names {

    /**
     * Every name is null until its setter runs, because the class has only the implicit
     * no-argument constructor.
     */
    @Schema(description = "Client Name")
    private String clientName;

    @Schema(description = "Matter Name")
    private String matterName;

    @Schema(description = "Library Name")
    private String libraryName;

    @Schema(description = "Workflow Name")
    private String workflowName;

    @Schema(description = "Execution Profile Name")
    private String executionProfileName;

    @Schema(description = "Resource Pool Name")
    private String resourcePoolName;

    @Schema(description = "Processing Job Name")
    private String processingJobName;

    @Schema(description = "Collection Name")
    private String collectionName;

    /**
     * Last of the nine names; its partner in Ids is legalHoldId.
     */
    @Schema(description = "Legal Hold Name")
    private String legalHoldName;


    /**
     * Accessors keep and return the exact String given; nothing trims it or rejects a null or
     * empty name.
     */
    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getMatterName() {
        return matterName;
    }

    public void setMatterName(String matterName) {
        this.matterName = matterName;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getExecutionProfileName() {
        return executionProfileName;
    }

    public void setExecutionProfileName(String executionProfileName) {
        this.executionProfileName = executionProfileName;
    }

    public String getResourcePoolName() {
        return resourcePoolName;
    }

    public void setResourcePoolName(String resourcePoolName) {
        this.resourcePoolName = resourcePoolName;
    }

    public String getProcessingJobName() {
        return processingJobName;
    }

    public void setProcessingJobName(String processingJobName) {
        this.processingJobName = processingJobName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getLegalHoldName() {
        return legalHoldName;
    }

    public void setLegalHoldName(String legalHoldName) {
        this.legalHoldName = legalHoldName;
    }
}
