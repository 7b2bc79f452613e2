/*
 * Exports the native file of each item matched by a scope query, with stored data regenerated,
 * into a temporary folder that is deleted afterwards; the logs report this as populating binary
 * stores. startTriggered works on its own thread: it copies optional worker parameters into the
 * shared execution context, runs the search, and passes the items to runItems either all at once
 * or in consecutive slices of splitWorkAt items. runItems configures a batch exporter, starts the
 * job asynchronously, keeps requesting remote workers while the job runs, then waits for the job
 * and adds its failed count to totalFailedItems. The pause, resume and stop hooks, the progress
 * methods and the item listener all act on exportProcessingJob, which holds the job of the part
 * currently running.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;

import org.apache.commons.io.FileUtils;

public class PopulateBinaryStoreOperationImplementation extends PopulateBinaryStoreOperation implements RemoteWorkerBasedOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PopulateBinaryStoreOperation.class);

    /**
     * Stage names in the order the export job goes through them. getPercentageComplete uses a
     * stage's index as the number of stages already finished, and getPrintablePercentageComplete
     * treats index 3 as the main export stage. A stage missing from this list gets index -1.
     */
    private static final transient List<String> exportStages = Arrays.asList("NATIVE", "STORED_EMAIL_FIXUP", "NUMBERING", "BINARY_STORE", "FILE_NAMING", "SET_FILE_TIMES", "DIGEST");

    /**
     * Job of the part currently running; each runItems call replaces it, and the control hooks and
     * progress methods read it from other threads.
     */
    private transient ExportProcessingJob exportProcessingJob;
    /**
     * Output folder for the exporter: tempFolder if set, otherwise the worker temp folder,
     * otherwise the case's temp folder, always with "/populate-binary-store" appended; runItems
     * deletes it after each part.
     */
    private transient String exportFolder;
    /**
     * Whether the last updateState call saw the job paused, so each change between paused and
     * running raises a single transient warning.
     */
    private transient boolean isPaused;

    /**
     * Fraction of the scope covered by earlier parts, and the fraction covered by the current
     * part; getPercentageComplete maps the job's own 0..1 progress into this window. While
     * partSizePercentage is 0 no mapping is done.
     */
    private transient double partStartPercentage;
    private transient double partSizePercentage;
    /**
     * Number of the current part, starting at 1; runItems receives it as partId and logs repeated
     * messages only when partId <= 1.
     */
    private transient int workPart;
    /**
     * Failed item counts summed over all parts, used for the closing warning and for the count
     * reported as populated.
     */
    private transient long totalFailedItems;

    /**
     * Starts the work on a new thread and returns at once; any Throwable raised on that thread is
     * stored in exception and sets the state to ERROR rather than propagating.
     */
    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                try {
                    // Each optional parameter is parsed on its own; if it does not evaluate to an
                    // integer, the parse throws and the empty catch keeps the previous context
                    // value. Any value that parses turns on workflowParallelSettings, so runItems
                    // uses the workflow's worker settings instead of the profile's.
                    executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
                    executionContext.workflowParallelSettings = true;
                    addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
                } catch (Exception exc) {
                }
                try {
                    executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
                    executionContext.workflowParallelSettings = true;
                    addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
                } catch (Exception exc) {
                }
                try {
                    executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
                    executionContext.workflowParallelSettings = true;
                    addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
                } catch (Exception exc) {
                }
                try {
                    // The job broker address is read only when the port parses. When broker
                    // workers are also configured, both fields are cleared, so runItems neither
                    // sets the job broker address nor runs its job-broker loop.
                    executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
                    executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
                    if (executionContext.workflowBrokerWorkersCount > 0) {
                        executionContext.jobBrokerPort = 0;
                        executionContext.jobBrokerIp = null;
                        addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
                    }
                } catch (Exception exc) {
                }
                // Resolves parameters in the worker temp folder path, which later serves as an
                // export folder fallback and as the workerTemp setting.
                executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

                executionContext.closeAllTabs();
                // The scope is resolved before it is logged and searched, so the log shows the
                // query actually run.
                scope = executionContext.evalParameters(scope, this);
                addExecutionLog(iu.getFormattedString("PopulateBinaryStoreOperation.Log.ScopeQuery", scope));
                List<Item> itemsInScope = executionContext.nuixCase.search(scope);

                long itemsInScopeCount = itemsInScope.size();
                addExecutionLog(iu.getNumeralString("PopulateBinaryStoreOperation.Log.ScopeCount", itemsInScopeCount));

                // An empty scope finishes immediately, before any exporter is created or any
                // folder is touched.
                if (itemsInScope.size() == 0) {
                    trackFinished();
                    return;
                }

                if (tempFolder == null || tempFolder.length() == 0) {
                    exportFolder = executionContext.workflowLocalWorkersTempFolder;
                    if (exportFolder == null || exportFolder.trim().length() == 0) {
                        LOGGER.info("Using worker temp folder inside case");
                        exportFolder = executionContext.nuixCase.getLocation() + "/temp";
                    } else {
                        LOGGER.info("Using worker temp folder from last configuration operation");
                    }
                } else {
                    exportFolder = tempFolder;
                }
                // The fixed subfolder keeps this operation's output apart from the rest of the
                // temp folder, because runItems deletes exportFolder recursively after each part.
                exportFolder += "/populate-binary-store";

                // Work is split only when the scope holds more than splitWorkAt items. Example:
                // 25,000 items with splitWorkAt 10,000 gives parts 1 to 3 of 10,000, 10,000 and
                // 5,000 items, with partStartPercentage 0, 0.4 and 0.8 and partSizePercentage 0.4,
                // 0.4 and 0.2.
                if (splitWork && itemsInScopeCount > splitWorkAt) {
                    addExecutionLog(iu.getNumeralString("General.Log.SplitWorkAt", splitWorkAt));

                    LOGGER.info("Performing work in parts");
                    int N = splitWorkAt;
                    int addedForWork = 0;
                    workPart = 0;
                    while (addedForWork < itemsInScope.size()) {
                        // A stop is noticed here only between parts; a stop during a part is
                        // handled inside runItems.
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        List<Item> partItems = new ArrayList<>();

                        partStartPercentage = ((double) addedForWork) / itemsInScope.size();
                        LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());

                        workPart += 1;
                        // End index of the slice, exclusive and capped at the scope size so the
                        // last part may be shorter than N.
                        int nextItemId = Math.min(addedForWork + N, itemsInScope.size());

                        // Copies the slice into a new list that is passed to runItems for this
                        // part.
                        partItems.addAll(itemsInScope.subList(addedForWork, nextItemId));
                        LOGGER.info("Preparing work on part from " + addedForWork + " to " + (nextItemId - 1));

                        addedForWork = nextItemId;
                        LOGGER.info("Added to part: " + addedForWork);

                        double trancheEndPercentage = ((double) addedForWork) / itemsInScope.size();
                        partSizePercentage = trancheEndPercentage - partStartPercentage;

                        LOGGER.info("Starting work on part " + workPart);
                        addExecutionLog(iu.getNumeralFormattedString("General.Log.WorkPart", partItems.size(), workPart));
                        runItems(partItems, workPart);
                    }
                    LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());
                } else {
                    // Unsplit run, passed as part id 0; workPart and the part percentages are not
                    // set on this path.
                    runItems(itemsInScope, 0);
                }
                // The populated count is the scope size minus the failures summed over every part.
                if (totalFailedItems > 0) {
                    addWarning(iu.getNumeralString("PopulateBinaryStoreOperation.Warning.FailedToPopulateBinaryStoresOf", totalFailedItems));
                }
                addExecutionLog(iu.getNumeralString("PopulateBinaryStoreOperation.Log.PopulatedBinaryStoresOf", itemsInScopeCount - totalFailedItems));
                trackFinished();
            } catch (Throwable exc) {
                LOGGER.error("Operation unchecked exception", exc);
                exception = exc;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread is named after the operation so it can be identified in logs and thread
        // dumps.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Exports one list of items as a single processing job and blocks until the job completes.
     * Parallel settings are layered: configuration defaults, then either the workflow's worker
     * settings or a check of the profile, then defaults for a missing runLocalWorkers, a
     * command-line worker temp and a job broker address. Once the job is started, up to three
     * loops request remote workers while it runs. Checked exceptions are thrown to startTriggered,
     * which records them as an error.
     */
    private void runItems(List<Item> partItemsInScope, int partId) throws Exception {
        // Create our batch exporter
        BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
        // Attach our item event listener
        batchExporter.whenItemEventOccurs(this::itemProcessed);

        Map<String, Object> productOptions = new HashMap<>();
        // Native product with stored data regenerated and files named by GUID; the files
        // themselves are deleted with exportFolder at the end of this method.
        productOptions.put("regenerateStored", true);
        productOptions.put("naming", "guid");

        batchExporter.addProduct("native", productOptions);

        Map<String, Object> numberingOptions = new HashMap<String, Object>();
        // Numbering creates no production set, so the export leaves none behind in the case.
        numberingOptions.put("createProductionSet", false);
        batchExporter.setNumberingOptions(numberingOptions);

        ConfigurationParser configurationParser = new ConfigurationParser();
        // Defaults come from the configuration's legal export settings; the workflow branch below
        // overrides individual keys.
        batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());
        if (executionContext.workflowParallelSettings) {
            LOGGER.info("Setting workflow-defined parallel settings");

            Map<String, Object> parallelSettings = batchExporter.getParallelProcessingSettings();

            // A local worker count of 0 turns local workers off but still sets workerCount to 1.
            // The warning is raised on the first part only.
            if (executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelSettings.put("runLocalWorkers", false);
                if (partId <= 1) {
                    addWarning(iu.getString("LegalExportOperation.Warning.OperationMustUseAtLeastLocalWorker"));
                }
                parallelSettings.put("workerCount", 1);
            } else {
                LOGGER.info("Setting runLocalWorkers to true");
                parallelSettings.put("runLocalWorkers", true);
                // The configured count is capped by the licence: with 8 licensed workers and 12
                // configured, 8 are used.
                parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));

            }

            // The worker temp folder is created before it is set as workerTemp; if that fails, the
            // IOException ends the operation through startTriggered's catch.
            try {
                Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
            } catch (Throwable t) {
                throw new IOException(iu.getString("LegalExportOperation.Exception.InvalidWorkerTempFolder"), t);
            }
            parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
            parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);

            // When broker workers are requested, the workflow broker address is added to the
            // settings.
            if (executionContext.workflowBrokerWorkersCount > 0) {
                parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
            }

            try {
                batchExporter.setParallelProcessingSettings(parallelSettings);
            } catch (Throwable t) {
                throw new IOException(iu.getString("LegalExportOperation.Exception.CannotSetParallelProcessingSettings"), t);
            }
        } else {
            // Profile configuration
            if (Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
                if (partId <= 1) {
                    addWarning(iu.getString("LegalExportOperation.Warning.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
                }
                executionContext.workflowBrokerWorkersCount = 10;
                executionContext.workflowParallelSettings = true;
            }
        }

        // A missing runLocalWorkers key is treated as local workers on, with the licensed worker
        // count.
        Boolean runLocalWorkers = (Boolean) batchExporter.getParallelProcessingSettings().get("runLocalWorkers");
        if (runLocalWorkers == null) {
            batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
            batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
            runLocalWorkers = true;
        }
        if (runLocalWorkers) {
            Integer configurationWorkerCount = (Integer) batchExporter.getParallelProcessingSettings().get("workerCount");
            if (configurationWorkerCount != null && partId <= 1) {
                // The logged count is the configured worker count capped by the licence, shown for
                // the first part only.
                addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));
            }

            Object workerTemp = batchExporter.getParallelProcessingSettings().get("workerTemp");
            // The system property nuix.worker.tmpdir replaces any workerTemp already chosen.
            String commandLineWorkerTemp = System.getProperty("nuix.worker.tmpdir");
            if (commandLineWorkerTemp != null) {
                LOGGER.warn("Setting worker temp from command line");
                batchExporter.getParallelProcessingSettings().put("workerTemp", commandLineWorkerTemp);
                workerTemp = commandLineWorkerTemp;
            }
            if (partId <= 1) {
                if (workerTemp != null) {
                    addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.WorkerTemp", workerTemp));
                } else {
                    addExecutionLog(iu.getString("LegalExportOperation.Log.WorkerTempUndefined"));
                }
            }
        }

        // A job broker address is written last, so it replaces any workerBrokerAddress set above.
        if (executionContext.jobBrokerIp != null) {
            if (partId <= 1) {
                addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
            }
            batchExporter.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
        }

        // Starts the export and returns immediately; the loops below run while the job is working.
        exportProcessingJob = batchExporter.exportItemsAsync(partItemsInScope);

        // Dashes are removed only for this log line; getProcessingJobGuid returns the GUID
        // unchanged.
        String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
        LOGGER.info("Processing Job Guid: " + processingJobGuid);

        // Without workflow settings the second loop below starts from the full broker target.
        int remainingBrokerWorkersCount = executionContext.workflowBrokerWorkersCount;
        // First loop: each call requests every worker still pending. Example: with a target of 10,
        // a first call that adds 4 leaves 6, and the next call requests 6. It stops once none are
        // pending, the job has finished or a stop is requested.
        if (executionContext.workflowParallelSettings) {
            int workersPendingCount = executionContext.workflowBrokerWorkersCount;
            int failedAttempts = 0;
            while (workersPendingCount > 0 && exportProcessingJob != null && !exportProcessingJob.hasFinished() && !stopRequested) {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException(iu.getString("PopulateBinaryStoreOperation.Exception.Aborting"));
                    }

                    LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                    AddedWorkers addedWorkers = exportProcessingJob.addWorkers(workersPendingCount);

                    int addedWorkersCount = addedWorkers.getCount();
                    if (addedWorkersCount > 0) {
                        InetAddress workersInetAddress = addedWorkers.getAddress();
                        if (workersInetAddress != null) {
                            String workersAddress = workersInetAddress.toString();
                            LOGGER.info("Added " + addedWorkersCount + " workers on " + workersAddress);
                            addExecutionLog(iu.getFormattedString("PopulateBinaryStoreOperation.Log.AddedRemoteWorkers", addedWorkersCount, workersAddress));
                        }

                        workersPendingCount -= addedWorkersCount;
                    } else {
                        failedAttempts++;
                        // The warning is raised once, on the tenth call that adds no workers, and
                        // reports how many were added up to that point.
                        if (failedAttempts == 10) {
                            int totalWorkersAdded = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                            addWarning(iu.getFormattedString("PopulateBinaryStoreOperation.Warning.AttemptedToStartInitially", executionContext.workflowBrokerWorkersCount, totalWorkersAdded == 0 ? "none" : "only " + totalWorkersAdded));
                        }
                    }
                    LOGGER.info(workersPendingCount + " remote workers remain to be added");
                    try {
                        // Waits one second between calls, or one minute once 60 calls have added
                        // no workers.
                        Thread.sleep(1000 * (failedAttempts < 60 ? 1 : 60));
                    } catch (InterruptedException e) {
                        LOGGER.error("Unexpected error", e);
                        throw e;
                    }
                } catch (LicenceException exc) {
                    Thread.sleep(5000);
                    continue;
                } catch (InterruptedException ie) {
                    // Job interrupted
                    LOGGER.info("Interrupted ", ie);
                    if (!exportProcessingJob.hasFinished()) {
                        throw ie;
                    }
                    continue;
                } catch (Exception exc) {
                    // Other errors are logged and the loop goes straight to the next attempt.
                    LOGGER.warn("Cannot add remote workers", exc);
                    continue;
                }
            }
            // A shortfall is reported after the loop, including when the loop ended because the
            // job finished.
            if (workersPendingCount > 0) {
                int totalWorkersAdded = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                addWarning(iu.getFormattedString("PopulateBinaryStoreOperation.Warning.AttemptedToStart", executionContext.workflowBrokerWorkersCount, totalWorkersAdded == 0 ? "none" : "only " + totalWorkersAdded));
            }
            // Workers still pending are handed to the second loop.
            remainingBrokerWorkersCount = workersPendingCount;
        }

        // Second loop: each call requests 16 workers whatever the pending count, and sleeps only
        // while workers are still pending. It has the same exit conditions as the first loop.
        if (executionContext.workflowParallelSettings && executionContext.workflowBrokerWorkersCount > 0) {
            int workersPendingCount = remainingBrokerWorkersCount;
            int failedAttemptsToAddWorkers = 0;
            while (workersPendingCount > 0 && exportProcessingJob != null && !exportProcessingJob.hasFinished() && !stopRequested) {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Aborting");
                    }
                    LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                    AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
                    int addedWorkersCount = addedWorkers.getCount();
                    InetAddress addedWorkersAddress = addedWorkers.getAddress();
                    LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);

                    if (addedWorkersCount > 0) {
                        if (addedWorkersAddress != null) {
                            addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                        }
                        workersPendingCount -= addedWorkersCount;
                    } else {
                        failedAttemptsToAddWorkers++;
                        // As in the first loop, the tenth call that adds no workers raises a
                        // single warning comparing the target with the workers added so far.
                        if (failedAttemptsToAddWorkers == 10) {
                            int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                            addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable", iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount), iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkersInitially", countAvailable)));
                        }
                    }
                    LOGGER.info(workersPendingCount + " remote workers remain to be added");
                    if (workersPendingCount > 0) {
                        if (failedAttemptsToAddWorkers < 60) {
                            Thread.sleep(1000);
                        } else {
                            Thread.sleep(60000);
                        }
                    }
                } catch (LicenceException exc) {
                    // Waits five seconds after a licence refusal, then loops again.
                    Thread.sleep(5000);
                } catch (InterruptedException exc) {
                    // Job interrupted
                    LOGGER.info("Interrupted ", exc);
                    if (!exportProcessingJob.hasFinished()) {
                        throw exc;
                    }
                } catch (Exception exc) {
                    // Errors caused by an interrupt are neither logged nor followed by a sleep;
                    // the loop condition decides whether to continue.
                    if (!ExceptionUtils.isCausedByInterrupt(exc)) {
                        LOGGER.warn("Cannot add remote workers", exc);
                        Thread.sleep(5000);
                    }
                }
            }

            // The shortfall warning is skipped when the loop ended because of a stop request.
            if (!stopRequested && workersPendingCount > 0) {
                int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable", iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount), iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkers", countAvailable)));
            }
        }

        // Job broker loop: it has no target and keeps requesting 16 workers until the job finishes
        // or a stop is requested. An empty reply sleeps for the current delay and then increases
        // it, and any added worker resets the delay.
        if (executionContext.jobBrokerIp != null) {
            while (exportProcessingJob != null && !exportProcessingJob.hasFinished() && !stopRequested) {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Aborting");
                    }

                    AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
                    int addedWorkersCount = addedWorkers.getCount();
                    InetAddress addedWorkersAddress = addedWorkers.getAddress();
                    if (addedWorkersCount > 0) {
                        LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
                        if (addedWorkersAddress != null) {
                            addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                        }
                        resetCurrentWorkerDelay();
                    } else {
                        Thread.sleep(currentRemoteWorkerDelay);
                        increaseCurrentWorkerDelay();
                    }
                } catch (LicenceException exc) {
                    // A licence refusal increases the delay before sleeping, whereas an empty
                    // reply sleeps first and increases afterwards.
                    increaseCurrentWorkerDelay();
                    Thread.sleep(currentRemoteWorkerDelay);
                } catch (InterruptedException exc) {
                    // Job interrupted
                    LOGGER.info("Interrupted ", exc);
                    if (!exportProcessingJob.hasFinished()) {
                        throw exc;
                    }
                } catch (Exception exc) {
                    if (!ExceptionUtils.isCausedByInterrupt(exc)) {
                        LOGGER.warn("Cannot add remote workers", exc);
                        Thread.sleep(currentRemoteWorkerDelay);
                        increaseCurrentWorkerDelay();
                    }
                }
            }
        }

        // A stop is recorded here, but the method still waits below for the job to complete.
        if (stopRequested) {
            trackStopped();
        }

        // Blocks until the job completes, including after a stop.
        NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

        // A STOPPING state reached while waiting is also recorded as stopped.
        if (executionState == ExecutionState.STOPPING) {
            trackStopped();
        }

        // The failed count is added to the total for all parts rather than replacing it.
        totalFailedItems += exportProcessingJob.getFailedItemCount();

        // The export folder is removed after every part; a failure to delete is only logged, so it
        // does not fail the operation.
        try {
            LOGGER.info("Deleting temporary folder " + exportFolder);
            FileUtils.deleteDirectory(new File(exportFolder));
        } catch (IOException exc) {
            LOGGER.warn("Cannot delete temporary folder.", exc);
        }
    }

    /**
     * Resumes the current part's job; does nothing before a job exists, and errors are logged
     * rather than thrown.
     */
    @Override
    protected void resumeTriggered() {
        if (exportProcessingJob != null) {
            try {
                exportProcessingJob.resume();
            } catch (Exception exc) {
                LOGGER.error("Cannot resume job", exc);
            }
        }
    }

    /**
     * Pauses the current part's job; does nothing before a job exists, and errors are logged
     * rather than thrown.
     */
    @Override
    protected void pauseTriggered() {
        if (exportProcessingJob != null) {
            try {
                exportProcessingJob.pause();
            } catch (Exception exc) {
                LOGGER.error("Cannot pause job", exc);
            }
        }
    }

    /**
     * Sends stop to the current part's job and logs the stage it was in; errors are logged rather
     * than thrown.
     */
    @Override
    protected void stopTriggered() {
        if (exportProcessingJob != null) {
            try {
                LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
                exportProcessingJob.stop();
            } catch (Exception exc) {
                LOGGER.error("Cannot stop job", exc);
            }
        }
    }

    /**
     * Synchronized so that two concurrent calls cannot both see the same change. A transient
     * warning is raised with false when the job becomes paused and with true when it runs again.
     */
    @Override
    public synchronized void updateState() {
        if (exportProcessingJob != null) {
            if (!isPaused && exportProcessingJob.hasPaused()) {
                isPaused = true;
                addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
            }
            if (isPaused && !exportProcessingJob.hasPaused()) {
                isPaused = false;
                addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
            }
        }
    }

    /**
     * Job progress is spread evenly over the seven stages. Example: at BINARY_STORE, index 3, with
     * 500 of 1,000 items exported, (0.5 + 3) / 7 = 0.5. The value is then clamped and mapped into
     * the part's window: with part 2 of the 25,000-item example, 0.5 * 0.4 + 0.4 = 0.6. If the job
     * cannot be read, the value stays 0 before clamping.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if (exportProcessingJob != null) {
            try {
                String exportStage = exportProcessingJob.getCurrentStage();
                double currentStageIndex = exportStages.indexOf(exportStage);
                double totalStages = exportStages.size();
                long totalItems = exportProcessingJob.getTotalItemCount();
                long itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();
                double stagePercentComplete = totalItems > 0 ? ((double) itemsExported) / totalItems : 0;
                percentageComplete = (stagePercentComplete + currentStageIndex) / totalStages;
            } catch (Exception exc) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get progress.", exc);
                }
            }
        }
        // The value stays below 1 until the operation has finished, and above 0 once it has
        // started; an unknown stage, whose index is -1, can drive the raw value negative and is
        // raised to 0.0001 here.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        if (partSizePercentage > 0) {
            percentageComplete = percentageComplete * partSizePercentage + partStartPercentage;
        }

        return percentageComplete;
    }

    /**
     * Builds a text made of the percentage with two decimals, the part number when work is split,
     * and a stage label. Stages before BINARY_STORE, including unknown stages, read as preparing;
     * BINARY_STORE shows the exported count; later stages read as clean up. Before a job has a
     * stage, it reads as initializing.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        // The percentage is left out when it is NaN, so the text may hold only the part and the
        // stage.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }
        if (exportProcessingJob != null && exportProcessingJob.getCurrentStage() != null) {
            if (workPart > 0) {
                result += " / " + iu.getFormattedString("General.Progress.Part", workPart);
            }
            try {
                String currentStage = exportProcessingJob.getCurrentStage();
                int currentStageIndex = exportStages.indexOf(currentStage);
                String exportStage;
                if (currentStageIndex < 3) {
                    exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.PreparingItems");
                } else if (currentStageIndex == 3) {
                    exportStage = iu.getNumeralFormattedString("PopulateBinaryStoreOperation.Progress.ExportStage", exportProcessingJob.getCurrentStageExportedItemsCount(), FormattingUtils.stageToString(currentStage.toLowerCase()));
                } else {
                    exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.CleanUp");
                }
                result = iu.getFormattedString("PopulateBinaryStoreOperation.Progress.ExportStageResult", result, exportStage);
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get job stage.", e);
                }
            }
        } else {
            String exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.Initializing");
            if (result.length() > 0) {
                result += " / ";
            }
            result += exportStage;
        }
        return result;
    }

    /**
     * Returns the GUID of the current part's job with its dashes, or null before the first job
     * starts.
     */
    @Override
    public String getProcessingJobGuid() {
        if (exportProcessingJob != null) {
            return exportProcessingJob.getJobGuid();
        }
        return null;
    }

    /**
     * Listener for every item event of the export job. A null item is logged with path "N/A" and
     * counted with MIME type "unknown", and a null stage is treated as "exported". The item counts
     * as failed when the event carries a failure.
     */
    public void itemProcessed(ItemEventInfo itemEventInfo) {
        Item processedItem = itemEventInfo.getItem();
        String mimeType = "unknown";
        String pathName = "N/A";
        if (processedItem != null) {
            // The item's path names are joined with "/" into a single path for the running log.
            pathName = String.join("/", processedItem.getPathNames());
            mimeType = processedItem.getType().getName();
        }

        String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
        String translatedStage = iu.getString("MimeType.Stage." + stage);

        addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", translatedStage, pathName));
        trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);
    }
}
