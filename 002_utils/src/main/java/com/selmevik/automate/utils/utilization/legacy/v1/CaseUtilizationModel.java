/*
 * Serializable row of the version 1 store describing one case by id, name, location and
 * description, all strings that may be null. Unlike NuixCase in UtilizationRecords, nothing here
 * replaces the name or location with ciphertext or a hash.
 */
package com.selmevik.automate.utils.utilization.legacy.v1;

import java.io.Serializable;

/**
 * Row of the version 1 utilization store (table caseInfo)
 */
public class CaseUtilizationModel implements Serializable {

    /**
     * BatchUtilizationModel.caseId refers to a case by this value.
     */
    private String caseId;
    private String caseName;
    private String caseLocation;
    private String caseDescription;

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

    public String getCaseLocation() {
        return caseLocation;
    }

    public void setCaseLocation(String caseLocation) {
        this.caseLocation = caseLocation;
    }

    public String getCaseDescription() {
        return caseDescription;
    }

    public void setCaseDescription(String caseDescription) {
        this.caseDescription = caseDescription;
    }
}
