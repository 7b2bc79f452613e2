/*
 * Applies per-file dataset metadata to case items on a background thread that startTriggered
 * launches. The thread searches the scope, collects the children of the root items, and goes
 * through each dataset twice: first its file hashes, then its metadata rows. Each dataset-relative
 * path is resolved to an item through a cached recursive lookup, and the values are written
 * through a bulk annotater as custom metadata, tags or both. setDatasetsMetadata must run before
 * startTriggered because the thread reads datasetsMetadata. The shared atomic counters drive both
 * progress reporting and the warnings issued at the end of the run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.workflow.DatasetUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import joptsimple.internal.Strings;

import nuix.BulkAnnotater;
import nuix.Item;

public class AssignDataSetMetadataOperationImplementation extends AssignDataSetMetadataOperation implements DatasetOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AssignDataSetMetadataOperation.class);

	/**
	 * Size of the scope search result, used as the divisor for stage progress.
	 */
	private transient long stageItems;
	/**
	 * Counters are recreated in startTriggered and updated per annotated batch; nested paths in
	 * SELF_AND_DESCENDANTS mode can count the same item more than once.
	 */
	private transient AtomicLong processedItems;
	private transient AtomicLong failedTagItems;
	private transient AtomicLong failedMetadataItems;
	private transient int stageId;
	private transient int stageCount;
	private transient Map<String, DatasetMetadata> datasetsMetadata;
	/**
	 * Cache from relative path to resolved item; only successful lookups are stored, and it is
	 * cleared when the run ends.
	 */
	private transient Map<String, Item> pathToItem;
	private transient BulkAnnotater bulkAnnotater;
	/**
	 * Tag prefix normalised in startTriggered to be either empty or to end with "|", read by the
	 * worker thread.
	 */
	private transient String finalEffectiveTagPrefix;

	// Resolves an item from its dataset-relative path, caching each resolved path
	private Item getItemWithRelativePath(String relativePath, Collection<Item> rootItemsChildren) {
		Item item;
		item = pathToItem.get(relativePath);
		if (item != null) {
			return item;
		}
		
		// Get parent item
		String[] pathSplits = DatasetUtils.getRelativePathSplit(relativePath);
		// A multi-segment path resolves its parent recursively and then matches the last segment
		// by exact name, so "a\b\c" looks up "a\b", which looks up "a" among the root children.
		if (pathSplits.length > 1) {
			String[] parentPathSplits = Arrays.copyOfRange(pathSplits, 0, pathSplits.length - 1);
			String parentPath = String.join("\\", parentPathSplits);

			Item parentItem = getItemWithRelativePath(parentPath, rootItemsChildren);
			if (parentItem != null) {
				for (Item child : parentItem.getChildren()) {
					if (child.getName().equals(pathSplits[pathSplits.length - 1])) {
						pathToItem.put(relativePath, child);
						return child;
					}
				}
			}
		} else {
			// Root item
			for (Item rootItemChild : rootItemsChildren) {
				if (rootItemChild.getName().equals(relativePath)) {
					pathToItem.put(relativePath, rootItemChild);
					return rootItemChild;
				}
			}
		}		
		// Misses are not cached, so an unresolvable path is searched again on every call.
		return null;
	}
	
	private void assignHashes(Item item, Map<String, Map<String, String>> fileHashes) {
		if (fileHashes != null) {
			try {					
				// Combining scope with the item's guid means hashes are written only when the item
				// falls inside the scope.
				String query = NuixUtils.addAndQuery(scope, "guid:" + item.getGuid());
				Set<Item> items = executionContext.nuixCase.searchUnsorted(query);
				for (Item evidenceItem : items) {
					String datasetRelativePath = DatasetUtils.getRelativePathForDatasetItem(evidenceItem);
					Map<String, String> evidenceItemHashes = fileHashes.get(datasetRelativePath);
					if (evidenceItemHashes != null) {
						for (String algorithm : evidenceItemHashes.keySet()) {
							String hashValue = evidenceItemHashes.get(algorithm).toLowerCase();
							// Each algorithm is stored as its own field named "Upload " plus the
							// algorithm, with the value lowercased.
							evidenceItem.getCustomMetadata().put("Upload " + algorithm, hashValue);	
						}
					}
				}
			} 
			catch (IOException e) {
				LOGGER.error("Cannot search for items", e);
				addWarning(e.getMessage());
			}
		}
	}
		
	private void assignMetadata(Item item, List<String> metadataHeaders, List<String> metadataValues) {
		// Single-item overload that re-runs the search so that only in-scope copies of the item
		// are annotated.
		String query = NuixUtils.addAndQuery(scope, "guid:" + item.getGuid());
		try {
			Set<Item> items = executionContext.nuixCase.searchUnsorted(query);
			assignMetadata(items, metadataHeaders, metadataValues);						
		} 
		catch (IOException e) {
			LOGGER.error("Cannot search for items", e);
			addWarning(e.getMessage());
		}
	}

	private void assignMetadata(Collection<Item> items, List<String> metadataHeaders, List<String> metadataValues) {
		if (items != null && items.size() != 0) {												
			// Headers and values are paired by index, and the loop stops at the shorter list, so 3
			// headers and 2 values annotate only the first two.
			for (int i = 0; i < metadataHeaders.size() && metadataValues.size() > i; i++) {
				String metadata = metadataHeaders.get(i);
				// Custodian metadata is skipped here
				if (!metadata.equalsIgnoreCase("custodian")) {
					String metadataValue = metadataValues.get(i);
						
					// A null value is skipped for custom metadata, but an empty string is still
					// written.
					if (assignAsCustomMetadata && metadataValue != null) {							
						try {	
							bulkAnnotater.putCustomMetadata(metadata, metadataValue, items, null);
						} catch (IOException | IllegalArgumentException e) {
							LOGGER.error("Cannot put custom metadata", e);
							failedMetadataItems.addAndGet(items.size());
							addWarning(e.getMessage());
						}											
					}
					if (assignAsTags) {
						try {
							// Only tag non-blank values
							if (metadataValue != null && metadataValue.trim().length() > 0) {
								// The tag takes the form prefix, header, "|", value; for example
								// "DS|" with "Dept" and "HR" gives "DS|Dept|HR".
								bulkAnnotater.addTag(finalEffectiveTagPrefix + metadata + "|" + metadataValue, items);		
							}
						} catch (IOException | IllegalArgumentException e) {
							LOGGER.error("Cannot put add tag", e);
							failedTagItems.addAndGet(items.size());
							addWarning(e.getMessage());
						}												
					}
				}
			}						
			// The whole batch counts as processed even if a single annotation failed; an empty
			// batch adds nothing.
			processedItems.addAndGet(items.size());									
		}
	}
	
	@Override
	public void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		tagPrefix = executionContext.evalParameters(tagPrefix, this);
		executionContext.closeAllTabs();
		String effectiveTagPrefix = tagPrefix;
		// The separator is appended only to a non-empty prefix, so "Meta" becomes "Meta|" and an
		// empty prefix leaves tags starting with the header name.
		if (effectiveTagPrefix.length() > 0 && !effectiveTagPrefix.endsWith("|")) {
			effectiveTagPrefix = effectiveTagPrefix + "|";
		}

		// Progress state is reset here so that a repeated start begins from zero.
		stageCount = 1;
		stageId = 0;
		stageItems = 0;
		processedItems = new AtomicLong(0);
		failedTagItems = new AtomicLong(0);
		failedMetadataItems = new AtomicLong(0);
		pathToItem = new HashMap<String, Item>();
		finalEffectiveTagPrefix = effectiveTagPrefix;

		// Errors, including a stop request, are caught by the handler below and stored in
		// exception and executionState rather than thrown to the caller.
		startTriggerThread = new Thread(() -> {
			try {
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				stageItems = scopeItems.size();
				addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.ScopeQuery", scope));
				addExecutionLog(iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.ScopeCount",
						scopeItems.size()));
				bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				// Top-level dataset paths are matched against the children of the root items, not
				// against the root items themselves.
				List<Item> rootItemsChildren = new ArrayList<Item>();
				for (Item rootItem: executionContext.nuixCase.getRootItems()) {
					rootItemsChildren.addAll(rootItem.getChildren());
				}
				for (DatasetMetadata datasetMetadata : datasetsMetadata.values()) {
					List<String> headers = datasetMetadata.getMetadataFieldNames();

					Map<String, Map<String, String>> fileHashes = datasetMetadata.getFilesHashes();
					// Assign hashes
					if (fileHashes != null) {
						Item item = null;
						for (String relativePath : fileHashes.keySet()) {
							// Stop is checked once per path, so an annotation already in progress
							// finishes first.
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}
							item = getItemWithRelativePath(relativePath, rootItemsChildren);
							if (item != null && scopeItems.contains(item)) {
								assignHashes(item, fileHashes);
							}
						}
					}

					// Assign metadata
					if (headers != null) {
						// The TreeSet gives the metadata paths a sorted, repeatable processing
						// order.
						Set<String> fileRelativePathToMetadata = new TreeSet<String>();
						fileRelativePathToMetadata.addAll(datasetMetadata.getFilesMetadata().keySet());
						for (String relativePath : fileRelativePathToMetadata) {
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}
							Item item = null;
							// Any mode other than SELF or SELF_AND_DESCENDANTS leaves item null
							// and is counted as a failure below.
							switch (datasetMetadata.getMetadataAssignMode()) {
								case SELF:{
									item = getItemWithRelativePath(relativePath, rootItemsChildren);
									if (item != null && scopeItems.contains(item)) {
										assignMetadata(item, headers, datasetMetadata.getFilesMetadata().get(relativePath));
									}
									break;
								} case SELF_AND_DESCENDANTS:{
									// This first looks for a root child whose dataset-relative
									// path matches ignoring case and whose dataset is this exact
									// DatasetMetadata instance, and only then falls back to the
									// name-based lookup.
									for (Item rootItemChild : rootItemsChildren) {
										if (relativePath.equalsIgnoreCase (DatasetUtils.getRelativePathForDatasetItem(rootItemChild)) &&
												DatasetUtils.getFileDataSet(datasetsMetadata, rootItemChild) == datasetMetadata) {
											item = rootItemChild;
											break;
										}
									}
									if (item == null) {
										item = getItemWithRelativePath(relativePath, rootItemsChildren);
									}
									if (item != null) {
										List<Item> itemAndDescendants = new ArrayList<Item>();
										itemAndDescendants.add(item);
										itemAndDescendants.addAll(item.getDescendants());
										// Only in-scope items are kept; if none remain, nothing is
										// annotated and no failure is recorded.
										itemAndDescendants.retainAll(scopeItems);
										assignMetadata(itemAndDescendants, headers, datasetMetadata.getFilesMetadata().get(relativePath));																			
									}
									break;
								}
								default:
									break;
							}
							// An unresolved path adds one failure for each enabled output, either
							// custom metadata or tags.
							if (item == null) {
								if (assignAsCustomMetadata) {
									failedMetadataItems.addAndGet(1);
								}
								if (assignAsTags) {
									failedTagItems.addAndGet(1);
								}
							}
						}
						if (assignAsCustomMetadata) {
							addExecutionLog(iu.getFormattedString("AssignDataSetMetadataOperation.Log.AssignCustomMetadata", 
									new String[] {Strings.join(headers, ", "), datasetMetadata.getName()}));
						}
						if (assignAsTags) {
							addExecutionLog(iu.getFormattedString("AssignDataSetMetadataOperation.Log.AssignTags", 
									new String[] {Strings.join(headers, ", "), finalEffectiveTagPrefix, datasetMetadata.getName()}));								
						}							
					}
				}
				if (rootItemsChildren != null) {
					rootItemsChildren.clear();
				}
				// Clearing the cache after all datasets drops the item references it held.
				pathToItem.clear();
				if (failedTagItems.get() > 0) {
					addWarning(iu.getNumeralString("AssignDataSetMetadataOperation.Warning.failedTagItems", failedTagItems.get()));
				}								
				if (failedMetadataItems.get() > 0) {
					addWarning(iu.getNumeralString("AssignDataSetMetadataOperation.Warning.failedMetadataItems", failedMetadataItems.get()));
				}
				// stageId becomes equal to stageCount, so the progress formula reaches at least 1
				// before trackFinished runs.
				stageId++;
				trackFinished();
			}
			catch (Throwable e) {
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
		// This only sets a flag that the worker polls between paths.
		stopRequested = true;
	}

	@Override
	protected double getPercentageComplete() {
		double stageProgress = 0.0d;
		if (processedItems != null) {
			// For example, 50 processed of 200 at stageId 0 gives 0.25; with no scope items and
			// none processed, 0/0 yields NaN.
			stageProgress = (double) processedItems.get() / (double) stageItems;
		}

		double percentageComplete = (stageProgress + (double) stageId) / (double) stageCount;
		// Keep the value strictly between 0 and 1 unless finished or not started
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999d);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001d);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			// A value of 0.25 prints as "25.00%", and the processed count is appended after " / ".
			result = String.format("%.2f%%", percentageComplete * 100.0d);
		}
		if (processedItems != null && processedItems.get() > 0) {
			if (result.length() > 0) {
				result = result + " / ";
			}
			result = result
					+ iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed", processedItems.get());
		}
		return result;
	}
	
	@Override
	public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata) {
		// Only the reference is stored; the worker thread reads this map when the run starts.
		this.datasetsMetadata = datasetsMetadata;
	}
}
