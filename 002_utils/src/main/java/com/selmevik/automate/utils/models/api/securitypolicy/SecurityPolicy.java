/*
 * Models an access policy: name, description, enabled flag, warning texts, and sorted sets of
 * principal identifiers, scope identifiers and permissions, plus an audit log, on top of whatever
 * UserPermissionModel carries. The collection setters copy into new TreeSets, so sets assigned
 * through them are ordered by their elements' compareTo; for Identifier that means by type first,
 * then by lowercased printable name. The copy constructor and setDefaults both turn null
 * collections into empty ones.
 */
package com.selmevik.automate.utils.models.api.securitypolicy;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Security (Access) Policy Instance.
 */
public class SecurityPolicy extends UserPermissionModel {

    @Schema(description = "Security Policy ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Security Policy Name", example = "Default Access")
    private String name;

    @Schema(description = "Security Policy Description", example = "Policy providing default access to new users")
    private String description;

    @Schema(description = "Is Security Policy Enabled?", example = "true")
    private Boolean enabled;

    @Schema(description = "Security Policy Warning Messages")
    private Set<String> warnings;

    /**
     * Held separately from warnings; nothing in this class updates it when warnings change, and it
     * starts false.
     */
    @Schema(description = "Does Security Policy have warnings?", example = "false")
    private boolean hasWarnings;

    @Schema(description = "Principals")
    private TreeSet<Identifier> principals;

    @Schema(description = "Scope")
    private TreeSet<Identifier> scope;

    @Schema(description = "Permissions")
    private TreeSet<Permission> permissions;

    @Schema(description = "Audit Log")
    private List<AuditEvent> auditLog;

    public SecurityPolicy() {
    }

    /**
     * Copies into fresh TreeSets, so later changes to either policy's collections don't affect the
     * other; null source collections become empty sets, warnings become sorted, and the audit log
     * is not copied, leaving it for getAuditLog to create empty.
     */
    public SecurityPolicy(SecurityPolicy p) {
        this.id = p.getId();
        this.name = p.getName();
        this.description = p.getDescription();
        this.enabled = p.getEnabled();
        this.hasWarnings = p.isHasWarnings();

        this.principals = new TreeSet<>();
        if (p.getPrincipals() != null) {
            this.principals.addAll(p.getPrincipals());
        }

        this.scope = new TreeSet<>();
        if (p.getScope() != null) {
            this.scope.addAll(p.getScope());
        }

        this.permissions = new TreeSet<>();
        if (p.getPermissions() != null) {
            this.permissions.addAll(p.getPermissions());
        }

        this.warnings = new TreeSet<>();
        if (p.getWarnings() != null) {
            this.warnings.addAll(p.getWarnings());
        }
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
     * Always copies into a new TreeSet, so the caller's set is not kept and is re-sorted and
     * deduplicated by compareTo; passing null throws NullPointerException. setScope and
     * setPermissions work the same way.
     */
    public void setPrincipals(Set<Identifier> principals) {
        this.principals = new TreeSet<>(principals);
    }

    public TreeSet<Identifier> getScope() {
        return this.scope;
    }

    public void setScope(Set<Identifier> scope) {
        this.scope = new TreeSet<>(scope);
    }

    public TreeSet<Permission> getPermissions() {
        return this.permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        this.permissions = new TreeSet<>(permissions);
    }

    /**
     * Creates the list on first access, so callers never get null and can append events to the
     * returned list directly.
     */
    public List<AuditEvent> getAuditLog() {
        if (this.auditLog == null) {
            this.auditLog = new ArrayList<>();
        }
        return this.auditLog;
    }

    public void setAuditLog(List<AuditEvent> auditLog) {
        this.auditLog = auditLog;
    }

    public Set<String> getWarnings() {
        return this.warnings;
    }

    /**
     * Stores the given set itself, unlike the identifier and permission setters.
     */
    public void setWarnings(Set<String> warnings) {
        this.warnings = warnings;
    }

    public boolean isHasWarnings() {
        return this.hasWarnings;
    }

    public void setHasWarnings(boolean hasWarnings) {
        this.hasWarnings = hasWarnings;
    }

    /**
     * Fills only null fields, leaving set ones untouched; a policy with id "abc" and no name
     * becomes "Policy abc", and with no id "Policy null". The empty HashSets become TreeSets
     * through the setters, except warnings, which stays a HashSet; hasWarnings is left as is.
     */
    public void setDefaults() {
        if (getName() == null) {
            setName("Policy " + getId());
        }

        if (getDescription() == null) {
            setDescription("");
        }

        if (getEnabled() == null) {
            setEnabled(false);
        }

        if (getPermissions() == null) {
            setPermissions(new HashSet<>());
        }

        if (getPrincipals() == null) {
            setPrincipals(new HashSet<>());
        }

        if (getScope() == null) {
            setScope(new HashSet<>());
        }

        if (getWarnings() == null) {
            setWarnings(new HashSet<>());
        }
    }
}
