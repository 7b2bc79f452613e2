/*
 * Carries one data repository for the API: identity, type and storage location, status, space and
 * size limits, and flags for automatic hiding, archiving and expiry of its datasets. setDefaults
 * fills type, status and description when absent. isCompatible decides by type whether a dataset
 * may live here. clone copies the repository and gives the copy its own storage account. Every
 * field is a reference type, so any of them can be null until set.
 */
package com.selmevik.automate.utils.models.api.dataset;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.internal.dataset.UsableSpace;
import io.swagger.v3.oas.annotations.media.Schema;
import java.util.Set;

/**
 * A data repository: the storage where datasets are kept.
 */
public class DataRepository extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    /**
     * isCompatible treats null as MANAGED, and setDefaults stores MANAGED when null, so the stored
     * value and the compatibility check agree once defaults have run.
     */
    @Schema(description = "Type")
    private DatasetType type;

    @Schema(description = "Path")
    private String path;

    /**
     * May be null; clone handles that case and otherwise gives the copy its own instance.
     */
    @Schema(description = "Azure Storage Account")
    private AzureStorageAccount azureStorageAccount;

    /**
     * setDefaults replaces null with a default-constructed Status.
     */
    @Schema(description = "Status")
    private Status status;

    /**
     * An object of type UsableSpace; computeFileSystemUsableSpace beside it is only a stored flag,
     * and nothing in this class computes either.
     */
    @Schema(description = "Usable Space")
    private UsableSpace usableSpace;

    @Schema(description = "Compute File System Usable Space")
    private Boolean computeFileSystemUsableSpace;

    /**
     * These flags are Boolean, not boolean, so null is possible; unboxing one, as in if
     * (getQuotaEnabled()), throws NullPointerException, and setDefaults does not fill them.
     */
    @Schema(description = "Quota Enabled")
    private Boolean quotaEnabled;

    /**
     * Paired with quotaEnabled, but nothing here checks one against the other, so a quota may be
     * set while disabled and the reverse; the same holds for datasetMaxSize and uploadMaxSize with
     * their flags.
     */
    @Schema(description = "Quota")
    private Long quota;

    @Schema(description = "Dataset Max Size Enabled")
    private Boolean datasetMaxSizeEnabled;

    @Schema(description = "Dataset Max Size")
    private Long datasetMaxSize;

    @Schema(description = "Upload Max Size Enabled")
    private Boolean uploadMaxSizeEnabled;

    @Schema(description = "Upload Max Size")
    private Long uploadMaxSize;

    @Schema(description = "Dataset Auto Hide")
    private Boolean datasetAutoHide;

    @Schema(description = "Dataset Auto Archive")
    private Boolean datasetAutoArchive;

    @Schema(description = "Dataset Auto Archive Job Error")
    private Boolean datasetAutoArchiveJobError;

    @Schema(description = "Dataset Auto Archive Job Soft Error")
    private Boolean datasetAutoArchiveJobSoftError;

    @Schema(description = "Dataset Auto Archive Job Warning")
    private Boolean datasetAutoArchiveJobWarning;

    @Schema(description = "Dataset Auto Expire Interval")
    private Long datasetAutoExpireInterval;

    /**
     * Stored as given: no case or leading-dot normalizing happens in this class.
     */
    @Schema(description = "Allowed File Extensions")
    private Set<String> allowedFileExtensions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public DatasetType getType() {
        return type;
    }

    public void setType(DatasetType type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public AzureStorageAccount getAzureStorageAccount() {
        return azureStorageAccount;
    }

    public void setAzureStorageAccount(AzureStorageAccount azureStorageAccount) {
        this.azureStorageAccount = azureStorageAccount;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public UsableSpace getUsableSpace() {
        return usableSpace;
    }

    public void setUsableSpace(UsableSpace usableSpace) {
        this.usableSpace = usableSpace;
    }

    public Boolean getComputeFileSystemUsableSpace() {
        return computeFileSystemUsableSpace;
    }

    public void setComputeFileSystemUsableSpace(Boolean computeFileSystemUsableSpace) {
        this.computeFileSystemUsableSpace = computeFileSystemUsableSpace;
    }

    public Boolean getQuotaEnabled() {
        return quotaEnabled;
    }

    public void setQuotaEnabled(Boolean quotaEnabled) {
        this.quotaEnabled = quotaEnabled;
    }

    public Long getQuota() {
        return quota;
    }

    public void setQuota(Long quota) {
        this.quota = quota;
    }

    public Boolean getDatasetMaxSizeEnabled() {
        return datasetMaxSizeEnabled;
    }

    public void setDatasetMaxSizeEnabled(Boolean datasetMaxSizeEnabled) {
        this.datasetMaxSizeEnabled = datasetMaxSizeEnabled;
    }

    public Long getDatasetMaxSize() {
        return datasetMaxSize;
    }

    public void setDatasetMaxSize(Long datasetMaxSize) {
        this.datasetMaxSize = datasetMaxSize;
    }

    public Boolean getUploadMaxSizeEnabled() {
        return uploadMaxSizeEnabled;
    }

    public void setUploadMaxSizeEnabled(Boolean uploadMaxSizeEnabled) {
        this.uploadMaxSizeEnabled = uploadMaxSizeEnabled;
    }

    public Long getUploadMaxSize() {
        return uploadMaxSize;
    }

    public void setUploadMaxSize(Long uploadMaxSize) {
        this.uploadMaxSize = uploadMaxSize;
    }

    public Boolean getDatasetAutoHide() {
        return datasetAutoHide;
    }

    public void setDatasetAutoHide(Boolean datasetAutoHide) {
        this.datasetAutoHide = datasetAutoHide;
    }

    public Boolean getDatasetAutoArchive() {
        return datasetAutoArchive;
    }

    public void setDatasetAutoArchive(Boolean datasetAutoArchive) {
        this.datasetAutoArchive = datasetAutoArchive;
    }

    public Boolean getDatasetAutoArchiveJobError() {
        return datasetAutoArchiveJobError;
    }

    public void setDatasetAutoArchiveJobError(Boolean datasetAutoArchiveJobError) {
        this.datasetAutoArchiveJobError = datasetAutoArchiveJobError;
    }

    public Boolean getDatasetAutoArchiveJobSoftError() {
        return datasetAutoArchiveJobSoftError;
    }

    public void setDatasetAutoArchiveJobSoftError(Boolean datasetAutoArchiveJobSoftError) {
        this.datasetAutoArchiveJobSoftError = datasetAutoArchiveJobSoftError;
    }

    public Boolean getDatasetAutoArchiveJobWarning() {
        return datasetAutoArchiveJobWarning;
    }

    public void setDatasetAutoArchiveJobWarning(Boolean datasetAutoArchiveJobWarning) {
        this.datasetAutoArchiveJobWarning = datasetAutoArchiveJobWarning;
    }

    public Long getDatasetAutoExpireInterval() {
        return datasetAutoExpireInterval;
    }

    public void setDatasetAutoExpireInterval(Long datasetAutoExpireInterval) {
        this.datasetAutoExpireInterval = datasetAutoExpireInterval;
    }

    public Set<String> getAllowedFileExtensions() {
        return allowedFileExtensions;
    }

    public void setAllowedFileExtensions(Set<String> allowedFileExtensions) {
        this.allowedFileExtensions = allowedFileExtensions;
    }

    /**
     * Fills only null fields.
     */
    public void setDefaults() {
        // Each check is independent, so a field that already has a value, even an empty one, is
        // left alone.
        if (description == null) {
            description = "";
        }
        if (type == null) {
            type = DatasetType.MANAGED;
        }
        if (status == null) {
            // A fresh Status each time, so repositories defaulted here never share one status
            // object.
            status = new Status();
        }
    }

    /**
     * A dataset fits a repository of its own type; a dataset without a type, or one an ECC
     * collection fills (kept in a managed repository), counts as MANAGED.
     */
    public boolean isCompatible(Dataset dataset) {
        // Maps the dataset's type so that null or ECC become MANAGED and other types stay as they
        // are; a null dataset throws NullPointerException. Example: an ECC dataset against a
        // repository of null type compares MANAGED with MANAGED and returns true, while an
        // IN_PLACE dataset against a MANAGED repository returns false.
        DatasetType datasetType = dataset.getType() == null || dataset.getType() == DatasetType.ECC ? DatasetType.MANAGED : dataset.getType();
        // Only a null repository type is mapped. An ECC repository stays ECC, and since no dataset
        // type is still ECC after the line above, such a repository matches no dataset.
        DatasetType repositoryType = type == null ? DatasetType.MANAGED : type;
        return datasetType == repositoryType;
    }

    /**
     * The Azure storage account is cloned too, so its key can be cleared on the copy alone.
     */
    @Override
    public DataRepository clone() {
        DataRepository cloned = (DataRepository) super.clone();
        // The copy gets its own account instance, so a setter called on the clone's account, such
        // as setAccountKey, leaves this repository's account unchanged; a null account stays null.
        cloned.azureStorageAccount = azureStorageAccount == null ? null : azureStorageAccount.clone();
        return cloned;
    }
}
