/*
 * Groups the identifiers of nine related entities, from client and matter down to collection and
 * legal hold, into one response object. Each id is a plain String that is read and written through
 * its own getter and setter. The fields pair one for one with Names, which carries the matching
 * display names.
 */
package com.selmevik.automate.utils.api.response;

import io.swagger.v3.oas.annotations.media.Schema;

public class Ids {

    /**
     * All nine ids start as null, since the class has only the implicit no-argument constructor,
     * and any id left unset stays null in the response.
     */
    @Schema(description = "Client ID")
    private String clientId;

    @Schema(description = "Matter ID")
    private String matterId;

    @Schema(description = "Library ID")
    private String libraryId;

    @Schema(description = "Workflow ID")
    private String workflowId;

    @Schema(description = "Execution Profile ID")
    private String executionProfileId;

    @Schema(description = "Resource Pool ID")
    private String resourcePoolId;

    @Schema(description = "Processing Job ID")
    private String processingJobId;

    @Schema(description = "Collection ID")
    private String collectionId;

    /**
     * Last of the nine ids; its partner in Names is legalHoldName.
     */
    @Schema(description = "Legal Hold ID")
    private String legalHoldId;


    /**
     * Getters and setters store and return the value as passed, with no format check, so an empty
     * or null id is accepted.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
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

    public String getProcessingJobId() {
        return processingJobId;
    }

    public void setProcessingJobId(String processingJobId) {
        this.processingJobId = processingJobId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }
}
