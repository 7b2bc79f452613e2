/*
 * Shared model for an eDiscovery case operation: its action, status, completion time, percent
 * progress and result info, on top of EDiscoveryObject's fields. Status drives four derived checks
 * and the weighted progress used to combine stages. These are marked JsonIgnore, so they never
 * appear as JSON properties. Equality extends the parent's and is extended in turn by subclasses
 * that add fields.
 */
package com.selmevik.automate.utils.models.internal.purview.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.models.internal.purview.EDiscoveryObject;
import com.selmevik.automate.utils.models.internal.purview.ResultInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class CaseOperation extends EDiscoveryObject {

    @Schema(description = "Case Operation Action", example = "ADD_TO_REVIEW_SET")
    private CaseAction action;
    @Schema(description = "Case Operation Status", example = "RUNNING")
    private CaseOperationStatus status;
    @Schema(description = "Completed Date (Epoch)", example = "1641034800000")
    private Long completedDate;
    @Schema(description = "Case Operation Percent Progress", example = "59")
    private Integer percentProgress;
    @Schema(description = "Case Operation Result Info")
    private ResultInfo resultInfo;

    /**
     * NOT_STARTED counts as running, as does RUNNING. Every status check switches on status, which
     * must be set first, because a switch on null throws NullPointerException.
     */
    @JsonIgnore
    public boolean isRunning() {
        switch (this.status) {
            case NOT_STARTED:
            case RUNNING:
                return true;
            default:
                return false;
        }
    }

    @JsonIgnore
    public boolean isErrored() {
        switch (this.status) {
            case FAILED:
            case SUBMISSION_FAILED:
                return true;
            default:
                return false;
        }
    }

    /**
     * PARTIALLY_SUCCEEDED counts both as finished and as a warning.
     */
    @JsonIgnore
    public boolean hasWarning() {
        switch (this.status) {
            case PARTIALLY_SUCCEEDED:
                return true;
            default:
                return false;
        }
    }

    /**
     * STOPPED matches none of the four checks: it is not running, errored, warning or finished.
     */
    @JsonIgnore
    public boolean isFinished() {
        switch (this.status) {
            case PARTIALLY_SUCCEEDED:
            case SUCCEEDED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Scales progress into a share of stageWeight. A finished operation gets the full weight
     * whatever its percent. Otherwise the result is percent/100 times the weight, truncated: 59%
     * of 40 is 23.6, returned as 23. With no percent the result is 0.
     */
    @JsonIgnore
    public int getStageWeightedProgress(int stageWeight) {
        if (isFinished()) {
            return stageWeight;
        }

        final Integer percentProgress = getPercentProgress();
        if (percentProgress != null) {
            return (int) ((percentProgress/100.0) * stageWeight);
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof CaseOperation)) {
            return false;
        }

        CaseOperation other = (CaseOperation) o;

        // Adds this class's fields to the parent's comparison; a subclass with extra fields calls
        // this and then compares its own.
        return super.equals(other)
                && Objects.equals(action, other.action)
                && Objects.equals(status, other.status)
                && Objects.equals(completedDate, other.completedDate)
                && Objects.equals(percentProgress, other.percentProgress)
                && Objects.equals(resultInfo, other.resultInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), action, status, completedDate, percentProgress, resultInfo);
    }

    public CaseAction getAction() {
        return action;
    }

    public void setAction(CaseAction action) {
        this.action = action;
    }

    public CaseOperationStatus getStatus() {
        return status;
    }

    public void setStatus(CaseOperationStatus status) {
        this.status = status;
    }

    public Long getCompletedDate() {
        return completedDate;
    }

    public void setCompletedDate(Long completedDate) {
        this.completedDate = completedDate;
    }

    /**
     * The explicit name is needed because the setter spells Datetime with a lower-case t, so it
     * would otherwise bind to completedDatetime.
     */
    @JsonProperty("completedDateTime")
    public void setCompletedDatetime(String completedDateTime) {
        this.completedDate = parseDateTime(completedDateTime);
    }

    public Integer getPercentProgress() {
        return percentProgress;
    }

    public void setPercentProgress(Integer percentProgress) {
        this.percentProgress = percentProgress;
    }

    public ResultInfo getResultInfo() {
        return resultInfo;
    }

    public void setResultInfo(ResultInfo resultInfo) {
        this.resultInfo = resultInfo;
    }
}
