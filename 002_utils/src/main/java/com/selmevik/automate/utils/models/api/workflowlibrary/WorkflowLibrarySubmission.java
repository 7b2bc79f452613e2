package com.selmevik.automate.utils.models.api.workflowlibrary;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of a workflow library as submitted (documentation only).
 */
public class WorkflowLibrarySubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Enabled")
    private Boolean enabled;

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
