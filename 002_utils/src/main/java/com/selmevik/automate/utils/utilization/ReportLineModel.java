/*
 * Holds one row of a report view as a serializable bean. Each row has a report date, case id,
 * global filter and view name, three numbered pairs of string fields from cat1N to cat3V, and
 * aggregate count and size figures. There are only plain getters and setters, so any field may be
 * null and no computation happens here.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Row of a processing report view (table reportLine)
 */
public class ReportLineModel implements Serializable {

    /**
     * The report date is a boxed Long, not a date type, and is null when unset.
     */
    private Long reportDate;
    /**
     * The case id is a plain string, with no object link to a case record.
     */
    private String caseId;
    private String globalFilter;
    private String viewName;
    private String cat1N;
    private String cat2N;
    private String cat3N;
    private String cat1V;
    private String cat2V;
    private String cat3V;
    /**
     * The count and the three sizes are boxed Longs, so a missing figure is null rather than 0.
     * Summing over rows therefore needs a null check before unboxing.
     */
    private Long count;
    private Long auditedSize;
    private Long fileSize;
    private Long textSize;

    public Long getReportDate() {
        return reportDate;
    }

    public void setReportDate(Long reportDate) {
        this.reportDate = reportDate;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getGlobalFilter() {
        return globalFilter;
    }

    public void setGlobalFilter(String globalFilter) {
        this.globalFilter = globalFilter;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getCat1N() {
        return cat1N;
    }

    public void setCat1N(String cat1N) {
        this.cat1N = cat1N;
    }

    public String getCat2N() {
        return cat2N;
    }

    public void setCat2N(String cat2N) {
        this.cat2N = cat2N;
    }

    public String getCat3N() {
        return cat3N;
    }

    public void setCat3N(String cat3N) {
        this.cat3N = cat3N;
    }

    public String getCat1V() {
        return cat1V;
    }

    public void setCat1V(String cat1V) {
        this.cat1V = cat1V;
    }

    public String getCat2V() {
        return cat2V;
    }

    public void setCat2V(String cat2V) {
        this.cat2V = cat2V;
    }

    public String getCat3V() {
        return cat3V;
    }

    public void setCat3V(String cat3V) {
        this.cat3V = cat3V;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getAuditedSize() {
        return auditedSize;
    }

    public void setAuditedSize(Long auditedSize) {
        this.auditedSize = auditedSize;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getTextSize() {
        return textSize;
    }

    public void setTextSize(Long textSize) {
        this.textSize = textSize;
    }
}
