/*
 * Input shape for a workflow that carries the same editable fields as Workflow, without its id,
 * execution mode, timestamps, session parameters or permission data. Its getters and setters store
 * and return values exactly as given, null included.
 */
package com.selmevik.automate.utils.models.api.workflowlibrary;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WorkflowSubmission implements Serializable, Cloneable {
    @Schema(description = "Workflow Name", example = "Standard Processing")
    private String name;

    @Schema(description = "Workflow Description", example = "This workflow processes data using standard settings")
    private String description;

    @Schema(description = "Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryId;

    /**
     * A boxed Boolean, so it stays null when the value is not supplied, instead of defaulting to
     * false as a primitive would.
     */
    @Schema(description = "Is Workflow Enabled?", example = "true")
    private Boolean enabled;

    @Schema(description = "Workflow Operations (RFN XML format)")
    private String operationsXml;

    /**
     * Maps a parameter name to its list of allowed values. The getter returns the stored map
     * itself, so changes made through it alter this object.
     */
    @Schema(description = "Allowed Parameter Values", example = "{\"{sample_param}\":[\"Value 1\",\"Value 2\"]}")
    private Map<String, List<String>> allowedParameterValues;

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

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getOperationsXml() {
        return operationsXml;
    }

    public void setOperationsXml(String operationsXml) {
        this.operationsXml = operationsXml;
    }

    public Map<String, List<String>> getAllowedParameterValues() {
        return allowedParameterValues;
    }

    public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
        this.allowedParameterValues = allowedParameterValues;
    }
}
