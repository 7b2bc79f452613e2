/*
 * Runs OCR over the case items matched by a scope query, either in one pass or in consecutive
 * chunks, and optionally attaches local, workflow-broker and job-broker workers to each processing
 * job. startTriggered evaluates parameters and then starts a background thread that searches the
 * scope, tags it with a per-run temporary tag, calls runItems once per chunk, tags or untags
 * failed items, and reports finished. runItems builds the OCR settings or loads a profile, starts
 * an asynchronous job, stores it in exportProcessingJob and keeps adding remote workers until the
 * job ends. Pause, resume, stop, updateState and the progress methods act on that shared job field
 * from other threads, and itemProcessed collects the failures that handleFailedItems later tags.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nuix.AddedWorkers;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.OcrProcessor;
import nuix.profile.OcrProfile;

/**
 * OCR operation implementation. Can run with
 * local and/or remote workers.
 */
public class OcrOperationImplementation
    extends OcrOperation
    implements RemoteWorkerBasedOperation {

    /**
     * Keyed to the parent OcrOperation class, so log lines from this implementation appear under
     * the parent class's logger name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OcrOperation.class);

    // Operation state
    private transient ExportProcessingJob exportProcessingJob; // OCR job state
    /**
     * Set once from the scope search size and never changed per chunk; the split decision and the
     * scope-count log both read it.
     */
    private transient long itemsInScopeCount; // The total count of items in scope among all the chunks
    private transient Set<Item> failedItems; // The OCR items that failed
    private transient Set<Item> itemsToUntag; // The items that need to be untagged, as tagged in previous runs but now succeeded
    private transient Thread startTriggerThread; // The thread that manages the start of the operation
    /**
     * Counts down as workers are added in either worker loop of runItems; the workflow-broker loop
     * ends when it reaches zero or below.
     */
    private transient int workersPendingCount; // Stores remote workers that are still to be added
    private transient List<Item> itemsInScope; // Keeps list of items in scope (only by main operation)
    private transient boolean isPaused; // True if job was paused due to disk space shortage
    private transient String tempTag; // The temporary tag used to keep track of the items touched by this run
    /**
     * A fraction from 0 to 1 rather than a percentage; for example, with 2500 items split at 1000,
     * the third chunk starts at 2000 / 2500 = 0.8.
     */
    private transient double partStartPercentage; // Overall work completed before this chunk
    /**
     * Also a fraction; it stays 0 when work is not split, which tells getPercentageComplete to
     * skip chunk normalisation.
     */
    private transient double partSizePercentage; // Percentage of work covered by this chunk
    /**
     * Stays at 0 for an unsplit run and counts 1, 2, 3… for chunks, so checks of workPart <= 1
     * match both the unsplit run and the first chunk.
     */
    private transient int workPart; // The chunk we are processing now
    private transient OcrProfile ocrProfile; // Ocr profile retrieved from Nuix application

    /**
     * Returns the live list once the scope search has run; before that it returns a fresh empty
     * list, so changes a caller makes to it are not kept.
     */
    public List<Item> getItemsInScope() {
        if(itemsInScope != null){
            return itemsInScope;
        }
        return new ArrayList<>();
    }

    /**
     * This is the code that runs the items in a part
     */
    private void runItems(List<Item> partItemsInScope, int partId) throws Exception {
        // Prepare OCR processor
        OcrProcessor ocrProcessor = executionContext.nuixUtilities.createOcrProcessor();
        // The callback is registered on each new processor, so item events from every chunk feed
        // the same failedItems set.
        ocrProcessor.whenItemEventOccurs(this::itemProcessed);

        // Prepare OCR settings
        Map<Object, Object> ocrOptions = new Hashtable<>();
        // Hashtable rejects null keys and values, so languages and the other option values must be
        // non-null when this map is built, or put throws a NullPointerException.
        ocrOptions.put("regeneratePdfs", "false");
        ocrOptions.put("updateText", "true");
        ocrOptions.put("textModification", replaceText ? "overwrite" : "append");
        ocrOptions.put("languages", languages);
        ocrOptions.put("deskew", deskew ? "true" : "false");
        ocrOptions.put("rotation", rotation.toNuixString());
        ocrOptions.put("quality", quality.toNuixString(executionContext.nuixVersion, updatePdf));
        ocrOptions.put("updateDuplicates", updateDuplicateItems ? "true" : "false");
        ocrOptions.put("clearOcrCache", clearCacheOnCompletion ? "true" : "false");
        // The output directory is only passed when one is configured; with an empty string the
        // option stays absent and OCR uses its default location.
        if(customCacheDirectory.length() > 0) ocrOptions.put("outputDirectory", customCacheDirectory);
        ocrOptions.put("timeout", timeoutMinutes);
        ocrOptions.put("updatePdf", updatePdf? "true" : "false");

        //Using items count to check for results (total or chunk)
        long partItemsInScopeCount = partItemsInScope.size();

        // The stop check comes after the option map is built but before any logging or job
        // creation, so a stop requested between chunks starts no new job.
        if(stopRequested){
            trackStopped();
            return;
        }

        // An empty chunk or scope returns before any job is created, so exportProcessingJob keeps
        // its previous value, or stays null on a fresh run.
        if(partItemsInScopeCount == 0){
            return;
        }

        // The individual settings are logged only when the option map is used; with a profile, the
        // profile name is logged later instead.
        if(!useOcrProfile){
            addExecutionLog(iu.getFormattedString(
                    "OcrOperation.Log.TextModifications",
                    replaceText ? "Overwrite" : "Append text"
            ));
            addExecutionLog(iu.getFormattedString(
                    "OcrOperation.Log.Languages",
                    String.join("; ", languages)));
            if(deskew){
                addExecutionLog(iu.getString(
                        "OcrOperation.Log.ImagePreprocessingDeskew"
                ));
            }
            addExecutionLog(iu.getFormattedString(
                    "OcrOperation.Log.ImageRotation",
                    rotation.toString()
            ));
            addExecutionLog(iu.getFormattedString(
                    "OcrOperation.Log.Optimisations",
                    quality.toString()
            ));
            if(updateDuplicateItems){
                addExecutionLog(iu.getString(
                        "OcrOperation.Log.UpdateDuplicateItemsInCase"
                ));
            }
            if(clearCacheOnCompletion){
                addExecutionLog(iu.getString(
                        "OcrOperation.Log.ClearCacheOnCompletion"
                ));
            }
            if(customCacheDirectory.length() > 0){
                addExecutionLog(iu.getFormattedString(
                        "OcrOperation.Log.CustomCacheDirectory",
                        customCacheDirectory
                ));
            }
            addExecutionLog(iu.getFormattedString(
                    "OcrOperation.Log.Timeout",
                    timeoutMinutes
            ));
            if(updatePdf){
                addExecutionLog(iu.getString(
                        "OcrOperation.Log.UpdateWithOCRedPrintedImage"
                ));
            }
        }


        // Establish the parallel processing settings (remote/local workers)
        ConfigurationParser configurationParser = new ConfigurationParser();
        // The evaluated parameter must equal "true", ignoring case, before the parallel settings
        // from ConfigurationParser are applied; any other value leaves the processor defaults.
        if(executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
            ocrProcessor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
        }
        if (executionContext.workflowParallelSettings) {
            LOGGER.info("Setting workflow-defined parallel settings");
            Map<String, Object> parallelSettings = ocrProcessor.getParallelProcessingSettings();
            // When the workflow asks for zero local workers, local workers are switched off and a
            // warning is raised, while workerCount is still set to 1.
            if (executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelSettings.put("runLocalWorkers", false);
                addWarning(iu.getString(
                        "OcrOperation.Warning.OperationMustUseLeastOneLocalWorker"
                ));
                parallelSettings.put("workerCount", 1);
            } else {
                LOGGER.info("Setting runLocalWorkers to true");
                parallelSettings.put("runLocalWorkers", true);
                // The local worker count is capped at the licence count; for example, a licence
                // for 8 workers and a workflow value of 12 gives 8.
                parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
            }
            try {
                // The worker temp folder is created before it is handed to the processor, and any
                // failure is rethrown with the cause attached, which ends the run.
                Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
            } catch (Throwable t) {
                throw new Exception(iu.getString("OcrOperation.Exception.InvalidWorkerTempFolder"), t);
            }
            parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
            parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
            if (executionContext.workflowBrokerWorkersCount > 0) {
                // The broker address is only set when broker workers were requested; it is
                // combined from the workflow broker's IP and port as "ip:port".
                parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
            }
            try {
                // Setting the modified map is wrapped so that any rejection by the processor ends
                // the run with a localised message and the original cause attached.
                ocrProcessor.setParallelProcessingSettings(parallelSettings);
            } catch (Throwable t) {
                throw new Exception(iu.getString(
                        "OcrOperation.Exception.CannotSetParallelProcessingSettings"
                ), t);
            }
        } else {
            // Objects.equals treats a missing key as not false, so only an explicit false from the
            // profile takes this branch.
            if (Objects.equals(ocrProcessor.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
                addWarning(iu.getString(
                        "OcrOperation.Warning.NuixProfileConfiguredWithNoLocalWorkers"
                ));
                // Writing 10 broker workers and the parallel flag into executionContext makes the
                // remote-worker loop below run for this job, and makes later runItems calls take
                // the workflow-defined branch above.
                executionContext.workflowBrokerWorkersCount = 10;
                executionContext.workflowParallelSettings = true;
            } else {
                // When the profile allows local workers, the worker count is set to the full
                // licence count.
                ocrProcessor.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
            }
        }

        // A missing runLocalWorkers entry is treated as true, and the worker count is set to the
        // licence count, so the log below always has a value to report.
        Boolean runLocalWorkers = (Boolean) ocrProcessor.getParallelProcessingSettings().get("runLocalWorkers");
        if (runLocalWorkers == null) {
            ocrProcessor.getParallelProcessingSettings().put("runLocalWorkers", true);
            ocrProcessor.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
            runLocalWorkers = true;
        }
        if (runLocalWorkers) {
            Integer workersCount = (Integer) ocrProcessor.getParallelProcessingSettings().get("workerCount");
            if (workersCount != null) {
                // The logged count is again capped at the licence count, so the value reported
                // matches what the licence permits even if the setting is larger.
                if(workPart <= 1) {
                    // Only log workers count on first chunk
                    addExecutionLog(iu.getFormattedString(
                            "OcrOperation.Log.LocalWorkers",
                            Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), workersCount)));
                }
            }
        }
        if (executionContext.jobBrokerIp != null) {
            if(workPart <= 1) {
                // Only log broker on first chunk
                addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
            }
            // The job broker address is set after the branches above, so it replaces any workflow
            // broker address for this processor.
            ocrProcessor.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
        }


        // Resolve if using an OCR profile
        if(useOcrProfile){
            if(workPart <= 1) {
                addExecutionLog(iu.getFormattedString(
                        "OcrOperation.Log.OCRProfile",
                        ocrProfileName
                ));
            }
            // The profile is looked up again on every chunk, so each chunk starts from the stored
            // profile before any differentiation.
            ocrProfile = NuixUtils.getOcrProfile(
                    executionContext.nuixCase,
                    executionContext.nuixUtilities,
                    ocrProfileName
            );
            // A profile name that cannot be found ends the run with an exception before any job is
            // started for this chunk.
            if(ocrProfile == null){
                LOGGER.error("The OCR profile "+ocrProfileName+" does not exist on the system");
                throw new Exception(iu.getFormattedString(
                        "OcrOperation.Exception.CannotUseProfile",
                        ocrProfileName));
            } else {
                if(ocrProfile.isUseOutputDirectory()){
                    if(differentiateProfile){
                        // The suffix defaults to "/" plus the evaluated {date_time}; if {job_id}
                        // is set, its first 8 characters replace it, so chunks of one job share
                        // one output folder.
                        String suffix = "/" + executionContext.evalParameters("{date_time}", this);
                        try {
                            // evalParametersIfSet throws ParameterException when the parameter has
                            // no value, which is the signal to keep the date-time suffix.
                            suffix = "/" + (executionContext.evalParametersIfSet("{job_id}", this)).substring(0, 8);
                        } catch(ParameterException ignored){
                            // Keep the date-time suffix
                        }
                        // The differentiated profile replaces the field, which is what the cleanup
                        // check in startTriggered later reads to find the folder to delete.
                        ocrProfile = NuixUtils.differentiateOcrProfile(
                                ocrProfile,
                                suffix,
                                executionContext.nuixUtilities
                        );
                        addExecutionLog(iu.getFormattedString(
                                "OcrOperation.Log.DifferentiatedOutputDirectory",
                                Paths.get(ocrProfile.getOutputDirectory()).normalize().toAbsolutePath().toString()
                        ));
                    } else {
                        // Without differentiation the shared output directory is kept and only a
                        // warning names it.
                        addWarning(iu.getFormattedString(
                                "OcrOperation.Warning.ProfileUsesCustomOutputDirectory",
                                ocrProfile.getOutputDirectory()));
                    }
                }
                // processAsync returns a running job instead of blocking; it is stored in the
                // field so pause, resume, stop, updateState and the progress methods can reach it
                // from other threads.
                exportProcessingJob = ocrProcessor.processAsync(partItemsInScope, ocrProfile);
            }
        } else {
            exportProcessingJob = ocrProcessor.processAsync(partItemsInScope, ocrOptions);
        }

        // The dashes are removed only for this log line; getProcessingJobGuid returns the GUID
        // unchanged.
        String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
        LOGGER.info("Processing Job Guid: " + processingJobGuid);

        // Adding remote workers
        if (executionContext.workflowParallelSettings) {
            // The pending count starts from the requested broker worker count on every chunk, so
            // each new job gets its own full request.
            workersPendingCount = executionContext.workflowBrokerWorkersCount;
            int failedAttemptsToAddWorkers = 0;
            while (workersPendingCount > 0) {
                try {
                    // The loop stops asking once the job has finished or a stop was requested,
                    // even if some requested workers were never added.
                    if ((exportProcessingJob != null) && !exportProcessingJob.hasFinished() && !stopRequested) {
                        LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException(iu.getString(
                                    "OcrOperation.Exception.Aborting"
                            ));
                        }
                        // A request may add fewer workers than asked; for example, asking for 10
                        // and getting 3 leaves 7 pending for the next attempt.
                        AddedWorkers addedWorkers = exportProcessingJob.addWorkers(workersPendingCount);
                        InetAddress addedWorkersAddress = addedWorkers.getAddress();
                        int addedWorkersCount = addedWorkers.getCount();
                        LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
                        if (addedWorkersCount > 0) {
                            workersPendingCount -= addedWorkersCount;
                            if (addedWorkersAddress != null) {
                                addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                            }
                        } else {
                            failedAttemptsToAddWorkers++;
                            // The warning is raised exactly once, on the tenth attempt that adds
                            // nothing; with 10 requested and 3 added it reports "only 3", and with
                            // none added it reports "none".
                            if ((failedAttemptsToAddWorkers == 10)) {
                                int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                String countAvailableRendering;
                                if (countAvailable == 0) countAvailableRendering = "none";
                                else if(countAvailable == 1) countAvailableRendering = "only 1";
                                else countAvailableRendering = "only " + countAvailable;
                                addWarning(iu.getFormattedString(
                                        "OcrOperation.Warning.AttemptedToStartInitially",
                                        executionContext.workflowBrokerWorkersCount,
                                        countAvailableRendering
                                        ));
                            }
                        }
                        LOGGER.info(workersPendingCount + " remote workers remain to be added");
                        if(workersPendingCount > 0){
                            // The first 60 attempts that add nothing are spaced one second apart,
                            // and later ones one minute apart, so a broker with no capacity is
                            // polled less often.
                            if(failedAttemptsToAddWorkers < 60){
                                // Short delay between requests to the remote worker broker
                                Thread.sleep(1000);
                            } else {
                                Thread.sleep(60 * 1000);
                            }
                        }
                    } else {
                        // This exit is the normal way out when the job ends before every requested
                        // worker has been added.
                        break;
                    }
                } catch (LicenceException e) {
                    // Try again after a delay
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    LOGGER.info("Interrupted ", e);
                    throw e;
                } catch (Exception e) {
                    // Other failures are logged and retried after five seconds; a failure caused
                    // by an interrupt is neither logged nor delayed, and the loop goes round
                    // again.
                    if (!ExceptionUtils.isCausedByInterrupt(e)) {
                        LOGGER.warn("Cannot add remote workers", e);
                        Thread.sleep(5 * 1000);
                    }
                }
            }
        }

        // Adding job remote broker workers, if any
        if(executionContext.jobBrokerIp != null){
            boolean workerAdded;
            // Unlike the workflow loop, this loop has no target count: it keeps requesting up to
            // 16 workers at a time until the job finishes or a stop is requested.
            while(true){
                try {
                    if(exportProcessingJob == null || exportProcessingJob.hasFinished() || stopRequested) {
                        break;
                    }
                    if(Thread.currentThread().isInterrupted()){
                        throw new InterruptedException(iu.getString(
                                "OcrOperation.Exception.Aborting"
                        ));
                    }
                    AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
                    InetAddress addedWorkersAddress = addedWorkers.getAddress();
                    int addedWorkersCount = addedWorkers.getCount();
                    if (addedWorkersCount > 0) {
                        // The pending counter is also decremented here, although only the workflow
                        // loop above reads it as a loop condition.
                        workersPendingCount -= addedWorkersCount;
                        if (addedWorkersAddress != null) {
                            addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                        }
                        workerAdded = true;
                    } else {
                        workerAdded = false;
                    }
                    // resetCurrentWorkerDelay is called after each successful addition; otherwise
                    // the loop sleeps for currentRemoteWorkerDelay and then calls
                    // increaseCurrentWorkerDelay, so retries slow down while no workers are
                    // available.
                    if(workerAdded){
                        resetCurrentWorkerDelay();
                    } else {
                        Thread.sleep(currentRemoteWorkerDelay);
                        increaseCurrentWorkerDelay();
                    }
                } catch (LicenceException e) {
                    // Try again with a longer delay
                    increaseCurrentWorkerDelay();
                } catch (InterruptedException e) {
                    LOGGER.info("Interrupted ", e);
                    throw e;
                } catch (Exception e) {
                    if (!ExceptionUtils.isCausedByInterrupt(e)) {
                        LOGGER.warn("Cannot add remote workers", e);
                        Thread.sleep(currentRemoteWorkerDelay);
                        increaseCurrentWorkerDelay();
                    }
                }
            }
        }


        // Wait for the OCR process to complete, even if it is in the stopping procedure
        NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

        // The stopped state is reported only after the job has fully ended, matching the check in
        // updateState.
        if (executionState == ExecutionState.STOPPING) {
            trackStopped();
        }
    }

    /**
     * Start the operation thread
     */
    @Override
    public void startTriggered() throws Exception {
        // The scope field is overwritten with its evaluated form, so later reads, including the
        // log line below, see the resolved query.
        scope = executionContext.evalParameters(scope, this);

        // A random UUID makes the temporary tag unique per run, so the untag query and cleanUp
        // only touch items from this run.
        tempTag = "_Selmevik_Internal_OCR_" + UUID.randomUUID();

        addExecutionLog("Scope query: " + scope);
        // Evaluate attributes passed dynamically as parameters
        try {
            // Each worker parameter is optional: an unset parameter or a non-integer value throws,
            // the catch swallows it, and the existing context value is kept; any value that parses
            // also switches on workflow-defined parallel settings.
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString(
                    "General.Log.SettingLocalWorkerCountFromParameter",
                    "{local_worker_count}",
                    executionContext.workflowLocalWorkersCount));
        } catch (Exception ignored) {
            // If parameter cannot be evaluated do nothing
        }
        try {
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString(
                    "General.Log.SettingLocalWorkerMemoryFromParameter",
                    "{local_worker_memory}",
                    executionContext.workflowLocalWorkersMemoryMb));
        } catch (Exception ignored) {
            // If parameter cannot be evaluated do nothing
        }
        try {
            // The broker worker count is parsed before the job broker block below, because that
            // block checks it to decide whether the job broker is dropped.
            executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString(
                    "General.Log.SettingBrokerWorkerCountFromParameter",
                    "{broker_worker_count}",
                    executionContext.workflowBrokerWorkersCount));
        } catch (Exception ignored) {
            // If parameter cannot be evaluated do nothing
        }
        try {
            // The port is parsed before the IP is read, so a missing or non-numeric port skips the
            // job broker entirely.
            executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
            executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
            // When explicit broker workers are configured, the job broker settings are cleared, so
            // runItems never requests job-broker workers for this run.
            if(executionContext.workflowBrokerWorkersCount > 0){
                // Explicit broker worker configuration takes precedence over the job broker
                executionContext.jobBrokerPort = 0;
                executionContext.jobBrokerIp = null;
                addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
            }
        } catch (Exception ignored) {
            // If parameter cannot be evaluated do nothing
        }
        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

        failedItemTagName = executionContext.evalParameters(failedItemTagName, this);

        // Publishing the resolved tag name as a built-in parameter lets later steps in the
        // workflow refer to the failed items of this run.
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName));

        // A concurrent set lets the item-event callback add entries without extra locking, and an
        // item reported as failed more than once is kept only once.
        failedItems = Collections.newSetFromMap(new ConcurrentHashMap<>());

        // A custom cache directory that cannot be evaluated only raises a warning, and the
        // unevaluated value is kept.
        try {
            customCacheDirectory = executionContext.evalParameters(customCacheDirectory, this);
        } catch(ParameterException e){
            addWarning(e.getLocalizedMessage());
        }

        // The heavy work runs on its own thread so startTriggered returns at once; any Throwable
        // on that thread is stored and moves the operation to ERROR instead of escaping.
        startTriggerThread = new Thread(()-> {
            try {
                executionContext.closeAllTabs();

                // Look up the items in scope
                String itemsToSearchQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
                LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);
                itemsInScope = executionContext.nuixCase.search(itemsToSearchQuery);
                itemsInScopeCount = itemsInScope.size();
                LOGGER.info("Got " + itemsInScopeCount + " items");
                addExecutionLog(iu.getNumeralString("OcrOperation.Log.ScopeCount", itemsInScopeCount));

                if(itemsInScopeCount > 0) {
                    // Tag the items in scope with a temp tag to know what has been touched
                    // by this operation and manage them correctly, for untagging at the end
                    LOGGER.info("Tagging " + itemsInScopeCount + " items with tag " + tempTag);
                    // The temporary tag marks every item in scope, so handleFailedItems can limit
                    // untagging to this run and cleanUp can find the items again.
                    executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, itemsInScope);
                }

                // Splitting happens only when the count is strictly greater than splitWorkAt;
                // exactly splitWorkAt items still run in one pass.
                if (splitWork && itemsInScopeCount > splitWorkAt) {
                    // Perform work in parts
                    addExecutionLog(iu.getNumeralString(
                            "General.Log.SplitWorkAt",
                            splitWorkAt
                    ));
                    LOGGER.info("Performing work in parts");

                    int addedForWork = 0;
                    workPart = 0; // Current part

                    while (addedForWork < itemsInScope.size()) {
                        if(stopRequested) {
                            trackStopped();
                            return;
                        }

                        List<Item> partItems = new ArrayList<>();

                        // With 2500 items split at 1000, the starts are 0, 0.4 and 0.8 and the
                        // part sizes 0.4, 0.4 and 0.2, covering items 0–999, 1000–1999 and
                        // 2000–2499.
                        partStartPercentage = (double) addedForWork / itemsInScope.size();
                        LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());
                        workPart++;
                        // Add items to work to a maximum of splitWorkAt
                        int nextItemId = Math.min(addedForWork + splitWorkAt, itemsInScope.size());

                        // Add items to this chunk of work
                        partItems.addAll(itemsInScope.subList(addedForWork, nextItemId));

                        LOGGER.info("Preparing work on part from " + addedForWork + " to " + (nextItemId - 1));
                        // The offset moves forward before runItems is called, which is what makes
                        // the end fraction and part size below describe the chunk about to run.
                        addedForWork = nextItemId;
                        LOGGER.info("Added to part: " + addedForWork);

                        double trancheEndPercentage = (double) addedForWork / itemsInScope.size();
                        partSizePercentage = trancheEndPercentage - partStartPercentage;

                        LOGGER.info("Starting work on part " + workPart);
                        addExecutionLog(iu.getNumeralFormattedString("General.Log.WorkPart", partItems.size(), workPart));

                        runItems(partItems, workPart);
                    }
                    LOGGER.info("Exported in parts: " + addedForWork + " of " + itemsInScope.size());
                } else {
                    // An unsplit run leaves partSizePercentage at 0, so progress is reported
                    // straight from the job without normalisation.
                    runItems(itemsInScope, 0);
                }

                // Handle the failed OCRed items
                handleFailedItems();

                // The folder is removed only when this run created a differentiated output
                // directory; Files.delete removes only a file or an empty directory, and any
                // failure is just logged.
                if(ocrProfile != null && ocrProfile.isUseOutputDirectory() && differentiateProfile){
                    // Remove the differentiated OCR folder once complete
                    try {
                        Files.delete(Paths.get(ocrProfile.getOutputDirectory()));
                    } catch(Exception e){
                        LOGGER.warn("Cannot delete OCR folder", e);
                    }
                }

                // Track the operation finished
                trackFinished();

            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread is named after the operation, so it can be identified in thread dumps and
        // logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
        // Resume the processing job
        if(exportProcessingJob != null){
            try {
                // Resuming before the first job exists, or between chunks, does nothing, and any
                // error from the job is logged, not thrown.
                exportProcessingJob.resume();
            } catch(Exception e){
                LOGGER.error("Cannot resume job.", e);
            }
        }
    }

    @Override
    public void pauseTriggered() {
        // Pause the processing job
        if(exportProcessingJob != null){
            try {
                // Only the current chunk's job is paused; a chunk that starts later begins in the
                // running state.
                exportProcessingJob.pause();
            } catch(Exception e){
                LOGGER.error("Cannot pause job.", e);
            }
        }
    }

    @Override
    protected void stopTriggered() {
        LOGGER.info( "Stop triggered" );
        // Stop the processing job
        /*
          The job may not have been created yet, so the stop request
          is repeated at 1 second intervals while the operation is stopping
         */
        new Thread(() -> {
            while(executionState == ExecutionState.STOPPING) {
                try {
                    if (exportProcessingJob != null) {
                        LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
                        exportProcessingJob.stop();
                    }
                } catch (LicenceException e){
                    exception = e;
                    executionState = ExecutionState.ERROR;
                } catch (Exception e) {
                    LOGGER.warn( "Cannot stop job" );
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Nothing to do
                }
            }
        }).start();
    }

    /**
     * Keeps track of the job temporary pauses due to low disk space.
     */
    @Override
    public synchronized void updateState() {
        if(exportProcessingJob != null){
            // isPaused remembers the last state seen, so each change between paused and running
            // raises the transient warning only once instead of on every poll.
            if(!isPaused && exportProcessingJob.hasPaused()){
                isPaused = true;
                addTransientWarning(getName()+" "+"temporarily halted due to insufficient free disk space.", false);
            }
            if(isPaused && !exportProcessingJob.hasPaused()){
                isPaused = false;
                // The same message is passed again with true when the job leaves the paused state.
                addTransientWarning(getName()+" "+"temporarily halted due to insufficient free disk space.", true);
            }
            // Stopping is completed here as well as in runItems, so a stop is reported even if the
            // worker thread is still waiting on the job.
            if (exportProcessingJob.hasFinished() && executionState == ExecutionState.STOPPING) {
                trackStopped();
            }
        }
    }

    /**
     * Takes care of tagging the failed items and untagging the tagged items
     * which were corrected
     */
    private void handleFailedItems() throws IOException {
        LOGGER.info("Handling failed items");
        // First add warning if failed items
        if(tagFailedItems && failedItems.size() > 0){
            addWarning(iu.getNumeralString(
                    "OcrOperation.Warning.FailedOCRing",
                    failedItems.size()
            ));
        }

        // Tag the failed items
        if(tagFailedItems && failedItems.size() > 0){
            LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
            BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
            // Adds the tag without clearing existing one(s)
            bulkAnnotater.addTag(failedItemTagName, failedItems);
            addExecutionLog(iu.getNumeralFormattedString(
                    "OcrOperation.Log.TaggedFailedItem",
                    failedItems.size(),
                    failedItemTagName));
        }

        // Remove tag from those untagged
        if(tagFailedItems && untagSuccessfulItems){
            // Search all items tagged both with the failed tag and the temporary tag of this run,
            // so that only items touched in this run are considered
            String query = NuixUtils.addAndQuery("tag:\""+failedItemTagName+"\"", "tag:" + tempTag);
            LOGGER.info("Searching: "+query);
            Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
            // The difference keeps items tagged as failed earlier that did not fail now; for
            // example, if A, B and C carried the failed tag and only C failed in this run, A and B
            // are untagged.
            itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(
                    previouslyTaggedItems, failedItems);

            // Untag the items that no longer failed
            if(itemsToUntag.size() > 0){
                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                addExecutionLog(iu.getNumeralFormattedString(
                        "OcrOperation.Log.UntaggedFailedItem",
                        itemsToUntag.size(),
                        failedItemTagName));
            }
        }
    }

    /**
     * Computes the progress of the job from its current stage.
     * When the operation is split in parts, the result is
     * normalized so that every part adds to the overall count in proportion.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if (exportProcessingJob != null) {
            // Progress is split into seven equal slots: six named stages plus one for work after
            // them, and unknown stages count as 0.
            int stageCount = 7;
            try {
                int currentStage = 0;
                String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();
                switch (exportStage) {
                    // These stages help to provide a perception of progress
                    case "native":
                        currentStage = 1;
                        break;
                    case "stored_email_fixup":
                        currentStage = 2;
                        break;
                    case "pdf":
                        currentStage = 3;
                        break;
                    case "ocr":
                        currentStage = 4;
                        break;
                    case "print_store":
                        currentStage = 5;
                        break;
                    case "text_replacement":
                        currentStage = 6;
                        break;
                    default:
                        break;
                }
                long itemsProcessed = exportProcessingJob.getCurrentStageExportedItemsCount();
                long itemsCount = exportProcessingJob.getTotalItemCount();
                double stagePercentageComplete = 0;
                if (itemsCount > 0) {
                    // Shows the percentage of items processed in the current stage
                    stagePercentageComplete = (double) itemsProcessed / itemsCount;
                }
                // For the "ocr" stage with 50 of 200 items done, this gives (0.25 + 4) / 7 ≈
                // 0.607.
                percentageComplete = (stagePercentageComplete + currentStage) / stageCount;
                // Clamping to 0.9999 before FINISHED and at least 0.0001 after start keeps the
                // display from showing 100% or 0% at the wrong time.
                if(executionState != ExecutionState.FINISHED){
                    // In order to show clearly to the user operation is not yet done
                    percentageComplete = Math.min(percentageComplete, 0.9999);
                }
                if(executionState != ExecutionState.NOT_STARTED){
                    // In order to show clearly to the user operation has started
                    percentageComplete = Math.max(percentageComplete, 0.0001);
                }
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get progress.", e);
                }
            }
        }
        if(partSizePercentage > 0) {
            // If work is being performed in chunks, normalize results
            percentageComplete = (percentageComplete * partSizePercentage) + partStartPercentage;
        }
        return percentageComplete;
    }

    /**
     * Shows the progress to the user,
     * normalised automatically for parts, if work
     * is performed in parts
     * @return The printed report for the user
     */
    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        // A NaN value is left out, so the text may start directly with the part or the stage.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", (percentageComplete * 100));
        }
        if (exportProcessingJob != null) {
            // The part label appears only for split runs, because workPart stays 0 when the scope
            // runs in one pass.
            if (workPart > 0) {
                result += " / " + iu.getFormattedString(
                        "General.Progress.Part",
                        workPart);
            }
            try {
                String exportStage = FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
                // The separator is added only when something came before, so the pieces are always
                // joined by " / " with no leading separator.
                if (result.length() > 0) {
                    result += " / ";
                }
                result += exportStage;
                result += " / ";
                result += iu.getNumeralString("OcrOperation.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get job stage.", e);
                }
            }
        }
        return result;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // Reports the items in scope of this run through the temporary tag, which is added before
        // the first chunk starts and removed by cleanUp.
        return "tag:"+tempTag;
    }

    /**
     * Ensures the temporary tag that was created in this run is removed
     * and the tag itself is deleted.
     */
    @Override
    public void cleanUp(){
        // The parent cleanup runs first; the tag is then removed from any items still carrying it
        // before the tag is deleted, and an IOException becomes a warning instead of an error.
        super.cleanUp();
        // There should be no items by this query
        try {
            LOGGER.info("Searching for tag:" + tempTag);
            Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:" + tempTag);
            if(taggedItems.size() > 0){
                LOGGER.info("Removing tag "+tempTag+" from "+taggedItems.size()+" items");
                executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
            }
            LOGGER.info("Deleting tag"+tempTag);
            executionContext.nuixCase.deleteTag(tempTag);
        } catch(IOException e){
            LOGGER.error("Cannot delete tag", e);
            addWarning("Cannot remove tag "+tempTag+", "+FormattingUtils.getExceptionPrintableMessage(e));
        }
    }

    @Override
    public String getProcessingJobGuid() {
        // Returns the GUID of the most recent job only, since each chunk replaces
        // exportProcessingJob; it is null before the first job starts.
        if(exportProcessingJob != null) return exportProcessingJob.getJobGuid();
        return null;
    }

    /**
     * Takes care of keeping the results totals
     * and collecting the failed items
     */
    public void itemProcessed(ItemEventInfo itemEventInfo){
        // The item may be absent from an event, in which case the path and type fall back to "N/A"
        // and "unknown" for logging and statistics.
        Item processedItem = itemEventInfo.getItem();
        String mimeType = "unknown";
        String pathName = "N/A";
        if(processedItem != null){
            pathName = String.join("/", processedItem.getPathNames());
            mimeType = processedItem.getType().getName();
        }
        String stage = itemEventInfo.getStage();
        // An event without a stage is counted and translated as "exported", so the lookup key is
        // never built from null.
        if(stage == null){
            stage = "exported";
        }

        String translatedStage = iu.getString("MimeType.Stage."+stage);

        addOperationRunningLog(iu.getFormattedString(
                "OperationStats.ExportedStage",
                translatedStage,
                pathName));
        // Every event is counted in the statistics whether it failed or not; only failures with
        // tagging enabled are also kept for handleFailedItems.
        trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);

        if (tagFailedItems && itemEventInfo.getFailure() != null) {
            // On error, put the item in a list of items to be tagged afterwards
            failedItems.add(itemEventInfo.getItem());
        }
    }
}
