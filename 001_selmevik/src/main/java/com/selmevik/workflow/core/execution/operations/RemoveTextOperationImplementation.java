/*
 * Clears the text of every item matched by a scope query, inside one write-access block on the
 * case. Parameters are evaluated and tabs closed on the calling thread. A worker thread then
 * searches and modifies the items in parallel, counting each one in an atomic counter that the
 * progress methods read.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.Item;

public class RemoveTextOperationImplementation extends RemoveTextOperation {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveTextOperation.class);

    private transient long countItemsToProcess;
    /**
     * Atomic because many parallel-stream threads increment it at once. It is created before the
     * worker starts, so it is non-null whenever a positive total exists.
     */
    private transient AtomicLong countItemsProcessed;

    private String getHash(Item item) {
        String md5 = item.getDigests().getMd5();
        if (md5 == null || md5.length() == 0) {
            Object originalMd5Digest = item.getProperties().get("Original MD5 Digest");
            if (originalMd5Digest != null) {
                md5 = originalMd5Digest.toString();
            }
        }
        return md5;
    }

    @Override
    public void startTriggered() throws Exception {
        LOGGER.info("Starting execution");

        // Evaluated before the thread starts, so a parameter error is thrown out of this method
        // instead of being stored in the exception field.
        scope = executionContext.evalParameters(scope, this);
        addExecutionLog(iu.getFormattedString("RemoveTextOperation.Log.ScopeQuery", scope));

        executionContext.closeAllTabs();

        countItemsProcessed = new AtomicLong(0);

        startTriggerThread = new Thread(() -> {
            Case writableCase = executionContext.nuixCase;
            //Wrap the whole operation in write access
            executionContext.nuixCase.withWriteAccess(() -> {
                try {
                    Set<Item> items = writableCase.searchUnsorted(scope);
                    countItemsToProcess = items.size();

                    addExecutionLog(iu.getNumeralString("RemoveTextOperation.Log.ScopeCount", countItemsToProcess));

                    // Returning inside the lambda skips only the current item; after a stop, each
                    // remaining item still reaches this check and is skipped.
                    items.parallelStream().forEach((item) -> {
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        try {
                            item.modify(new RemoveTextItemModifierCallback(item));
                        } catch (Throwable e) {
                            LOGGER.error("Cannot process item " + item.getGuid(), e);
                        }

                        countItemsProcessed.incrementAndGet();
                    });
                } catch (Throwable e) {
                    LOGGER.error("Operation unchecked exception", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                }
            });
            if (executionState != ExecutionState.ERROR) {
                trackFinished();
            }
        });

        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (countItemsProcessed != null) {
            result += iu.getNumeralString("RemoveTextOperation.Progress.ItemsProcessed", countItemsProcessed.get());
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        // Divides the processed count by the total, so 250 of 1000 gives 0.25. The result is 0.0
        // before the search sets a total or when the scope matched nothing.
        if (countItemsToProcess > 0) {
            return ((double) countItemsProcessed.get() / countItemsToProcess);
        }

        return 0.0;
    }
}
