/*
 * REST endpoints for listing, adding, updating, deleting and sending commands to engines. No
 * separate engine store is kept: every lookup walks the engine collections held by the server
 * workers of the application's server resource. Each write checks the scheduler licence and a
 * permission, then forwards the request to the owning server's own engine API through
 * ServerWorker.callApi. It then refreshes that worker's engine list, fires a webhook event and
 * returns the engine carrying the caller's permissions. Listing keeps only engines the caller may
 * VIEW and answers through the response cache, keyed by a hash of that list.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.engine.Command;
import com.selmevik.automate.utils.models.api.engine.Engine;
import com.selmevik.automate.utils.models.api.engine.EngineCommand;
import com.selmevik.automate.utils.models.api.engine.EngineSubmission;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.models.api.server.ServerStatus;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.TagsUtil;
import com.selmevik.scheduler.workers.ServerWorker;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("/v1/scheduler/resources/engines")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class EnginesResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EnginesResource.class);

	private SchedulerApplication schedulerApplication;
	private SchedulerConfiguration schedulerConfiguration;
	// Shared text bundle, used here only for the licence error raised when a native-mode engine is
	// added without the Premium edition.
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	public EnginesResource(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
		this.schedulerApplication = schedulerApplication;
		this.schedulerConfiguration = schedulerConfiguration;
	}

	// Linear scan over every worker's engines that returns the first one whose id equals engineId.
	// It returns null for a null id, a missing server resource, a null worker map or no match, and
	// callers treat null as "engine unknown". Workers whose engine collection is null are skipped,
	// so one uninitialised worker does not hide engines on the others.
	public EngineModel getEngineFromId(String engineId) {
		if (engineId == null) {
			return null;
		}

		if (schedulerApplication.getServerResource() != null) {
			Map<String, ServerWorker> serverWorkers = schedulerApplication.getServerResource().getServerWorkers();
			if (serverWorkers == null) {
				return null;
			}
			for (ServerWorker serverWorker : serverWorkers.values()) {
				Collection<EngineModel> engineModels = serverWorker.getEngineModels();
				if (engineModels == null) {
					continue;
				}
				for (EngineModel engineModel : engineModels) {
					// engineId is on the left because it was checked for null above, while an
					// engine's id might be null.
					if (engineId.equals(engineModel.getId())) {
						return engineModel;
					}
				}
			}
		}
		return null;
	}

	// Returns the worker's own engine collection, not a copy, so the set created first is replaced
	// straight away. The caller must pass the id of a registered server: an unknown id gives a
	// null worker and a NullPointerException on the next line.
	public Collection<EngineModel> getEnginesFromServerId(String serverId) {
		Collection<EngineModel> engineModels = new HashSet<EngineModel>();
		ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkers().get(serverId);
		engineModels = serverWorker.getEngineModels();

		return engineModels;
	}

	// Union of every worker's engines in a new set, so engines equal under EngineModel.equals
	// appear once. Unlike getEngineFromId, a worker with a null engine collection is not skipped,
	// and addAll would throw on it.
	public Set<EngineModel> getEngines() {
		Set<EngineModel> engines = new HashSet<EngineModel>();
		for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {
			engines.addAll(serverWorker.getEngineModels());
		}
		return engines;
	}

	// Builds the engines the caller may see, sorted by name ignoring case, and returns them
	// through the response cache keyed by the list's hash. An unchanged list therefore keeps the
	// same ETag between calls.
	@Operation(tags = "Resources", operationId = "GetEngines", summary = "Get Engines", description = "Get the list of registered engines", responses = {
			@ApiResponse(description = "The list of engines", content = @Content(array = @ArraySchema(schema = @Schema(implementation = Engine.class)))) })
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	public Response listEngines(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(hidden = true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Received request to list engines");
		}
		Map<String, ServerWorker> serverWorkers = schedulerApplication.getServerResource().getServerWorkers();
		List<Engine> allowedEngines = new ArrayList<Engine>();
		for (ServerWorker serverWorker : serverWorkers.values()) {
			Collection<EngineModel> engineModels = serverWorker.getEngineModels();
			if (engineModels == null) {
				continue;
			}
			for (EngineModel engineModel : engineModels) {
				// Turns the internal model into the API Engine filled with this user's
				// permissions, and VIEW in that set decides whether the engine is listed.
				Engine result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, engineModel);
				if (result.getUserPermissions().contains(Permission.VIEW)) {
					allowedEngines.add(result);
				}
			}
		}
		try {
			// Sorting makes the order, and so the hash below, independent of the order of the
			// worker map; only names equal when case is ignored can still swap. A null name makes
			// the comparator throw, and the list is then logged and returned unsorted rather than
			// failing the request.
			allowedEngines.sort(Comparator.comparing(Engine::getName, String.CASE_INSENSITIVE_ORDER));
		} catch (Exception ex) {
			LOGGER.warn("Cannot sort engines", ex);
		}
		// The hash covers only the permitted list, so two users who see different engines get
		// different ETags.
		String lastHash = ResponseCache.getInstance().hashObject(allowedEngines);
		try {
			// The cache decides the answer from the hash and the request. When it throws
			// CacheException, a full 200 carrying the list with the hash as ETag is built instead.
			return ResponseCache.getInstance().getResponse(lastHash, request);
		} catch (CacheException e) {
			return Response.status(Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(allowedEngines).build();

		}
	}

	// Order of checks: licence, permission, local-pool tagging, name, execution-mode edition, then
	// server existence, cloud tag and status. Only after all of these pass is the engine POSTed to
	// its server, the worker reloaded and an ENGINE_ADDED event fired.
	@Operation(tags = "Resources", operationId = "AddEngine", summary = "Add Engine", description = "Add a new engine", responses = {
			@ApiResponse(description = "The engine that was added", content = @Content(schema = @Schema(implementation = Engine.class))),
			@ApiResponse(responseCode = "400", description = "Invalid engine name, or invalid server name") })

	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes({ javax.ws.rs.core.MediaType.APPLICATION_JSON })
	public Response schedulerAddEngine(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The engine to add", schema = @Schema(implementation = EngineSubmission.class)) EngineModel engine) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		LOGGER.info("Received request to add a new engine with name " + engine.getName());
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		// SystemBearerUser bypasses the check. Any other user needs MODIFY on the built-in
		// RESOURCES scope, or gets 403.
		if (!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil()
				.isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, javax.ws.rs.core.Response.Status.FORBIDDEN);
		}

		// Engines added by ordinary users are marked eligible for the local pool. putAll
		// overwrites any value the caller sent for that key with "true", and null tags are first
		// replaced by an empty map so putAll has a target.
		if (!(user instanceof SystemBearerUser)) {
			Map<String, String> tags = new HashMap<String, String>();
			tags.put(TagsUtil.ELIGIBLE_FOR_LOCAL_POOL, "true");
			if (engine.getTags() == null) {
				engine.setTags(new HashMap<String, String>());
			}
			engine.getTags().putAll(tags);
		}

		// A name of only whitespace counts as missing, so "   " is rejected just as null is.
		if (engine.getName() == null || engine.getName().trim().length() == 0) {
			return ExceptionUtils.toResponse("invalidEngineName");
		}

		// The supported execution mode must not be null, since equals is called on it.
		// AUTOMATE_NATIVE needs Premium or higher; the failure is thrown as
		// LicenceValidationException rather than returned as a response.
		if (engine.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE)) {
			if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
				throw new LicenceValidationException(
						iu.getString("Licence.Error.AutomateNativeRequiresPremium"));
			}
			// Clear the Nuix licence settings
			engine.setNuixLicenceSourceId(null);
			engine.setTargetNuixWorkers(null);
			engine.setMinNuixWorkers(null);
		}

		ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkers()
				.get(engine.getServerId());
		if (serverWorker != null) {
			Server server = serverWorker.getModel();
			// Users other than the system user may not add engines to a server tagged with a cloud
			// instance id; only the presence of the tag is tested, not its value.
			if (!(user instanceof SystemBearerUser) && server != null && server.getTags() != null
					&& server.getTags().get(TagsUtil.CLOUD_INSTANCE_ID) != null) {
				return ExceptionUtils.toResponse("cannotAddEngineToCloudServer");
			}
			// Engines can only be added to initialized servers
			if (!serverWorker.getModel().getStatus().equals(ServerStatus.INITIALIZED)) {
				// The error carries the server's current status as text so the caller can see why
				// it is not INITIALIZED.
				return ExceptionUtils.toResponse("cannotAddEngineToServer", new HashMap<String, String>() {
					{
						put("serverWorker", serverWorker.getModel().getStatus() + "");
					}
				}, Response.Status.BAD_REQUEST);
			}

			EngineModel addedEngine = null;
			try {
				// The engine model the server returns, not the submitted one, is used from here
				// on, so the id and values the server assigns reach the event and the response.
				addedEngine = serverWorker.callApi("/v1/server/engines", "POST", engine,
						new GenericType<EngineModel>() {
						});

				// Reloading before the reply lets getEngineFromId find the new engine in later
				// requests.
				serverWorker.reloadEnginesFromServer();

				// Permissions are computed once for the webhook payload and again for the response
				// body, so each gets its own Engine.
				Engine eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
						addedEngine);
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_ADDED, eventResult,
						user.getName());
				Engine result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, addedEngine);
				return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
			} catch (ServerException e) {
				return Response.status(Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON_TYPE)
						.entity(e.getMessage()).build();
			}
		} else {
			// Reached when no worker is registered for the engine's serverId; the 400 names that
			// server id.
			return ExceptionUtils.toResponse("cannotFindServer", new HashMap<String, String>() {
				{
					put("engine", engine.getServerId());
				}
			}, Response.Status.BAD_REQUEST);
		}
	}

	// Removes an engine on its server, then fires ENGINE_DELETED, removes it from resource pools
	// and reloads the worker. The engine is looked up before the permission check, so an unknown
	// id returns engineIdNotFound even to a user without MODIFY.
	@Operation(tags = "Resources", operationId = "DeleteEngine", summary = "Delete Engine", description = "Removes the engine with the specified ID", responses = {
			@ApiResponse(description = "The removal status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
			@ApiResponse(responseCode = "400", description = "Invalid engine name, or invalid server name, or engine is running a job") })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{engineId}")
	@DELETE
	public Response schedulerRemoveEngine(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The ID of the engine to remove") @PathParam("engineId") String engineId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		LOGGER.info("Received request to delete engine " + engineId);
		EngineModel engineModel = getEngineFromId(engineId);
		if (engineModel == null) {
			return Response.status(Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("engineIdNotFound", new HashMap<String, String>() {
						{
							put("engineId", engineId);
						}
					})).build();
		}

		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, javax.ws.rs.core.Response.Status.FORBIDDEN);
		}

		// The null case already returned above, so reaching the final invalidEngineId response
		// means the engine's server has no worker.
		if (engineModel != null) {
			ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkers()
					.get(engineModel.getServerId());
			if (serverWorker != null) {
				try {
					// The DELETE runs first. If the server rejects it, the ServerException's
					// response is returned, and no event is fired nor any pool changed.
					String response = serverWorker.callApi("/v1/server/engines/" + engineId, "DELETE",
							new GenericType<String>() {
							});

					Engine eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
							engineModel);
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_DELETED, eventResult,
							user.getName());

					// Remove the engine from any engine pools it is a part of
					schedulerApplication.getResourcePoolResource().removeEnginePoolIds(engineId);

					serverWorker.reloadEnginesFromServer();

					// The body is the server's raw DELETE response text, passed through unchanged.
					return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build();
				} catch (ServerException e) {
					return e.getResponse();
				}
			}
		}

		return ExceptionUtils.toResponse("invalidEngineId", new HashMap<String, String>() {
			{
				put("engineId", engineId);
			}
		}, Response.Status.BAD_REQUEST);
	}

	// Updates an engine by forwarding the body to its server. The PUT targets the original
	// engine's id on its original server, whatever id or serverId the body carries. The server's
	// returned model feeds the ENGINE_MODIFIED event and the response, after the worker is
	// reloaded.
	@Operation(tags = "Resources", operationId = "UpdateEngine", summary = "Update Engine", description = "Update the engine with the specified ID", responses = {
			@ApiResponse(description = "The updated engine", content = @Content(schema = @Schema(implementation = Client.class))),
			@ApiResponse(responseCode = "400", description = "Engine name is missing, or an engine with the same name already exists") })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{engineId}")
	@PUT
	public Response updateEngine(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The ID of the engine to update") @PathParam("engineId") String engineId,
			@Parameter(description = "The information to update the engine with", schema = @Schema(implementation = EngineSubmission.class)) EngineModel engineModel) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		EngineModel originalEngineModel = getEngineFromId(engineId);
		if (originalEngineModel == null) {
			return Response.status(Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("engineIdNotFound", new HashMap<String, String>() {
						{
							put("engineId", engineId);
						}
					})).build();
		}

		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, javax.ws.rs.core.Response.Status.FORBIDDEN);
		}

		// The server is taken from the stored engine, not from the submitted body.
		ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkers()
				.get(originalEngineModel.getServerId());

		if (serverWorker != null) {
			// Update the engine on its server
			EngineModel updatedEngineModel = null;
			try {
				updatedEngineModel = serverWorker.callApi("/v1/server/engines/" + originalEngineModel.getId(), "PUT",
						engineModel, new GenericType<EngineModel>() {
						});

				// Here the event fires before the worker reloads, so webhook receivers may see it
				// before the scheduler's engine list reflects the update.
				Engine eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
						updatedEngineModel);
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_MODIFIED, eventResult,
						user.getName());

				serverWorker.reloadEnginesFromServer();
				Engine result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
						updatedEngineModel);
				return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
			} catch (ServerException e) {
				// Server-side failures, such as a duplicate or missing name, reach the caller as
				// the response carried by the ServerException.
				return e.getResponse();
			}
		} else {
			// The stored engine names a server that has no worker; the 400 carries that server id.
			return ExceptionUtils.toResponse("cannotFindServerModel", new HashMap<String, String>() {
				{
					put("originalEngineModel", originalEngineModel.getServerId());
				}
			}, Response.Status.BAD_REQUEST);
		}
	}

	// Permission is checked on the job named in the command (MODIFY on that job), not on the
	// resources scope. Aborting a DISCONNECTED job is special. The job is first dropped from the
	// job resource as unresponsive, and the command is still forwarded when the engine and its
	// server exist. The server's answer or error is then ignored, and the caller gets an empty
	// 200.
	@Operation(tags = "Resources", operationId = "SendEngineCommand", summary = "Send Engine Command", description = "Send a command to the engine, for example to stop the execution of the current job", responses = {
			@ApiResponse(description = "The engine to which the command was sent", content = @Content(schema = @Schema(implementation = Engine.class))) })

	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{engineId}/command")
	@Consumes({ javax.ws.rs.core.MediaType.APPLICATION_JSON })
	@PUT
	public Response schedulerSendEngineCommand(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The ID of the engine which should execute the command") @PathParam("engineId") String engineId,
			@Parameter(description = "The command to execute") EngineCommand engineCommand) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// May be null for an unknown engine. The job checks still run, and the null only skips
		// forwarding below.
		EngineModel engineModel = getEngineFromId(engineId);
		JobDetailsModel jobDetailsModel = schedulerApplication.getJobResource()
				.getJobDetailsModel(engineCommand.getJobId());
		if (jobDetailsModel == null) {
			return ExceptionUtils.toResponse("cannotFindJobSpecifiedId");
		}

		JobModel jobModel = jobDetailsModel.getSettings();
		JobModel result = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobModel);
		if (!result.getUserPermissions().contains(Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, javax.ws.rs.core.Response.Status.FORBIDDEN);
		}

		boolean askedToAbortDisconnectedJob = false;
		// Only the pair DISCONNECTED and ABORT takes this path. Another command on a disconnected
		// job, or an abort of a running job, goes only through the engine's server.
		if (jobModel != null && jobModel.getExecutionState() == ExecutionState.DISCONNECTED
				&& engineCommand.getCommand() == Command.ABORT) {
			// The job is removed before the engine is contacted, so the abort takes effect on the
			// scheduler side even if the engine is unreachable.
			schedulerApplication.getJobResource().removeUnresponsiveJob(engineCommand.getJobId());
			askedToAbortDisconnectedJob = true;
		}

		if (engineModel != null) {
			ServerWorker serverWorker = schedulerApplication.getServerResource().getServerWorkers()
					.get(engineModel.getServerId());
			if (serverWorker != null) {
				try {
					EngineModel responseEngineModel = serverWorker.callApi(
							"/v1/server/engines/" + engineId + "/command", "PUT", engineCommand,
							new GenericType<EngineModel>() {
							});

					serverWorker.reloadEnginesFromServer();

					Engine response = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
							responseEngineModel);
					// With the flag set, a successful answer is not returned here; control falls
					// through to the empty 200 below.
					if (!askedToAbortDisconnectedJob) {
						return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build();
					}
				} catch (ServerException e) {
					// Server errors are swallowed only for a disconnected abort, since the job has
					// already been removed locally.
					if (!askedToAbortDisconnectedJob) {
						return e.getResponse();
					}
				}
			}
		}

		// The empty 200 is returned whatever happened at the engine; for example, with a missing
		// engine, a missing worker or a server error.
		if (askedToAbortDisconnectedJob) {
			return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
		} else {
			// Reached when the engine or its worker is missing for an ordinary command. The error
			// names the command that could not be sent.
			return ExceptionUtils.toResponse("cannotSendCommandEngineJob", new HashMap<String, String>() {
				{
					put("engineCommandModel", "" + engineCommand.getCommand());
				}
			});
		}
	}
}
