/*
 * Replaces the text of items matched by a scope query with the contents of .txt files found under
 * a source folder. startTriggered resolves the parameters and starts a background thread. That
 * thread indexes the text files recursively by their lowercased base name, then searches the case
 * under write access. It then visits the found items in parallel, looks each one up by MD5 and/or
 * GUID, and applies a modifier that reads the matched file as UTF-8. Atomic counters shared
 * between that thread and the progress methods drive the percentage and the replaced-count
 * display.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.Item;

/**
 * This operation is used to replace the text of items. The substitute text
 * should be available as text files in a folder.
 *
 */
public class ReplaceTextOperationImplementation extends ReplaceTextOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceTextOperation.class);

	private transient long countItemsToProcess;
	private transient AtomicLong countItemsProcessed;
	private transient AtomicLong countItemsTextReplaced;
	/**
	 * Maps a lowercased file name without its ".txt" suffix to the file. Files in different
	 * subfolders with the same key overwrite each other, and the last one visited wins.
	 */
	private transient Map<String, File> textFiles;

	/**
	 * Walks the folder depth-first and creates the map on first use. listFiles returns null for a
	 * path that is not a readable directory, so the loop throws; the catch in the start thread
	 * turns that into the ERROR state.
	 */
	private void scanTextFiles(final File location) {
		if (stopRequested) {
			trackStopped();
			return;
		}
		if (textFiles == null) {
			textFiles = new HashMap<>();
		}
		for (final File file : location.listFiles()) {
			if (file.isFile()) {
				if (file.getName().toLowerCase().endsWith(".txt")) {
					// Strips the four characters of the extension and lowercases the rest, so
					// "ABCD-12.TXT" is stored under "abcd-12".
					textFiles.put(file.getName().substring(0, file.getName().length() - 4).toLowerCase(), file);
				}
			} else {
				scanTextFiles(file);
			}
		}
	}

	@Override
	public void startTriggered() throws Exception {
		// Parameters are evaluated before the thread starts, so the worker sees the resolved query
		// and folder path.
		scope = executionContext.evalParameters(scope, this);
		sourceTextFilesFolder = executionContext.evalParameters(sourceTextFilesFolder, this);

		executionContext.closeAllTabs();
		// The counters only exist after start, which is why getPrintablePercentageComplete checks
		// for null.
		countItemsProcessed = new AtomicLong(0L);
		countItemsTextReplaced = new AtomicLong(0L);

		addExecutionLog(iu.getFormattedString("ReplaceTextOperation.Log.ScopeQuery", scope));

		startTriggerThread = new Thread(() -> {
			final Case writableCase = executionContext.nuixCase;
			LOGGER.info("Scanning for text files");
			try {
				scanTextFiles(new File(sourceTextFilesFolder));
			} catch (final Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
			// The search and every item modification happen inside write access to the case
			// captured above.
			executionContext.nuixCase.withWriteAccess(() -> {
				try {
					LOGGER.info("Searching for items");
					final Set<Item> items = writableCase.searchUnsorted(scope);
					// Written once before the parallel pass; getPercentageComplete divides by it.
					countItemsToProcess = items.size();
					addExecutionLog(iu.getNumeralString("ReplaceTextOperation.Log.ScopeCount", countItemsToProcess));

					if (stopRequested) {
						trackStopped();
						return;
					}

					// Builds the log label: MD5 alone gives "MD5", GUID alone gives "GUID", and
					// both give "MD5;GUID".
					String matchBy = "";
					matchBy = matchItemsByMD5 ? "MD5" : "";
					if (matchItemsByGUID) {
						matchBy += matchBy.length() > 0 ? ";GUID" : "GUID";
					}
					addExecutionLog(iu.getFormattedString("ReplaceTextOperation.Log.MatchBy", matchBy));

					LOGGER.info("Assigning text");
					// Items are modified concurrently, so the counters are atomic and the text
					// file map is only read here.
					items.parallelStream().forEach(item -> {
						if (stopRequested) {
							trackStopped();
							// An item skipped after a stop request is not counted as processed.
							return;
						}
						try {
							// Candidates are tried in order: MD5, then the GUID with hyphens, then
							// the GUID without hyphens. The first key found in the map wins.
							final List<String> replacementTextFileCandidateNames = new ArrayList<>();
							if (matchItemsByMD5) {
								String md5 = item.getDigests().getMd5();
								if (md5 != null) {
									replacementTextFileCandidateNames.add(md5);
								}
							}
							if (matchItemsByGUID) {
								replacementTextFileCandidateNames.add(item.getGuid());
								replacementTextFileCandidateNames.add(item.getGuid().replace("-", ""));
							}
							File textFileMatch = null;
							for (final String replacementTextFileCandidateName : replacementTextFileCandidateNames) {
								// Lowercased because the map keys were lowercased during the scan.
								textFileMatch = textFiles.get(replacementTextFileCandidateName.toLowerCase());
								if (textFileMatch != null) {
									break;
								}
							}
							if (textFileMatch != null) {
								item.modify(new ReplaceTextFromFileModifierCallback(textFileMatch, StandardCharsets.UTF_8));
								countItemsTextReplaced.incrementAndGet();
							} else if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Cannot find text replacement match for item with guid " + item.getGuid());
							}
						} catch (final Exception e1) {
							LOGGER.error("Cannot process item " + item.getGuid(), e1);
						}
						countItemsProcessed.incrementAndGet();
					});
					addExecutionLog(iu.getNumeralString("ReplaceTextOperation.Log.MatchedCount", countItemsTextReplaced.get()));
				} catch (final Throwable e) {
					LOGGER.error("Operation unchecked exception", e);
					exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}
			});

			if (executionState != ExecutionState.ERROR) {
				trackFinished();
			}
		});
		startTriggerThread.setName("Examplesoft - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;
		if (countItemsToProcess > 0) {
			percentageComplete = countItemsProcessed.get() / (double) countItemsToProcess;
		}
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
		String result = "";
		final double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}
		if (countItemsTextReplaced != null) {
			result += iu.getNumeralString("ReplaceTextOperation.Progress.ReplacedTextFor", countItemsTextReplaced.get());
		}
		return result;
	}
}
