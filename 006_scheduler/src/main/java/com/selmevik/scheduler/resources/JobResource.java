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
import java.util.Set;
import java.util.UUID;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * REST resource for scheduler jobs. It exchanges JSON and keeps backlog, running and finished job
 * state in memory.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

	private InternationalizationUtils	iu									= InternationalizationUtils.getInstance("SchedulerText");
	public  static final String			JOB_QUEUE_SORT_SETTINGS_CATEGORY_NAME	= "JOB_QUEUE_SORT";

	private SchedulerApplication schedulerApplication;

	/**
	 * Maps keyed by job id, except sessionsFilter, which is keyed by session id.
	 */
	private Map<String, JobDetailsModel>							backlogJobsDetails;
	private Map<String, JobDetailsModel>							finishedJobsDetails;
	private Map<String, JobDetailsCacheModel>						runningJobsCachedDetails;
	private Map<String, Long>										lastJobDaoUpdatesMs;
	private Map<String, ProcessingJobFilter>					    sessionsFilter;
	private Map<String, RunningLogEventsModel>                   jobRunningLogs;

	public long getBacklogJobsForResourcePoolCount(String resourcePoolId)
	{
		long result = 0;
		for (JobDetailsModel jobDetailsModel: backlogJobsDetails.values())
		{
			String jobResourcePoolId = jobDetailsModel.getSettings().getResourcePoolId();
			if (jobResourcePoolId.equals(resourcePoolId))
				result++;
		}
		return result;
	}

	public long getRunningJobsForResourcePoolCount(String resourcePoolId)
	{
		long result = 0;
		for (JobDetailsCacheModel jobDetailsCacheModel: runningJobsCachedDetails.values())
		{
			String jobResourcePoolId = jobDetailsCacheModel.getJobDetailsModel().getSettings().getResourcePoolId();
			// A running job with no resource pool id is not counted.
			if (resourcePoolId.equals(jobResourcePoolId))
				result++;
		}
		return result;
	}

	public long getBacklogJobsFromSchedule(String scheduleId)
	{
		long result = 0;

		for (JobDetailsModel jobDetailsModel: backlogJobsDetails.values())
			if (jobDetailsModel.getSettings().getScheduleId() != null && jobDetailsModel.getSettings().getScheduleId().equals(scheduleId))
				result++;

		return result;
	}

	public long getRunningJobsFromSchedule(String scheduleId)
	{
		long result = 0;

		for (JobDetailsCacheModel jobDetailsCacheModel: runningJobsCachedDetails.values())
		{
			// Jobs without a schedule are skipped. A null scheduleId matches no job.
			if (jobDetailsCacheModel.getJobDetailsModel().getSettings().getScheduleId() != null && jobDetailsCacheModel.getJobDetailsModel().getSettings().getScheduleId().equals(scheduleId))
				result++;
		}
		return result;
	}
	
	/**
	 * Only a job that is still cached as running and is in DISCONNECTED state gets failed. Unknown
	 * ids and jobs in other states are left alone.
	 */
	public void removeUnrespossiveJob(String jobId)
	{
		JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
		if (jobDetailsCacheModel != null && jobDetailsCacheModel.getJobDetailsModel().getSettings().getExecutionState() == ExecutionState.DISCONNECTED)
			handleJobEngineStoppedResponding(jobDetailsCacheModel.getJobDetailsModel());
	}

	/**
	 * Running jobs on the given server are failed once their creation time plus the engine timeout
	 * has passed.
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
				// The engine timeout is added to a millisecond creation time, so it is taken as
				// milliseconds. For example, creation 1,000,000 plus timeout 60,000 minus now
				// 1,070,000 gives -10,000, so the entry has expired.
				long remainingMs = (jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getEngineTimeout()) - new DateTime(DateTimeZone.UTC).getMillis();
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Entry matches server and has " + remainingMs + " remaining ms");

				if (remainingMs <= 0)
				{
					LOGGER.info("Flagging " + jobDetailsCacheModel.getJobDetailsModel().getSettings() + " for removal from cache with remaining " + remainingMs + " ms");
					expiredJobsDetailsModels.add(jobDetailsCacheModel.getJobDetailsModel());
				}
			}
		}

		// Expired jobs are handled only after the scan ends, so any change the handler makes to
		// the running-job cache does not happen while its key set is being iterated. The set also
		// makes sure each model is handled once.
		for (JobDetailsModel jobDetailsModel: expiredJobsDetailsModels)
			handleJobEngineStoppedResponding(jobDetailsModel);
	}

	/**
	 * This builds the utilization view of a job. Lookups that fail leave the matching record null
	 * or empty rather than throwing.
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
		// The job counts as having errors only when its error text is non-empty. Null and "" both
		// give false.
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
		// If the matter or its client cannot be resolved, a placeholder client and matter are
		// used. Their ids are derived from the fixed name with a "client" or "matter" tag. The
		// placeholder matter points at the placeholder client.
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
			matter.setMatterId(matterId);
			matter.setMatterIsActive(matterModel.getEnabled());
			matter.setMatterName(matterModel.getName());
			matter.setClientId(clientModel.getId());

			client.setClientId(clientModel.getId());
			client.setClientIsActive(clientModel.getEnabled());
			client.setClientName(clientModel.getName());
		}

		// A job-setup activity is recorded on every call, whether or not the job is starting. It
		// spans 1 ms from submission, so a submission at 5000 gives a last epoch of 5001.
		ActivityDetails jobSetupActivity = new ActivityDetails();
		jobSetupActivity.setStartEpoch(job.getJobSubmissionEpoch());
		jobSetupActivity.setLastEpoch(job.getJobSubmissionEpoch() + 1);
		jobSetupActivity.setMatterId(matter.getMatterId());
		jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
		jobSetupActivity.setUserId(job.getJobSubmittedByUserId());
		jobSetupActivity.setActivityKey(job.getJobId());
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

		// Workflow and library details are filled only when both the workflow and its library
		// resolve. Otherwise the empty objects are still attached for a starting job, and the job
		// gets no workflow id.
		if (libraryWorkflowModel != null && workflowLibrary != null)
		{
			job.setWorkflowId(libraryWorkflowId);

			workflow.setWorkflowId(libraryWorkflowId);
			workflow.setWorkflowName(libraryWorkflowModel.getName());
			workflow.setLibraryId(libraryWorkflowModel.getLibraryId());

			library.setLibraryId(workflowLibrary.getId());
			library.setLibraryName(workflowLibrary.getName());
		}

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
		
		// The job keeps the raw engine id even when the engine lookup fails. In that case the
		// Engine record stays null.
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

		Map<String, String> jobParameters = new HashMap<>();
		// If two parameters share a name, the later one wins. The session parameter list must not
		// be null.
		for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters())
			jobParameters.put(parameterModel.getName(), parameterModel.getValue());
		job.setJobParameters(jobParameters);

		job.setJobPriority(Priority.fromInteger(jobDetailsModel.getSettings().getPriority().getInt()));

		JobStart jobStart = new JobStart();
		jobStart.setJob(job);

		// Only a starting job carries client, matter, workflow, engine and the other dimension
		// records. For any other update only the Job is set, and the updaters skip the null parts.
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
	 * Each record is upserted: it is inserted first, and a StatementException from the insert is
	 * taken to mean the row already exists, so it is updated instead. A failure in the update
	 * itself is not caught and stops the remaining writes.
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

		// The job is written after the dimension records. Its parameters are written only when the
		// list is not null.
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
		}
	}

	/**
	 * This writes the job and its parameters to the local store with the same insert-then-update
	 * rule as the local update. It then sends them to the licence session asynchronously.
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

		// The dimension records are sent only if at least one is present. They are absent for jobs
		// that are not starting, because only starting jobs carry them.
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

			// The job goes in its own record set, sent apart from the dimension records. The id of
			// this set ends up as the job id.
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
	 * The utilization details are built once and then written to the local store before they go to
	 * the licence session.
	 */
	private void utilizationUpdateJob(JobDetailsModel jobDetailsModel, boolean isJobStarting)
	{
		JobStart jobStart = getProcessingJobDetails(jobDetailsModel, isJobStarting);
		localUtilizationUpdateJob(jobStart);
		licenseServerUtilizationUpdateJob(jobStart);
	}

	private void handleJobEngineStoppedResponding(JobDetailsModel jobDetailsModel)
	{
		// The job is marked ERROR, its error text gets the localized message, the log entries are
		// written, and the job is then moved to the finished jobs.
		jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);

		String error = iu.getString("JobResource.EngineStoppedResponding");
		String jobError = jobDetailsModel.getSettings().getError();
		if (jobError == null)
			jobError = "";
		// The new message is appended after any existing error with ", " between them. For
		// example, "Disk full" becomes "Disk full, " followed by the message.
		if (jobError.length() > 0)
			jobError = jobError + ", ";
		jobError = jobError + error;
		jobDetailsModel.getSettings().setError(jobError);

		// A blank line at EXECUTION level is logged first, then the message at ERROR level. Both
		// use the current UTC time.
		schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(), "\n".getBytes(StandardCharsets.UTF_8));
		schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.ERROR.name(), DateTime.now(DateTimeZone.UTC).getMillis(), error.getBytes(StandardCharsets.UTF_8));
		
		putFinishedJob(jobDetailsModel, "N/A");
	}

	public void removeJobFilterForSession(String sessionId)
	{
		// A null session id is ignored.
		if (sessionId != null)
			sessionsFilter.remove(sessionId);
	}
}
