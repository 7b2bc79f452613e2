/*
 * Serves the scheduler's email (SMTP) and webhook notification rules over JSON HTTP endpoints,
 * keeping the working set in an in-memory map keyed by rule id.
 * initializeNotificationRulesFromStore fills the map from the configuration store. Each add,
 * update or delete writes to the store first, then changes the map, raises a webhook event with
 * the SMTP password removed, resets the shared NOTIFICATION_RULES response cache key and calls
 * resetVersion. The listing endpoints answer from the response cache when it can; otherwise they
 * build a per-user list, filtered by VIEW permission, with passwords removed and webhook URLs
 * masked or blanked. The test endpoints send a notification through the notifications handler and
 * write the outcome onto the stored rule's status.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.selmevik.automate.utils.models.api.notificationrule.EmailNotificationRuleSubmission;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.models.api.notificationrule.RuleType;
import com.selmevik.automate.utils.models.api.notificationrule.WebhookNotificationRule;
import com.selmevik.automate.utils.models.api.notificationrule.WebhookNotificationRuleSubmission;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.resources.Versionable;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

/**
 * All endpoints share this base path and exchange JSON. Typed sub-paths (/email, /webhook) select
 * the rule class that the request body is read into.
 */
@Path("/v1/scheduler/resources/notificationRules")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NotificationRuleResource extends Versionable {
	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotificationRuleResource.class);

	/**
	 * Holds the localized text set "SchedulerText". Every status message written onto a rule, and
	 * the "tested by" label sent with test notifications, is looked up here.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * The application gives access to the store DAO, licence checks, security policy, webhook
	 * worker, notifications handler and execution profile resource; every endpoint reaches them
	 * only through this field.
	 */
	private SchedulerApplication schedulerApplication;
	/**
	 * The working copy of all rules, keyed by id. The LinkedHashMap keeps load/insert order, which
	 * is the order getNotificationRules() exposes. Updates and test status changes mutate the
	 * stored objects in place.
	 */
	private Map<String, NotificationRule> notificationRules;

	/**
	 * Starts with an empty map, so rules are only present after
	 * initializeNotificationRulesFromStore has run; requests before that see no rules.
	 */
	public NotificationRuleResource(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
		this.notificationRules = new LinkedHashMap<>();
		resetVersion();
	}

	/**
	 * Returns the stored rule object itself, or null when no rule has that id.
	 */
	public NotificationRule getNotificationRule(String id) {
		return notificationRules.get(id);
	}

	/**
	 * Replaces the whole map with the store's contents rather than merging, so rules no longer in
	 * the store also drop out of memory.
	 */
	public void initializeNotificationRulesFromStore() {
		LOGGER.info("Initializing Notification Rules from store");
		List<NotificationRule> notificationRules = schedulerApplication.getSchedulerConfigurationDao().getNotificationRules();
		this.notificationRules = new LinkedHashMap<>();
		for (NotificationRule notificationRule : notificationRules) {
			// Null entries returned by the store are skipped rather than stored under a null id.
			if (notificationRule != null) {
				this.notificationRules.put(notificationRule.getId(), notificationRule);
				// Clearing the status means no error or OK message from before the reload
				// survives. The password check below may then set a fresh error.
				notificationRule.getStatus().reset();
				if (notificationRule instanceof EmailNotificationRule) {
					EmailNotificationRule emailNotificationRuleModel = (EmailNotificationRule)notificationRule;
					// An email rule with a username but no password is flagged so the user
					// re-enters it. Example: username "ops" with password "" or null gets the
					// ReenterPassword error. A null or empty username gets no error, whatever the
					// password is.
					if (emailNotificationRuleModel.getSmtpUsername() != null && emailNotificationRuleModel.getSmtpUsername().length() > 0 &&
							(emailNotificationRuleModel.getSmtpPassword() == null || emailNotificationRuleModel.getSmtpPassword().length() == 0)) {
						notificationRule.getStatus().setError(iu.getString("NotificationRule.ReenterPassword"));
					}
				}
			}
		}
		// resetVersion is called after every change to the map, here and in add, update and
		// delete.
		resetVersion();
	}

	/**
	 * Returns the map's live values view in map order, not a snapshot. It applies no permission
	 * filtering and does not remove passwords.
	 */
	public Collection<NotificationRule> getNotificationRules() {
		return notificationRules.values();
	}

	/**
	 * Get the list of notification rules
	 *
	 * @param user bearer authenticated admin user
	 *
	 * @param request HTTP Servlet request, used for cache handling
	 *
	 * @return The list of notification rules
	 */
	@Operation(tags="Resources",
		operationId="GetNotificationRules",
		summary="Get Notification Rules",
		description="Get the list of notification rules",
		responses= {
			@ApiResponse(description = "The list of notification rules",
					content = @Content(array = @ArraySchema(schema = @Schema(implementation = NotificationRule.class)))),
		})
	@GET
	public Response getNotificationRules(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(hidden=true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// The timestamp comes from the same cache key that every mutating endpoint resets.
		// getResponse throws CacheException when it cannot answer for this request and session,
		// and only then is the list rebuilt.
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTIFICATION_RULES, "");
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (CacheException e) {
			// Cache-miss path: each rule goes through setUserPermissions, and the returned object
			// is what gets checked, scrubbed and listed.
			List<NotificationRule> allowedNotificationRules = new ArrayList<>();
			for (NotificationRule notificationRule : notificationRules.values()) {
				NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
				// Rules the user may not VIEW are left out entirely rather than returned with
				// fields blanked.
				if (result.getUserPermissions().contains(Permission.VIEW)) {
					// SMTP passwords are removed from listed email rules whatever permissions the
					// user holds.
					if (result instanceof EmailNotificationRule) {
						((EmailNotificationRule)result).setSmtpPassword(null);
					}
					// Masking applies only when the user has neither MODIFY nor VIEW_SENSITIVE;
					// either one leaves the URL as stored. Here the URL is passed through
					// anonymizeUrlPathAndParams, whereas the /webhook listing sets it to null.
					if (result instanceof WebhookNotificationRule &&
							!result.getUserPermissions().contains(Permission.MODIFY) &&
							!result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
						String url = ((WebhookNotificationRule)result).getUrl();
						((WebhookNotificationRule)result).setUrl(FormattingUtils.anonymizeUrlPathAndParams(url));
					}
					allowedNotificationRules.add(result);
				}
			}
			// Sorts by name ignoring case, so names "beta", "Alpha", "gamma" come back as "Alpha",
			// "beta", "gamma", independent of map order.
			allowedNotificationRules.sort(Comparator.comparing(NotificationRule::getName, String.CASE_INSENSITIVE_ORDER));
			// The ETag joins the cache timestamp and the short session id, for example 42 and "s1"
			// give "42-s1", so each session gets its own tag for the same data.
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(allowedNotificationRules).build();
		}
	}

	/**
	 * Get the list of email notification rules
	 *
	 * @param user bearer authenticated admin user
	 *
	 * @param request HTTP Servlet request, used for cache handling
	 *
	 * @return The list of email notification rules
	 */
	@Operation(tags="Resources",
			operationId="GetEmailNotificationRules",
			summary="Get Email Notification Rules",
			description="Get the list of email notification rules",
			responses= {
					@ApiResponse(description = "The list of email notification rules",
							content = @Content(array = @ArraySchema(schema = @Schema(implementation = EmailNotificationRule.class)))),
			})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/email")
	@GET
	public Response getEmailNotificationRules(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(hidden=true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTIFICATION_RULES, "");
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (CacheException e) {
			// Same cache flow and VIEW filtering as the full listing, but only email rules are
			// kept; visible webhook rules are dropped.
			List<EmailNotificationRule> allowedNotificationRules = new ArrayList<>();
			for (NotificationRule notificationRule : notificationRules.values()) {
				NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
				if (result.getUserPermissions().contains(Permission.VIEW)) {
					if (result instanceof EmailNotificationRule) {
						EmailNotificationRule emailNotificationRule = (EmailNotificationRule)result;
						emailNotificationRule.setSmtpPassword(null);
						allowedNotificationRules.add(emailNotificationRule);
					}
				}
			}
			allowedNotificationRules.sort(Comparator.comparing(NotificationRule::getName, String.CASE_INSENSITIVE_ORDER));
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(allowedNotificationRules).build();
		}
	}

	/**
	 * Get the list of webhook notification rules
	 *
	 * @param user bearer authenticated admin user
	 *
	 * @param request HTTP Servlet request, used for cache handling
	 *
	 * @return The list of webhook notification rules
	 */
	@Operation(tags="Resources",
			operationId="GetWebhookNotificationRules",
			summary="Get Webhook Notification Rules",
			description="Get the list of webhook notification rules",
			responses= {
					@ApiResponse(description = "The list of webhook notification rules",
							content = @Content(array = @ArraySchema(schema = @Schema(implementation = WebhookNotificationRule.class)))),
			})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/webhook")
	@GET
	public Response getWebhookNotificationRules(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(hidden=true) @Context HttpServletRequest request) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.NOTIFICATION_RULES, "");
		try {
			return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
		} catch (CacheException e) {
			// Only webhook rules are kept. Unlike the full listing, users lacking both MODIFY and
			// VIEW_SENSITIVE receive a null URL rather than a masked one.
			List<WebhookNotificationRule> allowedNotificationRules = new ArrayList<>();
			for (NotificationRule notificationRule : notificationRules.values()) {
				NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
				if (result.getUserPermissions().contains(Permission.VIEW)) {
					if (result instanceof WebhookNotificationRule) {
						WebhookNotificationRule webhookNotificationRule = (WebhookNotificationRule)result;
						// Hide the URL from users who may not see sensitive data
						if (!result.getUserPermissions().contains(Permission.MODIFY) &&
								!result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
							webhookNotificationRule.setUrl(null);
						}
						allowedNotificationRules.add(webhookNotificationRule);
					}
				}
			}
			allowedNotificationRules.sort(Comparator.comparing(NotificationRule::getName, String.CASE_INSENSITIVE_ORDER));
			return Response.status(Response.Status.OK).header("ETag", lastModified + "-" + user.getShortSessionId())
					.type(MediaType.APPLICATION_JSON_TYPE).entity(allowedNotificationRules).build();
		}
	}

	/**
	 * Add a new email notification rule
	 *
	 * @param user bearer authenticated operator user
	 *
	 * @param notificationRuleModel The notification rule to add
	 *
	 * @return The notification rule that was added
	 */
	@Operation(tags="Resources",
			operationId="AddEmailNotificationRule",
			summary="Add Email Notification Rule",
			description="Add a new email notification rule",
			responses = {
					@ApiResponse(description = "The notification rule that was added",
							content = @Content(schema = @Schema(implementation = EmailNotificationRule.class))),
					@ApiResponse(responseCode = "400", description = "A notification rule with the same name already exists"),
			})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/email")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addEmailNotificationRule(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(description="The notification rule to add", schema = @Schema(implementation = EmailNotificationRuleSubmission.class))
			EmailNotificationRule notificationRuleModel) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// The rule type comes from the endpoint, so any ruleType in the body is overwritten. The
		// cache key is reset before the permission and name checks in addNotificationRule, so a
		// rejected add still invalidates cached lists.
		notificationRuleModel.setRuleType(RuleType.EMAIL_SMTP);
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
		return addNotificationRule(user, notificationRuleModel);
	}

	/**
	 * Add a new webhook notification rule
	 *
	 * @param user bearer authenticated operator user
	 *
	 * @param notificationRuleModel The notification rule to add
	 *
	 * @return The notification rule that was added
	 */
	@Operation(tags="Resources",
			operationId="AddWebhookNotificationRule",
			summary="Add Webhook Notification Rule",
			description="Add a new webhook notification rule",
			responses = {
					@ApiResponse(description = "The notification rule that was added",
							content = @Content(schema = @Schema(implementation = WebhookNotificationRule.class))),
					@ApiResponse(responseCode = "400", description = "A notification rule with the same name already exists"),
			})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/webhook")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addWebhookNotificationRule(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(description="The notification rule to add", schema = @Schema(implementation = WebhookNotificationRuleSubmission.class))
			WebhookNotificationRule notificationRuleModel) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// Same pattern as the email add: the type is forced to WEBHOOK and the cache is reset
		// before the shared add path runs.
		notificationRuleModel.setRuleType(RuleType.WEBHOOK);
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
		return addNotificationRule(user, notificationRuleModel);
	}

	/**
	 * Shared add path for both typed endpoints. It has no licence check or cache reset of its own;
	 * the callers do both. Only the builtin RESOURCES and ALL_NOTIFICATION_RULES identifiers are
	 * checked, since a new rule has no id that a per-rule grant could name; MODIFY on either one
	 * passes.
	 */
	public Response addNotificationRule(BearerUser user, NotificationRule notificationRule) {
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}

		// A server-generated UUID replaces any id sent in the body. Id and defaults are set before
		// validation, but a rejected rule is never stored, so they have no lasting effect.
		notificationRule.setId(UUID.randomUUID().toString());
		notificationRule.setDefaults();

		// A blank name is rejected: "   " trims to length 0 and returns 400
		// errorAddingNotificationRule.
		if (notificationRule.getName() == null || notificationRule.getName().trim().length() == 0) {
			return ExceptionUtils.toResponse("errorAddingNotificationRule", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}

		// Names must be unique across both rule types, compared exactly and case-sensitively. An
		// existing "Ops" blocks another "Ops" but not "ops".
		for (NotificationRule existingNotificationRule : notificationRules.values()) {
			if (existingNotificationRule.getName().equals(notificationRule.getName())) {
				return ExceptionUtils.toResponse("notificationRuleNameExists", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
			}
		}

		// The store is written before the map. If the DAO call throws, the rule never enters
		// memory and no event is raised.
		schedulerApplication.getSchedulerConfigurationDao().addNotificationRule(notificationRule);
		notificationRules.put(notificationRule.getId(), notificationRule);
		// The event payload is the object returned by setUserPermissions with the password
		// removed; the worker also receives the acting user's name.
		NotificationRule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
		if (eventResult instanceof EmailNotificationRule) {
			((EmailNotificationRule)eventResult).setSmtpPassword(null);
		}
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NOTIFICATION_RULE_ADDED, eventResult, user.getName());

		// A second setUserPermissions call builds the response object, so the response and the
		// event payload are each scrubbed on their own.
		NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
		if (result instanceof EmailNotificationRule) {
			((EmailNotificationRule)result).setSmtpPassword(null);
		}
		resetVersion();
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Update the email notification rule with the specified ID
	 *
	 * @param user bearer authenticated operator user
	 *
	 * @param notificationRuleId The ID of the notification rule to update
	 *
	 * @param notificationRule The information to update the notification rule
	 *
	 * @return The updated notification rule
	 */
	@Operation(tags="Resources",
			operationId="UpdateEmailNotificationRule",
			summary="Update Email Notification Rule",
			description="Update the email notification rule with the specified ID",
			responses = {
					@ApiResponse(description = "The updated notification rule",
							content = @Content(schema = @Schema(implementation = EmailNotificationRule.class))),
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/email/{notificationRuleId}")
	@PUT
	public Response updateEmailNotificationRule(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(description="The ID of the notification rule to update")  @PathParam("notificationRuleId") String notificationRuleId,
			@Parameter(description="The information to update the notification rule with", schema = @Schema(implementation = EmailNotificationRuleSubmission.class))
			EmailNotificationRule notificationRule) {
		// The cache is reset before the update, and updateNotificationRule resets it again once
		// the change is made.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
		return updateNotificationRule(user, notificationRuleId, notificationRule);
	}

	/**
	 * Update the Webhook Notification Rule with the specified ID
	 *
	 * @param user bearer authenticated operator user
	 *
	 * @param notificationRuleId The ID of the notification rule to update
	 *
	 * @param notificationRule The information to update the notification rule
	 *
	 * @return The updated notification rule
	 */
	@Operation(tags="Resources",
			operationId="UpdateWebhookNotificationRule",
			summary="Update Webhook Notification Rule",
			description="Update the Webhook Notification Rule with the specified ID",
			responses = {
					@ApiResponse(description = "The updated notification rule",
							content = @Content(schema = @Schema(implementation = WebhookNotificationRule.class))),
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/webhook/{notificationRuleId}")
	@PUT
	public Response updateWebhookNotificationRule(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(description="The ID of the notification rule to update") @PathParam("notificationRuleId") String notificationRuleId,
			@Parameter(description="The information to update the notification rule with", schema = @Schema(implementation = WebhookNotificationRuleSubmission.class))
			WebhookNotificationRule notificationRule) {
		// Same as the email update: the cache is reset, then the shared update path runs with the
		// WEBHOOK-typed body.
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
		return updateNotificationRule(user, notificationRuleId, notificationRule);
	}

	/**
	 * Trigger the notification rule with the specified ID with test data
	 *
	 * @param user bearer authenticated operator user
	 *
	 * @param notificationRuleId The ID of the notification rule to test
	 *
	 * @return The trigger response
	 */
	@Operation(tags="Resources",
			operationId="TestNotificationRule",
			summary="Test Notification Rule",
			description="Trigger the notification rule with the specified ID with test data",
			responses = {
					@ApiResponse(description = "The trigger response",
							content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))),
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{notificationRuleId}/test")
	@PUT
	public Response testNotificationRule(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(description="The ID of the notification rule to test") @PathParam("notificationRuleId") String notificationRuleId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// Besides the builtin identifiers, the rule's own id is included, so MODIFY granted for
		// just this rule is enough to test it.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
		resourceIdentifiers.add(new Identifier(IdentifierType.NOTIFICATION_RULE_ID, notificationRuleId));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}

		NotificationRule originalNotificationRule = notificationRules.get(notificationRuleId);
		if (originalNotificationRule == null) {
			// An unknown id gives 400 invalidNotificationRuleId; the handler is not called.
			return ExceptionUtils.toResponse("invalidNotificationRuleId", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}

		// Invalidated because the test below rewrites the stored rule's status on both success and
		// failure.
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");

		try {
			// The handler receives one property, the localized "tested by" label mapped to the
			// user's name, plus the user's name as its own argument.
			LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();
			notificationProperties.put(iu.getString("JobResource.ModificationLabel.TestedBy"), user.getName());
			String response = schedulerApplication.getNotificationsHandler().testNotificationRule(originalNotificationRule, notificationProperties,
					user.getName());
			// A non-empty handler reply is returned to the caller under the key "message"; an
			// empty reply gives the plain notificationSent result. Both branches set the same OK
			// message on the stored rule.
			if (response.length() > 0) {
				HashMap<String, String> messages = new HashMap<>();
				messages.put("message", response);
				originalNotificationRule.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
				return Response.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("notificationSentWithMessage", messages)).build();
			} else {
				originalNotificationRule.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
				return Response.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("notificationSent")).build();
			}
		} catch (Exception e) {
			// Any exception from the handler, including one raised inside this block, becomes an
			// error on the stored rule's status, is logged, and returns 400 cannotSendNotification
			// carrying the exception.
			originalNotificationRule.getStatus().setError(iu.getFormattedString("NotificationRule.CannotSendNotification", ExceptionUtils.getExceptionPrintableMessage(e)));
			LOGGER.error("Cannot send test notification", e);
			return ExceptionUtils.toResponse("cannotSendNotification", (HashMap<String, String>)null, e, Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Trigger the specified draft notification rule with test data
	 *
	 * @param user bearer authenticated operator user
	 *
	 * @param notificationRule The notification rule to test
	 *
	 * @return The trigger response
	 */
	@Operation(tags="Resources",
			operationId="TestDraftEmailNotificationRule",
			summary="Test Draft Email Notification Rule",
			description="Trigger the specified draft notification rule with test data",
			responses = {
					@ApiResponse(description = "The trigger response",
							content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))),
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/email/test")
	@POST
	public Response testEmailNotificationRule(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(description="The notification rule to test", schema = @Schema(implementation = EmailNotificationRuleSubmission.class))
			EmailNotificationRule notificationRule) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// Tests a draft from the body without storing it. Only builtin identifiers are checked,
		// since a draft may have no id.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}

		// If an existing rule being edited, and a new password has not been provided, and the username/server/port has not changed, use original password
		EmailNotificationRule originalEmailNotificationRule = null;
		// Example: the stored rule has server S, port 587, user "ops" and a password. A draft with
		// S, 587, "ops" and no password is tested with the stored password. A draft on port 465
		// leaves sameScope false and is tested with no password. Objects.equals counts two nulls
		// as equal. TLS and authentication are not compared.
		boolean sameScope = false;
		if (notificationRule.getId() != null) {
			NotificationRule originalNotificationRule = notificationRules.get(notificationRule.getId());
			if (originalNotificationRule != null && originalNotificationRule instanceof EmailNotificationRule) {
				originalEmailNotificationRule = (EmailNotificationRule)originalNotificationRule;
				if (Objects.equals(originalEmailNotificationRule.getSmtpServer(), notificationRule.getSmtpServer()) &&
						Objects.equals(originalEmailNotificationRule.getSmtpUsername(), notificationRule.getSmtpUsername()) &&
						Objects.equals(originalEmailNotificationRule.getSmtpPort(), notificationRule.getSmtpPort())) {
					sameScope = true;
				}
			}
		}
		// sameScope is only true once originalEmailNotificationRule is set, so the dereference is
		// guarded. A password supplied in the draft always takes precedence.
		if (sameScope && notificationRule.getSmtpPassword() == null && originalEmailNotificationRule.getSmtpPassword() != null) {
			notificationRule.setSmtpPassword(originalEmailNotificationRule.getSmtpPassword());
		}

		try {
			LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();
			notificationProperties.put(iu.getString("JobResource.ModificationLabel.TestedBy"), user.getName());
			String response = schedulerApplication.getNotificationsHandler().testNotificationRule(notificationRule, notificationProperties, user.getName());
			if (response.length() > 0) {
				HashMap<String, String> messages = new HashMap<>();
				messages.put("message", response);
				// The stored rule's status changes only when the draft's id matched a stored email
				// rule, even one whose scope differs. A brand-new draft leaves no status anywhere.
				if (originalEmailNotificationRule != null) {
					originalEmailNotificationRule.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
				}
				return Response.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("notificationSentWithMessage", messages)).build();
			} else {
				if (originalEmailNotificationRule != null) {
					originalEmailNotificationRule.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
				}
				return Response.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("notificationSent")).build();
			}
		} catch (Exception e) {
			// On failure the same match decides whether a stored status records the error; the
			// caller always gets 400 cannotSendNotification.
			if (originalEmailNotificationRule != null) {
				originalEmailNotificationRule.getStatus().setError(iu.getFormattedString("NotificationRule.CannotSendNotification", ExceptionUtils.getExceptionPrintableMessage(e)));
			}
			LOGGER.error("Cannot send test notification", e);
			return ExceptionUtils.toResponse("cannotSendNotification", (HashMap<String, String>)null, e, Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Trigger the specified draft notification rule with test data
	 *
	 * @param user bearer authenticated operator user
	 *
	 * @param notificationRule The notification rule to test
	 *
	 * @return The trigger response
	 */
	@Operation(tags="Resources",
			operationId="TestDraftWebhookNotificationRule",
			summary="Test Draft Webhook Notification Rule",
			description="Trigger the specified draft notification rule with test data",
			responses = {
					@ApiResponse(description = "The trigger response",
							content = @Content(schema = @Schema(implementation = TranslationResponseStatus.class))),
			}
			)
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/webhook/test")
	@POST
	public Response testWebhookNotificationRule(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(description="The notification rule to test", schema = @Schema(implementation = WebhookNotificationRuleSubmission.class))
			WebhookNotificationRule notificationRule) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}

		// Webhook drafts have no secret to reuse; the stored rule is looked up only so its status
		// can record the test outcome.
		WebhookNotificationRule originalWebhookNotificationRuleModel = null;
		if (notificationRule.getId() != null) {
			// Stays null when the draft has no id or the id is not in the map.
			originalWebhookNotificationRuleModel = (WebhookNotificationRule)notificationRules.get(notificationRule.getId());
		}

		try {
			LinkedHashMap<String, String> notificationProperties = new LinkedHashMap<>();
			notificationProperties.put(iu.getString("JobResource.ModificationLabel.TestedBy"), user.getName());
			String response = schedulerApplication.getNotificationsHandler().testNotificationRule(notificationRule, notificationProperties, user.getName());
			if (response.length() > 0) {
				HashMap<String, String> messages = new HashMap<>();
				messages.put("message", response);
				if (originalWebhookNotificationRuleModel != null) {
					originalWebhookNotificationRuleModel.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
				}
				return Response.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("notificationSentWithMessage", messages)).build();
			} else {
				if (originalWebhookNotificationRuleModel != null) {
					originalWebhookNotificationRuleModel.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
				}
				return Response.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("notificationSent")).build();
			}
		} catch (Exception e) {
			if (originalWebhookNotificationRuleModel != null) {
				originalWebhookNotificationRuleModel.getStatus().setError(iu.getFormattedString("NotificationRule.CannotSendNotification", ExceptionUtils.getExceptionPrintableMessage(e)));
			}
			LOGGER.error("Cannot send test notification", e);
			return ExceptionUtils.toResponse("cannotSendNotification", (HashMap<String, String>)null, e, Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Partial update applied in place to the stored object: fields left null in the body keep
	 * their stored values. The permission set includes the rule's own id, so a per-rule MODIFY
	 * grant is enough.
	 */
	public Response updateNotificationRule(BearerUser user, String notificationRuleId, NotificationRule notificationRule) {
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
		resourceIdentifiers.add(new Identifier(IdentifierType.NOTIFICATION_RULE_ID, notificationRuleId));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}

		NotificationRule originalNotificationRule = notificationRules.get(notificationRuleId);
		if (originalNotificationRule == null) {
			// An unknown id gives 400 before any field is touched.
			return ExceptionUtils.toResponse("invalidNotificationRuleId", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
		}
		// The uniqueness check skips the rule being updated, so resubmitting its current name
		// passes. The comparison is case-sensitive, as in add.
		if (notificationRule.getName() != null) {
			for (NotificationRule existingNotificationRule : notificationRules.values()) {
				if (!existingNotificationRule.getId().equals(notificationRuleId) && notificationRule.getName().equals(existingNotificationRule.getName())) {
					return ExceptionUtils.toResponse("notificationRuleNameExists", (HashMap<String, String>)null, Response.Status.BAD_REQUEST);
				}
			}
			originalNotificationRule.setName(notificationRule.getName());
		}
		if (notificationRule.getDescription() != null) {
			originalNotificationRule.setDescription(notificationRule.getDescription());
		}
		if (notificationRule.getTriggers() != null) {
			originalNotificationRule.setTriggers(notificationRule.getTriggers());
		}

		// The branch is chosen by the stored rule's type, not the body's. Both objects must be of
		// the matching class, otherwise an IllegalArgumentException is thrown.
		switch (originalNotificationRule.getRuleType()) {
		case EMAIL_SMTP : {
			if (!(originalNotificationRule instanceof EmailNotificationRule)) {
				throw new IllegalArgumentException("Original notification is not of type " + RuleType.EMAIL_SMTP);
			}
			if (!(notificationRule instanceof EmailNotificationRule)) {
				throw new IllegalArgumentException("Updated notification is not of type " + RuleType.EMAIL_SMTP);
			}
			EmailNotificationRule emailOriginalNotificationRule = (EmailNotificationRule)originalNotificationRule;
			EmailNotificationRule emailNotificationRule = (EmailNotificationRule)notificationRule;
			if (emailNotificationRule.getCc() != null) {
				emailOriginalNotificationRule.setCc(emailNotificationRule.getCc());
			}
			if (emailNotificationRule.getFrom() != null) {
				emailOriginalNotificationRule.setFrom(emailNotificationRule.getFrom());
			}
			if (emailNotificationRule.getHtmlFormat() != null) {
				emailOriginalNotificationRule.setHtmlFormat(emailNotificationRule.getHtmlFormat());
			}
			// A change to authentication, port, server, username or TLS clears the stored
			// password, so a password never carries over to new connection settings unless it is
			// sent again. Example: stored port 25, body port 587, no password, so the password is
			// cleared; sending 25 again keeps it.
			if (emailNotificationRule.getSmtpAuthentication() != null) {
				if (!emailNotificationRule.getSmtpAuthentication().equals(emailOriginalNotificationRule.getSmtpAuthentication())) {
					emailOriginalNotificationRule.setSmtpPassword(null);
				}
				emailOriginalNotificationRule.setSmtpAuthentication(emailNotificationRule.getSmtpAuthentication());
			}
			if (emailNotificationRule.getSmtpPort() != null) {
				if (!emailNotificationRule.getSmtpPort().equals(emailOriginalNotificationRule.getSmtpPort())) {
					emailOriginalNotificationRule.setSmtpPassword(null);
				}
				emailOriginalNotificationRule.setSmtpPort(emailNotificationRule.getSmtpPort());
			}
			if (emailNotificationRule.getSmtpServer() != null) {
				if (!emailNotificationRule.getSmtpServer().equals(emailOriginalNotificationRule.getSmtpServer())) {
					emailOriginalNotificationRule.setSmtpPassword(null);
				}
				emailOriginalNotificationRule.setSmtpServer(emailNotificationRule.getSmtpServer());
			}
			if (emailNotificationRule.getSmtpUsername() != null) {
				if (!emailNotificationRule.getSmtpUsername().equals(emailOriginalNotificationRule.getSmtpUsername())) {
					emailOriginalNotificationRule.setSmtpPassword(null);
				}
				emailOriginalNotificationRule.setSmtpUsername(emailNotificationRule.getSmtpUsername());
			}
			if (emailNotificationRule.getTls() != null) {
				if (!emailNotificationRule.getTls().equals(emailOriginalNotificationRule.getTls())) {
					emailOriginalNotificationRule.setSmtpPassword(null);
				}
				emailOriginalNotificationRule.setTls(emailNotificationRule.getTls());
			}
			if (emailNotificationRule.getTo() != null) {
				emailOriginalNotificationRule.setTo(emailNotificationRule.getTo());
			}
			// The supplied password is applied after all clearing steps, so it survives even when
			// the same request changes connection settings.
			if (emailNotificationRule.getSmtpPassword() != null) {
				emailOriginalNotificationRule.setSmtpPassword(emailNotificationRule.getSmtpPassword());
			}
			// The status is reset, then the same username-without-password check used on load may
			// set the ReenterPassword error.
			emailOriginalNotificationRule.getStatus().reset();
			if (emailOriginalNotificationRule.getSmtpUsername() != null && emailOriginalNotificationRule.getSmtpUsername().length() > 0 &&
					(emailOriginalNotificationRule.getSmtpPassword() == null || emailOriginalNotificationRule.getSmtpPassword().length() == 0)) {
				emailOriginalNotificationRule.getStatus().setError(iu.getString("NotificationRule.ReenterPassword"));
			}
		} break;
		// Webhook updates only touch URL and platform. A null URL in the body keeps the stored
		// one, so a URL blanked in a listing cannot clear it.
		case WEBHOOK: {
			if (!(originalNotificationRule instanceof WebhookNotificationRule)) {
				throw new IllegalArgumentException("Original notification is not of type " + RuleType.WEBHOOK);
			}
			if (!(notificationRule instanceof WebhookNotificationRule)) {
				throw new IllegalArgumentException("Updated notification is not of type " + RuleType.WEBHOOK);
			}
			WebhookNotificationRule webhookOriginalNotificationRule = (WebhookNotificationRule)originalNotificationRule;
			WebhookNotificationRule webhookNotificationRule = (WebhookNotificationRule)notificationRule;
			if (webhookNotificationRule.getUrl() != null) {
				webhookOriginalNotificationRule.setUrl(webhookNotificationRule.getUrl());
			}
			if (webhookNotificationRule.getWebhookPlatform() != null) {
				webhookOriginalNotificationRule.setWebhookPlatform(webhookNotificationRule.getWebhookPlatform());
			}
			// Webhook status is reset with no follow-up check.
			webhookOriginalNotificationRule.getStatus().reset();
		} break;
		default: throw new IllegalArgumentException("Unsupported notification rule type " + originalNotificationRule.getRuleType());
		}

		// The mutated stored object is persisted. The event and the response are built as in add,
		// each from its own setUserPermissions call with the password removed.
		schedulerApplication.getSchedulerConfigurationDao().updateNotificationRule(originalNotificationRule);
		NotificationRule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNotificationRule);
		if (eventResult instanceof EmailNotificationRule) {
			((EmailNotificationRule)eventResult).setSmtpPassword(null);
		}
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NOTIFICATION_RULE_MODIFIED, eventResult, user.getName());

		NotificationRule result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalNotificationRule);
		if (result instanceof EmailNotificationRule) {
			((EmailNotificationRule)result).setSmtpPassword(null);
		}
		// This second reset also drops lists cached between the caller's reset and the end of the
		// update.
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
		resetVersion();
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
	}

	/**
	 * Delete the notification rule with the specified ID
	 *
	 * @param user bearer authenticated operator user
	 *
	 * @param notificationRuleId The ID of the notification rule to delete
	 *
	 * @return The deletion status
	 */
	@Operation(tags="Resources",
			summary="Delete Notification Rule",
			operationId="DeleteNotificationRule",
			description="Delete the notification rule with the specified ID",
			responses = {
					@ApiResponse(description = "The deletion status",
							content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
					@ApiResponse(responseCode = "404", description = "Cannot find Notification Rule with the specified ID"),
			})
	@SecurityRequirement(name = "Bearer_Token")
	@Path("/{notificationRuleId}")
	@DELETE
	public Response deleteNotificationRule(@Parameter(hidden=true) @Auth BearerUser user,
			@Parameter(description="The ID of the notification rule to delete") @PathParam("notificationRuleId") String notificationRuleId) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
		// Only builtin identifiers are checked here, with no per-rule id, so a grant on a single
		// rule, which suffices for update and test, is not enough to delete.
		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
		}

		// No existence check precedes the deletion. The store is updated before the map, and
		// remove returns null for an unknown id.
		schedulerApplication.getSchedulerConfigurationDao().deleteNotificationRule(notificationRuleId);
		NotificationRule notificationRule = notificationRules.remove(notificationRuleId);
		NotificationRule eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule);
		if (eventResult instanceof EmailNotificationRule) {
			((EmailNotificationRule)eventResult).setSmtpPassword(null);
		}
		// The delete event carries the permission-decorated rule with its password removed.
		schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.NOTIFICATION_RULE_DELETED, eventResult, user.getName());
		// The execution profile resource is handed the deleted id to remove, after the store, the
		// map and the event have been handled.
		schedulerApplication.getExecutionProfileResource().removeNotificationRuleId(notificationRuleId);
		ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
		resetVersion();
		// Deletion returns 200 with a notificationRuleDeleted status; no rule body is returned.
		return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("notificationRuleDeleted")).build();
	}
}
