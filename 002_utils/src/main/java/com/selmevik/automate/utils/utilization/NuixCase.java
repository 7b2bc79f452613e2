/*
 * Describes one Nuix case as a serializable bean: id, name, location, creation and last-modified
 * times, and version. Operation and NuixCaseStat refer to it through nuixCaseId.
 * OperationUtilizationModel carries it next to the operation that worked on it.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table nuixCaseV2)
 */
public class NuixCase implements Serializable {

    private String nuixCaseId;
    private String nuixCaseName;
    /**
     * The location is a plain string; no path normalization or check happens here.
     */
    private String nuixCaseLocation;
    /**
     * Both epochs are boxed Longs, null when not recorded, and nothing checks that last-modified
     * is at or after creation.
     */
    private Long nuixCaseCreationEpoch;
    /**
     * The version is kept as text, not parsed into parts.
     */
    private String nuixCaseVersion;
    private Long nuixCaseLastModifiedEpoch;

    public String getNuixCaseId() {
        return nuixCaseId;
    }

    public void setNuixCaseId(String nuixCaseId) {
        this.nuixCaseId = nuixCaseId;
    }

    public String getNuixCaseName() {
        return nuixCaseName;
    }

    public void setNuixCaseName(String nuixCaseName) {
        this.nuixCaseName = nuixCaseName;
    }

    public String getNuixCaseLocation() {
        return nuixCaseLocation;
    }

    public void setNuixCaseLocation(String nuixCaseLocation) {
        this.nuixCaseLocation = nuixCaseLocation;
    }

    public Long getNuixCaseCreationEpoch() {
        return nuixCaseCreationEpoch;
    }

    public void setNuixCaseCreationEpoch(Long nuixCaseCreationEpoch) {
        this.nuixCaseCreationEpoch = nuixCaseCreationEpoch;
    }

    public String getNuixCaseVersion() {
        return nuixCaseVersion;
    }

    public void setNuixCaseVersion(String nuixCaseVersion) {
        this.nuixCaseVersion = nuixCaseVersion;
    }

    public Long getNuixCaseLastModifiedEpoch() {
        return nuixCaseLastModifiedEpoch;
    }

    public void setNuixCaseLastModifiedEpoch(Long nuixCaseLastModifiedEpoch) {
        this.nuixCaseLastModifiedEpoch = nuixCaseLastModifiedEpoch;
    }
}
