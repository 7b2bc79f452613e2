/*
 * Loads the regular expressions and their replacements from the definition file. A background
 * thread then holds case write access, searches the scope and rewrites each item's text in
 * parallel, applying every pattern in file order to the output of the one before. Items whose text
 * changes are collected for the redacted tag, and items that throw are collected for the failed
 * tag. Both tags are applied in bulk only after the whole scope is processed, and only if no stop
 * was requested. The two counters are shared with the progress methods, which read them from other
 * threads.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;

/**
 * Redacts the text of the items in scope. Each row of the definition file (CSV, TSV or text, the
 * first row being a header) holds a regular expression and, optionally, its replacement, by
 * default "[REDACTED]". Items whose text changed are tagged as redacted, items that could not be
 * changed as failed.
 */
public class RedactTextOperationImplementation extends RedactTextOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RedactTextOperation.class);

	/**
	 * Size of the scope result, set on the worker thread once the search returns; it is zero until
	 * then, which keeps progress at 0%.
	 */
	private transient long countItemsToProcess;
	/**
	 * Incremented from the parallel stream's threads, hence atomic; items skipped after a stop are
	 * not counted.
	 */
	private transient AtomicLong countItemsProcessed = new AtomicLong(0);

	@Override
	protected void startTriggered() throws Exception {
		// Parameters are resolved once, before the worker starts, and the evaluated values replace
		// the configured ones in these fields.
		scope = executionContext.evalParameters(scope, this);
		redactionDefinitionFile = executionContext.evalParameters(redactionDefinitionFile, this);
		redactedItemsTag = executionContext.evalParameters(redactedItemsTag, this);
		failedItemsTag = executionContext.evalParameters(failedItemsTag, this);
		executionContext.closeAllTabs();
		// Reset so that a rerun of the same instance starts its progress from zero.
		countItemsProcessed.set(0);

		List<Pattern> patterns = new ArrayList<>();
		List<String> replacements = new ArrayList<>();
		List<Object[]> rows = FileUtils.loadVariableColumnDetectFormatFile(new File(redactionDefinitionFile));
		// The first row is the header and is skipped; rows with a null or empty expression are
		// ignored, so the logged definition count covers only the kept rows.
		for (Object[] row : rows.subList(1, rows.size())) {
			if (row[0] != null && ((String) row[0]).length() > 0) {
				patterns.add(Pattern.compile((String) row[0]));
				// A missing or null second column falls back to the default replacement, so the
				// two lists keep the same length and stay aligned by index.
				replacements.add(row.length > 1 && row[1] != null ? (String) row[1] : "[REDACTED]");
			}
		}
		addExecutionLog(iu.getNumeralFormattedString("RedactTextOperation.Log.Definitions", patterns.size(), redactionDefinitionFile));

		startTriggerThread = new Thread(() -> {
			executionContext.nuixCase.withWriteAccess(() -> {
				try {
					addExecutionLog(iu.getFormattedString("RedactTextOperation.Log.ScopeQuery", scope));
					Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
					countItemsToProcess = items.size();
					Set<Item> redactedItems = ConcurrentHashMap.newKeySet();
					Set<Item> failedItems = ConcurrentHashMap.newKeySet();
					items.parallelStream().forEach(item -> {
						// Items reached after a stop are skipped without being counted or tagged.
						if (stopRequested) {
							return;
						}
						try {
							String text = item.getTextObject().toString();
							String redactedText = text;
							for (int i = 0; i < patterns.size(); i++) {
								// quoteReplacement makes the replacement literal, so "$1" or a
								// backslash in it is not a group reference. For example, pattern
								// \d{4} with the default replacement turns "PIN 1234" into "PIN
								// [REDACTED]".
								redactedText = patterns.get(i).matcher(redactedText).replaceAll(Matcher.quoteReplacement(replacements.get(i)));
							}
							// Unchanged text is not written back, so only items with at least one
							// match are modified and tagged.
							if (!redactedText.equals(text)) {
								item.modify(new ReplaceTextFromStringModifierCallback(redactedText));
								redactedItems.add(item);
							}
						} catch (Throwable e) {
							// A failure on one item, including while its text is read, marks only
							// that item as failed, and the stream goes on with the rest.
							LOGGER.error("Cannot redact item " + item.getGuid(), e);
							failedItems.add(item);
						}
						countItemsProcessed.incrementAndGet();
					});
					if (stopRequested) {
						trackStopped();
						return;
					}

					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					// A blank tag name turns off tagging for that set.
					if (!redactedItems.isEmpty() && redactedItemsTag.trim().length() > 0) {
						bulkAnnotater.addTag(redactedItemsTag, redactedItems);
					}
					if (!failedItems.isEmpty() && failedItemsTag.trim().length() > 0) {
						bulkAnnotater.addTag(failedItemsTag, failedItems);
					}
					addExecutionLog(iu.getNumeralString("RedactTextOperation.Log.RedactedItems", redactedItems.size()));
					if (!failedItems.isEmpty()) {
						addWarning(iu.getNumeralString("RedactTextOperation.Warning.FailedItems", failedItems.size()));
					}
					trackFinished();
				} catch (Throwable e) {
					LOGGER.error("Operation unchecked exception", e);
					exception = e;
					executionState = ExecutionState.ERROR;
				}
			});
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// For example, 250 of 1000 items gives 0.25. Until the state is FINISHED the value is held
		// at 0.9999, so the tagging after the last item never shows as complete.
		double percentageComplete = countItemsToProcess > 0 ? countItemsProcessed.get() / (double) countItemsToProcess : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		if (countItemsToProcess > 0) {
			result += " / " + iu.getNumeralString("RemoveTextOperation.Progress.ItemsProcessed", countItemsProcessed.get());
		}
		return result;
	}
}
