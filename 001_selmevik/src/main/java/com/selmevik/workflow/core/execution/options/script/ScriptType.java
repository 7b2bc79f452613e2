/*
 * Names three script languages; toString returns the localized text that LocalizableEnumUtils
 * supplies for each constant.
 */
package com.selmevik.workflow.core.execution.options.script;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ScriptType {
	PYTHON,
	ECMA_SCRIPT,
	RUBY;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
