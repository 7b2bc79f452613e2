/*
 * Wraps a list of NuixCaseStat rows as one serializable object; the list is stored and returned by
 * reference and may be null.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;
import java.util.List;

/**
 * Statistics of one Nuix case
 */
public class NuixCaseStats implements Serializable {

    private List<NuixCaseStat> nuixCaseStats;

    public List<NuixCaseStat> getNuixCaseStats() {
        return nuixCaseStats;
    }

    public void setNuixCaseStats(List<NuixCaseStat> nuixCaseStats) {
        this.nuixCaseStats = nuixCaseStats;
    }
}
