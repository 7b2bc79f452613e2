package com.selmevik.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * A case with the groups its query asked for.
 */
public class CaseGroups {
    private List<Group> groups;

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }
}
