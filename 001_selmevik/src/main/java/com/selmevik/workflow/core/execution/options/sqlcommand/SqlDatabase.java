/*
 * Two database kinds that SqlPlatform maps its platforms onto.
 */
package com.selmevik.workflow.core.execution.options.sqlcommand;

public enum SqlDatabase {
	MICROSOFT_SQL,
	POSTGRES;
}
