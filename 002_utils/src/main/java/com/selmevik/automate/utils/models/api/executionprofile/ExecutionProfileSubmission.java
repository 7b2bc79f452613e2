/*
 * Carries the settings of an execution profile as a plain serializable bean whose setters store
 * values exactly as given, with no trimming, name normalization or copying. Compared with
 * ExecutionProfile, it has no id or status and adds the engine account password. It also holds
 * Nuix profiles and additional files as typed objects rather than string maps.
 */
package com.selmevik.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ExecutionProfileSubmission implements Serializable, Cloneable {

    @Schema(description = "Execution Profile Name", example = "Default Profile")
    private String name;

    @Schema(description = "Execution Profile Description", example = "2GB memory and standard flags")
    private String description;

    @Schema(description = "Engine Account Username", example = "EXAMPLE\\serviceaccount")
    private String engineAccountUsername;

    /**
     * No class in this package other than this one has a password field, so the password does not
     * appear in the ExecutionProfile view.
     */
    @Schema(description = "Engine Account Password", example = "EXAMPLE\\I7zG7gm1O8EGIbv8bpRA2qYZkJsCBUMM")
    private String engineAccountPassword;

    @Schema(description = "Engine Command-Line Parameters", example = "-Xmx2g -Duser.language=en -Duser.country=US")
    private String engineCommandLineParameters;

    /**
     * Kept with names as given, whereas ExecutionProfile.setWorkflowParameters normalizes names
     * and drops short ones, so the same map can end up with fewer or renamed keys there.
     */
    @Schema(description = "Workflow parameters", example = "{\"{sample_param}\":\"Value 1\",\"{other_param}\":\"Value 2\"}")
    private Map<String, String> workflowParameters;

    /**
     * Stored untrimmed here; ExecutionProfile trims this folder and the engine folder only when
     * they are read.
     */
    @Schema(description = "Engine Log Folder", example = "\\\\Storage\\Logs")
    private String engineLogFolder;

    @Schema(description = "Nuix Engine Folder", example = "C:\\Program Files\\Nuix\\Nuix Engine")
    private String nuixEngineFolder;

    @Schema(description = "Java Folder", example = "C:\\Program Files\\AdoptOpenJDK\\jdk-hotspot\\bin")
    private String javaFolder;

    @Schema(description = "Notification Rule IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private List<String> notificationRuleIds;

    @Schema(description = "Job Timeout Settings")
    private JobTimeoutSettings jobTimeoutSettings;

    /**
     * Each kind of profile is its own name-to-text map inside NuixProfiles.
     */
    @Schema(description = "Nuix Profiles")
    private NuixProfiles nuixProfiles;

    /**
     * Two maps of AdditionalFile entries, one for files and one for file parameters.
     */
    @Schema(description = "Additional Files")
    private AdditionalFiles additionalFiles;

    /**
     * All fields start null; nothing is defaulted.
     */
    public ExecutionProfileSubmission() { }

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
     * Returns null when unset, unlike ExecutionProfile.getWorkflowParameters, which returns an
     * empty map.
     */
    public Map<String, String> getWorkflowParameters() {
        return workflowParameters;
    }

    public void setWorkflowParameters(Map<String, String> workflowParameters) {
        this.workflowParameters = workflowParameters;
    }

    public String getEngineLogFolder() {
        return this.engineLogFolder;
    }

    public void setEngineLogFolder(String engineLogFolder) {
        this.engineLogFolder = engineLogFolder;
    }

    public String getNuixEngineFolder() {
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
     * Returns the stored list itself, or null when unset.
     */
    public List<String> getNotificationRuleIds() {
        return notificationRuleIds;
    }

    public void setNotificationRuleIds(List<String> notificationRuleIds) {
        this.notificationRuleIds = notificationRuleIds;
    }

    public JobTimeoutSettings getJobTimeoutSettings() {
        return this.jobTimeoutSettings;
    }

    public void setJobTimeoutSettings(JobTimeoutSettings jobTimeoutSettings) {
        this.jobTimeoutSettings = jobTimeoutSettings;
    }

    public NuixProfiles getNuixProfiles() {
        return this.nuixProfiles;
    }

    public void setNuixProfiles(NuixProfiles nuixProfiles) {
        this.nuixProfiles = nuixProfiles;
    }

    public AdditionalFiles getAdditionalFiles() {
        return this.additionalFiles;
    }

    public void setAdditionalFiles(AdditionalFiles additionalFiles) {
        this.additionalFiles = additionalFiles;
    }

}
