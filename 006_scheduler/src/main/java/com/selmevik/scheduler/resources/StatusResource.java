package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.models.api.webhook.Webhook;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.security.policies.ApplicationFeatures;
import com.selmevik.automate.utils.utils.JavaUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.ServerWorker;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Aggregates the current status of every resource type into one JSON map. Each top-level key names
 * a resource category and maps object ids to their status. Only objects the caller may VIEW are
 * included.
 */
@Path("/v1/scheduler/resources/status")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class StatusResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(StatusResource.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    // Application Reference
    private final SchedulerApplication schedulerApplication;

    // Constructor
    public StatusResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Builds the status map for the authenticated user. The map is rebuilt on every call and then
     * passed through the response cache by its hash.
     */
    @Operation(
            tags = "Resources",
            operationId = "ResourcesStatus",
            summary = "Resources Status",
            description = "Get the statuses of all the resources",
            responses = {
                    @ApiResponse(
                            description = "The resources status",
                            content = @Content(schema = @Schema(implementation = Map.class, example = "{\"resourcePools\": {\"22222222-2222-2222-2222-222222222222\": {\"code\": \"OK\", \"message\": \"OK\"} } }"))
                    )
            })

    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getResourcesStatus(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request) {

        //
        // Prepare response
        //
        Map <String, Object> resourceToStatuses = new HashMap <> ();

        //
        // Selmevik License
        //
        Map<String, Status> selmevikLicenseToStatus = new HashMap<>();

        // The licence may be missing. It is reported only when both the licence and its status
        // exist and the user can VIEW it.
        SelmevikLicenceModel selmevikLicense = schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence();

        // Only add object status if user is authorized to VIEW the object.
        if (selmevikLicense != null && selmevikLicense.getStatus() != null) {
            // Permissions are resolved per object for this user. Objects without VIEW are left out
            // entirely, so the ids in the response are only those the caller may view.
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, selmevikLicense).getUserPermissions();
            if (permissions.contains(Permission.VIEW)) {
                // At most one entry, keyed by the licence id.
                selmevikLicenseToStatus.put(selmevikLicense.getId(), selmevikLicense.getStatus());
            }
        }

        // Only add if there are records.
        if (selmevikLicenseToStatus.size() > 0) {
            resourceToStatuses.put("selmevikLicense", selmevikLicenseToStatus);
        }

        //
        // Authentication Service
        //
        Map<String, Status> authenticationServiceToStatus = new HashMap<>();

        // Authentication services are included when either the service status or the collection
        // status is set.
        for (UserService userService : schedulerApplication.getUsersResource().getUserServices()) {

            // Only add user service status if there is any status.
            if (userService.getStatus() != null || userService.getCollectionStatus() != null) {

                // Only add user service status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    // Both composite keys are written whenever either status is set, so one of the
                    // two values may be null. An id "abc" yields the keys "abc:status" and
                    // "abc:collectionStatus" in the same map.
                    authenticationServiceToStatus.put(userService.getId() + ":status", userService.getStatus());
                    authenticationServiceToStatus.put(userService.getId() + ":collectionStatus", userService.getCollectionStatus());
                }
            }
        }

        // Only add if there are records.
        if (authenticationServiceToStatus.size() > 0 ) {
            resourceToStatuses.put("authenticationServices", authenticationServiceToStatus);
        }

        //
        // Nuix Licence Source
        //
        Map<String, Status> nuixLicenseSourceToStatus = new HashMap<>();

        // Only sources with a status are reported, keyed by source id, subject to VIEW.
        for (NuixLicenseSourceModel licenseSource : schedulerApplication.getNuixLicenceSourceResource().getNuixLicenceSources()) {

            // Only add object status if there is any status.
            if (licenseSource.getStatus() != null) {

                // Only add object status if user is authorized to VIEW the object.
                Set <Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, licenseSource).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    nuixLicenseSourceToStatus.put(licenseSource.getId(), licenseSource.getStatus());
                }
            }

        }

        // Only add if there are records.
        if (nuixLicenseSourceToStatus.size() > 0) {
            resourceToStatuses.put("nuixLicenseSources", nuixLicenseSourceToStatus);
        }

        //
        // Engine Server
        //
        Map<String, Map<String, String>> engineServerToStatus = new HashMap<>();

        for (ServerWorker serverWorker : schedulerApplication.getServerResource().getServerWorkers().values()) {

            // Workers that have no model yet are skipped, so they never appear under
            // "engineServers".
            Server server = serverWorker.getModel();

            // Only add object status if the worker has a model.
            if (server != null) {
                // Only add object status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, server).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {

                    // Engine servers report a plain string map rather than a Status. The keys are
                    // "code", "maintenance" and "error" when present.
                    Map<String, String> status = new HashMap<>();

                    // Build error
                    if (server.getError() != null && server.getError().trim().length() > 0) {
                        status.put("error", server.getError());
                    }

                    // Add code
                    status.put("code", server.getStatus().toString());

                    // Add maintenance status
                    status.put("maintenance", server.getMaintenanceStatus().toString());

                    // Add status
                    engineServerToStatus.put(server.getId(), status);
                }
            }
        }

        // Only add if there are records.
        if (engineServerToStatus.size() > 0) {
            resourceToStatuses.put("engineServers", engineServerToStatus);
        }

        //
        // Engines
        //
        Map<String, Object> engineToStatus = new HashMap<>();

        // Unlike the other sections, engines are not filtered on a null status before the
        // permission check. Every viewable engine gets an entry with at least a "code".
        for (EngineModel engine : schedulerApplication.getSchedulerEnginesResource().getEngines()) {

            // Only add object status if user is authorized to VIEW the object.
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, engine).getUserPermissions();
            if (permissions.contains(Permission.VIEW)) {
                Map<String, String> status = new HashMap<>();

                // Build error
                if (engine.getError() != null && engine.getError().trim().length() > 0) {
                    status.put("error", engine.getError());
                }

                // Add code
                status.put("code", engine.getStatus().toString());

                engineToStatus.put(engine.getId(), status);
            }
        }

        // Only add if there are records.
        if (engineToStatus.size() > 0) {
            resourceToStatuses.put("engines", engineToStatus);
        }

        //
        // Resource Pool
        //
        Map<String, Status> resourcePoolToStatus = new HashMap<>();

        // Pools without a status are skipped. The rest are keyed by pool id, as in the example in
        // the operation's schema.
        for (ResourcePoolModel resourcePool : schedulerApplication.getResourcePoolResource().getResourcePools()) {

            // Only add object status if there is any status.
            if (resourcePool.getStatus() != null) {

                // Only add object status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    resourcePoolToStatus.put(resourcePool.getId(), resourcePool.getStatus());
                }
            }

        }

        // Only add if there are records.
        if (resourcePoolToStatus.size() > 0) {
            resourceToStatuses.put("resourcePools", resourcePoolToStatus);
        }

        //
        // Execution Profile
        //
        Map<String, Status> executionProfileToStatus = new HashMap<>();

        for (ExecutionProfileModel executionProfile : schedulerApplication.getExecutionProfileResource().getExecutionProfiles()) {

            // Only add object status if there is any status.
            if (executionProfile.getStatus() != null) {

                // Only add object status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfile).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    executionProfileToStatus.put(executionProfile.getId(), executionProfile.getStatus());
                }
            }
        }

        // Only add if there are records.
        if (executionProfileToStatus.size() > 0) {
            resourceToStatuses.put("executionProfiles", executionProfileToStatus);
        }

        //
        // Notification Rule
        //
        Map <String, Status> notificationRuleToStatus = new HashMap<>();

        for (NotificationRule notificationRule : schedulerApplication.getNotificationRuleResource().getNotificationRules()) {

            // Only add object status if there is any status.
            if (notificationRule.getStatus() != null) {

                // Only add object status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    notificationRuleToStatus.put(notificationRule.getId(), notificationRule.getStatus());
                }
            }
        }

        // Only add if there are records.
        if (notificationRuleToStatus.size() > 0) {
            resourceToStatuses.put("notificationRules", notificationRuleToStatus);
        }

        //
        // ECC Profile
        //
        Map<String, Status> eccProfileToStatus = new HashMap<>();

        for (EccProfileModel eccProfile : schedulerApplication.getEccProfileResource().getEccProfiles()) {

            // Only add object status if there is any status.
            if (eccProfile.getStatus() != null) {

                // Only add object status if user is authorized to VIEW the object.
                Set <Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, eccProfile).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    eccProfileToStatus.put(eccProfile.getId(), eccProfile.getStatus());
                }
            }
        }

        // Only add if there are records.
        if (eccProfileToStatus.size() > 0) {
            resourceToStatuses.put("eccProfiles", eccProfileToStatus);
        }

        //
        // Data Repository
        //
        Map<String, Status> dataRepositoryToStatus = new HashMap<>();

        for (DataRepository dataRepository : schedulerApplication.getDataRepositoryResource().getDataRepositories()) {

            // Only add object status if there is any status.
            if (dataRepository.getStatus() != null) {

                // Only add object status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    dataRepositoryToStatus.put(dataRepository.getId(), dataRepository.getStatus());
                }
            }
        }

        // Only add if there are records.
        if (dataRepositoryToStatus.size() > 0) {
            resourceToStatuses.put("dataRepositories", dataRepositoryToStatus);
        }

        //
        // SMTP Server
        //
        Map<String, Status> smtpServerToStatus = new HashMap<>();

        for (SmtpServerModel smtpServer : schedulerApplication.getSmtpServerResource().getSmtpServers()) {

            // Only add smtp server status if there is any status.
            if (smtpServer.getStatus() != null || smtpServer.getEmailStatus() != null) {

                // Only add SMTP server status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpServer).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    // Same composite-key scheme as the authentication services. Both keys are
                    // written even when only one of status and emailStatus is non-null.
                    smtpServerToStatus.put(smtpServer.getId() + ":status", smtpServer.getStatus());
                    smtpServerToStatus.put(smtpServer.getId() + ":emailStatus", smtpServer.getEmailStatus());
                }
            }

        }

        // Only add if there are records.
        if (smtpServerToStatus.size() > 0) {
            resourceToStatuses.put("smtpServers", smtpServerToStatus);
        }

        //
        // API Key
        //
        Map<String, Status> apiKeyToStatus = new HashMap<>();

        // Keys are iterated with their secrets, but only the id and status go into the response.
        for (ApiKeyWithSecret apiKey : schedulerApplication.getApiKeyResource().getApiKeys()) {

            // Only add object status if there is any status.
            if (apiKey.getStatus() != null) {

                // Only add object status if user is authorized to VIEW the object.
                Set <Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, apiKey).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    apiKeyToStatus.put(apiKey.getId(), apiKey.getStatus());
                }
            }
        }

        // Only add if there are records.
        if (apiKeyToStatus.size() > 0) {
            resourceToStatuses.put("apiKeys", apiKeyToStatus);
        }

        //
        // Webhook
        //
        Map<String, Status> webhookToStatus = new HashMap<>();

        for (Webhook webhook : schedulerApplication.getWebhookResource().getWebhooks()) {

            // Only add webhook status if there is any status.
            if (webhook.getStatus() != null) {

                // Only add webhook status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, webhook).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {
                    webhookToStatus.put(webhook.getId(), webhook.getStatus());
                }
            }

        }

        // Only add if there are records.
        if (webhookToStatus.size() > 0) {
            resourceToStatuses.put("webhooks", webhookToStatus);
        }

        //
        // Security Policies
        //
        Map<String, Status> securityPolicyToStatus = new HashMap<>();

        // Policies come from the security policy util itself, not from a resource, and are checked
        // against the same per-object VIEW rule.
        for (SecurityPolicy securityPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {

            // Only include warnings in the status list if policy is enabled.
            if (securityPolicy.isHasWarnings() && securityPolicy.getEnabled() != null && securityPolicy.getEnabled()) {

                // Only add object status if user is authorized to VIEW the object.
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, securityPolicy).getUserPermissions();
                if (permissions.contains(Permission.VIEW)) {

                    // Construct a warning status for the policy.
                    Status securityPolicyStatus = new Status();
                    securityPolicyStatus.setCode(State.WARNING);

                    securityPolicyToStatus.put(securityPolicy.getId(), securityPolicyStatus);
                }
            }
        }

        // Only add if there are records.
        if (securityPolicyToStatus.size() > 0) {
            resourceToStatuses.put("policies", securityPolicyToStatus);
        }

        //
        // User settings
        //
        Map<String, Status> userSettingsToStatus = new HashMap<>();

        // The sensitive-job feature is resolved for this user. Only users lacking it can receive
        // the workflow option warning.
        boolean canViewSensitiveJob = schedulerApplication.getUserResource().getUserFeatures(user).contains(ApplicationFeatures.VIEW_SENSITIVE_JOB);
        Boolean showWorkflowOptions = schedulerApplication.getUserSettingsResource().getUserCategorySetting(user.getName(), "workflowOption", "showWorkflowOptions", Boolean.class);

        // Show warning when the setting exists for the user, is set to 'true',
        // and the user is not authorized to view sensitive jobs.
        if (showWorkflowOptions != null && !canViewSensitiveJob && showWorkflowOptions) {
            Status systemResourceStatus = new Status();
            systemResourceStatus.setCode(State.WARNING);
            // The key is the fixed setting category "workflowOption", not an object id, since the
            // warning concerns the caller's own settings.
            userSettingsToStatus.put("workflowOption", systemResourceStatus);
        }

        // Only add if there are records.
        if (userSettingsToStatus.size() > 0) {
            resourceToStatuses.put("userSettings", userSettingsToStatus);
        }

        //
        // System Resources
        //
        Map<String, Status> systemResourcesToStatus = new HashMap<>();

        // Java version check
        if (JavaUtils.isVersionBelowRecommended()) {
            Status systemResourceStatus = new Status();
            systemResourceStatus.setCode(State.WARNING);
            // The key "javaVersionBelowRecommended" is fixed. The only system resource check here
            // is the Java version.
            systemResourcesToStatus.put("javaVersionBelowRecommended", systemResourceStatus);
        }

        // Only add if there are records.
        if(systemResourcesToStatus.size() > 0) {
            resourceToStatuses.put("systemResources", systemResourcesToStatus);
        }

        //
        // Generate Etag
        //
        String lastHash = ResponseCache.getInstance().hashObject(resourceToStatuses);

        // Check if we have a cached version of this.
        try {
            // The hash is taken only after every section is complete, so a section added below
            // this point would not change the ETag. A CacheException falls through to a full 200
            // response whose ETag is the hash followed by "-" and the caller's short session id.
            // Two users with identical visible statuses therefore get different tags.
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
                return Response.status(Response.Status.OK)
                        .header("ETag", lastHash + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(resourceToStatuses)
                        .build();
        }
    }
}
