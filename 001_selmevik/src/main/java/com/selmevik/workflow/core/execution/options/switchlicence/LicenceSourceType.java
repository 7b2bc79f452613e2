/*
 * Five sources a licence can come from, each shown by toString as its localized name.
 */
package com.selmevik.workflow.core.execution.options.switchlicence;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum LicenceSourceType {
	NONE,
	NMS,
	CLS,
	DONGLE,
	ENGINE_DEFAULT;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
