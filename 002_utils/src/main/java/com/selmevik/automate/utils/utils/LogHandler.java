/*
 * A process-wide singleton that buffers log events in memory for centralized logging until a
 * consumer drains them with removeComponentLogs. The component's own events are stamped with its
 * id, role name, job id and a running line number, while worker events and event batches are
 * stored as given. Any add is refused once the buffer reaches the configured maximum; refusals are
 * only counted, with one warning per drain cycle. configureInstance must run before any add or
 * updateLogHandlerComponent call, and updateLogHandlerComponent must run before
 * addComponentLogEvent, because those read the configuration and the role. The class also starts
 * per-job threads that collect worker logs from a job directory.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.template.AutomateApplication;
import com.selmevik.automate.utils.models.internal.template.AutomateConfiguration;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogHandler {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogHandler.class);

    private AutomateConfiguration automateConfiguration;
    private AutomateApplication automateApplication;
    /**
     * Created eagerly; the constructor is private, so getInstance is the only way in.
     */
    private static LogHandler instance = new LogHandler();

    private SchedulerComponent schedulerComponent;
    /**
     * Starts out true, so a first updateLogHandler(true) changes only the configuration flag.
     */
    private boolean isRunning;
    private String componentId; // the id of the component which the container has
    private String jobId;
    /**
     * Set by watchJob and cleared by startWorkerWatch; it is only read back through
     * getWatchingJob.
     */
    private boolean watchingJob = false;
    /**
     * Maps a job id, as it was when the thread started, to that job's collector thread.
     */
    private Map<String, Thread> workerWatchers;

    private List<LogEventModel> componentLogs;
    // used to track how many log lines have been discarded
    private long totalLogLinesDiscarded;
    /**
     * Line numbers start at 1 and are reset to 1 whenever centralized logging is switched on or
     * off.
     */
    private long logLine = 1;

    private LogHandler() {
        this.isRunning = true;
        this.componentLogs = new ArrayList<>();
        this.workerWatchers = new HashMap<>();
    }

    public static LogHandler getInstance() {
        return instance;
    }

    public void configureInstance(AutomateApplication automateApplication, AutomateConfiguration automateConfiguration) {
        this.automateApplication = automateApplication;
        this.automateConfiguration = automateConfiguration;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * A null id is ignored, so once a component id is set it cannot be cleared through this
     * method.
     */
    public void setComponentId(String id) {
        if (id != null) {
            this.componentId = id;
            // update the ones that exist already in the local logs
            updateComponentLogsId();
        }
    }

    public void updateLogHandlerComponent() {
        // The scheduler and the engine server clear the job id but keep the component id, while an
        // engine takes both ids from the configuration; any other role leaves both ids unchanged.
        this.schedulerComponent = automateConfiguration.getRole();
        switch (automateConfiguration.getRole()) {
            case SCHEDULER:
            case ENGINE_SERVER:
                this.jobId = null;
                break;
            case ENGINE:
                this.componentId = automateConfiguration.getEngineId();
                this.jobId = automateConfiguration.getJobId();
                break;
        }
    }

    public void addWorkerLogEvent(LogEventModel event) {
        // if maxLines reached, discard the event until the stored lines are removed
        int componentLogsSize = componentLogs.size();
        // With a maximum of 1000 and 1000 stored lines the event is dropped; the warning appears
        // only for the first drop since the last drain.
        if (automateConfiguration.getCentralizedLoggingMaxActiveLines() <= componentLogsSize) {
            if (totalLogLinesDiscarded == 0) {
                LOGGER.warn("Discarded log lines: 1. Current log lines in memory: " + componentLogsSize + ". Future related messages will be silenced.");
            }
            totalLogLinesDiscarded++;
        } else {
            synchronized (componentLogs) {
                componentLogs.add(event);
            }
        }
    }

    /**
     * Overwrites the id, component, job id and line number that the event already carries with
     * this handler's current values.
     */
    public void addComponentLogEvent(LogEventModel event) {
        // add the default id of the component
        event.setId(componentId);
        event.setComponent(schedulerComponent.name());
        // add the default job id of the component
        event.setJobId(jobId);
        // set the current log line
        event.setLogLine(logLine);

        int componentLogsSize = componentLogs.size();
        if (automateConfiguration.getCentralizedLoggingMaxActiveLines() <= componentLogsSize) {
            if (totalLogLinesDiscarded == 0) {
                LOGGER.warn("Discarded log lines: 1. Current log lines in memory: " + componentLogsSize + ". Future related messages will be silenced.");
            }
            totalLogLinesDiscarded++;
        } else {
            synchronized (componentLogs) {
                componentLogs.add(event);
            }
        }
        // increment the log line for the next event
        logLine++;
    }

    /**
     * The copy and the clear happen under one lock, so no event is lost or returned twice;
     * resetting the discard counter lets the next overflow warn again.
     */
    public List<LogEventModel> removeComponentLogs() {
        List<LogEventModel> logs;
        synchronized (componentLogs) {
            logs = new ArrayList<>(componentLogs);
            componentLogs.clear();
        }
        if (totalLogLinesDiscarded > 0) {
            LOGGER.warn("Memory log lines cleared. Total discarded log lines: " + totalLogLinesDiscarded);
            totalLogLinesDiscarded = 0;
        }
        return logs;
    }

    /**
     * A batch is kept or dropped as a whole: with a maximum of 100, 90 stored lines and 15 new
     * ones, the total is 105, so all 15 are counted as discarded. A batch that fills the buffer
     * exactly to the maximum is accepted, and an empty list does nothing.
     */
    public void addLogEvents(List<LogEventModel> logEvents) {
        int newLogLines = logEvents.size();
        if (newLogLines > 0) {
            int totalLogLines = componentLogs.size() + newLogLines;
            int componentLogsSize = componentLogs.size();
            if (automateConfiguration.getCentralizedLoggingMaxActiveLines() < totalLogLines) {
                if (totalLogLinesDiscarded == 0) {
                    LOGGER.warn("Discarded log lines: " + newLogLines + ". Current log lines in memory: " + componentLogsSize + ". Future related messages will be silenced.");
                }
                totalLogLinesDiscarded += newLogLines;
            } else {
                synchronized (componentLogs) {
                    componentLogs.addAll(logEvents);
                }
            }
        }
    }

    /**
     * Re-stamps every buffered event with the current component id; setComponentId calls it so
     * that events logged before the id was known carry it.
     */
    public void updateComponentLogsId() {
        synchronized (componentLogs) {
            for (LogEventModel model : componentLogs) {
                model.setId(componentId);
            }
        }
    }

    /**
     * The configuration flag is written even when the state does not change. On a real change, the
     * line counter resets, the adapter starts or stops, and the buffered events are discarded.
     */
    public void updateLogHandler(boolean shouldRun) {
        this.automateConfiguration.setEnableCentralizedLogging(shouldRun);
        if (isRunning == shouldRun) {
            return;
        }

        if (shouldRun) {
            logLine = 1;
            this.automateApplication.startCentralizedLoggingAdapter();
        } else {
            logLine = 1;
            this.automateApplication.stopCentralizedLoggingAdapter();
        }
        synchronized (componentLogs) {
            componentLogs.clear();
        }
        this.isRunning = shouldRun;
    }

    public void watchJob() {
        this.watchingJob = true;
    }

    public void removeJobWatch() {
        // Depends on startWorkerWatch having run under the current job id, because the map lookup
        // is used without a check.
        this.workerWatchers.get(jobId).interrupt();
    }

    public boolean getWatchingJob() {
        return this.watchingJob;
    }

    /**
     * Dashes are removed from the GUID, so "ab-cd" becomes job-abcd, placed under the
     * log-directory system property read here or under the working directory when that property is
     * unset.
     */
    public void startWorkerWatch(String processingJobGuid) {
        this.watchingJob = false;
        String nuixJobId = processingJobGuid.replace("-", "");
        Path jobDir = null;
        String logDir = System.getProperty("nuix.logdir");
        if (logDir != null) {
            jobDir = Paths.get(logDir, "job-" + nuixJobId);
        } else {
            jobDir = Paths.get(System.getProperty("user.dir"), "job-" + nuixJobId);
        }
        WorkerLogsWatchService watchService = new WorkerLogsWatchService();
        // The thread is registered under the job id current at this moment, so a later setJobId
        // changes which thread removeJobWatch will interrupt.
        Thread t = watchService.getThread(jobDir, jobId, nuixJobId);
        t.setName("Selmevik - Worker Log Collector");
        t.start();
        this.workerWatchers.put(this.jobId, t);
    }
}
