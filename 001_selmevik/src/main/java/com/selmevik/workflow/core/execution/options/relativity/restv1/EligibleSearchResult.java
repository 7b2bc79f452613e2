/*
 * Mutable holder filled through its setters, since none of its fields carry serialization
 * annotations; resultCount and totalCount are set independently, and results stays null until set.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import java.util.List;

/**
 * One page of an eligibility query, built by EligibleSearchResultDeserializer.
 */
public class EligibleSearchResult {
    private long resultCount;
    private long totalCount;
    /**
     * A null list here means no results were ever set.
     */
    private List<EligibleResult> results;

    public long getResultCount() {
        return resultCount;
    }

    public void setResultCount(long resultCount) {
        this.resultCount = resultCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<EligibleResult> getResults() {
        return results;
    }

    public void setResults(List<EligibleResult> results) {
        this.results = results;
    }
}
