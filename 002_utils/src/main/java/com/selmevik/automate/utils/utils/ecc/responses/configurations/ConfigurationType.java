/*
 * These constants carry no JSON name annotation, so Jackson matches the constant names USER,
 * HISTORIC and RECURRING. The descriptions play no part in mapping.
 */
package com.selmevik.automate.utils.utils.ecc.responses.configurations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum ConfigurationType {
    USER("User"),
    HISTORIC("Historic"),
    RECURRING("Recurring");

    private final String description;

    ConfigurationType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
