/*
 * Adds evidence to the open case and processes it as an asynchronous job, then reports progress
 * and results. startTriggered resolves parameters and starts a worker thread. That thread picks
 * evidence names and builds one or more evidence containers according to sourceScope: a single
 * path, each child of a folder as its own container, the rows of a listing file, a dataset folder,
 * or a network source. It then applies profile and worker settings and launches processAsync,
 * storing the job in loadProcessingJob. updateState is polled separately; it raises and clears
 * no-progress warnings, aborts on timeout, follows disk-space pauses and, once the job finishes,
 * records batch counts and calls trackFinished. Pause, resume and stop all act on the shared
 * loadProcessingJob, so they depend on the worker thread having created it.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionAbortRequested;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.core.execution.workflow.Feature;
import com.selmevik.workflow.core.utils.nuix.MicrosoftGraphUtils;
import com.selmevik.workflow.core.utils.nuix.NetworkSourceUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.BatchLoadDetails;
import nuix.EvidenceContainer;
import nuix.LicenceException;
import nuix.ProcessedItem;
import nuix.SimpleCase;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Public non-transient fields are the configured options of the operation; transient fields hold
 * run-time state that the worker thread writes and that updateState, the progress getters and the
 * trigger methods read.
 */
public class AddEvidenceOperationImplementation extends ProcessorMimeTypeVolumesUtilizationOperation implements DatasetOperation, RemoteWorkerBasedOperation {
    /**
     * The logger is obtained for AddEvidenceOperation rather than for this class, so its output is
     * grouped under that name.
     */
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceOperation.class);
    /**
     * Bounds the container-creation attempts for each container. Each failed attempt advances the
     * trailing name number through getNextEvidenceName(true), so at most 100 candidate names are
     * tried before the run ends in ERROR.
     */
    private static final int MAX_RETRIES = 100;

    /**
     * When true, getPrerequisites checks source and name, normalize pushes timeZoneId into the
     * global Options, and getRequiredFeatures asks for NUIX instead of NUIX_WORKSTATION;
     * unattended runs and submissions require it.
     */
    @ExcludeFromPrintableOptions
    public boolean predefined = true;
    /**
     * Requested container name, or the prefix glued directly to each child's name in
     * PATH_CONTENTS_AS_SEPARATE_EVIDENCE. startTriggered replaces it with its evaluated value, and
     * the worker thread overwrites it during name retries and with the dataset name.
     */
    public String evidenceName = "Evidence 1";
    /**
     * Path of the file, folder or listing file for the path scopes, or the key looked up in
     * dataSetsMetadata for DATASET; startTriggered overwrites it with its evaluated value.
     */
    public String source = "";
    @ExcludeFromPrintableOptions
    public List<Object[]> customMetadata;
    public String evidenceNamePrefix;
    @ExcludeFromPrintableOptions
    public boolean omitEvidenceFolderName;
    /**
     * Selects the branch taken by the worker thread. When a folder scope points at a file, the
     * worker downgrades this field to PATH_ITEM, and that change stays in the field.
     */
    public SourceScope sourceScope;
    /**
     * Charset name applied to every container, defaulting to the platform charset; normalize maps
     * a few enum-style spellings onto Java charset names.
     */
    public String sourceEncoding;
    /**
     * Applied only when non-null and different from the source encoding, and only on version 8.6.0
     * or later; on older versions a warning is added and only the source encoding is set.
     */
    public String zipEncoding;
    /**
     * Name actually tried for the current container, derived by getNextEvidenceName or from a
     * folder child or listing row.
     */
    private transient String effectiveEvidenceName = "";
    /**
     * Replaced for each child folder or listing row, so after those loops it refers to the last
     * container created.
     */
    private transient EvidenceContainer evidenceContainer;
    /**
     * Item count of the batch load whose id equals the job GUID, filled by updateState after the
     * job finishes; the loaded-count log line is written only when it is above zero.
     */
    private transient long loadedItems;
    private transient UUID jobUuid;
    /**
     * While loadingHashes or this flag is set, getPrintablePercentageComplete reports hash loading
     * or saving instead of job progress, checking loadingHashes first.
     */
    private transient boolean deduplicationSerializing = false;
    private transient boolean loadingHashes = false;
    private transient long loadedHashesCount = 0;

    /**
     * Incremented by itemProcessed on the processor's callback thread and read by the progress
     * text and final logs, hence atomic. startTriggered creates it fresh before the callback is
     * registered, and the readers only touch it after loadProcessingJob exists.
     */
    private transient AtomicInteger seenItems;

    /**
     * Each flag ensures its warning or abort is raised once; the warning flag is cleared again
     * when items start to flow so the clearing message is also sent once.
     */
    private transient boolean noProgressWarningRaised = false;
    private transient boolean noProgressErrorRaised = false;
    /**
     * Fixed delay before the no-progress warning; the abort threshold comes from
     * processingInitTimeoutMinutes instead.
     */
    private final transient long NO_PROGRESS_WARNING_MINUTES = 5;
    private final transient long NO_PROGRESS_ERROR_MINUTES = 60;

    /**
     * Mirrors the job's hasPaused as last observed by updateState, so each transition produces one
     * raise or clear of the disk-space warning; while set, the no-progress checks are suspended.
     */
    private transient boolean isPaused;
    private transient DateTime resumedFromPauseAt;

    /**
     * A new operation adds a single path item, uses the platform charset for both encodings and
     * starts with the global time zone, which normalize updates from predefined operations.
     */
    public AddEvidenceOperationImplementation() {
        //Initial defaults for new items
        this.sourceScope = SourceScope.PATH_ITEM;
        this.sourceEncoding = java.nio.charset.Charset.defaultCharset().name();
        this.zipEncoding = Charset.defaultCharset().name();
        this.timeZoneId = Options.getInstance().getTimeZoneId();
        this.customMetadata = new ArrayList<>();
    }

    /**
     * Restarting the clock keeps time spent paused out of the no-progress warning and timeout. Any
     * failure, including a job that does not exist yet, is logged and swallowed so the call never
     * throws.
     */
    @Override
    public void resumeTriggered() {
        try {
            loadProcessingJob.resume();
            this.ingestionStartedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
        } catch (Exception ex) {
            LOGGER.error("resumeTriggered() triggered", ex);
        }
    }

    /**
     * Only asks the job to pause; executionState is left to the caller, and failures, including a
     * missing job, are logged and swallowed.
     */
    @Override
    public void pauseTriggered() {
        try {
            loadProcessingJob.pause();
        } catch (Exception ex) {
            LOGGER.error("resumeTriggered() triggered", ex);
        }
    }

    /**
     * A background thread resends stop every second for as long as executionState stays STOPPING,
     * so a stop requested before the worker has created the job still reaches it once it exists. A
     * LicenceException moves the run to ERROR, which also ends the loop; other failures are logged
     * and retried.
     */
    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");
        Thread thread = new Thread(() -> {
            while (executionState == ExecutionState.STOPPING){
                try {
                    if(loadProcessingJob != null) {
                        LOGGER.info("Sending stop command");
                        loadProcessingJob.stop();
                    }
                } catch (LicenceException ex){
                    exception = ex;
                    executionState = ExecutionState.ERROR;
                } catch (Exception ex) {
                    LOGGER.warn("Cannot stop job", ex);
                }
                // One-second pause between attempts; an interrupt is ignored because the loop
                // condition alone decides when to finish.
                try {Thread.sleep(1000);} catch (InterruptedException e) {}
            }
        });
        thread.setName("Selmevik - Operation " + getName());
        thread.start();
    }
    /**
     * Picks a new name only when the current one already exists in the case.
     */
    private void getNextEvidenceName() throws ParameterException {
        getNextEvidenceName(false);
    }
    /**
     * Sets effectiveEvidenceName from evidenceName, or the localized default when it is blank; if
     * the name is taken, or forceIncrement is set, a trailing numeric word becomes the counter and
     * is increased until free. Example: "Evidence 1" taken gives "Evidence 2", then "Evidence 3"
     * if that is taken too. "Custodian A" taken has no numeric tail, so the counter starts at 1
     * and gives "Custodian A 2". Forced with a free "Box 7" gives "Box 8".
     */
    private void getNextEvidenceName(boolean forceIncrement) throws ParameterException {
        boolean increment = forceIncrement;
        //Ensure evidence name is unique
        if(evidenceName.trim().length() == 0){
            this.effectiveEvidenceName = iu.getString("AddEvidenceOperation.DefaultEvidenceName");
        } else {
            this.effectiveEvidenceName = evidenceName.trim();
        }
        String evidenceNamePrefix = this.effectiveEvidenceName;
        // Uniqueness is judged against the evidence containers NuixUtils finds in the current
        // case.
        boolean evidenceNameUnique = !NuixUtils.caseContainsEvidenceContainer(executionContext.nuixCase, effectiveEvidenceName);
        int evidenceNameCounter = 1;
        // Splitting on single spaces means only the last space-separated word can act as the
        // counter.
        String[] splits = effectiveEvidenceName.split(" ");
        if(splits.length >1){
            String lastSplit = splits[splits.length-1];
            try{
                // The prefix is committed only after parseInt succeeds; a non-numeric last word
                // throws, is swallowed, and leaves the whole name as prefix with counter 1.
                String tempEvidenceNamePrefix = effectiveEvidenceName.substring(0,effectiveEvidenceName.length()-lastSplit.length()-1);
                evidenceNameCounter = Integer.parseInt(lastSplit);
                evidenceNamePrefix = tempEvidenceNamePrefix;
            } catch (Exception e){}
        }
        // With increment set the loop runs at least once even for a free name; increment is
        // cleared on that first pass, so afterwards only collisions keep it going, and it ends
        // only when a free name is found.
        while(!evidenceNameUnique || increment) {
            if (increment) {
                LOGGER.warn("Evidence container name '" + effectiveEvidenceName + "' is unavailable");
            } else {
                LOGGER.warn("Evidence container name '" + effectiveEvidenceName + "' is not unique");
            }
            increment = false;
            evidenceNameCounter++;
            effectiveEvidenceName = evidenceNamePrefix + " " + evidenceNameCounter;
            evidenceNameUnique = !NuixUtils.caseContainsEvidenceContainer(executionContext.nuixCase, effectiveEvidenceName);
        }
    }

    /**
     * Resolves parameters on the caller's thread, then starts the worker thread and returns at
     * once. Failures inside the worker are reported through executionState ERROR and the exception
     * field, not thrown. evidenceName, timeZoneId and source are overwritten with their evaluated
     * values.
     */
    @Override
    public void startTriggered() throws Exception {
        //Assign actual values from variables
        evidenceName = executionContext.evalParameters(evidenceName, this);
        timeZoneId = executionContext.evalParameters(timeZoneId, this);
        source = executionContext.evalParameters(source, this);
        // A fresh counter per run, created before the processor callback is registered.
        this.seenItems = new AtomicInteger(0);
        setWorkerSettings();
        executionState = ExecutionState.RUNNING;

        // Captured because inside the anonymous Runnable "this" is the Runnable; evalParameters
        // and the network helpers need the operation itself.
        AddEvidenceOperationImplementation currentOperation = this;

        // Defaults to 60 minutes, overridable by the {processing_init_timeout_minutes} parameter,
        // where 0 disables the abort. A failed evaluation, or a null result that fails unboxing
        // into the long field, is swallowed and leaves the default without a log line.
        processingInitTimeoutMinutes = 60;
        try {
            Integer customTimeout = executionContext.evalIntParameter("{processing_init_timeout_minutes}", this);
            processingInitTimeoutMinutes = customTimeout;
            if (processingInitTimeoutMinutes == 0)
                addExecutionLog(iu.getString("AddEvidenceOperation.Log.NoProgressTimeoutDisabled"));
            else
                addExecutionLog(iu.getNumeralString("AddEvidenceOperation.Log.NoProgressTimeout", processingInitTimeoutMinutes));
        } catch (ParameterException | NullPointerException ex) {
        }

        startTriggerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    executionContext.closeAllTabs();
                    initializeProcessingProfileBuilder();
                    //Get evidence Name
                    try {
                        // Per-child and listing scopes compute a name for each container later,
                        // and DATASET replaces evidenceName with the dataset's name and checks it
                        // further down, so only the single-container scopes are made unique here.
                        if (sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE || sourceScope == SourceScope.EVIDENCE_LISTING || sourceScope == SourceScope.DATASET) {
                            effectiveEvidenceName = evidenceName;
                        } else {
                            getNextEvidenceName();
                        }
                        LOGGER.info("Preliminary evidence name: " + effectiveEvidenceName);
                    } catch (ParameterException e) {
                        LOGGER.error("Cannot get valid evidence name", e);
                        executionState = ExecutionState.ERROR;
                        exception = e;
                        return;
                    }

                    //Capture custom metadata values
                    for (Object [] p:customMetadata) {
                        String metadataValue = ((String) p[1]).trim();
                        metadataValue = executionContext.evalParameters(metadataValue, currentOperation, true);
                        p[1] = metadataValue;
                    }

                    setTimeZoneSettings();
                    Map<String,String> customMetadataMap = new HashMap<>();
                    for (Object [] p:customMetadata) {
                        String metadataName = ((String) p[0]).trim();
                        String metadataValue = ((String) p[1]).trim();
                        metadataValue = executionContext.evalParameters(metadataValue, currentOperation, true);
                        // A row is dropped only when both trimmed name and value are empty; a name
                        // with an empty value is kept as an empty value, and for a repeated name
                        // the later row wins in the HashMap.
                        if(metadataName.length() + metadataValue.length() > 0){
                            customMetadataMap.put(metadataName, metadataValue);
                        }
                    }

                    //Create the processor
                    try {
                        // The processor comes from the case's SimpleCase view; any failure ends
                        // the run with a localized message, and the cause appears only in the log.
                        SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
                        processor = simpleCase.createProcessor();
                    } catch (Exception ex) {
                        LOGGER.error("Cannot create processor", ex);
                        executionState = ExecutionState.ERROR;
                        exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotAccessProcessor"));
                        return;
                    }

                    if (sourceScope == SourceScope.PATH_ITEM || sourceScope == SourceScope.PATH_CONTENTS || sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE || sourceScope == SourceScope.EVIDENCE_LISTING) {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourcePath", source));
                    }
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Scope", sourceScope.toString()));
                    // These are log lines only; the name logged here is the requested one, while
                    // the name actually used is logged when its container is created.
                    if (sourceScope == SourceScope.PATH_CONTENTS || sourceScope == SourceScope.PATH_ITEM ||
                            sourceScope == SourceScope.SHAREPOINT || sourceScope == SourceScope.EXCHANGE ||
                            sourceScope == SourceScope.ENTERPRISE_VAULT || sourceScope == SourceScope.S3 ||
                            sourceScope == SourceScope.SQL_SERVER || sourceScope == SourceScope.ORACLE ||
                            sourceScope == SourceScope.DOCUMENTUM || sourceScope == SourceScope.DROPBOX ||
                            sourceScope == SourceScope.SSH || sourceScope == SourceScope.HISTORICAL_TWITTER ||
                            sourceScope == SourceScope.MICROSOFT_GRAPH) {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidenceName", evidenceName));
                    } else if (sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidencePrefix", evidenceName));
                    } else if (sourceScope == SourceScope.DATASET) {
                        // For DATASET, source is the dataset key; a missing map entry ends the run
                        // with DataSetNotFound before any container is created.
                        if (dataSetsMetadata != null) {
                            dataSetMetadata = dataSetsMetadata.get(source);
                        }
                        if (dataSetMetadata == null) {
                            executionState = ExecutionState.ERROR;
                            exception = new IllegalArgumentException(iu.getFormattedString("AddEvidenceOperation.Exception.DataSetNotFound", source));
                            return;
                        }
                        // The dataset's own name becomes the container name and is then made
                        // unique in the case.
                        evidenceName = dataSetMetadata.getName();
                        getNextEvidenceName();
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidenceName", dataSetMetadata.getName()));
                    }
                    // Listing rows carry their own time zone and encoding, so the operation-wide
                    // values are logged only for the other scopes.
                    if (sourceScope != SourceScope.EVIDENCE_LISTING) {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZone", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", sourceEncoding));
                        if (zipEncoding != null) {
                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ZipEncoding", zipEncoding));
                        }
                    }

                    Exception lastException = null;
                    // Path-based scopes need an existing source; a missing path ends the run
                    // before any container is created.
                    if ((sourceScope == SourceScope.PATH_ITEM || sourceScope == SourceScope.PATH_CONTENTS || sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE || sourceScope == SourceScope.EVIDENCE_LISTING) && !new File(source).exists()) {
                        executionState = ExecutionState.ERROR;
                        exception = new IllegalArgumentException(iu.getFormattedString("AddEvidenceOperation.Exception.PathDoesNotExist", source));
                        return;
                    } else {
                        // A folder scope pointing at a file is recorded in exception without
                        // setting ERROR and is switched to PATH_ITEM, so the file becomes one
                        // container. Its name, taken unchecked at the start for the per-child
                        // scope, falls back on the retry loop if it collides.
                        if ((sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE || sourceScope == SourceScope.PATH_CONTENTS) && !new File(source).isDirectory()) {
                            exception = new IllegalArgumentException(iu.getFormattedString("AddEvidenceOperation.Warning.PathIsFile", sourceScope, SourceScope.PATH_ITEM));
                            sourceScope = SourceScope.PATH_ITEM;
                        }

                        // Each direct child of the source becomes its own container named prefix
                        // plus child name with no separator, e.g. "Cust-" and "mailbox" give
                        // "Cust-mailbox", or just "mailbox" for an empty prefix. Each container is
                        // saved before the next, so a failure part-way leaves the earlier ones
                        // saved.
                        if (sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) {
                            File sourceFolder = new File(source);
                            String requestedEvidenceName = evidenceName;
                            for (File subFolder : sourceFolder.listFiles()) {
                                // Restored on every child because the retry loop below overwrites
                                // evidenceName with the name that failed.
                                evidenceName = requestedEvidenceName;
                                LOGGER.info("Handling source file: " + subFolder.getAbsolutePath());
                                effectiveEvidenceName = subFolder.getName();
                                if (evidenceName != null && evidenceName.length() > 0) {
                                    effectiveEvidenceName = evidenceName + effectiveEvidenceName;
                                }
                                boolean evidenceContainerCreated = false;
                                // When newEvidenceContainer, or an encoding call after it, throws,
                                // the failed name becomes evidenceName and
                                // getNextEvidenceName(true) bumps its trailing number, e.g.
                                // "Cust-mailbox" then "Cust-mailbox 2" then "Cust-mailbox 3".
                                for (int i = 0; i < MAX_RETRIES; i++) {
                                    try {
                                        evidenceContainer = processor.newEvidenceContainer(effectiveEvidenceName);
                                        if (zipEncoding != null && !zipEncoding.equals(sourceEncoding)) {
                                            // Separate zip encoding needs version 8.6.0 or later;
                                            // older versions get only the source encoding plus a
                                            // warning.
                                            if (executionContext.nuixVersion.compareTo(new Version("8.6.0")) < 0) {
                                                evidenceContainer.setEncoding(sourceEncoding);
                                                addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotSetZipEncoding", zipEncoding, "8.6"));
                                            } else {
                                                evidenceContainer.setEncoding(sourceEncoding, zipEncoding);
                                            }
                                        } else {
                                            evidenceContainer.setEncoding(sourceEncoding);
                                        }
                                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SubFolderEvidenceName", subFolder.getName(), effectiveEvidenceName));
                                        evidenceContainerCreated = true;
                                        break;
                                    } catch (Exception ex) {
                                        LOGGER.warn("Cannot use evidence container name " + effectiveEvidenceName, ex);
                                        evidenceName = effectiveEvidenceName;
                                        getNextEvidenceName(true);
                                        lastException = ex;
                                    }
                                }
                                if (!evidenceContainerCreated) {
                                    LOGGER.error("Cannot save evidence", lastException);
                                    executionState = ExecutionState.ERROR;
                                    exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                                    return;
                                }

                                // A child folder contributes its contents, so the folder itself
                                // does not appear as a level inside the container; a child file is
                                // added directly.
                                try {
                                    if (subFolder.isDirectory()) {
                                        for (File f : subFolder.listFiles()) {
                                            evidenceContainer.addFile(f);
                                        }
                                    } else {
                                        evidenceContainer.addFile(subFolder);
                                    }
                                    evidenceContainer.setTimeZone(timeZoneId);
                                    evidenceContainer.setCustomMetadata(customMetadataMap);
                                } catch (FileNotFoundException e) {
                                    LOGGER.error("Evidence file does not exist", e);
                                    executionState = ExecutionState.ERROR;
                                    exception = new Exception(iu.getString("AddEvidenceOperation.Exception.EvidenceDoesNotExist"));
                                    return;
                                }
                                try {
                                    // Saved before the next child is handled; a save failure ends
                                    // the run and skips the remaining children.
                                    evidenceContainer.save();
                                } catch (IOException e) {
                                    LOGGER.error("Cannot save evidence", e);
                                    executionState = ExecutionState.ERROR;
                                    exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                                    return;
                                }
                            }
                        } else if (sourceScope == SourceScope.EVIDENCE_LISTING) {
                            // The first row is the header. Name, Path, Custodian, Timezone,
                            // Encoding and ZipEncoding match case-insensitively; any other header
                            // becomes a custom metadata name. Name and Path are required, and a
                            // repeated column throws IOException, which the outer catch turns into
                            // ERROR. Example: "Name,Path,Custodian,Department" gives name 0, path
                            // 1, custodian 2 and Department as metadata at 3.
                            List<Object[]> lines = FileUtils.loadVariableColumnDetectFormatFile(new File(source));
                            // An empty listing makes get(0) throw, which ends the run through the
                            // outer catch.
                            String[] header = (String[]) lines.get(0);
                            int namePos = -1;
                            int pathPos = -1;
                            int custodianPos = -1;
                            int timezonePos = -1;
                            int encodingPos = -1;
                            int zipEncodingPos = -1;
                            Map<String, Integer> customPropertiesPos = new HashMap<>();
                            for (int i = 0; i < header.length; i++) {
                                if (header[i].equalsIgnoreCase("name")) {
                                    if (namePos != -1) {
                                        throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Name"));
                                    }
                                    namePos = i;
                                    LOGGER.info("Detected Name at column " + (i + 1));
                                } else if (header[i].equalsIgnoreCase("path")) {
                                    if (pathPos != -1) {
                                        throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Path"));
                                    }
                                    pathPos = i;
                                    LOGGER.info("Detected Path at column " + (i + 1));
                                } else if (header[i].equalsIgnoreCase("custodian")) {
                                    if (custodianPos != -1) {
                                        throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Custodian"));
                                    }
                                    custodianPos = i;
                                    LOGGER.info("Detected Custodian at column " + (i + 1));
                                } else if (header[i].equalsIgnoreCase("timezone")) {
                                    if (timezonePos != -1) {
                                        throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Timezone"));
                                    }
                                    timezonePos = i;
                                    LOGGER.info("Detected Timezone at column " + (i + 1));
                                } else if (header[i].equalsIgnoreCase("encoding")) {
                                    if (encodingPos != -1) {
                                        throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Encoding"));
                                    }
                                    encodingPos = i;
                                    LOGGER.info("Detected Encoding at column " + (i + 1));
                                } else if (header[i].equalsIgnoreCase("zipencoding")) {
                                    if (zipEncodingPos != -1) {
                                        throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "ZipEncoding"));
                                    }
                                    zipEncodingPos = i;
                                    LOGGER.info("Detected Encoding at column " + (i + 1));
                                } else {
                                    if (customPropertiesPos.containsKey(header[i])) {
                                        throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", header[i]));
                                    }
                                    customPropertiesPos.put(header[i], i);
                                    LOGGER.info("Detected evidence metadata " + header[i] + " at column " + (i + 1));
                                }
                            }
                            if (namePos == -1) {
                                throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnNotFound", "Name"));
                            }
                            if (pathPos == -1) {
                                throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnNotFound", "Path"));
                            }
                            //Remove header line.
                            lines.remove(0);

                            // Rows that are null, empty or have a null first cell are skipped.
                            // Cells are read by column position, so a row shorter than the header
                            // throws and ends the run; rows already saved stay in the case.
                            for (Object[] line : lines) {
                                if (line != null && line.length != 0 && line[0] != null) {
                                    String path = (String) line[pathPos];
                                    effectiveEvidenceName = (String) line[namePos];
                                    boolean evidenceContainerCreated = false;
                                    for (int i = 0; i < MAX_RETRIES; i++) {
                                        try {
                                            evidenceContainer = processor.newEvidenceContainer(effectiveEvidenceName);
                                            addExecutionLog(iu.getString("AddEvidenceOperation.Log.EvidenceListingSeparator"));
                                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EffectiveEvidenceName", effectiveEvidenceName));
                                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Path", path));
                                            evidenceContainerCreated = true;
                                            break;
                                        } catch (Exception ex) {
                                            LOGGER.warn("Cannot use evidence container name " + effectiveEvidenceName, ex);
                                            evidenceName = effectiveEvidenceName;
                                            getNextEvidenceName(true);
                                            lastException = ex;
                                        }
                                    }
                                    if (!evidenceContainerCreated) {
                                        LOGGER.error("Cannot save evidence", lastException);
                                        executionState = ExecutionState.ERROR;
                                        exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                                        return;
                                    }

                                    File evidenceFile = new File(path);
                                    // With omitEvidenceFolderName set, a directory's children are
                                    // added so the directory name is not a level in the container.
                                    if (!omitEvidenceFolderName) {
                                        evidenceContainer.addFile(evidenceFile);
                                    } else if (!evidenceFile.isDirectory()) {
                                        evidenceContainer.addFile(evidenceFile);
                                        addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotOmitFolderNameItemIsFile", evidenceFile.getAbsoluteFile()));
                                    } else {
                                        addExecutionLog(iu.getString("AddEvidenceOperation.Log.OmitFolderName"));
                                        for (File subFile : evidenceFile.listFiles()) {
                                            evidenceContainer.addFile(subFile);
                                        }
                                    }

                                    if (custodianPos >= 0) {
                                        evidenceContainer.setInitialCustodian((String) line[custodianPos]);
                                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Custodian", (String) line[custodianPos]));
                                    }

                                    // This local shadows the field, so listing rows take their zip
                                    // encoding only from the ZipEncoding column, never from the
                                    // operation setting.
                                    String zipEncoding = null;
                                    if (zipEncodingPos >= 0) {
                                        zipEncoding = (String) line[zipEncodingPos];
                                    }

                                    String encoding = null;
                                    // An encoding the container rejects ends the run with
                                    // InvalidEncoding; the encoding is applied again below
                                    // together with any zip encoding.
                                    if (encodingPos >= 0) {
                                        try {
                                            encoding = (String) line[encodingPos];
                                            evidenceContainer.setEncoding(encoding);
                                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", line[encodingPos]));
                                        } catch (Exception ex) {
                                            throw new Exception(iu.getFormattedString("AddEvidenceOperation.Log.InvalidEncoding", (String) line[encodingPos]));
                                        }
                                    } else {
                                        evidenceContainer.setEncoding(sourceEncoding);
                                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EncodingDefault", Charset.forName(sourceEncoding).displayName(iu.getLocale())));
                                    }
                                    // An absent or empty Encoding cell falls back to the
                                    // operation's sourceEncoding for the combined call below.
                                    if(encoding != null && encoding.length() > 0) {
                                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", encoding));
                                    } else {
                                        encoding = sourceEncoding;
                                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EncodingDefault", Charset.forName(sourceEncoding).displayName(iu.getLocale())));
                                    }

                                    if (zipEncoding != null && !zipEncoding.equals(encoding)) {
                                        if (executionContext.nuixVersion.compareTo(new Version("8.6.0")) < 0) {
                                            evidenceContainer.setEncoding(encoding);
                                            addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotSetZipEncoding", zipEncoding, "8.6"));
                                        } else {
                                            evidenceContainer.setEncoding(encoding, zipEncoding);
                                        }
                                    } else {
                                        evidenceContainer.setEncoding(encoding);
                                    }

                                    // A per-row time zone that the container rejects ends the run
                                    // with InvalidTimezone; without the column the operation's
                                    // time zone applies.
                                    if (timezonePos >= 0) {
                                        try {
                                            evidenceContainer.setTimeZone((String) line[timezonePos]);
                                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZone", FormattingUtils.timeZoneIdToDisplayName((String) line[timezonePos])));
                                        } catch (Exception ex) {
                                            throw new Exception(iu.getFormattedString("AddEvidenceOperation.Log.InvalidTimezone", (String) line[timezonePos]));
                                        }
                                    } else {
                                        evidenceContainer.setTimeZone(timeZoneId);
                                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZoneDefault", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
                                    }

                                    // Starts from the operation-level metadata and lets listing
                                    // columns override same-named entries. Example: operation
                                    // {Matter: X} with column Matter=Y gives Y, logged as
                                    // Metadata; keys only from the operation are logged as
                                    // MetadataDefault.
                                    Map<String, String> customProperties = new HashMap<>();
                                    customProperties.putAll(customMetadataMap);
                                    //Add metadata values from the listing columns
                                    for (String customPropertyName : customPropertiesPos.keySet()) {
                                        String customPropertyValue = (String) line[customPropertiesPos.get(customPropertyName)];
                                        customProperties.put(customPropertyName, customPropertyValue);
                                    }

                                    for (String customPropertyName : customProperties.keySet()) {
                                        if (customPropertiesPos.containsKey(customPropertyName)) {
                                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Metadata", customPropertyName, customProperties.get(customPropertyName)));
                                        } else {
                                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MetadataDefault", customPropertyName, customProperties.get(customPropertyName)));
                                        }
                                    }
                                    evidenceContainer.setCustomMetadata(customProperties);

                                    // Each row is saved before the next; an IOException here is
                                    // not caught locally and ends the run through the outer catch.
                                    evidenceContainer.save();
                                }
                            }
                            addExecutionLog(iu.getString("AddEvidenceOperation.Log.EvidenceListingSeparator"));
                        } else {
                            // Single-container scopes: PATH_ITEM, PATH_CONTENTS, DATASET and every
                            // network scope, all using the name chosen earlier and the same retry
                            // loop.
                            boolean evidenceContainerCreated = false;
                            for (int i = 0; i < MAX_RETRIES; i++) {
                                try {
                                    evidenceContainer = processor.newEvidenceContainer(effectiveEvidenceName);
                                    if (zipEncoding != null && !zipEncoding.equals(sourceEncoding)) {
                                        if (executionContext.nuixVersion.compareTo(new Version("8.6.0")) < 0) {
                                            evidenceContainer.setEncoding(sourceEncoding);
                                            addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotSetZipEncoding", zipEncoding, "8.6"));
                                        } else {
                                            evidenceContainer.setEncoding(sourceEncoding, zipEncoding);
                                        }
                                    } else {
                                        evidenceContainer.setEncoding(sourceEncoding);
                                    }
                                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EffectiveEvidenceName", effectiveEvidenceName));
                                    evidenceContainerCreated = true;
                                    break;
                                } catch (Exception ex) {
                                    LOGGER.warn("Cannot use evidence container name " + effectiveEvidenceName, ex);
                                    evidenceName = effectiveEvidenceName;
                                    getNextEvidenceName(true);
                                    lastException = ex;
                                }
                            }
                            if (!evidenceContainerCreated) {
                                LOGGER.error("Cannot save evidence", lastException);
                                executionState = ExecutionState.ERROR;
                                exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                                return;
                            }

                            try {
                                // PATH_ITEM adds the source path itself; PATH_CONTENTS adds its
                                // children so the source folder is not a level.
                                if (sourceScope == SourceScope.PATH_ITEM) {
                                    evidenceContainer.addFile(source);
                                } else if (sourceScope == SourceScope.PATH_CONTENTS) {
                                    File sourceFolder = new File(source);
                                    for (File subFolder : sourceFolder.listFiles()) {
                                        LOGGER.info("Handling source file: " + subFolder.getAbsolutePath());
                                        evidenceContainer.addFile(subFolder);
                                    }
                                } else if (sourceScope == SourceScope.DATASET) {
                                    // Adds the children of the dataset's base path; an absent or
                                    // non-directory path throws FileNotFoundException and ends the
                                    // run. The Data Set ID and Name entries are put before
                                    // setCustomMetadata, so they override custom entries of the
                                    // same name.
                                    File datasetFolder = new File(dataSetMetadata.getBasePath());
                                    if (datasetFolder.exists() && datasetFolder.isDirectory()) {
                                        for (File subFolder : datasetFolder.listFiles()) {
                                            LOGGER.info("Handling dataSet file: " + subFolder.getAbsolutePath());
                                            evidenceContainer.addFile(subFolder);
                                        }
                                    } else {
                                        throw new FileNotFoundException("Cannot access dataset folder " + dataSetMetadata.getBasePath());
                                    }
                                    customMetadataMap.put("Data Set ID", source);
                                    customMetadataMap.put("Data Set Name", dataSetMetadata.getName());
                                }  else if (sourceScope == SourceScope.S3) {
                                    // Network scopes hand the container and the operation to a
                                    // helper that adds the source's evidence.
                                    NetworkSourceUtils.addS3Evidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.MICROSOFT_GRAPH) {
                                    MicrosoftGraphUtils.addEvidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.SHAREPOINT) {
                                    NetworkSourceUtils.addSharepointEvidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.EXCHANGE) {
                                    NetworkSourceUtils.addExchangeEvidence(executionContext, currentOperation, evidenceContainer);
                                 }  else if (sourceScope == SourceScope.ENTERPRISE_VAULT) {
                                    NetworkSourceUtils.addEnterpriseVaultEvidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.DOCUMENTUM) {
                                    NetworkSourceUtils.addDocumentumEvidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.SQL_SERVER) {
                                    NetworkSourceUtils.addSqlServerEvidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.ORACLE) {
                                    NetworkSourceUtils.addOracleEvidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.DROPBOX) {
                                    NetworkSourceUtils.addDropboxEvidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.SSH) {
                                    NetworkSourceUtils.addSshEvidence(executionContext, currentOperation, evidenceContainer);
                                }  else if (sourceScope == SourceScope.HISTORICAL_TWITTER) {
                                    NetworkSourceUtils.addHistoricalTwitterEvidence(executionContext, currentOperation, evidenceContainer);
                                }
                                // Time zone and metadata are applied after the content is added
                                // and before the save.
                                evidenceContainer.setTimeZone(timeZoneId);
                                evidenceContainer.setCustomMetadata(customMetadataMap);
                            } catch (FileNotFoundException e) {
                                LOGGER.error("Evidence file does not exist", e);
                                executionState = ExecutionState.ERROR;
                                exception = new Exception(iu.getString("AddEvidenceOperation.Exception.EvidenceDoesNotExist"));
                                return;
                            }
                            try {
                                evidenceContainer.save();
                            } catch (IOException e) {
                                LOGGER.error("Cannot save evidence", e);
                                executionState = ExecutionState.ERROR;
                                exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                                return;
                            }
                        }

                        try {
                            // Settings are applied in order: configuration profile, processing
                            // profile with the broker override, worker parallel settings, then
                            // applyProcessingProfile. When a broker IP is set, the override
                            // carries "ip:port" under workerBrokerAddress.
                            setConfigurationProfileSettings();
                            Map<String, Object> overWritingParallelProcessingSettings = new HashMap<>();
                            if (executionContext.jobBrokerIp != null) {
                                addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
                                overWritingParallelProcessingSettings.put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
                            }
                            setProcessingProfileSettings(overWritingParallelProcessingSettings);
                            setWorkerParallelSettings(overWritingParallelProcessingSettings);
                            applyProcessingProfile();

                            long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                            LOGGER.info("Memory used before start: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                            // Registered before processing starts so every processed item reaches
                            // itemProcessed.
                            processor.whenItemProcessed(processedItem -> AddEvidenceOperationImplementation.this.itemProcessed(processedItem));

                            // A stop requested during preparation leaves the containers saved but
                            // never starts processing.
                            if (stopRequested) {
                                trackStopped();
                                return;
                            }

                            //Force item size calculation up-front to be able to report to user
                            processor.getProcessingSettings().put("calculateAuditedSize", true);


                            // processAsync returns without waiting; the no-progress clock then
                            // starts at launch, before remote workers are attached.
                            loadProcessingJob = processor.processAsync();
                            //Reset countdown to before addRemoteWorkers
                            ingestionStartedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
                            // Dashes are removed only for this log line; getProcessingJobGuid and
                            // the batch-load match in updateState use the raw GUID.
                            String processingJobGuid = loadProcessingJob.getJobGuid().replace("-", "");
                            LOGGER.info("Processing Job Guid: " + processingJobGuid);

                            addRemoteWorkersOnInit();
                            addRemoteWorkersDuringProcessing();
                        } catch (Exception ex) {
                            LOGGER.error("Cannot start processing", ex);
                            executionState = ExecutionState.ERROR;
                            exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotStartProcessing"), ex);
                            //Stop the processing job to free up resources
                            try {
                                if (loadProcessingJob != null) {
                                    LOGGER.info("Attempting to stop job");
                                    loadProcessingJob.stop();
                                }
                            } catch (Exception e) {
                                LOGGER.warn("Cannot stop job", e);
                            }
                            return;
                        }

                        // Blocks this worker thread until the job ends; completion reporting
                        // happens in updateState, which may interrupt this thread.
                        NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);

                        if(executionState == ExecutionState.STOPPING){
                            trackStopped();
                        }

                        return;
                    }
                } catch (Throwable t){
                    LOGGER.error("Operation unchecked exception", t);
                    exception = t;
                    executionState = ExecutionState.ERROR;
                }
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Priority is hash loading, then hash saving, then job progress. Job progress joins up to
     * three parts, and the part count picks the format key, e.g. 42 percent, 1,200 items and 3 GB
     * use "General.Status.Components3". Returns "" before the job exists.
     */
    @Override
    public String getPrintablePercentageComplete(){
        //On init the total size has not yet been determined and the percentage will be -1 for a time
        if(loadingHashes){
            if(loadedHashesCount > 0){
                return iu.getNumeralString("AddEvidenceOperation.Progress.LoadedHashes", loadedHashesCount);
            } else {
                return iu.getString("AddEvidenceOperation.Progress.LoadingHashes");
            }
        }
        if(deduplicationSerializing){
            return iu.getString("AddEvidenceOperation.Progress.SavingHashes");
        }
        if (loadProcessingJob != null) {
            List<Object> statusComponents = new ArrayList<>();
            double percentageComplete = getNormalizedPercentageComplete();
            // The percentage is -1 until the job size is known, so it is left out until positive.
            if(percentageComplete > 0){
                statusComponents.add(FormattingUtils.getLocalizedPercentage(percentageComplete));
            }
            // The larger of the callback count and the job's own count is shown, as either may
            // lag; counter failures only drop that part.
            try {
                statusComponents.add(iu.getNumeralString("General.Count.Items", Math.max(seenItems.get(), loadProcessingJob.getItemsProcessed())));
            } catch (Exception ex){}
            try {
                if (loadProcessingJob.getBytesProcessed() > 0) {
                    statusComponents.add(FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed()));
                }
            } catch (Exception ex){}
            return iu.getFormattedString("General.Status.Components" + statusComponents.size(), statusComponents.toArray());
        }
        return "";
    }

    /**
     * Bytes processed divided by total bytes, held at 0.9999 until the job has finished so 100
     * percent is never shown early. Example: 500 of 400 bytes gives 1.25, reported as 0.9999 while
     * running and 1 once finished. Returns -1 when there is no job or either count is zero.
     */
    @Override
    protected double getPercentageComplete() {
        if (loadProcessingJob != null && loadProcessingJob.getBytesProcessed() > 0 && loadProcessingJob.getJobSizeTotalBytes() > 0) {
            double calculatedPercentageComplete = (double) loadProcessingJob.getBytesProcessed() / (double) loadProcessingJob.getJobSizeTotalBytes();
            double maxValidPercentageComplete = 0.9999;
            if(loadProcessingJob.hasFinished()){
                maxValidPercentageComplete = 1;
            }
            return Math.min(calculatedPercentageComplete,maxValidPercentageComplete);
        }
        return -1;
    }

    /**
     * Polled and synchronized. It handles no-progress warnings and timeout, then pause
     * transitions, then completion or stop.
     */
    @Override
    public synchronized void updateState() {
        //Warn after wating for 5 minutes and no items are processed
        if(ingestionStartedEpoch > 0 && loadProcessingJob != null && loadProcessingJob.getItemsProcessed() == 0 && !this.isPaused) {
            long elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - ingestionStartedEpoch;
            // The warning fires once elapsed time exceeds 5 × 60 × 1000 = 300,000 ms.
            if (!noProgressWarningRaised && elapsedMillis > NO_PROGRESS_WARNING_MINUTES * 1000 * 60) {
                noProgressWarningRaised = true;
                addTransientWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoProgress", iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", NO_PROGRESS_WARNING_MINUTES)), false);
            }
            //Abort after waiting for the configured timeout and no items are processed
            if (!noProgressErrorRaised && processingInitTimeoutMinutes > 0 && elapsedMillis > processingInitTimeoutMinutes * 1000 * 60) {
                noProgressErrorRaised = true;
                this.exception = new WorkflowExecutionAbortRequested(iu.getFormattedString("AddEvidenceOperation.Error.NoProgress", iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", processingInitTimeoutMinutes)));
                this.executionState = ExecutionState.ERROR;
                loadProcessingJob.abort();
            }
        }
        // Once items flow, the warning is withdrawn through the true flag; the checks above need
        // zero items, so it is not raised again while items have been processed.
        if(this.noProgressWarningRaised && loadProcessingJob != null && loadProcessingJob.getItemsProcessed()>0){
                noProgressWarningRaised = false;
                addTransientWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoProgress", iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", NO_PROGRESS_WARNING_MINUTES )), true);
        }
        if(loadProcessingJob != null) {
            // The job reports a pause, and the message attributes it to insufficient free disk
            // space.
            if (!isPaused && loadProcessingJob.hasPaused()) {
                isPaused = true;
                addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
            }
            // On leaving the pause, the no-progress clock restarts from the resume time and the
            // warning is withdrawn.
            if (isPaused && !loadProcessingJob.hasPaused()) {
                resumedFromPauseAt = DateTime.now(DateTimeZone.UTC);
                ingestionStartedEpoch = resumedFromPauseAt.getMillis();
                isPaused = false;
                addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
            }

            // Completion is handled only in RUNNING or PAUSING; a finished job in STOPPING is
            // recorded as stopped, and other states do nothing here.
            if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING) {
                if (loadProcessingJob.hasFinished()) {
                    long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    LOGGER.info("Memory used after finish: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                    // Picks the batch load with the latest loaded time.
                    BatchLoadDetails lastBatchLoad = null;
                    for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
                        if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
                            lastBatchLoad = batchLoadDetails;
                        }
                    }

                    // The batch load whose id equals the job GUID gives the loaded item count; a
                    // read failure becomes a warning and leaves loadedItems unchanged.
                    for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
                        if (batchLoadDetails.getBatchId().equals(loadProcessingJob.getJobGuid())) {
                            try {
                                loadedItems = batchLoadDetails.getItems().size();
                            } catch (IOException e) {
                                LOGGER.error("Error handling loadedItems", e);
                                addWarning(iu.getFormattedString("General.Warning.UnexpectedError", e.getLocalizedMessage()));
                            }
                        }
                    }

                    // Requests garbage collection before measuring memory again for the clean-up
                    // log line.
                    System.gc();
                    memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    LOGGER.info("Memory used after clean-up: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                    // The worker thread may still be blocked waiting for the job, so it is
                    // interrupted and then given up to 60 seconds to end before the final logs.
                    if (startTriggerThread != null && startTriggerThread.isAlive()) {
                        LOGGER.info("Interrupting startTriggerThread");
                        startTriggerThread.interrupt();
                    }
                    if (startTriggerThread != null) {
                        try {
                            LOGGER.info("Waiting 60s for startTriggerThread to complete");
                            startTriggerThread.join(60000);
                        } catch (InterruptedException e) {
                            LOGGER.warn("Could not wait for startTriggerThread to finish", e);
                        }
                    }

                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingMode", loadProcessingJob.getProcessingMode()));
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TraversedCount", iu.getNumeralString("General.Count.Items", Math.max(seenItems.get(), loadProcessingJob.getItemsProcessed()))));
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TraversedSize", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed())));

                    if (loadedItems > 0) {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadedCount", iu.getNumeralString("General.Count.Items", loadedItems)));
                    }
                    // Restricts utilization reporting to this batch, e.g. "batch-load-guid:"
                    // followed by the job GUID with its dashes.
                    utilizationScopeQuery = "batch-load-guid:" + loadProcessingJob.getJobGuid();
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));
                    trackFinished();
                }
            } else if (executionState== ExecutionState.STOPPING && loadProcessingJob.hasFinished()) {
                trackStopped();
            }
        }
    }

    /**
     * Called by the processor for each processed item, on the processor's thread. It counts the
     * item, logs its path joined with "/", and records mime type and corrupted, encrypted and
     * deleted flags for utilization.
     */
    public void itemProcessed(ProcessedItem processedItem) {
        seenItems.incrementAndGet();

        addOperationRunningLog(iu.getFormattedString("OperationStats.Processed", String.join("/", processedItem.getPath())));


        trackItemProcessedIrregular(processedItem.getMimeType(), processedItem.isCorrupted(),processedItem.isEncrypted(), processedItem.isDeleted());
    }

    /**
     * Dataset metadata keyed by dataset id, supplied through setDatasetsMetadata before start;
     * dataSetMetadata holds the entry chosen by source.
     */
    private transient Map<String, DatasetMetadata> dataSetsMetadata;
    private transient DatasetMetadata dataSetMetadata = null;
    @Override
    public void setDatasetsMetadata(Map<String, DatasetMetadata> datasetsMetadata) {
        this.dataSetsMetadata = datasetsMetadata;
    }
    /**
     * Null until updateState has recorded a finished job.
     */
    private transient String utilizationScopeQuery;
    @Override
    public String getUtilizationScopeQuery() {
        return utilizationScopeQuery;
    }
    /**
     * UTC milliseconds at which the no-progress clock started; 0 means it has not started, which
     * disables the checks. Job launch, resume and leaving a disk pause reset it.
     */
    private transient long ingestionStartedEpoch;
    /**
     * Minutes without processed items before the job is aborted; 0 disables the abort.
     */
    private transient long processingInitTimeoutMinutes;

    /**
     * Null until the worker thread has created the job.
     */
    @Override
    public String getProcessingJobGuid() {
        if (loadProcessingJob != null) {
            return loadProcessingJob.getJobGuid();
        }
        return null;
    }

    @Override
    public String getName() {
        return iu.getString("AddEvidenceOperation.Property.Name");
    }

    /**
     * Maps enum-style encoding names onto Java charset names, e.g. "CP_850" to "IBM850", and keeps
     * unknown values; zipEncoding is not mapped. A predefined operation stores its time zone in
     * the global Options, which the constructor uses as the default for new operations.
     */
    @Override
    public void normalize() {
        Map<String, String> sourceEncodingMapping = new HashMap<>();
        sourceEncodingMapping.put("ADOBE_STANDARD_ENCODING", "Adobe-Standard-Encoding");
        sourceEncodingMapping.put("WINDOWS_1252", "windows-1252");
        sourceEncodingMapping.put("CP_850", "IBM850");
        sourceEncodingMapping.put("UTF_8", "UTF-8");
        String normalizedEncoding = sourceEncodingMapping.get(sourceEncoding);
        if(normalizedEncoding!=null){
            sourceEncoding = normalizedEncoding;
        }

        if(predefined){
            Options.getInstance().setTimeZoneId(timeZoneId);
        }
    }

    /**
     * Returns localized messages for each unmet requirement; an empty list means the operation can
     * run.
     */
    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity prerequisitesActivity) {
        List<String> prerequisites = new ArrayList<>();

        if(predefined) {
            //if source empty
            if (source.trim().length() == 0 && (sourceScope == SourceScope.PATH_ITEM || sourceScope == SourceScope.PATH_CONTENTS || sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE || sourceScope == SourceScope.EVIDENCE_LISTING || sourceScope == SourceScope.DATASET)) {
                prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.SourcePathRequired"));
            }
            //if no evidence name
            if (evidenceName.trim().length() == 0 && sourceScope != SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE && sourceScope != SourceScope.EVIDENCE_LISTING && sourceScope !=SourceScope.DATASET) {
                prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.EvidenceNameRequired"));
            }
        }
        //If running or submitting unattended
        if(prerequisitesActivity == Operation.PrerequisitesActivity.RUN_UNATTENDED || prerequisitesActivity == Operation.PrerequisitesActivity.SUBMIT_UNATTENDED) {
            //ensure "Predefined" is enabled
            if (!predefined) {
                prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.PredefinedRequired"));
            }
        }

        // Network scopes need version 8.0.0, and MICROSOFT_GRAPH needs 9.0.0, reported alone; e.g.
        // Graph on 8.5 yields only the 9.0.0 message.
        if(networkScopes.contains(sourceScope)){
            if( this.sourceScope == SourceScope.MICROSOFT_GRAPH && !this.executionContext.versionGreaterOrEqualTo("9.0.0")){
                prerequisites.add(iu.getFormattedString("AddEvidenceOperation.Prerequisites.SourceScopeRequiresNewerVersion", sourceScope, "9.0.0"));
            } else if (!this.executionContext.versionGreaterOrEqualTo("8.0.0")) {
                prerequisites.add(iu.getFormattedString("AddEvidenceOperation.Prerequisites.SourceScopeRequiresNewerVersion", sourceScope, "8.0.0"));
            }
        }

        return prerequisites;
    }

    /**
     * Network scopes checked by getPrerequisites; they match the scopes delegated to helper
     * classes in startTriggered.
     */
    private final transient Set<SourceScope> networkScopes = new HashSet<>(Arrays.asList(new SourceScope[] {SourceScope.S3,SourceScope.MICROSOFT_GRAPH, SourceScope.SHAREPOINT, SourceScope.EXCHANGE, SourceScope.ENTERPRISE_VAULT, SourceScope.DOCUMENTUM, SourceScope.SQL_SERVER, SourceScope.ORACLE, SourceScope.DROPBOX, SourceScope.SSH, SourceScope.HISTORICAL_TWITTER }));

    /**
     * Reports this operation as a load for utilization.
     */
    @Override
    public OperationType getOperationType(){
        return OperationType.LOAD;
    }

    /**
     * Predefined operations need NUIX; interactive ones need NUIX_WORKSTATION.
     */
    @Override
    public Set<Feature> getRequiredFeatures(){
        Set<Feature> features = new HashSet<>();
        if(predefined){
            features.add(Feature.NUIX);
        } else {
            features.add(Feature.NUIX_WORKSTATION);
        }
        return features;
    }

    /**
     * Reports this operation as a load for licence metrics.
     */
    @Override
    public Activity getActivity() {
        return Activity.LOAD;
    }

}
