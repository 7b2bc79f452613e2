/*
 * Mutable holder of a group's name, artifact ID and enabled flag, which can be built in steps
 * through the no-argument constructor and setters, or all at once through the full constructor.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

/**
 * A group of a workspace, enabled when it has access to the workspace.
 */
public class WorkspaceGroup {
    private String name;
    /**
     * Boxed, so it can be null when the ID is unknown or was never set.
     */
    private Long artifactId;
    private boolean enabled;

    public WorkspaceGroup() {
    }

    public WorkspaceGroup(String name, Long artifactId, boolean enabled) {
        this.name = name;
        this.artifactId = artifactId;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(Long artifactId) {
        this.artifactId = artifactId;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
