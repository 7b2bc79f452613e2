/*
 * Enum of case operation states, each tied to its camel-case wire string; CaseOperation groups
 * them into running, errored, warning and finished.
 */
package com.selmevik.automate.utils.models.internal.purview.operations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum CaseOperationStatus {
    NOT_STARTED("notStarted"),
    SUBMISSION_FAILED("submissionFailed"),
    RUNNING("running"),
    SUCCEEDED("succeeded"),
    PARTIALLY_SUCCEEDED("partiallySucceeded"),
    FAILED("failed"),
    STOPPED("stopped");

    private final String value;

    CaseOperationStatus(String value) {
        this.value = value;
    }

    /**
     * Matches the wire string exactly and case-sensitively, so "partiallySucceeded" gives
     * PARTIALLY_SUCCEEDED; anything unmatched, null included, gives null.
     */
    @JsonCreator
    public static CaseOperationStatus forValue(String value) {
        for (CaseOperationStatus operationStatus : CaseOperationStatus.values()) {
            if (operationStatus.value.equals(value)) {
                return operationStatus;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }

    public String toLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
