/*
 * Summary of a collection for lists. It copies a subset of Collection's fields: identity, type,
 * ownership, creation, status and progress. It also holds the user permissions. Logs, computers,
 * details, the legal hold and notice event ids, and the start, end and state-change dates are left
 * out. It is built either through setters or from a full Collection with the copying constructor.
 */
package com.selmevik.automate.utils.models.api.collection;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Summary of a collection for lists.
 */
public class CollectionInfo implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Collection Type")
    private CollectionType collectionType;

    @Schema(description = "Client Id")
    private String clientId;

    @Schema(description = "Matter Id")
    private String matterId;

    @Schema(description = "Data Repository Id")
    private String dataRepositoryId;

    @Schema(description = "Created By")
    private String createdBy;

    @Schema(description = "Created Date")
    private long createdDate;

    @Schema(description = "Status")
    private JobStatus status;

    @Schema(description = "Percentage Complete")
    private Double percentageComplete;

    /**
     * Filled from getUserPermissions of UserPermissionModel, which Collection extends.
     */
    @Schema(description = "User Permissions")
    private Set<Permission> userPermissions;

    /**
     * Leaves all fields null or 0, for setter-based binding.
     */
    public CollectionInfo() {
    }

    /**
     * Copies values one by one from a non-null collection; a null argument throws
     * NullPointerException on the first getter.
     */
    public CollectionInfo(Collection collection) {
        this.id = collection.getId();
        this.name = collection.getName();
        this.description = collection.getDescription();
        this.collectionType = collection.getCollectionType();
        this.clientId = collection.getClientId();
        this.matterId = collection.getMatterId();
        this.dataRepositoryId = collection.getDataRepositoryId();
        this.createdBy = collection.getCreatedBy();
        // Creation is the only date carried over; the other three dates of the collection are
        // dropped.
        this.createdDate = collection.getCreatedDate();
        // Together with Collection.finishedStates, this lets a list tell finished collections from
        // active ones without loading the full object.
        this.status = collection.getStatus();
        // May be null when the collection has reported no progress.
        this.percentageComplete = collection.getPercentageComplete();
        // Stores whatever set getUserPermissions returns; this constructor makes no copy of its
        // own, so callers that change it should copy it first.
        this.userPermissions = collection.getUserPermissions();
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public Double getPercentageComplete() {
        return percentageComplete;
    }

    public void setPercentageComplete(Double percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    /**
     * Returned as stored, so changes to this set show up in the summary.
     */
    public Set<Permission> getUserPermissions() {
        return userPermissions;
    }

    public void setUserPermissions(Set<Permission> userPermissions) {
        this.userPermissions = userPermissions;
    }
}
