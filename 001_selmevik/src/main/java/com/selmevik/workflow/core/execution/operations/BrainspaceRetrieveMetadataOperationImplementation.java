/*
 * Brings Brainspace results back onto Nuix items. startTriggered evaluates the parameters and the
 * requested field names on the calling thread. A worker thread then indexes the scope by GUID and
 * fetches the documents of the dataset or of one notebook. For each document found in that index,
 * it writes classifier scores and fields as custom metadata at once and collects the item under
 * each tag name. Tags, including the one for matching items, are applied in bulk only after the
 * loop. The worker sets stageName and the counters that the progress methods read.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.usebrainspacedataset.BrainspaceScopeType;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceRestClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;

/**
 * Reads the documents of the current Brainspace dataset (or of one notebook), matches them to the
 * items in scope by Nuix GUID, and brings back onto those items a tag for the match, the
 * Brainspace tags (under the prefix), the classifier scores and the chosen fields as custom
 * metadata.
 */
public class BrainspaceRetrieveMetadataOperationImplementation extends BrainspaceRetrieveMetadataOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceRetrieveMetadataOperation.class);

	private transient long countItemsToProcess;
	private transient AtomicLong countItemsProcessed = new AtomicLong(0);
	private transient String stageName;

	@SuppressWarnings("unchecked")
	private static Map<String, Object> getMap(Map<String, Object> document, String name) {
		Object value = document.get(name);
		return value instanceof Map ? (Map<String, Object>) value : Map.of();
	}

	@Override
	protected void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		notebookIdentifier = executionContext.evalParameters(notebookIdentifier, this);
		matchingItemsTagName = executionContext.evalParameters(matchingItemsTagName, this);
		retrieveBrainspaceTagsAddPrefixName = executionContext.evalParameters(retrieveBrainspaceTagsAddPrefixName, this);
		String apiUrl = executionContext.evalParameters("{wfn_brainspace_api_url}", this);
		String apiKey = executionContext.evalProtectedParameter("{wfn_brainspace_api_key_protected}");
		String certificateFingerprint = executionContext.evalParameters("{wfn_brainspace_api_certificate_fingerprint}", this);
		Integer datasetId = executionContext.evalIntParameter("{brainspace_dataset_id}", this);
		List<String> fieldNames = new ArrayList<>();
		if (retrieveBrainspaceFields) {
			for (Object[] field : brainspaceFields) {
				// Only the first column of each brainspaceFields row is used, and blank names are
				// skipped. The list stays empty when retrieveBrainspaceFields is off.
				if (field[0] != null && ((String) field[0]).trim().length() > 0) {
					fieldNames.add(executionContext.evalParameters((String) field[0], this).trim());
				}
			}
		}
		executionContext.closeAllTabs();
		countItemsProcessed.set(0);

		startTriggerThread = new Thread(() -> {
			try {
				BrainspaceRestClient brainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);
				stageName = iu.getString("BrainspaceRetrieveMetadataOperation.Stage.SearchingForItems");
				addExecutionLog(iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Log.Scope", scope));
				Map<String, Item> guidToItem = new HashMap<>();
				for (Item item : executionContext.nuixCase.searchUnsorted(scope)) {
					// Items are keyed by GUID, which each document's "key" value is matched
					// against.
					guidToItem.put(item.getGuid(), item);
				}
				addExecutionLog(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.ScopeCount", guidToItem.size()));

				stageName = iu.getString("BrainspaceRetrieveMetadataOperation.Stage.RetrievingDocuments");
				Integer notebookId = null;
				if (brainspaceScopeType == BrainspaceScopeType.NOTEBOOK) {
					// For notebook scope the notebook is first resolved to its id; otherwise
					// notebookId stays null.
					notebookId = brainspaceRestClient.getNotebook(datasetId, notebookIdentifierType, notebookIdentifier).getId();
				}
				List<Map<String, Object>> documents = brainspaceRestClient.getDocuments(datasetId, notebookId, fieldNames);
				// Progress is measured over the documents returned, not over the items in scope.
				countItemsToProcess = documents.size();
				addExecutionLog(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.DocumentsCount", documents.size()));

				stageName = iu.getString("BrainspaceRetrieveMetadataOperation.Stage.UpdatingItems");
				Set<Item> matchedItems = new HashSet<>();
				Map<String, Set<Item>> tagToItems = new HashMap<>();
				long failedItems = 0;
				long documentsNotMatched = 0;
				for (Map<String, Object> document : documents) {
					// Stopping keeps the custom metadata already written but applies none of the
					// collected tags.
					if (stopRequested) {
						trackStopped();
						return;
					}
					// Each document is counted before matching, so unmatched documents also
					// advance progress.
					countItemsProcessed.incrementAndGet();
					// String.valueOf turns a missing key into "null", which matches no GUID and is
					// counted as not matched.
					Item item = guidToItem.get(String.valueOf(document.get("key")));
					if (item == null) {
						documentsNotMatched++;
						continue;
					}
					// The item is added before the try, so an item whose update fails is still
					// tagged as matching.
					matchedItems.add(item);
					try {
						if (retrieveBrainspaceTags) {
							for (Map.Entry<String, Object> tag : getMap(document, "tags").entrySet()) {
								for (Object choice : (Collection<?>) tag.getValue()) {
									// Each tag name is the prefix, the tag name, "|" and the
									// choice. Example: prefix "Brainspace|", tag "Responsive" and
									// choice "Yes" give "Brainspace|Responsive|Yes". A tag value
									// that is not a collection throws and counts the item as
									// failed.
									tagToItems.computeIfAbsent(retrieveBrainspaceTagsAddPrefixName + tag.getKey() + "|" + choice, k -> new HashSet<>()).add(item);
								}
							}
						}
						if (retrieveBrainspaceClassifierScores) {
							for (Map.Entry<String, Object> score : getMap(document, "classifierScores").entrySet()) {
								// Scores are stored as doubles under their classifier name; the
								// fields below are stored as strings, and null values are skipped.
								item.getCustomMetadata().put(score.getKey(), ((Number) score.getValue()).doubleValue());
							}
						}
						for (Map.Entry<String, Object> field : getMap(document, "fields").entrySet()) {
							if (field.getValue() != null) {
								item.getCustomMetadata().put(field.getKey(), String.valueOf(field.getValue()));
							}
						}
					} catch (Exception e) {
						LOGGER.warn("Cannot update item " + item.getGuid(), e);
						failedItems++;
					}
				}

				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				if (tagMatchingItems && !matchedItems.isEmpty()) {
					bulkAnnotater.addTag(matchingItemsTagName, matchedItems);
				}
				for (Map.Entry<String, Set<Item>> entry : tagToItems.entrySet()) {
					bulkAnnotater.addTag(entry.getKey(), entry.getValue());
				}
				addExecutionLog(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.MatchedItems", matchedItems.size()));
				if (documentsNotMatched > 0) {
					addWarning(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Error.NuixItemsNotMatched", documentsNotMatched));
				}
				if (failedItems > 0) {
					addWarning(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Error.FailedItems", failedItems));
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
		// Example: 300 of 1,200 documents gives 0.25. The value is held at 0.9999 until the state
		// is FINISHED, and is 0.0 before documents are fetched.
		double percentageComplete = countItemsToProcess > 0 ? countItemsProcessed.get() / (double) countItemsToProcess : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Only the stage name follows the percentage; no item count is shown.
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		if (stageName != null) {
			result += " / " + stageName;
		}
		return result;
	}
}
