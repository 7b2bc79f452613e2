/*
 * Serves the REST endpoints for clients and their matters, keeping both in three concurrent
 * in-memory maps that are loaded once from the client/matter DAO and written through on each
 * change. Reads first ask ResponseCache for a response tied to a last-modified stamp and the
 * caller's short session id; otherwise they filter records by the VIEW permission that the
 * security policy util attaches per user. Writes validate names, allowed parameter values and
 * permissions, persist through the DAO and update the maps. Most write paths then record an audit
 * event, utilization records and a webhook event, and reset the cache keys they affect. Allowed
 * session parameter values are merged from a matter, its client, an optional workflow and the
 * client's pools, with script values evaluated on demand.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.ClientPool;
import com.selmevik.automate.utils.models.api.client.ClientSubmission;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.client.MatterSubmission;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetState;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.event.EventType.Type;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.CollectionUtils;
import com.selmevik.scheduler.utils.ScriptUtils;
import com.selmevik.scheduler.workers.SchedulerLicenceSession;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * Every endpoint below sits under this base path and exchanges JSON. Public methods without an
 * HTTP verb annotation, such as getClient(String), getClientMatters, addClientInternal and
 * updateMatterInternal, are not endpoints and are reached only through direct Java calls.
 */
@Path("/v1/scheduler/client")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ClientResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientResource.class);

    /**
     * Created once per resource instance. All audit detail lines, matter deletion causes and
     * script error messages in this class are formatted through it, with getFormattedString for
     * values and getNumeralString for counts.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Source of every collaborator used here: the client/matter, audit and utilization DAOs, the
     * security policy util, licence utilities, the other resources, the webhook worker and the
     * configuration. It is set once in the constructor and never replaced.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * Client id to client. A concurrent map, so request threads can read while another request
     * writes. Update replaces the whole value with the submitted object rather than mutating the
     * stored one.
     */
    private Map<String, Client> clients;
    /**
     * Matter id to matter, the lookup behind every matter endpoint. A matter here is meant to also
     * sit in clientMatters under its client id; add, update and delete paths in this class change
     * both maps together.
     */
    private Map<String, Matter> matters;
    /**
     * Client id to a map of matter id to matter. It gives getClientMatters a per-client view
     * without scanning all matters, which keeps deleteClient and the per-client name uniqueness
     * checks limited to that client's own matters.
     */
    private Map<String, Map<String, Matter>> clientMatters;

    /**
     * Fills the maps from the store before doing anything else, then registers the placeholder
     * client and matter for utilization tracking. Any exception from the DAOs propagates out of
     * the constructor, so the resource is not created half-loaded.
     */
    public ClientResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        initializeClientMattersFromStore();
        // track undefined client & matter records
        trackUndefinedClientMatter();
    }

    /**
     * Builds fresh ConcurrentHashMaps instead of clearing the old ones and fills them from the
     * DAO. The local lists named clients and matters shadow the fields, which is why the field
     * writes go through this. A matter whose client id has no loaded client is still indexed under
     * that id, so getClientMatters returns it for that id.
     */
    private void initializeClientMattersFromStore() {
        LOGGER.info("Initializing Clients from store");
        clients = new ConcurrentHashMap<>();
        List<Client> clients = schedulerApplication.getClientMatterDao().getClients();
        for (Client client : clients) {
            this.clients.put(client.getId(), client);
        }

        LOGGER.info("Initializing Matters from store");
        matters = new ConcurrentHashMap<>();
        clientMatters = new ConcurrentHashMap<>();
        List<Matter> matters = schedulerApplication.getClientMatterDao().getMatters();
        for (Matter matter : matters) {
            this.matters.put(matter.getId(), matter);
            // Creates the inner map the first time a client id appears. For example, matters m1
            // and m2 under client c1 and m3 under c2 give c1 → {m1, m2} and c2 → {m3}.
            Map<String, Matter> clientMap = clientMatters.get(matter.getClientId());
            if (clientMap == null) {
                clientMap = new ConcurrentHashMap<>();
                clientMatters.put(matter.getClientId(), clientMap);
            }
            clientMap.put(matter.getId(), matter);
        }
    }

    /**
     * Returns the live values view of the concurrent map, not a copy. It reflects later adds and
     * removes and is not filtered by enabled state or permissions.
     */
    public Collection<Client> getClients() {
        return clients.values();
    }

    /**
     * Lists clients the caller may view, sorted by name, and serves a cached response when one
     * exists for the current stamp and session.
     */
    @Operation(
        tags = "Clients",
        operationId = "GetClients",
        summary = "Get Clients",
        description = "Get all clients",
        responses = @ApiResponse(
            description = "The list of clients",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Client.class)))
        )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getClients(@Parameter(hidden = true) @Auth BearerUser user,
                               @Parameter(hidden = true) @Context HttpServletRequest request,
                               @Parameter(description = "Include disabled clients") @QueryParam("includeDisabled") boolean includeDisabled) {
        // The return value is ignored, so a missing scheduler licence can only stop the request
        // through an exception. This happens before any cache or map access.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Disabled-inclusive and enabled-only listings use separate cache keys, so the two
        // variants never share a cached body. Both are global lists with no per-record key id.
        long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.CLIENTS : CacheKey.CLIENTS_ENABLED, "");
        // getResponse signals a miss by throwing CacheException, which is swallowed so the list is
        // rebuilt. On a hit, the stored response for this stamp and short session id is returned
        // unchanged.
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e) {
            // No response in cache yet, continue
        }

        // The result depends on the caller's permissions, which is why both the cache lookup above
        // and the ETag below include the short session id.
        List<Client> allowedClients = getVisibleClientModels(user, includeDisabled);

        // The ETag joins the stamp and the session id; for example, stamp 42 and session s1 give
        // 42-s1, so different sessions get different tags for the same stamp.
        return Response.status(Response.Status.OK)
                       .header("ETag", lastModified + "-" + user.getShortSessionId())
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(allowedClients)
                       .build();
    }

    /**
     * Works in two passes. The first keeps all clients when includeDisabled is true, otherwise
     * only those whose enabled flag is true. The second asks the security policy util to attach
     * the caller's permissions and keeps only results that hold VIEW. The output is sorted by name
     * ignoring case; for example, beta, Alpha and gamma come out as Alpha, beta, gamma.
     */
    public List<Client> getVisibleClientModels(BearerUser user, boolean includeDisabled) {
        List<Client> clients = new ArrayList<>();
        for (Client client : this.clients.values()) {
            if (includeDisabled) {
                clients.add(client);
                continue;
            }

            if (client.getEnabled()) {
                clients.add(client);
            }
        }

        List<Client> allowedClients = new ArrayList<>();
        for (Client client : clients) {
            // The object returned by setUserPermissions is the one kept, so the returned entities
            // carry the per-user permission set.
            Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedClients.add(result);
            }
        }
        allowedClients.sort(Comparator.comparing(Client::getName, String.CASE_INSENSITIVE_ORDER));

        return allowedClients;
    }

    /**
     * Lists the matters of one client that the caller may view, sorted by name ignoring case. The
     * response is cached per client id and enabled filter.
     */
    @Operation(
        tags = "Clients",
        operationId = "GetMatters",
        summary = "Get Matters",
        description = "Get all matters of the client with the specified ID",
        responses = @ApiResponse(
            description = "The list of matters",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Matter.class)))
        )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}/matters")
    @GET
    public Response getMatters(@Parameter(hidden = true) @Auth BearerUser user,
                               @Parameter(description = "The client ID") @PathParam("clientId") String clientId,
                               @Parameter(hidden = true) @Context HttpServletRequest request,
                               @Parameter(description = "Include disabled matters") @QueryParam("includeDisabled") boolean includeDisabled) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // The cache key id is the client id, and the key is again split by includeDisabled, so
        // each client and variant has its own stamp.
        long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.CLIENT_MATTERS : CacheKey.CLIENT_MATTERS_ENABLED, clientId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e1) {
            // No response in cache yet, continue
        }

        // An unknown client id is answered with 400 and the id echoed back in the translated
        // status, not with 404.
        Client client = clients.get(clientId);
        if (client == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<String, String>() {{ put("clientId", clientId); }}))
                           .build();
        }

        // Without includeDisabled, a matter is listed only when both it and its client are
        // enabled, so a disabled client gives an empty list even for enabled matters. With
        // includeDisabled, both flags are ignored.
        List<Matter> matters = new ArrayList<>();
        for (Matter matter : getClientMatters(clientId)) {
            if (includeDisabled) {
                matters.add(matter);
            } else if (client.getEnabled() && matter.getEnabled()) {
                matters.add(matter);
            }
        }

        // Same per-user VIEW filter as for clients: only permission-decorated matters holding VIEW
        // are returned.
        List<Matter> allowedMatters = new ArrayList<>();
        for (Matter matter: matters) {
            Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedMatters.add(result);
            }
        }
        allowedMatters.sort(Comparator.comparing(Matter::getName, String.CASE_INSENSITIVE_ORDER));

        return Response.status(Response.Status.OK)
                       .header("ETag", lastModified + "-" + user.getShortSessionId())
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(allowedMatters)
                       .build();
    }

    /**
     * The null guard is needed because ConcurrentHashMap.get throws NullPointerException on a null
     * key. Both a null and an unknown id give null.
     */
    public Client getClient(String clientId) {
        if (clientId != null) {
            return clients.get(clientId);
        }
        return null;
    }

    /**
     * Returns the live values view of the client's inner map, or a new empty list for a null or
     * unknown client id, so callers can iterate and call size() without null checks. Adding to the
     * result either throws on the view or is lost on the empty list, so treat it as read-only.
     */
    public Collection<Matter> getClientMatters(String clientId) {
        Map<String, Matter> clientMap = clientId != null ? clientMatters.get(clientId) : null;
        if (clientMap == null) {
            return new ArrayList<>();
        }
        return clientMap.values();
    }

    /**
     * Returns one client decorated with the caller's permissions, using a per-client cache key.
     */
    @Operation(
        tags = "Clients",
        operationId = "GetClient",
        summary = "Get Client",
        description = "Get the client with the specified ID",
        responses = @ApiResponse(
            description = "The client",
            content = @Content(schema = @Schema(implementation = Client.class))
        )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}")
    @GET
    public Response getClient(@Parameter(hidden = true) @Auth BearerUser user,
                              @Parameter(hidden = true) @Context HttpServletRequest request,
                              @Parameter(description = "The client ID") @PathParam("clientId") String clientId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENT, clientId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e) {
            // No response in cache yet, continue
        }

        Client client = clients.get(clientId);
        if (client == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<String, String>() {{ put("clientId", clientId); }}))
                           .build();
        }

        // An unknown id was already answered with 400 above; an existing client without VIEW for
        // this caller is answered with 403.
        Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client);
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        return Response.status(Response.Status.OK)
                       .header("ETag", lastModified + "-" + user.getShortSessionId())
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(result)
                       .build();
    }

    /**
     * Partial update. Fields left null in the body keep the stored values. The merged record is
     * then checked for a name, a unique name and valid allowed values, checked for MODIFY,
     * persisted, put into the map, audited with only the changed fields, tracked for utilization,
     * cleared from the cache and announced by webhook. The MODIFY check runs on the merged record,
     * after the field validation.
     */
    @Operation(
        tags = "Clients",
        operationId = "UpdateClient",
        summary = "Update Client",
        description = "Update the client with the specified ID",
        responses = {
            @ApiResponse(
                description = "The updated client",
                content = @Content(schema = @Schema(implementation = Client.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Client name is missing, or a client with the same name already exists"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}")
    @PUT
    public Response updateClient(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Parameter(description = "The ID of the client to update") @PathParam("clientId") String clientId,
                                 @Parameter(description = "The information to update the client with", schema = @Schema(implementation = ClientSubmission.class)) Client client) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // The stored record stays untouched as originalClient. The request body object becomes the
        // new stored record, and the audit later compares the two field by field.
        Client originalClient = clients.get(clientId);
        if (originalClient == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<String, String>() {{ put("clientId", clientId); }}))
                           .build();
        }

        // apply default values for missing fields
        if (client.getName() == null) {
            // Null means the field was not sent. For example, a body carrying only a description
            // keeps the stored name, enabled flag, defaults and reference.
            client.setName(originalClient.getName());
        }
        if (client.getDescription() == null) {
            client.setDescription(originalClient.getDescription());
        }
        if (client.getEnabled() == null) {
            client.setEnabled(originalClient.getEnabled());
        }
        if (client.getDefaultExecutionProfileId() == null) {
            client.setDefaultExecutionProfileId(originalClient.getDefaultExecutionProfileId());
        }
        if (client.getDefaultResourcePoolId() == null) {
            client.setDefaultResourcePoolId(originalClient.getDefaultResourcePoolId());
        }
        if (client.getReference() == null) {
            client.setReference(originalClient.getReference());
        }

        // check if name is missing
        if (client.getName().length() == 0) {
            return ExceptionUtils.toResponse("clientNameMissing", (HashMap<String, String>) null);
        }

        // check if a client with the specified name already exists
        for (Client existingClient : clients.values()) {
            // Case-insensitive match against every other client. The client's own id is excluded,
            // so saving it unchanged, or changing only the letter case (for example north to
            // North), passes.
            if (existingClient.getName().equalsIgnoreCase(client.getName()) && !existingClient.getId().equals(clientId)) {
                return ExceptionUtils.toResponse("clientNamedExists", new HashMap<String, String>() {{ put("existingClientModel", existingClient.getName()); }});
            }
        }

        // Null keeps the stored map. Any map that is sent, even an empty one, replaces it after
        // validation, so sending an empty object clears all allowed values for the client.
        if (client.getAllowedParameterValues() == null) {
            client.setAllowedParameterValues(originalClient.getAllowedParameterValues());
        } else {
            Map<String, List<String>> allowedParameters = client.getAllowedParameterValues();
            // A TreeMap keeps the stored parameter names in sorted order.
            Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();

            if (allowedParameters != null) {
                Set<Identifier> scopeIdentifiers = new HashSet<>();
                scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
                // The caller's permissions on the built-in scripts scope, fetched once for the
                // whole loop rather than per value.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

                for (String parameterName : allowedParameters.keySet()) {
                    // Names are normalized before the masked/protected test and before storage.
                    // Two submitted spellings that normalize to the same name end up as one entry,
                    // with one list overwriting the other.
                    String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                    StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                    // A throwaway StaticParameter with an empty value is built only to ask whether
                    // the name is masked or protected. Allowed values for such parameters are
                    // refused with 400 and the original submitted name.
                    if (dummyParameter.isMasked() || dummyParameter.isProtected()) {
                        return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{ put("parameterName", parameterName); }}, Response.Status.BAD_REQUEST);
                    }

                    for (String parameterValue : allowedParameters.get(parameterName)) {
                        // A value counts as a script when ScriptUtils finds a script engine for
                        // it. Without MODIFY on the scripts scope, a caller may still submit a
                        // script only if the identical string is already stored under the same
                        // parameter name on this client; any new or edited script fails with 400.
                        if (ScriptUtils.getScriptEngine(parameterValue) != null) {
                            if (!permissions.contains(Permission.MODIFY)
                                    &&
                                    (
                                        originalClient.getAllowedParameterValues() == null ||
                                        originalClient.getAllowedParameterValues().get(parameterName) == null ||
                                        !originalClient.getAllowedParameterValues().get(parameterName).contains(parameterValue)
                                    )) {
                                return ExceptionUtils.toResponse("missingScriptsPermission", new HashMap<String, String>() {{ put("parameterName", parameterName); }}, Response.Status.BAD_REQUEST);
                            }
                        }
                    }

                    // The value list is stored exactly as sent, under the normalized name; only
                    // the key is rewritten.
                    normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
                }
            }

            client.setAllowedParameterValues(normalizedAllowedParameters);
        }

        if (client.getRequiredMetadataHeaders() == null) {
            client.setRequiredMetadataHeaders(originalClient.getRequiredMetadataHeaders());
        } else {
            // Keys that are blank after trimming are dropped, and kept keys are stored untrimmed.
            // For example, a map with keys " " and "Owner " keeps only "Owner " with its value.
            Map<String, String> normalizedMap = new HashMap<>();
            for (String key : client.getRequiredMetadataHeaders().keySet()) {
                if (key.trim().length() > 0) {
                    normalizedMap.put(key, client.getRequiredMetadataHeaders().get(key));
                }
            }
            client.setRequiredMetadataHeaders(normalizedMap);
        }

        // update the client details in store
        client.setId(clientId);
        // The id is taken from the path, so an id in the body cannot redirect the write to another
        // client.
        client.setDefaults();

        // check permissions
        Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client);
        // Nothing has been written yet, so a 403 here leaves the store and the map unchanged.
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // The store is written before the map, so a DAO exception leaves the in-memory client as
        // it was.
        schedulerApplication.getClientMatterDao().updateClient(client);
        clients.put(clientId, client);

        // This clone feeds the audit comparison, the utilization update, the returned entity and
        // the webhook payload.
        Client updatedClient = client.clone();

        StringBuilder details = new StringBuilder();
        // Each changed field adds one line, with lines joined by newlines in the order of these
        // blocks. For example, changing name and enabled gives two lines, name first. Reference,
        // resource pool and execution profile are compared only when the new value is non-null.
        if (originalClient.getName() == null || !originalClient.getName().equals(updatedClient.getName())) {
            if (details.length() > 0){
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Name", updatedClient.getName()));
        }
        if (originalClient.getDescription() == null || !originalClient.getDescription().equals(updatedClient.getDescription())) {
            if (details.length() > 0){
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Description", updatedClient.getDescription()));
        }
        if (originalClient.getEnabled() == null || !originalClient.getEnabled().equals(updatedClient.getEnabled())) {
            if (details.length() > 0){
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Enabled", updatedClient.getEnabled()));
        }
        if (updatedClient.getReference() != null) {
            if (originalClient.getReference() == null || !originalClient.getReference().equals(updatedClient.getReference())) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Reference", updatedClient.getReference()));
            }
        }
        if (updatedClient.getDefaultResourcePoolId() != null) {
            if (originalClient.getDefaultResourcePoolId() == null || !originalClient.getDefaultResourcePoolId().equals(updatedClient.getDefaultResourcePoolId())) {
                if (details.length() > 0){
                    details.append("\n");
                }
                // The pool id is resolved to the pool's name for the audit text. If the pool
                // resource returns null, the raw id is logged instead. The same applies to the
                // execution profile below.
                String resourcePoolId = updatedClient.getDefaultResourcePoolId();
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
                if (resourcePool != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePool", resourcePool.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePoolId", resourcePoolId));
                }
            }
        }
        if (updatedClient.getDefaultExecutionProfileId() != null) {
            if (originalClient.getDefaultExecutionProfileId() == null || !originalClient.getDefaultExecutionProfileId().equals(updatedClient.getDefaultExecutionProfileId())) {
                if (details.length() > 0){
                    details.append("\n");
                }
                String executionProfileId = updatedClient.getDefaultExecutionProfileId();
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                if (executionProfile != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfile", executionProfile.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfileId", executionProfileId));
                }
            }
        }
        // No audit event is written when nothing differs, for example when the stored values are
        // sent back unchanged. The remote address falls back to N/A when no servlet request is
        // injected.
        if (details.length() > 0) {
            schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(UUID.randomUUID().toString(), clientId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), Type.CLIENT_MODIFIED, details.toString(), (request != null) ? request.getRemoteAddr() : "N/A")
            );
        }

        // Update utilization records for Client metrics
        updateClientUtilization(updatedClient);

        // Resets the keys behind the two client listings, this client's own entry and its
        // enabled-only matter listing, so their next GET misses the cache instead of serving the
        // old name or enabled state.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT, clientId);
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, clientId);

        // result goes back to the caller and eventResult to the webhook worker. Both are decorated
        // from the same clone for this user.
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedClient);

        // Webhook event
        Client eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedClient);
        // The webhook fires after the store, map, audit, utilization and cache steps have all
        // finished.
        schedulerApplication.getWebhookWorker().triggerEvent(Type.CLIENT_MODIFIED, eventResult, user.getName());

        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(result)
                       .build();
    }

    /**
     * Creates a client without any validation or permission checks; addClient performs those
     * before calling. In order, it assigns a new random id, applies defaults, adds map entries,
     * inserts into the store, resets the cache, audits every non-null field, updates utilization
     * and fires the webhook. It returns the clone decorated with the caller's permissions.
     */
    public Client addClientInternal(BearerUser user, Client client, String remoteAddress) {
        // Ids are random UUID strings; any id present on the submitted object is overwritten by
        // setId.
        String clientId = UUID.randomUUID().toString();

        client.setId(clientId);
        client.setDefaults();

        clients.put(clientId, client);
        // An empty matter map is registered straight away, so getClientMatters and addMatter work
        // for the new client without a null path.
        clientMatters.put(clientId, new ConcurrentHashMap<>());

        schedulerApplication.getClientMatterDao().addClient(client);

        // Only the two client listings need a reset; there are no per-client cache entries yet for
        // a brand-new id.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");

        Client createdClient = client.clone();

        if (createdClient != null) {
            // The audit lists every non-null field of the new client, one per line in the order of
            // these blocks. For example, a client with only a name and enabled set gives two
            // lines.
            StringBuilder details = new StringBuilder();
            if (createdClient.getName() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Name", createdClient.getName()));
            }
            if (createdClient.getDescription() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Description", createdClient.getDescription()));
            }
            if (createdClient.getEnabled() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Enabled", createdClient.getEnabled()));
            }
            if (createdClient.getReference() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Reference", createdClient.getReference()));
            }
            if (createdClient.getDefaultResourcePoolId() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                String resourcePoolId = createdClient.getDefaultResourcePoolId();
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
                if (resourcePool != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePool", resourcePool.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePoolId", resourcePoolId));
                }
            }
            if (createdClient.getDefaultExecutionProfileId() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                String executionProfileId = createdClient.getDefaultExecutionProfileId();
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                if (executionProfile != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfile", executionProfile.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfileId", executionProfileId));
                }
            }
            // The remote address comes from the caller, because this method has no servlet request
            // of its own.
            schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(UUID.randomUUID().toString(), clientId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), Type.CLIENT_ADDED, details.toString(), remoteAddress)
            );
        }

        // Update utilization records for Client metrics
        updateClientUtilization(createdClient);

        Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdClient);

        // Webhook event
        Client eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdClient);
        schedulerApplication.getWebhookWorker().triggerEvent(Type.CLIENT_ADDED, eventResult, user.getName());

        return result;
    }

    /**
     * Creates a client after checking the caller's rights, the name, name uniqueness and the
     * allowed parameter values. The insert itself is delegated to addClientInternal.
     */
    @Operation(
        tags = "Clients",
        operationId = "AddClient",
        summary = "Add Client",
        description = "Add a new client",
        responses = {
            @ApiResponse(
                description = "The client that was added",
                content = @Content(schema = @Schema(implementation = Client.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Client name is missing, or a client with the same name already exists"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    public Response addClient(@Parameter(hidden = true) @Auth BearerUser user,
                              @Parameter(hidden = true) @Context HttpServletRequest request,
                              @Parameter(description = "The client to add", schema = @Schema(implementation = ClientSubmission.class)) Client client) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Creation needs MODIFY on the built-in all-clients scope, because no client record exists
        // yet to evaluate the policy on.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // check if name is missing
        if (client.getName() == null || client.getName().length() == 0) {
            // Null and empty names both fail here, unlike updateClient, where a null name falls
            // back to the stored one.
            return ExceptionUtils.toResponse("clientNameMissing", (HashMap<String, String>) null);
        }

        // check if the client already exists
        for (Client existingClient : clients.values()) {
            // Case-insensitive across all clients, so an existing North blocks a new NORTH. This
            // path uses the clientExists key and sets 400 explicitly.
            if (existingClient.getName().equalsIgnoreCase(client.getName())) {
                return ExceptionUtils.toResponse("clientExists", new HashMap<String, String>() {{ put("existingClientModel", existingClient.getName()); }}, Response.Status.BAD_REQUEST);
            }
        }

        // Same normalization and masked/protected check as updateClient, except that any script
        // value needs MODIFY on the scripts scope, since there is no stored list to compare with.
        // A null map becomes an empty TreeMap, so clients created here always carry a non-null
        // map, which getAllowedSessionParameterValues reads without a null check.
        Map<String, List<String>> allowedParameters = client.getAllowedParameterValues();
        Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();

        if (allowedParameters != null) {
            Set<Identifier> scopeIdentifiers = new HashSet<>();
            scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

            for (String parameterName : allowedParameters.keySet()) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                if (dummyParameter.isMasked() || dummyParameter.isProtected()) {
                    return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{ put("parameterName", parameterName); }}, Response.Status.BAD_REQUEST);
                }

                for (String parameterValue : allowedParameters.get(parameterName)) {
                    if (ScriptUtils.getScriptEngine(parameterValue) != null) {
                        if (!permissions.contains(Permission.MODIFY)) {
                            return ExceptionUtils.toResponse("missingScriptsPermission", new HashMap<String, String>() {{ put("parameterName", parameterName); }}, Response.Status.BAD_REQUEST);
                        }
                    }
                }

                normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
            }
        }

        client.setAllowedParameterValues(normalizedAllowedParameters);

        // Blank keys are dropped and a null map becomes an empty one, as in updateClient; kept
        // keys are stored untrimmed.
        Map<String, String> requiredMetadataHeaders = client.getRequiredMetadataHeaders();
        Map<String, String> normalizedMap = new HashMap<>();

        if (requiredMetadataHeaders != null) {
            for (String key : client.getRequiredMetadataHeaders().keySet()) {
                if (key.trim().length() > 0) {
                    normalizedMap.put(key, client.getRequiredMetadataHeaders().get(key));
                }
            }
        }

        client.setRequiredMetadataHeaders(normalizedMap);

        // add the client to store
        Client result = addClientInternal(user, client, (request != null) ? request.getRemoteAddr() : "N/A");

        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(result)
                       .build();
    }

    /**
     * Checks run in this order: the client exists (400), the caller has MODIFY on it (403), and no
     * matters remain (400). Only then come the store delete, map removal, webhook, audit and cache
     * reset.
     */
    @Operation(
        tags = "Clients",
        operationId = "DeleteClient",
        summary = "Delete Client",
        description = "Delete the client with the specified ID",
        responses = {
            @ApiResponse(
                description = "The deletion status",
                content = @Content(schema = @Schema(implementation = ResponseStatus.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Cannot find client with the specified ID or client has matters associated"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientId}")
    @DELETE
    public Response deleteClient(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Parameter(description = "The ID of the client to delete") @PathParam("clientId") String clientId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // check if the client exists
        Client client = clients.get(clientId);
        if (client == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("cannotFindClient", new HashMap<String, String>() {{ put("clientId", clientId); }}))
                           .build();
        }

        Client result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // check if client can be deleted
        Collection<Matter> matters = getClientMatters(clientId);
        // Any matter, enabled or disabled, blocks deletion; matters must be deleted, or moved to
        // another client through updateMatter, first.
        if (matters.size() > 0) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("cannotDeleteClient"))
                           .build();
        }

        // delete the client
        schedulerApplication.getClientMatterDao().deleteClient(clientId);
        // Only the id map entry is removed here; the client's inner entry in clientMatters is left
        // in place.
        clients.remove(clientId);

        // Webhook event
        Client eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client);
        // The webhook payload is built from the record just removed, which is still held in the
        // local variable.
        schedulerApplication.getWebhookWorker().triggerEvent(Type.CLIENT_DELETED, eventResult, user.getName());

        // Log event
        schedulerApplication.getAuditLogDao().addAuditEvent(
            new AuditEvent(UUID.randomUUID().toString(), clientId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), Type.CLIENT_DELETED, "", (request != null) ? request.getRemoteAddr() : "N/A")
        );

        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT, clientId);

        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(new TranslationResponseStatus("clientDeleted", new HashMap<String, String>() {{ put("clientId", clientId); }}))
                       .build();
    }

    /**
     * Registers a placeholder client and matter, both named _Undefined and marked active, in the
     * utilization store, and sends them in one record through the licence session. Their ids come
     * from UUIDUtils.fromString on the fixed name with a client or matter tag, and the matter
     * points at the client's id. Each insert that fails with StatementException falls back to an
     * update, for example when the row is already stored from an earlier start.
     */
    private void trackUndefinedClientMatter() {
        com.selmevik.automate.utils.utilization.Client client = new com.selmevik.automate.utils.utilization.Client();
        client.setClientName("_Undefined");
        client.setClientIsActive(true);
        client.setClientId(UUIDUtils.fromString("_Undefined", "client").toString());

        com.selmevik.automate.utils.utilization.Matter matter = new com.selmevik.automate.utils.utilization.Matter();
        matter.setMatterName("_Undefined");
        matter.setMatterIsActive(true);
        matter.setMatterId(UUIDUtils.fromString("_Undefined", "matter").toString());
        matter.setClientId(client.getClientId());

        try {
            schedulerApplication.getUtilizationDaoV2().addClient(client);
        } catch (StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateClient(client);
        }

        try {
            schedulerApplication.getUtilizationDaoV2().addMatter(matter);
        } catch (StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateMatter(matter);
        }

        // Track utilization records for Client & Matter metrics
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        // Each record sent gets its own random id; the sets are attached before being filled, and
        // the record holds the same set instances.
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<com.selmevik.automate.utils.utilization.Client> clients = new HashSet<>();
        utilizationRecords.setClients(clients);
        clients.add(client);

        Set<com.selmevik.automate.utils.utilization.Matter> matters = new HashSet<>();
        utilizationRecords.setMatters(matters);
        matters.add(matter);

        // track records using scheduler's licence session
        SchedulerLicenceSession licenseSession = schedulerApplication.getSelmevikLicenceResource().getLicenceSession();
        // Tracking is skipped when getLicenceSession returns null.
        if (licenseSession != null) {
            licenseSession.tryTrackUtilizationRecordsAsync(utilizationRecords);
        }
    }

    /**
     * Upserts one utilization client built from the model's id, enabled flag and name, inserting
     * first and updating on StatementException. It then sends a record that holds only that client
     * through the licence session.
     */
    private void updateClientUtilization(Client clientModel) {
        com.selmevik.automate.utils.utilization.Client client = new com.selmevik.automate.utils.utilization.Client();
        client.setClientId(clientModel.getId());
        client.setClientIsActive(clientModel.getEnabled());
        client.setClientName(clientModel.getName());
        try {
            schedulerApplication.getUtilizationDaoV2().addClient(client);
        } catch(StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateClient(client);
        }

        // Update utilization records for Client metrics
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<com.selmevik.automate.utils.utilization.Client> clients = new HashSet<>();
        utilizationRecords.setClients(clients);
        clients.add(client);

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Same insert-or-update and send pattern as updateClientUtilization, for one matter that also
     * carries its client id.
     */
    private void updateMatterUtilization(Matter matterModel) {
        com.selmevik.automate.utils.utilization.Matter matter = new com.selmevik.automate.utils.utilization.Matter();
        matter.setMatterId(matterModel.getId());
        matter.setMatterIsActive(matterModel.getEnabled());
        matter.setClientId(matterModel.getClientId());
        matter.setMatterName(matterModel.getName());
        try {
            schedulerApplication.getUtilizationDaoV2().addMatter(matter);
        } catch (StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateMatter(matter);
        }

        // Update utilization records for Matter metrics
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<com.selmevik.automate.utils.utilization.Matter> matters = new HashSet<>();
        utilizationRecords.setMatters(matters);
        matters.add(matter);

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Null-guarded for the same ConcurrentHashMap reason as getClient; null and unknown ids both
     * give null.
     */
    public Matter getMatter(String matterId) {
        return matterId != null ? matters.get(matterId) : null;
    }

    /**
     * Returns one matter for this caller. Results are cached per matter id, an unknown id gives
     * 400, lack of VIEW gives 403, and the ETag is built from the stamp and session as for
     * clients.
     */
    @Operation(
        tags = "Clients",
        operationId = "GetMatter",
        summary = "Get Matter",
        description = "Get the matter with the specified ID",
        responses = {
            @ApiResponse(
                description = "The matter",
                content = @Content(schema = @Schema(implementation = Matter.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Cannot find matter with the specified ID"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/matter/{matterId}")
    @GET
    public Response getMatter(@Parameter(hidden = true) @Auth BearerUser user,
                              @Parameter(hidden = true) @Context HttpServletRequest request,
                              @Parameter(description = "The ID of the matter to get") @PathParam("matterId") String matterId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.MATTER, matterId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e) {
            // No response in cache yet, continue
        }

        Matter matter = matters.get(matterId);
        if (matter == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("cannotFindMatter", new HashMap<String, String>() {{ put("matterId", matterId); }}))
                           .build();
        }

        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        return Response.status(Response.Status.OK)
                       .header("ETag", lastModified + "-" + user.getShortSessionId())
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(result)
                       .build();
    }

    /**
     * Needs VIEW on the matter only, not on each dataset. It lists every dataset of the matter
     * that is not in DELETED state.
     */
    @Operation(
        tags = "Datasets",
        operationId = "GetMatterDatasets",
        summary = "Get Datasets",
        description = "Get all datasets assigned to the matter with the specified ID",
        responses = @ApiResponse(
            description = "The list of datasets",
            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Dataset.class)))
        )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("matter/{matterId}/datasets")
    @GET
    public Response getMatterDatasets(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context HttpServletRequest request,
                                      @Parameter(description = "The matter ID") @PathParam("matterId") String matterId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.MATTER_DATASETS, matterId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e1) {
            // No response in cache yet, continue
        }

        Matter matter = matters.get(matterId);
        if (matter == null) {
            return ExceptionUtils.toResponse("cannotFindMatter", new HashMap<String, String>() {{ put("matterId", matterId); }}, Response.Status.BAD_REQUEST);
        }

        matter = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);
        if (!matter.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        List<Dataset> datasets = new ArrayList<>();
        for (Dataset dataset : getMatterDatasets(matterId)) {
            // Each dataset is cloned before its file metadata headers are cleared for ECC
            // datasets, so the object held by the dataset resource keeps its own headers.
            Dataset clone = dataset.clone();
            if (clone.getType() == DatasetType.ECC) {
                clone.setFileMetadataHeaders(null);
            }
            datasets.add(clone);
        }
        // Sorted by dataset number, ascending; for example, numbers 3, 1, 2 come out as 1, 2, 3.
        datasets.sort(Comparator.comparing(Dataset::getNumber));

        return Response.status(Response.Status.OK)
                       .header("ETag", lastModified + "-" + user.getShortSessionId())
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(datasets)
                       .build();
    }

    /**
     * Scans all datasets from the dataset resource on each call and keeps those whose matter id
     * equals the argument and whose state is not DELETED. deleteMatter uses the size of this list
     * as a blocking cause.
     */
    public List<Dataset> getMatterDatasets(String matterId) {
        return schedulerApplication.getDatasetResource().getDatasets().stream()
            .filter(dataset -> dataset.getMatterId().equals(matterId) && !dataset.getState().equals(DatasetState.DELETED))
            .collect(Collectors.toList());
    }

    /**
     * ARCHIVED is the only legal hold state treated as finished. matterId must be non-null, since
     * equals is called on it; holds with a null matter id simply do not match.
     */
    public List<LegalHold> getNonFinishedLegalHoldsForMatter(String matterId) {
        return schedulerApplication.getLegalHoldResource().getLegalHolds().stream()
            .filter(legalHold -> matterId.equals(legalHold.getMatterId()) && legalHold.getState() != LegalHoldState.ARCHIVED)
            .collect(Collectors.toList());
    }

    public List<com.selmevik.automate.utils.models.api.collection.Collection> getNonFinishedCollectionsForMatter(String matterId) {
        // Statuses treated as finished or winding down: finished, cancelled, cancelling, failed,
        // suspended and suspending. Any other status counts as active and blocks matter deletion.
        Set<JobStatus> finishedStates = EnumSet.of(JobStatus.FINISHED, JobStatus.CANCELLED, JobStatus.CANCELLING, JobStatus.FAILED, JobStatus.SUSPENDED, JobStatus.SUSPENDING);
        return schedulerApplication.getCollectionResource().getCollections().stream()
                       .filter(collection -> matterId.equals(collection.getMatterId()) && !finishedStates.contains(collection.getStatus()))
                       .collect(Collectors.toList());
    }

    /**
     * Requires VIEW on the matter, then merges allowed values without a workflow. Script failures
     * and empty results surface as IllegalArgumentException and are returned as 500 with the
     * exception's message.
     */
    @Operation(
        tags = "Clients",
        operationId = "GetMatterAllowedParameterValues",
        summary = "Get Matter Allowed Parameter Values",
        description = "Get the parameter values which are allowed for the matter with the specified ID",
        responses = {
            @ApiResponse(
                description = "The allowed parameter values",
                content = @Content(array = @ArraySchema(schema = @Schema(implementation = Map.class, example = "{\"{sample_param}\":[\"Value 1\",\"Value 2\"],\"{other_param}\":[\"Value 3\",\"Value 4\"]}")))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Client with the specified ID does not exist"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/matter/{matterId}/allowedSessionParameterValues")
    @POST
    public Response getAllowedMatterParameterValues(@Parameter(hidden = true) @Auth BearerUser user,
                                                    @Parameter(description = "The ID of the matter for which to get the required parameters") @PathParam("matterId") String matterId,
                                                    @Parameter(description = "The names of the parameters for which to get the allowed values") Set<String> parameterNames) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Matter matter = matters.get(matterId);
        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);

        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        try {
            // The workflow id is null here, so only the matter, its client and the client's pools
            // contribute values.
            Map<String, List<String>> values = getAllowedSessionParameterValues(user.getName(), matterId, null, parameterNames);
            return Response.status(Response.Status.OK)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(values)
                           .build();
        } catch (IllegalArgumentException e) {
            return ExceptionUtils.toResponse("parameterValueError", new HashMap<String, String>() {{ put("message", e.getMessage()); }}, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Like the matter-only endpoint, but it also folds in the workflow's allowed values. The
     * matter check is optional: an unknown matter id skips it, and the merge then has no matter,
     * client or pool sources. VIEW on the workflow is always required.
     */
    @Operation(
        tags = "Clients",
        operationId = "GetMatterWorkflowAllowedParameterValues",
        summary = "Get Matter and Workflow Allowed Parameter Values",
        description = "Get the parameter values which are allowed for the matter with the specified ID and for the workflow with the specified ID",
        responses = {
            @ApiResponse(
                description = "The allowed parameter values",
                content = @Content(array = @ArraySchema(schema = @Schema(implementation = Map.class, example = "{\"{sample_param}\":[\"Value 1\",\"Value 2\"],\"{other_param}\":[\"Value 3\",\"Value 4\"]}")))
            ),
            @ApiResponse(
                responseCode = "404",
                description = "Job with the specified ID does not exist"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/matter/{matterId}/allowedSessionParameterValues/workflow/{workflowId}")
    @POST
    public Response getMatterWorkflowAllowedParameterValues(@Parameter(hidden = true) @Auth BearerUser user,
                                                            @Parameter(description = "The ID of the matter for which to get the required parameters") @PathParam("matterId") String matterId,
                                                            @Parameter(description = "The ID of the workflow for which to get the required parameters") @PathParam("workflowId") String workflowId,
                                                            @Parameter(description = "The names of the parameters for which to get the allowed values") Set<String> parameterNames,
                                                            @Context HttpServletRequest request) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Matter matter = matters.get(matterId);
        // Only a matter that exists is permission-checked; a missing one is not an error on this
        // path.
        if (matter != null) {
            Matter matterResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);
            if (!matterResult.getUserPermissions().contains(Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        Workflow workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        Workflow workflowResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowModel);
        if (!workflowResult.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        try {
            Map<String, List<String>> values = getAllowedSessionParameterValues(user.getName(), matterId, workflowId, parameterNames);
            return Response.status(Response.Status.OK)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(values)
                           .build();
        } catch (IllegalArgumentException e) {
            return ExceptionUtils.toResponse("parameterValueError", new HashMap<String, String>() {{ put("message", e.getMessage()); }}, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Expands one source's value list. Plain values are copied in order, and each script value is
     * replaced by the list its script returns. The script body passed on is everything after the
     * first colon, so a value x:y:z whose engine ScriptUtils detects runs y:z. Every failure
     * becomes an IllegalArgumentException with a localized message, so one bad script aborts the
     * whole request.
     */
    private List<String> resolveAdditionalValueScripts(List<String> allowedValues, String username, String parameterName, Client client, Matter matter, WorkflowLibrary workflowLibrary, Workflow workflowModel) {
        List<String> evaluatedAllowedValues = new ArrayList<>();
        for (String allowedValue : allowedValues) {
            // check whether the allowed value is a script
            String scriptEngineName = ScriptUtils.getScriptEngine(allowedValue);
            if (scriptEngineName != null) {
                try {
                    evaluatedAllowedValues.addAll(
                        ScriptUtils.getScriptAllowedValues(
                            schedulerApplication,
                            username,
                            parameterName,
                            scriptEngineName,
                            allowedValue.substring(allowedValue.indexOf(":") + 1),
                            client,
                            matter,
                            workflowLibrary,
                            workflowModel
                        )
                    );
                } catch (IOException | ScriptException e) {
                    LOGGER.error("Cannot evaluate parameter " + parameterName + " script " + allowedValue, e);
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingParameterScript", parameterName, allowedValue, e.getMessage()));
                } catch (NullPointerException e) {
                    // A NullPointerException during evaluation is reported with the
                    // no-value-returned text rather than the exception's own message.
                    LOGGER.error("Cannot evaluate parameter " + parameterName + " script " + allowedValue, e);
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingParameterScript", parameterName, allowedValue, iu.getString("ScriptUtils.NoValueReturned")));
                } catch (TimeoutException e) {
                    // Timeouts are logged without the stack trace and reported with the timeout
                    // text.
                    LOGGER.error("Cannot evaluate parameter " + parameterName + " script " + allowedValue + " because script did not complete in time");
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingParameterScript", parameterName, allowedValue, iu.getString("ScriptUtils.ScriptTimeout")));
                } catch (Exception e) {
                    // Catch-all for any other failure, placed last so the specific handlers above
                    // take precedence.
                    LOGGER.error("Cannot evaluate parameter " + parameterName + " script " + allowedValue, e);
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorEvaluatingParameterScript", parameterName, allowedValue, e.getMessage()));
                }
            } else {
                evaluatedAllowedValues.add(allowedValue);
            }
        }
        return evaluatedAllowedValues;
    }

    /**
     * For each requested name, builds the values allowed given a matter, its client, an optional
     * workflow and the client's pools. The lookups chain: workflow id to workflow to library, and
     * matter id to matter to client to pool ids to pools; a missing link leaves the later ones
     * null or empty. Sources apply in a fixed order: matter, client, workflow, then each pool. The
     * first source listing a parameter seeds its list and each later one is combined through
     * CollectionUtils.intersection. Parameters that no source lists are left out of the result.
     */
    public Map<String, List<String>> getAllowedSessionParameterValues(String username, String matterId, String workflowId, Set<String> parameterNames) {
        Workflow workflowModel = null;
        if (workflowId != null) {
            workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        }

        WorkflowLibrary workflowLibrary = null;
        if (workflowModel != null) {
            workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(workflowModel.getLibraryId());
        }

        Matter matter = null;
        if (matterId != null) {
            matter = matters.get(matterId);
        }

        Client client = null;
        if (matter != null) {
            client = clients.get(matter.getClientId());
        }

        Set<ClientPool> clientPools = new HashSet<>();
        if (client != null) {
            // Pool ids are read from the DAO on every call; ids whose pool the DAO cannot load are
            // skipped.
            Set<String> clientPoolsIds = schedulerApplication.getClientMatterDao().getClientPoolIdsWithClientId(client.getId());
            for (String clientPoolId : clientPoolsIds) {
                ClientPool clientPool = schedulerApplication.getClientMatterDao().getClientPool(clientPoolId);
                if (clientPool != null) {
                    clientPools.add(clientPool);
                }
            }
        }

        // A TreeMap, so the returned parameter names come out sorted.
        Map<String, List<String>> allowedParameterValues = new TreeMap<>();
        for (String parameterName : parameterNames) {
            // A Parameter with a null value is built only to ask whether the name is sensitive.
            // Sensitive names are skipped and never appear in the result, even when a source lists
            // values for them.
            com.selmevik.automate.utils.models.api.processingjob.Parameter parameter = new com.selmevik.automate.utils.models.api.processingjob.Parameter(parameterName, null);
            // Don't get any values for sensitive parameters
            if (parameter.isSensitive()) {
                continue;
            }

            // null means no source has listed this parameter yet; an empty list means the sources
            // left nothing in common, which is rejected below.
            List<String> allowedValues = null;

            if (matter != null) {
                // Keys are looked up exactly as requested, so the names sent must match the
                // normalized names under which the add and update paths stored them.
                List<String> additionalValues = matter.getAllowedParameterValues().get(parameterName);
                if (additionalValues != null) {
                    // additional values can contain scripts
                    additionalValues = resolveAdditionalValueScripts(additionalValues, username, parameterName, client, matter, workflowLibrary, workflowModel);

                    // The first contributing source copies its resolved values into a new list.
                    // Later sources replace the list with the intersection result instead of
                    // appending to it.
                    if (allowedValues == null) {
                        allowedValues = new ArrayList<>();
                        allowedValues.addAll(additionalValues);
                    } else {
                        allowedValues = CollectionUtils.intersection(allowedValues, additionalValues);
                    }
                }
            }

            if (client != null) {
                // Scripts from every source are evaluated with the full context of client, matter,
                // workflow library and workflow, not just the record they came from.
                List<String> additionalValues = client.getAllowedParameterValues().get(parameterName);
                if (additionalValues != null) {
                    // additional values can contain scripts
                    additionalValues = resolveAdditionalValueScripts(additionalValues, username, parameterName, client, matter, workflowLibrary, workflowModel);

                    if (allowedValues == null) {
                        allowedValues = new ArrayList<>();
                        allowedValues.addAll(additionalValues);
                    } else {
                        allowedValues = CollectionUtils.intersection(allowedValues, additionalValues);
                    }
                }
            }

            if (workflowModel != null) {
                List<String> additionalValues = workflowModel.getAllowedParameterValues().get(parameterName);
                if (additionalValues != null) {
                    // additional values can contain scripts
                    additionalValues = resolveAdditionalValueScripts(additionalValues, username, parameterName, client, matter, workflowLibrary, workflowModel);

                    if (allowedValues == null) {
                        allowedValues = new ArrayList<>();
                        allowedValues.addAll(additionalValues);
                    } else {
                        allowedValues = CollectionUtils.intersection(allowedValues, additionalValues);
                    }
                }
            }

            // Each pool containing the client is a separate source, so every pool that lists the
            // parameter narrows the list again. Pools come from a HashSet, in no defined order.
            for (ClientPool clientPool : clientPools) {
                List<String> additionalValues = clientPool.getAllowedParameterValues().get(parameterName);
                if (additionalValues != null) {
                    // additional values can contain scripts
                    additionalValues = resolveAdditionalValueScripts(additionalValues, username, parameterName, client, matter, workflowLibrary, workflowModel);

                    if (allowedValues == null) {
                        allowedValues = new ArrayList<>();
                        allowedValues.addAll(additionalValues);
                    } else {
                        allowedValues = CollectionUtils.intersection(allowedValues, additionalValues);
                    }
                }
            }

            // Once all sources have been applied, an empty list throws IllegalArgumentException
            // naming the parameter rather than offering no choices.
            if (allowedValues != null) {
                // if there are no values which are allowed, then throw an exception
                if (allowedValues.size() == 0) {
                    LOGGER.error("Cannot evaluate parameter " + parameterName + " script " + parameterName + ". No values are allowed.");
                    throw new IllegalArgumentException(iu.getFormattedString("ScriptUtils.ErrorParameterNoValuesAllowed", parameterName));
                }

                // remove duplicates and sort if configured to do so
                if (schedulerApplication.getConfiguration().getSortAllowedParametersValues()) {
                    // Only when the configuration asks for it: a HashSet removes duplicates, then
                    // a case-sensitive natural sort follows, so b, A, b becomes A, b. Otherwise
                    // values keep source order and any duplicates.
                    allowedValues = new ArrayList<>(new HashSet<>(allowedValues));
                    allowedValues.sort(String::compareTo);
                }

                allowedParameterValues.put(parameterName, allowedValues);
            }
        }

        return allowedParameterValues;
    }

    /**
     * Validation runs in order: name present (400), client exists (404), MODIFY or MODIFY_CHILDREN
     * on the client (403), name unique within that client ignoring case (400), then allowed
     * parameter names and script permission (400). The matter then gets a random id and defaults,
     * is written to the store and both maps, clears the affected cache keys, and goes through
     * audit, utilization and webhook.
     */
    @Operation(
        tags = "Clients",
        operationId = "AddMatter",
        summary = "Add Matter",
        description = "Add a new matter",
        responses = {
            @ApiResponse(
                description = "The matter that was added",
                content = @Content(schema = @Schema(implementation = Matter.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Matter name is missing, or a matter with the same name already exists"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/matter")
    @POST
    public Response addMatter(@Parameter(hidden = true) @Auth BearerUser user,
                              @Parameter(hidden = true) @Context HttpServletRequest request,
                              @Parameter(description = "The matter to add", schema = @Schema(implementation = MatterSubmission.class)) Matter matter) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // check if name is missing
        if (matter.getName() == null || matter.getName().length() == 0) {
            return ExceptionUtils.toResponse("matterNameMissing", Response.Status.BAD_REQUEST);
        }

        // check if client exists
        Client client = getClient(matter.getClientId());
        if (client == null) {
            // This also covers a null client id, since getClient returns null for it.
            return ExceptionUtils.toResponse("clientIdNotFound", new HashMap<String, String>() {{ put("matterModel", matter.getClientId()); }}, Response.Status.NOT_FOUND);
        }

        // check permission
        Client clientResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client);

        // need either modify or modify-children permission to add matters
        if (!clientResult.getUserPermissions().contains(Permission.MODIFY) && !clientResult.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // check if the matter already exists
        Collection<Matter> existingMatters = getClientMatters(matter.getClientId());
        // Uniqueness is per client only; the same name under a different client is accepted.
        for (Matter existingMatter : existingMatters) {
            if (existingMatter.getName().equalsIgnoreCase(matter.getName())) {
                return ExceptionUtils.toResponse("matterExists", new HashMap<String, String>() {{ put("existingMatterModel", existingMatter.getName()); put("clientModel", client.getName()); }}, Response.Status.BAD_REQUEST);
            }
        }

        Map<String, List<String>> allowedParameters = matter.getAllowedParameterValues();
        Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();

        if (allowedParameters != null) {
            Set<Identifier> scopeIdentifiers = new HashSet<>();
            scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

            for (String parameterName : allowedParameters.keySet()) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                if (dummyParameter.isMasked() || dummyParameter.isProtected()) {
                    return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{ put("parameterName", parameterName); }}, Response.Status.BAD_REQUEST);
                }

                // Any script value needs MODIFY on the scripts scope, because a new matter has no
                // stored list to compare against.
                for (String parameterValue : allowedParameters.get(parameterName)) {
                    if (ScriptUtils.getScriptEngine(parameterValue) != null) {
                        if (!permissions.contains(Permission.MODIFY)) {
                            return ExceptionUtils.toResponse("missingScriptsPermission", new HashMap<String, String>() {{ put("parameterName", parameterName); }}, Response.Status.BAD_REQUEST);
                        }
                    }
                }

                normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
            }
        }

        matter.setAllowedParameterValues(normalizedAllowedParameters);
        // Required metadata headers are normalized by the matter model itself, whereas for clients
        // blank keys are dropped in this class.
        matter.normalizeRequiredMetadataHeaders();

        // add the matter to store
        String matterId = UUID.randomUUID().toString();
        matter.setId(matterId);
        matter.setDefaults();

        // The store is written first, then the id map. The client map entry is added after the
        // cache resets below, and the inner map is created if it is missing.
        schedulerApplication.getClientMatterDao().addMatter(matter);
        matters.put(matterId, matter);

        // Resets both listings of the owning client and the global matter list, so the next GETs
        // include the new matter.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, client.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, client.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");

        Map<String, Matter> clientMap = clientMatters.get(matter.getClientId());
        if (clientMap == null) {
            clientMap = new ConcurrentHashMap<>();
            clientMatters.put(matter.getClientId(), clientMap);
        }
        clientMap.put(matterId, matter);

        Matter createdMatter = matter.clone();

        if (createdMatter != null) {
            // The audit lists every non-null field of the new matter, one per line in the order of
            // these blocks. For example, a matter whose only non-null fields are name and client
            // id gives two lines.
            StringBuilder details = new StringBuilder();
            if (createdMatter.getName() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Name", createdMatter.getName()));
            }
            if (createdMatter.getDescription() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Description", createdMatter.getDescription()));
            }
            if (createdMatter.getClientId() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.ClientId", createdMatter.getClientId()));
            }
            if (createdMatter.getEnabled() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Enabled", createdMatter.getEnabled()));
            }
            if (createdMatter.getSynchronizeJobs() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.SynchronizeJobs", createdMatter.getSynchronizeJobs()));
            }
            if (createdMatter.getReference() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Reference", createdMatter.getReference()));
            }
            if (createdMatter.getDefaultResourcePoolId() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                String resourcePoolId = createdMatter.getDefaultResourcePoolId();
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
                if (resourcePool != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePool", resourcePool.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePoolId", resourcePoolId));
                }
            }
            if (createdMatter.getDefaultExecutionProfileId() != null) {
                if (details.length() > 0){
                    details.append("\n");
                }
                String executionProfileId = createdMatter.getDefaultExecutionProfileId();
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                if (executionProfile != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfile", executionProfile.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfileId", executionProfileId));
                }
            }
            schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(UUID.randomUUID().toString(), matterId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), Type.MATTER_ADDED, details.toString(), (request != null) ? request.getRemoteAddr() : "N/A")
            );
        }

        // Update utilization records for Matter metrics
        updateMatterUtilization(createdMatter);

        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdMatter);

        // Webhook event
        Matter eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdMatter);
        schedulerApplication.getWebhookWorker().triggerEvent(Type.MATTER_ADDED, eventResult, user.getName());

        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(result)
                       .build();
    }

    /**
     * Deletes a matter only when nothing still depends on it: datasets not in DELETED state,
     * unfinished processing jobs, non-archived legal holds and active collections. All causes are
     * gathered before answering, so a single 400 reply lists every blocker, one per line.
     */
    @Operation(
        tags = "Clients",
        operationId = "DeleteMatter",
        summary = "Delete Matter",
        description = "Delete the matter with the specified ID",
        responses = {
            @ApiResponse(
                description = "The deletion status",
                content = @Content(schema = @Schema(implementation = ResponseStatus.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Cannot find matter with the specified ID"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/matter/{matterId}")
    @DELETE
    public Response deleteMatter(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Parameter(description = "The ID of the matter to delete") @PathParam("matterId") String matterId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Matter matter = matters.get(matterId);
        if (matter == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("cannotFindMatter", new HashMap<String, String>() {{ put("matterId", matterId); }}))
                           .build();
        }

        // check permission
        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);

        // Deletion needs MODIFY on the matter itself; MODIFY_CHILDREN on the owning client is not
        // consulted here.
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        List<String> causeMessages = new ArrayList<>();

        // Datasets are reported only as a count, whatever the caller's permissions on them.
        int datasetsSize = getMatterDatasets(matterId).size();
        if (datasetsSize > 0) {
            causeMessages.add(iu.getNumeralString("ClientResource.CannotDeleteMatter.DatasetCause", datasetsSize));
        }

        // Jobs the caller may view are named together with their execution state; the rest are
        // only counted. For example, two hidden jobs add a single line carrying the count 2
        // instead of their names.
        int hiddenJobCount = 0;
        for (JobDetailsModel job : schedulerApplication.getJobResource().getNonFinishedJobsUsingMatter(matterId)) {
            ProcessingJob permissionsJob = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, job.getSettings());
            if (permissionsJob.getUserPermissions().contains(Permission.VIEW)) {
                causeMessages.add(iu.getFormattedString("ClientResource.CannotDeleteMatter.ProcessingJobCause", permissionsJob.getName(), permissionsJob.getExecutionState().getLocalizedString()));
            } else {
                hiddenJobCount++;
            }
        }
        if (hiddenJobCount > 0) {
            causeMessages.add(iu.getNumeralString("ClientResource.CannotDeleteMatter.ProcessingJobCauseHidden", hiddenJobCount));
        }

        int hiddenLegalHoldCount = 0;
        for (LegalHold legalHold : getNonFinishedLegalHoldsForMatter(matterId)) {
            LegalHold permissionsLegalHold = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
            // Legal holds are tested with canView() on the decorated copy rather than by reading
            // the permission set directly.
            if (permissionsLegalHold.canView()) {
                causeMessages.add(iu.getFormattedString("ClientResource.CannotDeleteMatter.LegalHoldCause", permissionsLegalHold.getName(), permissionsLegalHold.getState().getLocalizedString()));
            } else {
                hiddenLegalHoldCount++;
            }
        }
        if (hiddenLegalHoldCount > 0) {
            causeMessages.add(iu.getNumeralString("ClientResource.CannotDeleteMatter.LegalHoldCauseHidden", hiddenLegalHoldCount));
        }

        int hiddenCollectionsCount = 0;
        for (com.selmevik.automate.utils.models.api.collection.Collection collection : getNonFinishedCollectionsForMatter(matterId)) {
            com.selmevik.automate.utils.models.api.collection.Collection permissionsCollection = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
            if (permissionsCollection.getUserPermissions().contains(Permission.VIEW)) {
                causeMessages.add(iu.getFormattedString("ClientResource.CannotDeleteMatter.CollectionsCause", permissionsCollection.getName(), permissionsCollection.getStatus().getLocalizedString()));
            } else {
                hiddenCollectionsCount++;
            }
        }
        if (hiddenCollectionsCount > 0) {
            causeMessages.add(iu.getNumeralString("ClientResource.CannotDeleteMatter.CollectionsCauseHidden", hiddenCollectionsCount));
        }

        // For example, one remaining dataset and one visible job give a two-line message joined by
        // a newline.
        if (causeMessages.size() > 0) {
            return ExceptionUtils.toResponse("cannotDeleteMatter", new HashMap<String, String>() {{ put("message", String.join("\n", causeMessages)); }}, Response.Status.BAD_REQUEST);
        }

        // delete the matter
        schedulerApplication.getClientMatterDao().deleteMatter(matterId);
        // After the store delete, the matter is removed from both maps, so later lookups and
        // getClientMatters agree.
        matters.remove(matterId);
        Map<String, Matter> clientMap = clientMatters.get(matter.getClientId());
        if (clientMap != null) {
            clientMap.remove(matterId);
        }

        // Webhook event
        Matter eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);
        schedulerApplication.getWebhookWorker().triggerEvent(Type.MATTER_DELETED, eventResult, user.getName());

        // Log event
        schedulerApplication.getAuditLogDao().addAuditEvent(
            new AuditEvent(UUID.randomUUID().toString(), matterId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), Type.MATTER_DELETED, "", (request != null) ? request.getRemoteAddr() : "N/A")
        );

        // Resets the owning client's two listings, this matter's own entry and its dataset
        // listing, and the global matter list.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, matter.getClientId());
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, matter.getClientId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER, matter.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, matter.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");

        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(new TranslationResponseStatus("matterDeleted", new HashMap<String, String>() {{ put("matterId", matterId); }}))
                       .build();
    }

    /**
     * Persists through updateMatterInternal, then fires MATTER_MODIFIED with the matter decorated
     * for this user. No audit, utilization or cache reset happens here; updateMatter does those
     * itself.
     */
    public void updateMatterByUserInternal(Matter matter, BearerUser user) {
        updateMatterInternal(matter);

        // Webhook event
        Matter eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter);
        schedulerApplication.getWebhookWorker().triggerEvent(Type.MATTER_MODIFIED, eventResult, user.getName());
    }

    /**
     * Writes the matter to the store and puts it into both maps, creating the inner map for its
     * client id when absent. It only adds entries: when the client id has changed, the entry under
     * the old client remains until the caller removes it, as updateMatter does.
     */
    public void updateMatterInternal(Matter matter) {
        schedulerApplication.getClientMatterDao().updateMatter(matter);
        matters.put(matter.getId(), matter);
        Map<String, Matter> clientMap = clientMatters.get(matter.getClientId());
        if (clientMap == null) {
            clientMap = new ConcurrentHashMap<>();
            clientMatters.put(matter.getClientId(), clientMap);
        }
        clientMap.put(matter.getId(), matter);
    }

    /**
     * Partial update, like updateClient, except that MODIFY on the stored matter is checked before
     * any field is touched. Moving the matter to another client also needs MODIFY or
     * MODIFY_CHILDREN on the target. After merging and validation the matter is saved through
     * updateMatterByUserInternal, caches are reset, the old client's map is cleaned up on a move,
     * and changed fields are audited.
     */
    @Operation(
        tags = "Clients",
        operationId = "UpdateMatter",
        summary = "Update Matter",
        description = "Update the matter with the specified ID",
        responses = {
            @ApiResponse(
                description = "The updated matter",
                content = @Content(schema = @Schema(implementation = Client.class))
            ),
            @ApiResponse(
                responseCode = "400",
                description = "Client name is missing, or a matter with the same name already exists"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/matter/{matterId}")
    @PUT
    public Response updateMatter(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Parameter(description = "The ID of the matter to update") @PathParam("matterId") String matterId,
                                 @Parameter(description = "The information to update the matter with", schema = @Schema(implementation = MatterSubmission.class)) Matter matter) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Matter originalMatter = matters.get(matterId);
        if (originalMatter == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(new TranslationResponseStatus("cannotFindMatter", new HashMap<String, String>() {{ put("matterId", matterId); }}))
                           .build();
        }

        // check permission
        Matter result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalMatter);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // apply default values for missing fields
        if (matter.getName() == null) {
            // A missing name takes the stored one, so the length check that follows only rejects
            // an explicitly empty name.
            matter.setName(originalMatter.getName());
        }
        if (matter.getName().length() == 0) {
            return ExceptionUtils.toResponse("matterNameMissing", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }
        if (matter.getDescription() == null) {
            matter.setDescription(originalMatter.getDescription());
        }
        if (matter.getDefaultExecutionProfileId() == null) {
            matter.setDefaultExecutionProfileId(originalMatter.getDefaultExecutionProfileId());
        }
        if (matter.getDefaultResourcePoolId() == null) {
            matter.setDefaultResourcePoolId(originalMatter.getDefaultResourcePoolId());
        }
        if (matter.getReference() == null) {
            matter.setReference(originalMatter.getReference());
        }
        if (matter.getClientId() != null) {
            // A client id that differs from the stored one is a move: the target must exist and
            // the caller needs MODIFY or MODIFY_CHILDREN on it. Sending the unchanged client id
            // skips these checks.
            if (!originalMatter.getClientId().equals(matter.getClientId())) {
                Client client = clients.get(matter.getClientId());
                if (client == null) {
                    return ExceptionUtils.toResponse("cannotFindClient", new HashMap<String, String>() {{ put("clientId", matter.getClientId()); }});
                }
                client = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client);
                if (!client.getUserPermissions().contains(Permission.MODIFY) && !client.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
                }
            }
        }
        // After the move checks, a null client id keeps the matter under its current client.
        if (matter.getClientId() == null) {
            matter.setClientId(originalMatter.getClientId());
        }
        if (matter.getEnabled() == null) {
            matter.setEnabled(originalMatter.getEnabled());
        }
        if (matter.getSynchronizeJobs() == null) {
            matter.setSynchronizeJobs(originalMatter.getSynchronizeJobs());
        }
        if (matter.getAllowedParameterValues() == null) {
            matter.setAllowedParameterValues(originalMatter.getAllowedParameterValues());
        } else {
            Map<String, List<String>> allowedParameters = matter.getAllowedParameterValues();
            Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();

            if (allowedParameters != null) {
                Set<Identifier> scopeIdentifiers = new HashSet<>();
                scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

                for (String parameterName : allowedParameters.keySet()) {
                    String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                    StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                    if (dummyParameter.isMasked() || dummyParameter.isProtected()) {
                        return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{ put("parameterName", parameterName); }}, Response.Status.BAD_REQUEST);
                    }

                    // Without MODIFY on the scripts scope, only script strings already stored on
                    // this matter under the same parameter name may be sent again; any new script
                    // fails with 400.
                    for (String parameterValue : allowedParameters.get(parameterName)) {
                        if (ScriptUtils.getScriptEngine(parameterValue) != null) {
                            if (!permissions.contains(Permission.MODIFY)
                                    &&
                                    (
                                        originalMatter.getAllowedParameterValues() == null ||
                                        originalMatter.getAllowedParameterValues().get(parameterName) == null ||
                                        !originalMatter.getAllowedParameterValues().get(parameterName).contains(parameterValue)
                                    )) {
                                return ExceptionUtils.toResponse("missingScriptsPermission", new HashMap<String, String>() {{ put("parameterName", parameterName); }}, Response.Status.BAD_REQUEST);
                            }
                        }
                    }

                    normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
                }
            }

            matter.setAllowedParameterValues(normalizedAllowedParameters);
        }

        // Null keeps the stored headers; a sent map is normalized by the model.
        if (matter.getRequiredMetadataHeaders() == null) {
            matter.setRequiredMetadataHeaders(originalMatter.getRequiredMetadataHeaders());
        } else {
            matter.normalizeRequiredMetadataHeaders();
        }

        // dataset number counter should never be set via API
        matter.setDatasetCounter(originalMatter.getDatasetCounter());

        // check if client exists
        Client client = clients.get(matter.getClientId());
        // Looked up again after the merge, because the effective client id may now be the stored
        // one. An unknown id at this point is answered with 404.
        if (client == null) {
            return ExceptionUtils.toResponse("clientIdNotFound", new HashMap<String, String>() {{ put("matterModel", matter.getClientId()); }}, Response.Status.NOT_FOUND);
        }

        // check if the matter already exists
        Collection<Matter> existingMatters = getClientMatters(matter.getClientId());
        for (Matter existingMatter : existingMatters) {
            // Uniqueness applies within the effective, possibly new, client, ignoring case and
            // excluding this matter, so a move fails when the target client already has a matter
            // of that name.
            if (existingMatter.getName().equalsIgnoreCase(matter.getName()) && !existingMatter.getId().equals(matterId)) {
                return ExceptionUtils.toResponse(
                    "matterNamedExistsInClient",
                    new HashMap<String, String>() {{
                        put("existingMatterModel", existingMatter.getName());
                        put("clientModel", client.getName());
                    }},
                    Response.Status.BAD_REQUEST
                );
            }
        }

        // update the matter details in store
        matter.setId(matterId);
        // The id comes from the path. The save and the webhook happen inside this call, before the
        // clone used for the audit is taken.
        matter.setDefaults();
        updateMatterByUserInternal(matter, user);

        // Cloned after the save, so the audit, utilization and response reflect the stored record.
        Matter updatedMatter = matter.clone();

        // Resets the listings of the effective client, this matter's own entry and the global
        // matter list.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, matter.getClientId());
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, matter.getClientId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTER, matter.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");

        // move the matter to the new client if client id is different
        if (!originalMatter.getClientId().equals(matter.getClientId())) {
            // On a move, the entry under the old client is removed from clientMatters, because
            // updateMatterInternal has already added the matter under the new client. The old
            // client's cached listings are reset so they no longer show the matter.
            LOGGER.info("Matter " + matterId + " moved from Client " + originalMatter.getClientId() + " to Client " + matter.getClientId());
            Map<String, Matter> clientMap = clientMatters.get(originalMatter.getClientId());
            if (clientMap != null) {
                clientMap.remove(matterId);
            }

            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS, originalMatter.getClientId());
            ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, originalMatter.getClientId());

            clientMap = clientMatters.get(matter.getClientId());
            if (clientMap != null) {
                clientMap.put(matterId, matter);
            }
        }

        // Synchronize jobs, reference, resource pool and execution profile are compared only when
        // the new value is non-null; the earlier fields are always compared.
        StringBuilder details = new StringBuilder();
        // For every changed field, the line records the new value.
        if (originalMatter.getName() == null || !originalMatter.getName().equals(updatedMatter.getName())) {
            if (details.length() > 0){
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Name", updatedMatter.getName()));
        }
        if (originalMatter.getDescription() == null || !originalMatter.getDescription().equals(updatedMatter.getDescription())) {
            if (details.length() > 0){
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Description", updatedMatter.getDescription()));
        }
        if (originalMatter.getClientId() == null || !originalMatter.getClientId().equals(updatedMatter.getClientId())) {
            if (details.length() > 0){
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.ClientId", updatedMatter.getClientId()));
        }
        if (originalMatter.getEnabled() == null || !originalMatter.getEnabled().equals(updatedMatter.getEnabled())) {
            if (details.length() > 0){
                details.append("\n");
            }
            details.append(iu.getFormattedString("ClientResource.Details.Enabled", updatedMatter.getEnabled()));
        }
        if (updatedMatter.getSynchronizeJobs() != null) {
            if (originalMatter.getSynchronizeJobs() == null || !originalMatter.getSynchronizeJobs().equals(updatedMatter.getSynchronizeJobs())) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.SynchronizeJobs", updatedMatter.getSynchronizeJobs()));
            }
        }
        if (updatedMatter.getReference() != null) {
            if (originalMatter.getReference() == null || !originalMatter.getReference().equals(updatedMatter.getReference())) {
                if (details.length() > 0){
                    details.append("\n");
                }
                details.append(iu.getFormattedString("ClientResource.Details.Reference", updatedMatter.getReference()));
            }
        }
        if (updatedMatter.getDefaultResourcePoolId() != null) {
            if (originalMatter.getDefaultResourcePoolId() == null || !originalMatter.getDefaultResourcePoolId().equals(updatedMatter.getDefaultResourcePoolId())) {
                if (details.length() > 0){
                    details.append("\n");
                }
                String resourcePoolId = updatedMatter.getDefaultResourcePoolId();
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
                if (resourcePool != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePool", resourcePool.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultResourcePoolId", resourcePoolId));
                }
            }
        }
        if (updatedMatter.getDefaultExecutionProfileId() != null) {
            if (originalMatter.getDefaultExecutionProfileId() == null || !originalMatter.getDefaultExecutionProfileId().equals(updatedMatter.getDefaultExecutionProfileId())) {
                if (details.length() > 0){
                    details.append("\n");
                }
                String executionProfileId = updatedMatter.getDefaultExecutionProfileId();
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
                if (executionProfile != null) {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfile", executionProfile.getName()));
                } else {
                    details.append(iu.getFormattedString("ClientResource.Details.DefaultExecutionProfileId", executionProfileId));
                }
            }
        }
        // An audit event is written only when some field changed; the webhook has already fired
        // regardless.
        if (details.length() > 0) {
            schedulerApplication.getAuditLogDao().addAuditEvent(
                new AuditEvent(UUID.randomUUID().toString(), matterId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), Type.MATTER_MODIFIED, details.toString(), (request != null) ? request.getRemoteAddr() : "N/A")
            );
        }

        // Update utilization records for Matter metrics
        updateMatterUtilization(updatedMatter);

        // check permissions
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedMatter);

        // The response is the updated clone decorated with the caller's permissions.
        return Response.status(Response.Status.OK)
                       .type(MediaType.APPLICATION_JSON_TYPE)
                       .entity(result)
                       .build();
    }
}
