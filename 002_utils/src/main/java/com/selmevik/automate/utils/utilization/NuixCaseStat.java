/*
 * Holds one statistic row for a Nuix case: a metric type and value pair, plus counters for items,
 * physical and audited files, and digest size. Unlike MimeTypeVolume, it has only setters for its
 * counters, no accumulating methods, and no pages count. Several rows for one case are gathered
 * into NuixCaseStats.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table nuixCaseStatV2)
 */
public class NuixCaseStat implements Serializable {

    private String nuixCaseId;
    /**
     * Metric type and value are both strings, so a numeric metric value is stored as text.
     */
    private String metricType;
    private String metricValue;
    /**
     * The counters are boxed Longs left null until set. Setting replaces the value, because there
     * is no add-to method here.
     */
    private Long itemsCount;
    private Long physicalCount;
    private Long physicalSize;
    private Long auditedCount;
    private Long auditedSize;
    private Long digestSize;

    public String getNuixCaseId() {
        return nuixCaseId;
    }

    public void setNuixCaseId(String nuixCaseId) {
        this.nuixCaseId = nuixCaseId;
    }

    public String getMetricType() {
        return metricType;
    }

    public void setMetricType(String metricType) {
        this.metricType = metricType;
    }

    public String getMetricValue() {
        return metricValue;
    }

    public void setMetricValue(String metricValue) {
        this.metricValue = metricValue;
    }

    public Long getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Long itemsCount) {
        this.itemsCount = itemsCount;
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
}
