/*
 * Keeps an in-memory map of SMTP server models, keyed by id, and exposes REST endpoints to list,
 * add, update, delete, test and command those servers and to export their emails as CSV. The map
 * is filled from the scheduler configuration store by initializeSmtpServersFromStore, and later
 * changes write to both the store and the map. Most endpoints run in the same order: assert the
 * scheduler module licence, look up the server, then check the caller's permissions. The security
 * policy utility supplies those permissions and also builds the response object. Changes fire
 * webhook events and reset response-cache keys so the next list request is rebuilt. Queued emails
 * are handed to the email worker, test emails are sent directly, and each server's count of ERROR
 * emails is kept as a warning on its email status.
 */
package com.selmevik.scheduler.resources;

import au.com.bytecode.opencsv.CSVWriter;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.smtp.Command;
import com.selmevik.automate.utils.models.api.smtp.EmailState;
import com.selmevik.automate.utils.models.api.smtp.SmtpEmailExportOptions;
import com.selmevik.automate.utils.models.api.smtp.SmtpServer;
import com.selmevik.automate.utils.models.api.smtp.SmtpServerCommand;
import com.selmevik.automate.utils.models.api.smtp.SmtpServerSubmission;
import com.selmevik.automate.utils.models.api.smtp.TestSmtpServerSubmission;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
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
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.workers.EmailWorker;
import com.selmevik.scheduler.workers.SmtpWorker;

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
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Class-level JSON media types apply to every method unless a method declares its own, as the two
 * export endpoints do.
 */
@Path("/v1/scheduler/resources/smtpServers")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SmtpServerResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SmtpServerResource.class);
	/**
	 * Looks up localized strings by key for the re-enter-password error, the failed-to-send
	 * warning and the test email description.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;
	/**
	 * Holds the live server models by id. Endpoints change these objects in place, so a change to
	 * a model is seen by every later lookup. ConcurrentHashMap lets request threads and scheduled
	 * tasks read and write the map without extra locking.
	 */
	private final Map<String, SmtpServerModel> smtpServers;

	/**
	 * The map starts empty and stays empty until initializeSmtpServersFromStore runs, so lookups
	 * find no server before then.
	 */
	public SmtpServerResource(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		smtpServers = new ConcurrentHashMap<>();
	}

	/**
	 * Loads every stored server into the map and rebuilds its runtime status, which the store's
	 * copy may carry over from an earlier run.
	 */
	public void initializeSmtpServersFromStore() {
		LOGGER.info("Initializing SMTP Servers from store");
		final List<SmtpServerModel> smtpServerModels = schedulerApplication.getSchedulerConfigurationDao().getSmtpServers();
		for (final SmtpServerModel smtpServerModel : smtpServerModels) {
			smtpServers.put(smtpServerModel.getId(), smtpServerModel);
			// The status is reset first, so the only error it can carry after this loop is the
			// re-enter-password one set just below.
			smtpServerModel.getStatus().reset();
			// A server marked for authentication but holding no password is flagged with the
			// localized re-enter-password error, which the status then shows.
			if (smtpServerModel.getAuthentication() == Boolean.TRUE && smtpServerModel.getPassword() == null) {
				smtpServerModel.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
			}
			// Works out the failed-to-send warning from the ERROR email count in the store, so
			// each server's warning matches the stored emails from startup on.
			updateFailedToSends(smtpServerModel);
		}
	}

	/**
	 * Starts two jobs on the shared scheduled executor, one to requeue PENDING emails and one to
	 * requeue ERROR emails.
	 */
	public void initializeSmtpServerReattemptTask() {
		// Runs once. It queues every PENDING email in the store so emails left unsent when the
		// scheduler last stopped are still sent.
		schedulerApplication.getScheduledExecutorService().submit(() -> {
			LOGGER.info("Adding PENDING SmtpEmails to email queue");
			for (final SmtpEmailModel emailModel : schedulerApplication.getSchedulerConfigurationDao().getSmtpEmails(EmailState.PENDING)) {
				schedulerApplication.getEmailWorker().submitEmail(emailModel);
			}
		});
		// Runs at once (initial delay 0) and then again after each configured interval in
		// milliseconds. With a fixed delay, the wait is counted from the end of the previous run,
		// so runs never overlap. Every run requeues all ERROR emails on all servers.
		schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
			LOGGER.info("Adding ERROR SmtpEmails to email queue");
			for (final SmtpEmailModel emailModel : schedulerApplication.getSchedulerConfigurationDao().getSmtpEmails(EmailState.ERROR)) {
				schedulerApplication.getEmailWorker().submitEmail(emailModel);
			}
		}, 0, schedulerApplication.getConfiguration().getSmtpServerReattemptInterval(), TimeUnit.MILLISECONDS);
	}

	/**
	 * ConcurrentHashMap throws NullPointerException on a null key, so the null check is what lets
	 * a null id return null.
	 */
	public SmtpServerModel getSmtpServer(final String id) {
		// A hold without an SMTP server passes a null id, which finds no server.
		return id == null ? null : smtpServers.get(id);
	}

	/**
	 * Returns the map's live values view, not a copy. Iterating it does not fail if servers are
	 * added or removed at the same time, but may or may not show those changes.
	 */
	public Collection<SmtpServerModel> getSmtpServers() {
		return smtpServers.values();
	}

	/**
	 * Runs one command on a stored server. It needs MODIFY permission on that server, returns 404
	 * if the id is unknown and an error response if the command is not recognized.
	 */
	@Operation(tags = {"Resources"}, operationId = "SendSmtpServerCommand", summary = "Send SMTP server command", description = "Send command to SMTP server", responses = {
	                                                                                                                                                                                 @ApiResponse(description = "The updated SMTP Server", content = @Content(schema = @Schema(
	                                                                                                                                                                                         implementation = SmtpServer.class))),
	                                                                                                                                                                                 @ApiResponse(responseCode = "400", description = "Invalid server ID")})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{smtpServerId}/command")
	@POST
	public Response processSmtpServerCommand(@Parameter(hidden = true) @Auth final BearerUser user,
	                                         @Parameter(description = "The ID of the SMTP server to send the command to") @PathParam("smtpServerId") final String smtpServerId,
	                                         final SmtpServerCommand smtpServerCommand) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		final SmtpServerModel smtpServerModel = getSmtpServer(smtpServerId);
		if (smtpServerModel == null) {
			return ExceptionUtils.toResponse("cannotFindSmtpServer", new HashMap<String, String>() {{
				put("smtpServerId", smtpServerId);
			}}, Response.Status.NOT_FOUND);
		}
		// setUserPermissions builds the response view of the model together with this user's
		// permissions. Here only the permissions are used, for the check.
		final Set<Permission> smtpServerPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpServerModel).getUserPermissions();
		if (!smtpServerPermissions.contains(Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		final Command command = smtpServerCommand.getCommand();
		switch (command) {
		// A test email returns the send result straight away, not the server view built after the
		// switch.
		case SEND_TEST_EMAIL:
			final String to = smtpServerCommand.getTo();
			// A "to" that is null or only whitespace is rejected without sending anything.
			if (to != null && to.trim().length() != 0) {
				return sendSmtpServerTestEmail(user.getName(), smtpServerModel, to);
			} else {
				return ExceptionUtils.toResponse("smtpServerTestMissingToField");
			}
		case FLUSH_QUEUE:
			// Requeues only this server's ERROR emails. Their state is left to the email worker to
			// change.
			for (final SmtpEmailModel emailModel : schedulerApplication.getSchedulerConfigurationDao().getSmtpEmails(smtpServerId, EmailState.ERROR)) {
				schedulerApplication.getEmailWorker().submitEmail(emailModel);
			}
			break;
		case PURGE_FAILED:
			// Moves this server's ERROR emails to PURGED, which brings the ERROR count to 0. The
			// recount below then clears the WARNING email status and resets the list cache.
			schedulerApplication.getSchedulerConfigurationDao().changeEmailStateFromTo(smtpServerId, EmailState.ERROR, EmailState.PURGED);
			updateFailedToSends(smtpServerModel);
			break;
		default:
			return ExceptionUtils.toResponse("noSuchCommand");
		}
		// FLUSH_QUEUE and PURGE_FAILED both end here and return the server as it now stands, with
		// the caller's permissions.
		final SmtpServer result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpServerModel);
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("/{smtpServerId}/exportEmails")
	@POST
	public Response exportSmtpServerEmailsForm(@FormParam("token") final String token,
	                                           @PathParam("smtpServerId") final String smtpServerId,
	                                           @FormParam("formData") final String formDataJson) throws AuthenticationException {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// An empty Optional means the token did not authenticate a user, and the request gets 403,
		// not 401.
		final Optional<BearerUser> userOptional = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);
		if (!userOptional.isPresent()) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		// The export options arrive as JSON text inside the "formData" field and are parsed here.
		// After that, both export paths share the same internal method.
		final SmtpEmailExportOptions emailExportOptions = SerializationUtils.fromJson(formDataJson, SmtpEmailExportOptions.class);
		return exportSmtpServerEmailsInternal(userOptional.get(), smtpServerId, emailExportOptions);
	}

	@Operation(tags = {"Resources"}, operationId = "SmtpServerExportEmailsList", summary = "SMTP Server Export Emails List", description = "Export the list of outstanding emails", responses = {
	                                                                                                                                                                                                @ApiResponse(description = "The list of outstanding emails in CSV format", content = @Content(schema = @Schema(
	                                                                                                                                                                                                        implementation = String.class))),
	                                                                                                                                                                                                @ApiResponse(responseCode = "400", description = "Invalid server ID")})
	@SecurityRequirement(name = "Bearer_Token")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{smtpServerId}/exportEmails")
	@POST
	public Response exportSmtpServerEmails(@Parameter(hidden = true) @Auth final BearerUser user,
	                                       @Parameter(description = "The ID of the SMTP server") @PathParam("smtpServerId") final String smtpServerId,
	                                       @Parameter(description = "The export options") final SmtpEmailExportOptions emailExportOptions) {
		return exportSmtpServerEmailsInternal(user, smtpServerId, emailExportOptions);
	}

	/**
	 * Checks the server and VIEW_SENSITIVE permission, then returns a 200 octet-stream response.
	 * Its body is a CSV of the selected emails and its filename is derived from the server id and
	 * the current UTC time.
	 */
	private Response exportSmtpServerEmailsInternal(final BearerUser user,
	                                                final String smtpServerId,
	                                                final SmtpEmailExportOptions emailExportOptions) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		final SmtpServerModel smtpServerModel = getSmtpServer(smtpServerId);
		if (smtpServerModel == null) {
			return ExceptionUtils.toResponse("cannotFindSmtpServer", new HashMap<String, String>() {{
				put("smtpServerId", smtpServerId);
			}}, Response.Status.NOT_FOUND);
		}
		final Set<Permission> smtpServerPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpServerModel).getUserPermissions();
		// VIEW_SENSITIVE is needed here, not VIEW, because each row holds subjects and From, To
		// and Cc addresses.
		if (!smtpServerPermissions.contains(Permission.VIEW_SENSITIVE)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		// The stream runs only when the response body is written, after this method has returned
		// 200. The whole CSV is built in the StringWriter and written in one go at the end, so a
		// failure while reading emails is logged, writes no rows at all, not even the header,
		// and fails the request.
		final StreamingOutput streamingOutput = new StreamingOutput() {
			// The nine headers match the nine slots of each row by position. Slots 1 (Sent Date),
			// 4 (Error Status) and 8 (Cc) start empty and are filled only when their data exists.
			final String[] headers = {"Created Date", "Sent Date", "Type", "State", "Error Status", "Subject", "From", "To", "Cc"};
			// Times are written in UTC as plain "yyyy-MM-dd HH:mm:ss" text with no zone suffix, so
			// spreadsheets can read them as date-times.
			final DateTimeFormatter excelDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"));

			@Override
			public void write(final OutputStream outputStream) throws WebApplicationException {
				try (Writer writer = new StringWriter();
				     CSVWriter csvWriter = new CSVWriter(writer);
				     final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
					csvWriter.writeNext(headers);
					// The store query filters by this server id and by the states, before date and
					// after date in the options. Every email it returns is written, in the order
					// returned.
					final List<SmtpEmailModel> emailModels = schedulerApplication.getSchedulerConfigurationDao().getSmtpEmails(smtpServerId, emailExportOptions.getStates(), emailExportOptions.getBeforeDate(), emailExportOptions.getAfterDate());
					for (final SmtpEmailModel emailModel : emailModels) {
						final String[] values = new String[] {excelDateTimeFormatter.format(Instant.ofEpochMilli(emailModel.getCreatedDate())),
								"",
								emailModel.getType().toString(),
								emailModel.getState().toString(),
								"",
								emailModel.getSubject(),
								emailModel.getFrom(),
								emailModel.getTo(),
								""};
						if (emailModel.getSentDate() != null) {
							values[1] = excelDateTimeFormatter.format(Instant.ofEpochMilli(emailModel.getSentDate()));
						}
						final Status emailStatus = emailModel.getStatus();
						// Only an email whose status code is ERROR gets column 4. It holds the
						// status's last-update time, a colon, a newline and the status message, so
						// the cell spans two lines.
						if (State.ERROR.equals(emailStatus.getCode())) {
							values[4] = excelDateTimeFormatter.format(Instant.ofEpochMilli(emailStatus.getLastUpdatedDate())) + ":\n" + emailStatus.getMessage();
						}
						// A missing Cc stays an empty string, so a null never reaches the CSV
						// writer.
						if (emailModel.getCc() != null) {
							values[8] = emailModel.getCc();
						}
						csvWriter.writeNext(values);
					}
					// The rows are encoded as UTF-8 only here. Closing the try-with-resources then
					// flushes and closes the buffered stream and, through it, the response stream.
					bufferedOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
				} catch (final Exception e) {
					LOGGER.error("Error during SMTP server emails export: " + smtpServerId, e);
					throw new WebApplicationException(e);
				}
			}
		};
		// Builds the download name as "smtp-server." plus the first 8 characters of the id, a
		// space, and the current UTC time as yyyyMMdd-HHmmss. For ids created by addSmtpServer,
		// which are random UUID strings, the 8 characters are the first hex group.
		final DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.of("UTC"));
		final String fileName = "smtp-server." + smtpServerModel.getId().substring(0, 8)
		                        + " " + fileDateTimeFormatter.format(Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis()));
		// The Content-Disposition header makes clients save the body as a .csv attachment. The CSV
		// itself is only produced when the container writes the entity.
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_OCTET_STREAM).header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + ".csv\"").entity(
				streamingOutput).build();
	}

	@Operation(tags = {"Resources"}, operationId = "GetSmtpServers", summary = "Get SMTP Servers", description = "Get the list of SMTP Servers", responses = {@ApiResponse(
			description = "The list of SMTP Servers", content = @Content(array = @ArraySchema(schema = @Schema(
					implementation = SmtpServer.class))))})
	@SecurityRequirement(name = "Bearer_Token")
	@GET
	public Response getSmtpServers(@Parameter(hidden = true) @Auth final BearerUser user, @Parameter(hidden = true) @Context final HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		// All SMTP-server list answers share the SMTP_SERVERS key with an empty id. Add, update,
		// delete and warning changes reset that key, which moves its last-modified value forward.
		final long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.SMTP_SERVERS, "");
		try {
			// The cache either answers from the request's validators, using the last-modified
			// value and the session, or throws CacheException, and then the list is built again
			// below.
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (final CacheException e1) {
			final List<SmtpServer> allowedSmtpServers = new ArrayList<>();
			for (final SmtpServerModel smtpServerModel : getSmtpServers()) {
				final SmtpServer result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpServerModel);
				// Servers without VIEW permission are left out of the list, not reported as
				// forbidden.
				if (result.getUserPermissions().contains(Permission.VIEW)) {
					allowedSmtpServers.add(result);
				}
			}
			// The sort ignores case, so names "beta", "Alpha" and "gamma" come out as Alpha, beta,
			// gamma.
			allowedSmtpServers.sort(Comparator.comparing(SmtpServer::getName, String.CASE_INSENSITIVE_ORDER));
			// The ETag joins the last-modified value and the short session id, e.g. 42 and "s1"
			// give "42-s1". A cached answer is therefore tied to both the list version and the
			// user's session.
			return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedSmtpServers).build();
		}
	}

	/**
	 * Returns true only when the stored server uses authentication and its username, TLS flag,
	 * host and port are non-null and equal to the submission's. Any null or difference gives
	 * false.
	 */
	private boolean sameScope(final SmtpServerModel originalSmtpServerModel, final SmtpServerSubmission testSmtpServerSubmission) {
		boolean sameScope = false;
		// For example, stored host "mail", port 25, username "u", TLS false with authentication
		// on, and a submission with the same values gives true. Changing the port to 587 gives
		// false.
		if (originalSmtpServerModel != null &&
		    testSmtpServerSubmission != null &&
		    originalSmtpServerModel.getUsername() != null &&
		    originalSmtpServerModel.getUsername().equals(testSmtpServerSubmission.getUsername()) &&
		    originalSmtpServerModel.getTls() != null &&
		    originalSmtpServerModel.getTls().equals(testSmtpServerSubmission.getTls()) &&
		    originalSmtpServerModel.getAuthentication() != null &&
		    originalSmtpServerModel.getAuthentication() &&
		    originalSmtpServerModel.getAuthentication().equals(testSmtpServerSubmission.getAuthentication()) &&
		    originalSmtpServerModel.getHost() != null &&
		    originalSmtpServerModel.getHost().equals(testSmtpServerSubmission.getHost()) &&
		    originalSmtpServerModel.getPort() != null &&
		    originalSmtpServerModel.getPort().equals(testSmtpServerSubmission.getPort())) {
			sameScope = true;
		}
		return sameScope;
	}

	@Operation(tags = {"Resources"}, operationId = "TestDraftSmtpServer", summary = "Test Draft SMTP Server", description = "Test a new SMTP server", responses = {@ApiResponse(
			description = "The test response", content = @Content(schema = @Schema(
			implementation = TranslationResponseStatus.class)))})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/test")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response testSmtpServer(@Parameter(hidden = true) @Auth final BearerUser user, @Parameter(description = "The SMTP server to test") final TestSmtpServerSubmission testSmtpServerSubmission) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		final Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_SMTP_SERVERS));
		// isAnyAllowed passes if MODIFY is granted on either of the two identifiers.
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		final String to = testSmtpServerSubmission.getTo();
		if (to != null && to.trim().length() != 0) {
			// This model is built only for the test and is never put in the map or the store. Its
			// random id is replaced below when the submission names an existing server.
			final SmtpServerModel smtpServerModel = new SmtpServerModel();
			smtpServerModel.setId(UUID.randomUUID().toString());
			smtpServerModel.setHost(testSmtpServerSubmission.getHost());
			smtpServerModel.setPort(testSmtpServerSubmission.getPort());
			smtpServerModel.setUsername(testSmtpServerSubmission.getUsername());
			smtpServerModel.setPassword(testSmtpServerSubmission.getPassword());
			smtpServerModel.setAuthentication(testSmtpServerSubmission.getAuthentication());
			smtpServerModel.setTls(testSmtpServerSubmission.getTls());
			smtpServerModel.setFrom(testSmtpServerSubmission.getFrom());
			smtpServerModel.setName(testSmtpServerSubmission.getName());
			smtpServerModel.setDescription(testSmtpServerSubmission.getDescription());
			if (testSmtpServerSubmission.getId() != null) {
				smtpServerModel.setId(testSmtpServerSubmission.getId());
				final SmtpServerModel originalSmtpServerModel = smtpServers.get(testSmtpServerSubmission.getId());
				// When the submission leaves the password out but keeps the stored server's
				// connection and login settings, the stored password is reused, so a saved server
				// can be tested without typing the password again. If any of those settings
				// changed, no stored password is used.
				if (sameScope(originalSmtpServerModel, testSmtpServerSubmission) && testSmtpServerSubmission.getPassword() == null) {
					smtpServerModel.setPassword(originalSmtpServerModel.getPassword());
				}
			}
			return sendSmtpServerTestEmail(user.getName(), smtpServerModel, to);
		} else {
			return ExceptionUtils.toResponse("smtpServerTestMissingToField");
		}
	}

	@Operation(tags = {"Resources"}, operationId = "AddSmtpServer", summary = "Add SMTP Server", description = "Add a new SMTP server", responses = {
	                                                                                                                                                         @ApiResponse(description = "The SMTP Server that was added", content = @Content(schema = @Schema(
	                                                                                                                                                                 implementation = SmtpServer.class))),
	                                                                                                                                                         @ApiResponse(responseCode = "400", description = "A SMTP Server with the same name already exists")})
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addSmtpServer(@Parameter(hidden = true) @Auth final BearerUser user, @Parameter(description = "The SMTP server to add", schema = @Schema(implementation = SmtpServerSubmission.class)) final SmtpServerModel smtpServerModel) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		final Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_SMTP_SERVERS));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		if (smtpServerModel.getName() == null || smtpServerModel.getName().trim().length() == 0) {
			return ExceptionUtils.toResponse("smtpServerNameMissing", Response.Status.BAD_REQUEST);
		} else {
			// The name check is case-sensitive, so "Mail" and "mail" can both exist.
			for (final SmtpServerModel existingSmtpServerModel : getSmtpServers()) {
				if (existingSmtpServerModel.getName().equals(smtpServerModel.getName())) {
					return ExceptionUtils.toResponse("smtpServerNameExists", Response.Status.BAD_REQUEST);
				}
			}
		}
		// Any id sent by the client is replaced with a new random UUID, so the client cannot
		// choose ids.
		smtpServerModel.setId(UUID.randomUUID().toString());
		// Defaults are applied before the status is reset, so the new server starts with a fresh
		// status whatever the request body held.
		smtpServerModel.setDefaults();
		smtpServerModel.getStatus().reset();
		// Unless authentication is exactly TRUE, whether false or null, any username and password
		// sent are dropped before saving.
		if (!Boolean.TRUE.equals(smtpServerModel.getAuthentication())) {
			smtpServerModel.setUsername(null);
			smtpServerModel.setPassword(null);
		}
		// The server is written to the store before it goes into the map, so it survives a restart
		// and becomes visible to lookups in the same call.
		schedulerApplication.getSchedulerConfigurationDao().addSmtpServer(smtpServerModel);
		smtpServers.put(smtpServerModel.getId(), smtpServerModel);

		final SmtpServer eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpServerModel);
		// The webhook event carries the view built for the acting user and names that user.
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SMTP_SERVER_ADDED, eventResult, user.getName());

		// Resetting the list key makes the next list request rebuild with the new server included.
		ResponseCache.getInstance().resetKeyId(CacheKey.SMTP_SERVERS, "");
		final SmtpServer result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpServerModel);
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	@Operation(tags = {"Resources"}, operationId = "UpdateSmtpServer", summary = "Update SMTP Server", description = "Update the SMTP Server with the specified ID", responses = {
	                                                                                                                                                                                 @ApiResponse(description = "The updated SMTP Server", content = @Content(schema = @Schema(
	                                                                                                                                                                                         implementation = SmtpServer.class))),
	                                                                                                                                                                                 @ApiResponse(responseCode = "404", description = "Cannot find SMTP Server with the specified ID")})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{smtpServerId}")
	@PUT
	public Response updateSmtpServer(@Parameter(hidden = true) @Auth final BearerUser user, @Parameter(description = "The ID of the SMTP server to update") @PathParam("smtpServerId") final String smtpServerId,
	                                 @Parameter(description = "The information to Update the SMTP server with", schema = @Schema(implementation = SmtpServerSubmission.class)) final SmtpServerModel smtpServerModel) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		final SmtpServerModel originalSmtpServerModel = getSmtpServer(smtpServerId);
		if (originalSmtpServerModel == null) {
			return ExceptionUtils.toResponse("cannotFindSmtpServer", new HashMap<String, String>() {{
				put("smtpServerId", smtpServerId);
			}}, Response.Status.NOT_FOUND);
		}
		final Set<Permission> smtpServerPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSmtpServerModel).getUserPermissions();
		if (!smtpServerPermissions.contains(Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		final String name = smtpServerModel.getName();
		if (name != null && name.trim().length() > 0) {
			// The duplicate-name check skips the server being updated, so keeping its own name is
			// allowed. A blank name skips the check, and the name is then left unchanged.
			for (final SmtpServerModel existingSmtpServerModel : getSmtpServers()) {
				if (!existingSmtpServerModel.getId().equals(smtpServerId) && existingSmtpServerModel.getName().equals(name)) {
					return ExceptionUtils.toResponse("smtpServerNameExists", Response.Status.BAD_REQUEST);
				}
			}
		}
		final Boolean authentication = smtpServerModel.getAuthentication();
		final String host = smtpServerModel.getHost();
		final Integer port = smtpServerModel.getPort();
		final String username = smtpServerModel.getUsername();
		String password = smtpServerModel.getPassword();
		final Boolean tls = smtpServerModel.getTls();
		final String from = smtpServerModel.getFrom();
		// Runs only when the body sets authentication to TRUE and changes host, port, username,
		// from address or TLS. In that case a missing or empty password clears the stored password
		// and flags the status with re-enter-password. For example, stored port 25 and body port
		// 587 with no password leaves the server without a password until one is sent.
		if ((authentication == Boolean.TRUE) && (
						(host != null && !host.equals(originalSmtpServerModel.getHost())) ||
						(port != null && !port.equals(originalSmtpServerModel.getPort())) ||
						(username != null && !username.equals(originalSmtpServerModel.getUsername())) ||
						(from != null && !from.equals(originalSmtpServerModel.getFrom())) ||
						(tls != null && !tls.equals(originalSmtpServerModel.getTls())))) {
			if (password == null || password.length() == 0) {
				// Setting the local to null also keeps the empty string from being copied by the
				// password step below.
				password = null;
				originalSmtpServerModel.setPassword(password);
				originalSmtpServerModel.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
			}
		}
		if (name != null && name.trim().length() > 0) {
			originalSmtpServerModel.setName(name);
		}
		final String description = smtpServerModel.getDescription();
		// A description is copied whenever it is non-null, so an empty string clears it. A name is
		// only copied when it is not blank.
		if (description != null) {
			originalSmtpServerModel.setDescription(description);
		}
		if (host != null) {
			originalSmtpServerModel.setHost(host);
		}
		if (port != null) {
			originalSmtpServerModel.setPort(port);
		}
		if (authentication != null) {
			originalSmtpServerModel.setAuthentication(authentication);
		}
		if (username != null) {
			originalSmtpServerModel.setUsername(username);
		}
		// Outside the credential-change case above, any non-null password is copied, including an
		// empty one.
		if (password != null) {
			originalSmtpServerModel.setPassword(password);
		}
		if (tls != null) {
			originalSmtpServerModel.setTls(tls);
		}
		if (from != null) {
			originalSmtpServerModel.setFrom(from);
		}
		// The worker for this server gets the merged model first, and the store is written after.
		schedulerApplication.getEmailWorker().updateSmtpWorker(smtpServerId, originalSmtpServerModel);
		schedulerApplication.getSchedulerConfigurationDao().updateSmtpServer(originalSmtpServerModel);

		final SmtpServer eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSmtpServerModel);
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SMTP_SERVER_MODIFIED, eventResult, user.getName());

		// Both the single-server key and the list key are reset, since either could otherwise
		// serve the old values.
		ResponseCache.getInstance().resetKeyId(CacheKey.SMTP_SERVER, smtpServerId);
		ResponseCache.getInstance().resetKeyId(CacheKey.SMTP_SERVERS, "");
		final SmtpServer result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSmtpServerModel);
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	@Operation(tags = {"Resources"}, operationId = "DeleteSmtpServer", summary = "Delete SMTP Server", description = "Delete the SMTP Server with the specified ID", responses = {
	                                                                                                                                                                                              @ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(
	                                                                                                                                                                                                      implementation = ResponseStatus.class))),
	                                                                                                                                                                                              @ApiResponse(responseCode = "404", description = "Cannot find SMTP Server with the specified ID")})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{smtpServerId}")
	@DELETE
	public Response deleteSmtpServer(@Parameter(hidden = true) @Auth final BearerUser user, @PathParam("smtpServerId") final String smtpServerId) {

		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		final SmtpServerModel originalSmtpServerModel = getSmtpServer(smtpServerId);
		if (originalSmtpServerModel == null) {
			return ExceptionUtils.toResponse("cannotFindSmtpServer", new HashMap<String, String>() {{
				put("smtpServerId", smtpServerId);
			}}, Response.Status.NOT_FOUND);
		}
		final Set<Permission> smtpServerPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSmtpServerModel).getUserPermissions();
		if (!smtpServerPermissions.contains(Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}

		boolean smtpServerRequiredByLegalHold = false;
		// The scan stops at the first draft or active hold that names this server.
		for (final LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
			if (smtpServerId.equals(legalHold.getSmtpServerId())) {
				if (legalHold.getState() == LegalHoldState.DRAFT ||
				    legalHold.getState() == LegalHoldState.ACTIVE) {
					smtpServerRequiredByLegalHold = true;
					break;
				}
			}
		}
		if (smtpServerRequiredByLegalHold) {
			return ExceptionUtils.toResponse("cannotDeleteSmtpServerUsedInLegalHold", Response.Status.BAD_REQUEST);
		}

		// The server is removed from the store, then its worker, then the map. A lookup racing
		// this call can still find it until the last step.
		schedulerApplication.getSchedulerConfigurationDao().deleteSmtpServer(smtpServerId);
		schedulerApplication.getEmailWorker().removeSmtpWorker(smtpServerId);
		smtpServers.remove(smtpServerId);

		// The event is built from the local reference, since the model is no longer in the map.
		final SmtpServer eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalSmtpServerModel);
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SMTP_SERVER_DELETED, eventResult, user.getName());

		ResponseCache.getInstance().resetKeyId(CacheKey.SMTP_SERVER, smtpServerId);
		ResponseCache.getInstance().resetKeyId(CacheKey.SMTP_SERVERS, "");
		// Success returns 200 with no body.
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Entry point by id for code outside this class. The id is expected to be in the map, because
	 * the lookup result is passed straight on.
	 */
	public void updateFailedToSends(final String smtpServerId) {
		updateFailedToSends(smtpServers.get(smtpServerId));
	}

	/**
	 * Sets the server's email status to a warning that counts its ERROR emails, or clears an
	 * earlier warning once the count is 0. The list cache is reset only when this changes
	 * something.
	 */
	private void updateFailedToSends(final SmtpServerModel smtpServerModel) {
		boolean changed = false;
		final int failedToSend = schedulerApplication.getSchedulerConfigurationDao().getEmailStateCount(smtpServerModel.getId(), EmailState.ERROR);
		if (failedToSend > 0) {
			final String previousMessage = smtpServerModel.getEmailStatus().getMessage();
			// The count goes into the localized message, so going from 3 to 4 failures changes the
			// text.
			final String message = iu.getFormattedString("EmailResource.SmtpHasFailedToSendEmails", failedToSend);
			smtpServerModel.getEmailStatus().setWarningMessage(message);
			// A webhook fires only when the text changes, so recounting the same number sets the
			// warning again but sends no repeat event. The event is built for the system user,
			// since no request user is involved.
			if (!message.equals(previousMessage)) {
				changed = true;
				final SmtpServer eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), smtpServerModel);
				schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.SMTP_SERVER_WARNING, eventResult);
			}
		} else if (smtpServerModel.getEmailStatus().getCode() == State.WARNING) {
			smtpServerModel.getEmailStatus().reset();
			changed = true;
		}
		if (changed) {
			ResponseCache.getInstance().resetKeyId(CacheKey.SMTP_SERVERS, "");
		}
	}

	/**
	 * Sends one TEST email directly through SmtpWorker, without the email worker's queue, and
	 * returns the outcome as a response: 200 with a success translation key, or an error response
	 * that carries the exception.
	 */
	private Response sendSmtpServerTestEmail(final String submittedBy, final SmtpServerModel smtpServerModel, final String to) {
		final SmtpEmailModel emailModel = new SmtpEmailModel(smtpServerModel.getId());
		emailModel.setType(EmailType.TEST);
		emailModel.setFrom(smtpServerModel.getFrom());
		emailModel.setTo(to);
		emailModel.setSubject("Selmevik SMTP Server Test");
		final String emailDescription = iu.getFormattedString("EmailResource.SmtpTestEmailDescription", smtpServerModel.getName());
		emailModel.setHtmlFormat(true);
		// The HTML body comes from the shared email template, with the submitting user's name and
		// a localized description naming the server.
		emailModel.setMessage(EmailWorker.buildTemplateHtmlMessage(submittedBy, emailModel, emailDescription, null));
		try {
			// The send runs on the request thread, so the caller waits for the SMTP exchange to
			// finish or fail.
			SmtpWorker.sendEmail(smtpServerModel, emailModel);
		} catch (final Exception e) {
			LOGGER.error("Error in testing smtp server", e);
			// Any failure, including connection or login errors, is logged and turned into a
			// "smtpServerTestError" response, not thrown out of the method.
			return ExceptionUtils.toResponse("smtpServerTestError", e);
		}
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("smtpServerTestSuccess")).build();
	}
}
