/*
 * Schedule frequencies a RecurrentTrigger can carry, from one-time up to monthly.
 */
package com.selmevik.automate.utils.api.schedule;

public enum Frequency {
    ONE_TIME, HOURLY, DAILY, WEEKLY, MONTHLY
}
