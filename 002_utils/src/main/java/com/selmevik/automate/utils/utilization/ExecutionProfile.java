/*
 * Holds an execution profile's id and display name as a plain serializable bean with getters and
 * setters. JobStart carries one next to its job, while Job refers to a profile only through its
 * executionProfileId string.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table executionProfileV2)
 */
public class ExecutionProfile implements Serializable {

    private String executionProfileId;
    private String executionProfileName;

    public String getExecutionProfileId() {
        return executionProfileId;
    }

    public void setExecutionProfileId(String executionProfileId) {
        this.executionProfileId = executionProfileId;
    }

    public String getExecutionProfileName() {
        return executionProfileName;
    }

    public void setExecutionProfileName(String executionProfileName) {
        this.executionProfileName = executionProfileName;
    }
}
