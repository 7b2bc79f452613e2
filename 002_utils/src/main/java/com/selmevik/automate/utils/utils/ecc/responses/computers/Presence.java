/*
 * Maps presence strings from JSON to constants; Jackson reads and writes the annotated names, not
 * the descriptions.
 */
package com.selmevik.automate.utils.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum Presence {
    @JsonProperty("ONLINE")
    ONLINE("Online"),
    /**
     * Read from "NEARLINE", which has no underscore, while getDescription gives "Nearline", so the
     * two strings cannot be swapped for each other.
     */
    @JsonProperty("NEARLINE")
    NEAR_LINE("Nearline"),
    @JsonProperty("OFFLINE")
    OFFLINE("OFFLINE"),
    @JsonProperty("NA")
    NA("NA");

    private final String description;

    Presence(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
