/*
 * Records one firing of a collection configuration for a legal hold: the hold, collection, user,
 * configuration and notice event it came from, the datasets involved, when it fired as an
 * epoch-millisecond value, the trigger kind and a Status. clone() gives a shallow copy, and
 * getStatus creates a Status on first read so callers can use it without a null check.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import com.selmevik.automate.utils.api.response.Status;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

public class CollectionEvent implements Cloneable {
    @Schema(description = "ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Legal Hold ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String legalHoldId;

    @Schema(description = "Collection ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String collectionId;

    @Schema(description = "User ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String userId;

    @Schema(description = "Collection Configuration ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String collectionConfigurationId;

    @Schema(description = "Collection Configuration ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String noticeEventId;

    /**
     * Held exactly as passed to setDatasetIds; clones share the same set.
     */
    @Schema(description = "Dataset ID",
            example = "11111111-1111-1111-1111-111111111111")
    private Set<String> datasetIds;

    @Schema(description = "Trigger Date (Epoch)",
            example = "1641034800000")
    private long triggeredDate;

    @Schema(description = "Collection Trigger",
            example = "ON_HOLD")
    private CollectionTrigger trigger;

    @Schema(description = "Collection Event Status")
    private Status status;

    public CollectionEvent() {}

    /**
     * Object.clone copies references, so the clone shares datasetIds and, if already created, the
     * status object; updating status through one updates it for the other.
     */
    @Override
    public CollectionEvent clone() {
        try {
            return (CollectionEvent)super.clone();
        }
        catch(CloneNotSupportedException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCollectionConfigurationId() {
        return collectionConfigurationId;
    }

    public void setCollectionConfigurationId(String collectionConfigurationId) {
        this.collectionConfigurationId = collectionConfigurationId;
    }

    public String getNoticeEventId() {
        return noticeEventId;
    }

    public void setNoticeEventId(String noticeEventId) {
        this.noticeEventId = noticeEventId;
    }

    public Set<String> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetIds(Set<String> datasetIds) {
        this.datasetIds = datasetIds;
    }

    public long getTriggeredDate() {
        return triggeredDate;
    }

    public void setTriggeredDate(long triggeredDate) {
        this.triggeredDate = triggeredDate;
    }

    public CollectionTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(CollectionTrigger trigger) {
        this.trigger = trigger;
    }

    public Status getStatus() {
        // Creates an empty Status on first read, so this getter never returns null but can change
        // the object; a clone taken before the first call gets its own separate Status, and
        // setStatus(null) puts the field back on this lazy path.
        if(status==null) {
            status = new Status();
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
