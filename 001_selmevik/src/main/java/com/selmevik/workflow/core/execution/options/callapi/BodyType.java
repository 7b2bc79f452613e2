/*
 * Body type choices for an API call; toString takes its text from LocalizableEnumUtils rather than
 * name().
 */
package com.selmevik.workflow.core.execution.options.callapi;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum BodyType {
	NONE, FORM_DATA, RAW, BINARY;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
