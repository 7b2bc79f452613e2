package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.engine.EngineCommand;
import com.selmevik.automate.utils.models.api.processingjob.Command;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobCommand;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobId;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationId;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsCacheModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobState;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizedEnum;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
	
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	private SchedulerApplication schedulerApplication;
	
	/**
	 * Backlog jobs keyed by job ID. CANCEL only succeeds for jobs found here.
	 */
	private Map<String, JobDetailsModel> backlogJobsDetails;	
	private Map<String, JobDetailsModel> finishedJobsDetails;
	/**
	 * Running jobs keyed by job ID. STOP, ABORT, SKIP, PAUSE and HARD_PAUSE only reach the engine
	 * for jobs found here.
	 */
	private Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

	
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
		
		// The licence check runs before any lookup, so an unlicensed call fails the same way
		// whether or not the job exists.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		LOGGER.info("Received request to set the execution state for job id " + jobId + " to " + jobActionModel.getCommand());
		
		// Look the job up in backlog, running, finished and archived jobs, in that order
		JobState jobState=null;
		// Lookup order matters. jobState ends as the first store that holds the ID. A backlog hit
		// stays BACKLOG, because each later step only runs while jobDetailsModel is still null.
		JobDetailsModel jobDetailsModel = backlogJobsDetails.get(jobId);
		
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
			// This is set even when the finished map misses. The archive step below then
			// overwrites it with ARCHIVED.
			jobState = JobState.FINISHED;
		}
		
		if(jobDetailsModel==null) {
			jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(jobId);
			jobState = JobState.ARCHIVED;
		}
				
		if(jobDetailsModel==null) {
			// The ID is in no store, so the response is 404 before any permission check.
			return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{ put("jobId", jobId); }}, Response.Status.NOT_FOUND);
		}
				
		JobModel jobModel = jobDetailsModel.getSettings();
		
		ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		
		// System users skip this check. Everyone else needs MODIFY or MODIFY_CHILDREN on the job.
		if(!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}
		
		// This check has no system-user exemption. METRICS_EXCLUDE and METRICS_INCLUDE need
		// EXCLUDE_METRICS even for a SystemBearerUser.
		if( !result.getUserPermissions().contains(Permission.EXCLUDE_METRICS) &&
			(jobActionModel.getCommand() == Command.METRICS_EXCLUDE || jobActionModel.getCommand() == Command.METRICS_INCLUDE) 
		) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}
		
		// Resubmission looks the job up again and ignores the earlier lookup. Only finished or
		// archived jobs qualify; backlog and running jobs get 400.
		if(jobActionModel.getCommand() == Command.RESUBMIT_JOB) {
			
			boolean archived = false;
			
			jobDetailsModel = finishedJobsDetails.get(jobId);
			
			if(jobDetailsModel==null) {
				jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(jobId);
				// This records which store the original came from, so the updated notes are
				// written back to the same DAO.
				archived = true;
			}
			
			if(jobDetailsModel==null) {
				return ExceptionUtils.toResponse("cannotResubmitJobNotFinished", Response.Status.BAD_REQUEST);
			}
			
			JobModel jobResubmission = jobDetailsModel.getSettings().buildResubmission();
			
			// Notes are normalised before use. Null becomes empty, and text is trimmed. A
			// blank-line separator is added only when something remains: "  check  " becomes
			// "check\n\n", while "   " becomes "".
			String notes = jobDetailsModel.getSettings().getNotes();
			if(notes==null) {
				notes="";
			}
			notes = notes.trim();
			if(notes.length()>0) {
				notes+="\n\n";
			}
			
			// The new job's notes end with a message carrying the original job's submitted date.
			jobResubmission.setNotes(notes + iu.getFormattedString("JobResource.ResubmittedJob", FormattingUtils.dateTimeToLocalString(new DateTime(jobDetailsModel.getSettings().getSubmittedDate()))));
			
			Response resubmissionResponse = addProcessingJob(user, request, jobResubmission);
			
			// On failure the original job is left untouched: no note change, audit entry, webhook
			// or archive.
			if(resubmissionResponse.getStatus()!=Response.Status.OK.getStatusCode()) {
				LOGGER.error("Failed to resubmit Job");
				return resubmissionResponse;
			}
			
			// The original keeps its normalised notes plus a "was resubmitted" message stamped
			// with the current time.
			jobDetailsModel.getSettings().setNotes(notes + iu.getFormattedString("JobResource.JobWasResubmitted", FormattingUtils.dateTimeToLocalString(DateTime.now())));
			if(archived) {
				schedulerApplication.getJobsArchiveDao().updateJobDetails(jobDetailsModel);
			} else {
				schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel);
			}
			
			ProcessingJob resubmittedJob = (ProcessingJob) resubmissionResponse.getEntity();
			
			// The audit entry is keyed by the original job ID, and the new job's ID goes in the
			// details text.
			String auditLogDetails = iu.getFormattedString("JobResource.SubmissionDetails.ResubmittedJob", resubmittedJob.getId());
			schedulerApplication.getAuditLogDao().addAuditEvent(
					new AuditEvent(UUID.randomUUID().toString(), jobId, (long)(new DateTime(DateTimeZone.UTC).getMillis()),
							user.getName(),
							EventType.Type.PROCESSING_JOB_RESUBMITTED,
							auditLogDetails,
							(request!=null) ? request.getRemoteAddr() : "N/A"
							));
			
			// The webhook payload is the original job, with permissions computed for the caller,
			// not the resubmitted one.
			ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_RESUBMITTED, eventResult);
	
			// Archive the original finished job unless auto-archive was explicitly disabled
			if(jobActionModel.getAutoArchive() != Boolean.FALSE && !archived) {
				Response archiveResponse = sendProcessingJobCommand(user, request, jobId, new ProcessingJobCommand(Command.ARCHIVE));
				if(archiveResponse.getStatus()!=Response.Status.OK.getStatusCode()) {
					LOGGER.error("Failed to archive Job after resubmission");
					// The resubmission has already succeeded at this point, so the caller sees the
					// archive failure even though a new job exists.
					return archiveResponse;
				}
			}
			
			return resubmissionResponse;
			
		} else 
			
		if(jobActionModel.getCommand() == Command.CANCEL) {
			try {
				// Cancel applies only to jobs still in the backlog. Once a job leaves the backlog,
				// cancel is refused.
				jobDetailsModel = backlogJobsDetails.get(jobId);
				
				if(jobDetailsModel!=null) {
				
					// The job is taken through the application's JobResource before its state is
					// changed, and the returned model is what gets finished.
					jobDetailsModel = schedulerApplication.getJobResource().takeJobForStopping(jobId);
					jobDetailsModel.getSettings().setExecutionState(ExecutionState.CANCELLED);
					
					// The "cancel requested" audit entry and webhook are emitted before
					// "canceled", so consumers see both in order.
					schedulerApplication.getAuditLogDao().addAuditEvent(
							new AuditEvent(UUID.randomUUID().toString(), jobId, (long)(new DateTime(DateTimeZone.UTC).getMillis()),
									user.getName(),
									EventType.Type.PROCESSING_JOB_CANCEL_REQUESTED,
									"",
									(request!=null) ? request.getRemoteAddr() : "N/A"
									));
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_CANCEL_REQUESTED, new ProcessingJobId(jobId), user.getName());

					schedulerApplication.getAuditLogDao().addAuditEvent(
							new AuditEvent(UUID.randomUUID().toString(), jobId, (long)(new DateTime(DateTimeZone.UTC).getMillis()),
									user.getName(),
									EventType.Type.PROCESSING_JOB_CANCELED,
									"",
									(request!=null) ? request.getRemoteAddr() : "N/A"
									));
					
					ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_CANCELED, eventResult);
					jobDetailsModel.getSettings().setLastStateChangedDate(DateTime.now(DateTimeZone.UTC).getMillis());
					
					String formattedDate = FormattingUtils.dateTimeToLocalString(new DateTime(DateTimeZone.UTC));
					// The empty EXECUTION entry comes before the ERROR entry, which carries the
					// localized cancel message.
					schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(), "".getBytes(StandardCharsets.UTF_8));
					schedulerApplication.getJobsDao().addExecutionLog(jobDetailsModel.getSettings().getId(), LogLevel.ERROR.name(), DateTime.now(DateTimeZone.UTC).getMillis(), iu.getFormattedString("JobResource.JobCanceled", formattedDate).getBytes(StandardCharsets.UTF_8));
								
					schedulerApplication.getLibraryResource().getLibraryWorkflow(jobDetailsModel.getSettings().getLibraryWorkflowId());
					
					// Sensitive values are cleared before the job is placed in the finished map
					// and persisted, so neither copy keeps them.
					jobDetailsModel.getSettings().clearSensitiveValues();
					finishedJobsDetails.put(jobId, jobDetailsModel);
					// Update first; an update count of 0 means no row exists yet, so the job is
					// inserted.
					if(schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.FINISHED) == 0) {
						schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.FINISHED);
					}
					utilizationUpdateJob(jobDetailsModel, false);
	
					// Only jobs created by a schedule update that schedule's run state.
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
		
		if(jobActionModel.getCommand() == Command.STOP) {
			
			try {
				
				// Stop only applies to running jobs. Otherwise control falls through to the error
				// naming the job's current execution state.
				JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
				if(jobDetailsCacheModel!=null) {

					schedulerApplication.getAuditLogDao().addAuditEvent(
							new AuditEvent(UUID.randomUUID().toString(), jobId, (long)(new DateTime(DateTimeZone.UTC).getMillis()),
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
					// STOPPING is set locally before the engine command is sent, and it is not
					// reverted if the engine call fails.
					jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.STOPPING);
					
					// The engine resource's response is returned to the caller unchanged.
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
		
		if(jobActionModel.getCommand() == Command.ABORT) {
			
			// Unlike STOP and PAUSE, abort leaves the local execution state unchanged and leaves
			// it to the engine.
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
			if(jobDetailsCacheModel!=null) {

				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobId, (long)(new DateTime(DateTimeZone.UTC).getMillis()),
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
		
		if(jobActionModel.getCommand() == Command.SKIP) {
			
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
			if(jobDetailsCacheModel!=null) {

				// operationId is zero-based. The audit text and webhook show it one-based, while
				// the engine gets the raw value: operationId 0 is logged as "Operation #1".
				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobId, (long)(new DateTime(DateTimeZone.UTC).getMillis()),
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
		
		if(jobActionModel.getCommand() == Command.ARCHIVE) {
			
			// Only jobs in the finished map can be archived. Backlog, running and already-archived
			// jobs get an error naming their state.
			if(finishedJobsDetails.get(jobId)!=null) {
				
				// Settings are captured before archiveJob runs, so the webhook payload does not
				// depend on the finished map afterwards.
				JobModel archivedJob = finishedJobsDetails.get(jobId).getSettings();

				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobId, (long)(new DateTime(DateTimeZone.UTC).getMillis()),
								user.getName(),
								EventType.Type.PROCESSING_JOB_ARCHIVED,
								"",
								(request!=null) ? request.getRemoteAddr() : "N/A"
						));
				
				archiveJob(jobId);
				
				// Permissions in the webhook payload are computed as the system user, not the
				// caller. The caller's name is passed separately.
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
		
		if(jobActionModel.getCommand() == Command.PAUSE || jobActionModel.getCommand() == Command.HARD_PAUSE) {
			
			JobDetailsCacheModel jobDetailsCacheModel = runningJobsCachedDetails.get(jobId);
			if(jobDetailsCacheModel!=null) {
				
				// A soft pause is audited with empty comments; a hard pause gets a localized
				// marker.
				String comments = "";
				if(jobActionModel.getCommand() == Command.HARD_PAUSE) {
					comments = iu.getString("JobResource.Comments.Type.Hard");
				}

				schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(UUID.randomUUID().toString(), jobId,
								(long)(new DateTime(DateTimeZone.UTC).getMillis()),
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
				// PAUSING is set locally before the engine command is sent, in the same way as
				// STOPPING for STOP.
				jobDetailsCacheModel.getJobDetailsModel().getSettings().setExecutionState(ExecutionState.PAUSING);
				
				return schedulerApplication.getSchedulerEnginesResource().schedulerSendEngineCommand(user, engineId, engineCommand);
			}
			
			HashMap<String, String> values = new HashMap<>();
			values.put("jobState", new LocalizedEnum(jobDetailsModel.getSettings().getExecutionState()).toString());
			return ExceptionUtils.toResponse("cannotPauseJobItCurrently", values);
		}

		if(jobActionModel.getCommand() == Command.METRICS_EXCLUDE || jobActionModel.getCommand() == Command.METRICS_INCLUDE) {
			
			result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

			boolean changeState = false;
			EventType eventType = null;
			boolean utilizationExclude = false;
			
			// Utilization can be toggled only for finished or archived jobs. jobState here comes
			// from the initial lookup order.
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
						new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), (long)(new DateTime(DateTimeZone.UTC).getMillis()),
								user.getName(),
								eventType,
								"",
								(request!=null) ? request.getRemoteAddr() : "N/A"
								));
				schedulerApplication.getWebhookWorker().triggerEvent(eventType.getType(), result, user.getName());
				
				// Finished jobs are persisted with update-then-insert. Archived jobs are only
				// updated in the archive DAO.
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
		
		// Any other command value, including null, ends here with 400.
		return ExceptionUtils.toResponse("unexpectedCommand", new HashMap<String, String>() {{ put("commandModel", ""+jobActionModel.getCommand()); }}, Response.Status.BAD_REQUEST);
	}
	
	
}
