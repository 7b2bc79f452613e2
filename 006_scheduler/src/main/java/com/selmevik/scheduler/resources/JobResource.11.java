package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.models.api.processingjob.MimeTypeStatsTable;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobCommand;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobErrors;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobExecutionLog;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobExecutionLogUpdate;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobId;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobInfos;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationId;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationMimeTypeStats;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobRequiredProfile;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobSoftErrors;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobWarnings;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobsCommand;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.MimeTypeStat;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.WorkflowSerializationUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * REST endpoints for processing jobs.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);	
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	private SchedulerApplication schedulerApplication;
	private Map<String, RunningLogEventsModel> jobRunningLogs;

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
	public Response sendProcessingJobsCommand(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(description = "The commands to execute on jobs with IDs") ProcessingJobsCommand processingJobsCommand) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		LOGGER.info("Received request to set the execution state for job id " + String.join("; ", processingJobsCommand.getJobIds()) + " to " + processingJobsCommand.getCommand());

		Map<String, Object> responses = new HashMap<String, Object>();
		for (String jobId : processingJobsCommand.getJobIds()) {
			// Duplicate job IDs are handled once: only the first occurrence sends the command, and
			// the map keeps one entry per ID.
			if (!responses.containsKey(jobId)) {
				Response response = sendProcessingJobCommand(user, request, jobId, new ProcessingJobCommand(processingJobsCommand.getCommand()));
				// Only the entity of each per-job response is kept, so a failure for one job shows
				// up as that job's entry and not as the status of this call.
				responses.put(jobId, response.getEntity());
			}
		}

		// The overall status is always 200, whatever the individual jobs returned.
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
		// Always answers 501. The endpoint exists so the event payload schemas appear in the API
		// description.
		return Response.status(Status.NOT_IMPLEMENTED).type(MediaType.APPLICATION_JSON_TYPE).build();
	}
	
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{id}/executionLog")
	public Response getExecutionLog(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(description = "The job ID") @PathParam("id") String jobId, @Parameter(description = "The timestamp of the last update") @QueryParam("lastUpdate") long lastUpdate) {			
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// The guard skips building the message when debug logging is off.
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Received request to get details for job id " + jobId);
		
		JobDetailsModel jobDetails = getJobDetailsModel(jobId);
		if (jobDetails == null)
			return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{
				put("jobId", jobId); }}, Response.Status.NOT_FOUND);				

		JobModel jobModel = jobDetails.getSettings();
		ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
		// VIEW on the job is required before any log data is read.
		if (!result.getUserPermissions().contains(Permission.VIEW))
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
		
		List<ProcessingJobExecutionLog> executionLogs = new ArrayList<ProcessingJobExecutionLog>();
		// This timestamp is returned with the log so the client can send it back as lastUpdate on
		// its next call.
		long lastModifiedJobExecutionLog = schedulerApplication.getJobsDao().getLastModifiedJobExecutionLog(jobId);
		
		// A lastUpdate of 0 returns the whole log. Otherwise only entries after lastUpdate are
		// fetched, and only when the log changed since then. With no change the list stays empty.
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
	public Response getOperationStats(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(description = "The job ID") @PathParam("id") String jobId) {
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
				// Rows come from the values of the per-operation stats map.
				List<MimeTypeStat> sortedMimeTypeStats = new ArrayList<MimeTypeStat>(stat.getOperationMimeTypeStats().values());
				// Rows are ordered by processed count, highest first.
				sortedMimeTypeStats.sort(Comparator.comparing(MimeTypeStat::getProcessed).reversed());
				
				MimeTypeStatsTable table = new MimeTypeStatsTable();
				table.setRows(sortedMimeTypeStats);
								
				// Columns start with the stage names in their sorted order; any other column key
				// is appended in order of first appearance across the rows.
				Set<String> columns = new LinkedHashSet<String>(); // keeps insertion order
				// Tracks stage names that no row has a count for, so they can be dropped from the
				// columns.
				Set<String> emptySortedColumns = new HashSet<String>();
				
				emptySortedColumns.addAll(stat.getSortedStageNames());
				columns.addAll(stat.getSortedStageNames());
				
				for (MimeTypeStat mimeStat : sortedMimeTypeStats) {			
					columns.addAll(mimeStat.getColumnItemCount().keySet());				
					emptySortedColumns.removeAll(mimeStat.getColumnItemCount().keySet());
				}
				
				// Only stage names can be removed here; extra keys found in rows always stay. With
				// stages A, B, C and rows holding {A, X} and {C}, the columns become A, C, X.
				columns.removeAll(emptySortedColumns);
				
				table.setColumns(columns);
				// The operation index must be a valid position in the job's operations list, and
				// that entry is read as an OperationStatus.
				table.setOperationName(((OperationStatus) jobDetails.getOperations().get(stat.getOperationIndex())).getName());
				
				// The map key is the 1-based operation number, while the operation name is looked
				// up with the 0-based index; index 0 is returned under key 1.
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
	public Response getRunningLog(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(description = "The job ID") @PathParam("id") String jobId) {			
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
		
		// Without VIEW_SENSITIVE, or when no running log exists for the job, an empty model is
		// returned rather than an error.
		if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
			// Running logs are looked up by job ID.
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
	public Response getProcessingJobRequiredNuixProfiles(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(description = "The execution profile ID") JobModel jobModel) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		List<ProcessingJobRequiredProfile> requiredProfiles = null;
		// A missing execution profile ID is treated as empty. It is read before jobModel may be
		// replaced below, so it always comes from the request body.
		String executionProfileId = jobModel.getExecutionProfileId() == null ? "" : jobModel.getExecutionProfileId();		
		
		// When the body names an existing job, that job's stored settings are used for the
		// required profiles instead of the posted ones.
		if (jobModel.getId() != null)
			jobModel = getJobDetailsModel(jobModel.getId()).getSettings(); 		
		
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();		
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		
		boolean userIsAllowed = false;
		
		// Any one of these grants is enough. The checks short-circuit in this order, so later
		// lookups are skipped once one grant matches.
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
		
		// The execution profile is checked only when an ID was given. SUBMIT_JOB on the resources
		// scope, on all execution profiles or on this profile is enough.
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
		
		// A null result is sent as an empty list.
		if (requiredProfiles == null) {
			requiredProfiles = new ArrayList<ProcessingJobRequiredProfile>();
			return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(requiredProfiles).build();	
		}
		
		// Duplicate profiles are collapsed through a HashSet, so the response order is not fixed.
		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new HashSet<ProcessingJobRequiredProfile>(requiredProfiles)).build();	
	}

	/**
	 * Returns null when the job has no workflow ID or its workflow cannot be read. Returns an
	 * empty list when the workflow needs no files from the execution profile or the profile lookup
	 * fails. Callers must treat null separately from an empty list.
	 */
	public List<ProcessingJobRequiredProfile> getMissingRequiredProfiles(JobModel jobModel, String executionProfileId) {
		// A blank or whitespace-only workflow ID counts as no workflow.
		if (jobModel == null || jobModel.getLibraryWorkflowId() == null || jobModel.getLibraryWorkflowId().trim().equals(""))
			return null;
		
		String workflowXml = null;
		boolean workflowRequiresFilesInExecutionProfile = false;
		 
		try {
			com.selmevik.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
			workflowXml = libraryWorkflow.getOperationsXml(); 
			workflowRequiresFilesInExecutionProfile = WorkflowSerializationUtils.getInstance().workflowRequiresFilesInExecutionProfile(workflowXml);
		} catch (Exception e) {
			// A read failure is logged and reported as null, not thrown.
			LOGGER.error(iu.getFormattedString("JobResource.CannotReadWorkflowFromXml", ExceptionUtils.getExceptionPrintableMessage(e)));		
			return null;
		}
		
		List<ProcessingJobRequiredProfile> requiredNuixProfiles = new ArrayList<ProcessingJobRequiredProfile>();
		
		if (workflowRequiresFilesInExecutionProfile) {
			try {
				Map<LibraryNuixFileType, Set<String>> executionProfileNuixProfiles = schedulerApplication.getExecutionProfileResource().getExecutionProfileNuixProfiles(executionProfileId);
				requiredNuixProfiles = WorkflowSerializationUtils.getInstance().getProcessingJobRequiredProfiles(workflowXml, executionProfileNuixProfiles);
			} catch (Exception e) {
				// Failures while resolving the execution profile's files return the list built so
				// far, which is empty here, and are not logged.
				return requiredNuixProfiles;
			}
		}
	
		return requiredNuixProfiles;
	}
}
