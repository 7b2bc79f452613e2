/*
 * Runs the build operation on a background thread that talks to the dataset REST service. It reads
 * the connection settings and dataset id from workflow parameters, then optionally waits for a
 * running build, optionally submits a new build, and optionally waits for that build to finish.
 * The thread writes a progress fraction and stage text into fields that the status methods read.
 * The first wait maps onto the 10–50 percent band and the second onto 60–100 percent. Both waits
 * poll once a second, check for stop requests between polls, and end in the ERROR state on a
 * timeout.
 */
package com.selmevik.workflow.core.execution.operations;

import com.google.common.base.CaseFormat;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceRestClient;

import java.io.IOException;

public class BrainspaceManageBuildOperationImplementation extends BrainspaceManageBuildOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceManageBuildOperation.class);
    
    /**
     * Written by the worker thread and read by the status methods. stageName stays empty until a
     * wait or the submission sets it.
     */
    private transient String stageName;
    private transient double percentageComplete;

    @Override
    public void startTriggered() throws Exception {
        // Returns as soon as the thread starts. The outcome is reported later through
        // trackFinished, trackStopped, or the exception and ERROR state set in the final catch.
        startTriggerThread = new Thread(() -> {
            try {

                stageName = "";

                BrainspaceRestClient brainspaceRestClient;
                Integer datasetId;

                String apiUrl = executionContext.evalParameters("{wfn_brainspace_api_url}", this);
                // The API key goes through protected-parameter evaluation, unlike the other three
                // values.
                String apiKey = executionContext.evalProtectedParameter("{wfn_brainspace_api_key_protected}");
                String certificateFingerprint = executionContext.evalParameters("{wfn_brainspace_api_certificate_fingerprint}", this);
                datasetId = executionContext.evalIntParameter("{brainspace_dataset_id}", this);

                brainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);

                percentageComplete = 0.1;

                if (waitForPreviousBuild) {

                    long duration;
                    long startTime;
                    String state;
                    String printableState;
                    long timeoutTime;
                    long minutesRemaining;

                    // Converts minutes to milliseconds; the default of 60 gives 3,600,000 ms.
                    duration = waitForPreviousBuildTimeout * 60 * 1000;

                    startTime = System.currentTimeMillis();

                    state = "UNKNOWN";
                    // CaseFormat turns API states into display text: UNKNOWN becomes Unknown and
                    // BUILD_CANCELED becomes BuildCanceled.
                    printableState = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state);

                    timeoutTime = startTime + duration;
                    minutesRemaining = (long) (Math.max(0, timeoutTime - System.currentTimeMillis()) / 1000. / 60.);

                    state = brainspaceRestClient.getDatasetBuildState(datasetId);

                    // Any of these six states means no build is running, so the loop is skipped
                    // without a warning, even when the last build failed or was canceled.
                    if (state.equals("COMPLETED") || state.equals("CREATED") || state.equals("FAILED") || state.equals("INGESTION_COMPLETED") || state.equals("INGESTION_FAILED") || state.equals("BUILD_CANCELED")) {

                        addExecutionLog(iu.getString("BuildBrainspaceDatasetOperation.Log.NoPreviousBuildRunning"));

                    } else {

                        addExecutionLog(iu.getString("BuildBrainspaceDatasetOperation.Log.WaitingForPreviousBuildToComplete"));
                        stageName = iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.WaitingForPreviousBuildToCompleteStatus", printableState);

                        while (true) {

                            // A stop is noticed only at the top of a pass, so it can lag by up to
                            // one poll plus the one-second sleep. Returning here skips
                            // trackFinished.
                            if (stopRequested) {
                                trackStopped();
                                return;
                            }

                            try {

                                state = brainspaceRestClient.getDatasetBuildState(datasetId);
                                LOGGER.info("Dataset state: " + state);

                                if (state.equals("COMPLETED") || state.equals("CREATED") || state.equals("INGESTION_COMPLETED")) {
                                    break;
                                } else if (state.equalsIgnoreCase("FAILED") || state.equalsIgnoreCase("BUILD_CANCELED") || state.equalsIgnoreCase("INGESTION_FAILED")) {
                                    addWarning(iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.PreviousBuildNotComplete", CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state)));
                                    break;
                                }

                            } catch (IOException ex) {
                                // A failed poll is logged and retried on the next pass. state
                                // keeps its last value, so the stage text repeats the previous
                                // state.
                                LOGGER.warn("Brainspace API error", ex);
                            }

                            printableState = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state);

                            timeoutTime = startTime + duration;
                            minutesRemaining = (long) (Math.max(0, timeoutTime - System.currentTimeMillis()) / 1000. / 60.);
                            stageName = iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.WaitingForPreviousBuildToCompleteStatus", printableState);
                            // Waiting for the previous build covers the 10%..50% range of progress
                            double waitPercentageComplete = Math.max(0, (System.currentTimeMillis() - startTime) / (double) duration);
                            // For example, 30 minutes into a 60-minute limit gives 0.1 + 0.4 × 0.5
                            // = 0.3.
                            percentageComplete = 0.1 + 0.4 * waitPercentageComplete;

                            if (System.currentTimeMillis() >= timeoutTime) {
                                // This IOException is outside the inner try, which wraps only the
                                // poll, so it reaches the outer catch and marks the operation as
                                // ERROR.
                                throw new IOException(iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.PreviousBuildNotComplete", printableState));
                            }

                            Thread.sleep(1000);

                        }

                    }

                }

                // Reached after the first wait ends or is skipped; progress jumps to 50 percent.
                percentageComplete = 0.5;

                if (buildDataset) {

                    stageName = iu.getString("UseBrainspaceDataset.Stage.SubmittingDataset");
                    addExecutionLog(iu.getString("UseBrainspaceDataset.Stage.SubmittingDataset"));

                    // Submission has no stop check or retry, so any exception it throws ends the
                    // run in the outer catch.
                    brainspaceRestClient.submitDataset(datasetId);

                }

                percentageComplete = 0.6;

                if (waitForBuildToComplete) {

                    long duration;
                    long startTime;
                    String state;
                    String printableState;
                    long timeoutTime;
                    long minutesRemaining;

                    // Same conversion as above: 60 minutes gives 3,600,000 ms.
                    duration = waitForBuildToCompleteTimeout * 60 * 1000;

                    startTime = System.currentTimeMillis();

                    state = "UNKNOWN";
                    printableState = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state);
                    timeoutTime = startTime + duration;
                    minutesRemaining = (long) (Math.max(0, timeoutTime - System.currentTimeMillis()) / 1000. / 60.);
                    // The stage text is set before the first poll, so the status shows Unknown
                    // until a state arrives.
                    stageName = iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.WaitingForBuildToCompleteStatus", printableState);

                    addExecutionLog(iu.getString("BuildBrainspaceDatasetOperation.Log.WaitingForBuildToComplete"));

                    while (true) {

                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        try {

                            state = brainspaceRestClient.getDatasetBuildState(datasetId);
                            LOGGER.info("Dataset state: " + state);

                            // Only COMPLETED ends this wait successfully. Unlike in the first
                            // wait, CREATED and the ingestion states are not treated as finished,
                            // so the loop keeps polling until the timeout.
                            if (state.equalsIgnoreCase("COMPLETED")) {
                                break;
                            } else if (state.equalsIgnoreCase("FAILED") || state.equalsIgnoreCase("BUILD_CANCELED")) {
                                // IllegalStateException is not caught by the IOException handler,
                                // so a failed or canceled build ends the run at once instead of
                                // being retried.
                                throw new IllegalStateException(iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.BuildNotComplete", CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state)));
                            }

                        } catch (IOException ex) {
                            LOGGER.warn("Brainspace API error", ex);
                        }

                        printableState = CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, state);

                        timeoutTime = startTime + duration;
                        minutesRemaining = (long) (Math.max(0, timeoutTime - System.currentTimeMillis()) / 1000. / 60.);
                        stageName = iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.WaitingForBuildToCompleteStatus", printableState);
                        // Waiting for the build covers the 60%..100% range of progress
                        double waitPercentageComplete = Math.max(0, (System.currentTimeMillis() - startTime) / (double) duration);
                        // For example, 15 minutes into a 60-minute limit gives 0.6 + 0.4 × 0.25 =
                        // 0.7.
                        percentageComplete = 0.6 + 0.4 * waitPercentageComplete;

                        if (System.currentTimeMillis() >= timeoutTime) {
                            throw new IOException(iu.getFormattedString("BuildBrainspaceDatasetOperation.Log.BuildNotComplete", printableState));
                        }

                        Thread.sleep(1000);

                    }

                }

                // Reached only when every enabled step has succeeded.
                trackFinished();

            } catch (Throwable e) {
                // Catching Throwable records every failure as the operation's exception with ERROR
                // state. This includes the timeout IOExceptions and an InterruptedException from
                // the sleep.
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        // The thread name includes the operation name, which makes the thread identifiable in logs
        // and thread dumps.
        startTriggerThread.setName("Examplesoft - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Returns the raw fraction written by the worker thread.
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {

        String result;

        result = "";

        double percentageComplete = -1d;

        // The initial -1 is overwritten at once. This local shadows the field and holds the
        // normalised value instead.
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            // A fraction of 0.3 prints as 30.00%, giving "30.00% / stage" once a stage is set. A
            // NaN fraction leaves only " / " followed by the stage.
            result = String.format("%.2f%%", percentageComplete * 100d);
        }

        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;

    }

}
