/*
 * Removes custom metadata from the items matched by the scope query, on a background thread. In
 * ALL mode it takes every "user" custom metadata field in the case. Otherwise it takes each
 * non-blank configured name, evaluated for parameters and checked against the case's fields. Each
 * field is removed through the bulk annotater, and per-item failures are counted through its
 * callback. Progress is the share of configured or found fields attempted so far.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.general.ToInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;

public class RemoveCustomMetadataOperationImplementation extends RemoveCustomMetadataOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveCustomMetadataOperation.class);
	
	//-------------------------------------------------------------------------
	
	private transient int fieldsToRemoveCount;
	/**
	 * Counts the fields actually handed to the annotater; this is the value logged at the end.
	 */
	private transient int fieldsRemovedCount;
	/**
	 * Counts every row or field visited, including blank and unknown names; it drives the progress
	 * value.
	 */
	private transient int fieldsAttemptedToRemoveCount;
	private transient String stageName;
	
	//-------------------------------------------------------------------------

	@Override
	protected void startTriggered() throws Exception
    {
		// Errors here never reach the caller. They set executionState to ERROR and keep the
		// exception.
		startTriggerThread = new Thread (() -> {
			try
			{
				executionContext.closeAllTabs();
												
				scope = executionContext.evalParameters(scope, this);
				
				addExecutionLog(iu.getFormattedString("RemoveCustomMetadataOperation.Log.ScopeQuery", scope));
												
				// The same item set is used for every field removed.
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
				
				addExecutionLog(iu.getNumeralString("RemoveCustomMetadataOperation.Log.ScopeCount", items.size()));
				
				addExecutionLog(iu.getFormattedString("RemoveCustomMetadataOperation.Log.CustomMetadataFields", getJoinedCustomMetadataFieldNames(true)));
				
				stageName = iu.getString("RemoveCustomMetadataOperation.Stage.RemovingCustomMetadataFields");
				// Counts items that failed across all fields, not failed fields.
				AtomicLong failedCount = new AtomicLong();
	
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				
				if (customMetadataFieldsToRemove == ToInclude.ALL)
				{
					// Copying into a TreeSet makes fields get removed in sorted name order.
					SortedSet<String> customMetadataFields = new TreeSet<>();
					NavigableSet<String> metadataFields = executionContext.nuixCase.getCustomMetadataFields("user");
					
					for (String metadataField : metadataFields)
					{
						customMetadataFields.add(metadataField);
					}
					
					fieldsToRemoveCount = customMetadataFields.size();
					for (String customMetadataFieldName : customMetadataFields)
					{
						// Stop is checked only between fields, so a field already being removed
						// finishes first.
						if (stopRequested)
						{
							trackStopped();
							return;
						}
						
						bulkAnnotater.removeCustomMetadata(customMetadataFieldName, items, ievt ->
						{
							if (ievt.getFailure() != null)
							{
								failedCount.incrementAndGet();
							}
						});
						// In this branch both counters rise together, so progress equals removed
						// fields over total.
						fieldsRemovedCount++;

						fieldsAttemptedToRemoveCount++;
					}
				}
				else
				{
					SortedSet<String> customMetadataFields = new TreeSet<>();
					// If the case's field list cannot be read, the null below turns off the
					// existence check, and every non-blank name is attempted.
					try
					{
						NavigableSet<String> metadataFields = executionContext.nuixCase.getCustomMetadataFields("user");
						
						for (String metadataField : metadataFields)
						{
							customMetadataFields.add(metadataField);
						}
					}
					catch (Throwable t)
					{
						LOGGER.warn("Cannot get custom metadata fields", t);
						customMetadataFields = null;
					}
					
					// The total includes blank rows, which are still counted as attempted, so
					// progress reaches 100% at the end. Example: rows "Custodian" and blank, with
					// the case holding Custodian, give total 2, removed 1, attempted 2.
					fieldsToRemoveCount = customMetadataFieldNames.size();
					for (Object[] customMetadataField : customMetadataFieldNames)
					{
						if (stopRequested)
						{
							trackStopped();
							return;
						}
						
						String customMetadataFieldName = (String)customMetadataField[0];
						// Each name is evaluated for parameters on its own; a ParameterException
						// ends the whole run in ERROR.
						customMetadataFieldName = executionContext.evalParameters(customMetadataFieldName, this);
						
						if (customMetadataFieldName.trim().length() > 0)
						{
							// Unknown names raise a warning and are not counted as removed.
							if (customMetadataFields != null && !customMetadataFields.contains(customMetadataFieldName))
							{
								addWarning(iu.getFormattedString("RemoveCustomMetadataOperation.Warning.CustomMetadataFieldNotFound", customMetadataFieldName));
							}
							else
							{
								bulkAnnotater.removeCustomMetadata(customMetadataFieldName, items, ievt ->
								{
									if (ievt.getFailure() != null)
									{
										failedCount.incrementAndGet();
									}
								});
								fieldsRemovedCount++;
							}
						}
						
						fieldsAttemptedToRemoveCount++;
					}
				}
				
				addExecutionLog(iu.getNumeralFormattedString("RemoveCustomMetadataOperation.Log.RemovedCustomMetadataFields", fieldsRemovedCount, iu.getNumeralString("RemoveCustomMetadataOperation.Log.CountedItems", items.size())));
				
				long failedToRemoveCount = failedCount.get();
				if (failedToRemoveCount > 0)
				{
					addExecutionLog(iu.getNumeralString("RemoveCustomMetadataOperation.Log.FailedMetadataFields", failedToRemoveCount));
				}
				
				trackFinished();
			}
			catch (ParameterException e)
			{
				LOGGER.error("Error evaluating parameter", e);
				
				exception = e;
				executionState = ExecutionState.ERROR;
			} 
			catch (Throwable e)
			{
				LOGGER.error("Operation unchecked exception", e);
				
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
    }
	
	/**
	 * Builds the display text for the log. In ALL mode it is "All". Otherwise non-blank names are
	 * joined with "; ", so rows "A" and "B" give "A; B". If evaluation fails, the exception and
	 * ERROR state are recorded and the raw name is still listed.
	 */
	private String getJoinedCustomMetadataFieldNames(boolean evalParameters)
	{
		List<String> names = new ArrayList<>();
		
		for (Object[] customMetadataField : customMetadataFieldNames)
		{
			String name = (String) customMetadataField[0];
			
			if (evalParameters)
			{
				try
				{
					name = executionContext.evalParameters(name, this);
				}
				catch (ParameterException e)
				{
					LOGGER.error("Error evaluating parameter", e);
					
					exception = e;
					executionState = ExecutionState.ERROR;
				}
			}
			
			if (name.trim().length() > 0)
			{
				names.add(name);
			}
		}
		
		return customMetadataFieldsToRemove == ToInclude.ALL ? "All" : String.join("; ", names);
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public String getPrintablePercentageComplete()
	{
		double percentageComplete = getNormalizedPercentageComplete();
		// The value is formatted without a check for a number, unlike the reload operation.
		String result = String.format("%.2f%%", percentageComplete * 100);
		
		if (stageName != null)
		{
			result += " / " + FormattingUtils.stageToString(stageName);
		}
		
		return result;
	}
	
	@Override
	protected double getPercentageComplete()
	{
		double percentageComplete = 0.0;
		
		// The guard keeps the value at 0 when there are no fields, avoiding division by zero.
		// Example: 3 of 4 fields attempted gives 0.75.
		if (fieldsToRemoveCount > 0)
		{
			percentageComplete = fieldsAttemptedToRemoveCount / (double)fieldsToRemoveCount;
		}
		
		// The same clamping as elsewhere: below 1 until FINISHED, and above 0 once started.
		if (executionState != ExecutionState.FINISHED)
		{
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		
		if (executionState != ExecutionState.NOT_STARTED)
		{
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		
		return percentageComplete;
	}
}
