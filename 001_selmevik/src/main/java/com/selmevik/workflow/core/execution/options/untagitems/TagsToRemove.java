/*
 * Chooses whether every tag is removed or only tags matching a prefix; toString returns the
 * localized name.
 */
package com.selmevik.workflow.core.execution.options.untagitems;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum TagsToRemove {
	ALL,
	BY_PREFIX;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
