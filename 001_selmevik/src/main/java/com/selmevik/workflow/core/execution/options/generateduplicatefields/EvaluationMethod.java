/*
 * Evaluation trade-off choices for duplicate field generation; toString takes its text from
 * LocalizableEnumUtils rather than name().
 */
package com.selmevik.workflow.core.execution.options.generateduplicatefields;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum EvaluationMethod {
	MEMORY_INTENSIVE, COMPUTE_INTENSIVE;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
