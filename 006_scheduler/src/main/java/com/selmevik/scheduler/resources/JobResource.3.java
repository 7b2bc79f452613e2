package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetState;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobErrors;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsCacheModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobState;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizedEnum;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/jobs")
@Produces("application/json")
@Consumes("application/json")
public class JobResource {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	private SchedulerApplication schedulerApplication;

	private Map<String, JobDetailsModel> backlogJobsDetails;
	private Map<String, JobDetailsModel> finishedJobsDetails;
	private Map<String, JobDetailsCacheModel> runningJobsCachedDetails;
	private Map<String, Long> lastJobDaoUpdatesMs;

	private Set<String> getJobLegalHoldIds(JobModel candidate) {
		// The TreeSet drops duplicate ids and keeps them sorted.
		Set<String> legalHoldIds = new TreeSet<>();
		for(Parameter sessionParameter: candidate.getSessionParameters()) {
			if(sessionParameter.isLegalHold()) {
				String legalHoldId = sessionParameter.getValue();
				legalHoldIds.add(legalHoldId);
			}
		}
		return legalHoldIds;
	}
	
	private Set<String> getJobFileLibraryFiles(JobModel candidate) {
		Set<String> fileLibraryIds = new TreeSet<>();
		// This collects the profile's Nuix profiles and additional files plus every file
		// parameter, without duplicates. A missing profile id or profile adds only the parameters.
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
	
	public void moveJobFromPendingToExecution(JobDetailsModel jobDetailsModel, String remoteAddress) {
		synchronized(this) {
			String id = jobDetailsModel.getSettings().getId();
			JobDetailsModel backlogJobDetails = backlogJobsDetails.get(id);
			// Audit and webhook events are raised only when the job came from the backlog. A saved
			// state marks a paused job being resumed, and no saved state marks a first start.
			if(backlogJobDetails != null) {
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
			// The running cache entry is written before the DAO row, so readers of the cache see
			// the job as running as soon as it leaves the backlog.
			runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
			// An update count of 0 means no row exists yet for this job in this state, so the row
			// is inserted instead. The same update-or-add pattern is used for every state write in
			// this class.
			if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.RUNNING) == 0) {
				schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.RUNNING);
			}
			utilizationUpdateJob(jobDetailsModel, true);
			backlogJobsDetails.remove(id);
		}
		// Notifications and schedule events are fired after the lock is released, once the job is
		// already recorded as running.
		schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_STARTED);
		schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_STARTED);
	}
	
	public void movePausedJobToBacklog(JobDetailsModel jobDetailsModel, String remoteAddress) {
		synchronized(this) {
			String id = jobDetailsModel.getSettings().getId();
			// The resubmitted date and the cleared engine fields mark the job as waiting again and
			// no longer attached to any engine.
			jobDetailsModel.getSettings().setResubmittedDate(DateTime.now(DateTimeZone.UTC).getMillis());
			schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), id, new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.PROCESSING_JOB_PAUSED, "", remoteAddress));
			jobDetailsModel.getSettings().setEngineId(null);
			jobDetailsModel.getSettings().setEngineName(null);
			runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());
			// The RUNNING row is removed before the BACKLOG row is written, so the job is stored
			// under one state at a time.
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

	public JobDetailsModel takeJobForStopping(String id) {
		synchronized(this) {
			// This returns null when the job is not in the backlog, but the BACKLOG row is removed
			// from the DAO in either case.
			JobDetailsModel jobDetailsModel = backlogJobsDetails.remove(id);
			schedulerApplication.getJobsDao().removeJobDetails(id, JobState.BACKLOG);
			return jobDetailsModel;
		}
	}
	
	public void putRunningJob(JobDetailsModel jobDetailsModel) {
		runningJobsCachedDetails.put(jobDetailsModel.getSettings().getId(), new JobDetailsCacheModel(new DateTime(DateTimeZone.UTC).getMillis(), jobDetailsModel));
		Long lastJobDaoUpdateMs = lastJobDaoUpdatesMs.get(jobDetailsModel.getSettings().getId());
		// The cache is refreshed on every call, but the DAO and utilization are written at most
		// once per update interval (in ms). With an interval of 30000 and a last write 10 s ago,
		// only the cache changes.
		if(lastJobDaoUpdateMs == null || DateTime.now(DateTimeZone.UTC).getMillis() - lastJobDaoUpdateMs > schedulerApplication.getConfiguration().getUpdateDatabaseInterval()) {
			lastJobDaoUpdatesMs.put(jobDetailsModel.getSettings().getId(), DateTime.now(DateTimeZone.UTC).getMillis());
			if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.RUNNING) == 0) {
				schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.RUNNING);
			}	
			utilizationUpdateJob(jobDetailsModel, false);
		}
	}
	
	public void putFinishedJob(JobDetailsModel jobDetailsModel, String remoteAddress) {
		LOGGER.info("Tracking finished " + jobDetailsModel.getSettings());
		JobEvent notificationTrigger = null;
		jobDetailsModel.getSettings().setFinishedDate(new DateTime(DateTimeZone.UTC).getMillis());
		JobDetailsCacheModel runningJobDetailsCache = runningJobsCachedDetails.get(jobDetailsModel.getSettings().getId());
		// Only a job still tracked as running gets the ENDED audit entry and webhooks. The ERROR
		// webhook, which lists the job error plus each operation error as "name - error", is sent
		// before ENDED.
		if(runningJobDetailsCache != null) {
			schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.PROCESSING_JOB_ENDED, iu.getFormattedString("JobResource.Status", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString()), remoteAddress));
			
			ProcessingJob processingJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), jobDetailsModel.getSettings());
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
		
		for(EngineModel engineModel: engines) {
			if(engineModel.getWorkerAgentOnly() && engineModel.getRunningJobId() != null && engineModel.getRunningJobId().equals(jobDetailsModel.getSettings().getId())) {
				workerAgents.add(engineModel);
			}
		}
		// Sorting by name gives a stable order for the worker agent ids stored on the job.
		workerAgents.sort(Comparator.comparing(EngineModel::getName));
		for(EngineModel workerAgent: workerAgents) {
			workerAgentIds.add(workerAgent.getId());
		}
		jobDetailsModel.getSettings().setWorkerAgentIds(workerAgentIds);
		schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());
		// The job is added to the finished map before archiveFinishedJobs runs, so it counts
		// toward the archive limits.
		finishedJobsDetails.put(jobDetailsModel.getSettings().getId(), jobDetailsModel);
		
		schedulerApplication.getJobsDao().removeJobDetails(jobDetailsModel.getSettings().getId(), JobState.RUNNING);
		runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());
		// A disconnected job is stored and reported as an error. This must happen before the
		// FINISHED write so the stored state is ERROR.
		if(jobDetailsModel.getSettings().getExecutionState().equals(ExecutionState.DISCONNECTED)) {
			jobDetailsModel.getSettings().setExecutionState(ExecutionState.ERROR);
			notificationTrigger = JobEvent.JOB_ERROR;
		}
		if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
			schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
		}
		// The running log is replaced with an empty one now that the job has ended.
		setJobRunningLog(jobDetailsModel.getSettings().getId(), new RunningLogEventsModel());

		// Auto archive
		for(String datasetId: getJobDataSetIds(jobDetailsModel.getSettings())) {
			Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
			if(dataset != null) {
				DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
				if(dataRepository != null) {
					JobModel jobModel = jobDetailsModel.getSettings();
					boolean shouldArchive = false;
					// Only ERROR and FINISHED can auto-archive; any other state leaves the dataset
					// as it is. For a finished job the checks run in order: error, then soft
					// errors, then warnings, then clean. Only the first match picks the repository
					// flag, and a null flag counts as false.
					switch(jobModel.getExecutionState()) {
						case ERROR:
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
				// The matter's dataset cache is reset for every dataset found, even when its
				// repository is missing or nothing was archived.
				ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());				
			}
		}		
		// The notification follows the same order as the archive choice: error, then soft errors,
		// then warnings, then success. States not listed here keep any earlier trigger, and a null
		// trigger sends nothing.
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
		// Notifications are sent last, after the job is persisted, utilization is updated, the
		// schedule run state is updated and archiving has run.
		archiveFinishedJobs("N/A");
		if(notificationTrigger != null) {
			schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, notificationTrigger);
			schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, notificationTrigger);			
		}
	}
	
	private void archiveJob(String jobId) {
		// The job is dropped from the finished map and from the jobs DAO under every state before
		// it is written to the archive DAO with the ARCHIVED state.
		JobDetailsModel lastFinishedJobDetails = finishedJobsDetails.remove(jobId);
		schedulerApplication.getJobsDao().removeJobDetails(jobId);
		if(schedulerApplication.getJobsArchiveDao().updateJobDetails(lastFinishedJobDetails, JobState.ARCHIVED) == 0) {
			schedulerApplication.getJobsArchiveDao().addJobDetails(lastFinishedJobDetails, JobState.ARCHIVED);
		}
	}
	
	public void archiveFinishedJobs(String remoteAddress) {
		// This locks on the archive DAO rather than on this resource, so calls from putFinishedJob
		// and elsewhere do not archive the same job twice.
		synchronized(schedulerApplication.getJobsArchiveDao()) {
			List<JobDetailsModel> finishedList = new ArrayList<>();
			finishedList.addAll(finishedJobsDetails.values());
			// Sorting by the negated last state change puts the newest job first, so the tail of
			// the list is always the oldest finished job and both loops below trim from the end.
			finishedList.sort(Comparator.comparing(o1 -> -1L * o1.getSettings().getLastStateChangedDate()));

			// A negative count turns the count limit off. With a limit of 100 and 103 finished
			// jobs, the three oldest are archived.
			int maxFinishedJobs = schedulerApplication.getConfiguration().getArchiveJobsPastCount();
			if(maxFinishedJobs >= 0 && finishedJobsDetails.size() > maxFinishedJobs) {
				// Each pass shrinks the map through archiveJob and the list by one entry, which
				// keeps the two the same size so the loop ends.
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
			
			// The age limit is in seconds and is compared against the elapsed milliseconds divided
			// by 1000. A negative value turns it off.
			long maxJobAge = schedulerApplication.getConfiguration().getArchiveJobsPastDuration();
			if(maxJobAge >= 0) {
				while(finishedJobsDetails.size() > 0) {
					JobDetailsModel lastFinishedJobDetails = finishedList.get(finishedList.size() - 1);
					long lastChangeMillis = new DateTime(lastFinishedJobDetails.getSettings().getLastStateChangedDate()).getMillis();
					long elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - lastChangeMillis;
					long elapsedSeconds = elapsedMillis / 1000L;
					// The list is ordered oldest last, so the first job still under the age limit
					// means every job before it is younger too. With a limit of 86400, a job last
					// changed 90000 s ago is archived and one changed 80000 s ago stops the loop.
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

}
