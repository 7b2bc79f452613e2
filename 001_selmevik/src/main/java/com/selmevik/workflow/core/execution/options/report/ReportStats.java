/*
 * Empty base type shared by the single-axis and two-axis statistics holders.
 */
package com.selmevik.workflow.core.execution.options.report;

public class ReportStats {
}
