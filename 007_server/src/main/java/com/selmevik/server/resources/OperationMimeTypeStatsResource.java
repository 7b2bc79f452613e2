/*
 * Keeps operation MIME-type statistics events in memory until a client deletes them.
 * addOperationStats stores each event under a random UUID key. GET returns the whole key-to-event
 * map, and DELETE removes one entry by that key. A ConcurrentHashMap lets events be added while
 * requests read or delete, with no explicit locking.
 */
package com.selmevik.server.resources;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.server.ServerApplication;

import io.dropwizard.auth.Auth;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/server/operationStats")
@Produces(MediaType.APPLICATION_JSON)
public class OperationMimeTypeStatsResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationMimeTypeStatsResource.class);

  private ServerApplication serverApplication;

  /**
   * Keys are generated here, so clients learn them only from the GET response before deleting
   * entries.
   */
  private Map<String, OperationMimeTypeStats> operationStats;

  public OperationMimeTypeStatsResource(ServerApplication serverApplication) {
    this.serverApplication = serverApplication;
    this.operationStats = new ConcurrentHashMap<String, OperationMimeTypeStats>();
  }

  @GET
  public Response getOperationStats(@Auth BearerUser user) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // The live map itself is serialized, not a copy, so entries added during serialization may or
    // may not appear.
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(operationStats).build();
  }

  public void addOperationStats(OperationMimeTypeStats event) {
    // A null event would be rejected, since ConcurrentHashMap does not accept null values.
    operationStats.put(UUID.randomUUID().toString(), event);
  }

  @DELETE
  @Path("/{id}")
  public Response removeOperationStats(@Auth BearerUser user, @PathParam("id") String id) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // Removing an unknown id changes nothing and still returns 200 eventsRemoved.
    operationStats.remove(id);

    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TranslationResponseStatus("eventsRemoved")).build();
  }
}
