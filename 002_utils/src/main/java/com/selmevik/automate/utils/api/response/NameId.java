/*
 * Bean pairing a name with an id. It has a no-argument constructor for setter-based binding and a
 * two-argument one for building responses directly.
 */
package com.selmevik.automate.utils.api.response;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A name paired with the ID derived from it.
 */
public class NameId implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Id")
    private String id;

    public NameId() {
    }

    /**
     * Both values are stored as given; nothing here derives the id from the name, so callers must
     * pass a matching pair.
     */
    public NameId(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
