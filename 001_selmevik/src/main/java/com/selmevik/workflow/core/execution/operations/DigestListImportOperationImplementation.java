/*
 * Runs a digest list import on a background thread in two stages. First, DigestHelperUtils reads
 * the file into a set of MD5 hashes. Then a DigestHelper built on the current case stores that set
 * as the named list at the chosen location. DigestHelperUtils is reached only through static
 * calls, so it is reset at the start of each run, and its counters are read both by the worker and
 * by the progress methods. The inDigestHelperUtils flag tells the progress text which of the two
 * sources to read, and a stop request is checked after each stage.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.digestlist.DigestHelper;
import com.selmevik.workflow.core.utils.digestlist.DigestHelperUtils;
import com.selmevik.workflow.core.utils.digestlist.MD5Hash;

import java.io.IOException;
import java.util.Set;

public class DigestListImportOperationImplementation extends DigestListImportOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestListImportOperation.class);
	
	private transient DigestHelper digestHelper;
	private transient String stageName;
	/**
	 * Set only around the file read, so during that stage the progress text shows the reader's
	 * count and afterwards the helper's.
	 */
	private boolean inDigestHelperUtils;
	
	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				
				digestHelper = new DigestHelper(executionContext.nuixCase);
				// Clears state kept by the static reader, so the invalid-hash count and progress
				// do not carry over from a file read in an earlier run.
				DigestHelperUtils.resetState();
				
				digestListName = executionContext.evalParameters(digestListName, this);
				importFromLocation = executionContext.evalParameters(importFromLocation, this);
				
				addExecutionLog(iu.getFormattedString("DigestListImportOperation.Log.DigestListName", digestListName));
				addExecutionLog(iu.getFormattedString("DigestListImportOperation.Log.OverwriteIfExists", overwriteIfExists));
				
				stageName = iu.getString("DigestListImportOperation.Stage.ReadingMD5ValuesFromFile");
				inDigestHelperUtils = true;
				Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromFile(importFromLocation);
				inDigestHelperUtils = false;

				// Checked after reading so that a stop during the read skips the import entirely
				// and is reported as stopped.
				if (stopRequested) {
					//Thread was stopped while reading the MD5 file
					trackStopped();
					return;
				}

				int md5ValuesCount = md5HashSet.size();
				addExecutionLog(iu.getFormattedString("DigestListImportOperation.Log.ImportedMD5HashesFrom", importFromLocation));
				addExecutionLog(iu.getNumeralString("DigestListImportOperation.Log.MD5ListSize", md5ValuesCount));

				// Invalid hashes only raise a warning; the run continues with the set that was
				// read.
				int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
				if (invalidMd5sCount > 0) {
					addWarning(iu.getNumeralString("DigestListImportOperation.Warning.FoundInvalidHashes", invalidMd5sCount));
				}

				stageName = iu.getString("DigestListImportOperation.Stage.ImportingAsNuixDigestList");
				digestHelper.importDigestList(digestListName, importToLocation, md5HashSet, overwriteIfExists);

				// A second check so that a stop during the import is reported as stopped instead
				// of finished.
				if (stopRequested) {
					trackStopped();
					return;
				}

				addExecutionLog(iu.getFormattedString("DigestListImportOperation.Log.DigestListImportedTo", importToLocation));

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
		// Read once into a local so the null check and the call see the same helper; before the
		// worker creates it there is nothing to stop.
		DigestHelper helper = digestHelper;
		if (helper != null) {
			helper.requestStop();
		}
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		// Stage name follows the percentage after " / " and is omitted when empty.
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}
		
		long itemsProcessed = 0;
		// The count shown switches source with the stage, using the static reader's count while
		// the file is read.
		if (inDigestHelperUtils) {
			itemsProcessed = DigestHelperUtils.getItemsProcessed();
		} else {
			if (digestHelper != null) {
				itemsProcessed = digestHelper.getItemsProcessed();
			}
		}
		
		if (itemsProcessed > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("DigestListImportOperation.Progress.ItemsProcessed", itemsProcessed);
		}
			
		return result;
	}
	
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		if (digestHelper != null) {
			//Weighted progress: reading the file counts 1, importing the digest list counts 0.25
			percentageComplete = (DigestHelperUtils.getExecutionProgress() + 0.25 * digestHelper.getExecutionProgress()) / 1.25;
		}
		// Kept below 100% until FINISHED and above 0% once started, so a running import never
		// reads as done or idle.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}
	
}
