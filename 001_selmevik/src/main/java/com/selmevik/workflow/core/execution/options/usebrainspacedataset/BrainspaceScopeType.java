/*
 * Two Brainspace scopes, all items or a notebook, each displayed by its localized name through
 * toString.
 */
package com.selmevik.workflow.core.execution.options.usebrainspacedataset;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum BrainspaceScopeType {
	ALL_ITEMS,
	NOTEBOOK;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
