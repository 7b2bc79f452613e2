/*
 * Tracks one processing job while its workflow runs. It reports the job model, per-operation
 * statuses, mime-type stats and the current running log, all read from the attached
 * WorkflowExecution. It also buffers utilizations, processing events, dynamic updates and session
 * event infos until a caller drains them. When the execution profile has job timeout settings, the
 * constructor starts a daemon Timer that calls trackProgress once a minute. Each tick stores a
 * progress sample, raises or resolves transient warnings over half of each configured window, and
 * at the full window either aborts the job or skips the current operation. operationFinished and
 * jobFinished resolve outstanding warnings, and jobFinished stops the timer.
 */
package com.selmevik.engine.workers;

import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationEvent;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobProgress;
import com.selmevik.automate.utils.utilization.OperationUtilizationModel;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.utils.TimestampedString;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.automate.utils.workflow.PrintableOption;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.joda.time.DateTime;

/**
 * Job Worker
 *
 */
public class JobWorker {

    /**
     * Shared logger; the debug output in trackProgress is guarded by isDebugEnabled, so its string
     * building only happens when debug logging is on.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobWorker.class);
    /**
     * Supplies localized text from the "SchedulerText" bundle; every warning and error message in
     * the timeout checks is formatted through it.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * The job this worker reports on; getModel refreshes it from the execution and updateJobModel
     * patches it, and both return this same instance rather than a copy.
     */
    private JobModel model;
    /**
     * Null from construction until setWorkflowExecution is called; most readers check for null and
     * fall back to empty or zero results, and trackProgress catches the exceptions a missing
     * execution causes.
     */
    private WorkflowExecution workflowExecution;
    /**
     * Utilizations, processing events and dynamic updates are buffered here by the add methods and
     * emptied by the matching remove methods; every access to these lists happens inside
     * synchronized(this), so a drain cannot lose an item added at the same moment.
     */
    private List<OperationUtilizationModel> utilizations;
    private List<ProcessingJobOperationEvent> processingJobEvents;
    private List<WorkflowDynamicUpdate> workflowDynamicUpdates;
    /**
     * Keyed by EventInfo id, so adding a second info with an id already present replaces the
     * first, and only the latest info per id is handed out by removeSessionEventInfos.
     */
    private Map<String, EventInfo> sessionEventInfos;
    /**
     * Its JobTimeoutSettings drive both the timer setup and every check in trackProgress; when
     * those settings are null, neither the timer nor the checks do anything.
     */
    private ExecutionProfileModel executionProfile;
    /**
     * Progress samples keyed by minute epoch in ascending order; trackProgress adds at most one
     * per minute, prunes those older than the look-back window and holds this map's lock for the
     * whole evaluation.
     */
    private SortedMap<Long, JobProgress> historicalProgresses;
    /**
     * Both stay null when the profile has no timeout settings, which is why jobFinished checks the
     * timer for null before cancelling it.
     */
    private TimerTask progressTimeoutTimerTask;
    private Timer progressTimeoutTimer;
    private Engine engine;
    /**
     * Each of the three checks keeps a flag saying its transient warning is currently shown, plus
     * the operation the warning was attached to, so the warning can later be resolved on that same
     * operation.
     */
    private boolean jobProgressTimeoutWarningTriggered;
    private Operation jobProgressTimeoutWarningTriggeredOnOperation;
    private boolean operationProgressTimeoutWarningTriggered;
    private Operation operationProgressTimeoutWarningTriggeredOnOperation;
    private boolean skipOperationProgressTimeoutWarningTriggered;
    private Operation skipOperationProgressTimeoutWarningTriggeredOnOperation;

    /**
     * Built once in initializeProgressTimer and reused both when a warning is raised and when it
     * is resolved, so the resolved entry carries exactly the same text; each stays null when its
     * timeout hours are not configured.
     */
    private String jobTransientWarningMessage;
    private String operationTransientWarningMessage;
    private String skipOperationTransientWarningMessage;
    /**
     * Position of the operation last skipped by the skip timeout; it stops trackProgress from
     * skipping that position again on later ticks and is reset to null by operationFinished.
     */
    private Integer skippedOperationId;

    /**
     * The progress timer starts here, so with timeout settings present the first trackProgress
     * call runs at once on the timer thread, possibly before setWorkflowExecution has attached an
     * execution.
     */
    public JobWorker(JobModel model, ExecutionProfileModel executionProfile, Engine engine) {
        this.model = model;
        this.executionProfile = executionProfile;
        this.utilizations = new ArrayList<>();
        this.processingJobEvents = new ArrayList<>();
        this.workflowDynamicUpdates = new ArrayList<>();
        this.sessionEventInfos = new HashMap<>();
        this.historicalProgresses = new TreeMap<>();
        this.engine = engine;

        // Called last, after the history map and the profile are assigned, because the first tick
        // can run immediately and reads both.
        this.initializeProgressTimer();
    }

    public Engine getEngine() {
        return engine;
    }

    /**
     * Gets minute epoch
     * @return minute epoch
     */
    public static long getMinuteEpoch() {
        // Whole minutes since the Unix epoch, truncated by integer division; for example 125,000
        // ms becomes 125 seconds and then 2 minutes, so all samples taken within one minute share
        // the same key.
        return DateTime.now().getMillis() / 1000 / 60;
    }

    /**
     * Package-private and invoked from the constructor; without timeout settings it returns before
     * creating the task or the timer, leaving the warning messages null.
     */
    void initializeProgressTimer() {
        // Initialize progress timer
        JobTimeoutSettings jobTimeoutSettings = executionProfile.getJobTimeoutSettings();
        if (jobTimeoutSettings == null) {
            return;
        }
        // One minute in milliseconds, matching the minute resolution of getMinuteEpoch so each
        // tick normally lands on a fresh key.
        final long interval = 1 * 60 * 1000;
        LOGGER.info("Starting progress timer with recurrence of " + interval + " ms");
        // The task only delegates to trackProgress, so every timeout check and every abort or skip
        // it triggers runs on the timer's own thread.
        progressTimeoutTimerTask = new TimerTask() {
            @Override
            public void run() {
                trackProgress();
            }
        };

        if (jobTimeoutSettings.getJobProgressTimeoutHours() != null) {
            // The warning text quotes half the configured hours because warnings are raised over
            // the half window; 2 hours halves to exactly 1.0 and picks the one-argument message,
            // while 6 hours gives 3.0 and the two-argument form with the hours filled in.
            double effectiveTimeoutHours = jobTimeoutSettings.getJobProgressTimeoutHours() / 2.0;
            if (effectiveTimeoutHours == 1.0) {
                jobTransientWarningMessage = iu.getFormattedString("JobWorker.JobProgressTimeoutWarning1", jobTimeoutSettings.getJobProgressMinPercentage());
            }
            else {
                jobTransientWarningMessage = iu.getFormattedString("JobWorker.JobProgressTimeoutWarning2", jobTimeoutSettings.getJobProgressMinPercentage(), effectiveTimeoutHours);
            }
        }

        if (jobTimeoutSettings.getOperationProgressTimeoutHours() != null) {
            // Same half-window rule for the per-operation message, using the operation minimum
            // percentage.
            double effectiveTimeoutHours = jobTimeoutSettings.getOperationProgressTimeoutHours() / 2.0;
            if (effectiveTimeoutHours == 1.0) {
                operationTransientWarningMessage = iu.getFormattedString("JobWorker.OperationProgressTimeoutWarning1", jobTimeoutSettings.getOperationProgressMinPercentage());
            }
            else {
                operationTransientWarningMessage = iu.getFormattedString("JobWorker.OperationProgressTimeoutWarning2", jobTimeoutSettings.getOperationProgressMinPercentage(), effectiveTimeoutHours);
            }
        }

        if (jobTimeoutSettings.getSkipOperationProgressTimeoutHours() != null) {
            // Same pattern again for the skip check, except that the half-window hours reach the
            // formatter as text rather than as a number.
            double effectiveTimeoutHours = jobTimeoutSettings.getSkipOperationProgressTimeoutHours() / 2.0;
            if (effectiveTimeoutHours == 1.0) {
                skipOperationTransientWarningMessage = iu.getFormattedString("JobWorker.SkipOperationProgressTimeoutWarning1", jobTimeoutSettings.getSkipOperationProgressMinPercentage());
            }
            else {
                skipOperationTransientWarningMessage = iu.getFormattedString("JobWorker.SkipOperationProgressTimeoutWarning2", jobTimeoutSettings.getSkipOperationProgressMinPercentage(), "" + effectiveTimeoutHours);
            }
        }

        // A daemon timer, so its thread does not keep the JVM alive; scheduleAtFixedRate with zero
        // delay runs the first tick immediately and later ticks every 60,000 ms, running delayed
        // ticks in quick succession to catch up.
        progressTimeoutTimer = new Timer(true);
        progressTimeoutTimer.scheduleAtFixedRate(progressTimeoutTimerTask, 0, interval);
    }

    /**
     * Handle operationFinished events
     * @param o operation
     */
    public void operationFinished(Operation o) {
        // The operation warning is resolved whenever one is showing, whichever operation finished,
        // while the skip warning is resolved only when the finishing operation was not skipped by
        // the timeout and is the one the warning was attached to.
        if (operationProgressTimeoutWarningTriggered) {
            clearTransientOperationTimeoutWarning();
        }
        if (skipOperationProgressTimeoutWarningTriggered && skippedOperationId == null) {
            clearTransientSkipOperationTimeoutWarning(o);
        }
        // Resetting the marker lets the skip check act again on the next operation, even if that
        // operation ends up at the same position.
        skippedOperationId = null;
    }

    /**
     * Synchronized on this, the monitor the buffer methods also use; any job warning is resolved
     * first, then cancel stops further ticks from being scheduled and purge drops the cancelled
     * task from the timer queue.
     */
    public synchronized void jobFinished() {
        if (jobProgressTimeoutWarningTriggered) {
            clearTransientJobTimeoutWarning();
        }
        try {
            if (progressTimeoutTimer != null) {
                progressTimeoutTimer.cancel();
                progressTimeoutTimer.purge();
            }
        }
        catch (Exception e) {
            // A failure to stop the timer is only logged, with the stack trace at debug level and
            // a short message at warn level, so finishing the job never fails because of it.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot stop timer", e);
            }
            LOGGER.warn("Cannot stop timer, " + ExceptionUtils.getExceptionPrintableMessage(e));
        }
    }

    /**
     * Clears job timeout warning logged to the job by logging the same message with TRANSIENT_WARNING_RESOLVED log level.
     */
    private void clearTransientJobTimeoutWarning() {
        // The flag is reset first so the warning counts as resolved even if both logging attempts
        // below fail.
        jobProgressTimeoutWarningTriggered = false;

        // Try to add the transient warning to the operation level (if we can get the operation where the warning was triggered on)
        try {
            // Passing true marks the message as resolved; if no operation was recorded the field
            // is null, the call throws, and the catch writes the resolution to the workflow log
            // instead. The field is cleared only after a successful call.
            jobProgressTimeoutWarningTriggeredOnOperation.addTransientWarning(jobTransientWarningMessage, true);
            jobProgressTimeoutWarningTriggeredOnOperation = null;
        }
        catch (Exception e) {
            LOGGER.warn("Cannot log message at operation level");
            try {
                // Fallback on logging the message at workflow level if the operation-level logging does not work
                workflowExecution.log(jobTransientWarningMessage, LogLevel.TRANSIENT_WARNING_RESOLVED);
            }
            catch (Exception ee) {
                LOGGER.warn("Cannot log message at workflow level");
            }
        }
    }

    /**
     * Clears operation timeout warning logged to the job by logging the same message with TRANSIENT_WARNING_RESOLVED log level.
     */
    private void clearTransientOperationTimeoutWarning() {
        // Resolves the operation warning the same way as the job warning, using the operation
        // recorded when the operation warning was raised.
        operationProgressTimeoutWarningTriggered = false;

        // Try to add the transient warning to the operation level (if we can get the operation where the warning was triggered on)
        try {
            operationProgressTimeoutWarningTriggeredOnOperation.addTransientWarning(operationTransientWarningMessage, true);
            operationProgressTimeoutWarningTriggeredOnOperation = null;
        }
        catch (Exception e) {
            LOGGER.warn("Cannot log message at operation level");
            try {
                // Fallback on logging the message at workflow level if the operation-level logging does not work
                workflowExecution.log(operationTransientWarningMessage, LogLevel.TRANSIENT_WARNING_RESOLVED);
            }
            catch (Exception ee) {
                LOGGER.warn("Cannot log message at workflow level");
            }
        }
    }

    /**
     * Clears skipOperation timeout warning logged to the job by logging the same message with TRANSIENT_WARNING_RESOLVED log level.
     */
    private void clearTransientSkipOperationTimeoutWarning(Operation o) {
        // The skip warning belongs to one operation, so a null or different operation leaves both
        // the flag and the recorded operation untouched; equals is called on o, so a null recorded
        // operation simply fails the match.
        if (o == null || !o.equals(skipOperationProgressTimeoutWarningTriggeredOnOperation)) {
            // Only clear the warning on the operation it was triggered on
            return;
        }
        // Reached only for the matching operation, so the flag is cleared and the resolved entry
        // is written against the same operation that received the warning.
        skipOperationProgressTimeoutWarningTriggered = false;

        // Try to add the transient warning to the operation level (if we can get the operation where the warning was triggered on)
        try {
            skipOperationProgressTimeoutWarningTriggeredOnOperation.addTransientWarning(skipOperationTransientWarningMessage, true);
            skipOperationProgressTimeoutWarningTriggeredOnOperation = null;
        }
        catch (Exception e) {
            LOGGER.warn("Cannot log message at operation level");
            try {
                // Fallback on logging the message at workflow level if the operation-level logging does not work
                workflowExecution.log(skipOperationTransientWarningMessage, LogLevel.TRANSIENT_WARNING_RESOLVED);
            }
            catch (Exception ee) {
                LOGGER.warn("Cannot log message at workflow level");
            }
        }
    }

    /**
     * Tracks job and operation progresses against timeout settings specified in the execution profile
     *
     * 1. job and operation should have a minimum progress percentage every X hours
     * 2. transient warning is triggered in the job log if progress over the past X/2 hours is below the minimum
     * 3. error is logged and the job is aborted (or the operation skipped) if progress over the past X hours is below the minimum
     */
    public void trackProgress() {
        // Nothing is tracked without an engine, when the engine reports getWorkerAgentOnly, or
        // when the profile lacks timeout settings; in those cases no sample is stored.
        if (engine == null || engine.getWorkerAgentOnly()) {
            return;
        }

        JobTimeoutSettings jobTimeoutSettings = executionProfile.getJobTimeoutSettings();
        if (jobTimeoutSettings == null) {
            return;
        }

        // Compute the time range for which we need to keep previous progress
        long lookBackLength = 0;
        // The look-back window is the longest enabled check in minutes plus one, and a check is
        // enabled only when both its hours and minimum percentage are positive. For example job 4
        // h, operation 1.5 h and skip 0.5 h give 241, 91 and 31 minutes, so 241 minutes of samples
        // are kept.
        if (jobTimeoutSettings.getJobProgressTimeoutHours() != null && jobTimeoutSettings.getJobProgressTimeoutHours() > 0
            && jobTimeoutSettings.getJobProgressMinPercentage() != null && jobTimeoutSettings.getJobProgressMinPercentage() > 0) {
            // Add 1 minute to support widest windows for the longest history
            lookBackLength = (long)(jobTimeoutSettings.getJobProgressTimeoutHours() * 60) + 1;
        }
        if (jobTimeoutSettings.getOperationProgressMinPercentage() != null && jobTimeoutSettings.getOperationProgressMinPercentage() > 0
            && jobTimeoutSettings.getOperationProgressTimeoutHours() != null && jobTimeoutSettings.getOperationProgressTimeoutHours() > 0) {
            // Add 1 minute to support widest windows for the longest history
            long operationlookBackLength = (long)(jobTimeoutSettings.getOperationProgressTimeoutHours() * 60) + 1;
            lookBackLength = Math.max(lookBackLength, operationlookBackLength);
        }
        if (jobTimeoutSettings.getSkipOperationProgressMinPercentage() != null && jobTimeoutSettings.getSkipOperationProgressMinPercentage() > 0
            && jobTimeoutSettings.getSkipOperationProgressTimeoutHours() != null && jobTimeoutSettings.getSkipOperationProgressTimeoutHours() > 0) {
            // Add 1 minute to support widest windows for the longest history
            long skipOperationlookBackLength = (long)(jobTimeoutSettings.getSkipOperationProgressTimeoutHours() * 60) + 1;
            lookBackLength = Math.max(lookBackLength, skipOperationlookBackLength);
        }

        // With no check enabled the look-back stays 0, so no sample is recorded and none of the
        // checks below are evaluated.
        if (lookBackLength > 0) {
            long currentMinuteEpoch = getMinuteEpoch();
            boolean executionAborted = false;

            // Sampling, pruning and all three checks run under the history's lock, so each tick
            // works on one consistent set of samples.
            synchronized (historicalProgresses) {
                int operationId = 0;
                double operationProgressPercentage = 0;
                // Reads the current operation's position and its completion as a percentage; if
                // there is no execution yet or the position does not index the operation list, the
                // exception is swallowed and the sample records operation 0 at 0 percent.
                try {
                    operationId = workflowExecution.getWorkflowExecutionPosition();
                    operationProgressPercentage = 100 * workflowExecution.getWorkflow().operations.get(operationId).getNormalizedPercentageComplete();
                }
                catch (Exception e) {
                    // Fallback to default values if there is an error
                }

                // The sample combines the current operation figures with the job model; the job
                // checks below read its getJobProgressPercentage and the operation and skip checks
                // its getOperationProgressPercentage.
                JobProgress jobProgress = new JobProgress(operationId, operationProgressPercentage, this.model);

                // Keyed by the current minute, so a second tick within the same minute replaces
                // the earlier sample instead of adding another.
                historicalProgresses.put(currentMinuteEpoch, jobProgress);

                // Because the map is sorted ascending, pruning stops at the first key inside the
                // window. With current minute 1000 and a look-back of 241, the threshold is 759:
                // keys below 759 are removed and 759 itself is kept.
                long pastThresholdMinuteEpoch = currentMinuteEpoch - lookBackLength;
                Iterator<Map.Entry<Long, JobProgress>> i = historicalProgresses.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<Long, JobProgress> entry = i.next();
                    if (entry.getKey() >= pastThresholdMinuteEpoch) {
                        break;
                    }
                    else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Removing past progress at " + entry.getKey() + " < pastThresholdMinuteEpoch (" + pastThresholdMinuteEpoch + ")");
                        }
                        i.remove();
                    }
                }

                // Traverse backwards in the historical points, more recent first
                List<Long> timestamps = new ArrayList<>();
                timestamps.addAll(historicalProgresses.keySet());
                Collections.reverse(timestamps);

                // Job progress timeout triggers warning and error
                if (jobTimeoutSettings.getJobProgressTimeoutHours() != null && jobTimeoutSettings.getJobProgressTimeoutHours() > 0
                    && jobTimeoutSettings.getJobProgressMinPercentage() != null && jobTimeoutSettings.getJobProgressMinPercentage() > 0) {

                    // Start with half the timeout to determine if we need to do a warning
                    double effectiveTimeoutHours = jobTimeoutSettings.getJobProgressTimeoutHours() / 2.0;

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Checking for at least " + jobTimeoutSettings.getJobProgressMinPercentage() + "% progress for the past " + effectiveTimeoutHours + " hours (" + effectiveTimeoutHours * 60 + " minutes)");
                    }

                    // Only one sample is compared, the newest one at least as old as the half
                    // window. With current minute 1000 at 35 percent, a sample at 880 at 30
                    // percent, and a minimum of 10, progress is 5 and the warning is set; when no
                    // sample is old enough yet, as early in a job, nothing is flagged.
                    boolean jobProgressTimeoutWarning = false;
                    for (Long timestamp : timestamps) {
                        long minutesPast = currentMinuteEpoch - timestamp;

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Testing timestamp " + timestamp + ", " + minutesPast + " minutes in the past");
                        }

                        // Ages are whole minutes compared against a possibly fractional window, so
                        // 1.25 hours halves to 37.5 minutes and the first sample at least 38
                        // minutes old qualifies.
                        if (minutesPast >= effectiveTimeoutHours * 60) {
                            // Found overdue progress for warning, report checked data
                            JobProgress historicalProgress = historicalProgresses.get(timestamp);
                            double percentageProgressSince = jobProgress.getJobProgressPercentage() - historicalProgress.getJobProgressPercentage();

                            if (percentageProgressSince < jobTimeoutSettings.getJobProgressMinPercentage()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required " + jobTimeoutSettings.getJobProgressMinPercentage() + "% for warnings");
                                }
                                jobProgressTimeoutWarning = true;
                            }
                            else {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is OK vs required " + jobTimeoutSettings.getJobProgressMinPercentage() + "% for warnings");
                                }
                            }
                            // The break ends the scan at the first old-enough sample whether or
                            // not it was slow, so older samples never influence the warning.
                            break;
                        }
                    }
                    // The flag makes warnings fire on transitions only: an entry is logged when
                    // progress becomes too slow and a resolved entry when it recovers, so repeated
                    // slow ticks add no duplicates.
                    if (jobProgressTimeoutWarningTriggered) {
                        if (!jobProgressTimeoutWarning) {
                            // Job progress returned to normal
                            jobProgressTimeoutWarningTriggered = false;
                            // The flag was already cleared just above; the clear method clears it
                            // again and writes the resolved entry with the same message.
                            clearTransientJobTimeoutWarning();
                        }
                    }
                    else if (jobProgressTimeoutWarning) {
                        // First warning
                        jobProgressTimeoutWarningTriggered = true;

                        // first try to log the warning in the job log, at operation level
                        try {
                            // The operation is recorded before the warning is added, so a later
                            // resolve targets it even if adding the warning throws; if the lookup
                            // itself throws, the field keeps its previous value and the warning
                            // goes to the workflow log instead.
                            Operation o = workflowExecution.getWorkflow().operations.get(workflowExecution.getWorkflowExecutionPosition());
                            jobProgressTimeoutWarningTriggeredOnOperation = o;
                            // see if we can add a transient warning to the operation at the operation level
                            o.addTransientWarning(jobTransientWarningMessage, false);
                        }
                        catch (Exception e) {
                            LOGGER.warn("Cannot log message at operation level");
                            try {
                                // fallback on logging it at workflow level
                                workflowExecution.log(jobTransientWarningMessage, LogLevel.TRANSIENT_WARNING_TRIGGERED);
                            }
                            catch (Exception ee) {
                                LOGGER.warn("Cannot log message at workflow level");
                            }
                        }
                    }

                    // Test the same sets for error this time, at the full timeout level
                    jobTimeoutScan: for (Long timestamp : timestamps) {
                        long minutesPast = currentMinuteEpoch - timestamp;
                        // For a 4-hour timeout this needs a sample at least 240 minutes old, which
                        // the 241-minute look-back keeps available.
                        if (minutesPast >= jobTimeoutSettings.getJobProgressTimeoutHours() * 60) {
                            // Found overdue progress for error, report checked data
                            JobProgress historicalProgress = historicalProgresses.get(timestamp);
                            double percentageProgressSince = jobProgress.getJobProgressPercentage() - historicalProgress.getJobProgressPercentage();

                            if (percentageProgressSince < jobTimeoutSettings.getJobProgressMinPercentage()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required " + jobTimeoutSettings.getJobProgressMinPercentage() + "% for errors");
                                }

                                String errorMessage;
                                // Exactly one hour selects the one-argument message; any other
                                // value is quoted in the two-argument form.
                                if (jobTimeoutSettings.getJobProgressTimeoutHours() == 1.0) {
                                    errorMessage = iu.getFormattedString("JobWorker.JobProgressTimeoutError1", jobTimeoutSettings.getJobProgressMinPercentage());
                                }
                                else {
                                    errorMessage = iu.getFormattedString("JobWorker.JobProgressTimeoutError2", jobTimeoutSettings.getJobProgressMinPercentage(), jobTimeoutSettings.getJobProgressTimeoutHours());
                                }

                                // first try to log the error in the job log, at operation level
                                try {
                                    // The error is recorded as a regular, non-transient warning on
                                    // the current operation, or as a WARNING entry in the workflow
                                    // log if that fails, and is never resolved later.
                                    Operation o = workflowExecution.getWorkflow().operations.get(workflowExecution.getWorkflowExecutionPosition());
                                    // see if we can add a warning at the operation level
                                    o.addWarning(errorMessage);
                                }
                                catch (Exception e) {
                                    LOGGER.warn("Cannot log message at operation level");
                                    try {
                                        // fallback on logging it at workflow level
                                        workflowExecution.log(errorMessage, LogLevel.WARNING);
                                    }
                                    catch (Exception ee) {
                                        LOGGER.warn("Cannot log message at workflow level");
                                    }
                                }

                                // Setting the flag keeps the operation and skip checks from
                                // running in this tick on a job that has just been aborted.
                                executionAborted = true;
                                engine.abort();
                            }
                            break jobTimeoutScan;
                        }
                    }
                }

                // Assigned only inside the branch below and not read outside it.
                boolean operationProgressTimeoutWarning;
                // Operation progress timeout triggers warning and error
                if (!executionAborted && jobTimeoutSettings.getOperationProgressTimeoutHours() != null && jobTimeoutSettings.getOperationProgressTimeoutHours() > 0
                    && jobTimeoutSettings.getOperationProgressMinPercentage() != null && jobTimeoutSettings.getOperationProgressMinPercentage() > 0) {

                    // Start with half the timeout to determine if we need to do a warning
                    double effectiveTimeoutHours = jobTimeoutSettings.getOperationProgressTimeoutHours() / 2.0;

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Checking for at least " + jobTimeoutSettings.getOperationProgressMinPercentage() + "% progress for operation for the past " + effectiveTimeoutHours + " hours (" + effectiveTimeoutHours * 60 + " minutes)");
                    }

                    operationProgressTimeoutWarning = false;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("jobProgress:" + jobProgress);
                    }

                    for (Long timestamp : timestamps) {
                        long minutesPast = currentMinuteEpoch - timestamp;

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Testing timestamp " + timestamp + ", " + minutesPast + " minutes in the past");
                        }

                        if (minutesPast >= effectiveTimeoutHours * 60) {
                            // Found overdue progress for warning, report checked data
                            JobProgress historicalProgress = historicalProgresses.get(timestamp);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("historicalProgress:" + historicalProgress);
                            }

                            double percentageProgressSince = jobProgress.getOperationProgressPercentage() - historicalProgress.getOperationProgressPercentage();

                            // A sample taken while a different operation was running is never
                            // counted as slow, because its percentage belongs to that other
                            // operation; moving from operation 2 at 90 percent to operation 3 at 5
                            // percent gives a negative difference but no warning.
                            if (historicalProgress.getOperationId() == jobProgress.getOperationId() && percentageProgressSince < jobTimeoutSettings.getOperationProgressMinPercentage()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required " + jobTimeoutSettings.getOperationProgressMinPercentage() + "% for warnings");
                                }
                                operationProgressTimeoutWarning = true;
                            }
                            else {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is OK vs required " + jobTimeoutSettings.getOperationProgressMinPercentage() + "% for warnings");
                                }
                            }
                            break;
                        }
                    }

                    // Same transition rule as the job warning, with its own flag and its own
                    // recorded operation.
                    if (operationProgressTimeoutWarningTriggered) {
                        if (!operationProgressTimeoutWarning) {
                            // Operation progress returned to normal
                            operationProgressTimeoutWarningTriggered = false;
                            clearTransientOperationTimeoutWarning();
                        }
                    }
                    else if (operationProgressTimeoutWarning) {
                        // First warning
                        operationProgressTimeoutWarningTriggered = true;

                        // first try to log the warning in the job log, at operation level
                        try {
                            // As with the job warning, the operation is recorded before the
                            // transient warning is added, so operationFinished or a later tick can
                            // resolve it there.
                            Operation o = workflowExecution.getWorkflow().operations.get(workflowExecution.getWorkflowExecutionPosition());
                            operationProgressTimeoutWarningTriggeredOnOperation = o;
                            // see if we can add a transient warning to the operation at the operation level
                            o.addTransientWarning(operationTransientWarningMessage, false);
                        }
                        catch (Exception e) {
                            LOGGER.warn("Cannot log message at operation level");
                            try {
                                // fallback on logging it at workflow level
                                workflowExecution.log(operationTransientWarningMessage, LogLevel.TRANSIENT_WARNING_TRIGGERED);
                            }
                            catch (Exception ee) {
                                LOGGER.warn("Cannot log message at workflow level");
                            }
                        }
                    }

                    // Test the same sets for error this time, at the full timeout level
                    operationTimeoutScan: for (Long timestamp : timestamps) {
                        long minutesPast = currentMinuteEpoch - timestamp;
                        if (minutesPast >= jobTimeoutSettings.getOperationProgressTimeoutHours() * 60) {
                            // Found overdue progress for error, report checked data
                            JobProgress historicalProgress = historicalProgresses.get(timestamp);
                            double percentageProgressSince = jobProgress.getOperationProgressPercentage() - historicalProgress.getOperationProgressPercentage();

                            // Like the warning test, the error requires the sample to come from
                            // the same operation; otherwise the scan still stops here without an
                            // error.
                            if (historicalProgress.getOperationId() == jobProgress.getOperationId() && percentageProgressSince < jobTimeoutSettings.getOperationProgressMinPercentage()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required " + jobTimeoutSettings.getOperationProgressMinPercentage() + "% for errors");
                                }

                                String errorMessage;
                                // One hour exactly selects the singular message, any other value
                                // the form that quotes the hours.
                                if (jobTimeoutSettings.getOperationProgressTimeoutHours() == 1.0) {
                                    errorMessage = iu.getFormattedString("JobWorker.OperationProgressTimeoutError1", jobTimeoutSettings.getOperationProgressMinPercentage());
                                }
                                else {
                                    errorMessage = iu.getFormattedString("JobWorker.OperationProgressTimeoutError2", jobTimeoutSettings.getOperationProgressMinPercentage(), jobTimeoutSettings.getOperationProgressTimeoutHours());
                                }

                                // first try to log the error in the job log, at operation level
                                try {
                                    Operation o = workflowExecution.getWorkflow().operations.get(workflowExecution.getWorkflowExecutionPosition());
                                    // see if we can add a warning at the operation level
                                    o.addWarning(errorMessage);
                                }
                                catch (Exception e) {
                                    LOGGER.warn("Cannot log message at operation level");
                                    try {
                                        // fallback on logging it at workflow level
                                        workflowExecution.log(errorMessage, LogLevel.WARNING);
                                    }
                                    catch (Exception ee) {
                                        LOGGER.warn("Cannot log message at workflow level");
                                    }
                                }

                                // Marking the abort stops the skip check below from running on
                                // this tick.
                                executionAborted = true;
                                engine.abort();
                            }
                            break operationTimeoutScan;
                        }
                    }
                }

                // Skip operation timeout triggers skipping the current operation
                Integer currentOperationId = null;
                // The position is read only when an execution is attached; without one,
                // currentOperationId and o stay null and the skip check below does not run.
                if (workflowExecution != null) {
                    currentOperationId = workflowExecution.getWorkflowExecutionPosition();
                }

                Operation o = null;
                // Looking up the operation can throw, for instance when the position is outside
                // the list; the failure is logged at debug level and o stays null.
                try {
                    if (workflowExecution != null) {
                        o = workflowExecution.getWorkflow().operations.get(workflowExecution.getWorkflowExecutionPosition());
                    }
                }
                catch (Exception e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Cannot access current operation", e);
                    }
                }

                // The skip check needs a skippable current operation that the timeout has not
                // already skipped at this position, no abort in this tick, and positive skip hours
                // and minimum percentage.
                if (currentOperationId != null
                    && o != null
                    && o.skippable
                    && (skippedOperationId == null || !skippedOperationId.equals(currentOperationId))
                    && !executionAborted && jobTimeoutSettings.getSkipOperationProgressTimeoutHours() != null && jobTimeoutSettings.getSkipOperationProgressTimeoutHours() > 0
                    && jobTimeoutSettings.getSkipOperationProgressMinPercentage() != null && jobTimeoutSettings.getSkipOperationProgressMinPercentage() > 0) {

                    // Start with half the timeout to determine if we need to do a warning
                    double effectiveTimeoutHours = jobTimeoutSettings.getSkipOperationProgressTimeoutHours() / 2.0;

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Checking for at least " + jobTimeoutSettings.getSkipOperationProgressMinPercentage() + "% progress for skipOperation for the past " + effectiveTimeoutHours + " hours (" + effectiveTimeoutHours * 60 + " minutes)");
                    }

                    boolean skipOperationProgressTimeoutWarning = false;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("jobProgress:" + jobProgress);
                    }

                    for (Long timestamp : timestamps) {
                        long minutesPast = currentMinuteEpoch - timestamp;

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Testing timestamp " + timestamp + ", " + minutesPast + " minutes in the past");
                        }

                        // Same half-window test as the operation check, compared against the skip
                        // minimum percentage instead.
                        if (minutesPast >= effectiveTimeoutHours * 60) {
                            // Found overdue progress for warning, report checked data
                            JobProgress historicalProgress = historicalProgresses.get(timestamp);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("historicalProgress:" + historicalProgress);
                            }

                            double percentageProgressSince = jobProgress.getOperationProgressPercentage() - historicalProgress.getOperationProgressPercentage();

                            // As in the operation check, samples from a different operation never
                            // count as slow, so a new operation starts with a clean history for
                            // this check.
                            if (historicalProgress.getOperationId() == jobProgress.getOperationId() && percentageProgressSince < jobTimeoutSettings.getSkipOperationProgressMinPercentage()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required " + jobTimeoutSettings.getSkipOperationProgressMinPercentage() + "% for warnings");
                                }
                                skipOperationProgressTimeoutWarning = true;
                            }
                            else {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is OK vs required " + jobTimeoutSettings.getSkipOperationProgressMinPercentage() + "% for warnings");
                                }
                            }
                            break;
                        }
                    }

                    // When the slow state ends, the flag is cleared here;
                    // clearTransientSkipOperationTimeoutWarning then writes the resolved entry
                    // only if o is the operation the warning was attached to.
                    if (skipOperationProgressTimeoutWarningTriggered) {
                        if (!skipOperationProgressTimeoutWarning) {
                            // SkipOperation progress returned to normal
                            skipOperationProgressTimeoutWarningTriggered = false;
                            clearTransientSkipOperationTimeoutWarning(o);
                        }
                    }
                    else if (skipOperationProgressTimeoutWarning) {
                        // First warning
                        skipOperationProgressTimeoutWarningTriggered = true;

                        // first try to log the warning in the job log, at skipOperation level
                        try {
                            // o is known to be non-null here, so the recorded operation is always
                            // the one this skip warning targets, even if adding the warning
                            // throws.
                            skipOperationProgressTimeoutWarningTriggeredOnOperation = o;
                            // see if we can add a transient warning to the skipOperation at the skipOperation level
                            o.addTransientWarning(skipOperationTransientWarningMessage, false);
                        }
                        catch (Exception e) {
                            LOGGER.warn("Cannot log message at skipOperation level");
                            try {
                                // fallback on logging it at workflow level
                                workflowExecution.log(skipOperationTransientWarningMessage, LogLevel.TRANSIENT_WARNING_TRIGGERED);
                            }
                            catch (Exception ee) {
                                LOGGER.warn("Cannot log message at workflow level");
                            }
                        }
                    }

                    // Test the same sets for error this time, at the full timeout level
                    for (Long timestamp : timestamps) {
                        long minutesPast = currentMinuteEpoch - timestamp;
                        // With skip hours of 1, for example, this needs a sample at least 60
                        // minutes old from the same operation whose gain is below the skip
                        // minimum.
                        if (minutesPast >= jobTimeoutSettings.getSkipOperationProgressTimeoutHours() * 60) {
                            // Found overdue progress for error, report checked data
                            JobProgress historicalProgress = historicalProgresses.get(timestamp);
                            double percentageProgressSince = jobProgress.getOperationProgressPercentage() - historicalProgress.getOperationProgressPercentage();

                            if (historicalProgress.getOperationId() == jobProgress.getOperationId() && percentageProgressSince < jobTimeoutSettings.getSkipOperationProgressMinPercentage()) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Progress of " + percentageProgressSince + "% is lower than required " + jobTimeoutSettings.getSkipOperationProgressMinPercentage() + "% for errors");
                                }

                                String errorMessage;
                                // One hour exactly selects the singular message; other values are
                                // passed to the formatter as text.
                                if (jobTimeoutSettings.getSkipOperationProgressTimeoutHours() == 1.0) {
                                    errorMessage = iu.getFormattedString("JobWorker.SkipOperationProgressTimeoutError1", jobTimeoutSettings.getSkipOperationProgressMinPercentage());
                                }
                                else {
                                    errorMessage = iu.getFormattedString("JobWorker.SkipOperationProgressTimeoutError2", jobTimeoutSettings.getSkipOperationProgressMinPercentage(), "" + jobTimeoutSettings.getSkipOperationProgressTimeoutHours());
                                }

                                // first try to log the error in the job log, at skipOperation level
                                try {
                                    // see if we can add a warning at the skipOperation level
                                    o.addWarning(errorMessage);
                                }
                                catch (Exception e) {
                                    LOGGER.warn("Cannot log message at skipOperation level");
                                    try {
                                        // fallback on logging it at workflow level
                                        workflowExecution.log(errorMessage, LogLevel.WARNING);
                                    }
                                    catch (Exception ee) {
                                        LOGGER.warn("Cannot log message at workflow level");
                                    }
                                }

                                // The position is stored before skipping so later ticks that still
                                // see this position do not skip it again; operationFinished clears
                                // it once the operation ends.
                                skippedOperationId = workflowExecution.getWorkflowExecutionPosition();
                                workflowExecution.skipOperation(workflowExecution.getWorkflowExecutionPosition());
                            }
                            // The scan stops at the first sample old enough, whether or not the
                            // operation was skipped.
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * Gets the workflow
     *
     * @return workflow
     */
    public Workflow getWorkflow() {
        // Delegates straight to the attached execution without a null check, so it relies on
        // setWorkflowExecution having been called.
        return workflowExecution.getWorkflow();
    }

    /**
     * Gets operation statuses
     * @return operation statuses
     */
    public List<OperationStatus> getOperations() {
        // One status per operation in workflow order, each tagged with this job's ID; the list is
        // empty when no execution, workflow or operation list is available.
        List<OperationStatus> operationStatuses = new ArrayList<>();

        if (workflowExecution != null && workflowExecution.getWorkflow() != null &&
                workflowExecution.getWorkflow().operations != null) {

            for (Operation operation : workflowExecution.getWorkflow().operations) {
                OperationStatus operationStatus = operationToOperationStatus(operation, model.getId());
                operationStatuses.add(operationStatus);
            }
        }
        return operationStatuses;
    }

    /**
     * Gets operation mime type stats
     * @return operation mime type stats
     */
    public List<OperationMimeTypeStats> getOperationMimeTypeStats() {
        List<OperationMimeTypeStats> operationMimeTypeStats = new ArrayList<>();

        if (workflowExecution != null && workflowExecution.getWorkflow() != null &&
                workflowExecution.getWorkflow().operations != null) {

            for (Operation operation : workflowExecution.getWorkflow().operations) {
                // An operation is included if it uses workers or already has at least one mime
                // type entry in its stats; operations with neither are left out entirely.
                if (operation.getUsesWorkers() ||
                        (operation.getOperationStats() != null &&
                                operation.getOperationStats().getOperationMimeTypeStats() != null &&
                                operation.getOperationStats().getOperationMimeTypeStats().size() > 0)) {

                    OperationMimeTypeStats operationStats = new OperationMimeTypeStats(operation.getOperationStats());

                    // The index comes from the execution's position for the operation rather than
                    // from the loop, and the job ID is added so each entry can be attributed to
                    // this job.
                    operationStats.setOperationIndex(workflowExecution.getOperationPosition(operation));
                    operationStats.setJobId(model.getId());

                    operationMimeTypeStats.add(operationStats);
                }
            }
        }
        return operationMimeTypeStats;
    }

    /**
     * Gets running log
     * @return running log
     */
    public RunningLogEventsModel getRunningLog() {
        List<TimestampedString> runningLog = new ArrayList<>();
        // -1 signals to the caller that no running log was returned.
        int runningLogIndex = -1;
        if (workflowExecution != null && workflowExecution.getWorkflow() != null && workflowExecution.getWorkflow().operations != null) {
            // running log can only be obtained for the current running operation
            int position = workflowExecution.getWorkflowExecutionPosition();
            // Only the current operation's log is returned, and only when the position indexes the
            // list and the operation uses workers or has logged at least one line; otherwise an
            // empty list with index -1 is returned.
            if (position > -1 && position < workflowExecution.getWorkflow().operations.size() && (workflowExecution.getWorkflow().operations.get(position).getUsesWorkers() || workflowExecution.getWorkflow().operations.get(position).getRunningLog().getLog().size() > 0)) {
                runningLog = workflowExecution.getWorkflow().operations.get(position).getRunningLog().getLog();
                runningLogIndex = position;
            }
        }

        // This local model shadows the job model field, which is why the job ID is read through
        // this.model.
        RunningLogEventsModel model = new RunningLogEventsModel();

        model.setJobId(this.model.getId());
        model.setRunningLogs(runningLog);
        model.setRunningLogIndex(runningLogIndex);

        return model;
    }

    /**
     * Gets workflow execution
     * @return workflow execution
     */
    public WorkflowExecution getWorkflowExecution() {
        return workflowExecution;
    }

    /**
     * Gets job model
     * @return job model
     */
    public JobModel getModel() {
        // With an execution attached, the job's state, running position, percentage, warnings and
        // soft errors are refreshed from it before the same model instance is returned.
        if (workflowExecution != null) {
            ExecutionState executionState = workflowExecution.getExecutionState();
            // Insertion-ordered sets collect every operation's warnings and soft error messages so
            // that job-level entries already reported by an operation can be filtered out below.
            Set<String> operationWarningMessages = new LinkedHashSet<>();
            Set<String> operationSoftErrorMessages = new LinkedHashSet<>();

            model.setExecutionState(executionState);
            model.setRunningOperationId(workflowExecution.getWorkflowExecutionPosition());

            Workflow workflow = workflowExecution.getWorkflow();

            double percentageComplete = 0.0;
            if (workflow != null && workflow.operations != null) {
                Integer lastFinishedOperationId = null;
                int operationId = 0;
                for (Operation operation : workflow.operations) {
                    operationWarningMessages.addAll(operation.getWarningMessages());

                    if (operation.getEncounteredSoftError()) {
                        operationSoftErrorMessages.add(operation.getErrorMessage());
                    }

                    // Keeps the index of the last finished operation in list order, used only when
                    // no operation is in an active or stopped state.
                    if (operation.executionState == ExecutionState.FINISHED) {
                        lastFinishedOperationId = operationId;
                    }

                    // For an operation in any of these states, progress counts the operations
                    // before it as complete plus its own fraction; with 4 operations and operation
                    // 2 half done, that is 100 * 2.5 / 4 = 62.5. If several operations match, the
                    // last one in the list wins, capped at 100.
                    if (operation.executionState == ExecutionState.RUNNING
                            || operation.executionState == ExecutionState.PAUSING
                            || operation.executionState == ExecutionState.PAUSED
                            || operation.executionState == ExecutionState.STOPPING
                            || operation.executionState == ExecutionState.STOPPED
                            || operation.executionState == ExecutionState.SOFT_ERROR
                            || operation.executionState == ExecutionState.ERROR) {

                        percentageComplete = 100.0 * (operationId + operation.getNormalizedPercentageComplete()) / workflow.operations.size();
                        percentageComplete = Math.min(percentageComplete, 100.00);
                    }

                    operationId++;
                }

                // With no active operation, progress falls back to everything up to the last
                // finished one; if operations 0 and 1 of 4 are finished, that is 100 * 2 / 4 = 50.
                // An active first operation still at 0 percent also takes this path.
                if (percentageComplete == 0.0 && lastFinishedOperationId != null) {
                    percentageComplete = 100.0 * (lastFinishedOperationId + 1.0) / workflow.operations.size();
                    percentageComplete = Math.min(percentageComplete, 100.00);
                }
            }

            Set<String> workflowUniqueWarningMessages = new LinkedHashSet<>();

            // Keeps only job-level warnings that no operation reported, dropping repeats while
            // preserving the order in which each first appeared.
            for (String workflowWarningMessage : model.getWarnings()) {
                if (!operationWarningMessages.contains(workflowWarningMessage)) {
                    workflowUniqueWarningMessages.add(workflowWarningMessage);
                }
            }

            List<String> workflowWarningMessages = new ArrayList<>();
            workflowWarningMessages.addAll(workflowUniqueWarningMessages);
            model.setWarnings(workflowWarningMessages);

            // Soft errors are filtered the same way, against the error messages of operations that
            // hit a soft error.
            Set<String> workflowUniqueSoftErrorMessages = new LinkedHashSet<>();
            for (String workflowSoftErrorMessage : model.getSoftErrors()) {
                if (!operationSoftErrorMessages.contains(workflowSoftErrorMessage)) {
                    workflowUniqueSoftErrorMessages.add(workflowSoftErrorMessage);
                }
            }

            List<String> workflowSoftErrors = new ArrayList<>(workflowUniqueSoftErrorMessages);
            model.setSoftErrors(workflowSoftErrors);

            // A job that has not started or is pending reports 0 regardless of what its operations
            // show.
            if (executionState == ExecutionState.NOT_STARTED || executionState == ExecutionState.PENDING) {
                percentageComplete = 0.0;
            }

            // A finished job reports 100, while a paused job keeps the percentage stored earlier,
            // so pausing does not change the displayed figure.
            if (model.getExecutionState().equals(ExecutionState.FINISHED)) {
                model.setPercentageComplete(100.0);
            }
            else if (!model.getExecutionState().equals(ExecutionState.PAUSED)) {
                model.setPercentageComplete(percentageComplete);
            }
        }
        else {
            // Without an execution the job is reported as not started at 0 percent.
            model.setExecutionState(ExecutionState.NOT_STARTED);
            model.setPercentageComplete(0.0);

            if (model.getExecutionState().equals(ExecutionState.FINISHED)) {
                model.setPercentageComplete(100.0);
            }
        }
        return model;
    }

    /**
     * Sets workflow execution
     * @param workflowExecution workflow execution
     */
    public void setWorkflowExecution(WorkflowExecution workflowExecution) {
        this.workflowExecution = workflowExecution;
    }

    /**
     * Removes utilizations
     * @return utilizations
     */
    public List<OperationUtilizationModel> removeUtilizations() {
        List<OperationUtilizationModel> currentUtilizations;

        // Drains the buffer under the same lock the add method uses, returning items oldest first
        // and leaving the buffer empty; with nothing buffered the result is an empty list.
        synchronized(this) {
            currentUtilizations = new ArrayList<>();
            while (utilizations.size() > 0) {
                currentUtilizations.add(utilizations.remove(0));
            }
        }

        return currentUtilizations;
    }

    /**
     * Removes processing events
     * @return processing events
     */
    public List<ProcessingJobOperationEvent> removeProcessingEvents() {
        List<ProcessingJobOperationEvent> currentProcessingEvents;

        // Same drain pattern for processing events, returned in the order they were added.
        synchronized(this) {
            currentProcessingEvents = new ArrayList<>();
            while (processingJobEvents.size() > 0) {
                currentProcessingEvents.add(processingJobEvents.remove(0));
            }
        }

        return currentProcessingEvents;
    }

    /**
     * Removes workflow dynamic updates
     * @return workflow dynamic updates
     */
    public List<WorkflowDynamicUpdate> removeWorkflowDynamicUpdates() {
        List<WorkflowDynamicUpdate> currentWorkflowDynamicUpdates;

        // Same drain pattern for dynamic updates.
        synchronized(this) {
            currentWorkflowDynamicUpdates = new ArrayList<>();
            while (workflowDynamicUpdates.size() > 0) {
                currentWorkflowDynamicUpdates.add(workflowDynamicUpdates.remove(0));
            }
        }

        return currentWorkflowDynamicUpdates;
    }

    /**
     * Removes session event infos
     * @return session event infos
     */
    public List<EventInfo> removeSessionEventInfos() {
        List<EventInfo> currentEventInfos;

        // Returns one info per distinct ID, in the map's iteration order rather than the order
        // they were added, and empties the map in the same locked step.
        synchronized(this) {
            currentEventInfos = new ArrayList<>();
            currentEventInfos.addAll(sessionEventInfos.values());
            sessionEventInfos.clear();
        }

        return currentEventInfos;
    }

    /**
     * Adds session event info
     * @param eventInfo event info
     */
    public void addSessionEventInfo(EventInfo eventInfo) {
        synchronized(this) {
            // A later info with an ID already present overwrites the earlier one instead of adding
            // a second entry.
            sessionEventInfos.put(eventInfo.getId(), eventInfo);
        }
    }

    /**
     * Gets session event count
     * @return session event count
     */
    public long getSessionEventCount() {
        // Counts the distinct IDs added since the last drain.
        if (sessionEventInfos == null) {
            return 0;
        }

        return sessionEventInfos.size();
    }

    /**
     * Adds utilization
     * @param operationUtilizationModel operation utilization model
     */
    public void addUtilization(OperationUtilizationModel operationUtilizationModel) {
        synchronized(this) {
            utilizations.add(operationUtilizationModel);
        }
    }

    /**
     * Adds processing event
     * @param processingJobOperationEvent processing job operation event
     */
    public void addProcessingEvent(ProcessingJobOperationEvent processingJobOperationEvent) {
        synchronized(this) {
            processingJobEvents.add(processingJobOperationEvent);
        }
    }

    /**
     * Adds workflow dynamic update
     * @param workflowDynamicUpdate workflow dynamic update
     */
    public void addWorkflowDynamicUpdate(WorkflowDynamicUpdate workflowDynamicUpdate) {
        synchronized(this) {
            workflowDynamicUpdates.add(workflowDynamicUpdate);
        }
    }

    /**
     * Converts operation to operation status
     * @param operation operation
     * @param jobId job ID
     * @return operation status
     */
    public OperationStatus operationToOperationStatus(Operation operation, String jobId) {
        OperationStatus o = new OperationStatus();

        o.setJobId(jobId);
        o.setExecutionState(operation.executionState);
        o.setName(operation.getName());
        o.setNotes(operation.notes);
        o.setUsesWorkers(operation.getUsesWorkers());

        // Optional values are copied inside their own try blocks; when the ETA, start time or
        // finish time is null, calling getMillis on it throws and that field is simply left unset
        // on the status.
        try {
            o.setEta(operation.getEta().getMillis());
        }
        catch (Exception ex) {
            // ETA not set
        }

        try {
            o.setStartedDate(operation.startDateTime.getMillis());
        }
        catch (Exception ex) {
            // started date not set
        }

        try {
            o.setFinishedDate(operation.finishedDateTime.getMillis());
        }
        catch (Exception ex) {
            // finished date not set
        }

        o.setExecutionPosition(operation.executionPosition);
        o.setWorkflowPosition(operation.workflowPosition);
        o.setWarnings(operation.getWarningMessages());
        o.setError(operation.getErrorMessage());
        // The operation's normalized fraction is scaled to a percentage, so 0.25 becomes 25.
        o.setPercentageComplete(operation.getNormalizedPercentageComplete() * 100.0);

        // Operations that have not started get an empty progress text, while finished and running
        // ones both show the printable status.
        if (operation.finishedRunning()) {
            o.setProgressText(operation.getPrintableStatus());
        }
        else if (operation.executionState == ExecutionState.NOT_STARTED) {
            o.setProgressText("");
        }
        else {
            o.setProgressText(operation.getPrintableStatus());
        }

        List<PrintableOption> options = WorkflowRenderer.getOperationPrintableOptions(operation, false);

        o.setOptions(options);
        o.setSkippable(operation.skippable);

        return o;
    }

    /**
     * Updates job model
     * @param newJobModel new job model
     * @return job model
     */
    public JobModel updateJobModel(JobModel newJobModel) {
        // Only fields that are non-null in the update are applied, so a partial update leaves
        // every other field of the job model unchanged.
        if (newJobModel.getConfidential() != null) {
            model.setConfidential(newJobModel.getConfidential());
        }
        if (newJobModel.getResourcePoolId() != null) {
            model.setResourcePoolId(newJobModel.getResourcePoolId());
            // ID changed, so the name is reset
            model.setResourcePoolName("");
        }
        if (newJobModel.getExecutionProfileId() != null) {
            model.setExecutionProfileId(newJobModel.getExecutionProfileId());
            // ID changed, so the name is reset
            model.setExecutionProfileName("");
        }
        if (newJobModel.getPriority() != null) {
            model.setPriority(newJobModel.getPriority());
        }

        // The worker's own model is returned, the same object getModel later refreshes and hands
        // out.
        return model;
    }
}
