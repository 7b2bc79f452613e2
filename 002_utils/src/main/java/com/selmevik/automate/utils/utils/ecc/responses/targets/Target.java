/*
 * Maps an ECC collection target through Jackson to its name and the ID of its custodian, both
 * strings, ignoring unknown JSON properties.
 */
package com.selmevik.automate.utils.utils.ecc.responses.targets;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An ECC collection target: a custodian.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Target {

    private String name;

    private String custodianId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustodianId() {
        return custodianId;
    }

    public void setCustodianId(String custodianId) {
        this.custodianId = custodianId;
    }
}
