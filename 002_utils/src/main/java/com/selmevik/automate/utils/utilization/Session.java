/*
 * Serializable bean for one processing session: its ids, product and engine versions, licence
 * details, timing, worker count and the volumes it loaded, exported and OCRed. The end time and
 * the three volume counters start at zero, so a new record reads as zero rather than null until
 * values are set. The start time, worker count, remote flag and diagnostic level have no default
 * and stay null until set. When UtilizationRecords.encryptSensitiveProperties runs, the licence
 * owner is the only field of a session it rewrites.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table sessionV2)
 */
public class Session implements Serializable {

    private String sessionId;
    private String jobId;
    /**
     * Kept apart from nuixLicenseId; the two ids are set and read independently and nothing here
     * ties one to the other.
     */
    private String licenseId;
    private String productName;
    private String productVersion;
    private String nuixVersion;
    private String nuixLicenseType;
    /**
     * No default, unlike sessionEndEpoch, so a session whose start was never recorded returns null
     * here.
     */
    private Long sessionStartEpoch;
    // Zero until events arrive: SessionUtils adds volumes and takes the later end time.
    private Long sessionEndEpoch = 0L;
    /**
     * Boxed Integer with no default, so it reads as null until set and must be checked before
     * unboxing.
     */
    private Integer sessionWorkers;
    /**
     * Each volume counter starts at 0L, not null; a setter given null still stores null, which
     * would then fail on unboxing.
     */
    private Long volumeLoaded = 0L;
    private Long volumeExported = 0L;
    private Long volumeOcred = 0L;
    /**
     * Boxed Boolean, so it has three states: true, false and null when never set.
     */
    private Boolean remote;
    /**
     * Null until set; this is the session's own level and is separate from the level passed to
     * encryptSensitiveProperties.
     */
    private DiagnosticLevel diagnosticLevel;
    private String nuixLicenseId;
    private String nuixLicenseFingerprint;
    /**
     * The only session field that encryptSensitiveProperties replaces with ciphertext or a hash;
     * the licence id, fingerprint and type stay as they are.
     */
    private String nuixLicenseOwner;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getNuixVersion() {
        return nuixVersion;
    }

    public void setNuixVersion(String nuixVersion) {
        this.nuixVersion = nuixVersion;
    }

    public String getNuixLicenseType() {
        return nuixLicenseType;
    }

    public void setNuixLicenseType(String nuixLicenseType) {
        this.nuixLicenseType = nuixLicenseType;
    }

    public Long getSessionStartEpoch() {
        return sessionStartEpoch;
    }

    public void setSessionStartEpoch(Long sessionStartEpoch) {
        this.sessionStartEpoch = sessionStartEpoch;
    }

    public Long getSessionEndEpoch() {
        return sessionEndEpoch;
    }

    /**
     * Stores whatever it is given, null included, which replaces the zero default.
     */
    public void setSessionEndEpoch(Long sessionEndEpoch) {
        this.sessionEndEpoch = sessionEndEpoch;
    }

    public Integer getSessionWorkers() {
        return sessionWorkers;
    }

    public void setSessionWorkers(Integer sessionWorkers) {
        this.sessionWorkers = sessionWorkers;
    }

    public Long getVolumeLoaded() {
        return volumeLoaded;
    }

    public void setVolumeLoaded(Long volumeLoaded) {
        this.volumeLoaded = volumeLoaded;
    }

    public Long getVolumeExported() {
        return volumeExported;
    }

    public void setVolumeExported(Long volumeExported) {
        this.volumeExported = volumeExported;
    }

    public Long getVolumeOcred() {
        return volumeOcred;
    }

    public void setVolumeOcred(Long volumeOcred) {
        this.volumeOcred = volumeOcred;
    }

    public Boolean getRemote() {
        return remote;
    }

    public void setRemote(Boolean remote) {
        this.remote = remote;
    }

    public DiagnosticLevel getDiagnosticLevel() {
        return diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
    }

    public String getNuixLicenseId() {
        return nuixLicenseId;
    }

    public void setNuixLicenseId(String nuixLicenseId) {
        this.nuixLicenseId = nuixLicenseId;
    }

    public String getNuixLicenseFingerprint() {
        return nuixLicenseFingerprint;
    }

    public void setNuixLicenseFingerprint(String nuixLicenseFingerprint) {
        this.nuixLicenseFingerprint = nuixLicenseFingerprint;
    }

    public String getNuixLicenseOwner() {
        return nuixLicenseOwner;
    }

    public void setNuixLicenseOwner(String nuixLicenseOwner) {
        this.nuixLicenseOwner = nuixLicenseOwner;
    }
}
