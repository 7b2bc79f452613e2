/*
 * Which part of an email address a filter compares; toString takes its text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.filteremails;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum AddressType {
	EMAIL_ADDRESS, DOMAIN_NAME, DISPLAY_NAME, FULL_ADDRESS;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
