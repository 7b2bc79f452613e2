package com.selmevik.scheduler.resources;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.AuthenticationResponseException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetCommand;
import com.selmevik.automate.utils.models.api.dataset.DatasetState;
import com.selmevik.automate.utils.models.api.dataset.DatasetSubmission;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.api.dataset.FileUploadFilter;
import com.selmevik.automate.utils.models.api.dataset.FileUploadHistory;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.dataset.DatasetEvent;
import com.selmevik.automate.utils.models.internal.dataset.UploadInfoState;
import com.selmevik.automate.utils.models.internal.dataset.UsableSpace;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.DataSet;
import com.selmevik.automate.utils.utilization.DataSetType;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utilization.Transfer;
import com.selmevik.automate.utils.utilization.TransferType;
import com.selmevik.automate.utils.utilization.TransferVolume;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileTraversalException;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.InterruptibleCharSequence;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.ApiBearerUser;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.utilizationv2.UtilizationDao;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.tus.TusFileUploadService;
import com.selmevik.scheduler.tus.exception.TusException;
import com.selmevik.scheduler.tus.models.UploadInfoModel;
import com.selmevik.scheduler.tus.upload.UploadId;
import com.selmevik.scheduler.tus.upload.UploadInfo;
import com.selmevik.scheduler.tus.upload.scheduler.SchedulerStorageService;
import com.selmevik.scheduler.tus.utils.Utils;
import com.selmevik.scheduler.utils.DatasetUtils;
import com.selmevik.scheduler.utils.FileNameUtils;

import io.dropwizard.auth.Auth;
import io.dropwizard.jersey.PATCH;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/resources/dataset")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class DatasetResource {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DatasetResource.class);

	// Metadata headers in order
	private static final String[] builtInMetadataHeaders = { "Relative Path", "Added By", "Added Date (UTC)", "Size (display)", "Size (bytes)", "Type", "Files" };

	/**
	 * Matches the 8-4-4-4-12 hex form produced by UUID.randomUUID(), which addDataSetInternal uses
	 * for IDs. It is part of the tus upload URI, so only IDs of this form can take uploads.
	 */
	public static final String datasetIdRegex = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

	private final InternationalizationUtils iu;

	private final SchedulerApplication schedulerApplication;
	private final TusFileUploadService tusFileUploadService;
	private final DatasetUtils datasetUtils;
	// In memory datasets for faster lookup
	// TODO make this JSON value timestamped so that only retrieve
	// the updated value programmatically
	private final Map<String, Dataset> datasets;

	// Number of failed attempts trying to expire the dataset
	private final Map<String, Integer> datasetFailCount;

	private final SchedulerStorageService storageService;

	public DatasetResource(SchedulerApplication schedulerApplication) {
		this.iu = InternationalizationUtils.getInstance("SchedulerText");
		this.schedulerApplication = schedulerApplication;
		this.datasetUtils = DatasetUtils.getDatasetUtils(schedulerApplication);
		this.datasets = new ConcurrentHashMap<>();
		this.datasetFailCount = new HashMap<>();
		// Created before the tus service, which stores its upload infos through it.
		this.storageService = new SchedulerStorageService(schedulerApplication);
		// upload URI
		this.tusFileUploadService = new TusFileUploadService(schedulerApplication)
										.withUploadStorageDao(storageService)
										// Matches postRequest and optionalRequest 
										.withUploadURI("/api/v1/scheduler/resources/dataset/" + datasetIdRegex + "/upload")
										.withThreadLocalCache(true)
										.withUploadExpirationPeriod(schedulerApplication.getConfiguration().getExpireIdleUploadAfter());
		// TODO: perhaps this is based relative to the scheduler lastModified timestamp?
		schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
			try {
				// Runs immediately and then after each cleanup interval in milliseconds. Only
				// IOException is caught; any other exception ending a run cancels later runs of
				// this task.
				tusFileUploadService.cleanup();
			}
			catch (IOException e) {
				LOGGER.error("Failed to clean up TusFileUploadService", e);
			}
		}, 0L, schedulerApplication.getConfiguration().getDatasetTusFileUploadCleanupInterval(), TimeUnit.MILLISECONDS);
		
		// Expire archived datasets whose data repository has an auto-expire interval
		schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
			// Every in-memory dataset is visited on each run, but only archived ones can expire.
			for (Dataset dataset : datasets.values()) {
				// Failure counts live only in memory and are never cleared here. After 11 failed
				// attempts a dataset is skipped until restart.
				Integer failCount = datasetFailCount.getOrDefault(dataset.getId(), 0);
				if (failCount > 10 || !dataset.isArchived())
					continue;

				try {
					DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
					Long expirationPeriod = dataRepository.getDatasetAutoExpireInterval();
					if (expirationPeriod == null)
						continue;

					// Example: a dataset archived at T with a 30-day interval of 2,592,000,000 ms
					// expires on the first run after T + 2,592,000,000.
					long expirationTime = dataset.getArchivedDate() + expirationPeriod;
					long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
					// Check if dataset should be expired
					if (currentTime > expirationTime) {
						// A null user makes the names of blocking jobs generic. A dataset in use
						// stays archived and is retried next run without counting as a failure.
						Response errorResponse = verifyNotUsedInJobs(null, dataset.getId());
						if (errorResponse != null) {
							LOGGER.error("Dataset is being used by a job, skipping auto-expire for dataset: " + dataset.getName());
							continue;
						}
						
						switch (dataRepository.getType()) {
						case MANAGED:
							datasetUtils.deleteDatasetDirectory(dataset);
							break;
						// In-place data is left on disk; only the state changes.
						case IN_PLACE:
							break;
						}
						
						dataset.setLastModifiedDate(currentTime);
						dataset.setState(DatasetState.EXPIRED);
						
						ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
						schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
						
						// No request user exists here, so the audit event records N/A as user and
						// address.
						schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), "N/A", EventType.Type.DATA_SET_EXPIRED, iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()), "N/A"));
						schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_EXPIRED, dataset);
					}
				} 
				catch (Exception e) {
					LOGGER.error("Failed to expire dataset: " + dataset.getName(), e);
					// Any failure, including a repository that cannot be found, counts toward the
					// limit above.
					datasetFailCount.put(dataset.getId(), failCount + 1);
				}
			}
		}, 0L, schedulerApplication.getConfiguration().getDatasetAutoExpireInterval(), TimeUnit.MILLISECONDS);
	}

	public void initializeDatasetsFromStore() {
		LOGGER.info("Initializing Datasets from store");
		List<Dataset> datasets = this.schedulerApplication.getSchedulerConfigurationDao().getDatasets();
		for (Dataset dataset : datasets) {
			// Usable space is recomputed for each loaded dataset rather than taken from the store.
			dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
			this.datasets.put(dataset.getId(), dataset);
		}
	}

	public SchedulerStorageService getStorageService() {
		return storageService;
	}

	public Dataset getDataset(String id) {
		return datasets.get(id);
	}

	public boolean containsDataset(String id) {
		return datasets.containsKey(id);
	}

	/**
	 * A live view of the concurrent map's values, not a copy.
	 */
	public Collection<Dataset> getDatasets() {
		return datasets.values();
	}

	public Set<String> getDatasetNames() {
		// Holds the names of all in-memory datasets, whatever their state. Equal names in
		// different matters collapse into one entry.
		Set<String> datasetNames = new HashSet<>();
		for (Dataset dataset : this.getDatasets())
			datasetNames.add(dataset.getName());
		return datasetNames;
	}

	/* ************************************
	 *
	 * REST API
	 * 
	 ************************************ */

	/**
	 * Get the Dataset with the specified ID
	 *
	 * @return The Dataset with the specified ID
	 */
	@Operation(tags = "Datasets",
			operationId = "GetDataset",
			summary = "Get Dataset",
			description = "Get the Dataset with the specified ID",
			responses = {
				@ApiResponse(
					description = "The Dataset",
					content = @Content(schema = @Schema(implementation = Dataset.class))
				)
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{datasetId}")
	@GET
	public Response getDataset(
		@Parameter(hidden = true) @Auth BearerUser user, 
		@Parameter(description = "The ID of the dataset")
		@PathParam("datasetId") String datasetId) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);
		
		// Verify user has permission to get this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
		if (errorResponse != null)
			return errorResponse;
		
		// Not null here, because the permission check answers an unknown ID with 404.
		Dataset dataset = datasets.get(datasetId);

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(dataset)
				.build();
	}

	/**
	 * Add a new dataset
	 *
	 * @param request
	 *					The request object for getting client IP
	 * @param dataset
	 *					The new dataset
	 * @return The dataset that was added
	 */
	@Operation(tags = "Datasets",
			operationId = "AddDataset",
			summary = "Add Dataset",
			description = "Add a new Dataset",
			responses = {
				@ApiResponse(
					description = "The Dataset that was added",
					content = @Content(schema = @Schema(implementation = Dataset.class))
				),
				@ApiResponse(
					responseCode = "400",
					description = "A Dataset with the same name already exists"
				)
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addDataset(
		@Parameter(hidden = true) @Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request, 
		@Parameter(description = "The Dataset to add", schema = @Schema(implementation = DatasetSubmission.class))
		Dataset dataset
	) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);
		
		if (dataset.getName() == null || dataset.getName().isEmpty())
			return ExceptionUtils.toResponse("datasetNameMissing", Response.Status.BAD_REQUEST);

		Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
		if (matter == null) {
			return ExceptionUtils.toResponse(
				"cannotFindMatter",
				new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("matterId", dataset.getMatterId()); }
				},
				Response.Status.NOT_FOUND
			);
		}
			
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		if (dataRepository == null) {
			return ExceptionUtils.toResponse(
				"cannotFindDataRepository",
				new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("dataRepositoryId", dataset.getDataRepositoryId()); }
				}, 
				Response.Status.NOT_FOUND
			);
		}

		Set<Permission> dataRepositoryPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions();
		Set<Permission> matterPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions();

		// Adding needs MODIFY or MODIFY_CHILDREN on the matter plus VIEW on the repository.
		// Failing either falls back to the notice permissions.
		boolean hasAddPermission = (matterPermissions.contains(Permission.MODIFY) || matterPermissions.contains(Permission.MODIFY_CHILDREN));
		if (!hasAddPermission || !dataRepositoryPermissions.contains(Permission.VIEW)) {
			// Notice respondents and managers may still add datasets
			Set<Permission> noticeDatasetPermissions = schedulerApplication.getSecurityPolicyUtil().getNoticeDatasetPermissions(user, dataset);
			if (!noticeDatasetPermissions.contains(Permission.RESPOND) && !noticeDatasetPermissions.contains(Permission.MANAGE))
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		List<Dataset> matterDatasets = schedulerApplication.getClientResource().getMatterDatasets(dataset.getMatterId());
		// Names are unique within a matter ignoring case, e.g. Emails and EMAILS clash.
		for (Dataset matterDataset : matterDatasets) {
			String existingName = matterDataset.getName();
			if (existingName.equalsIgnoreCase(dataset.getName()))
				return ExceptionUtils.toResponse("datasetNameExists");
		}

		// Stripped down dataset submission
		dataset.setDatasetCustodian(null);
		// These fields are cleared so a client cannot preset them; the server fills them later.
		dataset.setCollectionId(null);
		dataset.setNoticeEventId(null);
		dataset.setArchivedDate(null);
		dataset.setCreatedDate(null);
		dataset.setFileMetadataHeaders(null);
		dataset.setFinalizedDate(null);
		
		// Draft state by default
		dataset.setState(DatasetState.DRAFT);

		// A null request records N/A as the remote address.
		return addDataSetInternal(user, dataset, request != null ? request.getRemoteAddr() : "N/A");
	}

	// Can be called internally, to keep it seperate from parsing the request
	public Response addDataSetInternal(BearerUser user, Dataset dataset, String remoteAddress) {
		// The ID is assigned before the in-place scan and the cache resets that use it.
		dataset.setId(UUID.randomUUID().toString());
		dataset.setPathFormat(schedulerApplication.getConfiguration().getDatasetPathFormat());
		dataset.setDefaults();

		// Matter and repository are checked again because internal callers skip addDataset.
		Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
		if (matter == null) {
			return ExceptionUtils.toResponse(
				"cannotFindMatter",
				new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("matterId", dataset.getMatterId()); }
				},
				Response.Status.NOT_FOUND
			);
		}
			
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		if (dataRepository == null) {
			return ExceptionUtils.toResponse("cannotFindDataRepository",
				new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("dataRepositoryId", dataset.getDataRepositoryId()); }
				}, 
				Response.Status.NOT_FOUND
			);
		}
		
		if (!dataRepository.isCompatible(dataset)) 
			return ExceptionUtils.toResponse("datasetIncompatibleWithDataRepository", Response.Status.BAD_REQUEST);

		// Create the dataset location on the system, if necessary
		// Has to be separate for in-place path
		switch (dataRepository.getType()) {
		case MANAGED:
			try {
				// If dataRepository is implicitly restricted, use that as max usable space instead
				if (dataRepository.getDatasetMaxSizeEnabled() == Boolean.TRUE)
					dataset.setUsableSpace(dataRepository.getDatasetMaxSize());
				
				datasetUtils.createDataset(dataset);
			} 
			catch (IOException e) {
				return ExceptionUtils.toResponse("errorAddingDataset", e);
			}
			break;
		case IN_PLACE:
			// TODO verify this path isn't in use by another System Source?
			String path = dataset.getPath();
			if (path == null || path.trim().length() == 0)
				return ExceptionUtils.toResponse("inPlaceDatasetPathMissing", Response.Status.BAD_REQUEST);
			// The path is normalized and made absolute so the containment check compares whole
			// path components.
			java.nio.file.Path datasetPath = Paths.get(path).normalize().toAbsolutePath();
			if (!Files.exists(datasetPath))
				return ExceptionUtils.toResponse("pathNotFound", new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("path", path); }
				});
			if (!Files.isDirectory(datasetPath))
				return ExceptionUtils.toResponse("invalidInPlacePathNotAFolder", Response.Status.BAD_REQUEST);
			// Ensure parent exists and is within the Data Repository path
			java.nio.file.Path dataRepositoryPath = Paths.get(dataRepository.getPath()).normalize().toAbsolutePath();
			java.nio.file.Path datasetParentPath = datasetPath.getParent();
			// The dataset folder must sit strictly inside the repository. With repository
			// /data/repo, /data/repo/case1 passes, but /data/repo itself fails because its parent
			// is /data. Path.startsWith matches components, so /data/repo2/x fails.
			if (datasetParentPath == null || !datasetParentPath.startsWith(dataRepositoryPath))
				return ExceptionUtils.toResponse("DatasetPathNotInRepository", Response.Status.BAD_REQUEST);

			dataset.setPath(datasetPath.toString());
			try {									
				Map<String, FileInfo> rootFileInfos = datasetUtils.scanDatasetRootFiles(user, dataset);
				// Only root-level file infos are recorded when the dataset is created.
				datasetUtils.batchInsertFileInfos(rootFileInfos.values());
				
				ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, dataset.getId());
				// Reset "showAll" for this dataset
				ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
			} 
			catch (IOException e) {
				LOGGER.error("Error scanning dataset", e);
				return ExceptionUtils.toResponse("errorScanningDataset", e);
			}
			break;
		}

		dataset.setCreatedDate(DateTime.now(DateTimeZone.UTC).getMillis());

		// Assign dataset number and increment counter on matter
		synchronized (this) {
			int matterDatasetCounter = matter.getDatasetCounter() + 1;
			// Dataset numbers count up per matter: a matter counter at 4 gives this dataset number 5.
			// The matter is saved before the dataset.
			dataset.setNumber(matterDatasetCounter);
			matter.setDatasetCounter(matterDatasetCounter);
			schedulerApplication.getClientResource().updateMatterInternal(matter);
		}

		// Save the dataset to persistent store
		schedulerApplication.getSchedulerConfigurationDao().addDataset(dataset);
		// The dataset joins the in-memory map only after the store write.
		datasets.put(dataset.getId(), dataset);

		// Trigger a DATA_SET_ADDED event. Note: DATA_SET_FINALIZED is triggered at a later time.
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ADDED, dataset, user.getName());
		// Add an audit log entry for the DATA_SET_ADDED event
		schedulerApplication.getAuditLogDao().addAuditEvent(
			new AuditEvent(
				UUID.randomUUID().toString(),
				dataset.getId(),
				new DateTime(DateTimeZone.UTC).getMillis(),
				user.getName(),
				EventType.Type.DATA_SET_ADDED,
				"",
				remoteAddress
			)
		);

		// Reset the cache so the dataset list gets updated
		ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(dataset).build();
	}

	/**
	 * Deletes the dataset with the specified ID.
         *
	 * @param request
	 *                                  The request object to be get the IP
	 * @param datasetId
	 *                                  The dataset ID from the path
         * @param force
         *                                  Whether to force the delete
	 * @return The status of the dataset deletion
	 */
	@Operation(
		tags = "Datasets",
		operationId = "DeleteDataset",
		summary = "Delete Dataset",
		description = "Delete the dataset with the specified ID",
		responses = {
			@ApiResponse(
				description = "The deletion status",
				content = @Content(schema = @Schema(implementation = ResponseStatus.class))
			),
			@ApiResponse(
				responseCode = "400",
				description = "Cannot find dataset with the specified ID"
			)
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{datasetId}")
	@DELETE
	public Response deleteDataset(
		@Parameter(hidden = true) @Auth BearerUser user, 
		@Parameter(description = "The ID of the dataset to delete")
		@PathParam("datasetId") String datasetId, 
		@Parameter(hidden = true) @Context HttpServletRequest request, 
		@Parameter(description = "Force deletion of dataset with active or idle uploads?")
		@QueryParam("force") boolean force
	) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Verify user has permission to get this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY, true);
		// Notice permissions are ignored, so only a SystemBearerUser or a direct MODIFY grant can
		// delete.
		if (errorResponse != null)
			return errorResponse;

		// Verify dataset has no active or idle uploads
		errorResponse = verifyActiveIdleUploads(datasetId, force);
		// When this passes, every upload of the dataset has already been deleted. With force, idle
		// uploads no longer block; active ones always do.
		if (errorResponse != null)
			return errorResponse;
		
                // Verify not used in any active jobs
		errorResponse = verifyNotUsedInJobs(user, datasetId);
		if (errorResponse != null)
			return errorResponse;

		Dataset dataset = datasets.get(datasetId);
		 DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		switch (dataRepository.getType()) {
		case MANAGED:
			try {
				datasetUtils.deleteDatasetDirectory(dataset);
			} 
			catch (IOException e) {
				LOGGER.error("Error deleting dataset", e);
				String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_DELETED) + "\n"
									+ iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));
				schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.DATA_SET_ERROR, eventDetails, request != null ? request.getRemoteAddr() : "N/A"));
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
				return ExceptionUtils.toResponse("errorDeletingDataset", e);
			}
			break;
		case IN_PLACE: 
			break;
		}

		// The dataset stays in memory and in the store, marked DELETED. A managed directory is
		// already gone, while in-place data is untouched.
		dataset.setState(DatasetState.DELETED);
		dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());

		schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
		schedulerApplication.getClientMatterDao().deleteDatasetFileInfos(datasetId);

		Collection<UploadInfo> datasetUploadInfos = storageService.getDatasetUploadInfos(datasetId);
		// Termination errors are ignored so the remaining uploads and the delete still go ahead.
		for (UploadInfo uploadInfo : datasetUploadInfos) {
			try {
				storageService.terminateUpload(uploadInfo);
			}
			catch (IOException e) {
				// ignore
			}
		}

		// Reset the cache so the dataset list gets updated
		ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
		ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
		ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
		schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.DATA_SET_DELETED, "", request != null ? request.getRemoteAddr() : "N/A"));
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_DELETED, dataset, user.getName());

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("datasetDeleted")).build();
	}

	@POST
	@Path("/proxy/uploadInfoFromId")
	public Response getUploadInfo(
		@Auth BearerUser user, 
		String serializedUploadId
	) {
		// Only the built-in API user principal may use the proxy endpoints.
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
			return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		UploadId uploadId = new UploadId(serializedUploadId);
		UploadInfo uploadInfo = storageService.getUploadInfo(uploadId);
		
		UploadInfo copyUploadInfo = uploadInfo.clone();
		// Digests are left out of the returned upload info.
		copyUploadInfo.setDigests(null);
		
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(copyUploadInfo).build();
	}

	@PUT
	@Path("/proxy/uploadInfo")
	public Response updateUploadInfo(
		@Auth BearerUser user, 
		String uploadInfoSerialization
	) {
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
			return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		UploadInfo uploadInfo = SerializationUtils.fromJson(uploadInfoSerialization, UploadInfo.class);
		storageService.update(uploadInfo);
		
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity("").build();
	}
	
	@GET
	@Path("/proxy/dataset/{datasetId}")
	public Response getUserWithPermissionsOnDataSet(
			@Context HttpServletRequest request, 
			@Context HttpServletResponse response, 
			@PathParam("datasetId") String datasetId) throws IOException {

		BearerUser user;
		try {
			user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request, true);
		} catch (AuthenticationResponseException e) {
			return e.getResponse();
		}

		// The error status and text are already written to the servlet response, so null is
		// returned instead of an entity.
		if (!verifyMatterAndDatasetPermissions(user, datasetId, response)) {
			response.flushBuffer();
			return null;
		}
		
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(user.getName()).build();
	}

	/**
	 * Retrieves the setting for the upload hash algorithms
	 */
	@GET
	@Path("/proxy/setting/uploadHashAlgorithms")
	public Response getUploadHashAlgorithms(
		@Auth BearerUser user,
		@Context HttpServletResponse response
	) {
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
			return Response.status(Response.Status.UNAUTHORIZED).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("userNotAllowedToUseApi")).build();
		
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(schedulerApplication.getConfiguration().getUploadHashAlgorithms()).build();
	}

	/**
	 * Returns the usable space of the dataset, in bytes This is used to limit the
	 * space used by the dataset, since datasets can set their own quotas This
	 * enables upload size restrictions based on usable space
	 *
	 * @param user The user doing the request
	 * @param datasetId
	 *                         The dataset ID from the path
	 * @return The usable space of the dataset; a 404 message if the dataset cannot
	 *         be found, or a 403 message if the
	 *         user lacks the authorization to do this
	 */
	@GET
	@Path("/{datasetId}/usableSpace")
	public Response getUsableSpace(@Auth BearerUser user, @PathParam("datasetId") String datasetId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Verify user has permission to get this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
		if (errorResponse != null)
			return errorResponse;
		
		Dataset dataset = datasets.get(datasetId);
		
		// TODO future, allow users to set different datasets as having different repository space limits
		// This would allow them to reserve a portion of the repository for just that dataset.
		// For now, all datasets count towards the repository space limits
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		// Refreshes the repository figures so the values below are current.
		schedulerApplication.getDataRepositoryResource().updateUsableSpace(dataRepository);
		
		if (dataRepository.getStatus().getCode() == State.ERROR) {
			LOGGER.error("Failed to get repository usable space");
			return ExceptionUtils.toResponse(
				"errorGettingDatasetUsableSpace",
				new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("exception", dataRepository.getStatus().getMessage()); }
				}
			);
		}

		UsableSpace datasetUsableSpace = new UsableSpace(dataRepository.getUsableSpace());
		Long quotaUsableSpace = datasetUsableSpace.getQuotaUsableSpace();
		// Example: with the dataset maximum enabled, a repository quota of 500 GB and 20 GB left
		// in the dataset report 20 GB. A null quota also takes the dataset value.
		Long usableSpace = dataset.getUsableSpace();
		
		// If implicit restricted by dataRepository, use smallest of the two
		if (dataRepository.getDatasetMaxSizeEnabled() == Boolean.TRUE && (quotaUsableSpace == null || usableSpace < quotaUsableSpace))
			datasetUsableSpace.setQuotaUsableSpace(usableSpace);

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(datasetUsableSpace).build();
	}

	/**
	 * Returns the size of the list of files config in the request body.
	 *
	 * @param user The user doing the request
	 * @param datasetId
	 *                         The dataset ID from the path
	 * @return The total size of the list of files provided.
	 * @throws FileTraversalException If there is an error while calculating the size of files in a directory.
	 */
	@POST
	@Path("/{datasetId}/sizeOfFiles")
	public Response getSizeOfFiles(@Auth BearerUser user, @PathParam("datasetId") String datasetId, Set<String> fileRelativePaths) throws FileTraversalException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
		if (errorResponse != null)
			return errorResponse;

		Dataset dataset = datasets.get(datasetId);
		java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
		// An AtomicLong because the pool threads add to it concurrently.
		AtomicLong totalSize = new AtomicLong();

		ExecutorService executorService = null;

		try {
			/*
			 * Calculate the size of each file asynchronously in thread pool to improve
			 * speed.
			 */
			executorService = Executors.newFixedThreadPool(4);
			List<Future<?>> fileSizeFutures = new ArrayList<>();

			// File relative paths are provided in the request body
			for (String fileRelativePath : fileRelativePaths) {
				// Blank paths, and paths with no Draft file, add nothing. Example: Draft files of
				// 10 and 25 bytes plus one missing path total 35.
				if (fileRelativePath == null || fileRelativePath.trim().length() <= 0) {
					continue;
				}

				java.nio.file.Path draftFilePath = FileUtils.safeResolveParent(datasetDraftPath, fileRelativePath);
				if (!Files.exists(draftFilePath)) {
					continue;
				}
				fileSizeFutures.add(executorService.submit(() -> {
					try {
						totalSize.addAndGet(Files.size(draftFilePath));
					} catch (IOException e1) {
						// A file that cannot be sized is logged and counts as 0 bytes.
						LOGGER.error("Error calculating size for file: " + draftFilePath, e1);
					}
				}));
			}

			for (Future<?> fileSizeFuture : fileSizeFutures) {
				try {
					fileSizeFuture.get();
				} catch (InterruptedException | ExecutionException e) {
					LOGGER.error(e);
				}
			}
		} finally {
			if (executorService != null) {
				// shutdownNow runs in finally so the per-request pool is released even when
				// resolving a path throws.
				executorService.shutdownNow();
			}
		}

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(totalSize.get()).build();
	}
	
	/**
	 * Response body of getRestrictions; each submitted path lands in at most one list.
	 */
	private static class DatasetRestrictions {
		private List<String> duplicatePaths;
		private List<String> invalidExtensionPaths;
		
		DatasetRestrictions() {
			this.duplicatePaths = new ArrayList<>();
			this.invalidExtensionPaths = new ArrayList<>();
		}

		public List<String> getDuplicatePaths() {
			return duplicatePaths;
		}

		public void setDuplicatePaths(List<String> duplicatePaths) {
			this.duplicatePaths = duplicatePaths;
		}

		public List<String> getInvalidExtensionPaths() {
			return invalidExtensionPaths;
		}

		public void setInvalidExtensionPaths(List<String> invalidExtensionPaths) {
			this.invalidExtensionPaths = invalidExtensionPaths;
		}
	}

	/**
	 * Returns a list of restricted relative paths in the request body
	 *
	 * @param user The user doing the request
	 * @param datasetId
	 *                         The dataset ID from the path
	 * @return Returns a list of restricted relative paths in the request body
	 * @throws FileTraversalException If there is an error while calculating the list of restricted file paths.
	 */
	@POST
	@Path("/{datasetId}/restrictions")
	public Response getRestrictions(@Auth BearerUser user, @PathParam("datasetId") String datasetId, Set<String> fileRelativePaths) throws FileTraversalException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Verify user has permission to get this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
		if (errorResponse != null)
			return errorResponse;
		
		Dataset dataset = datasets.get(datasetId);
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);

		// Get allowed extensions
		Set<String> allowedFileExtensions = dataRepository.getAllowedFileExtensions();
		
		DatasetRestrictions datasetRestrictions = new DatasetRestrictions();
		// Check each submitted file
		for (String fileRelativePath : fileRelativePaths) {
			if (fileRelativePath == null || fileRelativePath.trim().length() <= 0)
				continue;

			// Check file extension is accepted
			if (allowedFileExtensions != null && allowedFileExtensions.size() > 0) {
				// Extensions are compared lowercase and without the dot, e.g. Notes.TXT gives txt.
				// A null or empty allowed set accepts every extension.
				String fileExtension = FilenameUtils.getExtension(fileRelativePath).toLowerCase();
				if (!allowedFileExtensions.contains(fileExtension)) {
					datasetRestrictions.getInvalidExtensionPaths().add(fileRelativePath);
					// A path with a refused extension is not also checked for duplicates.
					continue;
				}
			}

			// Check if file exists in Draft
			java.nio.file.Path draftFilePath = FileUtils.safeResolveParent(datasetDraftPath, fileRelativePath);
			// An existing Draft file at the path counts as a duplicate.
			if (Files.exists(draftFilePath))
				datasetRestrictions.getDuplicatePaths().add(fileRelativePath);
		}

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(datasetRestrictions).build();
	}

	/**
	 * Get current list of files from the dataset
	 *
	 * @param request
	 *                         The request object to be used when
         *                         getting cache response
	 * @return The list of files from the dataset
	 */
	@Operation(tags = "Datasets",
			operationId = "GetDatasetFiles",
			summary = "Get Dataset Files",
			description = "Get the list of files from the dataset",
			responses = {
				@ApiResponse(
					description = "The list of files",
					content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileInfo.class)))
				),
				@ApiResponse(
					responseCode = "400",
					description = "Cannot find dataset with the specified ID"
				)
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/{datasetId}/files")
	public Response getFiles(
		@Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request, 
		@PathParam("datasetId") String datasetId,
		@QueryParam("showNested") boolean showNested
	) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_FILES, datasetId);
		try {
			// Cached responses are looked up by modification time and short session ID, and the
			// permission check runs only on a miss.
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch (CacheException e) {
		
                    // Verify user has permission to get this dataset
                    Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
                    if (errorResponse != null)
                            return errorResponse;
                                
		    Dataset dataset = getDataset(datasetId);
		
		    List<FileInfo> datasetFileInfos;

		    // Show all nested files or only root files
		    if (showNested)
			    datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetFileInfos(datasetId);
		    else
			    datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId);

		    // Don't report the metadata for Electron Collections since it's too much data
		    if (dataset.getType() == DatasetType.ECC) {
			    for (FileInfo fileInfo : datasetFileInfos)
				    fileInfo.setMetadata(null);
		    }

		    // Sorting by path first and then by the directory flag works because List.sort is
		    // stable. Paths stay in case-insensitive order within the folder group and the file
		    // group.
		    datasetFileInfos.sort(Comparator.comparing(FileInfo::getRelativePath, String.CASE_INSENSITIVE_ORDER));
		    // Directories first, files last
		    datasetFileInfos.sort(Comparator.comparing(FileInfo::getDirectory, (Boolean o1, Boolean o2) -> {
			    if (Boolean.TRUE.equals(o1) == Boolean.TRUE.equals(o2))
				    return 0;
			    // Only TRUE ranks first, so false and null both count as files.
			    if (o1 != null && o1)
				    return -1;
			    return 1;
		    }));
		
		    return Response.status(Response.Status.OK)
				.header("ETag", lastModified + "-" + user.getShortSessionId())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(datasetFileInfos)
				.build();
                }
	}

	/**
	 * Deletes the files with the specified IDs from the dataset with the supplied ID.
	 *
	 * @param request
	 *                         The request object to be get the IP
	 * @param datasetId
	 *                         The dataset ID from the path
	 * @return The status of the file deletions
	 */
	@POST
	@Path("/{datasetId}/files:batchDelete")
	public Response deleteFiles(
		@Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request, 
		@PathParam("datasetId") String datasetId, 
		String[] fileIds
	) throws FileTraversalException {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Verify user has permission to delete files from this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY);
		if (errorResponse != null)
			return errorResponse;

		// Verify dataset is a draft for file operations
		Dataset dataset = datasets.get(datasetId);
		if (!dataset.isDraft())
			return ExceptionUtils.toResponse("datasetIsNotDraft", Response.Status.BAD_REQUEST);
		
		// Cannot modify the state for In-Place datasets
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		if (dataRepository.getType() == DatasetType.IN_PLACE)
			return ExceptionUtils.toResponse("cannotModifyInPlaceDataset", Response.Status.BAD_REQUEST);
				
		java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
		// Keep track of if a file has been deleted. If so, update the usable space and last modified timestamp for the dataset
		boolean fileDeleted = false;
		
		for (String fileId : fileIds) {
			FileInfo fileInfo = schedulerApplication.getClientMatterDao().getFileInfo(fileId);
			// NOTE: Only root files belonging to this dataset can be deleted
			if (fileInfo == null || !fileInfo.isRoot() || !datasetId.equals(fileInfo.getDatasetId())) {
				LOGGER.error("Cannot delete file " + fileId + " because it is not a root file, was not found or belongs to a different dataset");
				continue;
			}

                        java.nio.file.Path filePath = FileUtils.safeResolveParent(datasetDraftPath, fileInfo.getRelativePath());
                        try {
				// A folder is removed with its contents and every file info recorded under it as
				// root.
				if (Files.isDirectory(filePath)) {
					org.apache.commons.io.FileUtils.deleteDirectory(filePath.toFile());
					// Delete file infos for the folder
					schedulerApplication.getClientMatterDao().deleteFileInfosWithRootFileId(fileId);
				}
				else {
					Files.deleteIfExists(filePath);
				}
				// Delete the file info
				schedulerApplication.getClientMatterDao().deleteFileInfo(fileId);
                                // Set only after both the file and its info are gone.
                                fileDeleted = true;
				
				schedulerApplication.getAuditLogDao().addAuditEvent(
                                        new AuditEvent(UUID.randomUUID().toString(), datasetId, new DateTime(DateTimeZone.UTC).getMillis(),
                                                user.getName(), EventType.Type.DATA_SET_FILE_DELETED,
                                                iu.getFormattedString("DatasetResource.AuditLog.File.RelativePath", fileInfo.getRelativePath()),
                                                request != null ? request.getRemoteAddr() : "N/A"));
                                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_FILE_DELETED, fileInfo, user.getName());
                        } catch (IOException e) {
                                // One failing file is audited as DATA_SET_ERROR and the loop moves
                                // on to the next ID.
                                LOGGER.error("Error deleting dataset files", e);
				String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FILE_DELETED) + "\n"
                                                    + iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));
                                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.DATA_SET_ERROR, eventDetails, request != null ? request.getRemoteAddr() : "N/A"));
                                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
                                LOGGER.error("Could not delete file: " + fileInfo.getRelativePath(), e);
                        }
		}
		
		// The store, usable space and caches are touched only if at least one deletion succeeded.
		if (fileDeleted) {
                        // Update last modified date of the dataset
                        dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());
			schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
			
			// Updated usable space for the dataset
			dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
			
			// Updated usable space for the repository
			schedulerApplication.getDataRepositoryResource().updateUsableSpace(dataRepository);

			// Clear the cache since the files for this dataset has been updated
			ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
			// Also resets all datasets entry
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
		}

		// Returns the root listing, rebuilt because the cache entries were reset above.
		return getFiles(user, request, datasetId, false);
	}

	/**
	 * Update the metadata of the files within the dataset
	 *
	 * @param request
	 *                                  The request object to be get the IP
	 * @param csvText
	 *                               CSV text for the file's metadata
	 * @return The status of the file metadata updates
	 */
	@POST
	@Consumes(MediaType.TEXT_PLAIN)
	@Path("/{datasetId}/files/metadata")
	public Response updateFileInfoMetadata(
		@Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request, 
		@PathParam("datasetId") String datasetId, 
		String csvText
	) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Verify user has permission to modify the file metadata of this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY, true);
		// Notice permissions are ignored, so notice respondents cannot edit metadata here.
		if (errorResponse != null)
			return errorResponse;

		// Verify dataset is not finalized for metadata modifications
		Dataset dataset = datasets.get(datasetId);
		if (dataset.isFinalized())
			return ExceptionUtils.toResponse("datasetIsFinalized", Response.Status.BAD_REQUEST);

		List<String> metadataHeaders = dataset.getFileMetadataHeaders();
		// Create audit log entry if any file is modified
		Set<String> currentFilesMetadataAuditLog = new HashSet<>();

		Map<String, FileInfo> relativePathToFileInfo = new HashMap<>();
		for (FileInfo fileInfo : schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId)) {
			// Keep track of changed metadata, so audit log can store what changed
			// relativePath \t header \t value
			if (metadataHeaders != null) {
				// Baseline lines join path, header and value with tabs, e.g. a.txt, Custodian and
				// Bob. The change check below compares against them.
				for (int i = 0; i < metadataHeaders.size(); i++) {
					List<String> fileMetadata = fileInfo.getMetadata();
					if (fileMetadata != null && fileMetadata.size() > i) {
						String header = metadataHeaders.get(i);
						String value = fileMetadata.get(i);

						String metadataLogLine = fileInfo.getRelativePath() + "\t" + header + "\t" + value;
						currentFilesMetadataAuditLog.add(metadataLogLine);
					}
				}
			}

			// Every root file starts blank, so a file absent from the CSV ends with no metadata.
			relativePathToFileInfo.put(fileInfo.getRelativePath(), fileInfo);
			// Blank out the file metadata, this needs to come after getting the headers
			fileInfo.setMetadata(null);
		}

		Set<String> builtInHeaderSet = new LinkedHashSet<>(Arrays.asList(builtInMetadataHeaders));

		// Files metadata is encoded in the request body. Read CSV line by line.
		try (CSVReader csvReader = new CSVReader(new StringReader(csvText))) {
			// The first row is the headers
			String[] headerRow = csvReader.readNext();
			if (headerRow == null)
				return ExceptionUtils.toResponse("errorReadingCsv", Response.Status.BAD_REQUEST);
			List<String> headers = Arrays.asList(headerRow);
			// Headers for the built-in headers are ignored.
			// Headers that use hash algorithms are also ignored.
			// Headers for metadata must be distinct. First header takes precedence.
			// True if the headers at this index is a built-in header, hash header,
			// duplicate, or empty
			List<String> nonBuiltInHeaders = new ArrayList<>();
			// skipHeader holds one flag per CSV column, so its index lines up with the value index
			// in each row. Example: headers Relative Path, Custodian, Size (bytes), Custodian,
			// Hash (MD5), Tag give flags T, F, T, T, T, F and dataset headers [Custodian, Tag].
			List<Boolean> skipHeader = new ArrayList<>();
			// Skip the first header, since it is the relative path used to look up the file info
			skipHeader.add(true);
			// Parse headers starting after the relative path field index
			for (int i = 1; i < headers.size(); i++) {
				String header = headers.get(i);
				if (header.trim().length() == 0) {
					skipHeader.add(true);
					continue;
				}
				if (builtInHeaderSet.contains(header)) {
					skipHeader.add(true);
					continue;
				}
				// Matches the Hash (algorithm) columns written by downloadFileInfoMetadata, so a
				// downloaded CSV can be uploaded again.
				if (header.startsWith("Hash (") && header.endsWith(")")) {
					skipHeader.add(true);
					continue;
				}
				// Check for duplicate header. First header takes precedence if duplicates.
				// Note: this is a list, so it'll preserve the order.
				if (nonBuiltInHeaders.contains(header)) {
					skipHeader.add(true);
					continue;
				}

				skipHeader.add(false);
				nonBuiltInHeaders.add(header);
			}

			// Headers are replaced outright, so a column left out of the CSV disappears from the
			// dataset.
			dataset.setFileMetadataHeaders(nonBuiltInHeaders);
			String[] values;
			// Parse values starting after the relative path field
			while ((values = csvReader.readNext()) != null) {
			    // Normalize the relative path
			    String relativePath = Paths.get(values[0]).toString();

				// Skip relativePaths that do not exist in the dataset
				FileInfo fileInfo = relativePathToFileInfo.get(relativePath);
				// Rows whose path is not a root file of the dataset are ignored. A later row for
				// the same path replaces an earlier one.
				if (fileInfo == null)
					continue;

				List<String> metadata = Arrays.asList(values);
				// Replace the non-built-in headers with these values
				List<String> nonBuiltInMetadata = new ArrayList<>();
				fileInfo.setMetadata(nonBuiltInMetadata);
				// A short row is padded with empty strings. With the example headers, the row
				// a.txt, Bob, 10, x, abc yields [Bob, ""].
				for (int i = 1; i < skipHeader.size(); i++) {
					if (skipHeader.get(i))
						continue;
					// Use the value if available
					if (metadata.size() > i)
						nonBuiltInMetadata.add(metadata.get(i));
					else
						nonBuiltInMetadata.add("");
				}
			}

			// Check if anything actually changed for audit log
			metadataHeaders = dataset.getFileMetadataHeaders();
			for (FileInfo fileInfo : relativePathToFileInfo.values()) {
				// Keep track of what metadata was modified
				StringBuilder eventDetails = null;

				List<String> fileMetadata = fileInfo.getMetadata();
				if (fileMetadata != null) {
					// A value counts as changed when its path, header and value line was not in
					// the baseline. Renaming a header or moving a column therefore reports its
					// values, while removed values are not listed.
					for (int i = 0; i < metadataHeaders.size(); i++) {
						if (fileMetadata.size() > i) {
							String header = metadataHeaders.get(i);
							String value = fileMetadata.get(i);

							// Skip values which are the same as the old one
							String metadataLogLine = fileInfo.getRelativePath() + "\t" + header + "\t" + value;
							if (currentFilesMetadataAuditLog.contains(metadataLogLine))
								continue;

							// Once a change is found, add to event details
							if (eventDetails == null) {
								eventDetails = new StringBuilder();
								eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.Name", fileInfo.getName()));
							}

							eventDetails.append("\n");
							eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.RelativePath", fileInfo.getRelativePath()));
							eventDetails.append("\n");
							eventDetails.append(iu.getFormattedString("DatasetResource.AuditLog.File.Metadata", new String[] {header, value}));
						}
					}
				}

				if (eventDetails != null) {
					// A change in the metadata for this file was detected
					// Add audit event
					schedulerApplication.getAuditLogDao().addAuditEvent(
						new AuditEvent(
							UUID.randomUUID().toString(),
							dataset.getId(),
							new DateTime(DateTimeZone.UTC).getMillis(),
							user.getName(),
							EventType.Type.DATA_SET_FILE_METADATA_UPDATED,
							eventDetails.toString(),
							request != null ? request.getRemoteAddr() : "N/A"
						)
					);
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_FILE_METADATA_UPDATED, fileInfo, user.getName());
				}

				// Every root file info is written back, changed or not.
				schedulerApplication.getClientMatterDao().updateFileInfo(fileInfo);
			}

			// TODO verify the headers match
			// TODO when adding/removing headers, update them in all file infos. Blank out
			// fileInfos that have no metadata.

			// Update last modified date of the dataset
			dataset.setLastModifiedDate(DateTime.now(DateTimeZone.UTC).getMillis());
			schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);

			ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
			// Also resets the cache for all dataset entries
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
		} 
		catch (IOException e) {
			return ExceptionUtils.toResponse("errorReadingCsv", e, Response.Status.BAD_REQUEST);
		}

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Download the file metadata of the dataset as CSV
	 *
	 * @return The CSV text with the file metadata of the dataset
	 */
	@GET
	@Path("/{datasetId}/files/metadata")
	public Response downloadFileInfoMetadata(
		@Auth BearerUser user, 
		@PathParam("datasetId") String datasetId,
		@QueryParam("showNested") boolean showNested
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Verify user has permission to get this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
		if (errorResponse != null)
			return errorResponse;
		
		Dataset dataset = datasets.get(datasetId);
		
		List<FileInfo> fileInfos;
		
		// Show all nested files or only root files
		if (showNested)
			fileInfos = schedulerApplication.getClientMatterDao().getDatasetFileInfos(datasetId);
		else
			fileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId);
		
		fileInfos.sort(Comparator.comparing(FileInfo::getRelativePath, String.CASE_INSENSITIVE_ORDER));

		// Insertion order gives one hash column per algorithm, in the order first seen across the
		// sorted files.
		Set<String> hashAlgorithms = new LinkedHashSet<>();
		for (FileInfo fileInfo : fileInfos) {
			if (fileInfo.getHashes() != null)
				hashAlgorithms.addAll(fileInfo.getHashes().keySet());
		}

		// Generate formatter for showing dates in Excel builtin format
		DateTimeFormatter excelDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
				.withZone(ZoneId.of("UTC"));

		// The headers and the separate metadata values per file list is used to report the CSV in order
		try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
			// Write out headers
			List<String> headers = new ArrayList<>(Arrays.asList(builtInMetadataHeaders));
			// Column order is the seven built-in headers, then the hash columns, then the dataset
			// headers. With two hash algorithms, custom metadata starts at the tenth column;
			// updateFileInfoMetadata skips the first two groups by name on re-upload.
			for (String hashAlgorithm : hashAlgorithms)
				headers.add("Hash (" + hashAlgorithm + ")");
			if (dataset.getFileMetadataHeaders() != null)
				headers.addAll(dataset.getFileMetadataHeaders());
			csvWriter.writeNext(headers.toArray(new String[0]));

			// Write out file infos
			for (FileInfo fileInfo : fileInfos) {
				List<String> metadata = new ArrayList<>();
				metadata.add(fileInfo.getRelativePath());
				metadata.add(fileInfo.getAddedBy());
				// Added dates are written in UTC as yyyy-MM-dd HH:mm:ss.
				metadata.add(excelDateTimeFormatter.format(Instant.ofEpochMilli(fileInfo.getAddedDate())));
				metadata.add(FormattingUtils.sizeToDisplaySize(fileInfo.getSize()));
				metadata.add(String.valueOf(fileInfo.getSize()));
				// Folders carry their file count in the Files column, while files leave it empty.
				if (fileInfo.getDirectory() == Boolean.TRUE) {
					metadata.add("Folder");
					metadata.add(String.valueOf(fileInfo.getFileCount()));
				}
				else {
					metadata.add("File");
					metadata.add("");
				}
				
				for (String hashAlgorithm : hashAlgorithms) {
					// A missing hash for an algorithm is written as an empty cell so the columns
					// stay aligned.
					String hashValue = "";
					if (fileInfo.getHashes() != null) {
						hashValue = fileInfo.getHashes().get(hashAlgorithm);
						if (hashValue == null)
							hashValue = "";
					}
					metadata.add(hashValue);
				}
				
				if (fileInfo.getMetadata() != null)
					metadata.addAll(fileInfo.getMetadata());
				csvWriter.writeNext(metadata.toArray(new String[0]));
			}

			return Response.status(Response.Status.OK).type(MediaType.TEXT_PLAIN).entity(writer.toString()).build();
		}
		catch (IOException e) {
			return ExceptionUtils.toResponse("errorWritingCsv", e, Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Get list of required metadata headers for the dataset
	 *
	 * @return The list of required metadata headers for the dataset
	 */
	@GET
	@Path("/{datasetId}/files/requiredMetadataHeaders")
	public Response getRequiredMetadataHeaders(
		@Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request, 
		@PathParam("datasetId") String datasetId
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_REQUIRED_METADATA, datasetId);
		
		long clientsLastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENTS, "");
		long clientPoolsLastModified = ResponseCache.getInstance().getLastModified(CacheKey.CLIENT_POOLS, "");
		long mattersLastModified = ResponseCache.getInstance().getLastModified(CacheKey.MATTERS, "");
		// The cached entry is dropped when clients, client pools or matters changed after it,
		// since the required headers are gathered from them.
		if (clientsLastModified > lastModified || clientPoolsLastModified > lastModified || mattersLastModified > lastModified) {
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_REQUIRED_METADATA, datasetId);
			lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_REQUIRED_METADATA, datasetId);
		}
		
		// Server side caching since getting all client pools and clients is expensive
		// TODO potential issue, as soon as a matter is updated, we lose all info of required metadata headers for this dataset. Fix?
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch (CacheException e) {

                    // Verify user has permission to get this dataset
                    Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
                    if (errorResponse != null)
                            return errorResponse;
			
		    Dataset dataset = datasets.get(datasetId);
		    Map<String, Set<String>> datasetRequiredMetadataHeaders = datasetUtils.getRequiredMetadataHeaders(dataset);

		    return Response.status(Response.Status.OK)
				.header("ETag", lastModified + "-" + user.getShortSessionId())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(datasetRequiredMetadataHeaders)
				.build();
		}
	}

	/**
	 * Sends a command to the dataset, for finalizing the dataset, freezing the
	 * files for example
	 *
	 * @param request
	 *                         request
	 * @param datasetId
	 *                         The dataset ID from the path
	 * @return The dataset with the updated state
	 */
	@Operation(tags = "Datasets",
			operationId = "SendDataSetCommand",
			summary = "Send Dataset Command",
			description = "Send a command to the dataset with the specified IDs, for example to archive the dataset",
			responses = {
				@ApiResponse(
					responseCode = "200",
					description = "The updated dataset",
					content = @Content(schema = @Schema(implementation = Dataset.class))
				)
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Path("/{datasetId}/command")
	public Response sendDatasetCommand(
		@Parameter(hidden = true) @Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request, 
		@Parameter(description = "The ID of the dataset to send the command to")
		@PathParam("datasetId") String datasetId, 
		@Parameter(description = "Force the command execution?")
		@QueryParam("force") boolean force, 
		@Parameter(description = "The commands to send to the dataset")
		DatasetCommand datasetCommand
	) throws FileTraversalException {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Verify user has permission to get this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY, datasetCommand.getCommand() != DatasetCommand.Command.FINALIZE);
		// Notice permissions count only for FINALIZE, so a respondent can finalize a draft but not
		// hide, show, archive or expire it.
		if (errorResponse != null)
			return errorResponse;

		Dataset dataset = datasets.get(datasetId);
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		DatasetStatusWrapper datasetStatusWrapper = new DatasetStatusWrapper(dataset);
		
		// Maintain last modified date across all updates
		long lastModifiedDate = DateTime.now(DateTimeZone.UTC).getMillis();
		// The same timestamp becomes the finalized or archived date and the last modified date.
		EventType.Type eventType;
		
		// Transitions: a draft or active collection goes to FINALIZED; FINALIZED goes to HIDDEN
		// and back; HIDDEN goes to ARCHIVED; ARCHIVED goes to FINALIZED or EXPIRED. Any other
		// starting state returns 400.
		switch (datasetCommand.getCommand()) {
		case FINALIZE:
			// Dataset cannot be finalized if not Draft or active Collection Preserve
			if (dataset.getCollectionId() == null) {
				if (!dataset.isDraft())
					return ExceptionUtils.toResponse("datasetIsNotDraft", Response.Status.BAD_REQUEST);
			}
			else {
				if (!dataset.isActiveCollection())
					return ExceptionUtils.toResponse("datasetIsNotActiveCollection", Response.Status.BAD_REQUEST);
			}
			
			// Check for in-place integrity
			if (dataRepository.getType() == DatasetType.IN_PLACE) {
				try {
					// Create map of new root file infos
					Map<String, FileInfo> newRootFileInfos = datasetUtils.scanDatasetRootFiles(user, dataset);
					List<String> warnings = new ArrayList<>();
					Set<String> oldFileInfoIds = new HashSet<>();
					
					// Compare old vs new file infos and check size and file count differences
					for (FileInfo oldRootFileInfo : schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(datasetId)) {
						// Old and new root file infos are matched by ID, so the scan must give an
						// unchanged root item the same ID as before.
						FileInfo newRootFileInfo = newRootFileInfos.get(oldRootFileInfo.getId());
						oldFileInfoIds.add(oldRootFileInfo.getId());
						String relativePath = oldRootFileInfo.getRelativePath();
						if (newRootFileInfo == null) {
							warnings.add(iu.getFormattedString("Dataset.MissingFile", relativePath));
							continue;
						}
						
						if (oldRootFileInfo.getSize() != newRootFileInfo.getSize()) {
							String oldSize = FormattingUtils.sizeToDisplaySize(oldRootFileInfo.getSize(), 4);
							String newSize = FormattingUtils.sizeToDisplaySize(newRootFileInfo.getSize(), 4);
							warnings.add(iu.getFormattedString("Dataset.UnexpectedFileSize", new Object[] {relativePath, oldSize, newSize}));
						}
						if (oldRootFileInfo.getFileCount() != newRootFileInfo.getFileCount())
							warnings.add(iu.getFormattedString("Dataset.UnexpectedFileCount", new Object[] {relativePath, newRootFileInfo.getFileCount(), oldRootFileInfo.getFileCount()}));
						
						// Keep metadata from old root file info
						if (oldRootFileInfo.getMetadata() != null && oldRootFileInfo.getMetadata().size() != 0)
							newRootFileInfo.setMetadata(oldRootFileInfo.getMetadata());
					}
					
					// Check if file has been created
					Set<String> newRootFileInfoIds = new HashSet<>(newRootFileInfos.keySet());
					newRootFileInfoIds.removeAll(oldFileInfoIds);
					for (String newRootFileInfoId : newRootFileInfoIds)
						warnings.add(iu.getFormattedString("Dataset.UnexpectedFile", newRootFileInfos.get(newRootFileInfoId).getRelativePath()));
					
					// Differences only add a warning to the returned status; they do not stop
					// finalizing.
					if (warnings.size() > 0) {
						String warningMessage = String.join("\n", warnings);
						datasetStatusWrapper.getStatus().setWarningMessage(warningMessage, "inPlaceDatasetFinalizeIntegrityWarning");
					}
					
					// Update file infos for the dataset since there will be no conflict errors afterwards
					schedulerApplication.getClientMatterDao().deleteDatasetFileInfos(datasetId);
					datasetUtils.batchInsertFileInfos(newRootFileInfos.values());
					
					ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, datasetId);
					ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES, "");
					ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_FILES_METADATA, datasetId);
				} 
				catch (IOException e) {
					LOGGER.error("Error scanning dataset", e);
					return ExceptionUtils.toResponse("errorScanningDataset", e);
				}
			}
			
			// An error here returns before the state changes or any event fires.
			errorResponse = finalizeDataset(user, dataset, force, request != null ? request.getRemoteAddr() : "N/A");
			
			if (errorResponse != null)
				return errorResponse;

			dataset.setState(DatasetState.FINALIZED);
			dataset.setFinalizedDate(lastModifiedDate);
			
			eventType = EventType.Type.DATA_SET_FINALIZED;
			// Trigger schedule worker to update any jobs paused due to this event
			schedulerApplication.getScheduleWorker().triggerDatasetEvent(dataset, DatasetEvent.DATA_SET_FINALIZED);
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_FINALIZED, dataset, user.getName());
			break;
			
		case HIDE:
			// Only finalized datasets can be hidden
			if (!dataset.isFinalized()) {
				return ExceptionUtils.toResponse("datasetIsNotFinalized", Response.Status.BAD_REQUEST);
			}
			
			dataset.setState(DatasetState.HIDDEN);
			eventType = EventType.Type.DATA_SET_HIDDEN;
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_HIDDEN, dataset, user.getName());
			break;
			
		case SHOW:			
			if (!dataset.isHidden()) {
				return ExceptionUtils.toResponse("datasetIsNotHidden", Response.Status.BAD_REQUEST);
			}
			
			dataset.setState(DatasetState.FINALIZED);
			eventType = EventType.Type.DATA_SET_UNHIDDEN;
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_UNHIDDEN, dataset, user.getName());
			break;

		case ARCHIVE:
			// Verify dataset is hidden before archiving
			if (!dataset.isHidden()) {
				return ExceptionUtils.toResponse("datasetIsNotHidden", Response.Status.BAD_REQUEST);
			}
			
                        // Verify not used in any active jobs
                        errorResponse = verifyNotUsedInJobs(user, datasetId);
                        if (errorResponse != null)
                                return errorResponse;
		
			dataset.setState(DatasetState.ARCHIVED);
			dataset.setArchivedDate(lastModifiedDate);
			eventType = EventType.Type.DATA_SET_ARCHIVED;
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ARCHIVED, dataset, user.getName());
			break;
			
		case UNARCHIVE:
			if (!dataset.isArchived()) {
				return ExceptionUtils.toResponse("datasetIsNotArchived", Response.Status.BAD_REQUEST);
			}
			
			dataset.setState(DatasetState.FINALIZED);
			eventType = EventType.Type.DATA_SET_UNARCHIVED;
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_UNARCHIVED, dataset, user.getName());
			break;
			
		case EXPIRE:
			if (!dataset.isArchived()) {
				return ExceptionUtils.toResponse("datasetIsNotArchived", Response.Status.BAD_REQUEST);
			}
			
                        // Verify not used in any active jobs
                        errorResponse = verifyNotUsedInJobs(user, datasetId);
                        if (errorResponse != null)
                                return errorResponse;
			
			// TODO calculate crypto hash of dataset
			// Remove the data on disk and update the state to EXPIRED
                        switch (dataRepository.getType()) {
                        case MANAGED:
                                try {
                                        datasetUtils.deleteDatasetDirectory(dataset);
                                } catch (IOException e) {
                                        return ExceptionUtils.toResponse("errorUpdatingDatasetState", e);
                                }
                                break;
                        case IN_PLACE:
                                break;
                        }
			
			dataset.setState(DatasetState.EXPIRED);
			eventType = EventType.Type.DATA_SET_EXPIRED;
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_EXPIRED, dataset, user.getName());
			break;

		default:
			// An unknown command returns before anything is stored.
			return ExceptionUtils.toResponse("noSuchCommand");
		}
		
		// The webhooks above fire before this store write and the audit entry.
		dataset.setLastModifiedDate(lastModifiedDate);

		// Update the dataset state in the persistent store and the cache
		schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
		schedulerApplication.getAuditLogDao().addAuditEvent(
			new AuditEvent(
				UUID.randomUUID().toString(),
				dataset.getId(),
				new DateTime(DateTimeZone.UTC).getMillis(),
				user.getName(),
				eventType,
				iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
				request != null ? request.getRemoteAddr() : "N/A"
			)
		);

		ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(datasetStatusWrapper).build();
	}
	
	/**
	 * Command response: the dataset plus a status that may carry the in-place integrity warning.
	 */
	public static class DatasetStatusWrapper {
		private final Dataset dataset;
		private final Status status;
		
		DatasetStatusWrapper(Dataset dataset) {
			this.dataset = dataset;
			this.status = new Status();
		}

		public Dataset getDataset() {
			return dataset;
		}

		public Status getStatus() {
			return status;
		}
	}

	/**
	 * Get list of current upload infos for tus files from the dataset
	 *
	 * @return The list of upload infos for tus files from the dataset
	 */
	@GET
	@Path("/{datasetId}/uploadInfos")
	public Response getUploadInfos(
		@Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request,
		@PathParam("datasetId") String datasetId,
		@QueryParam("showNested") boolean showNested
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_UPLOAD_INFOS, datasetId);
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch (CacheException e) {

                        // Verify user has permission to get this dataset
                        Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.VIEW);
                        if (errorResponse != null)
                                return errorResponse;
		
		    Collection<UploadInfo> datasetUploadInfos = storageService.getDatasetUploadInfos(datasetId);

		    // Only root uploads are listed unless showNested is set, sorted by name ignoring case.
		    List<UploadInfoModel> uploadInfos = datasetUploadInfos.stream().filter(info -> showNested || info.isRoot()).map(info -> new UploadInfoModel(info, tusFileUploadService)).sorted(Comparator.comparing(UploadInfoModel::getName, String.CASE_INSENSITIVE_ORDER)).collect(Collectors.toList());
		
		    return Response.status(Response.Status.OK)
				.header("ETag", lastModified + "-" + user.getShortSessionId())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(uploadInfos)
				.build();
                }
	}

	/**
	 * Deletes the uploads with the specified IDs from the dataset with the
	 * supplied ID.
	 *
	 * @param request
	 *                         The request object to be get the IP
	 * @param datasetId
	 *                         The dataset ID from the path
	 * @return The updated list of uploads
	 */
	@POST
	@Path("/{datasetId}/uploadInfos:batchDelete")
	public Response deleteUploadInfos(
		@Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request, 
		@PathParam("datasetId") String datasetId, 
		String[] uploadIds
	) {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Verify user has permission to delete uploads from this dataset
		Response errorResponse = verifyMatterAndDatasetPermissions(user, datasetId, Permission.MODIFY);
		if (errorResponse != null)
			return errorResponse;

		for (String uploadId : uploadIds) {
			UploadInfo uploadInfo = storageService.getUploadInfo(new UploadId(uploadId));
			// Unknown IDs, or IDs from another dataset, are skipped rather than treated as errors.
			if (uploadInfo == null || !uploadInfo.getLocationIdentifier().equals(datasetId)) {
				LOGGER.error("Skipping uploadId: " + uploadId + " because could not find or does not belong to dataset");
				continue;
			}
			// Attempting to delete it while active will fail
			if (tusFileUploadService.isLocked(uploadInfo)) {
				LOGGER.error("Skipping uploadId: " + uploadId + " because it is active");
				continue;
			}

			try {
				tusFileUploadService.deleteUpload(uploadInfo);
			}
			catch (IOException | TusException e) {
				// A failed delete is logged and the remaining IDs are still processed.
				LOGGER.error("Could not delete uploadInfo: " + uploadId);
			}
		}
		
		Dataset dataset = datasets.get(datasetId);
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		
		// Updated usable space for the dataset
		dataset.setUsableSpace(datasetUtils.getDatasetUsableSpace(dataset));
		
		// Updated usable space for the repository
		schedulerApplication.getDataRepositoryResource().updateUsableSpace(dataRepository);
		
		ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());

		// Returns the root upload list.
		return getUploadInfos(user, request, datasetId, false);
	}

	@Operation(tags = "Dataset",
		operationId = "GetFilteredUploadInfos",
		summary = "Get Upload Infos With Filter",
		description = "Get upload infos that match the query filter",
		responses = {
			@ApiResponse(
				description = "The filtered upload infos",
				content = @Content(array = @ArraySchema(schema = @Schema(implementation = UploadInfoModel.class)))
			)
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Path("/uploadInfos")
	public Response getAllUploadInfos(
		@Parameter(hidden = true) @Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request,
		@Parameter(description = "The file upload filter")
		FileUploadFilter fileUploadFilter
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Cached for all datasets
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_UPLOAD_INFOS, "");
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch (CacheException e) {
			Set<Identifier> scopeIdentifiers = new HashSet<>();
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			// A VIEW grant on the built-in RESOURCES scope lets the user list uploads of datasets
			// they cannot view, in redacted form.
			boolean hasResourcesPermission = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers).contains(Permission.VIEW);
		
		    List<UploadInfoModel> uploadInfoModels = new ArrayList<>();
		    for (UploadInfo uploadInfo : storageService.getUploadInfos()) {
			    // A filter set that is null or empty matches everything; a non-empty set must
			    // contain the value.
			    if (existsAndDoesNotContain(fileUploadFilter.getUsernames(), uploadInfo.getOwnerKey()) ||
				    existsAndDoesNotContain(fileUploadFilter.getDatasetIds(), uploadInfo.getLocationIdentifier()))
					    continue;

			    // Uploads whose dataset or matter is no longer known are left out.
			    Dataset dataset = datasets.get(uploadInfo.getLocationIdentifier());
			    if (dataset == null)
				    continue;
			    if (existsAndDoesNotContain(fileUploadFilter.getDataRepositoryIds(), dataset.getDataRepositoryId()) ||
				    existsAndDoesNotContain(fileUploadFilter.getMatterIds(), dataset.getMatterId()))
					    continue;
			
			    Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
			    if (matter == null)
				    continue;
			    if (existsAndDoesNotContain(fileUploadFilter.getClientIds(), matter.getClientId()))
				    continue;

			    // Skip permission check if user has global resources permission
			    boolean hasDatasetPermissions = verifyMatterAndDatasetPermissions(user, uploadInfo.getLocationIdentifier(), Permission.VIEW) == null;
			    if (!hasResourcesPermission && !hasDatasetPermissions)
				continue;

			    // Redact directory and file and upload URI information if cannot view dataset
			    UploadInfoModel uploadInfoModel;
			    if (!hasDatasetPermissions)
				    uploadInfoModel = new UploadInfoModel(uploadInfo, tusFileUploadService, true);
			    else
				    uploadInfoModel = new UploadInfoModel(uploadInfo, tusFileUploadService);
							
			    // Include extra info
			    uploadInfoModel.setClientId(matter.getClientId());
			    uploadInfoModel.setMatterId(matter.getId());
			    uploadInfoModel.setDataRepositoryId(dataset.getDataRepositoryId());
			    uploadInfoModels.add(uploadInfoModel);
		    }
		
		    // Sorted by owner, then by computeUniqueKey, then by relative path. Uploads sharing
		    // owner, addresses, server and location therefore sit together.
		    uploadInfoModels.sort(Comparator.comparing(UploadInfoModel::getOwnerKey, String.CASE_INSENSITIVE_ORDER)
									.thenComparing(DatasetResource::computeUniqueKey, String.CASE_INSENSITIVE_ORDER)
									.thenComparing(UploadInfoModel::getRelativePath, String.CASE_INSENSITIVE_ORDER));

		    return Response.status(Response.Status.OK)
			.header("ETag", lastModified + "-" + user.getShortSessionId())
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(uploadInfoModels)
			.build();
		}
	}
	
	/**
	 * Plain concatenation without separators, used only as a sort key; null parts appear as the
	 * text null.
	 */
	public static String computeUniqueKey(UploadInfoModel info) {
		return info.getOwnerKey() + info.getClientIpAddresses() + info.getServerIpAddress() + info.getServerName() + info.getServerRole() + info.getClientId() + info.getMatterId() + info.getDatasetId() + info.getDataRepositoryId();
	}
	
	/**
	 * A null or empty set means no filter, so this returns false.
	 */
	private <T> boolean existsAndDoesNotContain(Set<T> set, T val) {
		return set != null && set.size() != 0 && !set.contains(val);
	}

	@Operation(tags = "Dataset",
		operationId = "GetFileUploadHistories",
		summary = "Get File Upload Histories With Filter",
		description = "Get file upload histories that match the query filter",
		responses = {
		    @ApiResponse(
			    description = "The filtered file upload histories",
			    content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileUploadHistory.class)))
		    )
		}
	)
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Path("/fileUploadHistory")
	public Response getFileUploadHistories(
		@Parameter(hidden = true) @Auth BearerUser user, 
		@Parameter(hidden = true) @Context HttpServletRequest request,
		@Parameter(description = "The file upload filter")
		FileUploadFilter fileUploadFilter
	) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Cache for all datasets
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.DATA_SET_FILES, "");
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		}
		catch (CacheException e) {

		    // Keeps only managed datasets the user can view that also pass the client, matter,
		    // dataset and repository filters.
		    Set<String> datasetIds = new HashSet<>();
		    // Filter datasets by permissions and filter object
		    for (Client client : schedulerApplication.getClientResource().getClients()) {
			    if (existsAndDoesNotContain(fileUploadFilter.getClientIds(), client.getId()))
					    continue;
			    for (Matter matter : schedulerApplication.getClientResource().getClientMatters(client.getId())) {
				    if (existsAndDoesNotContain(fileUploadFilter.getMatterIds(), matter.getId()))
						    continue;

				    for (Dataset dataset : schedulerApplication.getClientResource().getMatterDatasets(matter.getId())) {
					    if (dataset.getType() != DatasetType.MANAGED ||
						    existsAndDoesNotContain(fileUploadFilter.getDatasetIds(), dataset.getId()) ||
						    existsAndDoesNotContain(fileUploadFilter.getDataRepositoryIds(), dataset.getDataRepositoryId()) ||
						    verifyMatterAndDatasetPermissions(user, dataset.getId(), Permission.VIEW) != null)
							    continue;

					    datasetIds.add(dataset.getId());
				    }
			    }
		    }

		    List<FileUploadHistory> fileUploadHistoryList = new ArrayList<>();

		    // With no matching dataset, the file info query is skipped and an empty list is
		    // returned.
		    if (datasetIds.size() > 0) {
			    List<FileInfo> fileInfos = schedulerApplication.getClientMatterDao().getFileInfos(datasetIds, fileUploadFilter.getBeforeDate(), fileUploadFilter.getAfterDate());

			    // Iterate through all files and create histories based on username, matterId, datasetId
			    Map<String, FileUploadHistory> fileUploadHistories = new HashMap<>();
			    for (FileInfo fileInfo : fileInfos) {
				    // The username filter applies to each file's uploader.
				    if (existsAndDoesNotContain(fileUploadFilter.getUsernames(), fileInfo.getAddedBy()))
					    continue;
				
				    Dataset dataset = datasets.get(fileInfo.getDatasetId());
				    Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
				
				    String historyKey = FileUploadHistory.computeUniqueKey(fileInfo, dataset, matter);
				    // Files with the same FileUploadHistory key are merged into one history.
				    FileUploadHistory fileUploadHistory = fileUploadHistories.computeIfAbsent(historyKey, key -> new FileUploadHistory(fileInfo, dataset, matter));
				    fileUploadHistory.addFileInfo(fileInfo);
			    }

			    fileUploadHistoryList.addAll(new ArrayList<>(fileUploadHistories.values()));
                        }
		
		    fileUploadHistoryList.sort(Comparator.comparing(FileUploadHistory::getUsername, String.CASE_INSENSITIVE_ORDER)
							    .thenComparing(FileUploadHistory::getId, String.CASE_INSENSITIVE_ORDER));

		    return Response.status(Response.Status.OK)
					.header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(fileUploadHistoryList)
					.build();
                }
	}

	/**
	 * Returns null after sending 401 when authentication fails. sendError commits the response, so
	 * callers must return at once.
	 */
	private BearerUser getUser(HttpServletRequest request, HttpServletResponse response, String authorizationHeaderName) throws IOException {
		
		BearerUser user = null;
		
		try {
			// Without a header name, the default authorization header is read.
			if (authorizationHeaderName == null)
				user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request, true);
			else
				user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request, authorizationHeaderName, true);
		}
		catch (AuthenticationResponseException e) {
			// Do not send the return Response entity since the tusclient attempts to read it and throws an error which results in not being able to upload non-tus
			response.sendError(401);
			response.flushBuffer();
			return null;
		}
		
		return user;
	}

	private BearerUser getUser(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return getUser(request, response, null);
	}
	
	/*
	 * TODO add back the ability to resolve duplicate files. Check what the
	 * scheduler does if duplicate files are added. Might have to place progress
	 * files in the broken folder at their respective paths.
	 */
	@POST
	@Path("/{datasetId}/upload")
	public void processPost(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("datasetId") String datasetId) throws IOException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.PREMIUM);
		
		BearerUser user = getUser(request, response);
		if (user == null)
			return;
		
		HttpServletRequest updatedRequest;
		// A proxy API user carries the real uploader in X-Forwarded-Authorization, and its
		// forwarded headers pass through unchanged.
		if (user instanceof ApiBearerUser) {
			updatedRequest = request;
			
			// The user to save as uploader is always the one in X-Forwarded-Authorization
			user = getUser(request, response, "X-Forwarded-Authorization");
			if (user == null)
				return;
		}
		else {
			// Filter the proxy headers from being set
			updatedRequest = new HttpServletRequestWrapper(request) {
				@Override
				public String getHeader(String name) {
					// For any other caller the forwarded identity, client address and server
					// headers read as absent. Such a caller cannot set the uploader or the
					// addresses recorded for the upload.
					switch (name) {
					case "X-Forwarded-Authorization":
					case "X-Forwarded-Client-IP":
					case "X-Forwarded-Server-IP":
					case "X-Forwarded-Server-Name":
					case "X-Forwarded-Server-Role":
						return null;
					default:
						return super.getHeader(name);
					}
				}
			};
		}
		
		// Verify user has permission to get this dataset
		if (!verifyMatterAndDatasetPermissions(user, datasetId, response)) {
			response.flushBuffer();
			return;
		}

		Dataset dataset = datasets.get(datasetId);
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		
		// Uploads go into the managed Draft folder, so in-place repositories are refused.
		if (dataRepository.getType() != DatasetType.MANAGED) {
			response.setStatus(400);
			response.getWriter().write(iu.getString("Dataset.NotManaged"));
			response.flushBuffer();
			return;
		}
		if (dataRepository.getStatus().getCode() == State.ERROR) {
			response.setStatus(400);
			response.getWriter().write(iu.getFormattedString("DataRepositoryResource.ExceptionGettingUsableSpace", dataRepository.getStatus().getMessage()));
			response.flushBuffer();
			return;
		}		
		
		// Reject uploads based on maximum upload size and available space
		
		Long uploadSize = Utils.getLongHeader(request, "Upload-Length");
		// Do not allow uploads with null sizes at this endpoint, since the size must be specified
		// The types of files being uploaded must know their total size
		if (uploadSize == null) {
			response.setStatus(400);
			response.getWriter().write(iu.getString("Dataset.NullUploadSize"));
			response.flushBuffer();
			return;
		}
		
		// Max upload size
		Long uploadMaxSize = dataRepository.getUploadMaxSize();
		// The maximum upload size applies only when it is enabled and set.
		if (dataRepository.getUploadMaxSizeEnabled() == Boolean.TRUE && uploadMaxSize != null) {
			if (uploadSize > uploadMaxSize) {
				response.setStatus(400);
				response.getWriter().write(iu.getFormattedString("Dataset.UploadSizeGreaterThanMaxSize", new String[] { FormattingUtils.sizeToDisplaySize(uploadSize), FormattingUtils.sizeToDisplaySize(uploadMaxSize) }));
				response.flushBuffer();
				return;
			}
		}

		UploadInfo temp = new UploadInfo();
		// Create a temporary UploadInfo local object to parse the metadata
		temp.setEncodedMetadata(Utils.getHeader(request, "Upload-Metadata"));
		Map<String, String> metadata = temp.getMetadata();
		String fileName = temp.getFileName(metadata);
		String relativePath = temp.getRelativePath(metadata);
		// A missing overwrite entry parses as false.
		boolean overwrite = Boolean.parseBoolean(metadata.get("overwrite"));

		// Check if overwrite is disabled and the file exists in the draft
		java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
	
		java.nio.file.Path draftFilePath = FileUtils.safeResolveParent(datasetDraftPath, relativePath);
		// Without overwrite, an existing Draft file rejects the upload before any other upload is
		// touched or space reserved.
		if (!overwrite && Files.exists(draftFilePath)) {
			response.setStatus(400);
			response.getWriter().write(iu.getString("Dataset.FileExistsForName"));
			response.flushBuffer();
			return;
		}
		
		// Check if there is already an active or idle upload for the dataset using the same relative path
		// If an idle upload exists for this relative path, it will deleted.
		// Faster to check for files this way in-memory
		boolean activeUploadInfoWithSameRelativePathExists = false;
		for (UploadInfo uploadInfo : storageService.getUploadInfos()) {
			// Relative paths are compared ignoring case, and only uploads of this dataset count.
			if (!datasetId.equals(uploadInfo.getLocationIdentifier()) || !uploadInfo.getRelativePath().equalsIgnoreCase(relativePath))
				continue;

			// An active upload for the same path blocks the new one. Uploads in any other state
			// are terminated so the path can be reused.
			if (uploadInfo.getState() == UploadInfoState.ACTIVE) {
				activeUploadInfoWithSameRelativePathExists = true;
				continue;
			}

			// Delete idle or completed upload
			storageService.terminateUpload(uploadInfo);
		}
		if (activeUploadInfoWithSameRelativePathExists) {
			response.setStatus(400);
			response.getWriter().write(iu.getString("Dataset.UploadExistsForName"));
			response.flushBuffer();
			return;
		}
		
		// Check file extension is accepted
		Set<String> allowedFileExtensions = dataRepository.getAllowedFileExtensions();
		String fileExtension = FilenameUtils.getExtension(fileName).toLowerCase();
		// A null or empty allowed set accepts every extension. Entries must be lowercase and
		// without the dot to match, e.g. Report.PDF gives pdf.
		if (allowedFileExtensions != null && allowedFileExtensions.size() > 0) {
			if (!allowedFileExtensions.contains(fileExtension)) {
				response.setStatus(400);
				// TODO translate this with parameter
				response.getWriter().write(iu.getFormattedString("Dataset.RestrictedFileExtension", fileExtension));
				response.flushBuffer();
				return;
			}
		}
		
		// Reserve space on the drive so this file can be uploaded in parallel with other uploads in progress
		synchronized (this) {
			// If dataset has enough quota to hold this file

			// If repository has enough space, contains this usableSpace and subtracts
			// TODO thread safety for multiple uploads
			// TODO in-place dataRepositories have no usable disk space
			UsableSpace repositoryUsableSpace = dataRepository.getUsableSpace();
			// The free-space checks and the reservation all run inside one lock on this resource.
			// Two uploads handled by this instance therefore cannot both pass against the same
			// free bytes.
			Long fileSystemUsableSpace = repositoryUsableSpace.getFileSystemUsableSpace();
			// Free disk space is checked only when the repository computes it and a value is
			// known.
			if (dataRepository.getComputeFileSystemUsableSpace() == Boolean.TRUE && fileSystemUsableSpace != null) {
				if (uploadSize > fileSystemUsableSpace) {
					response.setStatus(400);
					response.getWriter().write(iu.getFormattedString("Dataset.NotEnoughDiskSpace", new String[] { FormattingUtils.sizeToDisplaySize(uploadSize), FormattingUtils.sizeToDisplaySize(fileSystemUsableSpace)}));
					response.flushBuffer();
					return;
				}
			}

			// By default it uses the explicitly set quotaUsableSpace
			Long quotaUsableSpace = repositoryUsableSpace.getQuotaUsableSpace();
			Long datasetUsableSpace = dataset.getUsableSpace();
			Long usableSpace;
			// Without the per-dataset maximum, only the repository quota applies. A null result
			// here means no quota check is made and no space is reserved.
			if (dataRepository.getDatasetMaxSizeEnabled() != Boolean.TRUE) {
				usableSpace = quotaUsableSpace;
			}
			else {
				// With the dataset maximum enabled and no repository quota, the dataset's
				// remaining space is the only limit.
				if (quotaUsableSpace == null) {
					usableSpace = datasetUsableSpace;
				}
				else {
					// Use the smallest usable disk space
					usableSpace = Math.min(datasetUsableSpace, quotaUsableSpace);
				}
			}
			if (usableSpace != null) {
				// Example of an overwrite: with 100 MB usable and a 30 MB Draft file being
				// replaced by a 50 MB upload, the limit becomes 130 MB, the 50 MB upload passes,
				// and only the net 20 MB is reserved below.
				long oldFileSize = 0L;
				// If file can be replaced, factor in new file size vs old
				if (overwrite && Files.exists(draftFilePath)) {
					oldFileSize = Files.size(draftFilePath);
					// The old file size will get subtracted later, so just add it here so the comparison is possible
					usableSpace += oldFileSize;
				}
		
				if (uploadSize > usableSpace) {
					response.setStatus(400);
					response.getWriter().write(iu.getFormattedString("Dataset.NotEnoughQuotaSpace", new String[] { FormattingUtils.sizeToDisplaySize(uploadSize), FormattingUtils.sizeToDisplaySize(usableSpace)}));
					response.flushBuffer();
					return;
				}
				// Only the net growth is reserved, and it is taken from both the repository and
				// the dataset, so uploads running in parallel see the reduced figures.
				repositoryUsableSpace.takeSpace(uploadSize - oldFileSize);
				dataset.takeSpace(uploadSize - oldFileSize);
				
				ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORY, dataRepository.getId());
				// Do an overall reset too
				ResponseCache.getInstance().resetKeyId(CacheKey.DATA_REPOSITORIES, "");
			}
		}

		// rewrite the Upload-Location folder to be the Draft folder of this
		// dataset
		// when getHeader is called, it reroutes it to the new folder
		// override the Upload-Location value
		String uploadLocation = datasetDraftPath.getParent().toString();
		// Update the Upload-Location header
		updatedRequest = new HttpServletRequestWrapper(updatedRequest) {
			@Override
			public String getHeader(String name) {
				// The tus service reads its storage folder and hash algorithm through getHeader,
				// so both are forced here whatever the client sent. The storage folder is the
				// parent of Draft. Wrapping updatedRequest keeps the forwarded-header filtering
				// above in effect.
				if (name.equals("Upload-Location"))
					return uploadLocation;
				// Add chosen hash algorithm
				if (name.equals("Hash-Algorithm"))
					return schedulerApplication.getConfiguration().getUploadHashAlgorithms();
				return super.getHeader(name);
			}
		};

		// The upload info caches are reset in finally, so listings pick up an upload created
		// before a failure.
		try {
			processRequest(user, datasetId, updatedRequest, response);
		}
		finally {
			// Reset the cache so the dataset meta data list gets updated
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, datasetId);
			// Also reset the cache for showAll
			ResponseCache.getInstance().resetKeyId(CacheKey.DATA_SET_UPLOAD_INFOS, "");
		}
	}

	/* Method for successful completion of PUT requests after
	 * receiving all bytes.
	 */
	@PUT
	@Path("/{datasetId}/upload/{id}")
	public void processUploadFinish(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("datasetId") String datasetId) throws IOException, TusException {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		BearerUser user = getUser(request, response);
		if (user == null)
			return;
		
		// Verify user has permission to get this dataset
		if (!verifyMatterAndDatasetPermissions(user, datasetId, response)) {
			response.flushBuffer();
			return;
		}
		
		// The user's name is recorded as upload owner, and no hashes are supplied on this path.
		String ownerKey = user.getName();
		tusFileUploadService.finalizeUpload(datasetId, request.getRequestURI(), ownerKey, null);
		return;
	}
	
	@PUT
	@Path("/{datasetId}/proxyUpload/{id}")
	public void processProxyUploadFinish(
		@Auth BearerUser user,
		@Context HttpServletRequest request,
		@Context HttpServletResponse response, 
		@PathParam("datasetId") String datasetId, 
		Map<String, String> hashes
	) throws IOException, TusException {
		// If not an API user, send back unauthorized
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
			response.setStatus(401);
			response.flushBuffer();
			return;
		}
		
		// User is authorized to upload to any dataset, disregard the dataset perms.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// The uploader name is taken from X-Forwarded-For-User, set by the proxy, rather than from
		// the API user.
		String username = request.getHeader("X-Forwarded-For-User");
		// The URI is rewritten to the /upload form, which matches the upload URI pattern
		// registered with the tus service. Every occurrence of proxyUpload in the URI is replaced.
		tusFileUploadService.finalizeUpload(datasetId, request.getRequestURI().replace("proxyUpload", "upload"), username, hashes);
		return;
	}

	@OPTIONS
	@Path("/{datasetId}/upload")
	public void processOptions(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("datasetId") String datasetId) throws IOException {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		BearerUser user = getUser(request, response);
		if (user == null)
			return;
		
		processRequest(user, datasetId, request, response);
	}

	@HEAD
	@Path("/{datasetId}/upload/{id}")
	public void processHead(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("datasetId") String datasetId) throws IOException {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		BearerUser user = getUser(request, response);
		if (user == null)
			return;
		
		processRequest(user, datasetId, request, response);
	}

	@POST
	@Path("/{datasetId}/upload/{id}")
	public void processPostWithId(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("datasetId") String datasetId) throws IOException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		BearerUser user = getUser(request, response);
		if (user == null)
			return;
		
		processRequest(user, datasetId, request, response);
	}

	@PATCH
	@Path("/{datasetId}/upload/{id}")
	@Consumes(MediaType.WILDCARD)
	public void processPatch(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("datasetId") String datasetId) throws IOException {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		BearerUser user = getUser(request, response);
		if (user == null)
			return;
		
		processRequest(user, datasetId, request, response);
	}

	@DELETE
	@Path("/{datasetId}/upload/{id}")
	public void processDelete(@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("datasetId") String datasetId) throws IOException {
		
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		BearerUser user = getUser(request, response);
		if (user == null)
			return;
		
		// Verify user has permission to get this dataset
		processRequest(user, datasetId, request, response);
	}

	/**
	 * Common tail for tus requests. The dataset must exist, be a draft and allow MODIFY or notice
	 * RESPOND; the tus service then handles the request with the user name as owner.
	 */
	private void processRequest(BearerUser user, String datasetId, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!verifyMatterAndDatasetPermissions(user, datasetId, response)) {
			response.flushBuffer();
			return;
		}
		
		String ownerKey = user.getName();
		tusFileUploadService.process(request, response, ownerKey);
	}

	/**
	 * Builds one transfer and one activity per attributed user from the finalized files, skipping
	 * directories. The results go to the v2 utilization store and the licence session.
	 */
	private void trackFinalizedDataSetUtilization(Dataset dataset, Collection<FileInfo> fileInfos) {

		DataSet utilizationDataSet = new DataSet();
		utilizationDataSet.setDataSetId(dataset.getId());
		utilizationDataSet.setDataSetName(dataset.getName());
		utilizationDataSet.setMatterId(dataset.getMatterId());
		utilizationDataSet.setDataSetType(DataSetType.valueOf(dataset.getType().name()));
		utilizationDataSet.setDataRepositoryId(dataset.getDataRepositoryId());

		UtilizationDao utilization = null;

		utilization = this.schedulerApplication.getUtilizationDaoV2();
		utilization.addDataSet(utilizationDataSet);

		UtilizationRecords utilizationRecords = new UtilizationRecords();
		utilizationRecords.setId(UUID.randomUUID().toString());

		Set<DataSet> dataSets = new HashSet<>();
		utilizationRecords.setDataSets(dataSets);
		dataSets.add(utilizationDataSet);

		Set<TransferVolume> transferVolumes = new HashSet<>();
		// Keep track of user - transfer id matches
		Map<String, Transfer> transfersByUser = new HashMap<>();
		// Key is the username
		Map<String, ActivityDetails> activityDetailsByUser = new HashMap<>();
		// Keep track of the total upload duration of each transfer
		Map<String, Long> transferDurations = new HashMap<>();
		// Keep track of the transfer volumes
		Map<String, Map<String, TransferVolume>> transferVolumesByExtension = new HashMap<>();

		SelmevikLicenceModel selmevikLicense = schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence();
		LicenceInfo licenceInfo = selmevikLicense.getLicenceInfo();
		    
		// These values can only be set once in the iteration
		// If all fileInfos have the same collection ID, then
		// this is only computed once for all the fileInfos
		com.selmevik.automate.utils.models.api.collection.Collection collection = null;
		String collectionUsername = null;
		String legalHoldNoticeUsername = null;
		NoticeEvent noticeEvent = null;
		LegalHold legalHold = null;
		ComputerDetails target = null;

		for (FileInfo fileInfo : fileInfos) {
			// Skip directories
			if (fileInfo.getDirectory() == Boolean.TRUE)
				continue;
			
			// Looked up on the first file only. A collection that cannot be found is looked up
			// again for each later file.
			if (collection == null && dataset.getCollectionId() != null) {
				collection = schedulerApplication.getCollectionResource().getCollection(dataset.getCollectionId());
				if (collection != null) {
					// Retrieve the username of the collection target
					if (dataset.getCollectionTargetId() != null) {
						for (ComputerDetails computerDetails : collection.getComputers()) {
							if (dataset.getCollectionTargetId().equals(computerDetails.getId())) {
								target = computerDetails;
								// Collection target username first, then collection user
								if (target.getUserId() != null) {
									UserAccount computerUser = schedulerApplication.getUsersResource().getUser(target.getUserId());
									if (computerUser != null)
										collectionUsername = computerUser.getName();
								}
								break;
							}
						}
					}

					if (collectionUsername == null)
						collectionUsername = collection.getCreatedBy();
					
					if (collection.getLegalHoldId() != null)
						legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(collection.getLegalHoldId());
				}
			}

			if (noticeEvent == null && dataset.getNoticeEventId() != null) {
				noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvent(dataset.getNoticeEventId());
				if (noticeEvent != null) {
					UserAccount legalHoldUser = schedulerApplication.getUsersResource().getUser(noticeEvent.getUserId());
					legalHoldNoticeUsername = legalHoldUser.getName();
				}
			}

			// A legal hold notice user replaces the uploader for every file. Otherwise a missing
			// uploader falls back to the collection user.
			String username = fileInfo.getAddedBy();
			// If unspecified, attribute the user as the one from the collection
			if (legalHoldNoticeUsername != null)
				username = legalHoldNoticeUsername;
			if (username == null)
				username = collectionUsername;

			// Transfers and activities are keyed by user name, so each user gets one of each per
			// finalize.
			Transfer transfer = transfersByUser.get(username);
			ActivityDetails activityDetails = activityDetailsByUser.get(username);
			if (transfer == null) {

				transfer = new Transfer();
				transfer.setTransferId(UUID.randomUUID().toString());
				transfersByUser.put(username, transfer);
				ActivityType activityType;
				// Plain uploads are DATA_UPLOAD, or LEGAL_HOLD_UPLOAD when a notice event exists.
				// Collection datasets are COLLECTION_ECC, with the collection target ID as
				// activity key.
				if (dataset.getCollectionId() == null) {
					transfer.setTransferType(TransferType.DATA_UPLOAD);
					activityType = ActivityType.DATA_UPLOAD;
					// Check if the notice responded to was actually a legal hold
					if (noticeEvent != null) {
						schedulerApplication.getNoticeUtils().trackDataSetUtilization(transfer, noticeEvent);
						activityType = ActivityType.LEGAL_HOLD_UPLOAD;
					}
				}
				else {
					transfer.setTransferType(TransferType.COLLECTION_ECC);
					activityType = ActivityType.DATA_COLLECTION;

					String targetId = dataset.getCollectionTargetId();
					transfer.setActivityKey(targetId);		
					
					// Target start and end preset the window; files below can only widen it.
					if (target != null && target.getStartDate() != null)
						transfer.setTransferStartEpoch(target.getStartDate());
					if (target != null && target.getEndDate() != null)
						transfer.setTransferEndEpoch(target.getEndDate());
					
					if (collection != null && collection.getLegalHoldId() != null) {
						// Only report utilization if this was as the result of a legal hold or a collection triggered another collecion
						if (collection.getNoticeEventId() != null) {
							if (noticeEvent != null)
								schedulerApplication.getNoticeUtils().trackDataSetUtilization(transfer, noticeEvent);
						}
						else {
							if (legalHold != null && target != null) {
								String custodianNoticeId = null;
								if (Boolean.TRUE.equals(legalHold.getSilent())) {
									Notice notice = schedulerApplication.getLegalHoldResource().getSilentNotice(legalHold);
									if (target.getUserId() != null)
										custodianNoticeId = UUIDUtils.fromString(notice.getNoticeId(), target.getUserId()).toString();
								}
								else {
									NoticeConfiguration noticeConfiguration = legalHold.getHoldNoticeConfiguration();
									List<NoticeEvent> noticeEvents = schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(noticeConfiguration.getNoticeId(), target.getUserId());
									if (noticeEvents.size() == 1)
										custodianNoticeId = noticeEvents.get(0).getId();
								}
								if (custodianNoticeId != null)
									schedulerApplication.getNoticeUtils().trackCustodianActivity(legalHold.getId(), custodianNoticeId, transfer.getActivityKey());
							}
						}
					}
				}

				transfer.setDataSetId(utilizationDataSet.getDataSetId());

				if (licenceInfo != null)
					transfer.setLicenseId(licenceInfo.getId());

				// Durations start at 0 and add up each file's upload duration below.
				transferDurations.put(transfer.getTransferId(), 0L);

				activityDetails = new ActivityDetails();
				activityDetails.setActivityType(activityType);
				String userId = User.getIdFromName(username, schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret());
				activityDetails.setUserId(userId);
				activityDetails.setMatterId(dataset.getMatterId());
				activityDetails.setActivityKey(transfer.getActivityKey());

				activityDetailsByUser.put(username, activityDetails);
			}

			Map<String, TransferVolume> transferVolumesByTransferId = transferVolumesByExtension.get(transfer.getTransferId());
			if (transferVolumesByTransferId == null) {
				transferVolumesByTransferId = new HashMap<>();
				transferVolumesByExtension.put(transfer.getTransferId(), transferVolumesByTransferId);
			}

			// Volumes are grouped per transfer and per known extension.
			String extension = FileNameUtils.getFilenameKnownExtension(fileInfo.getName());
			TransferVolume transferVolume = transferVolumesByTransferId.get(extension);
			if (transferVolume == null) {

				transferVolume = new TransferVolume();
				transferVolume.setFileExtension(extension);
				transferVolume.setTransferId(transfer.getTransferId());
				transferVolumesByTransferId.put(extension, transferVolume);

				transferVolumes.add(transferVolume);
			}

			transferVolume.addItemsCount(1L);
			transferVolume.addFileSize(fileInfo.getSize());

			// A file's window runs from its added date minus upload duration to its added date,
			// e.g. added at 10,000 ms after a 4,000 ms upload spans 6,000 to 10,000. 0 marks an
			// unset epoch, so the first file always sets it.
			long fileStartEpoch = fileInfo.getAddedDate() - fileInfo.getUploadDuration();
			long fileEndEpoch = fileInfo.getAddedDate();
			if (transfer.getTransferStartEpoch() == 0L || transfer.getTransferStartEpoch() > fileStartEpoch)
				transfer.setTransferStartEpoch(fileStartEpoch);

			if (transfer.getTransferEndEpoch() == 0L || transfer.getTransferEndEpoch() < fileEndEpoch)
				transfer.setTransferEndEpoch(fileEndEpoch);

			if (activityDetails.getStartEpoch() == 0L || activityDetails.getStartEpoch() > fileStartEpoch)
				activityDetails.setStartEpoch(fileStartEpoch);

			if (activityDetails.getLastEpoch() == 0L || activityDetails.getLastEpoch() < fileEndEpoch)
				activityDetails.setLastEpoch(fileEndEpoch);

			transfer.setFilesCount(transfer.getFilesCount() + 1);
			transfer.setTransferVolume(transfer.getTransferVolume() + fileInfo.getSize());
			transferDurations.put(transfer.getTransferId(), transferDurations.get(transfer.getTransferId()) + fileInfo.getUploadDuration());
		}

		// Compute speed
		Set<Transfer> transfers = new HashSet<>();
		for (String user : transfersByUser.keySet()) {
			Transfer transfer = transfersByUser.get(user);
			// Divide transfer volume bytes by the number of ms it took
			double durationSeconds = transferDurations.get(transfer.getTransferId()) / 1000.0;
			if (transfer.getTransferType().equals(TransferType.COLLECTION_ECC))
				durationSeconds = (transfer.getTransferEndEpoch() - transfer.getTransferStartEpoch()) / 1000.0;
			// Prevent division by zero
			if (durationSeconds == 0)
				durationSeconds = 1;
			double transferSpeed = transfer.getTransferVolume() / durationSeconds;
			transfer.setTransferSpeed(transferSpeed);
			transfers.add(transfer);
		}

		Set<ActivityDetails> activityDetailsSet = new HashSet<>();
		for (ActivityDetails activityDetails : activityDetailsByUser.values())
			schedulerApplication.getUserResource().trackFinishedActivity(activityDetails);
		activityDetailsSet.addAll(activityDetailsByUser.values());

		// Add everything to the v2 utilization database
		for (Transfer transfer : transfers)
			schedulerApplication.getUtilizationDaoV2().addTransfer(transfer);
		for (TransferVolume transferVolume : transferVolumes)
			schedulerApplication.getUtilizationDaoV2().addTransferVolume(transferVolume);

		// The same records are also sent to the licence session asynchronously after the local
		// store writes.
		utilizationRecords.setActivityDetails(activityDetailsSet);
		utilizationRecords.setTransfers(transfers);
		utilizationRecords.setTransferVolumes(transferVolumes);

		// Send the usage records (do this separately from sessions)
		schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
	}

	// Attempt to set state to finalized
	private Response finalizeDataset(BearerUser user, Dataset dataset, boolean force, String remoteAddress) {
		String datasetId = dataset.getId();
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		// Collectors.toMap throws IllegalStateException if two file infos share a relative path.
		Map<String, FileInfo> relativePathToFileInfo = schedulerApplication.getClientMatterDao()
								.getDatasetFileInfos(datasetId)
								.stream()
								.collect(Collectors.toMap(FileInfo::getRelativePath, fileInfo -> fileInfo));
		
		Response errorResponse;
		
		// Checks run in order: uploads, managed integrity, then metadata. Any error returns before
		// InProgress is deleted or Draft is moved.
		switch (dataRepository.getType()) {
		case MANAGED:
			// Passing this check also deletes every upload info of the dataset.
			if ((errorResponse = verifyActiveIdleUploads(datasetId, force)) != null)
				return errorResponse;
			if ((errorResponse = verifyManagedDatasetIntegrity(user, dataset, relativePathToFileInfo, remoteAddress)) != null)
				return errorResponse;
			break;
		case IN_PLACE:
			break;
		default:
			// Only MANAGED and IN_PLACE repositories can be finalized.
			throw new IllegalArgumentException("DatasetType not yet implemented");
		}
		
		if ((errorResponse = verifyDatasetMetadata(dataset, relativePathToFileInfo)) != null)
			return errorResponse;

		switch (dataRepository.getType()) {
		case MANAGED:
			try {
				// delete the InProgress
				org.apache.commons.io.FileUtils.deleteDirectory(datasetUtils.getDatasetInProgressPath(dataset).toFile());
				// rename the Draft to Final
				java.nio.file.Path datasetDraftPath = datasetUtils.getDatasetDraftPath(dataset);
				java.nio.file.Path datasetFinalPath = datasetUtils.getDatasetFinalPath(dataset);
				// Files.move without options fails if Final already exists. Utilization is tracked
				// only after the move succeeds.
				Files.move(datasetDraftPath, datasetFinalPath);
				trackFinalizedDataSetUtilization(dataset, relativePathToFileInfo.values());
			} 
			catch (IOException e) {
				LOGGER.error("Error finalizing dataset", e);
				String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FINALIZED) + "\n"
								+ iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));
				schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.DATA_SET_ERROR, eventDetails, remoteAddress));
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
				return ExceptionUtils.toResponse("renameDraftToFinalError", e);
			}
			break;
		case IN_PLACE:
			trackFinalizedDataSetUtilization(dataset, relativePathToFileInfo.values());
			break;
		}

		return null;
	}

	/**
	 * Returns null when the managed folders match the file infos, otherwise an error after an
	 * audit entry and webhook. For ECC datasets, mismatches and IO errors are still audited, but
	 * null is returned so finalizing continues.
	 */
	private Response verifyManagedDatasetIntegrity(BearerUser user, Dataset dataset, Map<String, FileInfo> relativePathToFileInfo, String remoteAddress) {
		try {
			java.nio.file.Path datasetPath = datasetUtils.getDatasetPath(dataset);
			// verify there aren't any extra folders or files
			// it should contain InProgress and Draft folder only
			List<java.nio.file.Path> datasetFolderPaths;
			try (Stream<java.nio.file.Path> datasetFolderPathStream = Files.list(datasetPath)) {
				datasetFolderPaths = datasetFolderPathStream.collect(Collectors.toList());
			}
			boolean onlyContainsDraftAndProgress = datasetFolderPaths.stream().allMatch(path -> {
				String fileName = path.getFileName().toString();
				return Files.isDirectory(path) && (fileName.equals("Draft") || fileName.equals("InProgress"));
			});
			// If an ECC isn't done needs to be able to create the draft directory
			if (dataset.getType() != DatasetType.ECC) {
				// An empty dataset folder also fails for non-ECC datasets, as does any entry other
				// than the Draft and InProgress folders.
				if (datasetFolderPaths.size() == 0 || !onlyContainsDraftAndProgress) {
					LOGGER.error("Cannot finalize, Data Set contains files and/or folders other than the Draft and InProgress folders");
					String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FINALIZED) + "\n"
									+ iu.getFormattedString("DatasetResource.AuditLog.Error.Message", "Unexpected folders detected in the Data Set");
					schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.DATA_SET_ERROR, eventDetails, remoteAddress));
					schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
					return ExceptionUtils.toResponse("datasetUnexpectedInDirectory");
				}
			}

			// Look inspecting the Draft folder
			// Verify all files in the Draft folder have associated fileInfo objects
			List<String> missingFilePaths = new ArrayList<>();
			List<String> unexpectedFilePaths = new ArrayList<>();
			List<String> unexpectedFileSizes = new ArrayList<>();
			java.nio.file.Path datasetDraftPath = FileUtils.safeResolve(datasetPath, "Draft");
			try (Stream<java.nio.file.Path> draftFilePathStream = Files.walk(datasetDraftPath)) {
				Iterator<java.nio.file.Path> it = draftFilePathStream.iterator();
				// Skip the Draft folder itself
				it.next();
				while (it.hasNext()) {
					java.nio.file.Path draftFilePath = it.next();
					if (!Files.isRegularFile(draftFilePath))
						continue; // skip directories and other non-regular files

					// Keys are relativized with the platform separator and must equal the stored
					// relative paths exactly.
					String relativePath = datasetDraftPath.relativize(draftFilePath).toString();
					FileInfo fileInfo = relativePathToFileInfo.get(relativePath);
					if (fileInfo == null) {
						unexpectedFilePaths.add(relativePath);
						continue;
					}

					long expectedSize = fileInfo.getSize();
					long actualSize = Files.size(draftFilePath);

					if (expectedSize != actualSize) {
						String expected = FormattingUtils.sizeToDisplaySize(expectedSize);
						String actual = FormattingUtils.sizeToDisplaySize(actualSize);
						unexpectedFileSizes.add(iu.getFormattedString("Dataset.UnexpectedFileSize", new String[] { relativePath, expected, actual }));
					}
				}
			}

			// Every file info, folders included, must exist under Draft.
			for (FileInfo fileInfo : relativePathToFileInfo.values()) {
				String relativePath = fileInfo.getRelativePath();
				java.nio.file.Path draftFilePath = datasetDraftPath.resolve(relativePath);
				if (!Files.exists(draftFilePath)) {
					missingFilePaths.add(relativePath);
				}
			}

			String errorKey = null;
			String errorMessage = null;
			Map<String, String> values = null;
			// Only one error is returned. When several lists are non-empty the later check wins:
			// size mismatches over unexpected files over missing files.
			if (missingFilePaths.size() > 0) {
				values = new HashMap<String, String>();
				values.put("fileNames", String.join("\n", missingFilePaths));
				errorMessage = iu.getFormattedString("Dataset.MissingDraftFile", String.join(", ", missingFilePaths));
				errorKey = "datasetMissingFiles";
			}
			if (unexpectedFilePaths.size() > 0) {
				values = new HashMap<String, String>();
				values.put("fileNames", String.join("\n", unexpectedFilePaths));
				errorMessage = iu.getFormattedString("Dataset.UnexpectedDraftFile", String.join(", ", unexpectedFilePaths));
				errorKey = "datasetUnexpectedFiles";
			}
			if (unexpectedFileSizes.size() > 0) {
				values = new HashMap<String, String>();
				values.put("unexpectedFileSizes", String.join("\n", unexpectedFileSizes));
				errorMessage = "Found file size mismatches: " + String.join(", ", unexpectedFileSizes);
				errorKey = "datasetUnexpectedFileSizes";
			}

			if (errorKey == null)
				return null;

			// Create audit log with missing or unexpected files / file sizes
			String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FINALIZED) + "\n"
							+ iu.getFormattedString("DatasetResource.AuditLog.Error.Message", errorMessage);
			schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.DATA_SET_ERROR, eventDetails, remoteAddress));
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
			LOGGER.error(errorMessage);

			// Do not report file size errors for Collection type datasets
			if (dataset.getType() == DatasetType.ECC)
				return null;

			return ExceptionUtils.toResponse(errorKey, values);
		} 
		catch (IOException e) {
			LOGGER.error("Error finalizing dataset", e);
			String eventDetails = iu.getFormattedString("DatasetResource.AuditLog.Error.Operation", EventType.Type.DATA_SET_FINALIZED) + "\n"
							+ iu.getFormattedString("DatasetResource.AuditLog.Error.Message", ExceptionUtils.getExceptionPrintableMessage(e));
			schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), dataset.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.DATA_SET_ERROR, eventDetails, remoteAddress));
			schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_ERROR, dataset, user.getName());
			// Do not report file size errors for Collection type datasets
			if (dataset.getType() == DatasetType.ECC)
				return null;
			return ExceptionUtils.toResponse("datasetErrorVerifyingIntegrity", e);
		}
	}

	/**
	 * Returns an error listing, per file, the required headers whose value fails a regex. Returns
	 * null when all pass or nothing is required.
	 */
	private Response verifyDatasetMetadata(Dataset dataset, Map<String, FileInfo> relativePathToFileInfo) {
		// Check if all dataset metadata regex match
		Map<String, Set<String>> requiredMetadataHeaders = datasetUtils.getRequiredMetadataHeaders(dataset);
		if (requiredMetadataHeaders.size() > 0) {
			List<String> datasetMetadataHeaders = new ArrayList<>();
			if (dataset.getFileMetadataHeaders() != null)
				datasetMetadataHeaders.addAll(dataset.getFileMetadataHeaders());
			List<Integer> requiredHeaderIndices = new ArrayList<>();
			for (String requiredHeader : requiredMetadataHeaders.keySet()) {
				// A required header missing from the dataset is appended to the local copy, so
				// every file reads an empty value for it. Example: headers [Custodian] with
				// required {Custodian, Tag} give Tag index 1, and metadata [Bob] is padded to
				// [Bob, ""].
				int index = datasetMetadataHeaders.indexOf(requiredHeader);
				if (index < 0) {
					datasetMetadataHeaders.add(requiredHeader);
					index = datasetMetadataHeaders.size() - 1;
				}
				requiredHeaderIndices.add(index);
			}
			ExecutorService regexExecutor = Executors.newFixedThreadPool(2);
			List<Future<?>> regexFutures = new ArrayList<>();
			// Key is the relative path
			// Value is a set of all invalid values
			Map<String, Set<String>> fileErrorsMap = Collections.synchronizedMap(new HashMap<>());
			// Errors are added from pool threads, hence the synchronized map.
			for (FileInfo fileInfo : relativePathToFileInfo.values()) {
				List<String> fileMetadata = new ArrayList<>();
				if (fileInfo.getMetadata() != null)
					fileMetadata.addAll(fileInfo.getMetadata());
				// Pad so every header index has a value
				while (fileMetadata.size() < datasetMetadataHeaders.size())
					fileMetadata.add("");
				for (int requiredHeaderIndex : requiredHeaderIndices) {
					String metadata = fileMetadata.get(requiredHeaderIndex);
					String requiredHeader = datasetMetadataHeaders.get(requiredHeaderIndex);
					Set<String> regexps = requiredMetadataHeaders.get(requiredHeader);
					// Headers whose regexes are all null or empty are not checked.
					boolean empty = regexps.stream().allMatch(regex -> regex == null || regex.length() == 0);
					if (empty)
						continue;
					regexFutures.add(regexExecutor.submit(() -> {
						// Pattern.matches needs the whole value to match, and a value must match
						// every regex of its header.
						boolean matches = regexps.stream().allMatch(regex -> {
							try {
								// Use an interruptible character sequence since regex expressions can sometimes
								// go into an infinite pattern matching loop. Interrupting the thread will throw
								// an exception caught here
								return Pattern.matches(regex, new InterruptibleCharSequence(metadata));
							}
							catch (Exception e) {
								// An invalid regex or an interrupted match counts as not matching.
								LOGGER.info("Exception matching regex", e);
								// TODO check that a valid regex expression is set upon update/add Dataset
								// requests
								return false;
							}
						});
						if (!matches) {
							Set<String> invalidValues = fileErrorsMap.computeIfAbsent(fileInfo.getRelativePath(),
											k -> new HashSet<>());
							invalidValues.add(requiredHeader);
						}
					}));
				}
			}
			for (Future<?> regexFuture : regexFutures) {
				// Each wait lasts up to one second from when it starts. Tasks waited on later have
				// also run during the earlier waits.
				try {
					// Timeout after one second
					regexFuture.get(1, TimeUnit.SECONDS);
				} catch (InterruptedException | ExecutionException | TimeoutException e) {
					LOGGER.info("Regex matching task exception", e);
				}
				// If task still running, kill the thread
				if (!regexFuture.isDone())
					regexFuture.cancel(true);
			}
			// Plain shutdown is enough because unfinished tasks were cancelled with interruption
			// above.
			regexExecutor.shutdown();
			if (fileErrorsMap.keySet().size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String relativePath : fileErrorsMap.keySet()) {
					String invalidMetadataString = iu.getFormattedString("Dataset.InvalidMetadata", new Object[] { relativePath, String.join(", ", fileErrorsMap.get(relativePath)) });
					// One bullet line per file, naming its failing headers.
					sb.append("  ").append("\u2022 ").append(invalidMetadataString).append("\n");
				}
				
				return ExceptionUtils.toResponse("filesMetadataErrors", new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("fileErrors", sb.toString()); }
				});				
			}
		}
		
		return null;
	}

	/**
	 * Sorted names of non-finished jobs using the dataset. Jobs the user cannot view, and every
	 * job when the user is null, share one generic name that the set holds once.
	 */
	public Set<String> getNamesOfJobsUsingDataset(BearerUser user, String datasetId) {
		Set<String> jobNames = new TreeSet<>();
		List<JobDetailsModel> nonFinishedJobsUsingDataSet = schedulerApplication.getJobResource().getNonFinishedJobsUsingDataSet(datasetId);
		if (nonFinishedJobsUsingDataSet.size() == 0)
			return jobNames;
                        
		// Don't leak private job details
		if (user == null) {
			jobNames.add(iu.getString("Job.Name.Other"));
		}
		else {
			for (JobDetailsModel jobDetailsModel : nonFinishedJobsUsingDataSet) {
                                                                
				JobModel jobModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobDetailsModel.getSettings());
				// If user has permission to view the job, add the name
				if (jobModel.getUserPermissions().contains(Permission.VIEW))
					jobNames.add(jobModel.getName());
				// Otherwise, mark used by another job that they do not have permission to view
				else
					jobNames.add(iu.getString("Job.Name.Other"));
			}
		}
                        
		return jobNames;
	}

	private Response verifyNotUsedInJobs(BearerUser user, String datasetId) {
		Set<String> jobNames = getNamesOfJobsUsingDataset(user, datasetId);
		if (jobNames.size() == 0)
			return null;

		Map<String, String> properties = new HashMap<>();
		properties.put("jobNames", String.join(", ", jobNames));

		// The key is chosen by the number of names. Several hidden jobs collapse into one generic
		// name, so the singular key is used.
		if (jobNames.size() == 1)
			return ExceptionUtils.toResponse("errroDeletingDataSetUsedByJob", properties);
		
		return ExceptionUtils.toResponse("errroDeletingDataSetUsedByJobs", properties);
	}

	/**
	 * Returns an error while any in-progress upload is active or locked, or while one is idle
	 * without force. Otherwise it deletes every upload info of the dataset, finished ones
	 * included, and returns null.
	 */
	private Response verifyActiveIdleUploads(String datasetId, boolean force) {
		List<UploadInfo> datasetUploadInfos = storageService.getDatasetUploadInfos(datasetId);
		
		int activeUploads = 0;
		int idleUploads = 0;
		for (UploadInfo uploadInfo : datasetUploadInfos) {
			// Only uploads still in progress are counted.
			if (uploadInfo.isUploadInProgress()) {
				if (uploadInfo.getState() == UploadInfoState.ACTIVE || tusFileUploadService.isLocked(uploadInfo))
					activeUploads++;
				else
					idleUploads++;
			}
		}

		if (activeUploads > 0) {
			Map<String, String> values = new HashMap<>();
			values.put("count", String.valueOf(activeUploads));
			return ExceptionUtils.toResponse("datasetHasActiveUploads", values);
		}

		if (idleUploads > 0 && !force) {
			Map<String, String> values = new HashMap<>();
			values.put("count", String.valueOf(idleUploads));
			return ExceptionUtils.toResponse("datasetHasIdleUploads", values);
		}
		
		// Remove the uploads associated to the dataset
		for (UploadInfo uploadInfo : datasetUploadInfos) {
			try {
                            tusFileUploadService.deleteUpload(uploadInfo);
                        }
			catch (IOException | TusException e) {
                            LOGGER.error("Failed to delete upload: " + uploadInfo);
			}
		}
		
		return null;
	}
	
        /**
         * Verifies that the dataset ID provided in the path parameter corresponds to
         * an existing dataset with matter that user is authorized to use.
         *
         * @param user The BearerUser
         * @param datasetId    The dataset ID from the path
         * @param response
         *                         the HttpServletResponse
         * @return True if the user has permission
         */
        private boolean verifyMatterAndDatasetPermissions(BearerUser user, String datasetId, HttpServletResponse response) throws IOException {
		Dataset dataset = datasets.get(datasetId);
		if (dataset == null) {
			response.setStatus(404);
			response.getWriter().write(iu.getFormattedString("Dataset.CannotFind", datasetId));
			return false;
		}

		String dataRepositoryId = dataset.getDataRepositoryId();
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
		if (dataRepository == null) {
			response.setStatus(404);
			response.getWriter().write(iu.getFormattedString("DataRepository.CannotFind", dataRepositoryId));
			return false;
		}

		String matterId = dataset.getMatterId();
		Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
		if (matter == null) {
			response.setStatus(404);
			response.getWriter().write(iu.getFormattedString("Matter.CannotFind", matterId));
			return false;
		}

		// TODO refactor to retrieve the datasetpermissions one time and use everywhere
		Set<Permission> datasetPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataset).getUserPermissions();
		// MODIFY or notice RESPOND is required for every tus call here, reads included. Errors are
		// written unflushed; callers flush.
		if (!datasetPermissions.contains(Permission.MODIFY)) {
			Set<Permission> noticeDatasetPermissions = schedulerApplication.getSecurityPolicyUtil().getNoticeDatasetPermissions(user, dataset);
			if (!noticeDatasetPermissions.contains(Permission.RESPOND)) {
				response.setStatus(403);
				response.getWriter().write(iu.getString("User.DoesNotHavePermissions"));
				return false;
			}
		}

		if (!dataRepository.isCompatible(dataset)) {
			response.setStatus(400);
			response.getWriter().write(iu.getString("Dataset.IncompatibleWithDataRepository"));
			return false;
		}

		// Uploads are accepted only into draft datasets.
		if (!dataset.isDraft()) {
			response.setStatus(400);
			response.getWriter().write(iu.getString("Dataset.NotFinalized"));
			return false;
		}

		return true;
	}
	
    private Response verifyMatterAndDatasetPermissions(BearerUser user, String datasetId, Permission permission) {
    	return verifyMatterAndDatasetPermissions(user, datasetId, permission, false);
    }

    private Response verifyMatterAndDatasetPermissions(BearerUser user, String datasetId, Permission permission, boolean ignoreNoticePermissions) {
		Dataset dataset = datasets.get(datasetId);
		if (dataset == null) {
			return ExceptionUtils.toResponse(
				"cannotFindDataset",
				new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("datasetId", datasetId); }
				}, 
				Response.Status.NOT_FOUND
			);
		}
		
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
		if (dataRepository == null) {
			return ExceptionUtils.toResponse("cannotFindDataRepository",
				new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("dataRepositoryId", dataset.getDataRepositoryId()); }
				},
				Response.Status.NOT_FOUND
			);
		}

		Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
		if (matter == null) {
			return ExceptionUtils.toResponse(
				"cannotFindMatter",
				new HashMap<String, String>() {
					private static final long serialVersionUID = 1L;
					{ put("matterId", dataset.getMatterId()); }
				}, 
				Response.Status.NOT_FOUND
			);
		}
		
		Set<Permission> datasetPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataset).getUserPermissions();
		// A SystemBearerUser skips the permission check but not the compatibility check below.
		if (!(user instanceof SystemBearerUser) && !datasetPermissions.contains(permission)) {
			boolean hasNoticePermission = false;
			if (!ignoreNoticePermissions) {
				Set<Permission> noticeDatasetPermissions = schedulerApplication.getSecurityPolicyUtil().getNoticeDatasetPermissions(user, dataset);
				// Grant unauthorized permissions for associated Notice Datasets
				switch (permission) {
				case MODIFY:
					hasNoticePermission = DatasetState.DRAFT.equals(dataset.getState()) && noticeDatasetPermissions.contains(Permission.RESPOND);
					break;
				case VIEW:
					hasNoticePermission = noticeDatasetPermissions.contains(Permission.RESPOND) || noticeDatasetPermissions.contains(Permission.MANAGE) || noticeDatasetPermissions.contains(Permission.VIEW);
					break;
				default:
					break;
				}
			}
			if (!hasNoticePermission) {
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
			}
		}
		
		if (!dataRepository.isCompatible(dataset))
			return ExceptionUtils.toResponse("datasetIncompatibleWithDataRepository", Response.Status.BAD_REQUEST);
		
		return null;
	}
}
