/*
 * Holds the progress history of one job: a last progress value and a map of progress snapshots
 * kept in ascending key order. It has no logic of its own, and callers read and write its state
 * through the accessors.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.selmevik.automate.utils.models.internal.processingjob.JobProgress;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.SortedMap;
import java.util.TreeMap;

public class JobHistoricalProgress {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobHistoricalProgress.class);

    private long lastEpochProgress;
    /**
     * A TreeMap unless replaced, so firstKey and lastKey give the smallest and largest keys.
     */
    private SortedMap<Long, JobProgress> historicalProgress;
    private JobTimeoutSettings lastJobTimeoutSettings;

    public JobHistoricalProgress() {
        this.historicalProgress = new TreeMap<>();
    }

    public long getLastEpochProgress() {
        return this.lastEpochProgress;
    }

    public void setLastEpochProgress(long lastEpochProgress) {
        this.lastEpochProgress = lastEpochProgress;
    }

    /**
     * Returns the stored map itself, so callers change the history directly.
     */
    public SortedMap<Long, JobProgress> getHistoricalProgress() {
        return this.historicalProgress;
    }

    public void setHistoricalProgress(SortedMap<Long, JobProgress> historicalProgress) {
        this.historicalProgress = historicalProgress;
    }
}
