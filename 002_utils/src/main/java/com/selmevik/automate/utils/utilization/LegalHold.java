/*
 * Holds one legal hold as a serializable bean: id, creation time, state, owning matter id, name
 * and creator. It has plain getters and setters and does no validation.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table legalHoldV2)
 */
public class LegalHold implements Serializable {

    private String legalHoldId;
    /**
     * Boxed Long, so null means no creation time has been recorded.
     */
    private Long legalHoldCreatedEpoch;
    /**
     * The state is free text, not an enum, so any string, including null, is accepted.
     */
    private String legalHoldState;
    /**
     * Links to a Matter by id only. Notice records in turn point back to this hold through their
     * legalHoldId.
     */
    private String matterId;
    private String legalHoldName;
    /**
     * The creator is a plain string with no format checked.
     */
    private String legalHoldCreatedBy;

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public Long getLegalHoldCreatedEpoch() {
        return legalHoldCreatedEpoch;
    }

    public void setLegalHoldCreatedEpoch(Long legalHoldCreatedEpoch) {
        this.legalHoldCreatedEpoch = legalHoldCreatedEpoch;
    }

    public String getLegalHoldState() {
        return legalHoldState;
    }

    public void setLegalHoldState(String legalHoldState) {
        this.legalHoldState = legalHoldState;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getLegalHoldName() {
        return legalHoldName;
    }

    public void setLegalHoldName(String legalHoldName) {
        this.legalHoldName = legalHoldName;
    }

    public String getLegalHoldCreatedBy() {
        return legalHoldCreatedBy;
    }

    public void setLegalHoldCreatedBy(String legalHoldCreatedBy) {
        this.legalHoldCreatedBy = legalHoldCreatedBy;
    }
}
