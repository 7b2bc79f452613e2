/*
 * Chooses where parallel processing settings come from; toString takes its text from
 * LocalizableEnumUtils rather than name().
 */
package com.selmevik.workflow.core.execution.options.configuration;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ParallelProcessingSettingsSource {
	PROFILE, WORKFLOW;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
