/*
 * Carries the fields a client sends to create or change a policy: name, description, enabled flag
 * and sorted sets of principals, scope and permissions. It has no id, warnings or audit log, and
 * its setters keep the caller's TreeSet as is, unlike SecurityPolicy, which copies into new sets.
 */
package com.selmevik.automate.utils.models.api.securitypolicy;

import com.selmevik.automate.utils.api.internal.permission.Permission;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.TreeSet;

/**
 * Model for a Security Policy creation or modification request.
 */
public class SecurityPolicySubmission {

    @Schema(description = "Security Policy Name", example = "Default Access")
    private String name;

    @Schema(description = "Security Policy Description", example = "Policy providing default access to new users")
    private String description;

    @Schema(description = "Is Security Policy Enabled?", example = "true")
    private Boolean enabled;

    /**
     * Duplicates are decided by Identifier.compareTo, so same-type identifiers whose names differ
     * only in case collapse into one.
     */
    @Schema(description = "Principals")
    private TreeSet<Identifier> principals;

    @Schema(description = "Scope")
    private TreeSet<Identifier> scope;

    @Schema(description = "Permissions")
    private TreeSet<Permission> permissions;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public TreeSet<Identifier> getPrincipals() {
        return this.principals;
    }

    /**
     * Keeps the given set itself, so later changes by the caller show through and null is stored
     * as null.
     */
    public void setPrincipals(TreeSet<Identifier> principals) {
        this.principals = principals;
    }

    public TreeSet<Identifier> getScope() {
        return this.scope;
    }

    public void setScope(TreeSet<Identifier> scope) {
        this.scope = scope;
    }

    public TreeSet<Permission> getPermissions() {
        return this.permissions;
    }

    public void setPermissions(TreeSet<Permission> permissions) {
        this.permissions = permissions;
    }
}
