/*
 * Holds one log entry as a level, a timestamp and a message text, each with a plain getter and
 * setter.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.selmevik.automate.utils.workflow.LogLevel;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * One line of a job's execution log.
 */
public class ProcessingJobExecutionLog implements Serializable {

    @Schema(description = "Level")
    private LogLevel level;

    /**
     * This is a primitive long, so an entry whose date was never set reads 0 instead of null,
     * unlike level and message.
     */
    @Schema(description = "Date")
    private long date;

    @Schema(description = "Message")
    private String message;

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
