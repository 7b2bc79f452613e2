/*
 * Describes one log table column by name and type, both kept as free-form strings with no check on
 * which types are allowed.
 */
package com.selmevik.automate.utils.models.internal.logging;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Name and type of a column of a log table.
 */
public class LogColumnMetadata implements Serializable {

    @Schema(description = "Name")
    private String name;

    /**
     * Null until set.
     */
    @Schema(description = "Type")
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
