/*
 * Measures for a one-axis report: a concurrent map from each group key to its ReportMeasure, plus
 * one grand total.
 */
package com.selmevik.workflow.core.execution.options.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleDimensionReportStats extends ReportStats {

    public Map<String,ReportMeasure> stats = new ConcurrentHashMap<>();
    public ReportMeasure totals = new ReportMeasure ();
}
