/*
 * Runs the tagging on a background thread. It resolves parameters, searches the case once, fills a
 * concurrent set of matches over up to three matching stages, widens that set according to the tag
 * scope, and applies the tag in bulk. Progress lives in the stage fields and an atomic processed
 * count, which the worker writes and the two progress methods read. A stop request is checked
 * before any work and inside each parallel loop. Failures outside the tagging step set the
 * exception field and the ERROR state instead of propagating.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class TagItemsOperationImplementation extends TagItemsOperation {
	
	/**
	 * Logs under the options class rather than this subclass, so both share one logger name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TagItemsOperation.class);
	
	// Progress tracking state
	private transient long countItemsToProcess;
	/**
	 * Atomic because the parallel partition tasks increment it concurrently; each later stage
	 * resets it to 0.
	 */
	private transient AtomicLong countItemsProcessed;
	/**
	 * One base stage plus one per enabled matching mode, e.g. items in scope plus duplicates gives
	 * 3; stageId counts stages completed toward it.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	
	@Override
	public void startTriggered() throws Exception {
		// Resolved once and written back into the option fields, so later logging, searching and
		// tagging all use the resolved text.
		scope = executionContext.evalParameters(scope, this);
		tagName = executionContext.evalParameters(tagName, this);
		executionContext.closeAllTabs();
		
		countItemsProcessed = new AtomicLong(0);
		
		// The operation runs asynchronously; errors are reported through the exception field
		startTriggerThread = new Thread(() -> {
			try {
				// A stop already requested when the thread begins ends it as stopped, without
				// searching.
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				if (matchItemsInScope)
					addExecutionLog(iu.getString("TagItemsOperation.Log.MatchModeItemsInScope"));
				if (matchDuplicatesOfItemsInScope)
					addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.MatchModeDuplicatedItemsInScope", duplicatesOfItemsInScopeBy.toString().toLowerCase()));
				if (matchNearDuplicatesOfItemsInScope)
					addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.MatchModeNearDuplicatedItemsInScope", nearDuplicatesResemblanceThreshold));
				addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.ScopeQuery", scope));
				
				stageName = iu.getString("TagItemsOperation.Stage.MatchingItems");
				stageId = 0;
				stageCount = 1;
				if (matchItemsInScope)
					stageCount++;
				if (matchDuplicatesOfItemsInScope)
					stageCount++;
				if (matchNearDuplicatesOfItemsInScope)
					stageCount++;
				
				
				// Every matching stage iterates this same scope set.
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				// Backed by concurrent maps because partition tasks add to them in parallel; set
				// semantics drop an item matched by more than one mode.
				Set<Item> matchedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
				Set<Item> itemsToTag = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
				
				addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.ScopeCount", scopeItems.size()));
				// Only the duplicate and near-duplicate stages advance the processed count, so the
				// items-in-scope stage completes at once.
				countItemsToProcess = scopeItems.size();
				
				if (matchItemsInScope) {
					matchedItems.addAll(scopeItems);
					stageId++;
				}
				
				if (matchDuplicatesOfItemsInScope) {
					// Splits the scope set into chunks of 1000 items; each chunk is one parallel
					// task that walks its own iterator.
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(scopeItems, 1000);
					Parallel.forEachPartitioned(partitioner, (partition) -> {
						Iterator<Item> iterator = partition;
						while (iterator.hasNext()) {
							if (stopRequested) {
								// Returning ends only this chunk's task; the check after
								// forEachPartitioned turns the stop into a stopped result.
								return;
							}
							
							Item item = iterator.next();

							switch (duplicatesOfItemsInScopeBy) {
							// Every duplicate of each scope item is matched; a null list is
							// skipped.
							case INDIVIDUAL:
								List<Item> duplicates = item.getDuplicates();
								if (duplicates != null) {
									matchedItems.addAll(duplicates);
								}
								break;

							case FAMILY:
								// A top-level scope item matches only those duplicates that are
								// themselves top-level.
								if (item.isTopLevel()) {
									duplicates = item.getDuplicates();
									for (Item duplicate : duplicates) {
										if (duplicate.isTopLevel()) {
											matchedItems.add(duplicate);
										}
									}
								} else {
									// Match duplicates whose top-level item has the same MD5 as this item's top-level item
									Item topLevel = item.getTopLevelItem();
									
									if(topLevel != null){
										String topLevelMd5 = topLevel.getDigests().getMd5();
										if (topLevelMd5 != null) {
											for (Item duplicate : item.getDuplicates()) {
												Item duplicateTopLevel = duplicate.getTopLevelItem();
												// A duplicate under the same top-level item is
												// skipped; one under a different top-level item
												// whose MD5 equals this item's top-level MD5 is
												// matched, e.g. one attachment inside two identical
												// emails. Missing MD5s never match.
												if(duplicateTopLevel != null)
													if(duplicateTopLevel.equals(topLevel) == false){
														String duplicateMd5 = duplicateTopLevel.getDigests().getMd5();
														if (duplicateMd5 != null && duplicateMd5.equals(topLevelMd5)) {
															matchedItems.add(duplicate);
														}
													}
											}
										}
									}
								}
								break;

							default:
								break;
							}
							// Counts one per scope item, however many duplicates it added.
							countItemsProcessed.incrementAndGet();
						}
					});
					if (stopRequested) {
						trackStopped();
						return;
					}
					
					stageId++;
				}

				if (matchNearDuplicatesOfItemsInScope) {
					// Reset because this stage counts against the same scope total as the
					// duplicate stage.
					countItemsProcessed.set(0);
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(scopeItems, 1000);
					Parallel.forEachPartitioned(partitioner, (partition) -> {
						Iterator<Item> iterator = partition;
						while (iterator.hasNext()) {
							if (stopRequested) {
								return;
							}

							Item item = iterator.next();
							Collection<Item> nearDuplicates = item.getNearDuplicates((float) this.nearDuplicatesResemblanceThreshold);
							matchedItems.addAll(nearDuplicates);
							countItemsProcessed.incrementAndGet();
						}
					});
					if (stopRequested) {
						trackStopped();
						return;
					}
					
					stageId++;
				}

				addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.MatchCount", matchedItems.size()));
				stageName = iu.getString("TagItemsOperation.Stage.EvaluatingItemsInScope");
				// Both set to 0, so the stage fraction stays 0 and the printable text leaves out
				// the item count during expansion and tagging.
				countItemsProcessed.set(0);
				countItemsToProcess = 0;
				
				addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.TagScope", tagScope));
				
				// MATCHES tags the matched set as is; the other scopes widen it through the item
				// utility.
				switch (tagScope) {
					case MATCHES:
						itemsToTag = matchedItems;
						break;
					case ALL_FAMILIES:
						itemsToTag = executionContext.nuixUtilities.getItemUtility().findFamilies(matchedItems);
						break;
					case ALL_DESCENDANTS:
						itemsToTag = executionContext.nuixUtilities.getItemUtility().findDescendants(matchedItems);
						break;
					case MATCHES_DESCENDANTS:
						itemsToTag = executionContext.nuixUtilities.getItemUtility().findItemsAndDescendants(matchedItems);
						break;
					case TOP_LEVEL:
						itemsToTag = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(matchedItems);
						break;
				}
				
				// After this stageId equals stageCount, so the percentage reaches 1 but stays
				// capped at 0.9999 until the state is FINISHED.
				stageId++;

				// Tag items
				countItemsProcessed.set(0);
				countItemsToProcess = 0;
				
				try {
					stageName = iu.getString("TagItemsOperation.Stage.TaggingItems");

					long countItemsTagged = itemsToTag.size();
					// With nothing to tag, the tag is created only when matchCreateEmptyTags is
					// set; the zero count is logged either way.
					if (matchCreateEmptyTags || countItemsTagged > 0) {
						LOGGER.info("Tagging " + countItemsTagged + " items with " + tagName);
						executionContext.nuixCase.createTag(tagName);
						executionContext.nuixUtilities.getBulkAnnotater().addTag(tagName, itemsToTag);
					}

					addExecutionLog(iu.getNumeralString("TagItemsOperation.Log.TagCount", countItemsTagged));
					addExecutionLog(iu.getFormattedString("TagItemsOperation.Log.TagName", tagName));
				
				} catch (Exception e) {
					addWarning(iu.getFormattedString("TagItemsOperation.Warning.ErrorApplyingTag", tagName, e.getLocalizedMessage()));
					LOGGER.error("Error applying tag " + tagName, e);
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
		double percentageComplete = 0;
		double stagePercent = 0;
		
		// E.g. stageId 1, 500 of 1000 processed and stageCount 3 gives (1 + 0.5) / 3 = 0.5.
		if (countItemsToProcess > 0)
			stagePercent = (countItemsProcessed.get() / (double) countItemsToProcess);
		
		if (stageCount > 0)
			percentageComplete = (stageId + stagePercent) / stageCount;
		
		// Clamped so a running operation never shows 100% and a started one never shows 0%.
		if (executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999);
		if (executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001);

		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = getNormalizedPercentageComplete();
		// The percentage is left out when NaN, leaving the stage name alone.
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100);
		
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0)
				result += " / ";
			
			result += stageName;
			// E.g. "45.00% / <stage> / <processed count>"; the count appears only while a stage
			// has items to process.
			if (countItemsToProcess > 0) {
				result += " / ";
				result += iu.getNumeralString("TagItemsOperation.Progress.ItemsProcessed", countItemsProcessed.get());
			}
		}
		
		return result;
	}
}
