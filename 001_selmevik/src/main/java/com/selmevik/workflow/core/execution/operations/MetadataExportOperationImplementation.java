package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
import com.selmevik.workflow.core.utils.ItemExportCallback;
import com.selmevik.workflow.core.utils.general.ItemSortablePathNameExpression;
import com.selmevik.workflow.core.utils.nuix.MetadataItemUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

/**
 * Operation implementation responsible for executing the metadata export
 * process. Generates the metadata content with the given metadata profile
 * directly in the target file specified as export location.<br>
 * <br>
 * If the sort order is set to None, the {@link MetadataExportConsumerWriter}
 * threads write the metadata directly to the file; otherwise a
 * {@link MetadataExportProducer} thread and
 * {@link MetadataExportConsumerGenerator} threads generate the metadata
 * content, which is then written following the given item sorting.
 */
public class MetadataExportOperationImplementation extends MetadataExportOperation implements ItemExportCallback {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportOperationImplementation.class);

    private transient long itemsInScope;

    private transient AtomicInteger itemsGeneratedMetadata = new AtomicInteger();
    private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();

    private transient List<Thread> runningThreads;

    private transient Set<String> rubyFieldNames;

    @Override
    public void startTriggered() throws Exception {
        // Counters are recreated on each trigger so a re-run does not add to the previous run's
        // progress.
        scope = executionContext.evalParameters(scope, this);
        exportLocation = executionContext.evalParameters(exportLocation, this);
        itemsGeneratedMetadata = new AtomicInteger(0);
        itemsExportedMetadata = new AtomicInteger(0);

        // If we have a dynamic metadata profile and we can evaluate it correctly
        // then overwrite the used metadata profile
        String metadataProfileParameterName = "{metadata_profile}";
        // Evaluation returns the placeholder text unchanged when no value is defined for it, so
        // equality means the configured profile stays in use.
        String evaluatedMetadataProfileParameter =
                executionContext.evalParameters(metadataProfileParameterName, this);
        if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
            metadataProfile = evaluatedMetadataProfileParameter;
            addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.CustomMetadataProfile",
                    metadataProfileParameterName, metadataProfile));
        } else {
            addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.MetadataProfile", metadataProfile));
        }

        // Check metadata profile
        MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase,
                executionContext.nuixUtilities, metadataProfile);
        // No worker thread is started when the profile cannot be found; the operation ends in
        // ERROR at once.
        if (mp == null) {
            addWarning(iu.getFormattedString("MetadataExportOperation.Warning" + ".CannotFindMetadataProfile",
                    metadataProfile));
            executionState = ExecutionState.ERROR;
            return;
        }

        // Triggers the new thread
        startTriggerThread = new Thread(() -> {
            try {
                // Check for scripted Ruby Fields (warn with fields list)
                rubyFieldNames = new TreeSet<>();
                for (MetadataItem metadataItem : mp.getMetadata()) {
                    if (MetadataItemUtils.isRubyScript(metadataItem)) {
                        rubyFieldNames.add(metadataItem.getName());
                        LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
                    }
                }
                if (rubyFieldNames.size() > 0) {
                    addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields",
                            String.join(", ", rubyFieldNames)));
                }

                // Get all items in scope as a list
                List<Item> items = null;
                try {
                    executionContext.closeAllTabs();
                    Map<String, String> searchOptions = new HashMap<>();
                    LOGGER.info("Searching for " + NuixUtils.addAndQuery(scope,
                            "has-exclusion:0"));
                    addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ScopeQuery", scope));

                    // If not None namely Top Level Item Date Asc/Desc, search with top-level-item-date
                    if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
                        // The guid breaks ties between items with the same top-level date. It
                        // stays ascending for both date directions.
                        searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
                        items = executionContext.nuixCase.search(scope, searchOptions);
                    } else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
                        searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
                        items = executionContext.nuixCase.search(scope, searchOptions);
                    } else {
                        // Otherwise execute a standard search with no order
                        items = executionContext.nuixCase.search(scope);
                    }
                    // If requested to sort manually with path position, use ItemSorter
                    if (sortOrder == SortOrder.POSITION) {
                        // Position sorting is applied to the result of an unordered search.
                        LOGGER.info("Sorting items");
                        items = executionContext.nuixUtilities.getItemSorter().
                                sortItems(items, new ItemSortablePathNameExpression());
                    }
                    // Until this is set, itemsInScope stays 0 and progress reports the search
                    // stage.
                    itemsInScope = items.size();
                    addExecutionLog(iu.getNumeralString("MetadataExportOperation.Log.ScopeCount", itemsInScope));
                    addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.SortOrder", sortOrder.toString()));
                } catch (IOException e) {
                    LOGGER.error("Error searching scope items: " + scope, e);
                    this.exception = e;
                    executionState = ExecutionState.ERROR;
                    // Return here to stop the execution
                    return;
                }

                // This list fixes the column order: the header below and every consumer row both
                // use it.
                final List<MetadataItem> metadata = mp.getMetadata();
                Map<String, String> itemsMetadataRepresentationDictionary = new ConcurrentHashMap<>();

                long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                LOGGER.info("Memory used before generating metadata: "
                        + FormattingUtils.sizeToDisplaySize(memoryUsed));

                addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ExportLocation", exportLocation));

                Writer writer = null;
                try {
                    // Write the export file using a writer
                    File file = new File(exportLocation);
                    if (file.getParentFile() != null && !file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // Opening the stream this way truncates any existing file at the location.
                    writer = new OutputStreamWriter(Files.
                            newOutputStream(Paths.get(exportLocation)), StandardCharsets.UTF_8);
                    // The byte order mark goes first so readers detect UTF-8; the header follows
                    // it.
                    writer.write("\uFEFF");

                    // Write the metadata field names as header, formatted as a Concordance row or CSV accordingly
                    StringBuilder header = new StringBuilder();
                    // A location ending in .dat, in any letter case, gets a Concordance header;
                    // any other extension gets a comma-separated one.
                    if (exportLocation.toLowerCase().endsWith(".dat")) {
                        String[] metadataItemNames =
                                metadata.stream().map(MetadataItem::getLocalisedName).toArray(String[]::new);
                        String concordanceHeader = FormattingUtils.encodeConcordanceRow(metadataItemNames);
                        header.append(concordanceHeader);
                    } else {
                        for (MetadataItem metadataItem : metadata) {
                            if (header.length() > 0) {
                                header.append(",");
                            }
                            header.append(FormattingUtils.encodeForCsv(metadataItem.getLocalisedName()));
                        }
                    }
                    // Rows are terminated with CRLF.
                    header.append("\r\n");
                    // Write the header to the file
                    writer.write(header.toString());

                    // Start exporting Threads
                    runningThreads = new ArrayList<>();

                    // If a sort order has been set, use the Map implementation
                    if (sortOrder != SortOrder.NONE) {
                        // Maps of item guid -> item metadata representation
                        ConcurrentHashMap<String, String> itemsMetadataRepresentation =
                                new ConcurrentHashMap<>();

                        // Concurrent unbounded queue for items to be loaded
                        BlockingDeque<Item> itemsQueue = new LinkedBlockingDeque<>();

                        // Producer thread adding Nuix Items
                        MetadataExportProducer metadataExportProducer =
                                new MetadataExportProducer(items, itemsQueue, 10000);
                        Thread producerThread = new Thread(metadataExportProducer);
                        producerThread.setName("Selmevik - Operation " + getName() + " Producer");
                        producerThread.start();
                        runningThreads.add(producerThread);

                        // Consumer threads exporting item metadata
                        int threadsNumber = Runtime.getRuntime().availableProcessors();
                        List<MetadataExportConsumerGenerator> consumers = new ArrayList<>();
                        List<Thread> consumerThreads = new ArrayList<>();
                        for (int i = 0; i < threadsNumber; i++) {
                            MetadataExportConsumerGenerator metadataExportConsumer =
                                    new MetadataExportConsumerGenerator(itemsQueue,
                                            itemsMetadataRepresentation,
                                            metadata, itemsGeneratedMetadata, 10000,
                                            exportLocation.toLowerCase().endsWith(".dat"), rubyFieldNames,
                                            this);
                            consumers.add(metadataExportConsumer);
                            Thread thread = new Thread(metadataExportConsumer);
                            thread.setName("Selmevik - Operation " + getName() + " Consumer");
                            consumerThreads.add(thread);
                            thread.start();
                            runningThreads.add(thread);
                        }

                        final List<Item> itemsList = items;

                        // Main loop for writing
                        // Keeps track of the exported guid to avoid duplicates,
                        // in which case it warns the user and moves to next one
                        Set<String> seenGuids = new HashSet<>();
                        // The count of written or skipped items is also the index into itemsList.
                        // Every iteration must increment it exactly once, or the loop revisits the
                        // same position or never ends.
                        mainLoop:
                        while (itemsExportedMetadata.get() < itemsList.size()) {
                            if (stopRequested) {
                                LOGGER.info("Exiting writer main loop");
                                break;
                            }

                            // Gets the next item and check it for duplicates issues
                            String currentItemGuid = itemsList.get(itemsExportedMetadata.get()).getGuid();
                            // Each guid is written at most once. A repeated guid is warned about
                            // and counted as handled, so the index still advances.
                            boolean newItem = seenGuids.add(currentItemGuid);
                            if (!newItem) {
                                addWarning(iu.getFormattedString("MetadataExportOperation.Warning.DuplicateGuidDetected",
                                        currentItemGuid));
                                itemsExportedMetadata.incrementAndGet();
                                continue;
                            }

                            // Busy-wait to see if it has been added to the exporting map
                            String itemRepresentation;
                            do {
                                // Avoid getting stuck into the loop
                                if (stopRequested) {
                                    LOGGER.info("Exiting writer sub loop");
                                    // Jumping back to the outer loop makes it reach the stop check
                                    // and break, so the remaining rows are not written.
                                    continue mainLoop;
                                }
                                // Taking the entry out as it is read keeps the map holding only
                                // rows not yet written. The loop polls every 100 ms until a
                                // consumer has stored this guid.
                                itemRepresentation = itemsMetadataRepresentation.remove(currentItemGuid);
                                if (itemRepresentation != null) {
                                    break;
                                }
                                Thread.sleep(100);
                            } while (true);

                            // Write the exported item metadata to file
                            writer.write(itemRepresentation);

                            // Keep track of exporting Metadata
                            itemsExportedMetadata.incrementAndGet();
                        }

                        // Stopping the producer first lets the join below return.
                        if (stopRequested) {
                            // Notify the producer that the execution is stopped
                            metadataExportProducer.stopTriggered();
                        } else {
                            LOGGER.info("Done exporting all items");
                        }

                        // Wait for producer to complete
                        LOGGER.info("Waiting for producer to complete");
                        // The producer must have finished enqueuing before consumers are told
                        // production is done; otherwise they could exit while items were still
                        // being added.
                        producerThread.join();

                        // Notify the consumer threads that the producer is done and no more
                        // items will be enqueued
                        LOGGER.info("Notifying consumers that no more items will be added");
                        for (MetadataExportConsumerGenerator consumer : consumers) {
                            consumer.setDoneProducing();
                            // Consumers are also told to stop, after the done signal.
                            if (stopRequested) {
                                consumer.stopTriggered();
                            }
                        }

                        // Wait for consumers to complete
                        LOGGER.info("Waiting for consumers to complete");
                        // All consumers are joined before the writer is closed.
                        for (Thread thread : consumerThreads) {
                            thread.join();
                        }

                        LOGGER.info("All consumers completed");
                    } else {
                        // If no order, use the streaming implementation
                        // (using the Writer object directly)

                        // Using this object to track overall progress, but it counts only exported metadata
                        itemsExportedMetadata = itemsGeneratedMetadata;

                        // Concurrent unbounded queue for items to be loaded
                        BlockingDeque<Item> itemsQueue = new LinkedBlockingDeque<>();

                        // Producer thread adding Nuix Items
                        MetadataExportProducer metadataExportProducer =
                                new MetadataExportProducer(items, itemsQueue, 10000);
                        Thread producerThread = new Thread(metadataExportProducer);
                        producerThread.setName("Selmevik - Operation " + getName() + " Producer");
                        producerThread.start();
                        runningThreads.add(producerThread);

                        // Consumer threads exporting item metadata
                        int threadsNumber = Runtime.getRuntime().availableProcessors();
                        List<MetadataExportConsumerWriter> consumers = new ArrayList<>();
                        List<Thread> consumerThreads = new ArrayList<>();
                        for (int i = 0; i < threadsNumber; i++) {
                            // Consumers share the single writer, so row order follows the order in
                            // which generation completes, not the search order.
                            MetadataExportConsumerWriter metadataExportConsumer =
                                    new MetadataExportConsumerWriter(itemsQueue,
                                            writer,
                                            metadata, itemsGeneratedMetadata,
                                            exportLocation.toLowerCase().endsWith(".dat"), rubyFieldNames,
                                            this);
                            consumers.add(metadataExportConsumer);
                            Thread thread = new Thread(metadataExportConsumer);
                            thread.setName("Selmevik - Operation " + getName() + " Consumer");
                            consumerThreads.add(thread);
                            thread.start();
                            runningThreads.add(thread);
                        }

                        // Wait for producer to complete
                        LOGGER.info("Waiting for producer to complete");
                        // Joining in one-second slices lets a stop request reach the producer
                        // while it runs. In the sorted branch the writer loop makes that check
                        // instead.
                        while (producerThread.isAlive()) {
                            if (stopRequested) {
                                metadataExportProducer.stopTriggered();
                            }
                            producerThread.join(1000);
                        }

                        // Notify the consumer thread that the producer is done and no more
                        // items will be inserted into the queue
                        LOGGER.info("Notifying consumers that no more items will be added");
                        for (MetadataExportConsumerWriter consumer : consumers) {
                            consumer.setDoneProducing();
                            if (stopRequested) {
                                consumer.stopTriggered();
                            }
                        }

                        // Wait for consumer to complete
                        LOGGER.info("Waiting for consumers to complete");
                        for (Thread thread : consumerThreads) {
                            thread.join();
                        }

                        LOGGER.info("All consumers completed");
                    }

                    // Reached only after the producer and every consumer thread have been joined.
                    writer.close();
                    itemsMetadataRepresentationDictionary.clear();
                    memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    LOGGER.info("Memory used after writing metadata: "
                            + FormattingUtils.sizeToDisplaySize(memoryUsed));

                    // Do not publish the export parameters if we are stopping/have stopped
                    if (stopRequested) {
                        trackStopped();
                        return;
                    }
                } catch (WorkflowExecutionStopRequested e) {
                    trackStopped();
                    return;
                } finally {
                    if (runningThreads != null) {
                        for (Thread thread : runningThreads) {
                            if (thread.isAlive()) {
                                thread.interrupt();
                            }
                        }
                    }
                    if (writer != null) {
                        writer.close();
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                executionState = ExecutionState.ERROR;
                return;
            }

            // Useful references in the execution context
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_metadata_export_file}",
                    exportLocation));
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}",
                    new File(exportLocation).getAbsoluteFile().getParentFile().getAbsolutePath()));

            trackFinished();
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Zero items means the search has not finished or found nothing. The same floor as the
        // clamp below is returned.
        if (itemsInScope == 0) {
            return 0.0001d;
        }
        // 0.5 is the weighting factor
        double result =
                ((itemsGeneratedMetadata.get() * 0.5 + itemsExportedMetadata.get() * 0.5) / itemsInScope);
        // Force 0-100
        result = Math.max(0.0001d, Math.min(result, 0.9999d));
        return result;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();
        // A NaN result drops the percentage and its separator.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (result.length() > 0) {
            result += " / ";
        }
        if (itemsInScope == 0) {
            result += iu.getString("MetadataExportOperation.Progress.SearchingForItems");
        } else if (itemsGeneratedMetadata != null) {
            result += iu.getString("MetadataExportOperation.Progress.ExportingMetadata");
            result += iu.getNumeralString("MetadataExportOperation.Progress.ItemsProcessed",
                    (itemsGeneratedMetadata.get() + itemsExportedMetadata.get()) / 2);
        }

        return result;
    }

    /**
     * Tracks a processed item and logs whether its metadata was exported or failed.
     *
     * @param item   Item whose metadata was processed.
     * @param failed True if the extraction fails false otherwise.
     */
    @Override
    public void onItemProcessed(Item item, boolean failed) {
        // Called back for each processed item; stats are grouped by item type name.
        trackItemProcessed(item.getType().getName(), failed);
        String translationKey = failed ? "OperationStats.Failed" :
                "OperationStats.Exported";

        // The item's path names are joined with "/" for the running log.
        addOperationRunningLog(iu.getFormattedString(translationKey,
                String.join("/", item.getPathNames())));
    }
}
