package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

/**
 * An artifact that an operation may pick by name or artifact ID (scripts, groups, indexes, fields).
 */
public class EligibleObject {
    @SerializedName("ArtifactID")
    private long artifactId;
    @SerializedName("Name")
    private String name;

    public long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
