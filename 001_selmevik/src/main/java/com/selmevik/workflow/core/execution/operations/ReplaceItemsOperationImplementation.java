/*
 * Replaces or supplements items in an open Nuix case with files from a source folder, doing the
 * work on a background thread so the workflow engine can poll progress, pause, resume and stop it
 * meanwhile. startTriggered resolves worker parameters and builds a case processor configured with
 * profile, mime-type overrides, parallel settings, keystores and passwords. It then either matches
 * folder files to case items by GUID or MD5 and adds them as child items, or has the processor
 * replace items from the folder, and runs the load job asynchronously while recruiting remote
 * workers. The thread publishes stage fields and loadProcessingJob, which the progress, pause,
 * resume, stop and updateState methods read.
 */
package com.selmevik.workflow.core.execution.operations;

import com.nuix.filetype.MimeType;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.configuration.KeystoreFile;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.AddedWorkers;
import nuix.BatchLoadDetails;
import nuix.Item;
import nuix.LicenceException;
import nuix.LoadProcessingJob;
import nuix.ProcessedItem;
import nuix.Processor;
import nuix.SimpleCase;

import org.apache.commons.io.FilenameUtils;
import org.openimaj.util.function.Operation;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ReplaceItemsOperationImplementation extends ReplaceItemsOperation implements WorkerBasedOperation
{
    /**
     * The logger is keyed to the parent ReplaceItemsOperation class, so messages from this
     * implementation appear under that class's logger name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceItemsOperation.class);

    /**
     * Label of the current stage, written by the background thread and shown by
     * getPrintablePercentageComplete after the percentage.
     */
    private transient String stageName;
    /**
     * Per-stage item counter; atomic because parallel matching partitions and the processor's item
     * callback increment it from several threads. It is replaced with a new zero counter when the
     * second stage begins.
     */
    private transient AtomicLong processedItems;
    /**
     * Denominator for stage progress: the number of case items searched in the matching stage,
     * then the number of matched files in the loading stage.
     */
    private transient long stageTotalItems;
    /**
     * Index of the current stage, 0 while scanning and matching and 1 while loading; with
     * stageCount it places stage progress within the whole run.
     */
    private transient int stageId;
    private transient int stageCount;
    /**
     * Set by the background thread from processAsync and read by the pause, resume, stop, state
     * and GUID methods from other threads; it stays null until loading starts and stays null when
     * nothing matched.
     */
    private transient LoadProcessingJob loadProcessingJob;
    /**
     * Kept so updateState can interrupt and join it once the load job has finished.
     */
    private transient Thread startTriggerThread;
    /**
     * Read by updateState to report remote workers that could not be added; the background thread
     * counts with a local variable of the same name.
     */
    private transient int workersPendingCount;
    /**
     * Remembers the last pause state seen by updateState, so the disk-space notice is raised once
     * when the job pauses and once when it resumes.
     */
    private transient boolean isPaused;

    /**
     * Returns the item's parent as the source of an encrypted item; package-private.
     */
    Item getItemEncryptedSource(Item item)
    {
        return item.getParent();
    }

    @Override
    public void startTriggered() throws Exception
    {
        // The source folder may hold parameter placeholders, so it is resolved first; the resolved
        // path is stored back into the field and used for logging, scanning and replacement.
        sourceFolder = executionContext.evalParameters(sourceFolder, this);
        executionContext.closeAllTabs();

        ReplaceItemsOperationImplementation currentOperation = this;
        // The log line lists the enabled match keys, for example "MD5;GUID" when both are on, or
        // only ";GUID" when MD5 matching is off.
        addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.ReplaceItemsBy", matchItemsByMD5 ? "MD5" : "", matchItemsByGUID ? ";GUID" : ""));

        // keepOriginal chooses the branch later in the thread: add matched files as children of
        // existing items, or let the processor replace items from the source data.
        if (keepOriginal)
        {
            addExecutionLog(iu.getString("ReplaceItemsOperation.Log.KeepOriginalItems"));
        }
        else
        {
            addExecutionLog(iu.getString("ReplaceItemsOperation.Log.ReplaceOriginalItems"));
        }

        try
        {
            // {local_worker_count}
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
        }
        catch (Exception ignore)
        {
        }

        try
        {
            // {local_worker_memory}
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
        }
        catch (Exception ignore)
        {
        }

        try
        {
            // {broker_worker_count}
            executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString(
                    "General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
        }
        catch (Exception ignore)
        {
        }

        // The job broker address is cleared here, so the job-broker branches below run only if it
        // is set again before they are reached.
        executionContext.jobBrokerIp = null;

        // The worker temp folder can contain placeholders and is resolved now; the directory
        // itself is created later, only when workflow parallel settings apply.
        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

        // startTriggered returns as soon as this thread starts; all processing, matching and
        // waiting happen here, and failures are recorded in exception and executionState rather
        // than thrown to the caller.
        startTriggerThread = new Thread(() -> {
            try
            {
                // Two stages make up progress: stage 0 scans and matches files, stage 1 loads the
                // replacement items.
                stageCount = 2;
                stageId = 0;
                stageName = iu.getString("ReplaceItemsOperation.Stage.ScanningFilesForImport");
                processedItems = new AtomicLong(0);

                addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.SourceFolder", sourceFolder));

                final Processor processor;
                try
                {
                    // If no processor can be obtained the operation goes straight to ERROR with a
                    // user-facing exception and the thread returns without processing anything.
                    SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
                    processor = simpleCase.createProcessor();
                }
                catch (Exception e)
                {
                    LOGGER.error("Cannot create processor", e);

                    executionState = ExecutionState.ERROR;
                    exception = new Exception(iu.getString("ReplaceItemsOperation.Exception.CannotAccessNuixProcessor"));
                    return;
                }

                Map<String, Object> processingSettings = new HashMap<String, Object>();

                ConfigurationParser configurationParser = new ConfigurationParser();

                // {wfn_use_configuration_profile}
                if (executionContext.evalParameters("{wfn_use_configuration_profile}", currentOperation).equalsIgnoreCase("true"))
                {
                    // With a configuration profile, properties are read for the running Nuix
                    // version and the profile's parallel settings are pushed onto the processor at
                    // once; later workflow settings can override them.
                    processingSettings = configurationParser.getProperties(executionContext.nuixVersion);
                    processor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
                }

                // {wfn_worker_side_script_file}
                String workerSideScriptParameterName = "{wfn_worker_side_script_file}";

                String workerSideScript = executionContext.evalParameters(workerSideScriptParameterName, currentOperation);
                // The check treats an evaluation that still equals the placeholder text as an
                // unset parameter and leaves the callback untouched; a set but empty value removes
                // any existing worker callback.
                if (!workerSideScriptParameterName.equals(workerSideScript))
                {
                    if (workerSideScript.length() > 0)
                    {
                        addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.WorkerSideScriptFile", workerSideScript));
                        // The script file's lines are joined with CRLF and the whole text is
                        // stored as the workerItemCallback processing setting.
                        processor.getProcessingSettings().put("workerItemCallback", String.join("\r\n", Files.readAllLines(Paths.get(workerSideScript))));
                    }
                    else
                    {
                        processor.getProcessingSettings().remove("workerItemCallback");
                    }
                }

                processingSettings.put("reportProcessingStatus", "physical_files");
                processingSettings.put("calculateAuditedSize", true);

                // {wfn_use_configuration_profile}
                if (executionContext.evalParameters("{wfn_use_configuration_profile}", currentOperation).equalsIgnoreCase("true"))
                {
                    // Mime-type overrides from the configuration profile; entries from
                    // disabledMimeTypes below replace them with a disabled setting before all are
                    // applied to the processor.
                    Map<String, Map<String, Object>> mimeTypeSettings = configurationParser.getMimeTypeSettings();

                    try
                    {
                        if (processingSettings.keySet().contains("disabledMimeTypes"))
                        {
                            LOGGER.info("Setting disabled mime-types");

                            Object disabledMimeTypesSetting = processingSettings.get("disabledMimeTypes");
                            String[] disabledMimeTypes;

                            // The setting can be a single string or an array; a single string is
                            // wrapped in a one-element array so one loop handles both. Any other
                            // type fails the cast and ends up in the warning catch below.
                            if (disabledMimeTypesSetting instanceof String[])
                            {
                                disabledMimeTypes = (String[])disabledMimeTypesSetting;
                            }
                            else
                            {
                                disabledMimeTypes = new String[1];
                                disabledMimeTypes[0] = (String)disabledMimeTypesSetting;
                            }

                            for (String disabledMimeType : disabledMimeTypes)
                            {
                                if (disabledMimeType.startsWith("kind:"))
                                {
                                    // A "kind:" entry names a whole kind, for example "kind:xyz"
                                    // gives the kind id "xyz", and disables every mime type of
                                    // that kind.
                                    String disabledKindId = disabledMimeType.replace("kind:", "");

                                    // Disabling by kind is supported only from version 7.2.0;
                                    // older versions get a warning and that entry is skipped while
                                    // other entries still apply.
                                    if (executionContext.nuixVersion.compareTo(new Version("7.2.0")) < 0)
                                    {
                                        addWarning(iu.getFormattedString("ReplaceItemsOperation.Warning.CannotDisableKind", disabledKindId));
                                    }
                                    else
                                    {
                                        LOGGER.info("Parsing disabled kind ID " + disabledKindId);

                                        for (MimeType mimeType : NuixUtils.getAllMimeTypes())
                                        {
                                            if (mimeType.getKind().getId().equals(disabledKindId))
                                            {
                                                if (LOGGER.isDebugEnabled())
                                                {
                                                    LOGGER.debug("Handling child mime-type " + mimeType.toString());
                                                }

                                                // Any existing settings for the mime type are
                                                // replaced by a map holding only enabled=false.
                                                mimeTypeSettings.remove(mimeType.toString());

                                                Map<String, Object> disabledSetting = new HashMap<String, Object>();
                                                disabledSetting.put("enabled", false);

                                                mimeTypeSettings.put(mimeType.toString(), disabledSetting);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    LOGGER.info("Parsing disabled mime-type " + disabledMimeType);

                                    // A plain entry is treated as a mime-type name and gets the
                                    // same enabled=false replacement.
                                    mimeTypeSettings.remove(disabledMimeType);

                                    Map<String, Object> disabledSetting = new HashMap<String, Object>();
                                    disabledSetting.put("enabled", false);

                                    mimeTypeSettings.put(disabledMimeType, disabledSetting);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        addWarning(iu.getFormattedString("ReplaceItemsOperation.Warning.ErrorHandlingDisabledMimeTypes", e.getLocalizedMessage()));
                        LOGGER.error("Error handling disabled mime-types", e);
                    }

                    // Each mime type is applied on its own, so a failure for one is logged as a
                    // warning and the rest still get their settings. The surrounding debug output
                    // shows the processor's settings before and after.
                    for (String mimeType : mimeTypeSettings.keySet())
                    {
                        try
                        {
                            Map<?, ?> currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);

                            if (LOGGER.isDebugEnabled())
                            {
                                LOGGER.debug("Current mime-type " + mimeType + " properties");
                            }

                            if (currentProcessorSetting != null)
                            {
                                for (Object key : currentProcessorSetting.keySet())
                                {
                                    Object v = currentProcessorSetting.get(key);

                                    if (LOGGER.isDebugEnabled())
                                    {
                                        LOGGER.debug(" " + key + " " + key.getClass().toString() + " = " + v + " " + v.getClass().toString());
                                    }
                                }
                            }

                            if (LOGGER.isDebugEnabled())
                            {
                                LOGGER.debug("Setting" + " mime-type " + mimeType + " properties " + " to " + mimeTypeSettings.get(mimeType).toString());
                            }

                            processor.setMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));

                            currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);

                            if (LOGGER.isDebugEnabled())
                            {
                                LOGGER.debug("Updated mime-type " + mimeType + " properties");
                            }

                            if (currentProcessorSetting != null)
                            {
                                for (Object key : currentProcessorSetting.keySet())
                                {
                                    Object v = currentProcessorSetting.get(key);

                                    if (LOGGER.isDebugEnabled())
                                    {
                                        LOGGER.debug(" " + key + " " + key.getClass().toString() + " = " + v + " " + v.getClass().toString());
                                    }
                                }
                            }

                            if (LOGGER.isDebugEnabled())
                            {
                                LOGGER.debug(" ");
                            }
                        }
                        catch (Exception e)
                        {
                            LOGGER.warn("Cannot set mime-type " + mimeType + " properties.", e);
                        }
                    }
                }

                LOGGER.info("Applying processing settings");

                // Logs each collected setting with its value and runtime type, using "n/a" as the
                // type for null values.
                for (String key : processingSettings.keySet())
                {
                    Object settingValue = processingSettings.get(key);

                    String settingType;

                    if (settingValue != null)
                    {
                        settingType = settingValue.getClass().toString();
                    }
                    else
                    {
                        settingType = "n/a";
                    }

                    LOGGER.info("# Setting: " + key + "\tValue: " + settingValue + "\tType: " + settingType);
                }

                // {wfn_processing_profile_name}
                String processingProfileParameterName = "{wfn_processing_profile_name}";

                // The workflow-level profile name is read first and may still be the raw
                // placeholder.
                String processingProfileName = executionContext.evalParameters(processingProfileParameterName, currentOperation);

                try
                {
                    // {processing_profile_name}
                    processingProfileName = executionContext.evalParametersIfSet("{processing_profile_name}", this);
                    addExecutionLog(iu.getFormattedString("AddEvidence.Log.SettingProcessingProfile", "{processing_profile_name}", processingProfileName));
                }
                catch (ParameterException ignore)
                {
                }

                // A name still equal to the placeholder means no profile was given, so the
                // processor keeps its current profile.
                if (!processingProfileParameterName.equals(processingProfileName))
                {
                    try
                    {
                        // A profile that cannot be used aborts the operation with an
                        // IllegalStateException carrying the profile name and cause, which the
                        // outer catch turns into ERROR.
                        processor.setProcessingProfile(processingProfileName);
                        addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.ProcessingProfile", processingProfileName));
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Cannot set profile", e);
                        throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(e)));
                    }

                    // After the profile is applied these settings are forced: extra digests are
                    // removed and image classification uses 299 by 299 images with an empty label
                    // setting.
                    processor.getProcessingSettings().remove("additionalDigests");
                    processor.getProcessingSettings().put("imageClassificationImageWidth", 299);
                    processor.getProcessingSettings().put("imageClassificationImageHeight", 299);
                    processor.getProcessingSettings().put("imageClassificationLabels", "");
                }

                // Workflow parallel settings are on when a worker parameter parsed, and may be
                // turned on later when no local workers are configured.
                if (executionContext.workflowParallelSettings)
                {
                    LOGGER.info("Setting workflow-defined parallel settings");
                    Map<String, Object> parallelSettings = processor.getParallelProcessingSettings();

                    if (executionContext.workflowLocalWorkersCount == 0)
                    {
                        LOGGER.info("Setting runLocalWorkers to false");
                        // A local worker count of 0 means remote workers only: local workers are
                        // switched off and the worker count is cleared.
                        parallelSettings.put("runLocalWorkers", false);
                        parallelSettings.put("workerCount", null);
                    }
                    else
                    {
                        LOGGER.info("Setting runLocalWorkers to true");
                        parallelSettings.put("runLocalWorkers", true);
                        // The requested count is capped by the licence; for example 12 requested
                        // with an 8-worker licence gives 8 workers.
                        parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
                    }

                    try
                    {
                        // The temp folder must exist before workers use it; any failure to create
                        // it aborts the operation with an invalid-folder message.
                        Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
                    }
                    catch (Throwable t)
                    {
                        throw new Exception(iu.getString("ReplaceItemsOperation.Exception.InvalidWorkerTempFolder"), t);
                    }

                    parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
                    parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);

                    if (executionContext.workflowBrokerWorkersCount > 0)
                    {
                        // The broker address is passed as "ip:port" only when remote broker
                        // workers were requested.
                        parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
                    }

                    try
                    {
                        processor.setParallelProcessingSettings(parallelSettings);
                    }
                    catch (Throwable t)
                    {
                        throw new Exception(iu.getString("ReplaceItemsOperation.Exception.CannotSetParallelProcessingSettings"), t);
                    }
                }
                else
                {
                    try
                    {
                        // Without workflow settings, local worker use and count are copied from
                        // the processing profile; if that fails the current values stay and only a
                        // warning is logged.
                        processor.getParallelProcessingSettings().put("runLocalWorkers", processor.getProcessingProfile().getParallelProcessingSettings().get("runLocalWorkers"));
                        processor.getParallelProcessingSettings().put("workerCount", processor.getProcessingProfile().getParallelProcessingSettings().get("workerCount"));
                    }
                    catch (Throwable t)
                    {
                        LOGGER.warn("Cannot get job profile worker count");
                    }

                    // When the profile disables local workers and no job broker is set, 10 remote
                    // workers are requested instead and workflow parallel settings are switched
                    // on, which enables the remote worker loop after the job starts.
                    if ((Objects.equals(processor.getParallelProcessingSettings().get("runLocalWorkers"), false)) && executionContext.jobBrokerIp == null)
                    {
                        executionContext.workflowBrokerWorkersCount = 10;
                        addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoLocalWorkers", executionContext.workflowBrokerWorkersCount));
                        executionContext.workflowParallelSettings = true;
                    }
                }

                // Read back after all overrides; null means neither profile nor workflow chose
                // whether local workers run.
                Boolean runLocalWorkers = (Boolean)processor.getParallelProcessingSettings().get("runLocalWorkers");

                // Default to local workers up to the licence limit when nothing is configured
                if (runLocalWorkers == null)
                {
                    processor.getParallelProcessingSettings().put("runLocalWorkers", true);
                    processor.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
                    runLocalWorkers = true;
                }

                if (runLocalWorkers)
                {
                    // The logged count is capped by the licence the same way; nothing is logged
                    // when the setting has no worker count.
                    Integer configurationWorkerCount = (Integer)processor.getParallelProcessingSettings().get("workerCount");

                    if (configurationWorkerCount != null)
                    {
                        addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));
                    }
                }

                if (executionContext.jobBrokerIp != null)
                {
                    addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
                    // A job-level broker overrides any workflow broker address set above.
                    processor.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
                }

                // Used heap is total minus free memory, logged for comparison with the figures
                // taken after the job finishes.
                long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                LOGGER.info("Memory used before start: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                // The callback is registered before any job starts, so every item the processor
                // reports increments the loading-stage counter.
                processor.whenItemProcessed(this::itemProcessed);

                // A stop requested during setup ends the thread here, before files are scanned or
                // a job is started.
                if (stopRequested)
                {
                    trackStopped();
                    return;
                }

                // Each keystore is registered with only the options it actually has: the file
                // password and target only when non-empty, and key passwords only when the list is
                // non-empty.
                if (executionContext.keystoreList != null)
                {
                    for (KeystoreFile kf : executionContext.keystoreList)
                    {
                        File keyFile = new File(kf.getKeystoreFilePath());
                        Map<String, Object> keyParameters = new HashMap<String, Object>();

                        if (kf.getKeystoreFilePassword() != null && !kf.getKeystoreFilePassword().equals(""))
                        {
                            keyParameters.put("filePassword", kf.getKeystoreFilePassword());
                        }

                        if (kf.getKeyPasswords().size() > 0)
                        {
                            keyParameters.put("keyPasswords", kf.getKeyPasswords());
                        }

                        if (kf.getTarget() != null && !kf.getTarget().equals(""))
                        {
                            keyParameters.put("target", kf.getTarget());
                        }

                        processor.addKeyStore(keyFile, keyParameters);
                    }
                }

                // Word-list password discovery needs version 7.2.0 or later; older versions log a
                // warning and continue without the passwords.
                if (executionContext.passwords != null && executionContext.passwords.size() > 0)
                {
                    Version requiredNuixVersion = new Version("7.2.0");
                    int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);

                    if (requiredVersionSatisfied < 0)
                    {
                        addWarning(iu.getString("ReplaceItemsOperation.Warning.CannotUsePasswordSettings"));
                    }
                    else
                    {
                        List<char[]> passwordList = new ArrayList<char[]>();

                        for (String password : executionContext.passwords)
                        {
                            passwordList.add(password.toCharArray());
                        }

                        LOGGER.info("Added " + passwordList.size() + " passwords");

                        // The passwords are registered as a named list and discovery is set to
                        // word-list mode pointing at that name.
                        processor.addPasswordList("SelmevikWorkflowPasswords", passwordList);

                        Map<String, Object> passwordDiscoverySettings = new HashMap<String, Object>();
                        passwordDiscoverySettings.put("mode", "word-list");
                        // Both key spellings are set
                        passwordDiscoverySettings.put("word-list", "SelmevikWorkflowPasswords");
                        passwordDiscoverySettings.put("wordList", "SelmevikWorkflowPasswords");
                        processor.setPasswordDiscoverySettings(passwordDiscoverySettings);
                    }
                }

                List<File> matchedFiles = new ArrayList<File>();
                Map<String, File> fileKeysToFiles = new HashMap<String, File>();

                // keepOriginal matches files to existing items and adds each file as a child of
                // its item; otherwise the processor replaces items directly from the folder and
                // returns the files it used.
                if (keepOriginal)
                {
                    // Check if source folder still exists
                    File sourceFolderFile = new File(sourceFolder);
                    // A missing source folder fails the operation with a readable message instead
                    // of failing later during the listing.
                    if (!sourceFolderFile.exists())
                    {
                        throw new IOException(iu.getFormattedString("ReplaceItemsOperation.Error.CannotAccessFolder", sourceFolder));
                    }

                    stageName = iu.getString("ReplaceItemsOperation.Stage.ScanningFiles");

                    // List files, keyed by their lower-case base name (an item GUID or MD5)
                    for (File sourceFile : sourceFolderFile.listFiles())
                    {
                        // The key is the lower-cased name without its last extension, so
                        // "ABC123.pdf" becomes "abc123". When two files share a key, the one
                        // listed later wins.
                        String fileKey = FilenameUtils.getBaseName(sourceFile.getName()).toLowerCase();
                        fileKeysToFiles.put(fileKey, sourceFile);
                    }

                    // Apply the files to matching replacement items
                    stageName = iu.getString("ReplaceItemsOperation.Stage.MatchingFilesToItems");

                    // The item count found here becomes the matching stage's total for progress.
                    Set<Item> caseItems = executionContext.nuixCase.searchUnsorted("");
                    stageTotalItems = caseItems.size();

                    // A concurrent map is needed because partitions add matches from several
                    // threads at once.
                    Map<Item, File> matches = new ConcurrentHashMap<Item, File>();

                    // Items are split into chunks of 1000 for parallel matching, so 2500 items
                    // make chunks of 1000, 1000 and 500.
                    Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(caseItems, 1000);

                    Parallel.forEachPartitioned(partitioner, new Operation<Iterator<Item>>() {
                        @Override
                        public void perform(Iterator<Item> partition)
                        {
                            while (partition.hasNext())
                            {
                                Item item = partition.next();

                                // A stop request ends only the current partition; the check after
                                // the parallel call then stops the whole operation.
                                if (stopRequested)
                                {
                                    return;
                                }

                                boolean itemMatched = false;

                                // GUID matching runs first and looks the GUID up as returned, so
                                // it matches only a file whose lower-cased base name equals it
                                // exactly.
                                if (matchItemsByGUID)
                                {
                                    try
                                    {
                                        String guid = item.getGuid();
                                        File matchingFile = fileKeysToFiles.get(guid);
                                        if (matchingFile != null)
                                        {
                                            matches.put(item, matchingFile);
                                            itemMatched = true;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        LOGGER.error("Cannot process item " + item.getGuid(), e);
                                    }
                                }

                                // MD5 is tried only when GUID did not match, so an item that
                                // matches both keeps its GUID file. Items without an MD5 digest
                                // are skipped.
                                if (!itemMatched && matchItemsByMD5)
                                {
                                    String md5 = item.getDigests().getMd5();
                                    if (md5 != null)
                                    {
                                        File matchingFile = fileKeysToFiles.get(md5);
                                        if (matchingFile != null)
                                        {
                                            matches.put(item, matchingFile);
                                            itemMatched = true;
                                        }
                                    }
                                }

                                // Every inspected item counts toward stage progress, matched or
                                // not.
                                processedItems.incrementAndGet();
                            }
                        }
                    });

                    if (stopRequested)
                    {
                        trackStopped();
                        return;
                    }

                    // Child items are added one by one after the parallel phase, and each match
                    // appends its file, so a file matched by two items is counted twice.
                    for (Item item : matches.keySet())
                    {
                        File matchedFile = matches.get(item);
                        processor.addChildItems(item, Collections.singletonList(matchedFile));
                        matchedFiles.add(matchedFile);
                    }
                }
                else
                {
                    // Perform replacement
                    matchedFiles = processor.replaceItemsFromSourceData(sourceFolder);
                }

                // The loading stage uses the matched-file count as its total, and the log shows
                // it.
                stageTotalItems = matchedFiles.size();
                addExecutionLog(iu.getNumeralString("ReplaceItemsOperation.Log.MatchedCount", stageTotalItems));

                // With no matches, no job is started: a warning is added and the operation
                // finishes with loadProcessingJob still null.
                if (stageTotalItems == 0)
                {
                    addWarning(iu.getString("ReplaceItemsOperation.Warning.NoItemsMatched"));
                    trackFinished();
                }
                else
                {
                    // Moving to stage 1 counts the matching stage as complete, so a run restarts
                    // progress at 50% before loading begins.
                    stageId++;

                    stageName = iu.getString("ReplaceItemsOperation.Stage.LoadingReplacementItems");
                    processedItems = new AtomicLong(0);
                    // processAsync returns at once; the loops below recruit workers while the job
                    // runs, and the wait further down blocks until it ends.
                    loadProcessingJob = processor.processAsync();

                    if (executionContext.workflowParallelSettings && executionContext.workflowBrokerWorkersCount > 0)
                    {
                        // Remote workers are requested until this many have joined. For example,
                        // asking for 10 and getting 4 leaves 6 pending, and a warning reports 4
                        // available.
                        int workersPendingCount = executionContext.workflowBrokerWorkersCount;
                        int failedAttemptsToAddWorkers = 0;

                        // The outer loop retries after licence errors and other failures; it ends
                        // through the break once the inner loop exits normally, or by rethrowing
                        // an interrupt while the job is still running.
                        while (true)
                        {
                            try
                            {
                                while (workersPendingCount > 0 && loadProcessingJob != null && !loadProcessingJob.hasFinished() && (!stopRequested))
                                {
                                    // An interrupt, such as the one updateState sends after the
                                    // job finishes, is turned into an InterruptedException so the
                                    // handler below can decide whether to end.
                                    if (Thread.currentThread().isInterrupted())
                                    {
                                        throw new InterruptedException("Aborting");
                                    }

                                    LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                                    AddedWorkers addedWorkers = loadProcessingJob.addWorkers(workersPendingCount);
                                    int addedWorkersCount = addedWorkers.getCount();
                                    InetAddress addedWorkersAddress = addedWorkers.getAddress();

                                    LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);

                                    if (addedWorkersCount > 0)
                                    {
                                        if (addedWorkersAddress != null)
                                        {
                                            addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                                        }

                                        workersPendingCount -= addedWorkersCount;
                                    }
                                    else
                                    {
                                        failedAttemptsToAddWorkers += 1;

                                        // The shortfall warning is raised once, on exactly the
                                        // tenth failed attempt, with the workers available so far.
                                        if (failedAttemptsToAddWorkers == 10)
                                        {
                                            int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                            addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable",
                                                    iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount),
                                                    iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkersInitially", countAvailable)));
                                        }
                                    }

                                    LOGGER.info(workersPendingCount + " remote workers remain to be added");

                                    // Sleep before trying for more, backing off after repeated failures
                                    if (workersPendingCount > 0)
                                    {
                                        // Retries wait 1 second for the first 59 failed attempts,
                                        // then 60 seconds per attempt from the 60th failure on.
                                        if (failedAttemptsToAddWorkers < 60)
                                        {
                                            Thread.sleep(1000);
                                        }
                                        else
                                        {
                                            Thread.sleep(1000 * 60);
                                        }
                                    }
                                }

                                // Once the job finishes while workers are still pending and no
                                // stop was requested, a warning compares requested and available
                                // workers.
                                if (!stopRequested && workersPendingCount > 0)
                                {
                                    int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;

                                    addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable",
                                            iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount),
                                            iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkers", countAvailable)));
                                }

                                break;
                            }
                            catch (LicenceException e)
                            {
                                // A licence error is treated as temporary: wait 5 seconds and try
                                // again.
                                Thread.sleep(5000);
                            }
                            catch (InterruptedException e)
                            {
                                LOGGER.info("Interrupted ", e);

                                // An interrupt ends the thread only while the job is still
                                // running; after the job has finished the loop runs again, its
                                // conditions fail at once, and the break exits normally.
                                if (!loadProcessingJob.hasFinished())
                                {
                                    throw e;
                                }
                            }
                            catch (Exception e)
                            {
                                // Other failures are retried after 5 seconds; those caused by an
                                // interrupt are retried at once, so the loop conditions decide
                                // whether to stop.
                                if (!ExceptionUtils.isCausedByInterrupt(e))
                                {
                                    LOGGER.warn("Cannot add remote workers", e);
                                    Thread.sleep(5000);
                                }
                            }
                        }
                    }

                    // With a job broker, workers are requested 16 at a time for as long as the job
                    // runs, with no fixed target, waiting 1 second after any request that adds
                    // none.
                    if (executionContext.jobBrokerIp != null)
                    {
                        while (true)
                        {
                            try
                            {
                                while (loadProcessingJob != null && !loadProcessingJob.hasFinished() && (!stopRequested))
                                {
                                    if (Thread.currentThread().isInterrupted())
                                    {
                                        throw new InterruptedException("Aborting");
                                    }

                                    AddedWorkers addedWorkers = loadProcessingJob.addWorkers(16);
                                    int addedWorkersCount = addedWorkers.getCount();
                                    InetAddress addedWorkersAddress = addedWorkers.getAddress();

                                    if (addedWorkersCount > 0)
                                    {
                                        LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);

                                        if (addedWorkersAddress != null)
                                        {
                                            addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                                        }
                                    }
                                    else
                                    {
                                        // Sleep before trying for more
                                        Thread.sleep(1000);
                                    }
                                }

                                break;
                            }
                            catch (LicenceException e)
                            {
                                Thread.sleep(5000);
                            }
                            catch (InterruptedException e)
                            {
                                LOGGER.info("Interrupted ", e);

                                // Here an interrupt after the job has finished exits the loop,
                                // while one during the job is rethrown to the outer catch.
                                if (loadProcessingJob.hasFinished())
                                {
                                    break;
                                }

                                throw e;
                            }
                            catch (Exception e)
                            {
                                if (!ExceptionUtils.isCausedByInterrupt(e))
                                {
                                    LOGGER.warn("Cannot add remote workers", e);
                                    Thread.sleep(5000);
                                }
                            }
                        }
                    }

                    // Blocks until the load job completes; a stop during loading is then recorded
                    // as stopped.
                    NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);

                    if (executionState == ExecutionState.STOPPING)
                    {
                        trackStopped();
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure on the thread, including rethrown interrupts and setup exceptions,
                // is stored and moves the operation to ERROR.
                LOGGER.error("Operation unchecked exception", e);

                exception = e;
                executionState = ExecutionState.ERROR;
            }
        } );

        // The thread is named after the operation so it can be found in logs and thread dumps.
        startTriggerThread.setName("Example - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered()
    {
        try
        {
            // Called before the load job exists, the null job raises an exception that is only
            // logged, so resuming early does nothing.
            loadProcessingJob.resume();
        }
        catch (Exception e)
        {
            LOGGER.error("resumeTriggered() triggered", e);
        }
    }

    @Override
    public void pauseTriggered()
    {
        try
        {
            // Same as resume: before the job starts the failure is only logged and nothing is
            // paused.
            loadProcessingJob.pause();
        }
        catch (Exception e)
        {
            LOGGER.error("pauseTriggered() triggered", e);
        }
    }

    @Override
    protected void stopTriggered()
    {
        LOGGER.info("Stop triggered");

        // Stop is sent from a separate thread so the caller is not blocked, and it is resent every
        // second while the state stays STOPPING, because a single request may not take effect.
        new Thread(() -> {
            while (executionState == ExecutionState.STOPPING)
            {
                try
                {
                    if (loadProcessingJob != null)
                    {
                        LOGGER.info("Sending stop command");
                        loadProcessingJob.stop();
                    }
                }
                catch (LicenceException e)
                {
                    exception = e;
                    executionState = ExecutionState.ERROR;
                }
                catch (Exception e)
                {
                    LOGGER.warn("Cannot stop job", e);
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                }
            }
        } ).start();
    }

    /**
     * Synchronized so that concurrent polls cannot both see the job finished and run the
     * completion steps twice.
     */
    @Override
    public synchronized void updateState()
    {
        if (loadProcessingJob != null)
        {
            // The job pausing by itself is reported as a temporary disk-space halt; the second
            // argument is false when the notice is raised and true when it is cleared.
            if (!isPaused && loadProcessingJob.hasPaused())
            {
                isPaused = true;
                addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
            }

            if (isPaused && !loadProcessingJob.hasPaused())
            {
                isPaused = false;
                addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
            }

            // Completion is handled only while running or pausing; a stopping operation is marked
            // stopped once its job finishes.
            if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING)
            {
                if (loadProcessingJob.hasFinished())
                {
                    if (!stopRequested && workersPendingCount > 0)
                    {
                        int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                        String countAvailableRendering;

                        // The count is rendered as text, for example 0 gives "none were", 1 gives
                        // "only 1 was" and 3 gives "only 3 were".
                        if (countAvailable == 0)
                        {
                            countAvailableRendering = "none were";
                        }
                        else if (countAvailable == 1)
                        {
                            countAvailableRendering = "only 1 was";
                        }
                        else
                        {
                            countAvailableRendering = "only " + countAvailable + " were";
                        }

                        addWarning(iu.getFormattedString("ReplaceItemsOperation.Warning.AttemptedToStartRemoteWorkersAvailable",
                                executionContext.workflowBrokerWorkersCount, countAvailableRendering));
                    }

                    long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    LOGGER.info("Memory used after finish: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                    BatchLoadDetails lastBatchLoad = null;

                    // Picks the batch load with the latest loaded time; the first entry seeds the
                    // comparison.
                    for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads())
                    {
                        if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded()))
                        {
                            lastBatchLoad = batchLoadDetails;
                        }
                    }

                    // A garbage collection is requested before measuring, so the clean-up figure
                    // can be compared with the one logged at finish.
                    System.gc();

                    memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    LOGGER.info("Memory used after clean-up: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                    // The background thread may still be in a worker-recruiting loop, so it is
                    // interrupted and then given up to 60 seconds to end before the operation is
                    // marked finished.
                    if (startTriggerThread != null && startTriggerThread.isAlive())
                    {
                        LOGGER.info("Interrupting startTriggerThread");
                        startTriggerThread.interrupt();
                    }

                    if (startTriggerThread != null)
                    {
                        try
                        {
                            LOGGER.info("Waiting 60s for startTriggerThread to complete");
                            startTriggerThread.join(60000);
                        }
                        catch (InterruptedException e)
                        {
                            LOGGER.warn("Could not wait for startTriggerThread to finish", e);
                        }
                    }

                    trackFinished();
                }
            }
            else if (executionState == ExecutionState.STOPPING && loadProcessingJob.hasFinished())
            {
                trackStopped();
            }
        }
    }

    @Override
    protected double getPercentageComplete()
    {
        double stageProgress = 0.0;

        if (processedItems != null)
        {
            // Stage progress is processed items over the stage total, and stages are weighted
            // equally: 50 of 200 items in stage 1 gives (0.25 + 1) / 2 = 0.625. With a total of 0
            // and no items the ratio is NaN.
            stageProgress = (double)processedItems.get() / stageTotalItems;
        }

        double percentageComplete = (stageProgress + stageId) / stageCount;

        if (executionState != ExecutionState.FINISHED)
        {
            // An unfinished operation never reports 100%, and a started one never reports 0%, so
            // the display always shows activity.
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED)
        {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete()
    {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete))
        {
            // A fraction of 0.625 is shown as "62.50%"; a NaN percentage is left out and only the
            // stage name and count are shown.
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0)
        {
            if (result.length() > 0)
            {
                result += " / ";
            }

            result += stageName;
        }

        if (processedItems != null && processedItems.get() > 0)
        {
            if (result.length() > 0)
            {
                result += " / ";
            }

            // The result joins the available parts with " / ", giving percentage, stage name and
            // processed-item count in that order.
            result += iu.getNumeralString("ReplaceItemsOperation.Progress.ItemsProcessed", processedItems.get());
        }

        return result;
    }

    /**
     * Callback registered on the processor; it counts the item for loading progress, logs its path
     * joined with "/", and records its type and corrupted, encrypted and deleted flags.
     */
    public void itemProcessed(ProcessedItem processedItem)
    {
        processedItems.incrementAndGet();
        addOperationRunningLog(iu.getFormattedString("OperationStats.Processed", String.join("/", processedItem.getPath())));
        trackItemProcessedIrregular(processedItem.getMimeType(), processedItem.isCorrupted(), processedItem.isEncrypted(), processedItem.isDeleted());
    }

    @Override
    public String getProcessingJobGuid()
    {
        // Null until the load job is created, and stays null when no items matched.
        if (loadProcessingJob != null)
        {
            return loadProcessingJob.getJobGuid();
        }

        return null;
    }
}
