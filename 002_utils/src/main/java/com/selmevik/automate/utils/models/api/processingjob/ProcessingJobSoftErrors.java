/*
 * Pairs a list of soft-error messages with the processing job they refer to, as a plain bean with
 * Swagger schema annotations; unlike most types in this package, it is not Serializable.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class ProcessingJobSoftErrors {
    @Schema(description = "Warning Messages")
    private List<String> softErrors;

    @Schema(description = "Processing Job")
    private ProcessingJob job;

    public List<String> getSoftErrors() {
        return softErrors;
    }

    public void setSoftErrors(List<String> softErrors) {
        this.softErrors = softErrors;
    }

    public ProcessingJob getJob() {
        return job;
    }

    public void setJob(ProcessingJob job) {
        this.job = job;
    }
}
