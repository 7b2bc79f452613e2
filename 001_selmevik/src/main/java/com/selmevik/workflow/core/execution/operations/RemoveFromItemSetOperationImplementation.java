/*
 * Removes the items found by a scope query from a named item set, on a background thread. It
 * resolves parameters, looks up the set, and refuses sets that use message-ID or MAPI search-key
 * deduplication. It then removes the hits and reports how much the set shrank. Failures are stored
 * in the shared exception and executionState fields instead of being thrown, so callers learn of
 * them by polling the state. The stage field is set on the worker thread and read by the progress
 * text.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nuix.Item;
import nuix.ItemSet;

public class RemoveFromItemSetOperationImplementation extends RemoveFromItemSetOperation {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoveFromItemSetOperation.class);

    /**
     * Label of the current step for the progress text; it stays null unless duplicate removal was
     * requested.
     */
    private transient String stage;

    @Override
    protected void startTriggered() throws Exception {
        // The work runs on its own thread so startTriggered returns at once; results and errors
        // are seen only through executionState, exception and the progress methods.
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                // The fields are overwritten with their evaluated values, so the later steps and
                // logs use the resolved scope and name.
                scope = executionContext.evalParameters(scope, this);
                itemSetName = executionContext.evalParameters(itemSetName, this);
                addExecutionLog(iu.getFormattedString("RemoveFromItemSetOperation.Log.ItemSetName", itemSetName));

                ItemSet itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);
                if (itemSet == null) {
                    Exception e = new Exception(iu.getFormattedString("RemoveFromItemSetOperation.Exception.ItemSetDoesNotExist", itemSetName));
                    LOGGER.error("Item set " + itemSetName + " does not exist", e);
                    exception = e;
                    // Returning here skips trackFinished, so the operation stays in the ERROR
                    // state with the exception recorded.
                    executionState = ExecutionState.ERROR;
                    return;
                }

                addExecutionLog(iu.getFormattedString("RemoveFromItemSetOperation.Log.ScopeQuery", scope));
                Set<Item> itemsToRemove = executionContext.nuixCase.searchUnsorted(scope);
                addExecutionLog(iu.getNumeralString("RemoveFromItemSetOperation.Log.ScopeCount", itemsToRemove.size()));

                Map<String, Object> removeOptions = new HashMap<>();
                removeOptions.put("removeDuplicates", false);

                // The item set's deduplication setting is only inspected on Nuix 7.0.0 or later;
                // earlier versions skip this check entirely.
                boolean requiredVersionSatisfied = executionContext.nuixVersion.compareTo(new Version("7.0.0")) >= 0;
                if (requiredVersionSatisfied) {
                    DeduplicationMethod deduplicationMethod = DeduplicationMethod.getDeduplicationMethod(itemSet.getSettings().get("deduplication").toString());
                    if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID || deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY) {
                        Exception e = new Exception(iu.getFormattedString("RemoveFromItemSetOperation.Exception.CannotRemoveItemsFromItemSetWithCustomDeduplicationMethod", deduplicationMethod));
                        LOGGER.error("Cannot remove items from Item Set with custom deduplication method: " + deduplicationMethod, e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    }
                }

                // Duplicate removal starts as false in the options map and is switched on only
                // when the removeDuplicates setting is true.
                if (removeDuplicates) {
                    stage = iu.getString("RemoveFromItemSetOperation.Stage.RemovingItems");
                    addExecutionLog(iu.getString("RemoveFromItemSetOperation.Log.RemovingItemSetDuplicates"));
                    removeOptions.put("removeDuplicates", true);
                }

                // The set is counted with an item-set query before and after removal. For example,
                // 1200 before and 1150 after logs 50 removed items, while a difference of 0 or
                // less raises a warning instead.
                long countItemSetItemsInitial = executionContext.nuixCase.count("item-set:\"" + itemSetName + "\"");

                itemSet.removeItems(itemsToRemove, removeOptions);

                long countItemSetItemsFinal = executionContext.nuixCase.count("item-set:\"" + itemSetName + "\"");
                long itemsRemoved = countItemSetItemsInitial - countItemSetItemsFinal;
                if (itemsRemoved > 0) {
                    addExecutionLog(iu.getNumeralString("RemoveFromItemSetOperation.Log.RemovedItems", (countItemSetItemsInitial - countItemSetItemsFinal)));
                } else {
                    addWarning(iu.getString("RemoveFromItemSetOperation.Warning.ItemSetDidNotContainAnyItemsInScope"));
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
        double percentageComplete = 0.0;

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
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (result.length() > 0) {
            result += " / ";
        }

        if (stage != null) {
            result += stage;
        }

        return result;
    }
}
