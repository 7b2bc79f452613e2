/*
 * Mutable serializable holder that pairs a job id and a workflow id with new workflow XML text and
 * two long stamps, originalVersion and updateDate.
 */
package com.selmevik.automate.utils.models.api.workflowlibrary;

import java.io.Serializable;

public class WorkflowDynamicUpdate implements Serializable {
    private String jobId;
    private String workflowId;
    private String workflowXml;
    /**
     * This is a primitive long, so an unset value reads as 0 rather than null.
     */
    private long originalVersion;
    private long updateDate;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getWorkflowXml() {
        return workflowXml;
    }

    public void setWorkflowXml(String workflowXml) {
        this.workflowXml = workflowXml;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public long getOriginalVersion() {
        return originalVersion;
    }

    public void setOriginalVersion(long originalVersion) {
        this.originalVersion = originalVersion;
    }
}
