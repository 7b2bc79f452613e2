/*
 * Manages the scheduler's API keys. An in-memory map keyed by id mirrors the configuration store
 * and is filled by initializeFromStore. The REST endpoints list, add and delete keys, subject to
 * the scheduler module licence and per-user permissions. Each add or delete writes the store
 * first, then the map, then raises a webhook event and an audit event and resets the API_KEYS
 * response cache entry, so the next GET rebuilds the list. trackLogin and refreshApiKeyStatus
 * count whole UTC days since the epoch and compare a key's created or last-used day with today.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.apikey.ApiKey;
import com.selmevik.automate.utils.models.api.apikey.ApiKeySubmission;
import com.selmevik.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.utils.security.SecurityUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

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
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/security/apiKey")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ApiKeyResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ApiKeyResource.class);

  private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
  private final SchedulerApplication schedulerApplication;

  /**
   * Keys by id. A ConcurrentHashMap lets request threads and login tracking read and write it at
   * once. It holds no stored keys until initializeFromStore runs, only those added through
   * addApiKey.
   */
  private final Map<String, ApiKeyWithSecret> apiKeys;

  public ApiKeyResource(SchedulerApplication schedulerApplication) {
    this.schedulerApplication = schedulerApplication;

    apiKeys = new ConcurrentHashMap<>();
  }

  /**
   * Puts every key from the configuration store into the map, replacing any entry with the same
   * id. Entries already in the map but absent from the store are kept.
   */
  public void initializeFromStore() {
    LOGGER.info("Initializing API Keys from store");

    List<ApiKeyWithSecret> apiKeys = schedulerApplication.getSchedulerConfigurationDao().getApiKeys();
    for (ApiKeyWithSecret apiKey : apiKeys) {
      this.apiKeys.put(apiKey.getId(), apiKey);
    }
  }

  /**
   * Records a key's use at most once per UTC day. When the last-used day differs from today, it
   * saves the key, writes an audit event, clears the cached key list and sends a webhook. Later
   * calls on the same day change nothing. The id is expected to be present in the map.
   */
  public void trackLogin(String id) {
    ApiKeyWithSecret key = apiKeys.get(id);
    // Whole days since the epoch by integer division: 129,600,000 ms (1.5 days) gives 5,400,000,
    // then 1,500, then 1.
    long currentDay = DateTime.now(DateTimeZone.UTC).getMillis() / 24 / 3600 / 1000;
    if (key.getLastUsedDay() != currentDay) {
      key.setLastUsedDay(currentDay);
      schedulerApplication.getSchedulerConfigurationDao().updateApiKey(key);
      schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), key.getId(),
          DateTime.now(DateTimeZone.UTC).getMillis(), key.getUser().getIdentifierName(),
          EventType.Type.API_KEY_UPDATE_LAST_USED_DAY, "", "N/A"));
      ResponseCache.getInstance().resetKeyId(CacheKey.API_KEYS, "");

      // Permissions are computed for a SystemBearerUser because no request user is available here.
      ApiKey eventResult = new ApiKey(schedulerApplication.getSecurityPolicyUtil()
          .setUserPermissions(new SystemBearerUser(), key));
      schedulerApplication.getWebhookWorker()
          .triggerEvent(EventType.Type.API_KEY_UPDATE_LAST_USED_DAY, eventResult);
    }
  }

  public ApiKeyWithSecret getApiKey(String id) {
    return apiKeys.get(id);
  }

  /**
   * Returns the ConcurrentHashMap's live values view, so later adds and deletes show through to a
   * caller that keeps it.
   */
  public Collection<ApiKeyWithSecret> getApiKeys() {
    return apiKeys.values();
  }

  /**
   * Replaces the key's status with a new one and sets at most one error, checked in this order:
   * expiry, then a missing or empty secret, then an edition of Premium or higher. Only when all
   * three pass is the status reset to OK.
   */
  public void refreshApiKeyStatus(ApiKeyWithSecret apiKey) {
    apiKey.setStatus(new Status());
    // A key created on day 100 with 30 validity days is expired from day 130, because an elapsed
    // count of 30 is not below 30.
    long elapsedDays = DateTime.now(DateTimeZone.UTC).getMillis() / 24 / 3600 / 1000 - apiKey.getCreatedDay();
    if (elapsedDays >= apiKey.getValidityDays()) {
      apiKey.getStatus().setError(iu.getString("ApiKey.Error.Expired"));
    } else if (apiKey.getSecret() == null || apiKey.getSecret().length() == 0) {
      apiKey.getStatus().setError(iu.getString("ApiKey.Error.InvalidSecret"));
    } else {
      try {
        SchedulerApplication.getInstance().getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);
      } catch (LicenceValidationException e) {
        // The exception's localized message is used as the text key for the lookup, and the OK
        // reset below is skipped.
        apiKey.getStatus().setError(iu.getString(e.getLocalizedMessage()));
        return;
      }

      apiKey.getStatus().resetOkMessage("");
    }
  }

  @Operation(
      tags = { "Security" },
      operationId = "GetApiKeys",
      summary = "Get API Keys",
      description = "Get the list of API Keys",
      responses = {
          @ApiResponse(
              description = "The list of API Keys",
              content = @Content(
                  array = @ArraySchema(
                      schema = @Schema(
                          implementation = ApiKey.class)))) })
  @SecurityRequirement(
      name = "Bearer_Token")
  @GET
  public Response getApiKeys(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    // The cache lookup uses the API_KEYS timestamp together with the caller's short session id,
    // because the visible list depends on that user's permissions.
    long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.API_KEYS, "");
    try {
      // A cached response is returned while these are unchanged. A CacheException leads to
      // building the list afresh.
      return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      List<ApiKey> allowedApiKeys = new ArrayList<>();
      for (ApiKeyWithSecret apiKey : getApiKeys()) {
        ApiKeyWithSecret result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, apiKey);
        // The status is recomputed on each build, so expiry reflects the current day.
        refreshApiKeyStatus(result);
        if (result.getUserPermissions().contains(Permission.VIEW)) {
          allowedApiKeys.add(new ApiKey(result));
        }
      }
      // Sorting by name, ignoring case, gives a fixed order regardless of the map's iteration
      // order.
      allowedApiKeys.sort(Comparator.comparing(ApiKey::getName, String.CASE_INSENSITIVE_ORDER));

      // The ETag repeats the timestamp and session pair used for the cache lookup above.
      return Response
          .status(Response.Status.OK)
          .header("ETag", lastModified + "-" + user.getShortSessionId())
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(allowedApiKeys)
          .build();
    }
  }

  @Operation(
      tags = { "Security" },
      operationId = "AddApiKey",
      summary = "Add API Key",
      description = "Add a new API Key",
      responses = {
          @ApiResponse(
              description = "The API key that was added",
              content = @Content(
                  schema = @Schema(
                      implementation = ApiKeyWithSecret.class))) })
  @SecurityRequirement(
      name = "Bearer_Token")
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response addApiKey(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(
          description = "The API Key to add") ApiKeySubmission apiKeySubmission) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    // Adding is allowed if the user has MODIFY on either the built-in all-API-keys scope or the
    // API-keys scope.
    Set<Identifier> resourceIdentifiers = new HashSet<>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_API_KEYS));
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));
    if (!schedulerApplication.getSecurityPolicyUtil()
        .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    ApiKeyWithSecret apiKey = new ApiKeyWithSecret();
    apiKey.setName(apiKeySubmission.getName());
    apiKey.setValidityDays(apiKeySubmission.getValidityDays());
    // The id is a random UUID and the secret comes from SecurityUtils. The submission supplies
    // only the name and validity days.
    apiKey.setId(UUID.randomUUID().toString());
    apiKey.setSecret(SecurityUtils.getSecureRandomSecret());
    apiKey.setUser(user.getIdentifier());
    apiKey.setUserId(user.getId());
    // The same whole-UTC-day count as trackLogin; refreshApiKeyStatus subtracts it from today.
    apiKey.setCreatedDay(DateTime.now(DateTimeZone.UTC).getMillis() / 24 / 3600 / 1000);

    // The key is stored before it is put in the map, so if the store call throws, the map is left
    // unchanged.
    schedulerApplication.getSchedulerConfigurationDao().addApiKey(apiKey);
    apiKeys.put(apiKey.getId(), apiKey);

    ApiKey eventResult = new ApiKey(schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, apiKey));
    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.API_KEY_ADDED, eventResult, user.getName());
    ResponseCache.getInstance().resetKeyId(CacheKey.API_KEYS, "");

    // The response entity is this ApiKeyWithSecret with permissions and status set, not the ApiKey
    // form sent with the webhook.
    ApiKeyWithSecret result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, apiKey);
    refreshApiKeyStatus(result);

    // The audit details hold a name line when a name was given, then a validity line, joined by a
    // newline. With no name, only the validity line is written.
    StringBuilder details = new StringBuilder();
    if (result.getName() != null) {
      if (details.length() > 0) {
        details.append("\n");
      }

      details.append(iu.getFormattedString("ApiKey.Details.Name", result.getName()));
    }

    if (details.length() > 0) {
      details.append("\n");
    }

    details.append(iu.getFormattedString("ApiKey.Details.Validity", result.getValidityDays()));
    // The remote address falls back to "N/A" when no request was injected.
    schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
        result.getId(), DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
        EventType.Type.API_KEY_ADDED, details.toString(), request != null ? request.getRemoteAddr() : "N/A"));

    return Response
        .status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(result)
        .build();
  }

  @Operation(
      tags = { "Security" },
      operationId = "DeleteApiKey",
      summary = "Delete API Key",
      description = "Delete the API Key with the specified ID",
      responses = {
          @ApiResponse(description = "The deletion status",
              content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
          @ApiResponse(
              responseCode = "404",
              description = "Cannot find API Key with the specified ID") })
  @SecurityRequirement(
      name = "Bearer_Token")
  @Path("/{apiKeyId}")
  @DELETE
  public Response deleteApiKey(
      @Parameter(hidden = true) @Auth BearerUser user,
      @Parameter(hidden = true) @Context HttpServletRequest request,
      @Parameter(description = "The ID of the API key to delete") @PathParam("apiKeyId") String apiKeyId) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

    // An unknown id returns 404 with the id among the message parameters, before any permission
    // check is made.
    ApiKeyWithSecret originalApiKey = getApiKey(apiKeyId);
    if (originalApiKey == null) {
      return ExceptionUtils.toResponse("cannotFindApiKey", new HashMap<String, String>() {
        {
          put("apiKeyId", apiKeyId);
        }
      }, Response.Status.NOT_FOUND);
    }

    // Deleting needs MODIFY on this particular key, whereas adding checks the built-in API key
    // scopes.
    Set<Permission> smtpServerPermissions = schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, originalApiKey)
        .getUserPermissions();
    if (!smtpServerPermissions.contains(Permission.MODIFY)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
    }

    // The key read before removal still supplies the webhook event and the audit entry below.
    schedulerApplication.getSchedulerConfigurationDao().deleteApiKey(apiKeyId);
    apiKeys.remove(apiKeyId);

    ApiKey eventResult = new ApiKey(schedulerApplication.getSecurityPolicyUtil()
        .setUserPermissions(user, originalApiKey));
    schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.API_KEY_DELETED, eventResult, user.getName());
    schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
        apiKeyId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.API_KEY_DELETED,
        "", request != null ? request.getRemoteAddr() : "N/A"));
    // The cache is reset last, so the next GET rebuilds the list without the deleted key.
    ResponseCache.getInstance().resetKeyId(CacheKey.API_KEYS, "");

    return Response
        .status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .build();
  }
}
