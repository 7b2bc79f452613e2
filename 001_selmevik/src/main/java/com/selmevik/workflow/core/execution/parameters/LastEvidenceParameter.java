/*
 * Finds the root items that arrived with the most recent batch load containing any root item, for
 * subclasses to format. Unlike getLastBatchLoadDetails, which takes the latest batch of all, it
 * only considers batches reached through the case's root items. A later batch that added no root
 * items is therefore passed over. Root items are listed twice: once to collect batches, then to
 * pick members of the chosen batch.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nuix.BatchLoadDetails;
import nuix.Item;

public abstract class LastEvidenceParameter extends LastBatchLoadParameter {

	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(LastEvidenceParameter.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	public LastEvidenceParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
				
	}

	/**
	 * Throws ParameterNotDefinedException when there is no case, when no root item yields batch
	 * details, or when the second listing fails. Otherwise it returns the matching root items.
	 */
	public List<Item> getLastEvidenceItems() throws ParameterNotDefinedException {
		List<BatchLoadDetails> batchesWithRootItems = new ArrayList<BatchLoadDetails>();
		
		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}
		
		// Collect the batch load of every root item; root items without batch load details are skipped
		try {
			for (Item rootItem : executionContext.nuixCase.getRootItems()) {
				try {
					BatchLoadDetails batchLoadDetails = rootItem.getBatchLoadDetails();
					batchesWithRootItems.add(batchLoadDetails);
				} catch (RuntimeException e) {
					LOGGER.warn("Cannot get item "+rootItem.getGuid()+" batchload details");
				}
			}
		} catch (IOException e) {
			LOGGER.error("Unexpected error", e);
		}
		
		
		BatchLoadDetails lastBatchLoad = null;
		
		// The same batch may appear once per root item; duplicates do not change the result. Ties
		// in load time keep the earlier entry.
		for (BatchLoadDetails batchLoadDetails : batchesWithRootItems) {
			if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
				lastBatchLoad = batchLoadDetails;
			}
		}
		
		if (lastBatchLoad == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoRootItems", getName()));
		}
		
		List<Item> lastEvidenceItems = new ArrayList<Item>();
		
		// Keeps the root items that belong to the chosen batch, in getRootItems order. Several
		// root items loaded together all qualify.
		try {
			for (Item rootItem : executionContext.nuixCase.getRootItems()) {
				if (lastBatchLoad.getItems().contains(rootItem)) {
					lastEvidenceItems.add(rootItem);
				}
			}
			
			return lastEvidenceItems;
		} catch (IOException e) {
			LOGGER.error("Cannot evaluate parameter " + getName(), e);
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoRootItems", getName()));
		}
		
	}

}
