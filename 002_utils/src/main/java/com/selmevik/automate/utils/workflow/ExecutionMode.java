/*
 * Three execution modes; toLocalizedString returns display text looked up through
 * LocalizableEnumUtils.
 */
package com.selmevik.automate.utils.workflow;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ExecutionMode {
	AUTOMATE_NATIVE,
	AUTOMATE_NUIX,
	WORKFLOW_NUIX;
	
	public String toLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);				
	}

}
