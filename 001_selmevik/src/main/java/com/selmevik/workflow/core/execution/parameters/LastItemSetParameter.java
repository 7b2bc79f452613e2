/*
 * Abstract base for parameters derived from the item set batch with the latest creation time in
 * the current case. Subclasses call getLastItemSetBatch, which scans every batch of every item
 * set. It throws ParameterNotDefinedException when no case is open or no batch exists.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.execution.workflow.DynamicParameter;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import nuix.ItemSet;
import nuix.ItemSetBatch;

public abstract class LastItemSetParameter extends DynamicParameter {
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	protected ExecutionContext executionContext;

	public LastItemSetParameter(final String name, final String description,
			final ExecutionContext executionContext) {
		super(name, description);
		this.executionContext = executionContext;
	}

	protected ItemSetBatch getLastItemSetBatch() throws ParameterNotDefinedException {
		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}
		ItemSetBatch lastItemSetBatch = null;
		for (final ItemSet itemsSet : executionContext.nuixCase.getAllItemSets()) {
			for (ItemSetBatch itemSetBatch : itemsSet.getBatches()) {
				// Because isAfter is strict, when two batches have the same creation time the one
				// met first in iteration order is kept.
				if ((lastItemSetBatch == null) || (itemSetBatch.getCreated().isAfter(lastItemSetBatch.getCreated()))) {
					lastItemSetBatch = itemSetBatch;
				}
			}
		}
		// Reached when the case has no item sets, or when none of its item sets has any batches.
		if (lastItemSetBatch == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoItemSetBatches", getName()));
		}
		return lastItemSetBatch;
	}

}
