/*
 * Named for Gson through SerializedName and Expose when read, and for Jackson through JsonProperty
 * on the getters when written, so both use the Secured and Value names.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * A securable reference such as a user's client: whether it is secured, and its value (ArtifactID).
 */
public class SecuredObject implements Serializable {
    /**
     * Stays false when the JSON omits Secured.
     */
    @SerializedName("Secured")
    @Expose
    private boolean secured;
    /**
     * A free-form map, so its keys and value types are whatever the JSON holds.
     */
    @SerializedName("Value")
    @Expose
    private Map<String, Object> value;

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    @JsonProperty("Secured")
    public boolean isSecured() {
        return secured;
    }

    @JsonProperty("Value")
    public Map<String, Object> getValue() {
        return value;
    }

    public void setValue(Map<String, Object> value) {
        this.value = value;
    }
}
