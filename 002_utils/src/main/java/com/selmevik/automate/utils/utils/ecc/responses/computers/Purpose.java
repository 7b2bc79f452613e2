/*
 * Maps the four purpose strings to constants, including "Admin Console" and "Legacy Client", which
 * contain spaces. Each annotated JSON name matches its description.
 */
package com.selmevik.automate.utils.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum Purpose {
    /**
     * The JSON name contains a space, so the constant name ADMIN_CONSOLE alone would not match it,
     * and the explicit name is needed.
     */
    @JsonProperty("Admin Console")
    ADMIN_CONSOLE("Admin Console"),
    @JsonProperty("Client")
    CLIENT("Client"),
    @JsonProperty("Legacy Client")
    LEGACY_CLIENT("Legacy Client"),
    @JsonProperty("Other")
    OTHER("Other");

    private final String description;

    Purpose(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
