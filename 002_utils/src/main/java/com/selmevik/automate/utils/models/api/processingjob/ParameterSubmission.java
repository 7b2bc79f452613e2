/*
 * Carries one name and value pair as plain strings, both null until set; nothing here checks that
 * the name is present or that the value fits any type.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A parameter name and value, as submitted.
 */
public class ParameterSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Value")
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
