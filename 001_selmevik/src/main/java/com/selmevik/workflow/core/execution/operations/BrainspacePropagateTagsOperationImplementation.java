/*
 * Scans the case items matched by a search scope for tags beneath a configured root tag, and
 * copies each item's single chosen sub-tag to Brainspace as a value of a single-choice tag, keyed
 * by the item GUID. The work runs on a background thread in two stages. First, every scoped item
 * is classified and counted, which builds a GUID-to-choice map and per-choice totals. Then the
 * Brainspace tag definition is fetched, created or extended so that choices have ids, and items
 * are tagged in parallel chunks. The stage fields are shared with the progress methods, which read
 * them from other threads. Stop requests are honoured between items and after each stage, and any
 * throwable puts the operation into the error state instead of finishing it.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceRestClient;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceTagChoice;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceTagDefinition;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class BrainspacePropagateTagsOperationImplementation
		extends BrainspacePropagateTagsOperation {
	/**
	 * Logs under the base operation class name rather than this subclass.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils
			.getLogger(BrainspacePropagateTagsOperation.class);

	/**
	 * Progress state is written by the worker thread and read by the progress methods. stageId
	 * counts from 0 up to stageCount, and countItemsProcessed is replaced with a fresh counter
	 * when a stage begins.
	 */
	private transient String stageName;
	private transient long countItemsToProcess;
	private transient AtomicLong countItemsProcessed;
	private transient int stageCount;
	private transient int stageId;
	private transient Set<String> classifierFieldNames;
	private transient Set<String> numericFieldNames;
	private transient String brainspaceRootTag;

	@Override
	public void startTriggered() throws Exception {
		// All work runs off the calling thread, so startTriggered returns at once; outcomes
		// surface only through the inherited execution state, warnings and logs.
		startTriggerThread = new Thread(() -> {
			try {
				// These counters are atomic because the tagging stage updates them from parallel
				// workers.
				AtomicLong nuixItemsWithNestedTags = new AtomicLong(0);
				AtomicLong nuixItemsWithMultipleChoices = new AtomicLong(0);
				AtomicLong nuixItemsWithRootTag = new AtomicLong(0);
				AtomicLong nuixItemsWithoutTagChoices = new AtomicLong(0);
				AtomicLong failedNuixItems = new AtomicLong(0);
				AtomicLong matchedItemsCount = new AtomicLong(0);
				Set<Item> itemsToUpdate;

				classifierFieldNames = new HashSet<>();
				numericFieldNames = new HashSet<>();

				scope = executionContext.evalParameters(scope, this);
				// The trailing pipe makes prefix matching accept only whole segments: with root
				// "Review|Hot", the tag "Review|Hotel" does not start with "Review|Hot|".
				nuixRootTag = executionContext.evalParameters(nuixRootTag, this).trim();
				if (!nuixRootTag.endsWith("|")) {
					nuixRootTag += "|";
				}

				// The root tag without its trailing pipe is used to recognise items tagged with
				// the root itself but no choice.
				String nuixRootTagExplicit = nuixRootTag.substring(0, nuixRootTag.length() - 1);

				// The last non-empty segment of the Nuix root tag names the Brainspace tag
				String[] splits = nuixRootTag.split("\\|");
				for (String split : splits) {
					if (split.trim().length() > 0) {
						brainspaceRootTag = split;
					}
				}

				// An empty root, or one made only of pipes and blanks such as "|", leaves no
				// segment and stops the run before Brainspace is contacted.
				if ((brainspaceRootTag == null) || (brainspaceRootTag.length() == 0)) {
					throw new IllegalArgumentException("Invalid Nuix root tag");
				}

				String apiUrl =
					executionContext.evalParameters("{wfn_brainspace_api_url}", this);
				String apiKey =
					executionContext.evalProtectedParameter(
						"{wfn_brainspace_api_key_protected}");
				String certificateFingerprint =
					executionContext.evalParameters(
						"{wfn_brainspace_api_certificate_fingerprint}", this);
				Integer datasetId =
					executionContext.evalIntParameter("{brainspace_dataset_id}", this);

				// One client instance is shared by every tagging worker below.
				BrainspaceRestClient brainspaceRestClient =
					new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);

				// Stage 0 reads the item tags and stage 1 sends tags to Brainspace; together they
				// drive the progress fraction.
				stageCount = 2;
				stageId = 0;
				countItemsProcessed = new AtomicLong(0);

				stageName =
					iu.getString("BrainspaceRetrieveMetadataOperation.Stage.SearchingForItems");
				addExecutionLog(
					iu.getFormattedString("BrainspaceRetrieveMetadataOperation.Log.Scope",
						scope));
				LOGGER.info("Searching for items to update: " + scope);
				itemsToUpdate = executionContext.nuixCase.searchUnsorted(scope);
				countItemsToProcess = itemsToUpdate.size();
				LOGGER.info("Got " + countItemsToProcess + " items");
				addExecutionLog(
					iu.getNumeralString("BrainspaceRetrieveMetadataOperation.Log.ScopeCount",
						countItemsToProcess));

				Map<String, String> guidToTag = new HashMap<>();
				Map<String, AtomicLong> choiceCounts = new TreeMap<>();
				Map<String, Item> nuixItems = new HashMap<>();
				// Example with root "Review|Responsive|": the tag "Review|Responsive|Yes|Hot"
				// gives choice "Yes" and flags nesting; tags ending "|Yes" and "|No" together flag
				// multiple choices and keep whichever is seen last; "Review|Responsive" alone only
				// marks the root.
				for (Item item : itemsToUpdate) {
					String itemTagValue = null;
					boolean itemHasNestedTags = false;
					boolean itemHasMultipleChoices = false;
					boolean itemHasRootTag = false;
					boolean itemHasTagChoices = false;

					for (String itemTag : item.getTags()) {
						if (itemTag.startsWith(nuixRootTag)) {
							itemHasRootTag = true;
							String effectiveTag = itemTag.substring(nuixRootTag.length());
							if (effectiveTag.length() > 0) {
								itemHasTagChoices = true;
								splits = effectiveTag.split("\\|");
								if (splits.length > 1) {
									itemHasNestedTags = true;
								}

								if (itemTagValue != null) {
									itemHasMultipleChoices = true;
								}

								itemTagValue = splits[0];
							}
						} else if (itemTag.equals(nuixRootTagExplicit)) {
							itemHasRootTag = true;
						}
					}

					// Items with more than one choice are left out of propagation, yet they still
					// add to the per-choice totals below.
					if (!itemHasMultipleChoices && (itemTagValue != null)) {
						guidToTag.put(item.getGuid(), itemTagValue);
						nuixItems.put(item.getGuid(), item);
					}

					if (itemTagValue != null) {
						AtomicLong count = new AtomicLong(0);
						AtomicLong existingCount = choiceCounts.putIfAbsent(itemTagValue, count);
						if (existingCount != null) {
							count = existingCount;
						}

						count.incrementAndGet();
					}

					if (itemHasNestedTags) {
						nuixItemsWithNestedTags.incrementAndGet();
					}

					if (itemHasMultipleChoices) {
						nuixItemsWithMultipleChoices.incrementAndGet();
					}

					if (itemHasRootTag) {
						nuixItemsWithRootTag.incrementAndGet();
					}

					// This counts every scoped item without a choice, including items that lack
					// the root tag entirely.
					if (!itemHasTagChoices) {
						nuixItemsWithoutTagChoices.incrementAndGet();
					}

					countItemsProcessed.incrementAndGet();
				}

				addExecutionLog(iu.getNumeralString(
					"BrainspacePropagateTagsOperation.Log.MatchedItems", nuixItemsWithRootTag.get())
				);

				if (nuixItemsWithoutTagChoices.get() > 0) {
					addWarning(iu.getNumeralString(
						"BrainspacePropagateTagsOperation.Warning.ItemsWithNoChoice",
						nuixItemsWithoutTagChoices.get()));
				}

				if (nuixItemsWithMultipleChoices.get() > 0) {
					addWarning(iu.getNumeralString(
						"BrainspacePropagateTagsOperation.Warning.ItemsWithMultipleChoices",
						nuixItemsWithMultipleChoices.get()));
				}

				if (nuixItemsWithNestedTags.get() > 0) {
					addWarning(iu.getNumeralString(
						"BrainspacePropagateTagsOperation.Warning.ItemsWithNestedChoices",
						nuixItemsWithNestedTags.get()));
				}

				for (String tagChoice : choiceCounts.keySet()) {
					addExecutionLog(iu.getNumeralFormattedString(
						"BrainspacePropagateTagsOperation.Log.MatchedItemsTag",
						choiceCounts.get(tagChoice).get(), tagChoice));
				}

				// Changing stage resets the counter so progress restarts within stage 1, and the
				// total becomes the number of items that will actually be sent.
				stageName =
					iu.getString("BrainspacePropagateTagsOperation.Stage.PropagatingTags");
				stageId++;
				countItemsProcessed = new AtomicLong(0);
				countItemsToProcess = guidToTag.size();

				// When no item is eligible, Brainspace is not contacted at all.
				if (guidToTag.size() > 0) {
					Map<String, Long> tagChoiceIds = new TreeMap<>();

					List<BrainspaceTagDefinition> tagChoices =
						brainspaceRestClient.getAllChoiceTags(datasetId);
					BrainspaceTagDefinition tagDefinition = null;
					// A Brainspace tag whose name equals the last root segment is reused, and its
					// choice values map to ids by exact string match.
					for (BrainspaceTagDefinition candidateTagDefinition : tagChoices) {
						if (brainspaceRootTag.equals(candidateTagDefinition.getName())) {
							tagDefinition = candidateTagDefinition;
							for (BrainspaceTagChoice tagChoice : candidateTagDefinition.getChoices()) {
								tagChoiceIds.put(tagChoice.getValue(), tagChoice.getId());
							}
						}
					}

					// If no such tag exists, one is created with the choice values found in the
					// case, and the returned ids fill the lookup.
					if (tagDefinition == null) {
						addExecutionLog(iu.getFormattedString(
							"BrainspacePropagateTagsOperation.Log.CreatingBrainspaceTag",
							brainspaceRootTag));
						tagDefinition =
							brainspaceRestClient.createSingleChoiceTag(datasetId, brainspaceRootTag,
								choiceCounts.keySet());
						for (BrainspaceTagChoice tagChoice : tagDefinition.getChoices()) {
							tagChoiceIds.put(tagChoice.getValue(), tagChoice.getId());
						}
					} else {
						Set<String> missingChoices = choiceCounts.keySet();
						missingChoices.removeAll(tagChoiceIds.keySet());
						if (missingChoices.size() > 0) {
							addExecutionLog(
								iu.getFormattedString(
									"BrainspacePropagateTagsOperation.Log.UpdatingBrainspaceTagChoices",
									brainspaceRootTag, String.join(", ", missingChoices)));
							tagDefinition = brainspaceRestClient
								.updateTag(datasetId, tagDefinition, missingChoices);
							for (BrainspaceTagChoice tagChoice : tagDefinition.getChoices()) {
								tagChoiceIds.put(tagChoice.getValue(), tagChoice.getId());
							}
						}
					}

					{
						Set<String> missingChoices = choiceCounts.keySet();
						missingChoices.removeAll(tagChoiceIds.keySet());
						// Any choice value still without an id stops the run before any item is
						// tagged.
						if (missingChoices.size() > 0) {
							throw new IllegalStateException(
								"Missing Brainspace tag " + brainspaceRootTag + " choices " +
									String.join(", ", missingChoices));
						}
					}

					// Entries are split into chunks of ten that run in parallel; tagChoiceIds is
					// only read from here on.
					Partitioner<Map.Entry<String, String>> partitioner = new FixedSizeChunkPartitioner<>(
						guidToTag.entrySet(), 10);
					Parallel.forEachPartitioned(partitioner,
						(Iterator<Map.Entry<String, String>> partition) -> {
							// The check runs before and inside each chunk, so a stop request ends
							// a chunk between items.
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}

							while (partition.hasNext()) {
								if (stopRequested) {
									throw new WorkflowExecutionStopRequested();
								}

								Map.Entry<String, String> entry = partition.next();
								String nuixGuid = entry.getKey();
								String choiceName = entry.getValue();
								Long choiceId = tagChoiceIds.get(choiceName);
								// A missing id or an IOException counts the item as failed and is
								// logged rather than thrown, so the other items continue.
								if (choiceId == null) {
									failedNuixItems.incrementAndGet();
									LOGGER.error("Cannot find tag choice " + choiceName);
								} else {
									try {
										brainspaceRestClient.tagItem(datasetId, nuixGuid, choiceId);
										matchedItemsCount.incrementAndGet();
									} catch (IOException ex) {
										failedNuixItems.incrementAndGet();
										LOGGER.warn("Cannot tag item " + nuixGuid, ex);
									}
								}

								// The item is counted whether it succeeded or failed, so progress
								// reaches the stage total.
								countItemsProcessed.incrementAndGet();
							}
						});

					// This is checked again after all chunks return, so a stop is reported as such
					// and not as a completed run.
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}

					if (failedNuixItems.get() > 0) {
						addWarning(iu.getNumeralString(
							"BrainspaceRetrieveMetadataOperation.Error.FailedItems",
							failedNuixItems.get()));
					}

					// Eligible items minus tagged items; for example, 120 eligible and 115 tagged
					// gives a warning for 5.
					long nuixItemsWithoutMatchCount = nuixItems.size() - matchedItemsCount.get();
					if (nuixItemsWithoutMatchCount > 0) {
						addWarning(iu.getNumeralString(
							"BrainspaceRetrieveMetadataOperation.Error.NuixItemsNotMatched",
							nuixItemsWithoutMatchCount));
					}

					addExecutionLog(iu.getNumeralString(
						"BrainspacePropagateTagsOperation.Log.TaggedItems", matchedItemsCount.get()));
				}

				// This also covers runs where nothing was eligible to send.
				if (stopRequested) {
					throw new WorkflowExecutionStopRequested();
				}

				// Reached only when both stages end without a stop or an error.
				trackFinished();
			} catch (Throwable ex) {
				// Any throwable, including the stop signal, is recorded and sets the state to
				// ERROR.
				LOGGER.error("Operation unchecked exception", ex);
				exception = ex;
				executionState = ExecutionState.ERROR;
			}
		});

		// The thread is named after the operation so the worker thread can be told apart.
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0d;
		double stagePercent = 0.0d;

		// A zero total leaves the stage fraction at 0 and avoids dividing by zero.
		if (countItemsToProcess > 0) {
			stagePercent = (double) countItemsProcessed.get() / (double) countItemsToProcess;
		}

		if (stageCount > 0) {
			percentageComplete = (stageId + stagePercent) / (double) stageCount;
		}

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
			result = String.format("%.2f%%", percentageComplete * 100.0d);
		}

		if ((stageName != null) && (stageName.length() > 0)) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += stageName;

			// The null guard is needed because countItemsProcessed is only assigned once the
			// worker thread starts.
			if ((countItemsToProcess > 0) && (countItemsProcessed != null)) {
				result += " / ";
				result += iu.getNumeralString(
					"BrainspaceLoadItems.Progress.ItemsProcessed", countItemsProcessed.get());
			}
		}

		return result;
	}
}
