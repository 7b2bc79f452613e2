/*
 * Opens, migrates or creates the case that later workflow operations use, depending on the
 * configured method, and makes it the execution context's current case. startTriggered does the
 * quick setup on the caller's thread, then hands the real work to a named background thread. That
 * thread closes the case the workflow had open, resolves the timezone, opens the case with a timed
 * retry loop for locked cases, and falls back to creating one where the method allows.
 * trackFirstCase then publishes the new case's built-in parameters and closes the previous case.
 * Results go back through executionState, exception, the error message, the execution log and
 * warnings.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.usecase.CaseBackend;
import com.selmevik.workflow.core.execution.options.usecase.CaseType;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.core.execution.workflow.UndefinedParameter;
import com.selmevik.workflow.core.utils.nuix.NuixCaseUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.CaseFactory;
import nuix.LicenceException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UseCaseOperationImplementation extends UseCaseOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UseCaseOperation.class);

    /**
     * Upper bound in seconds for one wait between reopen attempts on a locked case. It matches the
     * countdown of 60 ticks, one per second, that the retry task runs. Transient fields are
     * skipped by Java serialization.
     */
    private transient final int ATTEMPT_INTERVAL = 60;

    /**
     * Epoch milliseconds. On open or migration it is read from the case folder, and on creation it
     * is the current UTC time. It is left untouched when the Workstation case is reused.
     */
    protected long caseCreationDate;
    /**
     * Human-readable label of the current phase, shown by getPrintablePercentageComplete. It is
     * written by the worker thread and by the retry countdown task while the progress display
     * reads it.
     */
    private transient String stageName;
    /**
     * The case that was current when startTriggered ran. trackFirstCase closes it once the new
     * case is in place, unless it is the new case or the Workstation case.
     */
    private transient Case previousCase;

    public long getCaseCreationEpoch() {
        return caseCreationDate;
    }

    /**
     * Reads the creation time from the files at the case's absolute location instead of asking the
     * open case object.
     */
    private long getCaseCreationEpochFromCaseFile(Case nuixCase) {
        return NuixCaseUtils.getNuixCaseCreationTime(nuixCase.getLocation().getAbsolutePath());
    }

    /**
     * Captures the previous case and resets the stage before the worker starts, so that progress
     * text from an earlier run does not leak into this one.
     */
    @Override
    public void startTriggered() throws Exception {
        if (executionContext.nuixCase != null) {
            previousCase = executionContext.nuixCase;
        }
        stageName = "";

        LOGGER.info("Starting execution");

        executionContext.closeAllTabs();

        // Parameters are expanded before normalization, so a location such as "{case_root}/x" is
        // resolved first and then normalized. Surrounding whitespace is trimmed, because it would
        // otherwise become part of the folder path.
        caseLocation = executionContext.evalParameters(caseLocation, this).trim();
        timeZoneId = executionContext.evalParameters(timeZoneId, this);

        caseLocation = FileUtils.normalize(caseLocation);

        // Publishes the still-current case's folder, name and GUID before the worker replaces it.
        // The "Closed previous case" log line later reads {previous_case_folder} from here.
        // {first_case_folder} is set only while it is still an UndefinedParameter, so the first
        // case of the run keeps that slot.
        if (executionContext.nuixCase != null) {
            if (executionContext.getExecutionBuiltInParameters().get("{first_case_folder}") instanceof UndefinedParameter) {
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{first_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
            }
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{previous_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_name}", executionContext.nuixCase.getName()));
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_guid}", executionContext.nuixCase.getGuid()));
        }

        // Everything below runs on its own thread, so startTriggered returns at once. The two
        // flags record which path succeeded: caseCreated decides whether trackCaseCreated is
        // called, and caseOpened stops the create block from running after a successful open.
        startTriggerThread = new Thread(() -> {
            boolean caseOpened = false;
            boolean caseCreated = false;

            if (!this.predefined) {
                addExecutionLog(iu.getString("UseCaseOperation.Log.PromptAtExecution"));
            }

            stageName = iu.getString("UseCaseOperation.Stage.ClosePreviousCase");

            // Clean up the open case if there is one...
            boolean previousCaseClosed = executionContext.workflowExecution.closeCaseOpenedByWorkflow();
            // closeCaseOpenedByWorkflow reports whether it actually closed something, and only
            // then is a log line written. A failure to read the parameter for that message is only
            // logged, and the case setup continues.
            if (previousCaseClosed) {
                try {
                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ClosedPreviousCase", executionContext.getExecutionBuiltInParameters().get("{previous_case_folder}").getValue()));
                } catch (ParameterException e) {
                    LOGGER.warn("Cannot get previous case stats", e);
                }
            }

            try {
                // When the case is not predefined, the timezone is reset to the application option
                // and the prompt listener is fired. Control then skips the open/create logic and
                // goes directly to trackFirstCase.
                if (!this.predefined) {
                    this.timeZoneId = Options.getInstance().getTimeZoneId();
                    executionContext.workflowExecution.fireOnUseCasePrompt(this);
                } else {
                    // The literal parameter name is evaluated and compared with itself. If the
                    // result equals the literal, the parameter is treated as undefined, and the
                    // timezone evaluated in startTriggered is kept. An empty result clears
                    // timeZoneId, so no custom timezone is applied later.
                    String timezoneIdParameter = "{case_timezone_id}";
                    String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
                    if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
                        if (evaluatedTimezoneIdParameter.length() > 0) {
                            try {
                                // Joda's DateTimeZone.forID rejects unknown IDs by throwing. The
                                // catch then only adds a warning, and timeZoneId keeps its earlier
                                // value. The canonical ID returned by getID is what gets stored.
                                DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                                this.timeZoneId = dateTimeZone.getID();
                                LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
                                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.SetTimezoneFromParameter", "{case_timezone_id}", FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
                            } catch (Exception e) {
                                LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                                addWarning(iu.getFormattedString("UseCaseOperation.Warning.ParameterInvalidTimezoneId", "{case_timezone_id}", evaluatedTimezoneIdParameter));
                            }
                        } else {
                            this.timeZoneId = "";
                        }
                    }

                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.UseCaseMethod", this.method));
                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.AttemptReopenIfLocked", this.attemptReopenIfLocked));
                    if (this.attemptReopenIfLocked) {
                        addExecutionLog(iu.getNumeralString("UseCaseOperation.Log.AttemptTimeout", this.attemptTimeout));
                    }

                    // One options map is reused across retries. The migration branch adds
                    // "migrate" to it before reopening.
                    CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
                    File directory = new File(this.caseLocation);

                    Map<String, Object> caseOpenOptions = new HashMap<>();

                    // A relative path is rejected before any open or create attempt. This also
                    // means the directory comparisons below always work on absolute locations.
                    if (!FileUtils.isPathAbsolute(this.caseLocation)) {
                        String errorMsg = iu.getFormattedString("UseCaseOperation.Exception.CaseLocationRelative", this.caseLocation);
                        LOGGER.error("Case location can't be a relative path");
                        this.exception = new Exception(errorMsg);
                        setErrorMessage(errorMsg);
                        this.executionState = ExecutionState.ERROR;
                        return;
                    }

                    // The open loop exits in one of three ways. A break means success, or an
                    // OPEN_CREATE fallback to creation. A return means a stop request or an error.
                    // Looping again happens only after a locked-case wait. timeoutTime is
                    // attemptTimeout minutes from now, so 5 gives now + 300000 ms.
                    if (this.method == Method.OPEN || this.method == Method.OPEN_CREATE) {
                        // Open in here

                        long timeoutTime = System.currentTimeMillis() + (this.attemptTimeout * 60 * 1000);
                        long timeoutAttempts = 0;
                        // This flag is shared by the loop and the countdown task, so trackStopped
                        // is reported at most once even if both see stopRequested.
                        AtomicBoolean stopTracked = new AtomicBoolean(false);
                        while (true) {
                            try {

                                if (this.stopRequested) {
                                    if (stopTracked.compareAndSet(false, true)) trackStopped();
                                    return;
                                }

                                stageName = iu.getString("UseCaseOperation.Stage.OpeningCase");

                                // If the target folder is the case already open in Workstation,
                                // that object is reused. The queue clean-up and the writability
                                // probe are skipped in that case, and so is reading the creation
                                // date.
                                if (executionContext.workstationCase != null && executionContext.workstationCase.getLocation().getAbsolutePath().equals(directory.getAbsolutePath())) {
                                    executionContext.nuixCase = executionContext.workstationCase;

                                    String message = iu.getString("UseCaseOperation.Log.SelectedCurrentWorkstationCase");
                                     LOGGER.info("Selected current Workstation case");
                                    addExecutionLog(message);
                                } else {
                                    // Each clean-up helper works on the case folder before
                                    // opening. A true result from any of them adds a warning
                                    // naming the folder, so the log shows what was changed.
                                    if (NuixUtils.disablePreviousProcessingQueue(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseIncompleteProcessingQueue", directory.getAbsolutePath()));
                                    }
                                    if (NuixUtils.disablePreviousPersistentQueue(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", directory.getAbsolutePath()));
                                    }
                                    if (NuixUtils.disableLocalStoresProcessingQueue(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseIncompleteStoresProcessingQueue", directory.getAbsolutePath()));
                                    }
                                    if (NuixUtils.disableUnfinalizedRemoteStores(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseUnfinalizedRemoteStores", directory.getAbsolutePath()));
                                    }

                                    executionContext.nuixCase = caseFactory.open(directory);
                                    if (executionContext.nuixCase != null) {
                                        // A plain open is recorded as not modifying the case. The
                                        // migration path below sets this flag to true instead.
                                        this.modifiesNuixCase = false;
                                        caseCreationDate = getCaseCreationEpochFromCaseFile(executionContext.nuixCase);

                                        // Check that the case folder is writable
                                        try {

                                            // Writes and deletes a small "selmevikCase.lock" file
                                            // to prove the folder accepts writes. Any IOException
                                            // turns the operation into an error, even though the
                                            // case itself opened.
                                            File tempFile = new File(directory.getAbsolutePath() + "/selmevikCase.lock");
                                            org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                            tempFile.delete();

                                        } catch (IOException e) {
                                            LOGGER.error("Cannot write in case folder", e);

                                            this.exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                            setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                            this.executionState = ExecutionState.ERROR;
                                            return;
                                        }
                                    }
                                    addExecutionLog(iu.getString("UseCaseOperation.Log.CaseOpened"));
                                }

                                // Set before the timezone step, so the create block is skipped
                                // even if applying the timezone throws. In that case the catch
                                // below handles the exception as an open failure.
                                caseOpened = true;
                                // Apply custom timezone
                                if (this.timeZoneId != null && this.timeZoneId.length() > 0) {
                                    executionContext.nuixCase.setInvestigationTimeZone(this.timeZoneId);
                                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(this.timeZoneId))));
                                }

                                break; // If we get here, this is a success and we should be able to continue
                            } catch (Exception ex) {
                                // The failure is classified by the message of its cause, not of
                                // the exception itself. A cause containing "locked"
                                // (case-insensitive) leads to a retry, a cause containing
                                // "migration" leads to the migrate path, and anything else is
                                // treated as a plain failure.
                                LOGGER.warn("Cannot open case, " + ex.getLocalizedMessage());
                                Throwable cause = ex.getCause();
                                if (this.attemptReopenIfLocked && cause != null && cause.getMessage() != null && cause.getMessage().toLowerCase().contains("locked")) {
                                    // Case is locked: wait and retry until the timeout is reached
                                    if (System.currentTimeMillis() >= timeoutTime) {
                                        String message = iu.getNumeralString("UseCaseOperation.Log.TimeoutReached", timeoutAttempts);
                                        addExecutionLog(message);
                                        executionContext.nuixCase = null;
                                        this.exception = ex;

                                        LOGGER.info("Timeout has been reached, Attempted to open the case " + timeoutAttempts + " times, Operation no longer attempting to reopen case");
                                        setErrorMessage(message + "\n" + ex.getLocalizedMessage());
                                        this.executionState = ExecutionState.ERROR;
                                        return;
                                    }

                                    LOGGER.info("Case locked. Will attempt to reopen case in 1 minute.");
                                    // The countdown runs on its own single-thread scheduler and
                                    // ticks every second, starting immediately. At 60 the stage is
                                    // unchanged, from 59 down to 1 the stage shows the seconds
                                    // left, and at 0 it switches to "reopening" and shuts the
                                    // scheduler down. A stop request shuts it down early.
                                    AtomicLong countDown = new AtomicLong(60);
                                    ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

                                    executorService.scheduleAtFixedRate(() -> {
                                        Thread.currentThread().setName("Selmevik - Use Case Operation - Open Case");
                                        if (this.stopRequested) {
                                            executorService.shutdown();
                                            if (stopTracked.compareAndSet(false, true)) trackStopped();
                                            return;
                                        }

                                        long secondsLeft = countDown.get();
                                        if (secondsLeft <= 0) {
                                            stageName = iu.getString("UseCaseOperation.Stage.ReopeningCase");
                                            LOGGER.info("Trying to reopen case.");
                                            executorService.shutdown();
                                        } else if (secondsLeft < 60) {
                                            stageName = iu.getNumeralString("UseCaseOperation.Stage.CaseLockedRetrying", secondsLeft);
                                        }

                                        countDown.decrementAndGet();
                                    }, 0, 1, TimeUnit.SECONDS);
                                    // This blocks the worker until the countdown shuts the
                                    // scheduler down or ATTEMPT_INTERVAL seconds pass, whichever
                                    // comes first. Control then returns to the top of the loop,
                                    // which checks for a stop before reopening.
                                    executorService.awaitTermination(ATTEMPT_INTERVAL, TimeUnit.SECONDS);
                                    timeoutAttempts++;
                                } else if (cause != null && cause.getMessage() != null && cause.getMessage().toLowerCase().contains("migration")) {
                                    // Migration is tried only when migrateCaseIfRequired is set,
                                    // and then only once. Success breaks out of the loop, and any
                                    // failure during migration ends the operation with an error
                                    // and no retry.
                                    if (this.migrateCaseIfRequired) {
                                        caseOpenOptions.put("migrate", true);
                                        try {
                                            stageName = iu.getString("UseCaseOperation.Stage.MigratingCase");

                                            // Only two of the four queue clean-ups are repeated
                                            // before the migrating open.
                                            if (NuixUtils.disablePreviousProcessingQueue(directory.getAbsolutePath())) {
                                                addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseIncompleteProcessingQueue", directory.getAbsolutePath()));
                                            }
                                            if (NuixUtils.disablePreviousPersistentQueue(directory.getAbsolutePath())) {
                                                addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", directory.getAbsolutePath()));
                                            }

                                            executionContext.nuixCase = caseFactory.open(directory, caseOpenOptions);
                                            if (executionContext.nuixCase != null) {
                                                this.modifiesNuixCase = true;
                                                caseCreationDate = getCaseCreationEpochFromCaseFile(executionContext.nuixCase);

                                                // Check that the case folder is writable
                                                try {
                                                    File tempFile = new File(directory.getAbsolutePath() + "/selmevikCase.lock");
                                                    org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                                    tempFile.delete();
                                                } catch (IOException e) {
                                                    LOGGER.error("Cannot write in case folder", e);

                                                    this.exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                                    setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                                    this.executionState = ExecutionState.ERROR;
                                                    return;
                                                }
                                            }
                                            addExecutionLog(iu.getString("UseCaseOperation.Log.CaseMigrated"));

                                            // Apply custom timezone
                                            if (this.timeZoneId != null && this.timeZoneId.length() > 0) {
                                                executionContext.nuixCase.setInvestigationTimeZone(this.timeZoneId);
                                                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(this.timeZoneId))));
                                            }

                                            caseOpened = true;
                                            break;
                                        } catch (Exception migrateException) {
                                            LOGGER.warn("Cannot open case" + migrateException.getLocalizedMessage());
                                            executionContext.nuixCase = null;
                                            this.exception = migrateException;
                                            setErrorMessage(ExceptionUtils.getExceptionPrintableMessage(new IOException(iu.getString("UseCaseOperation.Exception.CannotOpenCase"), migrateException)));
                                            this.executionState = ExecutionState.ERROR;
                                            return;
                                        }
                                    }

                                    // Reached when migration is needed but not allowed. The
                                    // exception and state are set, but no separate error message
                                    // is set here.
                                    executionContext.nuixCase = null;
                                    this.exception = ex;
                                    LOGGER.warn("Cannot open case, " + ex.getLocalizedMessage());
                                    this.executionState = ExecutionState.ERROR;
                                    return;
                                } else {
                                    // OPEN_CREATE falls back to creation only when the failure is
                                    // not a LicenceException and the folder is missing or empty.
                                    // directory.list() returns null when the path cannot be
                                    // listed, and that case counts as non-empty. A folder holding
                                    // anything else ends the operation with an error.
                                    if (this.method == Method.OPEN_CREATE
                                            && !(ex instanceof LicenceException)
                                            && (!directory.exists()
                                            || (directory.exists() && directory.list() != null && directory.list().length == 0))) {
                                        addExecutionLog(iu.getString("UseCaseOperation.Log.NoCaseInSpecifiedDirectory"));
                                        break;
                                    } else {
                                        executionContext.nuixCase = null;
                                        this.exception = ex;

                                        setErrorMessage(ExceptionUtils.getExceptionPrintableMessage(new IOException(iu.getString("UseCaseOperation.Exception.CannotOpenCase"), ex)));
                                        this.executionState = ExecutionState.ERROR;
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // Runs for CREATE, and for OPEN_CREATE when the open loop fell through without
                    // opening a case. For OPEN it is skipped, because caseOpened is true by then.
                    if ((this.method == Method.CREATE || this.method == Method.OPEN_CREATE) && !caseOpened) {
                        // Create new case in here
                        try {
                            // A missing folder is created together with any missing parents, and a
                            // false result from mkdirs is an error. An existing folder gets the
                            // same write probe used after opening.
                            if (!directory.exists()) {
                                boolean directoryCreated = directory.mkdirs();
                                if (!directoryCreated) {
                                    String errorMsg = "Cannot create case directory or missing privileges.";
                                    LOGGER.error(errorMsg);
                                    this.exception = new Exception(iu.getString("UseCaseOperation.Exception.CannotCreateCaseDirectoryMissingPrivileges"));
                                    setErrorMessage(iu.getString("UseCaseOperation.Exception.CannotCreateCaseDirectoryMissingPrivileges"));
                                    this.executionState = ExecutionState.ERROR;
                                    return;
                                }
                            } else {
                                // Check that the case folder is writable
                                try {

                                    File tempFile = new File(directory.getAbsolutePath() + "/selmevikCase.lock");
                                    org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                    tempFile.delete();

                                } catch (IOException e) {
                                    LOGGER.error("Cannot write in case folder", e);

                                    this.exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                    setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                    this.executionState = ExecutionState.ERROR;
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.error("Cannot create case directory", ex);
                            this.exception = ex;
                            setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(ex)));
                            this.executionState = ExecutionState.ERROR;
                            return;
                        }

                        // The case name is the trimmed folder name, so /data/cases/Matter1 gives
                        // "Matter1". The description embeds the evaluated workflow name, and the
                        // compound flag follows caseType.
                        Map<String, Object> caseCreationOptions = new HashMap<>();
                        caseCreationOptions.put("name", directory.getName().trim());
                        caseCreationOptions.put("description", "Created by workflow " + executionContext.evalParameters("{workflow_name}", this));
                        caseCreationOptions.put("investigator", "Selmevik");
                        caseCreationOptions.put("compound", this.caseType == CaseType.COMPOUND);
                        if (this.caseBackend == CaseBackend.ELASTIC) {
                            addExecutionLog(iu.getString("UseCaseOperation.Log.BackendElastic"));

                            // The third-party marker is put first, so an Elastic property with the
                            // same name replaces it.
                            Map<String, Object> elasticOptions = new HashMap<>();
                            elasticOptions.put("nuix.thirdpartyplugin", "Selmevik Workflow");

                            // Each entry holds a name at index 0 and a value at index 1. Entries
                            // with a blank name, or with a value that evaluates to empty, are
                            // skipped. The value is logged after evalParameters, but the stored
                            // option is a separate evalProtectedParameter evaluation of the raw
                            // value.
                            for (Object[] elasticProperty : this.elasticProperties) {
                                String name = elasticProperty[0].toString().trim();
                                String value = elasticProperty[1].toString();
                                value = executionContext.evalParameters(value, this);

                                if (name.length() > 0 && value.length() > 0) {
                                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ElasticProperties", name, value));
                                    value = elasticProperty[1].toString();
                                    value = executionContext.evalProtectedParameter(value);

                                    elasticOptions.put(name, value);
                                }
                            }

                            caseCreationOptions.put("elasticSearchSettings", elasticOptions);
                        }

                        LOGGER.info("Creating case at " + directory.getAbsolutePath());
                        try {
                            stageName = iu.getString("UseCaseOperation.Stage.CreatingCase");
                            executionContext.nuixCase = caseFactory.create(directory, caseCreationOptions);
                            caseCreationDate = DateTime.now(DateTimeZone.UTC).getMillis();
                            addExecutionLog(iu.getString("UseCaseOperation.Log.CaseCreated"));

                            // Apply custom timezone
                            if (this.timeZoneId != null && this.timeZoneId.length() > 0) {
                                executionContext.nuixCase.setInvestigationTimeZone(this.timeZoneId);
                                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(this.timeZoneId))));
                            }

                            caseCreated = true;
                        } catch (FileAlreadyExistsException ex) {
                            LOGGER.error("Cannot create case, folder " + directory.getAbsolutePath() + " is not empty");
                            executionContext.nuixCase = null;
                            this.exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCaseNotEmpty", directory.getAbsolutePath()));
                            setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCaseNotEmpty", directory.getAbsolutePath()));
                            this.executionState = ExecutionState.ERROR;
                            return;
                        } catch (Exception ex) {
                            LOGGER.error("Cannot create case", ex);
                            executionContext.nuixCase = null;
                            this.exception = ex;
                            setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCase", ex.getLocalizedMessage()));
                            this.executionState = ExecutionState.ERROR;
                            return;
                        }
                    }
                }

                // Reached on every non-error path, including the prompt path. It records the
                // session and publishes the new case.
                trackFirstCase();

                if (caseCreated) {
                    try {
                        // A failure to record the creation is downgraded to a warning, so the
                        // operation still finishes successfully.
                        executionContext.trackCaseCreated();
                    } catch (Exception e) {
                        addWarning(ExceptionUtils.getExceptionPrintableMessage(e));
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);

                this.exception = e;
                this.executionState = ExecutionState.ERROR;
                addWarning(e.getLocalizedMessage());
                LOGGER.info("Done processing error");
                return;
            }

            // Called only after the case has been published and the previous case handled. Stop
            // and error returns never reach it.
            trackFinished();
        });

        // The thread is named after the operation, so it can be identified in thread dumps and
        // logs.
        startTriggerThread.setName("Selmevik - Operation " + this.getName());
        startTriggerThread.start();
    }

    /**
     * Records the case session and logs the case location and whether it is compound or simple. It
     * then registers the work folder and refreshes the built-in parameters, so later operations
     * see the new case through {last_case_name}, {last_case_folder} and {last_case_guid}.
     */
    void trackFirstCase() {
        executionContext.trackCaseSession();

        if (executionContext.nuixCase != null) {
            String location = executionContext.nuixCase.getLocation().getAbsolutePath();
            addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseLocation", location));
            if (executionContext.nuixCase.isCompound()) {
                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseType", CaseType.COMPOUND));
            } else {
                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseType", CaseType.SIMPLE));
            }
        }

        // Registers the location through File.toString, while the parameters below use the
        // absolute path.
        executionContext.workflowExecution.trackWorkBeingPerformedInCase(executionContext.nuixCase.getLocation().toString());

        // Set first_case_folder if it is currently a dummy value
        if (executionContext.getExecutionBuiltInParameters().get("{first_case_folder}") instanceof UndefinedParameter) {
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{first_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
            if (executionContext.nuixCase == executionContext.workstationCase) {
                executionContext.workflowExecutedInWorkstationCase = true;
            }
        }
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_name}", executionContext.nuixCase.getName()));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_guid}", executionContext.nuixCase.getGuid()));

        try {
            // The previous case is closed only if it is still open and is neither the new case nor
            // the Workstation case. Reusing or reopening the same object therefore never closes
            // it. A close failure only adds a warning.
            Case previousCase = this.previousCase;
            if (previousCase != null && !previousCase.isClosed() && previousCase != executionContext.nuixCase && previousCase != executionContext.workstationCase) {
                LOGGER.info("Closing previous case " + previousCase.getLocation());
                previousCase.close();
            }
        } catch (Exception e) {
            addWarning(iu.getFormattedString("UseCaseOperation.Warning.CannotClosePreviousCase", e.getLocalizedMessage()));
            LOGGER.warn("Cannot close previous case", e);
        }
    }

    /**
     * No pause or resume behaviour. A stop is seen through the stopRequested field, which the open
     * loop and the countdown task poll.
     */
    @Override
    public void resumeTriggered() {

    }

    @Override
    public void pauseTriggered() {

    }

    @Override
    public void stopTriggered() {

    }

    @Override
    public void updateState() {

    }

    /**
     * Combines the percentage and the stage. For example, 0.4567 with stage "Opening case" gives
     * "45.67% / Opening case". A NaN fraction leaves only the stage, and an empty stage leaves
     * only the percentage, or an empty string.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (this.stageName != null && this.stageName.length() > 0) {
            result = result + " / " + this.stageName;
        }

        return result;
    }

    /**
     * A constant 0, since opening or creating a case reports its progress through the stage name
     * instead.
     */
    @Override
    protected double getPercentageComplete() {
        return 0;
    }
}
