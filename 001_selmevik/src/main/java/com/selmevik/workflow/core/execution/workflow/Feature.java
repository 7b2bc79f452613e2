/*
 * Two features, each able to give its localized display name through LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum Feature {

	NUIX_WORKSTATION,

	NUIX;

	public String toLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
