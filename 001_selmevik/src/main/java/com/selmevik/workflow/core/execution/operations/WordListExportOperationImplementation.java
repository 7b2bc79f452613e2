/*
 * Exports a sorted, duplicate-free list of words found in the text of case items in scope.
 * startTriggered resolves the parameters and compiles the split pattern, then hands the work to a
 * background thread. That thread searches the scope with excluded items left out, splits each
 * item's text in parallel chunks, and keeps the words that fall within the length bounds. It can
 * tag the items whose text failed, then sorts the words and writes them to the export file. The
 * progress fields are written by that thread and read by the two progress methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class WordListExportOperationImplementation extends WordListExportOperation {

    /**
     * The logger is keyed to the parent class, so log lines appear under that name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WordListExportOperation.class);

    // Progress tracking fields
    private transient long itemsInScope;
    /**
     * Counts items during extraction and words written during sorting and writing; it is reset
     * between the two. It is atomic because the parallel workers increment it.
     */
    private transient AtomicInteger itemsProcessed = new AtomicInteger();
    private transient AtomicInteger itemsWithErrors = new AtomicInteger();
    /**
     * Stage 0 is extraction and stage 1 is sorting and writing; with stageCount 2, each stage
     * fills half of the progress.
     */
    private transient int stageId;
    private transient int stageCount;
    private transient String stageName;
    /**
     * Chooses between the item and word progress messages; the thread sets it before anything is
     * counted.
     */
    private transient String itemType;

    @Override
    public void startTriggered() throws Exception {
        // Evaluate parameters
        this.scope = executionContext.evalParameters(scope, this);
        // Parameters are resolved on the calling thread before the worker starts, so the worker
        // sees final values.
        this.exportLocation = executionContext.evalParameters(exportLocation, this);
        this.failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
        this.itemsProcessed = new AtomicInteger(0);

        this.splitRegex = executionContext.evalParameters(splitRegex, this);
        // Compiled once and shared by all parallel workers; an invalid regex throws here, before
        // any thread starts.
        final Pattern pattern = Pattern.compile(splitRegex);

        this.stageCount = 2;
        this.stageId = 0;

        // All work runs on this thread so startTriggered returns at once; failures reach the
        // caller through exception and executionState rather than being thrown.
        this.startTriggerThread = new Thread(() -> {
            try {
                // Find items to process
                Set<Item> items = null;
                try {
                    executionContext.closeAllTabs();

                    this.itemType = iu.getString("WordListExportOperation.Property.ItemTypeItem");
                    this.stageName = iu.getString("WordListExportOperation.Stage.SearchingForItems");

                    LOGGER.info("Searching for " + NuixUtils.addAndQuery(scope, "has-exclusion:0"));
                    addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.ScopeQuery", scope));

                    // addAndQuery adds has-exclusion:0 to the scope query, so excluded items are
                    // never searched.
                    items = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "has-exclusion:0"));

                    // The number of items found becomes the denominator for stage 0 progress.
                    itemsInScope = items.size();
                    addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.ScopeCount", itemsInScope));
                    addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.SplitRegex", splitRegex));
                    addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.MinWordLength", minLength));
                    addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.MaxWordLength", maxLength));
                } catch (IOException exc) {
                    LOGGER.error("Error searching scope items: " + scope, exc);
                    exception = exc;
                    executionState = ExecutionState.ERROR;
                    // A failed search ends the thread without calling trackFinished.
                    return;
                }

                // Process items
                this.stageName = iu.getString("WordListExportOperation.Stage.ExtractingWordText");

                // Using a set so as not to hold duplicates in memory
                Set<String> wordsSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

                // Uses a concurrent set because workers on several threads add to it at the same
                // time.
                Set<Item> failedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
                // Items are handed out in chunks of 1000, so 2500 items become chunks of 1000,
                // 1000 and 500 that are processed in parallel.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1000);
                Parallel.forEachPartitioned(partitioner, itemsIterator -> {
                    while (itemsIterator.hasNext()) {
                        Item item = itemsIterator.next();
                        try {
                            String[] words = pattern.split(item.getTextObject());
                            for (String word : words) {
                                // Both bounds are inclusive: with min 3 and max 5, "cat" and
                                // "horse" are kept, while "at" and "horses" are dropped.
                                if (word.length() >= minLength && word.length() <= maxLength) {
                                    wordsSet.add(word);
                                }
                            }
                        } catch (Exception exc) {
                            // Any exception while reading or splitting an item's text marks that
                            // item as failed, and the other items still go ahead.
                            failedItems.add(item);
                        }

                        // Counted whether or not the item failed, so the counter ends at
                        // itemsInScope.
                        itemsProcessed.incrementAndGet();
                    }
                });

                // A stop request is checked only after all extraction ends; when one is found,
                // nothing is tagged or written.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                if (failedItems.size() > 0) {
                    addWarning(iu.getNumeralString("WordListExportOperation.Warning.FailedExtractingWords", failedItems.size()));
                }

                // Items are tagged only when tagging is enabled and at least one item failed.
                if (tagFailedItems && failedItems.size() > 0) {
                    LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
                    BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                    bulkAnnotater.addTag(failedItemTagName, failedItems);

                    addExecutionLog(iu.getNumeralFormattedString(
                            "WordListExportOperation.Log.FailedItemTag",
                            failedItems.size(),
                            iu.getString("WordListExportOperation.Log.FailedItemTagName")
                    ));
                }

                addExecutionLog(iu.getNumeralString("WordListExportOperation.Log.ExportCount", wordsSet.size()));

                // Sort the words found
                this.stageId++;
                this.stageName = iu.getString("WordListExportOperation.Stage.SortingWords");
                this.itemsProcessed.set(0);
                // TreeSet orders the words by String natural order, which is case-sensitive, so
                // "Zebra" sorts before "apple".
                TreeSet<String> sortedSet = new TreeSet<>(wordsSet);
                // Stage 1 progress is words written divided by the number of distinct words.
                this.itemsInScope = wordsSet.size();

                // Write the export file
                this.stageName = iu.getString("WordListExportOperation.Stage.WritingToFile");
                this.itemType = iu.getString("WordListExportOperation.Property.ItemTypeWord");

                addExecutionLog(iu.getFormattedString("WordListExportOperation.Log.ExportLocation", exportLocation));

                File file = new File(exportLocation);
                if (!file.getParentFile().exists()) {
                    // Creates any missing parent folders before the file is opened.
                    file.getParentFile().mkdirs();
                }
                // Files.newOutputStream with no options creates the file, or truncates it if it
                // already exists.
                Writer writer = new OutputStreamWriter(
                        Files.newOutputStream(Paths.get(exportLocation)),
                        StandardCharsets.UTF_8
                );

                try {
                    for (String word : sortedSet) {
                        writer.write(word);
                        // Each word, including the last, ends with a CRLF line break.
                        writer.write("\r\n");
                        itemsProcessed.incrementAndGet();
                    }
                } finally {
                    // The writer is closed even if a write fails; the error then reaches the outer
                    // catch.
                    writer.close();
                }
            } catch (Throwable throwable) {
                LOGGER.error("Operation unchecked exception", throwable);
                exception = throwable;
                executionState = ExecutionState.ERROR;
                return;
            }

            // Make the export path available to subsequent items through the special parameters {last_word_list_export_file} and {last_export_folder}
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_word_list_export_file}", exportLocation));
            // These parameters are set only on success, and hold the export file and the absolute
            // path of its folder.
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", new File(exportLocation).getParentFile().getAbsolutePath()));

            trackFinished();
        });

        this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
        this.startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        double stageProgress = 0;
        if (this.itemsProcessed != null) {
                // Before the search completes, or when no words were found, this is 0/0, which
                // gives NaN; Math.min and Math.max below return NaN unchanged.
                stageProgress = (double) itemsProcessed.get() / (double) itemsInScope;
        }
        // For example, in stage 1 with 300 of 600 words written, the result is (0.5 + 1) / 2 =
        // 0.75.
        double percentageComplete = (stageProgress + stageId) / stageCount;

        if (executionState != ExecutionState.FINISHED) {
            // The value stays below 100% until the state is FINISHED.
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            // Once the operation has started, it shows a small non-zero value.
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        // Joins the percentage, the stage name and the count with " / ", adding each part only
        // when present, for example "75.00% / stage / count".
        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", (percentageComplete * 100));
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
        }

        if (itemsProcessed != null && itemsProcessed.get() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }

            // Compares the type with the localized item label to choose the items message or the
            // words message.
            if (itemType.equals(iu.getString("WordListExportOperation.Property.ItemTypeItem"))) {
                result += iu.getNumeralFormattedString("WordListExportOperation.Progress.ItemsProcessed", itemsProcessed.get(), itemType);
            } else {
                result += iu.getNumeralFormattedString("WordListExportOperation.Progress.WordsProcessed", itemsProcessed.get(), itemType);
            }
        }

        return result;
    }
}
