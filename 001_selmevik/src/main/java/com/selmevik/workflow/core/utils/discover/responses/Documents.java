/*
 * Carries a single int document count and nothing else.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class Documents {

    private int documentCount;

    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
    }

}
