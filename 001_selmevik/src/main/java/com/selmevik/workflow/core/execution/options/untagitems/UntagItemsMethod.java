/*
 * Two untag methods, plain untag or untag and delete, each displayed by its localized name.
 */
package com.selmevik.workflow.core.execution.options.untagitems;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum UntagItemsMethod {
	UNTAG,
	UNTAG_AND_DELETE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
