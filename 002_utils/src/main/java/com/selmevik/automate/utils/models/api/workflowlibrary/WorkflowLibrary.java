/*
 * Models a workflow library with an id, name, description and enabled flag, plus the user
 * permissions inherited from UserPermissionModel. The copy constructor carries over all four
 * fields and the permissions. setDefaults fills in whatever was left unset.
 */
package com.selmevik.automate.utils.models.api.workflowlibrary;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A library of workflows.
 */
public class WorkflowLibrary extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Enabled")
    private Boolean enabled;

    public WorkflowLibrary() {
    }

    public WorkflowLibrary(WorkflowLibrary other) {
        this.id = other.id;
        this.name = other.name;
        this.description = other.description;
        this.enabled = other.enabled;
        // Passes along whatever getUserPermissions returns, so the parent class decides how the
        // permission field is held.
        setUserPermissions(other.getUserPermissions());
    }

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

    public void setDefaults() {
        // Only nulls are replaced: a given description or enabled=false stays as given. For
        // example, a null enabled becomes true, but false remains false.
        if (description == null) {
            description = "";
        }
        if (enabled == null) {
            enabled = true;
        }
    }
}
