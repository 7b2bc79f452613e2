package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.utils.ItemExportCallback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;

/**
 * MetadataExportConsumerGenerator is a class designed to consume Nuix items from a shared deque,
 * produce their metadata representation, and store it in a shared map. It runs as a background thread
 * and stops when requested or when all items have been processed.
 *
 *
 */
public class MetadataExportConsumerGenerator implements Runnable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportConsumerGenerator.class);

    // Shared map to store metadata representations of items <String itemGuid, String metadataRepresentation>
    ConcurrentHashMap<String, String> itemsMetadataRepresentation;

    // Deque containing items to be processed
    private BlockingDeque<Item> items;

    // List of metadata items to be exported
    private List<MetadataItem> metadata;

    // Atomic counter for tracking how many items have been processed
    private AtomicInteger itemsGeneratedMetadata;

    // Flag indicating whether the producer is finished and no new items will be added
    private volatile boolean doneProducing = false;

    // Maximum size of the metadata map before the consumer pauses
    private int maxGeneratedSize;

    // Flag indicating whether the thread should stop processing
    private volatile boolean stopRequested = false;

    // Flag indicating if the export should follow Concordance format
    private boolean isConcordanceExport = false;

    // Set of Ruby-defined field names passed to metadata evaluation
    private Set<String> rubyFieldNames;

    // Callback triggered when item processing is complete
    private ItemExportCallback callback;

    /**
     * Constructs a new MetadataExportConsumerGenerator.
     *
     * @param items Deque of Nuix items to be processed
     * @param itemsMetadataRepresentation Map to store metadata representations <guid, representation>
     * @param metadata List of metadata fields to be exported
     * @param itemsGeneratedMetadata Counter to track processed items
     * @param maxGeneratedSize Maximum number of metadata items to buffer
     */
    public MetadataExportConsumerGenerator(BlockingDeque<Item> items, ConcurrentHashMap<String, String> itemsMetadataRepresentation, List<MetadataItem> metadata,
                                           AtomicInteger itemsGeneratedMetadata, int maxGeneratedSize,
                                           boolean isConcordanceExport, Set<String> rubyFieldNames, ItemExportCallback callback) {
        this.items = items;
        this.itemsMetadataRepresentation = itemsMetadataRepresentation;
        this.metadata = metadata;
        this.itemsGeneratedMetadata = itemsGeneratedMetadata;
        this.maxGeneratedSize = maxGeneratedSize;
        this.isConcordanceExport = isConcordanceExport;
        this.rubyFieldNames = rubyFieldNames;
        this.callback = callback;
    }

    /**
     * Triggers a graceful stop of the consumer thread.
     */
    public void stopTriggered() {
        stopRequested = true;
    }

    /**
     * Main execution method that continuously processes items from the deque.
     * It evaluates metadata for each item and stores the result in the map.
     * Pauses if the buffer exceeds a limit and resumes when space is available.
     */
    @Override
    public void run() {
        LOGGER.info("Starting consumer");
        try {
            // The loop ends only once the producer has signalled completion and the deque is
            // empty, so items still queued after setDoneProducing are processed first.
            while (!doneProducing || items.size() > 0) {
                // Wait for an item to become available
                Item item = items.poll(1, java.util.concurrent.TimeUnit.SECONDS);
                // The one-second poll timeout lets the stop and completion flags be rechecked when
                // no items arrive. When a stop is requested, an item already taken by this poll is
                // dropped without processing.
                if (stopRequested) return;
                if (item != null) {
                    if (isConcordanceExport)                    consumeToConcordance(item);
                    else                                        consume(item);
                }

                // Throttle if map exceeds max size
                while (itemsMetadataRepresentation.size() > maxGeneratedSize)   {
                    // The map shrinks only when other code removes entries. The size check runs
                    // after each put, so the map can exceed maxGeneratedSize by one entry per
                    // consumer. Stop is rechecked every 100 ms so a full map cannot block
                    // shutdown.
                    if (stopRequested) return;
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedIOException ex) {
            // InterruptedIOException extends IOException, so it must be caught first to be logged
            // as an interruption rather than an error.
            LOGGER.info("Metadata export thread interrupted", ex);
            return;
        } catch (IOException e) {
            LOGGER.error("Error writing metadata", e);
            return;
        } catch (InterruptedException ex) {
            LOGGER.info("Metadata export thread interrupted", ex);
            return;
        }
        // Reached only after a full drain, not after a stop or an exception.
        LOGGER.info("Exiting metadata export thread");
    }

    /**
     * Signals that the producer has finished adding items.
     * The consumer will terminate once it finishes processing the remaining items.
     */
    public void setDoneProducing() {
        doneProducing = true;
    }

    /**
     * Evaluates metadata for the given item and stores it in the shared map.
     *
     * @param item The Nuix item to process
     * @throws IOException declared, but not thrown in this implementation
     */
    void consume(Item item) throws IOException {
        StringBuilder itemMetadataRepresentation = new StringBuilder();
        // No separator goes before the first field, so three fields give two commas followed by
        // CRLF. An empty metadata list yields a row holding only CRLF.
        boolean firstItem = true;

        for (MetadataItem metadataItem : metadata) {
            String metadataItemRepresentation = null;
            try {
                metadataItemRepresentation = com.selmevik.workflow.core.utils.nuix.MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
            } catch (Exception e) {
                // A failing field does not abort the row. Its exception message takes the value's
                // place, so every row keeps one column per metadata entry.
                metadataItemRepresentation = e.getMessage();
            }
            if (firstItem) firstItem = false;
            else itemMetadataRepresentation.append(",");
            itemMetadataRepresentation.append(FormattingUtils.encodeForCsv(metadataItemRepresentation));
        }
        itemMetadataRepresentation.append("\r\n");
        // Rows are keyed by item GUID, so an item seen twice replaces its earlier row but is
        // counted twice.
        itemsMetadataRepresentation.put(item.getGuid(), itemMetadataRepresentation.toString());
        itemsGeneratedMetadata.incrementAndGet();
        // The counter is already incremented when the callback runs.
        callback.onItemProcessed(item, false);
    }

    void consumeToConcordance(Item item) {
        // This uses the same per-field fallback as consume. Array order follows the metadata list
        // and sets the column order.
        String[] metadataItemRepresentations = metadata.stream()
            .map(metadataItem -> {
                try {
                    return com.selmevik.workflow.core.utils.nuix.MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
                } catch (Exception e) {
                    return e.getMessage();
                }
            })
            .toArray(String[]::new);
        String concordanceRow = FormattingUtils.encodeConcordanceRow(metadataItemRepresentations) + "\r\n";
        itemsMetadataRepresentation.put(item.getGuid(), concordanceRow);
        itemsGeneratedMetadata.incrementAndGet();
        callback.onItemProcessed(item, false);
    }
}
