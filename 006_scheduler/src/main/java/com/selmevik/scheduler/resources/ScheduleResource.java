/*
 * Serves the REST endpoints that list, create, update and delete schedules and list a schedule's
 * runs, backed by an in-memory map of schedules that mirrors the jobs store. The map starts empty
 * and is filled by initializeSchedulesFromStore, which has to run before the endpoints can see
 * stored schedules. Protected and masked parameter values are decrypted when loaded into the map
 * and encrypted in the clones written to the store. Create and update check the licence and the
 * caller's permissions, validate parameter values against what the client resource allows, persist
 * changes, reset the SCHEDULES cache key and trigger a webhook event; delete does the same apart
 * from validation. Schedule responses blank non-empty protected or masked values, and
 * updateRunState lets other code save job progress into the stored runs.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.schedule.Run;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.api.schedule.ScheduleSubmission;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.BooleanUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Every endpoint below is mounted under this root and exchanges JSON.
 */
@Path("/v1/scheduler/schedules")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ScheduleResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleResource.class);
    /**
     * Message bundle used for localized validation errors and for the audit text that
     * updateSchedule assembles.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Gives access to the DAOs, the other resources, the encryptor, the licence check, the
     * security policy and the webhook worker that this class delegates to.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * Schedules by ID. Entries are put or removed only by initializeSchedulesFromStore and the
     * add, update and delete endpoints, and loading replaces the whole map.
     */
    private ConcurrentMap<String, Schedule> schedules;

    /**
     * Starts with an empty map, so no schedule is visible until initializeSchedulesFromStore runs.
     */
    public ScheduleResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.schedules = new ConcurrentHashMap<>();
    }

    /**
     * Returns the live instance held in the map, not a copy, or null for an unknown ID; changes
     * made to it show up in every later read.
     */
    public Schedule getSchedule(String id) {
        return schedules.get(id);
    }

    /**
     * Rebuilds the map from the jobs store. Null entries are skipped. Each schedule is normalized
     * so it holds at most one trigger and no explicit IDs behind its same-as-trigger flags, and
     * its protected or masked parameters are decrypted in place.
     */
    public void initializeSchedulesFromStore() {
        LOGGER.info("Initializing Schedules from store");

        List<Schedule> schedules = schedulerApplication.getJobsDao().getSchedules();

        // The field points at the new empty map before it is filled, so lookups made during the
        // load see only the schedules put so far; a later store entry whose ID was already put
        // replaces the earlier one.
        this.schedules = new ConcurrentHashMap<>();

        for (Schedule schedule : schedules) {
            if (schedule != null) {
                normalizeSchedule(schedule);

                // A value that fails to decrypt is logged and kept as read from the store.
                decryptSensitiveParameters(schedule.getSessionParameters());

                this.schedules.put(schedule.getId(), schedule);
            }
        }
    }

    /**
     * Live view of every schedule in the map, with no permission filtering and with parameter
     * values as held in memory.
     */
    public Collection<Schedule> getSchedules() {
        return schedules.values();
    }

    @Operation(tags = "Schedules", operationId = "GetSchedules",
            summary = "Get Schedules",
            description = "Get the list of schedules",
            responses = {
                    @ApiResponse(
                            description = "The list of schedules",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Schedule.class)))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getSchedules(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Every add, update and delete in this class resets this key, and the ETag built below
        // starts with its value.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.SCHEDULES, "");

        try {
            // The cached response is tied to the caller's short session ID as well, because the
            // body depends on that caller's permissions; if getResponse throws CacheException, the
            // list is built in the catch branch.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {

            List<Schedule> allowedSchedules = new ArrayList<>();

            // Only show those schedules which the user has permission to see
            for (Schedule schedule : schedules.values()) {
                // Set permissions based on current user
                Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule);

                // Make sure returned parameters don't contain protected/masked values
                for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameterModel : result.getSessionParameters()) {
                    // Only protected or masked parameters with a non-empty value are blanked to
                    // null; an empty string is left as it is, so a masked value of "" is still
                    // returned as "".
                    if (!parameterModel.isProtected() && !parameterModel.isMasked()) continue;

                    if (parameterModel.getValue() == null || parameterModel.getValue().length() <= 0) continue;

                    parameterModel.setValue(null);
                }

                // VIEW is required for every caller here, SystemBearerUser included, since this
                // loop has no system-user check.
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedSchedules.add(result);
                }
            }
            // Case-insensitive order, so "alpha" comes before "Beta"; the sort runs each time the
            // list is rebuilt.
            allowedSchedules.sort(Comparator.comparing(Schedule::getName, String.CASE_INSENSITIVE_ORDER));

            // ETag is the cache timestamp and session ID joined by a dash, e.g. 42 and "s1" give
            // "42-s1", the same pair handed to getResponse above.
            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedSchedules)
                    .build();
        }
    }

    @Operation(tags = "Schedules", operationId = "AddSchedule",
            summary = "Add Schedule",
            description = "Add a new schedule",
            responses = {
                    @ApiResponse(
                            description = "The schedule that was added",
                            content = @Content(schema = @Schema(implementation = Schedule.class))
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "A schedule with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response addSchedule(@Parameter(hidden = true) @Auth BearerUser user,
                                             @Parameter(description = "The schedule to add", schema = @Schema(implementation = ScheduleSubmission.class))
                                                         Schedule schedule) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Generate a new ID
        schedule.setId(UUID.randomUUID().toString());
        schedule.setDefaults();

        // Name is required after trimming, so "   " is rejected with 400; the untrimmed name is
        // what gets compared and stored.
        if (schedule.getName() == null || schedule.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("errorAddingSchedule", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
        }

        // Ensure that no existing schedule has the same name
        for (Schedule existingSchedule : schedules.values()) {
            if (existingSchedule.getName().equals(schedule.getName())) {
                return ExceptionUtils.toResponse("scheduleSameNameExists", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
            }
        }

        // Normalize submitted schedule
        normalizeSchedule(schedule);

        // Creator and creation time, in UTC milliseconds, are set by the server, not taken from
        // the request body.
        schedule.setCreatedBy(user.getName());
        schedule.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
        // With lastModifiedBy null, validateScheduleParameters checks values against the creator's
        // allowed values.
        schedule.setLastModifiedBy(null);

        schedule.setCreatedBy(schedule.getCreatedBy());
        schedule.setCreatedDate(schedule.getCreatedDate());

        // Set permissions based on current user
        Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule);

        // A non-system caller needs SUBMIT_JOB on the new schedule; SystemBearerUser callers skip
        // the check.
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }

        try {
            // Runs after normalization, so a schedule that takes its matter or workflow from the
            // trigger is validated with a null matter or workflow ID.
            validateScheduleParameters(schedule);
        } catch (ParameterException e) {
            return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>() {{
                put("exception", e.getLocalizedMessage());
            }});
        }

        // Encryption is applied to the clone's parameter list and only the clone is written to the
        // store; the schedule put in the map is the request object itself.
        Schedule encryptedSchedule = schedule.clone();
        encryptSensitiveParameters(encryptedSchedule.getSessionParameters());

        schedules.put(schedule.getId(), schedule);

        schedulerApplication.getJobsDao().addSchedule(encryptedSchedule);

        // Reset schedules cache
        ResponseCache.getInstance().resetKeyId(CacheKey.SCHEDULES, "");

        // Make sure returned parameters don't contain protected/masked values
        for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameterModel : result.getSessionParameters()) {
            if (!parameterModel.isProtected() && !parameterModel.isMasked()) continue;

            if (parameterModel.getValue() == null || parameterModel.getValue().length() <= 0) continue;

            // Blank out
            parameterModel.setValue(null);
        }

        // Permissions are computed again from the schedule for the webhook payload, separately
        // from the response object blanked above.
        Schedule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule);

        // Trigger event
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_SCHEDULE_ADDED, eventResult, user.getName());

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Checks each session parameter against the values the client resource allows for the acting
     * user, matter, workflow and submitted parameter names. A name with no entry in the returned
     * map accepts any value, and the first value outside its list throws ParameterException with a
     * localized message naming the parameter.
     */
    private void validateScheduleParameters(Schedule schedule) throws ParameterException {
        // Collect the names of the submitted parameters
        Set<String> parameterNames = new HashSet<>();

        if (schedule.getSessionParameters() != null) {
            for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameterModel : schedule.getSessionParameters()) {
                parameterNames.add(parameterModel.getName());
            }
        }

        // Get allowed parameter values for the schedule
        String username = schedule.getLastModifiedBy();

        if (username == null) {
            username = schedule.getCreatedBy();
        }

        Map<String, List<String>> allowedParametersValues = schedulerApplication.getClientResource().getAllowedSessionParameterValues(username, schedule.getMatterId(), schedule.getLibraryWorkflowId(), parameterNames);

        String errorMessage;

        for (com.selmevik.automate.utils.models.api.processingjob.Parameter sessionParameterModel : schedule.getSessionParameters()) {
            // Check if the parameter value is allowed
            List<String> allowedParameterValues = allowedParametersValues.get(sessionParameterModel.getName());

            if (allowedParameterValues != null) {
                // Exact list membership: with allowed values ["fast", "full"] for "mode", a value
                // "slow" throws, and a null value throws unless the list itself contains null.
                if (!allowedParameterValues.contains(sessionParameterModel.getValue())) {
                    errorMessage = iu.getFormattedString("JobResource.IllegalConfigurationParameter",
                            new Object[]{sessionParameterModel.getFriendlyNameAndName(),
                            iu.getString("JobResource.InvalidParameterValue")});

                    throw new ParameterException(errorMessage);
                }
            }
        }
    }

    @Operation(tags = "Schedules", operationId = "GetScheduleRuns",
            summary = "Get Schedule Runs",
            description = "Get the historical runs of the schedule with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The list of runs",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Run.class)))
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "The schedule with the specified ID does not exist"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{scheduleId}/runs")
    @GET
    public Response getRunsDetails(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Parameter(description = "The ID of the schedule for which to get the runs")
                                   @PathParam("scheduleId") String scheduleId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get runs for scheduleId id " + scheduleId);
        }

        // Validate schedule ID
        Schedule originalSchedule = schedules.get(scheduleId);

        // Unknown ID answers 400 with invalidScheduleId.
        if (originalSchedule == null) {
            return ExceptionUtils.toResponse("invalidScheduleId", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
        }

        // Set permissions based on current user
        Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSchedule);

        // VIEW on the schedule is enough to read its runs; SystemBearerUser callers skip the
        // check.
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }


        // Runs are read from the store on every call. The job fields set below are refreshed from
        // live job details only for this response and are not written back here; updateRunState
        // does that.
        List<Run> runs = schedulerApplication.getJobsDao().getScheduleRuns(scheduleId);

        for (Run run : runs) {
            String jobId = run.getJobId();

            if (jobId != null) {
                // Retrieve job details
                JobDetailsModel jobDetails = schedulerApplication.getJobResource().getJobDetailsModel(jobId, 0);

                // A run with no job ID, or whose job has no details, keeps the state it was stored
                // with.
                if (jobDetails != null) {
                    run.setJobState(jobDetails.getSettings().getExecutionState());
                    run.setJobPercentageComplete(jobDetails.getSettings().getPercentageComplete());
                    run.setHasWarnings(jobDetails.getSettings().getHasWarnings());
                    run.setHasSoftErrors(jobDetails.getSettings().getHasSoftErrors());
                }
            }
        }

        // Newest first by negating the date: dates 5 and 9 give keys -5 and -9, so the run dated 9
        // comes first.
        runs.sort(Comparator.comparing(o -> -o.getDate()));

        // The ETag is a hash of the enriched, sorted list, so progress in running jobs yields a
        // new ETag even when the stored runs are unchanged.
        String lastHash = ResponseCache.getInstance().hashObject(runs);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(runs)
                    .build();
        }
    }

    /**
     * Copies execution state, progress, warning and soft-error flags and the error from a job onto
     * every stored run of the job's schedule whose job ID matches, then saves each such run. Runs
     * with a null job ID never match. Unlike the enrichment in getRunsDetails, these changes are
     * persisted, and the error field is copied too.
     */
    public void updateRunState(JobModel jobModel) {
        List<Run> runs = schedulerApplication.getJobsDao().getScheduleRuns(jobModel.getScheduleId());

        for (Run run : runs) {
            String jobId = run.getJobId();

            if (jobModel.getId().equals(jobId)) {
                run.setJobState(jobModel.getExecutionState());
                run.setJobPercentageComplete(jobModel.getPercentageComplete());
                run.setHasWarnings(jobModel.getHasWarnings());
                run.setHasSoftErrors(jobModel.getHasSoftErrors());
                run.setError(jobModel.getError());

                schedulerApplication.getJobsDao().updateScheduleRun(run);
            }
        }
    }

    @Operation(tags = "Schedules", operationId = "UpdateSchedule",
            summary = "Update Schedule",
            description = "Update the schedule with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated schedule",
                            content = @Content(schema = @Schema(implementation = Schedule.class))
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{scheduleId}")
    @PUT
    public synchronized Response updateSchedule(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request,
                                   @Parameter(description = "The ID of the schedule to update")
                                   @PathParam("scheduleId") String scheduleId,
                                   @Parameter(description = "The information to update the schedule with", schema = @Schema(implementation = ScheduleSubmission.class))
                                   Schedule schedule) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Schedule storedSchedule = schedules.get(scheduleId);

        // Unknown ID answers 400 with invalidScheduleId.
        if (storedSchedule == null) {
            return ExceptionUtils.toResponse("invalidScheduleId", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
        }

        // Get a local copy of the schedule to update
        Schedule originalSchedule = storedSchedule.clone();

        // Set permissions based on current user
        Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSchedule);

        // Permission is checked on the schedule as stored and again after the changes are applied,
        // so a non-system caller needs SUBMIT_JOB on both the old and the new settings, for
        // example when moving the schedule to another matter.
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }

        // Collects one localized line per applied change, joined by newlines; if it is still empty
        // at the end, nothing is audited, stored or put in the map.
        StringBuilder details = new StringBuilder();

        // A null field in the request leaves that field unchanged. A new name must not match any
        // other schedule exactly, while resending the schedule's own name skips this block.
        if (schedule.getName() != null && !schedule.getName().equals(originalSchedule.getName())) {
            // Ensure that no existing schedule has the same name
            for (Schedule existingSchedule : schedules.values()) {
                if (!existingSchedule.getId().equals(scheduleId) && schedule.getName().equals(existingSchedule.getName())) {
                    return ExceptionUtils.toResponse("scheduleSameNameExists", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
                }
            }
            originalSchedule.setName(schedule.getName());

            if (details.length() > 0) { details.append("\n"); }
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Name", schedule.getName()));
        }
        if (schedule.getEnabled() != null && !schedule.getEnabled().equals(originalSchedule.getEnabled())) {
            originalSchedule.setEnabled(schedule.getEnabled());

            if (details.length() > 0) { details.append("\n"); }
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Enabled", schedule.getEnabled()));
        }
        if (schedule.getDescription() != null && !schedule.getDescription().equals(originalSchedule.getDescription())) {
            originalSchedule.setDescription(schedule.getDescription());

            if (details.length() > 0) { details.append("\n"); }
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Description", schedule.getDescription()));
        }
        if (schedule.getConditions() != null && !schedule.getConditions().equals(originalSchedule.getConditions())) {
            originalSchedule.setConditions(schedule.getConditions());

            if (details.length() > 0) { details.append("\n"); }
            details.append(iu.getString("ScheduleResource.SubmissionDetails.Conditions"));
        }
        // Setting one trigger clears the other. When the request carries both a new schedule
        // trigger and a new event trigger, the event block runs second, so the event trigger is
        // kept and the schedule trigger is cleared; normalizeSchedule keeps the schedule trigger
        // instead.
        if (schedule.getScheduleTrigger() != null && !schedule.getScheduleTrigger().equals(originalSchedule.getScheduleTrigger())) {
            originalSchedule.setEventTrigger(null);
            originalSchedule.setScheduleTrigger(schedule.getScheduleTrigger());

            if (details.length() > 0) { details.append("\n"); }
            details.append(iu.getString("ScheduleResource.SubmissionDetails.ScheduleTrigger"));
        }
        if (schedule.getEventTrigger() != null && !schedule.getEventTrigger().equals(originalSchedule.getEventTrigger())) {
            originalSchedule.setScheduleTrigger(null);
            originalSchedule.setEventTrigger(schedule.getEventTrigger());

            if (details.length() > 0) { details.append("\n"); }
            details.append(iu.getString("ScheduleResource.SubmissionDetails.EventTrigger"));
        }

        // With the flag true, matter and client are cleared, and an audit line is added only if
        // the flag was not already true. Otherwise the flag becomes false even when the request
        // omitted it, and a null matterId then clears matter and client.
        if (schedule.getSameMatterAsTriggerMatter() != null && schedule.getSameMatterAsTriggerMatter()) {
            if (!schedule.getSameMatterAsTriggerMatter().equals(originalSchedule.getSameMatterAsTriggerMatter())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getString("ScheduleResource.SubmissionDetails.SameMatterAsTrigger"));
            }

            originalSchedule.setSameMatterAsTriggerMatter(true);
            originalSchedule.setClientId(null);
            originalSchedule.setMatterId(null);
        } else {
            originalSchedule.setSameMatterAsTriggerMatter(false);
            if (schedule.getMatterId() != null) {
                if (!schedule.getMatterId().equals(originalSchedule.getMatterId())) {
                    // The client follows the new matter: its ID is taken from the matter, and its
                    // name goes into the audit text.
                    Matter matter = schedulerApplication.getClientResource().getMatter(schedule.getMatterId());

                    originalSchedule.setMatterId(schedule.getMatterId());

                    // Look up the client name
                    Client client = schedulerApplication.getClientResource().getClient(matter.getClientId());

                    // Set the client ID to the client ID of the new matter
                    originalSchedule.setClientId(matter.getClientId());

                    if (details.length() > 0) {
                        details.append("\n");
                    }
                    details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Matter", matter.getName()));
                    details.append("\n");
                    details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Client", client.getName()));
                }
            } else {
                // The Unassigned lines are added even when the schedule already had no matter, so
                // a request with neither matterId nor the flag always produces audit details.
                originalSchedule.setMatterId(null);
                originalSchedule.setClientId(null);

                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Matter", iu.getString("JobResource.SubmissionDetails.Unassigned")));
                details.append("\n");
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Client", iu.getString("JobResource.SubmissionDetails.Unassigned")));
            }
        }

        // Workflow template, execution profile, resource pool and priority share one pattern. A
        // true flag clears the explicit ID and adds an audit line only if the flag changed.
        // Otherwise the flag is set false only when a different ID is sent, so omitting both flag
        // and ID leaves the setting as it was, unlike the matter handling above.
        if (schedule.getSameWorkflowTemplateAsTriggerMatter() != null && schedule.getSameWorkflowTemplateAsTriggerMatter()) {
            if (!schedule.getSameWorkflowTemplateAsTriggerMatter().equals(originalSchedule.getSameWorkflowTemplateAsTriggerMatter())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getString("ScheduleResource.SubmissionDetails.SameWorkflowTemplateAsTrigger"));
            }

            originalSchedule.setSameWorkflowTemplateAsTriggerMatter(true);
            originalSchedule.setLibraryWorkflowId(null);
            originalSchedule.setLibraryId(null);
        } else if (schedule.getLibraryWorkflowId() != null && !schedule.getLibraryWorkflowId().equals(originalSchedule.getLibraryWorkflowId())) {
            originalSchedule.setSameWorkflowTemplateAsTriggerMatter(false);
            // Look up the workflow name
            Workflow workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(schedule.getLibraryWorkflowId());

            originalSchedule.setLibraryWorkflowId(schedule.getLibraryWorkflowId());

            // Look up the library name
            WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(workflowModel.getLibraryId());

            // Set the library ID
            originalSchedule.setLibraryId(workflowModel.getLibraryId());

            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.WorkflowTemplate", workflowModel.getName()));
            details.append("\n");
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Library", workflowLibrary.getName()));
        }
        if (schedule.getSameExecutionProfileAsTriggerMatter() != null && schedule.getSameExecutionProfileAsTriggerMatter()) {
            if (!schedule.getSameExecutionProfileAsTriggerMatter().equals(originalSchedule.getSameExecutionProfileAsTriggerMatter())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getString("ScheduleResource.SubmissionDetails.SameExecutionProfileAsTriggerMatter"));
            }

            originalSchedule.setExecutionProfileId(null);
            originalSchedule.setSameExecutionProfileAsTriggerMatter(true);
        } else if (schedule.getExecutionProfileId() != null && !schedule.getExecutionProfileId().equals(originalSchedule.getExecutionProfileId())) {
            originalSchedule.setSameExecutionProfileAsTriggerMatter(false);
            // Look up execution profile name
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(schedule.getExecutionProfileId());

            originalSchedule.setExecutionProfileId(schedule.getExecutionProfileId());

            if (details.length() > 0) {
                details.append("\n");
            }
            // An unknown profile ID is still stored; only the audit text falls back to Unassigned.
            if (executionProfile != null) {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ExecutionProfile", executionProfile.getName()));
            } else {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ExecutionProfile", iu.getString("JobResource.SubmissionDetails.Unassigned")));
            }
        }
        if (schedule.getSameResourcePoolIdAsTriggerMatter() != null && schedule.getSameResourcePoolIdAsTriggerMatter()) {
            if (!schedule.getSameResourcePoolIdAsTriggerMatter().equals(originalSchedule.getSameResourcePoolIdAsTriggerMatter())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getString("ScheduleResource.SubmissionDetails.SameResourcePoolAsTrigger"));
            }

            originalSchedule.setResourcePoolId(null);
            originalSchedule.setSameResourcePoolIdAsTriggerMatter(true);
        } else if (schedule.getResourcePoolId() != null && !schedule.getResourcePoolId().equals(originalSchedule.getResourcePoolId())) {
            originalSchedule.setSameResourcePoolIdAsTriggerMatter(false);

            // Look up resource pool name
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(schedule.getResourcePoolId());

            originalSchedule.setResourcePoolId(schedule.getResourcePoolId());

            if (details.length() > 0) {
                details.append("\n");
            }
            // As with execution profiles, the pool ID is stored even when the lookup returns null.
            if (resourcePool != null) {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ResourcePool", resourcePool.getName()));
            } else {
                details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.ResourcePool", iu.getString("JobResource.SubmissionDetails.Unassigned")));
            }
        }

        // Get priority value
        if (schedule.getSamePriorityAsTriggerMatter() != null && schedule.getSamePriorityAsTriggerMatter()) {
            if (!schedule.getSamePriorityAsTriggerMatter().equals(originalSchedule.getSamePriorityAsTriggerMatter())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getString("ScheduleResource.SubmissionDetails.SamePriorityAsTriggerMatter"));
            }

            originalSchedule.setPriority(null);
            originalSchedule.setSamePriorityAsTriggerMatter(true);
        } else if (schedule.getPriority() != null && !schedule.getPriority().equals(originalSchedule.getPriority())) {
            originalSchedule.setSamePriorityAsTriggerMatter(false);

            originalSchedule.setPriority(schedule.getPriority());

            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Priority", schedule.getPriority()));
        }
        // When parameters are sent, they replace the whole list, so a stored parameter missing
        // from the request is dropped without an audit line.
        if (schedule.getSessionParameters() != null) {
            List<com.selmevik.automate.utils.models.api.processingjob.Parameter> originalParameters = originalSchedule.getSessionParameters();
            Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> originalParametersMap = new HashMap<>();

            for (com.selmevik.automate.utils.models.api.processingjob.Parameter originalParameter : originalParameters) {
                originalParametersMap.put(originalParameter.getName(), originalParameter);
            }

            List<com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters = schedule.getSessionParameters();

            for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameter : parameters) {
                // A protected or masked parameter sent with a null value, as the GET endpoints
                // return it, gets its stored value back by name, so a client can send back what it
                // read without losing the secret; if no stored parameter has that name, it stays
                // null.
                if ((parameter.isMasked() || parameter.isProtected()) && parameter.getValue() == null) {
                    com.selmevik.automate.utils.models.api.processingjob.Parameter originalParameter = originalParametersMap.get(parameter.getName());

                    if (originalParameter != null) {
                        parameter.setValue(originalParameter.getValue());
                    }
                }

                // Sensitive values are audited as asterisks. This line is added whenever such a
                // parameter ends up with a value, including one just restored, so any update
                // carrying one always has audit details.
                if ((parameter.isMasked() || parameter.isProtected()) && parameter.getValue() != null) {
                    if (details.length() > 0) {
                        details.append("\n");
                    }

                    details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Parameter", new String[]{parameter.getFriendlyNameAndName(), "**********"}));
                }

                if (!parameter.isMasked() && !parameter.isProtected()) {
                    com.selmevik.automate.utils.models.api.processingjob.Parameter originalParameter = originalParametersMap.get(parameter.getName());

                    // Plain parameters are audited only when new or changed; Objects.equals treats
                    // two null values as equal.
                    if (originalParameter == null || !Objects.equals(parameter.getValue(), originalParameter.getValue())) {
                        if (details.length() > 0) {
                            details.append("\n");
                        }

                        details.append(iu.getFormattedString("ScheduleResource.SubmissionDetails.Parameter", new String[]{parameter.getFriendlyNameAndName(), parameter.getValue()}));
                    }
                }
            }

            originalSchedule.setSessionParameters(parameters);
        }

        // Setting lastModifiedBy before validation makes this caller's allowed values apply.
        originalSchedule.setLastModifiedBy(user.getName());
        originalSchedule.setLastModifiedDate(new DateTime(DateTimeZone.UTC).getMillis());

        // Set permissions based on current user
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSchedule);

        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }

        try {
            // Validation sees the merged schedule, including restored sensitive values and any
            // matter or workflow change.
            validateScheduleParameters(originalSchedule);
        } catch (ParameterException e) {
            return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>() {{
                put("exception", e.getLocalizedMessage());
            }});
        }

        Schedule encryptedSchedule = originalSchedule.clone();
        encryptSensitiveParameters(encryptedSchedule.getSessionParameters());

        // Only a recorded change writes the audit event, replaces the map entry and updates the
        // store. Otherwise the clone, with its new modifier and date, is discarded, though the
        // cache reset and webhook event below still happen. The remote address is recorded as
        // "N/A" when no request is injected.
        if (details.length() > 0) {
            // Add the audit event
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
                    scheduleId,
                    new DateTime(DateTimeZone.UTC).getMillis(),
                    user.getName(),
                    EventType.Type.PROCESSING_SCHEDULE_MODIFIED,
                    details.toString(),
                    (request != null ? request.getRemoteAddr() : "N/A")));

            // The map entry is replaced with the edited clone, and the store gets the encrypted
            // clone made above.
            schedules.put(originalSchedule.getId(), originalSchedule);

            schedulerApplication.getJobsDao().updateSchedule(encryptedSchedule);
        }

        // Reset schedules cache
        ResponseCache.getInstance().resetKeyId(CacheKey.SCHEDULES, "");

        // Make sure returned parameters don't contain protected/masked values
        for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameterModel : result.getSessionParameters()) {
            if (!parameterModel.isProtected() && !parameterModel.isMasked()) continue;

            if (parameterModel.getValue() == null || parameterModel.getValue().length() <= 0) continue;

            // Blank out
            parameterModel.setValue(null);
        }

        Schedule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSchedule);

        // Trigger event
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_SCHEDULE_MODIFIED, eventResult, user.getName());

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * Encrypts non-empty protected or masked values in place and leaves other values alone. If
     * encryption throws IOException, the value is set to null, so that parameter is stored with no
     * value rather than in plain form.
     */
    public void encryptSensitiveParameters(List<com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters) {
        for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameterModel : parameters) {
            if (!parameterModel.isProtected() && !parameterModel.isMasked()) continue;

            if (parameterModel.getValue() == null || parameterModel.getValue().length() <= 0) continue;

            String encryptedParameter = "";

            try {
                encryptedParameter = this.schedulerApplication.getEncryptor().encrypt(parameterModel.getValue());

                parameterModel.setValue(encryptedParameter);
            } catch (IOException e) {
                LOGGER.error("Cannot encrypt parameter " + parameterModel.getName(), e);

                // Blank out the value
                parameterModel.setValue(null);
            }
        }
    }

    /**
     * Decrypts non-empty protected or masked values in place with the same encryptor; on
     * IOException it logs a warning and keeps the value it was given.
     */
    public void decryptSensitiveParameters(List<com.selmevik.automate.utils.models.api.processingjob.Parameter> parameters) {
        for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameterModel : parameters) {
            if (!parameterModel.isProtected() && !parameterModel.isMasked()) continue;

            if (parameterModel.getValue() == null || parameterModel.getValue().length() <= 0) continue;

            String decryptedParameter = "";

            try {
                decryptedParameter = this.schedulerApplication.getEncryptor().decrypt(parameterModel.getValue());

                parameterModel.setValue(decryptedParameter);
            } catch (IOException e) {
                LOGGER.warn("Cannot decrypt parameter " + parameterModel.getName(), e);

            }
        }
    }

    @Operation(tags = "Schedules", operationId = "DeleteSchedule",
            summary = "Delete Schedule",
            description = "Delete the schedule with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find schedule with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{scheduleId}")
    @DELETE
    public Response deleteSchedule(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(description = "The ID of the schedule to delete")
                                   @PathParam("scheduleId") String scheduleId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Schedule deletedSchedule = schedules.get(scheduleId);

        // Make sure scheduleId exists
        if (deletedSchedule == null) {
            return ExceptionUtils.toResponse("scheduleNotFound", new HashMap<String, String>() {{
                put("scheduleId", scheduleId);
            }}, Response.Status.NOT_FOUND);
        }

        // Set permissions based on current user
        Schedule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedSchedule);

        // Deleting needs MODIFY or MODIFY_CHILDREN rather than SUBMIT_JOB; SystemBearerUser
        // callers skip the check.
        if (!(user instanceof SystemBearerUser) &&
                !result.getUserPermissions().contains(Permission.MODIFY) &&
                !result.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
        }

        // The map entry is removed first, then the schedule and all of its runs are deleted from
        // the store; this method is not synchronized with add and update.
        schedules.remove(scheduleId);

        schedulerApplication.getJobsDao().deleteSchedule(scheduleId);
        schedulerApplication.getJobsDao().deleteScheduleRuns(scheduleId);

        // Reset schedules cache
        ResponseCache.getInstance().resetKeyId(CacheKey.SCHEDULES, "");

        // The removed instance still serves as the webhook payload, with permissions computed for
        // this caller.
        Schedule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedSchedule);

        // Trigger event
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_SCHEDULE_DELETED, eventResult, user.getName());

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("scheduleDeleted"))
                .build();
    }

    /**
     * Linear scan of the map by exact workflow ID. Schedules that take their workflow from the
     * trigger hold a null workflow ID after normalization and are never returned.
     */
    public Collection<Schedule> getSchedulesUsingWorkflow(String workflowId) {
        List<Schedule> schedulesUsingWorkflow = new ArrayList<>();

        for (Schedule schedule : schedules.values()) {
            if (workflowId.equals(schedule.getLibraryWorkflowId())) {
                schedulesUsingWorkflow.add(schedule);
            }
        }

        return schedulesUsingWorkflow;
    }

    /**
     * Enforces the shape that loading and adding rely on. When both triggers are set, the schedule
     * trigger is kept, and each same-as-trigger flag that is true clears the explicit IDs it
     * replaces. BooleanUtils.isTrue treats a null flag as false.
     */
    private void normalizeSchedule(Schedule schedule) {
        if (schedule.getEventTrigger() != null && schedule.getScheduleTrigger() != null) {
            LOGGER.warn("Schedule " + schedule.getId() + " has both an event trigger and a schedule trigger. Clearing out event trigger");
            schedule.setEventTrigger(null);
        }

        if (BooleanUtils.isTrue(schedule.getSameMatterAsTriggerMatter())) {
            schedule.setMatterId(null);
            schedule.setClientId(null);
        }

        if (BooleanUtils.isTrue(schedule.getSameExecutionProfileAsTriggerMatter())) {
            schedule.setExecutionProfileId(null);
        }

        if (BooleanUtils.isTrue(schedule.getSameResourcePoolIdAsTriggerMatter())) {
            schedule.setResourcePoolId(null);
        }

        if (BooleanUtils.isTrue(schedule.getSamePriorityAsTriggerMatter())) {
            schedule.setPriority(null);
        }

        if (BooleanUtils.isTrue(schedule.getSameWorkflowTemplateAsTriggerMatter())) {
            schedule.setLibraryId(null);
            schedule.setLibraryWorkflowId(null);
        }
    }
}
