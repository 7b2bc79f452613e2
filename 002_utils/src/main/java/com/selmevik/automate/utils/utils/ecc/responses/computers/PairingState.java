/*
 * Maps the three pairing strings "Awaiting", "Paired" and "Denied" to constants. Each JSON name
 * equals its description, so getDescription returns the same text Jackson reads and writes.
 */
package com.selmevik.automate.utils.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum PairingState {
    @JsonProperty("Awaiting")
    AWAITING("Awaiting"),
    @JsonProperty("Paired")
    PAIRED("Paired"),
    @JsonProperty("Denied")
    DENIED("Denied");

    private final String description;

    PairingState(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
