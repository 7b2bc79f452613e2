/*
 * Describes an event on one operation of a processing job: the job ID, the event type from
 * EventType.Type and the operation status. It is a serializable bean with no schema annotations,
 * and each field stays null until its setter is called.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.selmevik.automate.utils.models.internal.event.EventType;

import java.io.Serializable;

public class ProcessingJobOperationEvent implements Serializable {
    private String jobId;
    private EventType.Type eventType;
    private OperationStatus operationStatus;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public EventType.Type getEventType() {
        return eventType;
    }

    public void setEventType(EventType.Type eventType) {
        this.eventType = eventType;
    }

    public OperationStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(OperationStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

}
