package com.selmevik.automate.utils.models.api.notice;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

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

    /**
     * Display text comes from the "SchedulerText" resources, keyed by this constant.
     */
    public String getLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
