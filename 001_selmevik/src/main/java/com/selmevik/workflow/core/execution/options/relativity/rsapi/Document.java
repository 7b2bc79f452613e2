/*
 * Jackson-bound document record that reads the Artifact ID and Relativity Text Identifier keys
 * through its two annotated setters.
 */
package com.selmevik.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Any other JSON key, including one with no matching setter here, is skipped instead of failing
 * the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Document {

    /**
     * Left at 0 if the response has no Artifact ID key.
     */
    private long artifactId;
    private String relativityTextIdentifier;
    private long length;
    private List<ApiField> apiFields;

    public long getArtifactId() {
        return artifactId;
    }

    @JsonProperty(value = "Artifact ID")
    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    public String getRelativityTextIdentifier() {
        return relativityTextIdentifier;
    }

    @JsonProperty(value = "Relativity Text Identifier")
    public void setRelativityTextIdentifier(String relativityTextIdentifier) {
        this.relativityTextIdentifier = relativityTextIdentifier;
    }
}
