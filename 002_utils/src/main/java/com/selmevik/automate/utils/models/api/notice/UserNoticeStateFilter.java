/*
 * Turns each state choice into a boolean test on a NoticeEvent; isValid never reads its Notice
 * argument.
 */
package com.selmevik.automate.utils.models.api.notice;

/**
 * Which recipient notices a query returns, by the state of the recipient's event.
 */
public enum UserNoticeStateFilter {

    ALL,
    OUTSTANDING,
    VIEWED,
    RESPONDED,
    ESCALATED;

    public boolean isValid(Notice notice, NoticeEvent event) {
        switch (this) {
            case OUTSTANDING:
                // Boolean.TRUE.equals treats a null enabled flag as not enabled.
                return Boolean.TRUE.equals(event.getEnabled()) && event.getLastRespondedDate() == null;
            case VIEWED:
                return event.getLastViewedDate() != null;
            case RESPONDED:
                // Either responded date being set is enough.
                return event.getRespondedDate() != null || event.getLastRespondedDate() != null;
            case ESCALATED:
                return event.getEscalatedDate() != null;
            default:
                return true;
        }
    }
}
