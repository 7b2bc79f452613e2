/*
 * Runs a workflow's operations one at a time and tracks the run's state, log, log files and open
 * case. runWorkflow checks prerequisites, writes a header to the log and starts a java.util.Timer
 * that calls call() every refreshMs. Each call() is also triggered when an operation reports it
 * has finished; it looks at the current operation's state and then advances through
 * startNextAction, reports an error, or completes a stop. pauseWorkflow, stopWorkflow,
 * skipOperation, abortWorkflow and call() each take the same one-permit semaphore before acting.
 * All log text passes through log(), which feeds listeners, each tracked log file and an in-memory
 * copy used to seed new log files and saved state; a saved state can be reopened, decrypted and
 * resumed, and on resume the previous case is reopened and its GUID checked.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.FeatureRequiredEditionException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.general.TimerTask;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.automate.utils.utils.security.Encryptor;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.automate.utils.workflow.WorkflowFileFormat;
import com.selmevik.workflow.core.execution.events.ScriptWorkflowExecutionListener;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.OperationEvent;
import com.selmevik.workflow.core.execution.operations.OperationListener;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.SerializerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;

import nuix.CaseFactory;
import nuix.profile.Profile;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Implements TimerTask.Callback through call(), the method the TimerTask built in runWorkflow is
 * given this object for. One instance holds one workflow at a time; opening another workflow
 * replaces the workflow field and reinitialises the run state.
 */
public class WorkflowExecution implements TimerTask.Callback {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecution.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private Workflow workflow;
    /**
     * Path the workflow was loaded from or saved to. Reading XML, a saved state or creating a new
     * workflow sets it to null, and getWorkflowFilename or saveToTemporaryFile then fill it with a
     * temporary copy. When set, it is logged in the run header and copied into each case's
     * Stores/Workflow folder.
     */
    private String workflowFilename;

    private ExecutionContext executionContext;

    /**
     * current executing operation's position in workflow
     */
    private int workflowExecutionPosition = -1;
    /**
     * Number of operations started in this run, passed to beforeStart and start as their execution
     * count. Disabled operations are not counted. prepareForRerun sets it back to 0; resuming does
     * not, so numbering continues.
     */
    private int operationsExecutionCount = 0;
    /**
     * One-based operation number to jump to after the current operation finishes. call() acts on
     * it only when it is above 0, so the initial -1 and the 0 written after a jump both mean no
     * jump is pending.
     */
    private int nextWorkflowExecutionPosition = -1;
    /**
     * Created in runWorkflow and cancelled on finish, stop, pause, error or forceFinishedState; a
     * cancelled Timer cannot be reused, so each run creates a new one.
     */
    private Timer workflowExecutionTimer;
    private TimerTask timerTask;
    /**
     * Overall run state. The per-operation state lives in each Operation's executionState, and
     * call() compares the two to decide what happens next.
     */
    private ExecutionState executionState;
    /**
     * One-permit semaphore that serialises call() with the pause, stop, skip and abort commands.
     * runWorkflow creates it only after prerequisites pass, so those commands rely on a run having
     * reached that point.
     */
    private Semaphore operationStatusRefreshLock;
    /**
     * Counts the event and state-change sections in progress. Each fire method and each
     * state-changing block increments it on entry and decrements it in a finally block, so the
     * count returns to its earlier value even when a listener throws. getActiveEventsCount exposes
     * it.
     */
    private AtomicInteger activeEvents = new AtomicInteger(0);
    /**
     * Absolute paths of log files that each log() call appends to. Entries are added by
     * addNewLogFile, one per case folder, and removed by removeLogFileInFolder.
     */
    private Set<String> logFiles;
    /**
     * Case folders already seen in this run. trackWorkBeingPerformedInCase uses it so that the
     * workflow backup and the log file are created only once per folder.
     */
    private Set<String> caseFolders;
    private List<WorkflowExecutionListener> workflowExecutionListeners;
    /**
     * Complete log text of the run so far, with the same level prefixes and CRLF line endings
     * written to log files. addNewLogFile copies it into each new file, getExecutionLog returns
     * it, and a saved state restores it.
     */
    private StringBuilder logStringBuilder;
    /**
     * UTC start time formatted by FormattingUtils, set once prerequisites pass. It prefixes both
     * the workflow backup copy and logFileNameTemplate, so files from the same run share a prefix.
     */
    private String executionTime;
    private RuntimeMXBean runtimeMXBean;
    private EmailNotifications emailNotifications;
    /**
     * Uptime and total GC time from the previous checkMemoryUsage sample. Both start at 0; an
     * upTime of 0 marks the first sample and suppresses the low-memory warning.
     */
    private long upTime;
    private long gcTime;
    /**
     * Counts timer-driven checkMemoryUsage calls since the last sample. A sample is taken when it
     * reaches 120, or straight away when a message is passed.
     */
    private long uiGcSkip;
    /**
     * Latch so the low JVM memory warning is logged only once. startNextAction clears it before
     * each operation, so it can be logged again for the next operation. lowSystemMemory is cleared
     * only by runWorkflow, so that warning is logged at most once per run.
     */
    private boolean lowJvmMemory;
    private boolean lowSystemMemory;

    /**
     * Timer period in milliseconds, and also how long call() waits for the semaphore before giving
     * up on a tick.
     */
    private int refreshMs = 500;

    /**
     * Whether currently executing operation is being resumed
     */
    private boolean isResuming = false;
    /**
     * Saved-state facts read by runWorkflow when resuming: whether a case was open at pause time,
     * and the case folders that were in use then. The folders are tracked again so that log files
     * are reopened in them.
     */
    private boolean caseOpenedBeforePausing;
    private Set<String> caseFoldersBeforePausing;
    private ScriptWorkflowExecutionListener scriptWorkflowExecutionListener;
    /**
     * Set only by logError. It keeps getHasErrors true even after a soft-fail path has left
     * executionState as something other than ERROR.
     */
    private boolean encounteredErrors;
    /**
     * Last state sent to listeners. fireWorkflowStatusChangedEvent compares against it so that
     * repeated reports of the same state are dropped.
     */
    private ExecutionState lastEventState = null;
    /**
     * UTC epoch milliseconds at which the run started. It is set by runWorkflow, or restored from
     * a saved state when one is opened.
     */
    private long startEpoch;

    private Map<ProfileTypeNuix, Set<String>> nuixProfiles;
    private Set<Profile> nuixProfileObjects;
    private JFrame uiFrame;
    /**
     * Log file name, executionTime-workflowName.log, created once in each tracked case folder's
     * Stores/Workflow. It is null until prerequisites pass, so folders tracked before that get no
     * log file.
     */
    private String logFileNameTemplate;

    /**
     * @param executionContext Execution Context
     */
    public WorkflowExecution(ExecutionContext executionContext) {
        logStringBuilder = new StringBuilder();
        logFiles = new HashSet<>();
        caseFolders = new HashSet<>();
        executionState = ExecutionState.NOT_STARTED;
        this.executionContext = executionContext;
        // The back-reference lets code that holds only the context reach this run;
        // closeCaseOpenedByWorkflow, for example, goes through it to run the memory check.
        this.executionContext.workflowExecution = this;
        workflowExecutionListeners = new ArrayList<>();
        runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // The notifier gets this object so it can read the run's state; its timer is scheduled in
        // runWorkflow only when email is enabled.
        emailNotifications = new EmailNotifications(this);
    }

    public Set<String> getCaseFolders() {
        return caseFolders;
    }

    /**
     * Store UI Window
     */
    public void setUiFrame(JFrame uiWindow) {
        this.uiFrame = uiWindow;
    }

    public void setNextWorkflowExecutionPosition(int id) {
        this.nextWorkflowExecutionPosition = id;
    }

    public int getWorkflowExecutionPosition() {
        return workflowExecutionPosition;
    }

    public void closeUi() {
        // Requires setUiFrame to have been called before this.
        uiFrame.dispose();
    }

    /**
     * Ends a run from outside the timer. It waits one second, runs one call() on the current
     * thread to pick up the last operation state, then cancels the timer, closes any case the
     * workflow opened and sets FINISHED. Listeners get no FINISHED event from this method itself.
     */
    public void forceFinishedState() {
        LOGGER.info("Sleeping for 1s ...");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.info("Cannot sleep");
        }

        // This call() needs the semaphore created by runWorkflow and blocks for at most refreshMs
        // if another thread holds it.
        this.call();

        workflowExecutionTimer.cancel();
        closeCaseOpenedByWorkflow();
        executionState = ExecutionState.FINISHED;
    }

    public ExecutionState getExecutionState() {
        return executionState;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
        this.executionContext.workflowExecution = this;
    }

    /**
     * Gives the workflow a file path on demand. When none is known, the workflow is written as XML
     * to a temporary file named after it (or "Unnamed workflow") plus a space, with the .rfn
     * suffix, marked for deletion on JVM exit. If that write fails, the warning is logged and null
     * is returned.
     */
    public String getWorkflowFilename() {
        if (workflowFilename == null)
            try {
                String name = "Unnamed workflow";
                if (workflow.name != null) {
                    name = workflow.name;
                }
                // createTempFile adds a random part between prefix and suffix, so two runs of a
                // workflow with the same name never share a file.
                File tempWorkflowFile = File.createTempFile(name + " ", ".rfn");
                workflow.saveToFile(tempWorkflowFile.getAbsolutePath(), WorkflowFileFormat.XML);
                tempWorkflowFile.deleteOnExit();
                workflowFilename = tempWorkflowFile.getAbsolutePath();
            } catch (IOException e) {
                LOGGER.warn("Cannot make backup copy of workflow", e);
            }
        return workflowFilename;
    }

    public void addWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener) {
        workflowExecutionListeners.add(workflowExecutionListener);
    }

    public void removeWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener) {
        workflowExecutionListeners.remove(workflowExecutionListener);
    }

    /**
     * Tells listeners that initialisation is about to start. Like every fire method here, it
     * copies the listener list, catches and logs each listener's exception separately, and keeps
     * activeEvents raised for the whole dispatch.
     */
    private void fireWorkflowBeforeInitializedEvent() {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            // The loop iterates over a copy, so a listener that adds or removes listeners during
            // its callback does not disturb it.
            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                // Each listener runs in its own try block, so one that throws is logged and the
                // remaining listeners still receive the event.
                try {
                    workflowExecutionListener.beforeWorkflowExecutionInitialized(workflowExecutionEvent);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }


    private void fireWorkflowAfterInitializedEvent() {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionInitialized(workflowExecutionEvent);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Drops the event when the state matches the last one sent. For example, STOPPED reported by
     * handleWorkflowExecutionException and again by the caller reaches listeners once.
     * lastEventState persists across runs, so a new run's first event is sent only if it differs
     * from the previous run's last one.
     */
    private void fireWorkflowStatusChangedEvent(ExecutionState executionState) {
        if (executionState.equals(lastEventState))
            return;

        lastEventState = executionState;

        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionStateChanged(workflowExecutionEvent, executionState);
                } catch (ConcurrentModificationException ex) {
                    LOGGER.error("Error sending notification", ex);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Reports progress for one operation index. Indexes outside 0 to size-1 are logged and not
     * sent, so a position of -1 before the first operation produces no event.
     */
    private void fireWorkflowExecutionProgressEvent(int operationPosition) {
        activeEvents.incrementAndGet();

        try {
            if (workflow == null || workflow.operations == null || workflow.operations.size() <= operationPosition || operationPosition < 0) {
                LOGGER.warn("Skipping notification for operation at position " + operationPosition + " because workflow only has " + workflow.operations.size() + " operations");
                return;
            }

            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionProgress(workflowExecutionEvent, operationPosition);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Sent when a run cannot start or resume. The detailed message is HTML when it comes from the
     * prerequisite check, and plain text or an exception message when it comes from case
     * reopening.
     */
    private void fireWorkflowExecutionPrerequisitesError(String errorTitle, String errorMessage, String detailedErrorMessage, Exception exception) {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionPrerequisiteError(workflowExecutionEvent, errorTitle, errorMessage, detailedErrorMessage, exception);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    private void fireWorkflowExecutionLog(String logMessage, LogLevel logLevel) {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.workflowExecutionLog(workflowExecutionEvent, logMessage, logLevel);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Fired by startNextAction between beforeStart and start, so listeners see the operation
     * already prepared but not yet running.
     */
    private void fireBeforeOperationStart(Operation operation) {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.beforeOperationStart(workflowExecutionEvent, operation);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * After telling listeners the operation ended, runs its follow-up: a STOPPED operation gets
     * the error notification instead of clean-up, and any other state gets cleanUp().
     * operationIsLast is true only for the final index, for example index 4 of 5 operations.
     */
    private void fireAfterOperationFinish(Operation operation, boolean operationIsLast) {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.afterOperationFinish(workflowExecutionEvent, operation, operationIsLast);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }

            if (operation.executionState == ExecutionState.STOPPED) {
                fireAfterOperationError(operation);
            } else {
                try {
                    // A failing clean-up is logged and does not stop the workflow from advancing.
                    operation.cleanUp();
                } catch (Exception e) {
                    LOGGER.error("Cannot perform operation clean-up", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Called from call() when an operation that ended in ERROR had a skip requested; the operation
     * is then marked STOPPED and the run carries on.
     */
    private void fireAfterOperationSkipped(Operation operation) {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.afterOperationSkipped(workflowExecutionEvent, operation);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Called from log() for WARNING and TRANSIENT_WARNING_TRIGGERED messages while an operation
     * index is current.
     */
    private void fireOnOperationWarning(Operation operation, String message) {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.onOperationWarning(workflowExecutionEvent, operation, message);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    private void fireAfterOperationError(Operation operation) {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.afterOperationError(workflowExecutionEvent, operation);
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Lets listeners gather configuration input for an operation. A UserCancelledException from
     * any listener ends the loop and reaches the caller, so later listeners are not asked. Any
     * other exception is logged and the loop moves on.
     */
    public void fireOnConfigurationPrompt(Operation operation) throws UserCancelledException {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.onConfigurationPrompt(workflowExecutionEvent, operation);
                } catch (UserCancelledException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Same cancel rule as fireOnConfigurationPrompt; listeners also get the execution context so
     * they can act on the case set-up.
     */
    public void fireOnUseCasePrompt(Operation operation) throws UserCancelledException {
        activeEvents.incrementAndGet();

        try {
            WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);

            List<WorkflowExecutionListener> listeners = new ArrayList<>();
            listeners.addAll(workflowExecutionListeners);

            for (WorkflowExecutionListener workflowExecutionListener : listeners) {
                try {
                    workflowExecutionListener.onUseCasePrompt(workflowExecutionEvent, executionContext, operation);
                } catch (UserCancelledException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.error("Error sending notification", e);
                }
            }
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * First step of reopening a saved state. Dynamic and built-in parameters are initialised
     * before the state is read, because decryptSavedStateParameters then writes saved values over
     * them.
     */
    void preInitPausedWorkflow() {
        executionContext.initializeDynamicParameters();
        executionContext.initializeBuiltInParameters();
    }

    /**
     * Marks the reopened run as PAUSED and sends both initialisation events. Unlike
     * initNotStartedWorkflow, it keeps the position, the log and the parameters restored from the
     * saved state.
     */
    void initPausedWorkflow() {
        activeEvents.incrementAndGet();
        try {
            executionState = ExecutionState.PAUSED;

            fireWorkflowBeforeInitializedEvent();
            fireWorkflowAfterInitializedEvent();
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Resets a freshly loaded workflow to before its first operation. It clears the cached log,
     * re-creates the dynamic and built-in parameters and then sends the before and after
     * initialisation events in that order.
     */
    void initNotStartedWorkflow() {
        workflowExecutionPosition = -1;
        activeEvents.incrementAndGet();
        try {
            executionState = ExecutionState.NOT_STARTED;
            logStringBuilder = new StringBuilder();
            executionContext.initializeDynamicParameters();
            executionContext.initializeBuiltInParameters();

            fireWorkflowBeforeInitializedEvent();
            fireWorkflowAfterInitializedEvent();
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    public void setNewWorkflow() {
        LOGGER.info("New Workflow");
        setNewWorkflow(iu.getString("WorkflowExecution.Workflow.UntitledName"));
    }

    /**
     * Creates an empty workflow and clears workflowFilename, so a later run or backup uses a
     * temporary file.
     */
    void setNewWorkflow(String workflowName) {
        LOGGER.info("New Workflow with name " + workflowName);
        this.workflow = new Workflow(workflowName);
        workflowFilename = null;

        initNotStartedWorkflow();
    }

    /**
     * Loads the workflow from disk and keeps that path as workflowFilename, then resets the run
     * state.
     */
    public void openWorkflow(File f) throws IOException {
        readWorkflowFromFile(f.getAbsolutePath());

        initNotStartedWorkflow();
    }

    public void openWorkflowSavedState(File f) throws IOException {
        LOGGER.info("Opening workflow from " + f.getAbsolutePath());
        final String workflowSavedStateXml = FileUtils.readFileWithAutodetectEncoding(f);
        openWorkflowSavedState(workflowSavedStateXml);
    }

    /**
     * The order matters: parameters are initialised first, the state is read and decrypted over
     * them, and only then are listeners told the workflow is ready in the PAUSED state.
     */
    public void openWorkflowSavedState(String xml) throws IOException {
        preInitPausedWorkflow();

        readWorkflowSavedStateFromXml(xml);

        initPausedWorkflow();
    }

    public void openWorkflow(String xml) throws IOException {
        readWorkflowFromXml(xml);

        initNotStartedWorkflow();
    }

    /**
     * Runs the workflow's normalisation and returns its result. The HTML log and message lines it
     * produces are built into local objects and then dropped.
     */
    public boolean normalizeWorkflow() {
        StringBuilder normalizationHtmlLog = new StringBuilder();
        Set<String> messageLines = new LinkedHashSet<>();
        return workflow.normalize(normalizationHtmlLog, messageLines);
    }

    /**
     * Matches by object identity, not equals(), so it finds the exact instance in the list; it
     * returns -1 when the operation is not in the workflow. An operation replaced by
     * startNextAction or convertOperationsToImplementations is no longer found.
     */
    public int getOperationPosition(Operation o) {
        for (int i = 0; i < workflow.operations.size(); i++)
            if (o == workflow.operations.get(i))
                return i;
        return -1;
    }

    /**
     * Uses the given Workflow object as is and leaves workflowFilename unchanged.
     */
    public void openWorkflow(Workflow workflow) {
        LOGGER.info("Open workflow from existing workflow " + workflow.name);
        this.workflow = workflow;

        initNotStartedWorkflow();
    }

    /**
     * Returns true for every state except NOT_STARTED, STOPPED, PAUSED, FINISHED and ERROR, so
     * RUNNING, PAUSING and STOPPING count as running. startNextAction does nothing unless this
     * returns true.
     */
    public Boolean isWorkflowRunning() {
        return executionState != ExecutionState.NOT_STARTED &&
                executionState != ExecutionState.STOPPED &&
                executionState != ExecutionState.PAUSED &&
                executionState != ExecutionState.FINISHED &&
                executionState != ExecutionState.ERROR;
    }

    public String getWorkflowXml() throws IOException {
        return workflow.toXml();
    }

    /**
     * Replaces the workflow with one parsed from XML and clears workflowFilename, because the text
     * has no file behind it.
     */
    private void readWorkflowFromXml(String xml) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Opening workflow from XML");
        }

        Workflow openedWorkflow = Workflow.fromXml(xml);
        this.workflow = openedWorkflow;
        workflowFilename = null;
    }

    /**
     * Turns encrypted parameter values in a saved state back into usable values. Custom and
     * built-in parameters that are protected or masked are decrypted with the user-level Encryptor
     * and put into the execution context. Parameters in each configuration operation, and in that
     * operation's serialised original state, are decrypted in place. A value that fails to decrypt
     * gets a log warning and keeps its stored form, and the method moves on.
     */
    private void decryptSavedStateParameters(WorkflowExecutionState workflowExecutionState) throws IOException {
        Encryptor encryptor = Encryptor.getUserInstance();
        for (StaticParameter parameter : workflowExecutionState.getExecutionCustomParameters()) {
            if (parameter.isProtected() || parameter.isMasked()) {
                // A value equal to the asterisk placeholder holds no ciphertext, so it is not
                // decrypted. The continue also skips the put below, so such a parameter is not
                // added to the context.
                if (parameter.getProtectedValue().equals("**********")) {
                    continue;
                }

                try {
                    final String parameterValue = encryptor.decrypt(parameter.getProtectedValue());
                    parameter.setValue(parameterValue);
                } catch (IOException e) {
                    logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptExecutionParameter", parameter.getFriendlyNameAndName()));
                    LOGGER.error("Cannot decrypt execution custom parameter " + parameter.getFriendlyNameAndName(), e);
                }
            }
            // Parameters that are neither protected nor masked reach this line unchanged.
            executionContext.getExecutionCustomParameters().put(parameter);
        }
        for (StaticParameter parameter : workflowExecutionState.getExecutionBuiltInparameters()) {
            if (parameter.isProtected() || parameter.isMasked()) {
                if (parameter.getProtectedValue().equals("**********")) {
                    continue;
                }

                try {
                    final String parameterValue = encryptor.decrypt(parameter.getProtectedValue());
                    parameter.setValue(parameterValue);
                } catch (IOException e) {
                    logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptBuiltInParameter", parameter.getFriendlyNameAndName()));
                    LOGGER.error("Cannot decrypt execution built-in parameter " + parameter.getFriendlyNameAndName(), e);
                }
            }
            executionContext.getExecutionBuiltInParameters().put(parameter);
        }
        // Must run after the operations have been rebuilt, because it walks the current
        // workflow.operations.
        for (Operation operation : workflow.operations) {
            if (operation instanceof ConfigurationOperation) {
                ConfigurationOperation configurationOperation = (ConfigurationOperation) operation;
                for (StaticParameter parameter : configurationOperation.parameters) {
                    try {
                        if (!(parameter.getProtectedValue().equals("**********"))) {
                            if (parameter.isProtected() || parameter.isMasked()) {
                                parameter.setValue(encryptor.decrypt(parameter.getProtectedValue()));
                            }
                        }
                    } catch (IOException e) {
                        logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptParameter", parameter.getFriendlyNameAndName()));
                        LOGGER.error("Cannot decrypt configuration parameter " + parameter.getFriendlyNameAndName(), e);
                    }
                }

                // Decrypt the parameters stored in the original state as well
                String originalState = configurationOperation.getOriginalState();
                if (originalState != null) {
                    try {
                        // The original state is a serialised copy of the operation as it was
                        // before it started; startNextAction restores from it when the operation
                        // runs again. Its parameters are decrypted too, so a restored copy does
                        // not carry encrypted values.
                        ConfigurationOperation originalStateOperation = (ConfigurationOperation) SerializerFactory.getSerializer().deserialize(originalState);
                        for (StaticParameter parameter : originalStateOperation.parameters) {
                            try {
                                if (!(parameter.getProtectedValue().equals("**********"))) {
                                    if (parameter.isProtected() || parameter.isMasked()) {
                                        parameter.setValue(encryptor.decrypt(parameter.getProtectedValue()));
                                    }
                                }
                            } catch (IOException e) {
                                logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptSavedStateParameter", parameter.getFriendlyNameAndName()));
                                LOGGER.error("Cannot decrypt original parameter " + parameter.getFriendlyNameAndName(), e);
                            }
                        }
                        // Serialising again and storing the result replaces the stored original
                        // state with the decrypted copy; if serialisation fails, the old text
                        // stays.
                        originalState = SerializerFactory.getSerializer().serialize(originalStateOperation);
                        operation.setOriginalState(originalState);
                    } catch (IOException e) {
                        LOGGER.error("Cannot serialize original state", e);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the workflow from a serialised WorkflowExecutionState. Each saved operation is
     * attached to this context and gets back its error, original state, warnings, state and start
     * and finish times, in saved order. The log text and position are then restored, parameters
     * are decrypted, and the case details are kept for runWorkflow to use when resuming.
     */
    private void readWorkflowSavedStateFromXml(String xml) throws IOException {
        WorkflowExecutionState workflowExecutionState = (WorkflowExecutionState) SerializerFactory.getSerializer().deserialize(xml);

        startEpoch = workflowExecutionState.getStartEpoch();
        workflowFilename = null;
        // The workflow is built with a null name (workflowFilename was just cleared) and then
        // named from the state on the next line.
        workflow = new Workflow(workflowFilename);
        workflow.name = workflowExecutionState.getWorkflowName();
        for (OperationExecutionState operationExecutionState : workflowExecutionState.getOperationExecutionStates()) {
            Operation operation = operationExecutionState.getOperation();
            operation.setExecutionContext(executionContext);
            operation.setErrorMessage(operationExecutionState.getErrorMessage());
            operation.setOriginalState(operationExecutionState.getOriginalState());
            for (String warningMessage : operationExecutionState.getWarningsMessages()) {
                operation.addWarning(warningMessage);
            }

            operation.executionState = operationExecutionState.getExecutionState();
            if (operationExecutionState.getStartDateTime() != null) {
                // Times are stored in the state in a form DateTime's constructor accepts and are
                // turned back into DateTime here; a missing time stays null.
                operation.startDateTime = new DateTime(operationExecutionState.getStartDateTime());
            }
            if (operationExecutionState.getFinishedDateTime() != null) {
                operation.finishedDateTime = new DateTime(operationExecutionState.getFinishedDateTime());
            }

            workflow.operations.add(operation);
        }

        logStringBuilder = new StringBuilder(workflowExecutionState.getExecutionLog());
        // The restored position points at the operation that was current when the state was saved;
        // runWorkflow decides from that operation's state whether it runs again.
        workflowExecutionPosition = workflowExecutionState.getExecutionPosition();

        decryptSavedStateParameters(workflowExecutionState);

        caseOpenedBeforePausing = workflowExecutionState.getCaseOpened();
        caseFoldersBeforePausing = workflowExecutionState.getCaseFolders();
    }

    /**
     * Same as the lazy copy in getWorkflowFilename, but with a hyphen after the name, and it
     * always writes a new file even when a path is already known.
     */
    public void saveToTemporaryFile(String name) throws IOException {
        File tempWorkflowFile = File.createTempFile(name + "-", ".rfn");
        workflow.saveToFile(tempWorkflowFile.getAbsolutePath(), WorkflowFileFormat.XML);
        tempWorkflowFile.deleteOnExit();
        workflowFilename = tempWorkflowFile.getAbsolutePath();
    }

    private void readWorkflowFromFile(String filename) throws IOException {
        LOGGER.info("Opening workflow from " + filename);

        File file = new File(filename);
        Workflow openedWorkflow = Workflow.fromFile(filename);
        // Workflow name comes from the file name with ".rfn" removed wherever it appears;
        // "Intake.rfn" becomes "Intake".
        openedWorkflow.name = file.getName().replace(".rfn", "");
        workflowFilename = file.getAbsolutePath();
        workflow = openedWorkflow;
    }

    /**
     * Clears the log, log files, case folders and execution count and sets NOT_STARTED, so
     * runWorkflow accepts a workflow that ended STOPPED, FINISHED or ERROR. The context
     * back-reference is set again in case another execution had taken it.
     */
    public void prepareForRerun() {
        logStringBuilder = new StringBuilder();
        logFiles = new HashSet<>();
        caseFolders = new HashSet<>();
        executionState = ExecutionState.NOT_STARTED;
        executionContext.workflowExecution = this;
        operationsExecutionCount = 0;
    }

    /**
     * Called by runWorkflow when resuming. It forgets log files and case folders so they are set
     * up again (the resume code tracks caseFoldersBeforePausing again), and keeps the cached log
     * so new files get the whole history.
     */
    public void prepareForResume() {
        logFiles = new HashSet<>();
        caseFolders = new HashSet<>();
    }

    /**
     * Runs once per case folder in a run. The first time a folder appears, the workflow is copied
     * into the open case's Stores/Workflow folder as executionTime-name.rfn (a saved file is
     * copied as is; otherwise the workflow is written as XML), the folder is recorded, and a log
     * file is started there. The backup uses the location of executionContext.nuixCase, not the
     * folder argument, and is skipped when no case is open or before executionTime is set.
     */
    public void trackWorkBeingPerformedInCase(String caseFolder) {
        if (!caseFolders.contains(caseFolder)) {
            // Save workflow to case
            if (executionContext.nuixCase != null) {
                try {
                    File workflowFolder = new File(executionContext.nuixCase.getLocation().getAbsolutePath() + "/Stores/Workflow");
                    if (!workflowFolder.exists()) {
                        workflowFolder.mkdirs();
                    }

                    if (executionTime != null) {
                        File destinationWorkflowFile = new File(workflowFolder.getAbsolutePath() + "/" + executionTime + "-" + workflow.name + ".rfn");
                        String effectiveWorkflowFileName = workflowFilename;
                        if (effectiveWorkflowFileName == null) {
                            workflow.saveToFile(destinationWorkflowFile.getAbsolutePath(), WorkflowFileFormat.XML);
                        } else {
                            org.apache.commons.io.FileUtils.copyFile(new File(workflowFilename), destinationWorkflowFile);
                        }
                    }
                } catch (IOException e) {
                    LOGGER.warn("Cannot make backup copy of workflow", e);
                }
            }

            // The folder is recorded even if the backup failed, so the backup is not tried again
            // for this folder in this run.
            caseFolders.add(caseFolder);
            if (logFileNameTemplate != null) {
                addNewLogFile(caseFolder + "/Stores/Workflow/" + logFileNameTemplate);
            }
        }
    }

    /**
     * Stop logging to the log files located inside a folder
     *
     * @param folder
     */
    public void removeLogFileInFolder(String folder) {
        // Matches by path prefix. Matches are collected first and removed afterwards, because
        // removing from logFiles while iterating it would throw ConcurrentModificationException.
        Set<String> filesToRemove = new TreeSet<>();

        for (String logFile : logFiles) {
            if (logFile.startsWith(folder))
                filesToRemove.add(logFile);
        }

        logFiles.removeAll(filesToRemove);
    }

    /**
     * Creates or truncates the file, because no APPEND option is given, and writes the whole
     * cached log into it, so a file opened part-way through a run still starts from the beginning.
     * The path is tracked only if that write succeeds, so later log() calls never append to a file
     * that could not be created.
     */
    private void addNewLogFile(String logFile) {
        try {
            LOGGER.info("Logging progress to " + logFile);
            try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(logFile)), StandardCharsets.UTF_8))) {
                bufferedWriter.write(logStringBuilder.toString());
            }
            logFiles.add(logFile);
        } catch (IOException e) {
            LOGGER.warn("Error writing cached log to log file.", e);
        }
    }

    private void logNewLine() {
        log("");
    }

    /**
     * Logs at EXECUTION level. That level gets no prefix in files and does not touch the current
     * operation.
     */
    public void log(String s) {
        log(s, LogLevel.EXECUTION);
    }

    public void logInfo(String s) {
        log(s, LogLevel.INFO);
    }

    private void logWarning(String s) {
        log(s, LogLevel.WARNING);
    }

    /**
     * Besides logging at ERROR, this marks the run as having errors, and through log() it also
     * halts the workflow via handleWorkflowExecutionException.
     */
    private void logError(String s) {
        encounteredErrors = true;
        log(s, LogLevel.ERROR);
    }

    /**
     * Same as the three-argument form with the error trigger on, so any ERROR message also ends
     * the run.
     */
    public void log(final String message, LogLevel logLevel) {
        log(message, logLevel, true);
    }

    /**
     * Delivers one message to every sink in a fixed order. A null message is reported and dropped.
     * A non-empty message goes to the application logger; an empty one is still written to
     * listeners and files as a blank line. Warnings are then forwarded to the current operation's
     * warning listeners, listeners get the log event, each tracked file gets the level prefix plus
     * the text, and the same text goes into the cache. An ERROR with the trigger on then hands the
     * failure to handleWorkflowExecutionException.
     */
    public void log(final String message, LogLevel logLevel, boolean triggerWorkflowErrorOnErrorLog) {
        if (message == null) {
            LOGGER.error("Received null error message");
            return;
        }

        // Empty messages are not sent to the logger
        if (message.length() > 0) {
            LOGGER.info(message);
        }

        // Warnings are tied to an operation only when the position is a valid index; before the
        // first operation (-1) or after the last one they reach only the general log listeners.
        if ((LogLevel.WARNING == logLevel || LogLevel.TRANSIENT_WARNING_TRIGGERED == logLevel) && workflowExecutionPosition >= 0 && workflowExecutionPosition < workflow.operations.size()) {
            Operation operation = workflow.operations.get(workflowExecutionPosition);
            fireOnOperationWarning(operation, message);
        }

        fireWorkflowExecutionLog(message, logLevel);

        for (String logFile : logFiles) {
            if (logFile != null) {
                // Each message opens the file in APPEND mode and closes it again, so nothing stays
                // open between messages and a file that fails is retried on the next message.
                try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(logFile), StandardOpenOption.APPEND), StandardCharsets.UTF_8))) {
                    if (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED) {
                        bufferedWriter.write(iu.getString("WorkflowExecution.Output.Warning"));
                    }
                    if (logLevel == LogLevel.TRANSIENT_WARNING_RESOLVED) {
                        bufferedWriter.write(iu.getString("WorkflowExecution.Output.Resolved"));
                    }
                    if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
                        bufferedWriter.write(iu.getString("WorkflowExecution.Output.Error"));
                    }
                    if (logLevel == LogLevel.SOFT_ERROR) {
                        bufferedWriter.write(iu.getString("WorkflowExecution.Output.SoftError"));
                    }
                    // Lines are converted to CRLF: every LF becomes CRLF first, and any CR CR LF
                    // that this produced is collapsed back. So "a\nb" and "a\r\nb" both become
                    // "a\r\nb".
                    bufferedWriter.write(message.replace("\n", "\r\n").replace("\r\r\n", "\r\n"));
                    bufferedWriter.write("\r\n");
                } catch (IOException e) {
                    LOGGER.warn("Error writing message to log file.", e);
                }
            }
        }

        if (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED) {
            logStringBuilder.append(iu.getString("WorkflowExecution.Output.Warning"));
        }
        if (logLevel == LogLevel.TRANSIENT_WARNING_RESOLVED) {
            logStringBuilder.append(iu.getString("WorkflowExecution.Output.Resolved"));
        }
        if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
            logStringBuilder.append(iu.getString("WorkflowExecution.Output.Error"));
        }
        if (logLevel == LogLevel.SOFT_ERROR) {
            logStringBuilder.append(iu.getString("WorkflowExecution.Output.SoftError"));
        }

        // The cache gets exactly what the files got, which lets addNewLogFile reproduce the
        // earlier lines in a new file.
        logStringBuilder.append(message.replace("\n", "\r\n").replace("\r\r\n", "\r\n"));
        logStringBuilder.append("\r\n");

        // If error is after executing some operation, set operation error state
        if (triggerWorkflowErrorOnErrorLog && logLevel == LogLevel.ERROR) {
            Operation currentOperation = null;
            // When no operation is current, the failure is handled with a null operation, so only
            // the run state changes.
            if (workflow != null && workflow.operations != null && workflow.operations.size() > workflowExecutionPosition && workflowExecutionPosition >= 0) {
                currentOperation = workflow.operations.get(workflowExecutionPosition);
            }
            // The message is wrapped in an Exception so that the same handler used for operation
            // failures prints and records it.
            handleWorkflowExecutionException(new Exception(message), currentOperation);
        }
    }

    /**
     * Closes the case only if the workflow opened it, that is when it is not the workstation's own
     * case, and returns true only in that case. In every other path, including a failed close, the
     * reference is cleared and false is returned, so a workstation case stays open but is no
     * longer used by the workflow.
     */
    public boolean closeCaseOpenedByWorkflow() {
        if (executionContext.nuixCase != null && executionContext.nuixCase != executionContext.workstationCase) {
            try {
                LOGGER.info("Closing Nuix case");
                executionContext.closeNuixCase();
                executionContext.nuixCase = null;
                return true;
            } catch (Throwable e) {
                LOGGER.warn("Cannot close Nuix case", e);
            }
        }

        executionContext.nuixCase = null;

        // Passing a message forces a memory and statistics sample right away, whatever the timer
        // tick count.
        executionContext.workflowExecution.checkMemoryUsage("Closed case");

        return false;
    }

    public String getExecutionLog() {
        return logStringBuilder.toString();
    }

    public StringBuilder getLogStringBuilder() {
        return logStringBuilder;
    }

    public void runWorkflow() {
        runWorkflow(false);
    }

    /**
     * Collects the reasons the workflow cannot be submitted for an unattended run, without running
     * it. Each enabled operation is attached to the context and asked for its SUBMIT_UNATTENDED
     * prerequisites. An operation that needs a case before any use-case operation adds one extra
     * entry. An empty list means nothing is missing.
     */
    public List<String> getUnattendedSubmitPrerequisites() {
        List<String> result = new ArrayList<>();

        log(iu.getString("WorkflowExecution.Log.VerifyingPrerequisites"));

        boolean prerequisitesSatisfied = true;

        boolean haveCase = false;

        // One-based and also incremented for disabled operations, so the numbers in messages match
        // the operation numbers shown to the user.
        long operationId = 1;
        for (Operation operation : workflow.operations) {
            if (operation.disabled) {
                LOGGER.info("Skipping prerequisites check for disabled operation " + operationId + " " + operation.getName());
                operationId += 1;
                continue;
            }

            if (operation instanceof UseCaseOperation) {
                haveCase = true;
            }

            operation.setExecutionContext(executionContext);

            Operation.PrerequisitesActivity prerequisitesActivity = Operation.PrerequisitesActivity.SUBMIT_UNATTENDED;

            List<String> prerequisites = operation.getPrerequisites(prerequisitesActivity);

            // If there are prerequisites, then operation is not satisfied
            if (prerequisites != null && prerequisites.size() > 0) {
                prerequisitesSatisfied = false;

                for (String prerequisite : prerequisites) {
                    String unsatisfiedPrerequisite = iu.getFormattedString("WorkflowExecution.Log.UnsatisfiedPrerequisite", operationId, operation.getName(), prerequisite);
                    result.add(unsatisfiedPrerequisite);
                    log(unsatisfiedPrerequisite);
                }
            }

            if (operation.getRequiresCase() && !haveCase) {
                String unsatisfiedPrerequisite = iu.getFormattedString("WorkflowExecution.Log.UseCaseMustBePresent", operationId, operation.getName());
                result.add(unsatisfiedPrerequisite);
                log(unsatisfiedPrerequisite);

                // Setting haveCase after the first report means a workflow whose first three
                // operations need a case and have none gets one case message, not three.
                haveCase = true;
            }

            operationId += 1;
        }

        return result;
    }

    public void runWorkflow(boolean unattended) {
        runWorkflow(unattended, false);
    }

    /**
     * Replaces each enabled operation with its "...Implementation" class. The operation is written
     * to XML, its class name is rewritten, and the XML is read back. Only types under com.selmevik
     * are accepted when reading. If the conversion fails, the operation is kept as it was and a
     * warning is logged.
     */
    private void convertOperationsToImplementations() {
        XStream xstream = new XStream(new PureJavaReflectionProvider());
        // Fields in the XML that the implementation class does not declare are skipped rather than
        // failing the whole conversion.
        xstream.ignoreUnknownElements();
        xstream.allowTypesByWildcard(new String[]{"com.selmevik.**"});

        for (int i = 0; i < workflow.operations.size(); i++) {
            Operation operation = workflow.operations.get(i);
            if (!operation.disabled) {
                try {
                    String xmlText = xstream.toXML(operation);

                    if (!operation.getClass().getName().endsWith("Implementation")) {
                        // The class name is replaced wherever it occurs in the XML, so
                        // a.b.FooOperation becomes a.b.FooOperationImplementation; classes already
                        // ending in Implementation are left alone, which makes running this again
                        // harmless.
                        xmlText = xmlText.replace(operation.getClass().getName(), operation.getClass().getName() + "Implementation");
                        Object operationImplementation = xstream.fromXML(xmlText);
                        Operation implementation = (Operation) operationImplementation;
                        workflow.operations.set(i, implementation);
                    }
                } catch (CannotResolveClassException | ConversionException e) {
                    logWarning("Cannot cast operation #" + (i + 1) + " " + operation.getName() + " to implementation, " + e.getClass().getName());
                    LOGGER.error("Cannot cast to implementation", e);
                }
            }
        }
    }

    /**
     * Starts or resumes a run. It swaps operations for their implementation classes, clears the
     * script listener and memory latches, and then acts only if the state is not STOPPED, FINISHED
     * or ERROR. It sets RUNNING, schedules email, works out whether this is a resume, checks
     * prerequisites for each operation that has not yet run, and then writes the run header to the
     * log. When resuming it also reopens and verifies the earlier case. Finally it starts the
     * timer whose ticks drive call(). Any failed check fires a prerequisite error and returns
     * before the timer starts.
     */
    public void runWorkflow(boolean unattended, boolean quickRun) {
        convertOperationsToImplementations();

        encounteredErrors = false;

        // Remove any script callback registered by a previous run
        if (scriptWorkflowExecutionListener != null) {
            removeWorkflowExecutionListener(scriptWorkflowExecutionListener);
            scriptWorkflowExecutionListener = null;
        }

        lowJvmMemory = false;
        lowSystemMemory = false;

        if (executionState != ExecutionState.STOPPED && executionState != ExecutionState.FINISHED && executionState != ExecutionState.ERROR) {
            activeEvents.incrementAndGet();

            try {
                executionState = ExecutionState.RUNNING;
                startEpoch = (DateTime.now(DateTimeZone.UTC)).getMillis();

                Options options = Options.getInstance();
                boolean isEmailEnabled = options.getIsEmailEnabled();
                boolean isEmailOperationLevel = (options.getBoolOption("Email", "NotifyOnOperationComplete", false) || options.getBoolOption("Email", "NotifyOnOperationWarning", false) || options.getBoolOption("Email", "NotifyOnOperationSoftError", false));
                // Email is scheduled for every normal run, and for a quick run only when some
                // operation-level notification (complete, warning or soft error) is switched on.
                if (isEmailEnabled && (!quickRun || isEmailOperationLevel)) {
                    emailNotifications.scheduleNotificationTimer();
                }

                // A position of 0 or -1 counts as a fresh start, and any higher position as a
                // resume from a saved or paused run.
                isResuming = (workflowExecutionPosition > 0);

                // A pause during the first operation is a restart: that operation is reset and the
                // position set back to -1, so it runs again as on a fresh start.
                if (workflowExecutionPosition == 0 && workflow.operations.get(0).executionState == ExecutionState.PAUSED) {
                    workflow.operations.get(0).executionState = ExecutionState.NOT_STARTED;
                    workflowExecutionPosition = -1;
                }

                if (isResuming) {
                    // If the current operation was paused, step back so that it is re-run
                    Operation currentOperation = workflow.operations.get(workflowExecutionPosition);
                    if (currentOperation.executionState == ExecutionState.PAUSED) {
                        currentOperation.executionState = ExecutionState.NOT_STARTED;
                        // Stepping back one lets startNextAction increment onto this same
                        // operation, which then runs again from its original state. For example,
                        // paused at index 3 becomes position 2, and index 3 runs next.
                        workflowExecutionPosition--;
                    }

                    prepareForResume();
                    logNewLine();
                    log(iu.getString("WorkflowExecution.Log.VerifyingResumePrerequisites"));
                } else {
                    log(iu.getString("WorkflowExecution.Log.VerifyingPrerequisites"));
                }

                StringBuilder workflowUnsatisfiedPrerequisiteHtml = new StringBuilder();
                workflowUnsatisfiedPrerequisiteHtml.append("<h2>" + iu.getString("WorkflowExecution.Log.UnsatisfiedPrerequisites") + "</h2><hr/>");

                boolean prerequisitesSatisfied = true;

                long operationId = 1;
                for (Operation operation : workflow.operations) {
                    operation.setExecutionContext(executionContext);

                    if (operation.disabled) {
                        LOGGER.info("Skipping prerequisites check for disabled operation " + operationId + " " + operation.getName());
                        operationId += 1;
                        continue;
                    }

                    // operationId is one-based and the position zero-based, so with position 2 the
                    // operations numbered 1 to 3 are treated as already done and are not checked.
                    if (operationId <= workflowExecutionPosition + 1) {
                        LOGGER.info("Skipping prerequisites check for previously executed operation " + operationId + " " + operation.getName());
                        operationId += 1;
                        continue;
                    }

                    Operation.PrerequisitesActivity prerequisitesActivity;
                    if (unattended) {
                        prerequisitesActivity = Operation.PrerequisitesActivity.RUN_UNATTENDED;
                    } else {
                        prerequisitesActivity = Operation.PrerequisitesActivity.RUN_INTERACTIVE;
                    }
                    List<String> prerequisites = operation.getPrerequisites(prerequisitesActivity);

                    // An operation left without its Implementation class would start and never
                    // finish, so it stops the run here instead.
                    if (!operation.getClass().getName().endsWith("Implementation")) {
                        prerequisites = prerequisites == null ? new ArrayList<>() : new ArrayList<>(prerequisites);
                        prerequisites.add(iu.getString("WorkflowExecution.Error.OperationNotImplemented"));
                    }

                    // If there are prerequisites, then operation is not satisfied
                    if (prerequisites != null && prerequisites.size() > 0) {
                        if (prerequisitesSatisfied) {
                            // logError routes through log() at ERROR, which calls
                            // handleWorkflowExecutionException with no current operation; that
                            // sets ERROR, cancels any timer, closes a case the workflow opened and
                            // fires the state change before the error dialog event below.
                            logError(iu.getString("WorkflowExecution.Error.PrerequisitesNotSatisfied"));
                            prerequisitesSatisfied = false;
                        }

                        for (String prerequisite : prerequisites) {
                            workflowUnsatisfiedPrerequisiteHtml.append("<div><b>#" + operationId + " " + operation.getName() + "</b>: " + prerequisite + "</div></br></br>");
                        }

                        // Each failing operation keeps its reasons as its error message (joined
                        // with commas), so the status table shows why it could not run.
                        operation.setErrorMessage(String.join(", ", prerequisites));
                        logError(operation.getName() + ": " + String.join(" ", prerequisites));
                    }

                    operationId += 1;
                }

                if (!prerequisitesSatisfied) {
                    logNewLine();

                    fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotRunWorkflow"), iu.getString("WorkflowExecution.Error.PrerequisitesNotSatisfied"), workflowUnsatisfiedPrerequisiteHtml.toString(), null);
                    return;
                }

                log(iu.getString("WorkflowExecution.Log.PrerequisitesSatisfied"));

                executionTime = FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
                // From here on, each case folder tracked gets a log file with this name.
                logFileNameTemplate = executionTime + "-" + workflow.name + ".log";

                // The semaphore is created again each run; commands that take it would fail before
                // this point.
                operationStatusRefreshLock = new Semaphore(1);

                logNewLine();
                if (isResuming) {
                    log(iu.getFormattedString("WorkflowExecution.Log.ResumingWorkflowExecution", workflow.name, FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
                } else {
                    log(iu.getFormattedString("WorkflowExecution.Log.StartingWorkflowExecution", workflow.name, FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
                }

                if (isResuming) {
                    // Reopen the case if one was open when the workflow was paused
                    if (caseOpenedBeforePausing) {
                        try {
                            String lastCaseFolder = executionContext.getExecutionBuiltInParameters().get("{last_case_folder}").getProtectedValue();
                            LOGGER.info("Opening previous case from folder: " + lastCaseFolder);
                            String lastCaseGuid = executionContext.getExecutionBuiltInParameters().get("{last_case_guid}").getProtectedValue();
                            LOGGER.info("Expected GUID: " + lastCaseGuid);

                            CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();

                            File directory = new File(lastCaseFolder);
                            executionContext.nuixCase = caseFactory.open(directory);

                            String timeZoneId = null;

                            String timezoneIdParameter = "{case_timezone_id}";
                            // If evaluation leaves the text as the literal placeholder, the
                            // parameter is treated as unset and timeZoneId stays null. A valid ID
                            // is normalised through Joda-Time; an invalid one is logged and also
                            // leaves it null.
                            String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, null);
                            if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
                                if (evaluatedTimezoneIdParameter.length() > 0) {
                                    try {
                                        DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                                        timeZoneId = dateTimeZone.getID();
                                        LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
                                    } catch (Exception e) {
                                        LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                                    }
                                } else {
                                    // An empty timezone ID leaves the case timezone unchanged
                                    timeZoneId = "";
                                }
                            }

                            String caseGuid = executionContext.nuixCase.getGuid();
                            LOGGER.info("Opened GUID: " + caseGuid);

                            // If we open a different case than we used in workflow, bail out
                            if (!caseGuid.equals(lastCaseGuid)) {
                                executionContext.closeNuixCase();
                                executionContext.nuixCase = null;

                                logNewLine();
                                logError(iu.getFormattedString("WorkflowExecution.Error.CannotOpenPreviousNuixCase", lastCaseFolder, lastCaseGuid, caseGuid));
                                fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotResumeWorkflow"), iu.getString("WorkflowExecution.Error.CannotOpenPreviousNuixCaseMessage"), iu.getFormattedString("WorkflowExecution.Error.DifferentCaseDetected", lastCaseFolder, lastCaseGuid, caseGuid), null);

                                return;
                            }

                            // Tracking the case starts a log file inside it. Because
                            // logFileNameTemplate is already set, that file receives the whole log
                            // cached so far.
                            trackWorkBeingPerformedInCase(executionContext.nuixCase.getLocation().getAbsolutePath());

                            log(iu.getFormattedString("WorkflowExecution.Log.CaseWasOpened", executionContext.nuixCase.getName()));

                            // An empty ID (set when the parameter resolved to "") or a null one
                            // leaves the case timezone unchanged.
                            if (timeZoneId != null && timeZoneId.length() > 0) {
                                executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                                log(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                            }
                        } catch (ParameterException | IOException e) {
                            LOGGER.info("Cannot open case", e);

                            logNewLine();
                            logError(iu.getFormattedString("WorkflowExecution.Error.CannotOpenNuixCasePreviouslyUsed", e.getLocalizedMessage()));
                            fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotResumeWorkflow"), iu.getString("WorkflowExecution.Error.CannotOpenPreviousNuixCaseMessage"), e.getLocalizedMessage(), e);

                            return;
                        }
                    }

                    // The folders are tracked again so that log files are reopened in every case
                    // that had one before the pause.
                    if (caseFoldersBeforePausing != null) {
                        for (String caseFolder : caseFoldersBeforePausing) {
                            trackWorkBeingPerformedInCase(caseFolder);
                        }
                    }
                }

                try {
                    log(iu.getFormattedString("WorkflowExecution.Log.ServerAddress", InetAddress.getLocalHost().getHostName()));
                } catch (UnknownHostException e) {
                    LOGGER.warn("Cannot get server name.", e);
                }

                if (!executionContext.nuixVersion.isNull()) {
                    log(iu.getFormattedString("WorkflowExecution.Log.NuixVersion", executionContext.nuixVersion));
                }
                log(iu.getFormattedString("WorkflowExecution.Log.SelmevikVersion", executionContext.getVersion()));
                if (workflowFilename != null) {
                    log(iu.getFormattedString("WorkflowExecution.Log.WorkflowLocation", workflowFilename));
                }

                // Values are logged through getMaskedValue; a parameter that cannot be evaluated
                // is logged with the exception text instead of a value.
                for (Parameter parameter : executionContext.getUserConfigParameters().getParameters()) {
                    try {
                        log(iu.getFormattedString("WorkflowExecution.Log.ProfileParameter", parameter.getFriendlyNameAndName(), parameter.getMaskedValue()));
                    } catch (ParameterException e) {
                        log(iu.getFormattedString("WorkflowExecution.Log.ProfileParameterException", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
                    }
                }

                for (Parameter parameter : executionContext.getSessionConfigParameters().getParameters()) {
                    try {
                        log(iu.getFormattedString("WorkflowExecution.Log.JobParameter", parameter.getFriendlyNameAndName(), parameter.getMaskedValue()));
                    } catch (ParameterException e) {
                        log(iu.getFormattedString("WorkflowExecution.Log.JobParameterException", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
                    }
                }

                timerTask = new TimerTask(this);
                workflowExecutionTimer = new Timer();

                // The state change goes out before the first progress event, so listeners see
                // RUNNING before any position.
                fireWorkflowStatusChangedEvent(executionState);
                fireWorkflowExecutionProgressEvent(0);
            } finally {
                activeEvents.decrementAndGet();
            }

            // Scheduled outside the try/finally with delay 0, so the first call() runs at once on
            // the timer thread and then every refreshMs; the timer's first tick moves the run from
            // position -1 to the first operation.
            workflowExecutionTimer.scheduleAtFixedRate(timerTask, 0, refreshMs);
        } else {
            LOGGER.error("Asked to run workflow when workflow is in state " + executionState);
        }
    }

    private void setWorkflowExecutionPosition(int workflowExecutionPosition) {
        this.workflowExecutionPosition = workflowExecutionPosition;
    }

    /**
     * Records a failure and, unless the operation is marked softFail, ends the run. A soft-fail
     * operation keeps the run state, logs the message as SOFT_ERROR and stores it as a soft error.
     * Any other failure sets ERROR, logs the message as NON_CRITICAL_ERROR plus a halted line at
     * ERROR, cancels the timer and closes a case the workflow opened. All inner log calls pass
     * false for the trigger so that they do not call this method again.
     */
    private void handleWorkflowExecutionException(Throwable e, Operation currentOperation) {
        activeEvents.incrementAndGet();

        // softFail is a Boolean, and only an explicit TRUE counts, so null means a hard failure.
        boolean currentOperationSoftFail = currentOperation != null && Boolean.TRUE.equals(currentOperation.softFail);

        try {
            if (!currentOperationSoftFail)
                executionState = ExecutionState.ERROR;

            if (currentOperation != null) {
                LOGGER.info("Handling workflow exception for operation " + currentOperation.getName() + ".", e);
            } else {
                LOGGER.info("Handling workflow exception", e);
            }

            String operationErrorMessage = ExceptionUtils.getExceptionPrintableMessage(e);

            if (currentOperationSoftFail) {
                log(operationErrorMessage, LogLevel.SOFT_ERROR, false);
            } else {
                log(operationErrorMessage, LogLevel.NON_CRITICAL_ERROR, false);
            }

            if (currentOperation != null) {
                // The halted message names the operation at the current position, which is the
                // same operation except when the handler is called for another index.
                String workflowErrorMessage = iu.getFormattedString("WorkflowExecution.Error.ExecutionHalted", workflow.operations.get(workflowExecutionPosition).toString());

                currentOperation.setErrorMessage(operationErrorMessage, currentOperationSoftFail);

                if (!currentOperationSoftFail) {
                    log(workflowErrorMessage, LogLevel.ERROR, false);
                }

                // Stamping the finish time here lets the status table and summaries show when the
                // failure happened.
                currentOperation.setFinishedDateTime();
            }

            LOGGER.error("Execution error", e);

            if (!currentOperationSoftFail) {
                if (workflowExecutionTimer != null) {
                    workflowExecutionTimer.cancel();
                }
                closeCaseOpenedByWorkflow();
            }

            fireWorkflowStatusChangedEvent(executionState);
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Serialises a WorkflowExecutionState built from this run, asking it to encrypt parameters
     * when the flag is set. The text is taken before decryptSavedStateParameters runs; that later
     * call writes the decrypted values into the state's parameters and back into the execution
     * context and operations. It returns null if serialisation fails.
     */
    public String saveState(boolean encryptParameters) {
        try {
            WorkflowExecutionState workflowExecutionState = new WorkflowExecutionState(this, encryptParameters);
            String serialization = SerializerFactory.getSerializer().serialize(workflowExecutionState);

            if (encryptParameters) {
                decryptSavedStateParameters(workflowExecutionState);
            }

            return serialization;
        } catch (IOException e) {
            LOGGER.error("Cannot save state", e);
            return null;
        }
    }

    /**
     * Same as saveState(boolean), but uses the state's own constructor defaults and always runs
     * the decryption step afterwards.
     */
    public String saveState() {
        try {
            WorkflowExecutionState workflowExecutionState = new WorkflowExecutionState(this);
            String serialization = SerializerFactory.getSerializer().serialize(workflowExecutionState);

            decryptSavedStateParameters(workflowExecutionState);

            return serialization;
        } catch (IOException e) {
            LOGGER.error("Cannot save state", e);
            return null;
        }
    }

    /**
     * Requests a pause while holding the semaphore. A run that has not started, or is PENDING, is
     * paused at once. A running one becomes PAUSING and the current operation is asked to pause;
     * PAUSED comes later, when startNextAction sees PAUSING before the next operation. In any
     * other state the request is only logged. The semaphore is released on every path except
     * interruption, where it was never acquired.
     */
    public void pauseWorkflow() {
        try {
            LOGGER.info("Pausing workflow, waiting for lock");
            operationStatusRefreshLock.acquire();
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }

        try {
            if (executionState == ExecutionState.NOT_STARTED || executionState == ExecutionState.PENDING) {
                triggerExecutionPaused();
            } else if (executionState == ExecutionState.RUNNING) {
                LOGGER.info("Setting Paused state");

                activeEvents.incrementAndGet();

                try {
                    executionState = ExecutionState.PAUSING;

                    // Pause the current operation, or the first one if none has started
                    int pauseOperation = workflowExecutionPosition;
                    if (pauseOperation < 0) {
                        pauseOperation = 0;
                    }
                    // If the pause arrives during the last operation, startNextAction does not
                    // turn PAUSING into PAUSED, so the run goes on to finish.
                    workflow.operations.get(pauseOperation).pause();
                    fireWorkflowStatusChangedEvent(executionState);
                } finally {
                    activeEvents.decrementAndGet();
                }
            } else {
                LOGGER.error("Cannot pause workflow because it is not running");
            }
        } catch (Exception e) {
            LOGGER.error("Error while pausing workflow", e);
        }

        operationStatusRefreshLock.release();
    }

    /**
     * Resumes a run that is PAUSED or PAUSING by telling the operation at the current position to
     * resume. A cancel from the user during resume stops the whole run and closes the case. Any
     * other failure goes to handleWorkflowExecutionException, after which the resumed-on line is
     * still logged. It does not take the semaphore.
     */
    public void resumeWorkflow() {
        // The operation is read before the state check, so the position must be a valid index even
        // when the call is then rejected.
        Operation currentOperation = workflow.operations.get(workflowExecutionPosition);

        if (executionState == ExecutionState.PAUSED || executionState == ExecutionState.PAUSING) {
            activeEvents.incrementAndGet();

            try {
                LOGGER.info("Workflow resume requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));
                executionState = ExecutionState.RUNNING;

                try {
                    currentOperation.resume();
                } catch (UserCancelledException e) {
                    logNewLine();
                    logWarning(iu.getFormattedString("WorkflowExecution.Warning.ExecutionCancelled", workflowExecutionPosition + 1, workflow.operations.size(), workflow.operations.get(workflowExecutionPosition).toString()));

                    LOGGER.error("Execution error", e);

                    currentOperation.trackStopped();

                    executionState = ExecutionState.STOPPED;
                    workflowExecutionTimer.cancel();
                    closeCaseOpenedByWorkflow();

                    fireWorkflowStatusChangedEvent(executionState);
                    return;
                } catch (Throwable e) {
                    handleWorkflowExecutionException(e, currentOperation);
                }

                log(iu.getFormattedString("WorkflowExecution.Log.OperationResumedOn", workflowExecutionPosition + 1, workflow.operations.size(), currentOperation.toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));

                fireWorkflowStatusChangedEvent(executionState);
            } finally {
                activeEvents.decrementAndGet();
            }
        } else {
            LOGGER.error("Cannot pause workflow because it is not paused");
        }
    }

    /**
     * Stops the run while holding the semaphore: STOPPING is set and the current operation is told
     * to stop; call() later turns STOPPED on that operation into a stopped run. Before the first
     * operation has started, the run is marked STOPPED right away and the stop goes to the first
     * operation.
     */
    public void stopWorkflow() {
        try {
            LOGGER.info("Stopping workflow, waiting for lock");
            operationStatusRefreshLock.acquire();
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }

        try {
            activeEvents.incrementAndGet();

            try {
                LOGGER.info("Stopping");
                executionState = ExecutionState.STOPPING;
                // Stop the current operation, or the first one if none has started
                int stopOperation = workflowExecutionPosition;
                if (stopOperation < 0) {
                    LOGGER.warn("Cannot stop workflow because it had not yet started, sending stop command to first operation");
                    stopOperation = 0;
                    executionState = ExecutionState.STOPPED;
                }
                workflow.operations.get(stopOperation).stop();
                fireWorkflowStatusChangedEvent(executionState);
            } finally {
                activeEvents.decrementAndGet();
            }
        } catch (Exception e) {
            LOGGER.error("Error while stopping workflow", e);
        }

        operationStatusRefreshLock.release();
    }

    /**
     * Asks an operation to skip itself. If it is not skippable, only a warning is logged. For the
     * current operation the run goes to STOPPING, and call() restores RUNNING once the skip is
     * seen. An operation further ahead is told to skip without changing the run state, and the
     * mismatch is only logged.
     */
    public void skipOperation(int operationPosition) {
        try {
            LOGGER.info("Skipping operation #" + (operationPosition + 1) + ", waiting for lock");
            operationStatusRefreshLock.acquire();
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted", e);
            Thread.currentThread().interrupt();
            return;
        }

        try {
            activeEvents.incrementAndGet();

            try {
                LOGGER.info("Skipping operation");
                if (workflowExecutionPosition != operationPosition) {
                    LOGGER.warn("Cannot skip operation because it is not currently running");
                }
                Operation operation = workflow.operations.get(operationPosition);
                if (!operation.skippable) {
                    LOGGER.warn("Cannot skip operation because it is not skippable");
                } else {
                    if (workflowExecutionPosition == operationPosition) {
                        executionState = ExecutionState.STOPPING;
                    }
                    workflow.operations.get(operationPosition).skip();
                    fireWorkflowStatusChangedEvent(executionState);
                }
            } finally {
                activeEvents.decrementAndGet();
            }
        } catch (Exception e) {
            LOGGER.error("Error while skipping operation", e);
        }

        operationStatusRefreshLock.release();
    }

    /**
     * Same flow as stopWorkflow, but sends abort() to the operation. The outer activeEvents
     * increment covers the wait for the semaphore as well, so the counter shows the abort as in
     * progress while it waits; the inner one covers the state change.
     */
    public void abortWorkflow() {
        activeEvents.incrementAndGet();

        try {
            try {
                LOGGER.info("Aborting workflow, waiting for lock");
                operationStatusRefreshLock.acquire();
            } catch (InterruptedException e) {
                LOGGER.warn("Thread interrupted", e);
                Thread.currentThread().interrupt();
                return;
            }

            try {
                activeEvents.incrementAndGet();

                try {
                    LOGGER.info("Aborting");
                    executionState = ExecutionState.STOPPING;
                    // Abort the current operation, or the first one if none has started
                    int stopOperation = workflowExecutionPosition;
                    if (stopOperation < 0) {
                        LOGGER.warn("Cannot abort workflow because it had not yet started, sending abort command to first operation");
                        stopOperation = 0;
                        executionState = ExecutionState.STOPPED;
                    }
                    workflow.operations.get(stopOperation).abort();
                    fireWorkflowStatusChangedEvent(executionState);
                } finally {
                    activeEvents.decrementAndGet();
                }
            } catch (Exception e) {
                LOGGER.error("Error while aborting workflow", e);
            }

            operationStatusRefreshLock.release();
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    public boolean getCaseOpenedBeforePausing() {
        return caseOpenedBeforePausing;
    }

    /**
     * Check if job contains a reference to a startup script
     */
    private void checkAndRegisterExecutionScript() {
        if (scriptWorkflowExecutionListener == null) {
            // Try first {job_side_script_file} then {wfn_execution_script_file}
            String workflowExecutionParameterName = "{job_side_script_file}";
            String executionScriptFileName = workflowExecutionParameterName;
            try {
                executionScriptFileName = executionContext.evalParameters(workflowExecutionParameterName, null);
            } catch (ParameterException e) {
                LOGGER.error("Unexpected error", e);
            }

            if (executionScriptFileName.equals(workflowExecutionParameterName)) {
                // Fall back to {wfn_execution_script_file}
                workflowExecutionParameterName = "{wfn_execution_script_file}";
                executionScriptFileName = workflowExecutionParameterName;
                try {
                    executionScriptFileName = executionContext.evalParameters(workflowExecutionParameterName, null);
                } catch (ParameterException e) {
                    LOGGER.error("Unexpected error", e);
                }
            }

            if (!executionScriptFileName.equals(workflowExecutionParameterName)) {
                boolean featureLicensed = false;

                LicenceInfo licenseInfo = executionContext.licenceSession.getLicenceInfo();

                try {
                    licenseInfo.assertEditionOrHigher(Edition.PREMIUM);
                    featureLicensed = true;
                } catch (FeatureRequiredEditionException e) {
                    if (licenseInfo.getModules().contains(ModuleType.JSS)) {
                        featureLicensed = true;
                    }
                }

                if (featureLicensed) {
                    executionContext.workflowExecution.log(iu.getFormattedString("WorkflowExecution.Log.SettingWorkflowExecutionCallback", executionScriptFileName), LogLevel.EXECUTION);

                    scriptWorkflowExecutionListener = new ScriptWorkflowExecutionListener(executionScriptFileName, executionContext);
                    addWorkflowExecutionListener(scriptWorkflowExecutionListener);
                } else {
                    logError(iu.getString("SelmevikLicenseResource.restrictedFeatureJSS"));
                }
            }
        }
    }

    /**
     * Completes a pause: it sets PAUSED, cancels the timer, logs the time, records whether a case
     * was open (saved state uses this to reopen it on resume), closes any case the workflow opened
     * and fires the state change. The order matters: caseOpenedBeforePausing is read before the
     * close clears nuixCase.
     */
    private void triggerExecutionPaused() {
        activeEvents.incrementAndGet();

        try {
            executionState = ExecutionState.PAUSED;
            if (workflowExecutionTimer != null) {
                workflowExecutionTimer.cancel();
            }
            log(iu.getFormattedString("WorkflowExecution.Log.WorkflowExecutionPausedOn", FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));

            caseOpenedBeforePausing = executionContext.nuixCase != null;

            closeCaseOpenedByWorkflow();

            fireWorkflowStatusChangedEvent(executionState);
        } finally {
            activeEvents.decrementAndGet();
        }
    }

    /**
     * Moves to the next operation and starts it. A pending pause takes effect here, between
     * operations. Past the last operation, the run finishes with a message that depends on soft
     * errors or warnings. Disabled operations are logged and skipped by calling this method again.
     * An enabled operation is restored from, or snapshotted into, its original state, given its
     * earlier warnings, told about any pending pause or stop, linked back to this run, and then
     * started.
     */
    private void startNextAction() {
        if (isWorkflowRunning()) {
            if (executionState == ExecutionState.PAUSING && workflowExecutionPosition != workflow.operations.size() - 1) {
                triggerExecutionPaused();
                return;
            }

            lowJvmMemory = false;
            // For example, after operation index 2 finishes, the position becomes 3; with 3
            // operations that equals size, so the run finishes.
            workflowExecutionPosition++;

            if (workflowExecutionPosition >= workflow.operations.size()) {
                logNewLine();

                boolean warningsEncountered = workflow.hasWarnings();
                boolean softErrorsEncountered = workflow.hasSoftErrors();
                String dateString = FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC));

                if (softErrorsEncountered)
                    log(iu.getFormattedString("WorkflowExecution.Log.ExecutionFinishedWithSoftErrors", dateString));
                else if (warningsEncountered)
                    log(iu.getFormattedString("WorkflowExecution.Log.ExecutionFinishedWithWarnings", dateString));
                else
                    log(iu.getFormattedString("WorkflowExecution.Log.ExecutionFinishedOn", dateString));

                activeEvents.incrementAndGet();

                try {
                    executionState = ExecutionState.FINISHED;
                    workflowExecutionTimer.cancel();

                    closeCaseOpenedByWorkflow();

                    fireWorkflowStatusChangedEvent(executionState);
                } finally {
                    activeEvents.getAndDecrement();
                }
            } else {
                Operation currentOperation = workflow.operations.get(workflowExecutionPosition);

                fireWorkflowExecutionProgressEvent(workflowExecutionPosition);

                // The operation's state is reset before it starts so that call() does not mistake
                // an earlier result (for example a FINISHED from before a pause) for the outcome
                // of this run.
                workflow.operations.get(workflowExecutionPosition).executionState = ExecutionState.NOT_STARTED;

                if (currentOperation.disabled) {
                    logNewLine();
                    log(iu.getFormattedString("WorkflowExecution.Log.SkippingDisabledOperation", workflowExecutionPosition + 1, workflow.operations.size(), workflow.operations.get(workflowExecutionPosition).toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));

                    // The recursion runs once for each disabled operation in a row; a long run of
                    // them deepens the stack by that many calls.
                    startNextAction();
                } else {
                    try {
                        logNewLine();

                        // Keep the warnings recorded so far, the operation may be replaced by its original state below
                        Set<String> previousWarningMessages = currentOperation.getWarningMessages();

                        // An operation that runs a second time, after a resume or a jump back, is
                        // replaced by a fresh copy made from its first snapshot, so partial
                        // changes from the earlier try are discarded. The first run stores the
                        // snapshot.
                        String originalState = currentOperation.getOriginalState();
                        if (originalState != null) {
                            // Restore operation original state
                            Operation operation = (Operation) SerializerFactory.getSerializer().deserialize(originalState);
                            workflow.operations.set(workflowExecutionPosition, operation);
                            currentOperation = operation;
                            currentOperation.setOriginalState(originalState);
                        } else {
                            // Serialize starting operation state
                            originalState = SerializerFactory.getSerializer().serialize(currentOperation);
                            currentOperation.setOriginalState(originalState);
                        }

                        // Set recovered warning messages on operation
                        if (previousWarningMessages != null) {
                            currentOperation.setInitialWarnings(previousWarningMessages);
                        }

                        log(iu.getFormattedString("WorkflowExecution.Log.StartingOperation", workflowExecutionPosition + 1, workflow.operations.size(), workflow.operations.get(workflowExecutionPosition).toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
                        if (currentOperation.notes != null && currentOperation.notes.trim().length() > 0) {
                            log(iu.getFormattedString("WorkflowExecution.Log.CurrentOperationNotes", currentOperation.notes.trim()));
                        }

                        // A pause or stop requested between operations is passed on to the new
                        // operation, so it stops or pauses early instead of running to the end.
                        if (executionState == ExecutionState.PAUSING) {
                            workflow.operations.get(workflowExecutionPosition).pause();
                        } else if (executionState == ExecutionState.STOPPING) {
                            workflow.operations.get(workflowExecutionPosition).stop();
                        }

                        updateOperationProgressStatus(currentOperation);

                        // The listener routes the operation's log lines through this run's log and
                        // calls call() as soon as the operation reports it has finished, so the
                        // run moves on without waiting for the next timer tick.
                        currentOperation.addOperationListener(new OperationListener() {
                            @Override
                            public void operationExecutionLogging(OperationEvent operationEvent, String warningMessage, LogLevel logLevel) {
                                WorkflowExecution.this.log(warningMessage, logLevel);
                            }

                            @Override
                            public void executionFinished() {
                                WorkflowExecution.this.call();
                            }
                        });

                        operationsExecutionCount++;

                        // Both calls get the one-based position, so the first operation is
                        // numbered 1.
                        currentOperation.beforeStart(executionContext, workflowExecutionPosition + 1, operationsExecutionCount);

                        fireBeforeOperationStart(currentOperation);

                        currentOperation.start(executionContext, workflowExecutionPosition + 1, operationsExecutionCount);
                    } catch (UserCancelledException e) {
                        logNewLine();
                        logWarning(iu.getFormattedString("WorkflowExecution.Warning.ExecutionCancelled", workflowExecutionPosition + 1, workflow.operations.size(), workflow.operations.get(workflowExecutionPosition).toString()));

                        LOGGER.error("Execution error", e);

                        currentOperation.executionState = ExecutionState.STOPPED;

                        activeEvents.incrementAndGet();
                        try {
                            executionState = ExecutionState.STOPPED;
                            workflowExecutionTimer.cancel();
                            closeCaseOpenedByWorkflow();
                            fireWorkflowStatusChangedEvent(executionState);
                        } finally {
                            activeEvents.decrementAndGet();
                        }
                    } catch (Throwable e) {
                        // Any other start failure is logged at ERROR, which through log() halts
                        // the run with this operation as the current one.
                        logError(iu.getFormattedString("WorkflowExecution.Error.CannotStartOperation", e.getLocalizedMessage()));
                        LOGGER.error("Cannot start operation.", e);
                    }
                }
            }
        } else {
            LOGGER.warn("startNextAction() called when workflow was not running");
        }
    }

    /**
     * Reports progress for the current position; the operation argument is not used.
     */
    private void updateOperationProgressStatus(Operation operation) {
        fireWorkflowExecutionProgressEvent(workflowExecutionPosition);
    }

    private void checkMemoryUsage() {
        checkMemoryUsage(null);
    }

    /**
     * Logs resource statistics and raises low-memory warnings. Timer calls (no message) take a
     * sample only once every 120 calls, which is about a minute at the 500 ms timer rate; a
     * message forces a sample at once. GC time across all collectors is compared with JVM uptime
     * since the previous sample. OS figures are read by reflection from the platform MXBean,
     * because the extended getters are not on the standard OperatingSystemMXBean interface.
     */
    public void checkMemoryUsage(String message) {
        if (message != null) {
            uiGcSkip = 0; // Force trigger
        } else {
            uiGcSkip++;
            if (uiGcSkip < 60 * 2) {
                return;
            }
        }

        try {
            Operation currentOperation = workflow.operations.get(workflowExecutionPosition);
            LOGGER.info("Stats trigger: " + (message == null ? "Timer" : message) + "\t" + currentOperation.getName() + ": " + currentOperation.getPrintableStatus());
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get operation printable percentage complete", e);
            }
        }

        uiGcSkip = 0;

        // Compare the GC time with the JVM uptime elapsed since the previous check
        long currentUpTime = runtimeMXBean.getUptime();
        long currentGcTime = 0;
        for (GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            currentGcTime += garbageCollectorMXBean.getCollectionTime();
        }

        long deltaUpTime = currentUpTime - upTime;
        long deltaGcTime = currentGcTime - gcTime;

        // Share of elapsed time spent in GC; for example 110,000 ms of GC over 120,000 ms of
        // uptime gives about 0.92.
        double percentageGc = (double) deltaGcTime / deltaUpTime;

        PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
                .printZeroNever()
                .appendHours().appendSuffix("h").appendSeparator(" ")
                .printZeroNever()
                .appendMinutes().appendSuffix("m").appendSeparator(" ")
                .printZeroAlways()
                .appendSeconds().appendSuffix("s")
                .toFormatter();

        double systemLoad = 0;

        LOGGER.info(String.format(Locale.ROOT, "JVM GC time: %s, Total GC time: %s, GC percentage: %.2f%%, Max memory: %s, Total memory: %s, Free memory %s", periodFormatter.print(new Period(deltaGcTime)), periodFormatter.print(new Period(currentGcTime)), 100 * percentageGc, FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().maxMemory()), FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().totalMemory()), FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().freeMemory())));

        try {
            long physicalMemorySize = -1;
            long freePhysicalMemory = -1;
            long freeSwapSize = -1;
            long commitedVirtualMemorySize = -1;
            double processCpuLoad = -1;
            double systemCpuLoad = -1;
            long processCpuTime = -1;

            OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
            int processorsCount = operatingSystemMXBean.getAvailableProcessors();

            // Looks at every public get method the bean's implementation class declares and keeps
            // only those named below. A getter that is missing or of a different type is logged or
            // skipped, and the matching value stays -1.
            for (Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) {
                try {
                    method.setAccessible(true);

                    if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
                        Object value = 0;
                        try {
                            value = method.invoke(operatingSystemMXBean);
                        } catch (Exception e) {
                            LOGGER.error("Unexpected error", e);
                        }

                        if (method.getName().equals("getTotalPhysicalMemorySize")) {
                            physicalMemorySize = (Long) value;
                        }
                        if (method.getName().equals("getFreePhysicalMemorySize")) {
                            freePhysicalMemory = (Long) value;
                        }
                        if (method.getName().equals("getFreeSwapSpaceSize")) {
                            freeSwapSize = (Long) value;
                        }
                        if (method.getName().equals("getCommittedVirtualMemorySize")) {
                            commitedVirtualMemorySize = (Long) value;
                        }
                        if (method.getName().equals("getProcessCpuLoad")) {
                            processCpuLoad = (Double) value;
                        }
                        if (method.getName().equals("getProcessCpuTime")) {
                            // CPU time comes in nanoseconds and is cut to whole seconds by three
                            // divisions by 1000.
                            processCpuTime = (Long) value / 1000 / 1000 / 1000;
                        }
                        if (method.getName().equals("getSystemCpuLoad")) {
                            systemCpuLoad = (Double) value;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Cannot get operatingSystemMXBean value");
                }
            }
            // OS memory lines are logged only when the physical memory size could be read. The
            // low-memory warning fires once per run, when getFreePhysicalMemorySize, which reports
            // bytes, is below 100,000.
            if (physicalMemorySize > 0) {
                LOGGER.info(String.format(Locale.ROOT, "OS Physical memory: %s, Free Physical Memory: %s, Free Swap Size: %s, Committed Virtual Memory: %s", FormattingUtils.sizeToDisplaySize(physicalMemorySize), FormattingUtils.sizeToDisplaySize(freePhysicalMemory), FormattingUtils.sizeToDisplaySize(freeSwapSize), FormattingUtils.sizeToDisplaySize(commitedVirtualMemorySize)));

                if (freePhysicalMemory < 100_000 && !lowSystemMemory) {
                    logWarning(iu.getString("WorkflowExecution.Warning.LowSystemMemory"));
                    lowSystemMemory = true;
                }
            }

            if (processCpuLoad > 0) {
                LOGGER.info(String.format(Locale.ROOT, "OS System CPU Load: %s, Processors: %d, Process CPU Load: %s, Process CPU Time: %d", FormattingUtils.getLocalizedPercentage(systemCpuLoad), processorsCount, FormattingUtils.getLocalizedPercentage(processCpuLoad), processCpuTime));
            }
        } catch (Throwable e) {
            // ignore
        }

        // Warns only from the second sample on, over a window longer than 60 seconds, when more
        // than 90% of it was spent in GC. With the earlier example (0.92 over 120 s) the warning
        // is logged once until lowJvmMemory is cleared.
        if (upTime != 0 && deltaUpTime > 60_000 && percentageGc > 0.9) {
            if (!lowJvmMemory) {
                logWarning(iu.getString("WorkflowExecution.Warning.LowJVMMemory"));

                lowJvmMemory = true;
            }
        }

        // Storing the current values makes the next sample measure only the time since this one.
        upTime = currentUpTime;
        gcTime = currentGcTime;
    }

    /**
     * Handles one timer tick or operation-finished callback. It waits up to refreshMs for the
     * semaphore and skips the tick if it cannot get it. Then it samples memory and acts on the
     * current operation's state: it starts the first operation, reports or skips an error, moves
     * past a finished, skipped or soft-failed operation, or ends a stop once the operation has
     * stopped. Any other state only refreshes progress. The semaphore is released at the end of
     * every path that acquired it.
     */
    @Override
    public void call() {
        Thread.currentThread().setName("Selmevik - WorkflowExecution");

        try {
            boolean lockAcquired = operationStatusRefreshLock.tryAcquire(refreshMs, TimeUnit.MILLISECONDS);

            if (!lockAcquired) {
                return;
            }
        } catch (InterruptedException e) {
            return;
        }

        checkMemoryUsage();

        try {
            // At -1 no operation has started yet, so the first tick only starts the first
            // operation.
            if (workflowExecutionPosition < 0) {
                startNextAction();
            } else if (workflowExecutionPosition < workflow.operations.size()) {
                Operation currentOperation = workflow.operations.get(workflowExecutionPosition);

                fireWorkflowExecutionProgressEvent(workflowExecutionPosition);

                if (currentOperation.executionState == ExecutionState.ERROR) {
                    updateOperationProgressStatus(currentOperation);
                    // Skipping an operation that ended in ERROR marks it STOPPED and keeps the run
                    // going. On the next tick the STOPPED-with-skip case below then moves on to
                    // the next operation.
                    if (currentOperation.getSkipRequested()) {
                        currentOperation.executionState = ExecutionState.STOPPED;
                        executionState = ExecutionState.RUNNING;
                        fireAfterOperationSkipped(currentOperation);
                    } else {
                        handleWorkflowExecutionException(currentOperation.getException(), currentOperation);
                        fireAfterOperationError(currentOperation);
                    }
                } else if (currentOperation.executionState == ExecutionState.FINISHED || (currentOperation.executionState == ExecutionState.STOPPED && currentOperation.getSkipRequested()) || currentOperation.executionState == ExecutionState.SOFT_ERROR) {
                    // STOPPING from skipOperation, or a state left by a soft error, is set back to
                    // RUNNING so startNextAction accepts the run.
                    if (currentOperation.getSkipRequested() || currentOperation.executionState == ExecutionState.SOFT_ERROR) {
                        executionState = ExecutionState.RUNNING;
                    }

                    checkAndRegisterExecutionScript();

                    // On the first completion after a resume, the operation that had already
                    // finished before the pause is passed over without firing finish events or
                    // logging it again. isResuming is then cleared, so later operations are
                    // reported normally.
                    if (!isResuming && executionState != ExecutionState.PAUSED) {
                        currentOperation.setFinishedDateTime();

                        fireAfterOperationFinish(currentOperation, workflowExecutionPosition == workflow.operations.size() - 1);

                        log(iu.getFormattedString("WorkflowExecution.Log.OperationCompletedOn", workflowExecutionPosition + 1, workflow.operations.size(), currentOperation.toString(), FormattingUtils.dateTimeToLocalString(currentOperation.finishedDateTime)));

                        updateOperationProgressStatus(currentOperation);

                        // Apply a requested jump only after fireAfterOperationFinish(), so listeners still see the current operation
                        if (nextWorkflowExecutionPosition > 0) {
                            log(iu.getFormattedString("WorkflowExecution.Log.JumpingToOperation", nextWorkflowExecutionPosition));
                            // Example: a jump to operation 5 sets the position to 3, and
                            // startNextAction raises it to index 4, which is operation 5.
                            workflowExecutionPosition = nextWorkflowExecutionPosition - 2; // Target is 1-based and startNextAction() increments the position
                            nextWorkflowExecutionPosition = 0;
                        }
                    }

                    isResuming = false;
                    startNextAction();
                } else {
                    updateOperationProgressStatus(currentOperation);

                    // A STOPPED operation finishes the run only while the run is STOPPING, and it
                    // always gets a finish time and an error event. STOPPED from a skip was
                    // handled above.
                    if (currentOperation.executionState == ExecutionState.STOPPED) {
                        if (executionState == ExecutionState.STOPPING) {
                            logNewLine();
                            log(iu.getFormattedString("WorkflowExecution.Warning.ExecutionStopped", FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));

                            activeEvents.incrementAndGet();

                            try {
                                executionState = ExecutionState.STOPPED;
                                workflowExecutionTimer.cancel();
                                closeCaseOpenedByWorkflow();
                                fireWorkflowStatusChangedEvent(executionState);
                            } finally {
                                activeEvents.decrementAndGet();
                            }
                        }

                        if (currentOperation.finishedDateTime == null) {
                            currentOperation.setFinishedDateTime();
                        }

                        fireAfterOperationError(currentOperation);
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.error("Execution exception", e);

            // logError runs the error handler with the current operation, which sets ERROR and
            // closes the case; the cancel and close that follow repeat that on purpose so the run
            // ends even if the handler failed.
            logError(e.getLocalizedMessage());
            workflowExecutionTimer.cancel();
            closeCaseOpenedByWorkflow();

            fireWorkflowStatusChangedEvent(executionState);
        }

        operationStatusRefreshLock.release();
    }

    /**
     * Builds an HTML table with one row per operation: number, icon, name, notes followed by
     * warnings and any error, and status. Running, stopping and pausing operations get the
     * in-progress cell class. Ended operations get the complete class, or the
     * complete-with-warnings class when they have warnings or an error message; NOT_STARTED and
     * other states get a plain cell. With no workflow or operations, only the header row is
     * returned.
     */
    public String getWorkflowStatusHtml() {
        String result;
        result = "<table class=\"workflow-status\">\n";
        result += "   <tr>\n";
        result += "       <th class=\"workflow-status-index\">" + iu.getString("WorkflowExecution.Status.HashTagColumn") + "</th>\n";
        result += "       <th class=\"workflow-status-icon\"></th>\n";
        result += "       <th class=\"workflow-status-operation\">" + iu.getString("WorkflowExecution.Status.OperationColumn") + "</th>\n";
        result += "       <th class=\"workflow-status-notes\">" + iu.getString("WorkflowExecution.Status.NotesColumn") + "</th>\n";
        result += "       <th class=\"workflow-status-text\">" + iu.getString("WorkflowExecution.Status.StatusColumn") + "</th>\n";
        result += "   </tr>";
        int operationId = 0;
        if (workflow != null && workflow.operations != null) {
            for (Operation operation : workflow.operations) {
                operationId++;
                result += "   <tr>\n";
                result += "       <td>" + operationId + "</td>\n";
                result += "       <td><img height=\"20\" width=\"20\" class=\"workflow-operation-icon\" src=\"" + Icons.getInstance().getIconUrl(operation.getIconType()) + "\"></td>\n";
                result += "       <td>" + operation.getName() + "</td>\n";
                String warningMessage = "";
                if (operation.getEncounteredWarnings()) {
                    Set<String> warningsList = operation.getWarningMessages();
                    StringBuilder message = new StringBuilder();
                    for (String warning : warningsList) {
                        message.append(iu.getString("WorkflowExecution.Output.Warning"))
                                .append(" ").append(warning).append("<br/>");
                    }
                    warningMessage += "<br /><br />" + message;
                }
                if (operation.getErrorMessage() != null && operation.getErrorMessage().length() > 0) {
                    // A soft-failed operation's message gets the soft-error label, so it reads
                    // differently from a hard failure in the same table.
                    if (operation.executionState == ExecutionState.SOFT_ERROR) {
                        warningMessage += "<br /><br />" + iu.getString("WorkflowExecution.Output.SoftError") + " " + operation.getErrorMessage();
                    } else {
                        warningMessage += "<br /><br />" + iu.getString("WorkflowExecution.Output.Error") + " " + operation.getErrorMessage();
                    }
                }
                result += "       <td>" + operation.notes + warningMessage + "</td>\n";
                if (operation.executionState == ExecutionState.RUNNING || operation.executionState == ExecutionState.STOPPING || operation.executionState == ExecutionState.PAUSED || operation.executionState == ExecutionState.PAUSING) { // Operation was running or stopping
                    result += "       <td class=\"workflow-status-inprogress\">";
                    result += operation.getPrintableStatus() + "</td>\n";
                } else {
                    if (operation.executionState == ExecutionState.FINISHED || operation.executionState == ExecutionState.STOPPED || operation.executionState == ExecutionState.ERROR || operation.executionState == ExecutionState.SOFT_ERROR) {
                        if (!operation.getEncounteredWarnings() && (operation.getErrorMessage() == null || operation.getErrorMessage().length() <= 0)) {
                            result += "        <td class=\"workflow-status-complete\"><b>";
                        } else {
                            result += "        <td class=\"workflow-status-complete-with-warnings\"><b>";
                        }
                        result += operation.getPrintableStatus() + "</b></td>\n";
                    } else {
                        result += "       <td>";
                        result += operation.getPrintableStatus() + "</td>\n";
                    }
                }
                result += "   </tr>\n";
            }
        }
        result += "</table>\n";
        return result;
    }

    /**
     * Tab-separated text version of the status: a localised header, then one line per operation
     * with number, name, notes, options and status.
     */
    public String getWorkflowStatusText() {
        StringBuilder result = new StringBuilder();

        String header = iu.getString("WorkflowExecution.Status.HashTag")
                + "\t" + iu.getString("WorkflowExecution.Status.Operation")
                + "\t" + iu.getString("WorkflowExecution.Status.Notes")
                + "\t" + iu.getString("WorkflowExecution.Status.Options")
                + "\t" + iu.getString("WorkflowExecution.Status.Status");

        result.append(header).append("\n");

        int operationPosition = 0;

        if (workflow != null && workflow.operations != null) {
            for (Operation operation : workflow.operations) {
                operationPosition++;

                result.append(operationPosition).append("\t");

                result.append(operation.getName()).append("\t");

                // Newlines in notes are turned into spaces so that each operation stays on one
                // line; notes must not be null here.
                result.append(operation.notes.trim().replace("\n", " ")).append("\t");

                result.append(operation.getOptionsText()).append("\t");

                result.append(operation.getPrintableStatus()).append("\n");
            }
        }

        return result.toString();
    }

    public boolean getHasWarnings() {
        return workflow.hasWarnings();
    }

    public boolean getHasSoftErrors() {
        return workflow.hasSoftErrors();
    }

    /**
     * True after any logError, or while the run is in ERROR; a soft failure alone, which logs at
     * SOFT_ERROR, does not make it true.
     */
    public boolean getHasErrors() {
        return encounteredErrors || executionState == ExecutionState.ERROR;
    }

    public void setNuixProfiles(Map<ProfileTypeNuix, Set<String>> profiles) {
        nuixProfiles = profiles;
    }

    /**
     * Returns a new empty set when nothing is known for the type; otherwise it returns the stored
     * set itself, so changes to it change what this run holds.
     */
    public Set<String> getNuixProfiles(ProfileTypeNuix type) {
        if (nuixProfiles == null) {
            return new HashSet<>();
        }
        Set<String> result = nuixProfiles.get(type);
        if (result == null) {
            return new HashSet<>();
        }
        return result;
    }

    /**
     * Number of event or state-change sections currently in progress; 0 means no notification is
     * being delivered at that moment.
     */
    public int getActiveEventsCount() {
        return activeEvents.get();
    }

    public long getStartEpoch() {
        return startEpoch;
    }

}
