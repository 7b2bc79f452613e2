/*
 * Eight log levels, from EXECUTION through ERROR, in this declared order.
 */
package com.selmevik.automate.utils.workflow;

public enum LogLevel {
	EXECUTION, INFO, WARNING, TRANSIENT_WARNING_TRIGGERED, TRANSIENT_WARNING_RESOLVED, NON_CRITICAL_ERROR,
	SOFT_ERROR, ERROR
}
