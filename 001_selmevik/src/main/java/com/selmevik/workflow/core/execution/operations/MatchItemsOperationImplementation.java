/*
 * Reads the non-blank lines of a text file into a map from each identifier to a matched flag. It
 * then checks every item in the search scope, in parallel chunks, against that map by MD5,
 * production document number and GUID. Matched items are widened according to tagScope, tagged
 * under case write access, and any identifiers that never matched are reported as a warning.
 * Because partitions run concurrently, the map, the matched set and the counters are concurrent
 * types; getPercentageComplete and getPrintablePercentageComplete read the counters while the
 * worker runs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import nuix.BulkAnnotater;
import nuix.DocumentNumber;
import nuix.Item;
import nuix.ProductionSetItem;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class MatchItemsOperationImplementation extends MatchItemsOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MatchItemsOperation.class);

    /**
     * Written once after the search, before the parallel loop; while it is 0 the progress ratio is
     * not computed.
     */
    private transient long countItemsToProcess;
    /**
     * AtomicLong because parallel partitions increment it; it is null until the worker starts,
     * which is why the printable progress checks for null.
     */
    private transient AtomicLong countItemsProcessed;
    private transient AtomicLong countItemsMatched;

    @Override
    public void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                // Parameters are evaluated on the worker thread, so an evaluation failure lands in
                // the catch at the end and sets ERROR.
                scope = executionContext.evalParameters(scope, this);
                tag = executionContext.evalParameters(tag, this);
                sourceTextFile = executionContext.evalParameters(sourceTextFile, this);

                executionContext.closeAllTabs();

                countItemsProcessed = new AtomicLong(0);
                countItemsMatched = new AtomicLong(0);

                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.MatchItemsBy", getMatchBy()));
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.SourceTextFile", sourceTextFile));

                // Every identifier starts as false and is flipped to true when any item matches
                // it. toConcurrentMap is used because partitions update flags concurrently; with
                // no merge function, a duplicate line makes it throw IllegalStateException, which
                // ends the operation in error.
                Map<String, Boolean> keywords = FileUtils.readFileNonBlankLinesWithAutodetectEncoding(
                                new File(sourceTextFile), true, true)
                        .stream()
                        .collect(Collectors.toConcurrentMap(value -> value, value -> false));

                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.ScopeQuery", scope));

                Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);

                countItemsToProcess = items.size();

                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.ScopeCount", countItemsToProcess));

                // Replaced by the switch below; if no case applies it stays empty and nothing is
                // tagged.
                Set<Item> itemsToTag = Collections.newSetFromMap(new ConcurrentHashMap<>());
                Set<Item> matchedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());

                // Splits the items into chunks of 1000 that run in parallel, e.g. 2500 items give
                // chunks of 1000, 1000 and 500.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(items, 1_000);

                Parallel.forEachPartitioned(partitioner,
                        partition -> {
                            Iterator<Item> iterator = partition;

                            while (iterator.hasNext()) {
                                Item item = iterator.next();

                                boolean match = false;

                                // This return leaves only the current partition; other partitions
                                // see the flag on their next item, and the check after the loop
                                // ends the worker.
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }

                                try {
                                    if (matchItemsByMD5) {
                                        String md5 = item.getDigests().getMd5();

                                        // The MD5 is lowercased before lookup, so it matches only
                                        // keys stored in lowercase; items without an MD5 are
                                        // skipped.
                                        if (md5 != null && keywords.containsKey(md5.toLowerCase())) {
                                            match = true;
                                            keywords.put(md5.toLowerCase(), true);
                                        }
                                    }

                                    if (matchItemsByDocID) {
                                        // Each document number is trimmed and lowercased; empty
                                        // numbers are ignored, and the first production set entry
                                        // that matches ends the loop.
                                        for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
                                            DocumentNumber docNumber = productionSetItem.getDocumentNumber();

                                            if (docNumber != null) {
                                                String docId = docNumber.toString().trim().toLowerCase();

                                                if (docId.length() > 0 && keywords.containsKey(docId)) {
                                                    match = true;
                                                    keywords.put(docId, true);
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (matchItemsByGUID) {
                                        String guid = item.getGuid();

                                        // The GUID is tried as it is and then with its dashes
                                        // removed, so an entry "ab-12" or "ab12" both match GUID
                                        // "ab-12", and the flag is set on whichever key matched.
                                        if (keywords.containsKey(guid)) {
                                            match = true;
                                            keywords.put(guid, true);
                                        } else if (keywords.containsKey(guid.replace("-", ""))) { // Also match GUIDs written without dashes
                                            match = true;
                                            keywords.put(guid.replace("-", ""), true);
                                        }
                                    }

                                    // An item that matches on several criteria is added to the set
                                    // and counted once.
                                    if (match) {
                                        matchedItems.add(item);
                                        countItemsMatched.incrementAndGet();
                                    }

                                    countItemsProcessed.incrementAndGet();
                                } catch (Throwable e) {
                                    LOGGER.error("Cannot process item " + item.getGuid(), e);
                                }
                            }
                        });

                if (stopRequested) {
                    trackStopped();
                    return;
                }

                // Counts identifiers whose flag is still false, i.e. lines that matched no item.
                long nonMatchedKeywords = keywords.values().stream().filter(value -> !value).count();

                if (nonMatchedKeywords > 0) {
                    addWarning(iu.getNumeralString("MatchItemsOperation.Warning.KeywordsNotMatched", nonMatchedKeywords));
                }

                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.MatchCount", countItemsMatched.get()));
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.TagScope", tagScope));
                addExecutionLog(iu.getFormattedString("MatchItemsOperation.Log.TagName", tag));

                // MATCHES tags only the matched items; the other cases widen them through the item
                // utility to families, descendants only, matches plus descendants, or top-level
                // items.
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
                    default:
                }

                if (stopRequested) {
                    trackStopped();
                    return;
                }

                if (itemsToTag.size() > 0) {
                    // Copied into an effectively final variable so the write-access lambda can use
                    // it.
                    Set<Item> finalItemsToTag = itemsToTag;

                    // Tagging runs under case write access; a tagging IOException is logged and
                    // ends the operation in error.
                    executionContext.nuixCase.withWriteAccess(() -> {
                        LOGGER.info("Tagging " + finalItemsToTag.size() + " items with " + tag);
                        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

                        try {
                            bulkAnnotater.addTag(tag, finalItemsToTag);
                        } catch (IOException e) {
                            LOGGER.error("Failed to tag items", e);
                            throw new RuntimeException("Failed to tag items", e);
                        }
                    });
                }

                // Logs the number of items chosen for tagging, which is 0 when nothing matched.
                addExecutionLog(iu.getNumeralString("MatchItemsOperation.Log.TagCount", itemsToTag.size()));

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

        // Ratio of processed items to the scope size, e.g. 250 of 1000 gives 0.25.
        if (countItemsToProcess > 0) {
            percentageComplete = (double) countItemsProcessed.get() / countItemsToProcess;
        }

        // Until FINISHED the value is capped at 0.9999, and once started it is raised to at least
        // 0.0001, so progress never reads 100% early or 0% after starting.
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

        double percentageComplete = getNormalizedPercentageComplete();

        if (! Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        // The matched count is appended directly after the percentage once the worker has created
        // the counter.
        if (countItemsMatched != null) {
            result += iu.getNumeralString("MatchItemsOperation.Progress.MatchedItems", countItemsMatched.get());
        }

        return result;
    }

    /**
     * Joins the enabled match kinds with ";" in a fixed order, e.g. MD5 and DocID on gives
     * "MD5;DocID".
     */
    private String getMatchBy() {
        List<String> matchBy = new ArrayList<>();

        if (matchItemsByMD5) {
            matchBy.add("MD5");
        }

        if (matchItemsByGUID) {
            matchBy.add("GUID");
        }

        if (matchItemsByDocID) {
            matchBy.add("DocID");
        }

        return String.join(";", matchBy);
    }


}
