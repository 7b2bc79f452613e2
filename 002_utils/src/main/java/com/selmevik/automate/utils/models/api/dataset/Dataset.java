/*
 * Carries one dataset for the API: identity, owning matter and repository, type, lifecycle state,
 * path naming, links to a collection and a notice event, file metadata headers, a space budget and
 * timestamps. setDefaults fills type, state and path format, and takeSpace draws the budget down.
 * The is* tests read the state, and JsonIgnore keeps them out of JSON, so serialized output
 * carries only the state field itself.
 */
package com.selmevik.automate.utils.models.api.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import io.swagger.v3.oas.annotations.media.Schema;
import java.util.List;

/**
 * A dataset: a set of files uploaded or collected into a data repository for a matter.
 */
public class Dataset extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    /**
     * A primitive int, so it reads 0 when never set; nothing in this class assigns or checks it.
     */
    @Schema(description = "Number")
    private int number;

    @Schema(description = "Matter Id")
    private String matterId;

    @Schema(description = "Data Repository Id")
    private String dataRepositoryId;

    /**
     * Null until setDefaults picks MANAGED; DataRepository.isCompatible also reads both null and
     * ECC as MANAGED.
     */
    @Schema(description = "Type")
    private DatasetType type;

    /**
     * Null until setDefaults sets DRAFT, and while it is null every is* test returns false.
     */
    @Schema(description = "State")
    private DatasetState state;

    @Schema(description = "Path Format")
    private DatasetPathFormat pathFormat;

    @Schema(description = "Path")
    private String path;

    @Schema(description = "Collection Id")
    private String collectionId;

    @Schema(description = "Collection Target Id")
    private String collectionTargetId;

    @Schema(description = "Notice Event Id")
    private String noticeEventId;

    @Schema(description = "Dataset Custodian")
    private String datasetCustodian;

    /**
     * The setter stores the caller's list itself, so later changes to that list show here.
     */
    @Schema(description = "File Metadata Headers")
    private List<String> fileMetadataHeaders;

    /**
     * Remaining space for the dataset; when it is null, takeSpace changes nothing.
     */
    @Schema(description = "Usable Space")
    private Long usableSpace;

    /**
     * These timestamps are nullable and are set only through their setters; nothing in this class
     * fills or orders them.
     */
    @Schema(description = "Created Date")
    private Long createdDate;

    @Schema(description = "Last Modified Date")
    private Long lastModifiedDate;

    @Schema(description = "Finalized Date")
    private Long finalizedDate;

    @Schema(description = "Archived Date")
    private Long archivedDate;

    /**
     * Calls the superclass clone with no try, so that clone throws no checked exception; unlike
     * DataRepository.clone, no field is copied separately here.
     */
    @Override
    public Dataset clone() {
        return (Dataset) super.clone();
    }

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

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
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

    public DatasetType getType() {
        return type;
    }

    public void setType(DatasetType type) {
        this.type = type;
    }

    public DatasetState getState() {
        return state;
    }

    public void setState(DatasetState state) {
        this.state = state;
    }

    public DatasetPathFormat getPathFormat() {
        return pathFormat;
    }

    public void setPathFormat(DatasetPathFormat pathFormat) {
        this.pathFormat = pathFormat;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionTargetId() {
        return collectionTargetId;
    }

    public void setCollectionTargetId(String collectionTargetId) {
        this.collectionTargetId = collectionTargetId;
    }

    public String getNoticeEventId() {
        return noticeEventId;
    }

    public void setNoticeEventId(String noticeEventId) {
        this.noticeEventId = noticeEventId;
    }

    public String getDatasetCustodian() {
        return datasetCustodian;
    }

    public void setDatasetCustodian(String datasetCustodian) {
        this.datasetCustodian = datasetCustodian;
    }

    public List<String> getFileMetadataHeaders() {
        return fileMetadataHeaders;
    }

    public void setFileMetadataHeaders(List<String> fileMetadataHeaders) {
        this.fileMetadataHeaders = fileMetadataHeaders;
    }

    public Long getUsableSpace() {
        return usableSpace;
    }

    public void setUsableSpace(Long usableSpace) {
        this.usableSpace = usableSpace;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public Long getFinalizedDate() {
        return finalizedDate;
    }

    public void setFinalizedDate(Long finalizedDate) {
        this.finalizedDate = finalizedDate;
    }

    public Long getArchivedDate() {
        return archivedDate;
    }

    public void setArchivedDate(Long archivedDate) {
        this.archivedDate = archivedDate;
    }

    /**
     * Three independent null checks, so a value already set is kept and a second call changes
     * nothing.
     */
    public void setDefaults() {
        if (type == null) {
            type = DatasetType.MANAGED;
        }
        if (state == null) {
            state = DatasetState.DRAFT;
        }
        if (pathFormat == null) {
            pathFormat = DatasetPathFormat.IDS_FULL;
        }
    }

    /**
     * Lowers the space left for this dataset by the given number of bytes, when a limit is set.
     */
    public void takeSpace(long size) {
        if (usableSpace != null) {
            // Not clamped at zero: 100 less 300 leaves -200, and a negative size adds space back.
            usableSpace -= size;
        }
    }

    @JsonIgnore
    public boolean isDraft() {
        // == is exact for enum constants, so no equals call or null check is needed.
        return state == DatasetState.DRAFT;
    }

    @JsonIgnore
    public boolean isActiveCollection() {
        return state == DatasetState.ACTIVE_COLLECTION;
    }

    @JsonIgnore
    public boolean isFinalized() {
        return state == DatasetState.FINALIZED;
    }

    @JsonIgnore
    public boolean isHidden() {
        return state == DatasetState.HIDDEN;
    }

    @JsonIgnore
    public boolean isArchived() {
        return state == DatasetState.ARCHIVED;
    }

    @JsonIgnore
    public boolean isExpired() {
        return state == DatasetState.EXPIRED;
    }

    @JsonIgnore
    public boolean isDeleted() {
        return state == DatasetState.DELETED;
    }
}
