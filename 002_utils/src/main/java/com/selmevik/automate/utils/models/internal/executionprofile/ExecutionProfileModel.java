/*
 * Holds one execution profile's settings, including engine account, command-line parameters,
 * folders, workflow parameters, notification rule IDs, profile and file mappings, status and
 * timeouts, on top of the permission data inherited from UserPermissionModel. Most setters store
 * values as given, but workflow parameters are rebuilt with normalized names. Some getters also
 * shape what they return: unset workflow parameters come back as a fresh empty map, status is
 * created on first read, and two folder paths are trimmed. clone gives the copy its own
 * collections, and setDefaults should run after the ID is set because the default name includes
 * it.
 */
package com.selmevik.automate.utils.models.internal.executionprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.selmevik.automate.utils.utils.FormattingUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExecutionProfileModel extends UserPermissionModel implements Serializable, Cloneable {

    public static final String UPDATE_V1 = "UPDATE_V1";

    @Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Execution Profile Name", example = "Default Profile")
    private String name;

    @Schema(description = "Execution Profile Description", example = "2GB memory and standard flags")
    private String description;

    @Schema(description = "Engine Account Username", example = "EXAMPLE\\serviceaccount")
    private String engineAccountUsername;

    @Schema(description = "Engine Account Password", example = "I7pG9ph0V6KZTkb7iyBW9hQAgSaGTHBA")
    private String engineAccountPassword;

    @Schema(description = "Engine Command-Line Parameters", example = "-Xmx2g -Duser.language=en -Duser.country=US")
    private String engineCommandLineParameters;

    /**
     * Keys here are always in normalized form, because the setter rebuilds the map and drops any
     * name that normalizes to two characters or fewer.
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

    @Schema(description = "Execution Profile Status", example = "C:\\Program Files\\Nuix\\Nuix Engine")
    private Status status;

    @Schema(description = "Job Timeout Settings")
    private JobTimeoutSettings jobTimeoutSettings;

    @Schema(description = "Nuix Profiles", example = "{\"Configuration Profile.npf\":\"11111111-1111-1111-1111-111111111111\",\"Metadata Profile.profile\":\"22222222-2222-2222-2222-222222222222\"}")
    private Map<String, String> nuixProfiles;

    @Schema(description = "Nuix Profiles", example = "{\"{parameter_file}\":\"11111111-1111-1111-1111-111111111111\",\"{other_file}\":\"22222222-2222-2222-2222-222222222222\"}")
    private Map<String, String> additionalFiles;

    private String duplicateReferenceId;

    private String reference;

    private String referenceVersion;

    public ExecutionProfileModel() {
    }


    /**
     * Each of the four collection fields gets a new container, even when the source field is null,
     * so adding to or removing from the clone's maps or list leaves the original untouched. A
     * clone therefore never has null in these four fields. Every other field keeps whatever
     * super.clone() produced.
     */
    @Override
    public ExecutionProfileModel clone() {
        ExecutionProfileModel clonedObject = (ExecutionProfileModel) super.clone();

        // Each new LinkedHashMap keeps the source map's iteration order when putAll copies into
        // it.
        clonedObject.workflowParameters = new LinkedHashMap<>();

        if (this.workflowParameters != null) {
            clonedObject.workflowParameters.putAll(this.workflowParameters);
        }

        clonedObject.notificationRuleIds = new ArrayList<>();

        if (this.notificationRuleIds != null) {
            clonedObject.notificationRuleIds.addAll(this.notificationRuleIds);
        }

        clonedObject.nuixProfiles = new LinkedHashMap<>();

        if (this.nuixProfiles != null) {
            clonedObject.nuixProfiles.putAll(this.nuixProfiles);
        }

        clonedObject.additionalFiles = new LinkedHashMap<>();

        if (this.additionalFiles != null) {
            clonedObject.additionalFiles.putAll(this.additionalFiles);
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

    public String getEngineAccountUsername() {
        return engineAccountUsername;
    }

    public void setEngineAccountUsername(String engineAccountUsername) {
        this.engineAccountUsername = engineAccountUsername;
    }

    public String getEngineAccountPassword() {
        return engineAccountPassword;
    }

    public void setEngineAccountPassword(String engineAccountPassword) {
        this.engineAccountPassword = engineAccountPassword;
    }

    public String getEngineCommandLineParameters() {
        return engineCommandLineParameters;
    }

    public void setEngineCommandLineParameters(String engineCommandLineParameters) {
        this.engineCommandLineParameters = engineCommandLineParameters;
    }

    /**
     * Stays null only until the setter or clone runs, because both always store a non-null map.
     * The empty map returned for null is not stored, so entries put into it are lost. A stored map
     * is returned live and can be changed in place.
     */
    public Map<String, String> getWorkflowParameters() {
        if (workflowParameters != null) {
            return workflowParameters;
        } else {
            return new LinkedHashMap<>();
        }
    }

    /**
     * Stores a normalized copy, so later changes to the caller's map do not show up here, and a
     * null argument becomes an empty map.
     */
    public void setWorkflowParameters(Map<String, String> workflowParameters) {
        this.workflowParameters = normalizeParameterNamesStrict(workflowParameters);
    }

    /**
     * Builds a new LinkedHashMap in the input's iteration order and keeps only the keys whose
     * normalized name is longer than two characters. For example, a key that normalizes to three
     * characters is kept, and one that normalizes to two is dropped. When two keys normalize to
     * the same name, the later value overwrites the earlier one at the earlier key's position.
     */
    private Map<String, String> normalizeParameterNamesStrict(Map<String, String> parameters) {
        Map<String, String> normalizedParameters = new LinkedHashMap<>();

        if (parameters == null) {
            parameters = new LinkedHashMap<>();
        }

        for (String parameterName : parameters.keySet()) {
            String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
            if (normalizedParameterName.length() > 2) {
                normalizedParameters.put(normalizedParameterName, parameters.get(parameterName));
            }
        }

        return normalizedParameters;
    }

    /**
     * Unlike getWorkflowParameters, this returns the field as is, which may be null, for example
     * on a new instance.
     */
    public Map<String, String> getNuixProfiles() {
        return nuixProfiles;
    }

    public void setNuixProfiles(Map<String, String> nuixProfiles) {
        this.nuixProfiles = nuixProfiles;
    }

    /**
     * May also return null, and the setter stores the caller's map without copying it.
     */
    public Map<String, String> getAdditionalFiles() {
        return additionalFiles;
    }

    public void setAdditionalFiles(Map<String, String> additionalFiles) {
        this.additionalFiles = additionalFiles;
    }

    /**
     * Trims only the returned value, so the stored field keeps any surrounding whitespace, and
     * null passes straight through.
     */
    public String getEngineLogFolder() {
        if (this.engineLogFolder != null) {
            return this.engineLogFolder.trim();
        } else {
            return engineLogFolder;
        }
    }

    public void setEngineLogFolder(String engineLogFolder) {
        this.engineLogFolder = engineLogFolder;
    }

    /**
     * Works the same way as getEngineLogFolder: the result is trimmed, the field is not, and null
     * is returned as null.
     */
    public String getNuixEngineFolder() {
        if (this.nuixEngineFolder != null) {
            return this.nuixEngineFolder.trim();
        } else {
            return nuixEngineFolder;
        }
    }

    public void setNuixEngineFolder(String nuixEngineFolder) {
        this.nuixEngineFolder = nuixEngineFolder;
    }

    public String getJavaFolder() {
        return javaFolder;
    }

    public void setJavaFolder(String javaFolder) {
        this.javaFolder = javaFolder;
    }

    public List<String> getNotificationRuleIds() {
        return notificationRuleIds;
    }

    public void setNotificationRuleIds(List<String> notificationRuleIds) {
        this.notificationRuleIds = notificationRuleIds;
    }

    /**
     * Shows the name and the ID up to its first hyphen. For example, ID "11111111-1111-…" with
     * name "Default Profile" gives "executionProfile Default Profile (11111111)". A null ID, or
     * one with no hyphen (indexOf returns -1, so substring throws), falls back to "(N/A)".
     */
    @Override
    public String toString() {
        try {
            return "executionProfile " + this.getName() + " (" + this.id.substring(0, this.id.indexOf('-')) + ")";
        } catch (Exception e) {
            return "executionProfile " + this.getName() + " (N/A)";
        }
    }

    /**
     * Never returns null, because the first read creates and stores an empty Status, so calling
     * the getter changes the object.
     */
    public Status getStatus() {
        if (status == null) {
            status = new Status();
        }
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public JobTimeoutSettings getJobTimeoutSettings() {
        return jobTimeoutSettings;
    }

    public void setJobTimeoutSettings(JobTimeoutSettings jobTimeoutSettings) {
        this.jobTimeoutSettings = jobTimeoutSettings;
    }

    public String getDuplicateReferenceId() {
        return duplicateReferenceId;
    }

    public void setDuplicateReferenceId(String duplicateReferenceId) {
        this.duplicateReferenceId = duplicateReferenceId;
    }

    @JsonIgnore
    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @JsonIgnore
    public String getReferenceVersion() {
        return referenceVersion;
    }

    public void setReferenceVersion(String referenceVersion) {
        this.referenceVersion = referenceVersion;
    }

    /**
     * Fills in only fields that are null; an empty string is left as is. If the ID is still null,
     * the name becomes "Execution Profile null".
     */
    public void setDefaults() {
        if (this.getName() == null) {
            this.setName("Execution Profile " + this.getId());
        }

        if (this.getDescription() == null) {
            this.setDescription("");
        }

        // A whitespace-only folder trims to an empty string rather than null, so it is not
        // replaced by the default.
        if (this.getEngineLogFolder() == null) {
            this.setEngineLogFolder("C:\\Temp\\Logs");
        }
    }
}
