/*
 * Keeps a view's column headings (cat1Name to cat3Name) apart from its lines, which carry only the
 * matching values cat1 to cat3.
 */
package com.selmevik.workflow.core.persistance;

import java.util.List;

/**
 * One report view: the names of its up to three categories and its lines.
 */
public class ProcessingReportViewPersistence {
    private String cat1Name;
    private String cat2Name;
    private String cat3Name;
    /**
     * The setter keeps the caller's list reference, not a copy, and the order of lines is whatever
     * that list holds.
     */
    private List<ProcessingReportLinePersistence> lines;

    public String getCat1Name() {
        return cat1Name;
    }

    public void setCat1Name(String cat1Name) {
        this.cat1Name = cat1Name;
    }

    public String getCat2Name() {
        return cat2Name;
    }

    public void setCat2Name(String cat2Name) {
        this.cat2Name = cat2Name;
    }

    public String getCat3Name() {
        return cat3Name;
    }

    public void setCat3Name(String cat3Name) {
        this.cat3Name = cat3Name;
    }

    public List<ProcessingReportLinePersistence> getLines() {
        return lines;
    }

    public void setLines(List<ProcessingReportLinePersistence> lines) {
        this.lines = lines;
    }
}
