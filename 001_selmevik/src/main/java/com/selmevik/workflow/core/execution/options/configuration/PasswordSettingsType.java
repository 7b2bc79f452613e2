/*
 * Password settings choices; toString takes its text from LocalizableEnumUtils rather than name().
 */
package com.selmevik.workflow.core.execution.options.configuration;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum PasswordSettingsType {
	NONE, PASSWORD_LIST, PASSWORDS_FILE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
