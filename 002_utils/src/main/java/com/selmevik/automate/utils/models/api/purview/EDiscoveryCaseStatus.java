/*
 * Binds each case status to a string. Jackson builds a constant through forValue, and toString
 * gives the same string back.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum EDiscoveryCaseStatus {

    UNKNOWN("unknown"),
    ACTIVE("active"),
    PENDING_DELETE("pendingDelete"),
    CLOSING("closing"),
    CLOSED("closed"),
    CLOSED_WITH_ERROR("closedWithError");

    private final String value;

    EDiscoveryCaseStatus(final String value) {
        this.value = value;
    }

    @JsonCreator
    public static EDiscoveryCaseStatus forValue(final String value) {
        for (final var status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }

}
