/*
 * Measures for a two-axis report: stats maps an outer key to a map of inner key to ReportMeasure,
 * with separate vertical and horizontal per-key totals and one grand total, all held in concurrent
 * maps.
 */
package com.selmevik.workflow.core.execution.options.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TwoDimensionReportStats extends ReportStats {

    public Map<String, Map<String, ReportMeasure>> stats = new ConcurrentHashMap<>();
    public Map<String, ReportMeasure> verticalTotals = new ConcurrentHashMap<>();
    public Map<String, ReportMeasure> horizontalTotals = new ConcurrentHashMap<>();
    public ReportMeasure totals = new ReportMeasure();
}
