/*
 * Runs the digest-list operation on a worker thread: it resolves the list names, logs the
 * settings, hands the whole combine-and-write step to a DigestHelper bound to the open case, then
 * logs the size of the resulting list. The helper is shared state: stopTriggered forwards stop
 * requests to it, and both progress methods read its progress and processed-item count, treating a
 * null helper as no progress. Errors end in the ERROR state with the exception kept.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.digestlist.DigestHelper;

import java.io.IOException;

public class ManageDigestListsOperationImplementation extends ManageDigestListsOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ManageDigestListsOperation.class);

    /**
     * Created on the worker thread, so it can be null when stop or progress is queried early;
     * every reader checks for null.
     */
    private transient DigestHelper digestHelper;
    /**
     * Set just before the main call, so the printable progress shows no stage until then.
     */
    private transient String stageName;

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                digestHelper = new DigestHelper(executionContext.nuixCase);

                // Parameters are evaluated on the worker thread, so a ParameterException here is
                // caught below and logged as a parameter error.
                digestListA = executionContext.evalParameters(digestListA, this);
                digestListB = executionContext.evalParameters(digestListB, this);
                resultName = executionContext.evalParameters(resultName, this);

                addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.DigestListA", digestListA));
                addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.DigestListB", digestListB));
                addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.Operation", digestOperation));
                addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.ResultingDigestListName", resultName));
                addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.ResultingDigestListLocation", resultLocation));

                // This only logs a notice; the flag itself is passed on to manageDigestLists
                // below.
                if(overwriteIfExists && digestHelper.getDigestListExists(resultName, resultLocation)) {
                    addExecutionLog(iu.getString("ManageDigestListsOperation.Log.OverwritingExistingDigestList"));
                }

                stageName = iu.getString("ManageDigestListsOperation.Stage.PerformingOperationAndWritingResultingList");

                // Stop requests reach the helper through stopTriggered while this call runs. Once
                // it returns, a pending stop marks the operation stopped and skips the size log
                // and trackFinished.
                int resultCount = digestHelper.manageDigestLists(digestListA, digestListB, digestOperation, resultName, resultLocation, overwriteIfExists);

                if (stopRequested) {
                    trackStopped();
                    return;
                }

                addExecutionLog(iu.getNumeralString("ManageDigestListsOperation.Log.ResultingDigestListSize", resultCount));

                trackFinished();

            } catch (ParameterException e) {
                LOGGER.error("Error evaluating parameters", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (IllegalArgumentException | IOException e) {
                exception = e;
                executionState = ExecutionState.ERROR;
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
    protected void stopTriggered() {
        // The helper is created on the worker thread and may not exist yet
        if (digestHelper != null) {
            digestHelper.requestStop();
        }
    }

    @Override
    public String getPrintablePercentageComplete() {
        // Builds text such as "42.00% / stage / count", adding " / " only when a part already
        // precedes the next one.
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }

            result += stageName;
        }

        long itemsProcessed = 0;

        if (digestHelper != null) {
            itemsProcessed = digestHelper.getItemsProcessed();
        }

        // The processed count appears only once it is above zero.
        if (itemsProcessed > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("ManageDigestListsOperation.Progress.ItemsProcessed", itemsProcessed);
        }

        return result;
    }

    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        if (digestHelper != null) {
            // The helper's progress is then clamped: below 0.9999 until FINISHED and at least
            // 0.0001 once started, so 1.0 reported mid-run shows as 0.9999.
            percentageComplete = digestHelper.getExecutionProgress();
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

}
