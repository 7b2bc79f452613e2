/*
 * Carries one custodian notice row as a serializable bean: three ids, a user id and five epoch
 * times. It has no logic, so the order of the times and their units are left to whoever fills
 * them.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table custodianNoticeV2)
 */
public class CustodianNotice implements Serializable {

    /**
     * The same field name that CustodianActivity carries.
     */
    private String custodianNoticeId;
    private String legalHoldId;
    private String noticeId;
    private String userId;
    /**
     * The five epoch fields are boxed Long values, so each may be null while others are set. The
     * class sets no order among them, so a viewed time earlier than the issued time is kept as
     * given.
     */
    private Long noticeIssuedEpoch;
    private Long noticeViewedEpoch;
    private Long noticeRespondedEpoch;
    private Long noticeRespondByEpoch;
    private Long noticeEscalatedEpoch;

    public String getCustodianNoticeId() {
        return custodianNoticeId;
    }

    public void setCustodianNoticeId(String custodianNoticeId) {
        this.custodianNoticeId = custodianNoticeId;
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getNoticeIssuedEpoch() {
        return noticeIssuedEpoch;
    }

    public void setNoticeIssuedEpoch(Long noticeIssuedEpoch) {
        this.noticeIssuedEpoch = noticeIssuedEpoch;
    }

    public Long getNoticeViewedEpoch() {
        return noticeViewedEpoch;
    }

    public void setNoticeViewedEpoch(Long noticeViewedEpoch) {
        this.noticeViewedEpoch = noticeViewedEpoch;
    }

    public Long getNoticeRespondedEpoch() {
        return noticeRespondedEpoch;
    }

    public void setNoticeRespondedEpoch(Long noticeRespondedEpoch) {
        this.noticeRespondedEpoch = noticeRespondedEpoch;
    }

    public Long getNoticeRespondByEpoch() {
        return noticeRespondByEpoch;
    }

    public void setNoticeRespondByEpoch(Long noticeRespondByEpoch) {
        this.noticeRespondByEpoch = noticeRespondByEpoch;
    }

    public Long getNoticeEscalatedEpoch() {
        return noticeEscalatedEpoch;
    }

    public void setNoticeEscalatedEpoch(Long noticeEscalatedEpoch) {
        this.noticeEscalatedEpoch = noticeEscalatedEpoch;
    }
}
