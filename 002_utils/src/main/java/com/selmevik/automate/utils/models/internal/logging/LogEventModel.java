/*
 * Represents one log entry with its id, owning job, component, date, line number and raw message
 * bytes. Three constructors fill different subsets of these fields. Any field a constructor skips
 * keeps its default: null for objects and 0 for the long fields.
 */
package com.selmevik.automate.utils.models.internal.logging;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * One log line of a component (scheduler, engine, job execution log...).
 */
public class LogEventModel implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Job Id")
    private String jobId;

    @Schema(description = "Component")
    private String component;

    @Schema(description = "Date")
    private long date;

    @Schema(description = "Log Line")
    private long logLine;

    /**
     * Raw bytes, with no encoding stored alongside. The array is kept by reference, so changing it
     * after setMessage changes this event.
     */
    @Schema(description = "Message")
    private byte[] message;

    public LogEventModel() {
    }

    /**
     * Fills everything but message, which stays null.
     */
    public LogEventModel(String id, String jobId, String component, long date, long logLine) {
        this.id = id;
        this.jobId = jobId;
        this.component = component;
        this.date = date;
        this.logLine = logLine;
    }

    /**
     * Leaves id null and logLine at 0.
     */
    public LogEventModel(String jobId, String component, long date, byte[] message) {
        this.jobId = jobId;
        this.component = component;
        this.date = date;
        this.message = message;
    }

    /**
     * Fills only date and message; id, job and component stay null and logLine stays 0.
     */
    public LogEventModel(long date, byte[] message) {
        this.date = date;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getLogLine() {
        return logLine;
    }

    public void setLogLine(long logLine) {
        this.logLine = logLine;
    }

    public byte[] getMessage() {
        return message;
    }

    public void setMessage(byte[] message) {
        this.message = message;
    }
}
