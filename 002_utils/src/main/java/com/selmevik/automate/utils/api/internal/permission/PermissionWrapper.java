package com.selmevik.automate.utils.api.internal.permission;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Holds a permission's name, so that it can be bound as a bean property in SQL statements.
 */
public class PermissionWrapper implements Serializable {

    @Schema(description = "Permission")
    private String permission;

    public PermissionWrapper() {
    }

    public PermissionWrapper(Permission permission) {
        this.permission = permission.name();
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
