/*
 * Resolves to the name of the production set chosen by getLastProductionSet. Tie handling and
 * failure cases are inherited from LastProductionSetParameter.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.nuix.ExecutionContext;

public class LastProductionSetNameParameter extends LastProductionSetParameter {

	public LastProductionSetNameParameter(final String name, final String description,
			final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		return getLastProductionSet().getName();
	}

}
