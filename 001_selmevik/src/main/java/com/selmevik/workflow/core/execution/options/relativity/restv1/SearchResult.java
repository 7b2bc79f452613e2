package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An Object Manager query response: the matching objects and the server's total count.
 */
public class SearchResult {
    @SerializedName("TotalCount")
    private long totalCount;
    @SerializedName("Objects")
    private List<RelativityObject> objects;

    public long getTotalCount() {
        return totalCount;
    }

    public List<RelativityObject> getObjects() {
        return objects;
    }
}
