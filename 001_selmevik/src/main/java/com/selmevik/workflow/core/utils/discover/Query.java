package com.selmevik.workflow.core.utils.discover;

/**
 * Body of a GraphQL request: {"query": "..."}.
 */
public class Query {
    private String query;

    public Query(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
