/*
 * Carries a job's running log lines as timestamped strings, together with an index and the job ID,
 * and can be serialized as a whole.
 */
package com.selmevik.automate.utils.models.internal.logging;

import com.selmevik.automate.utils.utils.TimestampedString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RunningLogEventsModel implements Serializable {

    private String jobId;
    private int runningLogIndex;
    private List<TimestampedString> runningLogs;

    /**
     * A new instance starts with an empty list, an empty job ID and index -1, which lies below any
     * valid list position. The setters store nulls if given them.
     */
    public RunningLogEventsModel() {
        this.runningLogs = new ArrayList<>();
        this.runningLogIndex = -1;
        this.jobId = "";
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public List<TimestampedString> getRunningLogs() {
        return runningLogs;
    }

    public void setRunningLogs(List<TimestampedString> runningLogs) {
        this.runningLogs = runningLogs;
    }

    public int getRunningLogIndex() {
        return runningLogIndex;
    }

    public void setRunningLogIndex(int runningLogIndex) {
        this.runningLogIndex = runningLogIndex;
    }
}
