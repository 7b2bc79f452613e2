/*
 * Serves the scheduler's REST endpoints for security policies: listing, updating, deleting and
 * adding policies, describing which identifier types a policy may use, and handing out one-time
 * encryption keys. Every dependency (policy store and evaluator, audit log, webhook worker,
 * response cache, legal-hold resource, user settings, encryptor) is reached through the shared
 * SchedulerApplication. Each write first checks the caller's MODIFY permission, then persists,
 * fires a webhook, records an audit event and finally clears the whole response cache so cached
 * policy lists are rebuilt. Update and delete also run a what-if evaluation and refuse changes
 * that would leave the caller without VIEW and MODIFY on the built-in SECURITY scope.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.securitypolicy.IdentifierTypes;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicySubmission;
import com.selmevik.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * All endpoints live under /v1/scheduler/security, and both request and response bodies are JSON.
 */
@Path(value = "/v1/scheduler/security")
@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
public class SecurityResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SecurityResource.class);

    /**
     * Single entry point to the application's services; set once by the constructor and read by
     * every endpoint.
     */
    private SchedulerApplication schedulerApplication;

    public SecurityResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Lists the policies the caller may view, each with its audit log merged in, followed by the
     * view-only implicit legal-hold policies, and supports conditional requests through a
     * per-session ETag.
     */
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Security",
            operationId = "GetSecurityPolicies",
            summary = "Get Security Policies",
            description = "Get the list of security policies",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            description = "The list of security policies",
                            content = @Content(array = @io.swagger.v3.oas.annotations.media.ArraySchema(schema = @Schema(implementation = SecurityPolicy.class)))
                    )
            }
    )
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path(value = "/policies")
    public Response getSecurityPolicies(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request) {
        // The empty string is the sub-key, so one last-modified value covers the whole policy
        // list; the write endpoints reset the cache, which changes it.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.SECURITY_POLICIES, "");
        try {
            // Returns early when the cache can answer from lastModified and the session ID; a
            // CacheException means the list must be built, so it is swallowed and the method falls
            // through.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // continue
        }

        // The regular policies are fetched first; implicit legal-hold policies are gathered
        // separately below and appended after them.
        Collection<SecurityPolicy> policies = this.schedulerApplication.getSecurityPolicyUtil().getPolicies();
        List<SecurityPolicy> securityPolicyModels = new ArrayList<>();

        for (SecurityPolicy securityPolicy : policies) {
            // setUserPermissions returns the policy with the caller's effective permissions filled
            // in, and only policies carrying VIEW reach the response.
            SecurityPolicy result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                securityPolicyModels.add(result);

                // Get audit events from schedule audit log dao as well, && sort
                List<AuditEvent> auditLog = result.getAuditLog();
                // Audit events stored in the audit log DAO are appended to the policy's own list,
                // which is then sorted by date so both sources read as one timeline.
                auditLog.addAll(this.schedulerApplication.getAuditLogDao().getAuditEvents(result.getId()));
                auditLog.sort(Comparator.comparing(AuditEvent::getDate));
            }
        }

        // The sort key is the lowercased name followed by the ID: "Beta" with ID "7" sorts as
        // "beta7", after "Alpha" ("alpha…"), and two policies named "Beta" are ordered by ID.
        securityPolicyModels.sort(Comparator.comparing(o -> o.getName().toLowerCase() + o.getId()));

        // Add the implicit legal hold policies the user can view, as view-only
        List<SecurityPolicy> implicitPolicies = new ArrayList<>();

        // Implicit legal-hold policies go through the same VIEW filter, but their permissions are
        // then cut back so clients treat them as read-only.
        for (SecurityPolicy implicitPolicy : this.schedulerApplication.getLegalHoldResource().getLegalHoldImplicitPolicies()) {
            SecurityPolicy result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, implicitPolicy);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                // Clearing before adding VIEW leaves exactly one permission, even when the caller
                // would otherwise hold MODIFY on the policy.
                result.getUserPermissions().clear();
                result.getUserPermissions().add(Permission.VIEW);

                implicitPolicies.add(result);
            }
        }

        // Sorted with the same key but appended after the regular list, so an implicit policy
        // never appears among the regular ones however it is named.
        implicitPolicies.sort(Comparator.comparing(o -> o.getName().toLowerCase() + o.getId()));
        securityPolicyModels.addAll(implicitPolicies);

        // The ETag joins the cache timestamp and the session ID, e.g. 1500 and "s9" give
        // "1500-s9"; the body is filtered per user, so one user's tag must not validate another
        // user's response.
        return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(securityPolicyModels).build();
    }

    /**
     * Merges a submitted policy over the stored one with the same ID; fields left null keep their
     * stored values, and the change is rejected if it would remove the caller's own access.
     */
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Security",
            operationId = "UpdateSecurityPolicy",
            summary = "Update Security Policy",
            description = "Update the security policy with the specified ID",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            description = "The updated security policy",
                            content = @Content(schema = @Schema(implementation = SecurityPolicy.class))
                    ),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            responseCode = "400",
                            description = "Policy name is missing"
                    )
            }
    )
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @Path(value = "/policies/{policyId}")
    @PUT
    public Response updateSecurityPolicy(@Parameter(hidden = true) @Auth final BearerUser user, @Parameter(hidden = true) @Context final HttpServletRequest request, @Parameter(description = "The ID of the security policy to update") @PathParam(value = "policyId") final String policyId, @Parameter(description = "The information to update the security policy with", schema = @Schema(implementation = SecurityPolicySubmission.class)) final SecurityPolicy securityPolicy) {
        // An unknown ID yields 400 with a translation key and the policy ID, not 404.
        SecurityPolicy originalSecurityPolicy = this.schedulerApplication.getSecurityPolicyUtil().getPolicy(policyId);

        if (originalSecurityPolicy == null) {
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotFindPolicy", new HashMap<String, String>() {{ put("policyId", policyId); }})).build();
        }

        // Overwrite existing policy
        securityPolicy.setId(policyId);

        // The MODIFY check is made against the submitted policy after its ID has been forced to
        // policyId, so a body carrying another ID cannot target a different policy.
        SecurityPolicy result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);

        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Check for null fields
        if (securityPolicy.getName() == null) {
            // Each null field falls back to the stored value, so a body holding only a new
            // description changes just that field.
            securityPolicy.setName(originalSecurityPolicy.getName());
        }

        if (securityPolicy.getDescription() == null) {
            securityPolicy.setDescription(originalSecurityPolicy.getDescription());
        }

        if (securityPolicy.getEnabled() == null) {
            securityPolicy.setEnabled(originalSecurityPolicy.getEnabled());
        }

        if (securityPolicy.getPermissions() == null) {
            securityPolicy.setPermissions(originalSecurityPolicy.getPermissions());
        }

        if (securityPolicy.getScope() == null) {
            securityPolicy.setScope(originalSecurityPolicy.getScope());
        }

        if (securityPolicy.getPrincipals() == null) {
            securityPolicy.setPrincipals(originalSecurityPolicy.getPrincipals());
        }

        // The name is checked only after the null fallback: a missing name is inherited, while an
        // explicit empty string is rejected.
        if (securityPolicy.getName().length() == 0) {
            return ExceptionUtils.toResponse("policyNameMissing", (HashMap<String, String>) null);
        }

        // Policies that govern security policies themselves are scoped by the built-in SECURITY
        // identifier, so this set asks about the caller's rights over policy management.
        Set<Identifier> scopeIdentifiers = new HashSet<>();
        scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));

        // Evaluates the caller's permissions as if the candidate policy were already saved (null
        // means no policy is removed), before anything is written.
        Set<Permission> resultingPermissions = this.schedulerApplication.getSecurityPolicyUtil().whatIfGetPermissions(user.getIdentifiers(), scopeIdentifiers, null, securityPolicy);

        // Both VIEW and MODIFY must survive; dropping either would stop the caller from reading or
        // fixing policies afterwards, so the change is refused with 400.
        if (resultingPermissions.contains(Permission.MODIFY) && resultingPermissions.contains(Permission.VIEW)) {
            this.schedulerApplication.getSecurityPolicyUtil().addOrUpdatePolicy(securityPolicy);

            SecurityPolicy eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
            // The webhook payload carries the caller's permissions on the updated policy, computed
            // after it was saved.
            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SECURITY_POLICY_MODIFIED, eventResult, user.getName());

            // Add audit event
            String details = this.schedulerApplication.getSecurityPolicyUtil().policyChangesToString(originalSecurityPolicy, securityPolicy);
            // policyChangesToString compares the stored and the new policy; an empty result means
            // nothing changed, and no audit event is recorded.
            if (details.length() > 0) {
                // Each audit event gets a fresh random ID and a UTC millisecond timestamp; the
                // client address falls back to "N/A" when no servlet request is injected.
                this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), policyId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.SECURITY_POLICY_MODIFIED, details, (request != null) ? request.getRemoteAddr() : "N/A"));
            }

            // If on the default policy and the request has no warnings or hasWarnings is not set, keep the existing warnings
            if ((securityPolicy.getId().equals("84884db3-ca7f-3f1a-068b-239374b82ba2") || (securityPolicy.getName().equals("Default Policy") && securityPolicy.getDescription().equals("This policy allows any authenticated users to perform any action"))) && (!securityPolicy.isHasWarnings() || securityPolicy.getWarnings() == null || securityPolicy.getWarnings().size() == 0)) {
                // For the default policy, matched by its fixed ID or by its name and description,
                // warnings stored earlier are copied back whenever the request clears hasWarnings
                // or sends no warnings; this runs after the save and the webhook above.
                securityPolicy.setHasWarnings(originalSecurityPolicy.isHasWarnings());
                securityPolicy.setWarnings(originalSecurityPolicy.getWarnings());
            }

            // Permissions are recomputed for the response so it reflects the policy as finally
            // returned.
            result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
            // Every cached response is dropped, since any listing or ETag may depend on this
            // policy.
            ResponseCache.getInstance().resetAll();

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }

        // Reached only when the what-if check fails, so nothing was saved, no webhook fired and no
        // audit event was written.
        return ExceptionUtils.toResponse("cannotRemoveCurrentUserAccess", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    /**
     * Removes a policy after checking that the caller can modify it and would still hold VIEW and
     * MODIFY on the SECURITY scope without it.
     */
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Security",
            operationId = "DeleteSecurityPolicy",
            summary = "Delete Security Policy",
            description = "Delete the security policy with the specified ID",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))
                    ),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            responseCode = "400",
                            description = "Cannot find the security policy with the specified ID or deletion would remove access to current user"
                    )
            }
    )
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @Path(value = "/policies/{policyId}")
    @DELETE
    public Response deleteSecurityPolicy(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(description = "The ID of the security policy to delete") @PathParam(value = "policyId") final String policyId) {
        // As in update, a missing policy gives 400 with the policy ID in the translation
        // parameters.
        SecurityPolicy securityPolicy = this.schedulerApplication.getSecurityPolicyUtil().getPolicy(policyId);

        if (securityPolicy == null) {
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("cannotFindPolicy", new HashMap<String, String>() {{ put("policyId", policyId); }})).build();
        }

        // The caller needs MODIFY on the policy being deleted, not just on policy management in
        // general.
        SecurityPolicy result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);

        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        Set<Identifier> scopeIdentifiers = new HashSet<>();
        scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));

        // Here the policy ID is passed as the one to leave out and no candidate policy is given,
        // so the evaluation shows the caller's rights once the policy is gone.
        Set<Permission> resultingPermissions = this.schedulerApplication.getSecurityPolicyUtil().whatIfGetPermissions(user.getIdentifiers(), scopeIdentifiers, policyId, null);

        if (resultingPermissions.contains(Permission.MODIFY) && resultingPermissions.contains(Permission.VIEW)) {
            // Unlike update, delete records its audit event before firing the webhook, and the
            // event details are empty.
            this.schedulerApplication.getSecurityPolicyUtil().deletePolicy(policyId);

            // Add audit event
            this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), policyId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.SECURITY_POLICY_DELETED, "", (request != null) ? request.getRemoteAddr() : "N/A"));

            // The policy object loaded before deletion is still in hand, so the webhook can
            // describe what was removed.
            SecurityPolicy eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SECURITY_POLICY_DELETED, eventResult, user.getName());

            // Cached listings would otherwise keep serving the deleted policy.
            ResponseCache.getInstance().resetAll();

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("policyDeleted", new HashMap<String, String>() {{ put("policyId", policyId); }})).build();
        }

        // Returned when deleting would strip the caller's own access; the policy is left in place.
        return ExceptionUtils.toResponse("cannotRemoveCurrentUserAccess", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
    }

    /**
     * Creates a policy under a server-generated ID after checking that the caller may modify
     * security policies at all.
     */
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Security",
            operationId = "AddSecurityPolicy",
            summary = "Add Security Policy",
            description = "Add a new security policy",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            description = "The security policy that was added",
                            content = @Content(schema = @Schema(implementation = SecurityPolicy.class))
                    ),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            responseCode = "400",
                            description = "Policy name is missing"
                    )
            }
    )
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path(value = "/policies")
    public Response addSecurityPolicy(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request, @Parameter(description = "The security policy to add", schema = @Schema(implementation = SecurityPolicySubmission.class)) final SecurityPolicy securityPolicy) {
        // The ID is always generated here and written over whatever the body held, so clients
        // cannot pick or reuse an ID.
        String policyId = UUID.randomUUID().toString();

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));

        // With no existing policy to evaluate, permission is checked against the built-in SECURITY
        // scope: any one of the caller's identifiers holding MODIFY is enough.
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        // Unlike update, there is no stored policy to inherit from, so both null and empty names
        // are rejected.
        if ((securityPolicy.getName() == null) || (securityPolicy.getName().length() == 0)) {
            return ExceptionUtils.toResponse("policyNameMissing", (HashMap<String, String>) null);
        }

        securityPolicy.setId(policyId);
        // setDefaults runs after the ID is set and before saving, so the stored, audited and
        // returned forms all include the defaults.
        securityPolicy.setDefaults();

        // No what-if check is made on add; only the caller's MODIFY right on the SECURITY scope is
        // tested.
        this.schedulerApplication.getSecurityPolicyUtil().addOrUpdatePolicy(securityPolicy);

        // The webhook fires before the audit event is written, and both follow the save.
        SecurityPolicy eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SECURITY_POLICY_ADDED, eventResult, user.getName());

        // Add audit event
        this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), policyId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.SECURITY_POLICY_ADDED, this.schedulerApplication.getSecurityPolicyUtil().policyToString(securityPolicy), (request != null) ? request.getRemoteAddr() : "N/A"));

        // The response carries the caller's permissions on the new policy, and the cache reset
        // that follows makes the next listing include it.
        SecurityPolicy result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy);
        ResponseCache.getInstance().resetAll();

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Describes which principal and scope identifier types a policy may currently use; principal
     * types depend on which sign-in methods are enabled.
     */
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Security",
            operationId = "GetIdentifierTypes",
            summary = "Get Identifier Types",
            description = "Get the types of identifiers possible for the security policy principals and scope, including the values allowed for the built-in types",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            description = "The list of allowed identifier types",
                            content = @Content(schema = @Schema(implementation = IdentifierTypes.class))
                    )
            }
    )
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @Path(value = "/policies/identifierTypes")
    @GET
    public Response getIdentifierTypes(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request) {
        // LinkedHashMaps keep insertion order, so the JSON lists "principal" before "scope" and
        // built-in types before the sign-in-specific ones.
        Map<String, Object> allowedIdentifiers = new LinkedHashMap<>();
        Map<String, Object> principalTypes = new LinkedHashMap<>();
        allowedIdentifiers.put("principal", principalTypes);

        // Order added is: built in, then user types
        principalTypes.put(IdentifierType.BUILTIN.name(), new BuiltInPrincipalIdentifiers[] { BuiltInPrincipalIdentifiers.AUTHENTICATED_USER });

        // Add Azure types if there are AD Sign In configs enabled
        if (this.schedulerApplication.getUsersResource().getEnabledMicrosoftOidcClients().size() > 0) {
            // A null value names a type without offering a list of allowed values, unlike the
            // built-in entries, which list theirs.
            principalTypes.put(IdentifierType.AZURE_USERNAME.name(), null);
            principalTypes.put(IdentifierType.AZURE_GROUP_ID.name(), null);
        }

        // Add OIDC types if there are OIDC Sign In configs enabled
        if (this.schedulerApplication.getUsersResource().isOidcAuthenticationEnabled()) {
            principalTypes.put(IdentifierType.OIDC_USERNAME.name(), null);
            principalTypes.put(IdentifierType.OIDC_GROUP.name(), null);
        }

        // Add LDAP types if there is an LDAP Sign In config enabled
        if (this.schedulerApplication.getUsersResource().isLdapAuthenticationEnabled()) {
            principalTypes.put(IdentifierType.LDAP_USERNAME.name(), null);
            principalTypes.put(IdentifierType.LDAP_GROUP_DN.name(), null);
        }

        // Add UMS Identifiers if there is a UMS Sign In config enabled
        if (this.schedulerApplication.getUsersResource().isUmsAuthenticationEnabled()) {
            principalTypes.put(IdentifierType.UMS_USERNAME.name(), null);
            principalTypes.put(IdentifierType.UMS_GROUP.name(), null);
            principalTypes.put(IdentifierType.UMS_PRIVILEGE.name(), null);
            principalTypes.put(IdentifierType.UMS_ROLE.name(), null);
        }

        // Add internal username type if internal credentials are configured
        if (this.schedulerApplication.getConfiguration().getInternalCredentials() != null) {
            // Internal usernames are offered only when internal credentials are configured.
            principalTypes.put(IdentifierType.INTERNAL_USERNAME.name(), null);
        }

        // Scope
        Map<String, Object> scopeTypes = new LinkedHashMap<>();
        allowedIdentifiers.put("scope", scopeTypes);

        // Scope types are independent of the enabled sign-in methods; only the built-in
        // identifiers are offered.
        List<BuiltInScopeIdentifiers> builtInScopeIdentifiers = new ArrayList<>();

        // All built-in scope identifiers, sorted by name
        builtInScopeIdentifiers.addAll(Arrays.asList(BuiltInScopeIdentifiers.values()));
        // Sorted case-insensitively by toString, so the list order does not depend on the order
        // the enum constants are declared in.
        builtInScopeIdentifiers.sort((first, second) -> first.toString().compareToIgnoreCase(second.toString()));

        scopeTypes.put(IdentifierType.BUILTIN.name(), builtInScopeIdentifiers);

        // The whole result is built before the cache check because the hash is taken over it; a
        // change in enabled sign-in methods changes the hash and so the cache outcome.
        String lastHash = ResponseCache.getInstance().hashObject(allowedIdentifiers);

        try {
            // When the cache can answer for this hash it returns early; a CacheException falls
            // through to a fresh 200 response.
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            // continue
        }

        // The freshly built map is returned as the body when the cache check did not answer.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedIdentifiers).build();
    }

    /**
     * Hands out a newly generated symmetric key that clients use to encrypt sensitive values.
     */
    @io.swagger.v3.oas.annotations.Operation(
            tags = "Security",
            operationId = "GetOneTimeKey",
            summary = "Get One-Time Key",
            description = "Get a one-time key used to encrypt sensitive information",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            description = "The one-time key",
                            content = @Content(schema = @Schema(implementation = SymmetricKey.class))
                    )
            }
    )
    @io.swagger.v3.oas.annotations.security.SecurityRequirement(name = "Bearer_Token")
    @Path(value = "/oneTimeKey")
    @GET
    public Response getOneTimeKey(@Parameter(hidden = true) @Auth BearerUser user) {
        // The @Auth parameter is unused in the body but still requires an authenticated bearer
        // user; each call asks the AES encryptor for a new key.
        return Response
                .status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(this.schedulerApplication.getAesEncryptor().generateNewKey())
                .build();
    }
}
