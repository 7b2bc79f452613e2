package com.selmevik.scheduler.resources;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobFilter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobRequiredProfile;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsCacheModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobState;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.Workflow;
import com.selmevik.automate.utils.utils.general.FileTraversalException;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.MetadataAssignMode;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.DatasetUtils;
import com.selmevik.scheduler.workers.JobWorker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds job state in memory, keyed by job id, and mirrors it to the jobs DAO. The constructor
 * leaves each id in at most one of the backlog, running and finished maps.
 */
@Path("/v1/scheduler/jobs")
@Produces("application/json")
@Consumes("application/json")
public class JobResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

    private SchedulerApplication schedulerApplication;
    private Map<String, JobDetailsModel> backlogJobsDetails;
    private Map<String, JobDetailsModel> finishedJobsDetails;
    /**
     * Each entry stores the job with the UTC time in milliseconds at which it was cached.
     */
    private Map<String, JobDetailsCacheModel> runningJobsCachedDetails;
    private Map<String, Long> lastJobDaoUpdatesMs;
    private Map<String, ProcessingJobFilter> sessionsFilter;
    /**
     * Latest running log per job id. A new log replaces the previous one.
     */
    private Map<String, RunningLogEventsModel> jobRunningLogs;

    public JobResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;

        backlogJobsDetails = new ConcurrentHashMap<>();
        finishedJobsDetails = new ConcurrentHashMap<>();
        runningJobsCachedDetails = new ConcurrentHashMap<>();
        lastJobDaoUpdatesMs = new ConcurrentHashMap<>();
        jobRunningLogs = new ConcurrentHashMap<>();
        sessionsFilter = new HashMap<>();

        // Load stored jobs
        // First finished
        List<JobDetailsModel> storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.FINISHED);
        for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
            boolean jobModified;
            // If the workflow lookup throws, the finished job is not loaded at all, though its
            // stored record is kept.
            try {
                // Check if workflow documents still exists
                schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());

                // Persisted below only when something was actually cleared, so unchanged records
                // are not rewritten.
                jobModified = jobDetailsModel.getSettings().clearSensitiveValues();
            } catch (Exception e) {
                LOGGER.warn("Cannot handle previous job " + jobDetailsModel, e);
                continue;
            }
            if(jobModified) {
                schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED);
                LOGGER.info("Removed " + jobDetailsModel.getSettings() + " saved state");
            }
            try {
                finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
            } catch (Exception e) {
                LOGGER.warn("Cannot handle previous jobs " + jobDetailsModel, e);
            }
        }
        // Then running
        storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.RUNNING);
        for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
            try {
                // Running records are checked only against finished ones, because finished jobs
                // are loaded first.
                if(finishedJobsDetails.containsKey(jobDetailsModel.getSettings().getId())) {
                    // The record is present both in finished and running collections, we remove it from running collection
                    schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.RUNNING);
                } else {
                    runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
                }
            } catch (Exception e) {
                LOGGER.warn("Cannot handle previous jobs " + jobDetailsModel, e);
            }
        }
        // Then backlog
        storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.BACKLOG);
        for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
            try {
                // Precedence when loading is finished, then running, then backlog. A job stored in
                // more than one state keeps the highest one, and the lower copy is deleted from
                // the DAO.
                if(finishedJobsDetails.containsKey(jobDetailsModel.getSettings().getId())
                        || runningJobsCachedDetails.containsKey(jobDetailsModel.getSettings().getId())) {
                    // The record is present both in finished and/or running and backlog collection, we remove it from backlog collection
                    schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.BACKLOG);
                } else {
                    // A cancelled backlog job is held in memory as finished, but its stored record
                    // stays under BACKLOG.
                    if (jobDetailsModel.getSettings() != null && jobDetailsModel
                            .getSettings().getExecutionState().equals(ExecutionState.CANCELLED)) {
                        finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
                    } else {
                        backlogJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Cannot handle previous jobs " + jobDetailsModel, e);
            }
        }

        // Start job worker
        JobWorker jobWorker = new JobWorker(schedulerApplication, this);
        // A daemon timer, so the worker never keeps the JVM alive. It first runs at once, then at
        // the configured interval in milliseconds.
        Timer timer = new Timer(true);
        timer.schedule(jobWorker, 0, schedulerApplication.getConfiguration().getJobWorkerInterval());
    }

    public void clearJobBootstrapState(String jobId) {
        // Uses the same monitor as job selection, so a reset cannot interleave with a selection
        // pass.
        synchronized(this) {
            JobDetailsModel candidate = backlogJobsDetails.get(jobId);
            if(candidate == null) {
                LOGGER.error("Cannot clear job " + jobId + " bootstrap state because job does not exist anymore");
                return;
            }

            if(!candidate.getSettings().getBootstrap()) {
                LOGGER.error("Cannot clear job " + jobId + " bootstrap state because job is not in bootstraping state");
                return;
            }

            // Clears the engine and server assignment and both lock flags. The job then no longer
            // counts as initializing, and it frees its parameter locks and matter for other jobs.
            candidate.getSettings().setBootstrap(false);
            candidate.getSettings().setEngineId(null);
            candidate.getSettings().setEngineName(null);
            candidate.getSettings().setServerId(null);
            candidate.getSettings().setServerName(null);
            candidate.getSettings().setParameterLock(false);
            candidate.getSettings().setMatterLock(false);

            schedulerApplication.getJobsDao().updateJobDetails(candidate, JobState.BACKLOG);
        }
    }

    /**
     * Includes every cached running job and every backlog job that has an engine assigned.
     */
    private List<JobModel> getRunningOrInitializingJobs() {
        List<JobModel> runningOrInitializingJobs = new ArrayList<>();

        for(JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
            runningOrInitializingJobs.add(jobDetailsCacheModel.getJobDetailsModel().getSettings());
        }
        for(JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
            // A backlog job that already has an engine assigned counts as initializing. Its locks
            // and matter block other jobs just like a running job's do.
            if(jobDetailsModel.getSettings().getEngineId() != null && jobDetailsModel.getSettings().getEngineId().length() > 0) {
                runningOrInitializingJobs.add(jobDetailsModel.getSettings());
            }
        }

        return runningOrInitializingJobs;
    }

    private Set<String> getActiveParameterLocks(List<JobModel> runningOrInitializingJobs) {
        Set<String> activeLocks = new HashSet<>();
        for (JobModel runningOrInitializingJob : runningOrInitializingJobs) {
            for(Parameter parameterModel : runningOrInitializingJob.getSessionParameters()) {
                if (parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
                    // A lock key joins name and value, e.g. name "region" with value "east" gives
                    // "region:east". Two jobs conflict only when both match, and a null or empty
                    // value never locks.
                    String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
                    activeLocks.add(lockName);
                }
            }
        }
        return activeLocks;
    }

    public void setJobRunningLog(String jobId, RunningLogEventsModel runningLog) {
        jobRunningLogs.put(jobId, runningLog);
    }

    /**
     * Ids of matters that already have a running or initializing job and are synchronized.
     */
    private Set<String> getSynchronizedMatterIds(List<JobModel> runningOrInitializingJobs) {
        Set<String> activeSynchronizedMatterIds = new HashSet<>();
        for (JobModel runningOrInitializingJob : runningOrInitializingJobs) {
            String runningMatterId = runningOrInitializingJob.getMatterId();
            com.selmevik.automate.utils.models.api.client.Matter runningMatter = schedulerApplication.getClientResource().getMatter(runningMatterId);

            if(runningMatter != null) {
                // && binds tighter than ||, so a matter is synchronized when its own flag is true
                // or the global setting is on. A null flag counts as false. A matter id that
                // resolves to no matter is never added, even with the global setting on.
                if(runningMatter.getSynchronizeJobs() != null && runningMatter.getSynchronizeJobs() || schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters()) {
                    activeSynchronizedMatterIds.add(runningMatterId);
                }
            }
        }
        return activeSynchronizedMatterIds;
    }

    /**
     * Retrieve a not started job
     */
    public BootstrappableJob getNotStartedJobForResourcePool(String resourcePoolId, boolean markAsBootstrapped) {
        // Without a mode set, every execution mode is accepted.
        Set<ExecutionMode> executionModes = new HashSet<>();
        executionModes.addAll(Arrays.asList(ExecutionMode.values()));
        return getNotStartedJobForResourcePool(resourcePoolId, markAsBootstrapped, executionModes);
    }

    /**
     * Returns the next job for the pool, or null when none is eligible. Only NOT_STARTED or PAUSED
     * jobs of that pool are considered.
     */
    public BootstrappableJob getNotStartedJobForResourcePool(String resourcePoolId, boolean markAsBootstrapped, Set<ExecutionMode> executionModes) {
        JobModel candidate = null;
        synchronized(this) {
            // Check active locks
            List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
            Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);

            // Check synchronized matters
            Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);

            List<JobDetailsModel> backLogList = new ArrayList<>();
            backLogList.addAll(backlogJobsDetails.values());
            // Sorting by resubmitted date, oldest first, matters for ties: a later job replaces
            // the candidate only when its priority compares strictly higher, so among jobs of
            // equal priority the one resubmitted earliest wins.
            backLogList.sort(Comparator.comparing(o -> o.getSettings().getResubmittedDate()));

            for (JobDetailsModel jobDetailsModel : backLogList) {
                try {
                    String jobResourcePoolId = jobDetailsModel.getSettings().getResourcePoolId();
                    if (jobDetailsModel.getSettings() != null && (jobDetailsModel
                            .getSettings().getExecutionState() == ExecutionState.NOT_STARTED || jobDetailsModel
                            .getSettings().getExecutionState() == ExecutionState.PAUSED)
                            && jobResourcePoolId != null
                            && resourcePoolId.equals(jobResourcePoolId)) {

                        // A job flagged as bootstrapping is never returned again by this pass,
                        // whichever branch runs.
                        if (jobDetailsModel.getSettings().getBootstrap()) {
                            EngineModel engine = null;
                            String engineId = jobDetailsModel.getSettings().getEngineId();
                            if(engineId != null) {
                                engine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(engineId);
                            }

                            // The engine must still report this job as the one it is
                            // bootstrapping. A missing engine, a null engine id or an engine
                            // bootstrapping another job all count as lost.
                            if (engine != null
                                    && jobDetailsModel.getSettings().getId().equals(engine.getBootstrappingJobId())) {
                                // Job is currently bootstraping, do not assign it to another client
                                continue;
                            } else {
                                // Job is bootstraped, there is a problem (the engine has disappeared during bootstraping). Allow for reassigning
                                LOGGER.warn(jobDetailsModel + " was bootstrapped to " + engineId + " and this engine does not exist anymore");
                                // This re-enters the monitor already held here. The job is reset
                                // and persisted but skipped for this call, so it can only be
                                // picked on a later one.
                                clearJobBootstrapState(jobDetailsModel.getSettings().getId());
                                continue;
                            }
                        }

                        // Check if this job has a conflicting lock
                        String conflictingLock = null;
                        for(Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters()) {
                            if(parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
                                String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
                                if(activeLocks.contains(lockName)) {
                                    conflictingLock = lockName;
                                    break;
                                }
                            }
                        }

                        ExecutionProfileModel executionProfileModel = null;
                        String executionProfileId = jobDetailsModel.getSettings().getExecutionProfileId();
                        String executionProfileMissingRequiredProfile = null;
                        if(executionProfileId != null) {
                            executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);

                            // Check exists
                            if(executionProfileModel == null) {
                                // With an unknown profile, executionProfileModel stays null, which
                                // makes the job ineligible below.
                                executionProfileId = null;
                            } else {
                                // Check if this job has a missing required profile
                                List<ProcessingJobRequiredProfile> requiredProfiles = schedulerApplication.getExecutionProfileResource().getProcessingJobRequiredFiles(jobDetailsModel.getSettings().getRequiredProfiles(), executionProfileModel.getId());

                                if (requiredProfiles != null) {
                                    for (ProcessingJobRequiredProfile requiredProfile : requiredProfiles) {
                                        // Any missing profile blocks the job. Only the last one
                                        // found is kept in the message.
                                        if (requiredProfile.getMissing()) {
                                            executionProfileMissingRequiredProfile = requiredProfile.getProfileType().name() + ":" + requiredProfile.getName();
                                        }
                                    }
                                } else {
                                    // A null list is taken to mean the workflow could not be
                                    // parsed. The marker value makes the job ineligible like a
                                    // missing profile does.
                                    executionProfileMissingRequiredProfile = "cannotParseWorkflow";
                                }
                            }
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Cannot run job because it does not have an executionProfile");
                            }
                        }

                        // Check synchronizedMatters
                        String conflictingSynchronizedMatterName = null;

                        String matterId = jobDetailsModel.getSettings().getMatterId();
                        com.selmevik.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);

                        if(matter != null) {
                            if ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs() ||  schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters()) && activeSynchronizedMatterIds.contains(matter.getId())) {
                                // Matter is synchronized and there is at least one job running on it. Cannot run this job until the synchronized matterJob finishes
                                conflictingSynchronizedMatterName = matter.getName();
                            }
                        }

                        // Get the candidate with the highest priority
                        if (conflictingSynchronizedMatterName == null && executionProfileMissingRequiredProfile == null && conflictingLock == null && executionProfileModel != null
                                && (candidate == null || candidate.getPriority()
                                .compareTo(jobDetailsModel.getSettings().getPriority()) < 0)) {
                            // This point is reached only for a job with no lock conflict, no busy
                            // synchronized matter, an existing execution profile with no missing
                            // required profile, and a priority strictly above the current
                            // candidate's. A null workflow here throws, and the catch below skips
                            // the job.
                            ExecutionMode jobExecutionMode = null;
                            String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
                            com.selmevik.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource()
                                    .getLibraryWorkflow(workflowId);
                            jobExecutionMode = workflow.getExecutionMode();
                            if (jobExecutionMode == null) {
                                jobExecutionMode = ExecutionMode.AUTOMATE_NUIX;
                                LOGGER.info(
                                        "Cannot determine job " + jobDetailsModel + " execution mode, defaulting to "
                                                + jobExecutionMode);
                            }

                            // Only AUTOMATE_NUIX jobs are filtered by the requested modes. A job
                            // in any other mode stays eligible even when its mode is not in
                            // executionModes.
                            if (jobExecutionMode.equals(ExecutionMode.AUTOMATE_NUIX)) {
                                if(!executionModes.contains(ExecutionMode.AUTOMATE_NUIX)) {
                                    continue;
                                }
                            }

                            candidate = jobDetailsModel.getSettings();
                        }
                    }
                } catch (Exception e) {
                    // A failure on one job is logged and the scan moves on to the next job.
                    JobModel jobSettings = jobDetailsModel.getSettings();
                    String id = "[unknown]";
                    if(jobSettings != null) {
                        id = jobSettings.getId();
                    }
                    LOGGER.warn("Cannot handle job " + id, e);
                }
            }
            // The flag is set while the monitor is still held, so a concurrent caller cannot pick
            // the same job. It is changed in memory only and not written to the DAO here.
            if(candidate != null && markAsBootstrapped) {
                // Mark the job as bootstrapping
                candidate.setBootstrap(true);
            }
        }

        // The payload is built outside the monitor. Its DAO and library lookups then do not block
        // other callers.
        return getBootstrappableJob(candidate);
    }

    /**
     * Returns null for a null job. The execution profile may be null when the job has none or it
     * no longer exists.
     */
    public BootstrappableJob getBootstrappableJob(JobModel jobModel) {
        if(jobModel == null) {
            return null;
        }

        ExecutionProfileModel executionProfileModel = null;
        String executionProfileId = jobModel.getExecutionProfileId();
        if(executionProfileId != null) {
            executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
        }

        ExecutionMode jobExecutionMode = null;
        String workflowId = jobModel.getLibraryWorkflowId();
        com.selmevik.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        jobExecutionMode = workflow.getExecutionMode();
        if(jobExecutionMode == null) {
            jobExecutionMode = ExecutionMode.AUTOMATE_NUIX;
            LOGGER.info("Cannot determine job " + jobModel + " execution mode, defaulting to " + jobExecutionMode);
        }

        BootstrappableJob bootstrappableJob = new BootstrappableJob(jobModel, workflow.getOperationsXml(), executionProfileModel);

        // A workflow without an execution mode defaults to AUTOMATE_NUIX, as in job selection.
        jobModel.setExecutionMode(jobExecutionMode);
        long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        // Add history of the workflow
        try {
            // Add is tried first and any exception falls back to update, so a repeated bootstrap
            // refreshes the existing history record. History failures are logged and never stop
            // the job from being returned.
            try {
                // Try create a record
                schedulerApplication.getLoggingDao().addComponentHistory(workflowId, workflow.getLastModified(), HistoryComponentType.WORKFLOW, workflow.getOperationsXml(), currentTimeMillis);
            } catch(Exception e) {
                // Otherwise update it
                schedulerApplication.getLoggingDao().updateComponentHistory(workflowId, workflow.getLastModified(), HistoryComponentType.WORKFLOW, currentTimeMillis);
            }
            try {
                // Try create a record
                schedulerApplication.getLoggingDao().addJobHistory(jobModel.getId(), workflowId, workflow.getLastModified(), currentTimeMillis);
            } catch (Exception e) {
                // Otherwise update it
                schedulerApplication.getLoggingDao().updateJobHistory(jobModel.getId(), currentTimeMillis);
            }
        } catch(Exception e) {
            LOGGER.error("Cannot handle history log", e);
        }

        Map<String, DatasetMetadata> dataSetsMetadata = new HashMap<>();
        for(String datasetId: getJobDataSetIds(jobModel)) {
            DatasetMetadata dataSetMetadata = new DatasetMetadata();
            Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
            if (dataset == null) {
                continue;
            }

            // Only data sets of the job's own matter that are finalized or hidden are sent.
            // Others, and ids with no data set, are left out without an error.
            if(dataset.getMatterId().equals(jobModel.getMatterId()) && (dataset.isFinalized() || dataset.isHidden())) {
                java.nio.file.Path datasetFinalPath = null;
                try {
                    datasetFinalPath = DatasetUtils.getDatasetUtils(schedulerApplication).getDatasetFinalPath(dataset);
                } catch (FileTraversalException e) {
                    LOGGER.error("Unexpected error", e);
                }
                dataSetMetadata.setName(dataset.getName());
                dataSetMetadata.setBasePath(datasetFinalPath.toString());
                List<String> headers = dataset.getFileMetadataHeaders();
                if(headers == null) {
                    headers = new ArrayList<>();
                }
                dataSetMetadata.setMetadataFieldNames(headers);
                String datasetCustodian = dataset.getDatasetCustodian();
                dataSetMetadata.setDatasetCustodian(datasetCustodian);
                List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetFileInfos(datasetId);

                // ECC metadata applies to the listed file alone. Other types also pass it down to
                // the file's descendants.
                if (dataset.getType() == DatasetType.ECC) {
                    dataSetMetadata.setMetadataAssignMode(MetadataAssignMode.SELF);
                } else {
                    dataSetMetadata.setMetadataAssignMode(MetadataAssignMode.SELF_AND_DESCENDANTS);
                }

                Map<String, List<String>> filesMetadata = new HashMap<>();
                Map<String, Map<String, String>> filesHashes = new HashMap<>();

                for(FileInfo fileInfo:datasetFileInfos) {
                    String relativePath = fileInfo.getRelativePath();
                    // ECC data sets send metadata for every file that has some. Other types send
                    // it only for files with no root file id, and those entries reach descendants
                    // via SELF_AND_DESCENDANTS.
                    if ((dataset.getType() == DatasetType.ECC || fileInfo.getRootFileId() == null)
                            && fileInfo.getMetadata() != null && fileInfo.getMetadata().size() > 0) {
                        filesMetadata.put(relativePath, fileInfo.getMetadata());
                    }
                    // Every non-directory entry gets a hash entry, even with null or empty hashes.
                    // Entries sharing a relative path overwrite one another.
                    if(!fileInfo.getDirectory()) {
                        // Send all the file hashes even if file does not have hashes
                        filesHashes.put(relativePath, fileInfo.getHashes());
                    }
                }

                dataSetMetadata.setFilesMetadata(filesMetadata);
                dataSetMetadata.setFilesHashes(filesHashes);
                dataSetsMetadata.put(datasetId, dataSetMetadata);
            }
        }
        bootstrappableJob.setDataSetsMetadata(dataSetsMetadata);

        Map<String, FileLibraryFile> fileLibraryFiles = new HashMap<>();
        for(String id: getJobFileLibraryFiles(jobModel)) {
            FileLibraryFile file = schedulerApplication.getFileLibraryResource().resolveFileId(id);

            // Same add-else-update history pattern as for the workflow, applied to each library
            // file.
            try {
                try {
                    schedulerApplication.getLoggingDao().addComponentHistory(file.getId(), file.getLastStateChangedDate(), HistoryComponentType.FILE, SerializationUtils.toJson(file), currentTimeMillis);
                } catch(Exception e) {
                    schedulerApplication.getLoggingDao().updateComponentHistory(file.getId(), file.getLastStateChangedDate(), HistoryComponentType.FILE, DateTime.now(DateTimeZone.UTC).getMillis());
                }
                try {
                    schedulerApplication.getLoggingDao().addJobHistory(jobModel.getId(), file.getId(), file.getLastStateChangedDate(), currentTimeMillis);
                } catch (Exception e) {
                    // Otherwise update it
                    schedulerApplication.getLoggingDao().updateJobHistory(jobModel.getId(), currentTimeMillis);
                }
            } catch(Exception e) {
                LOGGER.error("Cannot handle history log", e);
            }

            fileLibraryFiles.put(id, file);
        }
        bootstrappableJob.setFileLibraryFiles(fileLibraryFiles);

        return bootstrappableJob;
    }

    private Set<String> getJobDataSetIds(JobModel candidate) {
        // A TreeSet returns each data set id once and in sorted order, even when several
        // parameters name the same data set.
        Set<String> dataSetIds = new TreeSet<>();

        List<Parameter> sessionParameters = candidate.getSessionParameters();
        for(Parameter sessionParameter : sessionParameters) {
            if(sessionParameter.isDataSet()) {
                String datasetId = sessionParameter.getValue();
                dataSetIds.add(datasetId);
            }
        }

        return dataSetIds;
    }

}
