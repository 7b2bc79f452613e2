/*
 * Builds the JSON view of one upload for listings from an UploadInfo, copying its fields and
 * asking the upload service whether a request currently holds its lock. With redact set, name and
 * relative path become empty strings and the upload URI becomes null; the other fields, including
 * owner key and addresses, are copied unchanged. Client, matter and data repository IDs are not
 * taken from the upload and stay null until the caller sets them.
 */
package com.selmevik.scheduler.tus.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.models.internal.dataset.UploadInfoState;
import com.selmevik.scheduler.tus.TusFileUploadService;
import com.selmevik.scheduler.tus.upload.UploadInfo;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An upload as the upload lists show it. Redacted, it hides the file name, path and upload URI.
 */
public class UploadInfoModel {

    @Schema(description = "Id")
    @JsonProperty
    private String id;

    @Schema(description = "Name")
    @JsonProperty
    private String name;

    @Schema(description = "Relative Path")
    @JsonProperty
    private String relativePath;

    @Schema(description = "Upload URI")
    @JsonProperty
    private String uploadUri;

    @Schema(description = "Owner Key")
    @JsonProperty
    private String ownerKey;

    @Schema(description = "Client Id")
    @JsonProperty
    private String clientId;

    @Schema(description = "Matter Id")
    @JsonProperty
    private String matterId;

    @Schema(description = "Data Repository Id")
    @JsonProperty
    private String dataRepositoryId;

    @Schema(description = "Dataset Id")
    @JsonProperty
    private String datasetId;

    /**
     * Bytes received so far; read with length it shows progress, for example 25 of 100 bytes.
     */
    @Schema(description = "Offset")
    @JsonProperty
    private Long offset;

    @Schema(description = "Length")
    @JsonProperty
    private Long length;

    @Schema(description = "Creation Timestamp")
    @JsonProperty
    private Long creationTimestamp;

    @Schema(description = "Expiration Timestamp")
    @JsonProperty
    private Long expirationTimestamp;

    /**
     * Copied once at construction, so the model does not follow later changes to the upload.
     */
    @Schema(description = "State")
    @JsonProperty
    private UploadInfoState state;

    /**
     * Read from the service's in-memory locks at construction, so it is a snapshot of that moment.
     */
    @Schema(description = "Locked")
    @JsonProperty
    private boolean locked;

    /**
     * Taken from the upload's own progress check, independent of the lock flag.
     */
    @Schema(description = "Upload In Progress")
    @JsonProperty
    private boolean uploadInProgress;

    @Schema(description = "Client IP Addresses")
    @JsonProperty
    private String clientIpAddresses;

    @Schema(description = "Server IP Address")
    @JsonProperty
    private String serverIpAddress;

    @Schema(description = "Server Name")
    @JsonProperty
    private String serverName;

    @Schema(description = "Server Role")
    @JsonProperty
    private String serverRole;

    public UploadInfoModel(UploadInfo uploadInfo, TusFileUploadService tusFileUploadService) {
        // Shorthand for an unredacted model.
        this(uploadInfo, tusFileUploadService, false);
    }

    public UploadInfoModel(UploadInfo uploadInfo, TusFileUploadService tusFileUploadService, boolean redact) {
        // The upload must already have an ID, since toString is called on it.
        this.id = uploadInfo.getId().toString();
        // The file name comes from the filename metadata key, falling back to name.
        this.name = redact ? "" : uploadInfo.getFileName(uploadInfo.getMetadata());
        this.relativePath = redact ? "" : uploadInfo.getRelativePath();
        // A redacted URI is null, while redacted name and path are empty strings.
        this.uploadUri = redact ? null : uploadInfo.getUploadUri();
        this.ownerKey = uploadInfo.getOwnerKey();
        // An upload's location identifier is the dataset it goes to.
        this.datasetId = uploadInfo.getLocationIdentifier();
        this.offset = uploadInfo.getOffset();
        this.length = uploadInfo.getLength();
        this.creationTimestamp = uploadInfo.getCreationTimestamp();
        this.expirationTimestamp = uploadInfo.getExpirationTimestamp();
        this.state = uploadInfo.getState();
        this.locked = tusFileUploadService.isLocked(uploadInfo);
        this.uploadInProgress = uploadInfo.isUploadInProgress();
        this.clientIpAddresses = uploadInfo.getClientIpAddresses();
        this.serverIpAddress = uploadInfo.getServerIpAddress();
        this.serverName = uploadInfo.getServerName();
        this.serverRole = uploadInfo.getServerRole();
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getOwnerKey() {
        return ownerKey;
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

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public String getClientIpAddresses() {
        return clientIpAddresses;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServerRole() {
        return serverRole;
    }
}
