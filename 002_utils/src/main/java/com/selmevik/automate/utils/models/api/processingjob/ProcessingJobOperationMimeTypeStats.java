/*
 * Bundles a job ID with a list of OperationMimeTypeStats; the job is named by its ID string only,
 * not by a ProcessingJob object.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;

/**
 * Mime type statistics of each operation of a job.
 */
public class ProcessingJobOperationMimeTypeStats implements Serializable {

    @Schema(description = "Job Id")
    private String jobId;

    /**
     * Stored as the setter receives it; nothing here checks that entries are unique or belong to
     * the job named by jobId.
     */
    @Schema(description = "Mime Type Stats")
    private List<OperationMimeTypeStats> mimeTypeStats;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public List<OperationMimeTypeStats> getMimeTypeStats() {
        return mimeTypeStats;
    }

    public void setMimeTypeStats(List<OperationMimeTypeStats> mimeTypeStats) {
        this.mimeTypeStats = mimeTypeStats;
    }
}
