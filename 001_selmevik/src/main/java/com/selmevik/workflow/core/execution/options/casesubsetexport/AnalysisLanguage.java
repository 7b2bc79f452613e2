/*
 * Analysis language choices whose toString text comes from LocalizableEnumUtils, while
 * toNuixString lower-cases the name, so JA gives "ja".
 */
package com.selmevik.workflow.core.execution.options.casesubsetexport;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum AnalysisLanguage {
	EN, JA;
	
	public String toNuixString() {
		return this.name().toLowerCase();
	}
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
