/*
 * Deletes a case item set by name on a background thread, after evaluating parameters in the name.
 * A missing set ends the run in ERROR with a localized exception and nothing is deleted. Otherwise
 * the set is deleted and the run marked finished, and progress shows only the state clamps and the
 * stage label.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import nuix.ItemSet;

public class DeleteItemSetOperationImplementation extends DeleteItemSetOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DeleteItemSetOperation.class);

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                // Eval parameters
                executionContext.closeAllTabs();
                // The evaluated name replaces the configured one, so later logs and errors show
                // the resolved text.
                itemSetName = executionContext.evalParameters(itemSetName, this);
                addExecutionLog(iu.getFormattedString("DeleteItemSetOperation.Log.ItemSetName", itemSetName));
                // Check item set exists
                ItemSet itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);
                // A missing set is reported by storing the exception and returning, not by
                // throwing, so the catch below is not used.
                if (itemSet == null) {
                    Exception e = new Exception(iu.getFormattedString("DeleteItemSetOperation.Exception."
                            + "DoesNotExist", itemSetName));
                    LOGGER.error("Item set " + itemSetName + " does not exist", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }
                stage = iu.getString("DeleteItemSetOperation.Stage.DeletingItemSet");
                // Delete the item set
                executionContext.nuixCase.deleteItemSet(itemSet);
                addExecutionLog(iu.getString("DeleteItemSetOperation.Log.DeletedItemSet"));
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
        // The base value is always 0, so the result is 0 before the run starts and 0.0001 in every
        // other state, FINISHED included.
        double percentageComplete = 0;
        // If not finished, not complete (0.9999)
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        // If not the initial state, not 0% complete (0.0001)
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

    private transient String stage;

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (! Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }
        // The separator is added whenever stage is non-null, even if it is empty; before the stage
        // is set, only the percentage shows.
        if (result.length() > 0 && stage != null) {
            result = result + " / ";
        }
        if (stage != null) {
            result = result + stage;
        }
        return result;
    }
}
