/*
 * Choices for leaving out dates that have no values; each is shown by its localized label and
 * parsed back from that same text.
 */
package com.selmevik.workflow.core.execution.options.report;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ExcludeDates {

    NONE, EDGE_DATES_WITH_NO_VALUES, ANY_DATE_WITH_NO_VALUES;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Compares text with each constant's localized toString, not name(), so a raw name such as
     * "NONE" matches only if it is also the localized text; null or no match returns NONE.
     */
    public static ExcludeDates fromString(String text) {
        if (text == null) {
            return ExcludeDates.NONE;
        }
        for (ExcludeDates candidate : ExcludeDates.values()) {
            if (text.equals(String.valueOf(candidate))) {
                return candidate;
            }
        }
        return ExcludeDates.NONE;
    }
}
