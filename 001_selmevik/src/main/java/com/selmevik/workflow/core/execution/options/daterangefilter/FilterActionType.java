/*
 * Filter action choices; toString takes its text from LocalizableEnumUtils rather than name().
 */
package com.selmevik.workflow.core.execution.options.daterangefilter;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum FilterActionType {
	TAG, EXCLUDE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
