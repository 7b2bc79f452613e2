/*
 * A parameter for a name that has no definition. It keeps the name, a description and a message,
 * and any read of its value throws ParameterNotDefinedException. The exception text is built from
 * the Parameters.Log.Exception pattern in the WorkflowText bundle, filled with the name and the
 * message.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.Parameter;

public class UndefinedParameter extends Parameter {

	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(UndefinedParameter.class);

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	private String exceptionMessage;

	public UndefinedParameter(String name, String description, String exceptionMessage) {
		this.name = name;
		this.description = description;
		this.exceptionMessage = exceptionMessage;
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		// Thrown on every read, so the missing definition surfaces only when the value is actually
		// requested, not at construction.
		throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.Exception", new String[] { this.getName(), exceptionMessage }));
	}
}
