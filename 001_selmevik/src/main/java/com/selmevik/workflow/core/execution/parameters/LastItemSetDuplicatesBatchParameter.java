/*
 * Supplies a dynamic parameter value naming the item set batch with the latest creation time, as
 * the item set name, the word duplicates and the batch name joined by semicolons. The batch is
 * looked up by the inherited getLastItemSetBatch.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import nuix.ItemSetBatch;

public class LastItemSetDuplicatesBatchParameter extends LastItemSetParameter {

	public LastItemSetDuplicatesBatchParameter(final String name, final String description,
			final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		final ItemSetBatch lastItemSetBatch = getLastItemSetBatch();
		return lastItemSetBatch.getItemSet().getName() + ";duplicates;" + lastItemSetBatch.getName();
	}

}
