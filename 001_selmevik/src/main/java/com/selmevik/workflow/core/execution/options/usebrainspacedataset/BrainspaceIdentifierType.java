/*
 * Three ways to identify a Brainspace dataset, each displayed by its localized name via
 * LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.usebrainspacedataset;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum BrainspaceIdentifierType {
	ID,
	NAME,
	NAME_REGEX;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
