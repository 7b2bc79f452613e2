/*
 * Groups six nullable progress thresholds in three pairs, for jobs, operations and skippable
 * operations. Each pair is a minimum progress percentage and a timeout in hours. Getters and
 * setters store and return the values as given, with no range check.
 */
package com.selmevik.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class JobTimeoutSettings implements Serializable, Cloneable {

    /**
     * Boxed Double, so each setting can be null; unboxing a null into a double throws
     * NullPointerException.
     */
    @Schema(description = "Job Progress Minimum Percentage", example = "17.25")
    private Double jobProgressMinPercentage;

    /**
     * Hours may be fractional: 5.5 is five hours and thirty minutes.
     */
    @Schema(description = "Job Progress Timeout (Hours)", example = "5.5")
    private Double jobProgressTimeoutHours;

    @Schema(description = "Operation Progress Minimum Percentage", example = "17.25")
    private Double operationProgressMinPercentage;

    /**
     * 0.5 hours is 30 minutes.
     */
    @Schema(description = "Operation Progress Timeout (Hours)", example = "0.5")
    private Double operationProgressTimeoutHours;

    @Schema(description = "Skippable Operation Progress Minimum Percentage", example = "17.25")
    private Double skipOperationProgressMinPercentage;

    /**
     * 0.2 hours is 12 minutes.
     */
    @Schema(description = "Skippable Operation Progress Timeout (Hours)", example = "0.2")
    private Double skipOperationProgressTimeoutHours;

    public Double getJobProgressMinPercentage() {
        return this.jobProgressMinPercentage;
    }

    /**
     * Any value is stored, including negatives or percentages above 100.
     */
    public void setJobProgressMinPercentage(Double jobProgressMinPercentage) {
        this.jobProgressMinPercentage = jobProgressMinPercentage;
    }

    public Double getJobProgressTimeoutHours() {
        return this.jobProgressTimeoutHours;
    }

    public void setJobProgressTimeoutHours(Double jobProgressTimeoutHours) {
        this.jobProgressTimeoutHours = jobProgressTimeoutHours;
    }

    public Double getOperationProgressMinPercentage() {
        return this.operationProgressMinPercentage;
    }

    public void setOperationProgressMinPercentage(Double operationProgressMinPercentage) {
        this.operationProgressMinPercentage = operationProgressMinPercentage;
    }

    public Double getOperationProgressTimeoutHours() {
        return this.operationProgressTimeoutHours;
    }

    public void setOperationProgressTimeoutHours(Double operationProgressTimeoutHours) {
        this.operationProgressTimeoutHours = operationProgressTimeoutHours;
    }

    public Double getSkipOperationProgressMinPercentage() {
        return this.skipOperationProgressMinPercentage;
    }

    public void setSkipOperationProgressMinPercentage(Double skipOperationProgressMinPercentage) {
        this.skipOperationProgressMinPercentage = skipOperationProgressMinPercentage;
    }

    public Double getSkipOperationProgressTimeoutHours() {
        return this.skipOperationProgressTimeoutHours;
    }

    public void setSkipOperationProgressTimeoutHours(Double skipOperationProgressTimeoutHours) {
        this.skipOperationProgressTimeoutHours = skipOperationProgressTimeoutHours;
    }

}
