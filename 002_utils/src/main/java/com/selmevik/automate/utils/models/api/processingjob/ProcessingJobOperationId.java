/*
 * Identifies one operation inside a processing job by pairing the job ID string with an integer
 * operation ID.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;

public class ProcessingJobOperationId {
    @Schema(description = "Job ID", example = "11111111-1111-1111-1111-111111111111")
    private String jobId;

    @Schema(description = "Operation ID", example="7")
    private int operationId;

    /**
     * The only constructor requires both values, so the class has no no-argument constructor.
     * Because operationId is a primitive int, it is never null.
     */
    public ProcessingJobOperationId(String jobId, int operationId) {
        this.jobId = jobId;
        this.operationId = operationId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }
}
