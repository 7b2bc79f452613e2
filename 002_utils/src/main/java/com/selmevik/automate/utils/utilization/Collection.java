/*
 * Carries one collection run as a serializable bean: its ids, name, state, type, submitting user,
 * three epoch times, progress, and error and warning flags. It has no logic; each value is set and
 * read as it is, and nothing checks how the epochs or the progress relate to each other.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table collectionV2)
 */
public class Collection implements Serializable {

    private String collectionId;
    /**
     * The submission, start and end epochs are boxed Long values that stay null until set, so any
     * later time can be left empty while earlier ones are set.
     */
    private Long collectionSubmissionEpoch;
    private Long collectionStartEpoch;
    private Long collectionEndEpoch;
    /**
     * Plain text rather than an enum, so any state string is kept without checks.
     */
    private String collectionState;
    /**
     * A primitive double, so unlike the other fields it defaults to 0.0 and cannot be null; the
     * setter enforces no range.
     */
    private double collectionPercentageComplete;
    /**
     * Boxed Booleans, so each flag has three states: true, false or unset null.
     */
    private Boolean collectionHasErrors;
    private Boolean collectionHasWarnings;
    private String matterId;
    private String collectionName;
    private String collectionSubmittedByUserId;
    /**
     * Holds ECC or PURVIEW, or null.
     */
    private CollectionType collectionType;

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public Long getCollectionSubmissionEpoch() {
        return collectionSubmissionEpoch;
    }

    public void setCollectionSubmissionEpoch(Long collectionSubmissionEpoch) {
        this.collectionSubmissionEpoch = collectionSubmissionEpoch;
    }

    public Long getCollectionStartEpoch() {
        return collectionStartEpoch;
    }

    public void setCollectionStartEpoch(Long collectionStartEpoch) {
        this.collectionStartEpoch = collectionStartEpoch;
    }

    public Long getCollectionEndEpoch() {
        return collectionEndEpoch;
    }

    public void setCollectionEndEpoch(Long collectionEndEpoch) {
        this.collectionEndEpoch = collectionEndEpoch;
    }

    public String getCollectionState() {
        return collectionState;
    }

    public void setCollectionState(String collectionState) {
        this.collectionState = collectionState;
    }

    /**
     * Returns 0.0 for a collection whose progress was never set.
     */
    public double getCollectionPercentageComplete() {
        return collectionPercentageComplete;
    }

    public void setCollectionPercentageComplete(double collectionPercentageComplete) {
        this.collectionPercentageComplete = collectionPercentageComplete;
    }

    public Boolean getCollectionHasErrors() {
        return collectionHasErrors;
    }

    public void setCollectionHasErrors(Boolean collectionHasErrors) {
        this.collectionHasErrors = collectionHasErrors;
    }

    public Boolean getCollectionHasWarnings() {
        return collectionHasWarnings;
    }

    public void setCollectionHasWarnings(Boolean collectionHasWarnings) {
        this.collectionHasWarnings = collectionHasWarnings;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getCollectionSubmittedByUserId() {
        return collectionSubmittedByUserId;
    }

    public void setCollectionSubmittedByUserId(String collectionSubmittedByUserId) {
        this.collectionSubmittedByUserId = collectionSubmittedByUserId;
    }

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }
}
