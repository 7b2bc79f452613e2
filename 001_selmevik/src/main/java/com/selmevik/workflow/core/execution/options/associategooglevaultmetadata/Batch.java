package com.selmevik.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * A Batch element and its Documents list.
 */
public class Batch {
    @XStreamAlias("Documents")
    private List<Document> documents;

    public List<Document> getDocuments() {
        return documents;
    }
}
