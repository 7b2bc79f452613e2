/*
 * Holds four schedule conditions as boxed Longs, each null until set, with a plain getter and
 * setter per condition.
 */
package com.selmevik.automate.utils.models.api.schedule;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Conditions a schedule checks before it queues a job.
 */
public class Conditions implements Serializable {

    /**
     * Nothing here checks that commenceAfter comes before expireAfter, and either may be set
     * alone.
     */
    @Schema(description = "Commence After")
    private Long commenceAfter;

    @Schema(description = "Expire After")
    private Long expireAfter;

    /**
     * The two skip conditions are Longs too, so a zero value is distinct from an unset null.
     */
    @Schema(description = "Skip If Jobs Queued")
    private Long skipIfJobsQueued;

    @Schema(description = "Skip If Jobs Running")
    private Long skipIfJobsRunning;

    public Long getCommenceAfter() {
        return commenceAfter;
    }

    public void setCommenceAfter(Long commenceAfter) {
        this.commenceAfter = commenceAfter;
    }

    public Long getExpireAfter() {
        return expireAfter;
    }

    public void setExpireAfter(Long expireAfter) {
        this.expireAfter = expireAfter;
    }

    public Long getSkipIfJobsQueued() {
        return skipIfJobsQueued;
    }

    public void setSkipIfJobsQueued(Long skipIfJobsQueued) {
        this.skipIfJobsQueued = skipIfJobsQueued;
    }

    public Long getSkipIfJobsRunning() {
        return skipIfJobsRunning;
    }

    public void setSkipIfJobsRunning(Long skipIfJobsRunning) {
        this.skipIfJobsRunning = skipIfJobsRunning;
    }
}
