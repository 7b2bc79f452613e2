/*
 * Serializable bean of a cloud pool's settings in two parallel groups. One group covers the pool's
 * own instances: licence source, target and minimum worker counts, idle action, and AWS or Azure
 * settings. The remote-prefixed group has its own licence source, worker counts, idle action, two
 * idle flags and AWS or Azure settings. A set of accepted certificate fingerprints sits beside
 * both groups. Accessors store and return objects as given. The copy constructor is the one place
 * with logic: it gives the new instance its own provider settings objects and its own fingerprint
 * set.
 */
package com.selmevik.automate.utils.models.internal.resourcepool;

import com.selmevik.automate.utils.models.api.resourcepool.InstanceIdleAction;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Settings of a resource pool whose engines run on cloud instances.
 */
public class CloudResourcePoolSettings implements Serializable {

    @Schema(description = "Nuix Licence Source Id")
    private String nuixLicenceSourceId;

    /**
     * Boxed Integer; null when no target is set, which differs from an explicit 0.
     */
    @Schema(description = "Target Nuix Workers")
    private Integer targetNuixWorkers;

    @Schema(description = "Min Nuix Workers")
    private Integer minNuixWorkers;

    @Schema(description = "Instance Idle Action")
    private InstanceIdleAction instanceIdleAction;

    /**
     * Boxed Boolean with three states; callers that unbox it must handle null.
     */
    @Schema(description = "Force Idle Action Between Jobs")
    private Boolean forceIdleActionBetweenJobs;

    /**
     * AWS and Azure settings are separate fields, and nothing here requires exactly one of them to
     * be set; both may be null or both present.
     */
    @Schema(description = "Aws Settings")
    private AwsResourcePoolSettings awsSettings;

    @Schema(description = "Azure Settings")
    private AzureResourcePoolSettings azureSettings;

    /**
     * Boxed Boolean, null until set; the remote fields below are stored independently of it and
     * keep their values whatever it holds.
     */
    @Schema(description = "Use Remote Engines")
    private Boolean useRemoteEngines;

    @Schema(description = "Remote Nuix Licence Source Id")
    private String remoteNuixLicenceSourceId;

    @Schema(description = "Remote Target Nuix Workers")
    private Integer remoteTargetNuixWorkers;

    @Schema(description = "Remote Min Nuix Workers")
    private Integer remoteMinNuixWorkers;

    @Schema(description = "Remote Instance Idle Action")
    private InstanceIdleAction remoteInstanceIdleAction;

    @Schema(description = "Remote No Idle Before First Job")
    private Boolean remoteNoIdleBeforeFirstJob;

    @Schema(description = "Remote No Idle During Job")
    private Boolean remoteNoIdleDuringJob;

    @Schema(description = "Remote Aws Settings")
    private AwsResourcePoolSettings remoteAwsSettings;

    @Schema(description = "Remote Azure Settings")
    private AzureResourcePoolSettings remoteAzureSettings;

    @Schema(description = "Whitelisted Cert Fingerprints")
    private Set<String> whitelistedCertFingerprints;

    /**
     * Leaves every field null, including both provider settings and the fingerprint set.
     */
    public CloudResourcePoolSettings() {
    }

    /**
     * Copies every field; the AWS and Azure settings are cloned, so secrets can be changed on the
     * copy without touching the original.
     */
    public CloudResourcePoolSettings(CloudResourcePoolSettings other) {
        // Strings and boxed numbers and Booleans are immutable, so copying their references keeps
        // the two instances independent for these fields.
        this.nuixLicenceSourceId = other.nuixLicenceSourceId;
        this.targetNuixWorkers = other.targetNuixWorkers;
        this.minNuixWorkers = other.minNuixWorkers;
        // The idle action reference is copied as is; the object it points to is not copied.
        this.instanceIdleAction = other.instanceIdleAction;
        this.forceIdleActionBetweenJobs = other.forceIdleActionBetweenJobs;
        // Null-checked before cloning, because calling clone on null would throw
        // NullPointerException. The clone is shallow, so the copy's instanceIds set is still the
        // source's set.
        this.awsSettings = other.awsSettings == null ? null : other.awsSettings.clone();
        // Azure settings are cloned the same way; the copy's vmNames set is still shared with the
        // source.
        this.azureSettings = other.azureSettings == null ? null : other.azureSettings.clone();
        // The remote group repeats the same pattern: plain reference copies for simple values and
        // clones for provider settings.
        this.useRemoteEngines = other.useRemoteEngines;
        this.remoteNuixLicenceSourceId = other.remoteNuixLicenceSourceId;
        this.remoteTargetNuixWorkers = other.remoteTargetNuixWorkers;
        this.remoteMinNuixWorkers = other.remoteMinNuixWorkers;
        this.remoteInstanceIdleAction = other.remoteInstanceIdleAction;
        this.remoteNoIdleBeforeFirstJob = other.remoteNoIdleBeforeFirstJob;
        this.remoteNoIdleDuringJob = other.remoteNoIdleDuringJob;
        // Remote AWS settings get the same null check and shallow clone as the local ones, so
        // their instanceIds set remains shared.
        this.remoteAwsSettings = other.remoteAwsSettings == null ? null : other.remoteAwsSettings.clone();
        // Remote Azure settings are handled likewise, and their vmNames set remains shared.
        this.remoteAzureSettings = other.remoteAzureSettings == null ? null : other.remoteAzureSettings.clone();
        // Fingerprints go into a new HashSet, so adding or removing one on either instance leaves
        // the other unchanged; the source set's iteration order is not kept.
        this.whitelistedCertFingerprints = other.whitelistedCertFingerprints == null ? null : new HashSet<>(other.whitelistedCertFingerprints);
    }

    public String getNuixLicenceSourceId() {
        return nuixLicenceSourceId;
    }

    public void setNuixLicenceSourceId(String nuixLicenceSourceId) {
        this.nuixLicenceSourceId = nuixLicenceSourceId;
    }

    public Integer getTargetNuixWorkers() {
        return targetNuixWorkers;
    }

    public void setTargetNuixWorkers(Integer targetNuixWorkers) {
        this.targetNuixWorkers = targetNuixWorkers;
    }

    public Integer getMinNuixWorkers() {
        return minNuixWorkers;
    }

    public void setMinNuixWorkers(Integer minNuixWorkers) {
        this.minNuixWorkers = minNuixWorkers;
    }

    public InstanceIdleAction getInstanceIdleAction() {
        return instanceIdleAction;
    }

    public void setInstanceIdleAction(InstanceIdleAction instanceIdleAction) {
        this.instanceIdleAction = instanceIdleAction;
    }

    public Boolean getForceIdleActionBetweenJobs() {
        return forceIdleActionBetweenJobs;
    }

    public void setForceIdleActionBetweenJobs(Boolean forceIdleActionBetweenJobs) {
        this.forceIdleActionBetweenJobs = forceIdleActionBetweenJobs;
    }

    public AwsResourcePoolSettings getAwsSettings() {
        return awsSettings;
    }

    /**
     * Stores the given instance without cloning; cloning happens only in the copy constructor.
     */
    public void setAwsSettings(AwsResourcePoolSettings awsSettings) {
        this.awsSettings = awsSettings;
    }

    public AzureResourcePoolSettings getAzureSettings() {
        return azureSettings;
    }

    public void setAzureSettings(AzureResourcePoolSettings azureSettings) {
        this.azureSettings = azureSettings;
    }

    public Boolean getUseRemoteEngines() {
        return useRemoteEngines;
    }

    public void setUseRemoteEngines(Boolean useRemoteEngines) {
        this.useRemoteEngines = useRemoteEngines;
    }

    public String getRemoteNuixLicenceSourceId() {
        return remoteNuixLicenceSourceId;
    }

    public void setRemoteNuixLicenceSourceId(String remoteNuixLicenceSourceId) {
        this.remoteNuixLicenceSourceId = remoteNuixLicenceSourceId;
    }

    public Integer getRemoteTargetNuixWorkers() {
        return remoteTargetNuixWorkers;
    }

    public void setRemoteTargetNuixWorkers(Integer remoteTargetNuixWorkers) {
        this.remoteTargetNuixWorkers = remoteTargetNuixWorkers;
    }

    public Integer getRemoteMinNuixWorkers() {
        return remoteMinNuixWorkers;
    }

    public void setRemoteMinNuixWorkers(Integer remoteMinNuixWorkers) {
        this.remoteMinNuixWorkers = remoteMinNuixWorkers;
    }

    public InstanceIdleAction getRemoteInstanceIdleAction() {
        return remoteInstanceIdleAction;
    }

    public void setRemoteInstanceIdleAction(InstanceIdleAction remoteInstanceIdleAction) {
        this.remoteInstanceIdleAction = remoteInstanceIdleAction;
    }

    public Boolean getRemoteNoIdleBeforeFirstJob() {
        return remoteNoIdleBeforeFirstJob;
    }

    public void setRemoteNoIdleBeforeFirstJob(Boolean remoteNoIdleBeforeFirstJob) {
        this.remoteNoIdleBeforeFirstJob = remoteNoIdleBeforeFirstJob;
    }

    public Boolean getRemoteNoIdleDuringJob() {
        return remoteNoIdleDuringJob;
    }

    public void setRemoteNoIdleDuringJob(Boolean remoteNoIdleDuringJob) {
        this.remoteNoIdleDuringJob = remoteNoIdleDuringJob;
    }

    public AwsResourcePoolSettings getRemoteAwsSettings() {
        return remoteAwsSettings;
    }

    public void setRemoteAwsSettings(AwsResourcePoolSettings remoteAwsSettings) {
        this.remoteAwsSettings = remoteAwsSettings;
    }

    public AzureResourcePoolSettings getRemoteAzureSettings() {
        return remoteAzureSettings;
    }

    public void setRemoteAzureSettings(AzureResourcePoolSettings remoteAzureSettings) {
        this.remoteAzureSettings = remoteAzureSettings;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    /**
     * Stores the given set itself, so later changes the caller makes to it show in this object;
     * only the copy constructor makes a separate set.
     */
    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }
}
