/*
 * Exposes REST endpoints under /v1/scheduler/resources/servers to list, add, update, command and
 * delete engine servers. The in-memory map from server ID to ServerWorker is the live registry
 * that every endpoint reads and changes; the configuration DAO only mirrors it for persistence.
 * Each endpoint first asserts the SCHEDULER module licence. Listing filters servers by the
 * caller's VIEW permission, while the changing endpoints require MODIFY on the built-in RESOURCES
 * scope. Adding validates the server, schedules its worker on a daemon Timer at the ping interval,
 * persists it, fires a webhook event and records utilization. At startup,
 * initializeServersFromStore must run to refill the registry from the store, since the map starts
 * empty.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ServerException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.models.api.server.ServerCommand;
import com.selmevik.automate.utils.models.api.server.ServerStatus;
import com.selmevik.automate.utils.models.api.server.ServerSubmission;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizedEnum;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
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

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * One instance holds the registry for the scheduler application; ServerWorker instances receive
 * this resource as a constructor argument, so workers and request threads share the same map.
 */
@Path("/v1/scheduler/resources/servers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ServerResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerResource.class);
  /**
   * Resolves localized message text, such as engine-state descriptions and the duplicate-ID error,
   * from the "SchedulerText" bundle.
   */
  private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
  private SchedulerApplication schedulerApplication;
  /**
   * Keyed by server ID. A ConcurrentHashMap lets request threads iterate values while other
   * threads put or remove entries without a ConcurrentModificationException.
   */
  private Map<String, ServerWorker> serverWorkers;
  private UUID uuid;
  
  /**
   * The registry starts empty; entries arrive only through addServer, either from a REST call or
   * from initializeServersFromStore.
   */
  public ServerResource(SchedulerApplication schedulerApplication) {
    this.schedulerApplication = schedulerApplication;
    uuid = UUID.randomUUID();
    serverWorkers = new ConcurrentHashMap<String, ServerWorker>();
  }

  @Operation(tags = {"Resources"}, operationId = "GetServers", summary = "Get Servers", description = "Get the list of servers", responses = {
      @ApiResponse(description = "The list of servers", content = @Content(array = @ArraySchema(schema = @Schema(implementation = Server.class))))
  })
  @SecurityRequirement(name = "Bearer_Token")
  @GET
  public Response getServers(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
    
    List<Server> allowedServers = new ArrayList<Server>();

    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

    for (ServerWorker serverWorker : serverWorkers.values()) {
      // The Server returned by setUserPermissions carries this user's permissions, and that set
      // alone decides whether the server is listed.
      Server result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, serverWorker.getModel());

      if (result.getUserPermissions().contains(Permission.VIEW)) {
        allowedServers.add(result);
      }
    }
    
    // Sorting before hashing keeps the hash independent of the map's iteration order, so the
    // same set of visible servers always yields the same hash.
    allowedServers.sort(Comparator.comparing(Server::getName, String.CASE_INSENSITIVE_ORDER));

    // The hash of the filtered, sorted list is the version key, so two users who see the same
    // servers share the same key.
    String lastModified = ResponseCache.getInstance().hashObject(allowedServers);

    try {
      // getResponse throws CacheException when it cannot serve the request from cache; the catch
      // block is the normal path that builds the real body. The short session ID is appended to
      // the ETag, so the tag differs per session even when the hash is the same.
      return ResponseCache.getInstance().getResponse(lastModified, request);
    } catch (CacheException e) {
      //Generate actual response
      return Response
        .status(Response.Status.OK)
        .header("ETag", lastModified + "-" + user.getShortSessionId())
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(allowedServers)
        .build();
    }
  }
  
  /**
   * Records a server for licence utilization. It first tries to insert the utilization row and
   * falls back to an update when the insert raises a StatementException. It then wraps that single
   * server in a new UtilizationRecords with a random ID and passes it to the licence session's
   * asynchronous tracker.
   */
  private void trackServerUtilization(Server serverModel) {
    com.selmevik.automate.utils.utilization.Server server = new com.selmevik.automate.utils.utilization.Server();
    server.setServerId(serverModel.getId());
    server.setServerName(serverModel.getName());
    
    try {
      schedulerApplication.getUtilizationDaoV2().addServer(server);
    } catch (StatementException e) {
      schedulerApplication.getUtilizationDaoV2().updateServer(server);
    }
    
    UtilizationRecords utilizationRecords = new UtilizationRecords();
    utilizationRecords.setId(UUID.randomUUID().toString());
    
    Set<com.selmevik.automate.utils.utilization.Server> servers = new HashSet<com.selmevik.automate.utils.utilization.Server>();
    utilizationRecords.setServers(servers);
    servers.add(server);
    
    schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
  }

  @Operation(tags = {"Resources"}, operationId = "DeleteServer", summary = "Delete Server", description = "Delete the server with the specified ID. If the servers has engines associated, the engines will be removed from the server, except for engines which are running jobs", responses = {
    @ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
    @ApiResponse(responseCode = "400", description = "Invalid server ID, or server has engines which cannot be deleted because they are running jobs")})
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{serverId}")
  @DELETE
  public Response deleteServer(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(description = "The ID of the server to delete") @PathParam("serverId") String serverId) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
    
    LOGGER.info("Received request to delete server " + serverId);

    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

    if (!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }
    
    // A missing worker means the ID was never registered or was already deleted.
    ServerWorker serverWorker = serverWorkers.get(serverId);
    
    if (serverWorker == null) {
      //Server worker was already removed, server does not exist
      return ExceptionUtils.toResponse("invalidServerId", (HashMap<String, String>) null);
    }

    StringBuilder errorMessage = new StringBuilder();
    List<EngineModel> engineModels = new ArrayList<EngineModel>();
    
    // The engines are copied into a local list so the state check walks a fixed snapshot even if
    // the worker changes its own list meanwhile.
    if (serverWorker != null && serverWorker.getEngineModels() != null) {
      engineModels.addAll(serverWorker.getEngineModels());
    }
    
    for (EngineModel engineModel : engineModels) {
      // For example, engine A RUNNING and engine B FINISHED give two localized fragments joined as
      // "<A text>, <B text>"; an engine in any other state adds nothing.
      if (engineModel.getStatus().equals(EngineStatus.RUNNING) || engineModel.getStatus().equals(EngineStatus.PENDING) || engineModel.getStatus().equals(EngineStatus.FINISHED)) {
        if (errorMessage.length() > 0) {
          errorMessage.append(", ");
        }

        errorMessage.append(iu.getFormattedString("ServerResource.EngineInState", new Object[] {engineModel.getName(), new LocalizedEnum("SchedulerText", engineModel.getStatus()).toString()}));
      }
    }

    // This step runs before the error check below. A cloud-tagged server therefore has its engines
    // removed even when deletion is then refused because of the states recorded above. A failed
    // removal is only logged.
    if (TagsUtil.hasTag(TagsUtil.CLOUD_INSTANCE_ID, serverWorker.getModel().getTags())) {
      //Cloud server was manually removed, remove all Engines so license can be sent back to Cloud
      LOGGER.info("Removing all Engines before sending license to Cloud server");

      try {
        serverWorker.removeAllEngines();
      } catch (ServerException e) {
        LOGGER.error("Cannot remove engines", e);
      }
    }

    // Any blocking engine ends the request here, before the map or the store is touched.
    if (errorMessage.length() > 0) {
      final String finalErrorMessage = errorMessage.toString();

      return ExceptionUtils.toResponse("errorDeletingServer", new HashMap<String, String>() {{
        put("errorMessage", finalErrorMessage);
      }});
    }
    
    // The model and its name are captured before removal so the event and response can still use
    // them afterwards.
    Server deletedServer = serverWorker.getModel();
    final String serverName = serverWorker.getModel().getName();

    // remove returns null if a concurrent delete already took this worker. Only the request that
    // actually removed it goes on to delete the stored row, fire the event and cancel the worker,
    // so these steps happen once.
    serverWorker = serverWorkers.remove(serverId);
    
    if (serverWorker == null) {
      //Server worker was already removed, server does not exist
      return ExceptionUtils.toResponse("invalidServerId", (HashMap<String, String>) null);
    }

    schedulerApplication.getSchedulerConfigurationDao().deleteServer(serverId);
    
    Server eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedServer);

    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_SERVER_DELETED, eventResult, user.getName());
    
    // Cancelling the TimerTask stops all further scheduled pings for this server.
    serverWorker.cancel();

    return Response
      .status(Response.Status.OK)
      .type(MediaType.APPLICATION_JSON_TYPE)
      .entity(new TranslationResponseStatus("serverRemoved", new HashMap<String, String>() {{
        put("serverName", serverName);
      }}))
      .build();
  }

  @Operation(tags = {"Resources"}, operationId = "UpdateServer", summary = "Update Server", description = "Update the server with the specified ID", responses = {
      @ApiResponse(description = "The updated server", content = @Content(schema = @Schema(implementation = Client.class))),
      @ApiResponse(responseCode = "400", description = "A server with the same name already exists")}
  )
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{serverId}")
  @PUT
  public Response updateServer(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(description = "The ID of the server to update") @PathParam("serverId") String serverId, @Parameter(description = "The information to update the server with", schema = @Schema(implementation = ServerSubmission.class)) Server server) throws GeneralSecurityException {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
    
    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
    
    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    ServerWorker originalServerWorker = serverWorkers.get(serverId);
    
    if (originalServerWorker == null) {
      return ExceptionUtils.toResponse("invalidServerId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    Server originalServer = originalServerWorker.getModel();

    if (server.getName() != null) {
      for (ServerWorker serverWorker : serverWorkers.values()) {
        if (serverWorker == originalServerWorker) {
          continue;
        }

        if (serverWorker.getModel().getName().equals(server.getName())) {
          return ExceptionUtils.toResponse("serverSameNameExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }
      }
      
      originalServer.setName(server.getName());
    }

    if (server.getDescription() != null) {
      originalServer.setDescription(server.getDescription());
    }
    
    if (server.getWhitelistedCertFingerprints() != null) {
      // Fingerprints are normalized before being stored, and the worker's client is re-initialized
      // so connections use the new set immediately.
      originalServer.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(server.getWhitelistedCertFingerprints()));
      originalServerWorker.initializeClient();
    }

    // Upsert: an update that affects zero rows means the server is not yet stored, so it is
    // inserted.
    if (schedulerApplication.getSchedulerConfigurationDao().updateServer(originalServer) == 0) {
      schedulerApplication.getSchedulerConfigurationDao().addServer(originalServer);
    }
    
    Server eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalServer);

    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_SERVER_MODIFIED, eventResult, user.getName());
    
    trackServerUtilization(originalServer);

    // A new Server built from the stored model receives the caller's permissions, and that object
    // is returned in the response.
    Server responseServer = new Server(originalServer);
    Server result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, responseServer);

    return Response
      .status(Response.Status.OK)
      .type(MediaType.APPLICATION_JSON_TYPE)
      .entity(result)
      .build();
  }

  @Operation(tags = {"Resources"}, operationId = "SendServerCommand", summary = "Send Server Command", description = "Send a command to the server with the specified ID, for example to enter maintenance", responses = {
    @ApiResponse(responseCode = "200", description = "The command execution status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
    @ApiResponse(responseCode = "400", description = "Invalid server ID")
  })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{serverId}/command")
  @PUT
  public Response sendServerCommand(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(description = "The ID of the server to send the command to") @PathParam("serverId") String serverId, @Parameter(description = "The command") ServerCommand serverCommand) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
    
    LOGGER.info("Received command " + serverCommand + " for server " + serverId);

    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }

    ServerWorker serverWorker = serverWorkers.get(serverId);

    if (serverWorker == null) {
      return ExceptionUtils.toResponse("invalidServerId", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    try {
      ResponseStatus responseStatus = serverWorker.sendCommand(serverCommand);

      return Response
        .status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(responseStatus)
        .build();
    } catch (ServerException e) {
      return ExceptionUtils.toResponse("cannotSendServerCommand", (HashMap<String, String>) null, e);
    }
  }

  @Operation(tags = {"Resources"}, operationId = "AddServer", summary = "Add Server", description = "Add a new server", responses = {
      @ApiResponse(description = "The server that was added", content = @Content(schema = @Schema(implementation = Server.class))),
      @ApiResponse(responseCode = "400", description = "Invalid server name or URL, or a server with the same name or URL already exists")})
  @SecurityRequirement(name = "Bearer_Token")
  @POST
  @Consumes("application/json")
  public Response addServer(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(description = "The server to add", schema = @Schema(implementation = ServerSubmission.class)) Server server) throws GeneralSecurityException {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
    
    Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
    }
    
    server.setId(null);
    
    if (server.getWhitelistedCertFingerprints() != null) {
      server.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(server.getWhitelistedCertFingerprints()));
    }
    
    return addServer(user, server, false);
  }

  public Response addServer(BearerUser user, Server server, boolean initializing) throws GeneralSecurityException {
    LOGGER.info("Registering server " + server.getName());
    
    if (server.getName() == null || server.getName().trim().length() == 0) {
      return ExceptionUtils.toResponse("serverInvalidName", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    if (server.getUrl() == null || server.getUrl().trim().length() == 0) {
      return ExceptionUtils.toResponse("serverInvalidUrl", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    for (ServerWorker serverWorker : serverWorkers.values()) {
      if (serverWorker.getModel().getName().equals(server.getName())) {
        return ExceptionUtils.toResponse("serverExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
      }
    }

    for (ServerWorker existingServerWorker : serverWorkers.values()) {
      if (existingServerWorker.getModel().getUrl().trim().equalsIgnoreCase(server.getUrl().trim())) {
        return ExceptionUtils.toResponse("serverExists", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
      }
    }

    server.setError(null);
    // The worker receives this resource, which it can use to reach the shared registry.
    ServerWorker serverWorker = new ServerWorker(schedulerApplication, this, server);
    
    if (!initializing) {
      // A live add runs the worker once synchronously so its status and ID are known before
      // replying. At startup, the Timer's immediate first tick does this instead.
      serverWorker.run();
    }
    
    // If the assigned ID already belongs to a different registered model, the new server is marked
    // ERROR with a message naming the existing server.
    if (server.getId() != null) {
      Server existingServer = getServerWithId(server.getId());
      
      if (existingServer != null && existingServer != server) {
        server.setStatus(ServerStatus.ERROR);
        server.setError(iu.getFormattedString("ServerResource.ExistsWithDifferentName", existingServer.getName()));
      }
    }
 
    server.setDefaults();
    
    // For a live add, any status other than INITIALIZED returns 500 with the worker's error text.
    // This happens before the Timer is scheduled and before the server is stored, so nothing is
    // left registered. Startup loading skips this check and registers servers regardless of
    // status.
    if (server.getStatus() != ServerStatus.INITIALIZED && !initializing) {
      return Response
          .status(Response.Status.INTERNAL_SERVER_ERROR)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("errorAddingServer", new HashMap<String, String>() {{
            put("message", server.getError());
          }}))
          .build();
    }

    // One daemon Timer thread per server, so it does not keep the JVM alive. The first run is
    // immediate and later runs repeat every configured ping interval, in milliseconds as Timer
    // expects.
    Timer timer = new Timer(true);
    timer.schedule(serverWorker, 0, schedulerApplication.getConfiguration().getServerPingInterval());
    
    if (!initializing) {
      // The same upsert pattern as in updateServer; only live adds persist and fire
      // ENGINE_SERVER_ADDED, since startup servers came from the store.
      if (schedulerApplication.getSchedulerConfigurationDao().updateServer(server) == 0) {
        schedulerApplication.getSchedulerConfigurationDao().addServer(server);
      }

      Server eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, server);
      schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ENGINE_SERVER_ADDED, eventResult, user.getName());
    }

    // Without an ID the worker cannot be keyed in the map, so its Timer is cancelled to stop the
    // pings.
    if (server.getId() == null) {
      //Error adding server
      timer.cancel();
      return Response
          .status(Response.Status.INTERNAL_SERVER_ERROR)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("errorAddingServerNoId"))
          .build();
    }

    serverWorkers.put(server.getId(), serverWorker);
    trackServerUtilization(server);

    Server result;

    // At startup there is no user, so the model is returned without per-user permissions.
    if (user != null) {
      result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, server);
    } else {
      result = server;
    }

    return Response
        .status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(result)
        .build();
  }

  /**
   * Returns the live map itself, so callers see and cause changes to the registry directly.
   */
  public Map<String, ServerWorker> getServerWorkers() {
    return serverWorkers;
  }
  
  /**
   * Loads every stored server into the registry. Entries tagged with a cloud instance ID are
   * deleted from the store instead of being loaded. All others go through addServer in
   * initializing mode. Validation failures there only produce a response that is ignored, so such
   * a server is simply not loaded. A GeneralSecurityException is logged and the loop continues
   * with the next server.
   */
  public void initializeServersFromStore() {
    LOGGER.info("Initializing Servers from store");
    
    List<Server> servers = schedulerApplication.getSchedulerConfigurationDao().getServers();
    
    for (Server server : servers) {
      if (server.getTags() != null && server.getTags().get(TagsUtil.CLOUD_INSTANCE_ID) != null) {
        //This is a deployed Cloud instance and should be deleted
        schedulerApplication.getSchedulerConfigurationDao().deleteServer(server.getId());
      } else {
        try {
          addServer(null, server, true);
        } catch (GeneralSecurityException e) {
          LOGGER.error("Cannot add server " + server, e);
        }
      }
    }
  }
  
  /**
   * The null check is required because ConcurrentHashMap.get throws NullPointerException for a
   * null key; an unknown or null ID yields null.
   */
  public Server getServerWithId(String id) {
    ServerWorker serverWorker = (id != null) ? serverWorkers.get(id) : null;
    
    if (serverWorker != null) {
      return serverWorker.getModel();
    }
    
    return null;
  }
}
