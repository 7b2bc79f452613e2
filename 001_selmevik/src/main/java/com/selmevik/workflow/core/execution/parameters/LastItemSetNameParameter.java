/*
 * Resolves to the name of the item set that owns the most recently created batch in the open case.
 * Lookup failures come from the base class as ParameterNotDefinedException.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.nuix.ExecutionContext;

public class LastItemSetNameParameter extends LastItemSetParameter {

	public LastItemSetNameParameter(final String name, final String description,
			final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		return getLastItemSetBatch().getItemSet().getName();
	}

}
