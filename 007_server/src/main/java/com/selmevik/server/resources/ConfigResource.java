/*
 * Handles the REST calls under /v1/server/config through which a scheduler identifies this engine
 * server, pushes configuration to it and keeps managing it. getId is the one method without an
 * authenticated user; it hands out the instance id together with a fresh nonce and a token derived
 * from them. Every other endpoint first requires the built-in API user identifier. The refresh
 * endpoints pass licence sources, the licence and execution profiles to ServerApplication. ping
 * records which scheduler manages the server in three fields, and turns away a different scheduler
 * until the last accepted ping is older than the configured tombstone duration.
 */
package com.selmevik.server.resources;

import com.selmevik.automate.utils.api.internal.configuration.VersionedModel;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.engine.ServerId;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.utils.NameResolver;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.server.ServerApplication;

import io.dropwizard.auth.Auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/server/config")
@Produces(MediaType.APPLICATION_JSON)
public class ConfigResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigResource.class);

  private ServerApplication serverApplication;

  /**
   * Id of the scheduler whose ping was last accepted; null until the first accepted ping.
   */
  private String lastSchedulerId;
  /**
   * Host name resolved for lastSchedulerId when that scheduler took over, used in warnings and in
   * the rejection sent to other schedulers.
   */
  private String lastSchedulerHost;
  /**
   * UTC time of the last accepted ping. It is set together with lastSchedulerId, so it is non-null
   * whenever that id is.
   */
  private DateTime lastPingDateTime;

  private NameResolver nameResolver;

  public ConfigResource(ServerApplication serverApplication) {
    this.serverApplication = serverApplication;
    // The resolver takes the name-resolution timeout from configuration and is used by ping to
    // name the calling host.
    this.nameResolver = new NameResolver(serverApplication.getConfiguration().getNameResolutionTimeout());
  }

  @Path("/id")
  @GET
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getId(@QueryParam("schedulerId") String schedulerId) {
    // A null scheduler id, or one shorter than 16 characters, gets 400 invalidSchedulerId before
    // any token is made; for example, a 15-character id is rejected.
    if (schedulerId == null || schedulerId.length() < 16) {
      return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("invalidSchedulerId")).build();
    }
    ServerId serverId = new ServerId();
    serverId.setId(serverApplication.getInstanceId());
    // A new random nonce on each call means the token computed from the scheduler id and this
    // nonce differs between calls, even for the same scheduler.
    serverId.setNonce(UUID.randomUUID().toString());
    String apiToken = serverApplication.getBearerAuthenticator().getTokenFromApiSecret(schedulerId, serverId.getNonce());
    serverId.setKey(apiToken);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(serverId).build();
  }

  @Path("/id")
  @PUT
  public Response generateNewId (@Auth BearerUser user) {
    // Only a principal carrying the built-in API_USER identifier may go on; any other gets 401
    // userNotAllowedToUseApi. Each endpoint below repeats this check.
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }
    LOGGER.info("Refreshing ID, current ID: " + serverApplication.getInstanceId());
    // The new random UUID replaces the instance id, so later getId and ping responses return it;
    // the old id is logged first because it is gone after this call.
    serverApplication.updateInstanceId(UUID.randomUUID().toString());
    LOGGER.info("Refreshed ID: " + serverApplication.getInstanceId());
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(serverApplication.getInstanceId()).build();
  }

  @Path("/nuixLicenceSources")
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response refreshNuixLicenceSources(@Auth BearerUser user,
      VersionedModel<NuixLicenseSourceModel> nuixLicenceSourcesModel) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }
    LOGGER.info("Received Nuix licence sources version " + nuixLicenceSourcesModel.getVersion());
    // Sources are keyed by their id, so when two share an id the later one in the list wins. The
    // map is built in full and handed over in one call rather than merged here.
    Map<String, NuixLicenseSourceModel> nuixLicenceSources = new HashMap<String, NuixLicenseSourceModel>();
    for (NuixLicenseSourceModel nuixLicenseSource : nuixLicenceSourcesModel.getModels()) {
      nuixLicenceSources.put(nuixLicenseSource.getId(), nuixLicenseSource);
    }
    serverApplication.setServerNuixLicenceSources(nuixLicenceSources);
    // Echoing the received version tells the caller which version was applied.
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(nuixLicenceSourcesModel.getVersion()).build();
  }

  // The scheduler posts to the former name, rampivaLicence.
  @Path("/{licencePath: selmevikLicence|rampivaLicence}")
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response refreshSelmevikLicence(@Auth BearerUser user,
      VersionedModel<SelmevikLicenceModel> selmevikLicenceModel) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }
    LOGGER.info("Received Selmevik Licence version " + selmevikLicenceModel.getVersion());
    SelmevikLicenceModel selmevikLicence = null;
    // Only the last model in the list is kept; an empty list leaves null, and null is what gets
    // passed on.
    for (SelmevikLicenceModel licence : selmevikLicenceModel.getModels()) {
      selmevikLicence = licence;
    }
    serverApplication.setServerSelmevikLicence(selmevikLicence);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(selmevikLicenceModel.getVersion()).build();
  }

  @Path("/executionProfiles")
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response refreshExecutionProfiles(@Auth BearerUser user,
      VersionedModel<ExecutionProfileModel> executionProfiles) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }
    LOGGER.info("Received Execution Profiles version " + executionProfiles.getVersion());
    // Keyed by profile id the same way as the licence sources, so a duplicate id keeps the later
    // profile.
    Map<String, ExecutionProfileModel> executionProfilesMap = new HashMap<String, ExecutionProfileModel>();
    for (ExecutionProfileModel executionProfile : executionProfiles.getModels()) {
      executionProfilesMap.put(executionProfile.getId(), executionProfile);
    }
    serverApplication.setServerExecutionProfiles(executionProfilesMap);
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(executionProfiles.getVersion()).build();
  }

  @Path("/ping")
  @GET
  public Response ping(@Auth BearerUser user, @QueryParam("serverId") String serverId,
      @QueryParam("enableCentralizedLogging") boolean enableCentralizedLogging, @Context HttpServletRequest request) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }
    // serverId is the calling scheduler's id; it is compared with lastSchedulerId to detect a
    // change of manager.
    if (serverId == null) {
      return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("missingServerId")).build();
    }

    // The takeover check applies only when a different scheduler already held the server; the
    // first ping, or a repeat ping from the same scheduler, skips it.
    if (lastSchedulerId != null && !lastSchedulerId.equals(serverId)) {
      String currentSchedulerHost = this.nameResolver.getRemoteName(request);
      // Milliseconds since the last accepted ping, compared directly with the configured tombstone
      // duration. For example, with a duration of 60000 and a last ping 20000 ms ago, 20000 <
      // 60000, so the new scheduler is refused; once 60000 ms have passed it may take over.
      long age = DateTime.now(DateTimeZone.UTC).getMillis() - lastPingDateTime.getMillis();
      if (age < this.serverApplication.getConfiguration().getSchedulerTombstoneDuration()) {
        LOGGER.warn("Attempted to managed Engine Server from Scheduler " + currentSchedulerHost
            + " but Engine Server is already managed by Scheduler " + lastSchedulerHost);
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new TranslationResponseStatus("engineServerManagedByDifferentInstance",
                new HashMap<String, String>() {
                  {
                    put("lastSchedulerHost", lastSchedulerHost);
                  }
                }))
            .build();
      }
    }

    // The host is resolved only when a scheduler takes over management, not on every ping.
    if (lastSchedulerId == null || !lastSchedulerId.equals(serverId)) {
      lastSchedulerHost = this.nameResolver.getRemoteName(request);
      LOGGER.info("Managing Engine Server by Scheduler " + lastSchedulerHost);
    }
    // Refreshed on every accepted ping, so a scheduler that keeps pinging keeps restarting the
    // tombstone window and holds on to the server.
    lastSchedulerId = serverId;
    lastPingDateTime = DateTime.now(DateTimeZone.UTC);

    LogHandler logHandler = LogHandler.getInstance();
    // Each ping applies the scheduler's current centralized-logging flag to the shared LogHandler;
    // when the query parameter is absent, the primitive boolean is false.
    logHandler.updateLogHandler(enableCentralizedLogging);

    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(serverApplication.getInstanceId()).build();
  }
}
