/*
 * Holds one library workflow: its operations as XML text, allowed values per parameter, session
 * parameters, an execution mode and a last-modified epoch, alongside the permission data of its
 * parent model. clone gives a copy with its own allowed-value map and session parameter list, so
 * edits to the copy's collections do not reach the original. setDefaults fills a missing name,
 * description and enabled flag. The lastModified accessors turn null into zero so that a primitive
 * can be returned.
 */
package com.selmevik.automate.utils.models.api.workflowlibrary;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.workflow.ExecutionMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Workflow extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description = "Workflow ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Workflow Name", example = "Standard Processing")
    private String name;

    @Schema(description = "Workflow Description", example = "This workflow processes data using standard settings")
    private String description;

    @Schema(description = "Library ID", example = "11111111-1111-1111-1111-111111111111")
    private String libraryId;

    @Schema(description = "Is Workflow Enabled?", example = "true")
    private Boolean enabled;

    @Schema(description = "Workflow Operations (RFN XML format)")
    private String operationsXml;

    /**
     * Maps a parameter name to the list of values allowed for it, and is null until set.
     */
    @Schema(description = "Allowed Parameter Values", example = "{\"{sample_param}\":[\"Value 1\",\"Value 2\"]}")
    private Map<String, List<String>> allowedParameterValues;

    @Schema(description = "Engine Execution Mode", example = "AUTOMATE_NATIVE")
    private ExecutionMode executionMode;

    /**
     * Starts at the current UTC time in epoch milliseconds when the object is constructed, for
     * example 1641034800000.
     */
    @Schema(description = "Last Modified (Epoch)", example = "1641034800000")
    private Long lastModified = DateTime.now(DateTimeZone.UTC).getMillis();

    @Schema(description = "Last Modified (Epoch)", example = "1641034800000")
    private List<Parameter> sessionParameters;

    @Override
    public Workflow clone() {
        // The two collection fields are replaced below with new containers so that the copy and
        // the original do not share them.
        Workflow clonedObject = (Workflow)super.clone();
        // The copy always gets a TreeMap, whatever Map type the original held. Its keys therefore
        // come out sorted, and a null original becomes an empty map.
        clonedObject.allowedParameterValues = new TreeMap<>();
        if (allowedParameterValues != null){
            for(String allowedParameterName : allowedParameterValues.keySet()) {
                List<String> allowedValues = allowedParameterValues.get(allowedParameterName);
                List<String> clonedAllowedValues = new ArrayList<>();
                // Only the list is new. The String elements are shared, since Strings cannot
                // change.
                clonedAllowedValues.addAll(allowedValues);
                clonedObject.allowedParameterValues.put(allowedParameterName, clonedAllowedValues);
            }
        }

        // A null original list likewise becomes an empty list in the copy.
        clonedObject.sessionParameters = new ArrayList<>();
        if(this.sessionParameters != null) {
            for(Parameter parameter : sessionParameters) {
                // Each entry is rebuilt through the Parameter copy constructor, so the copy holds
                // separate Parameter objects.
                clonedObject.sessionParameters.add(new Parameter(parameter));
            }
        }

        return clonedObject;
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

    /**
     * Replaces a null list with an empty one and stores it, so anything a caller adds to the
     * returned list stays on this workflow.
     */
    public List<Parameter> getSessionParameters() {
        if (sessionParameters == null) {
            sessionParameters = new ArrayList<>();
        }
        return sessionParameters;
    }

    public void setSessionParameters(List<Parameter> sessionParameters) {
        this.sessionParameters = sessionParameters;
    }

    public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
        this.allowedParameterValues = allowedParameterValues;
    }

    /**
     * Touches only fields that are null. With id abc the name becomes "Workflow abc", or "Workflow
     * null" if the id is missing too. The description becomes empty and enabled becomes false.
     */
    public void setDefaults() {
        if(getName() == null) {
            setName("Workflow " + getId());
        }
        if(getDescription() == null) {
            setDescription("");
        }
        if (getEnabled() == null) {
            setEnabled(false);
        }
    }

    public ExecutionMode getExecutionMode() {
        return executionMode;
    }

    public void setExecutionMode(ExecutionMode executionMode) {
        this.executionMode = executionMode;
    }

    /**
     * Stores 0 in place of null so the Long can be unboxed without a NullPointerException.
     */
    public long getLastModified() {
        if (lastModified == null) {
            lastModified = 0L;
        }
        return lastModified;
    }

    /**
     * A null argument is stored as 0, so the field is never null after this call.
     */
    public void setLastModified(Long lastModified) {
        if (lastModified != null) {
            this.lastModified = lastModified;
        } else {
            this.lastModified = 0L;
        }
    }
}
