/*
 * Deletes a digest list on a background thread. It resolves the list name, logs the target
 * locations and passes both to a DigestHelper built for the current case. The helper is kept in a
 * field so that stopTriggered can forward stop requests and the progress methods can read its
 * progress and processed-item count during the run. A stop seen after the helper returns ends the
 * run as stopped rather than finished, and exceptions set the state to ERROR.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.digestlist.DigestHelper;
import com.selmevik.workflow.core.utils.digestlist.DigestLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeleteDigestListOperationImplementation extends DeleteDigestListOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DeleteDigestListOperation.class);

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                // Evaluate variables and parameters
                executionContext.closeAllTabs();
                digestListName = executionContext.evalParameters(digestListName, this);
                addExecutionLog(iu.getFormattedString("DeleteDigestListOperation.Log.DigestListName",
                        digestListName));
                addExecutionLog(iu.getFormattedString("DeleteDigestListOperation.Log.DeleteFrom",
                        getJoinedDigestLocations()));
                stageName = iu.getString("DeleteDigestListOperation.Stage.DeletingDigestList");
                // The helper exists only from this point; before it, stop requests and progress
                // queries find null and use their fallbacks.
                digestHelper = new DigestHelper(executionContext.nuixCase);
                digestHelper.deleteDigestList(digestListName, digestLocations);
                // This check runs after deleteDigestList returns, so a stop that arrives during
                // deletion reports the run as stopped instead of finished.
                if (stopRequested) {
                    trackStopped();
                    return;
                }
                addExecutionLog(iu.getString("DeleteDigestListOperation.Log.DigestListDeletedFromAllLocations"));
                trackFinished();
            } catch (ParameterException e) {
                LOGGER.error("Error evaluating parameters", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (IOException e) {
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

    /**
     * Joins each location's toString with "; " for the log. With the default three locations it
     * gives three entries, in the set's iteration order.
     */
    private String getJoinedDigestLocations() {
        List<String> locations = new ArrayList<>(3);
        for (DigestLocation location : digestLocations) {
            locations.add(location.toString());
        }
        return String.join("; ", locations);
    }

    private transient DigestHelper digestHelper;

    private transient String stageName;

    @Override
    protected void stopTriggered() {
        // A stop requested before the helper is created is not forwarded.
        if (digestHelper != null) {
            digestHelper.requestStop();
        }
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (! Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }
        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + stageName;
        }
        long itemsProcessed = 0;
        if (digestHelper != null) {
            itemsProcessed = digestHelper.getItemsProcessed();
        }
        if (itemsProcessed > 0) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + iu.getNumeralString("DeleteDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
        }
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        // Progress comes from the helper and is 0 until the helper exists. The clamps keep an
        // unfinished run at or below 0.9999 and a started run at or above 0.0001.
        double percentageComplete = 0;
        if (digestHelper != null) {
            percentageComplete = digestHelper.getExecutionProgress();
        }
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
}
