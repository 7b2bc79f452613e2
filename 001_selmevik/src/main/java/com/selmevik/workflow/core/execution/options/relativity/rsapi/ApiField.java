/*
 * Jackson-bound field description whose annotated setters map the JSON keys Name, Field Type,
 * Field Guids and Field Artifact ID, several of which contain spaces, onto Java properties.
 */
package com.selmevik.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiField {

    private String name;
    private String type;
    /**
     * Field Guids is read into one String, not into a list as the Guids key of Workspace is.
     */
    private String guids;
    /**
     * A primitive long, so an absent Field Artifact ID leaves 0.
     */
    private long artifactId;

    public String getName() {
        return name;
    }

    @JsonProperty(value = "Name")
    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    @JsonProperty(value = "Field Type")
    public void setType(String type) {
        this.type = type;
    }

    public String getGuids() {
        return guids;
    }

    @JsonProperty(value = "Field Guids")
    public void setGuids(String guids) {
        this.guids = guids;
    }

    public long getArtifactId() {
        return artifactId;
    }

    @JsonProperty(value = "Field Artifact ID")
    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }
}
