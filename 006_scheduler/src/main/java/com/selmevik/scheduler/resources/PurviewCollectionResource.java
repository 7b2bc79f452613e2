/*
 * Serves the REST endpoints under /v1/scheduler/collections/purview for collections held in an
 * in-memory map keyed by id. The map is filled from the scheduler configuration store by
 * initializeCollectionsFromStore, and only after that does resumeCollections hand unfinished
 * collections back to PurviewCollectionWorker. Endpoints that change data follow one order:
 * licence checks, lookup, a permission check through the security policy util, a state change,
 * persistence through the DAO, submission to the worker, an audit event, a webhook, and finally a
 * reset of the ResponseCache keys. Read endpoints first ask ResponseCache to answer from the
 * client's validator, and build the body only when it throws CacheException.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.processingjob.Priority;
import com.selmevik.automate.utils.models.api.purview.CaseCleanupAction;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCaseOptions;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryExportOptions;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryReviewSetOptions;
import com.selmevik.automate.utils.models.api.purview.ProcessingJobOptions;
import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.models.api.purview.PurviewCollectionCommand;
import com.selmevik.automate.utils.models.api.purview.PurviewCollectionState;
import com.selmevik.automate.utils.models.api.purview.PurviewCollectionSubmission;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.selmevik.scheduler.workers.PurviewCollectionWorker;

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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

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

/**
 * Resource class whose map is shared by all request threads and whose collection instances are the
 * same objects passed to PurviewCollectionWorker. A command here therefore changes the instance
 * the worker is using.
 */
@Path("/v1/scheduler/collections/purview")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PurviewCollectionResource
{
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewCollectionResource.class);
    /**
     * Message bundle "SchedulerText", used for the per-collection log lines and for the localized
     * text of validation failures.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Fixed identifier strings published as public static constants so other classes can refer to
     * them.
     */
    public final static String PURVIEW_COLLECTION_WORKER_LIBRARY_ID = "b9c0feca-2590-44b5-ae0e-90618b048e56";
    public final static String AZURE_STORAGE_CONTAINER_DOWNLOAD_WORKFLOW_ID = "1505f66f-983b-4358-a480-3130466d063e";

    private final SchedulerApplication schedulerApplication;
    /**
     * A ConcurrentHashMap lets concurrent requests read, add and remove entries without outside
     * locking. It stays empty until initializeCollectionsFromStore runs.
     */
    private final Map<String, PurviewCollection> purviewCollections;

    /**
     * Does not load anything. The owner must call initializeCollectionsFromStore, and then
     * resumeCollections, before the endpoints see any stored collections.
     */
    public PurviewCollectionResource(SchedulerApplication schedulerApplication)
    {
        this.schedulerApplication = schedulerApplication;
        this.purviewCollections = new ConcurrentHashMap<>();
    }

    /**
     * Below the CORPORATE edition it returns at once and leaves the map empty. Every lookup then
     * returns null, and the list endpoint returns an empty array.
     */
    public void initializeCollectionsFromStore()
    {
        if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.CORPORATE))
        {
            LOGGER.info("Insufficient Edition, skipping Purview Collections");
            return;
        }
        LOGGER.info("Initializing Collections from store");
        // Sets a static limit on PurviewCollection before any instance is loaded, so the limit
        // applies to every collection, including ones added later.
        PurviewCollection.setMaxLogLines(schedulerApplication.getConfiguration().getPurviewCollectionMaxLogLines());
        List<PurviewCollection> purviewCollections = schedulerApplication.getSchedulerConfigurationDao().getPurviewCollections();
        for (PurviewCollection purviewCollection : purviewCollections)
        {
            // Entries are keyed by getId(). If the store returns two collections with the same id,
            // the later one replaces the earlier one.
            this.purviewCollections.put(purviewCollection.getId(), purviewCollection);
        }
    }

    /**
     * Must run after initializeCollectionsFromStore; on an empty map it does nothing. Each
     * collection whose state is not immutable is submitted to the worker again. Collections in
     * immutable states are left as they are.
     */
    public void resumeCollections()
    {
        for (PurviewCollection purviewCollection : purviewCollections.values())
        {
            // Immutability is decided by the state enum itself, so adding a new state changes
            // which collections are resumed.
            if (!purviewCollection.getState().isImmutable())
            {
                PurviewCollectionWorker.submitCollection(schedulerApplication, purviewCollection);
            }
        }
    }

    /**
     * Returns the map's live values view rather than a copy. Later adds and deletes show through
     * it, and callers must not expect a snapshot.
     */
    public Collection<PurviewCollection> getPurviewCollections()
    {
        return purviewCollections.values();
    }

    /**
     * The null guard is needed because ConcurrentHashMap throws NullPointerException on a null
     * key. Unknown ids return null, and every endpoint maps that null to a "cannotFindCollection"
     * response.
     */
    public PurviewCollection getPurviewCollection(String id)
    {
        if (id == null || !purviewCollections.containsKey(id))
        {
            return null;
        }
        return purviewCollections.get(id);
    }

    /**
     * Applies a STOP, PAUSE, RETRY or RESUME command to one collection. Each command is accepted
     * only from certain states; in any other state the endpoint returns 400 before anything is
     * persisted. An accepted command sets the new state, submits the collection to the worker,
     * then persists it, audits it, fires the webhook and clears the cache.
     */
    @Operation(
            tags = "Collections",
            operationId = "SendPurviewCollectionCommand",
            summary = "Send Purview Collection Command",
            description = "Process purview collection commands",
            responses = @ApiResponse(description = "The purview collection updated after the command",
                    content = @Content(schema = @Schema(implementation = PurviewCollection.class)))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{purviewCollectionId}/command")
    @POST
    public Response sendPurviewCollectionCommand(@Parameter(hidden = true) @Auth BearerUser user,
                                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                                 @Parameter(description = "The purview collection ID")
                                                 @PathParam("purviewCollectionId") String purviewCollectionId,
                                                 @Parameter(description = "The command")
                                                 PurviewCollectionCommand purviewCollectionCommand)
    {
        // The licence and edition checks run first, ahead of any lookup or state change.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        PurviewCollection purviewCollection = getPurviewCollection(purviewCollectionId);
        if (purviewCollection == null)
        {
            // An unknown id is reported as 400 BAD_REQUEST. The id is passed as the "collectionId"
            // placeholder of the translated message.
            return ExceptionUtils.toResponse("cannotFindCollection",
                    new HashMap<String, String>() {{ put("collectionId", purviewCollectionId); } },
                    Response.Status.BAD_REQUEST);
        }
        else
        {
            // setUserPermissions works out what the caller may do with this collection and sets it
            // on the collection. Commands need MODIFY; VIEW alone gets 403.
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil()
                    .setUserPermissions(user, purviewCollection).getUserPermissions();
            if (!permissions.contains(Permission.MODIFY))
            {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
        }

        // These log lines are written before the switch checks the command. They stay in the
        // in-memory log even when a branch below rejects the command and returns without
        // persisting.
        purviewCollection.addNewLine();
        // The translation key is built from the command's string form. A command that renders as
        // STOP gives the key "PurviewCollectionResource.CollectionSTOPTriggeredByUser" with the
        // user's name as the argument.
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionResource.Collection" + purviewCollectionCommand.getCommand() + "TriggeredByUser", user.getName()));

        // STOP and PAUSE decide from this one reading of the state, while RETRY and RESUME read
        // getState() again.
        PurviewCollectionState state = purviewCollection.getState();
        EventType.Type eventType;
        String eventDetails;

        // Each branch that does not return assigns both eventType and eventDetails, which the
        // audit and webhook steps after the switch need.
        switch (purviewCollectionCommand.getCommand())
        {
            case STOP:
                // STOP is accepted from PAUSED, or while running, unless the collection is already
                // STOPPING. For example, PAUSED leads to STOPPING, and a running STOPPING
                // collection is refused. Submission uses the three-argument overload with true,
                // the same one delete uses.
                if (state != PurviewCollectionState.STOPPING && (state == PurviewCollectionState.PAUSED || purviewCollection.isRunning()))
                {
                    purviewCollection.setState(PurviewCollectionState.STOPPING);
                    PurviewCollectionWorker.submitCollection(schedulerApplication, purviewCollection, true);
                    eventType = EventType.Type.PURVIEW_COLLECTION_STOPPED;
                    eventDetails = "";
                }
                else
                {
                    return ExceptionUtils.toResponse("cannotStopPurviewCollection", Response.Status.BAD_REQUEST);
                }
                break;
            case PAUSE:
                // PAUSE needs a running collection that is neither already pausing nor stopping.
                // This keeps a stop in progress from being turned into a pause.
                if (state != PurviewCollectionState.PAUSING && state != PurviewCollectionState.STOPPING && purviewCollection.isRunning())
                {
                    purviewCollection.setState(PurviewCollectionState.PAUSING);
                    PurviewCollectionWorker.submitCollection(schedulerApplication, purviewCollection);
                    eventType = EventType.Type.PURVIEW_COLLECTION_PAUSED;
                    eventDetails = "";
                }
                else
                {
                    return ExceptionUtils.toResponse("cannotPausePurviewCollection", Response.Status.BAD_REQUEST);
                }
                break;
            case RETRY:
                // RETRY is allowed only from ERROR.
                if (purviewCollection.getState() != PurviewCollectionState.ERROR)
                {
                    return ExceptionUtils.toResponse("cannotRetryPurviewCollection", Response.Status.BAD_REQUEST);
                }
                else if (purviewCollection.getProcessingJobOptions().getEnabled() == Boolean.TRUE &&
                        purviewCollection.getExportOptions().getDeleteAzureStorageContainerOnError() == Boolean.TRUE)
                {
                    // Retry is refused when the processing job is enabled and the export deletes
                    // its storage container on error. Both flags are compared with Boolean.TRUE,
                    // so a null flag counts as not set and does not throw on unboxing.
                    return ExceptionUtils.toResponse("cannotRetryPurviewCollectionWithDeleteContainerEnabled", Response.Status.BAD_REQUEST);
                }
                else
                {
                    // A retry restarts from STARTING with the status counters reset and the end
                    // date cleared, so the rerun does not inherit the failed run's progress or
                    // finish time.
                    purviewCollection.setState(PurviewCollectionState.STARTING);
                    purviewCollection.getStatus().reset();
                    purviewCollection.setEndDate(null);
                    PurviewCollectionWorker.submitCollection(schedulerApplication, purviewCollection);
                    eventType = EventType.Type.PURVIEW_COLLECTION_RETRIED;
                    eventDetails = "";
                }
                break;
            case RESUME:
                // RESUME is allowed only from PAUSED. It moves the collection to STARTING and
                // leaves the status unchanged, unlike RETRY.
                if (purviewCollection.getState() != PurviewCollectionState.PAUSED)
                {
                    return ExceptionUtils.toResponse("cannotResumePurviewCollection", Response.Status.BAD_REQUEST);
                }
                else
                {
                    purviewCollection.setState(PurviewCollectionState.STARTING);
                    PurviewCollectionWorker.submitCollection(schedulerApplication, purviewCollection);
                    eventType = EventType.Type.PURVIEW_COLLECTION_RESUMED;
                    eventDetails = "";
                }
                break;
            default:
                // Any other command value is rejected with 400, and nothing is persisted.
                return ExceptionUtils.toResponse("invalidPurviewCollectionCommand", Response.Status.BAD_REQUEST);
        }

        // A single UTC timestamp in milliseconds is taken so that lastChangedDate and the audit
        // event's time are the same value.
        long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
        purviewCollection.setLastChangedDate(lastChangedDate);
        purviewCollection.setLastChangedBy(user.getName());

        // The collection is persisted after it has been handed to the worker, so the stored state
        // is the new one set by the branch above.
        schedulerApplication.getSchedulerConfigurationDao().updatePurviewCollection(purviewCollection);
        // Each audit event gets a random UUID. The client address comes from the servlet request,
        // or "N/A" when the method is called without one.
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                purviewCollection.getId(),
                lastChangedDate,
                user.getName(),
                eventType,
                eventDetails,
                request != null ? request.getRemoteAddr() : "N/A"));

        // The webhook payload is the collection with the acting user's permissions set, and the
        // event type is the one chosen by the switch.
        PurviewCollection eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, purviewCollection);
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(eventType, eventResult, user.getName());
        // Both the list key, whose id is "", and this collection's key are reset, so the list and
        // audit-log GETs stop matching their old ETags.
        ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTION, purviewCollectionId);

        PurviewCollection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, purviewCollection);

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Lists the collections the caller may VIEW, newest first. This endpoint checks only the
     * module licence, with no edition check. Collections lacking VIEW are left out silently.
     */
    @Operation(
            tags = "Collections",
            operationId = "GetPurviewCollections",
            summary = "Get Purview Collections",
            description = "Get the list of purview collections",
            responses = @ApiResponse(description = "The list of purview collections",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = PurviewCollection.class))))
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getPurviewCollections(@Parameter(hidden = true) @Auth BearerUser user,
                                          @Parameter(hidden = true) @Context HttpServletRequest request)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        List<PurviewCollection> viewablePurviewCollections = new ArrayList<>();

        for (PurviewCollection purviewCollection : purviewCollections.values())
        {
            // Permissions are worked out per collection, so one user can see a subset of the list.
            PurviewCollection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, purviewCollection);
            if (result.getUserPermissions().contains(Permission.VIEW))
            {
                viewablePurviewCollections.add(result);
            }
        }

        // The sort compares createdDate directly in reverse order, so every collection must have a
        // non-null createdDate. For example, dates 5 and 9 come out as 9, then 5.
        viewablePurviewCollections.sort(Comparator.comparing(PurviewCollection::getCreatedDate, Comparator.reverseOrder()));

        // The validator is the list key's last-modified time. Every add, command and delete resets
        // that key.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.PURVIEW_COLLECTIONS, "");

        try
        {
            // The filtered list is built before this call whether or not the cache can answer.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e1)
        {
            // On a cache miss the ETag is "lastModified:shortSessionId". Tying it to the session
            // keeps one user's filtered list from validating another user's.
            return Response.status(Response.Status.OK).header("ETag", lastModified + ":" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(viewablePurviewCollections).build();
        }
    }

    /**
     * Creates a collection from a submission and starts it at once. The checks run in this order:
     * CREATE permission on the collections scope, submission validation, a non-blank name, and a
     * name unique across existing collections.
     */
    @Operation(
            tags = "Collections",
            operationId = "AddPurviewCollection",
            summary = "Add Purview Collection",
            description = "Add a new Purview Collection",
            responses = {
                @ApiResponse(description = "The collection that was added",
                        content = @Content (schema = @Schema(implementation = PurviewCollection.class))),
                @ApiResponse(responseCode = "400", description = "A collection with the same name already exists")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addPurviewCollection(@Parameter(hidden = true) @Auth BearerUser user,
                                         @Parameter(hidden = true) @Context HttpServletRequest request,
                                         @Parameter(schema = @Schema(implementation = PurviewCollectionSubmission.class))
                                         PurviewCollectionSubmission purviewCollectionSubmission)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Permission to create is tested against the built-in COLLECTIONS scope, because the
        // collection does not exist yet.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.COLLECTIONS));
        // A SystemBearerUser skips the CREATE check. Any other user needs CREATE on that scope or
        // gets 403.
        if (!(user instanceof SystemBearerUser) && !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.CREATE))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Validation returns null on success or the first failing response. It also sets the
        // submission's clientId from the matter.
        Response errorResponse = validatePurviewCollectionSubmission(user, purviewCollectionSubmission);
        if (errorResponse != null)
        {
            return errorResponse;
        }

        String name = purviewCollectionSubmission.getName();
        // A null name, or one made only of whitespace, is rejected with 400.
        if (name == null || name.trim().length() == 0)
        {
            return ExceptionUtils.toResponse("nameMissing", Response.Status.BAD_REQUEST);
        }
        name = name.trim();

        // The uniqueness test ignores case and uses the trimmed name. For example, a submission
        // named "Alpha " is refused if "alpha" already exists.
        for (PurviewCollection existingPurviewCollection : purviewCollections.values())
        {
            if (name.equalsIgnoreCase(existingPurviewCollection.getName()))
            {
                return ExceptionUtils.toResponse("purviewCollectionNameExists", Response.Status.BAD_REQUEST);
            }
        }

        // The trimmed name is written back, so the stored name is the one the uniqueness check
        // used.
        purviewCollectionSubmission.setName(name);

        // The constructor assigns the id and createdDate, and both are read back for the audit and
        // utilization records.
        PurviewCollection purviewCollection = new PurviewCollection(user.getName(), purviewCollectionSubmission);

        String purviewCollectionId = purviewCollection.getId();
        Long createdDate = purviewCollection.getCreatedDate();

        // The collection is persisted first, then placed in the map, then submitted to the worker.
        // The worker therefore starts on a collection that is already stored and visible to
        // lookups.
        schedulerApplication.getSchedulerConfigurationDao().addPurviewCollection(purviewCollection);
        purviewCollections.put(purviewCollectionId, purviewCollection);
        PurviewCollectionWorker.submitCollection(schedulerApplication, purviewCollection);

        // The creation audit event uses the collection's createdDate, not a fresh timestamp.
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                purviewCollectionId,
                createdDate,
                user.getName(),
                EventType.Type.PURVIEW_COLLECTION_ADDED,
                "",
                request != null ? request.getRemoteAddr() : "N/A"));

        //region Utilization Data
        ActivityDetails custodianSetupActivityDetails = new ActivityDetails();
        // The setup activity is recorded as finished, with start at createdDate and last at
        // createdDate + 1. For example, 1000 gives a span of 1000 to 1001 ms.
        custodianSetupActivityDetails.setStartEpoch(createdDate);
        custodianSetupActivityDetails.setLastEpoch(createdDate + 1);
        custodianSetupActivityDetails.setMatterId(purviewCollection.getMatterId());
        custodianSetupActivityDetails.setActivityType(ActivityType.COLLECTION_SETUP);
        // The user id stored with the activity is derived from the user name together with the
        // diagnostic key's secret, instead of the plain name.
        custodianSetupActivityDetails.setUserId(User.getIdFromName(user.getName(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        custodianSetupActivityDetails.setActivityKey(purviewCollectionId);
        schedulerApplication.getUserResource().trackFinishedActivity(custodianSetupActivityDetails);
        //endregion

        PurviewCollection eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, purviewCollection);
        // The webhook and the cache resets mirror the command endpoint, so new collections show up
        // in the next list GET.
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PURVIEW_COLLECTION_ADDED, eventResult, user.getName());
        ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTION, purviewCollectionId);

        PurviewCollection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, purviewCollection);

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Returns the audit events of one collection. An unknown id gives 400. A caller without VIEW
     * gets 200 with an empty array rather than 403.
     */
    @Operation(
            tags = "Collections",
            operationId = "GetPurviewCollectionAuditLog",
            description = "Get Purview Collection Audit Log",
            summary = "Get purview collections audit log",
            responses = @ApiResponse(description = "The audit log",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = AuditEvent.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{purviewCollectionId}/auditLog")
    @GET
    public Response getAuditLogs(@Parameter(hidden = true) @Auth BearerUser user,
                                 @Parameter(hidden = true) @Context HttpServletRequest request,
                                 @Parameter(description = "The purview collection ID")
                                 @PathParam("purviewCollectionId") String purviewCollectionId)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        PurviewCollection purviewCollection = getPurviewCollection(purviewCollectionId);
        if (purviewCollection == null)
        {
            return ExceptionUtils.toResponse("cannotFindCollection",
                    new HashMap<String, String>() {{ put("collectionId", purviewCollectionId); } },
                    Response.Status.BAD_REQUEST);
        }

        // Uses the per-collection cache key, which add, command and delete all reset.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.PURVIEW_COLLECTION, purviewCollectionId);

        try
        {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        }
        catch (CacheException e)
        {
            // Permissions and the audit events are looked up only when the cache cannot answer
            // from the client's validator.
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil()
                    .setUserPermissions(user, purviewCollection).getUserPermissions();
            if (!permissions.contains(Permission.VIEW))
            {
                // This ETag joins its parts with "-", while the VIEW path below uses ":". An empty
                // answer and a full answer therefore never share a validator.
                return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<AuditEvent>()).build();
            }

            List<AuditEvent> auditEvents = schedulerApplication.getAuditLogDao().getAuditEvents(purviewCollectionId);

            return Response.status(Response.Status.OK).header("ETag", lastModified + ":" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(auditEvents).build();
        }
    }

    /**
     * Returns the distinct names of users who created or last changed any collection. It requires
     * VIEW on the collections scope, not on each collection.
     */
    @Operation(
            tags = "Collections",
            operationId = "GetPurviewCollectionSubmitters",
            summary = "Get Purview Collection Submitters",
            description = "Get user names who submitted or modified purview collections",
            responses = @ApiResponse(
                    description = "The list of usernames who submitted or modified purview collections",
                    content = @Content(schema = @Schema(implementation = List.class))
            )
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/submitters")
    @GET
    public Response getSubmitters(@Parameter(hidden = true) @Auth BearerUser user,
                                  @Parameter(hidden = true) @Context HttpServletRequest request)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Received request to get purview collection submitters");
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.COLLECTIONS));
        // A caller without VIEW on the COLLECTIONS scope gets 200 with an empty array rather than
        // 403.
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
        {
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new ArrayList<>()).build();
        }

        // The Set drops duplicates, so a user who both created and changed collections appears
        // once.
        Set<String> submitterNames = new HashSet<>();
        for (PurviewCollection purviewCollection : purviewCollections.values())
        {
            submitterNames.add(purviewCollection.getCreatedBy());
            // The creator is always added. The last changer is added only when one is recorded,
            // which keeps null out for collections never changed.
            if (purviewCollection.getLastChangedBy() != null)
            {
                submitterNames.add(purviewCollection.getLastChangedBy());
            }
        }

        // The ETag is a hash of the name set itself, so it changes whenever the names change
        // without needing any cache key to be reset. Unlike the other GETs, it does not include
        // the session.
        String lastHash = ResponseCache.getInstance().hashObject(submitterNames);

        try
        {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        }
        catch (CacheException e)
        {
            return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(submitterNames).build();
        }
    }

    /**
     * Deletes a stopped collection. The caller needs MODIFY. When the case cleanup action asks for
     * it, the worker first deletes the related objects, and the request waits for that to finish.
     * Only then are the store entry and the map entry removed.
     */
    @Operation(
            tags = "Collections",
            operationId = "DeletePurviewCollection",
            summary = "Delete Purview Collection",
            description = "Delete the purview collection with the specified ID",
            responses = {
                @ApiResponse(description = "The deletion status",
                        content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                @ApiResponse(responseCode = "404", description = "Cannot find the purview collection with the specified ID")
            })
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{purviewCollectionId}")
    @DELETE
    public Response deletePurviewCollection(@Parameter(hidden = true) @Auth BearerUser user,
                                            @Parameter(hidden = true) @Context HttpServletRequest request,
                                            @PathParam("purviewCollectionId") String purviewCollectionId)
    {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        PurviewCollection purviewCollection = getPurviewCollection(purviewCollectionId);
        if (purviewCollection == null)
        {
            // An unknown id gives 400 BAD_REQUEST with the id as the "collectionId" placeholder.
            return ExceptionUtils.toResponse("cannotFindCollection",
                    new HashMap<String, String>() {{ put("collectionId", purviewCollectionId); } },
                    Response.Status.BAD_REQUEST);
        }

        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, purviewCollection).getUserPermissions();
        if (!permissions.contains(Permission.MODIFY))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // A running collection cannot be deleted; it has to be stopped first through the command
        // endpoint.
        if (purviewCollection.isRunning())
        {
            return ExceptionUtils.toResponse("cannotStopRunningCollection", Response.Status.BAD_REQUEST);
        }

        // With DELETE_ON_DELETE, the state becomes DELETING and the worker runs the cleanup. With
        // any other cleanup action, only the local records are removed.
        if (purviewCollection.getCaseOptions().getCleanupAction() == CaseCleanupAction.DELETE_ON_DELETE)
        {
            try
            {
                purviewCollection.setState(PurviewCollectionState.DELETING);
                Future<?> deletingFuture = PurviewCollectionWorker.submitCollection(schedulerApplication, purviewCollection, true).getFuture();
                // get() blocks this request thread, with no timeout, until the worker's task ends.
                // On interruption or failure the method returns an error, and the collection stays
                // in both the store and the map.
                deletingFuture.get();
            }
            catch (InterruptedException | ExecutionException e)
            {
                LOGGER.error("Error deleting purview objects", e);
                return ExceptionUtils.toResponse("errorDeletingPurviewObjects", e);
            }
        }

        // The store entry is removed before the map entry.
        schedulerApplication.getSchedulerConfigurationDao().deletePurviewCollection(purviewCollectionId);
        purviewCollections.remove(purviewCollectionId);

        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                purviewCollection.getId(),
                new DateTime(DateTimeZone.UTC).getMillis(),
                user.getName(),
                EventType.Type.PURVIEW_COLLECTION_DELETED,
                "",
                request != null ? request.getRemoteAddr() : "N/A"));

        // The webhook still gets the removed collection object, with the caller's permissions set.
        PurviewCollection eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, purviewCollection);
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.PURVIEW_COLLECTION_DELETED, eventResult, user.getName());
        ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTION, purviewCollectionId);

        // The body is a translated status with the key "collectionDeleted", not the collection.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("collectionDeleted")).build();
    }

    /**
     * Returns null when the submission is acceptable, otherwise the first failing response. The
     * checks run in order: matter, user service, case options, review set options, export options,
     * processing job options. Side effect: it overwrites the submission's clientId with the
     * matter's client.
     */
    private Response validatePurviewCollectionSubmission(BearerUser user, PurviewCollectionSubmission purviewCollectionSubmission)
    {
        Matter matter = schedulerApplication.getClientResource().getMatter(purviewCollectionSubmission.getMatterId());
        if (matter == null)
        {
            return ExceptionUtils.toResponse("cannotFindMatter",
                    new HashMap<String, String>() {{ put("matterId", purviewCollectionSubmission.getMatterId()); } },
                    Response.Status.BAD_REQUEST);
        }

        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil()
                .setUserPermissions(user, matter).getUserPermissions();
        // The enabled check comes before the permission check, so a disabled matter gives 400 even
        // to a user without rights to it. Otherwise MODIFY or MODIFY_CHILDREN on the matter is
        // required.
        if (!matter.getEnabled())
        {
            return ExceptionUtils.toResponse("matterNotEnabled", Response.Status.BAD_REQUEST);
        }
        else if (!permissions.contains(Permission.MODIFY) && !permissions.contains(Permission.MODIFY_CHILDREN))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        ProcessingJobOptions processingJobOptions = purviewCollectionSubmission.getProcessingJobOptions();
        // An enabled processing job also needs SUBMIT_JOB on the matter. Comparing with
        // Boolean.TRUE treats a null flag as disabled.
        if (processingJobOptions != null && processingJobOptions.getEnabled() == Boolean.TRUE && !permissions.contains(Permission.SUBMIT_JOB))
        {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The client is always taken from the matter, so a client id sent by the caller is
        // ignored.
        purviewCollectionSubmission.setClientId(matter.getClientId());

        // The user service must exist, be viewable by the caller, be an instance of
        // MicrosoftUserService, and not have collections turned off.
        UserService userService = schedulerApplication.getUsersResource().getUserService(purviewCollectionSubmission.getUserServiceId());
        if (userService == null)
        {
            return ExceptionUtils.toResponse("cannotFindUserService",
                    new HashMap<String, String>() {{ put("userServiceId", purviewCollectionSubmission.getUserServiceId()); } },
                    Response.Status.BAD_REQUEST);
        }
        else
        {
            permissions = schedulerApplication.getSecurityPolicyUtil()
                    .setUserPermissions(user, userService).getUserPermissions();
            if (!permissions.contains(Permission.VIEW))
            {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
            }
            else if (!(userService instanceof MicrosoftUserService))
            {
                return ExceptionUtils.toResponse("userServiceIsNotMicrosoft", Response.Status.BAD_REQUEST);
            }
            else if (userService.getEnableCollections() == Boolean.FALSE)
            {
                return ExceptionUtils.toResponse("userServiceNotEnabledForCollections", Response.Status.BAD_REQUEST);
            }
        }

        EDiscoveryCaseOptions caseOptions = purviewCollectionSubmission.getCaseOptions();
        // Each options object reports its own problem as a message string, or null when valid.
        // Missing options are turned into a localized "missing" message, so a null and an invalid
        // object both give the same 400 with the text under "message".
        String invalid = caseOptions == null ? iu.getString("PurviewCollection.MissingCaseOptions") : caseOptions.isInvalid();
        if (invalid != null)
        {
            Map<String, String> values = new HashMap<>();
            values.put("message", invalid);
            return ExceptionUtils.toResponse("purviewCollectionCaseOptionsInvalid", values, Response.Status.BAD_REQUEST);
        }


        EDiscoveryReviewSetOptions reviewSetOptions = purviewCollectionSubmission.getReviewSetOptions();
        invalid = reviewSetOptions == null ? iu.getString("PurviewCollection.MissingReviewSetOptions") : reviewSetOptions.isInvalid();
        if (invalid != null)
        {
            Map<String, String> values = new HashMap<>();
            values.put("message", invalid);
            return ExceptionUtils.toResponse("purviewCollectionReviewSetOptionsInvalid", values, Response.Status.BAD_REQUEST);
        }


        EDiscoveryExportOptions exportOptions = purviewCollectionSubmission.getExportOptions();
        invalid = exportOptions == null ? iu.getString("PurviewCollection.MissingExportOptions") : exportOptions.isInvalid();
        if (invalid != null)
        {
            Map<String, String> values = new HashMap<>();
            values.put("message", invalid);
            return ExceptionUtils.toResponse("purviewCollectionExportOptionsInvalid", values, Response.Status.BAD_REQUEST);
        }
        else if (exportOptions != null && exportOptions.getUseOwnAzureStorage() == Boolean.TRUE)
        {
            String azureStorageAccountDataRepositoryId = exportOptions.getAzureStorageAccountDataRepositoryId();
            DataRepository azureStorageAccountDataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(azureStorageAccountDataRepositoryId);
            if (azureStorageAccountDataRepository == null)
            {
                return ExceptionUtils.toResponse("cannotFindDataRepository",
                        new HashMap<String, String>() {{ put("dataRepositoryId", azureStorageAccountDataRepositoryId); } },
                        Response.Status.BAD_REQUEST);
            }
            else
            {
                permissions = schedulerApplication.getSecurityPolicyUtil()
                        .setUserPermissions(user, azureStorageAccountDataRepository).getUserPermissions();
                if (!permissions.contains(Permission.VIEW))
                {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
                }
            }
        }


        // Processing job options must be present even when the job is disabled, because null is
        // reported as invalid. The checks on workflow, profile and pool only apply when the job is
        // enabled.
        invalid = processingJobOptions == null ? iu.getString("PurviewCollection.MissingProcessingJobOptions") : processingJobOptions.isInvalid();
        if (invalid != null)
        {
            Map<String, String> values = new HashMap<>();
            values.put("message", invalid);
            return ExceptionUtils.toResponse("purviewCollectionProcessingJobOptionsInvalid", values, Response.Status.BAD_REQUEST);
        }
        else if (processingJobOptions != null && processingJobOptions.getEnabled() == Boolean.TRUE)
        {
            // The workflow template is looked up in the library and must be viewable by the
            // caller.
            Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(processingJobOptions.getWorkflowTemplateId());
            if (workflow == null)
            {
                return ExceptionUtils.toResponse("cannotFindWorkflow",
                        new HashMap<String, String>() {{ put("workflowId", processingJobOptions.getWorkflowTemplateId()); } },
                        Response.Status.BAD_REQUEST);
            }
            else
            {
                permissions = schedulerApplication.getSecurityPolicyUtil()
                        .setUserPermissions(user, workflow).getUserPermissions();
                if (!permissions.contains(Permission.VIEW))
                {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
                }
            }

            // The execution profile must exist and be viewable by the caller.
            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(processingJobOptions.getExecutionProfileId());
            if (executionProfile == null)
            {
                return ExceptionUtils.toResponse("cannotFindExecutionProfile",
                        new HashMap<String, String>() {{ put("id", processingJobOptions.getExecutionProfileId()); } },
                        Response.Status.BAD_REQUEST);
            }
            else
            {
                permissions = schedulerApplication.getSecurityPolicyUtil()
                        .setUserPermissions(user, executionProfile).getUserPermissions();
                if (!permissions.contains(Permission.VIEW))
                {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
                }
            }

            // For the resource pool, VIEW is checked first, then SUBMIT_JOB, and each failure gets
            // its own message.
            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(processingJobOptions.getResourcePoolId());
            if (resourcePool == null)
            {
                return ExceptionUtils.toResponse("cannotFindResourcePool",
                        new HashMap<String, String>() {{ put("id", processingJobOptions.getResourcePoolId()); } },
                        Response.Status.BAD_REQUEST);
            }
            else
            {
                permissions = schedulerApplication.getSecurityPolicyUtil()
                        .setUserPermissions(user, resourcePool).getUserPermissions();
                if (!permissions.contains(Permission.VIEW))
                {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
                }

                if (!permissions.contains(Permission.SUBMIT_JOB))
                {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissionsResourcePool", Response.Status.FORBIDDEN);
                }

                // Only HIGHEST priority needs more rights: MODIFY or MODIFY_CHILDREN on the pool.
                // Lower priorities need only SUBMIT_JOB.
                if (processingJobOptions.getPriority() == Priority.HIGHEST)
                {
                    if (!permissions.contains(Permission.MODIFY) && !permissions.contains(Permission.MODIFY_CHILDREN))
                    {
                        return ExceptionUtils.toResponse("priorityHighestPermission", Response.Status.FORBIDDEN);
                    }
                }
            }

            // Parameter values are checked only when a parameter list is supplied; with none, this
            // step is skipped.
            if (processingJobOptions.getParameters() != null)
            {
                try
                {
                    validateProcessingJobParameters(user.getName(), purviewCollectionSubmission);
                }
                catch (ParameterException e)
                {
                    // The ParameterException's localized message is passed to the response as the
                    // "exception" value.
                    return ExceptionUtils.toResponse("invalidParameters", new HashMap<String, String>() {{ put("exception", e.getLocalizedMessage()); } });
                }
            }
        }

        return null;
    }

    /**
     * Checks each processing job parameter value against the values allowed for the matter and workflow.
     */
    private void validateProcessingJobParameters(String username, PurviewCollectionSubmission purviewCollectionSubmission) throws ParameterException
    {
        ProcessingJobOptions processingJobOptions = purviewCollectionSubmission.getProcessingJobOptions();
        // Names are collected first so that one call can fetch the allowed values of every
        // submitted parameter.
        Set<String> parameterNames = new HashSet<>();
        for (com.selmevik.automate.utils.models.api.processingjob.Parameter parameterModel : processingJobOptions.getParameters())
        {
            parameterNames.add(parameterModel.getName());
        }

        // The allowed values depend on the user, the matter and the workflow template, and are
        // returned as a map from parameter name to list of allowed values.
        Map<String, List<String>> allowedParametersValues = schedulerApplication.getClientResource().getAllowedSessionParameterValues(username, purviewCollectionSubmission.getMatterId(), processingJobOptions.getWorkflowTemplateId(), parameterNames);
        for (com.selmevik.automate.utils.models.api.processingjob.Parameter sessionParameterModel : processingJobOptions.getParameters())
        {
            List<String> allowedParameterValues = allowedParametersValues.get(sessionParameterModel.getName());
            // A parameter with no entry in the map is unrestricted. Otherwise its value must
            // appear in the list. For example, with allowed ["a","b"], the value "c" throws at the
            // first mismatch, and later parameters are not checked.
            if (allowedParameterValues != null && !allowedParameterValues.contains(sessionParameterModel.getValue()))
            {
                String errorMessage = iu.getFormattedString("JobResource.IllegalConfigurationParameter", sessionParameterModel.getFriendlyNameAndName(), iu.getString("JobResource.InvalidParameterValue"));
                throw new ParameterException(errorMessage);
            }
        }
    }
}
