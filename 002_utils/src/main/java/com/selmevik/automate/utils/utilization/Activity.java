/*
 * Carries one utilization row as a serializable bean with no logic: a user, matter, activity key,
 * activity type, license, period and duration. Every field starts null and is set through setters.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table activityV2)
 */
public class Activity implements Serializable {

    private String userId;
    /**
     * This period epoch and activityDuration are boxed Long values, so a row can leave them unset
     * as null, where a primitive long would read as 0.
     */
    private Long activityPeriodEpoch;
    /**
     * Holds one of the ActivityType constants, or null.
     */
    private ActivityType activityType;
    private String matterId;
    private String activityKey;
    private Long activityDuration;
    private String licenseId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Long getActivityPeriodEpoch() {
        return activityPeriodEpoch;
    }

    public void setActivityPeriodEpoch(Long activityPeriodEpoch) {
        this.activityPeriodEpoch = activityPeriodEpoch;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public void setActivityType(ActivityType activityType) {
        this.activityType = activityType;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getActivityKey() {
        return activityKey;
    }

    public void setActivityKey(String activityKey) {
        this.activityKey = activityKey;
    }

    public Long getActivityDuration() {
        return activityDuration;
    }

    public void setActivityDuration(Long activityDuration) {
        this.activityDuration = activityDuration;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }
}
