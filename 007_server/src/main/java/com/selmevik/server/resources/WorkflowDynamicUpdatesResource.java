/*
 * Keeps workflow dynamic updates in a concurrent map under random UUID keys. Server code adds them
 * through addWorkflowDynamicUpdate; an API user reads the whole map with GET and deletes single
 * entries with DELETE by key. Because the keys are generated here, the GET body, which is the map
 * itself, is the only source of the ids the delete accepts.
 */
package com.selmevik.server.resources;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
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

/**
 * Keeps the workflow changes that running jobs made in memory until the caller
 * deletes them by id.
 */
@Path("/v1/server/workflowDynamicUpdate")
@Produces(MediaType.APPLICATION_JSON)
public class WorkflowDynamicUpdatesResource {
  /**
   * A concurrent map, so adds and HTTP deletes on different threads need no further locking.
   * Entries stay until deleted.
   */
  private Map<String, WorkflowDynamicUpdate> workflowDynamicUpdates;

  public WorkflowDynamicUpdatesResource(ServerApplication serverApplication) {
    this.workflowDynamicUpdates = new ConcurrentHashMap<String, WorkflowDynamicUpdate>();
  }

  @GET
  public Response getWorkflowDynamicUpdates(@Auth BearerUser user) {
    // Only callers holding the built-in API-user identifier get past this check; the rest get 401
    // with the translation key.
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // The map is returned whole, so the serialized body pairs each generated key with its update.
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(workflowDynamicUpdates).build();
  }

  public void addWorkflowDynamicUpdate(WorkflowDynamicUpdate event) {
    // A fresh UUID per call, so the same update added twice is stored twice under different keys.
    workflowDynamicUpdates.put(UUID.randomUUID().toString(), event);
  }

  @DELETE
  @Path("/{id}")
  public Response removeWorkflowDynamicUpdate(@Auth BearerUser user, @PathParam("id") String id) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // Removing a key that is not present changes nothing, and the request still answers 200 with
    // eventsRemoved.
    workflowDynamicUpdates.remove(id);

    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TranslationResponseStatus("eventsRemoved")).build();
  }
}
