/*
 * Pairs a ProcessingJob with its warning strings, shaped like ProcessingJobInfos but with a
 * warnings list.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;

/**
 * Payload of a job warning event: the job and its warnings.
 */
public class ProcessingJobWarnings implements Serializable {

    @Schema(description = "Job")
    private ProcessingJob job;

    /**
     * Null until set; the setter keeps the caller's list itself, so later edits to it show here.
     */
    @Schema(description = "Warnings")
    private List<String> warnings;

    public ProcessingJob getJob() {
        return job;
    }

    public void setJob(ProcessingJob job) {
        this.job = job;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }
}
