/*
 * Export path layout choices; toString takes its text from LocalizableEnumUtils rather than
 * name().
 */
package com.selmevik.workflow.core.execution.options.exportitems;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ExportPathType {
	SINGLE_DIRECTORY, RECREATE_DIRECTORY_STRUCTURE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
