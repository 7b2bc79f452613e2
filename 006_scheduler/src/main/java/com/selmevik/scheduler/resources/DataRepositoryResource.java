/*
 * Exposes data repositories over REST and keeps them in an in-memory map keyed by ID. The map is
 * loaded from the configuration DAO at startup and kept in step with it on every add, update and
 * delete. Most endpoints check the module licence, find the repository in the map, check the
 * caller's permission through the security policy utility, and then read or change it. Changes are
 * written back to the DAO, reset the response cache keys and fire a webhook event. Background
 * tasks and the update endpoints share updateUsableSpace, so error status, persistence and cache
 * invalidation follow one path. The file listing and file size endpoints confine requested paths
 * to the repository root before touching the file system.
 */
package com.selmevik.scheduler.resources;

import com.azure.storage.blob.BlobServiceAsyncClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.models.BlobContainerItem;
import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.dataset.AzureStorageAccount;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.DataRepositoryFile;
import com.selmevik.automate.utils.models.api.dataset.DataRepositorySubmission;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetPathFormat;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.models.api.dataset.FileNode;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.dataset.UsableSpace;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.utilizationv2.UtilizationDao;
import com.selmevik.scheduler.utils.AzureStorageAccountUtils;
import com.selmevik.scheduler.utils.DatasetUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * Handles all data repository operations.
 */
@Path("/v1/scheduler/resources/dataRepository")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DataRepositoryResource {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DataRepositoryResource.class);
    /**
     * Localized text from the SchedulerText bundle, used for the messages stored on a repository's
     * status. HTTP error bodies come instead from the keys passed to ExceptionUtils.toResponse.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Single access point to the DAOs, the executor, the licence and security utilities and the
     * sibling resources; every endpoint reaches shared services through it.
     */
    private final SchedulerApplication schedulerApplication;
    /**
     * In-memory copy of every repository, keyed by ID. The scheduled tasks iterate it while
     * request threads put and remove entries, and ConcurrentHashMap iterators do not throw
     * ConcurrentModificationException. Entries are mutated in place by updateUsableSpace and
     * updateDataRepository, so every reader sees those changes without another lookup.
     */
    private final Map<String, DataRepository> dataRepositories;
    private final DatasetUtils datasetUtils;
    private final AzureStorageAccountUtils azureStorageAccountUtils;

    /**
     * The map starts empty. initializeDataRepositoriesFromStore must run before any endpoint or
     * the health check can see a repository.
     */
    public DataRepositoryResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.dataRepositories = new ConcurrentHashMap<>();
        this.datasetUtils = DatasetUtils.getDatasetUtils(schedulerApplication);
        this.azureStorageAccountUtils = AzureStorageAccountUtils.getInstance(schedulerApplication);
    }

    /**
     * Initialize all data repositories from the database.
     */
    public void initializeDataRepositoriesFromStore() {
        LOGGER.info("Initializing Data Repositories from store");
        List<DataRepository> dataRepositories = schedulerApplication.getSchedulerConfigurationDao().getDataRepositories();

        for (DataRepository dataRepository : dataRepositories) {
            // Azure storage account repositories keep a null flag. Every other type gets true set
            // on the object and written back to the DAO, so later startups find the flag already
            // set and skip this write.
            if (dataRepository.getType() != DatasetType.AZURE_STORAGE_ACCOUNT && dataRepository.getComputeFileSystemUsableSpace() == null) {
                // default to computing the file system usable space when the option is not set
                dataRepository.setComputeFileSystemUsableSpace(true);
                schedulerApplication.getSchedulerConfigurationDao().updateDataRepository(dataRepository);
            }
            // Putting by ID means a repeated call overwrites entries rather than duplicating them;
            // entries already in the map but absent from the store stay.
            this.dataRepositories.put(dataRepository.getId(), dataRepository);
        }
    }

    /**
     * Start a task that checks the Azure storage accounts once and a task that periodically updates the usable space of managed data repositories.
     */
    public void initializeDataRepositoryHealthCheck() {
        // check the credentials of the Azure Storage Accounts
        schedulerApplication.getScheduledExecutorService().submit(() -> {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Data Repository Health Check - testing azure storage account credentials with a get containers request");
            }

            // This pass runs once, on an executor thread. For each Azure repository, getProperties
            // is subscribed to without blocking, so the loop does not wait on the network. An
            // error arrives later on a client callback thread and stores the localized message on
            // the repository status. A success leaves the status untouched.
            for (DataRepository dataRepository : dataRepositories.values()) {
                if (dataRepository.getType() == DatasetType.AZURE_STORAGE_ACCOUNT) {
                    try {
                        BlobServiceAsyncClient blobServiceAsyncClient = azureStorageAccountUtils.getBlobServiceAsyncClient(dataRepository.getAzureStorageAccount());
                        blobServiceAsyncClient.getProperties().subscribe(
                                success -> { },
                                error -> dataRepository.getStatus().setError(iu.getFormattedString(
                                        "DataRepositoryResource.ErrorAccessingAzureStorageAccount", error)));
                    } catch (Exception e) {
                        // Catches failures raised before any request is sent, such as while
                        // building the client; the error callback above never sees these.
                        dataRepository.getStatus().setError(iu.getFormattedString(
                                "DataRepositoryResource.ErrorAccessingAzureStorageAccount", e));
                    }
                }
            }
        });

        // periodically updates the usable space of managed repositories
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Data Repository Health Check - updating usable space for all managed repositories");
            }
            // Only MANAGED repositories are refreshed here; IN_PLACE and Azure repositories are
            // never measured by this task. The initial delay of 0 runs the first pass at once.
            // scheduleWithFixedDelay then waits the configured number of milliseconds after each
            // pass ends, so passes never overlap.
            for (DataRepository dataRepository : dataRepositories.values()) {
                if (dataRepository.getType() == DatasetType.MANAGED) {
                    updateUsableSpace(dataRepository);
                }
            }
        }, 0L, schedulerApplication.getConfiguration().getDataRepositoryUsableSpaceInterval(), TimeUnit.MILLISECONDS);
    }

    /**
     * Updates the usable space of the given data repository.
     *
     * @param dataRepository The data repository to update the usable space for.
     */
    public void updateUsableSpace(DataRepository dataRepository) {
        boolean changed;
        try {
            // The old value is captured before the setter replaces it, because the comparison
            // below needs both values.
            UsableSpace oldUsableSpace = dataRepository.getUsableSpace();
            dataRepository.setUsableSpace(datasetUtils.getRepositoryUsableSpace(dataRepository));
            UsableSpace usableSpace = dataRepository.getUsableSpace();
            // Counts as changed when there was no old value, or when either effective value is
            // non-null and differs from the other. Examples: old 500 and new 500 give false; old
            // 500 and new null give true through the last clause; old null and new null give
            // false. A null oldUsableSpace short-circuits the first clause, so its getter is never
            // reached.
            changed = (oldUsableSpace == null ||
                    (usableSpace.getEffectiveUsableSpace() != null && !usableSpace.getEffectiveUsableSpace().equals(oldUsableSpace.getEffectiveUsableSpace())) ||
                    (oldUsableSpace.getEffectiveUsableSpace() != null && !oldUsableSpace.getEffectiveUsableSpace().equals(usableSpace.getEffectiveUsableSpace())));
            // A successful read clears any earlier ERROR, whatever set it, and forces a write so
            // the stored status recovers too.
            if (dataRepository.getStatus().getCode() == State.ERROR) {
                dataRepository.getStatus().reset();
                changed = true;
            }
        } catch (IOException e) {
            // On IOException the localized error is set and the repository is still persisted, so
            // later reads see the error. The previous usable space stays in place, because
            // setUsableSpace was never reached.
            LOGGER.error("Exception calculating usableSpace for data repository: " + dataRepository.getId(), e);
            dataRepository.getStatus().setError(iu.getFormattedString("DataRepositoryResource.ExceptionGettingUsableSpace", e));
            changed = true;
        }
        if (changed) {
            // Persisting and then resetting both the single-repository key and the list key (empty
            // ID) makes cached responses for this repository and for the list stale.
            schedulerApplication.getSchedulerConfigurationDao().updateDataRepository(dataRepository);
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepository.getId());
            ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
        }
    }

    /**
     * Makes a request to the licencer service to track this data repository.
     *
     * @param dataRepositoryModel The data repository model to track.
     */
    private void trackDataRepositoryUtilization(DataRepository dataRepositoryModel) {
        // The utilization model is a different class from the API model despite sharing its simple
        // name. Only ID, name and path are copied into it.
        com.selmevik.automate.utils.utilization.DataRepository dataRepository = new com.selmevik.automate.utils.utilization.DataRepository();
        dataRepository.setDataRepositoryId(dataRepositoryModel.getId());
        dataRepository.setDataRepositoryName(dataRepositoryModel.getName());
        dataRepository.setDataRepositoryLocation(dataRepositoryModel.getPath());

        UtilizationDao utilization = schedulerApplication.getUtilizationDaoV2();
        // Any StatementException from the insert is answered with an update. This makes the call
        // an upsert, so both the add and the update endpoints can use this method.
        try {
            utilization.addDataRepository(dataRepository);
        } catch (StatementException e) {
            utilization.updateDataRepository(dataRepository);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        // Each call sends a fresh record with a random UUID that holds just this one repository.
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<com.selmevik.automate.utils.utilization.DataRepository> dataRepositories = new HashSet<>();
        utilizationRecords.setDataRepositories(dataRepositories);
        dataRepositories.add(dataRepository);

        // The record is handed to the asynchronous tracking call, and this method returns without
        // waiting for a result.
        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Get data repository by its ID.
     *
     * @param id The ID of the data repository to get.
     * @return The data repository with the specified ID.
     */
    public DataRepository getDataRepository(String id) {
        // Returns the live map entry, not a copy, or null for an unknown ID. A caller that mutates
        // it changes what every endpoint serves.
        return dataRepositories.get(id);
    }

    /**
     * Get all data repositories.
     *
     * @return All data repositories.
     */
    public Collection<DataRepository> getDataRepositories() {
        // A live view of the map values: entries added or removed later show up in it, and
        // iterating it never throws ConcurrentModificationException.
        return dataRepositories.values();
    }

    /**
     * Update the usable space of the given data repository.
     *
     * @param user The current user.
     * @param dataRepository The data repository to test.
     * @return The data repository with the updated usable space.
     */
    @Operation(tags = "Resources", operationId = "TestDataRepository",
            summary = "Test Data Repository", description = "Update data repository usable space",
            responses = @ApiResponse(description = "The repository with the updated usable space",
                    content = @Content(schema = @Schema(implementation = DataRepository.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/usableSpace")
    @POST
    public Response testRepositoryUsableSpace(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The Data Repository to test",
                    schema = @Schema(implementation = DataRepositorySubmission.class)) DataRepository dataRepository) {

        // The return values of both licence checks are ignored, so any refusal has to surface as
        // an exception before the permission check.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        // verify user has permissions to modify data repositories
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // The check uses built-in scopes rather than the submitted repository. MODIFY on either
        // the resources scope or the all-data-repositories scope is enough to pass.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // validate submitted data repository
        String path = dataRepository.getPath().trim();
        // The trimmed path is used only for this check and for the error message. The submitted
        // repository keeps its untrimmed path, and that untrimmed path is what
        // getRepositoryUsableSpace receives.
        if (!FileUtils.isPathAbsolute(path)) {
            return ExceptionUtils.toResponse("dataRepositoryInvalidPath", new HashMap<String, String>() {{
                put("path", path);
            }});
        }

        try {
            // The submitted repository is only measured. Nothing here touches the map, the DAO or
            // the cache, so the call can be repeated without side effects on stored state.
            dataRepository.setUsableSpace(datasetUtils.getRepositoryUsableSpace(dataRepository));
        } catch (IOException e) {
            LOGGER.error("Exception calculating usableSpace for data repository: " + dataRepository.getId(), e);
            // The error is set on the status first so that the same localized message can be read
            // back into the 503 body.
            dataRepository.getStatus().setError(iu.getFormattedString("DataRepositoryResource.ExceptionGettingUsableSpace", e));
            return ExceptionUtils.toResponse("errorGettingDatasetUsableSpace", new HashMap<String, String>() {{
                put("exception", dataRepository.getStatus().getMessage());
            }}, Response.Status.SERVICE_UNAVAILABLE);
        }

        // The entity is the submitted object with usableSpace filled in; no user permissions are
        // applied to it.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(dataRepository).build();
    }

    /**
     * Update the usable space of the given data repository.
     *
     * @param user The current user.
     * @param dataRepositoryId The ID of the data repository to test.
     * @return The data repository with the updated usable space.
     */
    @Operation(tags = "Resources", operationId = "TestDataRepository",
            summary = "Test Data Repository", description = "Attempt to write to the data repository path",
            responses = @ApiResponse(description = "The repository with the updated usable space",
                    content = @Content(schema = @Schema(implementation = DataRepository.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{dataRepositoryId}/usableSpace")
    @GET
    public Response computeRepositoryUsableSpace(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the Data Repository to test")
            @PathParam("dataRepositoryId") String dataRepositoryId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        // verify the data repository exists
        DataRepository originalDataRepository = dataRepositories.get(dataRepositoryId);
        // Unlike the POST test, this works on a stored repository, so an unknown ID yields 404
        // before any permission check.
        if (originalDataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                put("dataRepositoryId", dataRepositoryId);
            }}, Response.Status.NOT_FOUND);
        }

        // verify user has the modify permission on this data repository
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository).getUserPermissions();
        // Permission comes from the stored repository's own policy. setUserPermissions returns a
        // repository carrying this user's permission set, and only that set is used here.
        if (!dataRepositoryPermissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The same method as the background task, so a changed value is persisted and the caches
        // are reset. A failure is not thrown; it is left on the status for the check below.
        updateUsableSpace(originalDataRepository);

        // report the error if the usable space could not be read
        if (originalDataRepository.getStatus().getCode() == State.ERROR) {
            // After updateUsableSpace, ERROR can only mean that this read just failed, because a
            // successful read resets any earlier error.
            LOGGER.error("Failed to get repository usable space");

            return ExceptionUtils.toResponse("errorGettingDatasetUsableSpace", new HashMap<String, String>() {{
                put("exception", originalDataRepository.getStatus().getMessage());
            }}, Response.Status.SERVICE_UNAVAILABLE);
        }

        // Permissions are applied again to build the response entity; the earlier call served only
        // to read the permission set.
        DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Returns the files of the given data repository.
     *
     * @param user The current user.
     * @param request The HTTP servlet request.
     * @param dataRepositoryId The ID of the data repository to get the files for.
     * @param path The path of the file to get. If this is specified then only the files in this path will be returned, otherwise the files in the repository root will be returned.
     * @return A list of data repository files.
     */
    @Operation(tags = "Resources", operationId = "GetDataRepositoryFiles",
            summary = "Get Data Repository Files", description = "Get the data repository files",
            responses = @ApiResponse(description = "The list of files",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileNode.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{dataRepositoryId}/files")
    @GET
    public Response getDataRepositoryFiles(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @PathParam("dataRepositoryId") String dataRepositoryId,
            @QueryParam("path") String path) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // verify the data repository exists
        DataRepository dataRepository = dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                put("dataRepositoryId", dataRepositoryId);
            }}, Response.Status.NOT_FOUND);
        }

        // verify user has the view permission on this data repository
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The stored path is used as it is. addDataRepository saves file-system paths normalized
        // and absolute, which is the form the startsWith check below compares against.
        java.nio.file.Path dataRepositoryPath = Paths.get(dataRepository.getPath());
        java.nio.file.Path parentPath;
        // A null or blank path lists the repository root. A given path is normalized and made
        // absolute, so root/a/../../etc collapses to etc before the check. A relative path
        // resolves against the process working directory, not the repository.
        if (path != null && path.trim().length() != 0) {
            try {
                // Paths.get throws InvalidPathException, which is unchecked, for strings the file
                // system cannot parse. The catch turns it into an error response.
                parentPath = Paths.get(path).normalize().toAbsolutePath();
            } catch (RuntimeException e) {
                LOGGER.error("Could not get files for dataRepository: " + dataRepositoryId + " path: " + path);
                return ExceptionUtils.toResponse("errorScanningDataRepository", e);
            }
        } else {
            parentPath = dataRepositoryPath;
        }

        // verify the file path is a subpath of the data repository
        if (!parentPath.startsWith(dataRepositoryPath)) {
            return ExceptionUtils.toResponse("pathDoesNotBelongToRepository", Response.Status.FORBIDDEN);
        }

        List<DataRepositoryFile> files = new ArrayList<>();
        // Subdirectories become one entry each. Plain files are not listed one by one; they are
        // folded into this single aggregate entry.
        DataRepositoryFile fileAggregate = new DataRepositoryFile();

        // Files.list reads only the immediate children, and its stream holds an open directory
        // handle that try-with-resources closes.
        try (Stream<java.nio.file.Path> dirStream = Files.list(parentPath)) {
            dirStream.forEach(childPath -> {
                try {
                    // Files.isDirectory follows symbolic links by default, so a link to a
                    // directory is listed as a directory. Other entries are counted only when
                    // their attributes report a regular file.
                    if (Files.isDirectory(childPath)) {
                        DataRepositoryFile file = new DataRepositoryFile(childPath);
                        files.add(file);
                    } else {
                        BasicFileAttributes attr = Files.readAttributes(childPath, BasicFileAttributes.class);
                        if (attr.isRegularFile() && !attr.isSymbolicLink() && !attr.isOther()) {
                            fileAggregate.addFile(attr);
                        }
                    }
                } catch (IOException e) {
                    // An unreadable child is logged and skipped, so one bad entry does not fail
                    // the whole listing.
                    LOGGER.error("Failed to read file: " + childPath, e);
                }
            });
        } catch (IOException e) {
            LOGGER.error("Could not get files for dataRepository: " + dataRepositoryId + " path: " + parentPath);
            return ExceptionUtils.toResponse("errorScanningDataRepository", e);
        }

        // The aggregate is named and placed first only when at least one file was counted, so a
        // folder holding only subfolders returns just those. The remaining order follows
        // Files.list, which does not sort.
        if (fileAggregate.getFileCount() > 0) {
            fileAggregate.generateName();
            files.add(0, fileAggregate);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(files).build();
    }

    /**
     * Returns the approximate size and an error flag of the specified path.
     *
     * @param user The current user.
     * @param request The HTTP servlet request.
     * @param dataRepositoryId The ID of the data repository to get the files for.
     * @param path The path of the file to compute the size from.
     * @return An object with the approximate size and an error field ('size' and 'error' fields respectively).
     */
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{dataRepositoryId}/fileSize")
    @GET
    public Response getDataRepositoryFileSize(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @PathParam("dataRepositoryId") String dataRepositoryId,
            @QueryParam("path") String path) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // verify the data repository exists
        DataRepository dataRepository = dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                put("dataRepositoryId", dataRepositoryId);
            }}, Response.Status.NOT_FOUND);
        }

        // verify user has the view permission on this data repository
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // Unlike the listing endpoint, a missing or blank path is rejected with 400 instead of
        // defaulting to the root.
        if (path == null || path.trim().length() == 0) {
            return ExceptionUtils.toResponse("pathMissing", Response.Status.BAD_REQUEST);
        }

        java.nio.file.Path dataRepositoryPath = Paths.get(dataRepository.getPath());
        java.nio.file.Path filePath = Paths.get(path).normalize().toAbsolutePath();

        // verify the file path is a subpath of the data repository
        if (!filePath.startsWith(dataRepositoryPath)) {
            return ExceptionUtils.toResponse("pathDoesNotBelongToRepository", Response.Status.FORBIDDEN);
        }

        FileSize fileSize = new FileSize();
        try {
            // walkFileTree is called without FOLLOW_LINKS, so the walk does not descend into the
            // targets of symbolic links.
            Files.walkFileTree(filePath, new SimpleFileVisitor<java.nio.file.Path>() {
                @Override
                public FileVisitResult preVisitDirectory(java.nio.file.Path dir, BasicFileAttributes attrs) throws IOException {
                    // Skipping the subtree means none of the files under that directory are added
                    // to the total.
                    if (attrs.isSymbolicLink() || attrs.isOther()) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return super.preVisitDirectory(dir, attrs);
                }

                @Override
                public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException {
                    // Each visited file adds its size in bytes. For example, files of 100 and 250
                    // bytes give 350. The total is approximate, because files can change during
                    // the walk and unreadable subtrees are left out.
                    fileSize.add(attrs.size());
                    return super.visitFile(file, attrs);
                }

                @Override
                public FileVisitResult visitFileFailed(java.nio.file.Path file, IOException exc) {
                    // Only a failure on the requested path itself sets the error flag, meaning
                    // nothing could be measured. Failures deeper in the tree are logged and
                    // skipped, and the partial size is still returned with error false.
                    if (file.equals(filePath)) {
                        fileSize.setError(true);
                    }
                    LOGGER.error(exc.getClass() + " " + dataRepositoryId + " path: " + file);
                    return FileVisitResult.SKIP_SUBTREE;
                }
            });
        } catch (IOException e) {
            // An IOException that escapes the walk returns an error response instead of the
            // partial size.
            fileSize.setError(true);
            LOGGER.error(e.getClass() + " " + dataRepositoryId + " path: " + filePath);
            return ExceptionUtils.toResponse("errorCalculatingFileSize", e);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(fileSize).build();
    }

    /**
     * Accumulator that the size endpoint returns directly as its entity. size starts at 0 and
     * error at false. walkFileTree calls the visitor on the requesting thread, so add only ever
     * runs on one thread.
     */
    private static class FileSize {

        private boolean error;
        private long size;

        public void add(long size) {
            // Plain long addition; it would only wrap to a negative value past Long.MAX_VALUE
            // bytes, about 9.2 exabytes.
            this.size += size;
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Use the Azure Storage SDK to get the containers under an Azure Storage Account.
     *
     * @param user The current user.
     * @param request The HTTP servlet request.
     * @param dataRepositoryId The ID of the data repository.
     * @return A list of azure storage containers.
     */
    @Operation(tags = "Resources", operationId = "GetAzureStorageAccountContainers",
            summary = "Get Azure Storage Account Containers", description = "Get the azure storage account containers",
            responses = @ApiResponse(description = "The list of data file notes in the repository",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileNode.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{dataRepositoryId}/azureStorageAccountContainers")
    @GET
    public Response getAzureStorageAccountContainers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @PathParam("dataRepositoryId") String dataRepositoryId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // verify the data repository exists
        DataRepository dataRepository = dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                put("dataRepositoryId", dataRepositoryId);
            }}, Response.Status.NOT_FOUND);
        }

        // verify user has the view permission on this data repository
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        try {
            AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
            BlobServiceClient blobServiceClient = azureStorageAccountUtils.getBlobServiceClient(azureStorageAccount);
            // listBlobContainers returns a paged iterable, and collecting its stream fetches every
            // page before the hash is taken. The containers are therefore always listed, even when
            // the cache then answers.
            List<BlobContainerItem> blobContainers = blobServiceClient.listBlobContainers().stream().collect(Collectors.toList());
            // The hash of the container list serves as the ETag, so it changes only when the list
            // of containers changes.
            String lastHash = ResponseCache.getInstance().hashObject(blobContainers);

            try {
                // getResponse is tried first with the hash and the request. A CacheException means
                // it could not answer, and the full list is then returned with the hash as its
                // ETag.
                return ResponseCache.getInstance().getResponse(lastHash, request);
            }  catch (CacheException e) {
                return Response.status(Response.Status.OK)
                        .header(HttpHeaders.ETAG, lastHash)
                        .type(MediaType.APPLICATION_JSON_TYPE).entity(blobContainers).build();
            }
        } catch (Exception e) {
            // The outer catch covers client creation, listing and hashing. Any failure becomes an
            // error response carrying the exception's printable message.
            LOGGER.error("Failed to get Azure storage account containers for: " + dataRepository.getName(), e);
            return ExceptionUtils.toResponse("errorGettingAzureStorageAccountContainers", new HashMap<String, String>() {{
                put("exception", ExceptionUtils.getExceptionPrintableMessage(e));
            }});
        }
    }

    /**
     * Get the file tree of all the client, matter and dataset paths on the given data repository.
     *
     * @param user The current user.
     * @param request The HTTP servlet request.
     * @param dataRepositoryId The ID of the data repository to get the file tree for.
     * @param viewPaths Whether to fill the path attribute of the file nodes.
     * @return A list of file nodes where each node is a client, matter or dataset.
     */
    @Operation(tags = "Resources", operationId = "GetDataRepositoryFileTree",
            summary = "Get Data Repository File Tree", description = "Get the data repository file tree",
            responses = @ApiResponse(description = "The list of data file notes in the repository",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileNode.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{dataRepositoryId}/fileTree")
    @GET
    public Response getDataRepositoryFileTree(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @PathParam("dataRepositoryId") String dataRepositoryId,
            @QueryParam("viewPaths") boolean viewPaths) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // verify the data repository exists
        DataRepository dataRepository = dataRepositories.get(dataRepositoryId);
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                put("dataRepositoryId", dataRepositoryId);
            }}, Response.Status.NOT_FOUND);
        }

        // verify user has the view permission on this data repository
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // The tree has three levels: client, matter and dataset. It is built only from non-expired
        // datasets whose repository ID matches, and sizes and file counts roll up from datasets to
        // matters to clients.
        List<FileNode> clientNodes = new ArrayList<>();

        List<Client> clients = new ArrayList<>(schedulerApplication.getClientResource().getClients());
        // Each level is sorted case-insensitively by name, which fixes the response order.
        clients.sort(Comparator.comparing(Client::getName, String.CASE_INSENSITIVE_ORDER));

        // if the user doesn't have access to a client that has datasets
        // in the data repository, add an empty node to the file tree
        boolean addNonViewableClient = false;

        for (Client client : clients) {
            // Collects the path formats seen under this client. The client gets a path only when
            // all of its viewable datasets share one format.
            Set<DatasetPathFormat> clientDatasetPathFormats = new HashSet<>();

            List<Matter> matters = new ArrayList<>(schedulerApplication.getClientResource().getClientMatters(client.getId()));
            matters.sort(Comparator.comparing(Matter::getName, String.CASE_INSENSITIVE_ORDER));

            Set<Permission> clientPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions();
            // A client the user cannot view is never shown by name. If any of its matters holds a
            // matching dataset, one placeholder is added at the very end of the list, however many
            // such clients exist. Both branches continue, so the rest of the loop only ever
            // handles viewable clients.
            if (!clientPermissions.contains(Permission.VIEW)) {
                // check if the client has any datasets in this data repository
                boolean hasDatasets = matters.stream().anyMatch(matterModel ->
                        schedulerApplication.getClientResource().getMatterDatasets(matterModel.getId()).stream()
                                .anyMatch(datasetModel -> !datasetModel.isExpired() && dataRepositoryId.equals(datasetModel.getDataRepositoryId())));
                if (hasDatasets) {
                    addNonViewableClient = true;
                    continue;
                }

                // the client has no datasets in this data repository
                continue;
            }

            // The client node is built up first and added to the result only if some matter held a
            // matching dataset.
            FileNode clientNode = new FileNode(client.getName(), true);
            boolean addClientNode = false;

            // the size of the client node (aggregate of the matter sizes)
            long clientSize = 0;
            long clientFileCount = 0;

            // if the user doesn't have access to a matter that has datasets
            // in the data repository, add an empty node to the file tree
            boolean addNonViewableMatter = false;

            for (Matter matter : matters) {
                Set<DatasetPathFormat> matterDatasetPathFormats = new HashSet<>();

                List<Dataset> datasets = schedulerApplication.getClientResource().getMatterDatasets(matter.getId()).stream()
                        .filter(datasetModel -> !datasetModel.isExpired() && dataRepositoryId.equals(datasetModel.getDataRepositoryId()))
                        .sorted(Comparator.comparing(Dataset::getName, String.CASE_INSENSITIVE_ORDER))
                        .collect(Collectors.toList());
                // Matters without matching datasets are left out completely, even when the user
                // can view them.
                if (datasets.size() == 0) {
                    continue;
                }

                // This is set before the matter permission check. A client whose only matching
                // datasets lie in hidden matters therefore still appears, holding just a
                // placeholder child.
                addClientNode = true;

                Set<Permission> matterPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions();
                // A hidden matter adds nothing to the client's size or file count, because the
                // loop continues before any totals are summed.
                if (!matterPermissions.contains(Permission.VIEW)) {
                    addNonViewableMatter = true;
                    continue;
                }

                FileNode matterNode = new FileNode(matter.getName(), true);
                clientNode.getChildren().add(matterNode);

                // the size of the matter node (aggregate of the dataset sizes)
                long matterSize = 0;
                long matterFileCount = 0;

                for (Dataset dataset : datasets) {
                    FileNode datasetNode = new FileNode(dataset.getName(), false);
                    matterNode.getChildren().add(datasetNode);
                    DatasetPathFormat pathFormat = dataset.getPathFormat();
                    // A dataset without a path format is grouped as IDS_FULL when deciding whether
                    // a matter or client path can be shown.
                    if (pathFormat == null) {
                        pathFormat = DatasetPathFormat.IDS_FULL;
                    }
                    matterDatasetPathFormats.add(pathFormat);
                    clientDatasetPathFormats.add(pathFormat);

                    if (viewPaths) {
                        // Dataset paths are filled only on request. The same DatasetUtils factory
                        // as the field is used, and the path is made absolute.
                        datasetNode.setPath(DatasetUtils.getDatasetUtils(schedulerApplication).getDatasetPath(dataset).toAbsolutePath().toString());
                    }

                    // Size and file count come from datasetUtils by dataset ID and are summed into
                    // the matter totals. For example, datasets of 10 and 30 bytes give a matter
                    // size of 40.
                    datasetNode.setSize(datasetUtils.getDatasetSize(dataset.getId()));
                    matterSize += datasetNode.getSize();
                    datasetNode.setFileCount(datasetUtils.getDatasetFilesCount(dataset.getId()));
                    matterFileCount += datasetNode.getFileCount();
                }

                // getMatterPath takes a single format, so a matter path is set only when exactly
                // one format was seen. With mixed formats, or when getMatterPath returns null, the
                // matter node has no path.
                if (viewPaths && matterDatasetPathFormats.size() == 1) {
                    java.nio.file.Path matterPath = DatasetUtils.getDatasetUtils(schedulerApplication).getMatterPath(dataRepository, matter, matterDatasetPathFormats.iterator().next());
                    if (matterPath != null) {
                        matterNode.setPath(matterPath.toAbsolutePath().toString());
                    }
                }

                // Matter totals then feed the client totals in the same way the dataset totals fed
                // the matter.
                matterNode.setSize(matterSize);
                clientSize += matterNode.getSize();
                matterNode.setFileCount(matterFileCount);
                clientFileCount += matterNode.getFileCount();
            }

            if (addNonViewableMatter) {
                // A single placeholder child is appended after the viewable matters, however many
                // matters were hidden.
                clientNode.getChildren().add(new FileNode());
            }

            clientNode.setSize(clientSize);
            clientNode.setFileCount(clientFileCount);

            if (addClientNode) {
                clientNodes.add(clientNode);

                // The client path follows the same single-format rule, counting formats across the
                // datasets of all viewable matters of this client.
                if (viewPaths && clientDatasetPathFormats.size() == 1) {
                    java.nio.file.Path clientPath = DatasetUtils.getDatasetUtils(schedulerApplication).getClientPath(dataRepository, client, clientDatasetPathFormats.iterator().next());
                    if (clientPath != null) {
                        clientNode.setPath(clientPath.toAbsolutePath().toString());
                    }
                }
            }
        }

        if (addNonViewableClient) {
            // The client placeholder always goes last, after all the sorted clients.
            clientNodes.add(new FileNode());
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(clientNodes).build();
    }

    /**
     * Get all data repositories.
     *
     * @param user The current user.
     * @param request The HTTP servlet request.
     * @return A list of all data repositories.
     */
    @Operation(tags = "Resources", operationId = "GetDataRepositories",
            summary = "Get Data Repositories", description = "Get the list of data repositories",
            responses = @ApiResponse(description = "The list of data repositories",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = DataRepository.class)))))
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getDataRepositories(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // The list key with an empty ID is the same key that add, update, delete and
        // updateUsableSpace reset. A configured maximum validity is passed along with it.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_REPOSITORIES, "",
                schedulerApplication.getConfiguration().getDataRepositoryResponseCacheMaxValidity());
        try {
            // return the cached response if it has not changed
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            // filter for only data repositories the user has at least the view permission
            List<DataRepository> allowedDataRepositories = new ArrayList<>();
            for (DataRepository dataRepository : dataRepositories.values()) {
                // Only repositories the user can VIEW are kept. The returned items are the
                // setUserPermissions results rather than the raw map entries, so they carry this
                // user's permissions.
                DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedDataRepositories.add(result);
                }
            }
            allowedDataRepositories.sort(Comparator.comparing(DataRepository::getName, String.CASE_INSENSITIVE_ORDER));

            return Response.status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE).entity(allowedDataRepositories).build();
        }
    }

    /**
     * Add a new data repository.
     *
     * @param user The current user.
     * @param dataRepository The data repository to add.
     * @return The data repository that was added.
     */
    @Operation(tags = "Resources", summary = "Add a Data Repository", operationId = "AddDataRepository",
            description = "Add a new data repository",
            responses = {@ApiResponse(description = "The data repository that was added",
                            content = @Content(schema = @Schema(implementation = DataRepository.class))),
                         @ApiResponse(responseCode = "400", description = "A data repository with the same name already exists")})
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addDataRepository(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The data repository to add",
                    schema = @Schema(implementation = DataRepositorySubmission.class)) DataRepository dataRepository) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        // verify user has global edit permissions to modify data repositories
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // Adding uses the same built-in scope check as the test endpoint: MODIFY on either the
        // resources scope or the all-data-repositories scope.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // verify the name is not null or empty
        if (dataRepository.getName() == null || dataRepository.getName().trim().length() == 0) {
            return ExceptionUtils.toResponse("errorAddingDataRepository", Response.Status.BAD_REQUEST);
        }

        // verify name is unique
        for (DataRepository existingDataRepository : dataRepositories.values()) {
            // The comparison is exact and case-sensitive against the submitted, untrimmed name, so
            // Repo and REPO can both exist.
            if (existingDataRepository.getName().equals(dataRepository.getName())) {
                return ExceptionUtils.toResponse("dataRepositoryNameExists", Response.Status.BAD_REQUEST);
            }
        }

        // Path and limit checks apply only to file-system types; an Azure storage account
        // repository skips them.
        if (dataRepository.getType() == DatasetType.MANAGED || dataRepository.getType() == DatasetType.IN_PLACE) {
            String path = dataRepository.getPath();
            if (!FileUtils.isPathAbsolute(path)) {
                return ExceptionUtils.toResponse("dataRepositoryInvalidPath", new HashMap<String, String>() {{
                    put("path", path);
                }});
            }
            Long quota = dataRepository.getQuota();
            // Null means unset and passes, and zero passes too; only negative values are refused.
            // The three checks below follow the same rule.
            if (quota != null && quota < 0) {
                return ExceptionUtils.toResponse("dataRepositoryNegativeQuota", new HashMap<String, String>() {{
                    put("quota", String.valueOf(quota));
                }});
            }
            Long datasetMaxSize = dataRepository.getDatasetMaxSize();
            if (datasetMaxSize != null && datasetMaxSize < 0) {
                return ExceptionUtils.toResponse("dataRepositoryNegativeDatasetMaxSize", new HashMap<String, String>() {{
                    put("datasetMaxSize", String.valueOf(datasetMaxSize));
                }});
            }
            Long uploadMaxSize = dataRepository.getUploadMaxSize();
            if (uploadMaxSize != null && uploadMaxSize < 0) {
                return ExceptionUtils.toResponse("dataRepositoryNegativeUploadMaxSize", new HashMap<String, String>() {{
                    put("uploadMaxSize", String.valueOf(uploadMaxSize));
                }});
            }
            Long autoExpireInterval = dataRepository.getDatasetAutoExpireInterval();
            if (autoExpireInterval != null && autoExpireInterval < 0) {
                return ExceptionUtils.toResponse("dataRepositoryNegativeAutoExpireInterval", new HashMap<String, String>() {{
                    put("autoExpireInterval", String.valueOf(autoExpireInterval));
                }});
            }

            // The path is saved normalized and absolute, so /data/./repo/ becomes /data/repo. The
            // listing and size endpoints rely on this form for their startsWith checks.
            java.nio.file.Path repositoryPath = Paths.get(path).normalize();
            dataRepository.setPath(repositoryPath.toAbsolutePath().toString());
        }

        switch (dataRepository.getType()) {
            case MANAGED: {
                java.nio.file.Path repositoryPath = Paths.get(dataRepository.getPath());
                try {
                    // createDirectories creates missing parents and succeeds when the directory
                    // already exists. It throws FileAlreadyExistsException when a non-directory
                    // file sits at the path. That catch must precede the IOException catch,
                    // because it is a subclass.
                    Files.createDirectories(repositoryPath);
                    datasetUtils.verifyWritePermissions(repositoryPath);
                } catch (FileAlreadyExistsException e) {
                    return ExceptionUtils.toResponse("pathExistsAndIsNotADirectory", new HashMap<String, String>() {{
                        put("path", repositoryPath.toString());
                    }}, e);
                } catch (InvalidPathException e) {
                    return ExceptionUtils.toResponse("dataRepositoryInvalidPath", new HashMap<String, String>() {{
                        put("path", repositoryPath.toString());
                    }});
                } catch (IOException e) {
                    return ExceptionUtils.toResponse("errorCreatingDataRepository", e);
                }
                break;
            }
            case IN_PLACE: {
                java.nio.file.Path repositoryPath = Paths.get(dataRepository.getPath());
                // An in-place repository must already exist; nothing is created for it. Quota and
                // extension filtering are then switched off, whatever was submitted.
                if (!Files.exists(repositoryPath)) {
                    return ExceptionUtils.toResponse("pathNotFound", new HashMap<String, String>() {{
                        put("path", repositoryPath.toString());
                    }});
                }

                dataRepository.setQuotaEnabled(false);
                dataRepository.setAllowedFileExtensions(null);
                break;
            }
            case AZURE_STORAGE_ACCOUNT:
                // verify we can connect and get properties for this azure storage account
                try {
                    // Any exception while building the client or making the blocking properties
                    // call rejects the repository before anything is stored.
                    AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
                    BlobServiceClient blobServiceClient = azureStorageAccountUtils.getBlobServiceClient(azureStorageAccount);
                    blobServiceClient.getProperties();
                    LOGGER.info("Connected to Azure storage account: " + azureStorageAccount.getAccountUrl());
                } catch (Exception e) {
                    return ExceptionUtils.toResponse("errorAccessingAzureStorageAccount", new HashMap<String, String>() {{
                        put("exception", ExceptionUtils.getExceptionPrintableMessage(e));
                    }});
                }
                break;
        }

        try {
            // Usable space is measured for every type before an ID is assigned. A failure here
            // leaves the map and the DAO untouched.
            dataRepository.setUsableSpace(datasetUtils.getRepositoryUsableSpace(dataRepository));
        } catch (IOException e) {
            return ExceptionUtils.toResponse("errorCreatingDataRepository", e);
        }

        // The ID is always generated on the server and overwrites any submitted ID; setDefaults
        // runs after it.
        dataRepository.setId(UUID.randomUUID().toString());
        dataRepository.setDefaults();

        // The DAO write comes before the map put, so an exception from the DAO leaves the map
        // unchanged.
        schedulerApplication.getSchedulerConfigurationDao().addDataRepository(dataRepository);
        dataRepositories.put(dataRepository.getId(), dataRepository);

        DataRepository eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_REPOSITORY_ADDED,
                eventResult, user.getName());

        // Only the list key is reset; a freshly generated ID cannot have a cached entry of its
        // own.
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");

        // Utilization tracking comes last, after the repository has been stored and announced.
        trackDataRepositoryUtilization(dataRepository);
        DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Update an existing data repository.
     *
     * @param user The current user.
     * @param dataRepositoryId The ID of the data repository to update.
     * @param dataRepository The data repository to update. Fields that need to be updated should be non-null, null fields are ignored.
     * @return The updated data repository.
     */
    @Operation(tags = "Resources", operationId = "UpdateDataRepository",
            summary = "Update Data Repository", description = "Update the data repository with the specified ID",
            responses = @ApiResponse(description = "The updated data repository",
                    content = @Content(schema = @Schema(implementation = DataRepository.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{dataRepositoryId}")
    @PUT
    public Response updateDataRepository(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the data repository to update")
            @PathParam("dataRepositoryId") String dataRepositoryId,
            @Parameter(description = "The information to update the data repository with",
                    schema = @Schema(implementation = DataRepositorySubmission.class)) DataRepository dataRepository) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);

        // verify data repository exists
        DataRepository originalDataRepository = dataRepositories.get(dataRepositoryId);
        if (originalDataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                put("dataRepositoryId", dataRepositoryId);
            }}, Response.Status.NOT_FOUND);
        }

        // verify user has the modify permission on this data repository
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository).getUserPermissions();
        // Updating needs MODIFY on this repository's own policy, not the built-in scopes used by
        // the add endpoint.
        if (!dataRepositoryPermissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // name validation
        String name = dataRepository.getName();
        // A null or blank name means keep the current one. Otherwise the trimmed name must differ,
        // exactly and case-sensitively, from every other repository's name; the repository may
        // keep its own name.
        if (name != null && name.trim().length() > 0) {
            name = name.trim();

            // verify name is unique
            for (DataRepository existingDataRepository : dataRepositories.values()) {
                if (existingDataRepository.getId().equals(dataRepositoryId)) {
                    continue;
                }
                if (existingDataRepository.getName().equals(name)) {
                    return ExceptionUtils.toResponse("dataRepositoryNameExists", Response.Status.BAD_REQUEST);
                }
            }
        }

        // verify the size limits and the expire interval are not negative
        Long quota = dataRepository.getQuota();
        // All validation runs before the first setter, so a refused request leaves the stored
        // repository untouched. These limit checks apply to every type.
        if (quota != null && quota < 0) {
            return ExceptionUtils.toResponse("dataRepositoryNegativeQuota", new HashMap<String, String>() {{
                put("quota", String.valueOf(quota));
            }});
        }
        Long datasetMaxSize = dataRepository.getDatasetMaxSize();
        if (datasetMaxSize != null && datasetMaxSize < 0) {
            return ExceptionUtils.toResponse("dataRepositoryNegativeDatasetMaxSize", new HashMap<String, String>() {{
                put("datasetMaxSize", String.valueOf(datasetMaxSize));
            }});
        }
        Long uploadMaxSize = dataRepository.getUploadMaxSize();
        if (uploadMaxSize != null && uploadMaxSize < 0) {
            return ExceptionUtils.toResponse("dataRepositoryNegativeUploadMaxSize", new HashMap<String, String>() {{
                put("uploadMaxSize", String.valueOf(uploadMaxSize));
            }});
        }
        Long autoExpireInterval = dataRepository.getDatasetAutoExpireInterval();
        if (autoExpireInterval != null && autoExpireInterval < 0) {
            return ExceptionUtils.toResponse("dataRepositoryNegativeAutoExpireInterval", new HashMap<String, String>() {{
                put("autoExpireInterval", String.valueOf(autoExpireInterval));
            }});
        }

        // allow changing Azure Storage account connection
        AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
        AzureStorageAccount originalAzureStorageAccount = originalDataRepository.getAzureStorageAccount();
        // The account is replaced only on an Azure repository, and only when the submitted URL or
        // name differs or a different key is sent. Example: same URL and name with a null key
        // means no change and keeps the stored key; a new URL with a null key returns 400.
        if (originalDataRepository.getType() == DatasetType.AZURE_STORAGE_ACCOUNT && azureStorageAccount != null && (
                originalAzureStorageAccount == null
                || !originalAzureStorageAccount.getAccountUrl().equals(azureStorageAccount.getAccountUrl())
                || !originalAzureStorageAccount.getAccountName().equals(azureStorageAccount.getAccountName())
                || (azureStorageAccount.getAccountKey() != null
                    && !originalAzureStorageAccount.getAccountKey().equals(azureStorageAccount.getAccountKey()))
        )) {
            if (azureStorageAccount.getAccountKey() == null) {
                return ExceptionUtils.toResponse("missingAzureStorageAccountKey", Response.Status.BAD_REQUEST);
            }

            // verify we can connect and get properties for this azure storage account
            try {
                // New credentials are tested with a blocking properties call before they replace
                // the stored account.
                BlobServiceClient blobServiceClient = azureStorageAccountUtils.getBlobServiceClient(azureStorageAccount);
                blobServiceClient.getProperties();
                LOGGER.info("Connected to Azure storage account: " + azureStorageAccount.getAccountUrl());
            } catch (Exception e) {
                return ExceptionUtils.toResponse("errorAccessingAzureStorageAccount", new HashMap<String, String>() {{
                    put("exception", ExceptionUtils.getExceptionPrintableMessage(e));
                }});
            }

            originalDataRepository.setAzureStorageAccount(azureStorageAccount);
        }

        if (name != null && name.trim().length() > 0) {
            originalDataRepository.setName(name);
        }

        if (dataRepository.getDescription() != null) {
            originalDataRepository.setDescription(dataRepository.getDescription());
        }

        // The submitted type gates this block, so a request must name a file-system type to change
        // these fields. The stored type itself is never changed here.
        if (dataRepository.getType() == DatasetType.MANAGED || dataRepository.getType() == DatasetType.IN_PLACE) {
            // Each field is copied only when it is non-null, so omitted fields keep their stored
            // values.
            if (dataRepository.getQuotaEnabled() != null) {
                originalDataRepository.setQuotaEnabled(dataRepository.getQuotaEnabled());
            }

            if (quota != null) {
                originalDataRepository.setQuota(quota);
            }

            boolean recalculateDatasetUsableSpace = false;
            // Changing either dataset max size setting triggers a recalculation of this
            // repository's datasets after the repository itself is measured.
            if (dataRepository.getDatasetMaxSizeEnabled() != null) {
                originalDataRepository.setDatasetMaxSizeEnabled(dataRepository.getDatasetMaxSizeEnabled());
                recalculateDatasetUsableSpace = true;
            }

            if (datasetMaxSize != null) {
                originalDataRepository.setDatasetMaxSize(datasetMaxSize);
                recalculateDatasetUsableSpace = true;
            }

            if (dataRepository.getUploadMaxSizeEnabled() != null) {
                originalDataRepository.setUploadMaxSizeEnabled(dataRepository.getUploadMaxSizeEnabled());
            }

            if (uploadMaxSize != null) {
                originalDataRepository.setUploadMaxSize(uploadMaxSize);
            }

            if (dataRepository.getComputeFileSystemUsableSpace() != null) {
                originalDataRepository.setComputeFileSystemUsableSpace(dataRepository.getComputeFileSystemUsableSpace());
            }

            if (dataRepository.getDatasetAutoHide() != null) {
                originalDataRepository.setDatasetAutoHide(dataRepository.getDatasetAutoHide());
            }

            if (dataRepository.getDatasetAutoArchive() != null) {
                originalDataRepository.setDatasetAutoArchive(dataRepository.getDatasetAutoArchive());
            }

            if (dataRepository.getDatasetAutoArchiveJobError() != null) {
                originalDataRepository.setDatasetAutoArchiveJobError(dataRepository.getDatasetAutoArchiveJobError());
            }

            if (dataRepository.getDatasetAutoArchiveJobSoftError() != null) {
                originalDataRepository.setDatasetAutoArchiveJobSoftError(dataRepository.getDatasetAutoArchiveJobSoftError());
            }

            if (dataRepository.getDatasetAutoArchiveJobWarning() != null) {
                originalDataRepository.setDatasetAutoArchiveJobWarning(dataRepository.getDatasetAutoArchiveJobWarning());
            }

            Set<String> allowedFileExtensions = dataRepository.getAllowedFileExtensions();
            // Extensions are lowercased and stripped of a leading dot or *., blanks are dropped
            // and duplicates collapse in the set. Example: " *.XLSX", ".xlsx", "pdf" and " "
            // become xlsx and pdf. An empty set clears the allowed list; null leaves it as it is.
            if (allowedFileExtensions != null) {
                Set<String> normalizedFileExtensions = new HashSet<>();
                for (String fileExtension : allowedFileExtensions) {
                    String normalizedExtension = normalizeFileExtension(fileExtension);
                    if (normalizedExtension.length() > 0) {
                        normalizedFileExtensions.add(normalizedExtension);
                    }
                }
                originalDataRepository.setAllowedFileExtensions(normalizedFileExtensions);
            }

            // Unlike the fields above, the auto-expire interval is copied even when null, so
            // omitting it clears any stored interval.
            originalDataRepository.setDatasetAutoExpireInterval(autoExpireInterval);

            // Here the stored type decides. In-place repositories get quota and extension
            // filtering switched off again, overriding anything copied above.
            if (originalDataRepository.getType() == DatasetType.IN_PLACE) {
                originalDataRepository.setQuotaEnabled(false);
                originalDataRepository.setAllowedFileExtensions(null);
            }

            // The repository is measured with the new settings. If the value or status changed, it
            // is written and the caches are reset; the full write below happens either way.
            updateUsableSpace(originalDataRepository);

            if (recalculateDatasetUsableSpace) {
                Set<String> matterIds = new HashSet<>();
                // set new usable space for the datasets under this data repository
                for (Dataset dataset : schedulerApplication.getDatasetResource().getDatasets()) {
                    if (dataRepositoryId.equals(dataset.getDataRepositoryId())) {
                        dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
                        matterIds.add(dataset.getMatterId());
                    }
                }

                // reset caches for datasets under matters that include datasets that have been updated
                for (String matterId : matterIds) {
                    ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, matterId);
                }
            }
        }

        // The repository is persisted for every type after all in-memory changes. The map holds
        // this same object, so no put is needed.
        schedulerApplication.getSchedulerConfigurationDao().updateDataRepository(originalDataRepository);

        // Tracking repeats on update so the utilization copy picks up a changed name.
        trackDataRepositoryUtilization(originalDataRepository);

        DataRepository eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_REPOSITORY_MODIFIED,
                eventResult, user.getName());

        // reset cached response for this data repository and all data repositories
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepositoryId);
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");

        DataRepository result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalDataRepository);
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Take a file extension in the format of *.xlsx or .xlsx and convert it to xlsx.
     *
     * @param fileExtension The file extension to normalise.
     * @return The normalised file extension.
     */
    private String normalizeFileExtension(String fileExtension) {
        // Only one prefix is removed, and *. is checked before the single dot. So *.xlsx gives
        // xlsx rather than .xlsx, while ..xlsx gives .xlsx.
        String normalizedFileExtension = fileExtension.trim().toLowerCase();
        if (normalizedFileExtension.startsWith("*.")) {
            return normalizedFileExtension.substring(2);
        }
        if (normalizedFileExtension.startsWith(".")) {
            return normalizedFileExtension.substring(1);
        }
        return normalizedFileExtension;
    }

    /**
     * Delete a data repository.
     *
     * @param user The current user.
     * @param dataRepositoryId The ID of the data repository to delete.
     * @return The deletion status.
     */
    @Operation(tags = "Resources", operationId = "DeleteDataRepository",
            summary = "Delete Data Repository", description = "Delete the data repository with the specified ID",
            responses = {@ApiResponse(description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                         @ApiResponse(responseCode = "404", description = "Cannot find data repository with the specified ID")})
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{dataRepositoryId}")
    @DELETE
    public Response deleteDataRepository(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "The ID of the data repository to delete")
            @PathParam("dataRepositoryId") String dataRepositoryId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // verify data repository exists
        DataRepository dataRepository = schedulerApplication.getSchedulerConfigurationDao().getDataRepository(dataRepositoryId);
        // The repository is read from the DAO rather than the map, so a row that is stored but
        // absent from the map can still be deleted.
        if (dataRepository == null) {
            return ExceptionUtils.toResponse("cannotFindDataRepository", new HashMap<String, String>() {{
                put("dataRepositoryId", dataRepositoryId);
            }}, Response.Status.NOT_FOUND);
        }

        // verify user has the modify permission on this data repository
        Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
        if (!dataRepositoryPermissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // verify the data repository is not used by any datasets
        boolean doesRepositoryHaveDatasets = schedulerApplication.getDatasetResource().getDatasets().stream()
                .anyMatch(dataset -> !dataset.isDeleted() && !dataset.isExpired() && dataRepositoryId.equals(dataset.getDataRepositoryId()));
        // Only live datasets block deletion; deleted or expired ones that reference this
        // repository do not. A managed repository gets its own message.
        if (doesRepositoryHaveDatasets) {
            if (dataRepository.getType() == DatasetType.MANAGED) {
                return ExceptionUtils.toResponse("cannotDeleteManagedDataRepositoryUsedInDataset", Response.Status.BAD_REQUEST);
            }
            return ExceptionUtils.toResponse("cannotDeleteDataRepositoryUsedInDataset", Response.Status.BAD_REQUEST);
        }

        // verify the data repository is not used by any purview collections as the storage account
        boolean isRepositoryUsedInPurviewCollections = schedulerApplication.getPurviewCollectionResource().getPurviewCollections().stream()
                .anyMatch(purviewCollection -> dataRepositoryId.equals(purviewCollection.getExportOptions().getAzureStorageAccountDataRepositoryId()));
        // Deletion is also refused while any collection from getPurviewCollections names this
        // repository as its export storage account, whatever that collection's state.
        if (isRepositoryUsedInPurviewCollections) {
            return ExceptionUtils.toResponse("cannotDeleteDataRepositoryUsedInPurviewCollections", Response.Status.BAD_REQUEST);
        }

        // verify data repository is not used by any active legal hold / collection
        boolean isRepositoryUsedInLegalHolds = schedulerApplication.getLegalHoldResource().getLegalHolds().stream()
                .anyMatch(legalHold -> dataRepositoryId.equals(legalHold.getDataRepositoryId()) && LegalHold.editableStates.contains(legalHold.getState()));
        boolean isRepositoryUsedInCollections = schedulerApplication.getCollectionResource().getCollections().stream()
                .anyMatch(collection -> dataRepositoryId.equals(collection.getDataRepositoryId()) && !com.selmevik.automate.utils.models.api.collection.Collection.finishedStates.contains(collection.getStatus()));
        // Legal holds block only in an editable state, and collections only while they are not in
        // a finished state. The combined message must be checked before the single ones, or it
        // could never be returned.
        if (isRepositoryUsedInLegalHolds && isRepositoryUsedInCollections) {
            return ExceptionUtils.toResponse("cannotDeleteDataRepositoryUsedInLegalHoldAndCollections", Response.Status.BAD_REQUEST);
        }
        if (isRepositoryUsedInLegalHolds) {
            return ExceptionUtils.toResponse("cannotDeleteDataRepositoryUsedInLegalHolds", Response.Status.BAD_REQUEST);
        }
        if (isRepositoryUsedInCollections) {
            return ExceptionUtils.toResponse("cannotDeleteDataRepositoryUsedInCollections", Response.Status.BAD_REQUEST);
        }

        // The DAO row is removed before the map entry, so a DAO failure leaves the repository
        // visible.
        schedulerApplication.getSchedulerConfigurationDao().deleteDataRepository(dataRepositoryId);
        dataRepositories.remove(dataRepositoryId);

        // The webhook payload is built from the DAO copy loaded at the start, not from the map
        // entry.
        DataRepository eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_REPOSITORY_DELETED,
                eventResult, user.getName());

        // reset cached response for this data repository and all data repositories
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepositoryId);
        ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("dataRepositoryDeleted")).build();
    }
}
