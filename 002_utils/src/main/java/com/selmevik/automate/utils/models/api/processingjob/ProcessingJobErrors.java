/*
 * Pairs a list of error messages with the processing job they refer to, as a plain bean with
 * Swagger schema annotations; unlike most types in this package, it is not Serializable.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class ProcessingJobErrors {
    @Schema(description = "Error Messages")
    private List<String> errors;

    @Schema(description = "Processing Job")
    private ProcessingJob job;

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> warnings) {
        this.errors = warnings;
    }

    public ProcessingJob getJob() {
        return job;
    }

    public void setJob(ProcessingJob job) {
        this.job = job;
    }
}
