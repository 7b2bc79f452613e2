/*
 * Applies exclusions on a background thread. After the scope is evaluated, each named query is
 * searched in turn within that scope, and the matching items are marked excluded under that name
 * through a bulk annotater before the next query starts. With the file option, the list is first
 * replaced by the file's name and query columns. stageId advances twice per applied exclusion and
 * is read against stageCount by the progress methods. Stop is a flag checked before each
 * exclusion, and a search or annotation IOException ends the run in ERROR.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

public class ExcludeItemsOperationImplementation extends ExcludeItemsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExcludeItemsOperation.class);
	
	/**
	 * Transient run state shared with the progress methods, which read it from another thread.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	/**
	 * Set by the stopping thread and read by the worker only between exclusions, so a search or
	 * exclusion in progress completes before the stop takes effect.
	 */
	private transient boolean stopTriggered = false;
			
	private void loadListFromFile(File f) throws IOException {
		// Replaces the configured list with the file's name and query columns, so the inline
		// entries are not used for this run.
		exclusions = FileUtils.loadTwoColumnDetectFormat(f, "exclusions", "name", "query");
	}
	
	@Override
	public void startTriggered() throws Exception {
		// Evaluated before the thread starts, so a parameter error in the scope is thrown from
		// this method rather than stored as the operation's exception.
		scope = executionContext.evalParameters(scope, this);
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				
				addExecutionLog(iu.getFormattedString("ExcludeItemsOperation.Log.ScopeQuery", scope));
				long scopeCount = executionContext.nuixCase.count(scope);
				addExecutionLog(iu.getNumeralString("ExcludeItemsOperation.Log.ScopeCount", scopeCount));
	
				if (useExclusionsFile) {
					// A null file name becomes an empty string so parameter evaluation always
					// receives text.
					if (exclusionFileName == null) {
						exclusionFileName = "";
					}
					exclusionFileName = executionContext.evalParameters(exclusionFileName, this);
		
					loadListFromFile(new File(exclusionFileName));
		
					addExecutionLog(iu.getFormattedString("ExcludeItemsOperation.Log.ExclusionsFile", exclusionFileName));
				}
		
				//Search for each expression separately and apply its exclusion before moving to the next one.
				//Each exclusion has two stages: searching and excluding.
				stageCount = 2 * exclusions.size();
				// Blank entries still count toward stageCount but never advance stageId: with 3
				// entries and one blank, progress stops at 4/6 until the run ends.
				stageId = 0;
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				//Beginning execution.
				addExecutionLog(iu.getFormattedString("ExcludeItemsOperation.Log.SearchedFor", exclusions.size()));
				for(Object[] exclusion : exclusions) {
					// The stop is recorded by setting STOPPED directly and returning.
					if (stopTriggered) {
						executionState = ExecutionState.STOPPED;
						return;
					}
				
					// Column 0 holds the name and column 1 the query; a parameter error in either
					// only adds a warning and leaves that value unevaluated.
					String exclusionName = exclusion[0].toString().trim();
					try {
						//Resolve parameters in the exclusion name.
						exclusionName = executionContext.evalParameters(exclusionName, this);
					} catch (ParameterException e) {
						addWarning(e.getLocalizedMessage());
					}
					
					String exclusionQuery = exclusion[1].toString().trim();
					try {
						//Resolve parameters in the exclusion query; failures only produce a warning here.
						exclusionQuery = executionContext.evalParameters(exclusionQuery, this);
					} catch (ParameterException e) {
						addWarning(e.getLocalizedMessage());
					}
					
					// Entries with a blank name or query are logged and skipped without counting a
					// stage; the blank-query log uses the raw name.
					if (exclusionName.length() == 0) {
						addExecutionLog(iu.getString("ExcludeItemsOperation.Log.SkippedDueToBlankExclusionName"));
						continue;
					}

					if (exclusionQuery.length() == 0) {
						addExecutionLog(iu.getFormattedString("ExcludeItemsOperation.Log.ExclusionBlank", exclusion[0]));
						continue;
					}
					
					Set<Item> items;
					stageName = iu.getString("ExcludeItemsOperation.Stage.SearchingForItems");
					// The exclusion query is combined with the scope, and with has-exclusion:0
					// when skipPreviouslyExcluded is set, so only in-scope items matching every
					// part are found.
					String query = NuixUtils.addAndQuery(scope, exclusionQuery);
					if (skipPreviouslyExcluded) {
						query = NuixUtils.addAndQuery(query, "has-exclusion:0");
					}
					try {
						//Search for the items matching this exclusion.
						items = executionContext.nuixCase.searchUnsorted(query);
						
						addExecutionLog(iu.getNumeralFormattedString("ExcludeItemsOperation.Log.ExclusionNameExcluded", items.size(), exclusionName));
					} catch (IOException e) {
						LOGGER.error("Error running query " + query, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}

					//Applying Exclusion:
					++stageId;
					stageName = iu.getString("ExcludeItemsOperation.Stage.ExcludingItems");
					try {
						//Apply exclusions.
						bulkAnnotater.exclude(exclusionName, items);
					} catch (IOException e) {
						LOGGER.error("Error applying exclusion " + exclusionName, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
					++stageId;
				}
	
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
		double percentageComplete = 0;
		// Example: 3 exclusions give stageCount 6; after the second exclusion's search stageId is
		// 3, giving 0.5. With no exclusions the value stays 0 before clamping.
		if (stageCount > 0) {
			percentageComplete = (double)stageId / (double)stageCount ;
		}
		
		
		// Held below 100% until FINISHED and above 0% once started.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		// Joins the two-decimal percentage and the stage name with " / ", leaving out either when
		// NaN or empty; unlike the digest operations, no item count is added.
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}
		return result;
	}
}
