/*
 * Serializable bean for one workflow: its id, a library id and its name. UtilizationRecords
 * protects only the name, so both ids stay as stored and the library id still matches Library
 * records.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table workflowV2)
 */
public class Workflow implements Serializable {

    private String workflowId;
    private String libraryId;
    private String workflowName;

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }
}
