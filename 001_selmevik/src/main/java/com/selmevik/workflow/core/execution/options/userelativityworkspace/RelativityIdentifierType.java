/*
 * Six ways to identify a Relativity workspace or user, from artifact ID to email, each shown by
 * toString as its localized name.
 */
package com.selmevik.workflow.core.execution.options.userelativityworkspace;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum RelativityIdentifierType {
	ARTIFACT_ID,
	ID,
	NAME,
	NAME_LIKE,
	NAME_REGEX,
	EMAIL;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
