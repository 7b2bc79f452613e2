/*
 * Runs one dtSearch index action (build, activate, compress or deactivate) against a Relativity
 * workspace on a background thread. The worker reads the connection settings and workspace id from
 * workflow parameters, finds the target index among the workspace's dtSearch indexes, and asks the
 * REST client to run the action. If waitForCompletion is set, it polls index progress once a
 * second until the job reports its end stage or a stop is requested. The worker writes the
 * progress fraction and stage label into volatile fields, which the progress getters read from
 * other threads. Any failure is stored in exception and sets the ERROR state instead of
 * propagating.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.IndexBuildProgress;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityDtSearchIndexAction;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;
import com.selmevik.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.List;

public class RelativityDtSearchOperationImplementation extends RelativityDtSearchOperation {

    /**
     * The logger is keyed to the parent operation class, not this implementation.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityDtSearchOperation.class);

    /**
     * Volatile because only the worker thread writes these fields while progress getters read them
     * from other threads.
     */
    private transient volatile double percentageComplete;
    private transient volatile String stageName;

    /**
     * Defaults select the index by name with an empty identifier, run a FULL action and return
     * without waiting for the job.
     */
    public RelativityDtSearchOperationImplementation() {
        requiresCase = false;
        searchProviderIdentifier = "";
        searchProviderIdentifierType = RelativityIdentifierType.NAME;
        relativityDtSearchAction = RelativityDtSearchIndexAction.FULL;
        waitForCompletion = false;
    }

    @Override
    protected void startTriggered() throws Exception {
        // The work runs on its own thread so startTriggered returns at once; the outcome is
        // signalled later through trackFinished or the ERROR state.
        startTriggerThread = new Thread(() -> {
            try {
                // valueOf throws if the parameter text matches no constant; that exception, like
                // the RSAPI rejection, lands in the catch below.
                RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
                if (relativityRestVersion == RelativityRestVersion.RSAPI) {
                    throw new IOException(iu.getString("RelativityScriptOperation.Exception.CannotRunScriptRSAPI"));
                }
                
                String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
                String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
                String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
                // The password goes through the protected-parameter evaluator rather than
                // evalParameters.
                String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
                // parseLong throws NumberFormatException when the workspace id parameter is not
                // numeric, which ends the run in ERROR.
                Long relativityWorkspaceId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));

                // The field is overwritten with its evaluated value, so a later run evaluates the
                // already-resolved text.
                searchProviderIdentifier = executionContext.evalParameters(searchProviderIdentifier, this);

                RelativityClient relativityRestClient = RelativityClient.getInstance(
                        relativityRestVersion,
                        EndpointType.valueOf(relativityEndpointType),
                        relativityHostname,
                        relativityUsername,
                        relativityPassword
                );

                stageName = iu.getString("RelativityDtSearchOperation.Stage.GettingSearchProvider");
                long relativitySearchProviderArtifactId = -1;
                List<EligibleObject> eligibleSearchProviders = relativityRestClient.getDtSearchIndexes(relativityWorkspaceId);
                // The identifier is matched by the configured identifier type; null means no index
                // matched and the run fails with an IOException naming the identifier.
                EligibleObject eligibleSearchProvider = RelativityUtils.getInstance().filterEligibleObject(
                        searchProviderIdentifier, 
                        searchProviderIdentifierType, 
                        eligibleSearchProviders, 
                        RelativityFieldType.DT_INDEX);
                if (eligibleSearchProvider == null) {
                    throw new IOException(iu.getFormattedString("RelativityDtSearchOperation.Exception.MissingSearchProvider",searchProviderIdentifier));
                } else {
                    addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.SearchProvider",eligibleSearchProvider.getName()));
                    relativitySearchProviderArtifactId = eligibleSearchProvider.getArtifactId();
                }

                // Progress moves in fixed steps: 0.1 after lookup, 0.33 before the call, 0.45
                // after it, then 0.99 at the end.
                percentageComplete = 0.1;

                addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.RunningAction",relativityDtSearchAction.toString()));

                // FULL, and any action without its own case, shows the Building label.
                switch (relativityDtSearchAction) {
                    case ACTIVATE:
                        stageName = iu.getString("RelativityDtSearchOperation.Stage.Activating");
                        break;
                    case COMPRESS:
                        stageName = iu.getString("RelativityDtSearchOperation.Stage.Compressing");
                        break;
                    case DEACTIVATE:
                        stageName = iu.getString("RelativityDtSearchOperation.Stage.Deactivating");
                        break;
                    default:
                        stageName = iu.getString("RelativityDtSearchOperation.Stage.Building");
                        break;
                }

                percentageComplete = 0.33;

                relativityRestClient.runDtSearchIndexAction(
                        relativityWorkspaceId, 
                        relativitySearchProviderArtifactId, 
                        relativityDtSearchAction);

                percentageComplete = 0.45;

                if (waitForCompletion) {
                    addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.WaitingForActionToFinish",relativityDtSearchAction));
                    
                    IndexBuildProgress progress = null;
                    while (true) {
                        // Checked once per poll, so a stop takes effect within about one second
                        // plus the duration of the progress call.
                        if (stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }

                        // A null result, or null fields in it, leaves the progress and label
                        // unchanged, and polling continues.
                        progress = relativityRestClient.getIndexBuildProgress(
                            relativityWorkspaceId, 
                            relativitySearchProviderArtifactId
                        );

                        if (progress != null) {
                            if (progress.getJobStage() != null) {
                                // A job stage of -999 marks the end of the index action
                                if (progress.getJobStage() == -999) {
                                    if (progress.getTotalIndexed() != null) {
                                        addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.TotalIndexed",progress.getTotalIndexed()));
                                    }
                                    if (progress.getTotalErrored() != null) {
                                        addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.TotalErrored",progress.getTotalErrored()));
                                    }
                                    break;
                                } else {
                                    // Each stage adds 0.125; for example, stage 2 gives 0.45 +
                                    // 0.25 = 0.70 and stage 4 gives 0.95.
                                    percentageComplete = 0.45 + progress.getJobStage() * 0.125;
                                }
                            }
                            if (progress.getJobStatus() != null) {
                                // The job status text from the server replaces the stage label.
                                if (!progress.getJobStatus().equals(stageName)) {
                                    stageName = progress.getJobStatus();
                                }
                            }
                        }

                        // An interrupt during the sleep throws InterruptedException, which the
                        // catch turns into ERROR.
                        Thread.sleep(1000);
                    }
                }

                percentageComplete = 0.99;

                addExecutionLog(iu.getFormattedString("RelativityDtSearchOperation.Log.FinishedCommand",relativityDtSearchAction));

                trackFinished();
            } catch(Exception e) {
                LOGGER.error("Operation unchecked exception",e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }
    
    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // For example, a normalized value of 0.7 with the stage "Building" gives "70.00% /
        // Building"; a NaN value yields only the stage part, and with no stage either the result
        // is empty.
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }
        return result;
    }
    
}
