/*
 * Holds the per-file state the watch service needs to turn one worker log file into log events:
 * the identifiers copied into each event, the file and its component, the stored modification time
 * and the byte offset reached so far.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.models.internal.logging.LogEventModel;

import java.io.File;
import java.time.Instant;

public class WorkerLogChannel {
    private String id;
    private String jobId;
    private File channel;
    private SchedulerComponent component;
    private long lastModified;
    /**
     * Sequence number for the next event from this file, starting at 1.
     */
    private long logLine     = 1L;

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * Byte offset of the next unread byte; 0 means nothing has been read yet.
     */
    private long position = 0;

    public WorkerLogChannel(String id, String jobId, File channel, SchedulerComponent component, long lastModified) {

        this.id = id;
        this.jobId = jobId;
        this.channel = channel;
        this.component = component;
        this.lastModified = lastModified;
    }

    public LogEventModel getLogEventTemplate(){
        return new LogEventModel(id, jobId, component.name(), Instant.now().toEpochMilli(), logLine++);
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

    public File getChannel() {
        return channel;
    }

    public void setChannel(File channel) {
        this.channel = channel;
    }

    public SchedulerComponent getComponent() {
        return component;
    }

    public void setComponent(SchedulerComponent component) {
        this.component = component;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    @Override
    public String toString() {
        return "WorkerLogChannel{" +
                "id='" + id + '\'' +
                ", jobId='" + jobId + '\'' +
                ", channel=" + channel +
                ", component=" + component +
                ", logLine=" + logLine +
                '}';
    }

}
