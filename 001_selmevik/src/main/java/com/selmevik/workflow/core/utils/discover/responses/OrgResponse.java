/*
 * Mirrors a nested reply that holds a list of organizations; callers reach it through
 * getData().getOrganizations(), and both the wrapper and the list stay null until set.
 */
package com.selmevik.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * Response wrapper; the matching organizations sit under data.organizations.
 */
public class OrgResponse {
    private Data data;

    public static class Data {
        private List<Org> organizations;

        public List<Org> getOrganizations() {
            return organizations;
        }

        public void setOrganizations(List<Org> organizations) {
            this.organizations = organizations;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
