package com.selmevik.workflow.core.execution.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.ui.IconType;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.OperationSetting;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.CircularBufferLog;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.TimerTask;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.LicenceUtils;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;
import com.selmevik.workflow.core.execution.workflow.UserCancelledException;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.OperationWarning;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import javax.swing.JFrame;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

/**
 * Base class for operation actions.
 */
public abstract class Operation implements TimerTask.Callback, Serializable {

  private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(Operation.class);

  protected transient InternationalizationUtils iu =
      InternationalizationUtils.getInstance("WorkflowText");

  /**
   * Also the timer period for call(); the first tick runs 100 ms after scheduling.
   */
  private final transient int TIMER_PERIOD_MS = 100;

  private final transient int MAX_OPTIONS_LENGTH = 256;

  // Current remote worker delay; doubles up to the maximum when increased and returns to the minimum when reset.
  // The initial delay is 5 seconds and the max delay is 10 seconds.
  protected static final transient long MIN_ADD_WORKER_DELAY = 5000;
  protected static final transient long MAX_ADD_WORKER_DELAY = 10000;
  protected transient long currentRemoteWorkerDelay = MIN_ADD_WORKER_DELAY;

  protected void increaseCurrentWorkerDelay() {
    final long previousRemoteWorkerDelay = currentRemoteWorkerDelay;
    // Doubles, capped at the maximum: 5000 -> 10000 -> 10000. It logs only when the value actually
    // changes.
    currentRemoteWorkerDelay = Math.min(currentRemoteWorkerDelay * 2, MAX_ADD_WORKER_DELAY);
    if (previousRemoteWorkerDelay != currentRemoteWorkerDelay) {
      LOGGER.info("Increasing remote worker delay to " + currentRemoteWorkerDelay);
    }
  }

  protected void resetCurrentWorkerDelay() {
    LOGGER.info("Resetting remote worker delay");
    currentRemoteWorkerDelay = MIN_ADD_WORKER_DELAY;
  }

  @ExcludeFromPrintableOptions
  public String notes = "";
  @ExcludeFromPrintableOptions
  public boolean disabled;
  @ExcludeFromPrintableOptions
  public Boolean softFail;
  @ExcludeFromPrintableOptions
  public boolean skippable;
  public transient int workflowPosition;
  public transient int executionPosition;
  public transient ExecutionState executionState = ExecutionState.NOT_STARTED;
  public transient Object editorPanel;
  public transient boolean modifiedSinceWorkflowSaved = false;
  public transient DateTime startDateTime = null;
  public transient DateTime finishedDateTime = null;
  protected transient String caseId = null;
  protected transient JFrame executionUiFrame;
  protected transient boolean stopRequested = false;
  protected transient boolean skipRequested = false;
  protected transient boolean requiresCase = true;
  protected transient Thread startTriggerThread;
  protected transient Throwable exception;
  transient ExecutionContext executionContext;
  private transient List<OperationListener> operationListeners =
      new ArrayList<OperationListener>();
  private transient boolean wasStartTriggered = false;
  private transient TimerTask timerTask;
  private transient Timer operationExecutionTimer;
  private transient List<String> warningMessages;
  private transient Set<String> uniqueWarningMessages;
  private transient Set<String> transientWarningMessages = new LinkedHashSet<String>();
  private transient String errorMessage;
  private transient double previousPercentageComplete = 0;
  private transient String originalState;
  private transient List<OperationProgress> historicalProgress = null;
  /**
   * 60 s is the lower bound of the trailing window in getEta.
   */
  private transient int minEtaSeconds = 60; // If an operation is moving so quick that we estimate a remaining time below this level, we'll set it to this.
  /**
   * 3600 * 12 = 43200 s, i.e. 12 hours.
   */
  private transient int maxEtaSeconds = 3600 * 12; // Upper bound for the moving average window used for ETA, so that slow progress does not produce massive ETAs.
  private transient long licenceInvalidStartTime;
  private transient long updateStateErrorCount = 0;
  /**
   * Compared with ">" in call(), so the 121st consecutive failure is the one that sets ERROR.
   */
  private transient long updateStateAllowedErrorCount = 120; // Number of consecutive state update errors before the operation is set to error
  private transient CircularBufferLog runningLog = new CircularBufferLog();
  private transient OperationMimeTypeStats operationMimeTypeStats = new OperationMimeTypeStats();
  protected static final transient String OPERATION_PAUSED_MESSAGE =
      "temporarily halted due to insufficient free disk space.";
  protected transient boolean modifiesNuixCase = true;

  public String getOriginalState() {
    return originalState;
  }

  public void setOriginalState(final String originalState) {
    this.originalState = originalState;
  }

  public boolean getRequiresCase() {
    return requiresCase;
  }

  public boolean getSkipRequested() {
    return skipRequested;
  }

  /**
   * Add operation listener.
   *
   * @param operationListener
   */
  public void addOperationListener(final OperationListener operationListener) {
    operationListeners.add(operationListener);
  }

  /**
   * Remove operation listener.
   *
   * @param operationListener
   */
  public void removeOperationListener(final OperationListener operationListener) {
    operationListeners.remove(operationListener);

  }

  private void fireWorkflowExecutionLogging(final String message, final LogLevel logLevel) {
    final OperationEvent operationEvent = new OperationEvent(this);
    for (final OperationListener operationListener : operationListeners) {
      operationListener.operationExecutionLogging(operationEvent, message, logLevel);
    }
  }

  private void fireExecutionFinished() {
    final OperationEvent operationEvent = new OperationEvent(this);
    for (final OperationListener operationListener : operationListeners) {
      operationListener.executionFinished();
    }
  }

  /**
   * Get error message.
   *
   * @return
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Hard error.
   *
   * @param errorMessage
   */
  public void setErrorMessage(final String errorMessage) {
    setErrorMessage(errorMessage, false);
  }

  /**
   * Soft or hard error.
   *
   * @param errorMessage
   * @param softError
   */
  public void setErrorMessage(final String errorMessage, final boolean softError) {
    // Setting a message also forces ERROR or SOFT_ERROR, overriding any current state.
    this.errorMessage = errorMessage;
    if (softError) {
      executionState = ExecutionState.SOFT_ERROR;
    } else {
      executionState = ExecutionState.ERROR;
    }
  }

  public void setExecutionUiFrame(final JFrame executionUiFrame) {
    this.executionUiFrame = executionUiFrame;
  }

  public Throwable getException() {
    return exception;
  }

  /**
   * Actual start action. Should be implemented for each Operation.
   *
   * @throws Exception
   */
  protected void startTriggered() throws Exception {
  }

  protected void resumeTriggered() {
  }

  protected void pauseTriggered() {
  }

  /**
   * Actual stop action. Should be implemented for each Operation.
   */
  protected void stopTriggered() {
  }

  public void cleanUp() {
    LOGGER.info("Cleaning up");
  }

  /**
   * Skip the operation (if it can be skipped). Operation that supports this should check "skipRequested" in stopTriggered event.
   */
  public void skip() {
    // Operation was not started, so there is nothing to stop
    if (!wasStartTriggered) {
      LOGGER.info("Request to skip operation [" + toString() + "] before starting");
    } else {

      LOGGER.info("Request to stop operation [" + toString() + "]");

      // Only attempt to call when operation is running, as stopping pending operations counts as stop/skip.
      if (executionState == ExecutionState.RUNNING) {
        addExecutionLog(iu.getString("Operation.Log.Skip"));
        skipRequested = true;
        executionState = ExecutionState.STOPPING;
        stopTriggered();
      }
    }
  }

  /**
   * Abort the operation by interrupting the start trigger thread for up to 5 seconds. (Should only be used in exceptional case)
   */
  public void abort() {
    // Interrupts repeatedly, up to 50 times at 100 ms each (about 5 s). It returns as soon as the
    // thread is gone or dead and does not force-stop it after the timeout.
    final int timeoutIncrement = 100;
    LOGGER.error("Aborting Thread");

    // Wait on start trigger thread
    for (int timeout = 0; timeout < 5000; timeout += timeoutIncrement) {
      if (startTriggerThread == null || !startTriggerThread.isAlive()) {
        break;
      }

      startTriggerThread.interrupt();

      try {
        Thread.sleep(timeoutIncrement);
      } catch (final InterruptedException e) {
        LOGGER.error("Cannot sleep waiting for the start thread to interrupt", e);
      }
    }
  }

  public boolean getEncounteredWarnings() {
    if (warningMessages != null && warningMessages.size() > 0) {
      return true;
    }

    if (transientWarningMessages != null && transientWarningMessages.size() > 0) {
      return true;
    }

    return false;
  }

  public boolean getEncounteredSoftError() {
    return executionState == ExecutionState.SOFT_ERROR && errorMessage != null
        && errorMessage.trim().length() > 0;
  }

  public boolean getEncounteredError() {
    // A null or whitespace-only message counts as no error, whatever the state.
    return errorMessage != null && errorMessage.trim().length() > 0;
  }

  public void setInitialWarnings(final Collection<String> initialMessages) {
    if (warningMessages == null) {
      warningMessages = new ArrayList<String>();
    }

    if (uniqueWarningMessages == null) {
      uniqueWarningMessages = new HashSet<String>();
    }

    // initialMessages must not be null. These are appended without duplicate checks.
    warningMessages.addAll(initialMessages);
    uniqueWarningMessages.addAll(initialMessages);
  }

  public LinkedHashSet<String> getWarningMessages() {
    // Transient warnings come first. Insertion order is kept and identical texts are merged.
    final LinkedHashSet<String> allWarningMessages = new LinkedHashSet<>();
    if (transientWarningMessages != null) {
      allWarningMessages.addAll(transientWarningMessages);
    }
    if (warningMessages != null) {
      allWarningMessages.addAll(warningMessages);
    }
    return allWarningMessages;
  }

  protected void trackFinished() {
    // A requested skip or stop ends as STOPPED, never FINISHED.
    if (!skipRequested && !stopRequested) {
      executionState = ExecutionState.FINISHED;
    } else {
      trackStopped();
    }
    // Update operation state one more time, in order to get real percentage complete value (100%)
    call();
    fireExecutionFinished();
  }

  /**
   * Track execution stopped. Could call this method directly if operation doesn't perform any processing before start.
   */
  public void trackStopped() {
    // The warning and finish time are recorded only on the first transition, so repeated stop
    // calls do not add duplicate warnings.
    if (executionState != ExecutionState.STOPPED) {
      executionState = ExecutionState.STOPPED;
      addWarning(iu.getFormattedString("Operation.Warning.ExecutionStopped",
          FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
      setFinishedDateTime();
    }
    executionState = ExecutionState.STOPPED;
  }

  private boolean areWarningsSuppressed() {

    // The parameter name is built from the operation name, e.g. "{suppress_warnings_" + getName()
    // + "}". The value counts only if it parses as "true", ignoring case. An evaluation error
    // means warnings are not suppressed.
    final String suppressWarningsParameter =
        FormattingUtils.normalizeParameterName("{suppress_warnings_" + getName() + "}");

    boolean suppressWarnings = false;
    try {
      suppressWarnings =
          Boolean.parseBoolean(executionContext.evalParameters(suppressWarningsParameter, this));
    } catch (final ParameterException e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Error evaluating operation suppress warning parameter", e);
      }
    }

    return suppressWarnings;
  }

  public void addWarning(final String message) {
    boolean repeatedWarning = false;

    if (uniqueWarningMessages == null) {
      uniqueWarningMessages = new HashSet<String>();
    }

    // uniqueWarningMessages is filled only by setInitialWarnings. A repeat of an initial warning
    // is therefore only logged, while other duplicates are filtered by the list check below.
    if (uniqueWarningMessages.contains(message)) {
      repeatedWarning = true;
    }

    // We generate the exception purely to write it in the log, so that we can see callback stacktrace and which particular instance of object generated the exception
    OperationWarning oe;
    try {
      oe = new OperationWarning(message);
      throw oe;
    } catch (OperationWarning e) {
      if (repeatedWarning) {
        LOGGER.warn("Repeated Operation " + getName() + " warning", e);
      } else {
        LOGGER.warn("Operation " + getName() + " warning", e);
      }
    }

    if (!repeatedWarning) {
      if (areWarningsSuppressed()) {
        // Suppressed warnings still appear in the execution log but are not counted as warnings.
        addExecutionLog("Suppressed warning: " + message);
      } else {
        if (warningMessages == null) {
          warningMessages = new ArrayList<String>();
        }

        if (!warningMessages.contains(message)) {
          warningMessages.add(message);
        }

        fireWorkflowExecutionLogging(message, LogLevel.WARNING);
      }
    }
  }

  public void addTransientWarning(final String message, final boolean resolved) {

    // We generate the exception purely to write it in the log, so that we can see callback stacktrace and which particular instance of object generated the exception
    OperationWarning oe;
    try {
      oe = new OperationWarning(message);
      throw oe;
    } catch (OperationWarning e) {
      LOGGER.warn("Operation " + getName() + " transient warning "
          + (resolved ? "resolved" : "triggered"), e);
    }

    // Resolving an unknown message does nothing. A trigger fires a listener event only the first
    // time the message is added.
    if (resolved) {
      if (transientWarningMessages.contains(message)) {
        transientWarningMessages.remove(message);
        fireWorkflowExecutionLogging(message, LogLevel.TRANSIENT_WARNING_RESOLVED);
      }
    } else {
      if (areWarningsSuppressed()) {
        addExecutionLog("Suppressed warning: " + message);
      } else {
        if (transientWarningMessages == null) {
          transientWarningMessages = new LinkedHashSet<String>();
        }

        if (!transientWarningMessages.contains(message)) {
          transientWarningMessages.add(message);
          fireWorkflowExecutionLogging(message, LogLevel.TRANSIENT_WARNING_TRIGGERED);
        }
      }
    }
  }

  public void addExecutionLog(final String message) {
    fireWorkflowExecutionLogging(message, LogLevel.EXECUTION);
  }

  /**
   * Result is 1.0 only in FINISHED. Otherwise it is clamped to at most 0.9999 and, once past
   * PENDING/NOT_STARTED, to at least 0.0001, so a started operation never shows 0% or 100% early.
   * It also never decreases within a run. This method updates previousPercentageComplete, so
   * calling it has side effects.
   */
  public double getNormalizedPercentageComplete() {
    if (executionState == ExecutionState.FINISHED) {
      previousPercentageComplete = 1.0;
      return previousPercentageComplete;
    }

    double currentPercentageComplete = 0;
    try {
      currentPercentageComplete = getPercentageComplete();
    } catch (final Throwable e) {
      if (executionState == ExecutionState.RUNNING) {
        LOGGER.warn("Cannot get percentage complete", e);
      }
    }

    if (executionState != ExecutionState.PENDING
        && executionState != ExecutionState.NOT_STARTED) {
      currentPercentageComplete = Math.max(currentPercentageComplete, 0.0001);
    }

    currentPercentageComplete = Math.min(currentPercentageComplete, 0.9999);

    // Ensure we never return a percentage that went down
    currentPercentageComplete = Math.max(currentPercentageComplete, previousPercentageComplete);

    // Only positive values become the new floor, so an unstarted operation keeps reporting 0 and
    // shows "n/a".
    if (currentPercentageComplete > 0.0) {
      previousPercentageComplete = currentPercentageComplete;
    }

    return currentPercentageComplete;
  }

  public String getPrintablePercentageComplete() {
    final double percentageComplete = getNormalizedPercentageComplete();
    if (percentageComplete > 0.0) {
      // Example: 0.4567 prints as "45.67%".
      return String.format("%.2f%%", percentageComplete * 100);
    } else {
      return "n/a";
    }
  }

  public boolean finishedRunning() {
    return executionState == ExecutionState.ERROR || executionState == ExecutionState.SOFT_ERROR
        || executionState == ExecutionState.FINISHED || executionState == ExecutionState.STOPPED;
  }

  /**
   * Operation called before start is triggered. May be overridden by inheriting classes.
   *
   * @param executionContext
   * @param workflowPosition
   * @param executionPosition
   */
  public void beforeStart(final ExecutionContext executionContext, final int workflowPosition,
      final int executionPosition) {
    this.workflowPosition = workflowPosition;
    this.executionPosition = executionPosition;
    if (!disabled) {
      startDateTime = DateTime.now(DateTimeZone.UTC);
    }

  }

  /**
   * Operation start. This should not be implemented inside each inheriting class.
   * Implement "startTriggered()" method instead.
   *
   * @param executionContext
   * @param workflowPosition
   * @param executionPosition
   * @throws UserCancelledException
   */
  public void start(final ExecutionContext executionContext, final int workflowPosition,
      final int executionPosition) throws UserCancelledException {
    try {
      // Resets the monotonic floor so a new run starts from 0 instead of the previous run's value.
      this.previousPercentageComplete = 0.0;

      // Older serialized workflows can have this member null
      if (operationMimeTypeStats == null) {
        operationMimeTypeStats = new OperationMimeTypeStats();
        operationMimeTypeStats.setOperationIndex(this.workflowPosition);
      }

      if (executionContext != null) {
        executionContext.workflowExecution.checkMemoryUsage("Starting operation");
        this.executionContext = executionContext;
      }

      if (!disabled) {
        // If the operation requires a case and there is no case open, we prompt the user for one.
        if (requiresCase && this.executionContext.nuixCase == null) {
          LOGGER.info("Operation was started with an empty case");
          final UseCaseOperationImplementation useCaseOperation =
              new UseCaseOperationImplementation();
          for (final OperationListener operationListener : operationListeners) {
            // Copies the listeners so the case prompt's log and finish events reach the same
            // listeners as this operation.
            useCaseOperation.addOperationListener(operationListener);
          }

          // We have to inject the execution context as we will bypass the workflow and change the open case via direct WorkflowExecution manipulation.
          useCaseOperation.setExecutionContext(this.executionContext);
          useCaseOperation.executionContext.workflowExecution.fireOnUseCasePrompt(useCaseOperation);
          useCaseOperation.trackFirstCase();
        }

        if (executionState == ExecutionState.NOT_STARTED) {
          LOGGER.info("Request to start operation [" + toString() + "]");

          wasStartTriggered = true;
          executionState = ExecutionState.RUNNING;
          timerTask = new TimerTask(this);
          operationExecutionTimer = new Timer();
          // java.util.Timer runs call() on its own thread. This thread is cancelled only when
          // call() sees ERROR, FINISHED or STOPPED.
          operationExecutionTimer.scheduleAtFixedRate(timerTask, 100, TIMER_PERIOD_MS);

          // startTriggered runs on the caller's thread. Any exception other than
          // UserCancelledException ends up in the catch below, which sets ERROR and keeps the
          // throwable without setting an error message.
          startTriggered();

        } else if (executionState == ExecutionState.STOPPING) {
          // Operation was not started, so just mark it stopped
          LOGGER.info("Request to stop operation before starting [" + toString() + "]");
          executionState = ExecutionState.STOPPED;
        }
      } else {
        LOGGER.info("Skipping disabled operation [" + toString() + "]");

        // Start timer to update finish date (since finishedDateTime is transient and correct estimation of finished
        // date estimation cannot occur unless continuous call() event is executed.)
        timerTask = new TimerTask(this);
        operationExecutionTimer = new Timer();
        operationExecutionTimer.scheduleAtFixedRate(timerTask, 100, TIMER_PERIOD_MS);
        // trackFinished sets FINISHED and calls call() directly, which cancels the timer just
        // started.
        trackFinished();
      }
    } catch (final UserCancelledException e) {
      throw e;
    } catch (final Throwable e) {
      executionState = ExecutionState.ERROR;
      exception = e;
    }
  }

  public void resume() throws Exception {
    LOGGER.info("Request to resume operation [" + toString() + "]");
    if (!wasStartTriggered) {
      executionState = ExecutionState.NOT_STARTED;
      // Re-enters start with a null context. The execution context stored from the earlier start
      // stays in the field because start only replaces it when non-null.
      start(null, workflowPosition, executionPosition);
    } else {
      executionState = ExecutionState.RUNNING;
      resumeTriggered();
    }
  }

  public void pause() {
    LOGGER.info("Request to pause operation [" + toString() + "]");

    // Only changes the state. pauseTriggered is not invoked here, and other states are left as
    // they are.
    if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.NOT_STARTED) {
      executionState = ExecutionState.PAUSING;
    }
  }

  public void stop() {
    if (!wasStartTriggered) {
      LOGGER.info("Request to stop operation [" + toString() + "] before starting");
      trackStopped();
    } else {
      LOGGER.info("Request to stop operation [" + toString() + "]");

      // Cover case where another operation finishes allowing flow to "continue" but user while still in intermediate step clicks on stop.
      if (executionState == ExecutionState.FINISHED) {
        trackStopped();
      } else {
        // STOPPING is not in the list below, so this branch only clears the skip flag.
        // stopTriggered is not called a second time.
        if (executionState == ExecutionState.STOPPING && skipRequested) {
          // Switch from skip to stop when a skip was already requested
          skipRequested = false;
        }

        // Ok to stop if running, pausing, paused or not started
        if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING
            || executionState == ExecutionState.PAUSED
            || executionState == ExecutionState.NOT_STARTED) {
          executionState = ExecutionState.STOPPING;
          stopRequested = true;
          stopTriggered();
        }
      }
    }
  }

  /**
   * Timer execution method. Do not override in each Operation. Default state updater is called inside.
   */
  @Override
  public void call() {

    Thread.currentThread().setName(
        "Selmevik - Operation #" + workflowPosition + " " + getName() + " - Timer");

    // Terminal states cancel the timer, but updateState() below still runs once more in this same
    // tick. trackFinished relies on this to push the final state and stop the timer.
    switch (executionState) {
      case ERROR:
        operationExecutionTimer.cancel();
        timerTask.cancel();
        break;
      case FINISHED:
        operationExecutionTimer.cancel();
        timerTask.cancel();
        break;
      case STOPPED:
        operationExecutionTimer.cancel();
        timerTask.cancel();
        break;
      default:
        break;
    }

    try {
      updateState();

      // A successful tick resolves any licence transient warning. This also clears the marker, so
      // a later failure starts a fresh one-hour window.
      final boolean thrownBefore =
          transientWarningMessages.contains(iu.getString("General.NuixLicenceBecameInvalid"));
      if (thrownBefore) {
        final String logMessage = iu.getString("General.NuixLicenceBecameInvalid");
        addTransientWarning(logMessage, true);
      }
      // clear errors if call succeeds
      updateStateErrorCount = 0;

    } catch (final IllegalStateException e) {
      if (executionContext.jobBrokerIp != null) {
        abort();

        LOGGER.error("Error while cleaning up", e);
        exception = e;
        executionState = ExecutionState.ERROR;
      }
    } catch (final RuntimeException e) {
      // The licence exception is matched by class name, so this class needs no compile-time
      // dependency on it. Every other runtime exception is rethrown to the timer thread.
      if (!e.getClass().getName().equals("nuix.LicenceException")) {
        throw e;
      }

      final boolean thrownBefore =
          transientWarningMessages.contains(iu.getString("General.NuixLicenceBecameInvalid"));
      // The transient warning doubles as the "licence already invalid" marker. The start time is
      // recorded only on the first failure, and after 3600 s (one hour) of continuous invalidity
      // the operation goes to ERROR.
      if (!thrownBefore) {
        licenceInvalidStartTime = System.currentTimeMillis();
        final String logMessage = iu.getString("General.NuixLicenceBecameInvalid");
        addTransientWarning(logMessage, false);
      } else {
        final long timeElapsed = (System.currentTimeMillis() - licenceInvalidStartTime) / 1000;
        if (timeElapsed > 3600) {
          LOGGER.info("Timeout of " + 3600
              + " seconds has passed since Nuix Licence became invalid. Throwing error.");
          exception = e;
          executionState = ExecutionState.ERROR;
        }
      }
    } catch (final Throwable e) {
      updateStateErrorCount++;
      LOGGER.error("Error updating operation state", e);

      // The count resets on each successful tick. At the 100 ms period, 121 consecutive failures
      // (about 12 s) are needed before the operation is set to ERROR.
      if (updateStateErrorCount > updateStateAllowedErrorCount) {
        LOGGER.error("Detected " + updateStateErrorCount + " operation state errors", e);
        exception = e;
        executionState = ExecutionState.ERROR;
      }
    }
  }

  /**
   * Override this method in each Operation (when needed).
   */
  public void updateState() {
  }

  public String getPrintableStatus() {
    if (executionState == null) {
      return "";
    }

    String result;
    result = executionState.getLocalizedString();
    if (executionState != ExecutionState.NOT_STARTED && executionState != ExecutionState.FINISHED
        && executionState != ExecutionState.PAUSED && executionState != ExecutionState.ERROR
        && executionState != ExecutionState.SOFT_ERROR && executionState != ExecutionState.STOPPED) {
      result += "... " + getPrintablePercentageComplete();
    }
    return result;
  }

  public void setFinishedDateTime() {
    finishedDateTime = DateTime.now(DateTimeZone.UTC);
  }

  public DateTime getEta() {

    // If operation already finished (user stopped etc.), we simply return finished date time.
    if (finishedDateTime != null) {
      return finishedDateTime;
    }

    // Avoid div by 0
    if (startDateTime != null) {
      if (historicalProgress == null) {
        historicalProgress = new ArrayList<OperationProgress>();
        // The first sample is always 0% at the start time, so the first delta covers the whole run
        // so far.
        historicalProgress.add(new OperationProgress(0, startDateTime));
      }

      final double percentageComplete = getNormalizedPercentageComplete();
      // Running operations are floored to exactly 0.0001 by getNormalizedPercentageComplete. Until
      // the operation reports real progress, this test fails and the method returns null.
      if (percentageComplete > 0.0001) {
        final long operationRunningSeconds =
            (DateTime.now(DateTimeZone.UTC).getMillis() - startDateTime.getMillis()) / 1000;

        // The basic idea of using a dynamic estimation is to ask for percentage after every trailing period of time, instead
        // of maintaining a buffer of progress value. This will handle well for operation that move fast and then slow, or are very choppy.
        // We simple calculate how far back in time we'd want to study trailing progress, based on the OVERALL estimated remaining time. If operation
        // was fast and is now slow, we will end up with big percentage change and little time (trailing), and thus a faster estimate.

        // Estimate length of Operation with Simple Average:
        final long linearEstimatedTotalSeconds = (long) (operationRunningSeconds / percentageComplete);
        // Worked example: 120 s of running at 0.25 complete gives a linear total of 480 s and 360
        // s remaining. A third of that, 120 s, becomes the trailing window, clamped to the range
        // 60 s to 43200 s.
        final long linearEstimatedRemainingSeconds =
            linearEstimatedTotalSeconds - operationRunningSeconds;

        // To make our calculation of ETA and percentage change more relevant to very recent past, we use a third of linear estimated
        // completion as a baseline unit of measure.
        long etaMovingAverageSeconds = linearEstimatedRemainingSeconds / 3;

        // If our linear estimate is beyond maximum delta eta, we set to max
        etaMovingAverageSeconds = Math.min(etaMovingAverageSeconds, maxEtaSeconds);

        // If our linear estimate is lower than minimum delta, we set to min.
        etaMovingAverageSeconds = Math.max(etaMovingAverageSeconds, minEtaSeconds);

        // Add the new progress value to the list
        historicalProgress.add(new OperationProgress(percentageComplete, DateTime
            .now(DateTimeZone.UTC)));

        // Drop progress points older than the moving average window, keeping at least two.
        while (historicalProgress.size() > 2) {

          // Get the earliest point of progress that was recorded
          final OperationProgress earliestProgress = historicalProgress.get(0);
          final int earliestProgressAgeInSeconds =
              Seconds.secondsBetween(earliestProgress.getTimestamp(),
                  DateTime.now(DateTimeZone.UTC)).getSeconds();

          // A point exactly as old as the window is kept. Since the loop stops at two entries, the
          // earliest point can still be older than the window.
          if (earliestProgressAgeInSeconds <= etaMovingAverageSeconds) {
            break;
          }

          historicalProgress.remove(0);
        }

        final OperationProgress earliestProgress = historicalProgress.get(0);

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("At "
              + DateTimeFormat.forPattern("HH:mm:ss").print(DateTime.now(DateTimeZone.UTC))
              + " progress " + percentageComplete);
        }

        // Calculate how long it has taken to go from earliest progress to the current progress
        final int earliestProgressAgeInSeconds =
            Seconds.secondsBetween(earliestProgress.getTimestamp(), DateTime.now(DateTimeZone.UTC))
                .getSeconds();

        // If we still have the same progress now, then we return null as we don't know ETA
        final double deltaPercentage = percentageComplete - earliestProgress.getPercentage();
        // Also returns null when progress has stalled across the whole window. This avoids a
        // division by a zero or tiny delta.
        if (deltaPercentage < 0.0001) {
          return null;
        }

        // Remaining percentage and and extrapolate estimate remaining time from delta time and delta percentage
        final double remainingPercentage = 1.0 - percentageComplete;
        // Extrapolates from the trailing window only. Example: the earliest kept point is 80 s old
        // at 0.15 and progress is now 0.25, so delta is 0.10 and the result is 80 / 0.10 * 0.75 =
        // 600 s. The double is truncated to int seconds.
        final int estimatedRemainingSeconds =
            (int) ((earliestProgressAgeInSeconds / deltaPercentage) * remainingPercentage);

        // Calculate the estimated completion date and time
        final DateTime estimatedCompletionDateTime =
            DateTime.now(DateTimeZone.UTC).plusSeconds(estimatedRemainingSeconds);
        return estimatedCompletionDateTime;
      }
    }
    return null; // Not enough data to calculate ETA
  }

  /**
   * This method should be implemented for each Operation to return a exact percentage value (between 0.000 and 1.000)
   *
   * @return
   */
  protected double getPercentageComplete() {
    throw new NotImplementedException("Abstract Operation");
  }

  public ExecutionContext getExecutionContext() {
    return executionContext;
  }

  public void setExecutionContext(final ExecutionContext executionContext) {
    this.executionContext = executionContext;
  }

  public String getOptionsText() {
    // A disabled operation shows only the disabled label, hiding every other option.
    if (disabled) {
      return iu.getString("Options.Disabled");
    }

    final StringBuilder optionsText = new StringBuilder();
    if (skippable) {
      optionsText.append(iu.getString("Options.Skippable")).append(
          iu.getString("General.MultiValueSeparator"));
    }
    // softFail is a nullable Boolean, and only an explicit TRUE is shown.
    if (Boolean.TRUE.equals(softFail)) {
      optionsText.append(iu.getString("Options.SoftFail")).append(
          iu.getString("General.MultiValueSeparator"));
    }
    optionsText.append(getOptionsPrintableText());
    return optionsText.toString();
  }

  public String getOptionsPrintableText() {
    final List<String> options = new ArrayList<String>();

    // Get object options from public properties
    for (final Field field : getClass().getFields()) {
      try {
        // We don't need modifiers or excluded fields
        final int fieldModifiers = field.getModifiers();
        // Only public, non-static, non-transient fields without the exclusion annotation are
        // printed. This also covers public fields declared by subclasses.
        if (field.getAnnotation(ExcludeFromPrintableOptions.class) != null
            || Modifier.isTransient(fieldModifiers) || Modifier.isStatic(fieldModifiers)
            || Modifier.isPrivate(fieldModifiers) || Modifier.isProtected(fieldModifiers)) {
          continue;
        }

        // We use reflection to access public fields and their name, value and null/default
        final String fieldName = field.getName();
        final String localizedFieldName = iu.getString("Options." + fieldName);
        // Fields with an empty localized label are left out. Adding a public field therefore needs
        // a label to appear.
        if (localizedFieldName.trim().length() == 0) {
          // We don't want fields without name in option printout!
          continue;
        }

        // Get the field value
        final Object fieldValue = field.get(this);

        // We do not care about print out of fields that have no value, or values that presented a truth false, or empty
        if (fieldValue == null || fieldValue.equals(false) || fieldValue.toString().equals("")) {
          continue;
        }

        if (fieldValue instanceof Collection) {
          // List view; we just print out the field name with list item count
          final int size = ((Collection<?>) fieldValue).size();
          if (size != 0) {
            options.add(iu.getFormattedString("Options.ListSize", localizedFieldName, size));
          }
        } else {
          // Everything else is displayed as a simple value pair: field name + value
          if (fieldValue.equals(true)) {
            options.add(localizedFieldName);
          } else {
            String fieldValueString = fieldValue.toString();
            // Runs of newlines become ", ", then any whitespace run becomes one space, so
            // multi-line values fit on one line.
            fieldValueString = fieldValueString.replaceAll("\\n+", ", ");
            fieldValueString = fieldValueString.replaceAll("\\s+", " ");
            fieldValueString = fieldValueString.trim();
            options.add(iu.getFormattedString("Options.NameValue", localizedFieldName,
                fieldValueString));
          }
        }
      } catch (final IllegalAccessException e) {
        // Should never happen because we access public fields only;
        // if it happens we just log it but we don't want to cause crash if this code is executed during workflow run
        LOGGER.error("Unexpected error", e);
      }
    }

    final Collator collator = Collator.getInstance(iu.getLocale());
    // Primary strength ignores case and accents when ordering.
    collator.setStrength(Collator.PRIMARY);
    Collections.sort(options, collator);

    final String optionsString =
        String.join(iu.getString("General.MultiValueSeparator"), options);

    if (optionsString.length() > MAX_OPTIONS_LENGTH) {
      // 253 characters plus "..." keeps the result at exactly MAX_OPTIONS_LENGTH (256).
      return optionsString.substring(0, MAX_OPTIONS_LENGTH - 3) + "...";
    } else {
      return optionsString;
    }
  }

  public String getName() {
    throw new NotImplementedException("Abstract Operation");
  }

  public IconType getIconType() {
    final String operationName = getName();
    final IconType icon = Icons.getInstance().getOperationIcons().get(operationName);
    if (icon != null) {
      return icon;
    }
    // Operations without a registered icon get UNKNOWN.
    return IconType.UNKNOWN;
  }

  /**
   * Use this method to clean up operation options.
   * May be implemented if necessary.
   */
  public void normalize() {
  }

  public enum PrerequisitesActivity {
    RUN_INTERACTIVE, RUN_UNATTENDED, SUBMIT_UNATTENDED
  }

  /**
   * Get list of top-level prerequisites as localizable message keys for this operation.
   * May be implemented if necessary.
   *
   * @param activity
   * @return
   */
  public List<String> getPrerequisites(final PrerequisitesActivity activity) {
    // The default is null, not an empty list, so callers must handle null.
    return null;
  }

  public boolean getUsesWorkers() {
    // Worker usage is decided only by type.
    return this instanceof RemoteWorkerBasedOperation;
  }

  @JsonIgnore
  public com.selmevik.automate.utils.utilization.Operation getOperationUtilization(
      final String sessionId) {
    final com.selmevik.automate.utils.utilization.Operation operationUtilization =
        new com.selmevik.automate.utils.utilization.Operation();
    operationUtilization.setOperationName(getName());
    // The id joins session and execution position, e.g. session "s1" at position 3 gives "s1-3".
    // It is also stamped on every setting below.
    operationUtilization.setOperationId(sessionId + "-" + executionPosition);
    operationUtilization.setSessionId(sessionId);
    operationUtilization.setOperationWorkflowPosition(workflowPosition);
    operationUtilization.setOperationExecutionPosition(executionPosition);
    // Mime and utilization data are skipped for failed operations.
    if (!executionState.equals(ExecutionState.ERROR)) {
      operationUtilization.setMimeTypeVolumes(getMimeTypeVolumes());
      operationUtilization.setUtilizationRecords(getUtilizationRecords());
    }

    if (startDateTime != null) {
      operationUtilization.setOperationStartEpoch(startDateTime.getMillis());
    }
    if (finishedDateTime != null) {
      operationUtilization.setOperationEndEpoch(finishedDateTime.getMillis());
    }

    if (finishedDateTime != null) {
      // The next event is placed 1 ms after the finish time.
      operationUtilization.setOperationNextEventEpoch(finishedDateTime.getMillis() + 1);
    }

    operationUtilization.setOperationType(getOperationType());
    operationUtilization.setOperationHasWarnings(getEncounteredWarnings());
    // STOPPED and SOFT_ERROR are reported as errors too.
    operationUtilization
        .setOperationHasError(executionState.equals(ExecutionState.ERROR)
            || executionState.equals(ExecutionState.STOPPED)
            || executionState == ExecutionState.SOFT_ERROR);
    operationUtilization.setOperationSettings(getOperationSettings(operationUtilization
        .getOperationId()));
    return operationUtilization;
  }

  /**
   * Get list of the settings from public option fields, reported as lengths, counts or plain values.
   */
  private List<OperationSetting> getOperationSettings(final String operationId) {
    final List<OperationSetting> operationSettings = new ArrayList<OperationSetting>();

    final Map<String, Method> methods = new HashMap<String, Method>();
    // Keyed by name only, so when a name is overloaded one method replaces the other.
    for (final Method method : getClass().getMethods()) {
      methods.put(method.getName(), method);
    }

    // Get object options from public properties
    for (final Field field : getClass().getFields()) {
      try {
        // We don't need modifiers
        final int fieldModifiers = field.getModifiers();
        if (Modifier.isTransient(fieldModifiers) || Modifier.isStatic(fieldModifiers)
            || Modifier.isPrivate(fieldModifiers) || Modifier.isProtected(fieldModifiers)) {
          continue;
        }

        String fieldName = field.getName();

        if (fieldName.equals("notes") || fieldName.equals("predefined")) {
          // We don't want notes or predefined as options
          continue;
        }

        // Exclusion is handled by different means for utilization
        // We invoke getDisplay() for the given option and if this method returns false, then we don't show the option in utilization
        final String getDisplayMethodName =
            "getDisplay" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        if (methods.containsKey(getDisplayMethodName)) {
          final Method getDisplayMethod = methods.get(getDisplayMethodName);
          try {
            // Called with no arguments. Only an explicit false hides the field, so null or
            // non-Boolean results keep it.
            final Object result = getDisplayMethod.invoke(this);
            if (result != null && result.equals(false)) {
              continue;
            }
          } catch (final InvocationTargetException e) {
            // Simply ignore getDisplay call if it fails
          }
        }

        // Get the field value
        final Object fieldValue = field.get(this);

        // null value are simply ignored
        if (fieldValue == null) {
          continue;
        }

        String fieldValueRepresentation;

        // String values are reported by length, except encodings and time zone
        if (fieldValue instanceof String) {
          if (fieldName.equals("sourceEncoding") || fieldName.equals("zipEncoding")
              || fieldName.equals("timeZoneId")) {
            fieldValueRepresentation = (String) fieldValue;
          } else {
            fieldName += ".length";
            final int length = ((String) fieldValue).length();
            if (length == 0) {
              // Empty field are simply ignored (no values at all)
              continue;
            }
            fieldValueRepresentation = "" + length;
          }
        } else if (fieldValue instanceof Object[]) {
          fieldName += ".count";
          final int length = ((Object[]) fieldValue).length;
          if (length == 0) {
            // Empty field are simply ignored (no values at all)
            continue;
          }
          fieldValueRepresentation = "" + length;
        } else if (fieldValue instanceof Collection) {
          fieldName += ".count";
          final int size = ((Collection<?>) fieldValue).size();
          if (size == 0) {
            // Empty field are simply ignored (no values at all)
            continue;
          }
          fieldValueRepresentation = "" + size;
        } else if (fieldValue instanceof Boolean) {
          // Only true is reported; false is treated like an unset option.
          if (true != (Boolean) fieldValue) {
            // This excludes false value, leaving only true to be in utilization
            continue;
          }
          fieldValueRepresentation = "" + fieldValue;
        } else if (fieldValue instanceof DateTime) {
          fieldValueRepresentation = FormattingUtils.dateTimeToGMTString((DateTime) fieldValue);
        } else if (fieldValue instanceof Enum<?>) {
          fieldValueRepresentation = fieldValue.toString();
        } else if (fieldValue instanceof Number || fieldValue instanceof Integer
            || fieldValue instanceof Long || fieldValue instanceof Double) {
          fieldValueRepresentation = fieldValue.toString();
          // Zero values are dropped by their text form, so "0" and "0.0" never appear in the
          // settings.
          if (fieldValueRepresentation.equals("0") || fieldValueRepresentation.equals("0.0")) {
            // Exclude numbers whose values are equal to 0 (no relevant value for utilization consumption)
            continue;
          }
        } else {
          // Unsupported option types are ignored
          continue;
        }

        // If we encounter empty value, we do not add them
        if (fieldValueRepresentation.equals("")) {
          continue;
        }

        final OperationSetting operationSetting = new OperationSetting();
        operationSetting.setSettingName(fieldName);
        operationSetting.setSettingValue(fieldValueRepresentation);
        operationSetting.setOperationId(operationId);
        operationSettings.add(operationSetting);
      } catch (final IllegalAccessException e) {
        // Should never happen because we access public fields only;
        // if it happens we just log it but we don't want to cause crash if this code is executed during workflow run
        LOGGER.error("Unexpected error", e);
      }
    }
    return operationSettings;
  }

  @JsonIgnore
  public List<MimeTypeVolume> getMimeTypeVolumes() {
    return null;
  }

  @JsonIgnore
  public UtilizationRecords getUtilizationRecords() {
    return null;
  }

  // Methods related to running log handling (log that only keeps last few entries)
  public void setRunningLogMaxSize(final int maxSize) {
    // Transient fields are null after Java deserialization, so the running log is created on
    // demand here and below.
    if (runningLog == null) {
      runningLog = new CircularBufferLog(maxSize);
    } else {
      runningLog.setMaxLines(maxSize);
    }
  }

  public void addOperationRunningLog(final String log) {
    if (runningLog == null) {
      runningLog = new CircularBufferLog();
    }
    runningLog.addLog(log);
  }

  public void trackItemProcessedRegular(final String mimeType, final String stageName) {
    operationMimeTypeStats.trackItemProcessedRegular(mimeType, stageName);
  }

  public void trackItemProcessedStage(final String stageName) {
    operationMimeTypeStats.trackItemProcessedStage(stageName);
  }

  public void trackItemProcessed(final String mimeType, final boolean failed) {
    operationMimeTypeStats.trackItemProcessed(mimeType, failed);
  }

  public void trackItemProcessedFailed(final String mimeType, final String stageName,
      final boolean failed) {
    operationMimeTypeStats.trackItemProcessedFailed(mimeType, stageName, failed);
  }

  public void trackItemProcessedIrregular(final String mimeType, final boolean corrupted,
      final boolean encrypted, final boolean deleted) {
    operationMimeTypeStats.trackItemProcessedIrregular(mimeType, corrupted, encrypted, deleted);
  }

  public CircularBufferLog getRunningLog() {
    if (runningLog == null) {
      runningLog = new CircularBufferLog();
    }
    return runningLog;
  }

  public OperationMimeTypeStats getOperationStats() {
    return operationMimeTypeStats;
  }

  public Set<Feature> getRequiredFeatures() {
    // A new set is returned each call, so subclasses may add to it.
    final Set<Feature> features = new HashSet<>();
    features.add(Feature.NUIX);
    return features;
  }

  public boolean getModifiesNuixCase() {
    // An operation that does not require a case never reports modifying one.
    return (requiresCase && modifiesNuixCase);
  }

  public boolean getModuleLicensed(final ModuleType moduleType) {
    try {
      final LicenceUtils licenceUtils = new LicenceUtils();
      licenceUtils.setLicenceInfo(getLicenceInfo(executionContext));
      return licenceUtils.getModule(moduleType, false);
    } catch (final IOException e) {
      LOGGER.warn("Cannot get licenseInfo", e);
      return false;
    }
  }

  private LicenceInfo getLicenceInfo(final ExecutionContext executionContext) throws IOException {
    LicenceInfo licenceInfo;
    // Licence info is taken from the context when present. Otherwise the deployed licence is
    // converted, with deployed licence info as the fallback.
    if (executionContext.licenceInfo != null) {
      licenceInfo = executionContext.licenceInfo;
    } else {
      final LicenceFactory licenceFactory = LicenceFactory.getInstance();
      final Licence selmevikLicence = licenceFactory.getDeployedLicence();
      if (selmevikLicence != null) {
        licenceInfo = LicenceFactory.getInstance().convert(selmevikLicence);
      } else {
        licenceInfo = licenceFactory.getDeployedLicenceInfo();
      }
    }
    return licenceInfo;
  }

  public OperationType getOperationType() {
    return OperationType.OTHER_NON_WORKER;
  }

  @Override
  public String toString() {
    return getName();
  }

}
