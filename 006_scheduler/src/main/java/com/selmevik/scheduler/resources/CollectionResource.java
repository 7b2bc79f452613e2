/*
 * Serves the scheduler's collection REST endpoints and holds the in-memory registry of collections
 * that other scheduler code reads and updates. Collections are loaded from the configuration DAO
 * at start-up and kept in a map, next to a map of workers for unfinished ECC collections and a map
 * of hashes of each collection's last persisted form. updateCollectionDetails compares against
 * that hash, so a collection is written back, its utilization tracked and its response caches
 * reset only when its content has changed. Endpoints assert the module licence, resolve
 * permissions through the security policy utility, and where possible answer from the response
 * cache with an ETag.
 */
package com.selmevik.scheduler.resources;

import au.com.bytecode.opencsv.CSVWriter;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.collection.CollectionCommand;
import com.selmevik.automate.utils.models.api.collection.CollectionDatasetInfo;
import com.selmevik.automate.utils.models.api.collection.CollectionInfo;
import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.collection.EccCollectionSubmission;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionDetails;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionTargetType;
import com.selmevik.automate.utils.models.api.collection.ecc.EccComputerDetails;
import com.selmevik.automate.utils.models.api.collection.ecc.EccProfile;
import com.selmevik.automate.utils.models.api.collection.ecc.EccScope;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetState;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.collection.CollectionTemplateDetailsModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.models.internal.collection.ComputerState;
import com.selmevik.automate.utils.models.internal.collection.ViewableCollectionComputer;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Computer;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Presence;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configuration;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configurations;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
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
import com.selmevik.scheduler.utils.DatasetUtils;
import com.selmevik.scheduler.utils.EccRestClient;
import com.selmevik.scheduler.utils.EccUtils;
import com.selmevik.scheduler.workers.CollectionWorker;
import com.selmevik.scheduler.workers.EccCollectionWorker;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.NotImplementedException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * JAX-RS resource mounted at /v1/scheduler/collections. A single instance holds the shared maps,
 * which request threads read and change concurrently. Every EccCollectionWorker is built with a
 * reference to this instance.
 */
@Path("/v1/scheduler/collections")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class CollectionResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CollectionResource.class);
    // Bundle "SchedulerText", used for the translated audit event attributes and the ECC
    // verification messages below.
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;
    // A sorted map iterates by id, not by creation time. Endpoints that need chronological order sort
    // explicitly.
    private Map<String, Collection> collections;
    // One worker per collection id. An entry exists only when one was created at start-up or when
    // a collection was added. updateComputerState, the STOP command, deleteCollection and
    // verifyCollectionDatasets all handle a missing entry without throwing.
    private Map<String, CollectionWorker> collectionWorkers;
    // Hash of each collection as last persisted. updateCollectionDetails writes to the DAO only
    // when the current hash differs from this one, and a missing entry always forces a write.
    // Order is not needed here, so a plain ConcurrentHashMap is used.
    private Map<String, String> collectionHashes;

    private DatasetUtils datasetUtils;
    private EccUtils eccUtils;
    private EccRestClient eccClient;

    // Starts with empty maps. initializeCollectionsFromStore has to run before persisted
    // collections become visible to any endpoint or accessor.
    public CollectionResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.collections = new ConcurrentSkipListMap<>();
        this.collectionWorkers = new ConcurrentSkipListMap<>();
        this.collectionHashes = new ConcurrentHashMap<>();
        this.datasetUtils = DatasetUtils.getDatasetUtils(schedulerApplication);
        this.eccUtils = EccUtils.getInstance(schedulerApplication);
    }

    // Loads persisted collections only when the licence is CORPORATE edition or higher; otherwise
    // the registry stays empty. Any exception is caught and logged, including the
    // NotImplementedException thrown for a type other than ECC. Because the catch is outside the
    // loop, loading stops at the failing collection: entries already put into the new map remain,
    // and later ones are never loaded.
    public void initializeCollectionsFromStore() {
        try {
            if (schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.CORPORATE)) {
                LOGGER.info("Initializing Collections from store");
                List<Collection> collections = schedulerApplication.getSchedulerConfigurationDao().getCollections();
                // The field is replaced before the loop rather than cleared. The unsupported
                // collection is already in this map when its type check throws, and a failure
                // part-way leaves a partly filled map in place of the earlier one.
                this.collections = new ConcurrentSkipListMap<>();
                for (Collection collection : collections) {
                    this.collections.put(collection.getId(), collection);


                    switch (collection.getCollectionType()) {
                        case ECC:
                            EccCollection eccCollection = (EccCollection) collection;

                            // A worker is created only when some computer is unfinished, the
                            // collection is not flagged finished, and its status is not FAILED.
                            // For example, unfinished computers with finished=false and status
                            // WAITING give true. The same collection with status FAILED gives
                            // false and is marked finished, but only on the in-memory object here.
                            boolean shouldCreateWorker = false;
                            if (eccCollection != null) {
                                if (!eccCollection.areAllComputersFinished()) {
                                    shouldCreateWorker = true;
                                }
                                if (eccCollection.getFinished()) {
                                    shouldCreateWorker = false;
                                }
                                if (eccCollection.getStatus() == JobStatus.FAILED) {
                                    eccCollection.setFinished(true);
                                    shouldCreateWorker = false;
                                }
                            } else {
                                shouldCreateWorker = true;
                            }

                            if (shouldCreateWorker) {
                                LOGGER.info("Create collection worker for collection " + collection.getName());
                                // The worker gets the very object stored in the map, not a copy,
                                // so it and the endpoints that read the map work on the same
                                // collection.
                                collectionWorkers.put(collection.getId(), new EccCollectionWorker(schedulerApplication, this, (EccCollection) this.collections.get(collection.getId())));
                            }
                            // Seeding the hash at load means the first updateCollectionDetails
                            // call after start-up writes only if the collection has changed since
                            // it was read.
                            collectionHashes.put(collection.getId(), ResponseCache.getInstance().hashObject(collection));
                            break;
                    default:
                        throw new NotImplementedException("Collection type " + collection.getCollectionType() + " not supported");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to initialize collections", e);
        }
    }

    // Forwards a computer status to the collection's worker. It does nothing when the collection
    // has no worker, for example one that was finished at start-up or has been deleted.
    public void updateComputerState(String collectionId, String computerId, JobStatus status) {
        if (!collectionWorkers.containsKey(collectionId))
            return;
        collectionWorkers.get(collectionId).updateComputerStatus(computerId, status);
    }


    /*
        Accessor Methods
     */

    public java.util.Collection<Collection> getCollections() {
        // Returns the live values view of the map, not a copy. It reflects later adds and removes,
        // and iterating it while other threads change the skip-list map does not throw.
        return collections.values();
    }

    public boolean containsCollection(String id) {
        return collections.containsKey(id);
    }

    public Collection getCollection(String id) {
        return collections.get(id);
    }

    // Keeps each collection for which setUserPermissions grants VIEW and returns the objects that
    // call returns. The list is in the map's id order, with no date sort, unlike the GET endpoint.
    public List<Collection> getCollectionsVisibleByUser(BearerUser user) {
        List<Collection> allowedCollections = new ArrayList<>();

        for(Collection collection : collections.values()) {
            Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedCollections.add(result);
            }
        }
        return allowedCollections;
    }


    /*
        Rest Endpoints
     */

    @Operation(
            tags = "Collections",
            operationId = "GetCollections",
            summary = "Get Collections",
            description = "Get the list of collections",
            responses = {
                    @ApiResponse(
                            description="The list of collections",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = CollectionInfo.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getCollections(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request
    ) {
        // Returns the collections the caller may VIEW, as CollectionInfo summaries ordered by
        // creation date. The licence assertion runs before any work, as in every endpoint of this
        // resource.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        List<CollectionInfo> allowedCollections = new ArrayList<>();

        for(Collection collection : this.collections.values()) {
            Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedCollections.add(new CollectionInfo(result));
            }
        }

        // Sorting happens before hashing, so the ETag covers both the content of the visible
        // collections and the order they are returned in. Two users with different visible sets
        // get different hashes.
        allowedCollections.sort(Comparator.comparing(CollectionInfo::getCreatedDate));

        String lastHash = ResponseCache.getInstance().hashObject(allowedCollections);
        try {
            // When getResponse throws CacheException, the catch builds a full 200 response
            // carrying the hash as its ETag. Otherwise the response getResponse returns is sent as
            // it is.
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK)
                    .header("ETag", lastHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(allowedCollections)
                    .build();
        }
    }

    // Returns one collection with its permissions, an audit log merged from the collection and all
    // its datasets, and no collection log. An unknown id gives 400, and a caller without VIEW
    // gives 403.
    @Operation(
            tags = "Collections",
            operationId = "GetCollection",
            summary = "Get Collection",
            description = "Get the collection with the specified ID",
            responses = {
                    @ApiResponse(
                            description="The collection",
                            content = @Content(
                                    schema = @Schema(implementation = Collection.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{collectionId}")
    @GET
    public Response getCollection(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The collection ID") @PathParam("collectionId") String collectionId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Collection collection = collections.get(collectionId);

        // An unknown id answers 400 with the cannotFindCollection key and the id as its argument.
        // The double-brace HashMap is an anonymous subclass created on each call.
        if (collection == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindCollection", new HashMap<String, String>() {{
                        put("collectionId", collectionId);
                    }}))
                    .build();
        }

        // The clearing and rebuilding of the audit log, and the nulling of the collection log, all
        // act on the object this call returns. Whether that is the instance held in the map
        // decides whether those changes also reach the stored collection.
        Collection collectionDetailsModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);

        if (!collectionDetailsModel.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        //clear audit log
        collectionDetailsModel.getAuditLog().clear();

        // The audit log is rebuilt on each request from the audit DAO. It holds the events of
        // every distinct dataset referenced by the computers, then the collection's own events,
        // and the date sort then interleaves them in time order.
        Set<String> dataSetIds =  getCollectionDatasets(collectionDetailsModel);

        for (String dataSetId: dataSetIds) {
            collectionDetailsModel.getAuditLog().addAll(schedulerApplication.getAuditLogDao().getAuditEvents(dataSetId));
        }

        collectionDetailsModel.getAuditLog().addAll(schedulerApplication.getAuditLogDao().getAuditEvents(collectionDetailsModel.getId()));

        collectionDetailsModel.getAuditLog().sort(Comparator.comparing(AuditEvent::getDate));

        //scrub collection log
        collectionDetailsModel.setCollectionLog(null);

        // The hash is taken after the log is rebuilt and the collection log is removed. A new
        // audit event therefore changes the ETag, while growth of the collection log alone does
        // not.
        String lastHash = ResponseCache.getInstance().hashObject(collectionDetailsModel);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK)
                    .header("ETag", lastHash)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(collectionDetailsModel)
                    .build();
        }
    }

    // Creates an ECC collection from a submission. It checks three resource permissions, fills in
    // server-owned fields, checks MODIFY on the result, and validates name, profile, computer ids,
    // matter and data repository. It then resolves computers, registers the collection with a new
    // worker, audits, persists and fires a webhook. The method is synchronized, so concurrent
    // adds, including those reaching it through addCollectionFromTemplate, run one at a time.
    @Operation(
            tags = "Collections",
            operationId = "AddEccCollection",
            summary = "Add ECC Collection",
            description = "Add a new ECC collection",
            responses = {
                    @ApiResponse(
                            description="The collection that was added",
                            content = @Content(
                                    schema = @Schema(implementation = EccCollection.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description="A collection with the same name already exists"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/ecc")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response addEccCollection(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(
                    description = "The collection to add",
                    schema = @Schema(implementation = EccCollectionSubmission.class)
            )
                    EccCollection collection
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        // The same CORPORATE edition gate that initializeCollectionsFromStore uses, so collections
        // cannot be created on a licence that would never load them back.
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        /* Resource Level Security Checks */
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Three identifier-based gates run first, each skipped for a SystemBearerUser: CREATE on
        // the built-in collections scope, VIEW on the chosen ECC profile (resources, all profiles,
        // or that profile id), and VIEW on the target data repository. isAnyAllowed receives the
        // user's identifiers and the candidate set built just before each check.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.COLLECTIONS));

        if (!(user instanceof SystemBearerUser)) {
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.CREATE)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
        resourceIdentifiers.add(new Identifier(IdentifierType.ECC_PROFILE_ID, collection.getProfileId()));

        if (!(user instanceof SystemBearerUser)) {
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                 return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        //Check access rights to Data Repository ID
        resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, collection.getDataRepositoryId()));

        if (!(user instanceof SystemBearerUser)) {
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        /* Proceed with Collection Addition */
        collection.setId(UUID.randomUUID().toString());
        // Server-owned fields overwrite whatever the client sent: a random UUID id, the caller's
        // name, and the current UTC time in epoch milliseconds.
        collection.setCreatedBy(user.getName());
        collection.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());

        collection.setCollectionType(CollectionType.ECC);
        collection.setCreatedBy(collection.getCreatedBy());
        collection.setCreatedDate(collection.getCreatedDate());
        // lastStateChangedDate starts equal to createdDate. collectionCommand moves it forward
        // each time a command is applied.
        collection.setLastStateChangedDate(collection.getCreatedDate());
        // Every new collection starts WAITING. setDefaults runs before permissions are evaluated,
        // so the MODIFY check sees the defaulted object.
        collection.setStatus(JobStatus.WAITING);
        collection.setDefaults();

        // The result of this call is also the entity returned on success, so the response carries
        // the permissions computed here for the submitting user.
        Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);

        if (!(user instanceof SystemBearerUser)) {
            if (!result.getUserPermissions().contains(Permission.MODIFY)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        // A HashSet, so the lines joined into the audit event come out in hash order rather than
        // the order they were added. Two identical lines would merge into one.
        final Set<String> eventAttributes = new HashSet<>();

        // A blank or whitespace-only name is rejected here. Nothing has been stored or registered
        // yet, so every early return from here to registration leaves no trace.
        if (collection.getName() == null || collection.getName().trim().length() == 0)
            return ExceptionUtils.toResponse("errorAddingCollection", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);

        eventAttributes.add(iu.getFormattedString("Collection.Event.Submitted.Name", collection.getName()));

        // The translation key is built from the enum name, here always Collection.Type.ECC because
        // the type was set just above.
        eventAttributes.add(iu.getFormattedString("Collection.Event.Submitted.Type", iu.getString("Collection.Type." + collection.getCollectionType())));



        // The profile is looked up here because the VIEW check above only compared identifiers. An
        // unknown id returns 400 eccProfileNotFound with the id as its argument.
        EccProfileModel model = schedulerApplication.getEccProfileResource().getEccProfile(collection.getProfileId());
        if (model == null)
            return ExceptionUtils.toResponse("eccProfileNotFound", new HashMap<String, String>() {{
                put("eccProfileId", collection.getProfileId());
            }}, Response.Status.BAD_REQUEST);


        eventAttributes.add(iu.getFormattedString("Collection.Event.Submitted.EccProfile", model.getName()));

        // First line of the collection's own log. resolveComputers appends one line for each
        // computer it creates, and getCollectionLogs later writes this log into its zip.
        collection.addLog("Creating ECC collection " + collection.getName());

        // Copying into a TreeSet sorts and de-duplicates the ids in string order. For example,
        // "12", "3", "12" becomes "12", "3".
        if (collection.getComputerIds() != null) {
            Set<String> sortedComputers = new TreeSet<>(collection.getComputerIds());
            collection.setComputerIds(sortedComputers);
        }

        // With no ids there is nothing to collect. The error key depends on the target type:
        // COMPUTERS reports a missing computer, and any other target type reports a missing user.
        if (collection.getComputerIds() == null || collection.getComputerIds().size() == 0)
        {
            if (collection.getEccCollectionTargetType() == EccCollectionTargetType.COMPUTERS) {
                return ExceptionUtils.toResponse("errorAddingCollectionNoComputer", (HashMap<String, String>) null, Response.Status.BAD_REQUEST); }
            else {
                return ExceptionUtils.toResponse("errorAddingCollectionNoUser", (HashMap<String, String>) null, Response.Status.BAD_REQUEST); }
        }
        else {
            // resolveComputers replaces the computers and names with records built from the ids.
            // An id matching neither a cached ECC computer nor, for AD-synced profiles, a stored
            // AD computer is dropped without any error.
            resolveComputers(collection, model);
        }
        // ECC and AD records are sorted together by name, ignoring case. For example, "beta",
        // "Alpha", "gamma" become Alpha, beta, gamma.
        if (collection.getComputers() != null && collection.getComputers().size() > 0) {
            //sort the computers
            collection.getComputers().sort(Comparator.comparing(ComputerDetails::getName, String.CASE_INSENSITIVE_ORDER));
        }
        eventAttributes.add(iu.getFormattedString("Collection.Event.Submitted.LogStrategy", iu.getString("Collection.LogStrategy." + collection.getLogStrategy())));

        // Matter and data repository must each be non-blank and must resolve through their
        // resources. Both a blank id and an unknown id give the same error key for that field.
        if (collection.getMatterId() == null || collection.getMatterId().trim().length() == 0)
            return ExceptionUtils.toResponse("errorAddingCollectionMatter", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);

        Matter matter = schedulerApplication.getClientResource().getMatter(collection.getMatterId());

        if (matter == null)
            return ExceptionUtils.toResponse("errorAddingCollectionMatter", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);

        eventAttributes.add(iu.getFormattedString("Collection.Event.Submitted.Matter", matter.getName()));

        if (collection.getDataRepositoryId() == null || collection.getDataRepositoryId().trim().length() == 0)
            return ExceptionUtils.toResponse("errorAddingCollectionDataRepository", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);

        DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(collection.getDataRepositoryId());

        if (dataRepository == null)
            return ExceptionUtils.toResponse("errorAddingCollectionDataRepository", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);

        eventAttributes.add(iu.getFormattedString("Collection.Event.Submitted.DataRepository", dataRepository.getName()));

        // Registration starts only after every validation has passed: map, worker, audit event,
        // DAO insert, hash, caches, webhook. A worker is created for every new collection, whereas
        // at start-up finished ones get none.
        collections.put(collection.getId(), collection);

        // The worker receives the instance just put into the map, the same one the endpoints and
        // updateCollectionDetails read.
        collectionWorkers.put(collection.getId(), new EccCollectionWorker(schedulerApplication, this, (EccCollection) this.collections.get(collection.getId())));

        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                collection.getId(),
                new DateTime(DateTimeZone.UTC).getMillis(),
                user.getName(),
                EventType.Type.COLLECTION_JOB_ADDED,
                String.join("\n", eventAttributes),
                request != null ? request.getRemoteAddr() : "N/A"
        ));

        // After the insert, updateCollectionDetails finds no stored hash for the new id. It
        // therefore always updates the row, records utilization and clears the collection caches,
        // and the next line recomputes the hash and stores it again.
        schedulerApplication.getSchedulerConfigurationDao().addCollection(collection);

        updateCollectionDetails(collection);
        collectionHashes.put(collection.getId(), ResponseCache.getInstance().hashObject(collection));

        ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTIONS, "");

        //trigger webhook
        Collection eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
        // The webhook receives the result of a fresh setUserPermissions call for the submitting
        // user, together with that user's name.
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_ADDED, eventResult, user.getName());

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(result)
                .build();
    }

    // Flattens a collection into a utilization record: ids, name, matter, submission/start/end
    // epochs, a user id derived from the creator, the status name, the percentage complete, and
    // warning and error flags. Any type other than ECC throws IllegalStateException after the
    // other fields are filled.
    public com.selmevik.automate.utils.utilization.Collection getCollectionUtilization(Collection collection) {
        com.selmevik.automate.utils.utilization.Collection utilizationCollection = new com.selmevik.automate.utils.utilization.Collection();
        utilizationCollection.setCollectionId(collection.getId());
        utilizationCollection.setCollectionName(collection.getName());
        utilizationCollection.setMatterId(collection.getMatterId());
        utilizationCollection.setCollectionSubmissionEpoch(collection.getCreatedDate());
        utilizationCollection.setCollectionStartEpoch(collection.getStartDate());
        utilizationCollection.setCollectionEndEpoch(collection.getEndDate());
        // The submitter is recorded by an id computed from the creator's name and the diagnostic
        // key's secret, not by the name itself.
        utilizationCollection.setCollectionSubmittedByUserId(User.getIdFromName(collection.getCreatedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));

        // The status must be non-null here, since name() is called on it.
        utilizationCollection.setCollectionState(collection.getStatus().name());
        // A null or NaN percentage is stored as 0.0, so the record never carries NaN.
        if (collection.getPercentageComplete() != null && !collection.getPercentageComplete().isNaN()) {
            utilizationCollection.setCollectionPercentageComplete(collection.getPercentageComplete());
        } else {
            utilizationCollection.setCollectionPercentageComplete(0.0);
        }

        // Warnings come from a non-empty collection warning or any computer whose hasWarning flag
        // is true. Errors come only from a computer with a non-empty error list. For example,
        // warning "" with one computer holding errors [x] gives hasWarnings=false and
        // hasErrors=true.
        boolean hasWarnings = false;
        boolean hasErrors = false;

        if (collection.getWarning() != null && collection.getWarning().length() > 0) {
            hasWarnings = true;
        }

        List<ComputerDetails> collectionTargets = collection.getComputers();
        if (collectionTargets != null) {
            for (ComputerDetails collectionTarget : collectionTargets) {
                if (collectionTarget.getErrors() != null && collectionTarget.getErrors().size() > 0) {
                    hasErrors = true;
                }

                if (collectionTarget.getHasWarning() != null && collectionTarget.getHasWarning()) {
                    hasWarnings = true;
                }
            }
        }

        utilizationCollection.setCollectionHasWarnings(hasWarnings);
        utilizationCollection.setCollectionHasErrors(hasErrors);

        if (collection.getCollectionType().equals(CollectionType.ECC)) {
            utilizationCollection.setCollectionType(com.selmevik.automate.utils.utilization.CollectionType.ECC);
        } else {
            throw new IllegalStateException("Unsupported collection type " + collection.getCollectionType());
        }

        return utilizationCollection;
    }


    // Not a REST endpoint, since it has no HTTP method annotation. It builds an EccCollection from
    // a template, replaces its computer ids with the ids of AD computers managed by the template's
    // users, and delegates to addEccCollection, so every permission and validation check there
    // applies. If no computer matches, the id set is empty and that method answers with its
    // no-computer or no-user error.
    public Response addCollectionFromTemplate(
            BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            CollectionTemplateDetailsModel template
    ) {
        LOGGER.info("Creating collection" + template.getCollectionName() + " from template");
        Set<String> computerIds = resolveComputerIds(template.getUserIds());

        EccCollection collection = new EccCollection(template);
        collection.setComputerIds(computerIds);

        return addEccCollection(user, request, collection);
    }

    // Streams a zip containing the collection log, a CSV of computer statuses and each computer's
    // logs. collectionId is read from the path. getCollectionLogStream also calls this
    // method, passing its form value.
    @GET
    @Path("/{collectionId}/logs")
    public Response getCollectionLogs(
            @Auth BearerUser user,
            @PathParam("collectionId") String collectionId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Collection collection = collections.get(collectionId);

        if (collection == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindCollection", new HashMap<String, String>() {{
                        put("collectionId", collectionId);
                    }}))
                    .build();
        }

        /* Resource Level Security Checks */
        Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
        if (!(user instanceof SystemBearerUser)) {
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        EccCollection eccCollection = (EccCollection) collection;
        String sanitizedCollectionName = FormattingUtils.sanitizeFilename(collection.getName());

        // Download name: sanitized collection name, "-logs", and the current UTC date from
        // dateTimeToInternationalDateString, with the .zip suffix. The same sanitized name
        // prefixes the entries inside the archive.
        String fileName = sanitizedCollectionName + "-logs" + com.selmevik.automate.utils.utils.FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC)) + ".zip";

        // JAX-RS runs this lambda when it writes the response body, after the method has returned.
        // The collection, its log and its computers are therefore read at write time, and changes
        // made in between can appear in the zip.
        StreamingOutput stream = outputStream -> {
            // Each entry uses deflate level 1, the fastest setting. Entry names are encoded as
            // UTF-8.
            ZipOutputStream zipOutputStream = new ZipOutputStream(
                    new BufferedOutputStream(outputStream),
                    StandardCharsets.UTF_8
            );

            //Compression levels
            zipOutputStream.setLevel(1);

            ZipEntry collectionLogEntry = new ZipEntry(sanitizedCollectionName + ".log");
            zipOutputStream.putNextEntry(collectionLogEntry);
            // Both text entries start with the bytes written by appendBOM, followed by UTF-8
            // content. The collection log is written as its lines joined with \n.
            FormattingUtils.appendBOM(zipOutputStream);
            zipOutputStream.write(String.join("\n", eccCollection.getCollectionLog()).getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();

            ZipEntry userEntry = new ZipEntry(sanitizedCollectionName + " Computers-" + com.selmevik.automate.utils.utils.FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC)) + ".csv");
            zipOutputStream.putNextEntry(userEntry);
            FormattingUtils.appendBOM(zipOutputStream);
            zipOutputStream.write(generateCollectionComputerStatusCsv(eccCollection).getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();

            // Each computer is handled on its own. An exception from addLogsToZip is logged by
            // computer name and the loop moves on, so the archive still holds the other computers'
            // logs.
            if (eccCollection.getComputers() != null) {
                for (ComputerDetails computer : eccCollection.getComputers()) {
                    EccComputerDetails eccComputerDetails = (EccComputerDetails) computer;

                    try {
                        eccUtils.addLogsToZip(eccComputerDetails, eccCollection, zipOutputStream);
                    } catch (Exception e) {
                        LOGGER.error("Unable to generate logs for computer " + computer.getName());
                    }
                }
            }
            // Closing finishes the archive by writing its central directory, and closes the
            // buffered stream and the response stream beneath it. Without this the client would
            // receive an unreadable zip.
            zipOutputStream.close();
        };
        return Response.status(Response.Status.OK)
                .type("application/octet-stream")
                .header("Content-Disposition", "attachment; filename=\"" +  fileName + "\"" )
                .entity(stream)
                .build();
    }

    // Streams a zip holding one computer's logs, after the same licence and VIEW checks as
    // getCollectionLogs. collectionId and computerId are bound from query parameters here.
    // getComputerLogStream passes its form values instead.
    @GET
    @Path("/{collectionId}/{computerId}/logs")
    public Response getComputerLogs(
            @Auth BearerUser user,
            @QueryParam("collectionId") String collectionId,
            @QueryParam("computerId") String computerId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Collection collection = collections.get(collectionId);

        if (collection == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindCollection", new HashMap<String, String>() {{
                        put("collectionId", collectionId);
                    }}))
                    .build();
        }

        /* Resource Level Security Checks */
        Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
        if (!(user instanceof SystemBearerUser)) {
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        EccCollection eccCollection = (EccCollection) collection;
        ComputerDetails computer = null;
        for (ComputerDetails computerDetails : eccCollection.getComputers()) {
            if (computerDetails.getId().equals(computerId)) {
                computer = computerDetails;
                break;
            }
        }

        // An id that matches no computer of the collection returns a bare 404 before any streaming
        // starts. Inside the stream the id is matched again against the list as it is at write
        // time.
        if (computer == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        String sanitizedCollectionName = FormattingUtils.sanitizeFilename(collection.getName());
        String sanitizedComputerName = FormattingUtils.sanitizeFilename(computer.getName());

        String fileName = sanitizedCollectionName + "_" + sanitizedComputerName + "-logs" +
                          com.selmevik.automate.utils.utils.FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC)) + ".zip";

        StreamingOutput stream = outputStream -> {
            ZipOutputStream zipOutputStream = new ZipOutputStream(
                    new BufferedOutputStream(outputStream),
                    StandardCharsets.UTF_8
            );

            //Compression levels
            zipOutputStream.setLevel(1);

            if (eccCollection.getComputers() != null) {
                for (ComputerDetails computerDetails : eccCollection.getComputers()) {
                    if (computerDetails.getId().equals(computerId)) {
                        try {
                            EccComputerDetails eccComputerDetails = (EccComputerDetails) computerDetails;
                            eccUtils.addLogsToZip(eccComputerDetails, eccCollection, zipOutputStream);
                        } catch (Exception e) {
                            LOGGER.error("Unable to generate logs for computer " + computerDetails.getName(), e);
                        }
                        break;
                    }
                }
            }
            zipOutputStream.close();
        };
        return Response.status(Response.Status.OK)
                .type("application/octet-stream")
                .header("Content-Disposition", "attachment; filename=\"" +  fileName + "\"" )
                .entity(stream)
                .build();
    }

    // Form-posted variant of getCollectionLogs that authenticates with the token in the body
    // through authenticateWithUiToken. @NotNull makes bean validation reject a request without a
    // token. If no user is found, the answer is a bare 403 with no body.
    @POST
    @Path("/logs")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getCollectionLogStream(
            @NotNull @FormParam("token") String token,
            @FormParam("collectionId") String collectionId
    ) throws AuthenticationException {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);

        if (user.isPresent()) {
            return getCollectionLogs(user.get(), collectionId);
        }
        else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }

    // Form-posted variant of getComputerLogs. It authenticates through the UI token in the same
    // way and answers a bare 403 if no user is found.
    @POST
    @Path("/computer/logs")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getComputerLogStream(
            @NotNull @FormParam("token") String token,
            @FormParam("collectionId") String collectionId,
            @FormParam("computerId") String computerId
    ) throws AuthenticationException {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);

        if (user.isPresent()) {
            return getComputerLogs(user.get(), collectionId, computerId);
        }
        else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }


    // Builds the computer status CSV for the log zip with opencsv: one header row, then one row
    // per computer with id, name, platform, platform id, status, task and percentage.
    private String generateCollectionComputerStatusCsv(EccCollection collection) {
        String[] headers = new String[]{"ID", "Name", "Platform", "Platform ID", "Status", "Task", "Percent"};

        // With a null collection or computer list, or when writing fails, the result is
        // Arrays.toString(headers). That is one bracketed, comma-separated line such as "[ID,
        // Name, ...]", not an opencsv-quoted row.
        if (collection == null)
            return Arrays.toString(headers);

        List<ComputerDetails> computers = collection.getComputers();
        if (computers == null)
            return Arrays.toString(headers);


        try (
            Writer writer = new StringWriter();
            CSVWriter csvWriter  = new CSVWriter(writer)
        ) {
            csvWriter.writeNext(headers);

            for (ComputerDetails computer : computers) {
                // Platform ID is the ECC computer UUID for ECC computers and the AD computer id
                // for every other platform. Both branches cast to EccComputerDetails, so every
                // computer in the list must be of that type.
                String platformId = (computer.getPlatform() == ComputerPlatform.ECC) ?
                        ((EccComputerDetails) computer).getEccComputerUUID() :
                        ((EccComputerDetails) computer).getAdComputerId();
                String[] line = new String[]{
                        computer.getId(),
                        computer.getName(),
                        computer.getPlatform().name(),
                        platformId,
                        computer.getStatus().toString(),
                        computer.getTaskName(),
                        String.valueOf(computer.getPercentageComplete()),
                };
                csvWriter.writeNext(line);
            }

            return writer.toString();
        } catch (IOException e) {
            LOGGER.error("Failed to generate user model CSV", e);
            return Arrays.toString(headers);
        }
    }

    // Deletes a collection in a fixed order. First every non-deleted dataset whose collection id
    // matches is deleted through the dataset resource. The first non-OK response is returned at
    // once, leaving the collection in place, while datasets already deleted stay deleted. Only
    // then is the collection removed from the map, its worker cancelled, its row and hash deleted,
    // an audit event written, the caches reset and a webhook fired. It requires MODIFY unless the
    // caller is a SystemBearerUser.
    @Operation(
            tags = "Collections",
            operationId = "DeleteCollection",
            summary = "Delete Collection",
            description = "Delete the collection with the specified ID",
            responses = {
                    @ApiResponse(
                            description="The deletion status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description="Cannot find collection with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{collectionId}")
    @DELETE
    public Response deleteCollection(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The ID of the collection to delete") @PathParam("collectionId") String collectionId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Collection deletedCollection = collections.get(collectionId);

        if (deletedCollection == null) {
            return ExceptionUtils.toResponse("collectionNotFound", new HashMap<String, String>() {{
                put("collectionId", collectionId);
            }}, Response.Status.NOT_FOUND);
        }

        /* Resource Level Security Checks */
        Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedCollection);
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        //cleanup datasets in collection
        for (Dataset dataset: schedulerApplication.getDatasetResource().getDatasets()) {
            if (!dataset.isDeleted() && collectionId.equals(dataset.getCollectionId())) {
                // The dataset deletion runs as a new SystemBearerUser rather than as the caller,
                // with the trailing flag set to true. The caller's MODIFY right was checked on the
                // collection just above.
                Response response = schedulerApplication.getDatasetResource().deleteDataset(new SystemBearerUser(), dataset.getId(), request, true);
                if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                    return  response;
                }
            }
        }

        deletedCollection = collections.remove(collectionId);

        //stop collection
        if (collectionWorkers.get(collectionId) != null) {
            // The worker is taken out of the map and cancelled in one step. The null check before
            // it keeps a collection without a worker from throwing.
            collectionWorkers.remove(collectionId).cancel();
        }

        schedulerApplication.getSchedulerConfigurationDao().deleteCollection(collectionId);

        collectionHashes.remove(collectionId);

        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                deletedCollection.getId(),
                new DateTime(DateTimeZone.UTC).getMillis(),
                user.getName(),
                EventType.Type.COLLECTION_JOB_DELETED,
                "",
                request != null ? request.getRemoteAddr() : "N/A"
        ));

        //reset cache
        ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTIONS, "");
        // Both the list cache and this collection's own cache are reset, so neither GET can answer
        // with the deleted collection.
        ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION, collectionId);

        //trigger webhook
        Collection eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedCollection);
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_DELETED, eventResult, user.getName());

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("collectionDeleted"))
                .build();
    }

    // Returns the computers the ECC server reports for a profile as a two-column id,name CSV in
    // text/plain. The list is fetched live through a new EccRestClient, not from the profile
    // resource's cache. Only the type "computer" is handled: a null type gives noCsvType, any
    // other type gives 400 invalidCsvType with the type echoed back, and an empty computer list
    // gives 400 eccNoComputers.
    @Operation(
            tags = "Collections",
            operationId = "GetEccCustodians",
            summary = "Get ECC Custodians",
            description = "Get the list of custodians for given ECC profile",
            responses = {
                    @ApiResponse(
                            description="The list of custodians (CSV)",
                            content = @Content(
                                    schema = @Schema(implementation = String.class)
                            )
                    )
            }
    )
    @GET
    @Path("/ecc/{eccProfileId}/{type}/csv")
    @SecurityRequirement(name = "Bearer_Token")
    public Response getEccCsv(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("eccProfileId") String eccProfileId,
            @PathParam("type") String type
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        /* Resource Level Security Checks */
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
        resourceIdentifiers.add(new Identifier(IdentifierType.ECC_PROFILE_ID, eccProfileId));

        if (!(user instanceof SystemBearerUser)) {
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        // The empty-id check runs after the identifier-based permission check, so even an empty id
        // goes through isAnyAllowed first.
        if (eccProfileId == null || eccProfileId.equals("")) {
            return ExceptionUtils.toResponse("eccProfileIdMustBeDefined", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }

        EccProfileModel model = schedulerApplication.getEccProfileResource().getEccProfile(eccProfileId);

        if (model == null) {
            return ExceptionUtils.toResponse("eccProfileNotFound", new HashMap<String, String>() {{
                put("eccProfileId", eccProfileId);
            }}, Response.Status.BAD_REQUEST);
        }

        /* Resource Level Security Checks */
        EccProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, model);
        // A second, object-level check: setUserPermissions on the profile must grant VIEW. Unlike
        // the identifier check, it applies to system users too.
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        EccRestClient client = new EccRestClient(schedulerApplication, model);

        if (type == null)
            return ExceptionUtils.toResponse("noCsvType");

        if (type.equals("computer")) {
            try {
                List<Computer> computers = client.getComputers();

                if (computers.size() == 0) {
                    return ExceptionUtils.toResponse("eccNoComputers", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
                }

                try (
                        Writer writer = new StringWriter();
                        CSVWriter csvWriter = new CSVWriter(writer)
                ) {
                    String[] headers = new String[]{"id", "name"};

                    csvWriter.writeNext(headers);

                    for (Computer c : computers) {
                        String[] line = new String[]{
                                String.valueOf(c.getUuid()), c.getName()
                        };

                        csvWriter.writeNext(line);
                    }
                    return Response.status(Response.Status.OK).type(MediaType.TEXT_PLAIN).entity(writer.toString()).build();
                }

            } catch (IOException e) {
                // Any IOException, whether from fetching computers or from the writers, becomes
                // 400 errorWritingCsv carrying the exception.
                return ExceptionUtils.toResponse("errorWritingCsv", e, Response.Status.BAD_REQUEST);
            }
        }

        Map<String, String> invalidTypeKeys = new HashMap<>();
        invalidTypeKeys.put("exportType", type);
        return ExceptionUtils.toResponse("invalidCsvType", invalidTypeKeys, Response.Status.BAD_REQUEST);
    }

    // Returns the profile's cached configurations as a JSON object mapping id, as a string, to
    // name. A cached response is tried first, keyed by the profile's configuration last-modified
    // time and the caller's short session id. The permission and profile checks run only when that
    // lookup throws CacheException. The ETag joins both values with "-", so last-modified 42 and
    // session s1 give 42-s1.
    @Operation(
            tags = "Collections",
            operationId = "GetEccConfigurations",
            summary = "Get ECC Configurations",
            description = "Get the list of configurations for given ECC profile",
            responses = {
                    @ApiResponse(
                            description="The list of configurations",
                            content = @Content(
                                    array = @ArraySchema(
                                        schema = @Schema(implementation = Configuration.class)
                                    )
                            )
                    )
            }
    )
    @GET
    @Path("/ecc/{eccProfileId}/configurations")
    @SecurityRequirement(name = "Bearer_Token")
    public Response getEccConfigurationsForId(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @PathParam("eccProfileId") String eccProfileId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.ECC_PROFILE_CONFIG, eccProfileId);

        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            /* Resource Level Security Checks */
            Set<Identifier> resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
            resourceIdentifiers.add(new Identifier(IdentifierType.ECC_PROFILE_ID, eccProfileId));

            if (!(user instanceof SystemBearerUser)) {
                if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
                }
            }

            Map<String, String> configurations = new HashMap<>();

            if (eccProfileId == null || eccProfileId.equals("")) {
                return ExceptionUtils.toResponse("eccProfileIdMustBeDefined", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
            }

            EccProfileModel model = schedulerApplication.getEccProfileResource().getEccProfile(eccProfileId);

            if (model == null) {
                return ExceptionUtils.toResponse("eccProfileNotFound", new HashMap<String, String>() {{
                    put("eccProfileId", eccProfileId);
                }}, Response.Status.BAD_REQUEST);
            }

            /* Resource Level Security Checks */
            EccProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, model);
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }

            List<Configuration> cachedConfigurations = schedulerApplication.getEccProfileResource().getEccConfigurations(eccProfileId);
            // A profile with no cached configuration list answers 200 with an empty JSON object
            // and the same ETag, not an error.
            if (cachedConfigurations == null) {
                return Response.status(Response.Status.OK)
                        .header("ETag", lastModified + "-" + user.getShortSessionId())
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(configurations)
                        .build();
            }

            // Keys come from String.valueOf on the id. If two configurations share an id, the name
            // seen last wins.
            for (Configuration config : cachedConfigurations) {
                configurations.put(String.valueOf(config.getId()), config.getName());
            }
            return Response.status(Response.Status.OK)
                    .header("ETag", lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(configurations)
                    .build();
        }
    }

    // Returns one cached configuration of a profile, after the same permission and profile checks
    // as the list endpoint but without the response cache. No cached list, or no matching id,
    // still answers 200 with a null entity.
    @GET
    @Path("/ecc/{eccProfileId}/configurations/{configurationId}")
    @SecurityRequirement(name = "Bearer_Token")
    public Response getEccConfigurationForId(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @PathParam("eccProfileId") String eccProfileId,
            @PathParam("configurationId") String configurationId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        /* Resource Level Security Checks */
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
        resourceIdentifiers.add(new Identifier(IdentifierType.ECC_PROFILE_ID, eccProfileId));

        if (!(user instanceof SystemBearerUser)) {
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        Configuration configuration = null;

        if (eccProfileId == null || eccProfileId.equals("")) {
            return ExceptionUtils.toResponse("eccProfileIdMustBeDefined", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }

        EccProfileModel model = schedulerApplication.getEccProfileResource().getEccProfile(eccProfileId);

        if (model == null) {
            return ExceptionUtils.toResponse("eccProfileNotFound", new HashMap<String, String>() {{
                put("eccProfileId", eccProfileId);
            }}, Response.Status.BAD_REQUEST);
        }

        /* Resource Level Security Checks */
        EccProfile result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, model);
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        List<Configuration> cachedConfigurations = schedulerApplication.getEccProfileResource().getEccConfigurations(eccProfileId);

        if (cachedConfigurations == null) {
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(configuration)
                    .build();
        }

        // Ids are compared as strings, so "7" matches id 7 but "07" does not. The loop stops at
        // the first match.
        for (Configuration config : cachedConfigurations) {
            if (String.valueOf(config.getId()).equals(configurationId)) {
                configuration = config;
                break;
            }
        }

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(configuration)
                .build();
    }

    // Builds the selectable computer list for a profile according to its scope. AD_ECC merges
    // cached ECC computers with stored AD computers by name. ECC uses cached ECC computers only.
    // AD adds stored AD computers only when the profile syncs with AD. In every branch, an ECC
    // computer whose name appears in a running, agent-removing collection is left out, and the
    // result is sorted by name ignoring case.
    @Operation(
            tags = "Collections",
            operationId = "GetEccComputers",
            summary = "Get ECC Computers",
            description = "Get the list of computers for given ECC profile",
            responses = {
                    @ApiResponse(
                            description="The list of computers",
                            content = @Content(
                                    array = @ArraySchema(
                                        schema = @Schema(implementation = ViewableCollectionComputer.class)
                                    )
                            )
                    )
            }
    )
    @GET
    @Path("/ecc/{eccProfileId}/computers")
    @SecurityRequirement(name = "Bearer_Token")
    public Response getEccComputersForId(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("eccProfileId") String eccProfileId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        /* Resource Level Security Checks */
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
        resourceIdentifiers.add(new Identifier(IdentifierType.ECC_PROFILE_ID, eccProfileId));

        if (!(user instanceof SystemBearerUser)) {
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        List<ViewableCollectionComputer> computers = new ArrayList<>();

        if (eccProfileId == null || eccProfileId.equals("")) {
            return ExceptionUtils.toResponse("eccProfileIdMustBeDefined", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }

        EccProfileModel model = schedulerApplication.getEccProfileResource().getEccProfile(eccProfileId);
        if (model == null) {
            return ExceptionUtils.toResponse("eccProfileNotFound", new HashMap<String, String>() {{
                put("eccProfileId", eccProfileId);
            }}, Response.Status.BAD_REQUEST);
        }

        //Resolve AD Computers if ECC AD
        if (model.getEccScope() == EccScope.AD_ECC) {
            //Merge ECC and AD computers by name
            Map<String, ViewableCollectionComputer> computerMap = new ConcurrentHashMap<>();

            // resolveActiveDirectoryComputers(false) keeps each computer's own name and puts the
            // managing user into a username attribute. The merge map is a ConcurrentHashMap, which
            // accepts no null keys, so every merged computer needs a non-null name.
            Set<ViewableCollectionComputer> adComputers = resolveActiveDirectoryComputers(false);
            java.util.Collection<Computer> eccComputers = schedulerApplication.getEccProfileResource().getCachedComputers(model.getId());

            for (Computer computer : eccComputers) {
                // isAgentBeingRemoved is called once per ECC computer, and each call scans every
                // running collection and its computers. Cost grows with both counts.
                if (!isAgentBeingRemoved(computer.getName())) {
                    computerMap.put(computer.getName(), new ViewableCollectionComputer(computer));
                }
            }

            //Override an existing entry only if it is an ECC computer that is not online
            for (ViewableCollectionComputer adComputer : adComputers) {
                // Example: ECC "pc1" offline plus AD "pc1" leaves the AD entry; ECC "pc1" online
                // keeps the ECC entry; AD "pc2" with no ECC match is added. Keys match exactly, so
                // "PC1" and "pc1" stay as two entries.
                if (computerMap.containsKey(adComputer.getName())) {
                    ViewableCollectionComputer duplicateComputer = computerMap.get(adComputer.getName());
                    if (duplicateComputer.getPlatform() == ComputerPlatform.ECC && duplicateComputer.getPresence() != Presence.ONLINE) {
                        computerMap.put(adComputer.getName(), adComputer);
                    }
                } else {
                    computerMap.put(adComputer.getName(), adComputer);
                }
            }

            //Transform back to collection
            computers = new ArrayList<>(computerMap.values());
        }


        // The scope checks are separate ifs, but each tests a different scope value, so for any
        // one profile at most one of them adds computers.
        if (model.getEccScope() == EccScope.ECC) {
            java.util.Collection<Computer> eccComputers = schedulerApplication.getEccProfileResource().getCachedComputers(model.getId());
            for (Computer computer : eccComputers) {
                if (!isAgentBeingRemoved(computer.getName())) {
                    computers.add(new ViewableCollectionComputer(computer));
                }
            }
        }



        //Only resolve computers
        if (model.getSyncWithAd() && model.getEccScope() == EccScope.AD) {
            computers.addAll(resolveActiveDirectoryComputers(false));
        }

        //sort the computers
        computers.sort(Comparator.comparing(ViewableCollectionComputer::getName, String.CASE_INSENSITIVE_ORDER));

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(computers)
                .build();
    }

    // Lists AD users as selectable entries. resolveActiveDirectoryComputers(true) renames each
    // active computer entry to its managing user's name, keeps the computer name in a computerName
    // attribute, and drops computers without a matching user. Profiles that do not sync with AD,
    // or whose scope is ECC, get an empty list. The result is a HashSet, so it has no defined
    // order.
    @GET
    @Path("/ecc/{eccProfileId}/users")
    @SecurityRequirement(name = "Bearer_Token")
    public Response getCollectableUsers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("eccProfileId") String eccProfileId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<ViewableCollectionComputer> users = new HashSet<>();

        /* Resource Level Security Checks */
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
        resourceIdentifiers.add(new Identifier(IdentifierType.ECC_PROFILE_ID, eccProfileId));

        if (!(user instanceof SystemBearerUser)) {
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        if (eccProfileId == null || eccProfileId.equals("")) {
            return ExceptionUtils.toResponse("eccProfileIdMustBeDefined", (HashMap<String, String>) null, Response.Status.BAD_REQUEST);
        }

        EccProfileModel model = schedulerApplication.getEccProfileResource().getEccProfile(eccProfileId);
        if (model == null) {
            return ExceptionUtils.toResponse("eccProfileNotFound", new HashMap<String, String>() {{
                put("eccProfileId", eccProfileId);
            }}, Response.Status.BAD_REQUEST);
        }

        if (model.getSyncWithAd() && (model.getEccScope() == EccScope.AD || model.getEccScope() == EccScope.AD_ECC)) {
            users.addAll(resolveActiveDirectoryComputers(true));
        }

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(users)
                .build();
    }

    // Reports which bulk dataset commands apply to a collection and requires MODIFY, with no
    // system-user exception. If all datasets are deleted, neither command is offered. If all are
    // archived, only delete is offered. Otherwise both are. Any collection whose status is not
    // CANCELLED, FAILED, FINISHED or SUSPENDED gets neither. For example, a FINISHED collection
    // with one archived and one finalized dataset gets both, while the same collection in WAITING
    // gets neither.
    @Operation(
            tags = "Collections",
            operationId = "GetDatasetsCommands",
            summary = "Get dataset commands",
            description = "Get the list of valid dataset commands for the collection with the specified ID",
            responses = {
                    @ApiResponse(
                            description="The updated collection",
                            content = @Content(
                                    schema = @Schema(implementation = CollectionDatasetInfo.class)
                            )
                    )
            }
    )
    @GET
    @Path("/{collectionId}/getDatasetsCommands")
    @SecurityRequirement(name = "Bearer_Token")
    public Response resolveCollectionDatasetStates(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("collectionId") String collectionId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Collection collection = collections.get(collectionId);

        if (collection == null) {
            return ExceptionUtils.toResponse("collectionNotFound", new HashMap<String, String>() {{
                put("collectionId", collectionId);
            }}, Response.Status.NOT_FOUND);
        }

        /* Resource Level Security Checks */
        Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        CollectionDatasetInfo datasetInfo = new CollectionDatasetInfo();

        datasetInfo.setDeleteAllDatasets(true);
        datasetInfo.setArchiveAllDatasets(true);

        // Computers without a dataset id are skipped by the check, so a collection with no
        // datasets at all counts as all deleted and gets neither command.
        boolean allDatasetsDeleted = areAllCollectionDatasetsInState(collection, DatasetState.DELETED);
        if (allDatasetsDeleted) {
            datasetInfo.setDeleteAllDatasets(false);
            datasetInfo.setArchiveAllDatasets(false);
        } else {
            boolean allDatasetsArchived = areAllCollectionDatasetsInState(collection, DatasetState.ARCHIVED);
            if (allDatasetsArchived) {
                datasetInfo.setArchiveAllDatasets(false);
                datasetInfo.setDeleteAllDatasets(true);
            }
        }

        if (!EnumSet.of(JobStatus.CANCELLED, JobStatus.FAILED, JobStatus.FINISHED, JobStatus.SUSPENDED).contains(collection.getStatus())) {
            datasetInfo.setArchiveAllDatasets(false);
            datasetInfo.setDeleteAllDatasets(false);
        }

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(datasetInfo)
                .build();
    }

    // Dry run for collectionCommand, requiring MODIFY. STOP always passes. DELETE_ALL and
    // ARCHIVE_ALL return the warning set from verifyCollectionDatasets when it is non-empty, and
    // the collection otherwise. Both outcomes are HTTP 200 with different entity types. Any other
    // command throws NotImplementedException.
    @Operation(
            tags = "Collections",
            operationId = "VerifyCollectionCommand",
            summary = "Verify a Collection Command",
            description = "Verifies if the command can be performed on the collection with the specified ID",
            responses = {
                    @ApiResponse(
                            description="The updated collection",
                            content = @Content(
                                    schema = @Schema(implementation = Collection.class)
                            )
                    )
            }
    )
    @POST
    @Path("/{collectionId}/verifyCommand")
    @SecurityRequirement(name = "Bearer_Token")
    public Response verifyCollectionCommand(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("collectionId") String collectionId,
            CollectionCommand collectionCommand
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Collection collection = collections.get(collectionId);

        if (collection == null) {
            return ExceptionUtils.toResponse("collectionNotFound", new HashMap<String, String>() {{
                put("collectionId", collectionId);
            }}, Response.Status.NOT_FOUND);
        }

        /* Resource Level Security Checks */
        Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        switch (collectionCommand.getCommand()) {
            case STOP:
                break;
            case DELETE_ALL:
            case ARCHIVE_ALL:
               Set<List<String>> warnings = verifyCollectionDatasets(user, collection);
               if (warnings.size() > 0)
               {
                   return Response.status(Response.Status.OK)
                           .type(MediaType.APPLICATION_JSON_TYPE)
                           .entity(warnings)
                           .build();
               }
                break;
            default:
                throw new NotImplementedException("Collection command " + collectionCommand + " does not exist");
        }

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(collection)
                .build();
    }

    // Applies a command, then returns the collection with lastStateChangedDate set to the time
    // taken before the command ran. STOP cancels the collection and its unfinished computers.
    // DELETE_ALL returns the helper's error response when there is one. ARCHIVE_ALL archives
    // eligible datasets and never reports an error. The state-change time is set only in memory,
    // after STOP has already persisted through updateCollectionDetails.
    @Operation(
            tags = "Collections",
            operationId = "SendCollectionCommand",
            summary = "Send a Collection Command",
            description = "Send a command to collection with the specified ID",
            responses = {
                    @ApiResponse(
                            description="The updated collection",
                            content = @Content(
                                    schema = @Schema(implementation = Collection.class)
                            )
                    )
            }
    )
    @POST
    @Path("/{collectionId}/command")
    @SecurityRequirement(name = "Bearer_Token")
    public Response collectionCommand(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @PathParam("collectionId") String collectionId,
            CollectionCommand collectionCommand
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Collection collection = collections.get(collectionId);

        if (collection == null) {
            return ExceptionUtils.toResponse("collectionNotFound", new HashMap<String, String>() {{
                put("collectionId", collectionId);
            }}, Response.Status.NOT_FOUND);
        }

        /* Resource Level Security Checks */
        Collection result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection);
        if (!(user instanceof SystemBearerUser)) {
            if (!result.getUserPermissions().contains(Permission.MODIFY)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
            }
        }

        long lastModifiedDate = DateTime.now(DateTimeZone.UTC).getMillis();

        switch (collectionCommand.getCommand()) {
            case STOP:
                CollectionWorker collectionWorker = collectionWorkers.get(collectionId);
                // Casting null is allowed, so a collection without a worker gets here with both
                // references null, and the stop and utilization calls are skipped.
                EccCollectionWorker eccCollectionWorker = (EccCollectionWorker) collectionWorker;

                if (collectionWorker != null) {
                    collectionWorker.stop(user, request);
                }
                EccCollection eccCollection = (EccCollection) collection;
                eccCollection.setFinished(true);
                eccCollection.setEndDate(DateTime.now(DateTimeZone.UTC).getMillis());
                eccCollection.setStatus(JobStatus.CANCELLED);
                eccCollection.setWarning("Collection Stopped");

                // Only computers not already in one of these states become CANCELLED and have
                // their utilization tracked. For example, FINISHED, WAITING, FAILED become
                // FINISHED, CANCELLED, FAILED. Unlike isComputerAvailableForCollection, CANCELLING
                // and SUSPENDING are not counted as finished here, so they are overwritten with
                // CANCELLED.
                EnumSet<JobStatus> finishedStates = EnumSet.of(JobStatus.FINISHED, JobStatus.FAILED, JobStatus.SUSPENDED, JobStatus.CANCELLED);
                for (ComputerDetails computer : eccCollection.getComputers()) {
                    if (!finishedStates.contains(computer.getStatus())) {
                        computer.setStatus(JobStatus.CANCELLED);
                        if (eccCollectionWorker != null) {
                            eccCollectionWorker.trackCollectionTargetUtilization(computer);
                        }
                    }
                }
                // The stopped state is persisted through the hash comparison in
                // updateCollectionDetails, which also records utilization and resets the
                // collection caches when the content changed.
                updateCollectionDetails(eccCollection);

                break;
            case DELETE_ALL:
                Response r = deleteCollectionDatasets(user, collection, request != null ? request.getRemoteAddr() : "N/A");

                if (r != null) {
                    return r;
                }
                break;
            case ARCHIVE_ALL:
                archiveAllCollectionDatasets(user, collection, request != null ? request.getRemoteAddr() : "N/A");
                break;
            default:
                throw new NotImplementedException("Collection command " + collectionCommand + " does not exist");
        }

        collection.setLastStateChangedDate(lastModifiedDate);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(collection)
                .build();
    }

    private void stopCollection(Collection collection) {
    }

    // True when every computer's dataset is in the given state. Computers with a null or empty
    // dataset id are skipped. A NullPointerException, such as from a null result of getDataset, is
    // swallowed, so that computer counts as matching. A type other than ECC, or a collection
    // without datasets, yields true.
    private boolean areAllCollectionDatasetsInState(Collection collection, DatasetState state) {
        if (collection.getCollectionType() == CollectionType.ECC) {
            for (ComputerDetails computerDetails : collection.getComputers()) {
                EccComputerDetails computer = (EccComputerDetails) computerDetails;

                if (computer.getDatasetId() == null || computer.getDatasetId().equals("")) {
                    continue;
                }

                try {
                    Dataset dataset = schedulerApplication.getDatasetResource().getDataset(computer.getDatasetId());
                    if (dataset.getState() != state) {
                        return false;
                    }
                } catch (NullPointerException ignored) {}
            }
        }
        return true;
    }

    // Collects warnings for each computer with a dataset id. A dataset in an active collection
    // adds [datasetActiveCollection, computer name]. A dataset used by jobs adds [datasetUsedByJob
    // or datasetUsedByJobs, computer name, job names joined by ", "]. For example, jobs A and B
    // give [datasetUsedByJobs, pc1, "A, B"], with the name order following the returned set.
    // Because this is a set of lists, identical warnings merge.
    public Set<List<String>> verifyCollectionDatasets(BearerUser user, Collection collection) {
        Set<List<String>> warnings = new HashSet<>();

        if (collection.getCollectionType() == CollectionType.ECC) {
            //Resolve dataset states
            EccCollection eccCollection = (EccCollection) collection;
            Map<String, String> computers = new HashMap<>();
            if (collectionWorkers.get(collection.getId()) != null) {
                computers = ((EccCollectionWorker) collectionWorkers.get(collection.getId())).getCollectionComputers();
            }


            for (ComputerDetails computerDetails : eccCollection.getComputers()) {
                EccComputerDetails computer = (EccComputerDetails) computerDetails;

                String datasetId = computer.getDatasetId();

                if (datasetId != null) {
                    Dataset model = schedulerApplication.getDatasetResource().getDataset(datasetId);

                    if (model != null && model.isActiveCollection()) {
                        List<String> properties = new ArrayList<>();
                        properties.add("datasetActiveCollection");
                        properties.add(computer.getName());
                        warnings.add(properties);
                    }

                    Set<String> jobNames = schedulerApplication.getDatasetResource().getNamesOfJobsUsingDataset(user, datasetId);
                    if (jobNames != null && jobNames.size() > 0) {
                        List<String> properties = new ArrayList<>();
                        if (jobNames.size() == 1) properties.add("datasetUsedByJob");
                        else properties.add("datasetUsedByJobs");

                        if (computers != null) {
                            properties.add(computer.getName());
                        }

                        String jobNamesStr = String.join(", ", jobNames);
                        properties.add(jobNamesStr);

                        warnings.add(properties);
                    }
                }
            }
        }
        return warnings;
    }

    // Handles each computer's dataset that exists, is finalized or archived, and no job uses. It
    // deletes the directory, marks the dataset DELETED, persists it, clears its upload file infos
    // and caches, audits and fires a webhook. A directory failure is audited as DATA_SET_ERROR
    // with its own webhook, and that dataset is skipped. After the loop, any failure yields
    // errorDeletingDataset. A null return means success, which collectionCommand treats as
    // continuing.
    private Response deleteCollectionDatasets(BearerUser user, Collection collection, String remoteAddress) {
        if (collection.getCollectionType() == CollectionType.ECC) {
            EccCollection eccCollection = (EccCollection) collection;
            if (eccCollection != null) {
                Set<String> errors = new HashSet<>();

                for (ComputerDetails computerDetails : eccCollection.getComputers()) {
                    EccComputerDetails computer = (EccComputerDetails) computerDetails;

                    String datasetId = computer.getDatasetId();

                    if (datasetId != null) {
                        Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);

                        Set<String> datasetJobs = schedulerApplication.getDatasetResource().getNamesOfJobsUsingDataset(user, datasetId);
                        if (dataset != null && (dataset.isFinalized() || dataset.isArchived()) && datasetJobs.size() == 0) {

                            try {
                                // The disk delete comes before the state change. A dataset whose
                                // directory could not be removed keeps its finalized or archived
                                // state, so a later DELETE_ALL selects it again.
                                datasetUtils.deleteDatasetDirectory(dataset);
                            } catch (IOException e) {
                                LOGGER.error("Error deleting dataset", e);

                                String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_DELETED) + "\n" +
                                        iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));

                                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                                        UUID.randomUUID().toString(),
                                        dataset.getId(),
                                        new DateTime(DateTimeZone.UTC).getMillis(),
                                        user.getName(),
                                        EventType.Type.DATA_SET_ERROR,
                                        eventDetails,
                                        remoteAddress
                                ));

                                //trigger webhook
                                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
                                errors.add(e.getMessage());
                                continue;
                            }

                            //Mark dataset as deleted
                            dataset.setState(DatasetState.DELETED);
                            dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());

                            //Update dataset
                            schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);

                            //Clears upload states
                            schedulerApplication.getClientMatterDao().deleteDatasetFileInfos(datasetId);

                            //clears any cached content
                            ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, dataset.getId());
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_REQUIRED_METADATA, dataset.getId());
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, dataset.getId());
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, dataset.getId());
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
                            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, "");

                            //Update audit events
                            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                                    UUID.randomUUID().toString(),
                                    dataset.getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    user.getName(),
                                    EventType.Type.DATA_SET_DELETED,
                                    "",
                                    remoteAddress
                            ));

                            //trigger webhook
                            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_DELETED, dataset, user.getName());
                        }
                    }
                }

                if (errors.size() > 0) {
                    return ExceptionUtils.toResponse("errorDeletingDataset");
                }
                return null;
            }
            return ExceptionUtils.toResponse("noCollectionDatasetsToDelete");
        }
        return ExceptionUtils.toResponse("Method not implemented");
    }


    // Archives only finalized datasets that no job uses. Unlike deletion it touches no files,
    // resets only the matter's dataset cache, writes the dataset name into the audit text, and
    // fires its webhook without the user's name. Datasets not eligible are skipped silently, and
    // nothing is reported back.
    private void archiveAllCollectionDatasets(BearerUser user, Collection collection, String remoteAddress) {
        if (collection.getCollectionType() == CollectionType.ECC) {
            EccCollection eccCollection = (EccCollection) collection;
            if (eccCollection != null) {
                for (ComputerDetails computerDetails : eccCollection.getComputers()) {
                    EccComputerDetails computer = (EccComputerDetails) computerDetails;

                    String datasetId = computer.getDatasetId();
                    if (datasetId != null) {
                        Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);

                        Set<String> datasetJobs = schedulerApplication.getDatasetResource().getNamesOfJobsUsingDataset(user, datasetId);

                        if (dataset != null && dataset.isFinalized() && datasetJobs.size() == 0) {

                            //Mark dataset as archived
                            dataset.setState(DatasetState.ARCHIVED);
                            dataset.setArchivedDate(DateTime.now(DateTimeZone.UTC).getMillis());

                            //Update dataset
                            schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);

                            //clears any cached content
                            ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());

                            //Update audit events
                            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                                    UUID.randomUUID().toString(),
                                    dataset.getId(),
                                    new DateTime(DateTimeZone.UTC).getMillis(),
                                    user.getName(),
                                    EventType.Type.DATA_SET_ARCHIVED,
                                    iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
                                    remoteAddress
                            ));

                            //trigger webhook
                            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ARCHIVED, dataset);
                        }
                    }
                }
            }
        }
    }

    // Returns the distinct, non-blank dataset ids of the collection's computers. Because it is a
    // set, getCollection fetches the events of a dataset shared by several computers only once. A
    // null collection or computer list gives an empty set.
    private Set<String> getCollectionDatasets(Collection model) {
        Set<String> datasetIds = new HashSet<>();
        if (model != null && model.getComputers() != null) {
            for (ComputerDetails computer : model.getComputers()) {
                String dataSetId = computer.getDatasetId();
                if (dataSetId != null && !dataSetId.trim().equals("")) {
                    datasetIds.add(computer.getDatasetId());
                }
            }
        }
        return datasetIds;
    }

    // ECC record for a resolved computer. It gets a fresh random id, the ECC name is used as both
    // display and ECC name, and it starts collection-ready and WAITING.
    private EccComputerDetails createNotStartedComputer(String collectionId, String computerName, Integer eccComputerId) {
        EccComputerDetails computer = new EccComputerDetails();
        computer.setName(computerName);
        computer.setId(UUID.randomUUID().toString());
        computer.setCollectionId(collectionId);
        computer.setEccComputerName(computerName);
        computer.setEccComputerId(eccComputerId);
        computer.setPlatform(ComputerPlatform.ECC);
        computer.setCollectionReady(true);
        computer.setStatus(JobStatus.WAITING);
        return computer;
    }

    // LDAP record for a stored AD computer. It starts not collection-ready and WAITING, with the
    // ECC identity explicitly nulled. User fields are set only when a managing user was found.
    private EccComputerDetails createNotStartedComputer(String collectionId, ComputerModel computerModel, UserAccount adUser) {
        EccComputerDetails computer = new EccComputerDetails();
        if (adUser != null) {
            computer.setUserId(adUser.getId());
        }
        computer.setName(computerModel.getName());
        computer.setId(UUID.randomUUID().toString());
        computer.setCollectionId(collectionId);
        computer.setAdComputerId(computerModel.getId());
        computer.setAdComputerName(computerModel.getName());
        if (adUser != null) {
            computer.setAdUser(adUser.getName());
            computer.setAdUserId(adUser.getId());
        }
        computer.setPlatform(ComputerPlatform.LDAP);
        computer.setCollectionReady(false);
        computer.setStatus(JobStatus.WAITING);

        computer.setEccComputerId(null);
        computer.setEccComputerUUID(null);
        computer.setEccComputerName(null);
        return computer;
    }

    // Maps user ids to the ids of active LDAP computers whose managedBy equals an active LDAP
    // user's distinguishedName attribute. Computers form the outer loop and the inner loop stops
    // at the first matching user, so each computer is added at most once. Every user is fetched
    // again for every computer. Example: u1 with DN A and u2 with DN B, c1 managed by A and c2 by
    // C, give {c1}. A null or empty input returns an empty set without reading the DAO.
    private Set<String> resolveComputerIds(Set<String> userIds) {
        Set<String> computerIds = new HashSet<>();


        if (userIds != null && userIds.size() > 0) {
            List<ComputerModel> activeDirectoryComputers = schedulerApplication.getSchedulerConfigurationDao().getComputers();

            for (ComputerModel computer : activeDirectoryComputers) {
                if (computer.getPlatform() == ComputerPlatform.LDAP && computer.getComputerState() == ComputerState.ACTIVE) {
                    for (String userId : userIds) {
                        UserAccount user = schedulerApplication.getUsersResource().getUser(userId);
                        if (user.getPlatform() == UserAccountPlatform.LDAP && user.getUserAccountState() == UserAccountState.ACTIVE && user.getAttributes() != null) {
                            String distinguishedName = (String) user.getAttributes().get("distinguishedName");

                            if (distinguishedName != null && distinguishedName.equals(computer.getManagedBy())) {
                                computerIds.add(computer.getId());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return computerIds;
    }

    // Replaces the collection's computers and names with fresh records, and copies the profile
    // name. First come cached ECC computers whose id, as a string, is among the ids. Then, when
    // the profile syncs with AD, come stored AD computers whose id is among them, each paired with
    // the LDAP user whose distinguishedName equals its managedBy. The user matched last wins.
    // Unlike resolveComputerIds, AD computer and user state are not checked, and an id matching
    // both sources yields two records.
    public void resolveComputers(Collection model, EccProfileModel profile) {
        if (model != null) {

            //Resolve ECC Computers
            ((EccCollection) model).setProfileName(profile.getName());
            model.setComputers(new ArrayList<>());
            model.setComputerNames(new TreeSet<>());

            if (model.getComputerIds() != null && model.getComputerIds().size() > 0) {
                java.util.Collection<Computer> eccComputers = schedulerApplication.getEccProfileResource().getCachedComputers(profile.getId());

                for (Computer eccComputer : eccComputers) {
                    // String.valueOf on the numeric ECC id lets it match the string ids. For
                    // example, id 15 matches "15" but not "015".
                    if (model.getComputerIds().contains(String.valueOf(eccComputer.getId()))) {
                        model.getComputerNames().add(eccComputer.getName());
                        EccComputerDetails eccComputerDetails = createNotStartedComputer(model.getId(), eccComputer.getName(), Integer.valueOf(eccComputer.getId()));
                        model.getComputers().add(eccComputerDetails);
                        model.addLog("Created computer " + eccComputer.getName());
                    }
                }

                //Lastly Resolve AD Computers
                if (profile.getSyncWithAd()) {
                    List<ComputerModel> activeDirectoryComputers = schedulerApplication.getSchedulerConfigurationDao().getComputers();
                    List<UserAccount> activeDirectoryUsers = schedulerApplication.getSchedulerConfigurationDao().getUsers();

                    for (ComputerModel adComputer : activeDirectoryComputers) {
                        if (model.getComputerIds().contains(adComputer.getId())) {
                            UserAccount activeDirectoryUser = null;

                            for (UserAccount user : activeDirectoryUsers) {
                                if (user.getPlatform() == UserAccountPlatform.LDAP && user.getAttributes() != null) {
                                    String distinguishedName = (String) user.getAttributes().get("distinguishedName");
                                    if (distinguishedName != null && distinguishedName.equals(adComputer.getManagedBy())) {
                                        activeDirectoryUser = user;
                                    }
                                }
                            }

                            model.getComputerNames().add(adComputer.getName());
                            model.getComputers().add(createNotStartedComputer(model.getId(), adComputer, activeDirectoryUser));
                            model.addLog("Created computer " + adComputer.getName());
                        }
                    }
                }
            }

        }
    }

    // Returns ECC collections whose finished flag is false, in the map's id order. Status is not
    // consulted, so a WAITING collection counts as running.
    public List<EccCollection> getRunningEccCollections() {
        List<EccCollection> runningCollections = new ArrayList<>();

        for (Collection collection : collections.values()) {
            if (collection.getCollectionType() == CollectionType.ECC) {
                EccCollection eccCollection = (EccCollection) collection;
                if (!eccCollection.getFinished()) {
                    runningCollections.add(eccCollection);
                }
            }
        }
        return runningCollections;
    }

    // Checks a collection's ECC details against the live ECC server and fills in names: the
    // configuration name for a matching configuration id, and a computer name for each existing
    // computer id. It returns null when there are no errors, otherwise the messages. A non-numeric
    // configuration id is reported as NotFound. A non-numeric computer id adds the exception
    // message, and the ids after it go unchecked.
    public List<String> verifySetEccProperties(Collection model, EccProfileModel profile) {
        List<String> errors = new ArrayList<>();
        if (model != null) {
            EccCollectionDetails details = (EccCollectionDetails) model.getDetails();
            EccRestClient client = new EccRestClient(schedulerApplication, profile);

            details.setProfileName(profile.getName());
            details.setComputers(new ArrayList<>());

            //Verify configuration
            try {
                if (details.getConfigurationId() != null && details.getConfigurationId().trim().length() > 0) {
                    boolean configurationExists = false;
                    Configurations configurations = client.getConfigurations();
                    for (Configuration configuration : configurations.getConfigurations()) {
                        // The loop does not stop on a match, so if several configurations share
                        // the id, the last one's name is kept.
                        if (configuration.getId() == Integer.parseInt(details.getConfigurationId())) {
                            details.setConfigurationName(configuration.getName());
                            configurationExists = true;
                        }
                    }

                    if (!configurationExists) {
                        errors.add(iu.getFormattedString("EccRestClient.Configuration.NotFound", details.getConfigurationId()));
                    }
                } else {
                    errors.add(iu.getString("EccRestClient.Configuration.NoValid"));
                }

            } catch (Exception e) {
                errors.add(iu.getFormattedString("EccRestClient.Configuration.NotFound", details.getConfigurationId()));
            }

            //Verify ECC computers
            try {
                if (details.getComputerIds() != null && details.getComputerIds().size() > 0) {
                    // Computer names are reset only when ids are present. With no ids, earlier
                    // names stay and a NoValid error is added.
                    details.setComputerNames(new HashSet<>());

                    List<Computer> existingComputers = client.getComputers();
                    Map<Integer, String> existingComputersIdNames = new HashMap<>();

                    for (Computer computer : existingComputers) {
                        existingComputersIdNames.put(computer.getId(), computer.getName());
                    }

                    for (String computerId : details.getComputerIds()) {
                        if (!existingComputersIdNames.containsKey(Integer.parseInt(computerId))) {
                            errors.add(iu.getFormattedString("EccRestClient.Computer.NotFound", computerId));
                        } else {
                            details.getComputerNames().add(existingComputersIdNames.get(Integer.parseInt(computerId)));
                        }
                    }
                } else {
                    errors.add(iu.getString("EccRestClient.Computer.NoValid"));
                }

            } catch (Exception e) {
                errors.add(e.getMessage());
            }

            model.setDetails(details);
        }

        if (errors.size() == 0) {
            return null;
        }

        return errors;
    }

    // Turns every active stored computer into a viewable entry and links it to the active LDAP
    // user whose distinguishedName equals managedBy. With false, the user's name goes into a
    // username attribute. With true, the entry is renamed to the user, the computer name moves to
    // computerName, and computers without a linked user are dropped. When several users match, the
    // last one wins. Example with true: computer pc7 managed by user u1 becomes an entry named u1
    // with computerName pc7.
    private Set<ViewableCollectionComputer> resolveActiveDirectoryComputers(boolean showActiveDirectoryName) {
        Set<ViewableCollectionComputer> computers = new HashSet<>();

        List<ComputerModel> activeDirectoryComputers = schedulerApplication.getSchedulerConfigurationDao().getComputers();
        List<UserAccount> users = schedulerApplication.getSchedulerConfigurationDao().getUsers();

        List<ComputerModel> activeComputers = new ArrayList<>();

        for (ComputerModel computer : activeDirectoryComputers) {
            if (computer.getComputerState() == ComputerState.ACTIVE) {
                activeComputers.add(computer);
            }
        }

        List<UserAccount> activeUsers = new ArrayList<>();
        for (UserAccount user : users) {
            if (user.getUserAccountState() == UserAccountState.ACTIVE) {
                activeUsers.add(user);
            }
        }

        for (ComputerModel adComputer : activeComputers) {
            ViewableCollectionComputer adComputerView = new ViewableCollectionComputer(adComputer);
            //fill in username if specified
            if (adComputer.getManagedBy() != null && !adComputer.getManagedBy().trim().equals("")) {

                for (UserAccount userAccount : activeUsers) {
                    if (userAccount.getPlatform() == UserAccountPlatform.LDAP && userAccount.getAttributes() != null) {
                        String distinguishedName = (String) userAccount.getAttributes().get("distinguishedName");
                        if (distinguishedName != null && distinguishedName.equals(adComputer.getManagedBy())) {
                            if (!showActiveDirectoryName) {
                                adComputerView.getAttributes().put("username", userAccount.getName());
                            } else {
                                adComputerView.getAttributes().put("computerName", adComputer.getName());
                                adComputerView.setName(userAccount.getName());
                            }
                        }
                    }
                }
            }

            if (showActiveDirectoryName && adComputerView.getAttributes().get("computerName") == null) {
                continue;
            }

            computers.add(adComputerView);
        }
        return computers;
    }

    // True when an unfinished ECC collection, whose profile both syncs with AD and removes the
    // agent after collection, contains a computer with this name, compared ignoring case. A null
    // Boolean flag on the profile counts as false.
    public boolean isAgentBeingRemoved(String computerName) {
        List<EccCollection> collections = getRunningEccCollections();
        for (EccCollection collection : collections) {
            EccProfileModel profile = schedulerApplication.getEccProfileResource().getEccProfile(collection.getProfileId());

            boolean isCollectionUninstalling = profile.getSyncWithAd() != null && profile.getSyncWithAd() && profile.getRemoveAfterCollection() != null && profile.getRemoveAfterCollection();
            if (isCollectionUninstalling) {
                for (ComputerDetails computer : collection.getComputers()) {
                    if (computer.getName().equalsIgnoreCase(computerName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Decides whether this collection may run on a given computer. It compares only LDAP-platform
    // entries of other collections, matching on the same AD computer id or the same AD user id.
    // The computer is available only when no older matching collection holds it in an unfinished
    // computer state, and no older matching collection is itself unfinished. CANCELLING and
    // SUSPENDING count as finished here.
    public boolean isComputerAvailableForCollection(Collection collection, ComputerDetails details) {
        EccComputerDetails eccComputer = (EccComputerDetails) details;

        EnumSet<JobStatus> finishedStates = EnumSet.of(JobStatus.FINISHED, JobStatus.CANCELLED, JobStatus.CANCELLING, JobStatus.FAILED, JobStatus.SUSPENDED, JobStatus.SUSPENDING);

        //oldest waiting collection id and creation date
        long oldestCreationDate = collection.getCreatedDate();
        String oldestWaitingCollectionId = collection.getId();
        boolean computerAvailable = true;

        //Find oldest collection with matching AD
        for (Collection existingCollection : collections.values()) {
            EccCollection eccCollection = (EccCollection) existingCollection;

            if (existingCollection.getId().equals(collection.getId())) {
                continue;
            }

            for (ComputerDetails computerDetails : existingCollection.getComputers()) {
                EccComputerDetails computer = (EccComputerDetails) computerDetails;

                if (computer.getPlatform() != ComputerPlatform.LDAP) {
                    continue;
                }

                if ((computer.getAdComputerId() != null && computer.getAdComputerId().equals(eccComputer.getAdComputerId())) ||
                        (computer.getAdUserId() != null && computer.getAdUserId().equals(eccComputer.getAdUserId()))) {

                    // Example: this collection was created at 100, and X at 50 shares the AD user
                    // with computer status FINISHED but X.finished is false. computerAvailable
                    // stays true, but the oldest waiting id becomes X, so the result is false. If
                    // X were finished with status FINISHED, the result would be true. The
                    // threshold moves to each older unfinished match, so matches newer than it are
                    // then ignored, and the map's id order decides which is seen first.
                    if (existingCollection.getCreatedDate() < oldestCreationDate) {
                        //The computer is still in use by an older collection
                        if (computerAvailable && computer.getStatus() != null && !finishedStates.contains(computer.getStatus())) {
                            computerAvailable = false;
                        }

                        if (!eccCollection.getFinished() || !finishedStates.contains(eccCollection.getStatus())) {
                            oldestWaitingCollectionId = existingCollection.getId();
                            oldestCreationDate = existingCollection.getCreatedDate();
                        }
                    }
                }
            }
        }

        return computerAvailable && oldestWaitingCollectionId.equals(collection.getId());
    }

    // Write guard used after state changes. It hashes the collection and, only when the hash
    // differs from the stored one or none is stored, stores the new hash, updates the row, tracks
    // utilization, and clears both the list cache and this collection's cache. For example, a
    // second call with no field changed computes the same hash and returns without touching the
    // DAO or the caches.
    public void updateCollectionDetails(Collection model) {
        String cachedHash = collectionHashes.get(model.getId());
        String runningCollectionHash = ResponseCache.getInstance().hashObject(model);

        if (cachedHash == null || !cachedHash.equals(runningCollectionHash)) {
            collectionHashes.put(model.getId(), runningCollectionHash);
            schedulerApplication.getSchedulerConfigurationDao().updateCollection(model);

            trackCollectionUtilization(model);

            //Reset collection
            ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTIONS, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION, model.getId());
        }
    }

    // Writes the utilization record with an insert first; on any StatementException from the
    // insert it calls updateCollection instead. The same record is then wrapped in a
    // UtilizationRecords with a fresh id and passed to the licence session's asynchronous tracker.
    private void trackCollectionUtilization(Collection model) {
        com.selmevik.automate.utils.utilization.Collection utilizationCollection = getCollectionUtilization(model);

        try {
            schedulerApplication.getUtilizationDaoV2().addCollection(utilizationCollection);
        } catch (StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateCollection(utilizationCollection);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        // This local set shadows the collections field and holds only the single record just
        // built.
        Set<com.selmevik.automate.utils.utilization.Collection> collections = new HashSet<>();
        collections.add(utilizationCollection);
        utilizationRecords.setCollections(collections);
        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
}
