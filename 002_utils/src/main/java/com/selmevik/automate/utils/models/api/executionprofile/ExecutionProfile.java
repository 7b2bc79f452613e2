/*
 * Presents an execution profile to API clients, built from the internal ExecutionProfileModel. The
 * constructor copies each setting. It turns the values of protected or masked workflow parameters
 * into null, and it puts parameters and notification rule ids into new containers.
 * setWorkflowParameters instead normalizes parameter names through FormattingUtils and drops short
 * ones. clone gives the copy its own containers for parameters, rule ids, Nuix profiles and
 * additional files. Some getters adjust values on read: the two engine folder getters trim, and
 * getStatus creates a Status when none is set.
 */
package com.selmevik.automate.utils.models.api.executionprofile;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.workflow.StaticParameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExecutionProfile extends UserPermissionModel implements Serializable, Cloneable {
    @Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Execution Profile Name", example = "Default Profile")
    private String name;

    @Schema(description = "Execution Profile Description", example = "2GB memory and standard flags")
    private String description;

    @Schema(description = "Engine Account Username", example = "EXAMPLE\\serviceaccount")
    private String engineAccountUsername;

    @Schema(description = "Engine Command-Line Parameters", example = "-Xmx2g -Duser.language=en -Duser.country=US")
    private String engineCommandLineParameters;

    /**
     * Keys are parameter names. A null value can mean the constructor hid the value, as well as
     * that it was never set.
     */
    @Schema(description = "Workflow parameters", example = "{\"{sample_param}\":\"Value 1\",\"{other_param}\":\"Value 2\"}")
    private Map<String, String> workflowParameters;

    @Schema(description = "Engine Log Folder", example = "\\\\Storage\\Logs")
    private String engineLogFolder;

    @Schema(description = "Nuix Engine Folder", example = "C:\\Program Files\\Nuix\\Nuix Engine")
    private String nuixEngineFolder;

    @Schema(description = "Java Folder", example = "C:\\Program Files\\AdoptOpenJDK\\jdk-hotspot\\bin")
    private String javaFolder;

    @Schema(description = "Notification Rule IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private List<String> notificationRuleIds;

    /**
     * Filled lazily by getStatus, so a profile built without a status gains one on its first read.
     */
    @Schema(description = "Execution Profile Status", example = "C:\\Program Files\\Nuix\\Nuix Engine")
    private Status status;

    @Schema(description = "Job Timeout Settings")
    private JobTimeoutSettings jobTimeoutSettings;

    @Schema(description = "Nuix Profiles")
    private Map<String, String> nuixProfiles;

    @Schema(description = "Additional Files")
    private Map<String, String> additionalFiles;

    public ExecutionProfile() { }

    /**
     * Only workflow parameters and notification rule ids go into new containers here; every other
     * value is assigned as the model's getter returns it.
     */
    public ExecutionProfile(ExecutionProfileModel ep) {
        this.id = ep.getId();
        this.name = ep.getName();
        this.description = ep.getDescription();

        this.engineAccountUsername = ep.getEngineAccountUsername();
        this.engineCommandLineParameters = ep.getEngineCommandLineParameters();

        // A HashMap, so the model's parameter order is not kept here, while clone and
        // setWorkflowParameters use LinkedHashMap.
        this.workflowParameters = new HashMap<>();
        if (ep.getWorkflowParameters() != null) {
            for (Map.Entry<String,String> entry : ep.getWorkflowParameters().entrySet()) {
                // The StaticParameter is built only to ask whether the entry counts as protected
                // or masked. For example, a masked parameter with value "x" is stored as null. One
                // with an empty value keeps "", and one with a null value keeps null, because the
                // value checks fail before the flags are consulted.
                StaticParameter dummy = new StaticParameter(entry.getKey(), entry.getValue());
                // Values of protected or masked parameters are not exposed
                if (entry.getValue() != null && entry.getValue().length() != 0 && (dummy.isProtected() || dummy.isMasked()))
                    this.workflowParameters.put(entry.getKey(), null);
                else
                    this.workflowParameters.put(entry.getKey(), entry.getValue());
            }
        }

        this.engineLogFolder = ep.getEngineLogFolder();
        this.nuixEngineFolder = ep.getNuixEngineFolder();
        this.javaFolder = ep.getJavaFolder();

        // A null list in the model gives an empty list here, not null.
        this.notificationRuleIds = new ArrayList<>();
        if (ep.getNotificationRuleIds() != null)
            this.notificationRuleIds.addAll(ep.getNotificationRuleIds());

        this.status = ep.getStatus();
        this.jobTimeoutSettings = ep.getJobTimeoutSettings();

        // When the model returns null the field stays null, so unlike the two containers above
        // these maps can be null after construction.
        if (ep.getNuixProfiles() != null)
            this.nuixProfiles = ep.getNuixProfiles();

        if (ep.getAdditionalFiles() != null)
            this.additionalFiles = ep.getAdditionalFiles();
    }

    /**
     * No catch is needed, so the parent's clone declares no CloneNotSupportedException. Fields not
     * replaced below, such as status and jobTimeoutSettings, keep whatever super.clone put there.
     */
    @Override
    public ExecutionProfile clone() {
        ExecutionProfile clonedObject = (ExecutionProfile) super.clone();
        // Null containers in the source become empty ones in the copy. The LinkedHashMap keeps the
        // source's iteration order, and String values are immutable, so only the containers need
        // to be new.
        clonedObject.workflowParameters = new LinkedHashMap<>();
        if (workflowParameters != null)
            clonedObject.workflowParameters.putAll(workflowParameters);

        clonedObject.notificationRuleIds = new ArrayList<>();
        if (notificationRuleIds != null)
            clonedObject.notificationRuleIds.addAll(notificationRuleIds);

        clonedObject.nuixProfiles = new HashMap<>();
        if (this.nuixProfiles != null)
            clonedObject.nuixProfiles.putAll(this.nuixProfiles);

        clonedObject.additionalFiles = new HashMap<>();
        if (this.additionalFiles != null)
            clonedObject.additionalFiles.putAll(this.additionalFiles);

        return clonedObject;
    }

    public String getId() {
        return this.id;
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
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEngineAccountUsername() {
        return engineAccountUsername;
    }

    public void setEngineAccountUsername(String engineAccountUsername) {
        this.engineAccountUsername = engineAccountUsername;
    }

    public String getEngineCommandLineParameters() {
        return engineCommandLineParameters;
    }

    public void setEngineCommandLineParameters(String engineCommandLineParameters) {
        this.engineCommandLineParameters = engineCommandLineParameters;
    }

    /**
     * When unset, a fresh empty map is returned but not stored, so entries put into it are lost;
     * store parameters through setWorkflowParameters.
     */
    public Map<String, String> getWorkflowParameters() {
        if (this.workflowParameters != null)
            return this.workflowParameters;
        return new LinkedHashMap<>();
    }

    /**
     * Stores a new map built from the argument, so later changes to the caller's map do not show
     * here, and the keys may differ from those passed.
     */
    public void setWorkflowParameters(Map<String, String> workflowParameters) {
        this.workflowParameters = normalizeParameterNamesStrict(workflowParameters);
    }

    /**
     * Returns an insertion-ordered map keyed by normalized names; a null argument yields an empty
     * map. If two names normalize to the same key, the later one in iteration order overwrites the
     * earlier value. A name normalizing to "{x}" is kept, one normalizing to "ab" is not.
     */
    private Map<String, String> normalizeParameterNamesStrict(Map<String, String> parameters) {
        Map<String, String> normalizedParameters = new LinkedHashMap<>();
        if (parameters == null)
            parameters = new LinkedHashMap<>();
        for (String parameterName : parameters.keySet()) {
            String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
            // Names of two characters or fewer are dropped
            if (normalizedParameterName.length() > 2)
                normalizedParameters.put(normalizedParameterName, parameters.get(parameterName));
        }
        return normalizedParameters;
    }

    public Map<String, String> getNuixProfiles() {
        return this.nuixProfiles;
    }

    public void setNuixProfiles(Map<String, String> nuixProfiles) {
        this.nuixProfiles = nuixProfiles;
    }

    public Map<String, String> getAdditionalFiles() {
        return this.additionalFiles;
    }

    public void setAdditionalFiles(Map<String, String> additionalFiles) {
        this.additionalFiles = additionalFiles;
    }

    /**
     * Returns the path with leading and trailing whitespace removed while the field stays
     * untrimmed; for example " D:\Logs " is returned as "D:\Logs", and null stays null.
     */
    public String getEngineLogFolder() {
        if (this.engineLogFolder != null)
            return this.engineLogFolder.trim();
        return this.engineLogFolder;
    }

    public void setEngineLogFolder(String engineLogFolder) {
        this.engineLogFolder = engineLogFolder;
    }

    public String getNuixEngineFolder() {
        if (this.nuixEngineFolder != null)
            return this.nuixEngineFolder.trim();
        return this.nuixEngineFolder;
    }

    public void setNuixEngineFolder(String nuixEngineFolder) {
        this.nuixEngineFolder = nuixEngineFolder;
    }

    public String getJavaFolder() {
        return this.javaFolder;
    }

    public void setJavaFolder(String javaFolder) {
        this.javaFolder = javaFolder;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this profile.
     */
    public List<String> getNotificationRuleIds() {
        return notificationRuleIds;
    }

    public void setNotificationRuleIds(List<String> notificationRuleIds) {
        this.notificationRuleIds = notificationRuleIds;
    }

    /**
     * Shows the id only up to its first hyphen. For example, id
     * "11111111-1111-1111-1111-111111111111" with name "Default Profile" gives "executionProfile
     * Default Profile (11111111)". A null id, or one with no hyphen, throws inside the try, since
     * indexOf gives -1 and substring(0, -1) fails, so the text ends in "(N/A)" instead.
     */
    @Override
    public String toString() {
        try {
            return "executionProfile " + getName() + " (" + this.id.substring(0, this.id.indexOf('-')) + ")";
        }
        catch (Exception e) {
            return "executionProfile " + getName() + " (N/A)";
        }
    }

    /**
     * Never returns null: a missing status is created and stored on the first call, so this getter
     * changes the object.
     */
    public Status getStatus() {
        if (status == null)
            status = new Status();
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public JobTimeoutSettings getJobTimeoutSettings() {
        return this.jobTimeoutSettings;
    }

    public void setJobTimeoutSettings(JobTimeoutSettings jobTimeoutSettings) {
        this.jobTimeoutSettings = jobTimeoutSettings;
    }

}
