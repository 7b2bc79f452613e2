/*
 * Evaluates the operation's parameters and prepares the export folder, then searches the case on a
 * worker thread for items in scope that are not excluded, optionally widens them to their
 * families, and adds each one to a Nuix logical image exporter before closing it. The item loop
 * updates stageCount and failedCount, which getPercentageComplete and
 * getPrintablePercentageComplete read to report progress while the worker runs. A failure on a
 * single item is counted and logged without stopping the export. Any other error closes the
 * exporter if it is still open and puts the operation into the ERROR state.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.LogicalImageExporter;

public class LogicalImageExportOperationImplementation extends LogicalImageExportOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogicalImageExportOperation.class);

    transient Map<String, Integer> stageNameToId;
    /**
     * Counts items attempted so far, successes and failures alike. It is an AtomicLong because the
     * worker thread writes it while the progress methods read it. It stays null until
     * startTriggered runs, which is why the readers check for null.
     */
    private transient AtomicLong stageCount;
    /**
     * Set once to the item count after family expansion, before the loop starts; while it is 0 the
     * progress ratio is not computed.
     */
    private transient long stageTotal;
    private transient AtomicLong failedCount;

    @Override
    public void startTriggered() throws Exception {
        // Parameters are evaluated on the calling thread before the worker starts, so the worker
        // only sees the resolved scope, folder, name and numbers.
        scope = executionContext.evalParameters(scope, this);
        exportFolder = executionContext.evalParameters(exportFolder, this);
        name = executionContext.evalParameters(name, this);
        caseNumber = executionContext.evalParameters(caseNumber, this);
        evidenceNumber = executionContext.evalParameters(evidenceNumber, this);

        failedCount = new AtomicLong(0);

        stageCount = new AtomicLong(0);

        File exportFolderFile = new File(exportFolder);

        // mkdirs also creates any missing parent folders; an existing folder is reused as it is.
        if (!exportFolderFile.exists()) {
            exportFolderFile.mkdirs();
        }

        exportFolder = exportFolderFile.getCanonicalPath();

        LOGGER.info("Canonical export folder: " + exportFolder);

        // The canonical path is published as {last_export_folder} before the worker starts, so it
        // is set even if the export later fails.
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", exportFolder));

        startTriggerThread = new Thread(() -> {
            LogicalImageExporter logicalImageExporter = null;
            try {
                executionContext.closeAllTabs();

                Map<String, Object> options = new HashMap<>();
                options.put("caseNumber", caseNumber);
                options.put("evidenceNumber", evidenceNumber);

                logicalImageExporter = executionContext.nuixUtilities.createLogicalImageExporter(exportFolder, name, options);

                // ANDing has-exclusion:0 into the scope keeps excluded items out of the image; the
                // scope log below still shows the scope as the user entered it.
                String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");

                LOGGER.info("Searching for " + scopeQuery);

                addExecutionLog(iu.getFormattedString("LogicalImageExportOperation.Log.ScopeQuery", scope));

                Set<Item> items = executionContext.nuixCase.searchUnsorted(scopeQuery);

                // The scope count is logged before family expansion and stageTotal after it, so 10
                // hits whose families hold 30 items in all log 10 and then 30.
                long itemsInScope = items.size();

                addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.ScopeCount", itemsInScope));

                if (includeFamilies) {
                    items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
                    addExecutionLog(iu.getString("LogicalImageExportOperation.Log.IncludeFamilyMembers"));
                }

                stageTotal = items.size();

                addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.EffectiveCount", stageTotal));

                if (items.size() > 0) {
                    for (Item item : items) {
                        // Stop is checked before each item; the thrown exception goes to the outer
                        // catch, which closes the exporter.
                        if (stopRequested) {
                            throw new WorkflowExecutionStopRequested();
                        }

                        // Each item's Throwable is caught so one bad item does not abort the
                        // export; it is counted, tracked as failed and logged with its GUID.
                        try {
                            logicalImageExporter.addItem(item);
                            trackItemProcessed(item.getType().getName(), false);
                            addOperationRunningLog(iu.getFormattedString("OperationStats.Exported", String.join("/", item.getPathNames())));
                        } catch (Throwable e) {
                            failedCount.incrementAndGet();
                            trackItemProcessed(item.getType().getName(), true);
                            addOperationRunningLog(iu.getFormattedString("OperationStats.Failed", String.join("/", item.getPathNames())));
                            LOGGER.error("Cannot export item " + item.getGuid(), e);
                        }

                        // Incremented for failed items too, so stageCount reaches stageTotal and
                        // the progress ratio reaches 1 even when some items fail.
                        stageCount.incrementAndGet();
                    }

                    addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.ExportedCount", stageCount.get()));

                    // Setting the reference to null after close stops the outer catch from closing
                    // it a second time if a later step throws.
                    logicalImageExporter.close();
                    logicalImageExporter = null;

                    if (failedCount.get() != 0) {
                        addWarning(iu.getNumeralString("LogicalImageExportOperation.Warning.ErrorsDuringExport", failedCount.get()));
                    }

                    // The name and folder are logged only when at least one item was attempted.
                    if (stageCount.get() > 0) {
                        addExecutionLog(iu.getFormattedString("LogicalImageExportOperation.Log.ExportName", name));
                        addExecutionLog(iu.getFormattedString("LogicalImageExportOperation.Log.ExportFolder", exportFolder));
                    }

                    trackFinished();

                } else {
                    // With no matching items the exporter is still closed, and the operation
                    // finishes with a warning rather than an error.
                    addWarning(iu.getString("LogicalImageExportOperation.Warning.NoItemsMatchedSearchQuery"));
                    LOGGER.warn("No items matched search query");
                    logicalImageExporter.close();
                    logicalImageExporter = null;
                    trackFinished();
                }

            } catch (Throwable e) {
                // The exporter is null here if its creation failed or if it was already closed on
                // the normal path.
                if (logicalImageExporter != null) {
                    try {
                        logicalImageExporter.close();
                    } catch (Throwable closeError) {
                        LOGGER.error("Cannot close logical image exporter", closeError);
                    }
                }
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
        double percentageComplete = 0;
        double stagePercentageComplete = 0;

        // Ratio of attempted items to the total, e.g. 250 of 1000 gives 0.25; it stays 0 before
        // the total is known or the counter exists.
        if (stageTotal > 0 && stageCount != null) {
            stagePercentageComplete = (double) stageCount.get() / stageTotal;
        }
        percentageComplete = stagePercentageComplete;

        // Until FINISHED the value is capped at 0.9999 so it never shows 100% early; once started
        // it is raised to at least 0.0001 so it shows as begun before the first item.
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
        double percentageComplete = -1;

        percentageComplete = getNormalizedPercentageComplete();

        // Formats, e.g., 0.4567 as "45.67%"; a NaN value leaves the percentage out.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (result.length() > 0) {
            result += " / ";
        }

        // Shows the initializing stage until the first item is attempted, then the exporting stage
        // followed by the number of items attempted.
        if (stageCount == null || stageCount.get() == 0) {
            String exportStage = iu.getString("LogicalImageExportOperation.Progress.Initializing");
            result += exportStage;
        } else {
            String exportStage = iu.getString("LogicalImageExportOperation.Progress.Exporting");
            result += exportStage;
            result += iu.getNumeralString("LogicalImageExportOperation.Progress.ItemsProcessed", stageCount.get());
        }

        return result;
    }
}
