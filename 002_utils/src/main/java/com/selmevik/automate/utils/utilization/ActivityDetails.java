/*
 * Tracks one running activity of a user by its start and last event times, and isExpired tells
 * when it has gone quiet for longer than EXPIRY_MILLIS.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * A user's ongoing activity, from its first to its last event.
 */
public class ActivityDetails implements Serializable {

    /**
     * An activity with no event for this long is over
     */
    private static final long EXPIRY_MILLIS = 15 * 60 * 1000L;

    private String userId;
    private String matterId;
    private String activityKey;
    private ActivityType activityType;
    /**
     * Starts at 0 although it is boxed, so it reads 0 until set, but setStartEpoch can still make
     * it null.
     */
    private Long startEpoch = 0L;
    private long lastEpoch;

    /**
     * The test is strictly greater than 900,000 ms. With lastEpoch 1,000,000, a current time of
     * 1,900,000 is not expired but 1,900,001 is. A lastEpoch never set stays 0, so any current
     * time past 900,000 counts as expired.
     */
    public boolean isExpired(long currentMillis) {
        return currentMillis - lastEpoch > EXPIRY_MILLIS;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public ActivityType getActivityType() {
        return activityType;
    }

    public void setActivityType(ActivityType activityType) {
        this.activityType = activityType;
    }

    public Long getStartEpoch() {
        return startEpoch;
    }

    public void setStartEpoch(Long startEpoch) {
        this.startEpoch = startEpoch;
    }

    public long getLastEpoch() {
        return lastEpoch;
    }

    public void setLastEpoch(long lastEpoch) {
        this.lastEpoch = lastEpoch;
    }
}
