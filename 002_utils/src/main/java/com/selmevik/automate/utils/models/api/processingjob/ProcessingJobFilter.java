/*
 * Collects the criteria for listing processing jobs: ID sets for clients, matters, engines,
 * resource pools and jobs; sets of execution states, priorities and submitters; date windows on
 * submission and on last state change; a maximum count; and the parameters to display. Every field
 * starts null, so an unset criterion can be told apart from an empty one. Each date bound has two
 * setters, one taking a Joda DateTime and one taking a String parsed with DateTime.parse, so
 * callers can pass either form.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.selmevik.automate.utils.workflow.ExecutionState;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

import org.joda.time.DateTime;

public class ProcessingJobFilter implements Serializable {
    @Schema(description = "Client IDs")
    private Set<String> clientIds;

    @Schema(description = "Matter IDs")
    private Set<String> matterIds;

    @Schema(description = "Engine IDs")
    private Set<String> engineIds;

    @Schema(description = "Resource Pool IDs")
    private Set<String> resourcePoolIds;

    @Schema(description = "Job IDs")
    private Set<String> jobIds;

    /**
     * These sets hold ExecutionState and Priority enum values, so only those constants can be
     * stored in them.
     */
    @Schema(description = "Execution States")
    private Set<ExecutionState> executionStates;

    @Schema(description = "Prioritires")
    private Set<Priority> priorities;

    @Schema(description = "Submitters")
    private Set<String> submitters;

    /**
     * No check keeps an On or After bound at or before its On or Before bound; both are stored
     * exactly as given.
     */
    @Schema(description = "Submitted Date On or After")
    private DateTime submittedDateOnOrAfter;

    @Schema(description="Submitted Date On or Before")
    private DateTime submittedDateOnOrBefore;

    @Schema(description = "Last State Changed Date On or After")
    private DateTime lastStateChangedDateOnOrAfter;

    @Schema(description="Last State Changed Date On or Before")
    private DateTime lastStateChangedDateOnOrBefore;

    /**
     * The count is an Integer wrapper, so an omitted count stays null instead of becoming 0 as in
     * the archive filter.
     */
    @Schema(description="Max Count", example = "50")
    private Integer maxCount;

    /**
     * Holds the names of the job parameters to display; this bean only stores them.
     */
    @Schema(description="Display Parameters")
    private Set<String> displayParameters;

    public Set<String> getJobIds() {
        return jobIds;
    }

    public void setJobIds(Set<String> jobIds) {
        this.jobIds = jobIds;
    }

    public Set<String> getEngineIds() {
        return engineIds;
    }

    public void setEngineIds(Set<String> engineIds) {
        this.engineIds = engineIds;
    }

    public Set<ExecutionState> getExecutionStates() {
        return executionStates;
    }

    public Set<Priority> getPriorities() {
        return priorities;
    }

    public void setExecutionStates(Set<ExecutionState> executionStates) {
        this.executionStates = executionStates;
    }

    public void setPriorities(Set<Priority> priorities) {
        this.priorities = priorities;
    }

    public Set<String> getSubmitters() {
        return submitters;
    }

    public void setSubmitters(Set<String> submitters) {
        this.submitters = submitters;
    }

    public DateTime getLastStateChangedDateOnOrAfter() {
        return lastStateChangedDateOnOrAfter;
    }

    public DateTime getLastStateChangedDateOnOrBefore() {
        return lastStateChangedDateOnOrBefore;
    }

    public DateTime getSubmittedDateOnOrAfter() {
        return submittedDateOnOrAfter;
    }

    public DateTime getSubmittedDateOnOrBefore() {
        return submittedDateOnOrBefore;
    }

    public void setLastStateChangedDateOnOrAfter(DateTime lastStateChangedDateOnOrAfter) {
        this.lastStateChangedDateOnOrAfter = lastStateChangedDateOnOrAfter;
    }

    /**
     * DateTime.parse reads an ISO 8601 date-time string and keeps any offset it contains. An
     * unparsable string throws IllegalArgumentException before the assignment, so the field keeps
     * its previous value.
     */
    public void setLastStateChangedDateOnOrAfter(String lastStateChangedDateOnOrAfter) {
        this.lastStateChangedDateOnOrAfter = DateTime.parse(lastStateChangedDateOnOrAfter);
    }

    public void setLastStateChangedDateOnOrBefore(DateTime lastStateChangedDateOnOrBefore) {
        this.lastStateChangedDateOnOrBefore = lastStateChangedDateOnOrBefore;
    }

    /**
     * The String and DateTime overloads assign the same field, so whichever is called last decides
     * the stored bound.
     */
    public void setLastStateChangedDateOnOrBefore(String lastStateChangedDateOnOrBefore) {
        this.lastStateChangedDateOnOrBefore = DateTime.parse(lastStateChangedDateOnOrBefore);
    }

    public void setSubmittedDateOnOrAfter(DateTime submittedDateOnOrAfter) {
        this.submittedDateOnOrAfter = submittedDateOnOrAfter;
    }

    /**
     * The String overloads for the submission window parse their input the same way as those for
     * the last-state-change window.
     */
    public void setSubmittedDateOnOrAfter(String submittedDateOnOrAfter) {
        this.submittedDateOnOrAfter = DateTime.parse(submittedDateOnOrAfter);
    }

    public void setSubmittedDateOnOrBefore(DateTime submittedDateOnOrBefore) {
        this.submittedDateOnOrBefore = submittedDateOnOrBefore;
    }

    public void setSubmittedDateOnOrBefore(String submittedDateOnOrBefore) {
        this.submittedDateOnOrBefore = DateTime.parse(submittedDateOnOrBefore);
    }

    public Set<String> getResourcePoolIds() {
        return resourcePoolIds;
    }

    public void setResourcePoolIds(Set<String> resourcePoolIds) {
        this.resourcePoolIds = resourcePoolIds;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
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

    public Set<String> getDisplayParameters() {
        return displayParameters;
    }

    public void setDisplayParameters(Set<String> displayParameters) {
        this.displayParameters = displayParameters;
    }
}
