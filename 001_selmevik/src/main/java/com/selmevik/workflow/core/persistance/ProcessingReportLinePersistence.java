/*
 * Plain bean with a getter and a setter for each field and no other logic, so every value is
 * stored and returned exactly as given.
 */
package com.selmevik.workflow.core.persistance;

/**
 * One line of a report view: its category values, item count and sizes in bytes.
 */
public class ProcessingReportLinePersistence {
    /**
     * Category values are plain strings and none is required, so a line may leave cat2 and cat3
     * null.
     */
    private String cat1;
    private String cat2;
    private String cat3;
    /**
     * Counts and sizes are primitive longs, so a line whose setters were never called reports 0
     * rather than null.
     */
    private long count;
    /**
     * Nothing here keeps fileSize, auditedSize, textSize and digestSize consistent with each other
     * or with count.
     */
    private long fileSize;
    private long auditedSize;
    private long textSize;
    private long digestSize;

    public String getCat1() {
        return cat1;
    }

    public void setCat1(String cat1) {
        this.cat1 = cat1;
    }

    public String getCat2() {
        return cat2;
    }

    public void setCat2(String cat2) {
        this.cat2 = cat2;
    }

    public String getCat3() {
        return cat3;
    }

    public void setCat3(String cat3) {
        this.cat3 = cat3;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getAuditedSize() {
        return auditedSize;
    }

    public void setAuditedSize(long auditedSize) {
        this.auditedSize = auditedSize;
    }

    public long getTextSize() {
        return textSize;
    }

    public void setTextSize(long textSize) {
        this.textSize = textSize;
    }

    public long getDigestSize() {
        return digestSize;
    }

    public void setDigestSize(long digestSize) {
        this.digestSize = digestSize;
    }
}
