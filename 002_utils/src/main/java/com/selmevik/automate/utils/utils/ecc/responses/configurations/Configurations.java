/*
 * Wraps the ECC collection configurations read by Jackson, ignoring unknown fields. The list is
 * null if the response has no configurations field.
 */
package com.selmevik.automate.utils.utils.ecc.responses.configurations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * The ECC collection configurations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configurations {

    private List<Configuration> configurations;

    public List<Configuration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<Configuration> configurations) {
        this.configurations = configurations;
    }
}
