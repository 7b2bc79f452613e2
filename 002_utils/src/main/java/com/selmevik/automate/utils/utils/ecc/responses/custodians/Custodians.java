/*
 * Wraps the "custodians" array of a response so it can be read as one object; the list stays null
 * when that key is absent.
 */
package com.selmevik.automate.utils.utils.ecc.responses.custodians;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Custodians {
    private List<Custodian> custodians;

    public List<Custodian> getCustodians() {
        return custodians;
    }

    public void setCustodians(List<Custodian> custodians) {
        this.custodians = custodians;
    }
}
