package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobArchiveFilter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobDetails;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsCacheModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobState;
import com.selmevik.automate.utils.models.internal.processingjob.JobWorkflowModel;
import com.selmevik.automate.utils.security.policies.ApplicationFeatures;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.PrintableOption;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
    private SchedulerApplication schedulerApplication;
    /**
     * Job details are looked up in this map first, then in finishedJobsDetails, then in
     * runningJobsCachedDetails, and only then in the archive database.
     */
    private Map<String, JobDetailsModel> backlogJobsDetails;
    private Map<String, JobDetailsModel> finishedJobsDetails;
    /**
     * Entries carry the time of the last status received, which is used to decide whether a
     * running job is still connected.
     */
    private Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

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
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Received request to list archive job users");
        }

        // The caller's own name is always in the result, even when the archive holds none of their
        // jobs. The set removes duplicates when the archive also lists the caller.
        final Set<String> userNamesSet = new HashSet<String>();
        userNamesSet.add(user.getName());

        // Other submitters' names are exposed only to users allowed resources or all clients.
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

        // maxCount is applied by the query before this permission filter, so fewer than maxCount
        // jobs can be returned even when more match.
        for (final JobDetailsModel jobDetailsModel : jobDetailsModels)
        {
            JobModel jobModel = jobDetailsModel.getSettings();
            final ProcessingJob result =
                                       schedulerApplication.getSecurityPolicyUtil()
                                           .setUserPermissions(user, jobModel);
            // Jobs the caller cannot view are dropped silently rather than failing the request.
            // Names are resolved only for the jobs kept.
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
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        final Set<ApplicationFeatures> userFeatures =
                                                    schedulerApplication.getUserResource()
                                                        .getUserFeatures(user);
        // A caller without VIEW_JOBS gets false rather than an error, so the response does not
        // reveal whether archived jobs exist.
        if (!userFeatures.contains(ApplicationFeatures.VIEW_JOBS))
        {
            return false;
        }
        final Integer jobsCount = schedulerApplication.getJobsArchiveDao().getJobsCount();
        return (jobsCount > 0);
    }

    /**
     * Uses three retries for the archive lookup.
     */
    public JobDetailsModel getJobDetailsModel(final String id)
    {
        return getJobDetailsModel(id, 3);
    }

    /**
     * Returns null for a null id without touching any store. The in-memory maps are checked before
     * the database. A running job's cached entry is returned from memory, but its execution state
     * is updated in place first.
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

            // For example, a last status at 1,000,000 ms with a 60,000 ms timeout, read at
            // 1,070,000 ms, gives -10,000 ms, so the job is stale.
            final long remainingMs =
                                   jobDetailsCacheModel.getCreationDate() +
                                       schedulerApplication.getConfiguration()
                                           .getJobDisconnectedTimeout() -
                                       new DateTime(DateTimeZone.UTC).getMillis();
            // A job whose remaining time is exactly zero already counts as stale.
            final boolean isStale = remainingMs <= 0;

            if (isStale)
            {
                // The error is logged only when the job first becomes DISCONNECTED, so repeated
                // reads of a stale job do not log it again.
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
                // The state is set on the shared cached model, so every later caller sees
                // DISCONNECTED as long as this entry stays stale.
                jobDetailsCacheModel.getJobDetailsModel()
                    .getSettings()
                        .setExecutionState(ExecutionState.DISCONNECTED);
            }
            else
            {
                // A fresh entry whose state is still DISCONNECTED means a status arrived after the
                // timeout had passed.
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

                // Any state other than the four pause and stop states becomes RUNNING,
                // DISCONNECTED included. This is how a reconnection clears the disconnected state.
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

        // Only this archive lookup is retried; a hit in any of the maps returns at once.
        jobDetailsModel = schedulerApplication.getJobsArchiveDao().getJobDetails(id);
        if (jobDetailsModel == null && retry > 0)
        {
            LOGGER.warn("Cannot get job with ID " + id + ". Retrying (" + retry + " left)");
            try
            {
                Thread.sleep(100);
            }
            catch (final InterruptedException e)
            {
                LOGGER.info("Cannot retry");
            }

            // With the default of 3, this calls again with 2, 1 and 0. That is up to four database
            // reads and three 100 ms sleeps before null is returned.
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
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Received request to get details for job id " + jobId);
        }

        // This may wait about 300 ms on retries before a 404 is returned for an unknown id.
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
        resolveJobNames(jobModel);

        final ProcessingJob result =
                                   schedulerApplication.getSecurityPolicyUtil()
                                       .setUserPermissions(user, jobModel);
        // Permissions are checked only after the job is found, so an unknown id gives 404 and a
        // hidden one gives 403.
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

        final ProcessingJobDetails processingJobDetails = new ProcessingJobDetails(jobDetails, true);
        processingJobDetails.setSettings(result);
        if (result.getEngineId() != null)
        {
            final EngineModel jobEngine =
                                        schedulerApplication.getSchedulerEnginesResource()
                                            .getEngineFromId(result.getEngineId());
            // Set to true only when the engine is known and reports a non-empty error. An unknown
            // engine counts as no warning.
            result.setEngineHasWarnings(
                (jobEngine != null) && (jobEngine.getError() != null) &&
                    (jobEngine.getError().length() > 0));
        }

        // References to an execution profile or resource pool that no longer exists are cleared in
        // the response rather than left pointing at nothing.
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

        // The lock sets are built from every running or initializing job, not only from jobs the
        // caller can see.
        final List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
        final Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
        final Set<String> activeSynchronizedMatterIds =
                                                      getSynchronizedMatterIds(runningOrInitializedJobs);
        // Parameter and matter locks are reported only for a job not yet assigned an engine. A job
        // that already has an engine is never shown as blocked.
        if ((processingJobDetails.getSettings().getEngineId() == null) ||
            (processingJobDetails.getSettings().getEngineId().length() == 0))
        {

            for (final Parameter p : processingJobDetails.getSettings().getSessionParameters())
            {
                // Only lock parameters with a non-empty value take part. One active match is
                // enough, so the loop stops there.
                if (p.isLock() && (p.getValue() != null) && (p.getValue().length() > 0))
                {
                    // For example, a parameter named {case} with value A1 gives the key {case}:A1.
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
            // Matter synchronization applies when the matter opts in or the configuration forces
            // it on all matters. A null flag on the matter counts as off.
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
            // The worker agents are sorted by name so the same set of agents always yields the
            // same ID order and the same hash below.
            workerAgents.sort(Comparator.comparing(EngineModel::getName));
            for (final EngineModel workerAgent : workerAgents)
            {
                workerAgentIds.add(workerAgent.getId());
            }
            processingJobDetails.getSettings().setWorkerAgentIds(workerAgentIds);
        }

        // Whatever audit entries the copy brought in are discarded. The log is rebuilt from data
        // set, legal hold and job events.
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

        // Events from the different sources are appended one source after another, so they must be
        // sorted to read in date order.
        processingJobDetails.getAuditLog().sort(Comparator.comparing(AuditEvent::getDate));

        com.selmevik.automate.utils.models.api.workflowlibrary.Workflow workflow =
                          schedulerApplication.getLibraryResource()
                              .getLibraryWorkflow(jobModel.getLibraryWorkflowId());
        if (workflow != null)
        {
            workflow = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
                workflow);
        }

        // Operation options are exposed only when the caller has VIEW_SENSITIVE on the library
        // workflow. Without a library workflow, the else branch clears them.
        if ((workflow != null) && workflow.getUserPermissions().contains(Permission.VIEW_SENSITIVE))
        {
            try
            {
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
                    // Options are keyed by operation position in the library workflow, not by
                    // operation identity.
                    executionPositionPrintableOptionMap.put(index, operationPrintableOptions);
                    index++;
                }
                for (int i = 0; i < processingJobDetails.getOperations().size(); i++)
                {
                    final OperationStatus status = processingJobDetails.getOperations().get(i);
                    // A job operation with no matching position in the workflow gets null options
                    // from the map lookup.
                    status.setOptions(executionPositionPrintableOptionMap.get(i));
                }
            }
            catch (final Exception e)
            {
                // A failure partway through leaves options already set on earlier operations in
                // place.
                LOGGER.error("Cannot read workflow from XML to generate printable options, " +
                    ExceptionUtils.getExceptionPrintableMessage(e));
            }
        }
        else
        {
            // Cleared for every operation so no option values leave the server for this caller.
            for (final OperationStatus status : processingJobDetails.getOperations())
            {
                status.setOptions(null);
            }
        }

        // Runs after every other field is set, so the hash below covers the final content.
        resolveJobNames(processingJobDetails.getSettings());

        // The hash of the whole response serves as its ETag, so any change in state, locks, audit
        // log or options changes it.
        final String lastHash = ResponseCache.getInstance().hashObject(processingJobDetails);
        try
        {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        }
        catch (final CacheException e)
        {
            // If the cache cannot answer, the full body is sent with the same ETag.
            return Response.status(Response.Status.OK).header("ETag", lastHash)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(processingJobDetails)
                .build();
        }
    }

    /**
     * Applies only when remote workers are enabled and a broker IP is set. The first RUNNING
     * operation decides the answer, and the result is false when no operation is running.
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
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        LOGGER.info("Received request to get required session parameters for job id " + jobId);

        // Shares the archive retry of getJobDetailsModel, so an unknown id can take about 300 ms
        // to give 404.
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

        // The last argument is true when the caller neither submitted the job nor holds
        // VIEW_SENSITIVE on it.
        jobDetailsModel = new JobDetailsModel(jobDetailsModel, true,
                                !userIsOwnerOrIgnoreConfidential);

        if (jobDetailsModel != null)
        {
            result = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissionsInternal(user, jobDetailsModel.getSettings());
            // Only the library workflow ID is carried over; the required parameters come from that
            // workflow, not from the job's own values.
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
}
