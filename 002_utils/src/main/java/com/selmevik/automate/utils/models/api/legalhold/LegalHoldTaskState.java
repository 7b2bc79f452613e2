package com.selmevik.automate.utils.models.api.legalhold;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

/**
 * Legal Hold Task State Enum
 */
public enum LegalHoldTaskState {
    DONE,
    PENDING,
    ERROR,
    ISSUING_HOLDS,
    RELEASING_HOLDS,
    UPDATING_PARTICIPATIONS,
    UPDATING_EVENTS,
    DISABLING_NOTICES,
    DELETING;

    /**
     * Get localized string.
     *
     * @return Localized string.
     */
    public String getLocalizedString() {
        // Looks up the text for this constant in the SchedulerText group. Renaming a constant may
        // need matching localized text.
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
