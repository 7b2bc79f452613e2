/*
 * Serves the REST API for webhook registrations, which fire on chosen event types, and gives the
 * webhook worker entry points to record events and change a webhook's status. Two in-memory maps
 * hold the shared state: registrations by id, and each webhook's recent events.
 * initializeFromStore fills both from the configuration and audit-log DAOs. Each change updates
 * the map, persists through a DAO, clears the matching ResponseCache keys, writes an audit entry
 * and raises a webhook event whose payload has the signature key removed. Reads first try the
 * ResponseCache and build a fresh response only when it throws CacheException. Most mutations lock
 * on the registrations map, and that lock also covers the events map.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.webhook.Webhook;
import com.selmevik.automate.utils.models.api.webhook.WebhookCall;
import com.selmevik.automate.utils.models.api.webhook.WebhookEvent;
import com.selmevik.automate.utils.models.api.webhook.WebhookSubmission;
import com.selmevik.automate.utils.models.api.webhook.WebhookWithImplicitTriggerSubmission;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.FormattingUtils;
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
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * One instance holds the webhook state for the scheduler. It is built from the application object,
 * which supplies the DAOs, licence check, security policy, worker and configuration this resource
 * uses.
 */
@Path("/v1/scheduler/resources/webhook")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class WebhookResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WebhookResource.class);

    /**
     * Localized texts for audit detail lines and for the warning and error messages set on a
     * webhook's status.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;
    /**
     * Keyed by webhook id. It is a plain HashMap, and the mutating methods below synchronize on
     * it; the same monitor also guards webhookEvents.
     */
    private final Map<String, Webhook> webhookRegistrations;

    /**
     * Per webhook id, the events in the order they were added, oldest at index 0. addWebhookEvent
     * trims from the front once a list exceeds the configured maximum.
     */
    private final Map<String, List<WebhookEvent>> webhookEvents;


    /**
     * Both maps start empty. initializeFromStore must run before the endpoints can see any stored
     * webhook.
     */
    public WebhookResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;

        this.webhookRegistrations = new HashMap<>();
        this.webhookEvents = new HashMap<>();
    }

    /**
     * Registrations are put by id, so loading again overwrites them, but events are appended, so a
     * second call adds every stored event to its list a second time.
     */
    public void initializeFromStore() {
        LOGGER.info("Initializing Webhooks from store");

        List<Webhook> webhooks = schedulerApplication.getSchedulerConfigurationDao().getWebhookRegistrations();
        for (Webhook webhook: webhooks) {
            this.webhookRegistrations.put(webhook.getId(), webhook);
        }

        // Events are grouped by webhook id in the order the audit DAO returns them; an event whose
        // webhook has no registration still gets a list.
        List<WebhookEvent> storeWebhookEvents = this.schedulerApplication.getAuditLogDao().getWebhookEvents();
        for (WebhookEvent webhookEvent : storeWebhookEvents) {
            // Creates the list for this webhook id the first time it is seen.
            List<WebhookEvent> eventsList = this.webhookEvents.get(webhookEvent.getWebhookId());
            if (eventsList == null) {
                eventsList = new ArrayList<>();
                this.webhookEvents.put(webhookEvent.getWebhookId(), eventsList);
            }

            eventsList.add(webhookEvent);

            if (webhookEvent.getCalls() != null) {
                for (WebhookCall call : webhookEvent.getCalls()) {
                    // A call with no response time never finished before it was stored. It is
                    // closed here with the current time, status 502, a reset note in the headers
                    // and an empty body, so it reads as a finished failure; the change is made
                    // only to the loaded objects and is not written back in this method.
                    if (call.getResponseEpoch() == null) {
                        //calls stored without a response are marked as reset with an error status

                        call.setResponseEpoch(DateTime.now().getMillis());
                        call.setResponseStatus(502);
                        call.setResponseHeaders("Exception: call reset");
                        call.setResponseBody("");

                        LOGGER.error("Webhook Event " + webhookEvent.getTriggerType() + " " + webhookEvent.getId() + " call #" +call.getAttemptNumber() + " reset");
                    }
                }
            }
        }
    }

    /**
     * Returns null for an unknown id; callers check for that and answer with 404 or 400.
     */
    public Webhook getWebhookRegistration(String id) {
        return this.webhookRegistrations.get(id);
    }

    /**
     * Returns the map's live values view, so later puts and removes show through it and nothing is
     * copied.
     */
    public Collection<Webhook> getWebhooks() {
        return this.webhookRegistrations.values();
    }

    /**
     * Lists the webhooks the caller may VIEW, sorted by name. The ETag is the last-modified value
     * of the WEBHOOKS cache key joined to the short session id, because the content depends on the
     * user's permissions; for example, value 42 and session "ab12" give "42-ab12".
     */
    @Operation(tags = "Resources",
               operationId = "GetWebhooks",
               summary = "Get Webhooks",
               description = "Get the list of webhooks",
               responses = @ApiResponse(
                       description = "The list of webhooks",
                       content = @Content(array = @ArraySchema(schema = @Schema(implementation = Webhook.class)))
               ))
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getWebhooks(@Parameter(hidden = true) @Auth BearerUser user,
                                @Parameter(hidden = true) @Context HttpServletRequest request) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Add, update, delete, soft delete and any status change clear the WEBHOOKS key, which
        // changes this value and so the ETag.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WEBHOOKS, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e) {
            // Reached only when the cache cannot serve a response, so the list is built fresh for
            // this user.
            List<Webhook> allowedWebhookRegistrations = new ArrayList<>();
            for (Webhook webhook : this.getWebhooks()) {
                // setUserPermissions returns the webhook with this user's permission set filled
                // in, and the checks below read that set.
                Webhook result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhook);
                // Webhooks without VIEW are left out of the list, with no error.
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    //cleanup the response to avoid sensitive auditing & data exposure, based on user permissions
                    if (!result.getUserPermissions().contains(Permission.MODIFY) && !result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
                        // A viewer with neither MODIFY nor VIEW_SENSITIVE gets the callback
                        // address with its path and query anonymized, and gets no audit log.
                        String callbackAddress = result.getCallbackAddress();
                        result.setCallbackAddress(FormattingUtils.anonymizeUrlPathAndParams(callbackAddress));

                        result.setAuditLog(null);
                    } else {
                        // Users who may modify or see sensitive data get the stored audit events
                        // for this webhook merged into its audit log, sorted by date with the
                        // oldest first; this step relies on getAuditLog returning a list.
                        List<AuditEvent> auditLog = result.getAuditLog();
                        auditLog.addAll(this.schedulerApplication.getAuditLogDao().getAuditEvents(result.getId()));
                        auditLog.sort(Comparator.comparing(AuditEvent::getDate));
                    }

                    result.setSignatureKey(null); //signature key should not be exposed
                    allowedWebhookRegistrations.add(result);
                }
            }

            // The sort ignores case, so names "alpha", "Gamma" and "Beta" come out as alpha, Beta,
            // Gamma.
            allowedWebhookRegistrations.sort(Comparator.comparing(Webhook::getName, String.CASE_INSENSITIVE_ORDER));

            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedWebhookRegistrations)
                    .build();
        }
    }

    /**
     * Lists every event type that can be chosen as a trigger, grouped by kind. The
     * WEBHOOK_TRIGGERS cache key and the session id form the ETag in the same way as in
     * getWebhooks.
     */
    @Operation(tags = "Resources",
                operationId = "GetEventTriggers",
                summary = "Get Event Triggers",
                description = "Get the list triggers that can be used to call webhooks",
                responses = @ApiResponse(
                        description = "The list of Triggers",
                        content= @Content(schema = @Schema(
                                implementation = Map.class,
                                example = "{\"API_KEY\":[\"API_KEY_CREATED\",\"API_KEY_DELETED\",\"API_KEY_UPDATE_LAST_USED_DAY\"]}")
                        )
                ))
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/trigger")
    public Response getEventTriggers(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(hidden = true) @Context HttpServletRequest request,
                                     @Parameter(hidden = true) @Context UriInfo uriInfo) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WEBHOOK_TRIGGERS, "");
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e) {
            // TreeMap and TreeSet order enum keys by declaration order, so both the kinds and the
            // types within each kind come out in the order the enum declares them.
            SortedMap<EventType.Kind, SortedSet<EventType.Type>> results = new TreeMap<>();

            // Each type is placed under its kind, and a kind's set is created the first time one
            // of its types appears.
            for (EventType.Type type : EventType.Type.values()) {
                EventType.Kind eventKind = type.getKind();

                SortedSet<EventType.Type> kind = results.get(eventKind);
                if (kind == null) {
                    kind = new TreeSet<>();
                    results.put(eventKind, kind);
                }

                kind.add(type);
            }
            // LEGACY types are grouped first and then dropped as a whole, so they are never
            // offered as triggers; normalizeTriggers also strips them when a webhook is saved.
            results.remove(EventType.Kind.LEGACY);

            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(results)
                    .build();
        }
    }

    /**
     * Same as addWebhook, except that the trigger comes from the path.
     */
    @Operation(tags = "Resources",
            operationId = "AddWebhookWithTrigger",
            summary = "Add Webhook With Trigger",
            description = "Add a new webhook for the specified trigger event type",
            responses = {
                    @ApiResponse(responseCode = "201",
                            description = "The Webhook that was added",
                            content = @Content(schema = @Schema(implementation = Webhook.class))
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Webhook name is missing"
                    )
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/utils/{triggerEventType}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addWebhookWithTrigger(@Parameter(hidden = true) @Auth BearerUser user,
                                          @Parameter(description = "The Webhook to add", schema = @Schema(implementation = WebhookWithImplicitTriggerSubmission.class)) Webhook webhook,
                                          @PathParam("triggerEventType") EventType.Type triggerEventType,
                                          @Parameter(hidden = true) @Context HttpServletRequest request,
                                          @Parameter(hidden = true) @Context UriInfo uriInfo) {

        // Any triggers given in the body are replaced by exactly the one trigger from the path.
        TreeSet<EventType.Type> triggers = new TreeSet<>();
        triggers.add(triggerEventType);
        webhook.setTriggers(triggers);

        return addWebhookRegistrationInternal(user, webhook, request, uriInfo);
    }

    /**
     * Uses the triggers from the request body; all checks and storage happen in
     * addWebhookRegistrationInternal.
     */
    @Operation(tags = "Resources",
            operationId = "AddWebhook",
            summary = "Add Webhook",
            description = "Add a new webhook with one or more triggers",
            responses = {
                    @ApiResponse(responseCode = "201",
                            description = "The Webhook that was added",
                            content = @Content(schema = @Schema(implementation = Webhook.class))
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Webhook name is missing"
                    )
            })
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addWebhook(@Parameter(hidden = true) @Auth BearerUser user,
                               @Parameter(description = "The Webhook to add", schema = @Schema(implementation = WebhookSubmission.class)) Webhook webhook,
                               @Parameter(hidden = true) @Context HttpServletRequest request,
                               @Parameter(hidden = true) @Context UriInfo uriInfo) {
        return addWebhookRegistrationInternal(user, webhook, request, uriInfo);
    }

    /**
     * Shared add path. It fills in defaults, checks the licence, requires MODIFY on the built-in
     * WEBHOOKS scope and requires a name. It then either reuses a matching webhook or creates a
     * new one, and answers 201 with a Location header pointing at the soft-delete path for the
     * webhook's id.
     */
    private Response addWebhookRegistrationInternal(@Parameter(hidden = true) @Auth BearerUser user,
                                                    @Parameter(description = "The Webhook to add") Webhook webhook,
                                                    @Parameter(hidden = true) @Context HttpServletRequest request,
                                                    @Parameter(hidden = true) @Context UriInfo uriInfo) {
        // Defaults are filled in before any check, so the name, active and trigger checks below
        // see the body after setDefaults.
        webhook.setDefaults();

        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // The webhook has no id yet, so permission is checked against the built-in WEBHOOKS scope
        // and not against a resource of its own.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.WEBHOOKS));
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Both a null and an empty name are rejected with the webhookNameMissing message.
        if (webhook.getName() == null || webhook.getName().length() == 0) {
            return ExceptionUtils.toResponse("webhookNameMissing", (HashMap)null);
        }

        // A registration with the same name and callback address (exact, case-sensitive match) is
        // a candidate duplicate.
        for (Webhook existingWebhook : this.webhookRegistrations.values()) {
            if (existingWebhook.getName().equals(webhook.getName()) &&
                        existingWebhook.getCallbackAddress().equals(webhook.getCallbackAddress())) {

                // Equal sizes plus every existing trigger being in the new set means the two sets
                // are equal. For example, existing {A, B} and new {A, C} have the same size, but B
                // is missing, so allMatch becomes false and a new webhook is created. The new
                // triggers are not yet normalized here, so a body that includes a LEGACY trigger
                // never matches a stored set.
                if (existingWebhook.getTriggers() != null && webhook.getTriggers() != null &&
                        existingWebhook.getTriggers().size() == webhook.getTriggers().size()) {

                    boolean allMatch = true;
                    for (EventType.Type trigger : existingWebhook.getTriggers()) {
                        if (!webhook.getTriggers().contains(trigger)) {
                            //there is a different trigger
                            allMatch = false;
                        }
                    }

                    // A duplicate yields the existing webhook, with its id and signature key,
                    // rather than a second registration. An active duplicate is returned
                    // unchanged, with no audit entry or event.
                    if (allMatch) {
                        //the webhook already exists, let's just re-activate it
                        if (existingWebhook.getActive().equals(Boolean.FALSE)) {
                            existingWebhook.setActive(true);

                            existingWebhook.setStatus(new Status());
                            existingWebhook.getStatus().resetOkMessage("");

                            StringBuilder details = new StringBuilder();
                            details.append(iu.getFormattedString(
                                    "WebhookRegistration.Details.Active", true));

                            // The audit detail records only that Active is now true. The remote
                            // address is "N/A" when no request object is available.
                            this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), existingWebhook.getId(),
                                    DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.WEBHOOK_MODIFIED,
                                    details.toString(), request != null?request.getRemoteAddr():"N/A"));

                            storeUpdatedWebhook(existingWebhook);

                            Webhook eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, existingWebhook);
                            eventResult.setSignatureKey(null); //signature key should not be exposed
                            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WEBHOOK_MODIFIED, eventResult, user.getName());
                        }

                        Webhook result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, existingWebhook);
                        result.setSignatureKey(null);  //signature key should not be exposed
                        return Response
                                .status(Response.Status.CREATED)
                                .type(MediaType.APPLICATION_JSON_TYPE)
                                .header(HttpHeaders.LOCATION, "/api/v1/scheduler/resources/webhook/soft/" + result.getId())
                                .entity(result)
                                .build();
                    }
                }
            }
        }

        // Any id sent by the client is overwritten by a random UUID, and the status starts as OK.
        webhook.setId(UUID.randomUUID().toString());
        webhook.setStatus(new Status());
        webhook.getStatus().resetOkMessage("");

        // The signature key is always generated here, replacing any key in the body.
        webhook.setSignatureKey(SecurityUtils.getSecureRandomSecret());

        // Triggers are normalized before persisting, so the stored webhook, the event payload and
        // the audit text all exclude LEGACY triggers; null triggers become an empty set.
        normalizeTriggers(webhook);
        // The webhook is written to the configuration DAO before it is put in the in-memory map.
        this.schedulerApplication.getSchedulerConfigurationDao().addWebhookRegistration(webhook);
        synchronized (this.webhookRegistrations) {
            this.webhookRegistrations.put(webhook.getId(), webhook);
        }

        // Listeners get the webhook with this user's permissions and without the signature key.
        Webhook eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhook);
        eventResult.setSignatureKey(null); //signature key should not be exposed
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WEBHOOK_ADDED, eventResult, user.getName());

        // Clears the list cache so the next getWebhooks call builds a response that includes the
        // new webhook.
        ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOKS, "");

        Webhook result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhook);

        // One localized line for each non-null field, joined with newlines; the length check only
        // adds a separator once something is already written. For example, a name "ops" with
        // active true gives two lines, "Name..." and "Active...".
        StringBuilder details = new StringBuilder();
        if (result.getName() != null) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString(
                    "WebhookRegistration.Details.Name", result.getName()));
        }
        if (result.getActive() != null) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString(
                    "WebhookRegistration.Details.Active", result.getActive()));
        }
        if (result.getTriggers() != null) {
            if (details.length() > 0) {
                details.append("\n");
            }
            // Triggers are written in string order by triggersToString, the same form
            // updateWebhook uses to compare them.
            details.append(iu.getFormattedString(
                    "WebhookRegistration.Details.Triggers", triggersToString(result.getTriggers())));
        }
        if (result.getCallbackAddress() != null) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString(
                    "WebhookRegistration.Details.CallbackAddress", result.getCallbackAddress()));
        }
        if (result.getHistoryEnabled() != null) {
            if (details.length() > 0) {
                details.append("\n");
            }
            details.append(iu.getFormattedString(
                    "WebhookRegistration.Details.HistoryEnabled", result.getHistoryEnabled()));
        }
        if (result.getWhitelistedCertFingerprints() != null) {
            if (details.length() > 0) {
                details.append("\n");
            }
            // Fingerprints are joined with ", " in list order.
            details.append(iu.getFormattedString(
                    "WebhookRegistration.Details.WhitelistedCertFingerprints", String.join(", ", result.getWhitelistedCertFingerprints())));
        }

        // The audit entry records the full set of initial settings under WEBHOOK_ADDED.
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), result.getId(),
                DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.WEBHOOK_ADDED,
                details.toString(), request != null?request.getRemoteAddr():"N/A"));

        return Response
                .status(Response.Status.CREATED)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .header(HttpHeaders.LOCATION, "/api/v1/scheduler/resources/webhook/soft/" + result.getId())
                .entity(result)
                .build();
    }

    private void normalizeTriggers(Webhook registrationModel) {
        SortedSet<EventType.Type> triggers = registrationModel.getTriggers();

        SortedSet<EventType.Type> allowedTriggers = new TreeSet<>();
        if (triggers != null) {
            for (EventType.Type trigger : triggers) {
                if (!trigger.getKind().equals(EventType.Kind.LEGACY)) {
                    allowedTriggers.add(trigger);
                }
            }
        }
        registrationModel.setTriggers(allowedTriggers);
    }

    /**
     * Partial update: each field left null in the body is taken from the stored webhook, and the
     * merged body then replaces the stored object. An unknown id gets 400 with cannotFindWebhook;
     * a caller without MODIFY on this webhook gets 403.
     */
    @Operation(tags = "Resources",
               operationId = "UpdateWebhook",
               summary = "Update Webhook",
               description = "Update the webhook with the specified ID",
               responses = {
                       @ApiResponse(description = "The updated Webhook",
                               content = @Content(schema = @Schema(
                                       implementation = Webhook.class))
                       ),
                       @ApiResponse(responseCode = "400",
                               description = "Webhook name is missing"
                       )
                       })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{webhookId}")
    @PUT
    public Response updateWebhook(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(description = "The ID of the webhook to update") @PathParam("webhookId") String webhookId,
                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Parameter(description = "The information to update the webhook with",
                                         schema = @Schema(implementation = WebhookSubmission.class))
                                   Webhook webhookRegistration) {
        // The lookup is done without taking the registrations lock.
        Webhook originalWebhook = this.webhookRegistrations.get(webhookId);
        if (originalWebhook == null) {
            return Response
                    .status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindWebhook",
                            new HashMap<String, String>() {{
                                put("webhookId", webhookId);
                            }}))
                    .build();
        } else {
            // The id in the path wins over any id in the body.
            webhookRegistration.setId(webhookId);

            // Permissions are checked against the stored webhook, not against the submitted
            // changes.
            Webhook result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook);
            if (!result.getUserPermissions().contains(Permission.MODIFY)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap)null, Response.Status.FORBIDDEN);
            }

            // A null name is inherited. Only an explicit empty string reaches the
            // webhookNameMissing check after the merge.
            if (webhookRegistration.getName() == null) {
                webhookRegistration.setName(originalWebhook.getName());
            }

            // If active is not sent, the stored active flag and status are both kept.
            if (webhookRegistration.getActive() == null) {
                webhookRegistration.setActive(originalWebhook.getActive());
                webhookRegistration.setStatus(originalWebhook.getStatus());
            } else {
                // Only a change from inactive to active clears the status; for example, stored
                // false and sent true give a fresh OK status, while sending true again keeps any
                // error that is already there.
                if (!originalWebhook.getActive() && webhookRegistration.getActive()) {
                    //webhook is being re-activated so all errors are reset
                    webhookRegistration.setStatus(new Status());
                    webhookRegistration.getStatus().resetOkMessage("");
                } else {
                    //changing other attributes does not affect error state
                    webhookRegistration.setStatus(originalWebhook.getStatus());
                }
            }

            // Triggers, callback address, history flag and fingerprints each fall back to the
            // stored value when left null.
            if (webhookRegistration.getTriggers() == null) {
                webhookRegistration.setTriggers(originalWebhook.getTriggers());
            }
            if (webhookRegistration.getCallbackAddress() == null) {
                webhookRegistration.setCallbackAddress(originalWebhook.getCallbackAddress());
            }
            if (webhookRegistration.getHistoryEnabled() == null) {
                webhookRegistration.setHistoryEnabled(originalWebhook.getHistoryEnabled());
            }
            if (webhookRegistration.getWhitelistedCertFingerprints() == null) {
                webhookRegistration.setWhitelistedCertFingerprints(originalWebhook.getWhitelistedCertFingerprints());
            }

            if (webhookRegistration.getName().length() == 0) {
                return ExceptionUtils.toResponse("webhookNameMissing", (HashMap)null);
            }

            // The signature key is always copied from the stored webhook, so an update can neither
            // set nor clear it.
            webhookRegistration.setSignatureKey(originalWebhook.getSignatureKey());

            // Normalization runs before the webhook is stored, as on add. storeUpdatedWebhook
            // replaces the map entry, persists the webhook and clears both cache keys.
            normalizeTriggers(webhookRegistration);
            storeUpdatedWebhook(webhookRegistration);

            Webhook eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhookRegistration);
            eventResult.setSignatureKey(null); //signature key should not be exposed
            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WEBHOOK_MODIFIED, eventResult, user.getName());

            // Switching history from on to off drops this webhook's in-memory events and deletes
            // its stored events; switching it on does not restore them.
            if (!webhookRegistration.getHistoryEnabled() && originalWebhook.getHistoryEnabled()) {
                LOGGER.info(webhookRegistration.toString() + " deleting past stored events");

                synchronized (this.webhookRegistrations) {
                    List<WebhookEvent> events = this.webhookEvents.remove(webhookId);
                }
                this.schedulerApplication.getAuditLogDao().deleteWebhookEvents(webhookId);
            }

            // Audit detail lines are written only for fields whose merged value differs from the
            // stored one.
            StringBuilder details = new StringBuilder();

            if (webhookRegistration.getName() != null && !webhookRegistration.getName().equals(originalWebhook.getName())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString(
                        "WebhookRegistration.Details.Name", webhookRegistration.getName()));
            }
            if (webhookRegistration.getActive() != null && !webhookRegistration.getActive().equals(originalWebhook.getActive())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString(
                        "WebhookRegistration.Details.Active", webhookRegistration.getActive()));
            }
            // Comparing triggersToString results makes the check independent of set order, so {A,
            // B} and {B, A} count as unchanged.
            if (webhookRegistration.getTriggers() != null &&
                    !triggersToString(webhookRegistration.getTriggers()).equals(triggersToString(originalWebhook.getTriggers()))) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString(
                        "WebhookRegistration.Details.Triggers", triggersToString(webhookRegistration.getTriggers())));            }
            if (webhookRegistration.getCallbackAddress() != null &&
                    !webhookRegistration.getCallbackAddress().equals(originalWebhook.getCallbackAddress())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString(
                        "WebhookRegistration.Details.CallbackAddress", webhookRegistration.getCallbackAddress()));
            }
            if (webhookRegistration.getHistoryEnabled() != null &&
                    !webhookRegistration.getHistoryEnabled().equals(originalWebhook.getHistoryEnabled())) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString(
                        "WebhookRegistration.Details.HistoryEnabled", webhookRegistration.getHistoryEnabled()));
            }
            // Null fingerprint lists count as "", so null and an empty list count as the same,
            // while a change in order counts as a change.
            String textWhitelistedCertFingerprints = "";
            if (webhookRegistration.getWhitelistedCertFingerprints() != null) {
                textWhitelistedCertFingerprints = String.join(", ", webhookRegistration.getWhitelistedCertFingerprints());
            }
            String originalTextWhitelistedCertFingerprints = "";
            if (originalWebhook.getWhitelistedCertFingerprints() != null) {
                originalTextWhitelistedCertFingerprints = String.join(", ", originalWebhook.getWhitelistedCertFingerprints());
            }
            if (!textWhitelistedCertFingerprints.equals(originalTextWhitelistedCertFingerprints)) {
                if (details.length() > 0) {
                    details.append("\n");
                }
                details.append(iu.getFormattedString(
                        "WebhookRegistration.Details.WhitelistedCertFingerprints", textWhitelistedCertFingerprints));
            }

            // An update that changes nothing writes no audit entry, but it is still stored and the
            // WEBHOOK_MODIFIED event has already been raised.
            if (details.length() > 0) {
                this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), webhookId,
                        DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.WEBHOOK_MODIFIED,
                        details.toString(), request != null?request.getRemoteAddr():"N/A"));
            }

            // The response carries the merged webhook with permissions recomputed and without the
            // signature key, with status 200 and not 201.
            result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhookRegistration);
            result.setSignatureKey(null); //signature key should not be exposed

            return Response
                    .status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(result)
                    .build();
        }
    }

    /**
     * Java monitors are reentrant, so callers that already hold this lock can call this method.
     * The map is updated first, then the DAO, and then both the list key and this webhook's key
     * are cleared so the next reads rebuild.
     */
    private void storeUpdatedWebhook(Webhook webhookRegistration) {
        synchronized (this.webhookRegistrations) {
            this.webhookRegistrations.put(webhookRegistration.getId(), webhookRegistration);
        }
        this.schedulerApplication.getSchedulerConfigurationDao().updateWebhookRegistration(webhookRegistration);

        ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOKS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOK, webhookRegistration.getId());
    }

    /**
     * Sorts by each type's toString and joins with ", ", so {B, A} gives "A, B"; null or empty
     * input gives "". updateWebhook relies on this for comparisons that ignore order.
     */
    private String triggersToString(Set<EventType.Type> triggers) {
        StringBuilder result = new StringBuilder();

        if (triggers != null) {
            List<EventType.Type> sortedTriggers = new ArrayList<>(triggers);
            sortedTriggers.sort(Comparator.comparing(Objects::toString));

            for (EventType.Type trigger : sortedTriggers) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(trigger.toString());
            }
        }

        return result.toString();
    }

    /**
     * Hard delete. The lookup, permission check and removal all happen under the registrations
     * lock, so no worker callback can change this webhook between the check and the removal. The
     * audit entry and cache resets happen after the lock is released.
     */
    @Operation(tags = "Resources",
               operationId = "DeleteWebhook",
               summary = "Delete Webhook",
               description = "Delete the webhook with the specified ID",
               responses = {
                       @ApiResponse(description = "The deletion status",
                               content = @Content(schema = @Schema(
                                       implementation = ResponseStatus.class))
                       ),
                       @ApiResponse(responseCode = "404",
                               description = "Cannot find Webhook with the specified ID"
                       )
               })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{webhookId}")
    @DELETE
    public Response deleteWebhook(@Parameter(hidden = true) @Auth BearerUser user,
                                  @Parameter(hidden = true) @Context HttpServletRequest request,
                                  @PathParam("webhookId") String webhookId) {
        // The licence check runs inside the lock, before the lookup.
        synchronized (this.webhookRegistrations) {
            this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

            Webhook originalWebhook = this.getWebhookRegistration(webhookId);
            if (originalWebhook == null) {
                return ExceptionUtils.toResponse("cannotFindWebhookRegistration",
                        new HashMap<String, String>() {{
                            put("webhookRegistrationId", webhookId);
                        }}, Response.Status.NOT_FOUND);
            }

            Set<Permission> webhookPermissions = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook).getUserPermissions();
            if (!webhookPermissions.contains(Permission.MODIFY)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }

            // The registration is removed from the DAO and the map before the event is raised. The
            // WEBHOOK_DELETED payload is built from the removed object, which is still in hand.
            this.schedulerApplication.getSchedulerConfigurationDao().deleteWebhookRegistration(webhookId);
            this.webhookRegistrations.remove(webhookId);

            Webhook eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook);
            eventResult.setSignatureKey(null); //signature key should not be exposed
            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WEBHOOK_DELETED, eventResult, user.getName());

            // The webhook's stored events and its in-memory event list are removed with it.
            this.schedulerApplication.getAuditLogDao().deleteWebhookEvents(webhookId);
            this.webhookEvents.remove(webhookId);
        }

        // The deletion is audited with empty details.
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), webhookId,
                DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.WEBHOOK_DELETED,
                "", request != null?request.getRemoteAddr():"N/A"));

        ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOKS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOK, webhookId);

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    /**
     * Soft delete: the webhook is only deactivated and stays listed. This is the path given in the
     * Location header when a webhook is added. MODIFY is required, and an unknown id gets 404.
     */
    @Path("/soft/{webhookId}")
    @DELETE
    public Response softDeleteWebhook(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @PathParam("webhookId") String webhookId) {
        synchronized (this.webhookRegistrations) {
            this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

            Webhook originalWebhook = this.getWebhookRegistration(webhookId);
            if (originalWebhook == null) {
                return ExceptionUtils.toResponse("cannotFindWebhookRegistration",
                        new HashMap<String, String>() {{
                            put("webhookRegistrationId", webhookId);
                        }}, Response.Status.NOT_FOUND);
            }

            Set<Permission> webhookPermissions = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook).getUserPermissions();
            if (!webhookPermissions.contains(Permission.MODIFY)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }

            // Deactivating a webhook that is already inactive returns 200 and changes nothing: no
            // audit entry, no store and no event.
            if (!originalWebhook.getActive()) {
                return Response
                        .status(Response.Status.OK)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .build();
            }

            // Only the active flag changes; the status, including any error message, is kept.
            originalWebhook.setActive(false);

            StringBuilder details = new StringBuilder();
            details.append(iu.getFormattedString(
                    "WebhookRegistration.Details.Active", false));
            this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), webhookId,
                    DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.WEBHOOK_MODIFIED,
                    details.toString(), request != null?request.getRemoteAddr():"N/A"));

            // The webhook is stored after the audit entry is written, and the event is raised
            // last.
            storeUpdatedWebhook(originalWebhook);

            Webhook eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook);
            eventResult.setSignatureKey(null); //signature key should not be exposed
            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WEBHOOK_MODIFIED, eventResult, user.getName());
        }

        ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOKS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOK, webhookId);

        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }

    /**
     * Returns the live map without a copy; callers that iterate it while worker callbacks run are
     * outside the registrations lock.
     */
    public Map<String, List<WebhookEvent>> getWebhookEvents() {
        return webhookEvents;
    }

    /**
     * Lists the stored events of one webhook, cached per webhook id. An unknown id gets 404, and a
     * caller without VIEW gets 403. The events are read from the audit DAO, not from the in-memory
     * lists, so a webhook with history off has only what the DAO still holds.
     */
    @Operation(tags = "Resources",
               operationId = "GetWebhookEvents",
               summary = "Get Webhook Events",
               description = "Get the list of past webhooks events, if the webhook history is enabled",
               responses = @ApiResponse(
                       description = "The list of webhook events",
                       content = @Content(array = @ArraySchema(schema = @Schema(implementation = WebhookEvent.class)))
               ))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{webhookId}/event")
    @GET
    public Response getWebhookEvents(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(hidden = true) @Context HttpServletRequest request,
                                     @PathParam("webhookId") String webhookId) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WEBHOOK, webhookId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e) {
            Webhook originalWebhook = this.getWebhookRegistration(webhookId);
            if (originalWebhook == null) {
                return ExceptionUtils.toResponse("cannotFindWebhookRegistration",
                        new HashMap<String, String>() {{
                            put("webhookRegistrationId", webhookId);
                        }}, Response.Status.NOT_FOUND);
            }

            Set<Permission> webhookPermissions = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWebhook).getUserPermissions();
            if (!webhookPermissions.contains(Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }

            List<WebhookEvent> allowedWebhookEvents = new ArrayList<>();
            for (WebhookEvent webhookEvent : this.schedulerApplication.getAuditLogDao().getWebhookEvents(webhookId)) {
                // Bodies are cleared on the clone, not on the event object the DAO returned.
                WebhookEvent copiedWebhookEvent = webhookEvent.clone();
                // Without VIEW_SENSITIVE, the request body and every call's response body are
                // removed; headers and statuses stay.
                if (!webhookPermissions.contains(Permission.VIEW_SENSITIVE)) {
                    //cleanup the response by removing any bodies, if the user cannot see sensitive data
                    copiedWebhookEvent.setBody(null);
                    if (copiedWebhookEvent.getCalls() != null) {
                        for (WebhookCall call : copiedWebhookEvent.getCalls()) {
                            call.setResponseBody(null);
                        }
                    }
                }

                allowedWebhookEvents.add(copiedWebhookEvent);
            }

            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedWebhookEvents)
                    .build();
        }
    }

    /**
     * Called when a webhook fires. The event is added to memory for any known webhook, but it is
     * persisted only when history is enabled; an unknown id is ignored.
     */
    public void addWebhookEvent(String webhookId, WebhookEvent event) {
        synchronized (this.webhookRegistrations) {
            Webhook webhook = this.webhookRegistrations.get(webhookId);
            if (webhook != null) {
                List<WebhookEvent> events = this.webhookEvents.get(webhookId);
                if (events == null) {
                    events = new ArrayList<>();
                    this.webhookEvents.put(webhookId, events);
                }

                events.add(event);
                if (webhook.getHistoryEnabled()) {
                    this.schedulerApplication.getAuditLogDao().addWebhookEvent(event);
                }

                // Trims from the oldest end until the list is within the configured maximum,
                // deleting each trimmed event from the DAO by id. For example, with a maximum of 3
                // and three events held, adding a fourth removes the one at index 0. With a
                // maximum of 0, even the new event is removed.
                while (events.size() > this.schedulerApplication.getConfiguration().getMaxWebhookEventsHistoryCount()) {
                    WebhookEvent eventToRemove = events.remove(0);
                    this.schedulerApplication.getAuditLogDao().deleteWebhookEvent(eventToRemove.getId());
                }
            }
        }
    }

    /**
     * Replaces the status with a new reset Status and stores the webhook; the active flag is not
     * touched, and an unknown id is ignored.
     */
    public void clearWebhookErrors(String webhookId) {
        synchronized (this.webhookRegistrations) {
            Webhook webhook = this.webhookRegistrations.get(webhookId);
            if (webhook != null) {
                webhook.setStatus(new Status());
                webhook.getStatus().reset();

                storeUpdatedWebhook(webhook);
            }
        }
    }

    /**
     * Resets the status, creating one if absent, then sets the localized last-callback warning and
     * stores the webhook.
     */
    public void setWebhookWarning(String webhookId) {
        synchronized (this.webhookRegistrations) {
            Webhook webhook = this.webhookRegistrations.get(webhookId);
            if (webhook != null) {
                if (webhook.getStatus() == null) {
                    webhook.setStatus(new Status());
                }
                webhook.getStatus().reset();
                webhook.getStatus().setWarningMessage(iu.getString("WebhookRegistration.Warning.LastCallbackWarning"));

                storeUpdatedWebhook(webhook);
            }
        }
    }

    /**
     * Writes an updated event to the DAO only when history is enabled. It always clears this
     * webhook's cache key, so the events endpoint rebuilds on its next call.
     */
    public void persistWebhookEvent(WebhookEvent event) {
        synchronized (this.webhookRegistrations) {
            Webhook webhook = this.webhookRegistrations.get(event.getWebhookId());
            if (webhook != null) {
                if (webhook.getHistoryEnabled()) {
                    this.schedulerApplication.getAuditLogDao().updateWebhookEvent(event);
                }

                ResponseCache.getInstance().resetKeyId(CacheKey.WEBHOOK, event.getWebhookId());
            }
        }
    }

    /**
     * Deactivates a webhook after callback errors and sets a localized error on its status. The
     * audit entry uses "N/A" as user and address because no request is involved. A webhook that is
     * already inactive is only logged, and an unknown id is ignored.
     */
    public void failWebhook(String webhookId) {
        synchronized (this.webhookRegistrations) {
            Webhook webhook = this.webhookRegistrations.get(webhookId);
            if (webhook != null) {
                if (!webhook.getActive()) {
                    LOGGER.info(webhook + " is already disabled");
                    return;
                }

                webhook.setActive(false);
                if (webhook.getStatus() == null) {
                    webhook.setStatus(new Status());
                }
                webhook.getStatus().setError(iu.getString("WebhookRegistration.Error.DisabledForCallbackErrors"));

                StringBuilder details = new StringBuilder();
                details.append(iu.getFormattedString(
                        "WebhookRegistration.Details.Active", false));
                if (details.length() > 0) {
                    this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), webhookId,
                            DateTime.now(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.WEBHOOK_MODIFIED,
                            details.toString(), "N/A"));
                }

                // The webhook is stored after the audit entry, which also clears both cache keys
                // for it.
                storeUpdatedWebhook(webhook);
            }
        }
    }
}
