package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum Impersonation {
    /**
     * The JSON names contain spaces, so they are fixed by the annotations, not the constant names.
     */
    @JsonProperty("None")
    NONE("None"),
    @JsonProperty("Logged on User")
    LOGGED_ON_USER("Logged on User");

    private final String description;

    Impersonation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
