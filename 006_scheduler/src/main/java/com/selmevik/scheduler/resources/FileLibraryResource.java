/*
 * Serves a JAX-RS API over file libraries and the files they hold. Both are kept in an in-memory
 * map that is loaded from the scheduler configuration DAO and written back to it on every change.
 * Each endpoint first asserts the scheduler module licence, then asks the security policy utility
 * whether the caller's identifiers are granted VIEW or MODIFY on a set of scope identifiers. Read
 * endpoints try the shared ResponseCache first and build a response only when it throws
 * CacheException. Write endpoints persist through the DAO, fire a webhook, add an audit event and
 * reset the matching cache keys. Until initializeFileLibrariesFromStore or
 * createDefaultFileLibrary fills the map, every lookup finds nothing.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibrary;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFileSubmission;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibrarySubmission;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.FileLibraryUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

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
import java.util.concurrent.ConcurrentHashMap;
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
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Library and file responses are built with the file data, and for libraries the files map, set to
 * null. File contents therefore leave this class only through downloadLibraryFile, or through the
 * objects returned by the public helper methods.
 */
@Path("/v1/scheduler/resources/fileLibraries")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class FileLibraryResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceResource.class);

	/**
	 * Translation lookup for the SchedulerText bundle. It supplies the audit attribute lines and
	 * the translated file type names used in error parameters.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * Gives access to the DAOs, licence checks, security policy utility, webhook worker and
	 * execution profile resource that every endpoint relies on.
	 */
	private SchedulerApplication schedulerApplication;
	/**
	 * Libraries keyed by id. A sorted map iterates in id order, not creation order, so listings sort
	 * explicitly. Each library's files map is keyed by file id and must be non-null for the
	 * per-file endpoints, which call getFiles() without a null check.
	 */
	private Map<String, FileLibrary> fileLibraries;

	/**
	 * Works out a file's LibraryNuixFileType. It is called when a file is added and again when a
	 * file's data is replaced, so that a type change can be rejected.
	 */
	private FileLibraryUtils libraryUtils;

	/**
	 * The application must already provide its DAOs and utilities. Nothing is loaded here, so the
	 * map stays empty until one of the initialising methods runs.
	 */
	public FileLibraryResource(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		// A concurrent sorted map lets the read endpoints iterate while add, update and delete
		// calls change entries from other request threads.
		fileLibraries = new ConcurrentSkipListMap<>();

		libraryUtils = FileLibraryUtils.getInstance();
	}

	/**
	 * Builds a library owned by the system user, named "Default Library", which is the name
	 * getDefaultLibrary matches on. It gets an empty concurrent files map, as the per-file
	 * endpoints require, and is stored in memory and persisted, but no webhook or audit event is
	 * raised for it.
	 */
	public FileLibrary createDefaultFileLibrary() {
		FileLibrary defaultFileLibrary = new FileLibrary();

		SystemBearerUser user = new SystemBearerUser();

		defaultFileLibrary.setName("Default Library");
		defaultFileLibrary.setDescription("Default File Library");
		defaultFileLibrary.setId(UUID.randomUUID().toString());
		defaultFileLibrary.setCreatedBy(user.getName());
		defaultFileLibrary.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
		// Creation and last state change share one timestamp, so a new library starts out
		// unchanged.
		defaultFileLibrary.setLastStateChangedDate(defaultFileLibrary.getCreatedDate());
		defaultFileLibrary.setFiles(new ConcurrentHashMap<String, FileLibraryFile>());

		// The library goes into the map before the DAO call, so it can be looked up even if
		// persistence throws.
		fileLibraries.put(defaultFileLibrary.getId(), defaultFileLibrary);

		schedulerApplication.getSchedulerConfigurationDao().addFileLibrary(defaultFileLibrary);

		return defaultFileLibrary;
	}

	/**
	 * Rebuilds the in-memory state from the DAO. Each library's files are fetched and placed in a
	 * new ConcurrentHashMap keyed by file id before the library is stored. Libraries already in
	 * the map under the same id are replaced, and any others are left in place.
	 */
	public void initializeFileLibrariesFromStore() {
		LOGGER.info("Initializing File Libraries from store");

		// This local list shadows the field of the same name, which is why the put further down
		// goes through this.fileLibraries.
		List<FileLibrary> fileLibraries = schedulerApplication.getSchedulerConfigurationDao().getFileLibraries();

		for (FileLibrary library : fileLibraries) {
			Map<String, FileLibraryFile> fileLibraryFiles = new ConcurrentHashMap<>();

			List<FileLibraryFile> libraryFiles = schedulerApplication.getSchedulerConfigurationDao()
				.getFilesForFileLibrary(library.getId());

			for (FileLibraryFile libraryFile : libraryFiles) {
				// If the store returns two files with the same id, the one listed later overwrites
				// the earlier one.
				fileLibraryFiles.put(libraryFile.getId(), libraryFile);
			}

			// The files map is replaced even when a library has no files, so getFiles() is
			// non-null for every loaded library.
			library.setFiles(fileLibraryFiles);

			this.fileLibraries.put(library.getId(), library);
		}
	}

	/**
	 * Returns the stored object itself, not a copy, or null for an unknown id. Changes a caller
	 * makes to it show up in every endpoint.
	 */
	public FileLibrary getFileLibrary(String id) {
		return fileLibraries.get(id);
	}

	/**
	 * Gives null when the library is unknown. A known library must have a non-null files map,
	 * because it is read without a check.
	 */
	public FileLibraryFile getFileFromLibrary(String id, String fileId) {
		FileLibrary library = fileLibraries.get(id);

		if (library != null) {
			return library.getFiles().get(fileId);
		}

		return null;
	}

	/**
	 * Finds a file by id alone by scanning every library in id order, so the cost grows with the
	 * total number of files. It returns a clone, so a caller's changes do not reach the stored
	 * file, or null if no library holds that id.
	 */
	public FileLibraryFile resolveFileId(String id) {
		for (FileLibrary library : fileLibraries.values()) {
			if (library.getFiles() != null && library.getFiles().size() > 0) {
				for (FileLibraryFile libraryFile : library.getFiles().values()) {
					if (libraryFile.getId().equals(id)) {
						return libraryFile.clone();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Merges the files of all libraries into one new HashMap keyed by file id. The map is new but
	 * its values are the stored file objects. If two libraries held the same file id, the library
	 * that comes later in id order would win.
	 */
	public Map<String, FileLibraryFile> getAllLibraryFiles() {
		Map<String, FileLibraryFile> files = new HashMap<>();

		for (FileLibrary library : fileLibraries.values()) {
			if (library.getFiles() != null && library.getFiles().size() > 0) {
				files.putAll(library.getFiles());
			}
		}

		return files;
	}

	/**
	 * Returns the first library, in id order, whose name equals "Default Library" ignoring case,
	 * or null. Add and update refuse a name already used by another library ignoring case, so
	 * through those endpoints at most one library can match. The search takes time proportional to
	 * the number of libraries.
	 */
	public FileLibrary getDefaultLibrary() {
		for (FileLibrary library : fileLibraries.values()) {
			if (library.getName().equalsIgnoreCase("Default Library")) {
				return library;
			}
		}

		return null;
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "GetFileLibraries",
	    summary = "Get File Libraries",
	    description = "Get the list of file libraries",
	    responses = {
		@ApiResponse(description = "The list of file libraries",
		    content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileLibrary.class))))
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	public Response getFileLibraries(@Auth @Parameter(hidden = true) BearerUser user,
	    @Context @Parameter(hidden = true) HttpServletRequest request) {
		// Throws when the scheduler module is not licensed, so nothing below runs for an
		// unlicensed installation.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// The list has a single cache entry under FILE_LIBRARIES with an empty id. Add, update and
		// delete reset that same key so that a stale list is not served.
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.FILE_LIBRARIES, "");

		try {
			// A cached response is returned as is. The CacheException branch builds a new one,
			// whose ETag joins lastModified and the short session id; for example 1700 and "ab"
			// give "1700-ab". Because the list is filtered by each user's permissions, the session
			// id keeps the tags of different sessions apart.
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (CacheException e) {
			List<FileLibrary> allowedFileLibraries = new ArrayList<>();

			for (FileLibrary library : fileLibraries.values()) {
				// Permissions are worked out for each library, and only libraries granting this
				// user VIEW are listed. An empty result is still a 200 with an empty array.
				FileLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);

				if (result.getUserPermissions().contains(Permission.VIEW)) {
					// The clone is what gets its files cleared, so the stored library keeps the
					// files map that the per-file endpoints read.
					FileLibrary clonedLibrary = result.clone();
					clonedLibrary.setFiles(null);

					allowedFileLibraries.add(clonedLibrary);
				}
			}

			// The map iterates by random UUID, so the list is sorted by creation time to give a
			// stable, oldest-first order.
			allowedFileLibraries.sort(Comparator.comparing(FileLibrary::getCreatedDate));

			return Response.status(Status.OK)
				.header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(allowedFileLibraries)
				.build();
		}
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "GetFileLibrary",
	    summary = "Get File Library",
	    description = "Get the File Library with the specified ID",
	    responses = {
		@ApiResponse(description = "The File Library",
		    content = @Content(schema = @Schema(implementation = FileLibrary.class)))
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{fileLibraryId}")
	@GET
	public Response getFileLibrary(@Auth @Parameter(hidden = true) BearerUser user,
	    @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
	    @Context @Parameter(hidden = true) HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Each library has its own cache entry under FILE_LIBRARY, keyed by its id. Update and
		// delete reset that entry.
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.FILE_LIBRARY, fileLibraryId);

		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (CacheException e) {
			// The caller passes this check if any one of the three scopes grants VIEW: all
			// resources, all file libraries, or this library's id. The check runs before the
			// lookup, so a caller without rights gets 403 even for an unknown id.
			Set<Identifier> resourceIdentifier = new HashSet<>();
			resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
			resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

			if (!schedulerApplication.getSecurityPolicyUtil()
				.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.VIEW)) {
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
				    Status.FORBIDDEN);
			}

			FileLibrary library = fileLibraries.get(fileLibraryId);

			if (library == null) {
				// The anonymous HashMap subclass, filled in its initializer, passes the missing id
				// to ExceptionUtils together with the message key.
				return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
					{
						put("fileLibraryId", fileLibraryId);
					}
				}, Status.NOT_FOUND);
			}

			// A second, per-library check on the permissions worked out for this user and library.
			// It can refuse VIEW even after the scope check above has passed.
			FileLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library);

			if (!result.getUserPermissions().contains(Permission.VIEW)) {
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
				    Status.FORBIDDEN);
			}

			result.setFiles(null);

			return Response.status(Status.OK)
				.header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(result)
				.build();
		}
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "AddFileLibrary",
	    summary = "Add File Library",
	    description = "Add a new File Library",
	    responses = {
		@ApiResponse(description = "The file library that was added",
		    content = @Content(schema = @Schema(implementation = FileLibrary.class))),
		@ApiResponse(responseCode = "400", description = "A file library with the same name already exists")
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public synchronized Response addFileLibrary(@Auth @Parameter(hidden = true) BearerUser user,
	    @Context @Parameter(hidden = true) HttpServletRequest request,
	    @Parameter(description = "The file library to add",
		schema = @Schema(implementation = FileLibrarySubmission.class)) FileLibrary fileLibrary) {
		// Throws when the scheduler module is not licensed.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Creating a library has no per-library id to check, so only the two built-in scopes are
		// tested for MODIFY. The system user skips this test.
		Set<Identifier> resourceIdentifier = new HashSet<>();
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));

		if (!(user instanceof SystemBearerUser)
			&& !schedulerApplication.getSecurityPolicyUtil()
				.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
			    Status.FORBIDDEN);
		}

		// A null or empty name is refused. No status is passed here, so ExceptionUtils picks the
		// response status.
		if (fileLibrary.getName() == null || fileLibrary.getName().length() == 0) {
			return ExceptionUtils.toResponse("errorAddingFileLibraryName", (HashMap<String, String>) null);
		}

		// Names must be unique ignoring case, so "Scripts" is refused when "SCRIPTS" exists. The
		// method is synchronized so that two concurrent adds cannot both pass this check with the
		// same name.
		for (FileLibrary existingFileLibrary : fileLibraries.values()) {
			if (existingFileLibrary.getName().equalsIgnoreCase(fileLibrary.getName())) {
				return ExceptionUtils.toResponse("fileLibraryExists", new HashMap<String, String>() {
					{
						put("existingFileLibrary", existingFileLibrary.getName());
					}
				}, Status.BAD_REQUEST);
			}
		}

		// When there is no servlet request, the audit entry records "N/A" as the remote address.
		FileLibrary result = addFileLibraryInternal(user, fileLibrary, request != null ? request.getRemoteAddr() : "N/A");

		// addFileLibraryInternal stores the library only when the caller holds MODIFY on it. If
		// the new id is missing from the map, the per-library permission was refused, and the call
		// is reported as 403.
		if (!fileLibraries.containsKey(result.getId())) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
			    Status.FORBIDDEN);
		}

		// Only the list entry is reset. The new library has no single-library cache entry yet.
		ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARIES, "");

		result.setFiles(null);
		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Assigns a fresh UUID, which overwrites any id the client sent. It stamps the creator and the
	 * creation time, and gives the library an empty concurrent files map. The library is stored,
	 * persisted, announced by webhook and audited only for the system user or a caller granted
	 * MODIFY. The result is returned either way, so callers must check the map to see whether
	 * anything was stored.
	 */
	public FileLibrary addFileLibraryInternal(BearerUser user, FileLibrary fileLibrary, String remoteAddress) {
		fileLibrary.setId(UUID.randomUUID().toString());
		fileLibrary.setCreatedBy(user.getName());
		fileLibrary.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
		fileLibrary.setLastStateChangedDate(fileLibrary.getCreatedDate());
		fileLibrary.setFiles(new ConcurrentHashMap<String, FileLibraryFile>());

		FileLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, fileLibrary);

		if ((user instanceof SystemBearerUser) || result.getUserPermissions().contains(Permission.MODIFY)) {
			// The submitted object, not the permissions result, is the one placed in the map and
			// persisted.
			fileLibraries.put(result.getId(), fileLibrary);

			schedulerApplication.getSchedulerConfigurationDao().addFileLibrary(fileLibrary);
			schedulerApplication.getWebhookWorker()
				.triggerEvent(EventType.Type.FILE_LIBRARY_ADDED, result, user.getName());

			// The audit event is keyed by the library id and carries empty attribute text.
			schedulerApplication.getAuditLogDao()
				.addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), result.getId(),
				    new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_ADDED, "",
				    remoteAddress));
		}

		return result;
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "UpdateFileLibrary",
	    summary = "Update File Library",
	    description = "Update the file library with the specified ID",
	    responses = {
		@ApiResponse(description = "The updated file library",
		    content = @Content(schema = @Schema(implementation = FileLibrary.class)))
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{fileLibraryId}")
	@PUT
	public Response updateFileLibrary(@Auth @Parameter(hidden = true) BearerUser user,
	    @Context @Parameter(hidden = true) HttpServletRequest request,
	    @Parameter(description = "The ID of the file library to update") @PathParam("fileLibraryId") String fileLibraryId,
	    @Parameter(description = "The information to update the file library with",
		schema = @Schema(implementation = FileLibrarySubmission.class)) FileLibrary fileLibrary) {
		// Throws when the scheduler module is not licensed.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Updating needs MODIFY through all resources, all file libraries, or this library's id.
		Set<Identifier> resourceIdentifier = new HashSet<>();
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
		resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

		if (!schedulerApplication.getSecurityPolicyUtil()
			.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
			    Status.FORBIDDEN);
		}

		// Changes are made to the stored object directly, so other threads reading the map can see
		// them before they are persisted.
		FileLibrary originalFileLibrary = fileLibraries.get(fileLibraryId);

		if (originalFileLibrary == null) {
			return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryId", fileLibraryId);
				}
			}, Status.NOT_FOUND);
		}

		// A null name leaves the current name unchanged. Only other libraries are compared, so
		// resubmitting the library's own name is accepted. The comparison ignores case, as when
		// adding a library.
		if (fileLibrary.getName() != null) {
			for (FileLibrary existingFileLibrary : fileLibraries.values()) {
				if (!existingFileLibrary.getId().equals(fileLibraryId)
					&& fileLibrary.getName().equalsIgnoreCase(existingFileLibrary.getName())) {
					return ExceptionUtils.toResponse("fileLibrarySameName", (HashMap<String, String>) null,
					    Status.BAD_REQUEST);
				}
			}

			originalFileLibrary.setName(fileLibrary.getName());
		}

		// A null description keeps the current one, while an empty string replaces it.
		if (fileLibrary.getDescription() != null) {
			originalFileLibrary.setDescription(fileLibrary.getDescription());
		}

		// The state change time moves forward even when the submission changes nothing.
		originalFileLibrary.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

		// An update result of 0 is taken to mean no stored row matched, and the library is then
		// inserted. This keeps the store in line with memory after a missing row.
		if (schedulerApplication.getSchedulerConfigurationDao().updateFileLibrary(originalFileLibrary) == 0) {
			schedulerApplication.getSchedulerConfigurationDao().addFileLibrary(originalFileLibrary);
		}

		FileLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalFileLibrary);
		schedulerApplication.getWebhookWorker()
			.triggerEvent(EventType.Type.FILE_LIBRARY_MODIFIED, result, user.getName());

		schedulerApplication.getAuditLogDao()
			.addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), result.getId(),
			    new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_MODIFIED, "",
			    request != null ? request.getRemoteAddr() : "N/A"));

		// Both the list entry and this library's own entry are reset, because the name and
		// description appear in both responses.
		ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARIES, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY, fileLibraryId);

		result.setFiles(null);
		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "DeleteFileLibrary",
	    summary = "Delete File Library",
	    description = "Delete the file library with the specified ID",
	    responses = {
		@ApiResponse(description = "The deletion status",
		    content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
		@ApiResponse(responseCode = "404", description = "Cannot find file library with the specified ID")
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{fileLibraryId}")
	@DELETE
	public Response deleteFileLibrary(@Auth @Parameter(hidden = true) BearerUser user,
	    @Context @Parameter(hidden = true) HttpServletRequest request,
	    @Parameter(description = "The ID of the file library to delete") @PathParam("fileLibraryId") String fileLibraryId) {
		// Throws when the scheduler module is not licensed.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Deleting needs MODIFY through all resources, all file libraries, or this library's id.
		Set<Identifier> resourceIdentifier = new HashSet<>();
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
		resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

		if (!schedulerApplication.getSecurityPolicyUtil()
			.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
			    Status.FORBIDDEN);
		}

		FileLibrary deletedFileLibrary = fileLibraries.get(fileLibraryId);

		if (deletedFileLibrary == null) {
			return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryId", fileLibraryId);
				}
			}, Status.NOT_FOUND);
		}

		// A library that still holds files is refused with 400 and cannotDeleteFileLibrary. Its
		// files have to be deleted one by one first, and each of those deletions checks whether
		// execution profiles still use the file.
		if (deletedFileLibrary.getFiles() != null && deletedFileLibrary.getFiles().size() > 0) {
			return Response.status(Status.BAD_REQUEST)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("cannotDeleteFileLibrary"))
				.build();
		}

		// The value returned by remove is used from here on, so the webhook and audit describe the
		// entry that was actually taken out of the map.
		deletedFileLibrary = fileLibraries.remove(fileLibraryId);
		schedulerApplication.getSchedulerConfigurationDao().deleteFileLibrary(fileLibraryId);

		if (deletedFileLibrary.getFiles() != null && deletedFileLibrary.getFiles().size() > 0) {
			for (FileLibraryFile file : deletedFileLibrary.getFiles().values()) {
				schedulerApplication.getSchedulerConfigurationDao().deleteFileLibraryFile(file.getId(), fileLibraryId);
			}
		}

		// Permissions are worked out on the removed library only to build the webhook payload.
		// Access was already decided by the scope check.
		FileLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, deletedFileLibrary);
		schedulerApplication.getWebhookWorker()
			.triggerEvent(EventType.Type.FILE_LIBRARY_DELETED, result, user.getName());

		schedulerApplication.getAuditLogDao()
			.addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), result.getId(),
			    new DateTime(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.FILE_LIBRARY_DELETED, "",
			    request != null ? request.getRemoteAddr() : "N/A"));

		// Both the list entry and this library's own entry are reset, so neither serves the
		// deleted library again.
		ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARIES, "");
		ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY, fileLibraryId);

		return Response.status(Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new TranslationResponseStatus("fileLibraryDeleted"))
			.build();
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "GetFileLibraryFile",
	    summary = "Get File Library Files",
	    description = "Get the list of file library files",
	    responses = {
		@ApiResponse(description = "The list of file library files",
		    content = @Content(array = @ArraySchema(schema = @Schema(implementation = FileLibraryFile.class))))
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{fileLibraryId}/files")
	@GET
	public Response getLibraryFiles(@Auth @Parameter(hidden = true) BearerUser user,
	    @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
	    @Context @Parameter(hidden = true) HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Files are cached per library under FILE_LIBRARY_FILES. The single-file endpoint uses the
		// same key, so any file change in a library resets both views.
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (CacheException e) {
			// Listing files needs VIEW through all resources, all file libraries, or this
			// library's id. There is no separate per-library permission check, unlike
			// getFileLibrary.
			Set<Identifier> resourceIdentifier = new HashSet<>();
			resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
			resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

			if (!schedulerApplication.getSecurityPolicyUtil()
				.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.VIEW)) {
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
				    Status.FORBIDDEN);
			}

			FileLibrary library = fileLibraries.get(fileLibraryId);

			if (library == null) {
				return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
					{
						put("fileLibraryId", fileLibraryId);
					}
				}, Status.NOT_FOUND);
			}

			// A library with a null or empty files map gives an empty JSON array, not an error.
			List<FileLibraryFile> files = new ArrayList<FileLibraryFile>();

			if (library.getFiles() != null && library.getFiles().size() > 0) {
				for (FileLibraryFile libraryFile : library.getFiles().values()) {
					// Each file is cloned and its data cleared, so listings carry metadata only
					// and the stored data is left in place.
					FileLibraryFile cloned = libraryFile.clone();
					cloned.setData(null);

					files.add(cloned);
				}

				// Sorted oldest first by creation time, because ConcurrentHashMap iteration order
				// is not defined.
				files.sort(Comparator.comparing(FileLibraryFile::getCreatedDate));
			}

			return Response.status(Status.OK)
				.header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(files)
				.build();
		}
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "GetFileLibraryFile",
	    summary = "Get File Library File",
	    description = "Get the File Library File with the specified ID",
	    responses = {
		@ApiResponse(description = "The File Library File",
		    content = @Content(schema = @Schema(implementation = FileLibraryFile.class)))
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{fileLibraryId}/files/{fileId}")
	@GET
	public Response getLibraryFile(@Auth @Parameter(hidden = true) BearerUser user,
	    @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
	    @Parameter(description = "The ID of the library file") @PathParam("fileId") String fileId,
	    @Context @Parameter(hidden = true) HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Uses the library-wide FILE_LIBRARY_FILES key, so the cached copy of one file is reset
		// whenever any file in that library is added, changed or deleted.
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (CacheException e) {
			// Reading one file needs VIEW through all resources, all file libraries, or this
			// library's id.
			Set<Identifier> resourceIdentifier = new HashSet<>();
			resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
			resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

			if (!schedulerApplication.getSecurityPolicyUtil()
				.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.VIEW)) {
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
				    Status.FORBIDDEN);
			}

			FileLibrary library = fileLibraries.get(fileLibraryId);

			if (library == null) {
				return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
					{
						put("fileLibraryId", fileLibraryId);
					}
				}, Status.NOT_FOUND);
			}

			// Throws a NullPointerException if this library's files map is null. Libraries created
			// or loaded by this class are given a non-null map.
			FileLibraryFile file = library.getFiles().get(fileId);

			if (file == null) {
				return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>() {
					{
						put("fileLibraryFileId", fileId);
					}
				}, Status.NOT_FOUND);
			}

			FileLibraryFile cloned = file.clone();
			// The stored audit events for this file id are added to the clone's audit log and
			// sorted oldest first by date before the clone is returned.
			cloned.getAuditLog().addAll(schedulerApplication.getAuditLogDao().getAuditEvents(cloned.getId()));
			cloned.getAuditLog().sort(Comparator.comparing(AuditEvent::getDate));

			// Data is cleared after cloning, so the stored file keeps its contents for downloads.
			cloned.setData(null);

			return Response.status(Status.OK)
				.header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(cloned)
				.build();
		}
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "AddFileLibraryFile",
	    summary = "Add File Library File",
	    description = "Add a new File Library File",
	    responses = {
		@ApiResponse(description = "The File Library File that was added",
		    content = @Content(schema = @Schema(implementation = FileLibraryFile.class))),
		@ApiResponse(responseCode = "400", description = "A file library file with the same name already exists")
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Path("/{fileLibraryId}/files")
	@Consumes(MediaType.APPLICATION_JSON)
	public synchronized Response addLibraryFile(@Auth @Parameter(hidden = true) BearerUser user,
	    @Context @Parameter(hidden = true) HttpServletRequest request,
	    @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
	    @Parameter(description = "The file library file to add",
		schema = @Schema(implementation = FileLibraryFileSubmission.class)) FileLibraryFile fileLibraryFile) {
		// Throws when the scheduler module is not licensed.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Adding a file needs MODIFY through all resources, all file libraries, or this library's
		// id. The system user skips this test.
		Set<Identifier> resourceIdentifier = new HashSet<>();
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
		resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

		if (!(user instanceof SystemBearerUser)
			&& !schedulerApplication.getSecurityPolicyUtil()
				.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
			    Status.FORBIDDEN);
		}

		FileLibrary library = fileLibraries.get(fileLibraryId);

		if (library == null) {
			return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryId", fileLibraryId);
				}
			}, Status.NOT_FOUND);
		}

		// The library is looked up before the payload is checked, so an unknown library gives 404
		// even when the payload is also invalid.
		if (fileLibraryFile.getName() == null || fileLibraryFile.getName().length() == 0) {
			return ExceptionUtils.toResponse("errorAddingFileLibraryFileName", (HashMap<String, String>) null);
		}

		// Data is required, because addLibraryFileInternal reads its length and detects the file
		// type from the file.
		if (fileLibraryFile.getData() == null) {
			return ExceptionUtils.toResponse("errorAddingFileLibraryFileData", (HashMap<String, String>) null);
		}

		// The server sets the id, creator, dates, size and file type, replacing any client values.
		// The variable now refers to the stored file object.
		fileLibraryFile = addLibraryFileInternal(user, fileLibraryId, fileLibraryFile,
		    request != null ? request.getRemoteAddr() : "N/A");

		ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

		// The response is a clone without data. Clearing data on fileLibraryFile itself would
		// empty the stored file.
		FileLibraryFile cloned = fileLibraryFile.clone();
		cloned.setData(null);

		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(cloned).build();
	}

	/**
	 * Fills in the server-side fields, stores the file in its library, persists it, fires a
	 * webhook and writes an audit entry. The library must already be in the map; an unknown id
	 * throws a NullPointerException. It shares the instance monitor with addLibraryFile, which
	 * calls it while already holding that lock.
	 */
	public synchronized FileLibraryFile addLibraryFileInternal(BearerUser user, String fileLibraryId,
	    FileLibraryFile fileLibraryFile, String remoteAddress) {
		fileLibraryFile.setId(UUID.randomUUID().toString());
		fileLibraryFile.setFileLibraryId(fileLibraryId);
		fileLibraryFile.setCreatedBy(user.getName());
		fileLibraryFile.setCreatedDate(new DateTime(DateTimeZone.UTC).getMillis());
		fileLibraryFile.setLastStateChangedDate(fileLibraryFile.getCreatedDate());
		// Size is the length() of the data value, taken before the file type is detected.
		fileLibraryFile.setSize(fileLibraryFile.getData().length());
		fileLibraryFile.setNuixFileType(libraryUtils.getNuixFileType(fileLibraryFile));

		List<String> eventAttributes = new ArrayList<String>();
		// The audit text is three translated lines: file name, translated file type name and
		// display size, joined with newline characters.
		eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileName", fileLibraryFile.getName()));
		eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileType",
		    iu.getString("FileLibrary.Audit.FileType." + fileLibraryFile.getNuixFileType().name())));
		eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileSize",
		    FormattingUtils.sizeToDisplaySize(fileLibraryFile.getSize())));

		// The file enters the in-memory map before it is persisted, so it can be found even if the
		// DAO call throws.
		fileLibraries.get(fileLibraryId).getFiles().put(fileLibraryFile.getId(), fileLibraryFile);
		schedulerApplication.getSchedulerConfigurationDao().addFileLibraryFile(fileLibraryFile);
		schedulerApplication.getWebhookWorker()
			.triggerEvent(EventType.Type.FILE_LIBRARY_FILE_ADDED, fileLibraryFile, user.getName());

		schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
		    fileLibraryFile.getId(), new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
		    EventType.Type.FILE_LIBRARY_FILE_ADDED, String.join("\n", eventAttributes), remoteAddress));

		return fileLibraryFile;
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "UpdateFileLibraryFile",
	    summary = "Update File Library File",
	    description = "Update the file library file with the specified ID",
	    responses = {
		@ApiResponse(description = "The updated file libray file",
		    content = @Content(schema = @Schema(implementation = FileLibraryFile.class)))
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{fileLibraryId}/files/{fileId}")
	@PUT
	public Response updateLibraryFile(@Auth @Parameter(hidden = true) BearerUser user,
	    @Context @Parameter(hidden = true) HttpServletRequest request,
	    @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
	    @Parameter(description = "The ID of the file library file to update") @PathParam("fileId") String fileId,
	    @Parameter(description = "The information to update the file library file with",
		schema = @Schema(implementation = FileLibraryFileSubmission.class)) FileLibraryFile fileLibraryFile) {
		// Throws when the scheduler module is not licensed.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Updating a file needs MODIFY through all resources, all file libraries, or this
		// library's id.
		Set<Identifier> resourceIdentifier = new HashSet<>();
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
		resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

		if (!schedulerApplication.getSecurityPolicyUtil()
			.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
			    Status.FORBIDDEN);
		}

		FileLibrary library = fileLibraries.get(fileLibraryId);

		if (library == null) {
			return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryId", fileLibraryId);
				}
			}, Status.NOT_FOUND);
		}

		FileLibraryFile originalFileLibraryFile = library.getFiles().get(fileId);

		if (originalFileLibraryFile == null) {
			return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryFileId", fileId);
				}
			}, Status.NOT_FOUND);
		}

		// Renaming is not allowed: the submitted name must equal the stored one exactly, with case
		// counted. A null submitted name also fails this check, and the reply carries the original
		// name.
		if (!originalFileLibraryFile.getName().equals(fileLibraryFile.getName())) {
			return ExceptionUtils.toResponse("fileLibraryFileNameChanged", new HashMap<String, String>() {
				{
					put("originalFileName", originalFileLibraryFile.getName());
				}
			}, Status.NOT_FOUND);
		}

		// The audit entry lists only the attributes that actually changed; it can be left empty.
		List<String> eventAttributes = new ArrayList<String>();

		// Data is optional. Without it the stored contents, type and size stay as they are and
		// only the description can change.
		if (fileLibraryFile.getData() != null) {
			LibraryNuixFileType nuixFileType = libraryUtils.getNuixFileType(fileLibraryFile);

			// New data must be detected as the same file type as the stored file. Otherwise the
			// request gets 400, with both type names translated for the message.
			if (nuixFileType != originalFileLibraryFile.getNuixFileType()) {
				return ExceptionUtils.toResponse("cannotUpdateLibraryFile", new HashMap<String, String>() {
					{
						put("originalType", iu.getString(
						    "FileLibrary.Audit.FileType." + originalFileLibraryFile.getNuixFileType()));
						put("updatedType", iu.getString("FileLibrary.Audit.FileType." + nuixFileType));
					}
				}, Status.BAD_REQUEST);
			}

			originalFileLibraryFile.setData(fileLibraryFile.getData());

			if (originalFileLibraryFile.getNuixFileType() != nuixFileType) {
				eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileType",
				    iu.getString("FileLibrary.Audit.FileType." + nuixFileType.name())));
			}

			originalFileLibraryFile.setNuixFileType(nuixFileType);

			// The size line is added to the audit text only when the length changes, for example
			// from 1024 to 2048.
			long size = fileLibraryFile.getData().length();
			if (originalFileLibraryFile.getSize() != size) {
				eventAttributes.add(iu.getFormattedString("FileLibrary.Audit.FileSize",
				    FormattingUtils.sizeToDisplaySize(size)));
			}

			originalFileLibraryFile.setSize(fileLibraryFile.getData().length());
		}

		// A null description keeps the current one.
		if (fileLibraryFile.getDescription() != null) {
			originalFileLibraryFile.setDescription(fileLibraryFile.getDescription());
		}

		originalFileLibraryFile.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

		// As with libraries, an update result of 0 leads to an insert, so the stored file matches
		// the in-memory one.
		if (schedulerApplication.getSchedulerConfigurationDao().updateFileLibraryFile(originalFileLibraryFile) == 0) {
			schedulerApplication.getSchedulerConfigurationDao().addFileLibraryFile(originalFileLibraryFile);
		}

		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.FILE_LIBRARY_FILE_MODIFIED,
		    originalFileLibraryFile, user.getName());

		schedulerApplication.getAuditLogDao()
			.addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), originalFileLibraryFile.getId(),
			    new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
			    EventType.Type.FILE_LIBRARY_FILE_MODIFIED,
			    eventAttributes.size() > 0 ? String.join("\n", eventAttributes) : "",
			    request != null ? request.getRemoteAddr() : "N/A"));

		// Resets the library-wide file cache, which covers the file list and each single-file
		// response.
		ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

		// The response is a clone without data, so the stored contents stay in place.
		FileLibraryFile cloned = originalFileLibraryFile.clone();
		cloned.setData(null);

		return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(cloned).build();
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "DeleteFileLibraryFile",
	    summary = "Delete File Library File",
	    description = "Delete the file library file with the specified ID",
	    responses = {
		@ApiResponse(description = "The deletion status",
		    content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
		@ApiResponse(responseCode = "404", description = "Cannot find file library file with the specified ID")
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{fileLibraryId}/files/{fileId}")
	@DELETE
	public Response deleteLibraryFile(@Auth @Parameter(hidden = true) BearerUser user,
	    @Context @Parameter(hidden = true) HttpServletRequest request,
	    @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
	    @Parameter(description = "The ID of the file library file to delete") @PathParam("fileId") String fileId) {
		// Throws when the scheduler module is not licensed.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Deleting a file needs MODIFY through all resources, all file libraries, or this
		// library's id.
		Set<Identifier> resourceIdentifier = new HashSet<>();
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
		resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

		if (!schedulerApplication.getSecurityPolicyUtil()
			.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
			    Status.FORBIDDEN);
		}

		FileLibrary library = fileLibraries.get(fileLibraryId);

		if (library == null) {
			return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryId", fileLibraryId);
				}
			}, Status.NOT_FOUND);
		}

		FileLibraryFile deletedFileLibraryFile = library.getFiles().get(fileId);

		if (deletedFileLibraryFile == null) {
			return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryFileId", fileId);
				}
			}, Status.NOT_FOUND);
		}

		// Held in a final local so the anonymous error map below can read it.
		final String deletedFileName = deletedFileLibraryFile.getName();

		// A file still named, by id, among the values of any execution profile's Nuix profiles or
		// additional files cannot be deleted. The reply names the file and the first profile found
		// that uses it.
		for (ExecutionProfileModel executionProfile : schedulerApplication.getExecutionProfileResource()
			.getExecutionProfiles()) {
			if ((executionProfile.getNuixProfiles() != null && executionProfile.getNuixProfiles().containsValue(fileId))
				|| (executionProfile.getAdditionalFiles() != null
					&& executionProfile.getAdditionalFiles().containsValue(fileId))) {
				return ExceptionUtils.toResponse("cannotDeleteLibraryFile", new HashMap<String, String>() {
					{
						put("fileName", deletedFileName);
						put("executionProfileName", executionProfile.getName());
					}
				}, Status.NOT_FOUND);
			}
		}

		// The file is removed from memory before it is deleted from the store, and the removed
		// object is used for the webhook and audit.
		deletedFileLibraryFile = library.getFiles().remove(fileId);
		schedulerApplication.getSchedulerConfigurationDao().deleteFileLibraryFile(fileId, fileLibraryId);

		schedulerApplication.getWebhookWorker()
			.triggerEvent(EventType.Type.FILE_LIBRARY_FILE_DELETED, deletedFileLibraryFile, user.getName());

		schedulerApplication.getAuditLogDao()
			.addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), deletedFileLibraryFile.getId(),
			    new DateTime(DateTimeZone.UTC).getMillis(), user.getName(),
			    EventType.Type.FILE_LIBRARY_FILE_DELETED, "", request != null ? request.getRemoteAddr() : "N/A"));

		// Resets the library-wide file cache, so neither the list nor this file's cached response
		// is served again.
		ResponseCache.getInstance().resetKeyId(CacheKey.FILE_LIBRARY_FILES, fileLibraryId);

		return Response.status(Status.OK)
			.type(MediaType.APPLICATION_JSON_TYPE)
			.entity(new TranslationResponseStatus("fileLibraryFileDeleted"))
			.build();
	}

	@Operation(
	    tags = "File Libraries",
	    operationId = "DownloadFileLibraryFile",
	    summary = "Download File Library File",
	    description = "Download the File Library File with the specified ID",
	    responses = {
		@ApiResponse(description = "The File Library File Data",
		    content = @Content(schema = @Schema(implementation = String.class)))
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{fileLibraryId}/files/{fileId}/download")
	@GET
	public Response downloadLibraryFile(@Auth @Parameter(hidden = true) BearerUser user,
	    @Parameter(description = "The ID of the file library") @PathParam("fileLibraryId") String fileLibraryId,
	    @Parameter(description = "The ID of the library file") @PathParam("fileId") String fileId,
	    @Context @Parameter(hidden = true) HttpServletRequest request) {
		// Throws when the scheduler module is not licensed.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// Downloading needs VIEW through all resources, all file libraries, or this library's id.
		// This response does not use ResponseCache.
		Set<Identifier> resourceIdentifier = new HashSet<>();
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
		resourceIdentifier.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, fileLibraryId));

		if (!schedulerApplication.getSecurityPolicyUtil()
			.isAnyAllowed(user.getIdentifiers(), resourceIdentifier, Permission.VIEW)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
			    Status.FORBIDDEN);
		}

		FileLibrary library = fileLibraries.get(fileLibraryId);

		if (library == null) {
			return ExceptionUtils.toResponse("fileLibraryNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryId", fileLibraryId);
				}
			}, Status.NOT_FOUND);
		}

		FileLibraryFile file = library.getFiles().get(fileId);

		if (file == null) {
			return ExceptionUtils.toResponse("fileLibraryFileNotFound", new HashMap<String, String>() {
				{
					put("fileLibraryFileId", fileId);
				}
			}, Status.NOT_FOUND);
		}

		// The only endpoint that returns the stored data. The entity is sent as it is, with the
		// class-level JSON media type.
		return Response.status(Status.OK).entity(file.getData()).build();
	}
}
