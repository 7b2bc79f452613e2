/*
 * One date filter entry: a type, a start and end date or a day count, and three flags that choose
 * which file times are checked. Every value is kept exactly as received. Nothing here parses dates
 * or relates the fields to each other.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DateRangeDate {
    private String type;
    /**
     * A string, not a boolean, so whatever text the response carries is kept unchanged.
     */
    private String useGMT;
    private String startDate;
    private String endDate;
    /**
     * Also a string, so callers must parse it themselves before doing any arithmetic.
     */
    private String numDays;
    /**
     * Primitive flags default to false when their keys are missing, so an absent flag reads the
     * same as an explicit false.
     */
    private boolean checkCreation;
    private boolean checkModification;
    private boolean checkAccess;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUseGMT() {
        return useGMT;
    }

    public void setUseGMT(String useGMT) {
        this.useGMT = useGMT;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getNumDays() {
        return numDays;
    }

    public void setNumDays(String numDays) {
        this.numDays = numDays;
    }

    public boolean isCheckCreation() {
        return checkCreation;
    }

    public void setCheckCreation(boolean checkCreation) {
        this.checkCreation = checkCreation;
    }

    public boolean isCheckModification() {
        return checkModification;
    }

    public void setCheckModification(boolean checkModification) {
        this.checkModification = checkModification;
    }

    public boolean isCheckAccess() {
        return checkAccess;
    }

    public void setCheckAccess(boolean checkAccess) {
        this.checkAccess = checkAccess;
    }
}
