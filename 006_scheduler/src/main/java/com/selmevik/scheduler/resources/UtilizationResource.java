/*
 * Serves the scheduler's utilization data over JAX-RS: it exports the whole utilization database
 * as a zipped JSON document, either in full or with sensitive properties encrypted. It also
 * exports a two-file CSV zip that pairs cases with matters inferred from matching names, and it
 * imports both kinds of file back. Every endpoint first asserts module licences and then passes
 * two separate permission gates. The POST variants resolve the user from a form-posted UI token
 * and delegate to the matching GET method. Uploads are Base64 decoded, tried first as a zip whose
 * first entry is read and then as plain text, and applied while holding a lock on this instance.
 * The statusMessage field carries the running upload's progress, which getStatistics reports, and
 * it is reset to null when each upload ends.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.rampivalicense.FileContents;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.utilization.ImportResults;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.Activity;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.Collection;
import com.selmevik.automate.utils.utilization.CollectionTarget;
import com.selmevik.automate.utils.utilization.CustodianActivity;
import com.selmevik.automate.utils.utilization.CustodianNotice;
import com.selmevik.automate.utils.utilization.DataRepository;
import com.selmevik.automate.utils.utilization.DataSet;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.ExecutionProfile;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.LegalHold;
import com.selmevik.automate.utils.utilization.Library;
import com.selmevik.automate.utils.utilization.License;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.NuixCaseStat;
import com.selmevik.automate.utils.utilization.OperationSetting;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utilization.Organization;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.Transfer;
import com.selmevik.automate.utils.utilization.TransferVolume;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utilization.Workflow;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.FrequentLogUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.utilizationv2.UtilizationDao;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The /v1/scheduler/resources/utilization endpoint.
 *
 */
@Path("/v1/scheduler/resources/utilization")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UtilizationResource {

	/**
	 * Static logger shared by all instances; it records parse failures, the progress of the load
	 * loops and every job or matter reassignment.
	 */
	final private static LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationResource.class);

	/**
	 * Message bundle from the SchedulerText resource; it supplies the localized progress strings
	 * that are written into statusMessage.
	 */
	final private InternationalizationUtils iu;
	
	/**
	 * Single source for every collaborator used here: licence checks, security policy, the
	 * utilization DAO, the UI-token authenticator, the webhook worker and the user resource.
	 */
	private SchedulerApplication schedulerApplication;
	
	/**
	 * Progress text of the upload in flight. Writers hold the instance lock and clear it in a
	 * finally block; getStatistics reads it without taking the lock and reports it only while it
	 * is non-empty.
	 */
	private String statusMessage;

	/**
	 * Name of the only entry in the inferred export when no case has an inferred matter.
	 */
	private static final String README_TXT = "ReadMe.txt";

	/**
	 * Entry name of the case CSV; the inferred upload applies a zip's first entry only when its
	 * name equals this exactly.
	 */
	private static final String NUIX_CASES_CSV = "NuixCases.csv";

	/**
	 * Four-column header. Exported rows fill the first three columns and end with a trailing
	 * comma, so the user supplies the fourth column. The inferred import rejects any text that
	 * does not begin with this exact string.
	 */
	private static final String NUIX_CASES_HEADER = "Case Name,Case Location,Case GUID,Matter ID";

	/**
	 * Second entry of the inferred export; it lists every matter so the user can pick the IDs
	 * typed into the case CSV.
	 */
	private static final String ALL_MATTERS_CSV = "AllMatters.csv";

	/**
	 * Header of the matter list; a matter with no resolvable client leaves the third column empty.
	 */
	private static final String ALL_MATTERS_HEADER = "Matter ID,Matter Name,Client Name";

	public UtilizationResource(SchedulerApplication schedulerApplication) {
		// The bundle is looked up once per resource instance, and the application reference is
		// kept for that instance's whole lifetime.
		this.iu = InternationalizationUtils.getInstance("SchedulerText");
		this.schedulerApplication = schedulerApplication;
	}

	/**
	 * Get the organization ID, or create one.
	 * 
	 * @return The organization ID.
	 */
	private String getOrgId() {

		// The organization ID is taken from the current licence info first; only a null value
		// falls through to the legacy licence.
		String orgId = schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence().getLicenceInfo()
				.getOrganizationId();
		if (orgId == null) {
			// The legacy licence keeps its info as a JSON string, so it is deserialized again on
			// each call rather than cached.
			Licence legacyLicense = schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence()
					.getLegacyLicence();
			if (legacyLicense != null) {
				try {
					LicenceInfo licenceInfo = SerializationUtils.fromJson(legacyLicense.licenseInfo,
							LicenceInfo.class);
					// A JSON value that deserializes to null leaves orgId null, so the UUID
					// fallback below applies.
					if (licenceInfo != null)
						orgId = licenceInfo.getOrganizationId();
				} catch (Exception e) {
					// Malformed legacy JSON is logged and treated as if no ID were present; the
					// exception is not rethrown.
					LOGGER.warn("Cannot deserialize LicenseInfo", e);
				}
			}
		}
		if (orgId == null) {
			// Nothing is cached: each call repeats the whole lookup and, when no ID is found
			// anywhere, generates a new random UUID.
			orgId = UUID.randomUUID().toString();
		}

		return orgId;
	}

	/**
	 * Get the organization name, or create one.
	 * 
	 * @return The organization name.
	 */
	private String getOrgName() {

		// Same lookup order as getOrgId, applied to the organization name: current licence, then
		// the legacy licence's JSON, then a random UUID.
		String orgName = schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence().getLicenceInfo()
				.getOrganizationName();
		if (orgName == null) {
			Licence legacyLicense = schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence()
					.getLegacyLicence();
			if (legacyLicense != null) {
				try {
					LicenceInfo licenceInfo = SerializationUtils.fromJson(legacyLicense.licenseInfo,
							LicenceInfo.class);
					if (licenceInfo != null)
						orgName = licenceInfo.getOrganizationName();
				} catch (Exception e) {
					// A deserialization failure is logged and the name stays null, so it falls
					// through to the UUID below.
					LOGGER.warn("Cannot deserialize LicenseInfo", e);
				}
			}
		}
		if (orgName == null) {
			// This fallback value also ends up in the download and entry names of the full and
			// inferred exports.
			orgName = UUID.randomUUID().toString();
		}

		return orgName;
	}

	/**
	 * Get the anonymized utilization in a JSON file.
	 *
	 * @return The utilization.
	 */
	@Operation(tags = "Utilization", operationId = "ExportAnonymizedUtilization", summary = "Export anonymized utilization data", description = "Export the utilization data in an anonymized format", responses = {
			@ApiResponse(description = "The utilization data", content = @Content(schema = @Schema(implementation = String.class))), })
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/anonymized")
	public Response exportAnomymizedUtilisation(
			@Parameter(hidden = true) @Auth BearerUser user) {

		// Both the SCHEDULER and the DASHBOARD module must be licensed; the return values are
		// ignored, so assertModuleLicensed is what stops the request when a module is missing.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);
		
	    // Check for VIEW on ALL_CLIENTS and ALL_CLIENT_POOLS resources
	    Set<Identifier> resourceIdentifiers = new HashSet<>();
	    // First of two gates, each checked separately with isAnyAllowed for VIEW. Failing either
	    // one returns 403 with the userDoesNotHavePermissions key and no export is built.
	    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
	    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
	    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
	    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
	        Permission.VIEW)) {
	      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
	          Response.Status.FORBIDDEN);
	    }
	    
	    // Check for VIEW on UTILIZATION
	    resourceIdentifiers = new HashSet<>();
	    // The set is rebuilt rather than extended, so the second gate is checked only against
	    // UTILIZATION and RESOURCES.
	    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION));
	    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
	    if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
	        Permission.VIEW)) {
	      return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
	          Response.Status.FORBIDDEN);
	    }
		
		// Only the first three characters of the organization ID go into the names; substring
		// throws when the ID is shorter than three characters. A UUID such as 3f2a... gives the
		// prefix 3f2.
		String orgId = getOrgId().substring(0, 3);

		// The download name joins a fixed prefix, today's UTC date from
		// dateTimeToInternationalDateString, a separator, and the three-character ID prefix
		// followed by .zip.
		String fileName = 
				"Selmevik Utilization " 
					+ FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC))
				+ " - " + orgId + ".zip";

		// The lambda runs when the container writes the response entity, after this method has
		// returned, so the database read and serialization happen while the client is downloading.
		StreamingOutput stream = outputStream -> {
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream),
					StandardCharsets.UTF_8);
			// BEST_SPEED keeps CPU time low for a single JSON entry that may be large, at the cost
			// of a bigger zip.
			zipOutputStream.setLevel(Deflater.BEST_SPEED);
			// The date is computed again here, so close to midnight UTC the entry name can show a
			// different date from the download name.
			ZipEntry zipEntry = new ZipEntry("Selmevik Utilization " 
					+ FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC)) 
					+ " - " + orgId + ".json");
			zipOutputStream.putNextEntry(zipEntry);
			// Every exported entry begins with the three BOM bytes; the upload paths call stripBOM
			// only on their plain-text fallback, not on zip entries.
			appendBOM(zipOutputStream);

			UtilizationRecords utilizationRecords = getUtilizationRecords();
			// Encrypting sensitive properties is the only difference in content from the full
			// export; getUtilizationRecords builds a fresh object, so nothing stored in the
			// database changes.
			utilizationRecords.encryptSensitiveProperties(null, null, true);

			String text = SerializationUtils.toJson(utilizationRecords);
			// The whole document is built as one string in memory and then written as UTF-8 bytes
			// in a single call.
			zipOutputStream.write(text.getBytes(StandardCharsets.UTF_8));

			zipOutputStream.closeEntry();
			// Closing the zip writes its central directory and closes the response stream that
			// wraps it; without this the client gets an incomplete archive.
			zipOutputStream.close();
		};

		// The octet-stream type and the attachment disposition make a client save the body under
		// fileName; the class-level JSON type is overridden here.
		return Response.status(Response.Status.OK).type("application/octet-stream")
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"").entity(stream)
				.build();
	}

	/**
	 * Get the streamed anonymized utilization in a JSON file.
	 *
	 * @return The utilization.
	 * @throws ParseException
	 * @throws AuthenticationException
	 */
	@POST
	@Path("/anonymized")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getAnonymizedUtilizationStreams(@NotNull @FormParam("token") String token)
			throws ParseException, AuthenticationException {

		// Only SCHEDULER is asserted before authentication; DASHBOARD and both permission gates
		// are checked by the delegated GET method.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// The user is resolved from a UI token sent as a form field instead of the @Auth bearer
		// header, which lets a plain browser form post start the download.
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);

		if (user.isPresent()) {
			return exportAnomymizedUtilisation(user.get());
		} else {
			// An unknown or rejected token gets a bare 403 without the translated error body the
			// permission gates return.
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}

	/**
	 * Get the full utilization in a JSON file.
	 *
	 * @return The utilization.
	 */
	@Operation(tags = "Utilization", operationId = "ExportFullUtilization", summary = "Export Full Utilization", description = "Export the utilization data including object names", responses = {
			@ApiResponse(description = "The utilization data", content = @Content(schema = @Schema(implementation = String.class))), })
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/full")
	public Response exportFullUtilization(@Parameter(hidden = true) @Auth BearerUser user) { 

		// Same licence requirement as the anonymized export: SCHEDULER and DASHBOARD.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

		// Check for VIEW on ALL_CLIENTS and ALL_CLIENT_POOLS resources
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		// Unlike the anonymized export, this first set does not include RESOURCES.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.VIEW)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
					Response.Status.FORBIDDEN);
		}

		// Check for VIEW on UTILIZATION
		resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		// Second gate, the same as the one in the anonymized export: VIEW on UTILIZATION or
		// RESOURCES.
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.VIEW)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
					Response.Status.FORBIDDEN);
		}

		// The full organization name is used here, not a three-character ID prefix, so the names
		// reveal the organization.
		String orgName = getOrgName();
		// The sanitized name is used only in the download name; the entry name below uses the raw
		// name.
		String orgNameZipPortion = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(orgName);

		String fileName = 
				"Selmevik Utilization " 
				+ FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC)) 
				+ " - " + orgNameZipPortion + ".zip";

		// Streams lazily like the anonymized export, so the database is read when the response is
		// written.
		StreamingOutput stream = outputStream -> {
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream),
					StandardCharsets.UTF_8);
			zipOutputStream.setLevel(Deflater.BEST_SPEED);

			// Built from the unsanitized organization name, so characters that sanitizeFilename
			// would change still appear in the entry's name inside the zip.
			ZipEntry zipEntry = new ZipEntry(
					"Selmevik Utilization " 
					+ FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC))
					+ " - " + orgName + ".json");
			zipOutputStream.putNextEntry(zipEntry);
			appendBOM(zipOutputStream);

			// Serialized without encryptSensitiveProperties, so object names and other sensitive
			// properties appear as stored.
			UtilizationRecords utilizationRecords = getUtilizationRecords();

			String text = SerializationUtils.toJson(utilizationRecords);
			zipOutputStream.write(text.getBytes(StandardCharsets.UTF_8));

			zipOutputStream.closeEntry();
			// Closing finishes the archive and the response stream; nothing may be written after
			// this point.
			zipOutputStream.close();
		};

		return Response.status(Response.Status.OK).type("application/octet-stream")
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"").entity(stream)
				.build();
	}

	/**
	 * Get Nuix cases and the matters they're inferred to belong to
	 * 
	 * @return The inferred cases/matters
	 */
	private Map<NuixCase, Matter> getInferredCaseMatters() {

		// A case gets an inferred matter only through exact, case-sensitive name equality. A
		// matter qualifies when its name equals the name of its own client, and a case matches
		// when its name equals such a matter's name. With client Acme, matter Acme and case Acme,
		// the case maps to that matter; a case named acme maps to nothing.
		Map<NuixCase, Matter> results = new HashMap<>();

		List<Client> clients = schedulerApplication.getUtilizationDaoV2().getClients();
		Map<String, Client> clientsById = new HashMap<>();
		for (Client client : clients) {
			// Clients are indexed by ID; when two share an ID, the later one in DAO order replaces
			// the earlier.
			clientsById.put(client.getClientId(), client);
		}

		Map<String, Matter> mattersWithSameNameAsClientsByName = new HashMap<>();
		List<Matter> matters = schedulerApplication.getUtilizationDaoV2().getMatters();
		for (Matter matter : matters) {
			// Matters whose client is missing or has a null name can never be candidates.
			Client client = clientsById.get(matter.getClientId());
			if (client != null && client.getClientName() != null) {
				if (client.getClientName().equals(matter.getMatterName())) {
					// The candidates are keyed by name, so when two clients share a name and each
					// has a same-named matter, the later matter in DAO order wins.
					mattersWithSameNameAsClientsByName.put(matter.getMatterName(), matter);
				}
			}
		}

		// Every stored case is checked; cases with no matching candidate are left out. Map keys
		// rely on the case type's equals and hashCode.
		for (NuixCase nuixCase : schedulerApplication.getUtilizationDaoV2().getNuixCases()) {
			Matter matter = mattersWithSameNameAsClientsByName.get(nuixCase.getNuixCaseName());
			if (matter != null) {
				results.put(nuixCase, matter);
			}
		}

		// An empty map means that no case has an inferred matter; the export then writes only the
		// ReadMe entry.
		return results;
	}

	/**
	 * Get the streamed inferred utilization in zip.
	 *
	 * @return The zip
	 * @throws ParseException
	 * @throws AuthenticationException
	 */
	@POST
	@Path("/inferred")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getInferredUtilization(@NotNull @FormParam("token") String token)
			throws ParseException, AuthenticationException {

		// Token variant of the inferred export; it asserts only SCHEDULER and leaves the other
		// checks to the GET method.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Same UI-token resolution as the other POST endpoints.
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);

		if (user.isPresent()) {
			return getInferredUtilization(user.get());
		} else {
			// A failed token lookup returns a bare 403.
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}	

	/**
	 * Get the inferred utilization in a zip file.
	 *
	 * @return The utilization.
	 */
	@GET
	@Path("/inferred")
	public Response getInferredUtilization(@Parameter(hidden = true) @Auth BearerUser user) {

		// Same licence requirement as the other exports: SCHEDULER and DASHBOARD.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

		// Check for VIEW on ALL_CLIENTS and ALL_CLIENT_POOLS resources
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		// First gate, the same as in the full export: VIEW on ALL_CLIENTS or ALL_CLIENT_POOLS,
		// with no RESOURCES entry.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.VIEW)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
					Response.Status.FORBIDDEN);
		}

		// Check for VIEW on UTILIZATION
		resourceIdentifiers = new HashSet<>();
		// Second gate: VIEW on UTILIZATION or RESOURCES.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.VIEW)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
					Response.Status.FORBIDDEN);
		}

		// The organization name appears only in the download name, in sanitized form; the entry
		// names here are the fixed constants.
		String orgName = getOrgName();
		String orgNameZipPortion = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(orgName);

		// The download name joins a fixed prefix, today's UTC date and the sanitized organization
		// name, followed by .zip.
		String fileName = 
				"Inferred Utilization " 
				+ FormattingUtils.dateTimeToInternationalDateString(DateTime.now(DateTimeZone.UTC)) 
				+ " - " + orgNameZipPortion + ".zip";

		// As in the other exports, everything below runs while the response is written, so the
		// inference reflects the database at download time.
		StreamingOutput stream = outputStream -> {
			ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream),
					StandardCharsets.UTF_8);
			zipOutputStream.setLevel(Deflater.BEST_SPEED);

			// Inferred again for every download; nothing is cached between requests.
			Map<NuixCase, Matter> inferredCaseMatters = getInferredCaseMatters();
			
			// With no inferred cases, the zip holds only the ReadMe entry and the lambda returns
			// early, so neither CSV entry is produced.
			if (inferredCaseMatters.size() == 0) {

				// There are no NuixCases with inferred Clients/Matters, so we have a single ReadMe.txt
				ZipEntry zipEntry = new ZipEntry(README_TXT);
				zipOutputStream.putNextEntry(zipEntry);
				// Even the ReadMe text starts with the BOM, like every other entry.
				appendBOM(zipOutputStream);

				zipOutputStream.write("There are no Nuix Cases with inferred Client/Matters".getBytes(StandardCharsets.UTF_8));
				zipOutputStream.closeEntry();
				zipOutputStream.close();
				// The early return comes after close, so the archive is complete and no CSV
				// entries follow.
				return;
			}
			
			ZipEntry zipEntry = new ZipEntry(NUIX_CASES_CSV);
			zipOutputStream.putNextEntry(zipEntry);
			appendBOM(zipOutputStream);
			// Flushes after the BOM; the rows are then built fully in memory and written in one
			// call.
			zipOutputStream.flush();

			// Write out the CSV headers
			StringBuffer sb = new StringBuffer();
			// The CSV is built in a StringBuffer; each line ends with a bare newline, not CRLF.
			sb.append(NUIX_CASES_HEADER);
			sb.append("\n");

			// Write out the individual cases, leaving the matter ID column empty
			for (Map.Entry<NuixCase, Matter> entry : inferredCaseMatters.entrySet()) {
				NuixCase nuixCase = entry.getKey();
				@SuppressWarnings("unused")
				Matter matter = entry.getValue();

				// Each row holds the case name, location and ID, each passed through encodeForCsv,
				// and a trailing comma leaves the fourth field empty. For a case Acme at location
				// L with ID X the row reads Acme,L,X, followed by a newline. The import reads the
				// case ID from the third column and the user-entered matter ID from the fourth.
				sb.append(FormattingUtils.encodeForCsv(nuixCase.getNuixCaseName()));
				sb.append(",");
				sb.append(FormattingUtils.encodeForCsv(nuixCase.getNuixCaseLocation()));
				sb.append(",");
				sb.append(FormattingUtils.encodeForCsv(nuixCase.getNuixCaseId()));
				sb.append(",");
				sb.append("\n");			
			}

			// Write the above buffer into the file
			zipOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			// The case CSV entry is closed before the matter list is opened; ZipOutputStream
			// accepts one open entry at a time.
			zipOutputStream.closeEntry();


			// Write out all Matters
			zipEntry = new ZipEntry(ALL_MATTERS_CSV);
			zipOutputStream.putNextEntry(zipEntry);
			// The matter list also starts with the BOM.
			appendBOM(zipOutputStream);

			// Write out the CSV headers
			sb = new StringBuffer();
			sb.append(ALL_MATTERS_HEADER);
			sb.append("\n");

			// Clients are read again here, because getInferredCaseMatters keeps its lookup maps to
			// itself.
			List<Client> clients = schedulerApplication.getUtilizationDaoV2().getClients();
			Map<String, Client> clientsById = new HashMap<>();
			for (Client client : clients) {
				clientsById.put(client.getClientId(), client);
			}

			List<Matter> matters = schedulerApplication.getUtilizationDaoV2().getMatters();
			// Every matter is listed, not only the inferred ones, so the user can choose any
			// existing matter as the target.
			for (Matter matter : matters) {
				sb.append(FormattingUtils.encodeForCsv(matter.getMatterId()));
				sb.append(",");
				sb.append(FormattingUtils.encodeForCsv(matter.getMatterName()));
				sb.append(",");
				
				Client client = clientsById.get(matter.getClientId());
				// A matter whose client ID does not resolve keeps an empty third column, for
				// example m1,Matter One, followed by a newline.
				if (client != null) {
					sb.append(FormattingUtils.encodeForCsv(client.getClientName()));
				}				

				sb.append("\n");			
			}

			// Write the above buffer into the file
			zipOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			zipOutputStream.closeEntry();

			// Closing writes the archive's central directory after both entries are done.
			zipOutputStream.close();
		};

		// Sent as an attachment; the zip itself is built only when the entity is written.
		return Response.status(Response.Status.OK).type("application/octet-stream")
				.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"").entity(stream)
				.build();
	}	

	/**
	 * Get usable statistics.
	 *
	 * @param user The authenticated user.
	 * @return The statistics.
	 */
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	@Path("/statistics")
	public Response getStatistics(@Auth BearerUser user) {

		// Statistics need the same licences as the exports.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

		// Check for VIEW on ALL_CLIENTS and ALL_CLIENT_POOLS resources
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		// First gate, the same as in the anonymized export: VIEW on ALL_CLIENTS, ALL_CLIENT_POOLS
		// or RESOURCES.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.VIEW)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
					Response.Status.FORBIDDEN);
		}

		// Check for VIEW on UTILIZATION
		resourceIdentifiers = new HashSet<>();
		// Second gate: VIEW on UTILIZATION or RESOURCES.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.VIEW)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
					Response.Status.FORBIDDEN);
		}
		
		// LinkedHashMap keeps sessionsCount ahead of statusMessage in the JSON output.
		Map<String, Object> statistics = new LinkedHashMap<>();
		// The session count is queried from the DAO on every call.
		statistics.put("sessionsCount", schedulerApplication.getUtilizationDaoV2().countSessions());
		// statusMessage is included only while an upload has set it to a non-empty value, so a
		// client can poll this endpoint to show import progress.
		if (statusMessage != null && statusMessage.length() > 0) {
			statistics.put("statusMessage", statusMessage);
		}

		return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(statistics)
				.build();
	}	

	/**
	 * Get the streamed utilization in zips.
	 *
	 * @return The utilization.
	 * @throws ParseException
	 * @throws AuthenticationException
	 */
	@POST
	@Path("/full")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response getFullUtilizationStreams(@NotNull @FormParam("token") String token)
			throws ParseException, AuthenticationException {

		// Token variant of the full export; only SCHEDULER is checked before delegating.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		
		// Same UI-token resolution as the other POST endpoints.
		Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);

		if (user.isPresent()) {
			// All remaining licence and permission checks happen inside the delegated GET method.
			return exportFullUtilization(user.get());
		} else {
			// A failed token lookup returns a bare 403.
			return Response.status(Response.Status.FORBIDDEN).build();
		}
	}

	/**
	 * Handles the provided utilization records loaded from an external system. This
	 * method will attempt to update the database with the records.
	 *
	 * @param utilizationRecords The records.
	 * @param username The name of the user loading the records.
	 * @return The results of the import.
	 */
	public ImportResults handleUtilizationRecords(UtilizationRecords utilizationRecords, String username) {

		// Groups operations by session into TreeMaps keyed by execution position, so each
		// session's operations can be walked in execution order. A repeated position within one
		// session keeps only the operation seen last. getOperations and getSessions must not be
		// null here, although updateUtilizationRecords checks each collection for null.
		Map<String, SortedMap<Integer, com.selmevik.automate.utils.utilization.Operation>> sessionsOperations = new HashMap<>();
		for (com.selmevik.automate.utils.utilization.Operation operation : utilizationRecords.getOperations()) {

			String sessionId = operation.getSessionId();
			SortedMap<Integer, com.selmevik.automate.utils.utilization.Operation> sessionOperations = sessionsOperations
					.get(sessionId);
			if (sessionOperations == null) {
				sessionOperations = new TreeMap<Integer, com.selmevik.automate.utils.utilization.Operation>();
				sessionsOperations.put(sessionId, sessionOperations);
			}
			// The position is the TreeMap key, so it also decides the iteration order used below.
			sessionOperations.put(operation.getOperationExecutionPosition(), operation);
		}

		// Chains each session's operations: every operation's next-event epoch becomes the start
		// epoch of the operation that follows it. With operations at positions 1, 2 and 3 starting
		// at 100, 200 and 300, the first gets 200 and the second gets 300.
		for (Session session : utilizationRecords.getSessions()) {

			com.selmevik.automate.utils.utilization.Operation lastOperation = null;
			Map<Integer, com.selmevik.automate.utils.utilization.Operation> sessionOperations = sessionsOperations
					.get(session.getSessionId());
			// Sessions with no operations keep their stored end epoch unchanged.
			if (sessionOperations == null)
				continue;

			for (Map.Entry<Integer, com.selmevik.automate.utils.utilization.Operation> entry : sessionOperations
					.entrySet()) {
				com.selmevik.automate.utils.utilization.Operation operation = entry.getValue();
				if (lastOperation != null) {
					lastOperation.setOperationNextEventEpoch(operation.getOperationStartEpoch());
				}
				lastOperation = operation;
			}
			// The last operation's next event becomes the latest of its end, its existing
			// next-event epoch and the session end, and the session end is raised to the same
			// value. An end of 350 with a session end of 400 gives 400 to both, while an end of
			// 450 moves the session end to 450.
			if (lastOperation != null) {
				long operationNextEventEpoch = Math.max(lastOperation.getOperationEndEpoch(),
						lastOperation.getOperationNextEventEpoch());
				operationNextEventEpoch = Math.max(operationNextEventEpoch, session.getSessionEndEpoch());
				lastOperation.setOperationNextEventEpoch(operationNextEventEpoch);
				session.setSessionEndEpoch(operationNextEventEpoch);
			}
		}

		LOGGER.info("Updating utilization");
		AtomicLong newRecords = new AtomicLong();
		AtomicLong existingRecords = new AtomicLong();

		// AtomicLongs act as mutable counters passed by reference; updateUtilizationRecords
		// increments them in place while this single call runs.
		updateUtilizationRecords(utilizationRecords, newRecords, existingRecords);

		// ImportResults takes the existing count first and the new count second; the inferred
		// upload puts its updated count in that first position.
		ImportResults importResults = new ImportResults(existingRecords.get(), newRecords.get());

		// The webhook event fires only after the database update has returned, carrying the counts
		// and the uploader's name.
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.UTILIZATION_LOADED_EXTERNAL, importResults,
				username);

		return importResults;
	}

	/**
	 * Load utilization file.
	 *
	 * @param fileContentsModel The PUT'ed utilization file.
	 * @return The utilization update response.
	 */
	@Operation(tags = "Utilization", operationId = "LoadExternalUtilization", summary = "Load External Utilization", description = "Load utilization data exported from an external system", responses = {
			@ApiResponse(description = "The load result", content = @Content(schema = @Schema(implementation = ImportResults.class))), })
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/file")
	@PUT
	public Response uploadUtilizationFile(
			@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The utilization file") FileContents fileContentsModel) {

		// The finally block wraps the synchronized block, so statusMessage is cleared on every
		// exit, including the 403 and 400 returns and any exception thrown.
		try {
			
			// Locks on this resource instance, so this upload and the inferred upload never run at
			// the same time through it; the permission gates are also checked inside the lock.
			synchronized (this) {
	
				// Check for MODIFY on ALL_CLIENTS resource
				Set<Identifier> resourceIdentifiers = new HashSet<>();
				// Uploading needs MODIFY rather than VIEW, checked in two gates; the first does
				// not include RESOURCES.
				resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
				resourceIdentifiers
						.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
				if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
						Permission.MODIFY)) {
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
							Response.Status.FORBIDDEN);
				}
	
				// Check for MODIFY on UTILIZATION
				resourceIdentifiers = new HashSet<>();
				// Second gate: MODIFY on RESOURCES or UTILIZATION.
				resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
				resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION));
				if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
						Permission.MODIFY)) {
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
							Response.Status.FORBIDDEN);
				}
	
				UtilizationRecords utilizationRecords = null;
	
				String fileContents = fileContentsModel.getContents();
				// Decoding happens outside both parse attempts, so a malformed Base64 string
				// throws IllegalArgumentException out of the method, after the finally block has
				// run.
				byte[] decodedFileContents = Base64.getDecoder().decode(fileContents);
	
				// Try to parse as zip
				LOGGER.info("Attempting to parse file as zip");
				// The progress text is set before parsing, so a statistics poll during a long
				// decode already shows it.
				statusMessage = iu.getString("UtilizationResource.Status.ParsingFile");
				ByteArrayInputStream bais = new ByteArrayInputStream(decodedFileContents);
				// try-with-resources closes the zip stream; any failure inside it is logged and
				// leaves utilizationRecords null, so the plain-text attempt follows.
				try (ZipInputStream zis = new ZipInputStream(bais)) {
					// The entry's bytes are copied into memory 32 KB at a time.
					byte[] buf = new byte[32768];
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	
					// Only the first entry is read and any further entries are ignored; when no
					// entry is found, this branch is skipped and the plain-text attempt runs.
					ZipEntry entry = zis.getNextEntry();
					if (entry != null) {
						LOGGER.info("Detected file " + entry.getName() + " in zip");
						int numRead;
						// read returns -1 at the end of the current entry, which ends the loop.
						while ((numRead = zis.read(buf)) >= 0) {
							byteArrayOutputStream.write(buf, 0, numRead);
						}
	
						// Parse the file contents to a JSON string, then the JSON string to an object
						String jsonFileContents = byteArrayOutputStream.toString(StandardCharsets.UTF_8.toString());
						// A document that deserializes to null still leads to the plain-text
						// attempt below.
						utilizationRecords = SerializationUtils.fromJson(jsonFileContents, UtilizationRecords.class);
					}
				} catch (Exception e) {
					LOGGER.warn("Cannot parse file", e);
				}
	
				// If the above failed, then try to parse as base64 encoded json
				if (utilizationRecords == null) {
					try {
						LOGGER.info("Attempting to parse file as base64 encoded json");
						// new String without a charset decodes with the platform default charset,
						// unlike the UTF-8 decoding used for zip entries.
						String jsonFileContents = new String(decodedFileContents);
						// stripBOM either removes a leading prefix or returns the text unchanged
						// when it starts with an opening brace.
						jsonFileContents = stripBOM(jsonFileContents);
						utilizationRecords = SerializationUtils.fromJson(jsonFileContents, UtilizationRecords.class);
					} catch (Exception e) {
						LOGGER.warn("Cannot parse file", e);
					}
				}
	
				// Reached when both attempts threw or produced null; the response is 400 with the
				// invalidUtilizationData key, and the database is left untouched.
				if (utilizationRecords == null) {
					LOGGER.error("Cannot decode file with any method");
					return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
							.entity(new TranslationResponseStatus("invalidUtilizationData", new HashMap<>())).build();
				}
	
				// The records are applied while the lock is still held, so a second upload waits
				// until this one has finished writing.
				ImportResults importResults = handleUtilizationRecords(utilizationRecords, user.getName());
	
				return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(importResults)
						.build();
			}
		} finally {
			statusMessage = null;
		}
	}
	
	/**
	 * Load inferred utilization file.
	 *
	 * @param fileContentsModel The PUT'ed utilization file.
	 * @return The utilization update response.
	 */
	@Path("/inferred")
	@PUT
	public Response updateInferredUtilization(
			@Parameter(hidden = true) @Auth BearerUser user,
			@Parameter(description = "The utilization file") FileContents fileContentsModel) {

		try {
			
			// Shares the instance lock with the utilization upload, so CSV reassignment never
			// overlaps a record import through this resource.
			synchronized (this) {
	
				// Check for MODIFY on ALL_CLIENTS resource
				Set<Identifier> resourceIdentifiers = new HashSet<>();
				// Needs the same MODIFY rights as the utilization upload.
				resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
				resourceIdentifiers
						.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
				if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
						Permission.MODIFY)) {
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
							Response.Status.FORBIDDEN);
				}
	
				// Check for MODIFY on UTILIZATION
				resourceIdentifiers = new HashSet<>();
				resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
				resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION));
				if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
						Permission.MODIFY)) {
					return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap) null,
							Response.Status.FORBIDDEN);
				}
	
				// Null means no attempt produced a result; zero is a valid result and means
				// nothing was updated.
				Integer updateUtilizationRecords = null;
				
				String fileContents = fileContentsModel.getContents();
				// As in the other upload, bad Base64 throws outside the parse attempts.
				byte[] decodedFileContents = Base64.getDecoder().decode(fileContents);
	
				// Try to parse as zip
				LOGGER.info("Attempting to parse file as zip");
				statusMessage = iu.getString("UtilizationResource.Status.ParsingFile");
				ByteArrayInputStream bais = new ByteArrayInputStream(decodedFileContents);
				try (ZipInputStream zis = new ZipInputStream(bais)) {
					byte[] buf = new byte[32768];
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	
					ZipEntry entry = zis.getNextEntry();
					if (entry != null) {
						LOGGER.info("Detected file " + entry.getName() + " in zip");
						int numRead;
						while ((numRead = zis.read(buf)) >= 0) {
							byteArrayOutputStream.write(buf, 0, numRead);
						}
	
						// A first entry with any other name leaves the count null, so the raw
						// decoded bytes fall through to the plain-CSV attempt below.
						if (entry.getName().equals(NUIX_CASES_CSV)) {
							// Parse the file contents to a CSV string and apply it
							String csvFileContents = byteArrayOutputStream.toString(StandardCharsets.UTF_8.toString());
							// Database changes happen inside this call; an IOException from its
							// header check is caught and logged below.
							updateUtilizationRecords = updateInferredUtilization(csvFileContents);
						}
					}
				} catch (Exception e) {
					LOGGER.warn("Cannot parse file", e);
				}
	
				// If the above failed, then try to parse as base64 encoded csv
				if (updateUtilizationRecords == null) {
					try {
						LOGGER.info("Attempting to parse file as base64 encoded csv");
						String csvFileContents = new String(decodedFileContents);
						// stripBOM runs on the plain-text path only; the header check that follows
						// needs the header at the very first character.
						csvFileContents = stripBOM(csvFileContents);
						updateUtilizationRecords = updateInferredUtilization(csvFileContents);
					} catch (Exception e) {
						LOGGER.warn("Cannot parse file", e);
					}
				}
	
				// Both attempts failed or threw, so the response is 400 with the
				// invalidInferredUtilizationData key.
				if (updateUtilizationRecords == null) {
					LOGGER.error("Cannot decode file with any method");
					return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
							.entity(new TranslationResponseStatus("invalidInferredUtilizationData", new HashMap<>())).build();
				}
				
				LOGGER.info("Updating utilization");

				// The updated count goes in the first (existing) position and the new count is
				// zero.
				ImportResults importResults = new ImportResults(updateUtilizationRecords, 0L);
	
				// Raises the same webhook event type as the utilization upload, with the
				// uploader's name.
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.UTILIZATION_LOADED_EXTERNAL, importResults,
						user.getName());
	
				return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(importResults)
						.build();
			}
		} finally {
			statusMessage = null;
		}
	}
	

	/**
	 * Updates the matters of the inferred Nuix cases from the provided CSV, and
	 * resolves the matters of jobs that reference unknown matters.
	 *
	 * @param csvContent The CSV content.
	 * @return The number of updated records.
	 * @throws IOException If the CSV header does not match.
	 */
	@SuppressWarnings("unused")
	private Integer updateInferredUtilization(String csvContent) throws IOException {

		// The result adds one for each applied CSV line and then the activity rows the DAO reports
		// as updated for each reassigned job.
		Integer updatedRecords = 0;
		
		LOGGER.info("Attempting to update inferred utilization data");
		
		// Do a sanity check by checking the header
		if (!csvContent.startsWith(NUIX_CASES_HEADER)) {
			// For content shorter than the header, substring throws
			// StringIndexOutOfBoundsException before the IOException is built; the caller's catch
			// logs either one.
			throw new IOException("CSV does not start with expected content " + NUIX_CASES_HEADER + ". Instead, CSV starts with " + csvContent.substring(0, NUIX_CASES_HEADER.length()));
		}
		LOGGER.info("Header matches");
		
		LOGGER.info("Querying utilization data");
		// Inference is recomputed from the current database, so only cases that still match by
		// name can be reassigned by this upload.
		Map<NuixCase, Matter> inferredCaseMatters = getInferredCaseMatters();
		Map<String, NuixCase> inferredCasesById = new HashMap<>();
		for (NuixCase nuixCase : inferredCaseMatters.keySet()) {
			// Inferred cases are indexed by their ID, the value the CSV holds in its third column.
			inferredCasesById.put(nuixCase.getNuixCaseId(), nuixCase);
		}
		  
		
		List<Client> clients = schedulerApplication.getUtilizationDaoV2().getClients();
		Map<String, Client> clientsById = new HashMap<>();
		for (Client client : clients) {
			clientsById.put(client.getClientId(), client);
		}

		List<Matter> matters = schedulerApplication.getUtilizationDaoV2().getMatters();
		// Index of every known matter, used both to spot orphaned jobs and to check that CSV
		// target matters exist.
		Map<String, Matter> mattersById = new HashMap<>();
		for (Matter matter : matters) {
			mattersById.put(matter.getMatterId(), matter);
		}

		// Look for jobs that have non-existant matters
		List<Job> jobsWithUnknownMatters = new ArrayList<>();
		Map<String, String> jobIdToNewMatterId = new HashMap<>();
		List<Job> jobs = schedulerApplication.getUtilizationDaoV2().getJobs();
		Map<String, Job> jobsById = new HashMap<>();
		Map<String, Set<Job>> jobsByMatterId = new HashMap<>();
		// One pass indexes jobs by ID and by matter, and collects every job whose matter ID is not
		// a known matter. Jobs with a null matter ID are not indexed by matter.
		for (Job job : jobs) {

			jobsById.put(job.getJobId(), job);
			
			String matterId = job.getMatterId();
			if (!mattersById.containsKey(matterId)) {
				jobsWithUnknownMatters.add(job);
			}

			if (matterId != null) {
				Set<Job> jobList = jobsByMatterId.get(matterId);
				if (jobList == null) {
					jobList = new HashSet<Job>();
					jobsByMatterId.put(matterId, jobList);
				}
				jobList.add(job);
			}
		}

		// If there are jobs with unknown matters, get all sessions so that we can
		// resolve the job matter ids
		Map<String, Session> allSessionsByIds = new HashMap<>();
		// The full session list is loaded only when at least one job needs its matter resolved.
		if (jobsWithUnknownMatters.size() > 0) {
			List<Session> allSessions = schedulerApplication.getUtilizationDaoV2().getSessions(); 
			for (Session session : allSessions) {
				allSessionsByIds.put(session.getSessionId(), session);
			}			
		}

		// Resolve the matter IDs for each orphaned job by looking at the Nuix Cases
		// referenced by the job and looking for a job on the associated sessions who's
		// matter id is known.
		for (Job job : jobsWithUnknownMatters) {
			
			LOGGER.info("Handling orphaned job " + job.getJobId());
			
			String resolvedJobMatterId = null;

			// For each orphaned job, the case IDs of all its sessions are merged into one set.
			List<Session> sessions = schedulerApplication.getUtilizationDaoV2().getJobSession(job.getJobId());
			
			Map<String, Session> jobSessionsById = new HashMap<>();
			Set<String> nuixCaseIds = new HashSet<>();
			for (Session session : sessions) {		
				List<String> sessionNuixCaseIds = schedulerApplication.getUtilizationDaoV2().getSessionNuixCases(session.getSessionId());
				nuixCaseIds.addAll(sessionNuixCaseIds);
				jobSessionsById.put(session.getSessionId(), session);
			}
			
			// The case IDs come from a HashSet, so when several cases could resolve a matter,
			// which one is tried first, and so which matter is chosen, is not fixed.
			for (String nuixCaseId : nuixCaseIds) {
				
				// Once a matter is found, the remaining cases are skipped.
				if (resolvedJobMatterId != null) {
					break;
				}

				// Get all sessions that have this Nuix Case
				List<String> sessionIds = schedulerApplication.getUtilizationDaoV2().getNuixCaseSessions(nuixCaseId);
				
				// Any session that shares the case is searched for a job whose matter exists; the
				// first such job supplies the matter and ends the search.
				for (String sessionId : sessionIds) {
					
					// Using the session id, find the job
					Session session = allSessionsByIds.get(sessionId);
					// Sessions missing from the preloaded map are skipped, and so are those whose
					// job is not in jobsById.
					if (session == null) {
						continue;
					}
					
					String jobId = session.getJobId();
					Job sessionJob = jobsById.get(jobId);
					if (sessionJob == null) {
						continue;
					}
					
					// If that job has a known matter id, then use that.
					String jobMatterId = sessionJob.getMatterId();
					if (mattersById.containsKey(jobMatterId)) {
						resolvedJobMatterId= jobMatterId;
						LOGGER.info("Detected job matter " + jobMatterId);
						break;
					}
				}
			}
			
			// The job is saved at once and recorded in jobIdToNewMatterId, so its activities are
			// moved at the end; the by-matter index is left unchanged.
			if (resolvedJobMatterId != null) {
				LOGGER.info("Switching job " + job.getJobId() + " matter from " + job.getMatterId() + " to " + resolvedJobMatterId);
				job.setMatterId(resolvedJobMatterId);
				jobIdToNewMatterId.put(job.getJobId(), resolvedJobMatterId);
				schedulerApplication.getUtilizationDaoV2().updateJob(job);
			}
		}

		// Read in the entire CSV file, skipping the header line.
		List<Object[]> csv = FileUtils.loadVariableColumnCsv(csvContent);
		for (int i=1; i< csv.size(); i++) {
		
			LOGGER.info("Processing line " + i);
			
			// Validate the line
			Object[] line = csv.get(i);
			// Rows with fewer than four columns are skipped without counting.
			if (line.length < 4) {
				LOGGER.info("Skipping line, columns: " + line.length);
				continue;
			}
			
			// Columns are zero-based: index 2 is the case ID and index 3 the user-entered matter
			// ID, and both are trimmed.
			String caseId = line[2].toString().trim();
			String matterId = line[3].toString().trim();
			
			// A row left with an empty matter column, as exported, changes nothing.
			if (matterId.length() == 0) {
				LOGGER.info("Skipping line, matter ID is blank");
				continue;			
			}
			
			// Get the Nuix Case that the matter refers to
			NuixCase nuixCase = inferredCasesById.get(caseId);
			// A case ID missing from the freshly inferred map is skipped, for example a case whose
			// name-matched matter was already deleted.
			if (nuixCase == null) {
				LOGGER.info("Skipping line, cannot resolve Nuix case ID");
				continue;
			}
			
			// Get the new matter ID, which needs to exist
			Matter newMatter = mattersById.get(matterId);
			if (newMatter == null) {
				LOGGER.info("Skipping line, cannot resolve matter ID " + matterId);
				continue;
			}
			
			// The matter to delete
			Matter oldMatter = inferredCaseMatters.get(nuixCase);
	
			// Delete the old matter
			LOGGER.info("Deleting matter " + oldMatter.getMatterId());
			// The old matter is deleted, then its client; deleteClient is called with the old
			// matter's client ID without checking for other matters of that client.
			schedulerApplication.getUtilizationDaoV2().deleteMatter(oldMatter.getMatterId());
			
			// Delete the old client
			LOGGER.info("Deleting client " + oldMatter.getClientId());
			schedulerApplication.getUtilizationDaoV2().deleteClient(oldMatter.getClientId());

			// Update all jobs using the old matter IDs
			Set<Job> caseJobs = jobsByMatterId.get(oldMatter.getMatterId());
			if (caseJobs != null) {
				for (Job caseJob : caseJobs) {
					LOGGER.info("Switching job " + caseJob.getJobId() + " matter from " + oldMatter.getMatterId() + " to " + newMatter.getMatterId());
					caseJob.setMatterId(newMatter.getMatterId());
					// Later writes for the same job overwrite earlier ones, so each job's
					// activities get its final matter.
					jobIdToNewMatterId.put(caseJob.getJobId(), newMatter.getMatterId());
					schedulerApplication.getUtilizationDaoV2().updateJob(caseJob);
				}
			}
			
			// Counts one per applied line, however many jobs it moved.
			updatedRecords++;
		}

		// Now, update each matching activity with the new job matter.
		for (String jobId : jobIdToNewMatterId.keySet()) {
			String newMatterId = jobIdToNewMatterId.get(jobId);
			updatedRecords += schedulerApplication.getUtilizationDaoV2().updateActivityMatterForJob(jobId, newMatterId);
		}
			
		return updatedRecords;
	}


	/**
	 * Updates the database with the provided utilization records. This method will
	 * attempt to load everything, even if a record already exists.
	 *
	 * @param utilizationRecords The records.
	 * @param newRecordsCount The count of new records.
	 * @param existingRecordsCount The count of existing records.
	 */
	private void updateUtilizationRecords(UtilizationRecords utilizationRecords, AtomicLong newRecordsCount,
			AtomicLong existingRecordsCount) {

		// Each collection is processed only when non-null, in a fixed order. Most use
		// insert-then-update: the add method is tried and, if it throws for any reason, the update
		// method is called and the record counts as existing. An exception from an update method
		// is not caught, so it ends the import at that point.
		UtilizationDao utilization = schedulerApplication.getUtilizationDaoV2();

		if (utilizationRecords.getOrganizations() != null) {
			// resetInfo starts a new log section for each collection, and the info calls below
			// report per-record progress within it.
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getOrganizations().size() + " organizations");
			for (Organization record : utilizationRecords.getOrganizations()) {
				// statusMessage is refreshed before every record with the running new and existing
				// counts, so statistics polls see progress.
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addOrganization(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					// Any add failure, not only a duplicate key, leads to this update.
					utilization.updateOrganization(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getLicenses() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getLicenses().size() + " licenses");
			// Licences follow the same insert-then-update rule as organizations.
			for (License record : utilizationRecords.getLicenses()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addLicense(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateLicense(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getClients() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getClients().size() + " clients");
			// Clients are loaded before matters, data repositories and data sets.
			for (Client record : utilizationRecords.getClients()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addClient(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateClient(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getDataRepositories() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getDataRepositories().size() + " data repositories");
			// Data repositories use insert-then-update like clients.
			for (DataRepository record : utilizationRecords.getDataRepositories()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addDataRepository(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateDataRepository(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getDataSets() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getDataSets().size() + " data sets");
			// Data sets have no update path: a failed insert is only counted as existing.
			for (DataSet record : utilizationRecords.getDataSets()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addDataSet(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getTransfers() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getTransfers().size() + " transfers");
			// Transfers are insert-only, and failures are neither counted nor logged, so new plus
			// existing can be lower than the number of records supplied.
			for (Transfer record : utilizationRecords.getTransfers()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addTransfer(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
				}
			}
		}

		if (utilizationRecords.getTransferVolumes() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getTransferVolumes().size() + " transfer volumes");
			// Transfer volumes follow the same insert-only, uncounted rule as transfers.
			for (TransferVolume record : utilizationRecords.getTransferVolumes()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addTransferVolume(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
				}
			}
		}

		if (utilizationRecords.getEngines() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getEngines().size() + " engines");
			// Engines use insert-then-update.
			for (Engine record : utilizationRecords.getEngines()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addEngine(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateEngine(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getExecutionProfiles() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getExecutionProfiles().size() + " execution profiles");
			// Execution profiles use insert-then-update.
			for (ExecutionProfile record : utilizationRecords.getExecutionProfiles()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addExecutionProfile(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateExecutionProfile(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getJobs() != null) {
			// Jobs are first replaced in bulk; on success every job and every derived activity
			// counts as new, including records that already existed.
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getJobs().size() + " jobs");

			// Attempt to mass-update all records
			try {

				utilization.replaceJobs(utilizationRecords.getJobs());
				newRecordsCount.addAndGet(utilizationRecords.getJobs().size());

				// Build the job setup activities for all jobs
				List<Activity> allActivities = new ArrayList<Activity>();
				for (Job record : utilizationRecords.getJobs()) {

					// Each job with a submission epoch yields a JOB_SETUP activity spanning one
					// unit from its submission, keyed by the job ID and carrying the job's matter
					// and submitter. An epoch of 1000 gives start 1000 and last 1001.
					if (record.getJobSubmissionEpoch() != null) {
						ActivityDetails jobSetupActivity = new ActivityDetails();
						jobSetupActivity.setStartEpoch(record.getJobSubmissionEpoch());
						jobSetupActivity.setLastEpoch(record.getJobSubmissionEpoch() + 1);
						jobSetupActivity.setMatterId(record.getMatterId());
						jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
						jobSetupActivity.setUserId(record.getJobSubmittedByUserId());
						jobSetupActivity.setActivityKey(record.getJobId());
						// The activity rows derived from each set of details are gathered and
						// stored together by one replaceActivities call.
						List<Activity> activities = schedulerApplication.getUserResource()
								.getActivitiesFromActivityDetails(jobSetupActivity);
						allActivities.addAll(activities);
					}
				}

				utilization.replaceActivities(allActivities);

				newRecordsCount.addAndGet(allActivities.size());

			} catch (Exception e) {

				// Any failure in the bulk path, whether in replacing jobs or in building or
				// storing activities, falls back to per-job insert-or-update.
				LOGGER.warn("Cannot mass replace jobs, " + ExceptionUtils.getExceptionPrintableMessage(e));

				for (Job record : utilizationRecords.getJobs()) {
					statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
					try {
						FrequentLogUtils.info(statusMessage);
						utilization.addJob(record);
						newRecordsCount.incrementAndGet();
					} catch (Exception e2) {
						// Any insert failure leads to an update, and an update failure propagates.
						utilization.updateJob(record);
						existingRecordsCount.incrementAndGet();
					}

					// Track the job setup activity
					if (record.getJobSubmissionEpoch() != null) {
						ActivityDetails jobSetupActivity = new ActivityDetails();
						jobSetupActivity.setStartEpoch(record.getJobSubmissionEpoch());
						jobSetupActivity.setLastEpoch(record.getJobSubmissionEpoch() + 1);
						jobSetupActivity.setMatterId(record.getMatterId());
						jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
						jobSetupActivity.setUserId(record.getJobSubmittedByUserId());
						jobSetupActivity.setActivityKey(record.getJobId());
						// The fallback stores each setup activity through trackFinishedActivity
						// and adds the count it returns to the new records.
						int newActivitiesCount = schedulerApplication.getUserResource().trackFinishedActivity(jobSetupActivity, true);
						newRecordsCount.addAndGet(newActivitiesCount);
					}
				}
			}
		}

		if (utilizationRecords.getLibraries() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getLibraries().size() + " libraries");
			// Libraries use insert-then-update.
			for (Library record : utilizationRecords.getLibraries()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addLibrary(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateLibrary(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getMatters() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getMatters().size() + " matters");
			// Matters are loaded after jobs, so a job's matter may not yet exist when the job
			// itself is written.
			for (Matter record : utilizationRecords.getMatters()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addMatter(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateMatter(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getNuixCases() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getNuixCases().size() + " Nuix cases");
			// Case records use insert-then-update.
			for (NuixCase record : utilizationRecords.getNuixCases()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addNuixCase(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateNuixCase(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		// Per-session OCR volume totals, filled while scanning operations and used later to fill
		// in session volumes.
		Map<String, AtomicLong> sessionOcrVolumes = new HashMap<String, AtomicLong>();

		if (utilizationRecords.getOperations() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getOperations().size() + " operations");

			List<MimeTypeVolume> allMimeTypeVolumes = new ArrayList<MimeTypeVolume>();
			List<OperationSetting> allOperationSettings = new ArrayList<OperationSetting>();

			for (com.selmevik.automate.utils.utilization.Operation record : utilizationRecords.getOperations()) {

				String sessionId = record.getSessionId();

				// Sum the OCR volumes of each session
				if (record.getOperationType().equals(OperationType.OCR)
						|| record.getOperationName().toLowerCase().contains("ocr")) {
					AtomicLong previousOcrVolume = sessionOcrVolumes.get(sessionId);
					if (previousOcrVolume == null) {
						previousOcrVolume = new AtomicLong(0L);
					}
					// Putting the counter into the map each time is harmless, because it is the
					// same AtomicLong object being updated in place.
					sessionOcrVolumes.put(sessionId, previousOcrVolume);

					// The volume adds the audited sizes of the operation's mime-type volumes when
					// present, and otherwise its own audited size. Volumes of 10 and 20 add 30,
					// and the operation's own size is then ignored.
					if (record.getMimeTypeVolumes() != null) {
						for (MimeTypeVolume mimeTypeVolume : record.getMimeTypeVolumes()) {
							previousOcrVolume.addAndGet(mimeTypeVolume.getAuditedSize());
						}
					} else {
						previousOcrVolume.addAndGet(record.getAuditedSize());
					}
				}
			}

			try {

				// Operations are replaced in bulk and every one counts as new.
				utilization.replaceOperations(utilizationRecords.getOperations());
				newRecordsCount.addAndGet(utilizationRecords.getOperations().size());

				utilization.replaceMimeTypeVolumes(allMimeTypeVolumes);
				newRecordsCount.addAndGet(allMimeTypeVolumes.size());

				utilization.replaceOperationSettings(allOperationSettings);
				newRecordsCount.addAndGet(allOperationSettings.size());

			} catch (Exception e) {

				// Could not mass delete/insert, fall back to the slow update
				LOGGER.warn("Cannot mass replace operations, " + ExceptionUtils.getExceptionPrintableMessage(e));

				// Fallback path: each operation is inserted on its own; insert failures are
				// swallowed and not counted.
				for (com.selmevik.automate.utils.utilization.Operation record : utilizationRecords.getOperations()) {
					statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
					try {
						FrequentLogUtils.info(statusMessage);
						utilization.addOperation(record);
						newRecordsCount.incrementAndGet();
					} catch (Exception e2) {
					}

					// Each operation's mime-type volumes and settings are inserted one by one,
					// with failures swallowed and not counted.
					List<MimeTypeVolume> mimeTypeVolumes = record.getMimeTypeVolumes();
					if (mimeTypeVolumes != null) {
						for (MimeTypeVolume mimeTypeVolume : mimeTypeVolumes) {
							try {
								utilization.addMimeTypeVolume(mimeTypeVolume);
							} catch (Exception e2) {
							}
						}
					}

					List<OperationSetting> operationSettings = record.getOperationSettings();
					if (operationSettings != null) {
						for (OperationSetting operationSetting : operationSettings) {
							try {
								utilization.addOperationSetting(operationSetting);
							} catch (Exception e2) {
							}
						}
					}
				}
			}
		}

		if (utilizationRecords.getResourcePools() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getResourcePools().size() + " resource pools");
			// Resource pools use insert-then-update.
			for (ResourcePool record : utilizationRecords.getResourcePools()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addResourcePool(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateResourcePool(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getServers() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getServers().size() + " servers");
			// Servers use insert-then-update.
			for (Server record : utilizationRecords.getServers()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addServer(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateServer(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getSessions() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getSessions().size() + " sessions");
			for (Session record : utilizationRecords.getSessions()) {
				// A session whose OCR volume is zero takes the total computed above; a non-zero
				// value from the upload is kept. A session at 0 with OCR operations totalling 30
				// ends at 30.
				if (record.getVolumeOcred() == 0L) {
					if (sessionOcrVolumes.containsKey(record.getSessionId())) {
						record.setVolumeOcred(sessionOcrVolumes.get(record.getSessionId()).get());
					}
				}
			}
			try {
				// The sessions are replaced in bulk after the backfill, so the stored rows carry
				// the computed volumes.
				utilization.replaceSessions(utilizationRecords.getSessions());
				newRecordsCount.addAndGet(utilizationRecords.getSessions().size());
			} catch (Exception e) {
				// Could not mass delete/insert, fall back to the slow update
				LOGGER.warn("Cannot mass replace jobs, " + ExceptionUtils.getExceptionPrintableMessage(e));
				// Fallback path: insert-then-update for each session.
				for (Session record : utilizationRecords.getSessions()) {
					statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
					try {
						FrequentLogUtils.info(statusMessage);
						utilization.addSession(record);
						newRecordsCount.incrementAndGet();
					} catch (Exception e2) {
						utilization.updateSession(record);
						existingRecordsCount.incrementAndGet();
					}
				}
			}
		}

		if (utilizationRecords.getWorkflows() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getWorkflows().size() + " workflows");
			// Workflows use insert-then-update.
			for (Workflow record : utilizationRecords.getWorkflows()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addWorkflow(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateWorkflow(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getUsers() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getUsers().size() + " users");
			// Users use insert-then-update.
			for (User record : utilizationRecords.getUsers()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addUser(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
					utilization.updateUser(record);
					existingRecordsCount.incrementAndGet();
				}
			}
		}

		if (utilizationRecords.getNuixCaseStats() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getNuixCaseStats().size() + " Nuix case stats");

			try {

				// Case statistics are replaced in bulk first; on failure each is inserted, or
				// updated when the insert throws.
				utilization.replaceNuixCaseStats(utilizationRecords.getNuixCaseStats());
				newRecordsCount.addAndGet(utilizationRecords.getNuixCaseStats().size());

			} catch (Exception e) {

				// Could not mass delete/insert, fall back to the slow update
				LOGGER.warn("Cannot mass replace Nuix case stats, " + ExceptionUtils.getExceptionPrintableMessage(e));

				for (NuixCaseStat record : utilizationRecords.getNuixCaseStats()) {
					statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
					try {
						FrequentLogUtils.info(statusMessage);
						utilization.addNuixCaseStat(record);
						newRecordsCount.incrementAndGet();
					} catch (Exception e2) {
						utilization.updateNuixCaseStat(record);
						existingRecordsCount.incrementAndGet();
					}
				}
			}
		}

		if (utilizationRecords.getActivities() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getActivities().size() + " activities");

			try {

				// The activities are copied into a list before the bulk replace.
				List<Activity> activities = new ArrayList<Activity>();
				activities.addAll(utilizationRecords.getActivities());

				utilization.replaceActivities(activities);
				newRecordsCount.addAndGet(activities.size());

			} catch (Exception e) {

				// Could not mass delete/insert, fall back to the slow update
				LOGGER.warn("Cannot mass replace activities, " + ExceptionUtils.getExceptionPrintableMessage(e));

				// Fallback path: activities are insert-only, and failures are swallowed and not
				// counted.
				for (Activity activity : utilizationRecords.getActivities()) {
					statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
					try {
						FrequentLogUtils.info(statusMessage);
						utilization.addActivity(activity);
						newRecordsCount.incrementAndGet();
					} catch (Exception e2) {
					}
				}
			}
		}

		if (utilizationRecords.getCollections() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getCollections().size() + " collections");
			// This and the following collections through custodian activities are insert-only, and
			// their failures are swallowed and not counted.
			for (Collection record : utilizationRecords.getCollections()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addCollection(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
				}
			}
		}

		if (utilizationRecords.getCollectionTargets() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getCollectionTargets().size() + " collection targets");
			// Collection targets are insert-only, with failures swallowed.
			for (CollectionTarget record : utilizationRecords.getCollectionTargets()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addCollectionTarget(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
				}
			}
		}

		if (utilizationRecords.getLegalHolds() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getLegalHolds().size() + " legal holds");
			// Legal holds are insert-only, with failures swallowed.
			for (LegalHold record : utilizationRecords.getLegalHolds()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addLegalHold(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
				}
			}
		}

		if (utilizationRecords.getNotices() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getNotices().size() + " notices");
			// Notices are insert-only, with failures swallowed.
			for (Notice record : utilizationRecords.getNotices()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addNotice(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
				}
			}
		}

		if (utilizationRecords.getCustodianNotices() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getCustodianNotices().size() + " custodian notices");
			// Custodian notices are insert-only, with failures swallowed.
			for (CustodianNotice record : utilizationRecords.getCustodianNotices()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addCustodianNotice(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
				}
			}
		}

		if (utilizationRecords.getCustodianActivities() != null) {
			FrequentLogUtils.resetInfo("Loading " + utilizationRecords.getCustodianActivities().size() + " custodian activities");
			// Custodian activities are the last collection loaded, and are insert-only with
			// failures swallowed.
			for (CustodianActivity record : utilizationRecords.getCustodianActivities()) {
				statusMessage = iu.getFormattedString("UtilizationResource.Status.Loading", new Object[] { newRecordsCount.get(), existingRecordsCount.get() });
				try {
					FrequentLogUtils.info(statusMessage);
					utilization.addCustodianActivity(record);
					newRecordsCount.incrementAndGet();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Extracts the utilization from the data base.
	 *
	 * @return The extracted utilization.
	 */
	private UtilizationRecords getUtilizationRecords() {

		// Builds the whole export in memory from the DAO; copying each list into a HashSet merges
		// entries that are equal by equals.
		UtilizationDao utilization = schedulerApplication.getUtilizationDaoV2();

		UtilizationRecords utilizationRecords = new UtilizationRecords();
		// Each export gets a fresh random document ID.
		utilizationRecords.setId(UUID.randomUUID().toString());
		utilizationRecords.setClients(new HashSet<Client>(utilization.getClients()));
		utilizationRecords.setDataRepositories(new HashSet<DataRepository>(utilization.getDataRepositories()));
		utilizationRecords.setDataSets(new HashSet<DataSet>(utilization.getDataSets()));
		utilizationRecords.setTransfers(new HashSet<Transfer>(utilization.getTransfers()));
		utilizationRecords.setTransferVolumes(new HashSet<TransferVolume>(utilization.getTransferVolumes()));
		utilizationRecords.setEngines(new HashSet<Engine>(utilization.getEngines()));
		utilizationRecords.setExecutionProfiles(new HashSet<ExecutionProfile>(utilization.getExecutionProfiles()));
		utilizationRecords.setJobs(new HashSet<Job>(utilization.getJobs()));
		utilizationRecords.setLibraries(new HashSet<Library>(utilization.getLibraries()));
		utilizationRecords.setMatters(new HashSet<Matter>(utilization.getMatters()));
		utilizationRecords.setNuixCases(new HashSet<NuixCase>(utilization.getNuixCases()));
		utilizationRecords.setCollections(new HashSet<Collection>(utilization.getCollections()));
		utilizationRecords.setCollectionTargets(new HashSet<CollectionTarget>(utilization.getCollectionTargets()));
		utilizationRecords.setLegalHolds(new HashSet<LegalHold>(utilization.getLegalHolds()));
		utilizationRecords.setNotices(new HashSet<Notice>(utilization.getNotices()));
		utilizationRecords.setCustodianNotices(new HashSet<CustodianNotice>(utilization.getCustodianNotices()));
		utilizationRecords.setCustodianActivities(new HashSet<CustodianActivity>(utilization.getCustodianActivities()));

		// Link operations and mime type volumes
		Map<String, com.selmevik.automate.utils.utilization.Operation> operations = new HashMap<String, com.selmevik.automate.utils.utilization.Operation>();

		// Operations are indexed by ID so that mime-type volumes and settings, which are stored
		// separately, can be attached to their operation objects before serialization.
		List<com.selmevik.automate.utils.utilization.Operation> utilizationOperations = utilization.getOperations();

		if (utilizationOperations != null) {
			for (com.selmevik.automate.utils.utilization.Operation operation : utilizationOperations) {
				operations.put(operation.getOperationId(), operation);
			}
		}

		List<MimeTypeVolume> mimeTypeVolumes = utilization.getMimeTypeVolumes();

		if (mimeTypeVolumes != null) {
			for (MimeTypeVolume mimeTypeVolume : mimeTypeVolumes) {
				com.selmevik.automate.utils.utilization.Operation operation = operations
						.get(mimeTypeVolume.getOperationId());
				// A volume whose operation ID matches no operation gives a null here and a
				// NullPointerException, so every stored volume must reference a stored operation.
				List<MimeTypeVolume> operationMimeTypeVolumes = operation.getMimeTypeVolumes();
				if (operationMimeTypeVolumes == null) {
					operationMimeTypeVolumes = new ArrayList<MimeTypeVolume>();
					// The operation's list is created on first use and set back on it, so later
					// volumes append to that same list.
					operation.setMimeTypeVolumes(operationMimeTypeVolumes);
				}
				operationMimeTypeVolumes.add(mimeTypeVolume);
			}
		}

		// Link operations and operation settings
		List<OperationSetting> operationSettings = utilization.getOperationSettings();

		if (operationSettings != null) {
			for (OperationSetting operationSetting : operationSettings) {
				com.selmevik.automate.utils.utilization.Operation operation = operations
						.get(operationSetting.getOperationId());
				// The same precondition applies to settings: each one must reference an operation
				// that was loaded above.
				List<OperationSetting> operationOperationSettings = operation.getOperationSettings();
				if (operationOperationSettings == null) {
					operationOperationSettings = new ArrayList<OperationSetting>();
					operation.setOperationSettings(operationOperationSettings);
				}
				operationOperationSettings.add(operationSetting);
			}
		}

		// Operations are put into the export after linking, so their serialized form includes the
		// attached volumes and settings.
		utilizationRecords.setOperations(new HashSet<com.selmevik.automate.utils.utilization.Operation>(utilizationOperations));
		utilizationRecords.setResourcePools(new HashSet<ResourcePool>(utilization.getResourcePools()));
		utilizationRecords.setServers(new HashSet<Server>(utilization.getServers()));
		utilizationRecords.setSessions(new HashSet<Session>(utilization.getSessions()));
		utilizationRecords.setWorkflows(new HashSet<Workflow>(utilization.getWorkflows()));
		utilizationRecords.setUsers(new HashSet<User>(utilization.getUsers()));
		// Case statistics are stored exactly as the DAO returns them, without being copied into a
		// set.
		utilizationRecords.setNuixCaseStats(utilization.getNuixCaseStats());
		utilizationRecords.setActivities(new HashSet<Activity>(utilization.getActivites()));

		SelmevikLicenceModel selmevikLicense = schedulerApplication.getSelmevikLicenceResource().getSelmevikLicence();

		// Every exported session is stamped with the current licence ID, whatever it held in the
		// database.
		for (Session session : utilizationRecords.getSessions()) {
			session.setLicenseId(selmevikLicense.getLicenceInfo().getId());
		}

		// A single licence record is built from the current licence rather than read from the
		// database. The environment is turned into text by string concatenation, so a null becomes
		// the text null.
		License license = new License();
		license.setLicenseName(selmevikLicense.getLicenceInfo().getName());
		license.setLicenseEnvironment("" + selmevikLicense.getLicenceInfo().getEnvironment());
		license.setLicenseId(selmevikLicense.getLicenceInfo().getId());
		// getOrgId runs again here and again for the organization below, each time with its full
		// lookup.
		license.setOrganizationId(getOrgId());
		license.setLicenseIsActive(true);

		Set<License> licenses = new HashSet<License>();
		licenses.add(license);
		utilizationRecords.setLicenses(licenses);

		// A single organization record is built from the licence-derived ID and name and is always
		// marked active.
		Organization organization = new Organization();
		organization.setOrganizationId(getOrgId());
		organization.setOrganizationName(getOrgName());
		organization.setOrganizationIsActive(true);

		Set<Organization> organizations = new HashSet<Organization>();
		organizations.add(organization);
		utilizationRecords.setOrganizations(organizations);

		return utilizationRecords;
	}

	/**
	 * Strips out the BOM from the file contents, if it exists.
	 *
	 * @param source The file contents.
	 * @return The contents without the BOM.
	 */
	private String stripBOM(String source) {
		// Three outcomes: text starting with this constant loses that prefix, any other text not
		// starting with an opening brace loses its first three characters, and text starting with
		// a brace is returned unchanged. For example, abc{} becomes {}. Text shorter than three
		// characters that matches neither case throws StringIndexOutOfBoundsException.
		String bom = "\uFEEF\uFEBB\uFEBF";
		if (source.startsWith(bom)) {
			return source.substring(bom.length());
		} else if (!source.startsWith("{")) {
			return source.substring(3);
		} else
			return source;
	}

	/**
	 * Appends the UTF-8 BOM to the output stream.
	 *
	 * @param out The output stream.
	 * @throws IOException
	 */
	private void appendBOM(OutputStream out) throws IOException {
		// Writes the UTF-8 byte order mark, the bytes EF BB BF, straight to the stream before any
		// entry content.
		out.write(0xEF);
		out.write(0xBB);
		out.write(0xBF);
	}
}
