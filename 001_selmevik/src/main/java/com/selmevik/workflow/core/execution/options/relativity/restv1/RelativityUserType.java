package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user's type choice (such as Internal), kept as read so it is sent back unchanged.
 */
public class RelativityUserType implements Serializable {
    @SerializedName("ArtifactID")
    @Expose
    private Long artifactId;
    @SerializedName("Name")
    @Expose
    private String name;

    // Users are written by Jackson (JAX-RS client) under the names Relativity reads.
    @JsonProperty("ArtifactID")
    public Long getArtifactId() {
        return artifactId;
    }

    @JsonProperty("Name")
    public String getName() {
        return name;
    }
}
