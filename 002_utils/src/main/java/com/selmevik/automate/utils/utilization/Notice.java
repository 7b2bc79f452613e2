/*
 * Holds one notice as a serializable bean: its id, a free-text type, the id of the LegalHold it
 * belongs to and a template id, with plain accessors.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table noticeV2)
 */
public class Notice implements Serializable {

    private String noticeId;
    private String noticeType;
    /**
     * Links to a LegalHold by id value only; nothing here checks that the hold exists.
     */
    private String legalHoldId;
    private String noticeTemplateId;

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getNoticeTemplateId() {
        return noticeTemplateId;
    }

    public void setNoticeTemplateId(String noticeTemplateId) {
        this.noticeTemplateId = noticeTemplateId;
    }
}
