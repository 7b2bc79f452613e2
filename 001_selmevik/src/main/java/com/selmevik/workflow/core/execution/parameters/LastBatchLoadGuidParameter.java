/*
 * Supplies the batch ID of the case's latest batch load. A missing case, or a case with no
 * batches, surfaces as ParameterNotDefinedException from getLastBatchLoadDetails.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.nuix.ExecutionContext;

public class LastBatchLoadGuidParameter extends LastBatchLoadParameter {

	public LastBatchLoadGuidParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	
	@Override
	public String getProtectedValue() throws ParameterException {
		return getLastBatchLoadDetails().getBatchId();
	}

}
