/*
 * Record of one schedule run as returned by the API. Two ids link the run to its schedule and to
 * the job it queued. It also holds a timestamp, text describing what triggered the run, the job's
 * state and progress, two flags and an error slot. All state is kept in plain fields that are set
 * one by one through setters, with no argument constructor and no validation, so any field that is
 * not set keeps its Java default.
 */
package com.selmevik.automate.utils.models.api.schedule;

import com.selmevik.automate.utils.workflow.ExecutionState;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * One run of a schedule: the job it queued, or the error that stopped it.
 */
public class Run implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Schedule Id")
    private String scheduleId;

    @Schema(description = "Job Id")
    private String jobId;

    /**
     * This is a primitive long, so an unset date reads as 0 rather than null. The class does not
     * fix the unit.
     */
    @Schema(description = "Date")
    private long date;

    @Schema(description = "Trigger Description")
    private String triggerDescription;

    @Schema(description = "Job State")
    private ExecutionState jobState;

    /**
     * This is a primitive double, so it defaults to 0.0. No range is enforced here, so a caller
     * may store any value.
     */
    @Schema(description = "Job Percentage Complete")
    private double jobPercentageComplete;

    /**
     * This is a boxed Boolean, unlike the primitive fields above, so it can be null as well as
     * true or false. Unboxing a null value into a boolean variable throws NullPointerException.
     */
    @Schema(description = "Has Warnings")
    private Boolean hasWarnings;

    @Schema(description = "Has Soft Errors")
    private Boolean hasSoftErrors;

    /**
     * The field is typed as Object, so the class does not fix the error's form. Java serialization
     * of a Run fails with NotSerializableException if the stored object is not serializable.
     */
    @Schema(description = "Error")
    private Object error;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getTriggerDescription() {
        return triggerDescription;
    }

    public void setTriggerDescription(String triggerDescription) {
        this.triggerDescription = triggerDescription;
    }

    public ExecutionState getJobState() {
        return jobState;
    }

    public void setJobState(ExecutionState jobState) {
        this.jobState = jobState;
    }

    public double getJobPercentageComplete() {
        return jobPercentageComplete;
    }

    public void setJobPercentageComplete(double jobPercentageComplete) {
        this.jobPercentageComplete = jobPercentageComplete;
    }

    public Boolean getHasWarnings() {
        return hasWarnings;
    }

    public void setHasWarnings(Boolean hasWarnings) {
        this.hasWarnings = hasWarnings;
    }

    public Boolean getHasSoftErrors() {
        return hasSoftErrors;
    }

    public void setHasSoftErrors(Boolean hasSoftErrors) {
        this.hasSoftErrors = hasSoftErrors;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }
}
