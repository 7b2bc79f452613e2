package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.ClusterRun;
import nuix.Item;

/**
 * Finds a cluster run in the case by name, adds the in-scope items to it if it exists, or creates
 * it from those items with recorded settings if createIfNotExists allows. Scope and name are
 * evaluated on the calling thread, and the search and case changes happen on a worker thread.
 * Progress reporting is coarse: getPercentageComplete gives fixed values per state, and stageName
 * tells which branch is running. Every failure path stores the exception and sets ERROR instead of
 * calling trackFinished.
 */
public class AddItemsToClusterRunOperationImplementation extends AddItemsToClusterRunOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddItemsToClusterRunOperation.class);

    /**
     * Transient, so run-time state is not persisted with the operation's options.
     */
    private transient ClusterRun clusterRun;
    private transient Set<Item> items;
    private transient Map clusterRunSettings;
    private transient String stageName;

    /**
     * Searches linearly with an exact, case-sensitive name match. It returns the first run with
     * that name, or null when none matches.
     */
    private ClusterRun getClusterRun (String clusterRunName) {
        final List<ClusterRun> clusterRuns = executionContext.nuixCase.getClusterRuns();
        for (final ClusterRun clusterRunCheck : clusterRuns) {
            if (clusterRunCheck.getName().equals(clusterRunName)) {
                return clusterRunCheck;
            }
        }
        return null;
    }

    @Override
    protected void startTriggered() throws Exception {
        // These steps run before the thread starts and outside any try, so an evaluation failure
        // is thrown from startTriggered itself rather than recorded as ERROR.
        executionContext.closeAllTabs();
        scope = executionContext.evalParameters(scope, this);
        clusterRunName = executionContext.evalParameters(clusterRunName, this);

        startTriggerThread = new Thread(() -> {
            try {
                boolean clusterRunExisted = false;
                long itemsInOriginalScope = 0;

                // The scope is combined with has-exclusion:0 so excluded items are not clustered.
                // The resulting count is what every later log and check uses.
                items = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "has-exclusion" + ":0"));
                itemsInOriginalScope = items.size();
                LOGGER.info("Scope count: " + itemsInOriginalScope);

                addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ClusterName", clusterRunName));
                addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ScopeQuery", scope));
                addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.ScopeCount", itemsInOriginalScope));

                // A failed lookup is only logged, and clusterRunExisted stays false, so the code
                // then takes the create path.
                try {
                    clusterRun = getClusterRun(clusterRunName);
                    clusterRunExisted = clusterRun != null;
                    addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ClusterRunExists", clusterRunExisted ? iu.getString("General.Yes") : iu.getString("General.No")));
                } catch (final Throwable e) {
                    LOGGER.warn(e.getMessage());
                }

                // For a missing run with createIfNotExists off, the missing-run error is thrown
                // before the empty-scope check below.
                if (!clusterRunExisted) {
                    LOGGER.warn("Cluster run '" + clusterRunName + "' does not exist");
                    if (!createIfNotExists) {
                        throw new Exception(iu.getFormattedString("AddItemsToClusterRunOperation.Exception.ClusterRunDoesNotExist", clusterRunName));
                    }

                    // Build the cluster run properties
                    LOGGER.info("Building cluster run properties");
                    // Initialize the map we will use for recording settings
                    clusterRunSettings = new HashMap<>();

                    // Capture current time as the cluster run time
                    final Date dateTime = new Date();

                    LOGGER.info("Setting property 'resemblanceThreshold' to '" + resemblanceThreshold + "'");
                    clusterRunSettings.put("resemblanceThreshold", resemblanceThreshold);
                    LOGGER.info("Setting property 'dateTime' to '" + dateTime + "'");
                    clusterRunSettings.put("dateTime", dateTime);
                    LOGGER.info("Setting property 'useNearDuplicates' to '" + useChainedNearDuplicates + "'");
                    clusterRunSettings.put("useNearDuplicates", useChainedNearDuplicates);
                    LOGGER.info("Setting property 'useEmailThreads' to '" + useEmailThreads + "'");
                    clusterRunSettings.put("useEmailThreads", useEmailThreads);
                }

                // If no items are found, throw an exception error
                if (itemsInOriginalScope == 0) {
                    throw new Exception(iu.getString("AddItemsToClusterRunOperation.Exception.ClusterRunNoItems"));
                }

                LOGGER.info("Cluster run '" + clusterRunName + "' found");
                if (clusterRunExisted) {
                    stageName = iu.getString("AddItemsToClusterRunOperation.Stage.AddingItems");
                    LOGGER.info("Adding items to cluster run");
                    // addToClusterRun reporting false becomes an exception whose message includes
                    // the number of items that were meant to be added.
                    final boolean clusterRunItemsAdded = executionContext.nuixCase.addToClusterRun(clusterRunName, items);
                    if (!clusterRunItemsAdded) {
                        LOGGER.warn("Failed to add items to '" + clusterRunName + "'");
                        throw new Exception(iu.getNumeralString("AddItemsToClusterRunOperation.Exception.FailedToAddItems", itemsInOriginalScope));
                    }
                    LOGGER.info("Added " + itemsInOriginalScope + "items to cluster run '" + clusterRunName + "'");
                    addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.AddedToClusterRun", itemsInOriginalScope));
                } else {
                    stageName = iu.getString("AddItemsToClusterRunOperation.Stage.CreatingClusterRun");
                    LOGGER.info("Creating cluster run");
                    // The run is looked up again after generation, and the operation succeeds only
                    // if generation reported true and the run can now be found by name.
                    final boolean clusterRunCreated = executionContext.nuixCase.generateClusterRun(clusterRunName, items, clusterRunSettings);
                    clusterRun = getClusterRun(clusterRunName);
                    if (clusterRun == null || !clusterRunCreated) {
                        LOGGER.warn("Failed to create cluster run '" + clusterRunName + "'");
                        throw new Exception(iu.getFormattedString("AddItemsToClusterRunOperation.Exception.FailedToCreateClusterRun", clusterRunName));
                    }

                    LOGGER.info("Created cluster run '" + clusterRunName + "' with " + itemsInOriginalScope + " items");
                    addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.CreatedClusterRun", itemsInOriginalScope));
                }

            } catch (final Throwable e) {
                LOGGER.error("Operation unchecked exception");
                this.exception = e;
                executionState = ExecutionState.ERROR;
                return;
            }
            trackFinished();
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Resume, pause and stop only log a warning, and the worker thread keeps running.
     */
    @Override
    protected void resumeTriggered() {
        LOGGER.warn("Resume triggered - not supported");
        return;
    }

    @Override
    protected void pauseTriggered() {
        LOGGER.warn("Pause triggered - not supported");
        return;
    }

    @Override
    protected void stopTriggered() {
        LOGGER.warn("Stop triggered - not supported");
        return;
    }

    @Override
    public void updateState() {

    }

    /**
     * For example, a normalized value of 0.0001 gives "0.01%", which becomes "0.01% / " followed
     * by the stage name once a branch has set stageName.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        final double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if ((stageName != null) && (stageName.length() > 0)) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + stageName;
        }

        return result;
    }

    /**
     * Not started gives 0.0, finished gives 0.9999, and any other state gives 0.0001, so progress
     * never shows as partial between the two.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;

        if (executionState == ExecutionState.FINISHED) {
            percentageComplete = 0.9999;
        } else if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = 0.0001;
        }

        return percentageComplete;
    }


}
