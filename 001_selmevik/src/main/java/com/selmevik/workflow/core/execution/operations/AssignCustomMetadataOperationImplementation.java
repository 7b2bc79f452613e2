/*
 * Matches the rows of a delimited metadata file to items in the case and writes each row's other
 * cells onto those items as custom metadata. startTriggered evaluates the scope and file
 * parameters on the calling thread. A worker thread then searches the scope, indexes the found
 * items by lowercase identifier through getItemsByIdentifier, and sends every usable cell through
 * putCustomMetadata. The worker also sets rowsCount and rowsProcessed, which the progress methods
 * read while it runs. Errors stay inside the worker and are recorded in exception and
 * executionState.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.nuix.ItemsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.Item;

/**
 * Reads a CSV/TSV file whose first column identifies items (header GUID, MD5 or DocID) and whose
 * other columns are custom metadata fields, and assigns those values to the matching items in
 * scope, on a background thread.
 */
public class AssignCustomMetadataOperationImplementation extends AssignCustomMetadataOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssignCustomMetadataOperation.class);

	private transient long rowsCount;
	/**
	 * Atomic because the worker increments it while the progress methods read it; it is reset to
	 * zero at each start.
	 */
	private transient AtomicLong rowsProcessed = new AtomicLong();

	/**
	 * Sets one custom metadata field. When appending, a non-blank previous value is kept in front
	 * of the new one, joined by the separator, and the result is cut to maxFieldsLength.
	 */
	static void putCustomMetadata(Item item, String fieldName, String value, boolean append, String separator, int maxFieldsLength) {
		// Without append the new value replaces the old one whole and is not cut, so only appended
		// values are truncated.
		if (append) {
			Object previousValue = item.getCustomMetadata().get(fieldName);
			if (previousValue != null && previousValue.toString().length() > 0) {
				// Example: previous value "A", separator "; " and value "B" give "A; B"; with
				// maxFieldsLength 3 this becomes "A; ".
				value = previousValue + separator + value;
			}
			if (value.length() > maxFieldsLength) {
				value = value.substring(0, maxFieldsLength);
			}
		}
		item.getCustomMetadata().put(fieldName, value);
	}

	/**
	 * Indexes the items by lowercase document number (header starting with "doc"), MD5 (header
	 * "md5") or GUID (any other header).
	 */
	static Map<String, List<Item>> getItemsByIdentifier(Case nuixCase, Set<Item> items, String identifierHeader) throws IOException {
		// The lowercased header picks the key kind: "DocID" and "Document Number" start with
		// "doc", "MD5" equals "md5", and any other header, such as "GUID", falls through to GUIDs.
		identifierHeader = identifierHeader.trim().toLowerCase();
		Map<String, List<Item>> itemsByIdentifier = new HashMap<>();
		Map<String, Set<String>> guidToDocIds = identifierHeader.startsWith("doc")
				? ItemsUtils.getItemGuidToDocIdsDictionary(nuixCase, items) : null;
		for (Item item : items) {
			List<String> identifiers = new ArrayList<>();
			if (guidToDocIds != null) {
				identifiers.addAll(guidToDocIds.get(item.getGuid()));
			} else if (identifierHeader.equals("md5")) {
				identifiers.add(item.getDigests().getMd5());
			} else {
				identifiers.add(item.getGuid());
			}
			for (String identifier : identifiers) {
				if (identifier != null) {
					// Keys are lowercased, and each row's identifier is trimmed and lowercased
					// before lookup, so matching ignores case. Items sharing an MD5 or document
					// number go into one list, so a single row updates them all.
					itemsByIdentifier.computeIfAbsent(identifier.toLowerCase(), k -> new ArrayList<>()).add(item);
				}
			}
		}
		return itemsByIdentifier;
	}

	@Override
	protected void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		metadataFile = executionContext.evalParameters(metadataFile, this);
		executionContext.closeAllTabs();
		rowsProcessed.set(0);

		startTriggerThread = new Thread(() -> {
			try {
				addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.ScopeQuery", scope));
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
				addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.ScopeCount", items.size()));

				addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.MetadataFile", metadataFile));
				List<Object[]> rows = FileUtils.loadVariableColumnDetectFormatFile(new File(metadataFile));
				String[] headers = (String[]) rows.get(0);
				// Row 0 holds the headers, so a file with a header line and 200 data rows gives
				// rowsCount 200.
				rowsCount = rows.size() - 1;

				// The first header names the identifier the items are matched on.
				Map<String, List<Item>> itemsByIdentifier = getItemsByIdentifier(executionContext.nuixCase, items, headers[0]);

				long notFoundCount = 0;
				long updatedCount = 0;
				for (int r = 1; r < rows.size(); r++) {
					// Stopping keeps the metadata already written for earlier rows.
					if (stopRequested) {
						trackStopped();
						return;
					}
					Object[] row = rows.get(r);
					String identifier = (String) row[0];
					List<Item> matchedItems = identifier == null ? null : itemsByIdentifier.get(identifier.trim().toLowerCase());
					// A row whose identifier cell is null or matches no item in scope is only
					// counted, for the warning after the loop.
					if (matchedItems == null) {
						notFoundCount++;
					} else {
						for (Item item : matchedItems) {
							// Cells are paired with headers by position. Cells past the last
							// header, headers past the row's end, null cells and blank headers are
							// all ignored.
							for (int c = 1; c < headers.length && c < row.length; c++) {
								if (row[c] != null && headers[c].trim().length() > 0) {
									putCustomMetadata(item, headers[c].trim(), (String) row[c], appendToPreviousMetadata, separator, maxFieldsLength);
								}
							}
							// This counts once per item per row, so an item matched by two rows is
							// counted twice.
							updatedCount++;
						}
					}
					rowsProcessed.incrementAndGet();
				}

				addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.ItemsUpdated", updatedCount));
				if (notFoundCount > 0) {
					addWarning(iu.getNumeralString("AssignCustomMetadataOperation.Warning.RowsNotMatched", notFoundCount));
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
	protected double getPercentageComplete() {
		// Example: 50 of 200 rows done gives 0.25, and a file with no data rows gives 0.0 without
		// a division. Until the state is FINISHED the value is held at 0.9999, so 100% appears
		// only after trackFinished.
		double percentageComplete = rowsCount > 0 ? rowsProcessed.get() / (double) rowsCount : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		if (rowsProcessed.get() > 0) {
			result += " / " + iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed", rowsProcessed.get());
		}
		return result;
	}
}
