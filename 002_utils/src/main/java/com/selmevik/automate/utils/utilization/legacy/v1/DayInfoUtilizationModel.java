/*
 * Serializable row of the version 1 store recording, for one batch on one day, the ratio of that
 * day completed and the licence worker days. Both measures are boxed Double with no default.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table dayInfo)
 */
public class DayInfoUtilizationModel implements Serializable {

    /**
     * Matches BatchUtilizationModel.batchId; a batch spanning several days can have one row per
     * dateEpoch.
     */
    private String batchId;
    private Long dateEpoch;
    /**
     * Stored as given; no range check here keeps it between 0 and 1.
     */
    private Double dayRatioCompleted;
    /**
     * Set directly by callers; nothing in this class derives it from the ratio or a worker count.
     */
    private Double licenseWorkerDays;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public Long getDateEpoch() {
        return dateEpoch;
    }

    public void setDateEpoch(Long dateEpoch) {
        this.dateEpoch = dateEpoch;
    }

    public Double getDayRatioCompleted() {
        return dayRatioCompleted;
    }

    public void setDayRatioCompleted(Double dayRatioCompleted) {
        this.dayRatioCompleted = dayRatioCompleted;
    }

    public Double getLicenseWorkerDays() {
        return licenseWorkerDays;
    }

    public void setLicenseWorkerDays(Double licenseWorkerDays) {
        this.licenseWorkerDays = licenseWorkerDays;
    }
}
