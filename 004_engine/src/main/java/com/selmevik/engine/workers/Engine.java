/*
 * Runs one job at a time for a remote server: the object exports itself over Java RMI, takes
 * commands such as configure, run, stop, pause and abort, creates a Nuix engine under the given
 * licence source and drives a WorkflowExecution through it. The constructor binds the stub and
 * starts a keep-alive timer. Every server command refreshes lastKeepAlivePing, and the timer
 * closes the application once pings stop. configure stores the job data, picks the execution mode
 * and calls initializeNuixEngine, which builds the engine, licence session, workflow execution and
 * listener on a worker thread bounded by the engine timeout. runBootstrappedJob may only follow
 * once the model status is PENDING. Status, events, utilizations and logs are queued in the
 * JobWorker and in executionLogs by the listener, and the server drains them by polling methods
 * that return the shared EngineModel.
 */
package com.selmevik.engine.workers;

import com.nuix.script.impl.processor.DefaultWorkerBroker;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.nuixlicensesource.RelayType;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationEvent;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.RemoteWorkersSpecModel;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.MimeType;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.OperationUtilizationModel;
import com.selmevik.automate.utils.utils.CommandLineUtils;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.automate.utils.workers.EngineStub;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.automate.utils.workflow.Parameters;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.dropwizard.utils.resources.VersionResources;
import com.selmevik.engine.EngineApplication;
import com.selmevik.engine.EngineConfiguration;
import com.selmevik.engine.nuix.EngineFactory;
import com.selmevik.engine.nuix.NuixLicenseException;
import com.selmevik.engine.utils.ExecutionProfileUtils;
import com.selmevik.jar.utils.LibraryUtils;
import com.selmevik.workflow.core.execution.operations.CloseCaseOperation;
import com.selmevik.workflow.core.execution.operations.DatasetOperation;
import com.selmevik.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflow.core.execution.operations.OcrOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.ScheduleEventOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperationImplementation;
import com.selmevik.workflow.core.execution.operations.WorkerBasedOperation;
import com.selmevik.workflow.core.execution.workflow.UserCancelledException;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;
import com.selmevik.workflow.core.licence.UtilizationUtils;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import nuix.ItemType;
import nuix.ItemTypeUtility;
import nuix.Licence;
import nuix.ProcessingJob;
import nuix.Utilities;
import nuix.WorkerAgent;
import nuix.WorkerAgentStatus;

import org.apache.tools.ant.types.Commandline;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Main task code that performs runs a job.
 */
public class Engine implements com.selmevik.workflow.core.execution.workflow.Engine, EngineStub, Closeable {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(Engine.class);
    /**
     * Localized text lookups for log lines, errors and messages written into the models come from
     * the "SchedulerText" bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Looked up in the constructor from the configured local port; this stub is bound in it under
     * the engine id and unbound again in close.
     */
    private transient java.rmi.registry.Registry registry;
    private EngineApplication engineApplication;
    private EngineConfiguration configuration;

    /**
     * Shared status object handed back by most commands; its status field drives which commands
     * are accepted, e.g. standby needs INITIALIZED and runBootstrappedJob needs PENDING.
     */
    private EngineModel model;
    /**
     * Daemon timer created by schedulerKeepAliveTimer; its task runs keepAliveCheck at a fixed
     * rate equal to the configured keep-alive period.
     */
    private java.util.Timer keepAliveTimer;

    private TimerTask keepAliveTimerTask;
    /**
     * UTC epoch millis of the last server command; keepAliveCheck subtracts it from the current
     * time to get the ping age.
     */
    private long lastKeepAlivePing;
    private NuixLicenseSourceModel nuixLicenceSource;
    /**
     * Single-threaded, so licence acquisition attempts submitted by createEngineFuture run one
     * after another and never overlap.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Live Nuix engine; null before initialization, after closeNuixEngine, and for the whole run
     * in AUTOMATE_NATIVE mode.
     */
    private nuix.engine.Engine engine;
    private ExecutionProfileModel executionProfile;
    private JobModel jobModel;
    private String username;
    /**
     * Created by configure only when a job is present; the job-related commands (stop, pause,
     * getOperations and others) dereference it directly.
     */
    private JobWorker currentJobWorker;
    /**
     * Status text returned by getMessage; written by switchLicence and by the retry loop in
     * createEngineFuture.
     */
    private String message;
    /**
     * Case location and investigation time zone remembered by switchLicence so the case can be
     * reopened on the new engine.
     */
    private File lastNuixCaseLocation = null;
    private String lastNuixCaseTimeZone = null;
    /**
     * Set by joinWorkerBroker and stopped from closeNuixEngine(engine) before the engine itself is
     * closed.
     */
    private WorkerAgent workerAgent = null;
    private boolean workerAgentOnly;
    private SelmevikLicenceModel selmevikLicence;
    /**
     * At most one open licence session; each replacement in initializeNuixEngine and switchLicence
     * closes the previous one first.
     */
    private EngineLicenceSession licenceSession;
    private LogHandler logHandler;
    /**
     * Tracking record for the currently open case, built in afterOperationFinish and reset to null
     * after a CloseCaseOperation so it is not tracked again.
     */
    private NuixCase nuixCase;
    /**
     * Local broker that remote workers connect to; created lazily in initializeWorkerBroker and
     * dropped in shutdownWorkerBroker.
     */
    private DefaultWorkerBroker workerBroker;
    private RemoteWorkersSpecModel remoteWorkersSpecModel;
    /**
     * Processing job GUIDs already handed to the log handler, so each remote job gets one worker
     * watch; reset by every configure.
     */
    private Set<String> seenRemoteProcessingJobs;
    /**
     * Timer that polls for remote worker logs, started by joinWorkerBroker.
     */
    private Timer remoteWorkersLogHandlerTimer;

    /**
     * engineApplicationExecutionMode is the mode the engine actually runs in;
     * workflowExecutionMode is what the workflow declared. They differ when a native workflow is
     * downgraded for the licence edition, and runJob logs both.
     */
    private ExecutionMode engineApplicationExecutionMode = ExecutionMode.AUTOMATE_NUIX;
    private ExecutionMode workflowExecutionMode = ExecutionMode.AUTOMATE_NUIX;

    private Map<String, com.selmevik.automate.utils.workflow.DatasetMetadata> dataSetsMetadata;
    private Map<String, FileLibraryFile> fileLibraryFiles;
    private String workflowXml;
    /**
     * Filled by the listener's workflowExecutionLog and swapped out by getExecutionLogs; both
     * sides hold logsLock while touching it.
     */
    private List<LogEventModel> executionLogs;
    private final Object logsLock = new Object();

    /**
     * Registered by the constructor; closeNuixEngine removes it unless it is running inside the
     * hook thread itself.
     */
    private Thread shutdownHook = null;

    /**
     * Determine running mode required/available for current engine
     */
    private void evaluateRequiredExecutionMode() {
        // Make sure there is licence info present in LicenceInfo
        EngineApplication.getInstance().getLicenceUtils().setLicenceInfo(selmevikLicence.getLicenceInfo());

        // Starts from the configured mode; this value stands when there is no job or the workflow
        // XML cannot be opened.
        this.engineApplicationExecutionMode = engineApplication.getConfiguration().getExecutionMode();
        if (this.jobModel != null) {
            try {
                // A throwaway context with no Nuix utilities or version, used only to parse the
                // workflow XML and read its declared execution mode.
                ExecutionContext executionContext =
                        new ExecutionContext(null, null, null, null, null, false, new Parameters(), this);
                WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
                workflowExecution.openWorkflow(workflowXml);
                this.engineApplicationExecutionMode = workflowExecution.getWorkflow().getExecutionMode();
                // Example: a workflow declaring AUTOMATE_NATIVE under a licence below PREMIUM
                // leaves workflowExecutionMode at AUTOMATE_NATIVE but drops the engine mode to
                // AUTOMATE_NUIX. If the engine model then supports only AUTOMATE_NATIVE, the
                // IllegalStateException below is not caught here (only IOException is) and
                // propagates out of configure.
                this.workflowExecutionMode = this.engineApplicationExecutionMode;

                // Native Automate is allowed for PREMIUM edition only
                if (this.engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NATIVE && !EngineApplication.getInstance().getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
                    LOGGER.info("Workflow can run in Automate Native mode but license edition does not allow it");
                    // job will run in Automate Nuix mode in this case
                    this.engineApplicationExecutionMode = ExecutionMode.AUTOMATE_NUIX;
                }

                // Engine mode should be consistent with the engine model setting
                if (this.engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX &&
                        model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE))
                    throw new IllegalStateException(iu.getString("Engine.Error.JobRequiresNuix"));

            } catch (IOException e) {
                // can not open workflowXml
                LOGGER.warn("Cannot evaluate execution mode", e);
                // execution mode remains at the configured execution mode
            }
        }
    }

    /**
     * Configures the engine model.
     *
     * @param engineModel       {@link EngineModel}
     * @param bootstrappableJob {@link BootstrappableJob}
     * @param selmevikLicence    {@link SelmevikLicenceModel}
     * @param nuixLicenceSource {@link NuixLicenseSourceModel}
     * @param workerAgentOnly   boolean
     * @return {@link EngineModel}
     * @throws RemoteException
     */
    @Override
    public EngineModel configure(EngineModel engineModel, BootstrappableJob bootstrappableJob, SelmevikLicenceModel selmevikLicence, NuixLicenseSourceModel nuixLicenceSource, boolean workerAgentOnly) throws RemoteException {
        // Configure works in a fixed order: store the job data and licence, reset the per-job
        // collections, evaluate the execution mode, then initialize the Nuix engine. The mode
        // check needs selmevikLicence and workflowXml, and the initialization branches on the
        // chosen mode.
        LOGGER.info("Received Configure Engine command");
        this.model = engineModel;
        // The configure command itself counts as a ping for the keep-alive check.
        updateKeepAlive();
        this.username = "Vendorco";
        // The flag is copied onto the model too, because acknowledgeWorkerAgentJobDone reads it
        // from the model rather than from this field.
        this.workerAgentOnly = workerAgentOnly;
        engineModel.setWorkerAgentOnly(workerAgentOnly);
        this.executionProfile = bootstrappableJob.getExecutionProfile();
        this.jobModel = bootstrappableJob.getJobModel();
        this.dataSetsMetadata = bootstrappableJob.getDataSetsMetadata();
        this.fileLibraryFiles = bootstrappableJob.getFileLibraryFiles();
        this.workflowXml = bootstrappableJob.getWorkflowXml();
        this.selmevikLicence = selmevikLicence;
        // With a job, the last resource pool is cleared and a fresh JobWorker is built. The engine
        // and server ids are then copied onto the worker's job model so job reports carry where it
        // runs.
        if (this.jobModel != null) {
            this.jobModel.setLastResourcePoolId(null);
            engineModel.setRunningJobId(this.jobModel.getId());
            this.currentJobWorker = new JobWorker(this.jobModel, this.executionProfile, this);
            // Synchronize engine attributes to the jobModel
            this.currentJobWorker.getModel().setEngineId(engineModel.getId());
            this.currentJobWorker.getModel().setServerId(engineModel.getServerId());
        } else {
            // Without a job the engine only warms up; initializeNuixEngine stops at INITIALIZED in
            // that case.
            engineModel.setRunningJobId(null);
        }
        // Recreated on each configure so GUIDs and execution log lines from a previous job are not
        // carried over.
        this.seenRemoteProcessingJobs = new HashSet<>();
        this.nuixLicenceSource = nuixLicenceSource;
        this.logHandler = LogHandler.getInstance();
        this.executionLogs = new ArrayList<>();
        // Must run before initializeNuixEngine, which reads engineApplicationExecutionMode to
        // decide whether to create a Nuix engine at all.
        evaluateRequiredExecutionMode();
        engineModel.setCurrentExecutionMode(this.engineApplicationExecutionMode);
        // Blocks for up to the configured engine timeout; the returned model's status and error
        // show how initialization ended.
        initializeNuixEngine();

        return engineModel;
    }

    /**
     * Updates engine model (non-running engines)
     *
     * @param engineModel       {@link EngineModel}
     * @param nuixLicenseSource {@link NuixLicenseSourceModel}
     * @return {@link EngineModel}
     * @throws RemoteException
     */
    @Override
    public EngineModel updateEngine(EngineModel engineModel, NuixLicenseSourceModel nuixLicenseSource) throws RemoteException {
        LOGGER.info("Received UpdateEngine command");
        // Only these seven settings are copied onto the live model; status, running job and
        // acquired workers are left untouched. Worker counts and the model's other settings are
        // read the next time an engine is created.
        this.model.setName(engineModel.getName());
        this.model.setSupportedExecutionMode(engineModel.getSupportedExecutionMode());
        this.model.setTargetNuixWorkers(engineModel.getTargetNuixWorkers());
        this.model.setMinNuixWorkers(engineModel.getMinNuixWorkers());
        this.model.setNuixLicenceSourceId(engineModel.getNuixLicenceSourceId());
        this.model.setPriority(engineModel.getPriority());
        this.model.setExecutionProfileId(engineModel.getExecutionProfileId());
        return this.model;
    }

    /**
     * Is the engine only allowed to work as a worker agent
     *
     * @return boolean
     */
    public boolean getWorkerAgentOnly(){
        return workerAgentOnly;
    }

    /**
     * Asserts that the current engine is in one of the allowed states, in order to perform an action
     *
     * @param action            Text description of the action
     * @param allowedStatuses   The engine must be in one of these states in order to perform the action
     * @throws RemoteException
     */
    private void assertEngineInAllowedState(String action, EngineStatus... allowedStatuses) throws RemoteException{
        // Passes as soon as the current status equals any listed status; with no statuses given
        // the check always throws.
        for (EngineStatus allowedStatus : allowedStatuses) {
            if (model.getStatus().equals(allowedStatus)){
                return;
            }
        }
        // An unchecked exception, so it reaches the RMI caller even though the method declares
        // RemoteException.
        throw new IllegalStateException(iu.getFormattedString("Engine.IllegalAction", action, model));
    }

    /**
     * Updates last keep alive ping
     */
    private void updateKeepAlive() {
        lastKeepAlivePing = DateTime.now(DateTimeZone.UTC).getMillis();
    }

    /**
     * Pings the engine.
     *
     * @return {@link EngineModel}
     * @throws RemoteException
     */
    @Override
    public EngineModel ping() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: ping");
        }
        updateKeepAlive();
        updateLogHandlerJobId();
        return model;
    }

    /**
     * Updates the job id of the {@link LogHandler}
     */
    private void updateLogHandlerJobId(){
        // While a job is running or bootstrapping, each ping re-sends the job id to the log
        // handler so log lines are tagged with it.
        if ((model.getRunningJobId() != null || model.getBootstrappingJobId() != null) && logHandler != null){
            logHandler.setJobId(jobModel.getId());
        }
    }

    /**
     * Clears all running job information from model.
     */
    private void clearModelRunningJob(){
        // Resets every running-job field so the model reported next looks idle; status and error
        // are set separately by the callers.
        model.setRunningJobId(null);
        model.setBootstrappingJobId(null);
        model.setLogFile(null);
        model.setAcquiredWorkers(null);
        model.setNuixLicenceType(null);
        model.setNuixVersion(null);
        model.setJavaVersion(null);
        model.setCurrentExecutionMode(null);
    }

    /**
     * Waits for session events to be picked up by the Server
     */
    private void waitForSessionEvents(){
        // Gives the server time to drain session events through removeSessionEventInfos before the
        // process closes.
        if (currentJobWorker != null){
            // Give the server a chance to pick up any session events

            long sleepStep = 1000L;   // break waiting into smaller waits, so we don't hold the thread while we wait
            // Example: with 1000 ms steps and an 80000 ms cap the loop polls at most 80 times; an
            // interrupt ends the wait early.
            long maxSleep = 80000L;
            long currentSleep = 0L;
            while (currentJobWorker.getSessionEventCount() > 0 && currentSleep < maxSleep) {
                try {
                    Thread.sleep(sleepStep);
                    currentSleep += sleepStep;
                } catch (InterruptedException ignored) {
                    // don't log
                    break;
                }
            }

            // Only reached when the cap ran out while events were still queued.
            if (currentSleep >= maxSleep){
                LOGGER.warn("Gave up waiting for "+currentJobWorker.getSessionEventCount()+" session events to be picked up");
            }
        }
    }

    /**
     * Makes current engine stand-by after a job finishes.
     * Shuts down workers, unbinds engine from RMI and wait for engine heartbeat to restart it.
     *
     * @return {@link EngineModel}
     * @throws RemoteException
     */
    @Override
    public EngineModel standby() throws RemoteException {
        // Order matters: the model is marked STANDBY before the engine closes, session events are
        // drained next, and the application close comes last on a 100 ms delay instead of inline.
        LOGGER.info("Received StandBy command");
        updateKeepAlive();
        // Throws IllegalStateException unless the engine is idle in INITIALIZED, so a running or
        // pending engine cannot be put on standby.
        assertEngineInAllowedState("Standby", EngineStatus.INITIALIZED);
        clearModelRunningJob();
        model.setStatus(EngineStatus.STANDBY);
        model.setError("");

        closeNuixEngine();

        waitForSessionEvents();

        engineApplication.closeWithDelay(100L);

        return model;
    }

    /**
     * Performs safe engine shutdown.
     *
     * @return {@link EngineModel}
     */
    @Override
    public EngineModel shutdown() {
        // Unlike standby there is no state check, and the engine ends in ERROR rather than
        // STANDBY. The constructor also calls this when the engine id is already bound.
        LOGGER.info("Received Shutdown command");
        updateKeepAlive();

        // Closes the broker and engine before the running-job fields are cleared from the model.
        closeNuixEngine();

        clearModelRunningJob();
        model.setStatus(EngineStatus.ERROR);

        waitForSessionEvents();

        engineApplication.closeWithDelay(100L);
        return model;
    }

    /**
     * Aborts the running job on a background thread.
     * - Attempts to stop the running job gracefully, waiting up to 5 seconds
     * - Then attempts to abort the running job, waiting up to 5 seconds
     * - Waits for workflow events to finish, then marks the job as errored and the engine as finished.
     * @return {@link EngineModel}
     */
    @Override
    public EngineModel abort() {
        // Returns at once with the current model; the stop, abort and event wait all happen on a
        // named background thread.
        LOGGER.info("Received Abort command");

        // Taken before the thread starts, so the thread works on the execution that was current
        // when abort was received.
        WorkflowExecution stopWorkflowExecution=currentJobWorker.getWorkflowExecution();

        Thread abortWorkThread = new Thread(() -> {
            // Try to stop the workflow gracefully then, if it attempt fails and the job has still not stopped, try again
            // After stopping or aborting the job, wait for the job to stop, up to a max of 100 ms increment x 50 iterations
            // Or 5 seconds in total wait time
            try {
                LOGGER.info("Attempting to stop gracefully first");
                stopWorkflowExecution.stopWorkflow();
                // The poll loop waits at most 50 steps of 100 ms, which is 5 seconds, and leaves
                // early once the workflow stops running.
                for (int timeout = 0, timeoutIncrement = 100; timeout < 5000; timeout += timeoutIncrement){
                    if(!stopWorkflowExecution.isWorkflowRunning()){
                        break;
                    }
                    Thread.sleep(timeoutIncrement);
                }
            } catch (Exception e) {
                LOGGER.warn("Cannot stop gracefully",e);
            }

            try {
                LOGGER.info("Attempting to abort");
                // Runs even when the graceful stop already ended the workflow; the same 5-second
                // poll follows.
                stopWorkflowExecution.abortWorkflow();
                for (int timeout = 0, timeoutIncrement = 100; timeout < 5000; timeout += timeoutIncrement){
                    if(!stopWorkflowExecution.isWorkflowRunning()){
                        break;
                    }
                    Thread.sleep(timeoutIncrement);
                }
            } catch (Exception e) {
                LOGGER.warn("Error encountered while aborting",e);
            }

            boolean waitingForActiveEvents=true;
            try {
                // No upper bound: the loop sleeps one second per pass while the execution still
                // has active events, and ends when the count reaches zero or the execution is
                // null.
                while (waitingForActiveEvents) {
                    // Then wait for all events to finish
                    if(currentJobWorker.getWorkflowExecution()==null){
                        waitingForActiveEvents = false;
                        LOGGER.warn("Workflow execution is null");
                    }else if(currentJobWorker.getWorkflowExecution().getActiveEventsCount()>0){
                        LOGGER.info("Waiting for workflow events to finish ...");
                        Thread.sleep(1000);
                    } else {
                        LOGGER.warn("No workflow events to wait for.");
                        waitingForActiveEvents = false;
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Error encountered while waiting for events",e);
            }

            // Add a message to the job so people understand why the job was ended if they look at the log.
            stopWorkflowExecution.log(iu.getString("Engine.ExecutionAborted"), LogLevel.ERROR);
            // The job ends as ERROR and the engine as FINISHED whether the graceful stop or the
            // abort ended it.
            currentJobWorker.getModel().setExecutionState(ExecutionState.ERROR);
            model.setStatus(EngineStatus.FINISHED);
        });
        abortWorkThread.setName("Vendorco Engine - Abort Job "+currentJobWorker.getModel().getId());
        abortWorkThread.start();
        return model;
    }

    /**
     * Request execution to skip an operation by operationId.
     *
     * @param operationId
     * @return {@link EngineModel}
     */
    public EngineModel skipOperation(int operationId) {
        LOGGER.info("Received Skip Operation command");

        // Skipping is delegated to the workflow execution by operation id; the engine model is
        // returned unchanged.
        WorkflowExecution workflowExecution = currentJobWorker.getWorkflowExecution();
        workflowExecution.skipOperation(operationId);

        return model;
    }

    /**
     * Stops currently running job.
     *
     * @return {@link EngineModel}
     */
    @Override
    public EngineModel stop() {
        LOGGER.info("Received Stop command");

        WorkflowExecution stopWorkflowExecution = currentJobWorker.getWorkflowExecution();

        // Only a stop request; the job shows STOPPING here, and getRunningJobStatus later finishes
        // the engine once the workflow reports STOPPED and its events drain.
        stopWorkflowExecution.stopWorkflow();
        currentJobWorker.getModel().setExecutionState(ExecutionState.STOPPING);
        return model;
    }

    /**
     * Pauses current job. Engine will close any opened case.
     *
     * @return {@link EngineModel}
     */
    @Override
    public EngineModel pauseJob(){
        WorkflowExecution pauseWorkflowExecution = currentJobWorker.getWorkflowExecution();
        pauseWorkflowExecution.pauseWorkflow();
        // PAUSING is a request; once the workflow reports PAUSED, getRunningJobStatus saves its
        // state and finishes the engine.
        currentJobWorker.getModel().setExecutionState(ExecutionState.PAUSING);
        // Setting resourcePoolId to the lastResourcePool that this job was on, so that after resume the job will be re-assigned to the same resource pool on which it was running prior to pause operation
        String currentResourcePoolId = currentJobWorker.getModel().getResourcePoolId();
        // The pool is remembered in lastResourcePoolId and the live pool id blanked to "", so the
        // resumed job can be matched to the same pool.
        currentJobWorker.getModel().setLastResourcePoolId(currentResourcePoolId);
        // Setting empty resourcePoolId for this paused job to unload it from referencing.
        currentJobWorker.getModel().setResourcePoolId("");
        return model;
    }

    /**
     * Tests for whether a port is available. If it is not available or said tests cannot be performed then java.io.IOException is thrown
     *
     * @param workerBrokerOptions
     * @throws IOException
     */
    private void testAvailablePort(Map<String, Object> workerBrokerOptions) throws IOException {
        // Checks a port by binding a ServerSocket with backlog 50 to the broker's address and port
        // and closing it at once. A failed bind throws IOException, which initializeWorkerBroker
        // counts as a failed attempt.
        ServerSocket ss = null;

        Object bindAddress = workerBrokerOptions.get("bindAddress");
        Object port = workerBrokerOptions.get("port");

        // Missing options skip the test instead of failing, e.g. a null bindAddress, a null port
        // or a non-numeric port such as "abc".
        if (bindAddress == null) {
            LOGGER.info("Skip testing port availability because bindAddress is " + bindAddress);
            return;
        }

        // Resolution happens before the port check, so an unresolvable host throws
        // UnknownHostException even when no port is set.
        InetAddress bindAddr = InetAddress.getByName(bindAddress.toString());

        if (port == null) {
            LOGGER.info("Skip testing port availability because port is " + port);
            return;
        }

        int portNum;
        try {
            portNum = Integer.parseInt(port.toString());
        } catch (NumberFormatException ex) {
            LOGGER.info("Skip testing port availability because port is " + port);
            return;
        }

        LOGGER.info("Testing port availability " + bindAddr + ":" + portNum);

        try {
            // The finally block closes the probe socket so the real broker can bind the same port
            // right after.
            ss = new ServerSocket(portNum, 50, bindAddr);
            LOGGER.info("Port is available");
        } finally {
            if (ss != null)
                ss.close();
        }
    }

    /**
     * Safely initializes worker broker.
     *
     * @throws IOException
     */
    private void initializeWorkerBroker() throws IOException {
        // Does nothing without a job, so a warm-up configure starts no broker.
        if (jobModel != null) {
            remoteWorkersSpecModel = jobModel.getRemoteWorkersSpec();

            // If remote workers spec is not specified, start the Worker Broker.
            if (remoteWorkersSpecModel != null && !remoteWorkersSpecModel.getUseRemoteWorkers()) {
                // Skipped only when the job has a spec that explicitly disables remote workers; a
                // null spec still starts the broker.
                LOGGER.info("Skipping starting of Worker Broker for " + model);
            } else {
                // The broker object is created once and reused; a running broker is left alone, so
                // repeat calls are harmless.
                if (workerBroker == null)
                    workerBroker = new DefaultWorkerBroker();
                if (!workerBroker.isRunning()) {
                    // Example with 3 configured attempts: failures on attempts one and two log a
                    // warning and retry at once, a failure on attempt three appends to the model
                    // error and throws.
                    for (int i = 0; i < engineApplication.getConfiguration().getWorkerBrokerInitAttempts(); i++)
                        try {
                            Map<String, Object> workerBrokerOptions = engineApplication.getWorkerBrokerOptions();

                            LOGGER.info("Starting " + model + " Worker Broker " + SerializationUtils.toJson(workerBrokerOptions));
                            // The port probe runs before each start attempt, so a port held by
                            // another process is reported before start is attempted.
                            testAvailablePort(workerBrokerOptions);

                            workerBroker.start(workerBrokerOptions);
                            java.net.InetSocketAddress address = workerBroker.getAddress();
                            // Built from the address the broker actually bound, so the job carries
                            // the real IP and port rather than the configured options.
                            RemoteWorkersSpecModel remoteWorkersSpecModel = new RemoteWorkersSpecModel(address.getAddress().getHostAddress(), address.getPort());

                            // The listener later exposes this spec as the {job_worker_broker_ip}
                            // and {job_worker_broker_port} built-in parameters.
                            if (jobModel != null)
                                jobModel.setRemoteWorkersSpec(remoteWorkersSpecModel);

                            LOGGER.info("Started " + model + " Worker Broker on IP: " + remoteWorkersSpecModel.getWorkerBrokerIp() + ", port: " + remoteWorkersSpecModel.getWorkerBrokerPort());
                            return;
                        } catch (IOException e) {
                            // Only the last attempt escalates to an error on the model and an
                            // IOException; earlier failures are logged as warnings.
                            if (i == engineApplication.getConfiguration().getWorkerBrokerInitAttempts() - 1) {
                                LOGGER.error("Cannot start Engine Worker Broker", e);
                                model.appendErrorLine("Cannot start Engine Worker Broker, " + ExceptionUtils.getExceptionPrintableMessage(e));
                                throw new IOException("Cannot start Engine Worker Broker", e);
                            } else {
                                LOGGER.warn("Cannot start Engine Worker Broker, " + e.getMessage());
                            }
                        }
                }
            }
        }
    }

    /**
     * Safely shuts down worker broker
     */
    private void shutdownWorkerBroker() {
        // Only a running broker is stopped and dropped; a stop failure is logged and the reference
        // is still cleared.
        if (workerBroker != null && workerBroker.isRunning()) {
            try {
                workerBroker.stop();
            } catch (Exception e) {
                LOGGER.warn("Cannot stop Worker Broker", e);
            }
            workerBroker = null;
        }
    }

    /**
     * 1. Closes any existing Nuix engine.
     * 2. Creates a new Nuix Java library engine (Automate Nuix mode).
     * 3. Prepares the workflow execution and the licence session for the job.
     * 4. Starts the worker broker or joins a remote one.
     */
    private void initializeNuixEngine() {
        // INITIALIZING is visible to the server while the worker thread below runs and is replaced
        // by INITIALIZED, PENDING, WARNING or ERROR.
        model.setStatus(EngineStatus.INITIALIZING);
        // need to keep reference to selmevikEngine here before going into separate thread because ExecutionContext's engine is assigned to 'this' of nested thread
        final Engine selmevikEngine = this;
        // Initialize it on a worker thread and wait for engine.timeout ms before assuming the thread is hung and failing the job assignment.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any Throwable from the steps below ends in the catch blocks, which close the
                // engine and set WARNING or ERROR.
                try {
                    // A previous engine and broker are released first, so only one engine is held
                    // at a time.
                    closeNuixEngine();

                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX){
                        // Example: a warm-up configure without a job needs only 1 worker, while a
                        // job uses the model's minimum; the model's target is requested either
                        // way.
                        int minWorkers = 1;
                        if (jobModel != null){
                            minWorkers = model.getMinNuixWorkers();
                        }
                        engine = createEngine(username, nuixLicenceSource.getFilter(), nuixLicenceSource.getSourceType(), nuixLicenceSource.getRelayType(), model.getTargetNuixWorkers(), minWorkers, nuixLicenceSource.getServerName(), nuixLicenceSource.getServerPort(), nuixLicenceSource.getUsername(), nuixLicenceSource.getPassword(), nuixLicenceSource.getWhitelistedCertFingerprints());

                        // The engine version is recorded both as engine version and as Nuix
                        // version, with the licence's worker count as acquired workers.
                        model.setEngineVersion(engine.getVersion());
                        model.setAcquiredWorkers(engine.getLicence().getWorkers());
                        model.setNuixVersion(engine.getVersion());
                    }
                    // Recorded in both modes, unlike the Nuix-specific fields above.
                    model.setJavaVersion(System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version"));
                    model.setCurrentExecutionMode(engineApplicationExecutionMode);
                    model.setError(null);
                    // A failure reading the licence short name is only logged and written as the
                    // model error; initialization continues.
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX){
                        // getLicence() could throw an exception that getUtilities() could not
                        try {
                            model.setNuixLicenceType(engine.getUtilities().getLicence().getShortName());
                        } catch (Exception e) {
                            LOGGER.warn("Cannot set license details", e);
                            model.setError(e.getLocalizedMessage());
                        }
                    }

                    LOGGER.info(model + " Initialized");

                    // Without a job initialization stops here, leaving an idle engine in
                    // INITIALIZED.
                    if (jobModel == null) {
                        model.setStatus(EngineStatus.INITIALIZED);
                        return;
                    }
                    // Clear warnings/soft errors since initialization is complete.
                    jobModel.getWarnings().clear();
                    jobModel.getSoftErrors().clear();

                    // Session parameters are built from the job submission first and the execution
                    // profile's workflow parameters second.
                    Parameters sessionParameters = new Parameters();

                    for (Parameter parameterModel : jobModel.getSessionParameters()) {
                        LOGGER.info("Setting Job Submission parameter " + parameterModel.getName());

                        sessionParameters.put(
                                new StaticParameter(
                                        parameterModel.getName(),
                                        parameterModel.getValue(),
                                        parameterModel.getFriendlyName(),
                                        parameterModel.getDescription(),
                                        parameterModel.getRegex()));
                    }

                    Map<String, String> executionProfileParameters = executionProfile.getWorkflowParameters();
                    if (executionProfileParameters != null) {
                        for (String parameterName : executionProfileParameters.keySet()) {
                            String parameterValue = executionProfileParameters.get(parameterName);

                            LOGGER.info("Setting Execution Profile parameter " + parameterName);

                            // Profile parameters get a friendly name built from the profile name
                            // and an empty description.
                            sessionParameters.put(
                                    new StaticParameter(
                                            parameterName,
                                            parameterValue,
                                            "Execution Profile " + executionProfile.getName() + " parameter",
                                            ""));
                        }
                    }
                    // In Nuix mode the context gets the engine utilities and Nuix version; in
                    // native mode both are null.
                    ExecutionContext executionContext;
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        executionContext = new ExecutionContext(
                                null,
                                null,
                                null,
                                engine.getUtilities(),
                                model.getNuixVersion(),
                                false,
                                sessionParameters,
                                selmevikEngine);
                    } else {
                        executionContext = new ExecutionContext(
                                null,
                                null,
                                null,
                                null,
                                null,
                                false,
                                sessionParameters,
                                selmevikEngine);
                    }

                    executionContext.licenceInfo = selmevikLicence.getLicenceInfo();

                    WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);

                    // Any session left from a previous initialization is closed before the new one
                    // is created.
                    if (licenceSession != null) {
                        licenceSession.close();
                        licenceSession = null;
                    }
                    // if we are running in native mode do not set any fields besides LicenceInfo and product
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        // In Nuix mode the session also receives the Nuix licence and version; in
                        // native mode both are passed as null.
                        licenceSession = new EngineLicenceSession(currentJobWorker, selmevikLicence.getLicenceInfo(),
                                executionContext.nuixUtilities.getLicence(), Product.ENGINE,
                                VersionResources.getVersion(), executionContext.nuixVersion.toString(), null,
                                DiagnosticLevel.OPTIONAL);
                    } else {
                        licenceSession = new EngineLicenceSession(currentJobWorker, selmevikLicence.getLicenceInfo(),
                                null,
                                Product.ENGINE, VersionResources.getVersion(),
                                null, null, DiagnosticLevel.OPTIONAL);
                    }
                    // set the LicenceSession on the execution context if available
                    try {
                        // need to catch NoSuchFieldError for installations where the LicenceSession field
                        // of ExecutionContext does not exist.
                        executionContext.licenceSession = licenceSession;
                    } catch (NoSuchFieldError e) {
                        LOGGER.warn("Cannot set execution license session", e);
                    }

                    // The session schedule starts before the workflow is opened.
                    licenceSession.startSchedule();
                    // The broker for a normal Nuix job starts before the workflow opens; worker
                    // agents do not start one and join a remote broker further down instead.
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX && !workerAgentOnly)
                        initializeWorkerBroker();

                    // The execution is attached to the job worker before it is opened, so polling
                    // commands can reach it during parsing.
                    currentJobWorker.setWorkflowExecution(workflowExecution);

                    // The listener must be registered before the workflow is opened or resumed so
                    // its callbacks see every event.
                    initializeWorkflowExecutionListener(workflowExecution);

                    // A saved state, written when a paused job finished, takes priority over the
                    // XML, so a resumed job continues where it stopped.
                    if (jobModel.getSavedState() != null) {
                        try {
                            // An unreadable saved state becomes an IllegalStateException, which
                            // the outer catch turns into ERROR status.
                            workflowExecution.openWorkflowSavedState(jobModel.getSavedState());
                        } catch (IOException e) {
                            throw new IllegalStateException(iu.getFormattedString("Engine.CannotReadJobSavedState", ExceptionUtils.getExceptionPrintableMessage(e)));
                        }
                    } else {
                        // Without a saved state the XML is mandatory; a null or empty string
                        // throws.
                        if (workflowXml == null || workflowXml.length() <= 0)
                            throw new IllegalStateException(iu.getString("Engine.MissingJobWorkflowXml"));

                        LOGGER.info(model + " Parsing workflow XML");
                        try {
                            // A parse failure is logged at ERROR level, which the listener copies
                            // into the job error. The return then leaves the status at
                            // INITIALIZING, so runBootstrappedJob will refuse the job.
                            workflowExecution.openWorkflow(workflowXml);
                        } catch (Exception e) {
                            workflowExecution.log(iu.getFormattedString("Engine.CannotReadWorkflowXml", ExceptionUtils.getExceptionPrintableMessage(e)), LogLevel.ERROR);
                            return;
                        }
                    }

                    // PENDING is the state runBootstrappedJob requires.
                    model.setStatus(EngineStatus.PENDING);
                    // Worker-agent-only engines join the remote broker here. Other Nuix engines
                    // call initializeWorkerBroker a second time, which returns without action when
                    // the broker is already running.
                    if (engineApplicationExecutionMode == ExecutionMode.AUTOMATE_NUIX) {
                        if (workerAgentOnly)
                            joinWorkerBroker();
                        else
                            initializeWorkerBroker();
                    }
                } catch (NuixLicenseException ex) {
                    // Licence shortfalls such as too few workers end as WARNING rather than ERROR,
                    // with the engine closed.
                    LOGGER.warn(model + " Cannot acquire Nuix Licese", ex);

                    closeNuixEngine();

                    model.setError(ExceptionUtils.getExceptionPrintableMessage(ex));
                    model.setStatus(EngineStatus.WARNING);
                } catch (Throwable e) {
                    // Any other failure, including Errors, ends as ERROR; non-Exception throwables
                    // are wrapped so a printable message can be produced.
                    LOGGER.error(model + " Cannot initialize", e);

                    closeNuixEngine();

                    Exception ex;
                    if (e instanceof Exception) {
                        ex = (Exception)e;
                    } else {
                        ex = new Exception("Cannot initialize Engine", e);
                    }
                    model.setError(ExceptionUtils.getExceptionPrintableMessage(ex));
                    model.setStatus(EngineStatus.ERROR);
                }
            }});

        // Initialization runs on its own thread so a hung engine start cannot hold the caller
        // longer than the configured timeout.
        thread.setName("Engine Worker - initialize Engine");
        thread.start();

        try {
            LOGGER.info("Waiting " + configuration.getEngineTimeout() + " ms for engine to initialize");
            // join returns after at most the engine timeout in ms; the configure call blocks until
            // then.
            thread.join(configuration.getEngineTimeout());

            // A thread still alive after the timeout marks the engine ERROR and is interrupted;
            // nothing else stops it.
            if (thread.isAlive()) {
                LOGGER.info(model + " Initialization did not complete during timeout of " + configuration.getEngineTimeout());
                model.setError(iu.getString("Engine.TimeoutExceeded"));
                model.setStatus(EngineStatus.ERROR);
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            LOGGER.info(model + " Initialization did not complete during timeout of " + configuration.getEngineTimeout());
            model.setError(iu.getString("Engine.TimeoutExceeded"));
            model.setStatus(EngineStatus.ERROR);
            thread.interrupt();
        }
    }

    /**
     * 1. Safely shuts down worker broker.
     * 2. Closes Nuix engine.
     */
    public void closeNuixEngine(){
        // Order: broker first, then the engine.
        shutdownWorkerBroker();
        if (engine != null) {
            closeNuixEngine(engine);
        }
        // The field is cleared even when closing failed, because the private overload catches and
        // logs close errors.
        engine = null;
    }

    /**
     * Closes the Nuix Engine and ensures that everything has finished properly so there is nothing running in the background.
     *
     * @param engine the engine to be closed
     */
    private void closeNuixEngine(nuix.engine.Engine engine) {
        // The whole shutdown runs only for a non-null engine: worker agent stop, model field
        // reset, engine close, licence session close and shutdown hook removal, each failure being
        // logged without stopping the rest.
        LOGGER.info(model + " Shutting down Nuix engine");

        if (engine != null) {
            try {
                if (workerAgent != null && workerAgent.isRunning()) {
                    workerAgent.stop();
                }
            } catch (Exception e) {
                LOGGER.warn(model + " Cannot shut down Worker Agent", e);
            }

            // The model's engine fields are cleared before close, so the model shows no engine
            // even if close fails.
            try {
                model.setAcquiredWorkers(null);
                model.setNuixLicenceType(null);
                model.setNuixVersion(null);
                model.setJavaVersion(null);
                model.setCurrentExecutionMode(null);
                engine.close();
            } catch (Exception e) {
                LOGGER.error(model + " Cannot shut down Nuix engine", e);
            }

            // The licence session is tied to the engine and closed with it; switchLicence and
            // initializeNuixEngine create a new one.
            if (licenceSession != null) {
                licenceSession.close();
                licenceSession = null;
            }

            // Inside the hook itself the JVM is already shutting down and refuses the removal.
            if (shutdownHook != null && shutdownHook != Thread.currentThread()) {
                LOGGER.info("Removing shutdown hook to Engine::close");
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
                shutdownHook = null;
            }
        }
    }

    /**
     * Asynchronously sets Nuix license source. This is used to change the selected engine at any point.
     *
     * @param nuixLicenseSource  {@link NuixLicenseSourceModel}
     */
    @Override
    public synchronized void setNuixLicenceSourceModel(NuixLicenseSourceModel nuixLicenseSource) {
        // Stores the source only; it takes effect the next time an engine is created, either by
        // initializeNuixEngine or by switchLicence with ENGINE_DEFAULT.
        LOGGER.info("Received Nuix License Source");
        updateKeepAlive();
        this.nuixLicenceSource = nuixLicenseSource;
    }

    /**
     * returns the currently running job status if there is one. If nothing is running a null value will be returned.
     *
     * @return the currently running job
     */
    @Override
    public JobModel getRunningJobStatus() {
        // Each status poll also counts as a keep-alive ping; with no job worker there is nothing
        // to report and null is returned.
        updateKeepAlive();
        if (currentJobWorker == null) {
            return null;
        }

        // The field is replaced by the worker's model, so the other methods here see the same job
        // object the workflow updates.
        jobModel = currentJobWorker.getModel();

        ExecutionState currentExecutionState = jobModel.getExecutionState();

        // The flag stays true only when an execution exists and reports one or more active events.
        boolean waitingForActiveEvents=true;

        if(currentJobWorker.getWorkflowExecution()==null){
            waitingForActiveEvents = false;
            LOGGER.warn("Workflow execution is null");
        } else if (currentJobWorker.getWorkflowExecution().getActiveEventsCount() <= 0) {
            waitingForActiveEvents=false;
        }

        // If the job was stopped and is now finished
        if (currentExecutionState == ExecutionState.ERROR || currentExecutionState == ExecutionState.FINISHED || currentExecutionState == ExecutionState.STOPPED) {
            // For ERROR, FINISHED or STOPPED the engine becomes FINISHED once no events remain,
            // and FINISHED also triggers jobFinished. A STOPPED job with active events is reported
            // as STOPPING while they remain.
            LOGGER.info(model + " Detected completed job with state " + currentExecutionState);
            // Wait until there are no active events then mark the engine as finished
            if (!waitingForActiveEvents) {
                LOGGER.info("No workflow events to wait for.");
                if(currentExecutionState == ExecutionState.FINISHED){
                    currentJobWorker.jobFinished();
                }
                model.setStatus(EngineStatus.FINISHED);
            } else {
                // Job is marked as stopped but there are some events to finish
                if (currentExecutionState == ExecutionState.STOPPED){
                    jobModel.setExecutionState(ExecutionState.STOPPING);
                }
                LOGGER.info("Waiting for "+currentJobWorker.getWorkflowExecution().getActiveEventsCount()+" workflow event(s) to finish ...");
            }
        } else if (currentExecutionState == ExecutionState.PAUSED && model.getStatus() != EngineStatus.PENDING) {
            // A paused job is finalized only while the engine is not PENDING and its events have
            // drained: state is saved, parameters are persisted, and the engine becomes FINISHED.
            LOGGER.info(model + " Detected paused job");
            if (!waitingForActiveEvents) {
                // The saved state is what initializeNuixEngine resumes from when the job is
                // configured again.
                jobModel.setSavedState(currentJobWorker.getWorkflowExecution().saveState(false));

                // make the engine runtime protected parameters persistent during pause/resume
                Set<String> updatedParameterNames = new HashSet<>();
                // Current values come from the execution context, which holds any changes made
                // while the job ran.
                com.selmevik.automate.utils.workflow.Parameters parameters = currentJobWorker.getWorkflowExecution().getExecutionContext().getAllParameters();
                // first update the model protected parameters from the user-provided
                for (Parameter parameter : jobModel.getSessionParameters()) {
                    // For each session parameter the execution's value replaces the stored one, in
                    // protected form when protected or masked, but only if non-null and different;
                    // a failure is logged per parameter.
                    com.selmevik.automate.utils.workflow.Parameter workflowExecutionParameter = parameters.get(parameter.getName());
                    try {
                        String parameterValue = workflowExecutionParameter.getValue();
                        if (parameter.isProtected() || parameter.isMasked()) {
                            parameterValue = workflowExecutionParameter.getProtectedValue();
                        }
                        if (parameterValue != null && !parameter.getValue().equals(parameterValue)) {
                            parameter.setValue(parameterValue);
                        }
                        updatedParameterNames.add(parameter.getName());
                    } catch (Exception e) {
                        LOGGER.error("Cannot update parameter " + parameter.getName(), e);
                    }
                }
                // add any execution-only parameters
                for (com.selmevik.automate.utils.workflow.Parameter workflowExecutionParameter : parameters.getParameters()) {
                    // Parameters that exist only in the execution are added to the job only when
                    // protected or masked; plain ones are not persisted.
                    if (!updatedParameterNames.contains(workflowExecutionParameter.getName())) {
                        try {
                            if (workflowExecutionParameter.isProtected() || workflowExecutionParameter.isMasked()) {
                                Parameter protectedParameter = new Parameter(workflowExecutionParameter);

                                jobModel.getSessionParameters().add(protectedParameter);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Cannot add protected parameter " + workflowExecutionParameter.getName(), e);
                        }
                    }
                }
                model.setStatus(EngineStatus.FINISHED);
            }else{
                LOGGER.info("Waiting for workflow events to finish ...");
            }
        }
        // Progress is copied to the engine model on every poll, whatever the state.
        model.setRunningJobPercentageComplete(jobModel.getPercentageComplete());
        return jobModel;
    }

    /**
     * Acknowledge receipt of finished job. Sets the engine back to INITIALIZED if it was FINISHED.
     *
     * @return {@link EngineModel}
     */
    public EngineModel acknowledgeFinishedStatus() throws RemoteException {
        LOGGER.info("Received Acknowledged  Finish Status");
        updateKeepAlive();
        // Only FINISHED returns to INITIALIZED, so the engine can accept a new job; other statuses
        // are left as they are.
        if (model.getStatus() == EngineStatus.FINISHED){
            model.setStatus(EngineStatus.INITIALIZED);
        }
        return model;
    }

    /**
     * Sets engine state to INITIALIZED once the worker agent job is done
     *
     * @return {@link EngineModel}
     */
    @Override
    public EngineModel acknowledgeWorkerAgentJobDone() throws RemoteException {
        LOGGER.info("Received Acknowledged Worker Agent Done");
        updateKeepAlive();
        // Both conditions must hold: a running engine that is not worker-agent-only keeps RUNNING.
        if (model.getStatus() == EngineStatus.RUNNING && model.getWorkerAgentOnly()){
            model.setStatus(EngineStatus.INITIALIZED);
        }
        return model;
    }

    /**
     * returns the list of running operations and their details, progress bar and statuses
     *
     * @return operations list of {@link OperationStatus}
     * @throws RemoteException
     */
    @Override
    public List<OperationStatus> getOperations() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: getOperations");
        }
        updateKeepAlive();

        // Requires a configured job; without one the job worker is null.
        return currentJobWorker.getOperations();
    }

    /**
     * Gets list of operations' mime type stats
     *
     * @return List of {@link OperationMimeTypeStats}
     * @throws RemoteException
     */
    @Override
    public List<OperationMimeTypeStats> getOperationMimeTypeStats() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: getOperationMimeTypeStats");
        }
        updateKeepAlive();

        // Like getOperations, this delegates to the job worker and counts as a keep-alive ping.
        return currentJobWorker.getOperationMimeTypeStats();
    }

    /**
     * return the running log since the last running log fetch
     *
     * @return running log {@link RunningLogEventsModel}
     * @throws RemoteException
     */
    @Override
    public RunningLogEventsModel getRunningLog() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: getRunningLog");
        }
        updateKeepAlive();
        // Returns the log gathered by the job worker since its previous fetch.
        return currentJobWorker.getRunningLog();
    }

    /**
     * Runs last bootstrapped job.
     *
     * @return {@link EngineModel}
     * @throws RemoteException
     */
    @Override
    public EngineModel runBootstrappedJob() throws RemoteException {
        LOGGER.info("Received Run Bootstrapped Job command");
        updateKeepAlive();
        // Only a PENDING engine runs the job; any other status is answered with a RemoteException
        // naming the model.
        if (model.getStatus() == EngineStatus.PENDING) {
            // runJob already sets RUNNING; the assignment below repeats it after the run call
            // returns.
            runJob(jobModel);
            model.setStatus(EngineStatus.RUNNING);
            return model;
        }
        else{
            throw new RemoteException(iu.getFormattedString("Engine.CannotRunBootstrappedJob", model));
        }
    }

    /**
     * Is this license allowed for the current operation?
     */
    private boolean isLicenseAllowedOnOperation() {
        // Only the "ediscovery-production" licence is restricted: it may join workers during OCR
        // or printed-image generation, matched by comparing names with fresh operation instances.
        // Every other licence passes.
        if (engine.getLicence().getShortName().equals("ediscovery-production")) {
            LOGGER.info("License is eDiscovery Production");
            if (jobModel.getRunningOperationStatus() == null) {
                LOGGER.warn("Job does not have currently running operation");
            } else if (jobModel.getRunningOperationStatus().getName().equals( new OcrOperation().getName()) || jobModel.getRunningOperationStatus().getName().equals( new GeneratePrintedImagesOperation().getName())) {
                LOGGER.info("Operation is OCR, join workers");
                return true;
            }

            // Reached for any other running operation under that licence.
            LOGGER.info("Operation is " + jobModel.getRunningOperationStatus().getName() + ", production workers are not allowed");
            return false;
        }

        return true;
    }

    /**
     * Start working as a remote worker of the server
     *
     * @throws RemoteException
     */
    @Override
    public EngineModel joinWorkerBroker() throws RemoteException {
        LOGGER.info("Received Join Worker Broker command");

        // Verify that this engine has a valid licence for the current operation.
        if (!isLicenseAllowedOnOperation()){
            // The check runs before anything is started, so a refused join leaves the worker agent
            // and timers untouched.
            LOGGER.error(iu.getString("RemoteEngine.Error.LicenseDoesNotSupportOperation"));
            throw new LicenceValidationException(iu.getString("RemoteEngine.Error.LicenseDoesNotSupportOperation"));
        }

        // The agent is restarted if already running, so it binds to the current job's broker.
        workerAgent = engine.getUtilities().getWorkerAgent();

        if (workerAgent.isRunning()) {
            workerAgent.stop();
        }

        Map<String, Object> settings = new HashMap<>();

        // The broker address comes from the job's remote workers spec, and the agent offers as
        // many workers as the engine acquired.
        java.net.InetSocketAddress address = new java.net.InetSocketAddress(jobModel.getRemoteWorkersSpec().getWorkerBrokerIp(), jobModel.getRemoteWorkersSpec().getWorkerBrokerPort());
        settings.put("workerBrokerAddress", address);
        settings.put("workerCount", model.getAcquiredWorkers());

        try {
            workerAgent.start(settings);
            LOGGER.info("Worker Agent is running: " + workerAgent.isRunning());
            LOGGER.info("Worker Agent getAddress:" + workerAgent.getStatus().getAddress());
            LOGGER.info("Worker Agent getWorkerAgentGuid:" + workerAgent.getStatus().getWorkerAgentGuid());
            LOGGER.info("Worker Agent getFreeExportWorkerCount:" + workerAgent.getStatus().getFreeExportWorkerCount());
            LOGGER.info("Worker Agent getFreeLoadWorkerCount:" + workerAgent.getStatus().getFreeLoadWorkerCount());
            LOGGER.info("Worker Agent getTotalExportWorkerCount:" + workerAgent.getStatus().getTotalExportWorkerCount());

            // Remote processing jobs are checked every 30 s, with the first check at once because
            // the delay is 0.
            long interval = 30000;
            LOGGER.info("Starting remote workers log monitoring timer with recurrence of " + interval + " ms");
            TimerTask remoteWorkersLogHandlerTimerTask = new TimerTask() {
                @Override
                public void run() {
                    detectRemoteWorkerLogs();
                }
            };

            // Any timer from an earlier join is cancelled first, so one polling timer runs at a
            // time; the new one is a daemon.
            if (remoteWorkersLogHandlerTimer != null) {
                remoteWorkersLogHandlerTimer.cancel();
            }
            remoteWorkersLogHandlerTimer = new java.util.Timer(true);
            remoteWorkersLogHandlerTimer.scheduleAtFixedRate(remoteWorkersLogHandlerTimerTask, 0, interval);
        } catch (java.io.IOException e) {
            // Start failures are reported to the server as a RemoteException carrying the
            // localized run error.
            LOGGER.error("Cannot join remote Worker Broker", e);
            throw new RemoteException(iu.getFormattedString("Engine.CannotRunBootstrappedJob", model));
        }

        // Mark the engine as running so it cannot accept any other jobs
        model.setRunningJobId(jobModel.getId());
        // The engine stays RUNNING until acknowledgeWorkerAgentJobDone returns it to INITIALIZED.
        model.setStatus(EngineStatus.RUNNING);
        return model;
    }

    /**
     * Get worker logs from the job worker agent
     */
    private void detectRemoteWorkerLogs() {
        // Skipped until both a log handler and a worker agent exist.
        if (logHandler == null || workerAgent == null)
            return;

        try {
            WorkerAgentStatus status = workerAgent.getStatus();
            if (status != null) {
                try {
                    List<ProcessingJob> processingJobs = status.getProcessingJobs();
                    if (processingJobs != null) {
                        for (ProcessingJob processingJob : processingJobs) {

                            String processingJobGuid = processingJob.getJobGuid();
                            // Each new non-null GUID is recorded before its watch starts, so later
                            // polls do not start a second watch for it.
                            if (processingJobGuid != null && !seenRemoteProcessingJobs.contains(processingJobGuid)) {
                                seenRemoteProcessingJobs.add(processingJobGuid);
                                logHandler.startWorkerWatch(processingJobGuid);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Failures while listing processing jobs are logged and the next timer run
                    // tries again.
                    LOGGER.warn("Cannot get processing job logs", t);
                }
            }
        } catch (RuntimeException e) {
            // This is a known exception but cannot add it as a "catch" because the
            // environment might not contain the exception class

            if (e.getClass().getName().equals("nuix.LicenceException")) {
                // The licence exception is matched by class name so this code still loads where
                // that class is absent; other runtime exceptions are rethrown out of the timer
                // task, which per java.util.Timer ends that timer.
                LOGGER.warn("Cannot get workers status because the Nuix license is invalid", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Constructor
     *
     * @param engineApplication {@link EngineApplication}
     * @throws RemoteException
     */
    public Engine(EngineApplication engineApplication) throws RemoteException {
        // Order: configuration, keep-alive timer, registry lookup, a NOT_INITIALIZED model, RMI
        // export and bind, then the shutdown hook.
        this.engineApplication = engineApplication;
        this.configuration = engineApplication.getConfiguration();

        // Keep alive mechanism.
        schedulerKeepAliveTimer();

        // RPC binding.
        LOGGER.info("Getting registry");
        // The registry is looked up on the configured local port rather than created here.
        registry = java.rmi.registry.LocateRegistry.getRegistry(configuration.getServerLocalPort());

        // Bind this instance to the name specified in the configuration.
        LOGGER.info("Binding Engine " + configuration.getEngineId());
        // Status starts at NOT_INITIALIZED until configure runs.
        model = new EngineModel();
        model.setStatus(EngineStatus.NOT_INITIALIZED);

        // Port 0 exports the stub on an anonymous port chosen by the RMI runtime.
        EngineStub engineStub = (EngineStub) UnicastRemoteObject.exportObject(this, 0);

        try {
            registry.bind(configuration.getEngineId(), engineStub);
        } catch (java.rmi.AlreadyBoundException e) {
            try {
                // A name already in use means a stale or duplicate engine; the entry is unbound
                // and this instance shuts itself down, whether or not the unbind succeeds.
                registry.unbind(configuration.getEngineId());
                LOGGER.warn("Another engine was previously bound");
                // A bound engine means that this engine is bound to something that is no longer -the server- or another engine is running with the same ID.
                // Regardless, this shuts itself down because it is either stale or duplicated.
                shutdown();
            } catch (NotBoundException | RemoteException ex) {
                LOGGER.warn("Cannot unbind previously bound engine");
                shutdown();
            }
        }

        // The hook calls close so the engine, timers and RMI binding are released when the JVM
        // exits; errors are only logged.
        shutdownHook = new Thread(() -> {
            try {
                close();
            } catch (Exception e) {
                LOGGER.error("Error in shutdown hook", e);
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Closes Nuix engine, then unbinds the RMI engine.
     */
    @Override
    public void close() {
        LOGGER.info("Received Close command");
        // Also shuts down the broker and removes the shutdown hook when an engine is open.
        closeNuixEngine();

        // Only the task is cancelled; later keep-alive runs stop with it.
        if (keepAliveTimerTask != null) {
            LOGGER.info("Cancelling keep-alive timer");
            keepAliveTimerTask.cancel();
        }
        if (remoteWorkersLogHandlerTimer != null) {
            remoteWorkersLogHandlerTimer.cancel();
            remoteWorkersLogHandlerTimer = null;
        }
        try {
            LOGGER.info("Unbinding RMI");
            // Unbinding failures are logged, not thrown, so close finishes either way.
            registry.unbind(configuration.getEngineId());
        }catch (NotBoundException | RemoteException e){
            LOGGER.error("Cannot unbind registry", e);
        }
    }

    /**
     * Check keep alive.
     */
    void keepAliveCheck() {
        // Example: with a 60000 ms keep-alive and a last ping 70000 ms ago, both the warning (over
        // 5000 ms) and the error fire, the remaining time shows as -10000 ms, and the application
        // closes.
        long lastPingAge = DateTime.now(DateTimeZone.UTC).getMillis() - lastKeepAlivePing;
        if (lastPingAge > 5000) {
            LOGGER.warn("Did not receive ping in the last " + lastPingAge + " ms. Left " + (configuration.getEngineKeepAlive() - lastPingAge) + " ms. Last ping response at " + new DateTime(lastKeepAlivePing).toString("HH:mm:ss"));
        }
        // The check runs once per keep-alive period, so a silent server is noticed after one to
        // two periods: a ping at t=0 gives age 60000 at the t=60 s check (not over the limit) and
        // closes at the t=120 s check.
        if (lastPingAge > configuration.getEngineKeepAlive()) {
            LOGGER.error("Did not receive ping in the last " + lastPingAge + " ms. Left " + (configuration.getEngineKeepAlive() - lastPingAge) + " ms. Last ping response at " + new DateTime(lastKeepAlivePing).toString("HH:mm:ss"));
            // One last status refresh runs before closing, so a finished or paused job is still
            // handled.
            getRunningJobStatus();
            engineApplication.closeWithDelay(100L);
        }
    }

    /**
     * Schedule keep alive timer.
     */
    void schedulerKeepAliveTimer() {
        // The ping time is reset first, because the task's first run has zero delay and would
        // otherwise measure from 0.
        updateKeepAlive();
        LOGGER.info("Starting keepalive timer with recurrence of " + configuration.getEngineKeepAlive() + " ms");
        // Any previous task is cancelled so only one keep-alive check is scheduled.
        if (keepAliveTimerTask != null) {
            keepAliveTimerTask.cancel();
        }
        keepAliveTimerTask = new TimerTask() {
            @Override
            public void run() {
                keepAliveCheck();
            }
        };
        // A daemon timer, so the keep-alive thread does not keep the JVM alive on its own.
        keepAliveTimer = new java.util.Timer(true);
        keepAliveTimer.scheduleAtFixedRate(keepAliveTimerTask, 0, configuration.getEngineKeepAlive());
    }

    /**
     * Create Nuix engine facade
     *
     * @param username                             String
     * @param filter                               String
     * @param licenceSource                        {@link SourceType}
     * @param relayType                            {@link RelayType}
     * @param workers                              Integer
     * @param minWorkers                           Integer
     * @param nmsName                              String
     * @param nmsPort                              Integer
     * @param licenceUsername                      String
     * @param licencePassword                      String
     * @param whitelistedCertificatesFingerprints  Set<String>
     * @return {@link nuix.engine.Engine}
     * @throws IOException
     * @throws NuixLicenseException
     */
    private nuix.engine.Engine createEngine(String username, String filter, SourceType licenceSource, RelayType relayType, Integer workers, Integer minWorkers, String nmsName, Integer nmsPort, String licenceUsername, String licencePassword, Set<String> whitelistedCertificatesFingerprints) throws IOException, NuixLicenseException {
        // Creates the engine for the licence source, then validates licence information, worker
        // count and the licence error message. Any failed check closes the engine and throws, so
        // the caller receives only a usable engine.
        nuix.engine.Engine engine;
        // Get version information
        Version nuixVersion = LibraryUtils.getNuixEngineVersion(configuration.getNuixEnginePath());

        // Set java flags for the nuix engine from the nuix flags
        String commandLineString;
        // The native library path is the engine's bin directory, with a backslash on Windows and a
        // forward slash elsewhere.
        if (EngineConfiguration.getOsWindows()) {
            commandLineString = configuration.getNuixFlags() + " \"-Djava.library.path=" + configuration.getNuixEnginePath() + "\\bin\"";
        } else {
            commandLineString = configuration.getNuixFlags() + " \"-Djava.library.path=" + configuration.getNuixEnginePath() + "/bin\"";
        }

        // Example: flags "-Xmx4g" with engine path "/opt/x" give -Xmx4g
        // "-Djava.library.path=/opt/x/bin", which the Ant splitter turns into two tokens, honoring
        // the quotes.
        String[] commandLineFlags = Commandline.translateCommandline(commandLineString);
        // The split tokens are turned into the name-to-value map the engine factory expects.
        Map<String, String> nuixFlags = CommandLineUtils.extractCommandLineArguments(commandLineFlags);

        // Connect to the Nuix engine and acquire the correct number of workers.
        if (licenceSource == SourceType.NMS) {
            // NMS uses the network factory with the relay type, server, port, credentials and
            // certificate fingerprints. CLS uses the cloud factory, and every other source type,
            // including NONE, falls through to the dongle factory.
            engine = EngineFactory.getInstance(configuration).createEngineWithNetworkLicence(model.getName(), nuixVersion, relayType,
                    filter,
                    nmsName,
                    nmsPort,
                    username,
                    configuration.getNuixUserDataDir(), configuration.getLog4jConfigurationFile(),
                    licenceUsername,
                    licencePassword,
                    workers, minWorkers,
                    configuration.getNuixEnginePath() + "/lib", nuixFlags, licenceSource, whitelistedCertificatesFingerprints);
        }else if(licenceSource == SourceType.CLS){
            engine = EngineFactory.getInstance(configuration).createEngineWithCloudLicence(model.getName(),
                    filter,
                    username,
                    configuration.getNuixUserDataDir() , configuration.getLog4jConfigurationFile(),
                    licenceUsername,
                    licencePassword,
                    workers, minWorkers,
                    configuration.getNuixEnginePath() + "/lib", nuixFlags);
        } else{
            engine = EngineFactory.getInstance(configuration).createEngineWithDongleLicence(model.getName(),
                    nuixVersion,
                    filter,
                    username,
                    configuration.getNuixUserDataDir(), configuration.getLog4jConfigurationFile(),
                    workers, minWorkers,
                    configuration.getNuixEnginePath() + "/lib", nuixFlags);
        }

        // Empty unless the licence factory reports system details; appended to the licence error
        // message below.
        String systemInformation = "";
        String licenceErrorMessage;
        try{
            // The Nuix licence is handed to the shared licence factory before either validation
            // call uses it.
            Licence nuixLicence=engine.getUtilities().getLicence();

            NuixLicenceFactory licenceFactory=NuixLicenceFactory.getInstance();
            licenceFactory.setNuixLicence(nuixLicence);

            try{
                systemInformation=iu.getFormattedString("Engine.SystemInformationId", licenceFactory.getSoftwareSysId())+"\n"+iu.getFormattedString("Engine.SystemInformationDetails", licenceFactory.getSoftwareDetails());
            } catch (Exception e) {
                systemInformation=e.getLocalizedMessage();
            }

            // A legacy licence, when present, is validated instead of the LicenceInfo.
            if(selmevikLicence.getLegacyLicence()!=null){
                LOGGER.info("Validating Licence");
                licenceErrorMessage=licenceFactory.getLicenceErrorMessage(selmevikLicence.getLegacyLicence(), true);
            } else {
                LOGGER.info("Validating LicenceInfo");
                licenceErrorMessage=licenceFactory.getLicenceErrorMessage(selmevikLicence.getLicenceInfo());
            }
        } catch (Exception e) {
            LOGGER.error("Cannot get engine license information", e);
            // The engine is closed before rethrowing; even if closing itself fails, the same
            // IOException is thrown.
            try {
                closeNuixEngine(engine);
            } catch (Throwable e1) {
                throw new IOException(iu.getString("Engine.CannotGetEngineLicenceInfo"), e);
            }

            throw new IOException(iu.getString("Engine.CannotGetEngineLicenceInfo"), e);
        }

        // Example: a minimum of 4 with 2 acquired workers, or a null count, closes the engine and
        // throws NuixLicenseException. This check comes before the licence error message, so a
        // shortfall is reported first.
        if (engine.getLicence().getWorkers() == null || engine.getLicence().getWorkers() < minWorkers) {
            closeNuixEngine(engine);
            throw new NuixLicenseException(iu.getFormattedString("EngineFactory.RequestedAcquiredWorkers", minWorkers, engine.getLicence().getWorkers()));
        }

        // A non-null error message rejects the engine, with the support text and system
        // information appended.
        if(licenceErrorMessage!=null){
            try {
                closeNuixEngine(engine);
            } catch (Throwable e) {
                throw new IOException(iu.getFormattedString("Engine.SelmevikLicenceError", licenceErrorMessage)+"\n"+iu.getString("Engine.SelmevikLicenceErrorContactSupport")+"\n\n"+systemInformation);
            }
            throw new IOException(iu.getFormattedString("Engine.SelmevikLicenceError", licenceErrorMessage)+"\n"+iu.getString("Engine.SelmevikLicenceErrorContactSupport")+"\n\n"+systemInformation);
        }

        return engine;
    }

    /**
     * Get list of mime types
     *
     * @param nuixUtilities {@link nuix.Utilities}
     * @return List of {@link MimeType}
     */
    private synchronized List<MimeType> getAllMimeTypes(Utilities nuixUtilities) {
        // Builds one MimeType per item type known to the engine, holding its name, localized name,
        // kind and preferred extension.
        List<MimeType> mimeTypeModels = new ArrayList<>();
        ItemTypeUtility itemTypeUtility = nuixUtilities.getItemTypeUtility();
        for (ItemType itemType : itemTypeUtility.getAllTypes()) {
            MimeType mimeTypeModel = new MimeType();
            mimeTypeModel.setMimeTypeId(itemType.getName());
            mimeTypeModel.setFileType(itemType.getLocalisedName());
            mimeTypeModel.setFileKind(itemType.getKind().getLocalisedName());
            mimeTypeModel.setFilePreferredExtension(itemType.getPreferredExtension());
            mimeTypeModels.add(mimeTypeModel);
        }

        return mimeTypeModels;
    }

    /**
     * Initialize workflow execution listener
     *
     * @param workflowExecution {@link WorkflowExecution}
     */
    private void initializeWorkflowExecutionListener(WorkflowExecution workflowExecution) {
        // The context is captured once; switchLicence changes fields of this same object, so later
        // callbacks see the new utilities and case.
        ExecutionContext executionContext = workflowExecution.getExecutionContext();
        workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {
            @Override
            public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
                // Marking the workflow saved means only changes made after this point count as
                // modified in afterOperationFinish.
                try {
                    workflowExecution.getWorkflow().setSaved();
                    // Set some job information like job name, id, description, other models id, ..., to the workflow executions parameters.
                    LOGGER.info("Setting job info parameters");
                    // Job details become built-in parameters before execution starts, so
                    // operations can reference them by these brace names.
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_name}", jobModel.getName()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_notes}", jobModel.getNotes()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_id}", jobModel.getId()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_resource_pool_id}", jobModel.getResourcePoolId()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_resource_pool_name}", jobModel.getResourcePoolName()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_execution_profile_id}", jobModel.getExecutionProfileId()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_execution_profile_name}", jobModel.getExecutionProfileName()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_priority}", jobModel.getPriority().name()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_submitted_by}", jobModel.getSubmittedBy()));
                    // The submission time is converted to the JVM's default time zone before being
                    // stored as text.
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_submitted_date}", new DateTime(jobModel.getSubmittedDate()).withZone(DateTimeZone.getDefault()).toString()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_engine_id}", jobModel.getEngineId()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_engine_name}", model.getName()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_execution_log}", model.getLogFile()));
                    // Broker parameters are added only when the job's spec enables remote workers.
                    RemoteWorkersSpecModel remoteWorkerSpec = jobModel.getRemoteWorkersSpec();

                    if (remoteWorkerSpec != null && remoteWorkerSpec.getUseRemoteWorkers()) {
                        LOGGER.info("Setting WorkerBrokerIp: " + remoteWorkerSpec.getWorkerBrokerIp());
                        LOGGER.info("Setting WorkerBrokerPort: " + remoteWorkerSpec.getWorkerBrokerPort());

                        workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_worker_broker_ip}", remoteWorkerSpec.getWorkerBrokerIp()));
                        workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_worker_broker_port}", "" + remoteWorkerSpec.getWorkerBrokerPort()));
                    }
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_server_id}", model.getServerId()));
                    workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{job_server_name}", jobModel.getServerName()));

                    // Matter and client parameters appear only when the job has the matching id.
                    if (jobModel.getMatterId() != null) {
                        workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{matter_id}", jobModel.getMatterId()));
                        workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{matter_name}", jobModel.getMatterName()));
                        workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{matter_reference}", jobModel.getMatterReference()));
                    }
                    if (jobModel.getClientId() != null) {
                        workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{client_id}", jobModel.getClientId()));
                        workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{client_name}", jobModel.getClientName()));
                        workflowExecution.getExecutionContext().getExecutionBuiltInParameters().put(new StaticParameter("{client_reference}", jobModel.getClientReference()));
                    }

                    // The empty case path is used because no case is open yet; profiles are
                    // written into the case once one opens.
                    ExecutionProfileUtils executionProfileUtils = new ExecutionProfileUtils(executionProfile, fileLibraryFiles, "");

                    // Load profile(s) from local directory(s)
                    try {
                        // Profile failures are logged and do not stop the workflow from
                        // initializing.
                        Map<ProfileTypeNuix, Set<String>> nuixProfiles = executionProfileUtils.getNuixProfileList();
                        // put the profiles in the execution context
                        try {
                            workflowExecution.setNuixProfiles(nuixProfiles);
                        } catch (Exception e) {
                            LOGGER.error("Cannot set custom Nuix Profiles", e);
                        }
                    } catch (Throwable t) {
                        LOGGER.error("Unable to create list of Nuix profiles", t);
                    }
                } catch (Exception e) {
                    LOGGER.error("Cannot track job information", e);
                }
            }

            @Override
            public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String title, String message, String detailedErrorMessage, Exception ex) {
                // The prerequisite message replaces any earlier job error.
                jobModel.setError(message);
            }

            @Override
            public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String s, LogLevel logLevel) {
                // Every workflow log line is kept as UTF-8 bytes with a UTC timestamp for
                // getExecutionLogs.
                LogEventModel executionLogEvent = new LogEventModel(jobModel.getId(), logLevel.name(), DateTime.now(DateTimeZone.UTC).getMillis(), s.getBytes(StandardCharsets.UTF_8));
                synchronized (logsLock){
                    executionLogs.add(executionLogEvent);
                }

                // INFO lines are also added to the job infos, and each ERROR line replaces the job
                // error, so the last error wins; other levels go only to the execution log.
                switch (logLevel) {
                    case INFO:
                        jobModel.getInfos().add(s);
                        break;
                    case ERROR:
                        jobModel.setError(s);
                        break;
                }
            }

            @Override
            public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

            }

            @Override
            public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {

            }

            @Override
            public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int i) {
                // Watches start only after beforeOperationStart called watchJob; the index is used
                // to look up the operation in the workflow.
                if (logHandler != null && logHandler.getWatchingJob()){
                    Operation o = workflowExecution.getWorkflow().operations.get(i);

                    // Set up a logdir watch if possible
                    if (o instanceof WorkerBasedOperation){
                        WorkerBasedOperation wbo = (WorkerBasedOperation) o;
                        String processingJobGuid = wbo.getProcessingJobGuid();
                        if (processingJobGuid != null){
                            logHandler.startWorkerWatch(processingJobGuid);
                        }
                    }
                }
            }

            @Override
            public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
                // Dataset operations get the bootstrapped metadata, or an empty map when there is
                // none.
                if (operation instanceof DatasetOperation) {
                    DatasetOperation dataSetOperation = (DatasetOperation) operation;
                    if (dataSetsMetadata == null || !(dataSetsMetadata.size() > 0)) {
                        dataSetOperation.setDatasetsMetadata(new HashMap<>());
                    } else {
                        LOGGER.info("Populating Dataset metadata for " + dataSetsMetadata.size() + " dataset(s)");
                        dataSetOperation.setDatasetsMetadata(dataSetsMetadata);
                    }
                }

                // Schedule event operations receive the job's event only when the job has one.
                if (operation instanceof ScheduleEventOperation && jobModel.getScheduleEvent() != null) {
                    LOGGER.info("Setting schedule_event for operation: " + operation.getName());
                    ((ScheduleEventOperation) operation).setScheduleEvent(jobModel.getScheduleEvent());
                }

                // A worker-based operation turns on job watching, which lets
                // workflowExecutionProgress start per-job worker watches.
                if (operation instanceof WorkerBasedOperation && logHandler != null) {
                    logHandler.watchJob();
                }

                // The running log cap from the configuration is applied to every operation before
                // it starts.
                operation.setRunningLogMaxSize(configuration.getJobRunningLogMaxSize());

                // A STARTED event is queued on the job worker for removeProcessingEvents.
                ProcessingJobOperationEvent processingJobOperationEvent = new ProcessingJobOperationEvent();
                processingJobOperationEvent.setEventType(EventType.Type.PROCESSING_JOB_OPERATION_STARTED);
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                currentJobWorker.addProcessingEvent(processingJobOperationEvent);
            }

            @Override
            public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
                // A SKIPPED event is queued the same way as the start and end events.
                ProcessingJobOperationEvent processingJobOperationEvent = new ProcessingJobOperationEvent();
                processingJobOperationEvent.setEventType(EventType.Type.PROCESSING_JOB_OPERATION_SKIPPED);
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                currentJobWorker.addProcessingEvent(processingJobOperationEvent);
            }

            @Override
            public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean isOperationLast) {

                // Check to see if operation is an instance of UseCaseOperation. If yes, then run the method to create Profile.
                if (operation instanceof UseCaseOperation) {

                    try {
                        // After a use-case operation a case is open, so profiles, extra files and
                        // file parameters are written into its directory; failures are only
                        // logged.
                        String casePath = executionContext.nuixCase.getLocation().getAbsolutePath();
                        ExecutionProfileUtils executionProfileUtils = new ExecutionProfileUtils(executionProfile, fileLibraryFiles, casePath);

                        // Create profiles from local directory(s).
                        executionProfileUtils.createNuixProfiles(workflowExecution);

                        executionProfileUtils.createAdditionalFiles(workflowExecution);
                        executionProfileUtils.createFileParameters(workflowExecution, jobModel.getSessionParameters());
                    }catch (Exception e) {
                        LOGGER.error("Cannot create case profiles", e);
                    }
                }

                try {
                    // Volume tracking failures are logged and do not affect the job.
                    UtilizationUtils.trackSessionVolumes(licenceSession, workflowExecution, workflowExecutionEvent, operation, isOperationLast);
                } catch (Exception e) {
                    LOGGER.error("Cannot track session volumes", e);
                }

                // The worker is told the operation finished before the ENDED event is queued.
                currentJobWorker.operationFinished(operation);

                ProcessingJobOperationEvent processingJobOperationEvent = new ProcessingJobOperationEvent();
                processingJobOperationEvent.setEventType(EventType.Type.PROCESSING_JOB_OPERATION_ENDED);
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                currentJobWorker.addProcessingEvent(processingJobOperationEvent);

                // Each utilization record gets a random UUID as its id.
                OperationUtilizationModel operationUtilizationModel = new OperationUtilizationModel();
                operationUtilizationModel.setUtilizationId(UUID.randomUUID().toString());

                // The full mime type list is attached only for the operation at execution position
                // 1, and only when utilities are available.
                if(operation.executionPosition == 1){
                    Utilities nuixUtilities = workflowExecution.getExecutionContext().nuixUtilities;
                    if (nuixUtilities != null) {
                        List<MimeType> mimeTypes = getAllMimeTypes(workflowExecution.getExecutionContext().nuixUtilities);
                        operationUtilizationModel.setMimeTypes(mimeTypes);
                    }
                }

                // Track the Nuix case when a case is opened, or when a case is open but not tracked yet.
                // UseCaseOperationImplementation sets the CaseCreationEpoch itself
                if ((operation instanceof UseCaseOperationImplementation) || ((nuixCase == null) && (workflowExecution.getExecutionContext().nuixCase != null))) {
                    // The use case operation was called, so we know that a case is open
                    nuixCase = new NuixCase();

                    // The case is tracked when a use-case operation ran, or when a case is open
                    // but not yet tracked; name, GUID, path and version come from the open case.
                    nuixCase.setNuixCaseName(workflowExecution.getExecutionContext().nuixCase.getName());
                    nuixCase.setNuixCaseId(workflowExecution.getExecutionContext().nuixCase.getGuid());
                    nuixCase.setNuixCaseLocation(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath());

                    nuixCase.setNuixCaseVersion(com.selmevik.workflow.core.utils.nuix.NuixCaseUtils.getNuixCaseVersion(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath()));

                    // A use-case operation supplies its own creation epoch; otherwise it comes
                    // from the case history.
                    if (operation instanceof UseCaseOperationImplementation) {
                        // if this is an instance of UseCaseOperationImplementation, the operation will take care of this for us
                        UseCaseOperationImplementation useCaseOperation = (UseCaseOperationImplementation) operation;
                        nuixCase.setNuixCaseCreationEpoch(useCaseOperation.getCaseCreationEpoch());
                    } else {
                        // use the case history to get the timestamp of the first event of the case

                        Map<String, Object> historyOptions = new HashMap<String, Object>();
                        // Ascending order makes the first history event the earliest, whose start
                        // date is taken as the creation time.
                        historyOptions.put("order", "start_date_ascending");

                        try {
                            Iterable<nuix.HistoryEvent> history = workflowExecution.getExecutionContext().nuixCase.getHistory(historyOptions);

                            // since we ordered events by ascending date, the first event next() is getting will be the creation date event
                            nuix.HistoryEvent firstEvent = history.iterator().next();

                            // Failures to read the history leave the creation epoch unset and only
                            // log a warning.
                            nuixCase.setNuixCaseCreationEpoch(firstEvent.getStartDate().getMillis());

                        } catch (IOException e) {
                            LOGGER.warn("Cannot get Nuix case creation time", e);
                        }
                    }

                    // Track use case
                    licenceSession.tryTrackNuixCaseAsync(nuixCase);

                    // Finally, set the nuix case on the operation utilization
                    operationUtilizationModel.setNuixCase(nuixCase);
                }

                // Utilization is keyed by the licence session id, and every mime type volume is
                // tagged with the operation id.
                com.selmevik.automate.utils.utilization.Operation operationUtilization = operation.getOperationUtilization(licenceSession.getId());
                if (operationUtilization.getMimeTypeVolumes() != null)
                    for (MimeTypeVolume mimeTypeVolume : operationUtilization.getMimeTypeVolumes())
                        mimeTypeVolume.setOperationId(operationUtilization.getOperationId());

                // The tracked case id is attached when a case is known.
                if (nuixCase != null)
                    operationUtilization.setNuixCaseId(nuixCase.getNuixCaseId());

                // Sent asynchronously through the licence session, then also stored locally on the
                // job worker.
                licenceSession.tryTrackOperationUtilizationAsync(operationUtilization);

                // Operation details are recorded even if the case could not be tracked
                operationUtilizationModel.setOperation(operationUtilization);

                currentJobWorker.addUtilization(operationUtilizationModel);

                // Check to see if the operation is an instance of CloseCaseOperation. If yes, then unset the nuixCase variable
                // to prevent it from being tracked again.
                if (operation instanceof CloseCaseOperation) {
                    // Clearing the case here stops later operations from reporting it.
                    nuixCase = null;
                }
                // A workflow changed during execution is sent as a dynamic update and then marked
                // saved, so the same change is not reported twice.
                if (workflowExecution.getWorkflow().getWorkflowModifiedSinceLastSave()) {
                    // The original version is the start time of the first operation, which is also
                    // the fallback update date when no last-modified time exists.
                    long executionVersion = workflowExecution.getWorkflow().operations.get(0).startDateTime.getMillis();

                    WorkflowDynamicUpdate workflowDynamicUpdate = new WorkflowDynamicUpdate();
                    workflowDynamicUpdate.setJobId(jobModel.getId());
                    // The update's workflow id is the job id plus "_d", e.g. job "42" gives
                    // "42_d".
                    workflowDynamicUpdate.setWorkflowId(jobModel.getId()+"_d");
                    Long lastModifiedEpoch = workflowExecution.getWorkflow().lastModifiedEpoch;
                    if (lastModifiedEpoch == null) {
                        lastModifiedEpoch = workflowExecution.getWorkflow().operations.get(0).startDateTime.getMillis();
                    }
                    workflowDynamicUpdate.setUpdateDate(lastModifiedEpoch);
                    workflowDynamicUpdate.setOriginalVersion(executionVersion);
                    LOGGER.info("Detected workflow change, tracking Dynamic Workflow Update");
                    try {
                        // Sensitive values are cleared from the XML before it is queued;
                        // serialization failures are logged and the update is not queued.
                        String xml = Workflow.getWorkflowClearedSensitiveValues(workflowExecution.getWorkflow().toXml());
                        workflowDynamicUpdate.setWorkflowXml(xml);
                        currentJobWorker.addWorkflowDynamicUpdate(workflowDynamicUpdate);
                    } catch (IOException e) {
                        LOGGER.error("Cannot serialize workflow", e);
                    }

                    workflowExecution.getWorkflow().setSaved();
                }
            }

            @Override
            public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
                // Soft errors and hard errors are queued as different event types.
                ProcessingJobOperationEvent processingJobOperationEvent = new ProcessingJobOperationEvent();
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                if (operation.executionState == ExecutionState.SOFT_ERROR) {
                    processingJobOperationEvent.setEventType(EventType.Type.PROCESSING_JOB_OPERATION_SOFT_ERROR);
                } else {
                    processingJobOperationEvent.setEventType(EventType.Type.PROCESSING_JOB_OPERATION_ERROR);
                }
                currentJobWorker.addProcessingEvent(processingJobOperationEvent);

                com.selmevik.automate.utils.utilization.Operation operationUtilization = operation.getOperationUtilization(licenceSession.getId());
                // Failed operations report no mime type volumes, only the case id and timing.
                operationUtilization.setMimeTypeVolumes(null);

                if (nuixCase != null)
                    operationUtilization.setNuixCaseId(nuixCase.getNuixCaseId());

                licenceSession.tryTrackOperationUtilizationAsync(operationUtilization);

                // Operation details are recorded even if the case could not be tracked
                OperationUtilizationModel operationUtilizationModel = new OperationUtilizationModel();
                operationUtilizationModel.setUtilizationId(UUID.randomUUID().toString());
                operationUtilizationModel.setOperation(operationUtilization);
                // An end time of 0 means the operation never recorded one, so the current UTC time
                // is used.
                if (operationUtilization.getOperationEndEpoch() == 0)
                    operationUtilization.setOperationEndEpoch(DateTime.now(DateTimeZone.UTC).getMillis());

                currentJobWorker.addUtilization(operationUtilizationModel);

                // Only a hard error on a worker-based operation removes the log watch; soft errors
                // keep it.
                if (operation.executionState == ExecutionState.ERROR && operation instanceof WorkerBasedOperation && logHandler != null) {
                    logHandler.removeJobWatch();
                }
            }

            @Override
            public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String s) {
                // Warnings are queued as events; the warning text is not copied into the event.
                ProcessingJobOperationEvent processingJobOperationEvent = new ProcessingJobOperationEvent();
                processingJobOperationEvent.setEventType(EventType.Type.PROCESSING_JOB_OPERATION_WARNING);
                processingJobOperationEvent.setOperationStatus(currentJobWorker.operationToOperationStatus(operation, jobModel.getId()));

                currentJobWorker.addProcessingEvent(processingJobOperationEvent);
            }

            @Override
            public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) throws UserCancelledException {

            }

            @Override
            public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext executionContext, Operation operation) throws UserCancelledException {

            }
        });
    }

    /**
     * Runs the given job on the bootstrapped workflow execution.
     *
     * @param jobModel {@link JobModel}
     */
    public void runJob(JobModel jobModel) {
        // Requires a bootstrapped execution on the job worker; errors are recorded on the passed
        // job model and in the workflow log instead of being thrown.
        LOGGER.info(model + " Running job " + jobModel);

        model.setStatus(EngineStatus.RUNNING);

        // Clearing the bootstrap flag marks the job as running, not bootstrapping.
        jobModel.setBootstrap(false);

        WorkflowExecution workflowExecution = currentJobWorker.getWorkflowExecution();

        try {
            workflowExecution.log(iu.getFormattedString("Engine.LogFile", model.getLogFile()));
            workflowExecution.log(iu.getFormattedString("Engine.ExecutionMode", engineApplicationExecutionMode.toLocalizedString()));
            // The extra line appears only when a native workflow was downgraded to Nuix mode by
            // the licence edition.
            if (ExecutionMode.AUTOMATE_NATIVE.equals(workflowExecutionMode) && ExecutionMode.AUTOMATE_NUIX.equals(engineApplicationExecutionMode)) {
                workflowExecution.log(iu.getFormattedString("Engine.WorkflowExecutionMode", workflowExecutionMode.toLocalizedString()));
            }
            // The job worker's model has its bootstrap flag cleared again after the run call
            // returns.
            workflowExecution.runWorkflow(true);

            currentJobWorker.getModel().setBootstrap(false);
        } catch (Exception e) {
            LOGGER.error("Cannot run job", e);

            jobModel.setError(iu.getFormattedString("Engine.CannotRunJob", ExceptionUtils.getExceptionPrintableMessage(e)));

            workflowExecution.log(iu.getFormattedString("Engine.CannotRunJob", ExceptionUtils.getExceptionPrintableMessage(e)), LogLevel.ERROR);
        }
    }

    /**
     * Asynchronously creates a Nuix engine. This is used to create engine by using future.get() with timeout.
     *
     * @param username                              String
     * @param filter                                String
     * @param licenceSource                         {@link SourceType}
     * @param workers                               Integer
     * @param minWorkers                            Integer
     * @param nmsName                               String
     * @param nmsPort                               Integer
     * @param licenceUsername                       String
     * @param licencePassword                       String
     * @param whitelistedCertificatesFingerprints   Set<String>
     * @return Future<nuix.engine.Engine>
     */
    public Future<nuix.engine.Engine> createEngineFuture(String username, String filter, SourceType licenceSource, int workers, int minWorkers, String nmsName, int nmsPort, String licenceUsername, String licencePassword, Set<String> whitelistedCertificatesFingerprints) {
        // Each attempt waits 1 second and then tries createEngine; failures set the retry message
        // and loop again. Only an interrupt, such as the cancel(true) issued by switchLicence,
        // ends the loop without an engine, returning null.
        return executor.submit(() -> {
            while (true) {
                try {
                    nuix.engine.Engine engine;
                    do {
                        // The sleep is where the interrupt from cancellation is normally received.
                        Thread.sleep(1000);

                        engine = createEngine(username, filter, licenceSource, null, workers, minWorkers, nmsName, nmsPort, licenceUsername, licencePassword, whitelistedCertificatesFingerprints);
                    } while (engine == null);
                    model.setError("");
                    return engine;
                } catch (InterruptedException e) {
                    return null;
                } catch (Exception e) {
                    // The retry text is kept both as the model error and as the message returned
                    // by getMessage.
                    model.setError(iu.getFormattedString("Engine.Retrying", ExceptionUtils.getExceptionPrintableMessage(e)));
                    message=iu.getFormattedString("Engine.Retrying", ExceptionUtils.getExceptionPrintableMessage(e));
                    LOGGER.warn("Could not acquire licence, retrying", e);
                }
            }
        });
    }

    /**
     * Switch Nuix licence at any point during execution.
     *
     * @param filter                String
     * @param licenceSourceType     {@link com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType}
     * @param workers               Integer
     * @param nmsName               String
     * @param nmsPort               Integer
     * @param username              String
     * @param password              String
     * @param timeout               timeout in seconds
     */
    @Override
    public Licence switchLicence(String filter, com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType licenceSourceType, int workers, String nmsName, int nmsPort, String username, String password, int timeout) {
        // Flow: fall back to the engine default if the edition does not allow no-worker mode,
        // close the open case and engine, map the source type, acquire a new engine within the
        // timeout, reopen the case and replace the licence session.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: switchLicence");
        }

        // Switching to no workers requires the PREMIUM edition, otherwise fall back to the engine default licence
        if (workers == 0 || licenceSourceType == com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType.NONE) {
            // Example: a switch to 0 workers under an edition below PREMIUM adds a warning to the
            // current operation and becomes ENGINE_DEFAULT with workers -1, meaning the model's
            // target and minimum.
            EngineApplication.getInstance().getLicenceUtils().setLicenceInfo(selmevikLicence.getLicenceInfo());
            if (!EngineApplication.getInstance().getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
                WorkflowExecution workflowExecution = currentJobWorker.getWorkflowExecution();
                Operation o = workflowExecution.getWorkflow().operations.get(workflowExecution.getWorkflowExecutionPosition());
                o.addWarning(iu.getString("Licence.Error.SwitchingToNoWorkers"));
                workers = -1;
                licenceSourceType = com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType.ENGINE_DEFAULT;
            }
        }

        // ExecutionContext used by the current operation
        ExecutionContext executionContext = currentJobWorker.getWorkflowExecution().getExecutionContext();

        // The case is closed only when an engine exists; its location and investigation time zone
        // are kept for reopening.
        if (executionContext.nuixCase != null) {
            if (engine != null) {
                lastNuixCaseLocation = executionContext.nuixCase.getLocation();
                LOGGER.info("Closing previous case " + executionContext.nuixCase);
                // store lastNuixCaseTimeZone so that we can reopen the case on the used timezone
                lastNuixCaseTimeZone = executionContext.nuixCase.getInvestigationTimeZone();
                // close before switching license to prevent temp dir errors on engine shutdown
                executionContext.nuixCase.close();
            }
        } else {
            // Without an open case nothing is reopened afterwards.
            lastNuixCaseLocation = null;
        }

        LOGGER.info("Closing previous engine " + engine);

        // The broker and engine are closed before the new licence is requested.
        if (engine != null) {
            closeNuixEngine();
        }
        // The model shows no engine and zero workers while the switch is in progress.
        model.setEngineVersion("");
        model.setAcquiredWorkers(0);
        // A NONE source returns null with no engine left; only a PREMIUM-or-higher edition reaches
        // this, since lower editions were switched to ENGINE_DEFAULT.
        if (licenceSourceType == com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType.NONE)
            return null;

        // The requested count is both target and minimum unless -1 selects the model's defaults.
        int minWorkers=workers;
        if (workers == -1) {
            workers = model.getTargetNuixWorkers();
            minWorkers = model.getMinNuixWorkers();
            LOGGER.info("Using default worker count " + workers);
        }

        SourceType nuixLicenceSourceType=null;

        switch (licenceSourceType) {
            case NMS:
                nuixLicenceSourceType = SourceType.NMS;
                break;
            case DONGLE:
                nuixLicenceSourceType = SourceType.DONGLE;
                break;
            case NONE:
                nuixLicenceSourceType = SourceType.NONE;
                break;
            case ENGINE_DEFAULT:
                // ENGINE_DEFAULT also replaces the server, port and credentials with the
                // configured source's values; a null port becomes 0.
                nuixLicenceSourceType = this.nuixLicenceSource.getSourceType();
                nmsName = nuixLicenceSource.getServerName();
                if (nuixLicenceSource.getServerPort() != null) {
                    nmsPort = nuixLicenceSource.getServerPort();
                } else {
                    nmsPort = 0;
                }
                username = nuixLicenceSource.getUsername();
                password = nuixLicenceSource.getPassword();
                break;
            case CLS:
                nuixLicenceSourceType = SourceType.CLS;
                break;
            // Any other source type closes the engine and returns null with an explanatory
            // message.
            default:
                LOGGER.error("Cannot switch to license type " + licenceSourceType);
                message = "Unsupported license type " + licenceSourceType;
                closeNuixEngine();
                return null;
        }

        LOGGER.info("Attempting to create new engine");
        message=iu.getString("Engine.SearchingForLicences");
        // The job's submitter is passed as the user name for the new engine.
        Future<nuix.engine.Engine> engineFuture = createEngineFuture(this.currentJobWorker.getModel().getSubmittedBy(), filter, nuixLicenceSourceType, workers, minWorkers, nmsName, nmsPort, username, password, this.nuixLicenceSource.getWhitelistedCertFingerprints());
        try {
            // Waits at most timeout seconds for the retry loop to deliver an engine.
            nuix.engine.Engine engine = engineFuture.get(timeout, TimeUnit.SECONDS);
            LOGGER.info("Created new engine " + engine);
            this.engine = engine;

            model.setEngineVersion(engine.getVersion());
            model.setAcquiredWorkers(engine.getLicence().getWorkers());
            try {
                model.setNuixLicenceType(engine.getUtilities().getLicence().getShortName());
            } catch (Exception e) {
                LOGGER.warn("Cannot set license details", e);
                model.setError(e.getLocalizedMessage());
            }
            model.setError(null);
            // After a successful switch the model is set to RUNNING, whatever the status was
            // before.
            model.setStatus(EngineStatus.RUNNING);

            // The shared context now points at the new engine's utilities, so later operations use
            // it.
            executionContext.nuixUtilities = engine.getUtilities();

            if (lastNuixCaseLocation != null) {
                LOGGER.info("Reopening previous case");
                executionContext.nuixCase = engine.getUtilities().getCaseFactory().open(lastNuixCaseLocation);
                // restore lastNuixCaseTimeZone timezone
                LOGGER.info("Setting previous timezone");
                // The reopened case gets back the time zone it had before the switch.
                executionContext.nuixCase.setInvestigationTimeZone(lastNuixCaseTimeZone);
            }

            // The old session is closed and replaced with one built from the new licence.
            if (licenceSession != null) {
                licenceSession.close();
                licenceSession = null;
            }

            licenceSession = new EngineLicenceSession(currentJobWorker, selmevikLicence.getLicenceInfo(), executionContext.nuixUtilities.getLicence(), Product.ENGINE, VersionResources.getVersion(), executionContext.nuixVersion.toString(), null, DiagnosticLevel.OPTIONAL);

            try {
                executionContext.licenceSession = licenceSession;
            } catch (Throwable t) {
                LOGGER.warn("Cannot set execution license session", t);
            }

            licenceSession.startSchedule();

            // The new licence is returned to the caller.
            return engine.getLicence();
        } catch (InterruptedException e) {
            // Each failure path records the message and closes the engine before the shared
            // cleanup below.
            LOGGER.error("Cannot create engine", e);
            message=ExceptionUtils.getExceptionPrintableMessage(e);
            closeNuixEngine();
        } catch (ExecutionException e) {
            LOGGER.error("Cannot create engine", e);
            message=ExceptionUtils.getExceptionPrintableMessage(e);
            closeNuixEngine();
        } catch (TimeoutException e) {
            LOGGER.error("Cannot create engine", e);
            message=ExceptionUtils.getExceptionPrintableMessage(e);
            closeNuixEngine();
        } catch (IOException e) {
            LOGGER.error("Cannot open case", e);
            message=ExceptionUtils.getExceptionPrintableMessage(e);
            closeNuixEngine();
        }

        // Cancelling with interruption ends the retry loop in createEngineFuture when acquisition
        // failed or timed out.
        engineFuture.cancel(true);
        return null;
    }

    @Override
    public String getMessage() {
        // Returns the last status text written by switchLicence or by the licence retry loop.
        return message;
    }

    @Override
    public void pause() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: pause");
        }

        // The server's pause command goes through the same path as pauseJob.
        pauseJob();
    }

    /**
     * Retrieves and removes list of utilizations from current job worker
     *
     * @return List of {@link OperationUtilizationModel}
     */
    @Override
    public List<OperationUtilizationModel> removeUtilizations() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: removeUtilizations");
        }

        // Utilizations queued by the listener are handed over and removed, so each is reported
        // once.
        return currentJobWorker.removeUtilizations();
    }

    /**
     * Retrieves and removes list of processing events from current job worker
     *
     * @return List of {@link ProcessingJobOperationEvent}
     */
    public List<ProcessingJobOperationEvent> removeProcessingEvents() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: removeProcessingEvents");
        }

        // Processing events are drained the same way as utilizations.
        return currentJobWorker.removeProcessingEvents();
    }

    /**
     * Retrieves and removes list of {@link WorkflowDynamicUpdate} from current worker.
     *
     * @return List of {@link WorkflowDynamicUpdate}
     */
    @Override
    public List<WorkflowDynamicUpdate> removeWorkflowDynamicUpdates() throws RemoteException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: removeWorkflowDynamicUpdates");
        }

        List<WorkflowDynamicUpdate> result = currentJobWorker.removeWorkflowDynamicUpdates();
        // Logged only when updates were returned.
        if (result.size() > 0) {
            LOGGER.info("removeWorkflowDynamicUpdates - result");
        }
        return result;
    }

    /**
     * Retrieves and removes session event infos from current job worker.
     *
     * @return List of {@link EventInfo}
     */
    @Override
    public List<EventInfo> removeSessionEventInfos() {
        // Safe without a configured job: an empty list is returned.
        if (currentJobWorker != null)
            return currentJobWorker.removeSessionEventInfos();
        return new ArrayList<>();
    }

    /**
     * Updates current job worker model
     *
     * @return updated {@link JobModel}
     */
    @Override
    public JobModel updateJobModel(JobModel newJobModel) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Server command: updateJobModel");
        }

        // Replaces the job worker's model with the server's version and returns the result.
        return currentJobWorker.updateJobModel(newJobModel);
    }

    /**
     * Get engine logs
     *
     * @return engine logs
     * @throws RemoteException
     */
    @Override
    public List<LogEventModel> getEngineLogs() throws RemoteException {
        // Component logs are drained from the log handler; null when no handler exists.
        if (logHandler != null)
            return logHandler.removeComponentLogs();
        return null;
    }

    /**
     * Get execution logs
     *
     * @return execution logs
     * @throws RemoteException
     */
    @Override
    public List<LogEventModel> getExecutionLogs() throws RemoteException {
        // A null list is replaced by a new empty one and returned as is.
        if (executionLogs == null) {
            executionLogs = new ArrayList<>();
            return executionLogs;
        }
        List<LogEventModel> executionLogs;
        // Under the lock the current list is copied and replaced by a fresh one, so lines logged
        // after the swap wait for the next call.
        synchronized (logsLock){
            executionLogs = new ArrayList<>(this.executionLogs);
            this.executionLogs = new ArrayList<>();
        }
        return executionLogs;
    }

    /**
     * Update attributes of the engine's log model
     *
     * @param useCentralizedLogging
     */
    @Override
    public void updateEngineLogModel(boolean useCentralizedLogging) {
        // Passes the centralized logging setting to the log handler when one exists.
        if (logHandler != null)
            logHandler.updateLogHandler(useCentralizedLogging);
    }
}
