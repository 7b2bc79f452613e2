/*
 * Runs a list of custodian/query pairs against the case on a background thread, assigning each
 * custodian to the items its query finds inside the operation's scope. startTriggered resolves the
 * scope, counts the scope items for the log, then works through the pairs one at a time. Each pair
 * that runs advances stageId twice, once after its search and once after its assignment, and
 * getPercentageComplete divides that by stageCount. A stop request sets a volatile flag that the
 * loop checks before each pair. Any failure stores the exception, sets the ERROR state and ends
 * the thread.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

public class SearchAndAssignCustodiansOperationImplementation extends SearchAndAssignCustodiansOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SearchAndAssignCustodiansOperation.class);
	
	/**
	 * Two stages per search entry, so 3 entries give 6; skipped entries never advance stageId, so
	 * the ratio can end below 1.
	 */
	transient private int stageCount;
	
	transient private int stageId;
	transient private String stageName;

	/**
	 * Volatile because stopTriggered writes it on the caller's thread while the worker thread
	 * reads it.
	 */
	transient private volatile boolean stopTriggered = false;
	
	/**
	 * Only logged; it does not feed the progress calculation.
	 */
	transient private long countItemsToProcess;
	
	@Override
	public void startTriggered() throws Exception {
		// Resolved before the thread starts, so a parameter error here is thrown straight to the
		// caller of startTriggered.
		scope = executionContext.evalParameters(scope, this);

		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				
				stageCount = 2*searches.size();
				stageId = 0;
				
				// first calculate count of items in scope
				addExecutionLog(iu.getFormattedString("SearchAndAssignCustodiansOperation.Log.ScopeQuery", scope));
				// This search only yields the count for the log; the returned set is not used
				// afterwards.
				Set<Item> scopeItems=executionContext.nuixCase.searchUnsorted(scope);
				countItemsToProcess=scopeItems.size();
				addExecutionLog(iu.getNumeralString("SearchAndAssignCustodiansOperation.Log.ScopeCount", countItemsToProcess));
				
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				
				for (Object[] search : searches) {
					// Checked only between entries, so a search or assignment already under way
					// runs to completion before the stop takes effect.
					if(stopTriggered) {
						executionState = ExecutionState.STOPPED;
						return;
					}
					
					// Column 0 holds the custodian name and column 1 the query.
					String custodianName = search[0].toString().trim();
					try {
						// On a ParameterException the trimmed raw text is kept and only a warning
						// is added.
						custodianName = executionContext.evalParameters(custodianName, this);
					} catch(ParameterException ex) {
						addWarning(iu.getFormattedString("SearchAndAssignCustodiansOperation.Warning.ExceptionMessage", ex.getLocalizedMessage()));
					}
					
					String query = search[1].toString().trim();
					try {
						query = executionContext.evalParameters(query, this);
					} catch(ParameterException ex) {
						addWarning(iu.getFormattedString("SearchAndAssignCustodiansOperation.Warning.ExceptionMessage", ex.getLocalizedMessage()));
					}
					
					// The blank checks run after evaluation, so a parameter that resolves to empty
					// text also skips the entry.
					if (custodianName.length() == 0) {
						addExecutionLog(iu.getString("SearchAndAssignCustodiansOperation.Log.SkippedBlankCustodianName"));
						continue;
					}
					
					if (query.length() == 0) {
						// Logs the raw, unevaluated custodian cell.
						addExecutionLog(iu.getFormattedString("SearchAndAssignCustodiansOperation.Log.SkippedBlankQuery", search[0]));
						continue;
					}
					
					stageName = iu.getString("SearchAndAssignCustodiansOperation.Stage.SearchingForItems");
					
					// add AND to the scope
					query = NuixUtils.addAndQuery(scope, query);
					
					Set<Item> items;
					try {
						LOGGER.info("Searching for: " + query);
						// An IOException aborts the whole operation and leaves the remaining
						// entries unprocessed.
						items = executionContext.nuixCase.searchUnsorted(query);
					} catch (IOException e) {
						LOGGER.error("Error running query " + query, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
					
					// The first of the entry's two stages is done once the search returns.
					++stageId;
					stageName = iu.getString("SearchAndAssignCustodiansOperation.Stage.AssigningCustodians");
					try {
						bulkAnnotater.assignCustodian(custodianName, items);
						
						addExecutionLog(iu.getNumeralFormattedString("SearchAndAssignCustodiansOperation.Log.AssignedCustodianItems",
								items.size(), custodianName));
					} catch (IOException e) {
						LOGGER.error("Error assigning custodian " + custodianName, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
					++stageId;
				}
				
				// Reports the size of the whole list, which includes any entries that were
				// skipped.
				addExecutionLog(iu.getNumeralString("SearchAndAssignCustodiansOperation.Log.HandledQueries", searches.size()));
				
				// Reached only when the loop ends without a stop or error.
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}
	
	@Override
	public void stopTriggered() {
		stopTriggered = true;
	}
	
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;
		// Example: 3 of 6 stages done gives 3 / 6.0 = 0.5; with zero stages the value stays 0.0.
		if (stageCount > 0) {
			percentageComplete = stageId /(double) stageCount;
		}
		
		// Until the state is FINISHED the value is held at 0.9999 or below, so a stopped or failed
		// run never shows 100%.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		// Once started, at least 0.0001 is shown so progress reads as non-zero.
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();

		// A NaN result leaves the percentage out and shows only the stage name.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete*100);
		}

		// Produces text such as "50.00% / " followed by the stage name, or only one of the two
		// parts.
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += stageName;
		}

		return result;
	}
}
