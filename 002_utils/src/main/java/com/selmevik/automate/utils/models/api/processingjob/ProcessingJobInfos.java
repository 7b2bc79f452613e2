/*
 * Pairs a ProcessingJob with a list of info strings; both are null until set and are stored as
 * given, with no copy.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;

/**
 * Payload of a job info event: the job and its info messages.
 */
public class ProcessingJobInfos implements Serializable {

    @Schema(description = "Job")
    private ProcessingJob job;

    /**
     * A List keeps the messages in order and allows the same text to appear twice.
     */
    @Schema(description = "Infos")
    private List<String> infos;

    public ProcessingJob getJob() {
        return job;
    }

    public void setJob(ProcessingJob job) {
        this.job = job;
    }

    public List<String> getInfos() {
        return infos;
    }

    public void setInfos(List<String> infos) {
        this.infos = infos;
    }
}
