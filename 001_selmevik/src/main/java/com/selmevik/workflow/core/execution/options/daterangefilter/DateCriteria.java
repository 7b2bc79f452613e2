/*
 * Date criteria choices for a date range filter; toString takes its text from LocalizableEnumUtils
 * rather than name().
 */
package com.selmevik.workflow.core.execution.options.daterangefilter;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum DateCriteria {
	ITEM_DATE, TOP_LEVEL_ITEM_DATE, DATE_PROPERTIES;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
