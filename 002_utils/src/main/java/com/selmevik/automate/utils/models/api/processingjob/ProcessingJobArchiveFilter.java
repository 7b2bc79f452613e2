/*
 * Holds the criteria for selecting archived processing jobs: a window on the last state change
 * time in epoch milliseconds, a maximum count, and sets of submitters, client IDs and matter IDs.
 * It is a plain serializable bean whose fields are read and written through getters and setters.
 * Swagger schema annotations describe each field for the API documentation.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

public class ProcessingJobArchiveFilter implements Serializable {
    /**
     * The field is a primitive long, so an unset bound reads as 0 rather than null. The schema
     * example 1641034800000 is milliseconds since the Unix epoch.
     */
    @Schema(description = "Last State Changed Date On or After (Epoch)", example = "1641034800000")
    private long lastStateChangedDateOnOrAfter;
    @Schema(description="Last State Changed Date On or Before (Epoch)", example = "1641034800000")
    private long lastStateChangedDateOnOrBefore;
    /**
     * The count is a primitive int, so it reads as 0 when it is never supplied.
     */
    @Schema(description="Max Count", example = "50")
    private int maxCount;
    /**
     * Each set stays null until its setter is called, and the setters store the caller's set
     * reference as given, without copying it.
     */
    @Schema(description="Submitters")
    private Set<String> submitters;

    @Schema(description="Client IDs")
    private Set<String> clientIds;
    @Schema(description="Matter IDs")
    private Set<String> matterIds;

    public void setLastStateChangedDateOnOrAfter(long lastStateChangedDateOnOrAfter) {
        this.lastStateChangedDateOnOrAfter = lastStateChangedDateOnOrAfter;
    }

    public void setLastStateChangedDateOnOrBefore(long lastStateChangedDateOnOrBefore) {
        this.lastStateChangedDateOnOrBefore = lastStateChangedDateOnOrBefore;
    }

    public long getLastStateChangedDateOnOrAfter() {
        return lastStateChangedDateOnOrAfter;
    }

    public long getLastStateChangedDateOnOrBefore() {
        return lastStateChangedDateOnOrBefore;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public Set<String> getSubmitters() {
        return submitters;
    }

    public void setSubmitters(Set<String> submitters) {
        this.submitters = submitters;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getMatterIds() {
        return matterIds;
    }

    public void setMatterIds(Set<String> matterIds) {
        this.matterIds = matterIds;
    }
}
