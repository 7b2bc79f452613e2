/*
 * Maps an ECC case through Jackson to its numeric ID and name, ignoring other JSON properties.
 * Because the ID field is primitive, a missing ID reads as 0.
 */
package com.selmevik.automate.utils.utils.ecc.responses.cases;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An ECC case.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Case {

    private int id;

    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
