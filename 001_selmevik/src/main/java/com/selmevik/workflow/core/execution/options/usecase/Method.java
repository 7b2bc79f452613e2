/*
 * Three ways to reach a case: open, open or create, or create, each localized by toString.
 */
package com.selmevik.workflow.core.execution.options.usecase;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum Method {
	OPEN,
	OPEN_CREATE,
	CREATE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
