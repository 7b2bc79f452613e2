/*
 * Seven fields that items can be sorted by; toString returns each one's localized display name
 * from LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.sorting;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SortField {
	POSITION,
	TOP_LEVEL_ITEM_DATE,
	TOP_LEVEL_PATH_NAME,
	TOP_LEVEL_EFFECTIVE_PATH_NAME,
	ITEM_DATE,
	PATH_NAME,
	EFFECTIVE_PATH_NAME;
	
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
