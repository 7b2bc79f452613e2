/*
 * Top-level bean of the saved report, with no logic beyond getters and setters. Its views map goes
 * from a view name to a ProcessingReportViewPersistence, which in turn holds the lines.
 */
package com.selmevik.workflow.core.persistance;

import java.util.Map;

/**
 * The processing report as saved to JSON next to the report: case, filter, time and each view by name.
 */
public class ProcessingReportPersistence {
    private String caseId;
    private String caseName;
    private String globalFilter;
    /**
     * Kept as a bare long with no unit fixed here; the setter stores the value unchanged.
     */
    private long reportDateTime;
    /**
     * The setter keeps the caller's map reference rather than a copy, so later changes to that map
     * show here; null is accepted.
     */
    private Map<String, ProcessingReportViewPersistence> views;

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public String getGlobalFilter() {
        return globalFilter;
    }

    public void setGlobalFilter(String globalFilter) {
        this.globalFilter = globalFilter;
    }

    public long getReportDateTime() {
        return reportDateTime;
    }

    public void setReportDateTime(long reportDateTime) {
        this.reportDateTime = reportDateTime;
    }

    public Map<String, ProcessingReportViewPersistence> getViews() {
        return views;
    }

    public void setViews(Map<String, ProcessingReportViewPersistence> views) {
        this.views = views;
    }
}
