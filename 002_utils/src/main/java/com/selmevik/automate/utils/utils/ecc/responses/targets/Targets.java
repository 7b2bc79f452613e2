/*
 * Wraps the ECC targets read by Jackson from a response. The list is null when the response has no
 * targets field.
 */
package com.selmevik.automate.utils.utils.ecc.responses.targets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * A page of ECC targets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Targets {

    private List<Target> targets;

    public List<Target> getTargets() {
        return targets;
    }

    public void setTargets(List<Target> targets) {
        this.targets = targets;
    }
}
