/*
 * Keys for the date property maps held by a report view.
 */
package com.selmevik.workflow.core.execution.options.report;

public enum DateUnits {

    START_YEAR, END_YEAR, START_MONTH, END_MONTH, EXCLUDE
}
