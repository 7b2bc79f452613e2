/*
 * Exposes REST endpoints for listing, adding, updating, deleting and testing ECC profiles, and
 * keeps every loaded profile in memory alongside one EccWorker per profile, both keyed by the
 * profile id. At startup initializeEccProfilesFromStore fills the two maps from the scheduler
 * configuration DAO. Each write endpoint follows the same order: check the licence, then check
 * MODIFY permission on the built-in RESOURCES scope, then change the in-memory maps, then persist
 * through the DAO, then fire a webhook event, then reset the affected response-cache keys and call
 * resetVersion. The helper methods that look up a worker assume the id is also present in
 * eccProfileWorkers. All test endpoints end in the private testEccProfile(EccProfileModel).
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.collection.ecc.EccProfile;
import com.selmevik.automate.utils.models.api.collection.ecc.EccProfileSubmission;
import com.selmevik.automate.utils.models.api.collection.ecc.EccScope;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.resources.Versionable;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Computer;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configuration;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.EccWorker;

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
import java.util.TreeMap;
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
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every change to the set of profiles, whether loading, adding, updating or deleting, ends with
 * resetVersion() from Versionable.
 */
@Path("/v1/scheduler/resources/eccProfiles")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class EccProfileResource extends Versionable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceResource.class);
    /**
     * Supplies translated status messages from the "SchedulerText" bundle, used when a loaded
     * profile is flagged as needing a password re-entered.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;
    /**
     * A TreeMap keyed by profile id, so values() come back in id order rather than name order. The
     * list endpoint sorts by name on its own.
     */
    private Map<String, EccProfileModel> eccProfiles;
    /**
     * Holds one worker per profile, keyed by the same ids as eccProfiles. The two maps are added
     * to and removed from together.
     */
    private Map<String, EccWorker> eccProfileWorkers;

    /**
     * Starts with empty maps. No profiles exist until initializeEccProfilesFromStore runs.
     */
    public EccProfileResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.eccProfiles = new TreeMap<>();
        this.eccProfileWorkers = new TreeMap<>();
        resetVersion();
    }

    /**
     * Loads every stored profile. A LicenceValidationException skips only that profile. Any other
     * exception ends the whole load, keeps the profiles added so far, and skips the final
     * resetVersion.
     */
    public void initializeEccProfilesFromStore() {
        try {
            LOGGER.info("Initializing ECC Profiles from store");
            List<EccProfileModel> eccProfiles = this.schedulerApplication.getSchedulerConfigurationDao().getEccProfiles();
            for (EccProfileModel eccProfile : eccProfiles) {
                try {
                    // Each loaded profile gets a fresh Status object, so status from earlier runs
                    // is not carried over.
                    eccProfile.setStatus(new Status());
                    eccProfile.getStatus().reset();

                    // A null or empty stored password does not block loading. The profile is still
                    // registered, but its status carries an error asking for the password to be
                    // re-entered.
                    if (eccProfile.getPassword() == null || eccProfile.getPassword().length() == 0) {
                        eccProfile.getStatus().setError(iu.getString("EccProfile.ReenterPassword"));
                    }

                    // The remote-deployment password is only needed when AD sync is on and either
                    // deploy-before or remove-after collection is on. For example,
                    // syncWithAd=true, deployBeforeCollection=true, removeAfterCollection=null and
                    // remoteAgentPassword="" sets the error. The same case with syncWithAd=false
                    // does not. Null Booleans count as false.
                    if (eccProfile.getSyncWithAd() != null && eccProfile.getSyncWithAd() &&
                            (eccProfile.getDeployBeforeCollection() != null && eccProfile.getDeployBeforeCollection() ||
                                    eccProfile.getRemoveAfterCollection() != null && eccProfile.getRemoveAfterCollection()) &&
                            (eccProfile.getRemoteAgentPassword() == null || eccProfile.getRemoteAgentPassword().length() == 0)) {
                        eccProfile.getStatus().setError(iu.getString("EccProfile.ReenterRemoteDeploymentPassword"));
                    }

                    // Each profile gets a new random version on every load, so versions differ
                    // between runs.
                    eccProfile.setVersion(UUID.randomUUID().toString());
                    // Resets the cached per-profile configuration entry for this id, so nothing
                    // served before the load is reused.
                    ResponseCache.getInstance().resetKeyId(CacheKey.ECC_PROFILE_CONFIG, eccProfile.getId());
                    this.eccProfiles.put(eccProfile.getId(), eccProfile);
                    // The worker is built from the same model object that was just put into
                    // eccProfiles.
                    this.eccProfileWorkers.put(eccProfile.getId(), new EccWorker(schedulerApplication, eccProfile));
                } catch (LicenceValidationException e) {
                    LOGGER.warn("Cannot use ECC Profile " + eccProfile, e);
                }
            }
            // Runs once after all profiles have been processed, not once per profile.
            resetVersion();
        } catch(Exception e) {
            LOGGER.error("Unable to load ECC Profiles", e);
        }
    }

    /**
     * Returns the live values view of the TreeMap, so later adds and removes show through it.
     */
    public Collection<EccProfileModel> getEccProfiles() {
        return eccProfiles.values();
    }

    public EccProfileModel getEccProfile(String id) {
        return eccProfiles.get(id);
    }

    /**
     * The id must belong to a profile that has a worker. For an unknown id, get returns null and
     * this call throws NullPointerException. The same holds for the next three delegating methods.
     */
    public Client getWorkerClient(String id) {
        return eccProfileWorkers.get(id).getClient();
    }

    public List<Configuration> getEccConfigurations(String id) {
        return eccProfileWorkers.get(id).getCachedConfigurations();
    }

    public Collection<Computer> getCachedComputers(String id) {
        return eccProfileWorkers.get(id).getCachedComputers();
    }

    public boolean computerNameExists(String id, String computerName) {
        return eccProfileWorkers.get(id).computerNameExists(computerName);
    }
    
    @Operation(
        tags = "Resources",
        operationId = "GetEccProfiles",
        summary = "Get ECC Profiles",
        description = "Get the list of ECC profiles",
        responses = {
            @ApiResponse(
                description = "The list of ECC profiles",
                content = @Content(
                    array = @ArraySchema(
                        schema = @Schema(
                            implementation = EccProfile.class
                        )
                    )
                )
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getEccProfiles(@Parameter(hidden = true) @Auth BearerUser user,
                                @Parameter(hidden = true) @Context HttpServletRequest request) {
        // The licence check runs before the cache is consulted, so cached lists are never served
        // to an unlicensed module.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // The profile list is cached under a single key with an empty id.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.ECC_PROFILES, "");
        try {
            // A cache hit returns the stored response for this timestamp, request and session.
            // CacheException signals a miss, and the catch block then builds the list from
            // scratch.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch(CacheException e) {
            List<EccProfile> allowedEccProfiles = new ArrayList<>();
            for(EccProfileModel eccProfile : eccProfiles.values()) {
                // Permissions are worked out per user for each profile, and only profiles whose
                // result grants VIEW are returned.
                EccProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, eccProfile);
                if(result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedEccProfiles.add(result);
                }
            }

            // Sorts names without regard to case. For example, "beta", "Alpha" and "gamma" come
            // out as Alpha, beta, gamma, instead of the uppercase name first.
            allowedEccProfiles.sort(Comparator.comparing(EccProfile::getName, String.CASE_INSENSITIVE_ORDER));

            // The ETag joins the cache timestamp and the user's short session id. For example,
            // lastModified 42 and session "ab" give "42-ab", so the tag is specific to each
            // session.
            return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(allowedEccProfiles).build();
        }
    }

    @Operation(
        tags = "Resources",
        operationId = "AddEccProfile",
        summary = "Add ECC Profile",
        description = "Add a new ECC profile",
        responses = {
            @ApiResponse(
                description = "The ECC profile that was added",
                content = @Content(
                    schema = @Schema(
                        implementation = EccProfile.class
                    )
                )
            ),
            @ApiResponse(
                responseCode = "400",
                description = "A ECC profile with that name already exists"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addEccProfile(@Parameter(hidden = true) @Auth BearerUser user,
                               @Parameter(description = "The ECC profile to add", schema = @Schema(implementation = EccProfileSubmission.class)) EccProfileModel eccProfile) {
        // Adding a profile also needs the CORPORATE edition or higher. Update, delete and test
        // check only the module licence.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        // Permission is checked against the built-in RESOURCES scope, not against any single
        // profile. A user without MODIFY there gets 403.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if(!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // The server always assigns a new id and version, replacing any id sent by the client.
        // This happens before validation, so a rejected request simply discards them.
        eccProfile.setId(UUID.randomUUID().toString());
        eccProfile.setVersion(UUID.randomUUID().toString());

        // Whitespace-only names such as "   " are rejected, just like null or empty names.
        if(eccProfile.getName() == null || eccProfile.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("invalidEccProfileName", (HashMap) null, Response.Status.BAD_REQUEST);
        }

        // Names are compared with equals, which is case-sensitive. "Lab" and "lab" can both exist,
        // but a second "Lab" is rejected.
        for (EccProfileModel existingEccProfile : eccProfiles.values()) {
            //If an ECC Profile exists with the same name, then return a 400
            if (existingEccProfile.getName().equals(eccProfile.getName())) {
                return ExceptionUtils.toResponse("eccProfileExists", (HashMap) null, Response.Status.BAD_REQUEST);
            }
        }

        // The timeout is copied into a final local so the anonymous HashMap initializer can read
        // it. A timeout of -5 is rejected with timeout "-5" in the message. Zero and null are
        // accepted.
        final Integer timeout = eccProfile.getTimeout();
        if (eccProfile.getTimeout() != null && eccProfile.getTimeout() < 0) {
            return ExceptionUtils.toResponse("eccProfileNegativeTimeout", new HashMap<String, String>() {{
                put("timeout", String.valueOf(timeout));
            }});
        }

        // When AD sync is off or unset, the scope is forced to ECC and both install commands are
        // cleared to empty strings, whatever the client sent.
        if (eccProfile.getSyncWithAd() == null || !eccProfile.getSyncWithAd()) {
            eccProfile.setEccScope(EccScope.ECC);
            eccProfile.setEccInstallCommand("");
            eccProfile.setEccUninstallCommand("");
        }

        // The profile and its worker go into memory before persisting. The DAO update returns a
        // row count, and zero means no stored row exists yet, so addEccProfile inserts it.
        eccProfiles.put(eccProfile.getId(), eccProfile);
        eccProfileWorkers.put(eccProfile.getId(), new EccWorker(schedulerApplication, eccProfile));
        if (schedulerApplication.getSchedulerConfigurationDao().updateEccProfile(eccProfile) == 0) {
            schedulerApplication.getSchedulerConfigurationDao().addEccProfile(eccProfile);
        }

        // The webhook payload is the profile with the acting user's permissions attached, plus the
        // user's name.
        EccProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, eccProfile);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ECC_PROFILE_ADDED, eventResult, user.getName());

        // Only the list key is reset, because a newly generated id cannot have a per-profile cache
        // entry yet.
        ResponseCache.getInstance().resetKeyId(CacheKey.ECC_PROFILES, "");
        EccProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, eccProfile);
        resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
        tags = "Resources",
        operationId = "UpdateECCProfile",
        summary = "Update ECC Profile",
        description = "Update the ECC profile with the specified ID",
        responses = {
            @ApiResponse(
                description = "The updated ECC profile",
                content = @Content(
                    schema = @Schema(
                        implementation = EccProfile.class
                    )
                )
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/{eccProfileId}")
    public Response updateEccProfile(@Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the ECC profile to update") @PathParam("eccProfileId") String eccProfileId,
            @Parameter(description = "The information to update the ECC profile with", schema = @Schema(implementation = EccProfileSubmission.class)) EccProfileModel eccProfile) {
        // Applies a partial update. Any field left null in the request keeps its stored value.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // An unknown id gives 400 here, while delete answers an unknown id with 404.
        EccProfileModel originalEccProfile = eccProfiles.get(eccProfileId);
        if (originalEccProfile == null) {
            return ExceptionUtils.toResponse("invalidEccProfileId", (HashMap) null, Response.Status.BAD_REQUEST);
        } else {
            if (eccProfile.getName() != null) {
                for (EccProfileModel existingEccProfile : eccProfiles.values()) {
                    // If a ECC Profile exists with the same name but a different ID, then return a 400
                    if (!existingEccProfile.getId().equals(eccProfileId) && eccProfile.getName().equals(existingEccProfile.getName())) {
                        return ExceptionUtils.toResponse("eccProfileSameName", (HashMap) null, Response.Status.BAD_REQUEST);
                    }
                }

                originalEccProfile.setName(eccProfile.getName());
            }


            // Zero and null timeouts pass this check. Only null leaves the stored timeout
            // unchanged further down.
            final Integer timeout = eccProfile.getTimeout();
            if (eccProfile.getTimeout() != null && eccProfile.getTimeout() < 0) {
                return ExceptionUtils.toResponse("eccProfileNegativeTimeout", new HashMap<String, String>() {{
                    put("timeout", String.valueOf(timeout));
                }});
            }

            if (eccProfile.getDescription() != null) {
                originalEccProfile.setDescription(eccProfile.getDescription());
            }

            // Passwords are cleared before the new password fields are copied further down. A
            // request that changes the username and also supplies passwords therefore ends up with
            // the supplied passwords, not with none.
            if (eccProfile.getUsername() != null) {
                // If the username changes, then delete the stored passwords
                if (!eccProfile.getUsername().equals(originalEccProfile.getUsername())) {
                    originalEccProfile.setPassword(null);
                    originalEccProfile.setRemoteAgentPassword(null);
                }

                originalEccProfile.setUsername(eccProfile.getUsername());
            }

            if (eccProfile.getServerUrl() != null) {
                // If the server URL changes, then delete all stored passwords
                if (!eccProfile.getServerUrl().equals(originalEccProfile.getServerUrl())) {
                    originalEccProfile.setPassword(null);
                    originalEccProfile.setRemoteAgentPassword(null);
                }

                originalEccProfile.setServerUrl(eccProfile.getServerUrl());
            }

            if (eccProfile.getWhitelistedCertFingerprints() != null) {
                // The incoming fingerprints are normalized first. They are then compared with the
                // stored set by JSON form, so any difference in that form clears both passwords.
                // The normalized set is what gets stored.
                Set<String> normalizedFingerprints = FormattingUtils.normalizeCertificateFingerprints(eccProfile.getWhitelistedCertFingerprints());

                //If the fingerprints changed, then remove the stored passwords
                if (!SerializationUtils.toJson(normalizedFingerprints).equals(SerializationUtils.toJson(originalEccProfile.getWhitelistedCertFingerprints()))) {
                    originalEccProfile.setPassword(null);
                    originalEccProfile.setRemoteAgentPassword(null);
                }

                originalEccProfile.setWhitelistedCertFingerprints(normalizedFingerprints);
            }

            if (eccProfile.getSyncWithAd() != null) {
                originalEccProfile.setSyncWithAd(eccProfile.getSyncWithAd());
            }

            if (eccProfile.getEccScope() != null) {
                originalEccProfile.setEccScope(eccProfile.getEccScope());
            }

            if (eccProfile.getDeployBeforeCollection() != null) {
                originalEccProfile.setDeployBeforeCollection(eccProfile.getDeployBeforeCollection());
            }

            // An install command change clears only the remote agent password; the main password
            // is kept.
            if (eccProfile.getEccInstallCommand() != null) {
                // If the install command changes, then delete the remote agent password
                if (!eccProfile.getEccInstallCommand().equals(originalEccProfile.getEccInstallCommand())) {
                    originalEccProfile.setRemoteAgentPassword(null);
                }

                originalEccProfile.setEccInstallCommand(eccProfile.getEccInstallCommand());
            }

            if (eccProfile.getRemoveAfterCollection() != null) {
                originalEccProfile.setRemoveAfterCollection(eccProfile.getRemoveAfterCollection());
            }

            if (eccProfile.getEccUninstallCommand() != null) {
                // If the uninstall command changes, then delete the remote agent password
                if (!eccProfile.getEccUninstallCommand().equals(originalEccProfile.getEccUninstallCommand())) {
                    originalEccProfile.setRemoteAgentPassword(null);
                }

                originalEccProfile.setEccUninstallCommand(eccProfile.getEccUninstallCommand());
            }

            // This runs after all the clearing steps above, so a remote agent password supplied in
            // the same request survives a command, URL or username change.
            if(eccProfile.getRemoteAgentPassword() != null) {
                originalEccProfile.setRemoteAgentPassword(eccProfile.getRemoteAgentPassword());
            }

            if(eccProfile.getRetryCommand() != null) {
                originalEccProfile.setRetryCommand(eccProfile.getRetryCommand());
            }

            // Any value that reaches this point is already known to be zero or greater.
            if (eccProfile.getTimeout() != null) {
                originalEccProfile.setTimeout(eccProfile.getTimeout());
            }

            if (eccProfile.getPassword() != null) {
                originalEccProfile.setPassword(eccProfile.getPassword());
            }

            if(eccProfile.getRemoteAgentDeploymentMethod() != null) {
                originalEccProfile.setRemoteAgentDeploymentMethod(eccProfile.getRemoteAgentDeploymentMethod());
            }

            // Every successful update gets a new random version.
            originalEccProfile.setVersion(UUID.randomUUID().toString());

            //Add the profile to the store if no existing entry was updated
            if (schedulerApplication.getSchedulerConfigurationDao().updateEccProfile(originalEccProfile) == 0) {
                schedulerApplication.getSchedulerConfigurationDao().addEccProfile(originalEccProfile);
            }

            EccProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalEccProfile);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ECC_PROFILE_MODIFIED, eventResult, user.getName());

            // The worker receives the changed model. This requires a worker to exist for the id,
            // as every add and load creates one.
            eccProfileWorkers.get(originalEccProfile.getId()).setModel(originalEccProfile);

            // The connection test runs synchronously on every update, and its Response is thrown
            // away. A failed test is only logged and the update still returns OK.
            testEccProfile(originalEccProfile);

            // Both the list key and this profile's own key are reset, since an update can change
            // what either one returns.
            ResponseCache.getInstance().resetKeyId(CacheKey.ECC_PROFILES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.ECC_PROFILE, eccProfileId);
            EccProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalEccProfile);
            resetVersion();
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    @Operation(
        tags = "Resources",
        operationId = "DeleteEccProfile",
        summary = "Delete ECC Profile",
        description = "Delete the ECC profile with the specified ID",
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
                description = "Cannot find ECC Profile with the specified ID"
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @DELETE
    @Path("/{eccProfileId}")
    public Response deleteEccProfile(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(description = "The ID of the ECC profile to delete") @PathParam("eccProfileId") String eccProfileId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // Deletion is refused with 400 while any ECC collection refers to this profile id. The
        // cast relies on CollectionType.ECC meaning the object is an EccCollection.
        Collection<com.selmevik.automate.utils.models.api.collection.Collection> collections = schedulerApplication.getCollectionResource().getCollections();
        if (collections != null) {
            for (com.selmevik.automate.utils.models.api.collection.Collection collection : collections) {
                if (collection.getCollectionType() == CollectionType.ECC) {
                    EccCollection eccCollection = (EccCollection) collection;
                    if (eccCollection.getProfileId().equals(eccProfileId)) {
                        return ExceptionUtils.toResponse("eccProfileActiveCollection", (HashMap) null, Response.Status.BAD_REQUEST);
                    }
                }
            }
        }

        // The profile and worker are removed before the not-found check. For an unknown id both
        // removes return null, nothing is closed, and the method answers 404.
        EccProfileModel deletedEccProfile = eccProfiles.remove(eccProfileId);
        EccWorker worker = eccProfileWorkers.remove(eccProfileId);
        if (worker != null) {
            try {
                // A failure while closing the worker is logged, and deletion still goes ahead.
                worker.close();
            } catch (Exception e) {
                LOGGER.error(deletedEccProfile + " cannot close", e);
            }
        }

        if (deletedEccProfile == null) {
            return ExceptionUtils.toResponse("eccProfileNotFound", new HashMap<String, String>() {{
                put("eccProfileId", eccProfileId);
            }}, Response.Status.NOT_FOUND);
        }

        // The stored row is deleted only after the in-memory removal has succeeded.
        schedulerApplication.getSchedulerConfigurationDao().deleteEccProfile(eccProfileId);

        // The webhook payload is built from the removed model, which still holds its last values.
        EccProfile eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedEccProfile);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.ECC_PROFILE_DELETED, eventResult, user.getName());

        ResponseCache.getInstance().resetKeyId(CacheKey.ECC_PROFILES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.ECC_PROFILE, eccProfileId);
        resetVersion();
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("eccProfileDeleted")).build();
    }

    @Operation(
        tags = "Resources",
        operationId = "TestDraftEccProfile",
        summary = "Test Draft ECC profile",
        description = "Attempt to connect to the ECC server and verify values",
        responses = {
            @ApiResponse(
                description = "The test response",
                content = @Content(
                    schema = @Schema(
                        implementation = ResponseStatus.class
                    )
                )
            )
        }
    )
    @SecurityRequirement(name="Bearer_Token")
    @POST
    @Path("/test")
    public Response testEccProfile(@Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The draft ECC profile to test", schema = @Schema(implementation = EccProfileSubmission.class)) EccProfileModel eccProfile) {
        // Tests a draft that may or may not be saved yet. Only the module licence and MODIFY on
        // RESOURCES are required.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // The stored password may be reused only when the draft's id matches a stored profile and
        // both the username and server URL are unchanged. A changed server URL means the draft
        // must carry its own password.
        EccProfileModel originalEccProfile = null;
        boolean sameScope = false;
        if (eccProfile.getId() != null) {
            originalEccProfile = eccProfiles.get(eccProfile.getId());
            if (originalEccProfile != null && originalEccProfile.getUsername().equals(eccProfile.getUsername()) && originalEccProfile.getServerUrl().equals(eccProfile.getServerUrl())) {
                sameScope = true;
            }
        }

        //If we're testing a change to an existing ECC profile and didn't include the password, then use the stored password
        if (sameScope && eccProfile.getPassword() == null) {
            // Only a null password is filled in. An empty string sent by the client is tested as
            // it is. Only the draft object is changed; the stored profile is not.
            eccProfile.setPassword(originalEccProfile.getPassword());
        }

        return testEccProfile(eccProfile);
    }

    /**
     * Puts the string returned by testEccDetails under the "response" key of an eccProfileOk
     * status. Any exception becomes a 400 eccProfileError that includes the exception.
     */
    private Response testEccProfile(EccProfileModel eccProfile) {
        try {
            HashMap<String, String> messages = new HashMap<>();
            messages.put("response", schedulerApplication.getEccProfileUtils().testEccDetails(eccProfile));
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("eccProfileOk", messages)).build();
        } catch (Exception e) {
            LOGGER.error("Cannot test ECC Profile", e);
            return ExceptionUtils.toResponse("eccProfileError", (HashMap) null, e, Response.Status.BAD_REQUEST);
        }
    }

    @Operation(
        tags = "Resources",
        operationId = "TestEccProfile",
        summary = "Test ECC Profile",
        description = "Attempt to connect to the ECC server and verify values",
        responses = {
            @ApiResponse(
                description = "The test response",
                content = @Content(
                    schema = @Schema(
                        implementation = ResponseStatus.class
                    )
                )
            )
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/{eccProfileId}/test")
    public Response testEccProfile(@Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the ECC profile to test") @PathParam("eccProfileId") String eccProfileId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null, Response.Status.FORBIDDEN);
        }

        // Tests the stored profile exactly as held in memory, stored passwords included. An
        // unknown id gives 400.
        EccProfileModel eccProfile = eccProfiles.get(eccProfileId);
        if (eccProfile == null) {
            return ExceptionUtils.toResponse("invalidEccProfileId", (HashMap) null, Response.Status.BAD_REQUEST);
        }

        return testEccProfile(eccProfile);
    }
}
