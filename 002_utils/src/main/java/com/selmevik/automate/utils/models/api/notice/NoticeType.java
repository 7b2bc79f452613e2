package com.selmevik.automate.utils.models.api.notice;

/**
 * Kind of legal hold notice.
 */
public enum NoticeType {

    HOLD,
    RELEASE,
    SURVEY,
    REMINDER,
    ESCALATION,
    SILENT;
}
