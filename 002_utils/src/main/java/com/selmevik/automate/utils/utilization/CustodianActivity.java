/*
 * Carries a custodian activity row as a serializable bean of four strings: its own id, a legal
 * hold id, a custodian notice id and an activity key. Each is null until set.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table custodianActivityV2)
 */
public class CustodianActivity implements Serializable {

    private String custodianActivityId;
    private String legalHoldId;
    private String custodianNoticeId;
    /**
     * Has the same field name as activityKey in Activity and ActivityDetails, but this class does
     * not tie the values together.
     */
    private String activityKey;

    public String getCustodianActivityId() {
        return custodianActivityId;
    }

    public void setCustodianActivityId(String custodianActivityId) {
        this.custodianActivityId = custodianActivityId;
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getCustodianNoticeId() {
        return custodianNoticeId;
    }

    public void setCustodianNoticeId(String custodianNoticeId) {
        this.custodianNoticeId = custodianNoticeId;
    }

    public String getActivityKey() {
        return activityKey;
    }

    public void setActivityKey(String activityKey) {
        this.activityKey = activityKey;
    }
}
