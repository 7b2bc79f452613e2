/*
 * Serializable row of the version 1 store for one batch. It holds the batch's kind from BatchType,
 * its job and case ids, start, end and next-event epochs, licence type, licensed worker count and
 * engine version. No field has a default, so every one, the epochs included, is null until set.
 * Its batchId is the value that BatchMimeTypesUtilizationModel and DayInfoUtilizationModel rows
 * carry to refer to a batch.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table batch)
 */
public class BatchUtilizationModel implements Serializable {

    private String batchId;
    /**
     * One of the BatchType values, from LOAD through OTHER_NON_WORKER; null until set.
     */
    private BatchType batchType;
    private String jobId;
    /**
     * Matches CaseUtilizationModel.caseId, which holds the case's name, location and description.
     */
    private String caseId;
    private Long batchStartEpoch;
    /**
     * Boxed Long; a batch whose end was never recorded returns null, not zero.
     */
    private Long batchEndEpoch;
    private String licenseType;
    /**
     * Boxed Integer, unlike the Long counts elsewhere, so it must be checked for null before
     * unboxing.
     */
    private Integer licenseWorkersCount;
    private String nuixVersion;
    /**
     * Stored separately from the start and end epochs; nothing here keeps it inside that span.
     */
    private Long batchNextEventEpoch;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public BatchType getBatchType() {
        return batchType;
    }

    public void setBatchType(BatchType batchType) {
        this.batchType = batchType;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public Long getBatchStartEpoch() {
        return batchStartEpoch;
    }

    public void setBatchStartEpoch(Long batchStartEpoch) {
        this.batchStartEpoch = batchStartEpoch;
    }

    public Long getBatchEndEpoch() {
        return batchEndEpoch;
    }

    public void setBatchEndEpoch(Long batchEndEpoch) {
        this.batchEndEpoch = batchEndEpoch;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public Integer getLicenseWorkersCount() {
        return licenseWorkersCount;
    }

    public void setLicenseWorkersCount(Integer licenseWorkersCount) {
        this.licenseWorkersCount = licenseWorkersCount;
    }

    public String getNuixVersion() {
        return nuixVersion;
    }

    public void setNuixVersion(String nuixVersion) {
        this.nuixVersion = nuixVersion;
    }

    public Long getBatchNextEventEpoch() {
        return batchNextEventEpoch;
    }

    public void setBatchNextEventEpoch(Long batchNextEventEpoch) {
        this.batchNextEventEpoch = batchNextEventEpoch;
    }
}
