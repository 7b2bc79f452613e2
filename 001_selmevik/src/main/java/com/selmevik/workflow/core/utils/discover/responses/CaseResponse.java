/*
 * The nested beans follow the JSON shape, data and then cases, so either level can be null when
 * the response omits it.
 */
package com.selmevik.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Response wrapper; the matching cases sit under data.cases.
 */
public class CaseResponse {
    private Data data;

    /**
     * Static, so it can be created without an instance of the enclosing class.
     */
    public static class Data {
        private List<Case> cases;

        public List<Case> getCases() {
            return cases;
        }

        public void setCases(List<Case> cases) {
            this.cases = cases;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
