/*
 * Lists three ways to proceed; toString returns each constant's localized name from
 * LocalizableEnumUtils rather than the constant name.
 */
package com.selmevik.workflow.core.execution.options.rescanevidencerepositories;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ContinueMode {
	CONTINUE_WITH_WARNING,
	STOP_WITH_ERROR,
	FINISH;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}

}
