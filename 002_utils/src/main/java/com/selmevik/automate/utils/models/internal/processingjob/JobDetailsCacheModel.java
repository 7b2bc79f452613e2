/*
 * Serializable pair of a creation time held as a long and a JobDetailsModel, built empty or from
 * both values; the model is stored by reference, not copied.
 */
package com.selmevik.automate.utils.models.internal.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Job details cached at a point in time.
 */
public class JobDetailsCacheModel implements Serializable {

    /**
     * Primitive long, so an instance built with the no-argument constructor reads 0 until it is
     * set.
     */
    @Schema(description = "Creation Date")
    private long creationDate;

    @Schema(description = "Job Details Model")
    private JobDetailsModel jobDetailsModel;

    public JobDetailsCacheModel() {
    }

    public JobDetailsCacheModel(long creationDate, JobDetailsModel jobDetailsModel) {
        this.creationDate = creationDate;
        this.jobDetailsModel = jobDetailsModel;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public JobDetailsModel getJobDetailsModel() {
        return jobDetailsModel;
    }

    public void setJobDetailsModel(JobDetailsModel jobDetailsModel) {
        this.jobDetailsModel = jobDetailsModel;
    }
}
