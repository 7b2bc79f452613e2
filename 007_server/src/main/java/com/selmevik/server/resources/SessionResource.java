/*
 * Keeps licence session events in a concurrent map keyed by each event's own id. Server code adds
 * them through addEvent; an API user lists them with GET and removes one with DELETE, passing that
 * id Base64-encoded in the path. The GET body is a list of the values, so callers read each id
 * from the event itself.
 */
package com.selmevik.server.resources;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.server.ServerApplication;

import io.dropwizard.auth.Auth;

import java.util.ArrayList;
import java.util.Base64;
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
 * Keeps the engines' licence session events in memory until the caller
 * deletes them by their Base64-encoded id.
 */
@Path("/v1/server/session")
@Produces(MediaType.APPLICATION_JSON)
public class SessionResource {
  private Map<String, EventInfo> events;

  public SessionResource(ServerApplication serverApplication) {
    this.events = new ConcurrentHashMap<String, EventInfo>();
  }

  @GET
  public Response getEvents(@Auth BearerUser user) {
    // Callers without the built-in API-user identifier get 401 with the translation key and no
    // events.
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // Copies the values into a new list, so the response is a snapshot and not the live map view.
    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new ArrayList<EventInfo>(events.values())).build();
  }

  public void addEvent(EventInfo event) {
    // Keyed by getId, so an event whose id is already present replaces the stored one. A null id
    // makes put throw NullPointerException, because ConcurrentHashMap takes no null keys.
    events.put(event.getId(), event);
  }

  @DELETE
  @Path("/{id}")
  public Response removeEvent(@Auth BearerUser user, @PathParam("id") String id) {
    if (!user.getIdentifiers().contains(
        new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
      return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
    }

    // The path segment is Base64-decoded and the bytes are turned into a String with the platform
    // charset before lookup. Input that is not valid Base64 makes the decoder throw
    // IllegalArgumentException, so nothing is removed. A decoded id that is not present still
    // answers 200.
    events.remove(new String(Base64.getDecoder().decode(id)));

    return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
        .entity(new TranslationResponseStatus("eventsRemoved")).build();
  }
}
