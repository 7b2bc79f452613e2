/*
 * Jackson-bound workspace record holding its artifact ID, a list of GUIDs, its text identifier and
 * a nested __Fields list of ApiField entries; keys outside these four are ignored.
 */
package com.selmevik.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Workspace {

    private long artifactId;
    /**
     * Guids is read from a JSON array into a List, unlike ApiField's single-string Field Guids.
     */
    private List<String> guids;
    private String relativityTextIdentifier;
    /**
     * Null when __Fields is absent; each element is decoded with ApiField's own key names, such as
     * Field Artifact ID.
     */
    private List<ApiField> apiFields;

    public long getArtifactId() {
        return artifactId;
    }

    @JsonProperty(value = "Artifact ID")
    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    public List<String> getGuids() {
        return guids;
    }

    @JsonProperty(value = "Guids")
    public void setGuids(List<String> guids) {
        this.guids = guids;
    }

    public String getRelativityTextIdentifier() {
        return relativityTextIdentifier;
    }

    @JsonProperty(value = "Relativity Text Identifier")
    public void setRelativityTextIdentifier(String relativityTextIdentifier) {
        this.relativityTextIdentifier = relativityTextIdentifier;
    }

    public List<ApiField> getApiFields() {
        return apiFields;
    }

    @JsonProperty(value = "__Fields")
    public void setApiFields(List<ApiField> apiFields) {
        this.apiFields = apiFields;
    }

}
