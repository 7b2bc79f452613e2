/*
 * Where duplicate field results go, a CSV file or custom metadata; toString takes its text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.generateduplicatefields;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ResultsOutput {
	SAVE_TO_CSV, ASSIGN_AS_CUSTOM_METADATA;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
