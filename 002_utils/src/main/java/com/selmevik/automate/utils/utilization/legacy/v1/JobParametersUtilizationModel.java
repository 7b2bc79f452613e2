/*
 * Holds one job parameter row of the version 1 store as a serializable bean. The row is a name and
 * value pair tied to a job by its job ID.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table jobParameters)
 */
public class JobParametersUtilizationModel implements Serializable {

    /**
     * The job ID is only a string, so this class neither ties it to a job row nor rejects null.
     */
    private String jobId;
    private String parameterName;
    private String parameterValue;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }
}
