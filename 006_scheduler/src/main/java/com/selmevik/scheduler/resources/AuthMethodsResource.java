/*
 * Builds a map from each enabled user service's name to the login method it offers, and serves
 * that map at a GET endpoint. The public no-argument method treats the caller as localhost. The
 * endpoint instead decides from the request's remote address, which controls whether
 * localhost-only internal credentials appear. The response's ETag is a hash of the map.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.models.internal.user.LdapUserService;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.UmsUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.SchedulerComponent;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;
import com.selmevik.scheduler.utils.HttpAddressUtils;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/authMethods")
@Produces(MediaType.APPLICATION_JSON)
public class AuthMethodsResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AuthMethodsResource.class);

  private SchedulerApplication schedulerApplication;
  private SchedulerConfiguration schedulerConfiguration;

  public static final String USERNAME_PASSWORD = "UsernamePassword";
  public static final String OIDC_MICROSOFT = "OidcMicrosoft";
  public static final String OIDC_GENERIC = "Oidc";

  public AuthMethodsResource(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
    this.schedulerApplication = schedulerApplication;
    this.schedulerConfiguration = schedulerConfiguration;
  }

  /**
   * Treats the caller as localhost, so internal credentials restricted to localhost are included.
   */
  public Map<String, String> getAuthMethods() {
    return getRestrictedAuthMethods(true);
  }

  /**
   * Services are visited in the order returned, so when two share a name the later one wins. The
   * internal credentials entry is added last and replaces any service with the same display name.
   */
  public Map<String, String> getRestrictedAuthMethods(boolean addressIsLocalhost) {
    Map<String, String> authMethods = new HashMap<>();

    for (UserService userService : schedulerApplication.getUsersResource().getUserServices()) {
      // A null or false enabled flag skips the service. Only an explicit false for authentication
      // skips it, so a null there counts as on.
      if (userService.getEnabled() != Boolean.TRUE || userService.getEnableAuthentication() == Boolean.FALSE) {
        // Skip user services that are disabled or have authentication turned off
        continue;
      }

      if (userService instanceof LdapUserService || userService instanceof UmsUserService) {
        authMethods.put(userService.getName(), USERNAME_PASSWORD);
      } else if (userService instanceof OidcUserService) {
        OidcUserServiceClient oidcUserServiceClient =
            schedulerApplication.getUsersResource().getOidcUserServiceClient(userService.getId());
        // An OIDC service is left out when there is no client for its id or its settings fail
        // validation.
        if (oidcUserServiceClient != null && oidcUserServiceClient.validOidcSetting()) {
          authMethods.put(userService.getName(), oidcUserServiceClient.getAuthMethodType());
        }
      }
    }

    // Internal credentials are offered when they are configured and either the caller is local or
    // they are not restricted to localhost.
    if (schedulerConfiguration.getInternalCredentials() != null && (addressIsLocalhost
        || !schedulerConfiguration.getInternalCredentials().getRestrictToLocalhost())) {
      authMethods.put(schedulerConfiguration.getInternalCredentials().getDisplayName(), USERNAME_PASSWORD);
    }

    return authMethods;
  }

  @GET
  @Consumes(MediaType.APPLICATION_JSON)
  public Response getAuthMethods(@Parameter(hidden = true) @Context HttpServletRequest request) {
    // An instance whose role is not scheduler returns the instanceDoesNotHaveScheduler error with
    // no parameters.
    if (!schedulerConfiguration.getRole().equals(SchedulerComponent.SCHEDULER)) {
      return ExceptionUtils.toResponse("instanceDoesNotHaveScheduler", (HashMap<String, String>) null);
    }

    boolean addressIsLocalhost = HttpAddressUtils.isAddressLocalhost(request.getRemoteAddr());
    Map<String, String> authMethods = getRestrictedAuthMethods(addressIsLocalhost);

    // Cache it
    String lastHash = ResponseCache.getInstance().hashObject(authMethods);
    try {
      // ResponseCache decides from the hash and the request. A CacheException leads to a full 200
      // response carrying that hash as its ETag.
      return ResponseCache.getInstance().getResponse(lastHash, request);
    } catch (CacheException e) {
      return Response
          .status(Response.Status.OK)
          .header("ETag", lastHash)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(authMethods)
          .build();
    }
  }
}
