/*
 * Three ways to identify a Discover case: by ID, by name or by name regex, each localized through
 * toString.
 */
package com.selmevik.workflow.core.execution.options.usediscovercase;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum DiscoverIdentifierType {
	ID,
	NAME,
	NAME_REGEX;

	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
