/*
 * Holds the scheduler's resource pools in memory, mirrors them to the scheduler configuration
 * store, and serves list, add, update and delete over a JSON REST API. Every pool loaded or added
 * gets a worker, chosen by pool type and kept by pool ID beside the model map. The write endpoints
 * check the scheduler module licence and MODIFY permission first. They then validate names, engine
 * eligibility, premium-only remote features and AWS instance-ID clashes before they change the
 * map, persist, fire a webhook event and record utilization. The endpoints read only the in-memory
 * map, so stored pools show up only after initializeResourcePoolsFromStore has run. Engine
 * membership lives both on each model and in separate pool-engine tables, and setPoolEnginesIds
 * and removeEnginePoolIds keep the two in step.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.resourcepool.ResourcePool;
import com.selmevik.automate.utils.models.api.resourcepool.ResourcePoolSubmission;
import com.selmevik.automate.utils.models.api.resourcepool.Type;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.TagsUtil;
import com.selmevik.scheduler.workers.AwsResourcePoolWorker;
import com.selmevik.scheduler.workers.AzureResourcePoolWorker;
import com.selmevik.scheduler.workers.LocalResourcePoolWorker;
import com.selmevik.scheduler.workers.ResourcePoolWorker;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.NotImplementedException;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * Every endpoint below sits under this path and exchanges JSON; the PUT and DELETE endpoints add a
 * pool ID segment after it.
 */
@Path("/v1/scheduler/resources/resourcePools")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ResourcePoolResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ResourcePoolResource.class);

    /**
     * Looks up localized messages by key; used for pool status errors, engine eligibility errors
     * and licence exception texts.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Gives access to the configuration DAO, licence utilities, security policy utility, webhook
     * worker, engines resource and utilization DAO that every operation here goes through.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * Keyed by pool ID, so iteration follows ID order, not name; the list methods therefore sort
     * by name themselves.
     */
    private Map<String, ResourcePoolModel> resourcePools;
    /**
     * One worker per pool ID, created in addPoolWorker; an update hands the new model to the
     * existing worker rather than building a new one.
     */
    private Map<String, ResourcePoolWorker> resourcePoolWorkers;

    /**
     * Both maps start empty; nothing is read from the store until initializeResourcePoolsFromStore
     * is called.
     */
    public ResourcePoolResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;

        resourcePools = new TreeMap<>();
        resourcePoolWorkers = new HashMap<>();
    }

    /**
     * Builds the worker for the pool's type and passes it this resource as a back reference. An
     * unsupported type throws NotImplementedException before anything is stored, so the worker map
     * is left unchanged. The put replaces any earlier worker held under the same ID.
     */
    private void addPoolWorker(ResourcePoolModel resourcePool) {
        ResourcePoolWorker resourcePoolWorker;
        switch (resourcePool.getType()) {
            case AWS:
                resourcePoolWorker = new AwsResourcePoolWorker(this.schedulerApplication, this, resourcePool);
                break;
            case LOCAL:
                resourcePoolWorker = new LocalResourcePoolWorker(this.schedulerApplication, this, resourcePool);
                break;
            case AZURE:
                resourcePoolWorker = new AzureResourcePoolWorker(this.schedulerApplication, this, resourcePool);
                break;
            default:
                throw new NotImplementedException("Resource Pool type " + resourcePool.getType() + " is not supported");
        }

        resourcePoolWorkers.put(resourcePool.getId(), resourcePoolWorker);
    }

    /**
     * Rebuilds the pool map from the store. Each pool has its status reset, is flagged when its
     * cloud secret is missing, gets its engine and remote engine IDs from the link tables, and
     * gets a worker.
     */
    public void initializeResourcePoolsFromStore() {
        LOGGER.info("Initializing Resource Pools from store");
        List<ResourcePoolModel> resourcePools = this.schedulerApplication.getSchedulerConfigurationDao().getResourcePools();
        // The model map is replaced, not merged, so a second call drops pools no longer in the
        // store; the worker map is not cleared, and addPoolWorker replaces workers by ID.
        this.resourcePools = new TreeMap<String, ResourcePoolModel>();

        for (ResourcePoolModel resourcePool : resourcePools) {
            // Reset comes before the key checks so that an error they set is part of the loaded
            // status.
            resourcePool.getStatus().reset();

            // An AWS pool whose stored secret key is null or empty, for example "", still loads
            // and gets a worker, but its status carries a message asking for the key to be entered
            // again.
            if (resourcePool.getCloudSettings() != null
                    && resourcePool.getCloudSettings().getAwsSettings() != null
                    && (resourcePool.getCloudSettings().getAwsSettings().getSecretKey() == null
                    || resourcePool.getCloudSettings().getAwsSettings().getSecretKey().length() == 0)) {
                resourcePool.getStatus().setError(this.iu.getString("CloudResourcePoolWorker.ReenterSecretKey"));
            }

            // Same rule for Azure settings, keyed on the Azure key instead of the AWS secret key.
            if (resourcePool.getCloudSettings() != null
                    && resourcePool.getCloudSettings().getAzureSettings() != null
                    && (resourcePool.getCloudSettings().getAzureSettings().getKey() == null
                    || resourcePool.getCloudSettings().getAzureSettings().getKey().length() == 0)) {
                resourcePool.getStatus().setError(this.iu.getString("CloudResourcePoolWorker.ReenterKey"));
            }

            // Membership is not part of the stored pool row; it is read from the link tables and
            // set on the model here.
            Set<String> engineIds = this.schedulerApplication.getSchedulerConfigurationDao().getEnginesIdsWithResourcePoolId(resourcePool.getId());
            resourcePool.setEngineIds(engineIds);

            Set<String> remoteEngineIds = this.schedulerApplication.getSchedulerConfigurationDao().getRemoteEnginesIdsWithResourcePoolId(resourcePool.getId());
            resourcePool.setRemoteEngineIds(remoteEngineIds);

            this.resourcePools.put(resourcePool.getId(), resourcePool);

            addPoolWorker(resourcePool);
        }
    }

    /**
     * Rejects engines not tagged as eligible for a local pool, that is, engines whose
     * ELIGIBLE_FOR_LOCAL_POOL tag is not "true". A null set passes, and IDs with no known engine
     * are skipped without error. The add and update endpoints apply it to every pool type, for
     * both engine and remote engine sets.
     */
    public void testEngineIdsLocal(Set<String> engineIds) throws IllegalStateException {
        if (engineIds != null) {
            // TreeSet sorts and deduplicates the names, so engines "b" and "a" give the message
            // text "a, b" with a count of 2.
            Set<String> engineNames = new TreeSet<String>();
            for (String engineId : engineIds) {
                EngineModel engineModel = this.schedulerApplication.getSchedulerEnginesResource().getEngineFromId(engineId);
                if (engineModel != null && !TagsUtil.hasTagValue(TagsUtil.ELIGIBLE_FOR_LOCAL_POOL, "true", engineModel.getTags())) {
                    engineNames.add(engineModel.getName());
                }
            }

            if (engineNames.size() > 0) {
                throw new IllegalStateException(this.iu.getNumeralFormattedString("ResourcePoolResource.CannotAddEngineManagedBySystem", engineNames.size(), String.join(", ", engineNames)));
            }
        }
    }

    /**
     * Replaces stored membership for the pool. A null set leaves that kind of membership as it
     * was, while a non-null set, even an empty one, overwrites the model's set and its link table
     * rows. The pool must already be in the map whenever either set is non-null, because the
     * looked-up model is used directly.
     */
    public void setPoolEnginesIds(String poolId, Set<String> engineIds, Set<String> remoteEngineIds) {
        ResourcePoolModel resourcePool = this.resourcePools.get(poolId);
        if (engineIds != null) {
            resourcePool.setEngineIds(engineIds);

            // All old rows are deleted first, then the new IDs are inserted one by one; a
            // StatementException on one insert is ignored so the remaining IDs are still written.
            this.schedulerApplication.getSchedulerConfigurationDao().deleteResourcePoolEngines(poolId);
            for (String engineId : engineIds) {
                try {
                    this.schedulerApplication.getSchedulerConfigurationDao().addResourcePoolIdEngineId(poolId, engineId);
                } catch (StatementException e) {
                    // Ignored
                }
            }
        }

        if (remoteEngineIds != null) {
            resourcePool.setRemoteEngineIds(remoteEngineIds);

            // Same replace-then-insert sequence for remote engines, in their own table.
            this.schedulerApplication.getSchedulerConfigurationDao().deleteResourcePoolRemoteEngines(poolId);
            for (String remoteEngineId : remoteEngineIds) {
                try {
                    this.schedulerApplication.getSchedulerConfigurationDao().addResourcePoolIdRemoteEngineId(poolId, remoteEngineId);
                } catch (StatementException e) {
                    // Ignored
                }
            }
        }
    }

    /**
     * Takes one engine out of every pool, checking both the engine set and the remote engine set,
     * and then deletes its rows from both link tables. Pools whose sets are null are skipped in
     * memory.
     */
    public void removeEnginePoolIds(String engineId) {
        for (ResourcePoolModel resourcePool : this.resourcePools.values()) {
            if (resourcePool.getEngineIds() != null) {
                resourcePool.getEngineIds().remove(engineId);
            }

            if (resourcePool.getRemoteEngineIds() != null) {
                resourcePool.getRemoteEngineIds().remove(engineId);
            }
        }

        this.schedulerApplication.getSchedulerConfigurationDao().deleteEngineResourcePools(engineId);
        this.schedulerApplication.getSchedulerConfigurationDao().deleteRemoteEngineResourcePools(engineId);
    }

    /**
     * Returns the live model held in the map, or null for an unknown ID.
     */
    public ResourcePoolModel getResourcePool(String id) {
        return this.resourcePools.get(id);
    }

    /**
     * Unfiltered listing for callers inside the application, with no permission check. The list is
     * new, but it holds the same model objects as the map.
     */
    public List<ResourcePoolModel> getResourcePools() {
        List<ResourcePoolModel> allowedResourcePools = new ArrayList<ResourcePoolModel>();

        allowedResourcePools.addAll(this.resourcePools.values());

        // Case-insensitive name order, so "alpha", "Beta", "gamma" stay in that order instead of
        // capitals sorting first.
        allowedResourcePools.sort(Comparator.comparing(ResourcePoolModel::getName, String.CASE_INSENSITIVE_ORDER));

        return allowedResourcePools;
    }

    @Operation(
            summary = "Get Resource Pools",
            description = "Get the list of resource pools",
            tags = {
                    "Resources"
            },
            operationId = "GetResourcePools",
            responses = {
                    @ApiResponse(
                            description = "The list of resource pools",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(
                                                    implementation = ResourcePool.class
                                            )
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getPools(@Auth @Parameter(hidden = true) BearerUser user,
                             @Context @Parameter(hidden = true) HttpServletRequest request) {
        // Every endpoint starts with the scheduler module licence check, before any permission
        // check or map access.
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to list resource Pools");
        }

        // Each pool is turned into an API view carrying the caller's permissions, and only pools
        // where those permissions include VIEW are returned.
        List<ResourcePool> allowedResourcePools = new ArrayList<ResourcePool>();
        for (ResourcePoolModel resourcePool : this.resourcePools.values()) {
            ResourcePool result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool);

            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedResourcePools.add(result);
            }
        }

        allowedResourcePools.sort(Comparator.comparing(ResourcePool::getName, String.CASE_INSENSITIVE_ORDER));

        // The hash of the filtered, sorted list serves as the ETag, and sorting first keeps it
        // independent of map order. getResponse may answer directly for a matching request; when
        // it throws CacheException the full 200 response with the ETag header is built below.
        String lastHash = ResponseCache.getInstance().hashObject(allowedResourcePools);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e1) {
            // No need to handle
        }

        return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedResourcePools).build();
    }

    @Operation(
            summary = "Add Resource Pool",
            description = "Add a new resource pool",
            tags = {
                    "Resources"
            },
            operationId = "AddResourcePool",
            responses = {
                    @ApiResponse(
                            description = "The resource pool that was added",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = ResourcePool.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "A resource pool with the same name"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addResourcePool(@Auth @Parameter(hidden = true) BearerUser user,
                                    @Parameter(
                                            description = "The resource pool to add",
                                            schema = @Schema(
                                                    implementation = ResourcePoolSubmission.class
                                            )
                                    )
                                    ResourcePoolModel resourcePool) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Adding needs MODIFY on the built-in RESOURCES identifier only. Update and delete also
        // accept ALL_RESOURCE_POOLS or the pool's own ID.
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // The server always assigns a fresh random ID, whatever the body contains, and then fills
        // defaults on the model.
        resourcePool.setId(UUID.randomUUID().toString());
        resourcePool.setDefaults();

        // Fingerprints are rewritten through FormattingUtils before the pool is stored.
        if (resourcePool.getCloudSettings() != null && resourcePool.getCloudSettings().getWhitelistedCertFingerprints() != null) {
            resourcePool.getCloudSettings().setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(resourcePool.getCloudSettings().getWhitelistedCertFingerprints()));
        }

        // A null or whitespace-only name such as "   " is rejected with 400 before any other
        // check.
        if (resourcePool.getName() == null || resourcePool.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("invalidResourcePoolName", (HashMap) null, Response.Status.BAD_REQUEST);
        } else {
            for (ResourcePoolModel existingResourcePool : this.resourcePools.values()) {
                // Name clashes are checked with exact, case-sensitive equality, so "Pool" and
                // "pool" may both exist.
                if (existingResourcePool.getName().equals(resourcePool.getName())) {
                    return ExceptionUtils.toResponse("resourcePoolExists", (HashMap) null, Response.Status.BAD_REQUEST);
                }
            }

            // A referenceId naming an existing pool marks this add as a duplicate of that pool, so
            // a stored secret can be reused when the client sends an empty one.
            if (resourcePool.getReferenceId() != null && !resourcePool.getReferenceId().trim().equals("")) {
                ResourcePoolModel existingPool = this.resourcePools.get(resourcePool.getReferenceId());
                if (existingPool != null) {
                    if (resourcePool.getType() == Type.AWS) {
                        if (resourcePool.getCloudSettings() != null && resourcePool.getCloudSettings().getAwsSettings() != null) {
                            // Remote engines are a premium feature; this throws
                            // LicenceValidationException out of the endpoint instead of returning
                            // a response.
                            if (resourcePool.getCloudSettings().getUseRemoteEngines() && !this.schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
                                throw new LicenceValidationException(this.iu.getString("SelmevikLicenseResource.restrictedRemoteEngines"));
                            }

                            String duplicatedPoolAccessKey = resourcePool.getCloudSettings().getAwsSettings().getAccessKey();
                            String duplicatedPoolSecretKey = resourcePool.getCloudSettings().getAwsSettings().getSecretKey();
                            // The secret is copied only when the submitted secret is exactly ""
                            // and the access keys match. For example, with a stored pool holding
                            // access key "A1", a submission of "A1" with "" inherits the stored
                            // secret, while "A2" with "" keeps "".
                            if (duplicatedPoolAccessKey != null && duplicatedPoolSecretKey != null && duplicatedPoolSecretKey.equals("")) {
                                if (existingPool.getCloudSettings() != null && existingPool.getCloudSettings().getAwsSettings() != null) {
                                    String secretKey = existingPool.getCloudSettings().getAwsSettings().getSecretKey();
                                    String accessKey = existingPool.getCloudSettings().getAwsSettings().getAccessKey();
                                    if (duplicatedPoolAccessKey.equals(accessKey)) {
                                        resourcePool.getCloudSettings().getAwsSettings().setSecretKey(secretKey);
                                    }
                                }
                            }
                        }
                    } else if (resourcePool.getType() == Type.AZURE) {
                        if (resourcePool.getCloudSettings() != null && resourcePool.getCloudSettings().getAzureSettings() != null) {
                            if (resourcePool.getCloudSettings().getUseRemoteEngines() && !this.schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
                                throw new LicenceValidationException(this.iu.getString("SelmevikLicenseResource.restrictedRemoteEngines"));
                            }

                            String duplicatedPoolTenant = resourcePool.getCloudSettings().getAzureSettings().getTenant();
                            String duplicatedPoolKey = resourcePool.getCloudSettings().getAzureSettings().getKey();
                            // The Azure rule matches on tenant: an empty submitted key with the
                            // same tenant as the referenced pool takes that pool's stored key.
                            if (duplicatedPoolTenant != null && duplicatedPoolKey != null && duplicatedPoolKey.equals("")) {
                                if (existingPool.getCloudSettings() != null && existingPool.getCloudSettings().getAzureSettings() != null) {
                                    String azureTenant = existingPool.getCloudSettings().getAzureSettings().getTenant();
                                    String azureKey = existingPool.getCloudSettings().getAzureSettings().getKey();
                                    if (duplicatedPoolTenant.equals(azureTenant)) {
                                        resourcePool.getCloudSettings().getAzureSettings().setKey(azureKey);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A non-empty remote engine set needs the premium edition; an empty set passes on any
            // edition.
            if (resourcePool.getRemoteEngineIds() != null && resourcePool.getRemoteEngineIds().size() > 0 && !this.schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
                throw new LicenceValidationException(this.iu.getString("SelmevikLicenseResource.restrictedRemoteWorkers"));
            }

            // Engine eligibility and instance-ID checks report problems as IllegalStateException,
            // which becomes a 400 whose "exception" entry holds the localized message.
            try {
                testEngineIdsLocal(resourcePool.getEngineIds());
                testEngineIdsLocal(resourcePool.getRemoteEngineIds());

                testResourcePoolInstanceIds(resourcePool);
            } catch (IllegalStateException e) {
                return ExceptionUtils.toResponse("errorAddingResourcePool", new HashMap<String, String>() {{
                    put("exception", e.getLocalizedMessage());
                }}, Response.Status.BAD_REQUEST);
            }

            // The pool is put in the map before it is persisted, and setPoolEnginesIds below
            // depends on that entry being there.
            resourcePool.getStatus().reset();
            this.resourcePools.put(resourcePool.getId(), resourcePool);

            // Upsert: the update is tried first and the insert runs only when no row changed,
            // which is the usual case for a fresh ID.
            int updateCount = this.schedulerApplication.getSchedulerConfigurationDao().updateResourcePool(resourcePool);
            if (updateCount == 0) {
                this.schedulerApplication.getSchedulerConfigurationDao().addResourcePool(resourcePool);
            }

            // The webhook event carries the permission-annotated view of the new pool, named after
            // the calling user.
            ResourcePool eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool);
            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.RESOURCE_POOL_ADDED, eventResult, user.getName());

            // Writes the submitted engine and remote engine IDs to the link tables; null sets
            // write nothing.
            setPoolEnginesIds(resourcePool.getId(), resourcePool.getEngineIds(), resourcePool.getRemoteEngineIds());

            // The worker is created only after the model is stored and linked, so it starts with
            // the final model.
            addPoolWorker(resourcePool);

            trackResourcePoolUtilization(resourcePool);

            // The response view is built again after the worker and utilization steps, from the
            // same model object.
            ResourcePool result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * Registers the pool in the utilization store and queues a utilization record for it. An
     * insert that fails with StatementException, such as on update when the row already exists,
     * falls back to an update. Each call produces a record with a new random ID that holds just
     * this pool, sent asynchronously through the licence session.
     */
    private void trackResourcePoolUtilization(ResourcePoolModel resourcePoolModel) {
        com.selmevik.automate.utils.utilization.ResourcePool resourcePool = new com.selmevik.automate.utils.utilization.ResourcePool();
        resourcePool.setResourcePoolId(resourcePoolModel.getId());
        resourcePool.setResourcePoolName(resourcePoolModel.getName());

        try {
            this.schedulerApplication.getUtilizationDaoV2().addResourcePool(resourcePool);
        } catch (StatementException e) {
            this.schedulerApplication.getUtilizationDaoV2().updateResourcePool(resourcePool);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<com.selmevik.automate.utils.utilization.ResourcePool> resourcePools = new HashSet<com.selmevik.automate.utils.utilization.ResourcePool>();
        utilizationRecords.setResourcePools(resourcePools);
        resourcePools.add(resourcePool);

        this.schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Inactive pools and non-AWS pools pass without checks. For an active AWS pool, remote engine
     * instance IDs may not repeat its own engine instance IDs, and no collected ID may belong to
     * another active pool.
     */
    private void testResourcePoolInstanceIds(ResourcePoolModel resourcePool) {
        if (!resourcePool.getActive()) {
            return;
        }

        Set<String> configuredInstanceIds = new HashSet<String>();

        if (resourcePool.getType().equals(Type.AWS)) {
            CloudResourcePoolSettings cloudSettings = resourcePool.getCloudSettings();
            if (cloudSettings != null) {
                AwsResourcePoolSettings awsSettings = cloudSettings.getAwsSettings();
                if (awsSettings != null) {
                    Set<String> instanceIds = awsSettings.getInstanceIds();
                    if (instanceIds != null) {
                        configuredInstanceIds.addAll(instanceIds);
                    }
                }

                // Remote instance IDs count only while remote engines are enabled. For example,
                // engine IDs {i-1, i-2} with remote IDs {i-2} throw for i-2 before any other pool
                // is consulted.
                if (cloudSettings.getUseRemoteEngines()) {
                    AwsResourcePoolSettings remoteAwsSettings = cloudSettings.getRemoteAwsSettings();
                    if (remoteAwsSettings != null) {
                        Set<String> instanceIds = remoteAwsSettings.getInstanceIds();
                        if (instanceIds != null) {
                            for (String instanceId : instanceIds) {
                                if (configuredInstanceIds.contains(instanceId)) {
                                    throw new IllegalStateException("Instance " + instanceId + " cannot be used for both the Engines and Remote Workers");
                                }
                            }

                            configuredInstanceIds.addAll(instanceIds);
                        }
                    }
                }
            }

            // This pool's own ID is excluded, so on update its earlier stored settings do not
            // clash with the new ones.
            Map<String, String> otherConfiguredInstanceIds = getInstanceIdsForResourcePoolIds(resourcePool.getId());
            for (String instanceId : configuredInstanceIds) {
                String resourcePoolId = otherConfiguredInstanceIds.get(instanceId);
                if (resourcePoolId != null) {
                    // The owner's ID came from the current map, so the lookup finds the owning
                    // pool; its name goes into the error message.
                    String resourcePoolName = this.resourcePools.get(resourcePoolId).getName();
                    throw new IllegalStateException("Instance " + instanceId + " is already in use in Resource Pool " + resourcePoolName);
                }
            }
        }
    }

    /**
     * Maps each instance ID to the ID of the active AWS pool that uses it, skipping the excluded
     * pool. Remote instance IDs are included only for pools that use remote engines. When two
     * pools list the same instance, the one later in the map's ID order wins.
     */
    private Map<String, String> getInstanceIdsForResourcePoolIds(String excludeResourcePoolId) {
        Map<String, String> configuredInstanceIds = new HashMap<String, String>();

        for (ResourcePoolModel resourcePool : this.resourcePools.values()) {
            if (resourcePool.getId().equals(excludeResourcePoolId) || !resourcePool.getActive()) {
                continue;
            }

            if (resourcePool.getType().equals(Type.AWS)) {
                CloudResourcePoolSettings cloudSettings = resourcePool.getCloudSettings();
                if (cloudSettings != null) {
                    AwsResourcePoolSettings awsSettings = cloudSettings.getAwsSettings();
                    if (awsSettings != null) {
                        Set<String> instanceIds = awsSettings.getInstanceIds();
                        if (instanceIds != null) {
                            for (String instanceId : instanceIds) {
                                configuredInstanceIds.put(instanceId, resourcePool.getId());
                            }
                        }
                    }

                    if (cloudSettings.getUseRemoteEngines()) {
                        AwsResourcePoolSettings remoteAwsSettings = cloudSettings.getRemoteAwsSettings();
                        if (remoteAwsSettings != null) {
                            Set<String> instanceIds = remoteAwsSettings.getInstanceIds();
                            if (instanceIds != null) {
                                for (String instanceId : instanceIds) {
                                    configuredInstanceIds.put(instanceId, resourcePool.getId());
                                }
                            }
                        }
                    }
                }
            }
        }

        return configuredInstanceIds;
    }

    @Operation(
            summary = "Update Resource Pool",
            description = "Update the resource pool with the specified ID",
            tags = {
                    "Resources"
            },
            operationId = "UpdateResourcePool",
            responses = {
                    @ApiResponse(
                            description = "The updated resource pool",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = ResourcePool.class
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{resourcePoolId}")
    @PUT
    public Response updateResourcePool(@Auth @Parameter(hidden = true) BearerUser user,
                                       @Parameter(description = "The ID of the resource pool to update") @PathParam("resourcePoolId") String resourcePoolId,
                                       @Parameter(
                                               description = "The information to update the resource pool with",
                                               schema = @Schema(
                                                       implementation = ResourcePoolSubmission.class
                                               )
                                       )
                                       ResourcePoolModel resourcePool) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Any one of the three identifiers with MODIFY allows the update: resources in general,
        // all resource pools, or this pool's ID.
        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
        resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, resourcePoolId));

        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // An unknown ID gives 400 here, whereas delete answers 404 for the same case.
        ResourcePoolModel originalResourcePool = this.resourcePools.get(resourcePoolId);
        if (originalResourcePool == null) {
            return ExceptionUtils.toResponse("invalidResourcePoolId", (HashMap) null, Response.Status.BAD_REQUEST);
        }
        // Field edits go onto a new model built from the stored one, which replaces the map entry
        // only after all validation has passed.
        ResourcePoolModel copyOriginalResourcePool = new ResourcePoolModel(originalResourcePool);

        // Fields left null in the body keep their stored values. The name check skips the pool
        // itself, so re-sending the current name is allowed.
        if (resourcePool.getName() != null) {
            for (ResourcePoolModel existingResourcePool : this.resourcePools.values()) {
                if (existingResourcePool.getId().equals(resourcePoolId)) {
                    continue;
                }
                if (resourcePool.getName().equals(existingResourcePool.getName())) {
                    return ExceptionUtils.toResponse("resourcePoolSameNameExists", (HashMap) null, Response.Status.BAD_REQUEST);
                }
            }

            copyOriginalResourcePool.setName(resourcePool.getName());
        }
        if (resourcePool.getDescription() != null) {
            copyOriginalResourcePool.setDescription(resourcePool.getDescription());
        }

        // The submitted engine set is put on the new model before the eligibility test; if the
        // test fails the model is discarded and 400 is returned.
        if (resourcePool.getEngineIds() != null) {
            copyOriginalResourcePool.setEngineIds(resourcePool.getEngineIds());

            try {
                testEngineIdsLocal(resourcePool.getEngineIds());
            } catch (IllegalStateException e) {
                return ExceptionUtils.toResponse("errorEditingResourcePool", new HashMap<String, String>() {{
                    put("exception", e.getLocalizedMessage());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        if (resourcePool.getRemoteEngineIds() != null) {
            // A non-empty remote engine set needs the premium edition, as in add; this throws
            // rather than returning a response.
            if (resourcePool.getRemoteEngineIds().size() > 0 && !this.schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
                throw new LicenceValidationException(this.iu.getString("SelmevikLicenseResource.restrictedRemoteWorkers"));
            }

            copyOriginalResourcePool.setRemoteEngineIds(resourcePool.getRemoteEngineIds());

            try {
                testEngineIdsLocal(resourcePool.getRemoteEngineIds());
            } catch (IllegalStateException e) {
                return ExceptionUtils.toResponse("errorEditingResourcePool", new HashMap<String, String>() {{
                    put("exception", e.getLocalizedMessage());
                }}, Response.Status.BAD_REQUEST);
            }
        }

        // Membership is written here through the stored pool; a null set leaves that kind of
        // membership as it was.
        setPoolEnginesIds(resourcePoolId, resourcePool.getEngineIds(), resourcePool.getRemoteEngineIds());

        if (resourcePool.getActive() != null) {
            copyOriginalResourcePool.setActive(resourcePool.getActive());
        }

        if (resourcePool.getCloudSettings() != null) {
            CloudResourcePoolSettings originalCloudSettings = copyOriginalResourcePool.getCloudSettings();

            if (resourcePool.getCloudSettings().getNuixLicenceSourceId() != null) {
                originalCloudSettings.setNuixLicenceSourceId(resourcePool.getCloudSettings().getNuixLicenceSourceId());
            }

            if (resourcePool.getCloudSettings().getTargetNuixWorkers() != null) {
                originalCloudSettings.setTargetNuixWorkers(resourcePool.getCloudSettings().getTargetNuixWorkers());
            }

            if (resourcePool.getCloudSettings().getMinNuixWorkers() != null) {
                originalCloudSettings.setMinNuixWorkers(resourcePool.getCloudSettings().getMinNuixWorkers());
            }

            if (resourcePool.getCloudSettings().getRemoteInstanceIdleAction() != null) {
                originalCloudSettings.setRemoteInstanceIdleAction(resourcePool.getCloudSettings().getRemoteInstanceIdleAction());
            }

            if (resourcePool.getCloudSettings().getRemoteNuixLicenceSourceId() != null) {
                originalCloudSettings.setRemoteNuixLicenceSourceId(resourcePool.getCloudSettings().getRemoteNuixLicenceSourceId());
            }

            if (resourcePool.getCloudSettings().getRemoteTargetNuixWorkers() != null) {
                originalCloudSettings.setRemoteTargetNuixWorkers(resourcePool.getCloudSettings().getRemoteTargetNuixWorkers());
            }

            if (resourcePool.getCloudSettings().getRemoteMinNuixWorkers() != null) {
                originalCloudSettings.setRemoteMinNuixWorkers(resourcePool.getCloudSettings().getRemoteMinNuixWorkers());
            }

            // Turning remote engines on needs the premium edition; turning them off or leaving the
            // flag null does not.
            if (resourcePool.getCloudSettings().getUseRemoteEngines() != null) {
                if (resourcePool.getCloudSettings().getUseRemoteEngines() && !this.schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
                    throw new LicenceValidationException(this.iu.getString("SelmevikLicenseResource.restrictedRemoteEngines"));
                }

                originalCloudSettings.setUseRemoteEngines(resourcePool.getCloudSettings().getUseRemoteEngines());
            }

            if (resourcePool.getCloudSettings().getRemoteNoIdleBeforeFirstJob() != null) {
                originalCloudSettings.setRemoteNoIdleBeforeFirstJob(resourcePool.getCloudSettings().getRemoteNoIdleBeforeFirstJob());
            }

            if (resourcePool.getCloudSettings().getRemoteNoIdleDuringJob() != null) {
                originalCloudSettings.setRemoteNoIdleDuringJob(resourcePool.getCloudSettings().getRemoteNoIdleDuringJob());
            }

            originalCloudSettings.setWhitelistedCertFingerprints(new HashSet<String>());
            if (resourcePool.getCloudSettings().getWhitelistedCertFingerprints() != null) {
                originalCloudSettings.getWhitelistedCertFingerprints().addAll(FormattingUtils.normalizeCertificateFingerprints(resourcePool.getCloudSettings().getWhitelistedCertFingerprints()));
            }

            // Stored secrets are captured here, before the submitted settings replace the old
            // ones, so they can be restored below.
            String secretKey = null;
            String key = null;
            String customVmPassword = null;
            String remoteCustomVmPassword = null;
            // When the pool had no cloud settings, all four captured values stay null.
            if (originalCloudSettings != null) {
                if (originalCloudSettings.getAwsSettings() != null) {
                    secretKey = originalCloudSettings.getAwsSettings().getSecretKey();
                }
                if (originalCloudSettings.getAzureSettings() != null) {
                    key = originalCloudSettings.getAzureSettings().getKey();
                    customVmPassword = originalCloudSettings.getAzureSettings().getCustomVmPassword();
                }

                if (originalCloudSettings.getRemoteAzureSettings() != null) {
                    remoteCustomVmPassword = originalCloudSettings.getRemoteAzureSettings().getCustomVmPassword();
                }
            }

            // The submitted settings object then becomes the pool's cloud settings as a whole.
            // Only the captured secrets are put back, and only where the submission leaves them
            // null.
            copyOriginalResourcePool.setCloudSettings(resourcePool.getCloudSettings());
            originalCloudSettings = copyOriginalResourcePool.getCloudSettings();

            // A null secret means "keep the stored one": stored secret "s" with a null submission
            // restores "s". An explicit "" is kept, and the pool is then flagged for re-entry
            // below.
            if (originalCloudSettings.getAwsSettings() != null) {
                if (originalCloudSettings.getAwsSettings().getSecretKey() == null) {
                    originalCloudSettings.getAwsSettings().setSecretKey(secretKey);
                }
            }
            if (originalCloudSettings.getAzureSettings() != null) {
                if (originalCloudSettings.getAzureSettings().getKey() == null) {
                    originalCloudSettings.getAzureSettings().setKey(key);
                }
                if (originalCloudSettings.getAzureSettings().getCustomVmPassword() == null) {
                    originalCloudSettings.getAzureSettings().setCustomVmPassword(customVmPassword);
                }
            }
            // The remote Azure VM password follows the same null-means-keep rule, using the value
            // captured from the remote settings.
            if (originalCloudSettings.getRemoteAzureSettings() != null) {
                if (originalCloudSettings.getRemoteAzureSettings().getCustomVmPassword() == null) {
                    originalCloudSettings.getRemoteAzureSettings().setCustomVmPassword(remoteCustomVmPassword);
                }
            }
        }

        // The instance-ID check runs on the fully merged model, so it sees the final active flag
        // and AWS instance lists.
        try {
            testResourcePoolInstanceIds(copyOriginalResourcePool);
        } catch (IllegalStateException e) {
            return ExceptionUtils.toResponse("errorEditingResourcePool", new HashMap<String, String>() {{
                put("exception", e.getLocalizedMessage());
            }}, Response.Status.BAD_REQUEST);
        }

        // Status is reset and the missing-secret flags applied exactly as on load, so an empty key
        // after the edit shows the same re-entry message.
        copyOriginalResourcePool.getStatus().reset();

        if (copyOriginalResourcePool.getCloudSettings() != null
                && copyOriginalResourcePool.getCloudSettings().getAwsSettings() != null
                && (copyOriginalResourcePool.getCloudSettings().getAwsSettings().getSecretKey() == null
                || copyOriginalResourcePool.getCloudSettings().getAwsSettings().getSecretKey().length() == 0)) {
            copyOriginalResourcePool.getStatus().setError(this.iu.getString("CloudResourcePoolWorker.ReenterSecretKey"));
        }

        if (copyOriginalResourcePool.getCloudSettings() != null
                && copyOriginalResourcePool.getCloudSettings().getAzureSettings() != null
                && (copyOriginalResourcePool.getCloudSettings().getAzureSettings().getKey() == null
                || copyOriginalResourcePool.getCloudSettings().getAzureSettings().getKey().length() == 0)) {
            copyOriginalResourcePool.getStatus().setError(this.iu.getString("CloudResourcePoolWorker.ReenterKey"));
        }

        // The new model replaces the map entry and is handed to the existing worker; this expects
        // a worker to exist for the ID, as created on load or add.
        this.resourcePools.put(copyOriginalResourcePool.getId(), copyOriginalResourcePool);
        this.resourcePoolWorkers.get(copyOriginalResourcePool.getId()).setResourcePoolModel(copyOriginalResourcePool);

        // Same update-then-insert upsert as in add.
        int updateCount = this.schedulerApplication.getSchedulerConfigurationDao().updateResourcePool(copyOriginalResourcePool);
        if (updateCount == 0) {
            this.schedulerApplication.getSchedulerConfigurationDao().addResourcePool(copyOriginalResourcePool);
        }

        ResourcePool eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, copyOriginalResourcePool);
        this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.RESOURCE_POOL_MODIFIED, eventResult, user.getName());

        // Re-registers the pool's possibly new name in the utilization store and queues a fresh
        // record.
        trackResourcePoolUtilization(copyOriginalResourcePool);

        ResourcePool result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, copyOriginalResourcePool);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
            summary = "Delete Resource Pool",
            description = "Delete the resource pool with the specified ID",
            tags = {
                    "Resources"
            },
            operationId = "DeleteResourcePool",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = ResponseStatus.class
                                    )
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find resource pool with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{resourcePoolId}")
    @DELETE
    public Response deletePool(@Auth @Parameter(hidden = true) BearerUser user,
                               @Parameter(description = "The ID of the resource pool to delete") @PathParam("resourcePoolId") String resourcePoolId) {
        this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
        resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, resourcePoolId));

        if (!this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // The pool is removed from the map first; an unknown ID returns 404 with the ID in the
        // error details.
        ResourcePoolModel deletedResourcePool = this.resourcePools.remove(resourcePoolId);
        if (deletedResourcePool == null) {
            return ExceptionUtils.toResponse("resourcePoolNotFound", new HashMap<String, String>() {{
                put("resourcePoolId", resourcePoolId);
            }}, Response.Status.NOT_FOUND);
        }

        // The worker's onBeforeDelete runs before any rows are deleted. An IllegalStateException
        // from it or from the later steps turns into a cannotDeleteResourcePool error response.
        ResourcePoolWorker resourcePoolWorker = resourcePoolWorkers.get(resourcePoolId);
        try {
            resourcePoolWorker.onBeforeDelete();

            // Engine link rows are deleted before the pool row itself.
            this.schedulerApplication.getSchedulerConfigurationDao().deleteResourcePoolEngines(resourcePoolId);
            this.schedulerApplication.getSchedulerConfigurationDao().deleteResourcePool(resourcePoolId);

            ResourcePool eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedResourcePool);
            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.RESOURCE_POOL_DELETED, eventResult, user.getName());
        } catch (IllegalStateException e) {
            return ExceptionUtils.toResponse("cannotDeleteResourcePool", (HashMap) null, e);
        }

        // Success returns a translation key as the status body rather than the deleted pool.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("resourcePoolDeleted")).build();
    }
}
