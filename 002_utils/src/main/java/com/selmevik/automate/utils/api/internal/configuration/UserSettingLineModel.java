/*
 * Bean for one per-user setting: the same category, key and raw value text as a shared setting,
 * plus the username they belong to. It is filled through setters and documented through @Schema,
 * and it is Serializable. Nothing here validates any field, so every field is null until set.
 */
package com.selmevik.automate.utils.api.internal.configuration;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * One stored user setting line: a user's setting key and JSON value within a category.
 */
public class UserSettingLineModel implements Serializable {

    /**
     * The username scopes the category and key to one user; nothing here requires it to be set.
     */
    @Schema(description = "Username")
    private String username;

    @Schema(description = "Category")
    private String category;

    @Schema(description = "Key")
    private String key;

    @Schema(description = "Value")
    private String value;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
