/*
 * Runs the word-count search on a background thread. It expands the settings' parameters, searches
 * the scope with excluded items filtered out, and splits every item's text in parallel chunks. It
 * collects responsive and failed items in concurrent sets and then tags both sets. Progress
 * reporting on other threads reads the counters, stage id and stage name that the worker updates.
 * Failures are recorded as the exception and the ERROR state instead of being thrown to the
 * caller.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Finds items whose text contains a number of words within the configured range and tags them.
 */
@SuppressWarnings("unused")
public class FindItemsWithWordsOperationImplementation extends FindItemsWithWordsOperation {
    /** Logger named after the operation class. */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FindItemsWithWordsOperation.class);

    //region Execution Variables

    private transient long itemsInScope;
    /**
     * Atomic because the parallel workers increment it while the progress methods read it from
     * another thread.
     */
    private transient AtomicInteger itemsProcessed = new AtomicInteger();
    private transient AtomicInteger itemsWithErrors = new AtomicInteger();
    /**
     * Together these split progress into equal stages: stage 0 is word extraction and stage 1 is
     * tagging.
     */
    private transient int stageId;
    private transient int stageCount;
    private transient String stageName;
    private transient String itemType;

    //endregion

    @Override
    public void startTriggered() throws Exception {
        // Parameters are resolved before the thread starts, so the worker, the logs and the tags
        // all use the expanded strings.
        this.scope = executionContext.evalParameters(this.scope, this);
        this.itemsProcessed = new AtomicInteger(0);
        this.splitRegex = executionContext.evalParameters(this.splitRegex, this);
        this.responsiveTagName = executionContext.evalParameters(this.responsiveTagName, this);
        this.failedItemTagName = executionContext.evalParameters(this.failedItemTagName, this);

        // Compiled once, outside the thread, so an invalid regex throws from startTriggered
        // itself; all workers share the one Pattern.
        Pattern splitPattern = Pattern.compile(this.splitRegex);

        this.stageCount = 2;
        this.stageId = 0;

        this.startTriggerThread = new Thread(() -> {
            try {
                Set<Item> items = null;

                try {
                    this.executionContext.closeAllTabs();
                    this.itemType = iu.getString("FindItemsWithWordsOperation.ItemType.Item");
                    this.stageName = iu.getString("FindItemsWithWordsOperation.Stage.SearchingForItems");

                    // The same combined query is logged here and then passed to the search below.
                    LOGGER.info("Searching for " + NuixUtils.addAndQuery(this.scope, "has-exclusion:0"));
                    this.addExecutionLog(iu.getFormattedString("FindItemsWithWordsOperation.Log.ScopeQuery", this.scope));

                    items = this.executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(this.scope, "has-exclusion:0"));

                    // This is the denominator for stage progress; with zero items,
                    // getPercentageComplete divides 0 by 0 and yields NaN.
                    this.itemsInScope = items.size();

                    this.addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.ScopeCount", this.itemsInScope));
                    this.addExecutionLog(iu.getFormattedString("FindItemsWithWordsOperation.Log.SplitRegex", this.splitRegex));

                    this.addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MinWordLength", this.minWordLength));
                    this.addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MaxWordLength", this.maxWordLength));
                    this.addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MinWordCount", this.minWordCount));
                    this.addExecutionLog(iu.getNumeralString("FindItemsWithWordsOperation.Log.MaxWordCount", this.maxWordCount));
                }
                catch (IOException e) {
                    LOGGER.error("Error searching scope items: " + this.scope, e);
                    this.exception = e;
                    this.executionState = ExecutionState.ERROR;
                    return;
                }


                this.stageName = iu.getString("FindItemsWithWordsOperation.Stage.ExtractingWordsFromText");
                // The sets are backed by ConcurrentHashMap because many partitions add to them at
                // once.
                Set<Item> responsiveItems = Collections.newSetFromMap(new ConcurrentHashMap<>());
                Set<Item> failedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());
                // Items are handed to workers in chunks of 1000, so 2500 items become chunks of
                // 1000, 1000 and 500.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);

                Parallel.forEachPartitioned(partitioner, (Iterator<Item> item) -> {
                    while (item.hasNext()) {
                        Item i = item.next();
                        try {
                            // Any exception while reading or splitting the text puts the item in
                            // failedItems, and the run carries on with the next item.
                            String[] words = splitPattern.split(i.getTextObject());

                            int wordCount = 0;
                            Set<String> wordSet = new HashSet<>();
                            for (String word : words) {
                                // Both length bounds are inclusive, so with the defaults "to" (2
                                // chars) is dropped and "the" (3 chars) counts.
                                if (word.length() >= minWordLength && word.length() <= maxWordLength) {
                                    // Unique mode deduplicates exact strings, so "The" and "the"
                                    // still count as two words. For "cat cat dog", unique mode
                                    // gives 2 and total mode gives 3.
                                    if (countUniqueWordsOnly) {
                                        wordSet.add(word);
                                    }
                                    else wordCount++;
                                }
                            }

                            if (countUniqueWordsOnly) wordCount = wordSet.size();

                            // The count range is also inclusive, so with minWordCount 5 an item
                            // needs at least five qualifying words.
                            if (wordCount >= minWordCount && wordCount <= maxWordCount) responsiveItems.add(i);
                        }
                        catch (Exception e) {
                            failedItems.add(i);
                        }

                        // The counter also advances for failed items, so it still reaches
                        // itemsInScope at the end of the pass.
                        itemsProcessed.incrementAndGet();
                    }
                });

                // The parallel loop never checks stopRequested, so a stop only takes effect after
                // every item has been processed.
                if (this.stopRequested) { this.trackStopped(); return; }

                if (failedItems.size() > 0) this.addWarning(iu.getNumeralString("FindItemsWithWordsOperation.Warning.FailedExtractingWordsFrom", failedItems.size()));


                // Moving to stage 1 makes reported progress start from 50%.
                this.stageId++;
                // Failed items are tagged only when tagging is enabled and at least one item
                // failed.
                if (this.tagFailedItems && failedItems.size() > 0) {
                    this.stageName = iu.getString("FindItemsWithWordsOperation.Stage.TaggingFailedItems");
                    LOGGER.info("Tagging " + failedItems.size() + " items with tag " + this.failedItemTagName);
                    BulkAnnotater bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();
                    bulkAnnotater.addTag(this.failedItemTagName, failedItems);
                    this.addExecutionLog(iu.getNumeralFormattedString("FindItemsWithWordsOperation.Log.TaggedFailed", failedItems.size(), this.failedItemTagName));
                }


                this.stageName = iu.getString("FindItemsWithWordsOperation.Stage.TaggingResponsiveItems");
                // The counter is reset so the tagging stage starts at zero progress and the
                // items-processed text, shown only when above zero, disappears.
                this.itemsProcessed.set(0);

                // This runs even when responsiveItems is empty.
                this.executionContext.nuixUtilities.getBulkAnnotater().addTag(this.responsiveTagName, responsiveItems);
                this.addExecutionLog(iu.getNumeralFormattedString("FindItemsWithWordsOperation.Log.TaggedResponsive", responsiveItems.size(), this.responsiveTagName));
            }
            catch (Throwable e) {
                FindItemsWithWordsOperationImplementation.LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
                return;
            }

            // Only reached when none of the early returns above was taken.
            this.trackFinished();
        });
        this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
        this.startTriggerThread.start();
    }

    /**
     * Averages stage position and stage progress. For example, 500 of 1000 items processed in
     * stage 0 gives (0.5+0)/2 = 0.25. After stage 1 begins with the counter reset, it gives
     * (0+1)/2 = 0.5. The value is clamped to at most 0.9999 until finished and to at least 0.0001
     * once started.
     */
    @Override
    protected double getPercentageComplete() {
        double stageProgress = 0.0;
        if (this.itemsProcessed != null) stageProgress = (double)this.itemsProcessed.get() / this.itemsInScope;

        double percentageComplete = (stageProgress + this.stageId) / this.stageCount;

        if (this.executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999);
        if (this.executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001);

        return percentageComplete;
    }

    /**
     * Joins the percentage, stage name and processed count with " / ", leaving out empty parts;
     * the percentage is omitted when the normalized value is NaN.
     */
    @Override public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) result = String.format("%.2f%%", percentageComplete * 100);

        if (this.stageName != null && this.stageName.length() > 0) {
            if (result.length() > 0) result += " / ";
            result += this.stageName;
        }

        if (this.itemsProcessed != null && this.itemsProcessed.get() > 0) {
            if (result.length() > 0) result += " / ";
            result += iu.getNumeralString("FindItemsWithWordsOperation.Progress.ItemsProcessed", this.itemsProcessed.get());
        }

        return result;
    }
}
