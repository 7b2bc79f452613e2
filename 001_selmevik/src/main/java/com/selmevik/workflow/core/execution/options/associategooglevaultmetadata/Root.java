package com.selmevik.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * Root element of a Google Vault export metadata XML: one or more Batch elements.
 */
public class Root {
    @XStreamImplicit(itemFieldName = "Batch")
    private List<Batch> batches;

    public List<Batch> getBatches() {
        return batches;
    }
}
