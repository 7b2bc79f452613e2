package com.selmevik.automate.utils.utils.ecc.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * ECC API response to a create, update or delete: the ID of the object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EccResponse {

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
