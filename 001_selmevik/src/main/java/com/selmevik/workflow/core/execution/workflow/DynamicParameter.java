/*
 * Abstract parameter base: the constructor sets the inherited name and description, and each
 * subclass computes its own protected value.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.Parameter;

public abstract class DynamicParameter extends Parameter {

	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(DynamicParameter.class);

	public DynamicParameter(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Redeclared abstract, so every concrete subclass must supply the value and may throw
	 * ParameterException.
	 */
	@Override
	public abstract String getProtectedValue() throws ParameterException;
}
