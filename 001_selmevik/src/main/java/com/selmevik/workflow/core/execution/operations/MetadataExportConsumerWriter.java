package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.utils.ItemExportCallback;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;

/**
 * MetadataExportConsumerWriter is a class designed to consume Nuix items from a shared deque,
 * produce their metadata representation, and write it in a shared Writer. It runs as a background thread
 * and stops when requested or when all items have been processed.
 *
 *
 */
public class MetadataExportConsumerWriter implements Runnable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportConsumerWriter.class);

    // Deque containing items to be processed
    private BlockingDeque<Item> items;

    // Output writer
    private Writer writer;

    // List of metadata items to be exported
    private List<MetadataItem> metadata;

    // Atomic counter for tracking how many items have been processed
    private AtomicInteger itemsGeneratedMetadata;

    // Flag indicating whether the producer is finished and no new items will be added
    private volatile boolean doneProducing = false;


    // Flag indicating whether the thread should stop processing
    private volatile boolean stopRequested = false;

    // Flag indicating if the export should follow Concordance format
    private boolean isConcordanceExport = false;

    // Set of Ruby-defined field names passed to metadata evaluation
    private Set<String> rubyFieldNames;

    // Callback triggered when item processing is complete
    private ItemExportCallback callback;

    /**
     * Constructs a new MetadataExportConsumerWriter.
     *
     * @param items Deque of Nuix items to be processed
     * @param writer Writer to write the metadata
     * @param metadata List of metadata fields to be exported
     * @param itemsGeneratedMetadata Counter to track processed items
     */
    public MetadataExportConsumerWriter(BlockingDeque<Item> items, Writer writer, List<MetadataItem> metadata,
                                        AtomicInteger itemsGeneratedMetadata,
                                        boolean isConcordanceExport, Set<String> rubyFieldNames, ItemExportCallback callback) {
        this.items = items;
        this.writer = writer;
        this.metadata = metadata;
        this.itemsGeneratedMetadata = itemsGeneratedMetadata;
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
     * It evaluates metadata for each item and writes the result to the writer.
     */
    @Override
    public void run() {
        LOGGER.info("Starting consumer");
        try {
            // Runs until the producer has signalled completion and the deque is drained. The
            // one-second poll lets the flags be rechecked while idle.
            while (!doneProducing || items.size() > 0) {
                // Wait for an item to become available
                Item item = items.poll(1, java.util.concurrent.TimeUnit.SECONDS);
                // Once stop is requested, an item taken by this poll is dropped without
                // processing.
                if (stopRequested) return;
                if (item != null) {
                    if (isConcordanceExport)       consumeToConcordance(item);
                    else                            consume(item);
                }
            }
        } catch (InterruptedIOException ex) {
            // InterruptedIOException extends IOException, so it must be caught first to be logged
            // as an interruption. Any other write failure ends this thread.
            LOGGER.info("Metadata export thread interrupted", ex);
            return;
        } catch (IOException e) {
            LOGGER.error("Error writing metadata", e);
            return;
        } catch (InterruptedException e) {
            LOGGER.info("Metadata export thread interrupted", e);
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
     * Evaluates metadata for the given item and writes it to the shared writer.
     *
     * @param item The Nuix item to process
     * @throws IOException if writing to the writer fails
     */
    void consume(Item item) throws IOException {
        StringBuilder itemMetadataRepresentation = new StringBuilder();
        boolean firstItem = true;

        for (MetadataItem metadataItem : metadata) {
            String metadataItemRepresentation = null;
            try {
                metadataItemRepresentation = com.selmevik.workflow.core.utils.nuix.MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
            } catch (Exception e) {
                // A failing field keeps its column, with the exception message written in place of
                // the value.
                metadataItemRepresentation = e.getMessage();
            }
            if (firstItem) firstItem = false;
            else itemMetadataRepresentation.append(",");
            itemMetadataRepresentation.append(FormattingUtils.encodeForCsv(metadataItemRepresentation));
        }
        itemMetadataRepresentation.append("\r\n");
        // The row is built outside the lock and written in one call, so consumers sharing this
        // writer cannot interleave parts of rows. Other code writing to the same writer must lock
        // the same object. Rows appear in completion order, not deque order.
        synchronized (writer) {
            writer.write(itemMetadataRepresentation.toString());
        }
        // The item is counted and reported only after the write succeeds. An IOException leaves it
        // neither counted nor reported.
        itemsGeneratedMetadata.incrementAndGet();
        callback.onItemProcessed(item, false);
    }

    void consumeToConcordance(Item item) throws IOException {
        String[] metadataItemRepresentations = metadata.stream()
            .map(metadataItem -> {
                try {
                    return com.selmevik.workflow.core.utils.nuix.MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
                } catch (Exception e) {
                    return e.getMessage();
                }
            })
            .toArray(String[]::new);
        // CRLF ends each row, matching consume.
        String concordanceRow = FormattingUtils.encodeConcordanceRow(metadataItemRepresentations) + "\r\n";
        synchronized (writer) {
            writer.write(concordanceRow);
        }
        itemsGeneratedMetadata.incrementAndGet();
        callback.onItemProcessed(item, false);
    }
}
