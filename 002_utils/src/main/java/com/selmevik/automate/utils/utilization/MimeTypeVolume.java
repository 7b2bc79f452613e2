/*
 * Accumulates volume counters for one mime type within one operation, keyed by operationId plus
 * mimeTypeId. The counters are boxed Longs that start as null. The add and increment methods treat
 * null as zero, so a fresh record can be built by repeated calls without setting values first,
 * whereas the setters overwrite whatever is there.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table mimeTypeVolumeV2)
 */
public class MimeTypeVolume implements Serializable {

    private String operationId;
    private String mimeTypeId;
    /**
     * Each counter stays null until it is set or added to, so a reader can tell a never-counted
     * figure apart from a real zero.
     */
    private Long itemsCount;
    private Long pagesCount;
    private Long physicalCount;
    private Long physicalSize;
    private Long auditedCount;
    private Long auditedSize;
    private Long digestSize;

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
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

    public Long getDigestSize() {
        return digestSize;
    }

    public void setDigestSize(Long digestSize) {
        this.digestSize = digestSize;
    }

    /**
     * Substitutes 0 for a null count, then stores the sum. For example, null followed by
     * addItemsCount(3) and addItemsCount(2) gives 5. A negative argument lowers the count, and a
     * sum past Long.MAX_VALUE wraps to a negative number.
     */
    public void addItemsCount(long count) {
        itemsCount = (itemsCount == null ? 0 : itemsCount) + count;
    }

    /**
     * Same as addItemsCount(1), so a null count becomes 1.
     */
    public void incrementItemsCount() {
        addItemsCount(1);
    }

    /**
     * Pages are never incremented one at a time here, only added in amounts; null again counts as
     * 0.
     */
    public void addPagesCount(long count) {
        pagesCount = (pagesCount == null ? 0 : pagesCount) + count;
    }

    /**
     * Counts and sizes are updated by separate calls. Adding a physical or audited count leaves
     * the matching size untouched, so callers update both.
     */
    public void addPhysicalCount(long count) {
        physicalCount = (physicalCount == null ? 0 : physicalCount) + count;
    }

    public void incrementPhysicalCount() {
        addPhysicalCount(1);
    }

    public void addPhysicalSize(long size) {
        physicalSize = (physicalSize == null ? 0 : physicalSize) + size;
    }

    public void addAuditedCount(long count) {
        auditedCount = (auditedCount == null ? 0 : auditedCount) + count;
    }

    public void incrementAuditedCount() {
        addAuditedCount(1);
    }

    public void addAuditedSize(long size) {
        auditedSize = (auditedSize == null ? 0 : auditedSize) + size;
    }

    /**
     * As with the other add methods, a null digest size is treated as 0 before the size is added.
     */
    public void addDigestSize(long size) {
        digestSize = (digestSize == null ? 0 : digestSize) + size;
    }
}
