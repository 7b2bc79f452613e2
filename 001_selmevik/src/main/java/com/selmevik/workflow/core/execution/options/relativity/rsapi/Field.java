/*
 * Jackson-bound record read from the keys Artifact ID, Relativity Text Identifier, Length and
 * __Fields, with __Fields decoded as a nested list of ApiField objects that use their own key
 * names.
 */
package com.selmevik.workflow.core.execution.options.relativity.rsapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Keys other than the four annotated ones are ignored, so extra properties in a response do not
 * break the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {

    private long artifactId;
    private String relativityTextIdentifier;
    private long length;
    /**
     * Stays null, not empty, when the response has no __Fields key, so callers must check before
     * iterating.
     */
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

    public long getLength() {
        return length;
    }

    @JsonProperty(value = "Length")
    public void setLength(long length) {
        this.length = length;
    }

    public List<ApiField> getApiFields() {
        return apiFields;
    }

    @JsonProperty(value = "__Fields")
    public void setApiFields(List<ApiField> apiFields) {
        this.apiFields = apiFields;
    }

}
