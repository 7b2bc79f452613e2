/*
 * Serializable row of the version 1 store giving, for one batch and one mime type id, the item and
 * page counts and the physical and audited counts and sizes. Every number is a boxed Long with no
 * default, so any of them may be null until set. The class holds only ids and numbers, with no
 * names or locations.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table batchInfo)
 */
public class BatchMimeTypesUtilizationModel implements Serializable {

    /**
     * Matches BatchUtilizationModel.batchId; one batch can have one row per mime type id.
     */
    private String batchId;
    private String mimeTypeId;
    /**
     * Item and page counts are stored independently; nothing here checks that one is consistent
     * with the other.
     */
    private Long itemsCount;
    private Long pagesCount;
    /**
     * Physical and audited values come in count and size pairs; each of the four is set on its own
     * and may be null.
     */
    private Long physicalCount;
    private Long physicalSize;
    private Long auditedCount;
    private Long auditedSize;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getMimeTypeId() {
        return mimeTypeId;
    }

    public void setMimeTypeId(String mimeTypeId) {
        this.mimeTypeId = mimeTypeId;
    }

    public Long getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Long itemsCount) {
        this.itemsCount = itemsCount;
    }

    public Long getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(Long pagesCount) {
        this.pagesCount = pagesCount;
    }

    public Long getPhysicalCount() {
        return physicalCount;
    }

    public void setPhysicalCount(Long physicalCount) {
        this.physicalCount = physicalCount;
    }

    public Long getPhysicalSize() {
        return physicalSize;
    }

    public void setPhysicalSize(Long physicalSize) {
        this.physicalSize = physicalSize;
    }

    public Long getAuditedCount() {
        return auditedCount;
    }

    public void setAuditedCount(Long auditedCount) {
        this.auditedCount = auditedCount;
    }

    public Long getAuditedSize() {
        return auditedSize;
    }

    public void setAuditedSize(Long auditedSize) {
        this.auditedSize = auditedSize;
    }
}
