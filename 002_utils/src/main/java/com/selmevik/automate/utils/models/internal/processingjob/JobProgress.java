/*
 * Snapshot of a job's overall progress and of its current operation's progress, both as
 * percentages from 0 to 100. The two comparison methods check a newer snapshot against an earlier
 * one to decide whether progress has moved by at least a given number of points.
 */
package com.selmevik.automate.utils.models.internal.processingjob;

import com.selmevik.automate.utils.utils.FormattingUtils;

public class JobProgress {
    private double jobProgressPercentage; //Record progress from 0 -> 100
    private double operationProgressPercentage; //Record progress from 0 -> 100
    private int operationId;

    /**
     * The job percentage is read once from the model here, so later changes to the model do not
     * update this snapshot.
     */
    public JobProgress(int operationId, double operationProgressPercentage, JobModel jobModel) {
        this.jobProgressPercentage = jobModel.getPercentageComplete();
        this.operationId = operationId;
        this.operationProgressPercentage = operationProgressPercentage;
    }

    public double getJobProgressPercentage() {
        return jobProgressPercentage;
    }

    public void setJobProgressPercentage(double jobProgressPercentage) {
        this.jobProgressPercentage = jobProgressPercentage;
    }

    public double getOperationProgressPercentage() {
        return operationProgressPercentage;
    }

    public void setOperationProgressPercentage(double operationProgressPercentage) {
        this.operationProgressPercentage = operationProgressPercentage;
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    /**
     * True when the gain is at least the expected amount. For example, 30 against an earlier 25
     * with 5 expected gives true, and a drop always gives false for any positive expected value.
     */
    public boolean jobProgressGreaterThan(JobProgress originalProgress, double expectedPercentageProgress) {
        if (jobProgressPercentage - originalProgress.getJobProgressPercentage() < expectedPercentageProgress)
            return false;
        return true;
    }

    public boolean operationProgressGreaterThan(JobProgress originalProgress, double expectedPercentageProgress) {
        // A different operation id counts as progress whatever the percentages are. For example,
        // operation 2 at 1% against operation 1 at 90% gives true.
        if (operationId != originalProgress.operationId)
            return true;

        if (operationProgressPercentage - originalProgress.getOperationProgressPercentage() < expectedPercentageProgress)
            return false;
        return true;
    }

    @Override
    public String toString() {
        // operationId is shown one-based, so 0 prints as #1. Percentages are passed divided by
        // 100, so 45 becomes 0.45.
        return FormattingUtils.getLocalizedPercentage(jobProgressPercentage / 100.0) + " (#" + (operationId + 1) + " / "+ FormattingUtils.getLocalizedPercentage(operationProgressPercentage / 100.0) + ")";
    }
}
