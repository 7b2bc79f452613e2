/*
 * Generic Jackson wrapper for one page of results. It carries the two counts, the list of items of
 * type E, and the NextPage, PreviousPage and QueryToken strings, each bound by an annotated
 * setter.
 */
package com.selmevik.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Because of type erasure, Jackson builds E objects only when the caller supplies the full type,
 * for example a TypeReference of PagedResponse<Workspace>; otherwise Results items come back as
 * maps.
 */
public class PagedResponse<E> {

    /**
     * TotalResultCount and ResultCount are stored as given; neither is checked against the size of
     * results.
     */
    private long totalResultCount;
    private long resultCount;
    private List<E> results;
    /**
     * The page links and the query token are kept as raw strings, and an absent key leaves them
     * null.
     */
    private String nextPage;
    private String previousPage;
    private String queryToken;

    public long getTotalResultCount() {
        return totalResultCount;
    }

    @JsonProperty(value = "TotalResultCount")
    public void setTotalResultCount(long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

    public long getResultCount() {
        return resultCount;
    }

    @JsonProperty(value = "ResultCount")
    public void setResultCount(long resultCount) {
        this.resultCount = resultCount;
    }

    public List<E> getResults() {
        return results;
    }

    @JsonProperty(value = "Results")
    public void setResults(List<E> results) {
        this.results = results;
    }

    public String getNextPage() {
        return nextPage;
    }

    @JsonProperty(value = "NextPage")
    public void setNextPage(String nextPage) {
        this.nextPage = nextPage;
    }

    public String getPreviousPage() {
        return previousPage;
    }

    @JsonProperty(value = "PreviousPage")
    public void setPreviousPage(String previousPage) {
        this.previousPage = previousPage;
    }

    public String getQueryToken() {
        return queryToken;
    }

    @JsonProperty(value = "QueryToken")
    public void setQueryToken(String queryToken) {
        this.queryToken = queryToken;
    }
}
