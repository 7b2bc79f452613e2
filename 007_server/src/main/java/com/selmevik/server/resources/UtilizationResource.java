/*
 * Keeps operation utilization models in a concurrent map keyed by each model's utilization id.
 * Server code adds them through addUtilization; an API user lists them with GET and deletes one
 * with DELETE, passing the plain utilization id in the path. The GET returns only the values, so
 * callers take the id from each model.
 */
package com.selmevik.server.resources;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.utilization.OperationUtilizationModel;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.server.ServerApplication;

import io.dropwizard.auth.Auth;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Keeps the engines' operation utilization in memory until the caller deletes
 * it by its utilization id.
 */
@Path("/v1/server/utilization")
@Produces(MediaType.APPLICATION_JSON)
public class UtilizationResource {
  /**
   * A concurrent map, so adds and HTTP deletes on different threads need no further locking.
   */
  private Map<String, OperationUtilizationModel> utilizations;

  public UtilizationResource(ServerApplication serverApplication) {
    this.utilizations = new ConcurrentHashMap<String, OperationUtilizationModel>();
  }

  @GET
  public Response getUtilizations(@Auth BearerUser user) {
    // Callers without the built-in API-user identifier get 401 with the translation key and no
    // data.
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // A new list built from the values, so the body is a snapshot and not the live map.
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ArrayList<OperationUtilizationModel>(utilizations.values())).build();
  }

  public void addUtilization(OperationUtilizationModel event) {
    // Keyed by getUtilizationId, so two models that both carry "u-1" leave only the later one
    // stored. A null id makes the put throw NullPointerException.
    utilizations.put(event.getUtilizationId(), event);
  }

  @DELETE
  @Path("/{id}")
  public Response removeUtilization(@Auth BearerUser user, @PathParam("id") String id) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // The id is used as given, with no decoding, and an id that is not present still answers 200.
    utilizations.remove(id);

    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TranslationResponseStatus("eventsRemoved")).build();
  }
}
