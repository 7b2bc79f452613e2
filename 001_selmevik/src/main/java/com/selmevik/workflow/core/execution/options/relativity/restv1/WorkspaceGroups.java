/*
 * Plain holder that pairs a list of WorkspaceGroup entries with a lastModified value kept as
 * unparsed text.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceGroups {

    /**
     * Starts as an empty list, so getWorkspaceGroups returns null only after setWorkspaceGroups is
     * given null.
     */
    private List<WorkspaceGroup> workspaceGroups = new ArrayList<>();
    private String lastModified;

    public List<WorkspaceGroup> getWorkspaceGroups() {
        return workspaceGroups;
    }

    public void setWorkspaceGroups(List<WorkspaceGroup> workspaceGroups) {
        this.workspaceGroups = workspaceGroups;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
