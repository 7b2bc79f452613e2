/*
 * Keeps the scheduler's processing-job queue and serves it over HTTP. Jobs live in three in-memory
 * maps (backlog, running cache and finished) that mirror rows of the jobs DAO stored under a
 * JobState, while archived jobs live only in the archive DAO. A job enters the backlog through
 * addProcessingJob and putNotStartedJob, is picked for a resource pool by
 * getNotStartedJobForResourcePool under the instance lock, moves to the running cache in
 * moveJobFromPendingToExecution, is refreshed by putRunningJob and leaves through putFinishedJob,
 * after which archiveFinishedJobs trims the finished map by count and age. Each transition also
 * writes audit events, webhooks, notifications, schedule events and utilization records. Read
 * endpoints check the caller's permissions per job, hide sensitive values unless the caller
 * submitted the job or holds VIEW_SENSITIVE, and answer through ResponseCache hashes used as
 * ETags.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobFilter;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsCacheModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.ExecutionProfile;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.JobStart;
import com.selmevik.automate.utils.utilization.Library;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.Priority;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utilization.Workflow;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.scheduler.SchedulerApplication;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobRequiredProfile;
import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobState;
import com.selmevik.automate.utils.utils.general.FileTraversalException;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.workflow.DatasetMetadata;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.MetadataAssignMode;
import com.selmevik.scheduler.utils.DatasetUtils;
import com.selmevik.scheduler.workers.JobWorker;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.DatasetState;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobErrors;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import com.selmevik.automate.utils.utils.general.LocalizedEnum;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.internal.processingjob.JobQueueSortSettings;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.Collections;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobSubmission;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.workflow.Parameters;
import com.selmevik.automate.utils.workflow.StaticParameter;
import java.io.IOException;
import javax.ws.rs.POST;
import com.selmevik.scheduler.utils.WorkflowSerializationUtils;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;
import java.util.LinkedHashSet;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobArchiveFilter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobDetails;
import com.selmevik.automate.utils.models.internal.processingjob.JobWorkflowModel;
import com.selmevik.automate.utils.security.policies.ApplicationFeatures;
import com.selmevik.automate.utils.workflow.PrintableOption;
import javax.ws.rs.PathParam;
import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.models.api.processingjob.ParameterSubmission;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobUpdate;
import com.selmevik.scheduler.workers.ServerWorker;
import java.util.LinkedHashMap;
import javax.ws.rs.PUT;
import javax.ws.rs.core.GenericType;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.models.api.engine.EngineCommand;
import com.selmevik.automate.utils.models.api.processingjob.Command;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobCommand;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobId;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationId;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.models.api.processingjob.MimeTypeStatsTable;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobExecutionLog;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobExecutionLogUpdate;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobInfos;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationMimeTypeStats;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobSoftErrors;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobWarnings;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobsCommand;
import com.selmevik.automate.utils.utils.MimeTypeStat;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response.Status;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

	/**
	 * Localized text from the SchedulerText bundle, used for audit-log details, notification
	 * labels, execution-log lines and parameter validation messages, so wording changes belong in
	 * the bundle rather than here.
	 */
	private InternationalizationUtils	iu									= InternationalizationUtils.getInstance("SchedulerText");
	/**
	 * Category name for the per-user job-queue sort settings. getJobsVisibleBy reads the same
	 * category by passing the literal string, so changing this value alone does not change where
	 * sort settings are read from.
	 */
	public  static final String			JOB_QUEUE_SORT_SETTINGS_CATEGORY_NAME	= "JOB_QUEUE_SORT";

	/**
	 * Root of every collaborator this resource uses: DAOs, sibling resources, workers,
	 * configuration and encryptors are all reached through it on each call rather than held as
	 * fields.
	 */
	private SchedulerApplication schedulerApplication;

	/**
	 * Jobs waiting to run, keyed by job id: not started, paused and bootstrapping jobs. Each entry
	 * is mirrored by a jobs-DAO row stored under JobState.BACKLOG, and a job id is meant to sit in
	 * only one of the three maps, which the constructor enforces when loading.
	 */
	private Map<String, JobDetailsModel>							backlogJobsDetails;
	/**
	 * Finished jobs that are not archived yet, keyed by job id and mirrored by JobState.FINISHED
	 * rows; archiveFinishedJobs removes entries once the configured count or age limit is passed,
	 * and archiveJob moves them to the archive DAO.
	 */
	private Map<String, JobDetailsModel>							finishedJobsDetails;
	/**
	 * Running jobs keyed by job id. Each entry wraps the details with a creation time stamped
	 * whenever the entry is put, so that time acts as the last heartbeat: list and lookup paths
	 * compare it with the disconnect timeout, and removeExpiredEntriesForServers compares it with
	 * the engine timeout.
	 */
	private Map<String, JobDetailsCacheModel>						runningJobsCachedDetails;
	/**
	 * Job id to the last time putRunningJob wrote that running job to the jobs DAO; it limits
	 * database and utilization writes to one per configured update interval per job, however often
	 * status reports arrive.
	 */
	private Map<String, Long>										lastJobDaoUpdatesMs;
	/**
	 * Session id to the job display filter set through the filter endpoint; wrapped in
	 * Collections.synchronizedMap, so single get, put and remove calls are thread-safe, and
	 * removeJobFilterForSession drops the entry when a session ends.
	 */
	private Map<String, ProcessingJobFilter>					    sessionsFilter;
	/**
	 * Job id to the latest running-log events pushed through setJobRunningLog; putFinishedJob
	 * replaces the entry with an empty model, and getRunningLog hands the events only to callers
	 * holding VIEW_SENSITIVE.
	 */
	private Map<String, RunningLogEventsModel>                   jobRunningLogs;

	/**
	 * Counts backlog jobs assigned to the given pool by a linear scan of the backlog map; jobs
	 * with no pool never match, so passing null returns 0.
	 */
	public long getBacklogJobsForResourcePoolCount(String resourcePoolId)
	{
		long result = 0;
		for (JobDetailsModel jobDetailsModel: backlogJobsDetails.values())
		{
			String jobResourcePoolId = jobDetailsModel.getSettings().getResourcePoolId();
			if (jobResourcePoolId != null && jobResourcePoolId.equals(resourcePoolId))
				result++;
		}
		return result;
	}

	/**
	 * Counts running-cache jobs assigned to the given pool. The argument must not be null because
	 * equals is called on it; a job whose pool is null simply does not match.
	 */
	public long getRunningJobsForResourcePoolCount(String resourcePoolId)
	{
		long result = 0;
		for (JobDetailsCacheModel jobDetailsCacheModel: runningJobsCachedDetails.values())
		{
			String jobResourcePoolId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getResourcePoolId();
			if (resourcePoolId.equals(jobResourcePoolId))
				result++;
		}
		return result;
	}

	/**
	 * Counts backlog jobs created by the given schedule; jobs without a schedule id never match,
	 * so a null argument returns 0.
	 */
	public long getBacklogJobsFromSchedule(String scheduleId)
	{
		long result = 0;

		for (JobDetailsModel jobDetailsModel: backlogJobsDetails.values())
			if (jobDetailsModel.getSettings().getScheduleId() != null && jobDetailsModel.getSettings().getScheduleId().equals(scheduleId))
				result++;

		return result;
	}

	/**
	 * Same count over the running cache. It iterates a live concurrent map, so the number can
	 * already be out of date when the caller uses it.
	 */
	public long getRunningJobsFromSchedule(String scheduleId)
	{
		long result = 0;

		for (JobDetailsCacheModel jobDetailsCacheModel: runningJobsCachedDetails.values())
		{
			if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getScheduleId() != null && jobDetailsCacheModel.getJobDetailsModel().getSettings().getScheduleId().equals(scheduleId))
				result++;
		}
		return result;
	}
	
	/**
	 * Ends a running job whose engine went silent, but only when the job is still in the running
	 * cache and a read path has already marked it DISCONNECTED after the disconnect timeout. Any
	 * other state is left alone, so a job that reconnected and was set back to RUNNING is not
	 * touched.
	 */
	public void removeUnresponsiveJob(String jobId)
	{
		JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
		if (jobDetailsCacheModel != null && jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() == ExecutionState.DISCONNECTED)
			handleJobEngineStoppedResponding(jobDetailsCacheModel.getJobDetailsModel());
	}

	/**
	 * Ends every running job on the given server whose cache entry is older than the engine
	 * timeout. Expired jobs are gathered first and handled after the scan, because handling them
	 * calls putFinishedJob, which removes entries from the very map being walked.
	 */
	public void removeExpiredEntriesForServers(String serverId)
	{
		Set<JobDetailsModel> expiredJobsDetailsModels = new HashSet<>();

		for (String id: runningJobsCachedDetails.keySet())
		{
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);

			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Testing previously running " + jobDetailsCacheModel.getJobDetailsModel().getSettings());

			String jobServerId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getServerId();
			if (serverId.equals(jobServerId))
			{
				// Time left before the entry counts as expired, the engine timeout being added to
				// the creation time as milliseconds. For example created at 1,000,000 with a
				// timeout of 60,000 and now 1,070,000 gives -10,000, so the job is flagged; at
				// 1,050,000 it would still have 10,000 left.
				long remainingMs = (jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getEngineTimeout()) - new DateTime(DateTimeZone.UTC).getMillis();
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Entry matches server and has " + remainingMs + " remaining ms");

				// Zero counts as expired, so an entry is flagged exactly at the timeout boundary.
				if (remainingMs <= 0)
				{
					LOGGER.info("Flagging " + jobDetailsCacheModel.getJobDetailsModel().getSettings() + " for removal from cache with remaining " + remainingMs + " ms");
					expiredJobsDetailsModels.add(jobDetailsCacheModel.getJobDetailsModel());
				}
			}
		}

		// Each expired job is marked ERROR, logged in the execution log and moved to the finished
		// map.
		for (JobDetailsModel jobDetailsModel: expiredJobsDetailsModels)
			handleJobEngineStoppedResponding(jobDetailsModel);
	}

	/**
	 * Builds the utilization snapshot of one job. The Job part is always filled; client, matter,
	 * workflow, library, server, engine, resource pool and execution profile are resolved from
	 * their resources but attached only when isJobStarting is true, so later updates carry the job
	 * alone. Every call also records a JOB_SETUP activity for the submitter, keyed by the job id.
	 */
	private JobStart getProcessingJobDetails(JobDetailsModel jobDetailsModel, boolean isJobStarting)
	{
		Client client = new Client();
		Matter matter = new Matter();
		Workflow workflow = new Workflow();
		Library library = new Library();

		Job job = new Job();
		job.setJobId(jobDetailsModel.getSettings().getId());
		job.setJobName(jobDetailsModel.getSettings().getName());
		// Submitter and modifier are stored as ids computed by User.getIdFromName from the user
		// name and the diagnostic key secret, not as plain names.
		job.setJobSubmittedByUserId(User.getIdFromName(jobDetailsModel.getSettings().getSubmittedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
		job.setJobModifiedByUserId(User.getIdFromName(jobDetailsModel.getSettings().getModifiedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
		job.setJobSubmissionEpoch(jobDetailsModel.getSettings().getSubmittedDate());
		job.setJobStartEpoch(jobDetailsModel.getSettings().getStartedDate());
		job.setJobEndEpoch(jobDetailsModel.getSettings().getFinishedDate());
		job.setJobExecutionState(jobDetailsModel.getSettings().getExecutionState());
		job.setExcludeMetrics(jobDetailsModel.getSettings().getExcludeUtilization());
		job.setJobPercentageComplete(jobDetailsModel.getSettings().getPercentageComplete());
		job.setMatterId(jobDetailsModel.getSettings().getMatterId());
		job.setJobHasWarnings(jobDetailsModel.getSettings().getHasWarnings());
		job.setJobHasSoftErrors(jobDetailsModel.getSettings().getHasSoftErrors());
		// A job counts as having errors only when its error text is non-null and non-empty.
		job.setJobHasErrors(jobDetailsModel.getSettings().getError() != null && jobDetailsModel.getSettings().getError().length() > 0);

		String matterId = jobDetailsModel.getSettings().getMatterId();
		com.selmevik.automate.utils.models.api.client.Matter matterModel = null;
		com.selmevik.automate.utils.models.api.client.Client clientModel = null;
		if (matterId != null)
		{
			matterModel = schedulerApplication.getClientResource().getMatter(matterId);
			if (matterModel != null) 
				clientModel = schedulerApplication.getClientResource().getClient(matterModel.getClientId());
		}
		// When the job has no matter, or its matter or the matter's client no longer resolves,
		// placeholder _Undefined client and matter records are used, both marked active, so the
		// snapshot still has a client and a matter to point at.
		if (matterModel == null || clientModel == null)
		{
			client.setClientName("_Undefined");
			client.setClientId(UUIDUtils.fromString("_Undefined", "client").toString());
			client.setClientIsActive(true);

			matter.setMatterName("_Undefined");
			matter.setMatterId(UUIDUtils.fromString("_Undefined", "matter").toString());
			matter.setMatterIsActive(true);
			matter.setClientId(client.getClientId());
		}
		else
		{
			// Otherwise the records copy the real ids, names and enabled flags, and the matter
			// points at its client.
			matter.setMatterId(matterId);
			matter.setMatterIsActive(matterModel.getEnabled());
			matter.setMatterName(matterModel.getName());
			matter.setClientId(clientModel.getId());

			client.setClientId(clientModel.getId());
			client.setClientIsActive(clientModel.getEnabled());
			client.setClientName(clientModel.getName());
		}

		// The JOB_SETUP activity spans one millisecond from the submission time: a job submitted
		// at 5,000 gives start 5,000 and last 5,001, attributed to the submitter under the job's
		// matter.
		ActivityDetails jobSetupActivity = new ActivityDetails();
		jobSetupActivity.setStartEpoch(job.getJobSubmissionEpoch());
		jobSetupActivity.setLastEpoch(job.getJobSubmissionEpoch() + 1);
		jobSetupActivity.setMatterId(matter.getMatterId());
		jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
		jobSetupActivity.setUserId(job.getJobSubmittedByUserId());
		jobSetupActivity.setActivityKey(job.getJobId());
		// This runs on every utilization update of the job, not only at submission, because
		// utilizationUpdateJob calls this method each time.
		schedulerApplication.getUserResource().trackFinishedActivity(jobSetupActivity);
		
		String libraryWorkflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
		com.selmevik.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflowModel = null;
		WorkflowLibrary workflowLibrary = null;
		if (libraryWorkflowId != null)
		{
			libraryWorkflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(libraryWorkflowId);
			if (libraryWorkflowModel != null)
				workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryWorkflowModel.getLibraryId());
		}

		// Workflow and library details are copied only when both the workflow and its library
		// resolve; otherwise the empty Workflow and Library objects created above are what gets
		// attached when the job is starting.
		if (libraryWorkflowModel != null && workflowLibrary != null)
		{
			job.setWorkflowId(libraryWorkflowId);

			workflow.setWorkflowId(libraryWorkflowId);
			workflow.setWorkflowName(libraryWorkflowModel.getName());
			workflow.setLibraryId(libraryWorkflowModel.getLibraryId());

			library.setLibraryId(workflowLibrary.getId());
			library.setLibraryName(workflowLibrary.getName());
		}

		// Server, engine, resource pool and execution profile stay null unless their id is set and
		// still resolves, and null parts are skipped by both utilization writers.
		Server server = null;
		if (jobDetailsModel.getSettings().getServerId() != null)
		{
			com.selmevik.automate.utils.models.api.server.Server serverModel = schedulerApplication.getServerResource().getServerWithId(jobDetailsModel.getSettings().getServerId());
			if (serverModel != null)
			{
				server = new Server();
				server.setServerId(serverModel.getId());
				server.setServerName(serverModel.getName());
			}
		}
		
		// The job keeps the raw engine id even when the engine record no longer exists; only the
		// separate Engine record depends on the lookup.
		job.setEngineId(jobDetailsModel.getSettings().getEngineId());
		Engine engine = null;
		if (jobDetailsModel.getSettings().getEngineId() != null)
		{
			EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(jobDetailsModel.getSettings().getEngineId());
			if (engineModel != null)
			{
				engine = new Engine();
				engine.setEngineId(engineModel.getId());
				engine.setEngineName(engineModel.getName());
				engine.setServerId(engineModel.getServerId());
			}
		}
		
		job.setResourcePoolId(jobDetailsModel.getSettings().getResourcePoolId());
		ResourcePool resourcePool = null;
		if (jobDetailsModel.getSettings().getResourcePoolId() != null)
		{
			ResourcePoolModel resourcePoolModel = schedulerApplication.getResourcePoolResource().getResourcePool(jobDetailsModel.getSettings().getResourcePoolId());
			if (resourcePoolModel != null)
			{
				resourcePool = new ResourcePool();
				resourcePool.setResourcePoolName(resourcePoolModel.getName());
				resourcePool.setResourcePoolId(resourcePoolModel.getId());
			}
		}
		
		job.setExecutionProfileId(jobDetailsModel.getSettings().getExecutionProfileId());
		ExecutionProfile executionProfile = null;
		if (jobDetailsModel.getSettings().getExecutionProfileId() != null)
		{
			ExecutionProfileModel executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobDetailsModel.getSettings().getExecutionProfileId());
			if (executionProfileModel != null)
			{
				executionProfile = new ExecutionProfile();
				executionProfile.setExecutionProfileName(executionProfileModel.getName());
				executionProfile.setExecutionProfileId(executionProfileModel.getId());
			}
		}

		// Session parameters are flattened into a name-to-value map; a repeated name keeps the
		// last value.
		Map<String, String> jobParameters = new HashMap<>();
		for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters())
			jobParameters.put(parameterModel.getName(), parameterModel.getValue());
		job.setJobParameters(jobParameters);

		// Priority is converted through its integer value into the utilization Priority type.
		job.setJobPriority(Priority.fromInteger(jobDetailsModel.getSettings().getPriority().getInt()));

		JobStart jobStart = new JobStart();
		jobStart.setJob(job);

		// Only a starting job carries the dimension records; for later updates the JobStart holds
		// just the job, so the writers only upsert the job row and its parameters.
		if (isJobStarting)
		{
			jobStart.setClient(client);
			jobStart.setEngine(engine);
			jobStart.setExecutionProfile(executionProfile);
			jobStart.setLibrary(library);
			jobStart.setMatter(matter);
			jobStart.setResourcePool(resourcePool);
			jobStart.setServer(server);
			jobStart.setWorkflow(workflow);
		}

		return jobStart;
	}

	/**
	 * Writes the snapshot to the local utilization tables. Each non-null part is inserted first
	 * and, when the insert throws StatementException, for example because the row already exists,
	 * updated instead. Dimension rows are written before the job row, and parameters after it.
	 */
	private void localUtilizationUpdateJob(JobStart jobStart)
	{
		Client client = jobStart.getClient();
		if (client != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addClient(client);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateClient(client);
			}
		}

		Matter matter = jobStart.getMatter();
		if (matter != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addMatter(matter);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateMatter(matter);
			}
		}

		Library library = jobStart.getLibrary();
		if (library != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addLibrary(library);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateLibrary(library);
			}
		}

		Workflow workflow = jobStart.getWorkflow();
		if (workflow != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addWorkflow(workflow);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateWorkflow(workflow);
			}
		}

		Server server = jobStart.getServer();
		if (server != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addServer(server);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateServer(server);
			}
		}

		Engine engine = jobStart.getEngine();
		if (engine != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addEngine(engine);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateEngine(engine);
			}
		}

		ResourcePool resourcePool = jobStart.getResourcePool();
		if (resourcePool != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addResourcePool(resourcePool);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateResourcePool(resourcePool);
			}
		}

		ExecutionProfile executionProfile = jobStart.getExecutionProfile();
		if (executionProfile != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addExecutionProfile(executionProfile);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateExecutionProfile(executionProfile);
			}
		}

		Job job = jobStart.getJob();
		if (job != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addJob(job);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateJob(job);
			}

			// Parameters are upserted one by one with the same insert-then-update fallback; a null
			// list is skipped.
			List<com.selmevik.automate.utils.utilization.Parameter> parameters = jobStart.getJob().getParameters();
			if (parameters != null)
			{
				for (com.selmevik.automate.utils.utilization.Parameter parameter : parameters)
				{
					try
					{
						schedulerApplication.getUtilizationDaoV2().addParameter(parameter);
					}
					catch (StatementException e)
					{
						schedulerApplication.getUtilizationDaoV2().updateParameter(parameter);
					}
				}
			}
		}
	}

	/**
	 * Sends the snapshot to the licence session. All non-null dimension records go out together in
	 * one batch with a random id, and only if at least one exists. The job and its parameters are
	 * then upserted locally, as localUtilizationUpdateJob also does, and the job is sent in a
	 * second batch of its own.
	 */
	private void licenseServerUtilizationUpdateJob(JobStart jobStart)
	{
		boolean hasUtilizationData = false;
		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UUID.randomUUID().toString());

		Client client = jobStart.getClient();
		if (client != null)
		{
			Set<Client> clients = new HashSet<>();
			utilizationRecords.setClients(clients);
			clients.add(client);
			hasUtilizationData = true;
		}
		Matter matter = jobStart.getMatter();
		if (matter != null)
		{
			Set<Matter> matters = new HashSet<>();
			utilizationRecords.setMatters(matters);
			matters.add(matter);
			hasUtilizationData = true;
		}
		Library library = jobStart.getLibrary();
		if (library != null)
		{
			Set<Library> libraries = new HashSet<>();
			utilizationRecords.setLibraries(libraries);
			libraries.add(library);
			hasUtilizationData = true;
		}
		Workflow workflow = jobStart.getWorkflow();
		if (workflow != null)
		{
			Set<Workflow> workflows = new HashSet<>();
			utilizationRecords.setWorkflows(workflows);
			workflows.add(workflow);
			hasUtilizationData = true;
		}
		Server server = jobStart.getServer();
		if (server != null)
		{
			Set<Server> servers = new HashSet<>();
			utilizationRecords.setServers(servers);
			servers.add(server);
			hasUtilizationData = true;
		}
		Engine engine = jobStart.getEngine();
		if (engine != null)
		{
			Set<Engine> engines = new HashSet<>();
			utilizationRecords.setEngines(engines);
			engines.add(engine);
			hasUtilizationData = true;
		}
		ResourcePool resourcePool = jobStart.getResourcePool();
		if (resourcePool != null)
		{
			Set<ResourcePool> resourcePools = new HashSet<>();
			utilizationRecords.setResourcePools(resourcePools);
			resourcePools.add(resourcePool);
			hasUtilizationData = true;
		}
		ExecutionProfile executionProfile = jobStart.getExecutionProfile();
		if (executionProfile != null)
		{
			Set<ExecutionProfile> executionProfiles = new HashSet<>();
			utilizationRecords.setExecutionProfiles(executionProfiles);
			executionProfiles.add(executionProfile);
			hasUtilizationData = true;
		}

		// The batch is handed to tryTrackUtilizationRecordsAsync; its delivery is left to the
		// licence session.
		if (hasUtilizationData)
			schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);

		Job job = jobStart.getJob();
		if (job != null)
		{
			try
			{
				schedulerApplication.getUtilizationDaoV2().addJob(job);
			}
			catch (StatementException e)
			{
				schedulerApplication.getUtilizationDaoV2().updateJob(job);
			}

			List<com.selmevik.automate.utils.utilization.Parameter> parameters = jobStart.getJob().getParameters();
			if (parameters != null)
			{
				for (com.selmevik.automate.utils.utilization.Parameter parameter : parameters)
				{
					try
					{
						schedulerApplication.getUtilizationDaoV2().addParameter(parameter);
					}
					catch (StatementException e)
					{
						schedulerApplication.getUtilizationDaoV2().updateParameter(parameter);
					}
				}
			}

			// The job batch is a separate UtilizationRecords whose final id is the job id, because
			// the later setId call wins over the random one.
			utilizationRecords = new UtilizationRecords();
			utilizationRecords.setId(UUID.randomUUID().toString());
			utilizationRecords.setId(job.getJobId());
			Set<Job> jobs = new HashSet<>();
			utilizationRecords.setJobs(jobs);
			jobs.add(job);
			schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
		}
	}

	/**
	 * Builds the snapshot once and writes it locally before sending it to the licence session;
	 * isJobStarting decides whether dimension records are included.
	 */
	private void utilizationUpdateJob(JobDetailsModel jobDetailsModel, boolean isJobStarting)
	{
		JobStart jobStart = getProcessingJobDetails(jobDetailsModel, isJobStarting);
		localUtilizationUpdateJob(jobStart);
		licenseServerUtilizationUpdateJob(jobStart);
	}

	/**
	 * Marks a job whose engine stopped responding as failed: the state becomes ERROR, the
	 * localized message is appended to any existing error text, two execution-log rows are written
	 * and the job moves to the finished map. For example an existing error "Disk full" becomes
	 * "Disk full, " followed by the message, while a null or empty error becomes just the message.
	 */
	private void handleJobEngineStoppedResponding(JobDetailsModel jobDetailsModel)
	{
		jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);

		String error = iu.getString("JobResource.EngineStoppedResponding");
		String jobError = jobDetailsModel.getSettings().getError();
		if (jobError == null)
			jobError = "";
		if (jobError.length() > 0)
			jobError = jobError + ", ";
		jobError = jobError + error;
		jobDetailsModel.getSettings().setError(jobError);

		// Two log rows are added: a newline at EXECUTION level, then the message at ERROR level,
		// both stamped with the current UTC time.
		schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(), "\n".getBytes(StandardCharsets.UTF_8));
		schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.ERROR.name(), DateTime.now(DateTimeZone.UTC).getMillis(), error.getBytes(StandardCharsets.UTF_8));
		
		// The state is already ERROR here, so putFinishedJob picks the JOB_ERROR notification
		// through its ERROR branch.
		putFinishedJob(jobDetailsModel, "N/A");
	}

	/**
	 * Drops the display filter stored for a session; a null session id is ignored.
	 */
	public void removeJobFilterForSession(String sessionId)
	{
		if (sessionId != null)
			sessionsFilter.remove(sessionId);
	}


    /**
     * Builds the in-memory maps from the jobs DAO and starts the background job worker. Stored
     * jobs load in the order finished, running, backlog, and a job id already loaded in an earlier
     * state wins: its row in the later state is deleted from the DAO, so each job ends up in a
     * single map.
     */
    public JobResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;

        // Concurrent maps, because the timer-driven worker, engine status updates and request
        // threads read and write them at the same time.
        backlogJobsDetails = new ConcurrentHashMap<>();
        finishedJobsDetails = new ConcurrentHashMap<>();
        runningJobsCachedDetails = new ConcurrentHashMap<>();
        lastJobDaoUpdatesMs = new ConcurrentHashMap<>();
        jobRunningLogs = new ConcurrentHashMap<>();
        sessionsFilter = Collections.synchronizedMap(new HashMap<>());

        // Load stored jobs
        // First finished
        List<JobDetailsModel> storedJobsDetails = schedulerApplication.getJobsDao().getJobDetails(JobState.FINISHED);
        for (JobDetailsModel jobDetailsModel : storedJobsDetails) {
            boolean jobModified;
            try {
                // Check if workflow documents still exists
                schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());

                // clearSensitiveValues reports whether anything was cleared; only then is the
                // finished row rewritten, so loading leaves untouched rows alone.
                jobModified = jobDetailsModel.getSettings().clearSensitiveValues();
            } catch (Exception e) {
                // A finished job whose workflow lookup or cleanup throws is skipped: it is not
                // loaded into memory, but its DAO row is kept.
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
                if(finishedJobsDetails.containsKey(jobDetailsModel.getSettings().getId())) {
                    // The record is present both in finished and running collections, we remove it from running collection
                    schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.RUNNING);
                } else {
                    // Restored running jobs get a cache time of now, so each gets a full
                    // disconnect timeout to report in before it is shown as disconnected.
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
                if(finishedJobsDetails.containsKey(jobDetailsModel.getSettings().getId())
                        || runningJobsCachedDetails.containsKey(jobDetailsModel.getSettings().getId())) {
                    // The record is present both in finished and/or running and backlog collection, we remove it from backlog collection
                    schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.BACKLOG);
                } else {
                    // Backlog rows already in CANCELLED state are placed with the finished jobs
                    // rather than queued again.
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
        // A daemon timer, so it does not keep the process alive; the worker runs at once and then
        // every configured job-worker interval, and it is handed this instance only after all
        // three maps are filled.
        Timer timer = new Timer(true);
        timer.schedule(jobWorker, 0, schedulerApplication.getConfiguration().getJobWorkerInterval());
    }

    /**
     * Returns a backlog job from bootstrapping to plain waiting: the bootstrap flag, engine and
     * server assignment and the lock flags are cleared and the row is rewritten under BACKLOG. It
     * logs and returns when the job is gone or not bootstrapping. It shares the instance lock with
     * the picker, which calls it while already holding that lock, which Java's reentrant monitors
     * allow.
     */
    public void clearJobBootstrapState(String jobId) {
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
     * Collects the settings of every job that can hold locks: all running-cache jobs plus backlog
     * jobs that already have a non-empty engine id, which are jobs being bootstrapped onto an
     * engine.
     */
    private List<JobModel> getRunningOrInitializingJobs() {
        List<JobModel> runningOrInitializingJobs = new ArrayList<>();

        for(JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
            runningOrInitializingJobs.add(jobDetailsCacheModel.getJobDetailsModel().getSettings());
        }
        for(JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
            if(jobDetailsModel.getSettings().getEngineId() != null && jobDetailsModel.getSettings().getEngineId().length() > 0) {
                runningOrInitializingJobs.add(jobDetailsModel.getSettings());
            }
        }

        return runningOrInitializingJobs;
    }

    /**
     * Turns lock-flagged session parameters with a non-empty value into keys of the form
     * name:value. For example a lock parameter {case} with value A on a running job yields
     * "{case}:A"; a waiting job with the same name and value then conflicts, while one with value
     * B does not.
     */
    private Set<String> getActiveParameterLocks(List<JobModel> runningOrInitializingJobs) {
        Set<String> activeLocks = new HashSet<>();
        for (JobModel runningOrInitializingJob : runningOrInitializingJobs) {
            for(Parameter parameterModel : runningOrInitializingJob.getSessionParameters()) {
                if (parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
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
     * Returns the matter ids of the given jobs whose matter is synchronized, either by its own
     * synchronizeJobs flag or because the configuration synchronizes all matters. Because && binds
     * tighter than ||, the configuration flag alone is enough. Matters that no longer resolve are
     * ignored.
     */
    private Set<String> getSynchronizedMatterIds(List<JobModel> runningOrInitializingJobs) {
        Set<String> activeSynchronizedMatterIds = new HashSet<>();
        for (JobModel runningOrInitializingJob : runningOrInitializingJobs) {
            String runningMatterId = runningOrInitializingJob.getMatterId();
            com.selmevik.automate.utils.models.api.client.Matter runningMatter = schedulerApplication.getClientResource().getMatter(runningMatterId);

            if(runningMatter != null) {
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
        // Every execution mode is allowed, so the execution-mode filter in the picker never
        // excludes a job for this overload.
        Set<ExecutionMode> executionModes = new HashSet<>();
        executionModes.addAll(Arrays.asList(ExecutionMode.values()));
        return getNotStartedJobForResourcePool(resourcePoolId, markAsBootstrapped, executionModes);
    }

    /**
     * Picks the backlog job to start next in a pool and optionally marks it bootstrapping, all
     * under the instance lock so two callers cannot take the same job. Only NOT_STARTED or PAUSED
     * jobs of the pool are considered. A job is eligible when its execution profile resolves, no
     * running or bootstrapping job holds one of its parameter locks, no required profile is
     * missing and its synchronized matter is free; the eligible job with the highest priority
     * wins. The BootstrappableJob is built after the lock is released.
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
            // Oldest resubmitted date first; together with the strict priority comparison below,
            // the oldest job wins among equal priorities.
            backLogList.sort(Comparator.comparing(o -> o.getSettings().getResubmittedDate()));

            for (JobDetailsModel jobDetailsModel : backLogList) {
                try {
                    String jobResourcePoolId = jobDetailsModel.getSettings().getResourcePoolId();
                    if (jobDetailsModel.getSettings() != null && (jobDetailsModel
                            .getSettings().getExecutionState() == ExecutionState.NOT_STARTED || jobDetailsModel
                            .getSettings().getExecutionState() == ExecutionState.PAUSED)
                            && jobResourcePoolId != null
                            && resourcePoolId.equals(jobResourcePoolId)) {

                        // A job already flagged bootstrap is never picked again here: it is
                        // skipped while an engine still names it as its bootstrapping job, and
                        // otherwise its bootstrap state is cleared so it can be picked later.
                        if (jobDetailsModel.getSettings().getBootstrap()) {
                            EngineModel engine = null;
                            String engineId = jobDetailsModel.getSettings().getEngineId();
                            if(engineId != null) {
                                engine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(engineId);
                            }

                            if (engine != null
                                    && jobDetailsModel.getSettings().getId().equals(engine.getBootstrappingJobId())) {
                                // Job is currently bootstraping, do not assign it to another client
                                continue;
                            } else {
                                // Job is bootstraped, there is a problem (the engine has disappeared during bootstraping). Allow for reassigning
                                LOGGER.warn(jobDetailsModel + " was bootstrapped to " + engineId + " and this engine does not exist anymore");
                                clearJobBootstrapState(jobDetailsModel.getSettings().getId());
                                // Even after clearing, the job is skipped in this pass, so it only
                                // becomes available from the next call.
                                continue;
                            }
                        }

                        // Check if this job has a conflicting lock
                        String conflictingLock = null;
                        // The first session parameter whose lock key is already held blocks the
                        // job.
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
                        // A job without an execution profile, or whose profile no longer resolves,
                        // keeps executionProfileModel null and is never chosen.
                        if(executionProfileId != null) {
                            executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);

                            // Check exists
                            if(executionProfileModel == null) {
                                executionProfileId = null;
                            } else {
                                // Check if this job has a missing required profile
                                List<ProcessingJobRequiredProfile> requiredProfiles = schedulerApplication.getExecutionProfileResource().getProcessingJobRequiredFiles(jobDetailsModel.getSettings().getRequiredProfiles(), executionProfileModel.getId());

                                if (requiredProfiles != null) {
                                    for (ProcessingJobRequiredProfile requiredProfile : requiredProfiles) {
                                        // Every listed profile is checked without stopping, so the
                                        // marker holds the last missing one; any non-null marker
                                        // blocks the job.
                                        if (requiredProfile.getMissing()) {
                                            executionProfileMissingRequiredProfile = requiredProfile.getProfileType().name() + ":" + requiredProfile.getName();
                                        }
                                    }
                                } else {
                                    // A null list means the required profiles could not be worked
                                    // out, and the cannotParseWorkflow marker blocks the job just
                                    // like a missing profile.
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
                            // Same synchronized rule as getSynchronizedMatterIds: the job waits
                            // while any running or bootstrapping job uses the same synchronized
                            // matter.
                            if ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs() ||  schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters()) && activeSynchronizedMatterIds.contains(matter.getId())) {
                                // Matter is synchronized and there is at least one job running on it. Cannot run this job until the synchronized matterJob finishes
                                conflictingSynchronizedMatterName = matter.getName();
                            }
                        }

                        // Get the candidate with the highest priority
                        if (conflictingSynchronizedMatterName == null && executionProfileMissingRequiredProfile == null && conflictingLock == null && executionProfileModel != null
                                && (candidate == null || candidate.getPriority()
                                .compareTo(jobDetailsModel.getSettings().getPriority()) < 0)) {
                            // Reached only for an eligible job whose priority beats the current
                            // candidate, compareTo being strictly below zero, so a job of equal
                            // priority never displaces an earlier one.
                            ExecutionMode jobExecutionMode = null;
                            String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
                            com.selmevik.automate.utils.models.api.workflowlibrary.Workflow workflow = schedulerApplication.getLibraryResource()
                                    .getLibraryWorkflow(workflowId);
                            // The execution mode comes from the library workflow; a workflow
                            // without one is treated as the default mode, AUTOMATE_NUIX.
                            jobExecutionMode = workflow.getExecutionMode();
                            if (jobExecutionMode == null) {
                                jobExecutionMode = ExecutionMode.AUTOMATE_NUIX;
                                LOGGER.info(
                                        "Cannot determine job " + jobDetailsModel + " execution mode, defaulting to "
                                                + jobExecutionMode);
                            }

                            // Only a job in the default mode is tested against the allowed set and
                            // skipped when the caller excluded that mode; jobs of any other mode
                            // pass this test whatever the set holds.
                            if (jobExecutionMode.equals(ExecutionMode.AUTOMATE_NUIX)) {
                                if(!executionModes.contains(ExecutionMode.AUTOMATE_NUIX)) {
                                    continue;
                                }
                            }

                            candidate = jobDetailsModel.getSettings();
                        }
                    }
                } catch (Exception e) {
                    // A failure on one job is logged with its id, or [unknown] when it has no
                    // settings, and the scan moves on to the next job.
                    JobModel jobSettings = jobDetailsModel.getSettings();
                    String id = "[unknown]";
                    if(jobSettings != null) {
                        id = jobSettings.getId();
                    }
                    LOGGER.warn("Cannot handle job " + id, e);
                }
            }
            // The bootstrap flag is set in memory only, still inside the lock, so the next call
            // skips this job; nothing is written to the DAO here.
            if(candidate != null && markAsBootstrapped) {
                // Mark the job as bootstrapping
                candidate.setBootstrap(true);
            }
        }

        return getBootstrappableJob(candidate);
    }

    /**
     * Prepares what an engine needs to run a job: the workflow operations XML, the execution
     * profile (null when absent), metadata for each dataset parameter and the file library files
     * the job uses. It also sets the job's execution mode and records workflow and file history
     * rows for the job. A null job returns null.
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

        // The default mode is written onto the job when the workflow has none, and that choice is
        // logged at info level.
        jobModel.setExecutionMode(jobExecutionMode);
        long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        // Add history of the workflow
        try {
            // Each history write tries an insert first and falls back to an update when the insert
            // throws; if the update throws as well, the error is logged and bootstrapping
            // continues without history.
            try {
                // Try create a record
                schedulerApplication.getLoggingDao().addComponentHistory(workflowId, workflow.getLastModified(), HistoryComponentType.WORKFLOW, workflow.getOperationsXml(), currentTimeMillis);
            } catch(Exception e) {
                // Otherwise update it
                schedulerApplication.getLoggingDao().updateComponentHistory(workflowId, workflow.getLastModified(), HistoryComponentType.WORKFLOW, currentTimeMillis);
            }
            // Job history links the job to the workflow id and the workflow's last-modified date;
            // when a row already exists only its time is updated.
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
        // Dataset ids come from the job's dataset parameters; ids that no longer resolve are
        // skipped.
        for(String datasetId: getJobDataSetIds(jobModel)) {
            DatasetMetadata dataSetMetadata = new DatasetMetadata();
            Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
            if (dataset == null) {
                continue;
            }

            // Only datasets of the job's own matter that are finalized or hidden are passed on;
            // any other dataset is left out of the metadata map without an error.
            if(dataset.getMatterId().equals(jobModel.getMatterId()) && (dataset.isFinalized() || dataset.isHidden())) {
                java.nio.file.Path datasetFinalPath = null;
                try {
                    // A dataset whose final path cannot be resolved because of a
                    // FileTraversalException is logged and left out.
                    datasetFinalPath = DatasetUtils.getDatasetUtils(schedulerApplication).getDatasetFinalPath(dataset);
                } catch (FileTraversalException e) {
                    LOGGER.error("Unexpected error", e);
                    continue;
                }
                dataSetMetadata.setName(dataset.getName());
                dataSetMetadata.setBasePath(datasetFinalPath.toString());
                List<String> headers = dataset.getFileMetadataHeaders();
                // Missing headers become an empty list, so the engine always receives a list of
                // field names.
                if(headers == null) {
                    headers = new ArrayList<>();
                }
                dataSetMetadata.setMetadataFieldNames(headers);
                String datasetCustodian = dataset.getDatasetCustodian();
                dataSetMetadata.setDatasetCustodian(datasetCustodian);
                List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetFileInfos(datasetId);

                // ECC datasets assign metadata to each file only; every other dataset type also
                // assigns it to the file's descendants.
                if (dataset.getType() == DatasetType.ECC) {
                    dataSetMetadata.setMetadataAssignMode(MetadataAssignMode.SELF);
                } else {
                    dataSetMetadata.setMetadataAssignMode(MetadataAssignMode.SELF_AND_DESCENDANTS);
                }

                Map<String, List<String>> filesMetadata = new HashMap<>();
                Map<String, Map<String, String>> filesHashes = new HashMap<>();

                for(FileInfo fileInfo:datasetFileInfos) {
                    String relativePath = fileInfo.getRelativePath();
                    // Metadata is kept for every file of an ECC dataset and for root files of
                    // other datasets, those with no root file id, and only when it is non-empty;
                    // entries are keyed by relative path.
                    if ((dataset.getType() == DatasetType.ECC || fileInfo.getRootFileId() == null)
                            && fileInfo.getMetadata() != null && fileInfo.getMetadata().size() > 0) {
                        filesMetadata.put(relativePath, fileInfo.getMetadata());
                    }
                    // Directories never get an entry in the hashes map.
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
        // File ids come from the execution profile's profile and additional-file maps plus file
        // parameters; each is resolved and its history recorded like the workflow's.
        for(String id: getJobFileLibraryFiles(jobModel)) {
            FileLibraryFile file = schedulerApplication.getFileLibraryResource().resolveFileId(id);

            // If an id does not resolve, both history calls fail on the null file, the outer catch
            // logs it, and the id is still stored with a null value.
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

            // The resolved file is stored under its original id even when recording its history
            // failed.
            fileLibraryFiles.put(id, file);
        }
        bootstrappableJob.setFileLibraryFiles(fileLibraryFiles);

        return bootstrappableJob;
    }

    /**
     * Returns the values of dataset parameters as a sorted, de-duplicated set. TreeSet uses
     * natural ordering, so a dataset parameter with a null value makes add throw
     * NullPointerException.
     */
    private Set<String> getJobDataSetIds(JobModel candidate) {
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


	/**
	 * Same collection for legal hold parameters, sorted and de-duplicated, with the same rule for
	 * null values.
	 */
	private Set<String> getJobLegalHoldIds(JobModel candidate) {
		Set<String> legalHoldIds = new TreeSet<>();
		for(Parameter sessionParameter: candidate.getSessionParameters()) {
			if(sessionParameter.isLegalHold()) {
				String legalHoldId = sessionParameter.getValue();
				legalHoldIds.add(legalHoldId);
			}
		}
		return legalHoldIds;
	}
	
	/**
	 * Gathers the file library ids a job uses: the values of the execution profile's profile map
	 * and additional-files map when the profile resolves, plus the values of file parameters. The
	 * set removes duplicates, so a file named by both the profile and a parameter appears once.
	 */
	private Set<String> getJobFileLibraryFiles(JobModel candidate) {
		Set<String> fileLibraryIds = new TreeSet<>();
		if(candidate.getExecutionProfileId() != null) {
			ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(candidate.getExecutionProfileId());
			if(executionProfile != null) {
				if(executionProfile.getNuixProfiles() != null && executionProfile.getNuixProfiles().size() > 0) {
					fileLibraryIds.addAll(executionProfile.getNuixProfiles().values());
				}
				if(executionProfile.getAdditionalFiles() != null && executionProfile.getAdditionalFiles().size() > 0) {
					fileLibraryIds.addAll(executionProfile.getAdditionalFiles().values());
				}
			}
		}
		List<Parameter> sessionParameters = candidate.getSessionParameters();
		for(Parameter sessionParameter: sessionParameters) {
			if(sessionParameter.isFile()) {
				String libraryFileId = sessionParameter.getValue();
				fileLibraryIds.add(libraryFileId);
			}
		}
		return fileLibraryIds;
	}
	
	/**
	 * Moves a backlog job to the running cache when its engine starts it. Under the instance lock
	 * it audits and announces the start, puts the job in the running cache with a fresh time
	 * stamp, writes the RUNNING row, records full utilization and only then removes the backlog
	 * entry, so a concurrent reader finds the job in one map or the other. Notifications and
	 * schedule events are sent after the lock is released.
	 */
	public void moveJobFromPendingToExecution(JobDetailsModel jobDetailsModel, String remoteAddress) {
		synchronized(this) {
			String id = jobDetailsModel.getSettings().getId();
			JobDetailsModel backlogJobDetails = backlogJobsDetails.get(id);
			if(backlogJobDetails != null) {
				// A saved state means the job ran before and was paused, so the event is
				// PROCESSING_JOB_RESUMED; otherwise PROCESSING_JOB_STARTED. No event is raised
				// when the job was not in the backlog.
				if(backlogJobDetails.getSettings().getSavedState() != null) {
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.PROCESSING_JOB_RESUMED, "", remoteAddress));

					ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
					SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_RESUMED, eventResult);
				} else {
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.PROCESSING_JOB_STARTED, "", remoteAddress));

					ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
					SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_STARTED, eventResult);
				}				
			}
			runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
			// Update-then-insert: an update count of 0 means no RUNNING row exists yet, so one is
			// added.
			if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.RUNNING) == 0) {
				schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.RUNNING);
			}
			// true here, so client, matter, workflow, library, server, engine, pool and profile
			// records are written along with the job.
			utilizationUpdateJob(jobDetailsModel, true);
			backlogJobsDetails.remove(id);
		}
		schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_STARTED);
		schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_STARTED);
	}
	
	/**
	 * Moves a paused running job back to the backlog under the instance lock. Its resubmitted date
	 * becomes now, which puts it behind older jobs in the picker's order, and its engine is
	 * cleared so it no longer counts as holding parameter locks or synchronized matters. The
	 * RUNNING row is deleted and a BACKLOG row written, then utilization, notifications, schedule
	 * events and the PAUSED webhook follow.
	 */
	public void movePausedJobToBacklog(JobDetailsModel jobDetailsModel, String remoteAddress) {
		synchronized(this) {
			String id = jobDetailsModel.getSettings().getId();
			jobDetailsModel.getSettings().setResubmittedDate(DateTime.now(DateTimeZone.UTC).getMillis());
			schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), id, new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.PROCESSING_JOB_PAUSED, "", remoteAddress));
			jobDetailsModel.getSettings().setEngineId(null);
			jobDetailsModel.getSettings().setEngineName(null);
			runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());
			schedulerApplication.getJobsDao().removeJobDetails(id, JobState.RUNNING);
			backlogJobsDetails.put(id, jobDetailsModel);
			if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
				schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
			}
			utilizationUpdateJob(jobDetailsModel, false);
			schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_PAUSED, null, null);
			schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_PAUSED);

			ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
			SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_PAUSED, eventResult);
		}
	}

	/**
	 * Removes a backlog job from memory and from the BACKLOG rows under the instance lock and
	 * returns it, or null when it was not in the backlog; the DAO delete runs either way.
	 */
	public JobDetailsModel takeJobForStopping(String id) {
		synchronized(this) {
			JobDetailsModel jobDetailsModel = backlogJobsDetails.remove(id);
			schedulerApplication.getJobsDao().removeJobDetails(id, JobState.BACKLOG);
			return jobDetailsModel;
		}
	}
	
	/**
	 * Called for each status report of a running job. The cache entry is always replaced,
	 * refreshing its heartbeat time, but the DAO row and utilization are written at most once per
	 * update-database interval. With an interval of 10,000 and a last write at 1,000,000, a report
	 * at 1,008,000 only refreshes the cache, while one at 1,012,000 also writes.
	 */
	public void putRunningJob(JobDetailsModel jobDetailsModel) {
		runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
		Long lastJobDaoUpdateMs = lastJobDaoUpdatesMs.get(jobDetailsModel.getSettings().getId());
		if(lastJobDaoUpdateMs == null || DateTime.now(DateTimeZone.UTC).getMillis() - lastJobDaoUpdateMs > schedulerApplication.getConfiguration().getUpdateDatabaseInterval()) {
			lastJobDaoUpdatesMs.put(jobDetailsModel.getSettings().getId(), DateTime.now(DateTimeZone.UTC).getMillis());
			if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.RUNNING) == 0) {
				schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.RUNNING);
			}	
			utilizationUpdateJob(jobDetailsModel, false);
		}
	}
	
	/**
	 * Moves a job to the finished map when it ends, along with everything that goes with it: audit
	 * and webhooks if it was running, worker agent ids, the FINISHED row, dataset auto-archiving,
	 * utilization, schedule run state, an archiveFinishedJobs pass and finally a notification
	 * chosen from the final state.
	 */
	public void putFinishedJob(JobDetailsModel jobDetailsModel, String remoteAddress) {
		LOGGER.info("Tracking finished " + jobDetailsModel.getSettings());
		JobEvent notificationTrigger = null;
		jobDetailsModel.getSettings().setFinishedDate(new DateTime(DateTimeZone.UTC).getMillis());
		JobDetailsCacheModel runningJobDetailsCache = runningJobsCachedDetails.get(jobDetailsModel.getSettings().getId());
		// Audit and webhook events are raised only for a job found in the running cache; a job
		// that never ran, or whose entry is already gone, finishes without them.
		if(runningJobDetailsCache != null) {
			schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.PROCESSING_JOB_ENDED, iu.getFormattedString("JobResource.Status", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString()), remoteAddress));
			
			ProcessingJob processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
			// A job with error text also raises PROCESSING_JOB_ERROR listing the job error
			// followed by one "operation - error" line per failed operation, before the general
			// ENDED event.
			if(processingJob.getError() != null && processingJob.getError().length() > 0) {
				List<String> errors = new ArrayList<String>();
				if(processingJob.getError() != null && processingJob.getError().length() > 0) {
					errors.add(processingJob.getError());
				}
				for(OperationStatus operationStatus: jobDetailsModel.getOperations()) {
					String error = operationStatus.getError();
					if(error != null && error.length() > 0) {
						errors.add(operationStatus.getName() + " - " + error);
					}
				}
				ProcessingJobErrors processingJobErrors = new ProcessingJobErrors();
				processingJobErrors.setJob(processingJob);
				processingJobErrors.setErrors(errors);
				SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_ERROR, processingJobErrors);
			}
			SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_ENDED, processingJob);
		}
		Set<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEngines();

		List<EngineModel> workerAgents = new ArrayList<>();
		List<String> workerAgentIds = new ArrayList<>();
		
		// Worker agents of the job are the worker-only engines whose running job id equals this
		// job id; their ids are stored sorted by engine name.
		for(EngineModel engineModel: engines) {
			if(engineModel.getWorkerAgentOnly() && engineModel.getRunningJobId() != null && engineModel.getRunningJobId().equals(jobDetailsModel.getSettings().getId())) {
				workerAgents.add(engineModel);
			}
		}
		workerAgents.sort(Comparator.comparing(EngineModel::getName));
		for(EngineModel workerAgent: workerAgents) {
			workerAgentIds.add(workerAgent.getId());
		}
		jobDetailsModel.getSettings().setWorkerAgentIds(workerAgentIds);
		schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());
		// The job enters the finished map before its RUNNING row and cache entry are removed, so
		// readers never miss it in between.
		finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
		
		schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.RUNNING);
		runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());
		// A job that was disconnected is stored as ERROR and notified as JOB_ERROR.
		if(jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.DISCONNECTED)) {
			jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
			notificationTrigger = JobEvent.JOB_ERROR;
		}
		if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
			schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
		}
		// The running log is reset to an empty model rather than removed.
		setJobRunningLog(jobDetailsModel.getSettings().getId(), new RunningLogEventsModel());

		// Auto archive
		for(String datasetId: getJobDataSetIds(jobDetailsModel.getSettings())) {
			// For every dataset the job used whose repository still exists, repository flags
			// decide archiving: an ERROR job uses the error flag; a FINISHED job uses the error,
			// soft-error, warning or plain flag, checked in that order; any other state, such as
			// STOPPED or CANCELLED, never archives. A finished job with both soft errors and
			// warnings uses only the soft-error flag.
			Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
			if(dataset != null) {
				DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
				if(dataRepository != null) {
					JobModel jobModel = jobDetailsModel.getSettings();
					boolean shouldArchive = false;
					switch(jobModel.getExecutionState()) {
						case ERROR:
							// Boolean.TRUE.equals treats an unset repository flag as false.
							shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobError());
							break;
						case FINISHED:
							boolean hasWarnings = Boolean.TRUE.equals(jobModel.getHasWarnings());
							boolean hasSoftErrors = jobModel.getHasSoftErrors() == Boolean.TRUE;
							boolean hasErrors = jobModel.hasError();
							if(hasErrors) {
								shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobError());
							} else if(hasSoftErrors) { 
								shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobSoftError());
							} else if(hasWarnings) {
								shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchiveJobWarning());
							} else {
								shouldArchive = Boolean.TRUE.equals(dataRepository.getDatasetAutoArchive());
							}
							break;
					}
					if(shouldArchive) {
						dataset.setState(DatasetState.ARCHIVED);
						long lastModifiedDate = DateTime.now(DateTimeZone.UTC).getMillis();
						dataset.setArchivedDate(lastModifiedDate);
						dataset.setLastModifiedDate(lastModifiedDate);
						schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
						schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.DATA_SET_ARCHIVED, iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()), remoteAddress));						
						schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ARCHIVED, dataset);						
					}
				}
				// The matter's dataset-list cache is reset for every resolved dataset, archived or
				// not.
				ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());				
			}
		}		
		// The notification follows the final state: FINISHED splits into error, soft errors,
		// warnings or success in that order of precedence; STOPPED, CANCELLED and ERROR map to
		// their own events; any other state leaves the trigger null and nothing is sent.
		if(jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.FINISHED)) {
			if(jobDetailsModel.getSettings().hasError()) {
				notificationTrigger = JobEvent.JOB_ERROR;
			} else if(jobDetailsModel.getSettings().getHasSoftErrors() == Boolean.TRUE) {
				notificationTrigger = JobEvent.JOB_FINISHED_WITH_SOFT_ERRORS;
			} else if(jobDetailsModel.getSettings().getHasWarnings() == Boolean.TRUE) {
				notificationTrigger = JobEvent.JOB_FINISHED_WITH_WARNINGS;
			} else {
				notificationTrigger = JobEvent.JOB_FINISHED_SUCCESSFULLY;
			}
		} else if(jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.STOPPED)) {
			notificationTrigger = JobEvent.JOB_STOPPED;
		} else if(jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.CANCELLED)) {
			notificationTrigger = JobEvent.JOB_CANCELED;
		} else if(jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.ERROR)) {
			notificationTrigger = JobEvent.JOB_ERROR;
		}
		utilizationUpdateJob(jobDetailsModel, false);
		if(jobDetailsModel.getSettings().getScheduleId() != null) {
			schedulerApplication.getScheduleResource().updateRunState(jobDetailsModel.getSettings());
		}
		// Every finished job triggers an archive pass, so the count and age limits are applied
		// right away.
		archiveFinishedJobs("N/A");
		if(notificationTrigger != null) {
			schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, notificationTrigger);
			schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, notificationTrigger);			
		}
	}
	
	/**
	 * Moves one finished job to the archive: it leaves the finished map, its jobs-DAO rows are
	 * deleted, and it is upserted under ARCHIVED in the archive DAO. The job must be in the
	 * finished map, since the removed value is what gets archived.
	 */
	private void archiveJob(String jobId) {
		JobDetailsModel lastFinishedJobDetails = finishedJobsDetails.remove(jobId);
		schedulerApplication.getJobsDao().removeJobDetails(jobId);
		if(schedulerApplication.getJobsArchiveDao().updateJobDetails(lastFinishedJobDetails, JobState.ARCHIVED) == 0) {
			schedulerApplication.getJobsArchiveDao().addJobDetails(lastFinishedJobDetails, JobState.ARCHIVED);
		}
	}
	
	/**
	 * Applies the two archive limits from the configuration to the finished map, holding the
	 * archive DAO object as a lock so two passes cannot archive the same jobs. The list is sorted
	 * newest first, so its last element is always the oldest and both loops take from the end.
	 */
	public void archiveFinishedJobs(String remoteAddress) {
		synchronized(schedulerApplication.getJobsArchiveDao()) {
			List<JobDetailsModel> finishedList = new ArrayList<>();
			finishedList.addAll(finishedJobsDetails.values());
			// Negating the last-state-changed time sorts newest first: times 100, 300 and 200
			// become 300, 200, 100.
			finishedList.sort(Comparator.comparing(o1 -> -1L * o1.getSettings().getLastStateChangedDate()));

			int maxFinishedJobs = schedulerApplication.getConfiguration().getArchiveJobsPastCount();
			// Count limit, where a negative value disables it. With a limit of 2 and 5 finished
			// jobs the 3 oldest are archived; with 0 every finished job is archived.
			if(maxFinishedJobs >= 0 && finishedJobsDetails.size() > maxFinishedJobs) {
				while(finishedJobsDetails.size() > maxFinishedJobs) {
					JobDetailsModel lastFinishedJobDetails = finishedList.get(finishedList.size() - 1);
					DateTime lastChangedDateTime = new DateTime(lastFinishedJobDetails.getSettings().getLastStateChangedDate());
					LOGGER.info("Archiving #" + finishedList.size() + " " + lastFinishedJobDetails.getSettings() + " with last changed on " + lastChangedDateTime.toString());
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), lastFinishedJobDetails.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.PROCESSING_JOB_ARCHIVED, "", remoteAddress));
					archiveJob(lastFinishedJobDetails.getSettings().getId());
					finishedList.remove(finishedList.size() - 1);
					
					ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), lastFinishedJobDetails.getSettings());
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_ARCHIVED, eventResult);
				}
			}
			
			// Age limit in seconds, where a negative value disables it. Archiving walks from the
			// oldest job and stops at the first one younger than the limit, because every
			// remaining job is newer. With a limit of 3,600 a job changed 7,200,000 ms ago is
			// 7,200 s old and archived, while one changed 1,800,000 ms ago ends the loop.
			long maxJobAge = schedulerApplication.getConfiguration().getArchiveJobsPastDuration();
			if(maxJobAge >= 0) {
				while(finishedJobsDetails.size() > 0) {
					JobDetailsModel lastFinishedJobDetails = finishedList.get(finishedList.size() - 1);
					long lastChangeMillis = new DateTime(lastFinishedJobDetails.getSettings().getLastStateChangedDate()).getMillis();
					long elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - lastChangeMillis;
					// Integer division drops the remainder, so 3,599,999 ms counts as 3,599 s.
					long elapsedSeconds = elapsedMillis / 1000L;
					if(elapsedSeconds < maxJobAge) {
						break;
					}
					LOGGER.info("Archiving #" + finishedList.size() + " " + lastFinishedJobDetails.getSettings() + " with age " +  elapsedMillis + " ms"); 
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), lastFinishedJobDetails.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.PROCESSING_JOB_ARCHIVED, "", remoteAddress));
					archiveJob(lastFinishedJobDetails.getSettings().getId());
					finishedList.remove(finishedList.size() - 1);
					
					ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), lastFinishedJobDetails.getSettings());
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_ARCHIVED, eventResult);
				}
			}
		}
	}


    /**
     * Sorts a queue list in place by the user's chosen field; with no list, settings or sort field
     * it keeps the map's iteration order. REVERSED is applied after sorting by reversing the whole
     * list.
     */
    private void sortList(List<JobDetailsModel> list, JobQueueSortSettings sortSettings) {
        if (list == null || sortSettings == null || sortSettings.getSortField() == null) {
            return;
        }
        switch (sortSettings.getSortField()) {
            case SUBMISSION_DATE:
                list.sort(Comparator.comparing(o -> o.getSettings().getResubmittedDate()));
                break;
            // Higher priority first, because o2 is compared with o1 on the priority's integer
            // value; equal priorities fall back to the oldest resubmitted date. Priorities 1 and 3
            // order 3 before 1, and with REVERSED the final list puts 1 first.
            case PRIORITY_SUBMISSION_DATE:
                list.sort((o1, o2) -> {
                    int priorityComparison = Integer.valueOf(o2.getSettings().getPriority().getInt()).compareTo(Integer.valueOf(o1.getSettings().getPriority().getInt()));
                    if (priorityComparison == 0) {
                        return o1.getSettings().getResubmittedDate().compareTo(o2.getSettings().getResubmittedDate());
                    }
                    return priorityComparison;
                });
                break;
            // Oldest state change first.
            case CHANGED_DATE:
                list.sort((o1, o2) -> o1.getSettings().getLastStateChangedDate().compareTo(o2.getSettings().getLastStateChangedDate()));
                break;
            case PRIORITY_CHANGED_DATE:
                list.sort((o1, o2) -> {
                    int priorityComparison = Integer.valueOf(o2.getSettings().getPriority().getInt()).compareTo(Integer.valueOf(o1.getSettings().getPriority().getInt()));
                    if (priorityComparison == 0) {
                        return o1.getSettings().getLastStateChangedDate().compareTo(o2.getSettings().getLastStateChangedDate());
                    }
                    return priorityComparison;
                });
                break;
            // An unlisted sort field leaves the order as it is; the reverse step still applies.
            default:
                break;
        }
        if (JobQueueSortSettings.Order.REVERSED.equals(sortSettings.getSortOrder())) {
            Collections.reverse(list);
        }
    }

    /**
     * Builds the job list a user may see, in the order backlog, running, finished, each sorted by
     * that user's settings for the queue. Each job is checked on a copy that hides sensitive
     * values unless the user submitted it or holds VIEW_SENSITIVE, and is kept only with VIEW.
     * Reading the list also updates live state: running jobs become DISCONNECTED or RUNNING from
     * their heartbeat age, and finished jobs left in STOPPING or DISCONNECTED become ERROR.
     */
    public List<ProcessingJob> getJobsVisibleBy(BearerUser user) {
        List<ProcessingJob> results = new ArrayList<>();

        // backlog jobs
        List<JobDetailsModel> backLogList = new ArrayList<>();
        backLogList.addAll(backlogJobsDetails.values());

        JobQueueSortSettings sortSettings = schedulerApplication.getUserSettingsResource().getUserCategorySetting(user.getName(),
                "JOB_QUEUE_SORT",
                JobQueueSortSettings.Queue.BACKLOG.name(),
                JobQueueSortSettings.class);

        sortList(backLogList, sortSettings);

        // Locks and synchronized matters are computed once for the whole backlog so each
        // unassigned waiting job can be flagged as blocked.
        List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
        Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
        Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);

        // keep only the backlog jobs the user is allowed to view
        for (JobDetailsModel jobDetailsModel : backLogList) {
            // The submitter name must be set on every job, since equals is called on it.
            boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());

            JobModel jobModel = jobDetailsModel.getSettings();
            // Names are resolved on the live job model before copying, so the stored settings
            // receive refreshed names too.
            resolveJobNames(jobModel);
            ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
            if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
                userIsOwnerOrIgnoreConfidential = true;
            }

            // The copy constructor's last argument is true when the user may not see sensitive
            // values.
            jobModel = new JobModel(jobDetailsModel.getSettings(), true, !userIsOwnerOrIgnoreConfidential);

            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                // Only jobs not yet assigned to an engine are flagged, since an assigned job is
                // itself counted among the lock holders.
                if (jobDetailsModel.getSettings().getEngineId() == null ||
                        jobDetailsModel.getSettings().getEngineId().length() == 0) {
                    for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters()) {
                        if (parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
                            String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
                            if (activeLocks.contains(lockName)) {
                                result.setParameterLock(true);
                                break;
                            }
                        }
                    }
                    String matterId = jobDetailsModel.getSettings().getMatterId();
                    com.selmevik.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
                    if (matter != null && (matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs() ||
                            schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters())) {

                        if (activeSynchronizedMatterIds.contains(matter.getId())) {
                            result.setMatterLock(true);
                        }
                    }
                }

                resolveJobNames(result);

                results.add(result);

                if (result.getEngineId() != null) {
                    EngineModel jobEngine = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(result.getEngineId());
                    result.setEngineHasWarnings(jobEngine != null && jobEngine.getError() != null && jobEngine.getError().length() > 0);
                }
                // The flag is set when any required profile is missing; a null list leaves it
                // unset.
                List<ProcessingJobRequiredProfile> missingRequiredProfiles = getMissingRequiredProfiles(jobModel, result.getExecutionProfileId());
                if (missingRequiredProfiles != null) {
                    for (ProcessingJobRequiredProfile profile : missingRequiredProfiles) {
                        if (profile.getMissing()) {
                            result.setMissingRequiredProfiles(true);
                            break;
                        }
                    }
                }
            }
        }

        // running jobs
        List<JobDetailsModel> cacheList = new ArrayList<>();
        for (String id : runningJobsCachedDetails.keySet()) {
            JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);
            cacheList.add(jobDetailsCacheModel.getJobDetailsModel());

            // Staleness uses the disconnect timeout, not the engine timeout of
            // removeExpiredEntriesForServers. Last report at 1,000,000 with a timeout of 30,000
            // and now 1,040,000 gives -10,000, so the job is shown as DISCONNECTED.
            long remainingMs = jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getJobDisconnectedTimeout() - new DateTime(DateTimeZone.UTC).getMillis();
            boolean isStale = remainingMs <= 0;

            if (isStale) {
                // The error is logged only on the change into DISCONNECTED, not on every listing.
                if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() != ExecutionState.DISCONNECTED) {
                    String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
                    LOGGER.error(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() + " on engine " + engineId + " got disconnected. Last status received at " + jobDetailsCacheModel.getCreationDate() + ". Current time is " + (new DateTime(DateTimeZone.UTC)).getMillis() + ". ");
                }
                jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.DISCONNECTED);
            } else {
                if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() == ExecutionState.DISCONNECTED) {
                    String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
                    LOGGER.warn(jobDetailsCacheModel.getJobDetailsModel().getSettings().toString() + " on engine " + engineId + " reconnected.");
                }
                // A fresh job in any state other than PAUSING, STOPPING, PAUSED or STOPPED is
                // shown as RUNNING, which also clears an earlier DISCONNECTED.
                if (!jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSING) &&
                        !jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPING) &&
                        !jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.PAUSED) &&
                        !jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState().equals(ExecutionState.STOPPED)) {
                    jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.RUNNING);
                }
            }
        }

        sortSettings = schedulerApplication.getUserSettingsResource().getUserCategorySetting(user.getName(),
                "JOB_QUEUE_SORT",
                JobQueueSortSettings.Queue.RUNNING.name(),
                JobQueueSortSettings.class);

        sortList(cacheList, sortSettings);

        Set<EngineModel> engines = schedulerApplication.getSchedulerEnginesResource().getEngines();

        // keep only the running jobs the user is allowed to view
        for (JobDetailsModel jobDetailsModel : cacheList) {
            boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());

            JobModel jobModel = jobDetailsModel.getSettings();

            ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
            if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
                userIsOwnerOrIgnoreConfidential = true;
            }

            jobModel = new JobModel(jobDetailsModel.getSettings(), true, !userIsOwnerOrIgnoreConfidential);

            List<String> workerAgentIds = new ArrayList<>();
            List<EngineModel> workerAgents = new ArrayList<>();
            // Worker agents are gathered as in putFinishedJob but set only on the visible copy.
            for (EngineModel engineModel : engines) {
                if (engineModel.getWorkerAgentOnly() && engineModel.getRunningJobId() != null && engineModel.getRunningJobId().equals(jobModel.getId())) {
                    workerAgents.add(engineModel);
                }
            }
            workerAgents.sort(Comparator.comparing(EngineModel::getName));
            for (EngineModel workerAgent : workerAgents) {
                workerAgentIds.add(workerAgent.getId());
            }
            jobModel.setWorkerAgentIds(workerAgentIds);

            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                resolveJobNames(result);
                results.add(result);
            }
        }
        // finished jobs
        List<JobDetailsModel> finishedList = new ArrayList<>();
        finishedList.addAll(finishedJobsDetails.values());

        sortSettings = schedulerApplication.getUserSettingsResource().getUserCategorySetting(user.getName(),
                "JOB_QUEUE_SORT",
                JobQueueSortSettings.Queue.FINISHED.name(),
                JobQueueSortSettings.class);

        sortList(finishedList, sortSettings);

        // keep only the finished jobs the user is allowed to view
        for (JobDetailsModel jobDetailsModel : finishedList) {
            // Finished jobs left in STOPPING or DISCONNECTED are rewritten to ERROR in memory when
            // listed.
            if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.STOPPING)) {
                jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
            }
            if (jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.DISCONNECTED)) {
                jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
            }
            boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());

            JobModel jobModel = jobDetailsModel.getSettings();
            ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
            if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
                userIsOwnerOrIgnoreConfidential = true;
            }

            jobModel = new JobModel(jobDetailsModel.getSettings(), true, !userIsOwnerOrIgnoreConfidential);

            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                resolveJobNames(result);
                results.add(result);
            }
        }

        // Ids of execution profiles or resource pools that no longer exist are cleared on the
        // returned objects only.
        for (ProcessingJob jobModel : results) {
            if (jobModel.getExecutionProfileId() != null) {
                if (schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId()) == null) {
                    jobModel.setExecutionProfileId(null);
                }
            }
            if (jobModel.getResourcePoolId() != null) {
                if (schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId()) == null) {
                    jobModel.setResourcePoolId(null);
                }
            }
        }

        return results;
    }

    @Operation(tags = "Processing", operationId = "GetProcessingJobs", summary = "Get Jobs", description = "Get all non-archived jobs",
            responses = {
                    @ApiResponse(description = "The list of processing jobs", content = @Content(array = @ArraySchema(schema = @Schema(implementation = ProcessingJob.class))))
            })
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProcessingJobs(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request) {
        // Lists every non-archived job visible to the caller. The response hash serves as ETag:
        // ResponseCache.getResponse is tried with it first, and a CacheException leads to a full
        // 200 response carrying the hash.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        List<ProcessingJob> response = getJobsVisibleBy(user);

        // ETag for caching
        String lastHash = ResponseCache.getInstance().hashObject(response);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build();
        }
    }

    /**
     * Fills display names on an API job from its ids; each name is set to null when its lookup
     * fails, so an outdated name is not shown. Unlike the JobModel overload, a null matter id
     * leaves matter and client names as they are, and library, workflow and schedule names are
     * also resolved here.
     */
    private void resolveJobNames(ProcessingJob jobModel) {
        if (jobModel.getMatterId() != null) {
            com.selmevik.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
            com.selmevik.automate.utils.models.api.client.Client client = null;
            if (matter != null) {
                jobModel.setMatterName(matter.getName());
                jobModel.setMatterReference(matter.getReference());
                client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            } else {
                jobModel.setMatterName(null);
                jobModel.setMatterReference(null);
            }
            // The client comes from the matter, so a missing matter also clears the client name
            // and reference.
            if (client != null) {
                jobModel.setClientName(client.getName());
                jobModel.setClientReference(client.getReference());
            } else {
                jobModel.setClientName(null);
                jobModel.setClientReference(null);
            }
        }

        if (jobModel.getLibraryWorkflowId() != null) {
            com.selmevik.automate.utils.models.api.workflowlibrary.Workflow workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
            WorkflowLibrary workflowLibrary = null;
            if (workflowModel != null) {
                jobModel.setLibraryWorkflowName(workflowModel.getName());
                workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(workflowModel.getLibraryId());
            } else {
                jobModel.setLibraryWorkflowName(null);
            }
            if (workflowLibrary != null) {
                jobModel.setLibraryName(workflowLibrary.getName());
            } else {
                jobModel.setLibraryName(null);
            }
        } else {
            jobModel.setLibraryWorkflowName(null);
            jobModel.setLibraryName(null);
        }

        if (jobModel.getResourcePoolId() != null) {
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
            if (resourcePool != null) {
                jobModel.setResourcePoolName(resourcePool.getName());
            } else {
                jobModel.setResourcePoolName(null);
            }
        } else {
            jobModel.setResourcePoolName(null);
        }
        if (jobModel.getExecutionProfileId() != null) {
            com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId());
            if (executionProfile != null) {
                jobModel.setExecutionProfileName(executionProfile.getName());
            } else {
                jobModel.setExecutionProfileName(null);
            }
        } else {
            jobModel.setExecutionProfileName(null);
        }
        if (jobModel.getServerId() != null) {
            com.selmevik.automate.utils.models.api.server.Server server = schedulerApplication.getServerResource().getServerWithId(jobModel.getServerId());
            if (server != null) {
                jobModel.setServerName(server.getName());
            } else {
                jobModel.setServerName(null);
            }
        } else {
            jobModel.setServerName(null);
        }
        if (jobModel.getEngineId() != null) {
            EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(jobModel.getEngineId());
            if (engineModel != null) {
                jobModel.setEngineName(engineModel.getName());
            } else {
                jobModel.setEngineName(null);
            }
        } else {
            jobModel.setEngineName(null);
        }
        if (jobModel.getScheduleId() != null) {
            Schedule schedule = schedulerApplication.getScheduleResource().getSchedule(jobModel.getScheduleId());
            if (schedule != null) {
                jobModel.setScheduleName(schedule.getName());
            } else {
                jobModel.setScheduleName(null);
            }
        } else {
            jobModel.setScheduleName(null);
        }
    }

    /**
     * Fills matter, client, resource pool, execution profile, server and engine names on an
     * internal job model; a null id or failed lookup clears the name. Workflow, library and
     * schedule names are not handled here.
     */
    public void resolveJobNames(JobModel jobModel) {
        if (jobModel.getMatterId() != null) {
            com.selmevik.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
            com.selmevik.automate.utils.models.api.client.Client client = null;
            if (matter != null) {
                jobModel.setMatterName(matter.getName());
                jobModel.setMatterReference(matter.getReference());
                client = schedulerApplication.getClientResource().getClient(matter.getClientId());
            } else {
                jobModel.setMatterName(null);
                jobModel.setMatterReference(null);
            }
            if (client != null) {
                jobModel.setClientName(client.getName());
                jobModel.setClientReference(client.getReference());
            } else {
                jobModel.setClientName(null);
                jobModel.setClientReference(null);
            }
        } else {
            jobModel.setMatterName(null);
            jobModel.setMatterReference(null);
            jobModel.setClientName(null);
            jobModel.setClientReference(null);
        }
        if (jobModel.getResourcePoolId() != null) {
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
            if (resourcePool != null) {
                jobModel.setResourcePoolName(resourcePool.getName());
            } else {
                jobModel.setResourcePoolName(null);
            }
        } else {
            jobModel.setResourcePoolName(null);
        }
        if (jobModel.getExecutionProfileId() != null) {
            com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId());
            if (executionProfile != null) {
                jobModel.setExecutionProfileName(executionProfile.getName());
            } else {
                jobModel.setExecutionProfileName(null);
            }
        } else {
            jobModel.setExecutionProfileName(null);
        }
        if (jobModel.getServerId() != null) {
            com.selmevik.automate.utils.models.api.server.Server server = schedulerApplication.getServerResource().getServerWithId(jobModel.getServerId());
            if (server != null) {
                jobModel.setServerName(server.getName());
            } else {
                jobModel.setServerName(null);
            }
        } else {
            jobModel.setServerName(null);
        }
        if (jobModel.getEngineId() != null) {
            EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(jobModel.getEngineId());
            if (engineModel != null) {
                jobModel.setEngineName(engineModel.getName());
            } else {
                jobModel.setEngineName(null);
            }
        } else {
            jobModel.setEngineName(null);
        }
    }


	/**
	 * Add a new job from a workflow
	 *
	 * @param request The http request object
	 * @param jobModel The job to add
	 * @return The response
	 */
	@Operation (
		tags = "Processing", 
        operationId = "AddProcessingJob",
        summary = "Add Job",
        description = "Add a new job from a workflow",
		responses = 
	    {
	    	@ApiResponse(
		        description = "The Processing Job that was created",
		        content = @Content(schema = @Schema(implementation = ProcessingJob.class))),
	    	@ApiResponse(
			    responseCode = "400",
			    description = "The specified workflow and/or library is not enabled"),
	    	@ApiResponse(
			    responseCode = "403",
			    description = "Priority HIGHEST can only be used by users who can modify the Resource Pool"),
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addProcessingJob(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
		@io.swagger.v3.oas.annotations.Parameter(
			description = "The job to create",
	        schema = @Schema(implementation = ProcessingJobSubmission.class)) JobModel jobModel)
	{
		// The checks run in this order and each failure returns at once: profile and pool
		// existence, pool permissions, then inside the try matter, datasets, legal holds,
		// workflow, SUBMIT_JOB on the filled job and enabled flags. Only after all pass is the job
		// reset to a fresh state and queued; any unexpected exception becomes a cannotAdd
		// response.
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		LOGGER.info("Received request to add " + jobModel);

		// Only an exactly empty pool id is cleared here; whitespace-only ids are cleared later,
		// after trimming.
		if (jobModel.getResourcePoolId() != null && jobModel.getResourcePoolId().length() == 0)
		{
			jobModel.setResourcePoolId(null);
		}

		// A non-empty execution profile id must resolve, otherwise 404 with the id.
		if (jobModel.getExecutionProfileId() != null 
				&& !jobModel.getExecutionProfileId().equals("")) {
			if (schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId()) == null) {
				return ExceptionUtils.toResponse("executionProfileNotFound",
						new HashMap<String, String>() {{
							put("executionProfileId", jobModel.getExecutionProfileId());
						}},
						Response.Status.NOT_FOUND
						);
			}
		}

		if (jobModel.getResourcePoolId() != null && !jobModel.getResourcePoolId().equals(""))
		{
			// Ensure the user has permission to reference the resource pool
			ResourcePoolModel resourcePool = this.schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
			if (resourcePool == null)
			{
				return ExceptionUtils.toResponse("resourcePoolNotFound",
						new HashMap<String, String>() {{
							put("resourcePoolId", jobModel.getResourcePoolId());
						}},
						Response.Status.NOT_FOUND
						);
			}

			// Submitting to a pool is allowed when any policy grants SUBMIT_JOB on all resources,
			// all resource pools or this pool; the system user skips the check.
			Set<Identifier> resourceIdentifiers = new HashSet<>();
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
			resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, jobModel.getResourcePoolId()));
			if (!(user instanceof SystemBearerUser) && !this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB))
			{
				return ExceptionUtils.toResponse("userDoesNotHavePermissionsResourcePool", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
			}

			//Check the user has permission to use the priority HIGHEST
			if (!(user instanceof SystemBearerUser) && jobModel.getPriority() == com.selmevik.automate.utils.models.api.processingjob.Priority.HIGHEST && !this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
			{
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("priorityHighestPermission")).build();
			}
		}

		try
		{
			//Get the ID & set additional job model parameters
			String jobId = UUID.randomUUID().toString();
			// The submitter is always the caller, whatever the request held.
			jobModel.setSubmittedBy(user.getName());
			// A job sent without a priority is queued as MEDIUM.
			if (jobModel.getPriority() == null)
			{
				jobModel.setPriority(com.selmevik.automate.utils.models.api.processingjob.Priority.MEDIUM);
			}
			if (jobModel.getResourcePoolId() != null && jobModel.getResourcePoolId().trim().length() == 0)
			{
				jobModel.setResourcePoolId(null);
			}
			//Get the resource pool
			if (jobModel.getResourcePoolId() != null)
			{
				ResourcePoolModel resourcePool = this.schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
				// A pool that disappeared since the earlier check is cleared rather than rejected.
				if (resourcePool == null)
				{
					jobModel.setResourcePoolId(null);
				}
			}

			//Match the job to the matter, datasets & legal holds
			if (jobModel.getMatterId() != null)
			{
				com.selmevik.automate.utils.models.api.client.Matter matter = this.schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
				if (matter == null)
				{
					// The missing id is copied to a final local so the anonymous map initializer
					// can use it after the fields are cleared.
					final String missingMatterId = jobModel.getMatterId();
					jobModel.setClientId(null);
					jobModel.setMatterId(null);

					return ExceptionUtils.toResponse("cannotFindMatter",
							new HashMap<String, String>() {{
								put("matterId", missingMatterId);
							}},
							Response.Status.NOT_FOUND
							);
				}
				// The client id always comes from the matter, replacing any client id sent.
				jobModel.setClientId(matter.getClientId());

				//Get all the job data sets - check that they belong to the matter
				Set<String> datasetIds = this.getJobDataSetIds(jobModel);
				for (final String datasetId : datasetIds)
				{
					Dataset dataset = this.schedulerApplication.getDatasetResource().getDataset(datasetId);
					if (dataset == null)
					{
						return ExceptionUtils.toResponse("cannotFindDataset",
								new HashMap<String, String>() {{
									put("datasetId", datasetId);
								}},
								Response.Status.NOT_FOUND
								);
					}
					if (!dataset.getMatterId().equals(jobModel.getMatterId()))
					{
						return ExceptionUtils.toResponse("datasetDoesNotBelongToMatter",
								Response.Status.BAD_REQUEST
								);

					}
					// Datasets must be finalized at submission; getBootstrappableJob later accepts
					// datasets that are finalized or hidden, and auto-hide below sets HIDDEN.
					if (dataset.isFinalized() == false)
					{
						return ExceptionUtils.toResponse("datasetIsNotFinalized",
								Response.Status.BAD_REQUEST
								);
					}

					// Hide the dataset now
					DataRepository dataRepository = this.schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
					// When the dataset's repository has auto-hide on, the dataset is hidden as
					// soon as a job is submitted with it, with an audit event, a webhook and a
					// reset of the matter's dataset cache.
					if (dataRepository != null && dataRepository.getDatasetAutoHide() == Boolean.TRUE)
					{
						// Hide the dataset
						dataset.setState(DatasetState.HIDDEN);
						long lastModifiedDate = DateTime.now(DateTimeZone.UTC).getMillis();
						dataset.setLastModifiedDate(lastModifiedDate);

						this.schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
						this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
								UUID.randomUUID().toString(),
								dataset.getId(),
								new DateTime(DateTimeZone.UTC).getMillis(),
								"N/A",
								EventType.Type.DATA_SET_HIDDEN,
								iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
								request != null ? request.getRemoteAddr() : "N/A"
								));

						// Webhooks
						this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_HIDDEN, dataset);

						// Clear the response cache
						ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
					}
				}

				//Get all the job legal holds - check that they belong to the matter
				Set<String> legalHoldIds = this.getJobLegalHoldIds(jobModel);
				for (final String legalHoldId : legalHoldIds)
				{
					LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(legalHoldId);
					if (legalHold == null)
					{
						return ExceptionUtils.toResponse("cannotFindLegalHold",
								new HashMap<String, String>() {{
									put("legalHoldId", legalHoldId);
								}},
								Response.Status.NOT_FOUND
								);
					}
					if (!legalHold.getMatterId().equals(jobModel.getMatterId()))
					{
						return ExceptionUtils.toResponse("legalHoldDoesNotBelongToMatter",
								Response.Status.BAD_REQUEST
								);

					}
				}
			}
			else
			{
				// Without a matter the client id is cleared too.
				jobModel.setClientId(null);
			}


			//Match the job to the workflow & library
			if (jobModel.getLibraryWorkflowId() != null)
			{
				com.selmevik.automate.utils.models.api.workflowlibrary.Workflow workflow = this.schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
				if (workflow == null)
				{
					final String missingWorkflowId = jobModel.getLibraryWorkflowId();
					jobModel.setLibraryWorkflowId(null);
					jobModel.setLibraryId(null);

					return ExceptionUtils.toResponse("cannotFindWorkflow",
							new HashMap<String, String>() {{
								put("workflowId", missingWorkflowId);
							}},
							Response.Status.NOT_FOUND
							);
				}
				// The library id is taken from the workflow.
				jobModel.setLibraryId(workflow.getLibraryId());
			}
			else
			{
				jobModel.setLibraryId(null);
			}

			//Check that the user is allowed to create the job for the given workflow, library, matter etc.
			ProcessingJob result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

			// Permission to submit is evaluated on the job as now filled, so its workflow,
			// library, matter and pool all count; the system user skips it.
			if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB))
			{
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
			}

			// Both the workflow and its library must be enabled.
			if (jobModel.getLibraryWorkflowId() != null)
			{
				com.selmevik.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow = this.schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
				if (libraryWorkflow.getEnabled() == false)
				{
					return ExceptionUtils.toResponse("libraryWorkflowNotEnabled",
							(HashMap<String, String>)null,
							Response.Status.BAD_REQUEST
							);
				}

				WorkflowLibrary workflowLibrary = this.schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryWorkflow.getLibraryId());
				if (workflowLibrary.getEnabled() == false)
				{
					return ExceptionUtils.toResponse("libraryNotEnabled",
							(HashMap<String, String>)null,
							Response.Status.BAD_REQUEST
							);
				}

				jobModel.setLibraryId(workflowLibrary.getId());
			}

			// Client and matter enabled checks run only when a matter is set; the client id here
			// was taken from the matter above.
			if (jobModel.getMatterId() != null)
			{
				com.selmevik.automate.utils.models.api.client.Client client = this.schedulerApplication.getClientResource().getClient(jobModel.getClientId());
				if (client.getEnabled() == false)
				{
					return ExceptionUtils.toResponse("clientNotEnabled",
							(HashMap<String, String>)null,
							Response.Status.BAD_REQUEST
							);
				}

				com.selmevik.automate.utils.models.api.client.Matter matter = this.schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
				if (matter.getEnabled() == false)
				{
					return ExceptionUtils.toResponse("matterNotEnabled",
							(HashMap<String, String>)null,
							Response.Status.BAD_REQUEST
							);
				}
			}

			// The job receives its new id and a clean execution state only after every check
			// passed, discarding any id, error, warnings or progress the client sent.
			jobModel.setId(jobId);
			jobModel.setExecutionState(ExecutionState.NOT_STARTED);
			jobModel.setError(null);
			jobModel.setWarnings(new ArrayList<>());
			jobModel.setSoftErrors(new ArrayList<>());
			jobModel.setPercentageComplete(0.0);
			jobModel.setSubmittedDate(new DateTime(DateTimeZone.UTC).getMillis());
			jobModel.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

			//Fill out the default values & descriptions of the session parameters
			List<Parameter> defaultSessionParameters = this.schedulerApplication.getLibraryResource().getLibraryWorkflowParameters(jobModel.getLibraryWorkflowId());
			// Workflow defaults by name; submitted parameters take their description, friendly
			// name, regex and limits from these, so a client cannot change them.
			Map<String, Parameter> defaultSessionParametersMap = new HashMap<>();
			for (Parameter parameterModel : defaultSessionParameters)
			{
				defaultSessionParametersMap.put(parameterModel.getName(), parameterModel);
			}

			SymmetricKey symmetricKey = null;
			// With a key id, the AES key is recovered through decryptKey with size 256 and used to
			// check encrypted parameter values.
			if (jobModel.getSessionParametersKeyId() != null)
			{
				symmetricKey = this.schedulerApplication.getAesEncryptor().decryptKey(jobModel.getSessionParametersKeyId(), 256);
			}
			for (final Parameter sessionParameter : jobModel.getSessionParameters())
			{
				Parameter defaultSessionParameter = defaultSessionParametersMap.get(sessionParameter.getName());
				if (defaultSessionParameter != null)
				{
					sessionParameter.setDescription(defaultSessionParameter.getDescription());
					sessionParameter.setFriendlyName(defaultSessionParameter.getFriendlyName());
					sessionParameter.setRegex(defaultSessionParameter.getRegex());
					sessionParameter.setMin(defaultSessionParameter.getMin());
					sessionParameter.setMax(defaultSessionParameter.getMax());
				}

				// For protected or masked parameters, a missing value takes the workflow's default
				// after decrypting it; if decryption throws IOException the stored default is kept
				// as is and the error logged. A supplied value is only checked, not replaced: it
				// must decrypt with the key, otherwise the request fails with
				// parameterCryptoError. Without a key id supplied values are not checked.
				if (sessionParameter.isProtected() || sessionParameter.isMasked())
				{
					if (sessionParameter.getValue() == null)
					{
						if (defaultSessionParameter != null)
						{
							// This is a protected or masked parameter and no value was set, so fall back to the decrypted library value
							String parameterValue = defaultSessionParameter.getValue();
							try
							{
								parameterValue = this.schedulerApplication.getEncryptor().decrypt(parameterValue);
							}
							catch (IOException e)
							{
								LOGGER.error("Cannot decrypt parameter " + sessionParameter.getName() + " library value", e);
							}
							sessionParameter.setValue(parameterValue);
						}
					}
					else
					{
						// The parameter has a value, so check that it decrypts with the key we have been passed
						if (symmetricKey != null)
						{
							String decryptedValue = this.schedulerApplication.getAesEncryptor().decrypt(sessionParameter.getName(), symmetricKey, sessionParameter.getValue());
							if (decryptedValue == null)
							{
								return ExceptionUtils.toResponse("parameterCryptoError",
										new HashMap<String, String>() {{
											put("parameterName", sessionParameter.getName());
										}});
							}
						}
					}
				}
			}
			//Set the notes
			if (jobModel.getNotes() != null)
			{
				// Notes are trimmed; null notes stay null.
				jobModel.setNotes(jobModel.getNotes().trim());
			}

			//Add the job
			return this.putNotStartedJob(jobModel, user, request != null ? request.getRemoteAddr() : "N/A");
		}
		catch (Exception e)
		{
			return ExceptionUtils.toResponse("cannotAdd",
					new HashMap<String, String>() {{
						put("jobModel", "" + jobModel);
					}},
					e
					);
		}
	}

	/**
	 * Validates the workflow session parameters and the default library parameter values.
	 *
	 * @param jobModel The model of the job to validate
	 * @throws IOException
	 * @throws ParameterException
	 */
	private void validateWorkflowSessionParameters(JobModel jobModel) throws IOException, ParameterException
	{
		List<Parameter> sessionParameterModels = jobModel.getSessionParameters();
		this.validateWorkflowSessionParameters(jobModel, sessionParameterModels);
		jobModel.setSessionParameters(sessionParameterModels);
	}

	/**
	 * Validates the workflow session parameters and the default library parameter values.
	 * Missing workflow session parameters are added to the given list.
	 *
	 * @param jobModel The model of the job to validate
	 * @param sessionParameterModels The user-provided session parameters of the job
	 * @throws IOException
	 * @throws ParameterException
	 */
	private void validateWorkflowSessionParameters(JobModel jobModel, List<Parameter> sessionParameterModels) throws IOException, ParameterException
	{
		// Allowed values are looked up for every name, submitted or declared by the workflow, for
		// the submitter, matter and workflow; a name with no entry accepts any value that passes
		// the workflow's own check.
		Set<String> parameterNames = new HashSet<>();
		if (sessionParameterModels != null)
		{
			for (Parameter parameterModel : sessionParameterModels)
			{
				parameterNames.add(parameterModel.getName());
			}
		}
		List<Parameter> configurationParameterModels = this.schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getSessionParameters();
		for (Parameter configurationParameterModel : configurationParameterModels)
		{
			parameterNames.add(configurationParameterModel.getName());
		}
		Map<String, List<String>> allowedParametersValues = this.schedulerApplication.getClientResource().getAllowedSessionParameterValues(jobModel.getSubmittedBy(), jobModel.getMatterId(), jobModel.getLibraryWorkflowId(), parameterNames);

		//Convert the session parameters to a map & a Parameters object
		Map<String, Parameter> sessionParameterModelsMap = new HashMap<>();
		Parameters sessionParameters = new Parameters();
		// Submitted parameters are indexed by name; a repeated name keeps the last one.
		for (Parameter sessionParameterModel : sessionParameterModels)
		{
			sessionParameterModelsMap.put(sessionParameterModel.getName(), sessionParameterModel);
			sessionParameters.put(new StaticParameter(
					sessionParameterModel.getName(),
					sessionParameterModel.getValue(),
					sessionParameterModel.getFriendlyName(),
					sessionParameterModel.getDescription(),
					sessionParameterModel.getRegex()
					));
		}

		//Loop & check each configuration parameter
		StringBuilder errorMessages = new StringBuilder();
		// Only parameters the workflow declares are validated; extra submitted parameters pass
		// through untouched.
		for (Parameter configurationParameterModel : configurationParameterModels)
		{
			//Find the equivalent session parameter or use the default value if there isn't one
			Parameter sessionParameterModel = sessionParameterModelsMap.get(configurationParameterModel.getName());
			// A parameter the job did not send is added to the caller's list with the workflow's
			// default value, name and friendly name.
			if (sessionParameterModel == null)
			{
				sessionParameterModel = new Parameter();
				sessionParameterModel.setValue(configurationParameterModel.getValue());
				sessionParameterModel.setName(configurationParameterModel.getName());
				sessionParameterModel.setFriendlyName(configurationParameterModel.getFriendlyName());

				sessionParameterModels.add(sessionParameterModel);
			}

			com.selmevik.automate.utils.workflow.Parameter configurationParameter = new com.selmevik.automate.utils.workflow.StaticParameter(
					configurationParameterModel.getName(),
					configurationParameterModel.getValue(),
					configurationParameterModel.getFriendlyName(),
					configurationParameterModel.getDescription(),
					configurationParameterModel.getRegex()
					);
			// Description and regex always come from the workflow, replacing whatever was sent.
			sessionParameterModel.setDescription(configurationParameterModel.getDescription());
			sessionParameterModel.setRegex(configurationParameterModel.getRegex());

			//Check the value is valid
			try
			{
				// A value fails when StaticParameter rejects it, or when an allowed-values list
				// exists and does not contain it; both surface as IllegalArgumentException.
				configurationParameter.checkIfValueIsValid(sessionParameterModel.getValue());
				List<String> allowedParameterValues = allowedParametersValues.get(sessionParameterModel.getName());
				if (allowedParameterValues != null)
				{
					if (!allowedParameterValues.contains(sessionParameterModel.getValue()))
					{
						throw new IllegalArgumentException(iu.getString("JobResource.InvalidParameterValue"));
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				// Errors are collected rather than thrown, so the final ParameterException lists
				// every invalid parameter, one per line.
				LOGGER.error("Invalid parameter " + sessionParameterModel.getFriendlyNameAndName(), e);
				if (errorMessages.length() > 0)
				{
					errorMessages.append("\n");
				}
				errorMessages.append(iu.getFormattedString("JobResource.IllegalConfigurationParameter", 
						new Object[] { configurationParameterModel.getFriendlyNameAndName(), e.getLocalizedMessage()}));
			}
		}

		if (errorMessages.length() > 0)
		{
			throw new ParameterException(errorMessages.toString());
		}
	}


    /**
     * Queues a prepared job: fills defaults, validates its parameters, derives a name, builds one
     * NOT_STARTED status per workflow operation, writes an audit entry describing the submission,
     * stores it under BACKLOG and announces it. Validation failures return invalidParameters; a
     * failure to build operation statuses is only logged, leaving the job without them.
     */
    public Response putNotStartedJob(JobModel jobModel,
                                     BearerUser user,
                                     String remoteAddress) throws IOException {
        // Fill in defaults for any fields the request did not set
        jobModel.setDefaults();

        try {
            validateWorkflowSessionParameters(jobModel);

            if (jobModel.getName() == null) {
                // No job name specified, use the name specified in the workflow xml file if available:
                jobModel.setName( WorkflowSerializationUtils.getInstance().getWorkflowName(
                        schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getOperationsXml()) );
            }
        } catch (Exception e) {
            return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>() {{
                put("exception", e.getLocalizedMessage());
            }});
        }

        JobDetailsModel jobDetailsModel = new JobDetailsModel();
        jobDetailsModel.setSettings(jobModel);

        try {
            String workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getOperationsXml();
            List<OperationStatus> operationStatuses = new ArrayList<>();
            com.selmevik.workflow.core.execution.workflow.Workflow libraryWorkflow = com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(workflowXml);

            // One status per workflow operation in workflow order, starting at zero progress with
            // empty warnings and the operation's printable options.
            for(com.selmevik.workflow.core.execution.operations.Operation o : libraryWorkflow.operations) {
                OperationStatus status = new OperationStatus();
                status.setJobId(jobDetailsModel.getSettings().getId());
                status.setExecutionState(ExecutionState.NOT_STARTED);
                status.setName(o.getName());
                status.setNotes(o.notes);
                status.setUsesWorkers(o.getUsesWorkers());
                status.setExecutionPosition(o.executionPosition);
                status.setWorkflowPosition(o.workflowPosition);
                status.setWarnings(new LinkedHashSet<>());
                status.setPercentageComplete(0.0);
                status.setProgressText("");
                status.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false));
                status.setSkippable(o.skippable);

                operationStatuses.add(status);
            }

            jobDetailsModel.setOperations(operationStatuses);
        } catch(Exception e) {
            LOGGER.error("Unable to generate operation statuses", e);
        }

        // Audit job creation:
        StringBuilder submissionDetails = new StringBuilder();
        // Submission details are one line per item, joined by newlines: original job, schedule,
        // template with library, pool, profile, a priority other than MEDIUM, notes and every
        // parameter. A job from workflow W in library L with notes N gives a template line naming
        // W (L) followed by a notes line.
        if(jobModel.getOriginalJobId() != null && jobModel.getOriginalJobId().length() > 0) {
            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.OriginalJob", jobModel.getOriginalJobId()));
        }

        if(jobModel.getScheduleId() != null && jobModel.getScheduleId().length() > 0) {
            if(submissionDetails.length() > 0) {
                submissionDetails.append("\n");
            }
            Schedule schedule = schedulerApplication.getScheduleResource().getSchedule(jobModel.getScheduleId());
            if (schedule != null) {
                submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Schedule", schedule.getName()));
            }
        }

        if(jobModel.getLibraryWorkflowId() != null && jobModel.getLibraryWorkflowId().length() > 0) {
            com.selmevik.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
            WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryWorkflow.getLibraryId());

            if(submissionDetails.length() > 0) {
                submissionDetails.append("\n");
            }

            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Template", libraryWorkflow.getName()))
                             .append(" (")
                             .append(workflowLibrary.getName())
                             .append(")");
            // Required profiles are stored from getMissingRequiredProfiles, which gives null when
            // the workflow cannot be read.
            jobDetailsModel.getSettings().setRequiredProfiles(getMissingRequiredProfiles(jobDetailsModel.getSettings(), jobModel.getExecutionProfileId()));
        }

        if(jobModel.getResourcePoolId() != null && jobModel.getResourcePoolId().length() > 0) {
            if(submissionDetails.length() > 0) {
                submissionDetails.append("\n");
            }
            String resourcePoolName = null;
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
            if (resourcePool != null) {
                resourcePoolName = resourcePool.getName();
            }
            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ResourcePool", resourcePoolName));
        }

        if(jobModel.getExecutionProfileId() != null && jobModel.getExecutionProfileId().length() > 0) {
            if(submissionDetails.length() > 0) {
                submissionDetails.append("\n");
            }
            String executionProfileName = null;
            ExecutionProfileModel executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId());
            if (executionProfileModel != null) {
                executionProfileName = executionProfileModel.getName();
            }
            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", executionProfileName));
        }

        if(jobModel.getPriority() != null && !jobModel.getPriority().equals(com.selmevik.automate.utils.models.api.processingjob.Priority.MEDIUM)) {
            if(submissionDetails.length() > 0) {
                submissionDetails.append("\n");
            }
            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Priority", jobModel.getPriority()));
        }

        if(jobModel.getNotes() != null && jobModel.getNotes().length() > 0) {
            if(submissionDetails.length() > 0) {
                submissionDetails.append("\n");
            }
            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Notes", jobModel.getNotes()));
        }

        if(jobModel.getSessionParameters() != null) {
            for(Parameter parameterModel : jobModel.getSessionParameters()) {
                if(submissionDetails.length() > 0) {
                    submissionDetails.append("\n");
                }

                submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Parameter", parameterModel.getFriendlyNameAndName()))
                                 .append(": ");
                // Values of protected or masked parameters are written as asterisks.
                if(parameterModel.isProtected() || parameterModel.isMasked()) {
                    submissionDetails.append("**********");
                } else {
                    submissionDetails.append(parameterModel.getValue());
                }
            }
        }

        schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(
                        UUID.randomUUID().toString(),
                        jobDetailsModel.getSettings().getId(),
                        new DateTime(DateTimeZone.UTC).getMillis(),
                        user.getName(),
                        EventType.Type.PROCESSING_JOB_ADDED,
                        submissionDetails.toString(),
                        remoteAddress));

        LOGGER.info("Adding " + jobModel + " to backlog");
        // Any running entry or RUNNING row with this id is removed first, so a job queued through
        // here is not left in two states.
        runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());
        schedulerApplication.getJobsDao().removeJobDetails(jobModel.getId(), JobState.RUNNING);

        if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
            schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
        }
        utilizationUpdateJob(jobDetailsModel, false);
        // The backlog entry is added last, after the row and utilization records exist, so the
        // picker only sees stored jobs.
        backlogJobsDetails.put(jobModel.getId(), jobDetailsModel);

        // The response carries the caller's permissions and resolved names.
        ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
        resolveJobNames(result);

        schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_QUEUED);

        schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_QUEUED);

        ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_ADDED,
                                                             eventResult,
                                                             user.getName());

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Returns backlog and running jobs that use the dataset through a dataset parameter; each job
     * is listed once thanks to the break.
     */
    public List<JobDetailsModel> getNonFinishedJobsUsingDataSet(String dataSetId) {
        List<JobDetailsModel> jobs = new ArrayList<>();

        List<JobDetailsModel> nonFinishedJobs = new ArrayList<>(backlogJobsDetails.values());
        for(JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
            nonFinishedJobs.add(jobDetailsCacheModel.getJobDetailsModel());
        }

        for(JobDetailsModel job : nonFinishedJobs) {
            for(Parameter sessionParameter : job.getSettings().getSessionParameters()) {
                if(sessionParameter.isDataSet() && dataSetId.equals(sessionParameter.getValue())) {
                    jobs.add(job);
                    break;
                }
            }
        }

        return jobs;
    }

    /**
     * Returns backlog and running jobs that use the legal hold through a legal-hold parameter,
     * each listed once.
     */
    public List<JobDetailsModel> getNonFinishedJobsUsingLegalHold(String legalHoldId) {
        List<JobDetailsModel> jobs = new ArrayList<>();

        List<JobDetailsModel> nonFinishedJobs = new ArrayList<>(backlogJobsDetails.values());
        for(JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
            nonFinishedJobs.add(jobDetailsCacheModel.getJobDetailsModel());
        }

        for(JobDetailsModel job : nonFinishedJobs) {
            for(Parameter sessionParameter : job.getSettings().getSessionParameters()) {
                if(sessionParameter.isLegalHold() && legalHoldId.equals(sessionParameter.getValue())) {
                    jobs.add(job);
                    break;
                }
            }
        }

        return jobs;
    }

    /**
     * Returns backlog jobs built from the workflow; running and finished jobs are not checked.
     */
    public List<JobDetailsModel> getBacklogJobsUsingWorkflow(String workflowId) {
        List<JobDetailsModel> jobs = new ArrayList<>();

        for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
            JobModel model = jobDetailsModel.getSettings();

            if (model != null && workflowId.equals(model.getLibraryWorkflowId())) {
                jobs.add(jobDetailsModel);
            }
        }

        return jobs;
    }

    /**
     * Returns backlog and running jobs on the matter; the argument must not be null, since equals
     * is called on it.
     */
    public List<JobDetailsModel> getNonFinishedJobsUsingMatter(String matterId) {
        List<JobDetailsModel> jobs = new ArrayList<>();

        List<JobDetailsModel> nonFinishedJobs = new ArrayList<>(backlogJobsDetails.values());

        for(JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
            nonFinishedJobs.add(jobDetailsCacheModel.getJobDetailsModel());
        }

        for(JobDetailsModel job : nonFinishedJobs) {
            if (matterId.equals(job.getSettings().getMatterId())) {
                jobs.add(job);
            }
        }

        return jobs;
    }

    /**
     * An absent or empty filter set accepts every value; otherwise the value must be in the set,
     * so a null value matches only when the set holds null.
     */
    private <T> boolean matchesFilter(Set<T> filterSet, T value) {
        return filterSet == null || filterSet.size() == 0 || filterSet.contains(value);
    }

    @Operation(tags = "Processing",
               operationId = "SetProcessingJobsDisplayFilter",
               summary = "Set Display Filter",
               description = "Sets the filter to use when searching for jobs, for example jobs in a specific state or submitted by a specific user",
               responses = {
                       @ApiResponse(description = "The filter",
                                    content = @Content(
                                            array = @ArraySchema(schema = @Schema(implementation = ProcessingJobFilter.class))
                                    )
                       )
               }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/filter")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setProcessingJobsDisplayFilter(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The filter") ProcessingJobFilter filter)
    {
        // Stores the caller's filter for their session, replacing any earlier one, and resets the
        // session's cached filter response so the next read is rebuilt.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        sessionsFilter.put(user.getSessionId(), filter);
        // Invalidate the cached filter response for this session
        ResponseCache.getInstance().resetKeyId(CacheKey.JOBS_LIST_FILTER, user.getSessionId());

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(filter).build();
    }

    @Operation(tags = "Processing",
               operationId = "GetProcessingJobDisplayFilter",
               summary = "Get Display Filter",
               description = "Get the current filter",
               responses = {
                       @ApiResponse(description = "The filter",
                                    content = @Content(
                                            array = @ArraySchema(schema = @Schema(implementation = ProcessingJobFilter.class))
                                    )
                       )
               }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/filter")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProcessingJobDisplayFilter(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Returns the session's filter through ResponseCache, keyed by the last-modified time of
        // the session's filter entry. On a CacheException an empty filter is created and stored
        // when none exists, and the ETag is that time joined by a dash to the short session id.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.JOBS_LIST_FILTER, user.getSessionId());
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getSessionId());
        } catch (CacheException e) {
            ProcessingJobFilter filter = sessionsFilter.get(user.getSessionId());
            if(filter == null) {
                filter = new ProcessingJobFilter();
                sessionsFilter.put(user.getSessionId(), filter);
            }

            return Response.status(Response.Status.OK)
                    .header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(filter).build();
        }
    }

    @Operation(tags = "Processing",
               operationId = "GetProcessingJobsWithFilter",
               summary = "Get Jobs with Filter",
               description = "List the jobs that match all of the conditions in the previously set filter, for example jobs in a specific state or submitted by a specific user",
               responses = {
                       @ApiResponse(description = "The jobs that match the filter",
                                    content = @Content(
                                            array = @ArraySchema(schema = @Schema(implementation = ProcessingJob.class))
                                    )
                       )
               }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/filterResults")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProcessingJobsWithFilter(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request)
    {
        // Lists the caller's visible jobs that meet every condition of the session's filter; with
        // no filter every visible job is returned, in the order of getJobsVisibleBy.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to list jobs with filter");
        }

        List<ProcessingJob> jobsList = new ArrayList<>();

        ProcessingJobFilter filter = sessionsFilter.get(user.getSessionId());
        int count = 0;

        for (ProcessingJob jobModel : getJobsVisibleBy(user)) {
            boolean matchesFilter = true;

            if (filter != null) {
                if (!matchesFilter(filter.getClientIds(), jobModel.getClientId())) {
                    matchesFilter = false;
                }

                if (!matchesFilter(filter.getMatterIds(), jobModel.getMatterId())) {
                    matchesFilter = false;
                }

                if (!matchesFilter(filter.getEngineIds(), jobModel.getEngineId())) {
                    matchesFilter = false;
                }

                // An empty string in the pool filter selects jobs with no pool, so a filter of ""
                // and P1 keeps jobs in P1 and unassigned jobs.
                if (!matchesFilter(filter.getResourcePoolIds(), jobModel.getResourcePoolId())
                    && !(jobModel.getResourcePoolId() == null && matchesFilter(filter.getResourcePoolIds(), ""))) {
                    matchesFilter = false;
                }

                if (!matchesFilter(filter.getJobIds(), jobModel.getId())) {
                    matchesFilter = false;
                }

                if (!matchesFilter(filter.getPriorities(), jobModel.getPriority())) {
                    matchesFilter = false;
                }

                if (!matchesFilter(filter.getExecutionStates(), jobModel.getExecutionState())) {
                    matchesFilter = false;
                }

                if (!matchesFilter(filter.getSubmitters(), jobModel.getSubmittedBy())) {
                    matchesFilter = false;
                }

                // Date bounds are inclusive millisecond comparisons, and a job lacking the date
                // fails any bound set on it; on-or-after 1,000 accepts a job submitted at 1,000.
                if (filter.getSubmittedDateOnOrAfter() != null) {
                    if (jobModel.getSubmittedDate() == null) {
                        matchesFilter = false;
                    } else if (filter.getSubmittedDateOnOrAfter().getMillis() > jobModel.getSubmittedDate()) {
                        matchesFilter = false;
                    }
                }

                if (filter.getSubmittedDateOnOrBefore() != null) {
                    if (jobModel.getSubmittedDate() == null) {
                        matchesFilter = false;
                    } else if (filter.getSubmittedDateOnOrBefore().getMillis() < jobModel.getSubmittedDate()) {
                        matchesFilter = false;
                    }
                }

                if (filter.getLastStateChangedDateOnOrAfter() != null) {
                    if (jobModel.getLastStateChangedDate() == null) {
                        matchesFilter = false;
                    } else if (filter.getLastStateChangedDateOnOrAfter().getMillis() > jobModel.getLastStateChangedDate()) {
                        matchesFilter = false;
                    }
                }

                if (filter.getLastStateChangedDateOnOrBefore() != null) {
                    if (jobModel.getLastStateChangedDate() == null) {
                        matchesFilter = false;
                    } else if (filter.getLastStateChangedDateOnOrBefore().getMillis() < jobModel.getLastStateChangedDate()) {
                        matchesFilter = false;
                    }
                }
            }

            if(matchesFilter) {
                count++;
                jobsList.add(jobModel);
            }

            // Stops once maxCount matches have been collected; a maxCount of 2 returns the first
            // two matching jobs in list order.
            if (filter != null && filter.getMaxCount() != null && count >= filter.getMaxCount()) {
                break;
            }
        }

        // The matching list's hash serves as ETag, as for the unfiltered list.
        String lastHash = ResponseCache.getInstance().hashObject(jobsList);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(jobsList).build();
        }
    }


    @SecurityRequirement(
            name = "Bearer_Token"
    )
    @GET
    @Path("/archivedUsers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> listArchiveUsers(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
    @Auth
    final BearerUser user)
    {
        // Lists submitters of archived jobs the caller may filter by: always the caller, plus
        // every archived submitter when the caller has the resources or all-clients permission.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Received request to list archive job users");
        }

        final Set<String> userNamesSet = new HashSet<String>();
        userNamesSet.add(user.getName());

        if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(user) ||
            schedulerApplication.getSecurityPolicyUtil().isUserAllowedAllClients(user))
            userNamesSet.addAll(schedulerApplication.getJobsArchiveDao().getAllSubmittedBy());

        return userNamesSet;
    }

    @Operation(
        tags = "Processing",
        operationId = "GetArchivedProcessingJobs",
        summary = "Get Archived Jobs with Filter",
        description = "List the archived jobs that match all of the conditions in the specified filter, for example, jobs last modified between specific dates",
        responses = @ApiResponse(
                        description = "The jobs that match the filter",
                        content = @Content(
                                        array = @ArraySchema(
                                            schema = @Schema(
                                                implementation = ProcessingJob.class))))
    )
    @SecurityRequirement(
        name = "Bearer_Token"
    )
    @POST
    @Path("/filterArchive")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getArchivedProcessingJobs(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
    @Auth
    final BearerUser user,

        @io.swagger.v3.oas.annotations.Parameter(
            description = "The filter"
        )
    final ProcessingJobArchiveFilter filter)
    {
        // Queries archived jobs with the filter's date range, count, submitters, clients and
        // matters, then keeps only those the caller may VIEW; since the permission check follows
        // the query, fewer than maxCount jobs may come back.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Received request to list jobs with filter");
        }

        final List<ProcessingJob> jobsList = new ArrayList<ProcessingJob>();
        List<JobDetailsModel> jobDetailsModels;
        try
        {
            jobDetailsModels = schedulerApplication.getJobsArchiveDao()
                .getJobDetailsMssql(JobState.ARCHIVED,
                    filter.getLastStateChangedDateOnOrBefore(),
                    filter.getLastStateChangedDateOnOrAfter(), filter.getMaxCount(),
                    filter.getSubmitters(), filter.getClientIds(), filter.getMatterIds());
        }
        catch (final StatementException e)
        {
            // The MSSQL query failed, fall back to the SQLite variant
            jobDetailsModels = schedulerApplication.getJobsArchiveDao()
                .getJobDetailsSqlite(JobState.ARCHIVED, filter.getLastStateChangedDateOnOrBefore(),
                    filter.getLastStateChangedDateOnOrAfter(), filter.getMaxCount(),
                    filter.getSubmitters(), filter.getClientIds(), filter.getMatterIds());
        }

        for (final JobDetailsModel jobDetailsModel : jobDetailsModels)
        {
            JobModel jobModel = jobDetailsModel.getSettings();
            final ProcessingJob result =
                                       schedulerApplication.getSecurityPolicyUtil()
                                           .setUserPermissions(user, jobModel);
            if (result.getUserPermissions().contains(Permission.VIEW))
            {
                resolveJobNames(result);
                jobsList.add(result);
            }
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
            .entity(jobsList).build();
    }

    @SecurityRequirement(
            name = "Bearer_Token"
    )
    @POST
    @Path("/archiveExists")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public boolean getArchiveExists(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
    @Auth
    final BearerUser user)
    {
        // Returns false without the VIEW_JOBS feature, otherwise whether the archive holds any job
        // at all.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        final Set<ApplicationFeatures> userFeatures =
                                                    schedulerApplication.getUserResource()
                                                        .getUserFeatures(user);
        if (!userFeatures.contains(ApplicationFeatures.VIEW_JOBS))
        {
            return false;
        }
        final Integer jobsCount = schedulerApplication.getJobsArchiveDao().getJobsCount();
        return (jobsCount > 0);
    }

    /**
     * Looks a job up with three archive retries.
     */
    public JobDetailsModel getJobDetailsModel(final String id)
    {
        return getJobDetailsModel(id, 3);
    }

    /**
     * Looks a job up in backlog, finished, running cache and then the archive DAO, in that order.
     * A running job's state is updated from its heartbeat age as the job list does. When the
     * archive lookup misses and retries remain it waits 100 ms and tries again; with retry 3 that
     * is up to four archive queries and about 300 ms of waiting before null.
     */
    public JobDetailsModel getJobDetailsModel(final String id, final int retry)
    {
        if (id == null)
        {
            return null;
        }

        JobDetailsModel jobDetailsModel = backlogJobsDetails.get(id);
        if (jobDetailsModel != null)
        {
            return jobDetailsModel;
        }

        jobDetailsModel = finishedJobsDetails.get(id);
        if (jobDetailsModel != null)
        {
            return jobDetailsModel;
        }

        final JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(id);

        if (jobDetailsCacheModel != null)
        {
            jobDetailsModel = jobDetailsCacheModel.getJobDetailsModel();

            // Same staleness rule as getJobsVisibleBy, using the disconnect timeout.
            final long remainingMs =
                                   jobDetailsCacheModel.getCreationDate() +
                                       schedulerApplication.getConfiguration()
                                           .getJobDisconnectedTimeout() -
                                       new DateTime(DateTimeZone.UTC).getMillis();
            final boolean isStale = remainingMs <= 0;

            if (isStale)
            {
                if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState()
                    != ExecutionState.DISCONNECTED)
                {
                    final String engineId = jobDetailsCacheModel
                                                .getJobDetailsModel()
                                                    .getSettings()
                                                        .getEngineId();
                    LOGGER.error(jobDetailsCacheModel.getJobDetailsModel()
                                                .getSettings()
                                                    .toString() + " on engine " + engineId +
                        " got disconnected. Last status received at " +
                        jobDetailsCacheModel.getCreationDate() + ". Current time is " +
                        (new DateTime(DateTimeZone.UTC).getMillis()) + ". ");
                }
                jobDetailsCacheModel.getJobDetailsModel()
                    .getSettings()
                        .setExecutionState(ExecutionState.DISCONNECTED);
            }
            else
            {
                if (jobDetailsCacheModel.getJobDetailsModel()
                    .getSettings()
                        .getExecutionState() == ExecutionState.DISCONNECTED)
                {
                    final String engineId = jobDetailsCacheModel
                                                .getJobDetailsModel()
                                                    .getSettings()
                                                        .getEngineId();
                    LOGGER.warn(jobDetailsCacheModel
                                    .getJobDetailsModel()
                                        .getSettings()
                                            .toString() + " on engine " + engineId + " reconnected.");
                }

                if (!(jobDetailsCacheModel.getJobDetailsModel()
                    .getSettings()
                        .getExecutionState()
                            .equals(ExecutionState.PAUSING))
                    && !(jobDetailsCacheModel.getJobDetailsModel()
                        .getSettings()
                            .getExecutionState()
                                .equals(ExecutionState.STOPPING))
                    && !(jobDetailsCacheModel.getJobDetailsModel()
                        .getSettings()
                            .getExecutionState()
                                .equals(ExecutionState.PAUSED))
                    && !(jobDetailsCacheModel.getJobDetailsModel()
                        .getSettings()
                            .getExecutionState()
                                .equals(ExecutionState.STOPPED)))
                {
                    jobDetailsCacheModel.getJobDetailsModel()
                        .getSettings()
                            .setExecutionState(ExecutionState.RUNNING);
                }
            }

            return jobDetailsModel;
        }

        jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(id);
        if (jobDetailsModel == null && retry > 0)
        {
            LOGGER.warn("Cannot get job with ID " + id + ". Retrying (" + retry + " left)");
            try
            {
                // An interruption only ends the wait early; the retry still follows.
                Thread.sleep(100);
            }
            catch (final InterruptedException e)
            {
                LOGGER.info("Cannot retry");
            }

            return getJobDetailsModel(id, retry - 1);
        }
        else
        {
            if (jobDetailsModel == null)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Cannot get job with ID " + id + ". Giving up.");
                }
                return null;
            }
            return jobDetailsModel;
        }
    }

    @Operation(
        tags = "Processing",
        operationId = "GetProcessingJobDetails",
        summary = "Get Job Details",
        description = "Get the details of the job with the specified ID",
        responses =
        { @ApiResponse(
            description = "The job details",
            content = @Content(
                schema = @Schema(
                    implementation = ProcessingJobDetails.class))),
          @ApiResponse(
            responseCode = "404",
            description = "Job with the specified ID does not exist") }
    )
    @SecurityRequirement(
        name = "Bearer_Token"
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{id}/details")
    @GET
    public Response getProcessingJobDetails(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
    @Auth
    final BearerUser user,

    @io.swagger.v3.oas.annotations.Parameter(hidden = true)
    @Context
    final HttpServletRequest request,

        @io.swagger.v3.oas.annotations.Parameter(
            description = "The ID of the job for which to get the details"
        )
    @PathParam("id")
    final String jobId)
    {
        // Returns one job's details to a caller with VIEW. Sensitive values are hidden unless the
        // caller submitted the job or holds VIEW_SENSITIVE, lock and matter flags are set for
        // unassigned jobs, worker agents are listed for running ones, and the audit log merges
        // events of the job, its datasets and legal holds by date. Operation options appear only
        // when the caller may see the workflow's sensitive values.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Received request to get details for job id " + jobId);
        }

        final JobDetailsModel jobDetails = getJobDetailsModel(jobId);
        if (jobDetails == null)
        {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists",
                new HashMap<String, String>()
                {
                    {
                        put("jobId", jobId);
                    }
                }, Response.Status.NOT_FOUND);
        }
        final JobModel jobModel = jobDetails.getSettings();
        // Names are resolved on the live model, so the stored settings are refreshed too.
        resolveJobNames(jobModel);

        ProcessingJob result =
                                   schedulerApplication.getSecurityPolicyUtil()
                                       .setUserPermissions(user, jobModel);
        if (!result.getUserPermissions().contains(Permission.VIEW))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        boolean userIsOwnerOrIgnoreConfidential =
                                                jobModel.getSubmittedBy().equals(user.getName());

        if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
        {
            userIsOwnerOrIgnoreConfidential = true;
        }

        // The copy constructor's last argument hides sensitive values; permissions are then
        // computed again on the copy so the response matches what is shown.
        final JobDetailsModel visibleJobDetails = new JobDetailsModel(jobDetails, true, !userIsOwnerOrIgnoreConfidential);
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, visibleJobDetails.getSettings());
        final ProcessingJobDetails processingJobDetails = new ProcessingJobDetails(visibleJobDetails, true);
        processingJobDetails.setSettings(result);
        if (result.getEngineId() != null)
        {
            final EngineModel jobEngine =
                                        schedulerApplication.getSchedulerEnginesResource()
                                            .getEngineFromId(result.getEngineId());
            result.setEngineHasWarnings(
                (jobEngine != null) && (jobEngine.getError() != null) &&
                    (jobEngine.getError().length() > 0));
        }

        if ((result.getExecutionProfileId() != null) &&
            (schedulerApplication.getExecutionProfileResource()
                .getExecutionProfile(result.getExecutionProfileId()) == null))
        {
            result.setExecutionProfileId(null);
        }
        if ((result.getResourcePoolId() != null) &&
            (schedulerApplication.getResourcePoolResource()
                .getResourcePool(result.getResourcePoolId()) == null))
        {
            result.setResourcePoolId(null);
        }

        final List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
        final Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
        final Set<String> activeSynchronizedMatterIds =
                                                      getSynchronizedMatterIds(runningOrInitializedJobs);
        if ((processingJobDetails.getSettings().getEngineId() == null) ||
            (processingJobDetails.getSettings().getEngineId().length() == 0))
        {

            for (final Parameter p : processingJobDetails.getSettings().getSessionParameters())
            {
                if (p.isLock() && (p.getValue() != null) && (p.getValue().length() > 0))
                {
                    final String lockName = p.getName() + ":" + p.getValue();
                    if (activeLocks.contains(lockName))
                    {
                        result.setParameterLock(true);
                        break;
                    }
                }
            }

            final String matterId = processingJobDetails.getSettings().getMatterId();
            final com.selmevik.automate.utils.models.api.client.Matter matter =
                                schedulerApplication.getClientResource().getMatter(matterId);
            if ((matter != null) &&
                ((matter.getSynchronizeJobs() != null && matter.getSynchronizeJobs()) ||
                    schedulerApplication.getConfiguration().getSynchronizeJobsOnAllMatters()))
            {
                if (activeSynchronizedMatterIds.contains(matter.getId()))
                {
                    result.setMatterLock(true);
                }
            }
        }

        if (processingJobDetails.getSettings()
            .getExecutionState()
                .equals(ExecutionState.RUNNING))
        {
            final Set<EngineModel> engines =
                                           schedulerApplication.getSchedulerEnginesResource()
                                               .getEngines();
            final List<String> workerAgentIds = new ArrayList<String>();
            final List<EngineModel> workerAgents = new ArrayList<EngineModel>();
            for (final EngineModel engineModel : engines)
            {
                if (engineModel.getWorkerAgentOnly() && (engineModel.getRunningJobId() != null) &&
                    (engineModel.getRunningJobId().equals(jobModel.getId())))
                {
                    workerAgents.add(engineModel);
                }
            }
            workerAgents.sort(Comparator.comparing(EngineModel::getName));
            for (final EngineModel workerAgent : workerAgents)
            {
                workerAgentIds.add(workerAgent.getId());
            }
            processingJobDetails.getSettings().setWorkerAgentIds(workerAgentIds);
        }

        // The audit log is rebuilt on each request: dataset events, legal hold events and the
        // job's own events, then sorted by date.
        processingJobDetails.getAuditLog().clear();
        final Set<String> dataSetIds = getJobDataSetIds(jobDetails.getSettings());
        for (final String dataSetId : dataSetIds)
        {
            processingJobDetails.getAuditLog()
                .addAll(schedulerApplication.getAuditLogDao().getAuditEvents(dataSetId));
        }

        for (final String legalHoldId : getJobLegalHoldIds(jobModel))
        {
            processingJobDetails.getAuditLog()
                .addAll(schedulerApplication.getAuditLogDao().getAuditEvents(legalHoldId));
        }

        processingJobDetails.getAuditLog()
            .addAll(schedulerApplication.getAuditLogDao().getAuditEvents(jobId));

        processingJobDetails.getAuditLog().sort(Comparator.comparing(AuditEvent::getDate));

        com.selmevik.automate.utils.models.api.workflowlibrary.Workflow workflow =
                          schedulerApplication.getLibraryResource()
                              .getLibraryWorkflow(jobModel.getLibraryWorkflowId());
        if (workflow != null)
        {
            workflow = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
                workflow);
        }

        if ((workflow != null) && workflow.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
        {
            try
            {
                // Options are matched to operation statuses by position: the n-th workflow
                // operation supplies the options of the n-th status. If the workflow now has fewer
                // operations, the later statuses get null options.
                final Map<Integer, List<PrintableOption>> executionPositionPrintableOptionMap =
                                                                                               new HashMap<Integer, List<PrintableOption>>();
                final com.selmevik.workflow.core.execution.workflow.Workflow libraryWorkflow =
                                                                                             com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(
                                                                                                 workflow.getOperationsXml());
                int index = 0;
                for (final com.selmevik.workflow.core.execution.operations.Operation o : libraryWorkflow.operations)
                {
                    final List<PrintableOption> operationPrintableOptions =
                                                                          WorkflowRenderer.getOperationPrintableOptions(
                                                                              o, false);
                    executionPositionPrintableOptionMap.put(index, operationPrintableOptions);
                    index++;
                }
                for (int i = 0; i < processingJobDetails.getOperations().size(); i++)
                {
                    final OperationStatus status = processingJobDetails.getOperations().get(i);
                    status.setOptions(executionPositionPrintableOptionMap.get(i));
                }
            }
            catch (final Exception e)
            {
                LOGGER.error("Cannot read workflow from XML to generate printable options, " +
                    ExceptionUtils.getExceptionPrintableMessage(e));
            }
        }
        else
        {
            // Without VIEW_SENSITIVE on the workflow, or when the workflow is gone, options are
            // removed from every operation.
            for (final OperationStatus status : processingJobDetails.getOperations())
            {
                status.setOptions(null);
            }
        }

        resolveJobNames(processingJobDetails.getSettings());

        // The details hash serves as ETag, with the same cache fallback as the job list.
        final String lastHash = ResponseCache.getInstance().hashObject(processingJobDetails);
        try
        {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        }
        catch (final CacheException e)
        {
            return Response.status(Response.Status.OK).header("ETag", lastHash)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(processingJobDetails)
                .build();
        }
    }

    /**
     * Tells whether the running operation of a job uses remote workers. It requires a remote
     * worker spec with the use flag on and a broker IP, then returns the usesWorkers flag of the
     * first RUNNING operation; no running operation or no remote setup gives false.
     */
    public boolean jobUsesWorkers(final JobDetailsModel jobDetailsModel)
    {
        if ((jobDetailsModel.getSettings().getRemoteWorkersSpec() != null) &&
            jobDetailsModel.getSettings().getRemoteWorkersSpec().getUseRemoteWorkers() &&
            (jobDetailsModel.getSettings().getRemoteWorkersSpec().getWorkerBrokerIp() != null))
        {
            for (final OperationStatus operationStatus : jobDetailsModel.getOperations())
            {
                if (operationStatus.getExecutionState().equals(ExecutionState.RUNNING))
                {
                    return operationStatus.getUsesWorkers();
                }
            }
            return false;
        }
        return false;
    }

    @Operation(
        tags = "Processing",
        operationId = "GetProcessingJobRequiredParameters",
        summary = "Get Job Required Parameters",
        description = "Get the parameters which are required by the workflow of the job with the specified ID",
        responses =
        { @ApiResponse(
            description = "The job parameters",
            content = @Content(
                array = @ArraySchema(
                    schema = @Schema(
                        implementation = Parameter.class)))),
          @ApiResponse(
            responseCode = "404",
            description = "Job with the specified ID does not exist") }
    )
    @SecurityRequirement(
        name = "Bearer_Token"
    )
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{id}/requiredSessionParameters")
    @GET
    public Response getProcessingJobRequiredParameters(@io.swagger.v3.oas.annotations.Parameter(hidden = true)
    @Auth
    final BearerUser user,

    @io.swagger.v3.oas.annotations.Parameter(hidden = true)
    @Context
    final HttpServletRequest request,

        @io.swagger.v3.oas.annotations.Parameter(
            description = "The ID of the job for which to get the required parameters"
        )
    @PathParam("id")
    final String jobId)
    {
        // Returns the session parameters a job's workflow requires. After the VIEW check it hands
        // only the workflow id to the POST variant, which loads the workflow XML from the library
        // and applies its own permission gate.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        LOGGER.info("Received request to get required session parameters for job id " + jobId);

        JobDetailsModel jobDetailsModel = getJobDetailsModel(jobId);
        if (jobDetailsModel == null)
        {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists",
                new HashMap<String, String>()
                {
                    {
                        put("jobId", jobId);
                    }
                }, Response.Status.NOT_FOUND);
        }

        final JobModel jobModel = jobDetailsModel.getSettings();
        JobModel result =
                        schedulerApplication.getSecurityPolicyUtil()
                            .setUserPermissionsInternal(user, jobModel);
        if (!result.getUserPermissions().contains(Permission.VIEW))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions",
                (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        boolean userIsOwnerOrIgnoreConfidential =
                                                jobDetailsModel.getSettings()
                                                    .getSubmittedBy()
                                                        .equals(user.getName());

        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user,
                    jobModel);

        if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
        {
            userIsOwnerOrIgnoreConfidential = true;
        }

        // The copy hides sensitive values for a caller who is neither the submitter nor a
        // VIEW_SENSITIVE holder; only its workflow id is used afterwards.
        jobDetailsModel = new JobDetailsModel(jobDetailsModel, true,
                                !userIsOwnerOrIgnoreConfidential);

        if (jobDetailsModel != null)
        {
            result = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissionsInternal(user, jobDetailsModel.getSettings());
            final JobWorkflowModel jobWorkflowModel =
                                                    new JobWorkflowModel(
                                                        result.getLibraryWorkflowId(), null);
            return getProcessingJobRequiredParameters(user, request, jobWorkflowModel);
        }
        else
        {
            return ExceptionUtils.toResponse("cannotFindJobId",
                new HashMap<String, String>()
                {
                    {
                        put("jobId", jobId);
                    }
                }, Response.Status.BAD_REQUEST);
        }
    }


  
  @Operation(
    tags = "Processing",
    operationId = "UpdateProcessingJob",
    summary = "Update Job",
    description = "Update the settings of the job with the specified ID",
    responses = {
      @ApiResponse(
        description = "The job that was updated",
        content = @Content(schema = @Schema(implementation = ProcessingJob.class))
      ),
      @ApiResponse(
        responseCode = "400",
        description = "Job with the specified ID does not exist, or is in a state where settings cannot be changed"
      )
    }
  )
  @SecurityRequirement(name = "Bearer_Token")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{id}/settings")
  @PUT
  public Response updateProcessingJob(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the job to update") @PathParam(value = "id") String jobId, @io.swagger.v3.oas.annotations.Parameter(description = "The information to update the job with") ProcessingJobUpdate processingJobUpdate) {
    // Updates pool, profile, priority, notes and parameters of a job; finished jobs are refused.
    // For a running job only the update's pool and priority are audited before the whole update is
    // forwarded to the job's server, whose returned settings replace the stored ones. For a
    // waiting job the changes are checked and applied locally, pushed to the engine when one is
    // assigned, then audited, notified and persisted.
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    LOGGER.info("Received request to update settings for job id " + jobId);

    JobModel currentJobModel = null;
    JobState jobState = null;                    
    LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();
    // Lookup order is backlog, then finished, then a scan of the running cache; a later match
    // overrides an earlier one, so jobState names the last map that holds the id.
    JobDetailsModel jobDetailsModel = backlogJobsDetails.get(jobId);
    if (jobDetailsModel != null) {
      currentJobModel = jobDetailsModel.getSettings();
      jobState = JobState.BACKLOG;
    }


    if (finishedJobsDetails.get(jobId) != null) {
      jobDetailsModel = finishedJobsDetails.get(jobId);
      currentJobModel = jobDetailsModel.getSettings();
      jobState = JobState.FINISHED;
    }
    
    for (JobDetailsCacheModel jobDetailsCacheModel : runningJobsCachedDetails.values()) {
      if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getId().equals(jobId)) {
        jobDetailsModel = jobDetailsCacheModel.getJobDetailsModel();
        currentJobModel = jobDetailsModel.getSettings();
        jobState = JobState.RUNNING;
      }
    }

    if (currentJobModel == null) {
      return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{put("jobId", jobId);}}, Response.Status.NOT_FOUND);
    }

    // The original profile id is captured before any change below and passed with the JOB_MODIFIED
    // notification.
    String originalExecutionProfileId = currentJobModel.getExecutionProfileId();
    Set<String> originalExecutionProfileIds = new HashSet<>();
    if (originalExecutionProfileId != null) {
      originalExecutionProfileIds.add(originalExecutionProfileId);
    }

    JobModel result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, currentJobModel);
    if (!result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
    }
    
    // A confidential job may be changed only by its submitter or by a VIEW_SENSITIVE holder.
    if (currentJobModel.confidentialitySet()) {
      boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());

      JobModel jobModel = jobDetailsModel.getSettings();
      result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobModel);
      if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
        userIsOwnerOrIgnoreConfidential = true;
      }

      if (!userIsOwnerOrIgnoreConfidential) {
        return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotManageConfidentialJonPermission")).build();
      }
    }

    //all job updates require submit permissions, even if just updating notes
    JobModel permissionsTestModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, currentJobModel);
    if (!permissionsTestModel.getUserPermissions().contains(Permission.SUBMIT_JOB)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
    }
    
    String originalResourcePoolId = currentJobModel.getResourcePoolId();
    String newResourcePoolId = processingJobUpdate.getResourcePoolId();
    // A job in a cloud pool cannot be moved to another pool; an empty string also differs from the
    // current id, so unassigning it is refused as well.
    if (newResourcePoolId != null && originalResourcePoolId != null && !newResourcePoolId.equals(originalResourcePoolId)) {
      ResourcePoolModel originalResourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(originalResourcePoolId);
      if (originalResourcePool != null && originalResourcePool.isCloud()) {
        return ExceptionUtils.toResponse("cannotReassignJobAssignedToCloudResourcePool", Response.Status.BAD_REQUEST);
      }
    }

    if (jobState == JobState.FINISHED) {
      return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotChangePropertiesFinishedJob")).build();
    }

    if (jobState == JobState.RUNNING) {
      //check to see if some modifications were made - and if so audit output differs
      StringBuilder modificationDetails = new StringBuilder();

      // An empty pool id is audited as unassigned; otherwise the pool's name is used, null when it
      // no longer resolves.
      if (processingJobUpdate.getResourcePoolId() != null) {
        if (modificationDetails.length() > 0) {
          modificationDetails.append("\n");
        }
        if (processingJobUpdate.getResourcePoolId().length() > 0) {
          String resourcePoolName = null;
          ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(processingJobUpdate.getResourcePoolId());
          if (resourcePool != null) {
            resourcePoolName = resourcePool.getName();
          }
          modificationDetails.append(iu.getFormattedString("JobResource.ModificationDetails.ResourcePool", resourcePoolName));
          notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), resourcePoolName);
        } else {
          modificationDetails.append(iu.getFormattedString("JobResource.ModificationDetails.ResourcePool", iu.getString("JobResource.SubmissionDetails.Unassigned")));
          notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), iu.getString("JobResource.ModificationLabel.UnassignedResourcePool"));
        }
      }

      // A priority is audited for a running job only when it is set and not MEDIUM.
      if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(com.selmevik.automate.utils.models.api.processingjob.Priority.MEDIUM)) {
        if (modificationDetails.length() > 0) {
          modificationDetails.append("\n");
        }
        modificationDetails.append(iu.getFormattedString("JobResource.ModificationDetails.Priority", processingJobUpdate.getPriority()));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.Priority"), new LocalizedEnum("SchedulerText", processingJobUpdate.getPriority()).toString());
      }

      //if modifications then add an audit log entry
      if (modificationDetails.length() > 0) {
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), (new DateTime(DateTimeZone.UTC)).getMillis(), user.getName(), EventType.Type.PROCESSING_JOB_MODIFIED, modificationDetails.toString(), request != null ? request.getRemoteAddr() : "N/A"));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.ModifiedBy"), user.getName());
        schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_MODIFIED, originalExecutionProfileIds, notificationProperties);
        schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_MODIFIED);
        ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_MODIFIED, eventResult, user.getName());
      }

      // The update is forwarded to the server running the job; without a worker for that server
      // the call ends with cannotGetServerWorker, after the audit above has been written.
      Map<String, ServerWorker> serverWorkers = schedulerApplication.getServerResource().getServerWorkers();
      ServerWorker serverWorker = serverWorkers.get(currentJobModel.getServerId());
      if (serverWorker == null) {
        return ExceptionUtils.toResponse("cannotGetServerWorker", (HashMap<String,String>) null);
      }

      JobModel jobModel = null;
      try {
        // The server's reply replaces the job settings and is written to the jobs DAO under
        // BACKLOG; a ServerException returns its message as an error.
        jobModel = serverWorker.callApi("/v1/server/engines/" + currentJobModel.getEngineId() + "/jobs/" + jobId + "/settings", "PUT", processingJobUpdate, new GenericType<JobModel>(){});
        jobDetailsModel.setSettings(jobModel);
        if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
          schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
        }
      } catch (ServerException e) {
        return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{put("exception", e.getLocalizedMessage());}});
      }
      
      return getProcessingJobDetails(user, request, currentJobModel.getId());
    }

    StringBuilder submissionDetails = new StringBuilder();

    // A pool change applies only when it differs from the current pool. Blank unassigns; otherwise
    // the caller needs SUBMIT_JOB on the new pool and, if the resulting priority is HIGHEST,
    // MODIFY or MODIFY_CHILDREN on it.
    if (processingJobUpdate.getResourcePoolId() != null && !processingJobUpdate.getResourcePoolId().equals(currentJobModel.getResourcePoolId())) {
      if (submissionDetails.length() > 0) {
        submissionDetails.append("\n");
      }

      if (processingJobUpdate.getResourcePoolId().trim().length() == 0) {
        currentJobModel.setResourcePoolId(null);
        submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ResourcePool", iu.getString("JobResource.SubmissionDetails.Unassigned")));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), iu.getString("JobResource.ModificationLabel.UnassignedResourcePool"));
      } else {
        ResourcePoolModel resourcePoolModel = schedulerApplication.getResourcePoolResource().getResourcePool(processingJobUpdate.getResourcePoolId());
        if (resourcePoolModel == null) {
          processingJobUpdate.setResourcePoolId(null);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
        resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, processingJobUpdate.getResourcePoolId()));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
        }

        //cannot set Highest priority without MODIFY_CHILDREN or MODIFY on the assigned resource pool
        com.selmevik.automate.utils.models.api.processingjob.Priority updatedPriority = currentJobModel.getPriority();
        if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority())) {
          updatedPriority = processingJobUpdate.getPriority();
        }
        if (updatedPriority == com.selmevik.automate.utils.models.api.processingjob.Priority.HIGHEST) {
          if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY_CHILDREN)) {
              return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("priorityHighestPermission")).build();
            }
          }
        }

        currentJobModel.setResourcePoolId(processingJobUpdate.getResourcePoolId());
        String resourcePoolName = null;
        ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(processingJobUpdate.getResourcePoolId());
        if (resourcePool != null) {
          resourcePoolName = resourcePool.getName();
        }

        submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ResourcePool", resourcePoolName));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.ResourcePool"), resourcePoolName);
      }

      // After any pool change, including unassigning, a PENDING job returns to NOT_STARTED, one of
      // the two states the picker considers.
      if (currentJobModel.getExecutionState() == ExecutionState.PENDING) {
        currentJobModel.setExecutionState(ExecutionState.NOT_STARTED);
      }
    } else if (permissionsTestModel.getResourcePoolId() != null) {
      //check to see that user has submit permission on existing resource pool
      Set<Identifier> resourceIdentifiers = new HashSet<>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
      resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, permissionsTestModel.getResourcePoolId()));
      if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
        return ExceptionUtils.toResponse("userDoesNotHaveSubmitResourcePool", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
      }
    }

    // A profile change applies only when it differs from the current one. Blank unassigns;
    // otherwise the caller needs SUBMIT_JOB on all resources, all execution profiles or that
    // profile. With no change the caller still needs SUBMIT_JOB on the current profile.
    if (processingJobUpdate.getExecutionProfileId() != null && !processingJobUpdate.getExecutionProfileId().equals(currentJobModel.getExecutionProfileId())) {
      if (submissionDetails.length() > 0) {
        submissionDetails.append("\n");
      }

      if (processingJobUpdate.getExecutionProfileId().trim().length() == 0) {
        currentJobModel.setExecutionProfileId(null);
        submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", iu.getString("JobResource.SubmissionDetails.Unassigned")));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.ExecutionProfile"), iu.getString("JobResource.ModificationLabel.ExecutionProfileUnassigned"));
      } else {
        ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(processingJobUpdate.getExecutionProfileId());
        if (executionProfile == null) {
          processingJobUpdate.setExecutionProfileId(null);
        }

        //user must have SUBMIT_JOB on this execution profile
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
        resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, processingJobUpdate.getExecutionProfileId()));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
          return ExceptionUtils.toResponse("userDoesNotHaveSubmitExecutionProfile", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
        }

        currentJobModel.setExecutionProfileId(processingJobUpdate.getExecutionProfileId());
        String executionProfileName = null;
        if (executionProfile != null) {
          executionProfileName = executionProfile.getName();
        }
        submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", executionProfileName));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.ExecutionProfile"), executionProfileName);
      }
    } else if (permissionsTestModel.getExecutionProfileId() != null) {
      //check to see that user has submit permission on existing execution profile
      Set<Identifier> resourceIdentifiers = new HashSet<>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
      resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, permissionsTestModel.getExecutionProfileId()));
      if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
      }
    }

    //update job priority to the user permissions object to test that user has ability to submit job
    permissionsTestModel.setPriority(processingJobUpdate.getPriority());
    // The requested priority, even null, is set on the test model before permissions are
    // recomputed, so SUBMIT_JOB is checked as if the new priority applied.
    permissionsTestModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, permissionsTestModel);
    if (!permissionsTestModel.getUserPermissions().contains(Permission.SUBMIT_JOB)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
    }
    
    //make sure this user can submit to the job's resource pool and assign HIGHEST priority there
    com.selmevik.automate.utils.models.api.processingjob.Priority updatedPriority = currentJobModel.getPriority();
    // The effective priority is the requested one when it differs, otherwise the current one: a
    // current HIGHEST with no requested priority stays HIGHEST and still needs MODIFY or
    // MODIFY_CHILDREN on the pool.
    if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority())) {
      updatedPriority = processingJobUpdate.getPriority();
    }

    if (currentJobModel.getResourcePoolId() != null) {
      Set<Identifier> resourceIdentifiers = new HashSet<>();
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
      resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
      resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, currentJobModel.getResourcePoolId()));
      if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissionsResourcePool", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
      }

      if (updatedPriority == com.selmevik.automate.utils.models.api.processingjob.Priority.HIGHEST) {
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
          if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY_CHILDREN)) {
            return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("priorityHighestPermission")).build();
          }
        }
      }
    }

    if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority())) {
      currentJobModel.setPriority(processingJobUpdate.getPriority());
      if (submissionDetails.length() > 0) {
        submissionDetails.append("\n");
      }
      submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Priority", processingJobUpdate.getPriority()));
      notificationProperties.put(iu.getString("JobResource.ModificationLabel.Priority"), new LocalizedEnum("SchedulerText", processingJobUpdate.getPriority()).toString());
    }

    if (processingJobUpdate.getNotes() != null) {
      if (submissionDetails.length() > 0) {
        submissionDetails.append("\n");
      }
      // Blank notes clear them; other notes are trimmed.
      if (processingJobUpdate.getNotes().trim().length() == 0) {
        currentJobModel.setNotes(null);
        submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Notes", iu.getString("JobResource.SubmissionDetails.N/A")));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.Notes"), iu.getString("JobResource.ModificationLabelNoNotes"));
      } else {
        currentJobModel.setNotes(processingJobUpdate.getNotes().trim());
        submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Notes", processingJobUpdate.getNotes().trim()));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.Notes"), processingJobUpdate.getNotes().trim());
      }
    }

    //if name of session parameter does not exist then create a new session parameter with the value
    if (processingJobUpdate.getSessionParameters() != null && processingJobUpdate.getSessionParameters().size() > 0) {
      // Parameters are merged by name: existing ones keep their order, each submitted one replaces
      // the same name with a bare Parameter carrying only name and value, and new names are
      // appended. Validation then restores description and regex and adds missing workflow
      // defaults.
      Map<String, Parameter> updatedSessionParametersMap = new LinkedHashMap<>();
      for (Parameter parameterModel : currentJobModel.getSessionParameters()) {
        updatedSessionParametersMap.put(parameterModel.getName(), parameterModel);
      }
      for (ParameterSubmission parameterSubmission : processingJobUpdate.getSessionParameters()) {
        updatedSessionParametersMap.put(parameterSubmission.getName(), new Parameter(parameterSubmission.getName(), parameterSubmission.getValue()));
      }

      //convert to a list and validate the session parameters
      List<Parameter> updatedSessionParameters = new ArrayList<>();
      updatedSessionParameters.addAll(updatedSessionParametersMap.values());

      try {
        validateWorkflowSessionParameters(currentJobModel, updatedSessionParameters);
      } catch (ParameterException e) {
        return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{put("exception", e.getLocalizedMessage());}});
      } catch (IOException e) {
        return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{put("exception", e.getLocalizedMessage());}});
      }
      
      Map<String, String> currentParameterValues = new HashMap<>();
      for (Parameter parameterModel : currentJobModel.getSessionParameters()) {
        currentParameterValues.put(parameterModel.getName(), parameterModel.getValue());
      }
      
      // Only added or changed values are audited and put in the notification, sensitive ones as
      // asterisks; changing {case} from A to B adds one line showing B.
      for (Parameter parameterModel : updatedSessionParameters) {
        if (!currentParameterValues.containsKey(parameterModel.getName()) || !Objects.equals(currentParameterValues.get(parameterModel.getName()), parameterModel.getValue())) {
          if (submissionDetails.length() > 0) {
            submissionDetails.append("\n");
          }
          submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Parameter", parameterModel.getFriendlyNameAndName())).append(": ");
          if (parameterModel.isSensitive()) {
            submissionDetails.append("**********");
            notificationProperties.put(iu.getFormattedString("JobResource.ModificationLabel.Parameter", parameterModel.getFriendlyNameAndName()), "**********");
          } else {
            submissionDetails.append(parameterModel.getValue());
            notificationProperties.put(iu.getFormattedString("JobResource.ModificationLabel.Parameter", parameterModel.getFriendlyNameAndName()), parameterModel.getValue());
          }
        }
      }
      
      currentJobModel.setSessionParameters(updatedSessionParameters);
    }

    Map<String, ServerWorker> serverWorkers = schedulerApplication.getServerResource().getServerWorkers();
    // When the job is already assigned to an engine, the new settings are pushed to its server and
    // the reply replaces the stored settings; a failure is only logged.
    EngineModel engineModel = schedulerApplication.getSchedulerEnginesResource().getEngineFromId(currentJobModel.getEngineId());
    if (engineModel != null) {
      ServerWorker serverWorker = serverWorkers.get(engineModel.getServerId());
      if (serverWorker != null) {
        JobModel jobModel = null;
        try {
          jobModel = serverWorker.callApi("/v1/server/engines/" + currentJobModel.getEngineId() + "/jobs/" + jobId + "/settings", "PUT", currentJobModel, new GenericType<JobModel>(){});
          //reassign processing job from server
          jobDetailsModel.setSettings(jobModel);
          if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
            schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
          }
        } catch (ServerException e) {
          LOGGER.warn("Cannot update pending job", e);
        }
      }
    }

    if (submissionDetails.length() > 0) {
      schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), (new DateTime(DateTimeZone.UTC)).getMillis(), user.getName(), EventType.Type.PROCESSING_JOB_MODIFIED, submissionDetails.toString(), request != null ? request.getRemoteAddr() : "N/A"));
      notificationProperties.put(iu.getString("JobResource.ModificationLabel.ModifiedBy"), user.getName());

      schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_MODIFIED, originalExecutionProfileIds, notificationProperties);
      schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_MODIFIED);
      ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
      schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_MODIFIED, eventResult, user.getName());
    }
    
    // The job is written under BACKLOG whether or not anything changed, and modifiedBy is set
    // afterwards.
    if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
      schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
    }

    currentJobModel.setModifiedBy(user.getName());
    utilizationUpdateJob(jobDetailsModel, false);

    // The response is the full details view built by getProcessingJobDetails for the caller.
    return getProcessingJobDetails(user, request, currentJobModel.getId());
  }


    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflowOperations")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJobWorkflowOperations(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(description = "The job for which to get the operations") JobModel jobModel) {
        // Lists the operations of a library workflow: notes, name, disabled flag, worker use and
        // skippable flag for each, with options only when the caller holds VIEW_SENSITIVE on the
        // workflow. A missing workflow or unreadable XML returns cannotParseXMLDataWorkflow.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // The gate passes on SUBMIT_JOB over all libraries, or on any enabled policy scoped to
        // some library or workflow that grants SUBMIT_JOB or MODIFY, or to some library that
        // grants MODIFY_CHILDREN; the requested workflow itself is not matched.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        boolean userIsAllowed = false;
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
            userIsAllowed = true;
        }
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        LOGGER.info("Parsing workflow XML");

        List<com.selmevik.automate.utils.models.api.processingjob.Operation> operations = new ArrayList<>();
        try {
            com.selmevik.automate.utils.models.api.workflowlibrary.Workflow result =
                    schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
            if (result != null)
                result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, result);
            final boolean canViewSensitive = result != null && result.getUserPermissions() != null && result.getUserPermissions().contains(Permission.VIEW_SENSITIVE);

            String workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getOperationsXml();
            com.selmevik.workflow.core.execution.workflow.Workflow libraryWorkflow = com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(workflowXml);
            for (com.selmevik.workflow.core.execution.operations.Operation o : libraryWorkflow.operations) {
                com.selmevik.automate.utils.models.api.processingjob.Operation operation = new com.selmevik.automate.utils.models.api.processingjob.Operation();
                operation.setNotes(o.notes);
                operation.setName(o.getName());
                operation.setDisabled(o.disabled);
                operation.setOptions(null);
                if (canViewSensitive)
                    operation.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false));
                operation.setUsesWorkers(o.getUsesWorkers());
                operation.setSkippable(o.skippable);
                operations.add(operation);
            }
        } catch (Exception e) {
            LOGGER.error("Cannot read workflow from XML, " + ExceptionUtils.getExceptionPrintableMessage(e));
            return ExceptionUtils.toResponse("cannotParseXMLDataWorkflow", (HashMap<String, String>) null);
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(operations).build();
    }

    /**
     * Tells whether any enabled policy covers one of the user's identifiers, is scoped to some
     * library id or to all libraries, and grants the permission. The library is not matched, so a
     * policy on library L1 also passes a request about library L2.
     */
    boolean doesUserHavePermissionOnAnyLibrary(BearerUser user, Permission permission) {
        Set<Identifier> principalIdentifiers = user.getIdentifiers();
        for (final SecurityPolicy securityPolicy : this.schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
            if (!securityPolicy.getEnabled()) continue;
            //check for the user
            boolean identityInScope = false;
            for (Identifier principalIdentity : principalIdentifiers) {
                if (securityPolicy.getPrincipals().contains(principalIdentity)) {
                    identityInScope = true;
                    break;
                }
            }
            if (identityInScope) {
                //check for the library
                identityInScope = false;
                for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                    if (scopeIdentifier.getIdentifierType() == IdentifierType.LIBRARY_ID) {
                        identityInScope = true;
                        break;
                    }
                    if (scopeIdentifier.getIdentifierType() == IdentifierType.BUILTIN &&
                            scopeIdentifier.getIdentifierName().equals(BuiltInScopeIdentifiers.ALL_LIBRARIES)) {
                        identityInScope = true;
                        break;
                    }
                }
                if (identityInScope) {
                    if (securityPolicy.getPermissions().contains(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same test for workflows: only WORKFLOW_ID identifiers in a policy's scope count, and any
     * workflow id satisfies it.
     */
    boolean doesUserHavePermissionOnAnyWorkflow(BearerUser user, Permission permission) {
        Set<Identifier> principalIdentifiers = user.getIdentifiers();
        for (final SecurityPolicy securityPolicy : this.schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
            if (!securityPolicy.getEnabled()) continue;
            //check for the user
            boolean identityInScope = false;
            for (Identifier principalIdentity : principalIdentifiers) {
                if (securityPolicy.getPrincipals().contains(principalIdentity)) {
                    identityInScope = true;
                    break;
                }
            }
            if (identityInScope) {
                //check for the workflow
                identityInScope = false;
                for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                    if (scopeIdentifier.getIdentifierType() == IdentifierType.WORKFLOW_ID) {
                        identityInScope = true;
                        break;
                    }
                }
                if (identityInScope) {
                    if (securityPolicy.getPermissions().contains(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Path("/requiredSessionParameters")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProcessingJobRequiredParameters(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The job for which to get the required parameters") JobWorkflowModel jobWorkflowModel) {
        // Returns the configuration parameters of a workflow given either inline XML or a library
        // workflow id, with protected and masked values removed. The XML is opened and
        // re-serialized through WorkflowExecution, using an execution context built from nulls, so
        // an invalid workflow is refused with 400 before parameters are read.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get configuration parameters for " + jobWorkflowModel);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        boolean userIsAllowed = false;
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
            userIsAllowed = true;
        }
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        LOGGER.info("Parsing workflow XML");

        String workflowXml = jobWorkflowModel.getWorkflowXml();
        try {
            // Inline XML takes precedence; the library is read only when none was sent.
            if (workflowXml == null)
                workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobWorkflowModel.getLibraryWorkflowId()).getOperationsXml();
        } catch (Exception e) {
            LOGGER.error(iu.getFormattedString("JobResource.CannotReadWorkflowFromXml", ExceptionUtils.getExceptionPrintableMessage(e)));
            return ExceptionUtils.toResponse("cannotParseXMLDataWorkflow", (HashMap<String, String>) null);
        }

        final ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, null);
        final WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
        try {
            workflowExecution.openWorkflow(workflowXml);
            workflowXml = workflowExecution.getWorkflow().toXml();
        } catch (Exception e) {
            return ExceptionUtils.toResponse("workflowNotValid", new HashMap<String, String>(), e, Response.Status.BAD_REQUEST);
        }

        try {
            // A workflow that fails the validity check returns workflowNotValidMessage with an
            // empty errorMessage.
            if (!WorkflowSerializationUtils.getInstance().getWorkflowIsValid(workflowXml)) {
                return ExceptionUtils.toResponse("workflowNotValidMessage", new HashMap<String, String>() {{
                    put("errorMessage", "");
                }});
            }

            List<Parameter> configurationParameters = WorkflowSerializationUtils.getInstance().getConfigurationParameters(workflowXml);
            // Strip any protected or masked parameter values
            for (Parameter parameterModel : configurationParameters) {
                // Values of protected or masked parameters are removed from the response, leaving
                // only their names and other fields.
                if ((parameterModel.isProtected() || parameterModel.isMasked()) && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
                    parameterModel.setValue(null);
                }
            }

            String lastHash = ResponseCache.getInstance().hashObject(configurationParameters);

            try {
                return ResponseCache.getInstance().getResponse(lastHash, request);
            } catch (CacheException e) {
                return Response.status(Response.Status.OK).header("ETag", lastHash)
                        .type(MediaType.APPLICATION_JSON_TYPE).entity(configurationParameters).build();
            }
        } catch (Exception ex) {
            LOGGER.error("Unable to retrieve session parameters from workflow", ex);
            return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{
                put("exception", ex.getLocalizedMessage());
            }});
        }
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Path("/tsvParameters")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response parseTsvParameters(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(description = "The multi-line text to parse parameters from, with each line containing the parameter name, followed by tab, followed by the parameter value") String tsvParameters) {
        // Parses pasted tab-separated name and value lines into parameters, behind the same
        // permission gate as the workflow endpoints. Lines with fewer than two columns are skipped
        // and extra columns ignored.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get configuration parameters for " + tsvParameters);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        boolean userIsAllowed = false;
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
            userIsAllowed = true;
        }
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        List<Parameter> parameterList = new ArrayList<>();
        List<Object[]> lines = FileUtils.loadVariableColumnTsv(tsvParameters);

        for (Object[] line : lines) {
            if (line.length <= 1) {
                continue;
            }

            Parameter parameterModel = new Parameter();
            String name = line[0].toString().trim();
            // Characters before the first opening brace are dropped: " x{case}" becomes "{case}",
            // and a name with no brace becomes empty.
            while (name.length() > 0 && !name.startsWith("{")) {
                name = name.substring(1);
            }
            parameterModel.setName(name);
            String value = "";
            // A missing value becomes an empty string; present values are trimmed.
            if (line[1] != null)
                value = line[1].toString().trim();
            parameterModel.setValue(value);

            parameterList.add(parameterModel);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(parameterList).build();
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Path("/csvParameters")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response parseCsvParameters(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(description = "The multi-line CSV to parse parameters from, with the columns containing the parameter name and the parameter value") String csvParameters) throws IOException {

        // CSV variant with the same gate and the same name and value rules as the tab-separated
        // parser.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get configuration parameters for " + csvParameters);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        boolean userIsAllowed = false;
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
            userIsAllowed = true;
        }
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        List<Parameter> parameterList = new ArrayList<>();
        List<Object[]> lines = FileUtils.loadVariableColumnCsv(csvParameters);

        for (Object[] line : lines) {
            if (line.length <= 1) {
                continue;
            }

            String name;
            Parameter parameterModel = new Parameter();
            name = line[0].toString().trim();
            while (name.length() > 0 && !name.startsWith("{")) {
                name = name.substring(1);
            }
            parameterModel.setName(name);
            String value = "";
            if (line[1] != null)
                value = line[1].toString().trim();
            parameterModel.setValue(value);

            parameterList.add(parameterModel);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(parameterList).build();
    }


	
	@Operation(
			tags = "Processing",
			operationId = "SendProcessingJobCommand",
			summary = "Send Processing Job Command",
			description = "Send a command to the job with the specified ID, for example to stop the execution",
			responses = {
				@ApiResponse(
						responseCode = "200",
						description = "The command execution status",
						content = @Content(
								schema = @Schema(
										implementation = ResponseStatus.class
										)
								)
						),
				@ApiResponse(
						responseCode = "400",
						description = "Job is in a state where it cannot receive execution commands"
						)
				}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/execution")
	public Response sendProcessingJobCommand(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
			@io.swagger.v3.oas.annotations.Parameter(description = "The ID of the job on which to execute the command") @PathParam("id") String jobId,
			@io.swagger.v3.oas.annotations.Parameter(description = "The command to execute") ProcessingJobCommand jobActionModel
			) {
		
		// Runs one command on one job. The job is looked up in backlog, running cache, finished
		// map and archive in that order, and the caller needs MODIFY or MODIFY_CHILDREN unless it
		// is the system user; metrics commands also need EXCLUDE_METRICS. Each command then checks
		// that the job is in a state it applies to and otherwise returns an error naming the
		// current state.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		LOGGER.info("Received request to set the execution state for job id " + jobId + " to " + jobActionModel.getCommand());
		
		// Look the job up in backlog, running, finished and archived jobs, in that order
		JobState jobState=null;
		JobDetailsModel jobDetailsModel = backlogJobsDetails.get(jobId);
		
		// jobState is overwritten by each lookup that is reached, so for a job that was found it
		// names the place it was found.
		jobState = JobState.BACKLOG;

		if(jobDetailsModel==null) {
			JobDetailsCacheModel jobCachedDetails = runningJobsCachedDetails.get(jobId);
			if(jobCachedDetails!=null) {
				jobDetailsModel = jobCachedDetails.getJobDetailsModel();
				jobState = JobState.RUNNING;
			}
		}
		
		if(jobDetailsModel==null) {
			jobDetailsModel = finishedJobsDetails.get(jobId);
			jobState = JobState.FINISHED;
		}
		
		if(jobDetailsModel==null) {
			jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(jobId);
			jobState = JobState.ARCHIVED;
		}
				
		if(jobDetailsModel==null) {
			return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{ put("jobId", jobId); }}, Response.Status.NOT_FOUND);
		}
				
		JobModel jobModel = jobDetailsModel.getSettings();
		
		ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		
		if(!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}
		
		// This check applies to the system user as well.
		if( !result.getUserPermissions().contains(Permission.EXCLUDE_METRICS) &&
			(jobActionModel.getCommand() == Command.METRICS_EXCLUDE || jobActionModel.getCommand() == Command.METRICS_INCLUDE) 
		) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}
		
		// Resubmission applies only to finished or archived jobs: the copy from buildResubmission
		// goes through addProcessingJob with all its checks, the original gets a note, an audit
		// event and a webhook, and a finished original is then archived unless autoArchive is
		// explicitly false. A non-200 response from either step is returned as is.
		if(jobActionModel.getCommand() == Command.RESUBMIT_JOB) {
			
			boolean archived = false;
			
			jobDetailsModel = finishedJobsDetails.get(jobId);
			
			if(jobDetailsModel==null) {
				jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(jobId);
				archived = true;
			}
			
			if(jobDetailsModel==null) {
				return ExceptionUtils.toResponse("cannotResubmitJobNotFinished", Response.Status.BAD_REQUEST);
			}
			
			JobModel jobResubmission = jobDetailsModel.getSettings().buildResubmission();
			
			String notes = jobDetailsModel.getSettings().getNotes();
			if(notes==null) {
				notes="";
			}
			// "Old notes" becomes "Old notes" followed by a blank line and the localized
			// resubmission text; empty notes get the text alone.
			notes = notes.trim();
			if(notes.length()>0) {
				notes+="\n\n";
			}
			
			jobResubmission.setNotes(notes + iu.getFormattedString("JobResource.ResubmittedJob", FormattingUtils.dateTimeToLocalString(new DateTime(jobDetailsModel.getSettings().getSubmittedDate()))));
			
			Response resubmissionResponse = addProcessingJob(user, request, jobResubmission);
			
			if(resubmissionResponse.getStatus()!=Response.Status.OK.getStatusCode()) {
				LOGGER.error("Failed to resubmit Job");
				return resubmissionResponse;
			}
			
			// The original's note is built from the same prefix, keeping its earlier notes, and
			// saved to the DAO matching where it was found.
			jobDetailsModel.getSettings().setNotes(notes + iu.getFormattedString("JobResource.JobWasResubmitted", FormattingUtils.dateTimeToLocalString(DateTime.now())));
			if(archived) {
				schedulerApplication.getJobsArchiveDao().updateJobDetails(jobDetailsModel);
			} else {
				schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel);
			}
			
			// The entity of a 200 from addProcessingJob is the new ProcessingJob, whose id goes
			// into the original's audit entry.
			ProcessingJob resubmittedJob = (ProcessingJob) resubmissionResponse.getEntity();
			
			String auditLogDetails = iu.getFormattedString("JobResource.SubmissionDetails.ResubmittedJob", resubmittedJob.getId());
			schedulerApplication.getAuditLogDao().addAuditEvent(
					new AuditEvent(UUID.randomUUID().toString(), jobId, new DateTime(DateTimeZone.UTC).getMillis(),
							user.getName(),
							EventType.Type.PROCESSING_JOB_RESUBMITTED,
							auditLogDetails,
							(request!=null) ? request.getRemoteAddr() : "N/A"
							));
			
			ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_RESUBMITTED, eventResult);
	
			// Archive the original finished job unless auto-archive was explicitly disabled
			if(jobActionModel.getAutoArchive() != Boolean.FALSE && !archived) {
				// Archiving reuses this method with an ARCHIVE command, so the same permission
				// checks apply; it is skipped for a job that was already archived.
				Response archiveResponse = sendProcessingJobCommand(user, request, jobId, new ProcessingJobCommand(Command.ARCHIVE));
				if(archiveResponse.getStatus()!=Response.Status.OK.getStatusCode()) {
					LOGGER.error("Failed to archive Job after resubmission");
					return archiveResponse;
				}
			}
			
			return resubmissionResponse;
			
		} else 
			
		if(jobActionModel.getCommand() == Command.CANCEL) {
			// Cancel applies only to backlog jobs: the job is taken out of the backlog map and
			// DAO, marked CANCELLED, audited as requested and then cancelled, logged, cleared of
			// sensitive values and stored as finished, followed by utilization, schedule state, an
			// archive pass and a notification naming who cancelled it. Any exception returns
			// cannotCancelJob.
			try {
				jobDetailsModel = backlogJobsDetails.get(jobId);
				
				if(jobDetailsModel!=null) {
				
					jobDetailsModel = schedulerApplication.getJobResource().takeJobForStopping(jobId);
					jobDetailsModel.getSettings().setExecutionState(ExecutionState.CANCELLED);
					
					schedulerApplication.getAuditLogDao().addAuditEvent(
							new AuditEvent(UUID.randomUUID().toString(), jobId, new DateTime(DateTimeZone.UTC).getMillis(),
									user.getName(),
									EventType.Type.PROCESSING_JOB_CANCEL_REQUESTED,
									"",
									(request!=null) ? request.getRemoteAddr() : "N/A"
									));
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_CANCEL_REQUESTED, new ProcessingJobId(jobId), user.getName());

					schedulerApplication.getAuditLogDao().addAuditEvent(
							new AuditEvent(UUID.randomUUID().toString(), jobId, new DateTime(DateTimeZone.UTC).getMillis(),
									user.getName(),
									EventType.Type.PROCESSING_JOB_CANCELED,
									"",
									(request!=null) ? request.getRemoteAddr() : "N/A"
									));
					
					ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_CANCELED, eventResult);
					jobDetailsModel.getSettings().setLastStateChangedDate(DateTime.now(DateTimeZone.UTC).getMillis());
					
					String formattedDate = FormattingUtils.dateTimeToLocalString(new DateTime(DateTimeZone.UTC));
					// Two execution-log rows: an empty EXECUTION line, then the localized
					// cancellation message with the local time at ERROR level.
					schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(), "".getBytes(StandardCharsets.UTF_8));
					schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.ERROR.name(), DateTime.now(DateTimeZone.UTC).getMillis(), iu.getFormattedString("JobResource.JobCanceled", formattedDate).getBytes(StandardCharsets.UTF_8));
								
					schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());
					
					jobDetailsModel.getSettings().clearSensitiveValues();
					finishedJobsDetails.put(jobId, jobDetailsModel);
					if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
						schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
					}
					utilizationUpdateJob(jobDetailsModel, false);
	
					if(jobDetailsModel.getSettings().getScheduleId()!=null) {
						schedulerApplication.getScheduleResource().updateRunState(jobDetailsModel.getSettings());
					}
					
					archiveFinishedJobs(request!=null ? request.getRemoteAddr() : "N/A");

					LinkedHashMap<String,String> additionalEvents = new LinkedHashMap<>();
					additionalEvents.put(iu.getString("JobResource.ModificationLabel.CancelledBy"), user.getName());
					schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_CANCELED, null, additionalEvents);

					schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_CANCELED);
	
					return Response.status(Response.Status.OK)
							.type(MediaType.APPLICATION_JSON_TYPE)
							.entity(new TranslationResponseStatus("commandSentSuccessfully")).build();
				} else {
					return ExceptionUtils.toResponse("cannotCancelJobItStarted", (HashMap<String, String>)null);
				}
				
			} catch(Exception e) {
				LOGGER.error("Cannot cancel job", e);
				return ExceptionUtils.toResponse("cannotCancelJob", (HashMap<String, String>)null, e);
			}
		}
		
		// Stop applies only to running jobs: after audit and webhook the job is shown as STOPPING
		// and its engine gets a STOP command, whose response is returned. For any other job the
		// error names its current state.
		if(jobActionModel.getCommand() == Command.STOP) {
			
			try {
				
				JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
				if(jobDetailsCacheModel!=null) {

					schedulerApplication.getAuditLogDao().addAuditEvent(
							new AuditEvent(UUID.randomUUID().toString(), jobId, new DateTime(DateTimeZone.UTC).getMillis(),
									user.getName(),
									EventType.Type.PROCESSING_JOB_STOP_REQUESTED,
									"",
									(request!=null) ? request.getRemoteAddr() : "N/A"
								));
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_STOP_REQUESTED, new ProcessingJobId(jobId), user.getName());
					
					String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
					
					EngineCommand engineCommand = new EngineCommand();
					engineCommand.setCommand(com.selmevik.automate.utils.models.api.engine.Command.STOP);
					engineCommand.setJobId(jobId);
					jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.STOPPING);
					
					return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
				}
			} catch(Exception e) {
				LOGGER.error("Cannot stop job", e);
				return ExceptionUtils.toResponse("cannotStopJob", (HashMap<String, String>)null, e);
			}

			HashMap<String, String> values = new HashMap<>();
			values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
			return ExceptionUtils.toResponse("cannotStopJobItCurrently", values);
		}
		
		// Abort sends ABORT to the engine of a running job and leaves the local state unchanged.
		if(jobActionModel.getCommand() == Command.ABORT) {
			
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
			if(jobDetailsCacheModel!=null) {

				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobId, new DateTime(DateTimeZone.UTC).getMillis(),
								user.getName(),
								EventType.Type.PROCESSING_JOB_ABORT_REQUESTED,
								"",
								(request!=null) ? request.getRemoteAddr() : "N/A"
						));
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_ABORT_REQUESTED, new ProcessingJobId(jobId), user.getName());
				
				String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
				
				EngineCommand engineCommand = new EngineCommand();
				engineCommand.setCommand(com.selmevik.automate.utils.models.api.engine.Command.ABORT);
				engineCommand.setJobId(jobId);
				
				return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
			}
			
			HashMap<String, String> values = new HashMap<>();
			values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
			return ExceptionUtils.toResponse("cannotAbortJobItCurrently", values);
		}
		
		// Skip sends the zero-based operation id to the engine but audits and publishes it
		// one-based: operation id 0 is recorded as "Operation #1".
		if(jobActionModel.getCommand() == Command.SKIP) {
			
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
			if(jobDetailsCacheModel!=null) {

				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobId, new DateTime(DateTimeZone.UTC).getMillis(),
								user.getName(),
								EventType.Type.PROCESSING_JOB_OPERATION_SKIP_REQUESTED,
								"Operation #" + (jobActionModel.getOperationId()+1),
								(request!=null) ? request.getRemoteAddr() : "N/A"
						));
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_OPERATION_SKIP_REQUESTED, new ProcessingJobOperationId(jobId, jobActionModel.getOperationId()+1), user.getName());
	
				String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
				
				EngineCommand engineCommand = new EngineCommand();
				engineCommand.setCommand(com.selmevik.automate.utils.models.api.engine.Command.SKIP);
				engineCommand.setOperationId(jobActionModel.getOperationId());
				engineCommand.setJobId(jobId);
				
				return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
			}
			
			HashMap<String, String> values = new HashMap<>();
			values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
			return ExceptionUtils.toResponse("cannotSkipOperationCurrently", values);
		}
		
		// Archive applies only to jobs in the finished map; the webhook is built from the settings
		// read before archiving, with the system user's permissions.
		if(jobActionModel.getCommand() == Command.ARCHIVE) {
			
			if(finishedJobsDetails.get(jobId)!=null) {
				
				JobModel archivedJob = finishedJobsDetails.get(jobId).getSettings();

				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobId, new DateTime(DateTimeZone.UTC).getMillis(),
								user.getName(),
								EventType.Type.PROCESSING_JOB_ARCHIVED,
								"",
								(request!=null) ? request.getRemoteAddr() : "N/A"
						));
				
				archiveJob(jobId);
				
				ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), archivedJob);
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_ARCHIVED, eventResult, user.getName());
				
				return Response.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE)
						.entity(new TranslationResponseStatus("commandSentSuccessfully")).build();
				
			} else {

				HashMap<String, String> values = new HashMap<>();
				values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
				return ExceptionUtils.toResponse("cannotArchiveJobItCurrently", values);
			}
		}
		
		// Pause and hard pause differ only in the engine command and the audit comment, which is
		// empty for a plain pause; the job is shown as PAUSING before the command is sent.
		if(jobActionModel.getCommand() == Command.PAUSE || jobActionModel.getCommand() == Command.HARD_PAUSE) {
			
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
			if(jobDetailsCacheModel!=null) {
				
				String comments = "";
				if(jobActionModel.getCommand() == Command.HARD_PAUSE) {
					comments = iu.getString("JobResource.Comments.Type.Hard");
				}

				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobId,
								new DateTime(DateTimeZone.UTC).getMillis(),
								user.getName(),
								EventType.Type.PROCESSING_JOB_PAUSE_REQUESTED,
								comments,
								(request!=null) ? request.getRemoteAddr() : "N/A"
						));
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_PAUSE_REQUESTED, new ProcessingJobId(jobId), user.getName());

				String engineId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getEngineId();
				
				EngineCommand engineCommand = new EngineCommand();
				
				if(jobActionModel.getCommand() == Command.PAUSE) {
					engineCommand.setCommand(com.selmevik.automate.utils.models.api.engine.Command.PAUSE);
				} else if(jobActionModel.getCommand() == Command.HARD_PAUSE) {
					engineCommand.setCommand(com.selmevik.automate.utils.models.api.engine.Command.HARD_PAUSE);
				} else {
					return ExceptionUtils.toResponse("unexpectedPauseCommand", new HashMap<String, String>() {{ put("jobActionModel", ""+jobActionModel.getCommand()); }}, Response.Status.BAD_REQUEST);
				}
				
				engineCommand.setJobId(jobId);
				jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.PAUSING);
				
				return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
			}
			
			HashMap<String, String> values = new HashMap<>();
			values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
			return ExceptionUtils.toResponse("cannotPauseJobItCurrently", values);
		}

		// Metrics commands apply only to finished or archived jobs and must change the flag:
		// excluding an excluded job, or including an included one, returns unexpectedCommand. A
		// change is audited, published, written to the DAO matching where the job was found and
		// pushed to utilization.
		if(jobActionModel.getCommand() == Command.METRICS_EXCLUDE || jobActionModel.getCommand() == Command.METRICS_INCLUDE) {
			
			result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

			boolean changeState = false;
			EventType eventType = null;
			boolean utilizationExclude = false;
			
			if(jobState!=JobState.ARCHIVED && jobState!=JobState.FINISHED) {
				HashMap<String, String> values = new HashMap<>();
				values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
				return ExceptionUtils.toResponse("cannotChangeUtilizationInState", values);
			} else if(jobActionModel.getCommand() == Command.METRICS_EXCLUDE && jobDetailsModel.getSettings().getExcludeUtilization()==false) {
				changeState = true;
				utilizationExclude = true;
				eventType = new EventType(EventType.Type.PROCESSING_JOB_METRICS_EXCLUDED);
			} else if(jobActionModel.getCommand() == Command.METRICS_INCLUDE && jobDetailsModel.getSettings().getExcludeUtilization()==true) {
				changeState = true;
				utilizationExclude = false;
				eventType = new EventType(EventType.Type.PROCESSING_JOB_METRICS_REINCLUDED);
			} else {
				return ExceptionUtils.toResponse("unexpectedCommand", new HashMap<String, String>() {{ put("commandModel", ""+jobActionModel.getCommand()); }}, Response.Status.BAD_REQUEST);
			}
						
			if(changeState) {
				jobDetailsModel.getSettings().setExcludeUtilization(utilizationExclude);
				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(),
								user.getName(),
								eventType,
								"",
								(request!=null) ? request.getRemoteAddr() : "N/A"
								));
				schedulerApplication.getWebhookWorker().triggerEvent(eventType.getType(), result, user.getName());
				
				if(jobState == JobState.FINISHED) {
					if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
						schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
					}					
				} else if(jobState == JobState.ARCHIVED) {
					schedulerApplication.getJobsArchiveDao().updateJobDetails(jobDetailsModel, JobState.ARCHIVED);
				}
				
				utilizationUpdateJob(jobDetailsModel, false);
			}
			
			return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("commandSentSuccessfully")).build();
		}
		
		// Any other command is answered with unexpectedCommand and 400.
		return ExceptionUtils.toResponse("unexpectedCommand", new HashMap<String, String>() {{ put("commandModel", ""+jobActionModel.getCommand()); }}, Response.Status.BAD_REQUEST);
	}


	@Operation(
		tags = "Processing",
		operationId = "SendProcessingJobsCommand",
		summary = "Send Processing Jobs Command",
		description = "Send a command to the jobs with the specified IDs, for example to stop the execution",
		responses = {
			@ApiResponse(
				responseCode = "200",
				description = "The commands execution status",
				content = @Content(schema = @Schema(implementation = ResponseStatus.class))
			)
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@PUT
    @Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/execution")
	public Response sendProcessingJobsCommand(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The commands to execute on jobs with IDs") ProcessingJobsCommand processingJobsCommand) {
		// Applies one command to several jobs by calling sendProcessingJobCommand per id and
		// collecting each response entity under its id; a repeated id runs once. Only the command
		// is passed on, not an operation id or autoArchive flag, and the overall status is 200
		// even when some jobs failed.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		LOGGER.info("Received request to set the execution state for job id " + String.join("; ", processingJobsCommand.getJobIds()) + " to " + processingJobsCommand.getCommand());

		Map<String, Object> responses = new HashMap<String, Object>();
		for (String jobId : processingJobsCommand.getJobIds()) {
			if (!responses.containsKey(jobId)) {
				Response response = sendProcessingJobCommand(user, request, jobId, new ProcessingJobCommand(processingJobsCommand.getCommand()));
				responses.put(jobId, response.getEntity());
			}
		}

		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(responses).build();	
	}

	@Operation(
		tags = "Dummy",
		operationId = "DummyProcessingJobEvents",
		summary = "Dummy Processing Job Events",
		description = "Dummy endpoints containing processing job events sample responses",
		responses = {
			@ApiResponse(
				responseCode = "501",
				description = "Sample Event Response",
				content = @Content(schema = @Schema(implementation = ProcessingJobInfos.class))
			),
			@ApiResponse(
				responseCode = "501",
				description = "Sample Event Response",
				content = @Content(schema = @Schema(implementation = ProcessingJobWarnings.class))
			),
			@ApiResponse(
				responseCode = "501",
				description = "Sample Event Response",
				content = @Content(schema = @Schema(implementation = ProcessingJobSoftErrors.class))
			),
			@ApiResponse(
				responseCode = "501",
				description = "Sample Event Response",
				content = @Content(schema = @Schema(implementation = ProcessingJobErrors.class))
			),
			@ApiResponse(
				responseCode = "501",
				description = "Sample Event Response",
				content = @Content(schema = @Schema(implementation = ProcessingJobId.class))
			),
			@ApiResponse(
				responseCode = "501",
				description = "Sample Event Response",
				content = @Content(schema = @Schema(implementation = ProcessingJobOperationId.class))
			)
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@GET
    @Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/dummy")
	public Response dummy() {
		// Documentation-only endpoint declaring sample event payload schemas; it always answers
		// 501 with no body.
		return Response.status(Status.NOT_IMPLEMENTED).type(MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/executionLog")
	public Response getExecutionLog(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The job ID") @PathParam("id") String jobId, @io.swagger.v3.oas.annotations.Parameter(description = "The timestamp of the last update") @QueryParam("lastUpdate") long lastUpdate) {			
		// Returns execution log entries for incremental polling. lastUpdate 0 returns the whole
		// log; a later value returns entries after it only when the log changed since, otherwise
		// an empty list. The reply carries the log's last-modified time for the next poll: polling
		// with 500 when the log last changed at 800 returns entries after 500 and the value 800.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Received request to get details for job id " + jobId);
		
		JobDetailsModel jobDetails = getJobDetailsModel(jobId);
		if (jobDetails == null)
			return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{
				put("jobId", jobId); }}, Response.Status.NOT_FOUND);				

		JobModel jobModel = jobDetails.getSettings();
		ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		if (!result.getUserPermissions().contains(Permission.VIEW))
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		
		List<ProcessingJobExecutionLog> executionLogs = new ArrayList<ProcessingJobExecutionLog>();
		long lastModifiedJobExecutionLog = schedulerApplication.getJobsDao().getLastModifiedJobExecutionLog(jobId);
		
		if (lastUpdate == 0)
			executionLogs = schedulerApplication.getJobsDao().getJobExecutionLog(jobId);
		else if (lastModifiedJobExecutionLog > lastUpdate)
			executionLogs = schedulerApplication.getJobsDao().getJobExecutionLog(jobId, lastUpdate);
		
		ProcessingJobExecutionLogUpdate executionLogUpdate = new ProcessingJobExecutionLogUpdate(lastModifiedJobExecutionLog, executionLogs);
		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(executionLogUpdate).build();	
	}

	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/operationMimeTypeStats")
	public Response getOperationStats(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The job ID") @PathParam("id") String jobId) {
		// Builds one table per operation from its mime-type statistics, keyed by operation number
		// starting at 1. Rows are sorted by processed count, highest first. Columns start with the
		// stage names in order, add any other columns rows report, and drop stage names no row
		// has: stages A, B, C with rows reporting A and D give columns A, D.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Received request to get details for job id " + jobId);
		
		JobDetailsModel jobDetails = getJobDetailsModel(jobId);
		if (jobDetails == null)
			return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{
				put("jobId", jobId); }}, Response.Status.NOT_FOUND);				

		JobModel jobModel = jobDetails.getSettings();
		ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		
		if (!result.getUserPermissions().contains(Permission.VIEW))
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		
		Map<Integer, MimeTypeStatsTable> operationMimeTypeStats = new HashMap<Integer, MimeTypeStatsTable>();
		ProcessingJobOperationMimeTypeStats stats = schedulerApplication.getJobsDao().getJobOperationMimeTypeStats(jobId);
		
		if (stats != null && stats.getMimeTypeStats() != null) {
			for (OperationMimeTypeStats stat : stats.getMimeTypeStats()) {
				List<MimeTypeStat> sortedMimeTypeStats = new ArrayList<MimeTypeStat>(stat.getOperationMimeTypeStats().values());
				sortedMimeTypeStats.sort(Comparator.comparing(MimeTypeStat::getProcessed).reversed());
				
				MimeTypeStatsTable table = new MimeTypeStatsTable();
				table.setRows(sortedMimeTypeStats);
								
				Set<String> columns = new LinkedHashSet<String>(); // keeps insertion order
				Set<String> emptySortedColumns = new HashSet<String>();
				
				emptySortedColumns.addAll(stat.getSortedStageNames());
				columns.addAll(stat.getSortedStageNames());
				
				for (MimeTypeStat mimeStat : sortedMimeTypeStats) {			
					columns.addAll(mimeStat.getColumnItemCount().keySet());				
					emptySortedColumns.removeAll(mimeStat.getColumnItemCount().keySet());
				}
				
				columns.removeAll(emptySortedColumns);
				
				table.setColumns(columns);
				// The operation name comes from the job's operation list at the stats' zero-based
				// index.
				table.setOperationName(jobDetails.getOperations().get(stat.getOperationIndex()).getName());
				
				operationMimeTypeStats.put(stat.getOperationIndex() + 1, table);
			}
		}
		
		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(operationMimeTypeStats).build();	
	}	

	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/runningLog")
	public Response getRunningLog(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The job ID") @PathParam("id") String jobId) {			
		// Returns the running log to callers with VIEW; without VIEW_SENSITIVE, or when no log was
		// stored, an empty log is returned.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Received request to get details for job id " + jobId);
		
		JobDetailsModel jobDetails = getJobDetailsModel(jobId);
		
		if (jobDetails == null)
			return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{
				put("jobId", jobId); }}, Response.Status.NOT_FOUND);				

		JobModel jobModel = jobDetails.getSettings();
		ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		
		if (!result.getUserPermissions().contains(Permission.VIEW))
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		
		RunningLogEventsModel runningLog = new RunningLogEventsModel();
		
		if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
			RunningLogEventsModel processingJobRunningLog = jobRunningLogs.get(jobId); 
			if (processingJobRunningLog != null)
				runningLog = processingJobRunningLog;				
		}
		
		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(runningLog).build();	
	}
	
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/requiredProfiles")
	public Response getProcessingJobRequiredNuixProfiles(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user, @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request, @io.swagger.v3.oas.annotations.Parameter(description = "The execution profile ID") JobModel jobModel) {
		// Returns the required profiles for a workflow and execution profile. The profile id is
		// read from the request before a given job id replaces the model with the stored job, so
		// the request's profile is combined with the stored job's required profiles. Beyond the
		// general gate, a non-empty profile id needs SUBMIT_JOB on it. A null result becomes an
		// empty list; otherwise duplicates are removed by returning a set.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		List<ProcessingJobRequiredProfile> requiredProfiles = null;
		String executionProfileId = jobModel.getExecutionProfileId() == null ? "" : jobModel.getExecutionProfileId();		
		
		if (jobModel.getId() != null && getJobDetailsModel(jobModel.getId()) == null)
			return ExceptionUtils.toResponse("cannotFindJobIdNotExists", (HashMap<String, String>) null, Response.Status.NOT_FOUND);
		if (jobModel.getId() != null)
			jobModel = getJobDetailsModel(jobModel.getId()).getSettings(); 		
		
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();		
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		
		boolean userIsAllowed = false;
		
		if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB))
			userIsAllowed = true;
		
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
		userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
		
		if (!userIsAllowed) {			
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		}
		
		if (executionProfileId.length() > 0) {
			resourceIdentifiers = new HashSet<Identifier>();	
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
			resourceIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, executionProfileId));
			
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {			
				return ExceptionUtils.toResponse("userDoesNotHaveSubmitExecutionProfile", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
			}
		}
				
		requiredProfiles = schedulerApplication.getExecutionProfileResource().getProcessingJobRequiredFiles(jobModel.getRequiredProfiles(), executionProfileId);
		
		if (requiredProfiles == null) {
			requiredProfiles = new ArrayList<ProcessingJobRequiredProfile>();
			return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(requiredProfiles).build();	
		}
		
		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new HashSet<ProcessingJobRequiredProfile>(requiredProfiles)).build();	
	}

	/**
	 * Works out the required profiles of a job's workflow against an execution profile. Returns
	 * null when the job or its workflow id is missing or the workflow cannot be read, an empty
	 * list when the workflow needs no files from an execution profile or when computing them
	 * throws, and otherwise the list from WorkflowSerializationUtils with each entry's missing
	 * flag.
	 */
	public List<ProcessingJobRequiredProfile> getMissingRequiredProfiles(JobModel jobModel, String executionProfileId) {
		if (jobModel == null || jobModel.getLibraryWorkflowId() == null || jobModel.getLibraryWorkflowId().trim().equals(""))
			return null;
		
		String workflowXml = null;
		boolean workflowRequiresFilesInExecutionProfile = false;
		 
		try {
			com.selmevik.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
			workflowXml = libraryWorkflow.getOperationsXml(); 
			workflowRequiresFilesInExecutionProfile = WorkflowSerializationUtils.getInstance().workflowRequiresFilesInExecutionProfile(workflowXml);
		} catch (Exception e) {
			LOGGER.error(iu.getFormattedString("JobResource.CannotReadWorkflowFromXml", ExceptionUtils.getExceptionPrintableMessage(e)));		
			return null;
		}
		
		List<ProcessingJobRequiredProfile> requiredNuixProfiles = new ArrayList<ProcessingJobRequiredProfile>();
		
		if (workflowRequiresFilesInExecutionProfile) {
			try {
				Map<LibraryNuixFileType, Set<String>> executionProfileNuixProfiles = schedulerApplication.getExecutionProfileResource().getExecutionProfileNuixProfiles(executionProfileId);
				requiredNuixProfiles = WorkflowSerializationUtils.getInstance().getProcessingJobRequiredProfiles(workflowXml, executionProfileNuixProfiles);
			} catch (Exception e) {
				return requiredNuixProfiles;
			}
		}
	
		return requiredNuixProfiles;
	}
}
