/*
 * Turns each item in scope into a field map and sends the maps to a Brainspace dataset through
 * BrainspaceRestClient, in batches of BATCH_SIZE. startTriggered evaluates the parameters and, on
 * the calling thread, loads the metadata profile and the field mapping file. A worker thread then
 * searches the scope, maps GUIDs to document numbers from the named production set, and builds
 * each document with getDocument. Items that cannot be read, and the items of batches the client
 * rejects, are collected for tagging; items of accepted batches are collected for untagging. The
 * worker sets stageName and countItemsProcessed, which the progress methods read.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceRestClient;
import com.selmevik.workflow.core.utils.nuix.ItemsUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Address;
import nuix.BulkAnnotater;
import nuix.Communication;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.ProductionSetItem;

/**
 * Sends the items in scope to the current Brainspace dataset in batches, each as a document keyed
 * by its Nuix GUID, with the standard metadata and body text, the document number in the chosen
 * production set, and the fields of a metadata profile renamed through the mapping file. Items of
 * a failed batch are tagged; items sent are untagged.
 */
public class BrainspaceLoadItemsOperationImplementation extends BrainspaceLoadItemsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceLoadItemsOperation.class);
	/**
	 * This is the number of documents per importDocuments call; see the flush condition in the
	 * loop of startTriggered.
	 */
	private static final int BATCH_SIZE = 100;

	private transient long countItemsToProcess;
	private transient AtomicLong countItemsProcessed = new AtomicLong(0);
	private transient String stageName;

	/**
	 * An empty address list gives an empty string. Several addresses are joined by "; ", so two
	 * addresses become "a; b" in their display form.
	 */
	private static String joinAddresses(List<Address> addresses) {
		List<String> values = new ArrayList<>();
		for (Address address : addresses) {
			values.add(address.toDisplayString());
		}
		return String.join("; ", values);
	}

	private Map<String, Object> getDocument(Item item, Map<String, String> docIds, MetadataProfile metadataProfile, Map<String, String> fieldMapping) throws Exception {
		// The linked map keeps field order: the GUID key first, then the standard fields, DocID
		// and profile fields. A later put with a key already present, such as a profile field
		// mapped to "Name", replaces the value but keeps the first position.
		Map<String, Object> document = new LinkedHashMap<>();
		document.put(METADATA_FIELD_ID, item.getGuid());
		if (exportStandardMetadata) {
			document.put("Name", item.getName());
			document.put("Kind", item.getType().getName());
			document.put("Path", ItemsUtils.getItemPath(item));
			document.put("Custodian", item.getCustodian());
			document.put("MD5", item.getDigests().getMd5());
			document.put("Parent", item.getParent() == null ? null : item.getParent().getGuid());
			if (item.getDate() != null) {
				document.put("Date", item.getDate().toString());
			}
			Communication communication = item.getCommunication();
			if (communication != null) {
				document.put("From", joinAddresses(communication.getFrom()));
				document.put("To", joinAddresses(communication.getTo()));
				document.put("CC", joinAddresses(communication.getCc()));
				document.put("BCC", joinAddresses(communication.getBcc()));
			}
			StringBuilder text = new StringBuilder();
			// The length limit passed is trimBodyTextAt when trimming is enabled and
			// Long.MAX_VALUE otherwise.
			ItemsUtils.copyItemText(item, text, trimBodyTextEnabled ? trimBodyTextAt : Long.MAX_VALUE, "");
			document.put("Body Text", text.toString());
		}
		if (docIds != null) {
			// Once a production set name is given, the DocID field is always present, and items
			// outside that set get null.
			document.put("DocID", docIds.get(item.getGuid()));
		}
		if (metadataProfile != null) {
			for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
				// Profile field names missing from the mapping file are sent under their Nuix
				// name.
				document.put(fieldMapping.getOrDefault(metadataItem.getName(), metadataItem.getName()), metadataItem.evaluate(item));
			}
		}
		return document;
	}

	@Override
	protected void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		String apiUrl = executionContext.evalParameters("{wfn_brainspace_api_url}", this);
		String apiKey = executionContext.evalProtectedParameter("{wfn_brainspace_api_key_protected}");
		String certificateFingerprint = executionContext.evalParameters("{wfn_brainspace_api_certificate_fingerprint}", this);
		Integer datasetId = executionContext.evalIntParameter("{brainspace_dataset_id}", this);
		// This is null when DocID export is off, which leaves docIds null and keeps the DocID
		// field out of every document.
		String effectiveProductionSetName = exportDocIdsEnabled ? executionContext.evalParameters(productionSetName, this) : null;
		MetadataProfile metadataProfile = null;
		Map<String, String> fieldMapping = new HashMap<>();
		if (customMetadataProfileEnabled) {
			String profileName = executionContext.evalParameters(customMetadataProfile, this);
			metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, profileName);
			if (metadataProfile == null) {
				throw new IllegalArgumentException(iu.getFormattedString("BrainspaceLoadItemsOpeartion.Prerequisites.CannotFindMetadataProfile", profileName));
			}
			// Rows of the mapping file: Nuix field name, Brainspace field name, after a header.
			List<Object[]> rows = FileUtils.loadVariableColumnDetectFormatFile(new File(executionContext.evalParameters(customMetadataMappingFile, this)));
			// subList(1, ...) skips the header row. Rows with fewer than two cells or a null cell
			// are skipped, and a Nuix name listed twice keeps its last mapping.
			for (Object[] row : rows.subList(1, rows.size())) {
				if (row.length > 1 && row[0] != null && row[1] != null) {
					fieldMapping.put((String) row[0], (String) row[1]);
				}
			}
		}
		// The effectively final copy lets the worker lambda capture the profile.
		MetadataProfile finalMetadataProfile = metadataProfile;
		executionContext.closeAllTabs();
		countItemsProcessed.set(0);

		startTriggerThread = new Thread(() -> {
			try {
				BrainspaceRestClient brainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);
				stageName = iu.getString("BrainspaceRetrieveMetadataOperation.Stage.SearchingForItems");
				addExecutionLog(iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Log.Scope", scope));
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
				countItemsToProcess = items.size();
				addExecutionLog(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.ScopeCount", countItemsToProcess));

				Map<String, String> docIds = null;
				if (effectiveProductionSetName != null) {
					docIds = new HashMap<>();
					for (ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
						// Production sets are matched by exact name. If several share the name
						// their items are merged, later sets overwriting earlier ones; if none
						// matches, docIds stays empty.
						if (productionSet.getName().equals(effectiveProductionSetName)) {
							for (ProductionSetItem productionSetItem : productionSet.getProductionSetItems()) {
								docIds.put(productionSetItem.getItem().getGuid(), productionSetItem.getDocumentNumber().toString());
							}
						}
					}
				}

				stageName = iu.getString("BrainspaceLoadItems.Stage.LoadingItems");
				Set<Item> failedItems = new HashSet<>();
				Set<Item> loadedItems = new HashSet<>();
				List<Item> batchItems = new ArrayList<>();
				List<Map<String, Object>> batch = new ArrayList<>();
				List<Item> allItems = new ArrayList<>(items);
				for (int i = 0; i < allItems.size(); i++) {
					if (stopRequested) {
						// Stopping returns before the tagging step, so no tags change and a partly
						// filled batch is never sent.
						trackStopped();
						return;
					}
					Item item = allItems.get(i);
					try {
						batch.add(getDocument(item, docIds, finalMetadataProfile, fieldMapping));
						batchItems.add(item);
					} catch (Exception e) {
						LOGGER.warn("Cannot read item " + item.getGuid(), e);
						failedItems.add(item);
					}
					// A batch is flushed when it is full or at the last item. Example with 250
					// readable items: calls happen at i = 99, 199 and 249, the last with 50
					// documents. An unreadable last item still flushes whatever the batch holds.
					if (batch.size() == BATCH_SIZE || (i == allItems.size() - 1 && !batch.isEmpty())) {
						try {
							brainspaceRestClient.importDocuments(datasetId, batch);
							loadedItems.addAll(batchItems);
						} catch (Exception e) {
							LOGGER.warn("Cannot load batch to Brainspace", e);
							// A rejected batch fails all of its items, and the loop goes on with
							// the next batch.
							failedItems.addAll(batchItems);
						}
						batch.clear();
						batchItems.clear();
					}
					// Every item is counted, whether it was read, sent or failed.
					countItemsProcessed.incrementAndGet();
				}

				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				if (tagFailedItems && !failedItems.isEmpty()) {
					bulkAnnotater.addTag(failedItemTagName, failedItems);
				}
				if (untagSuccessfulItems && !loadedItems.isEmpty()) {
					// Both steps use failedItemTagName, so an item that failed on an earlier run
					// and loads now loses the tag.
					bulkAnnotater.removeTag(failedItemTagName, loadedItems);
				}
				addExecutionLog(iu.getNumeralString("BrainspaceLoadItems.Log.LoadedItems", loadedItems.size()));
				if (!failedItems.isEmpty()) {
					addWarning(iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Error.FailedItems", failedItems.size()));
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
		// Example: 40 of 100 items gives 0.4, and an empty scope gives 0.0. The value is held at
		// 0.9999 until the state is FINISHED.
		double percentageComplete = countItemsToProcess > 0 ? countItemsProcessed.get() / (double) countItemsToProcess : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// The stage name and the processed count follow the percentage once each exists, e.g.
		// "40.00% / " and then the stage.
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		if (stageName != null) {
			result += " / " + stageName;
		}
		if (countItemsProcessed.get() > 0) {
			result += " / " + iu.getNumeralString("BrainspaceLoadItems.Progress.ItemsProcessed", countItemsProcessed.get());
		}
		return result;
	}
}
