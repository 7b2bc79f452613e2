/*
 * Builds the body of an ECC list request. Conditions are added with addFilters, and an optional
 * page size is passed to the constructor or the setter.
 */
package com.selmevik.automate.utils.utils.ecc.responses.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filter of an ECC list request: the conditions and the page size.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterRequest {

    /**
     * Starts as an empty ArrayList, so addFilters works right after construction. If setFilters
     * stores null or a fixed-size list, a later addFilters throws.
     */
    private List<Filter> filters = new ArrayList<>();

    /**
     * Boxed, so with the no-argument constructor the limit stays null.
     */
    private Integer limit;

    public FilterRequest() {
    }

    public FilterRequest(Integer limit) {
        this.limit = limit;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void addFilters(Filter... filters) {
        this.filters.addAll(Arrays.asList(filters));
    }
}
