package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.Collection;
import java.util.concurrent.BlockingDeque;

import nuix.Item;

/**
 * Producer for items to be generated the metadata for. From the collection
 * of pre-loaded Nuix Items it populates a concurrent queue making them
 * available to the <em>Consumer</em> threads for extracting their metadata.
 * Keeps on adding items to the queue up to a cap of pending items,
 * waiting every 100ms to see if it has to add more.
 */
public class MetadataExportProducer implements Runnable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportProducer.class);
    private Collection<Item> items;

    private BlockingDeque<Item> itemsQueue;
    private int maxNumberOfItemsPending;

    private volatile boolean stopRequested = false;

    public MetadataExportProducer(Collection<Item> items, BlockingDeque<Item> itemsQueue, int maxNumberOfItemsPending) {
        this.items = items;
        this.itemsQueue = itemsQueue;
        this.maxNumberOfItemsPending = maxNumberOfItemsPending;
    }

    public void stopTriggered() {
        stopRequested = true;
    }

    /**
     * Adds the Nuix items to the queue, waiting in case the number of pending
     * items in the queue is over the given max.
     */
    @Override
    public void run() {
        LOGGER.info("Starting producer");
        // Items are enqueued in collection order. Ending the loop sends no end marker, so the
        // caller signals consumers after joining this thread.
        for (Item item : items) {
            try {
                // Avoid getting stuck into the loop
                if (stopRequested) {
                    return;
                }

                // Waits only while more than the cap are pending, so the queue can reach cap + 1.
                // With 10000 that is 10001 items.
                while (itemsQueue.size() > maxNumberOfItemsPending) {
                    // Avoid getting stuck into the loop
                    if (stopRequested) {
                        return;
                    }
                    Thread.sleep(100);
                }

                itemsQueue.add(item);
            } catch (InterruptedException e) {
                LOGGER.info("Generator thread interrupted", e);
                return;
            }
        }
    }
}
