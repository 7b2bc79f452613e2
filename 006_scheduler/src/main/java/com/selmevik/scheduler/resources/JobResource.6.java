package com.selmevik.scheduler.resources;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobFilter;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsCacheModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobState;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.WorkflowSerializationUtils;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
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
     * Backlog job details keyed by job id.
     */
    private Map<String, JobDetailsModel> backlogJobsDetails;

    /**
     * Cached details of running jobs keyed by job id.
     */
    private Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

    /**
     * Display filters keyed by user session id.
     */
    private Map<String, ProcessingJobFilter> sessionsFilter;

    /**
     * Queues a job that has not started yet. The job is validated, persisted as BACKLOG, audited,
     * and then announced to notifications, the schedule worker and webhooks.
     */
    public Response putNotStartedJob(JobModel jobModel,
                                     BearerUser user,
                                     String remoteAddress) throws IOException {
        // Fill in defaults for any fields the request did not set
        jobModel.setDefaults();

        // Validation and the name lookup share one try. Any exception, including a failed workflow
        // lookup, returns an invalidParameters response carrying the exception message. Nothing
        // has been persisted or audited at that point.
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

        // A failure while building operation statuses is only logged. The job is still queued,
        // without the operation list set here.
        try {
            String workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getOperationsXml();
            List<OperationStatus> operationStatuses = new ArrayList<>();
            com.selmevik.workflow.core.execution.workflow.Workflow libraryWorkflow = com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(workflowXml);

            // Every operation starts as NOT_STARTED at 0% with empty progress text and no
            // warnings.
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
        if(jobModel.getOriginalJobId() != null && jobModel.getOriginalJobId().length() > 0) {
            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.OriginalJob", jobModel.getOriginalJobId()));
        }

        if(jobModel.getScheduleId() != null && jobModel.getScheduleId().length() > 0) {
            // Schedule text is added only when the schedule is found.
            if(submissionDetails.length() > 0) {
                submissionDetails.append("\n");
            }
            Schedule schedule = schedulerApplication.getScheduleResource().getSchedule(jobModel.getScheduleId());
            if (schedule != null) {
                submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Schedule", schedule.getName()));
            }
        }

        // Required profiles are only recomputed when the job names a library workflow. This is the
        // API workflow model, not the core workflow parsed above.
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
            jobDetailsModel.getSettings().setRequiredProfiles(getMissingRequiredProfiles(jobDetailsModel.getSettings(), jobModel.getExecutionProfileId()));
        }

        // The resource pool line is written even if the pool can't be found, with a null name
        // passed to the formatter.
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
            String excecutionProfileName = null;
            ExecutionProfileModel executionProfileModel = schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId());
            if (executionProfileModel != null) {
                excecutionProfileName = executionProfileModel.getName();
            }
            submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.ExecutionProfile", excecutionProfileName));
        }

        // Priority is recorded only when it differs from MEDIUM.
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
                // Protected or masked parameter values are written as a fixed run of asterisks, so
                // their real values never reach the audit text.
                if(parameterModel.isProtected() || parameterModel.isMasked()) {
                    submissionDetails.append("**********");
                } else {
                    submissionDetails.append(parameterModel.getValue());
                }
            }
        }

        // The audit event is keyed by a fresh random id and tied to the job id, with a UTC
        // timestamp in milliseconds.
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
        // The job is dropped from the running cache and the running table before it is written as
        // backlog, so a resubmitted id is never held in both states.
        runningJobsCachedDetails.remove(jobDetailsModel.getSettings().getId());
        schedulerApplication.getJobsDao().removeJobDetails(jobModel.getId(), JobState.RUNNING);

        // This is an upsert. When no backlog row was updated, the details are inserted instead.
        if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
            schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
        }
        utilizationUpdateJob(jobDetailsModel, false);
        // The in-memory backlog map is updated after the database write and mirrors the BACKLOG
        // state.
        backlogJobsDetails.put(jobModel.getId(), jobDetailsModel);

        ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
        resolveJobNames(result);

        // Notification, schedule and webhook events fire only after the job is stored and in the
        // backlog map.
        schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_QUEUED);

        schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_QUEUED);

        ProcessingJob eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_ADDED,
                                                             eventResult,
                                                             user.getName());

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Non-finished means backlog plus running-cache jobs. dataSetId must not be null, since equals
     * is called on it. The break adds each job at most once, even if several parameters match.
     */
    public List<JobDetailsModel> getNonFinishedJobsUsingDataSet(String dataSetId) {
        List<JobDetailsModel> jobs = new ArrayList<>();

        // Iteration runs over a new list built from the map values, with running jobs appended to
        // it.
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
     * Same scan as the data set lookup, matching legal hold parameters. legalHoldId must not be
     * null.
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
     * Only backlog jobs are checked; running jobs are ignored. workflowId must not be null.
     */
    public List<JobDetailsModel> getBacklogJobsUsingWorkflow(String workflowId) {
        List<JobDetailsModel> jobs = new ArrayList<>();

        for (JobDetailsModel jobDetailsModel : backlogJobsDetails.values()) {
            JobModel model = jobDetailsModel.getSettings();

            // Entries without settings are skipped.
            if (model != null && workflowId.equals(model.getLibraryWorkflowId())) {
                jobs.add(jobDetailsModel);
            }
        }

        return jobs;
    }

    /**
     * Backlog and running jobs are matched on matter id. matterId must not be null.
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
     * A null or empty filter set means "no constraint on this field". Otherwise the value must be
     * in the set.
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
        // Every endpoint checks the scheduler licence before touching any session state.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Filters are held per session id, and a new one replaces the old one.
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

        // When the cache cannot serve a response, it throws CacheException and the filter is
        // returned directly.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.JOBS_LIST_FILTER, user.getSessionId());
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getSessionId());
        } catch (CacheException e) {
            ProcessingJobFilter filter = sessionsFilter.get(user.getSessionId());
            // A session with no filter gets an empty one, which is stored so later reads return
            // the same object.
            if(filter == null) {
                filter = new ProcessingJobFilter();
                sessionsFilter.put(user.getSessionId(), filter);
            }

            // The ETag combines the cache timestamp and the short session id. A lastModified of
            // 5000 gives "5000-" followed by that id.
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
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to list jobs with filter");
        }

        List<ProcessingJob> jobsList = new ArrayList<>();

        // With no stored filter, every job visible to the user is returned, with no count limit.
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

                // A job with no resource pool still passes when the filter's pool set contains the
                // empty string, so "" in the set selects jobs without a pool. A null or empty set
                // lets every job through.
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

                // Date bounds are inclusive and in epoch milliseconds. A bound of 1000 keeps a job
                // submitted at 1000 and drops one at 999. A job with no date fails any bound that
                // is set.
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

            // The limit is checked after the add, so it caps matched jobs, not scanned ones. With
            // a max count of 2, the loop stops as soon as the second match is added.
            if (filter != null && filter.getMaxCount() != null && count >= filter.getMaxCount()) {
                break;
            }
        }

        // The ETag is a hash of the matched list, so an unchanged result hashes the same on later
        // requests.
        String lastHash = ResponseCache.getInstance().hashObject(jobsList);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(jobsList).build();
        }
    }

}
