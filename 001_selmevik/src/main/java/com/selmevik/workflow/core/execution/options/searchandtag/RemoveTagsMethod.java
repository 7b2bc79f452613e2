/*
 * Three ways to remove tags, each displayed through toString as its localized name from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.searchandtag;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum RemoveTagsMethod {
	UNTAG,
	UNTAG_AND_DELETE,
	RENAME;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
