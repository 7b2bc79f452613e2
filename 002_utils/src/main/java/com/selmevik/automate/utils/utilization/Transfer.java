/*
 * Serializable bean for one data transfer, linking it to an activity, a data set and a licence,
 * and holding its time span, volume, file count, speed and kind. The start, end, volume and file
 * count begin at 0L, so a new record returns zero for them unless a setter stores null. The speed
 * and type have no default and stay null until set. UtilizationRecords.encryptSensitiveProperties
 * leaves transfers unchanged, so no field here is encrypted or hashed.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table transferV2)
 */
public class Transfer implements Serializable {

    /**
     * TransferVolume rows carry the same transferId and split a transfer by file extension.
     */
    private String transferId;
    private String activityKey;
    private String dataSetId;
    private String licenseId;
    /**
     * Zero rather than null, so a duration computed from start and end is 0 for an untouched
     * record.
     */
    private Long transferStartEpoch = 0L;
    private Long transferEndEpoch = 0L;
    private Long transferVolume = 0L;
    private Long filesCount = 0L;
    /**
     * Boxed Double with no default; nothing in this class computes it from volume and time, so it
     * stays null until a caller sets it.
     */
    private Double transferSpeed;
    /**
     * Null until set; it can be either of the two TransferType values.
     */
    private TransferType transferType;

    public String getTransferId() {
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public String getActivityKey() {
        return activityKey;
    }

    public void setActivityKey(String activityKey) {
        this.activityKey = activityKey;
    }

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public Long getTransferStartEpoch() {
        return transferStartEpoch;
    }

    public void setTransferStartEpoch(Long transferStartEpoch) {
        this.transferStartEpoch = transferStartEpoch;
    }

    public Long getTransferEndEpoch() {
        return transferEndEpoch;
    }

    public void setTransferEndEpoch(Long transferEndEpoch) {
        this.transferEndEpoch = transferEndEpoch;
    }

    public Long getTransferVolume() {
        return transferVolume;
    }

    public void setTransferVolume(Long transferVolume) {
        this.transferVolume = transferVolume;
    }

    public Long getFilesCount() {
        return filesCount;
    }

    public void setFilesCount(Long filesCount) {
        this.filesCount = filesCount;
    }

    public Double getTransferSpeed() {
        return transferSpeed;
    }

    public void setTransferSpeed(Double transferSpeed) {
        this.transferSpeed = transferSpeed;
    }

    public TransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(TransferType transferType) {
        this.transferType = transferType;
    }
}
