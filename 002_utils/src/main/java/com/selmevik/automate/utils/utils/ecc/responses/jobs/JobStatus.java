/*
 * Turns job status strings from JSON into constants through forValue and writes them back as the
 * constant name through toValue, so a written status reads back as the same constant.
 */
package com.selmevik.automate.utils.utils.ecc.responses.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum JobStatus {
    AWAITING_RESOURCE, CANCELLED, CANCELLING, FAILED, FINISHED,
    PAUSED, PAUSING, PICKED_UP, READY, RESUMED, RESUMING, RUNNING, SUSPENDED, SUSPENDING, WAITING,
    INSTALLING_CLIENT, UNINSTALLING_CLIENT, WARNING, RUNNING_WITH_WARNINGS, PENDING;

    /**
     * A null value throws NullPointerException at the first comparison, because value is
     * dereferenced before any check.
     */
    @JsonCreator
    public static JobStatus forValue(String value) {
        // This is necessary because otherwise we are unable to map JobStatus.PickedUp
        if (value.equals("PickedUp")) return PICKED_UP;

        // Spaces become underscores and letters become upper case, so "Running With Warnings"
        // becomes "RUNNING_WITH_WARNINGS" and matches by name.
        String formattedValue = value.replace(" ", "_").toUpperCase();
        for (JobStatus status : values()) {
            if (formattedValue.equals(status.name())) return status;
        }
        // Any string that is still unmatched falls back to WAITING instead of failing.
        return WAITING;
    }

    @JsonValue
    public String toValue() {
        for (JobStatus status : values()) {
            if (status == this) return status.name();
        }
        return null;
    }

    /**
     * Passes the fixed key "SchedulerText" together with this constant to the shared localization
     * helper.
     */
    public String getLocalizedString() {
        return LocalizableEnumUtils.getLocalizedString("SchedulerText", this);
    }
}
