package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobRequiredProfile;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsCacheModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobQueueSortSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Read-only endpoint listing scheduler jobs from the backlog, running and finished stores. Access
 * is filtered per user by the security policy.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
    private SchedulerApplication schedulerApplication;

    private Map<String, JobDetailsModel> backlogJobsDetails;
    private Map<String, JobDetailsModel> finishedJobsDetails;
    /**
     * Each running entry carries the creation time of its last status, used to decide whether the
     * job is disconnected.
     */
    private Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

    /**
     * Sorts in place. A null list, null settings or a null sort field leaves the list untouched.
     */
    private void sortList(List<JobDetailsModel> list, JobQueueSortSettings sortSettings) {
        if (list == null || sortSettings == null || sortSettings.getSortField() == null) {
            return;
        }
        switch (sortSettings.getSortField()) {
            case SUBMISSION_DATE:
                list.sort(Comparator.comparing(o -> o.getSettings().getResubmittedDate()));
                break;
            case PRIORITY_SUBMISSION_DATE:
                list.sort((o1, o2) -> {
                    // Operands are swapped (o2 against o1), so a higher priority sorts first. Ties
                    // fall back to the oldest resubmission date first.
                    int priorityComparison = Integer.valueOf(o2.getSettings().getPriority().getInt()).compareTo(Integer.valueOf(o1.getSettings().getPriority().getInt()));
                    if (priorityComparison == 0) {
                        return o1.getSettings().getResubmittedDate().compareTo(o2.getSettings().getResubmittedDate());
                    }
                    return priorityComparison;
                });
                break;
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
            // An unrecognised field leaves the order unchanged, but a REVERSED order still
            // reverses it.
            default:
                break;
        }
        // Reversal is applied after the sort, so it also flips priority order. With no sort field
        // the method returns before this point, and the list keeps map iteration order.
        if (JobQueueSortSettings.Order.REVERSED.equals(sortSettings.getSortOrder())) {
            Collections.reverse(list);
        }
    }

    /**
     * Builds the list the user may VIEW, in queue order: backlog, then running, then finished.
     * Each queue is sorted by the user's own JOB_QUEUE_SORT setting for that queue. Stored models
     * may be updated in place: names, and execution states for running and finished jobs.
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

        // Locks and synchronised matters are computed once from the running or initialising jobs
        // and reused for every backlog entry.
        List<JobModel> runningOrInitializedJobs = getRunningOrInitializingJobs();
        Set<String> activeLocks = getActiveParameterLocks(runningOrInitializedJobs);
        Set<String> activeSynchronizedMatterIds = getSynchronizedMatterIds(runningOrInitializedJobs);

        // keep only the backlog jobs the user is allowed to view
        for (JobDetailsModel jobDetailsModel : backLogList) {
            boolean userIsOwnerOrIgnoreConfidential = jobDetailsModel.getSettings().getSubmittedBy().equals(user.getName());

            JobModel jobModel = jobDetailsModel.getSettings();
            // This resolves names on the shared stored settings before the copy is made, so the
            // copy inherits them.
            resolveJobNames(jobModel);
            // This first permission pass runs on the stored settings only to learn whether the
            // user holds VIEW_SENSITIVE. Its result is replaced by the second pass on the copy.
            ProcessingJob result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);
            if (result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
                userIsOwnerOrIgnoreConfidential = true;
            }

            // The third argument is true only when the user is neither the submitter nor holds
            // VIEW_SENSITIVE. Permissions are then taken again from this copy, so VIEW is decided
            // on what the user will actually receive.
            jobModel = new JobModel(jobDetailsModel.getSettings(), true, !userIsOwnerOrIgnoreConfidential);

            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                // Parameter and matter locks are evaluated only for jobs that have no engine
                // assigned yet.
                if (jobDetailsModel.getSettings().getEngineId() == null ||
                        jobDetailsModel.getSettings().getEngineId().length() == 0) {
                    for (Parameter parameterModel : jobDetailsModel.getSettings().getSessionParameters()) {
                        if (parameterModel.isLock() && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
                            // The key has the form name:value. For example, a parameter named p
                            // with value 7 gives "p:7". It matches only if the active set holds
                            // that exact string. Null or empty values never lock.
                            String lockName = parameterModel.getName() + ":" + parameterModel.getValue();
                            if (activeLocks.contains(lockName)) {
                                result.setParameterLock(true);
                                break;
                            }
                        }
                    }
                    String matterId = jobDetailsModel.getSettings().getMatterId();
                    com.selmevik.automate.utils.models.api.client.Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
                    // && binds tighter than ||, so the matter must exist in every case, and then
                    // either its own synchronizeJobs flag (null counts as false) or the global
                    // synchronize-all-matters setting enables the matter lock.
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
                // Profiles are checked against the masked copy and the result's execution profile
                // id. A null list means nothing is flagged.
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
            // The cached model is added before its state is adjusted. It is the same object, so
            // the adjustments below show in the sorted list.
            cacheList.add(jobDetailsCacheModel.getJobDetailsModel());

            // Milliseconds left before the last status report expires. For example, a creation
            // date of 1,000,000, a timeout of 60,000 and a current time of 1,070,000 give -10,000,
            // so the job is stale. Exactly zero also counts as stale.
            long remainingMs = jobDetailsCacheModel.getCreationDate() + schedulerApplication.getConfiguration().getJobDisconnectedTimeout() - new DateTime(DateTimeZone.UTC).getMillis();
            boolean isStale = remainingMs <= 0;

            if (isStale) {
                // The error is logged only on the transition into DISCONNECTED. The state is
                // written into the cached model itself, so later requests see it and do not log
                // again.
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
                // A fresh status brings a job back to RUNNING, including one that was
                // DISCONNECTED. Jobs that are pausing, stopping, paused or stopped keep their
                // state so a pending transition is not overwritten.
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
            for (EngineModel engineModel : engines) {
                // Only worker-agent-only engines whose running job id equals this job's id are
                // attached to it.
                if (engineModel.getWorkerAgentOnly() && engineModel.getRunningJobId() != null && engineModel.getRunningJobId().equals(jobModel.getId())) {
                    workerAgents.add(engineModel);
                }
            }
            // Engines come from a Set with no defined order, so sorting by name keeps the id list
            // stable between calls. This also keeps the response hash stable.
            workerAgents.sort(Comparator.comparing(EngineModel::getName));
            for (EngineModel workerAgent : workerAgents) {
                workerAgentIds.add(workerAgent.getId());
            }
            // The ids are set on the per-request copy, not on the cached settings.
            jobModel.setWorkerAgentIds(workerAgentIds);

            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                // Running jobs are only name-resolved on the result, not on the stored settings.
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
            // STOPPING and DISCONNECTED are reported as ERROR once a job is finished. The change
            // is written into the stored finished model, so it persists.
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

        // Runs after every queue has been filtered. It clears ids of execution profiles and
        // resource pools that no longer exist, while leaving every other field of the result as it
        // is.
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
        // The licence is checked before any job data is gathered or mutated.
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
     * Fills display names on a result from the current ids. Any id whose entity cannot be found
     * gets a null name, so stale names are not shown. When no matter id is set, the matter and
     * client fields are left as they are. Library and schedule names are resolved here as well.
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
     * Same lookups as the result version for matter, client, resource pool, execution profile,
     * server and engine. Library and schedule names are not touched. When there is no matter id,
     * all four matter and client fields are cleared.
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

}
