/*
 * Field inclusiveness choices for duplicate field generation; toString takes its text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.generateduplicatefields;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum FieldsInclusiveness {
	ALL, ALTERNATE, ALL_ALTERNATE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
