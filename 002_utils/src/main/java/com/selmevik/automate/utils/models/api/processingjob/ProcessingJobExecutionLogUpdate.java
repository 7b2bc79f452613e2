/*
 * Packages a list of execution log entries with the time of the latest log change, in epoch
 * milliseconds, as a serializable bean.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;

public class ProcessingJobExecutionLogUpdate implements Serializable {
    @Schema(description = "Last Execution Log Update in Epoch Millis", example = "1638377164931")
    private long lastModified;
    @Schema(description = "Execution Logs")
    private List<ProcessingJobExecutionLog> executionLogs;

    /**
     * Stores the given list reference directly. The no-argument constructor instead leaves
     * lastModified at 0 and the list null.
     */
    public ProcessingJobExecutionLogUpdate(long lastModified, List<ProcessingJobExecutionLog> executionLogs) {
        this.lastModified = lastModified;
        this.executionLogs = executionLogs;
    }

    public ProcessingJobExecutionLogUpdate() {

    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public List<ProcessingJobExecutionLog> getExecutionLogs() {
        return executionLogs;
    }

    public void setExecutionLogs(List<ProcessingJobExecutionLog> executionLogs) {
        this.executionLogs = executionLogs;
    }


}
