/*
 * Simple or compound case, each displayed by its localized name via LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.usecase;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum CaseType {
	SIMPLE,
	COMPOUND;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
