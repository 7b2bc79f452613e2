/*
 * Gathers what a caller sends to define a Purview collection. It holds naming text, links to a
 * client, matter and user service by ID string, and four option objects for the case, review set,
 * export and processing job stages. Every field is null until set, and each setter stores what it
 * receives with no checks or defaults.
 */
package com.selmevik.automate.utils.models.api.purview;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A Purview collection as submitted.
 */
public class PurviewCollectionSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    /**
     * The client, matter and user service are named by ID string only; nothing here resolves them
     * or checks that the matter belongs to the client.
     */
    @Schema(description = "Client Id")
    private String clientId;

    @Schema(description = "Matter Id")
    private String matterId;

    @Schema(description = "User Service Id")
    private String userServiceId;

    /**
     * The case, review set and export options are separate objects, so any one can be left null
     * while the others are set.
     */
    @Schema(description = "Case Options")
    private EDiscoveryCaseOptions caseOptions;

    @Schema(description = "Review Set Options")
    private EDiscoveryReviewSetOptions reviewSetOptions;

    @Schema(description = "Export Options")
    private EDiscoveryExportOptions exportOptions;

    /**
     * Like the other option groups, this is stored as given, not copied.
     */
    @Schema(description = "Processing Job Options")
    private ProcessingJobOptions processingJobOptions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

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

    public String getUserServiceId() {
        return userServiceId;
    }

    public void setUserServiceId(String userServiceId) {
        this.userServiceId = userServiceId;
    }

    public EDiscoveryCaseOptions getCaseOptions() {
        return caseOptions;
    }

    public void setCaseOptions(EDiscoveryCaseOptions caseOptions) {
        this.caseOptions = caseOptions;
    }

    public EDiscoveryReviewSetOptions getReviewSetOptions() {
        return reviewSetOptions;
    }

    public void setReviewSetOptions(EDiscoveryReviewSetOptions reviewSetOptions) {
        this.reviewSetOptions = reviewSetOptions;
    }

    public EDiscoveryExportOptions getExportOptions() {
        return exportOptions;
    }

    public void setExportOptions(EDiscoveryExportOptions exportOptions) {
        this.exportOptions = exportOptions;
    }

    public ProcessingJobOptions getProcessingJobOptions() {
        return processingJobOptions;
    }

    public void setProcessingJobOptions(ProcessingJobOptions processingJobOptions) {
        this.processingJobOptions = processingJobOptions;
    }
}
