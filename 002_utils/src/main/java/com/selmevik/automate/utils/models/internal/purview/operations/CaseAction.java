/*
 * Enum of eDiscovery case operation kinds, each tied to the camel-case string used on the wire,
 * which toString returns and forValue maps back.
 */
package com.selmevik.automate.utils.models.internal.purview.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum CaseAction {
    ADD_TO_REVIEW_SET("addToReviewSet"),
    APPLY_TAGS("applyTags"),
    CONTENT_EXPORT("contentExport"),
    CONVERT_TO_PDF("convertToPdf"),
    ESTIMATE_STATISTICS("estimateStatistics"),
    HOLD_UPDATE("holdUpdate"),
    INDEX("index"),
    PURGE_DATA("purgeData"),
    RUN_PROCESSING_JOB("runProcessingJob");

    private final String value;

    CaseAction(String value) {
        this.value = value;
    }

    @JsonCreator
    public static CaseAction forValue(String value) {
        for (CaseAction action : CaseAction.values()) {
            if (action.value.equals(value)) {
                return action;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Hands the display-text lookup, under the SchedulerText group, to LocalizableEnumUtils.
     */
    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
