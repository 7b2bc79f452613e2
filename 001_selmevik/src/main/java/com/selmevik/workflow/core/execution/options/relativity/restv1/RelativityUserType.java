package com.selmevik.workflow.core.execution.options.relativity.restv1;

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
}
