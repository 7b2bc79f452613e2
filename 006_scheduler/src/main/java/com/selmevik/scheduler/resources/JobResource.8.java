package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ParameterSubmission;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobUpdate;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsCacheModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobState;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizedEnum;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.ServerWorker;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * REST endpoints for scheduler jobs. Job details come from three in-memory stores: backlog and
 * finished jobs looked up by job id, and a cache of running jobs.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);
  private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  private SchedulerApplication schedulerApplication;
  private Map<String, JobDetailsModel> backlogJobsDetails;
  private Map<String, JobDetailsModel> finishedJobsDetails;
  private Map<String, JobDetailsCacheModel> runningJobsCachedDetails;

  
  /**
   * Applies a settings update to a backlog or running job and returns its current details. Checks
   * run in this order: licence, existence, MODIFY or MODIFY_CHILDREN, confidentiality, SUBMIT_JOB,
   * cloud-pool move, finished state. Running jobs are forwarded to their server. Other jobs are
   * changed locally, pushed to the engine's server when one is reachable, and stored.
   */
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
    // The licence check runs before any lookup, so an unlicensed scheduler rejects every request
    // the same way, whether or not the job exists.
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    LOGGER.info("Received request to update settings for job id " + jobId);

    JobModel currentJobModel = null;
    JobState jobState = null;                    
    LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();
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
    
    // Each running-cache entry is matched by the id in its settings, not by its map key. The three
    // lookups run in order: backlog, then finished, then running. Each match overwrites the one
    // before, so a job found in several stores is treated as running, else finished, else backlog.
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

    String originalExecutionProfileId = currentJobModel.getExecutionProfileId();
    // Captured before any change, so the notification calls below get the profile the job had
    // before this update. The set is empty when the job had none.
    Set<String> originalExecutionProfileIds = new HashSet<>();
    if (originalExecutionProfileId != null) {
      originalExecutionProfileIds.add(originalExecutionProfileId);
    }

    JobModel result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, currentJobModel);
    // The first gate: the caller needs MODIFY or MODIFY_CHILDREN on the job.
    if (!result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
    }
    
    if (currentJobModel.confidentialitySet()) {
      // A confidential job can be changed only by its submitter or by a user holding
      // VIEW_SENSITIVE on it.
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
    // A job cannot be moved off a cloud resource pool. The rule applies only when both the old and
    // new ids are set and differ, so an empty new id also counts as a move. It does not apply when
    // the original id names no known pool.
    if (newResourcePoolId != null && originalResourcePoolId != null && !newResourcePoolId.equals(originalResourcePoolId)) {
      ResourcePoolModel originalResourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(originalResourcePoolId);
      if (originalResourcePool != null && originalResourcePool.isCloud()) {
        return ExceptionUtils.toResponse("cannotReassignJobAssignedToCloudResourcePool", Response.Status.BAD_REQUEST);
      }
    }

    // This check follows the permission checks, so a caller lacking permissions gets 403 for a
    // finished job, not 400.
    if (jobState == JobState.FINISHED) {
      return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotChangePropertiesFinishedJob")).build();
    }

    if (jobState == JobState.RUNNING) {
      //check to see if some modifications were made - and if so audit output differs
      StringBuilder modificationDetails = new StringBuilder();

      // Any non-null pool id is recorded here, even one equal to the current pool.
      if (processingJobUpdate.getResourcePoolId() != null) {
        if (modificationDetails.length() > 0) {
          modificationDetails.append("\n");
        }
        // There is no trim on this path, so a whitespace-only id is looked up as a pool id; only
        // the empty string reads as unassigned.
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

      // For a running job, any priority other than MEDIUM is recorded, even when it equals the
      // current one. MEDIUM is never recorded on this path.
      if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(com.selmevik.automate.utils.models.api.processingjob.Priority.MEDIUM)) {
        if (modificationDetails.length() > 0) {
          modificationDetails.append("\n");
        }
        modificationDetails.append(iu.getFormattedString("JobResource.ModificationDetails.Priority", processingJobUpdate.getPriority()));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.Priority"), new LocalizedEnum("SchedulerText", processingJobUpdate.getPriority()).toString());
      }

      //if modifications then add an audit log entry
      if (modificationDetails.length() > 0) {
        // For a running job, the audit entry, notification, schedule event and webhook all fire
        // before the change is sent to the server. They are emitted even when no server worker is
        // found or the call below fails.
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), (new DateTime(DateTimeZone.UTC)).getMillis(), user.getName(), EventType.Type.PROCESSING_JOB_MODIFIED, modificationDetails.toString(), request != null ? request.getRemoteAddr() : "N/A"));
        notificationProperties.put(iu.getString("JobResource.ModificationLabel.ModifiedBy"), user.getName());
        schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_MODIFIED, originalExecutionProfileIds, notificationProperties);
        schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_MODIFIED);
        ProcessingJob result2 = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_MODIFIED, result2, user.getName());
      }

      Map<String, ServerWorker> serverWorkers = schedulerApplication.getServerResource().getServerWorkers();
      ServerWorker serverWorker = serverWorkers.get(currentJobModel.getServerId());
      if (serverWorker == null) {
        return ExceptionUtils.toResponse("cannotGetServerWorker", (HashMap<String,String>) null);
      }

      JobModel jobModel = null;
      try {
        // A running job is changed on its server. The raw update request is forwarded, and the job
        // model the server returns replaces the local settings. The server is picked by the job's
        // own server id, whereas the non-running path resolves it through the engine.
        jobModel = serverWorker.callApi("/v1/server/engines/" + currentJobModel.getEngineId() + "/jobs/" + jobId + "/settings", "PUT", processingJobUpdate, new GenericType<JobModel>(){});
        jobDetailsModel.setSettings(jobModel);
        // A return of zero means no record was updated, so one is inserted. The record is stored
        // with the BACKLOG state even though the job is running.
        if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
          schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
        }
      } catch (ServerException e) {
        return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{put("exception", e.getLocalizedMessage());}});
      }
      
      return getProcessingJobDetails(user, request, currentJobModel.getId());
    }

    StringBuilder submissionDetails = new StringBuilder();

    // The pool changes only when a different id is sent. Null leaves it as is, and a blank or
    // whitespace-only id unassigns it.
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
        // An id that names no known pool is cleared. The permission check below then runs with a
        // null pool identifier, and the job is left without a pool.
        if (resourcePoolModel == null) {
          processingJobUpdate.setResourcePoolId(null);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
        resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, processingJobUpdate.getResourcePoolId()));
        // Any one of the three scopes grants the permission: all resources, all resource pools, or
        // this pool.
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
          return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
        }

        //cannot set Highest priority without MODIFY_CHILDREN or MODIFY on the assigned resource pool
        com.selmevik.automate.utils.models.api.processingjob.Priority updatedPriority = currentJobModel.getPriority();
        if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority())) {
          updatedPriority = processingJobUpdate.getPriority();
        }
        // HIGHEST priority needs MODIFY or MODIFY_CHILDREN on the target pool, whether it is
        // requested now or already set.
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

      // Any pool change, including unassigning, puts a PENDING job back to NOT_STARTED.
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

    if (processingJobUpdate.getExecutionProfileId() != null && !processingJobUpdate.getExecutionProfileId().equals(currentJobModel.getExecutionProfileId())) {
      if (submissionDetails.length() > 0) {
        submissionDetails.append("\n");
      }

      // Same rules as for the pool: blank unassigns. An id that names no known profile is cleared
      // before the permission check and then stored as null.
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
    // SUBMIT_JOB is re-evaluated with the requested priority. When no priority was sent, null is
    // what gets evaluated.
    permissionsTestModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, permissionsTestModel);
    if (!permissionsTestModel.getUserPermissions().contains(Permission.SUBMIT_JOB)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String,String>) null, Response.Status.FORBIDDEN);
    }
    
    //make sure this user can submit to the job's resource pool and assign HIGHEST priority there
    com.selmevik.automate.utils.models.api.processingjob.Priority updatedPriority = currentJobModel.getPriority();
    if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority())) {
      updatedPriority = processingJobUpdate.getPriority();
    }

    // These checks use the pool as it stands after any change above. They run even when the pool
    // was not changed, so keeping a job at HIGHEST still needs MODIFY or MODIFY_CHILDREN on its
    // pool.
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

    // The priority is applied only after every permission check has passed.
    if (processingJobUpdate.getPriority() != null && !processingJobUpdate.getPriority().equals(currentJobModel.getPriority())) {
      currentJobModel.setPriority(processingJobUpdate.getPriority());
      if (submissionDetails.length() > 0) {
        submissionDetails.append("\n");
      }
      submissionDetails.append(iu.getFormattedString("JobResource.SubmissionDetails.Priority", processingJobUpdate.getPriority()));
      notificationProperties.put(iu.getString("JobResource.ModificationLabel.Priority"), new LocalizedEnum("SchedulerText", processingJobUpdate.getPriority()).toString());
    }

    // Null leaves notes unchanged and blank clears them; other text is stored trimmed.
    if (processingJobUpdate.getNotes() != null) {
      if (submissionDetails.length() > 0) {
        submissionDetails.append("\n");
      }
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
      // Parameters are merged by name. Existing ones go in first, and submitted ones then
      // overwrite or append. A LinkedHashMap keeps the slot of the first insertion, so existing
      // [a=1, b=2] plus submitted [b=3, c=4] gives [a=1, b=3, c=4].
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

      // Validation runs on the merged list before it replaces the job's parameters. If it fails,
      // the method returns, but pool, profile, priority and notes values already set on
      // currentJobModel above stay set, and this method neither sends, audits nor stores them.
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
      
      // Only parameters that are new or whose value differs go into the audit text and
      // notifications. Sensitive ones show a fixed mask instead of their value.
      for (Parameter parameterModel : updatedSessionParameters) {
        if (!currentParameterValues.containsKey(parameterModel.getName()) || !currentParameterValues.get(parameterModel.getName()).equals(parameterModel.getValue())) {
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

    // A non-running job's server is found through its engine. With no engine or no worker, the
    // change is only stored locally. A server failure is logged, and the method goes on with the
    // local settings.
    Map<String, ServerWorker> serverWorkers = schedulerApplication.getServerResource().getServerWorkers();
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

    // Audit, notifications and events fire only when some change was described. A request that
    // changes nothing still stores and returns the job.
    if (submissionDetails.length() > 0) {
      // The caller's address is recorded as N/A when no servlet request is available.
      schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), jobDetailsModel.getSettings().getId(), (new DateTime(DateTimeZone.UTC)).getMillis(), user.getName(), EventType.Type.PROCESSING_JOB_MODIFIED, submissionDetails.toString(), request != null ? request.getRemoteAddr() : "N/A"));
      notificationProperties.put(iu.getString("JobResource.ModificationLabel.ModifiedBy"), user.getName());

      schedulerApplication.getNotificationsHandler().triggerNotificationEvent(jobDetailsModel, JobEvent.JOB_MODIFIED, originalExecutionProfileIds, notificationProperties);
      schedulerApplication.getScheduleWorker().triggerJobEvent(jobDetailsModel, JobEvent.JOB_MODIFIED);
      ProcessingJob result2 = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobDetailsModel.getSettings());
      schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.PROCESSING_JOB_MODIFIED, result2, user.getName());
    }
    
    // The record is saved here too, so paths with no server call are also stored, always with the
    // BACKLOG state.
    if (schedulerApplication.getJobsDao().updateJobDetails(jobDetailsModel, JobState.BACKLOG) == 0) {
      schedulerApplication.getJobsDao().addJobDetails(jobDetailsModel, JobState.BACKLOG);
    }

    currentJobModel.setModifiedBy(user.getName());
    utilizationUpdateJob(jobDetailsModel, false);

    return getProcessingJobDetails(user, request, currentJobModel.getId());
  }
}
