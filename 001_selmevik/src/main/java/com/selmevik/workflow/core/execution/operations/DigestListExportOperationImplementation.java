/*
 * Runs a digest list export on a background thread. The thread resolves parameters in the list
 * name and export location, logs both, and hands the work to a DigestHelper built on the current
 * case. That helper is the state shared between threads: stopTriggered asks it to stop, and the
 * progress methods read its item count and execution progress while the worker runs. Failures are
 * caught inside the thread and stored as the exception with an ERROR state rather than thrown to
 * the caller.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.digestlist.DigestHelper;

import java.io.IOException;

public class DigestListExportOperationImplementation extends DigestListExportOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestListExportOperation.class);
	
	/**
	 * Created inside the worker thread, so it is null until that thread reaches this point; every
	 * reader checks for null, and transient keeps it out of Java serialization of the settings.
	 */
	private transient DigestHelper digestHelper;
	private transient String stageName; 
		
	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				
				digestHelper = new DigestHelper(executionContext.nuixCase);
				// The evaluated text replaces the configured fields, so the log lines and the
				// export both use the resolved values.
				digestListName = executionContext.evalParameters(digestListName, this);
				exportLocation = executionContext.evalParameters(exportLocation, this);

				addExecutionLog(iu.getFormattedString("DigestListExportOperation.Log.DigestListName", digestListName));
				addExecutionLog(iu.getFormattedString("DigestListExportOperation.Log.ExportLocation", exportLocation));
				
				stageName = iu.getString("DigestListExportOperation.Stage.ExportingDigestList");
				digestHelper.exportDigestList(digestListName, exportLocation, overwriteIfExists);

				// Checked after the export returns so that a stop arriving during it is reported
				// as stopped and the finish step is skipped.
				if (stopRequested) {
					//Thread was stopped during export digest list
					trackStopped();
					return;
				}

				addExecutionLog(iu.getNumeralString("DigestListExportOperation.Log.DigestListSize", digestHelper.getItemsProcessed()));

				trackFinished();
				
			} catch (ParameterException e) {
				LOGGER.error("Error evaluating parameters", e);
				exception = e;
				executionState = ExecutionState.ERROR;			

			} catch (IllegalArgumentException | IOException e) {
				exception = e;
				executionState = ExecutionState.ERROR;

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
	protected void stopTriggered() {
		// Copied to a local so the null check and the call use the same reference even if the
		// worker assigns the field in between; before the helper exists there is nothing to stop.
		DigestHelper helper = digestHelper;
		if (helper != null) {
			helper.requestStop();
		}
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		// Joins up to three parts with " / ": the percentage to two decimals, the stage name and
		// the processed item count, e.g. 0.5 gives "50.00%" followed by the stage and count. A NaN
		// percentage, an empty stage or a zero count is left out, so no stray separator appears.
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
		
		long itemsProcessed = 0;
		if (digestHelper != null) {
			itemsProcessed = digestHelper.getItemsProcessed();
		}
				
		if (itemsProcessed > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			
			//Digest list helper progress
			result += iu.getNumeralString("DigestListExportOperation.Progress.ItemsProcessed", itemsProcessed);
		}
		
		return result;
	}
	
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		if (digestHelper != null) {
			percentageComplete = digestHelper.getExecutionProgress();
		}
		// Capped below 100% until FINISHED and floored above 0% once started: a helper reporting
		// 1.0 mid-run shows 0.9999, a running helper at 0 shows 0.0001, and NOT_STARTED keeps 0.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}
	
}
