/*
 * Supplies the latest item set batch as its item set's name, a semicolon and the batch name.
 * getLastItemSetBatch comes from the parent class.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import nuix.ItemSetBatch;

public class LastItemSetBatchParameter extends LastItemSetParameter {
	
	public LastItemSetBatchParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
		
	}

	
	@Override
	public String getProtectedValue() throws ParameterException {
		ItemSetBatch lastItemSetBatch = getLastItemSetBatch();
		
		// For example, item set Review with batch B1 gives "Review;B1".
		return lastItemSetBatch.getItemSet().getName()+";"+lastItemSetBatch.getName();
	}

}
