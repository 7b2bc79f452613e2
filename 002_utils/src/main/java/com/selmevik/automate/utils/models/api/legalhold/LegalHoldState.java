/*
 * Lifecycle states of a legal hold, each able to return a localized label looked up by
 * LocalizableEnumUtils under SchedulerText.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum LegalHoldState {
    DRAFT,
    ACTIVE,
    RELEASED,
    ARCHIVED,
    ERROR;

    public String getLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
