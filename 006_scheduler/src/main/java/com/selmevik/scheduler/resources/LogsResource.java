/*
 * Serves zipped log downloads for the whole system or for one job, and runs background maintenance
 * on the centralized log store. The constructor starts a LogWriter and, when centralized logging
 * is enabled, two scheduled tasks: a daily retention purge and a 30-second size check. Both tasks
 * share the earliestLog field and lock on the loggingDao instance. The GET handlers check the
 * licence and permissions, then return a ZippedLogsStreamingOutput that builds the archive as the
 * response is written. The POST handlers accept a UI token from a form, resolve it to a user, and
 * delegate to the matching GET handler.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.LoggingDao;
import com.selmevik.scheduler.utils.LogWriter;
import com.selmevik.scheduler.utils.ZippedLogsStreamingOutput;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Path("/v1/scheduler/resources/logs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LogsResource {
    /**
     * Shared by both scheduled tasks to report failures without throwing out of the task.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogsResource.class);

    private SchedulerApplication schedulerApplication;

    private final LoggingDao loggingDao;
    private final LogWriter writer;
    private final long maxDatabaseSize;
    private final int retentionPeriod;

    /**
     * Epoch millis of the oldest stored log, or the refresh time when the store is empty; only
     * updateEarliestLog writes it.
     */
    private long earliestLog;

    /**
     * Both executors stay null unless centralized logging is enabled, which is why cleanup checks
     * them before shutting them down.
     */
    private ScheduledExecutorService sizeSchedule;
    private ScheduledExecutorService scheduler;

    public LogsResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.loggingDao = schedulerApplication.getLoggingDao();
        // The writer gets this resource and the same DAO; it is stopped in cleanup.
        this.writer = new LogWriter(this, loggingDao,1);
        this.writer.start();
        this.retentionPeriod = schedulerApplication.getConfiguration().getCentralizedLoggingRetention();
        this.maxDatabaseSize = schedulerApplication.getConfiguration().getCentralizedLoggingMaxSize();

        // updateEarliestLog is always called while holding the DAO monitor, matching the scheduled
        // tasks that call it.
        synchronized(this.loggingDao) {
            updateEarliestLog();
        }

        initializeDeleteTask();
        initializeSizeCheckTask();
    }

    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/system")
    public Response getSystemLogs(@Auth BearerUser user, @QueryParam("afterEpoch") Long afterEpoch, @QueryParam("beforeEpoch") Long beforeEpoch) {
        // Licensed schedulerApplication
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Checking resource permissions for logs
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Permission is checked against the built-in RESOURCES scope, not against any job, so one
        // grant covers all system logs.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,Permission.DOWNLOAD_LOGS)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null,
                    Response.Status.FORBIDDEN);
        }

        // Null and 0 are treated the same, meaning "not given", for both bounds.
        if (beforeEpoch == null) {
            beforeEpoch = 0L;
        }
        if (afterEpoch == null) {
            afterEpoch = 0L;
        }
        // Only an after bound given: the window runs up to now.
        if (beforeEpoch == 0 && afterEpoch != 0) {
            beforeEpoch = Instant.now().toEpochMilli();
        } else if (beforeEpoch != 0 && afterEpoch == 0) {
            // Only a before bound given: the window reaches back one retention period, e.g. with a
            // 30-day retention, afterEpoch = beforeEpoch − 2,592,000,000 ms.
            afterEpoch = Instant.ofEpochMilli(beforeEpoch).minus(retentionPeriod, ChronoUnit.DAYS).toEpochMilli();
        }

        // Neither bound given: the default window is the last retention period, ending now.
        if (beforeEpoch == 0 && afterEpoch == 0) {
            beforeEpoch = Instant.now().toEpochMilli();
            afterEpoch = Instant.ofEpochMilli(beforeEpoch).minus(retentionPeriod, ChronoUnit.DAYS).toEpochMilli();
        }

        // Each bound is printed as yyyyMMdd in Joda's default time zone, so the name reads like
        // "selmevik-logs (start-end).zip".
        String filenameRange = getFilenameRange(afterEpoch, beforeEpoch);
        String fileName = "selmevik-logs (" + filenameRange + ").zip";

        // A null job selects system-wide logs filtered by the epoch window.
        StreamingOutput stream = new ZippedLogsStreamingOutput(loggingDao,null, afterEpoch, beforeEpoch, schedulerApplication);

        return Response.status(Response.Status.OK).type("application/octet-stream").header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").entity(stream).build();
    }

    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/job")
    public Response getJobLogs(@Auth BearerUser user, @QueryParam("jobId") String jobId) {
        // Licensed schedulerApplication
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // A job that cannot be found returns 404 before any permission check.
        JobDetailsModel existingJobDetails = schedulerApplication.getJobResource().getJobDetailsModel(jobId);
        if (existingJobDetails == null) {
            return ExceptionUtils.toResponse("cannotFindJobIdNotExists", new HashMap<String, String>() {{put("jobId", jobId);}},
                    Response.Status.NOT_FOUND);
        } else {
            // The profile and pool IDs below are cleared on this new model, not on
            // existingJobDetails, if the profile or pool no longer resolves.
            JobDetailsModel jobDetailsModel = new JobDetailsModel(existingJobDetails);
            if (jobDetailsModel.getSettings().getExecutionProfileId() != null &&
                    schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobDetailsModel.getSettings().getExecutionProfileId()) == null) {
                jobDetailsModel.getSettings().setExecutionProfileId(null);
            }

            if (jobDetailsModel.getSettings().getResourcePoolId() != null &&
                    schedulerApplication.getResourcePoolResource().getResourcePool(jobDetailsModel.getSettings().getResourcePoolId()) == null) {
                jobDetailsModel.getSettings().setResourcePoolId(null);
            }

            JobModel jobModel = jobDetailsModel.getSettings();
            // The user's permissions are computed for this job's settings. Both VIEW and
            // DOWNLOAD_LOGS are required, and missing either returns 403.
            JobModel result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobModel);
            if (result.getUserPermissions().contains(Permission.VIEW) && result.getUserPermissions().contains(Permission.DOWNLOAD_LOGS)) {
                jobDetailsModel.setSettings(result);
            } else {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", null,
                        Response.Status.FORBIDDEN);
            }

            // A five-part dashed ID yields its first segment; other ID shapes make getShortId
            // return null.
            String fileName = "job-" + getShortId(jobId) + ".zip";
            // Job logs pass zero epochs, so the window is not used here; the job model selects the
            // logs.
            StreamingOutput stream = new ZippedLogsStreamingOutput(loggingDao, jobDetailsModel,0, 0, schedulerApplication);
            return Response.status(Response.Status.OK).type("application/octet-stream").header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").entity(stream).build();
        }
    }

    @POST
    @Path("/system")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getSystemLogStreams(@NotNull @FormParam("token") String token, @FormParam("afterDate") Long afterEpoch, @FormParam("beforeDate") Long beforeEpoch) throws ParseException, AuthenticationException {
        // Licensed schedulerApplication
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Add one day and subtract one millisecond
        if (beforeEpoch != null && beforeEpoch > 0) {
            // The form's beforeDate is taken as the start of a day and widened to that day's last
            // millisecond, e.g. 1,700,000,000,000 becomes 1,700,086,399,999. Null or non-positive
            // values pass through unchanged and get defaults in getSystemLogs.
            beforeEpoch = Instant.ofEpochMilli(beforeEpoch).plus(1, ChronoUnit.DAYS).minus(1, ChronoUnit.MILLIS).toEpochMilli();
        }

        // An unresolvable token returns a bare 403 with no error body. A resolved token goes
        // through the same licence and permission checks as a GET request.
        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);
        if (user.isPresent()) {
            return  getSystemLogs(user.get(), afterEpoch, beforeEpoch);
        } else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    @POST
    @Path("/job")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getJobLogStreams(@NotNull @FormParam("token") String token, @FormParam("jobId") String jobId) throws AuthenticationException {
        // Licensed schedulerApplication
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Same token flow as the system POST; the job lookup and permission checks happen in
        // getJobLogs.
        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);
        if (user.isPresent()) {
            return getJobLogs(user.get(), jobId);
        } else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    private void updateEarliestLog() {
        // When the store has no logs, the DAO returns null, and earliestLog falls back to the
        // current time.
        Long tempEarliestLog = loggingDao.getEarliestLogs();
        if (tempEarliestLog != null) {
            earliestLog = tempEarliestLog;
        } else {
            earliestLog = Instant.now().toEpochMilli();
        }
    }

    public Long getEarliestLog() {
        return earliestLog;
    }

    public void cleanup() {
        writer.stop();
        if (sizeSchedule != null) {
            sizeSchedule.shutdownNow();
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    /**
     * Only IDs that split into exactly five dash-separated parts give a short form. Null or
     * differently shaped IDs return null.
     */
    public String getShortId(String id) {
        if (id != null) {
            String[] idSplit = id.split("-");
            if (idSplit.length == 5) {
                return idSplit[0];
            }
        }
        return null;
    }

    private String getFilenameRange(long afterEpoch, long beforeEpoch) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd");
        return formatter.print(afterEpoch) + "-" + formatter.print(beforeEpoch);
    }

    private String getFilenameDate(long epoch) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd-HHmmss");
        return formatter.print(epoch);
    }

    private void initializeSizeCheckTask() {
        if (schedulerApplication.getConfiguration().getEnableCentralizedLogging()) {
            sizeSchedule = Executors.newScheduledThreadPool(1);
            // Runs first 30 seconds after start and then every 30 seconds.
            sizeSchedule.scheduleAtFixedRate(() -> {
                Long databaseSize = 0L;
                try {
                    synchronized (this.loggingDao) {
                        // The size is read under the lock, but the lock is released before the
                        // comparison, so the trim step below rereads the size itself.
                        databaseSize = loggingDao.getDatabaseSize();
                    }

                    if (databaseSize > maxDatabaseSize) {
                        synchronized (this.loggingDao) {
                            // Trimming is capped at 256 deleteEarliestLogs calls per run and stops
                            // once the size falls below the limit. A store still over the limit is
                            // trimmed further on the next run.
                            for (int i = 0; i < 256; i++) {
                                loggingDao.deleteEarliestLogs();
                                databaseSize = loggingDao.getDatabaseSize();
                                if (databaseSize < maxDatabaseSize) {
                                    break;
                                }
                            }
                        }
                    }

                // Broad exception handling - required to let Fixed Scheduler execute consistently.
                } catch (Exception e) {
                    LOGGER.error("Unexpected error occurred", e);
                }
                // This is a separate try block, so earliestLog is still refreshed when the size
                // check or trimming throws.
                try {
                    synchronized (this.loggingDao) {
                        updateEarliestLog();
                    }
                } catch (Exception e) {
                    LOGGER.error("Unexpected error occurred", e);
                }
            }, 30, 30, TimeUnit.SECONDS);
        }
    }

    private void initializeDeleteTask() {
        if (schedulerApplication.getConfiguration().getEnableCentralizedLogging()) {
            scheduler = Executors.newScheduledThreadPool(1);
            LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay(), ChronoUnit.MINUTES);
            // Minutes from now until the next local midnight, used as the first delay. For
            // example, at 22:30 this gives 90, so the first purge runs at midnight and then every
            // 1,440 minutes.
            long midnightEpoch = LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay(), ChronoUnit.MINUTES);

            scheduler.scheduleAtFixedRate(() -> {
                synchronized (this.loggingDao) {
                    // The cutoff is the epoch millis exactly one retention period before the
                    // moment the task runs.
                    long range = Instant.now().minus(retentionPeriod, ChronoUnit.DAYS).toEpochMilli();

                    LOGGER.info("Running clean-up task on logging store, deleting entries after " + Instant.now().minus(retentionPeriod, ChronoUnit.DAYS).toString());
                    try {
                        // Each of the three deletions has its own try, so a failure in one does
                        // not skip the others or the earliestLog refresh.
                        int deletedLogs = loggingDao.deleteLogs(range);
                        LOGGER.info("Deleted " + deletedLogs + " logs");
                    } catch (Exception e) {
                        LOGGER.error("Unexpected error occurred while deleting logs", e);
                    }

                    try {
                        int deletedHistoryComponents = loggingDao.deleteComponentHistoryAfter(range);
                        LOGGER.info("Deleted " + deletedHistoryComponents + " history components");
                    } catch (Exception e) {
                        LOGGER.error("Unexpected error occurred while history components", e);
                    }

                    try {
                        int deletedJobHistory = loggingDao.deleteJobHistoryAfter(range);
                        LOGGER.info("Deleted " + deletedJobHistory + " job history entries");
                    } catch (Exception e) {
                        LOGGER.error("Unexpected error while deleting job history", e);
                    }

                    // Refreshed after the purge so getEarliestLog reflects what is left.
                    updateEarliestLog();
                }
            }, midnightEpoch, 60 * 24 , TimeUnit.MINUTES);
        }
    }
}
