/*
 * Serializable bean with an id, name, description and enabled flag, each read and written directly
 * through its accessor; every field starts as null.
 */
package com.selmevik.automate.utils.models.internal.policy;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Stored summary of a security policy.
 */
public class PolicyInfoModel implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    /**
     * Boxed Boolean, so the flag can be null as well as true or false when it was never set;
     * callers that unbox it must handle null.
     */
    @Schema(description = "Enabled")
    private Boolean enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
