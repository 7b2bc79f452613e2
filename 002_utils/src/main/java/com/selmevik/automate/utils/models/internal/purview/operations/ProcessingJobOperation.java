/*
 * Case operation for a processing job, built from a job id and name rather than from JSON, or
 * copied from another instance.
 */
package com.selmevik.automate.utils.models.internal.purview.operations;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ProcessingJobOperation extends CaseOperation {
    /**
     * Starts as RUN_PROCESSING_JOB and NOT_STARTED at 0 percent, with the current time in epoch
     * milliseconds as its creation date.
     */
    public ProcessingJobOperation(final String jobId, final String jobName) {
        setId(jobId);
        setDisplayName(jobName);
        setAction(CaseAction.RUN_PROCESSING_JOB);
        setStatus(CaseOperationStatus.NOT_STARTED);
        setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
        setPercentProgress(0);
    }

    /**
     * Copies only id, display name, action, status, created date and percent progress; the other
     * fields stay null.
     */
    public ProcessingJobOperation(final ProcessingJobOperation downloadOperation) {
        setId(downloadOperation.getId());
        setDisplayName(downloadOperation.getDisplayName());
        setAction(downloadOperation.getAction());
        setStatus(downloadOperation.getStatus());
        setCreatedDate(downloadOperation.getCreatedDate());
        setPercentProgress(downloadOperation.getPercentProgress());
    }
}
