/*
 * Wraps a job ID string so it can travel as a serializable object.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Payload of events about one job: its ID.
 */
public class ProcessingJobId implements Serializable {

    @Schema(description = "Job Id")
    private String jobId;

    /**
     * Leaves jobId null; the other constructor and the setter both assign it directly.
     */
    public ProcessingJobId() {
    }

    public ProcessingJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
