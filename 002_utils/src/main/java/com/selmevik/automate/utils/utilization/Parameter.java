/*
 * Holds one job parameter as a name, a value and the owning job's id. Job.getParameters builds one
 * of these per map entry and stamps each with the job's id.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table parameterV2)
 */
public class Parameter implements Serializable {

    private String parameterName;
    private String jobId;
    /**
     * The value is a String, matching the String-to-String parameter map in Job.
     */
    private String parameterValue;

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }
}
