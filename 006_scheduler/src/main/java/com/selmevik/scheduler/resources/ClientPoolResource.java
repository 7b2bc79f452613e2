/*
 * Serves REST endpoints under /v1/scheduler/clientPool that list, create, update and delete client
 * pools and add clients to them, keeping every pool in an in-memory map that is mirrored into the
 * client/matter DAO. initializeClientPoolsFromStore must run to fill that map; until then the
 * constructor's map is empty and the lookups find nothing. Each mutating endpoint asserts the
 * scheduler licence, checks permissions through the security policy util, validates the body,
 * writes the map and then the DAO, resets ResponseCache keys and triggers a webhook event. The
 * list endpoint answers from the response cache when it can; otherwise it filters pools by VIEW
 * permission and sorts them by name.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.ClientPool;
import com.selmevik.automate.utils.models.api.client.ClientPoolSubmission;
import com.selmevik.automate.utils.models.api.client.ClientSubmission;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.ScriptUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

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
 * JAX-RS resource for client pools; the same instance holds the pool map that the plain public
 * methods read and write, so endpoint calls and in-process calls see the same pool objects.
 */
@Path("/v1/scheduler/clientPool")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ClientPoolResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientPoolResource.class);

    /**
     * Supplies the DAO, licence check, security policy util, webhook worker and client resource
     * that every method reaches through getters.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * A sorted concurrent map keyed by id iterates in id order, so listings sort by name explicitly.
     */
    private Map<String, ClientPool> clientPools;

    /**
     * Starts with an empty map, so getClientPool returns null and the listings are empty until
     * initializeClientPoolsFromStore has run.
     */
    public ClientPoolResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;

        clientPools = new ConcurrentSkipListMap<>();
    }

    /**
     * Rebuilds the map from the store: one query for all pools, then one query per pool for its
     * client ids, so n pools cost n + 1 DAO calls.
     */
    public void initializeClientPoolsFromStore() {
        LOGGER.info("Initializing Client Pools from store");

        // This local list shadows the field of the same name, which is why the field is written
        // through "this." below.
        List<ClientPool> clientPools = schedulerApplication.getClientMatterDao().getClientPools();
        // The field is replaced by a new map rather than cleared, so a pool that was in memory but
        // is absent from the store is dropped from memory.
        this.clientPools = new ConcurrentSkipListMap<>();
        for (ClientPool clientPool : clientPools) {
            Set<String> clientIds = schedulerApplication.getClientMatterDao().getClientIdsWithClientPoolId(clientPool.getId());
            clientPool.setClientIds(clientIds);

            this.clientPools.put(clientPool.getId(), clientPool);
        }
    }

    /**
     * Replaces a pool's membership in memory and in the store; a null set leaves both unchanged.
     * The pool id must already be in the map, because the pool is fetched with no null check.
     */
    public void setPoolClientIds(String poolId, Set<String> clientIds) {
        if (clientIds != null) {
            ClientPool clientPool = clientPools.get(poolId);
            clientPool.setClientIds(clientIds);

            // Deletes every stored row for the pool and then inserts one row per id, so after the
            // loop the store holds exactly the ids whose insert succeeded.
            schedulerApplication.getClientMatterDao().deleteClientPoolClients(poolId);
            // Iterates a copy because the catch below removes from the pool's set, which may be
            // the very set passed in; removing from a set while iterating it directly would throw
            // ConcurrentModificationException.
            for (String clientId : new ArrayList<>(clientIds)) {
                try {
                    schedulerApplication.getClientMatterDao().addClientPoolIdClientId(poolId, clientId);
                } catch (StatementException e) {
                    // A failed insert drops that id from memory too, keeping memory and store
                    // equal. Example: {a, b, c} with the insert for b failing leaves the pool
                    // holding {a, c}.
                    clientPool.getClientIds().remove(clientId);
                }
            }
        }
    }

    /**
     * Linear scan over all pools; the ids come back in the map's key order, not by name, and an id
     * in no pool yields an empty list.
     */
    public List<String> getPoolsContainingClientId(String clientId) {
        List<String> poolIds = new ArrayList<>();

        for (ClientPool clientPool :clientPools.values()) {
            if (clientPool.getClientIds().contains(clientId)) {
                poolIds.add(clientPool.getId());
            }
        }

        return poolIds;
    }

    /**
     * Returns the live object stored in the map, not a copy, or null for an unknown id; callers
     * that change it change the shared state.
     */
    public ClientPool getClientPool(String id) {
        return clientPools.get(id);
    }
    
    /**
     * Returns every pool with no permission filter, sorted by name ignoring case; for example
     * "beta", "Alpha", "alpha2" come out as Alpha, alpha2, beta.
     */
    public List<ClientPool> getClientPools() {
        List<ClientPool> allowedClientPools = new ArrayList<>();

        allowedClientPools.addAll(clientPools.values());
        allowedClientPools.sort(Comparator.comparing(ClientPool::getName, String.CASE_INSENSITIVE_ORDER));

        return allowedClientPools;
    }

    // API endpoints

    @Operation(
            tags = { "Clients" },
            operationId = "GetClientPools",
            summary = "Get Client Pools",
            description = "Get the list of client pools",
            responses = @ApiResponse(
                    description = "The list of client pools",
                    content = @Content(
                            array = @ArraySchema(schema = @Schema(implementation = ClientPool.class))
                    )
            )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getClientPools(@Parameter(hidden = true) @Auth BearerUser user,
                                   @Parameter(hidden = true) @Context HttpServletRequest request) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to list client Pools");
        }

        // The licence assertion runs before any cache lookup or permission work.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // The timestamp for the CLIENT_POOLS key with the empty sub-key; the add, update and
        // delete paths reset this key after they change a pool.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENT_POOLS, "");

        try {
            // The cached path is tied to both the timestamp and the caller's short session id,
            // because the filtered list below depends on the user's permissions. A CacheException
            // sends the request to the full build in the catch.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<ClientPool> allowedClientPools = new ArrayList<>();
            for (ClientPool clientPool : clientPools.values()) {
                // Each pool gets the caller's permissions attached, and only pools whose
                // permission set includes VIEW are kept.
                ClientPool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedClientPools.add(result);
                }
            }

            allowedClientPools.sort(Comparator.comparing(ClientPool::getName, String.CASE_INSENSITIVE_ORDER));

            // The ETag pairs the cache timestamp with the session id, e.g. timestamp 42 and
            // session s1 give "42-s1", so the same user can get a cache hit on a later request
            // while another user cannot reuse it.
            return Response.status(Response.Status.OK)
                    .header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedClientPools)
                    .build();
        }
    }

    @Operation(
            tags = { "Clients" },
            operationId = "AddClientPool",
            summary = "Add Client Pool",
            description = "Add a new client pool",
            responses = {
                    @ApiResponse(
                            description = "The client pool that was added",
                            content = @Content(
                                    schema = @Schema(implementation = ClientPool.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "A client pool with the same name"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addClientPool(@Parameter(hidden = true) @Auth BearerUser user,
                              @Parameter(
                                      description = "The client pool to add",
                                      schema = @Schema(implementation = ClientPoolSubmission.class)
                              ) ClientPool clientPool) {
        // Assert module is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Verify user has permissions
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Creating a pool is checked only against the ALL_CLIENT_POOLS scope; either MODIFY or
        // CREATE on it is enough.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY) &&
                !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.CREATE))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // The id is always generated on the server, overwriting any id in the body, and defaults
        // are applied before the name is validated.
        clientPool.setId(UUID.randomUUID().toString());
        clientPool.setDefaults();

        // A null, empty or whitespace-only name such as "   " is rejected with 400 before anything
        // is stored.
        if (clientPool.getName() == null || clientPool.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("errorAddingClientPool", null, Response.Status.BAD_REQUEST);
        }

        // Name uniqueness here is an exact, case-sensitive match, so "Alpha" and "alpha" can both
        // exist; client names in addClientInClientPool are compared ignoring case.
        for (ClientPool existingClientPool : clientPools.values()) {
            if (existingClientPool.getName().equals(clientPool.getName())) {
                return ExceptionUtils.toResponse("clientPoolExists", null, Response.Status.BAD_REQUEST);
            }
        }

        // Enforce permissions for scripts
        Map<String, List<String>> allowedParameters = clientPool.getAllowedParameterValues();
        // A TreeMap keeps the normalized keys sorted; if two submitted names normalize to the same
        // key, the one iterated last wins.
        Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();
        if (allowedParameters != null) {
            Set<Identifier> scopeIdentifiers = new HashSet<>();
            scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
            // The caller's permissions on the SCRIPTS scope are fetched once and reused for every
            // parameter value below.
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

            for (String parameterName : allowedParameters.keySet()) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                // The throwaway parameter with an empty value is built only to ask whether the
                // normalized name is masked or protected; such names may not carry allowed values
                // at all and the request fails with 400.
                StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                if (dummyParameter.isMasked() || dummyParameter.isProtected()) {
                    return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{
                        put("parameterName", parameterName);
                    }}, Response.Status.BAD_REQUEST);
                }

                for (String parameterValue : allowedParameters.get(parameterName)) {
                    // A value that ScriptUtils recognises as a script needs MODIFY on scripts; the
                    // first offending parameter ends the request with 400 and names that
                    // parameter.
                    if (ScriptUtils.getScriptEngine(parameterValue) != null) {
                        if (!permissions.contains(Permission.MODIFY)) {
                            return ExceptionUtils.toResponse("missingScriptsPermission", new HashMap<String, String>() {{
                                put("parameterName", parameterName);
                            }}, Response.Status.BAD_REQUEST);
                        }
                    }
                }
                // The value list is stored unchanged under the normalized name; only the key is
                // normalized.
                normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
            }
        }
        // A null allowed-values map is stored as an empty map, so the stored pool never holds null
        // here.
        clientPool.setAllowedParameterValues(normalizedAllowedParameters);

        Map<String, String> requiredMetadataHeaders = clientPool.getRequiredMetadataHeaders();
        // Keys that are blank after trimming are dropped, e.g. {" ": "x", "Dept": "y"} becomes
        // {"Dept": "y"}; kept keys are not trimmed, and a null map becomes an empty one.
        Map<String, String> normalizedMap = new HashMap<>();
        if (requiredMetadataHeaders != null) {
            for (String key : clientPool.getRequiredMetadataHeaders().keySet()) {
                if (key.trim().length() > 0) {
                    normalizedMap.put(key, clientPool.getRequiredMetadataHeaders().get(key));
                }
            }
        }
        clientPool.setRequiredMetadataHeaders(normalizedMap);

        // The pool goes into memory first; the DAO write then tries an update and inserts only
        // when the update matched zero rows.
        clientPools.put(clientPool.getId(), clientPool);
        if (schedulerApplication.getClientMatterDao().updateClientPool(clientPool)==0) {
            schedulerApplication.getClientMatterDao().addClientPool(clientPool);
        }

        // Membership is written after the pool row exists; a null client-id set stores no members.
        setPoolClientIds(clientPool.getId(), clientPool.getClientIds());

        // Only the pool listing key is reset here, while update, delete and adding a client also
        // reset the single-pool, client and matter keys.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOLS, "");

        // The response body and the webhook payload are each produced by their own
        // setUserPermissions call on the same pool.
        ClientPool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool);
        ClientPool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool);  // used for webhooks
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_POOL_ADDED, eventResult, user.getName());
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    @Operation(
            tags = { "Clients" },
            operationId = "UpdateClientPool",
            summary = "Update Client Pool",
            description = "Update the client pool with the specified ID",
            responses = @ApiResponse(
                    description = "The updated client pool",
                    content = @Content(
                            schema = @Schema(implementation = ClientPool.class)
                    )
            )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientPoolId}")
    @PUT
    public Response updateClientPool(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(description = "The ID of the client pool to update")
                                 @PathParam("clientPoolId") String clientPoolId,
                                   @Parameter(
                                           description = "The information to update the client pool with",
                                           schema = @Schema(implementation = ClientPoolSubmission.class)
                                   ) ClientPool clientPool) {
        // Assert module is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Verify user has permissions to modify a client pool
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // The check covers both the all-pools scope and this pool's id. MODIFY allows editing any
        // field; MODIFY_CHILDREN alone only lets membership change, and every other submitted
        // field must then equal its current value.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
        resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
        boolean canModifyPool = schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY);
        if (!canModifyPool && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY_CHILDREN)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // An unknown id is answered with 400, not 404.
        ClientPool originalClientPool = clientPools.get(clientPoolId);
        if (originalClientPool == null) {
            return ExceptionUtils.toResponse("invalidClientPoolId", null, Response.Status.BAD_REQUEST);
        }

        // Collects the symmetric difference of old and new membership; for example original {a, b}
        // and new {b, c} give {a, c}, the only clients whose permissions are checked.
        Set<String> newClientIds = clientPool.getClientIds();
        Set<String> originalClientIds = originalClientPool.getClientIds();
        Set<String> modifiedClientIds = new HashSet<>();
        for (String newClientId : newClientIds) {
            if (!originalClientIds.contains(newClientId)) {
                modifiedClientIds.add(newClientId);
            }
        }
        for (String oldClientId : originalClientIds) {
            if (!newClientIds.contains(oldClientId)) {
                modifiedClientIds.add(oldClientId);
            }
        }

        // Verify user has permissions to add/remove clients
        resourceIdentifiers = new HashSet<>();
        // MODIFY on ALL_CLIENTS skips the per-client loop; otherwise each added or removed client
        // needs MODIFY on its own id, and the first failure returns 403.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            for (String modifiedClientId : modifiedClientIds) {
                // Ensure user has permissions to modify this client
                resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, modifiedClientId));
                if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
                }
            }
        }

        // A null name leaves the name as it is. The duplicate check skips this pool itself, so
        // resubmitting the current name passes, and it compares names case-sensitively.
        if (clientPool.getName() != null) {
            for (ClientPool existingClientPool : clientPools.values()) {
                if (!existingClientPool.getId().equals(clientPoolId)) {
                    if (clientPool.getName().equals(existingClientPool.getName())) {
                        return ExceptionUtils.toResponse("clientPoolSameNameExists", null, Response.Status.BAD_REQUEST);
                    }
                }
            }

            // Without pool MODIFY the submitted name must equal the current one exactly; any
            // change returns 403.
            if (!canModifyPool) {
                if (originalClientPool.getName().equals(clientPool.getName())) { // the same, no error
                } else {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
                }
            }

            // Accepted fields are written straight onto the live pool object held in the map.
            originalClientPool.setName(clientPool.getName());
        }

        // A null description leaves the description as it is; without pool MODIFY it must equal
        // the current one.
        if (clientPool.getDescription() != null) {
            if (!canModifyPool) {
                if (originalClientPool.getDescription().equals(clientPool.getDescription())) { // the same, no error
                } else {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
                }
            }

            originalClientPool.setDescription(clientPool.getDescription());
        }

        // Uses the same normalization and script rules as addClientPool; when the field is null
        // the stored allowed values stay as they are.
        if (clientPool.getAllowedParameterValues() != null) {
            // Enforce permissions for scripts
            Map<String, List<String>> allowedParameters = clientPool.getAllowedParameterValues();
            Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();
            if (allowedParameters != null) {
                Set<Identifier> scopeIdentifiers = new HashSet<>();
                scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

                for (String parameterName : allowedParameters.keySet()) {
                    String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                    StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                    if (dummyParameter.isMasked() || dummyParameter.isProtected()) {
                        return ExceptionUtils.toResponse("unsupportedProtectedParameterValues", new HashMap<String, String>() {{
                            put("parameterName", parameterName);
                        }}, Response.Status.BAD_REQUEST);
                    }

                    for (String parameterValue : allowedParameters.get(parameterName)) {
                        if (ScriptUtils.getScriptEngine(parameterValue) != null) {
                            if (!permissions.contains(Permission.MODIFY)) {
                                return ExceptionUtils.toResponse("missingScriptsPermission", new HashMap<String, String>() {{
                                    put("parameterName", parameterName);
                                }}, Response.Status.BAD_REQUEST);
                            }
                        }
                    }
                    normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
                }
            }

            // For a MODIFY_CHILDREN-only caller the normalized map must match the stored one,
            // comparing each key's values regardless of their order.
            if (!canModifyPool) {
                if (sameAllowedParameterValues(originalClientPool.getAllowedParameterValues(), normalizedAllowedParameters)) {
                } else {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
                }
            }

            originalClientPool.setAllowedParameterValues(normalizedAllowedParameters);
        }

        // Blank header keys are dropped as in addClientPool; a null map leaves the stored headers
        // as they are.
        if (clientPool.getRequiredMetadataHeaders() != null) {
            Map<String, String> normalizedMap = new HashMap<>();
            for (String key : clientPool.getRequiredMetadataHeaders().keySet()) {
                if (key.trim().length() > 0) {
                    normalizedMap.put(key, clientPool.getRequiredMetadataHeaders().get(key));
                }
            }

            // Without pool MODIFY the normalized headers must have the same keys and values as the
            // stored ones.
            if (!canModifyPool) {
                if (sameHeaders(originalClientPool.getRequiredMetadataHeaders(), normalizedMap)) {
                } else {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
                }
            }

            originalClientPool.setRequiredMetadataHeaders(normalizedMap);
        }

        // Membership is rewritten from the submitted set, whose differences were already checked
        // against per-client permissions above.
        setPoolClientIds(clientPoolId, clientPool.getClientIds());

        // The DAO write tries an update and falls back to an insert when no row was updated.
        if (schedulerApplication.getClientMatterDao().updateClientPool(originalClientPool)==0) {
            schedulerApplication.getClientMatterDao().addClientPool(originalClientPool);
        }

        // Resets the pool listing, this pool's own key and the client and matter listing keys.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOLS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOL, clientPoolId);
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, "");

        ClientPool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalClientPool);
        ClientPool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalClientPool);  // used for webhooks
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_POOL_MODIFIED, eventResult, user.getName());
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    /**
     * True when both maps hold the same keys with equal values. Equal sizes plus every key of headers1
     * being found in headers2 means the key sets match, so headers2 needs no separate pass.
     */
    private boolean sameHeaders(Map<String, String> headers1, Map<String, String> headers2) {
        // One null map against a non-null one is a mismatch.
        if (headers1 == null && headers2 != null) {
            return false;
        }
        if (headers2 == null && headers1 != null) {
            return false;
        }
        if (headers1.keySet().size() != headers2.keySet().size()) {
            return false;
        }
        for (String key1 : headers1.keySet()) {
            String v1 = headers1.get(key1);
            String v2 = headers2.get(key1);
            // A null from headers2 means the key is missing there (or maps to null), and either
            // case counts as a difference.
            if (v2 == null) {
                return false;
            }
            if (!v1.equals(v2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares two allowed-value maps key by key, ignoring the order of each value list. Example:
     * {"k": [b, a]} equals {"k": [a, b]}, but [a, a] against [a, b] differs after sorting. Equal
     * key counts plus every ap1 key found in ap2 mean the key sets match.
     */
    private boolean sameAllowedParameterValues(Map<String, List<String>> ap1, Map<String, List<String>> ap2) {
        if (ap1 == null && ap2 != null) {
            return false;
        }
        if (ap2 == null && ap1 != null) {
            return false;
        }
        if (ap1.keySet().size() != ap2.keySet().size()) {
            return false;
        }
        for (String key1 : ap1.keySet()) {
            List<String> list1 = ap1.get(key1);
            List<String> list2 = ap2.get(key1);
            if (list2 == null) {
                return false;
            }
            // Lists of different lengths cannot match, and equal lengths make the index loop below
            // stay in range for both lists.
            if (list1.size() != list2.size()) {
                return false;
            }
            // Sorting copies leaves the lists stored on the pool and in the request unchanged.
            List<String> list1Sorted = new ArrayList<>(list1);
            list1Sorted.sort(String::compareTo);
            List<String> list2Sorted = new ArrayList<>(list2);
            list2Sorted.sort(String::compareTo);
            for (int i = 0; i < list1Sorted.size(); i++) {
                if (!list1Sorted.get(i).equals(list2Sorted.get(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    @Operation(
            tags = { "Clients" },
            operationId = "AddClientToClientPool",
            summary = "Add Client to Client Pool",
            description = "Add the existing client with the specified ID to the client pool with the specified ID",
            responses = @ApiResponse(
                    description = "The updated client pool",
                    content = @Content(
                            schema = @Schema(implementation = ClientPool.class)
                    )
            )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientPoolId}/client/{clientId}")
    @PUT
    public Response addClientToClientPool(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(description = "The ID of the client pool to update")
                                     @PathParam("clientPoolId") String clientPoolId,
                                     @Parameter(description = "The ID of the client to add")
                                     @PathParam("clientId") String clientId) {
        // Assert module is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Verify user has permissions to modify a client pool
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // The caller needs MODIFY or MODIFY_CHILDREN on the pool, either pool-wide or for this id.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
        resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY) &&
                !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY_CHILDREN))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // Verify user has permissions to modify the client
        resourceIdentifiers = new HashSet<>();
        // The caller also needs MODIFY on the client, granted either for all clients or for this
        // client id.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
        resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, clientId));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // Permission checks are done; the shared helper performs the change.
        return addClientToClientPoolInternal(user, clientPoolId, clientId);
    }

    /**
     * Adds one client to a pool with no permission checks; both public add endpoints run their own
     * checks before calling it.
     */
    private Response addClientToClientPoolInternal(BearerUser user, String clientPoolId, String clientId) {
        ClientPool originalClientPool = clientPools.get(clientPoolId);
        if (originalClientPool == null) {
            return ExceptionUtils.toResponse("invalidClientPoolId", null, Response.Status.BAD_REQUEST);
        }

        // This second lookup returns the same object as originalClientPool, so both names refer to
        // the live pool.
        ClientPool clientPool = clientPools.get(clientPoolId);
        // A client that is already a member gets 200 with no body, and no cache reset or webhook
        // event happens.
        if (clientPool.getClientIds().contains(clientId)) {
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        }

        // The id is added in memory before the insert; a StatementException from the insert is
        // ignored, so the id stays in memory either way, unlike setPoolClientIds, which removes
        // it.
        clientPool.getClientIds().add(clientId);
        try {
            schedulerApplication.getClientMatterDao().addClientPoolIdClientId(clientPoolId, clientId);
        } catch (StatementException e) {

        }

        // Resets the pool keys and the client and matter listing keys, as the update path does.
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOLS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOL, clientPoolId);
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, "");

        ClientPool result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalClientPool);
        ClientPool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalClientPool);  // used for webhooks
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_POOL_MODIFIED, eventResult, user.getName());
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    @Operation(
            tags = { "Clients" },
            operationId = "AddClientInClientPool",
            summary = "Add Client in Client Pool",
            description = "Add a new client in a client pool",
            responses = {
                    @ApiResponse(
                            description = "The client that was added",
                            content = @Content(
                                    schema = @Schema(implementation = Client.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Client name is missing, or a client with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientPoolId}/client")
    @POST
    public Response addClientInClientPool(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context HttpServletRequest request,
                                    @Parameter(description = "The ID of the client pool in which to add the client")
                                    @PathParam("clientPoolId") String clientPoolId,
                                    @Parameter(
                                            description = "The client to add",
                                            schema = @Schema(implementation = ClientSubmission.class)
                                    ) Client client) {
        // Assert module is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Verify user has permissions to modify a client pool
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Only pool-level permission is checked here; creating the client itself goes through the
        // client resource.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
        resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY) &&
                !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY_CHILDREN))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // The pool is checked before any client is created, so an unknown pool id never leaves a
        // new client behind.
        if (clientPools.get(clientPoolId) == null) {
            return ExceptionUtils.toResponse("invalidClientPoolId", null, Response.Status.BAD_REQUEST);
        }

        // Only a null or empty name is rejected here; unlike a pool name, a whitespace-only client
        // name passes this check.
        if (client.getName() == null || client.getName().length() == 0) {
            return ExceptionUtils.toResponse("clientNameMissing");
        }

        // Check if there is another client with the same name
        for (Client existingClient : schedulerApplication.getClientMatterDao().getClients()) {
            if (existingClient.getName().equalsIgnoreCase(client.getName())) {
                return ExceptionUtils.toResponse("clientNameInvalid");
            }
        }

        // The caller's remote address is passed on, or "N/A" when the request is null.
        Client result = schedulerApplication.getClientResource().addClientInternal(user, client, request != null ? request.getRemoteAddr() : "N/A");
        // The helper's Response is ignored; the reply carries the new client rather than the pool.
        addClientToClientPoolInternal(user, clientPoolId, result.getId());

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    @Operation(
            tags = { "Clients" },
            operationId = "DeleteClientPool",
            summary = "Delete Client Pool",
            description = "Delete the client pool with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find client pool with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{clientPoolId}")
    @DELETE
    public Response deleteClientPool(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(description = "The ID of the client pool to delete")
                                 @PathParam("clientPoolId") String clientPoolId) {
        // Assert module is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Verify user has permissions to delete a client pool
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Deleting needs MODIFY on all pools or on this pool; MODIFY_CHILDREN is not enough.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
        resourceIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        ClientPool clientPool = clientPools.get(clientPoolId);
        // A pool that still has members is refused with 400; a missing pool passes this check and
        // is reported as 404 further down.
        if (clientPool != null && clientPool.getClientIds().size() > 0) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotDeleteClientPool"))
                    .build();
        }

        // The DAO deletes run even when the map held no pool for this id, and the 404 is decided
        // only afterwards.
        ClientPool deletedClientPool = clientPools.remove(clientPoolId);

        schedulerApplication.getClientMatterDao().deleteClientPool(clientPoolId);
        schedulerApplication.getClientMatterDao().deleteClientPoolClients(clientPoolId);

        if (deletedClientPool == null) {
            return ExceptionUtils.toResponse("clientPoolNotFound", new HashMap<String, String>() {{
                put("clientPoolId", clientPoolId);
            }}, Response.Status.NOT_FOUND);
        }

        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOLS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_POOL, clientPoolId);
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENTS_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.MATTERS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.CLIENT_MATTERS_ENABLED, "");

        // The webhook payload is built from the object removed from the map.
        ClientPool eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedClientPool);  // used for webhooks
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.CLIENT_POOL_DELETED, eventResult, user.getName());
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("resourcePoolDeleted"))
                .build();
    }
}
