/*
 * Pairs a library workflow id with workflow XML text in a serializable holder. The no-argument
 * constructor leaves both null until the setters fill them, and the two-argument constructor sets
 * both at once.
 */
package com.selmevik.automate.utils.models.internal.processingjob;

import java.io.Serializable;

public class JobWorkflowModel implements Serializable {

    private String libraryWorkflowId;
    private String workflowXml;

    public JobWorkflowModel() {
    }

    public JobWorkflowModel(String libraryWorkflowId, String workflowXml) {
        this.libraryWorkflowId = libraryWorkflowId;
        this.workflowXml = workflowXml;
    }

    public String getLibraryWorkflowId() {
        return libraryWorkflowId;
    }

    public void setLibraryWorkflowId(String libraryWorkflowId) {
        this.libraryWorkflowId = libraryWorkflowId;
    }

    public String getWorkflowXml() {
        return workflowXml;
    }

    public void setWorkflowXml(String workflowXml) {
        this.workflowXml = workflowXml;
    }

    @Override
    public String toString() {
        // The full workflowXml is included, so the string grows with the size of the XML.
        return "JobWorkflowModel{" +
                "libraryWorkflowId='" + libraryWorkflowId + '\'' +
                ", workflowXml='" + workflowXml + '\'' +
                '}';
    }
}
