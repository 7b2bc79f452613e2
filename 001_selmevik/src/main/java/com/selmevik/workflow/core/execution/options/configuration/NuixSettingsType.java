/*
 * Three settings source choices with no toString override, so their text is the constant name.
 */
package com.selmevik.workflow.core.execution.options.configuration;

public enum NuixSettingsType {
	NUIX_DEFAULT, FROM_FILE, FROM_WORKFLOW;
}
