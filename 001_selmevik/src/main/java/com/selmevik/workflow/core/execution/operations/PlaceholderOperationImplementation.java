/*
 * Run-time form of the placeholder operation: starting it marks it finished at once without doing
 * any work. Its progress is derived solely from the execution state.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

public class PlaceholderOperationImplementation extends PlaceholderOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PlaceholderOperation.class);

    @Override
    public void startTriggered() throws Exception {
        // Calls trackFinished directly on the calling thread, with no worker thread, so the
        // operation completes within the start call.
        trackFinished();
    }

    @Override
    protected double getPercentageComplete() {
        // Yields 0 before start, 1 when FINISHED, and 0.0001 in every other state.
        double percentageComplete = this.executionState == ExecutionState.FINISHED ? 1 : 0;

        if (this.executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        // This lower clamp keeps a started but unfinished state above zero, so it differs from
        // NOT_STARTED.
        if (this.executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        return result;
    }

}
