/*
 * Base for dynamic parameters whose value comes from the current case's batch loads. Subclasses
 * implement getProtectedValue and call getLastBatchLoadDetails to pick the batch. That method
 * reads the case from the shared execution context each time it is called, not at construction.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.execution.workflow.DynamicParameter;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import nuix.BatchLoadDetails;

public abstract class LastBatchLoadParameter extends DynamicParameter {

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Shared with subclasses, which read nuixCase from it directly; the field may be null when no
	 * case is open.
	 */
	protected ExecutionContext executionContext;


	public LastBatchLoadParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description);
		this.executionContext = executionContext;
	}

	/**
	 * Returns the batch with the greatest load time and never returns null. It throws
	 * ParameterNotDefinedException when there is no case or no batch.
	 */
	protected BatchLoadDetails getLastBatchLoadDetails() throws ParameterNotDefinedException {		
		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}
		
		// Rejecting an empty list here guarantees that the loop below assigns a batch.
		if (executionContext.nuixCase.getBatchLoads().size() == 0) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoBatches", getName()));
		}
		
		BatchLoadDetails lastBatchLoad = null;
		
		for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
			// Strict isAfter means that among batches with equal load times, the first in list
			// order is kept.
			if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
				lastBatchLoad = batchLoadDetails;
			}
		}
		
		return lastBatchLoad;
	}
}
