/*
 * Reports on one custodian import file: how many entries it had, how many failed, which user ids
 * were added, and a CSV text.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;

/**
 * Result of importing custodians into a legal hold from a file.
 */
public class UserImportResult implements Serializable {

    @Schema(description = "File Name")
    private String fileName;

    /**
     * Neither count is checked against the other or against the size of the added list; whoever
     * fills the result has to keep them consistent.
     */
    @Schema(description = "Total Count")
    private int totalCount;

    @Schema(description = "Failed Count")
    private int failedCount;

    @Schema(description = "Added User Ids")
    private List<String> addedUserIds;

    @Schema(description = "Csv")
    private String csv;

    /**
     * Leaves both counts at 0 and the name, list and CSV null.
     */
    public UserImportResult() {
    }

    /**
     * Sets only the name and the total; failedCount starts at 0, and addedUserIds and csv stay
     * null until their setters run.
     */
    public UserImportResult(String fileName, int totalCount) {
        this.fileName = fileName;
        this.totalCount = totalCount;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public List<String> getAddedUserIds() {
        return addedUserIds;
    }

    public void setAddedUserIds(List<String> addedUserIds) {
        this.addedUserIds = addedUserIds;
    }

    public String getCsv() {
        return csv;
    }

    public void setCsv(String csv) {
        this.csv = csv;
    }
}
