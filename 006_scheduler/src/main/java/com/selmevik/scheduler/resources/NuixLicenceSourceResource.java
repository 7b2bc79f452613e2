/*
 * Serves a JSON REST API for listing, adding, updating, testing and deleting Nuix license sources.
 * Sources live in an id-sorted in-memory map, with a parallel map holding one worker per source
 * under the same id. initializeNuixLicenceSourcesFromStore fills both maps from the scheduler
 * configuration store; each write endpoint then keeps the maps, the store, the response cache and
 * the resource version in step. Every endpoint first asserts the Scheduler module licence, and the
 * write and test endpoints also require MODIFY on the built-in resources scope. Connection tests
 * for CLS and NMS sources all go through the private testDraftNuixLicense, which turns each
 * outcome into a 200 or 400 response.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.selmevik.automate.utils.models.api.nuixlicensesource.NuixLicenseSourceSubmission;
import com.selmevik.automate.utils.models.api.nuixlicensesource.RelayType;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.resources.Versionable;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.FormattingUtils;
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
import com.selmevik.scheduler.utils.ClsUtils;
import com.selmevik.scheduler.workers.NuixLicenceSourceWorker;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * All endpoints read and write JSON under this path, and the id-based sub-paths share one path
 * parameter, nuixLicenceSourceId.
 */
@Path("/v1/scheduler/resources/nuixLicenseSource")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NuixLicenceSourceResource extends Versionable {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceResource.class);
	/**
	 * Supplies the localized "re-enter password" text that is put on a source's status whenever an
	 * NMS or CLS source has no password.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	private SchedulerApplication schedulerApplication;
	/**
	 * Keyed by source id in a TreeMap, so iteration, and the duplicate-name scans below, follow id
	 * order rather than insertion order.
	 */
	private Map<String, NuixLicenseSourceModel> nuixLicenceSources;
	/**
	 * Holds the same keys as nuixLicenceSources, each worker built from the very model object
	 * stored there; update replaces a worker and delete closes and drops it.
	 */
	private Map<String, NuixLicenceSourceWorker> nuixLicenceWorkers;

	/**
	 * Both maps start empty; they are only filled once initializeNuixLicenceSourcesFromStore runs
	 * or sources are added through the API.
	 */
	public NuixLicenceSourceResource(SchedulerApplication app) {
		schedulerApplication = app;
		nuixLicenceSources = new TreeMap<>();
		nuixLicenceWorkers = new TreeMap<>();
		resetVersion();
	}

	/**
	 * The sources map is rebuilt from scratch, while workers are put into the existing worker map
	 * by id, replacing any entry with the same id.
	 */
	public void initializeNuixLicenceSourcesFromStore() {
		LOGGER.info("Initializing Nuix Licence Location from store");
		List<NuixLicenseSourceModel> nuixLicenceSources = schedulerApplication.getSchedulerConfigurationDao()
				.getNuixLicenceSources();
		this.nuixLicenceSources = new TreeMap<>();
		for (NuixLicenseSourceModel nuixLicenseSource : nuixLicenceSources) {
			try {
				// Stored status is discarded: each loaded source gets a fresh Status that is
				// reset, plus a new random version string.
				nuixLicenseSource.setStatus(new Status());
				nuixLicenseSource.getStatus().reset();
				nuixLicenseSource.setVersion(UUID.randomUUID().toString());
				// The source is put in the map before its worker is built, so if a later step in
				// this try throws LicenceValidationException the source stays listed without a
				// worker and only a warning is logged.
				this.nuixLicenceSources.put(nuixLicenseSource.getId(), nuixLicenseSource);
				// NMS and CLS sources need a password; a null or empty one only marks the status
				// with an error, and the worker is still created.
				if (nuixLicenseSource.getSourceType().equals(SourceType.NMS)
						|| nuixLicenseSource.getSourceType().equals(SourceType.CLS)) {
					if (nuixLicenseSource.getPassword() == null || nuixLicenseSource.getPassword().length() == 0) {
						nuixLicenseSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
					}
				}
				nuixLicenceWorkers.put(nuixLicenseSource.getId(),
						new NuixLicenceSourceWorker(schedulerApplication, nuixLicenseSource));
			} catch (LicenceValidationException e) {
				LOGGER.warn("Cannot use Nuix Licence Soruce " + nuixLicenseSource, e);
			}
		}
		// Called once after the whole batch rather than per source.
		resetVersion();
	}

	/**
	 * Returns the TreeMap's live values view, so later additions and removals show through to
	 * callers holding it.
	 */
	public Collection<NuixLicenseSourceModel> getNuixLicenceSources() {
		return nuixLicenceSources.values();
	}

	/**
	 * Returns null for an unknown id.
	 */
	public NuixLicenseSourceModel getNuixLicenceSource(String id) {
		return nuixLicenceSources.get(id);
	}

	@Operation(tags = "Resources", operationId = "GetNuixLicenseSources", summary = "Get Nuix License Sources", description = "Get the list of Nuix license sources", responses = {
			@ApiResponse(description = "The list of Nuix license sources", content = @Content(array = @ArraySchema(schema = @Schema(implementation = NuixLicenseSource.class)))) })
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	public Response getNuixLicenceSources(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(hidden = true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// The last-modified stamp for the license-source list key is read first so the same value
		// can go into the ETag of a rebuilt response.
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NUIX_LICENSE_SOURCES, "");
		try {
			// A cached response for this request and session is returned directly; a
			// CacheException from getResponse is what makes the catch block rebuild the list.
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (CacheException e) {
			// Refresh response
			List<NuixLicenseSource> allowedNuixLicenceSources = new ArrayList<>();
			for (NuixLicenseSourceModel licenceSource : nuixLicenceSources.values()) {
				// Check for any permissions
				NuixLicenseSource result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
						licenceSource);
				if (result.getUserPermissions().contains(Permission.VIEW)) {
					allowedNuixLicenceSources.add(result);
				}
			}
			// Names are ordered ignoring case, so "alpha", "Beta", "gamma" come out in that order
			// rather than "Beta" first.
			allowedNuixLicenceSources.sort(Comparator.comparing(NuixLicenseSource::getName, String.CASE_INSENSITIVE_ORDER));

			// The ETag joins the stamp and the short session id, e.g. stamp 42 and session "s1"
			// give "42-s1", because each user's filtered list can differ.
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(allowedNuixLicenceSources).build();
		}
	}

	@Operation(tags = "Resources", operationId = "AddNuixLicenseSource", summary = "Add Nuix License Source", description = "Add a new Nuix license source", responses = {
			@ApiResponse(description = "The Nuix license source that was added", content = @Content(schema = @Schema(implementation = NuixLicenseSource.class))),
			@ApiResponse(responseCode = "400", description = "A Nuix license source with the same name already exists") })
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addNuixLicenceSource(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The license source to add", schema = @Schema(implementation = NuixLicenseSourceSubmission.class)) NuixLicenseSourceModel nuixLicenseSource) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// The permission check is made against the single built-in resources scope, not against
		// the individual source.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers
				.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}

		// Ensure correct Nuix Edition
		if (nuixLicenseSource.getSourceType() != SourceType.DONGLE) {
			// Sources other than DONGLE are refused when the running edition is LAB; the assert is
			// left to signal the refusal itself.
			schedulerApplication.getLicenceUtils().assertNotEdition(Edition.LAB);
		}

		// The server always assigns a new id, replacing any id sent by the client; the id is set
		// before validation, so rejected requests simply discard it.
		nuixLicenseSource.setId(UUID.randomUUID().toString());
		nuixLicenseSource.setDefaults();
		nuixLicenseSource.setVersion(UUID.randomUUID().toString());

		// A missing name and a name of only whitespace both give 400 with the same
		// invalidLicenceName key.
		if (nuixLicenseSource.getName() == null) {
			return ExceptionUtils.toResponse("invalidLicenceName", (HashMap<String, String>) null,
					Response.Status.BAD_REQUEST);
		}
		if (nuixLicenseSource.getName().trim().length() == 0) {
			return ExceptionUtils.toResponse("invalidLicenceName", (HashMap<String, String>) null,
					Response.Status.BAD_REQUEST);
		}
		// Names are compared with equals, so "Main" and "main" count as different names here.
		for (NuixLicenseSourceModel existingNuixLicenseSource : this.nuixLicenceSources.values()) {
			if (existingNuixLicenseSource.getName().equals(nuixLicenseSource.getName())) {
				return ExceptionUtils.toResponse("nuixLicenceSourceExists", (HashMap<String, String>) null,
						Response.Status.BAD_REQUEST);
			}
		}

		// Fingerprints are stored in normalized form so later comparisons in update work on the
		// same format.
		if (nuixLicenseSource.getWhitelistedCertFingerprints() != null) {
			nuixLicenseSource.setWhitelistedCertFingerprints(
					FormattingUtils.normalizeCertificateFingerprints(nuixLicenseSource.getWhitelistedCertFingerprints()));
		}

		// The source and its worker go into memory before the store is written, and the event and
		// response follow only after the store call returns.
		this.nuixLicenceSources.put(nuixLicenseSource.getId(), nuixLicenseSource);
		nuixLicenceWorkers.put(nuixLicenseSource.getId(),
				new NuixLicenceSourceWorker(schedulerApplication, nuixLicenseSource));
		schedulerApplication.getSchedulerConfigurationDao().addNuixLicenceSource(nuixLicenseSource);

		// Trigger event
		NuixLicenseSource eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
				nuixLicenseSource);
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_ADDED, eventResult, user.getName());

		// A second permission view is built for the response, separate from the one handed to the
		// webhook event.
		NuixLicenseSource result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
				nuixLicenseSource);

		resetVersion();
		// Clearing the cache key makes the next GET rebuild the list instead of serving the old
		// one.
		ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	@Operation(tags = "Resources", operationId = "UpdateNuixLicenseSource", summary = "Update Nuix License Source", description = "Update the Nuix license source with the specified ID", responses = {
			@ApiResponse(description = "The updated Nuix license source", content = @Content(schema = @Schema(implementation = NuixLicenseSource.class))) })
	@SecurityRequirement(name = "Bearer_Token")
	@PUT
	@Path("/{nuixLicenceSourceId}")
	public Response updateNuixLicenceSource(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The ID of the Nuix license source to update") @PathParam("nuixLicenceSourceId") String nuixLicenceSourceId,
			@Parameter(description = "The information to update the license source with", schema = @Schema(implementation = NuixLicenseSourceSubmission.class)) NuixLicenseSourceModel nuixLicenseSource) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers
				.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}

		// An unknown id is answered with 400 invalidNuixLicenceSourceId rather than 404.
		NuixLicenseSourceModel originalLicenceSource = this.nuixLicenceSources.get(nuixLicenceSourceId);
		if (originalLicenceSource == null) {
			return ExceptionUtils.toResponse("invalidNuixLicenceSourceId", (HashMap<String, String>) null,
					Response.Status.BAD_REQUEST);
		}
		// Updates are partial: any field left null in the submission keeps its stored value, and a
		// new name must not equal the name of any other source.
		if (nuixLicenseSource.getName() != null) {
			for (NuixLicenseSourceModel existingNuixLicenceSource : this.nuixLicenceSources.values()) {
				if (!existingNuixLicenceSource.getId().equals(nuixLicenceSourceId)) {
					if (nuixLicenseSource.getName().equals(existingNuixLicenceSource.getName())) {
						return ExceptionUtils.toResponse("nuixLicenceSourceSameName", (HashMap<String, String>) null,
								Response.Status.BAD_REQUEST);
					}
				}
			}
			originalLicenceSource.setName(nuixLicenseSource.getName());
		}
		if (nuixLicenseSource.getDescription() != null) {
			originalLicenceSource.setDescription(nuixLicenseSource.getDescription());
		}

		// See if relay type needs to be set
		switch (originalLicenceSource.getSourceType()) {
			case CLS:
			case DONGLE:
				originalLicenceSource.setRelayType(null);
				break;
			case NMS:
				if (originalLicenceSource.getRelayType() == null) {
					originalLicenceSource.setRelayType(RelayType.NONE);
				}
				break;
		}

		// Applied after the switch, so a submitted relay type replaces whatever the switch chose.
		if (nuixLicenseSource.getRelayType() != null) {
			originalLicenceSource.setRelayType(nuixLicenseSource.getRelayType());
		}
		if (nuixLicenseSource.getFilter() != null) {
			originalLicenceSource.setFilter(nuixLicenseSource.getFilter());
		}
		if (nuixLicenseSource.getUsername() != null) {
			originalLicenceSource.setUsername(nuixLicenseSource.getUsername());
		}
		// Changing the server name drops the stored password; e.g. moving from port 27443 to 27444
		// without a new password leaves it null and the status below gets the re-enter error.
		if (nuixLicenseSource.getServerName() != null) {
			if (!nuixLicenseSource.getServerName().equals(originalLicenceSource.getServerName())) {
				// Reset password
				originalLicenceSource.setPassword(null);
			}
			originalLicenceSource.setServerName(nuixLicenseSource.getServerName());
		}
		if (nuixLicenseSource.getServerPort() != null) {
			if (!nuixLicenseSource.getServerPort().equals(originalLicenceSource.getServerPort())) {
				// Reset password
				originalLicenceSource.setPassword(null);
			}

			originalLicenceSource.setServerPort(nuixLicenseSource.getServerPort());
		}
		if (nuixLicenseSource.getWhitelistedCertFingerprints() != null) {
			Set<String> normalizedFingerprints = FormattingUtils.normalizeCertificateFingerprints(nuixLicenseSource.getWhitelistedCertFingerprints());
			// The normalized new set and the stored set are compared through their JSON forms; any
			// difference clears the password.
			if (!SerializationUtils.toJson(normalizedFingerprints).equals(SerializationUtils.toJson(originalLicenceSource.getWhitelistedCertFingerprints()))) {
				// Reset password
				originalLicenceSource.setPassword(null);
			}

			originalLicenceSource.setWhitelistedCertFingerprints(normalizedFingerprints);
		}
		// The submitted password is applied last, so a request that changes the server and also
		// sends a password keeps the new password.
		if (nuixLicenseSource.getPassword() != null) {
			originalLicenceSource.setPassword(nuixLicenseSource.getPassword());
		}
		// Every update gets a new version, and profiles are cleared to null each time.
		originalLicenceSource.setVersion(UUID.randomUUID().toString());
		originalLicenceSource.setProfiles(null);
		// Status is recomputed here: NMS or CLS without a password gets the re-enter error,
		// everything else is reset to OK before the test runs.
		if (originalLicenceSource.getSourceType().equals(SourceType.NMS)
				|| originalLicenceSource.getSourceType().equals(SourceType.CLS)) {
			if (originalLicenceSource.getPassword() == null || originalLicenceSource.getPassword().length() == 0) {
				originalLicenceSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
			} else {
				originalLicenceSource.getStatus().resetOk();
			}
		} else {
			originalLicenceSource.getStatus().resetOk();
		}

		// An update that matches no stored row falls back to inserting the source into the store.
		if (schedulerApplication.getSchedulerConfigurationDao().updateNuixLicenceSource(originalLicenceSource) == 0) {
			// Source wasn't added to scheduler configuration so add it
			schedulerApplication.getSchedulerConfigurationDao().addNuixLicenceSource(originalLicenceSource);
		}
		// Runs the connection test with events on; its Response is not used here.
		testDraftNuixLicense(originalLicenceSource, true);
		// The old worker is removed and closed before a new one is built from the updated model; a
		// close failure is only logged.
		NuixLicenceSourceWorker previousWorker = nuixLicenceWorkers.remove(nuixLicenceSourceId);
		if (previousWorker != null) {
			try {
				previousWorker.close();
			} catch (IOException e) {
				LOGGER.warn("Cannot close previous client");
			}
		}
		nuixLicenceWorkers.put(nuixLicenceSourceId,
				new NuixLicenceSourceWorker(schedulerApplication, originalLicenceSource));

		NuixLicenseSource result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
				originalLicenceSource);

		resetVersion();
		// The cache is cleared before the modified event fires, unlike add, which fires its event
		// first.
		ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");

		NuixLicenseSource eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
				originalLicenceSource);
		// Trigger event
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_MODIFIED, eventResult,
				user.getName());

		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();

	}

	@Operation(tags = "Resources", operationId = "TestDraftNuixLicenseSource", summary = "Test Draft Nuix License Source", description = "Attempt to connect to the license source and verify filter", responses = {
			@ApiResponse(description = "The test response", content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))) })
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Path("/test")
	public Response testDraftNuixLicense(@Parameter(hidden = true) @Auth BearerUser user,
										 @Parameter(description = "The draft License Source to test", schema = @Schema(implementation = NuixLicenseSourceSubmission.class)) NuixLicenseSourceModel licenseSource) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers
				.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}

		// Allow using last password only if we are testing the same server details
		NuixLicenseSourceModel originalLicenceSource = null;
		// sameScope becomes true only when the draft's id matches a stored source whose username,
		// source type, server name and port all equal the draft's.
		boolean sameScope = false;
		if (licenseSource.getId() != null) {
			originalLicenceSource = this.nuixLicenceSources.get(licenseSource.getId());
			// Username and source type are compared with equals on the stored values, while server
			// name and port use Objects.equals so null matches null.
			if (originalLicenceSource != null
					&& originalLicenceSource.getUsername().equals(licenseSource.getUsername())
					&& originalLicenceSource.getSourceType().equals(licenseSource.getSourceType())) {
				if (Objects.equals(originalLicenceSource.getServerName(), licenseSource.getServerName())
						&& Objects.equals(originalLicenceSource.getServerPort(), licenseSource.getServerPort())) {
					sameScope = true;
				}
			}
		}

		// The stored password is reused only when sameScope holds and the draft sends no password;
		// a draft with a different port must include its own.
		if (sameScope && licenseSource.getPassword() == null) {
			licenseSource.setPassword(originalLicenceSource.getPassword());
		}

		// The test records its outcome on the draft's status
		licenseSource.setDefaults();
		// Normalize fingerprints before test
		licenseSource.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(licenseSource.getWhitelistedCertFingerprints()));

		// sameScope doubles as the triggerEvents flag, so drafts that point somewhere other than
		// the stored source are tested without events.
		Response testResult = testDraftNuixLicense(licenseSource, sameScope);
		// The stored source's status is replaced even when sameScope is false, as long as the
		// draft's id matches a stored source.
		if (originalLicenceSource != null) {
			// Copy the test status to the stored source
			originalLicenceSource.setStatus(licenseSource.getStatus());
		}

		return testResult;
	}

	/**
	 * Handles CLS and NMS; other types, such as DONGLE, get 400 with an "Unsupported license type"
	 * message and are not tested.
	 */
	private Response testDraftNuixLicense(NuixLicenseSourceModel licenseSource, boolean triggerEvents) {
		try {
			// Holds the result text under "response" on success, or the reason under "message" for
			// an unsupported type.
			HashMap<String, String> messages = new HashMap<String, String>();
			Response response;
			switch (licenseSource.getSourceType()) {
				case CLS:
					// A missing password is thrown as an IOException so it reaches the shared
					// catch and becomes a 400 nuixLicenseSourceError.
					if (licenseSource.getPassword() == null || licenseSource.getPassword().length() == 0) {
						throw new IOException(iu.getString("LicenseUtils.ReenterPassword"));
					}
					messages.put("response", ClsUtils.testLicenceSource(licenseSource, triggerEvents));
					response = Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
							.entity(new TranslationResponseStatus("nuixLicenseSourceOk", messages)).build();
					break;
				case NMS:
					if (licenseSource.getPassword() == null || licenseSource.getPassword().length() == 0) {
						throw new IOException(iu.getString("LicenseUtils.ReenterPassword"));
					}
					// Builds a client named after the source id that checks the server certificate
					// against the source's whitelisted fingerprints, and passes it to the NMS
					// test.
					Client client = DropwizardRestClientFactory.getClientWithWhitelistValidation(
							"NuixLicenseSourceWorker-" + licenseSource.getId(),
							licenseSource.getWhitelistedCertFingerprints(), schedulerApplication,
							schedulerApplication.getConfiguration());
					messages.put("response", schedulerApplication.getNmsUtils()
							.testLicenceSource(licenseSource, client, triggerEvents));
					response = Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
							.entity(new TranslationResponseStatus("nuixLicenseSourceOk", messages)).build();
					break;
				default:
					messages.put("message", "Unsupported license type " + licenseSource.getSourceType());
					response = ExceptionUtils.toResponse("nuixLicenseSourceError", messages,
							null, Response.Status.BAD_REQUEST);
			}

			return response;

		} catch (Exception e) {
			LOGGER.error("Cannot test Nuix License Source", e);
			return ExceptionUtils.toResponse("nuixLicenseSourceError", (HashMap<String, String>) null, e,
					Response.Status.BAD_REQUEST);
		}
	}
	@Operation(tags = "Resources", operationId = "TestNuixLicenseSource", summary = "Test Nuix License Source", description = "Attempt to connect to the license source and verify filter", responses = {
			@ApiResponse(description = "The test response", content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))) })
	@SecurityRequirement(name = "Bearer_Token")
	@PUT
	@Path("/{nuixLicenceSourceId}/test")
	public Response testNuixLicense(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The ID of the License Source to test") @PathParam("nuixLicenceSourceId") String nuixLicenceSourceId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers
				.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}

		// Tests the stored source itself with events on, so the stored password is always the one
		// used.
		NuixLicenseSourceModel licenseSource = this.nuixLicenceSources.get(nuixLicenceSourceId);
		if (licenseSource == null) {
			return ExceptionUtils.toResponse("invalidNuixLicenceSourceId", (HashMap<String, String>) null,
					Response.Status.BAD_REQUEST);
		}

		// The cache is cleared before the test, so the next list request is rebuilt and shows the
		// status left by this test.
		ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");
		return testDraftNuixLicense(licenseSource, true);
	}

	@Operation(tags = "Resources", operationId = "DeleteNuixLicenseSource", summary = "Delete Nuix License Source", description = "Delete the Nuix license source with the specified ID", responses = {
			@ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
			@ApiResponse(responseCode = "404", description = "Cannot find Nuix license source with the specified ID") })
	@SecurityRequirement(name = "Bearer_Token")
	@DELETE
	@Path("/{nuixLicenceSourceId}")
	public Response deleteNuixLicenseSource(@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The ID of the Nuix license source to delete") @PathParam("nuixLicenceSourceId") String nuixLicenceSourceId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers
				.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null,
					Response.Status.FORBIDDEN);
		}

		// The source and its worker are removed from memory before the null check, so an unknown
		// id changes nothing and gets 404 with the id in the parameters.
		NuixLicenseSourceModel deletedLicenceSource = this.nuixLicenceSources.remove(nuixLicenceSourceId);
		NuixLicenceSourceWorker worker = nuixLicenceWorkers.remove(nuixLicenceSourceId);
		if (worker != null) {
			try {
				// A worker that fails to close is logged, and the deletion still goes ahead.
				worker.close();
			} catch (IOException e) {
				LOGGER.error(deletedLicenceSource + " cannot close", e);
			}
		}
		if (deletedLicenceSource == null) {
			// The double-brace form builds an anonymous HashMap subclass holding the single
			// nuixLicenceSourceId entry.
			return ExceptionUtils.toResponse("nuixLicenceSourceNotFound", new HashMap<String, String>() {
				{
					put("nuixLicenceSourceId", nuixLicenceSourceId);
				}
			}, Response.Status.NOT_FOUND);
		}

		// The store row goes only after the in-memory removal, so a failure here leaves the source
		// gone from memory but still in the store.
		schedulerApplication.getSchedulerConfigurationDao().deleteNuixLicenceSources(nuixLicenceSourceId);

		// The deleted event carries the removed model's permission view for the deleting user.
		NuixLicenseSource eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
				deletedLicenceSource);
		// Trigger event
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_DELETED, eventResult,
				user.getName());

		resetVersion();
		ResponseCache.getInstance().resetKeyId(CacheKey.NUIX_LICENSE_SOURCES, "");
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("nuixLicenceSourceDeleted")).build();
	}

}
