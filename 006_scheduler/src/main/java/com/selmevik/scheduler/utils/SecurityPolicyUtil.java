/*
 * Works out which actions a user may take on each scheduler resource, using an in-memory cache of
 * security policies. The cache is filled from SecurityDao by loadSecurityPolicies, and
 * addOrUpdatePolicy and deletePolicy write to the DAO before updating it. A policy applies to a
 * request when it is enabled, at least one of the user's principal identifiers is among its
 * principals, and at least one requested scope identifier is in its scope. getPermissions unions
 * the permissions of every applying policy, and isAnyAllowed asks whether any applying policy
 * grants one action. The setUserPermissions overloads copy a resource, build scope identifiers for
 * it (built-in groups, its own id, parent client, pools, matter), attach the resulting permissions
 * and blank some secret fields. The id-set helpers return null to mean the user may see
 * everything.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.permission.PermissionWrapper;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.api.rampivalicense.SelmevikLicence;
import com.selmevik.automate.utils.models.api.apikey.ApiKey;
import com.selmevik.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.ClientPool;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.collection.ecc.EccProfile;
import com.selmevik.automate.utils.models.api.dataset.AzureStorageAccount;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.engine.Engine;
import com.selmevik.automate.utils.models.api.executionprofile.ExecutionProfile;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibrary;
import com.selmevik.automate.utils.models.api.legalhold.CustodianState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeComment;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.notice.UserNotice;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.Priority;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.models.api.resourcepool.ResourcePool;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.models.api.smtp.SmtpServer;
import com.selmevik.automate.utils.models.api.webhook.Webhook;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.policy.PolicyInfoModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.DataSet;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.Transfer;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.JobUtilizationModel;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.SecurityDao;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityPolicyUtil
{
	/**
	 * Used once, to warn about an unknown built-in scope name while policies load.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SecurityPolicyUtil.class);
	/**
	 * Message bundle behind the unmodified-default warning and the per-field detail lines in the
	 * string builders.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * Holds each policy in four parts: info, principals, scope and permissions. Every write and
	 * delete touches all four by policy id.
	 */
	SecurityDao securityDao;
	/**
	 * Map from policy id to policy. loadSecurityPolicies fills a local map and then assigns it in
	 * one step, so readers see either the old map or the complete new one, never a half-filled
	 * map.
	 */
	volatile Map<String, SecurityPolicy> policies;
	/**
	 * Gives access to the other resources and DAOs (clients, pools, matters, libraries, legal
	 * holds, utilization data) used to build scope identifiers and display names.
	 */
	SchedulerApplication schedulerApplication;

	/**
	 * Without a DAO nothing is loaded and policies stays null, so every method that reads policies
	 * can only be used after a map has been loaded.
	 */
	public SecurityPolicyUtil(SecurityDao securityDao, SchedulerApplication schedulerApplication)
	{
		this.schedulerApplication = schedulerApplication;
		this.securityDao = securityDao;
		if (securityDao != null)
			loadSecurityPolicies();
	}

	/**
	 * Builds the list of policies handed to callers, each wrapped in a new SecurityPolicy through
	 * its copy constructor, after marking the default policy with a warning.
	 */
	public List<SecurityPolicy> getPolicies()
	{
		List<SecurityPolicy> policies = new ArrayList<SecurityPolicy>();
		for (SecurityPolicy securityPolicy : this.policies.values())
		{
			// The default policy is recognised either by the fixed id that getDefaultPolicy
			// assigns or by its exact stock name and description together. A policy that has
			// another id but still has the stock text is flagged too.
			if (securityPolicy.getId().equals("84884db3-ca7f-3f1a-068b-239374b82ba2")
					|| (securityPolicy.getName().equals("Default Policy")
							&& securityPolicy.getDescription()
									.equals("This policy allows any authenticated users to perform any action")))
			{
				// Replaces the warnings with the single unmodified-default warning when the flag
				// is off or the set is null or empty. A flagged policy that already has warnings
				// keeps them. The change is made on the cached instance, not on the copy, so it
				// stays in the map.
				if (!securityPolicy.isHasWarnings()
						|| securityPolicy.getWarnings() == null
						|| securityPolicy.getWarnings().size() == 0)
				{
					Set<String> warnings = new HashSet<String>();
					warnings.add(iu.getString("Security.Warning.UnmodifiedDefaultPolicy"));
					securityPolicy.setWarnings(warnings);
					securityPolicy.setHasWarnings(true);
				}
			}

			// The list follows the map's iteration order, which a ConcurrentHashMap does not fix.
			policies.add(new SecurityPolicy(securityPolicy));

		}
		return policies;
	}

	/**
	 * Describes an edit as one line per changed field, each showing only the updated value. Name,
	 * description and enabled are compared with equals, and a null original value always counts as
	 * changed. When nothing differs the result is an empty string.
	 */
	public String policyChangesToString(SecurityPolicy originalSecurityPolicy, SecurityPolicy updatedSecurityPolicy)
	{
		StringBuilder details = new StringBuilder();

		if (originalSecurityPolicy.getName() == null
				|| !originalSecurityPolicy.getName().equals(updatedSecurityPolicy.getName()))
		{
			// The length check keeps a newline off the front of the result, so the first reported
			// field starts the text. Each block repeats the check so that blocks can be added or
			// reordered independently.
			if (details.length() > 0)
				details.append("\n");
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Name", updatedSecurityPolicy.getName()));
		}

		if (originalSecurityPolicy.getDescription() == null
				|| !originalSecurityPolicy.getDescription().equals(updatedSecurityPolicy.getDescription()))
		{
			if (details.length() > 0)
				details.append("\n");
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Description",
					updatedSecurityPolicy.getDescription()));
		}

		if (originalSecurityPolicy.getEnabled() == null
				|| !originalSecurityPolicy.getEnabled().equals(updatedSecurityPolicy.getEnabled()))
		{
			if (details.length() > 0)
				details.append("\n");
			details.append(
					iu.getFormattedString("SecurityPolicyUtil.Details.Enabled", updatedSecurityPolicy.getEnabled()));
		}

		// The three sets are compared as rendered text, not as sets. The result therefore follows
		// each set's iteration order and the display names that resolveId returns at the time of
		// the call.
		String originalPrincipals = identifiersToString(originalSecurityPolicy.getPrincipals(), "\t", "\n");
		String updatedPrincipals = identifiersToString(updatedSecurityPolicy.getPrincipals(), "\t", "\n");

		if (!originalPrincipals.equals(updatedPrincipals))
		{
			if (details.length() > 0)
				details.append("\n");
			// The leading newline puts the tab-indented list on lines below the label rather than
			// after it on the same line.
			details.append(
					iu.getFormattedString("SecurityPolicyUtil.Details.Principals", "\n" + updatedPrincipals));
		}

		String originalPermissions = permissionsToString(originalSecurityPolicy.getPermissions(), "\t", "\n");
		String updatedPermissions = permissionsToString(updatedSecurityPolicy.getPermissions(), "\t", "\n");

		if (!originalPermissions.equals(updatedPermissions))
		{
			if (details.length() > 0)
				details.append("\n");
			details.append(
					iu.getFormattedString("SecurityPolicyUtil.Details.Permissions", "\n" + updatedPermissions));
		}

		String originalScope = identifiersToString(originalSecurityPolicy.getScope(), "\t", "\n");
		String updatedScope = identifiersToString(updatedSecurityPolicy.getScope(), "\t", "\n");

		if (!originalScope.equals(updatedScope))
		{
			if (details.length() > 0)
				details.append("\n");
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Scope", "\n" + updatedScope));
		}

		return details.toString();
	}

	/**
	 * Renders a whole policy. Name, description and enabled appear only when they are non-null.
	 * Principals, permissions and scope are always written, and an empty set still gives its label
	 * followed by an empty line.
	 */
	public String policyToString(SecurityPolicy securityPolicy)
	{
		StringBuilder details = new StringBuilder();

		if (securityPolicy.getName() != null)
		{
			if (details.length() > 0)
				details.append("\n");
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Name", securityPolicy.getName()));
		}

		if (securityPolicy.getDescription() != null)
		{
			if (details.length() > 0)
				details.append("\n");
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Description",
					securityPolicy.getDescription()));
		}

		if (securityPolicy.getEnabled() != null)
		{
			if (details.length() > 0)
				details.append("\n");
			details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Enabled", securityPolicy.getEnabled()));
		}

		String originalPrincipals = identifiersToString(securityPolicy.getPrincipals(), "\t", "\n");

		// The check is still needed here because name, description and enabled may all be null,
		// which makes the principals block the first line.
		if (details.length() > 0)
			details.append("\n");
		details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Principals", "\n" + originalPrincipals));

		String originalPermissions = permissionsToString(securityPolicy.getPermissions(), "\t", "\n");
		if (details.length() > 0)
			details.append("\n");
		details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Permissions", "\n" + originalPermissions));
		String originalScope = identifiersToString(securityPolicy.getScope(), "\t", "\n");
		if (details.length() > 0)
			details.append("\n");
		details.append(iu.getFormattedString("SecurityPolicyUtil.Details.Scope", "\n" + originalScope));

		return details.toString();
	}

	/**
	 * Renders one entry per identifier: the prefix, then the display name from resolveId (or the
	 * raw name when that returns null), then the type's string form in parentheses. When a display
	 * name was found, the raw name follows after a space. With prefix tab, an id abc that resolves
	 * to Client A gives "\tClient A (type) abc", and an unresolved id gives "\tabc (type)".
	 */
	private String identifiersToString(Set<Identifier> identifiers, String prefix, String separator)
	{
		StringBuilder result = new StringBuilder();

		for (Identifier identifier : identifiers)
		{
			if (result.length() > 0)
				result.append(separator);

			result.append(prefix);

			// One lookup is made per identifier on every call, so rendering large scopes costs one
			// resolve call per entry.
			String identifierFriendlyName = schedulerApplication.getUtilResource().resolveId(
					identifier.getIdentifierName(), identifier.getIdentifierType());

			if (identifierFriendlyName != null)
			{
				result.append(identifierFriendlyName);
			} else
			{
				result.append(identifier.getIdentifierName());
			}

			result.append(" (");
			result.append(identifier.getIdentifierType());
			result.append(")");

			if (identifierFriendlyName != null)
			{
				result.append(" ");
				result.append(identifier.getIdentifierName());
			}

		}

		return result.toString();
	}

	/**
	 * Uses the enum name(), so the text does not depend on any toString override. For example,
	 * {VIEW, MODIFY} with a tab prefix and newline separator gives "\tVIEW\n\tMODIFY", in the
	 * set's iteration order.
	 */
	private String permissionsToString(Set<Permission> permissions, String prefix, String separator)
	{
		StringBuilder result = new StringBuilder();

		for (Permission permission : permissions)
		{
			if (result.length() > 0)
				result.append(separator);

			result.append(prefix);
			result.append(permission.name());
		}

		return result.toString();
	}

	/**
	 * Returns the cached instance itself rather than a copy as getPolicies does, or null for an
	 * unknown id.
	 */
	public SecurityPolicy getPolicy(String policyId)
	{
		return this.policies.get(policyId);
	}

	/**
	 * Scopes a notification rule by the RESOURCES group, the all-rules group and its own id. A
	 * policy naming any of the three gives the user its permissions on this rule.
	 */
	public NotificationRule setUserPermissions(BearerUser user, NotificationRule notificationRule)
	{
		NotificationRule response = notificationRule.clone();
		// Replacing the set on the clone drops any permissions that the source object already
		// carried, so only freshly computed ones are returned. The same step opens most overloads
		// below.
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
		scopeIdentifiers.add(new Identifier(IdentifierType.NOTIFICATION_RULE_ID, notificationRule.getId()));
		// getPermissions returns a fresh set, so addAll here never shares a set with the cache.
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * A licence has no per-instance id, so only the RESOURCES and licence built-in scopes are
	 * consulted.
	 */
	public SelmevikLicence setUserPermissions(BearerUser user, SelmevikLicenceModel selmevikLicense)
	{
		SelmevikLicence response = new SelmevikLicence(selmevikLicense);
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SELMEVIK_LICENCE));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Blanks masked or protected workflow parameter values on the returned copy, then scopes the
	 * profile by RESOURCES, the all-profiles group and its id.
	 */
	public ExecutionProfile setUserPermissions(BearerUser user, ExecutionProfileModel executionProfileModel)
	{
		ExecutionProfile response = new ExecutionProfile(executionProfileModel);
		Map<String, String> workflowParameters = response.getWorkflowParameters();
		Set<Identifier> scopeIdentifiers;
		for (String parameterName : workflowParameters.keySet())
		{
			// The StaticParameter is built from the name with an empty value, so whether a value
			// is blanked depends only on the parameter name.
			StaticParameter staticParameter = new StaticParameter(parameterName, "");
			if (staticParameter.isEffectiveTypeMaskedOrProtected())
			{
				// Replacing the value of an existing key does not change the map's structure, so
				// this is allowed while iterating keySet.
				workflowParameters.put(parameterName, null);
			}
		}

		response.setUserPermissions(new HashSet<Permission>());
		// For Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers
				.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
		scopeIdentifiers.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, executionProfileModel.getId()));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Every user gets whatever the ALL_API_KEYS scope grants. Only the key's owner also gets the
	 * API_KEYS scope. The default policy leaves out ALL_API_KEYS, so under that policy alone a
	 * user holds permissions only on their own keys.
	 */
	public ApiKey setUserPermissions(BearerUser user, ApiKey apiKey)
	{
		ApiKey response = apiKey.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For API Keys
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_API_KEYS));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		// Ownership is decided by comparing the bearer's single identifier string with the key's
		// user field.
		if (user.getIdentifier().equals(apiKey.getUser()))
		{

			scopeIdentifiers = new HashSet<Identifier>();
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));
			response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		}

		return response;
	}

	/**
	 * Same owner rule as the plain ApiKey overload, applied to the variant that carries the
	 * secret.
	 */
	public ApiKeyWithSecret setUserPermissions(BearerUser user, ApiKeyWithSecret apiKey)
	{
		ApiKeyWithSecret response = apiKey.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For API Keys
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_API_KEYS));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		if (user.getIdentifier().equals(apiKey.getUser()))
		{

			scopeIdentifiers = new HashSet<Identifier>();
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));
			response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		}

		return response;
	}

	/**
	 * Webhooks are scoped only by the WEBHOOKS group. They have no per-webhook id and no RESOURCES
	 * membership, so a RESOURCES-only policy grants nothing here.
	 */
	public Webhook setUserPermissions(BearerUser user, Webhook webhook)
	{
		Webhook response = webhook.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Webhooks
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.WEBHOOKS));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Computes permissions as for other resources, then clears credentials on the returned copy.
	 * The service account password is always cleared, and further fields are cleared depending on
	 * the subtype.
	 */
	public UserService setUserPermissions(BearerUser user, UserService userService)
	{
		UserService response = userService.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
		scopeIdentifiers.add(new Identifier(IdentifierType.USER_SERVICE_ID, userService.getId()));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		// Cleared whatever the user's permissions are, so a user with MODIFY still never receives
		// the stored password from this method.
		response.setServiceAccountPassword(null);

		// The two instanceof checks are independent, so a type that matches both has all of its
		// token and secret fields cleared.
		if (response instanceof OidcUserService)
		{
			OidcUserService oidcResponse = (OidcUserService) response;
			oidcResponse.setClientSecret(null);
		}

		// This subtype holds an access token and a refresh token, and both are cleared.
		if (response instanceof MicrosoftUserService)
		{
			MicrosoftUserService purviewResponse = (MicrosoftUserService) response;
			purviewResponse.setAccessToken(null);
			purviewResponse.setRefreshToken(null);
		}

		return response;
	}

	/**
	 * A dataset linked to a notice event takes the permissions that the user has on that event.
	 * The event in turn derives them from its notice and legal hold. The result is empty when
	 * there is no event id or the event is not found.
	 */
	public Set<Permission> getNoticeDatasetPermissions(BearerUser user, Dataset dataset)
	{
		Set<Permission> permissions = new HashSet<Permission>();
		if (dataset.getNoticeEventId() != null)
		{
			NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao()
					.getNoticeEvent(dataset.getNoticeEventId());
			if (noticeEvent != null)
				permissions.addAll(setUserPermissions(user, noticeEvent).getUserPermissions());
		}

		return permissions;
	}

	/**
	 * Data repositories are scoped by RESOURCES, the all-repositories group and their id. The
	 * storage account key is then cleared on the returned copy.
	 */
	public DataRepository setUserPermissions(BearerUser user, DataRepository dataRepository)
	{
		DataRepository response = dataRepository.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Data Repositories
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.DATA_REPOSITORY_ID, dataRepository.getId()));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		// The copy may have no storage account, hence the null check.
		AzureStorageAccount azureStorageAccount = response.getAzureStorageAccount();
		if (azureStorageAccount != null)
		{
			azureStorageAccount.setAccountKey(null);
		}

		return response;
	}

	/**
	 * SMTP servers are scoped like the other RESOURCES entries, by the group, the all-SMTP group
	 * and their own id.
	 */
	public SmtpServer setUserPermissions(BearerUser user, SmtpServerModel smtpServerModel)
	{
		SmtpServer response = new SmtpServer(smtpServerModel);
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_SMTP_SERVERS));
		scopeIdentifiers.add(new Identifier(IdentifierType.SMTP_SERVER_ID, smtpServerModel.getId()));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Combines two permission sets: one from the type-level LEGAL_HOLDS scope (which the user's
	 * participation in the hold can extend) and one from the parent client, matter and pools. VIEW
	 * and VIEW_SENSITIVE need both sets. MANAGE needs only the hold set and brings VIEW with it.
	 * MODIFY and CREATE need the hold set plus MODIFY or MODIFY_CHILDREN on the parent. RESPOND
	 * comes from the hold set.
	 */
	public LegalHold setUserPermissions(BearerUser user, LegalHold legalHold)
	{
		LegalHold result = legalHold.clone();

		Set<Permission> permissions = new HashSet<Permission>();

		// Scoping by LEGAL_HOLDS rather than the hold's id means a type-level policy is needed.
		// The default policy excludes this scope, so it alone never grants hold permissions.
		Set<Identifier> scopeIdentifiers = new HashSet<>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));

		Set<Identifier> parentScopeIdentifiers = new HashSet<>();
		parentScopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		parentScopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, result.getClientId()));
		parentScopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, result.getMatterId()));

		// The hold's matter is looked up to add the matter's own client id, which lets a policy
		// scoped to all matters of a client reach the hold.
		Matter matter = schedulerApplication.getClientResource().getMatter(result.getMatterId());

		if (matter != null)
			parentScopeIdentifiers
					.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));

		// ALL_CLIENT_POOLS is added only when the client belongs to at least one pool, so a client
		// in no pool is not reached by a policy scoped to all pools.
		for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(result.getClientId()))
		{
			parentScopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
			parentScopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		}

		// Both sets are new TreeSets from getPermissions, so adding participation-based
		// permissions below changes only these local sets.
		Set<Permission> legalHoldPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);
		Set<Permission> parentPermissions = getPermissions(user.getIdentifiers(), parentScopeIdentifiers);

		// Default to the user being released, and set to false if they are active on
		// any custodian
		boolean isUserReleased = true;
		// if the legal hold is not silent
		if (legalHold.getSilent() != Boolean.TRUE)
		{
			// When the hold is silent or the user has no custodian participation, isUserReleased
			// stays true.
			List<LegalHoldParticipation> currentUserParticipations = schedulerApplication
					.getSchedulerConfigurationDao().getUserLegalHoldParticipations(legalHold.getId(), user.getId());

			for (LegalHoldParticipation participationModel : currentUserParticipations)
			{
				// An administrator participation gives MANAGE only while the hold's state is in
				// manageStates, so an administrator loses management once the hold leaves those
				// states.
				if (participationModel.getRole() == LegalHoldRole.ADMINISTRATOR
						&& LegalHold.manageStates.contains(legalHold.getState()))
					legalHoldPermissions.add(Permission.MANAGE);
				// A custodian can respond only while the hold's state is in replyStates. Only
				// custodian participations are checked for release.
				if (participationModel.getRole() == LegalHoldRole.CUSTODIAN
						&& LegalHold.replyStates.contains(legalHold.getState()))
				{
					legalHoldPermissions.add(Permission.RESPOND);

					// A single custodian participation that is not released is enough to mark the
					// user as not released.
					if (participationModel.getCustodianState() != CustodianState.RELEASED)
						isUserReleased = false;
				}
			}
		}

		// Example: a policy grants VIEW on LEGAL_HOLDS but the user has no VIEW on the client or
		// matter, and is an unreleased custodian in a reply state. Then the hold set is {RESPOND,
		// VIEW} and the parent set is empty, so the result is {RESPOND}.
		if (parentPermissions.contains(Permission.VIEW) && legalHoldPermissions.contains(Permission.VIEW))
			permissions.add(Permission.VIEW);

		// MANAGE, whether from a policy or from an administrator participation, also grants VIEW
		// without any parent-scope VIEW.
		if (legalHoldPermissions.contains(Permission.MANAGE))
		{
			permissions.add(Permission.VIEW);
			permissions.add(Permission.MANAGE);
		}

		if (parentPermissions.contains(Permission.VIEW_SENSITIVE)
				&& legalHoldPermissions.contains(Permission.VIEW_SENSITIVE))
			permissions.add(Permission.VIEW_SENSITIVE);

		// Either parent permission is enough, but the hold-level grant is still required for
		// MODIFY and CREATE.
		if (parentPermissions.contains(Permission.MODIFY)
				|| parentPermissions.contains(Permission.MODIFY_CHILDREN))
		{
			if (legalHoldPermissions.contains(Permission.MODIFY))
				permissions.add(Permission.MODIFY);

			if (legalHoldPermissions.contains(Permission.CREATE))
				permissions.add(Permission.CREATE);
		}

		if (legalHoldPermissions.contains(Permission.RESPOND))
			permissions.add(Permission.RESPOND);

		// The set is assigned before the field-clearing below so that the check can read it.
		result.setUserPermissions(permissions);

		// Without VIEW, for example for a custodian who only responds, the configuration, audit
		// and parameter fields are cleared on the returned copy.
		if (!permissions.contains(Permission.VIEW))
		{
			result.setCreatedBy(null);
			result.setCreatedDate(null);
			result.setLastChangedBy(null);
			result.setLastChangedDate(null);
			result.setSchedulerUrl(null);
			result.setDataRepositoryId(null);
			result.setSmtpServerId(null);
			result.setEnableLoginLinks(null);
			result.setCollectionConfigurations(null);
			result.setParameters(null);

			// if the user is released on all participations of this legal hold
			if (isUserReleased)
			{
				// if you can respond, you can see that you are released if you are released
				// from all participations attached to this legal hold
				if (permissions.contains(Permission.RESPOND))
					result.setState(LegalHoldState.RELEASED);
			}

		}

		return result;
	}

	/**
	 * A notice takes its legal hold's permissions, with MANAGE dropped whenever RESPOND is
	 * present. The result is empty when the hold is not found.
	 */
	public Notice setUserPermissions(BearerUser user, Notice noticeModel)
	{
		Notice response = noticeModel.clone();
		Set<Permission> permissions = new HashSet<Permission>();
		// This goes through the legal hold resource, so the hold is read fresh and then passed
		// through the full hold computation.
		LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
		if (legalHold != null)
		{
			Set<Permission> legalHoldPermissions = setUserPermissions(user, legalHold).getUserPermissions();
			permissions.addAll(legalHoldPermissions);
		}
		// A user who is both an administrator and a custodian therefore ends up with RESPOND but
		// not MANAGE on the notice.
		if (permissions.contains(Permission.RESPOND))
			permissions.remove(Permission.MANAGE);

		response.setUserPermissions(permissions);
		return response;
	}

	/**
	 * A user notice keeps the hold's permissions except MODIFY. RESPOND is kept only when the
	 * notice belongs to the requesting user. MANAGE is dropped if RESPOND survives.
	 */
	public UserNotice setUserPermissions(BearerUser user, UserNotice userNotice)
	{
		UserNotice response = userNotice.clone();
		Set<Permission> permissions = new HashSet<Permission>();

		Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(userNotice.getNoticeId());
		if (noticeModel != null)
		{
			LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
			if (legalHold != null)
			{
				Set<Permission> legalHoldPermissions = setUserPermissions(user, legalHold).getUserPermissions();
				permissions.addAll(legalHoldPermissions);
				// MODIFY is removed only inside the found-hold branch. If the notice or hold is
				// missing the set is already empty, so there is nothing to remove.
				permissions.remove(Permission.MODIFY);
			}
		}

		// This step runs before the MANAGE check. For example, an administrator-custodian viewing
		// someone else's notice loses RESPOND and therefore keeps MANAGE.
		if (!response.getUserId().equals(user.getId()))
			permissions.remove(Permission.RESPOND);

		if (permissions.contains(Permission.RESPOND))
			permissions.remove(Permission.MANAGE);

		response.setUserPermissions(permissions);
		return response;
	}

	/**
	 * Applies the same rules as the user notice overload: the hold's permissions without MODIFY,
	 * RESPOND only for the event's own user, and no MANAGE alongside RESPOND.
	 */
	public NoticeEvent setUserPermissions(BearerUser user, NoticeEvent noticeEvent)
	{
		NoticeEvent response = noticeEvent.clone();
		Set<Permission> permissions = new HashSet<Permission>();
		Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());
		if (noticeModel != null)
		{
			LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());
			if (legalHold != null)
			{
				Set<Permission> legalHoldPermissions = setUserPermissions(user, legalHold).getUserPermissions();
				permissions.addAll(legalHoldPermissions);
				permissions.remove(Permission.MODIFY);
			}
		}

		// A non-null user id on the event is assumed here, because equals is called on it.
		if (!response.getUserId().equals(user.getId()))
			permissions.remove(Permission.RESPOND);

		if (permissions.contains(Permission.RESPOND))
			permissions.remove(Permission.MANAGE);

		response.setUserPermissions(permissions);
		return response;
	}

	/**
	 * A comment inherits its event's permissions. Its author gets MODIFY as well, even when the
	 * event cannot be found.
	 */
	public NoticeComment setUserPermissions(BearerUser user, NoticeComment noticeComment)
	{
		NoticeComment response = noticeComment.clone();
		Set<Permission> permissions = new HashSet<Permission>();

		NoticeEvent noticeEvent = schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeComment.getNoticeEventId());
		if (noticeEvent != null)
		{
			Set<Permission> noticeEventPermissions = setUserPermissions(user, noticeEvent).getUserPermissions();
			permissions.addAll(noticeEventPermissions);
		}

		// MODIFY is added after the inherited set, so the author can always edit their own
		// comment, even though the event path removed MODIFY.
		if (noticeComment.getUserId().equals(user.getId()))
			permissions.add(Permission.MODIFY);

		response.setUserPermissions(permissions);
		return response;
	}

	/**
	 * Notice templates are scoped by RESOURCES, the all-templates group and their own id.
	 */
	public NoticeTemplate setUserPermissions(BearerUser user, NoticeTemplate noticeTemplate)
	{
		NoticeTemplate response = noticeTemplate.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Notice Templates
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
		scopeIdentifiers.add(new Identifier(IdentifierType.NOTICE_TEMPLATE_ID, noticeTemplate.getId()));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Starts from the permissions on the schedule's job scope, then lets each dependency check
	 * remove SUBMIT_JOB and MODIFY. The SCHEDULES group finally limits VIEW, MODIFY and
	 * SUBMIT_JOB. Permissions only shrink after the first step, so the result is never larger than
	 * the job-scope set.
	 */
	public Schedule setUserPermissions(BearerUser user, Schedule schedule)
	{
		Schedule response = schedule.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> submittedJobIdentifiers;
		Set<Identifier> resourceIdentifiers;

		// For Jobs
		submittedJobIdentifiers = new HashSet<Identifier>();
		// When the matter comes from the trigger it is unknown in advance, so only ALL_CLIENTS is
		// checked.
		if (schedule.getSameMatterAsTriggerMatter() != null
				&& schedule.getSameMatterAsTriggerMatter().booleanValue())
		{
			submittedJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		} else if (schedule.getClientId() == null)
		{
			// Schedules without a client fall under UNASSIGNED_CLIENT
			submittedJobIdentifiers
					.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
		} else
		{
			// Example: policy A grants {VIEW, MODIFY, SUBMIT_JOB} on CLIENT_ID c, and policy B
			// grants {VIEW, SUBMIT_JOB} on ALL_LIBRARIES and SCHEDULES. A schedule for client c
			// with workflow w and no profile, pool or trigger starts with {MODIFY, SUBMIT_JOB,
			// VIEW}. The library check passes through B. The SCHEDULES set has no MODIFY, so the
			// result is {SUBMIT_JOB, VIEW}.
			submittedJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
			submittedJobIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, schedule.getClientId()));
			for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(schedule.getClientId()))
			{
				submittedJobIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
				submittedJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
			}
			submittedJobIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, schedule.getMatterId()));
			Matter matter = schedulerApplication.getClientResource().getMatter(schedule.getMatterId());

			// The matter's own client id is added as CLIENT_ID_MATTERS, so policies scoped to all
			// matters of that client apply.
			if (matter != null)
				submittedJobIdentifiers.add(
						new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));
		}
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), submittedJobIdentifiers));

		// For Libraries
		resourceIdentifiers = new HashSet<Identifier>();
		// The trigger-supplied workflow and the no-workflow cases both consult only ALL_LIBRARIES.
		// A fixed workflow also offers its library and workflow ids, and SUBMIT_JOB on any of them
		// passes the check.
		if (schedule.getSameWorkflowTemplateAsTriggerMatter() != null
				&& schedule.getSameWorkflowTemplateAsTriggerMatter().booleanValue())
		{
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		} else if (schedule.getLibraryWorkflowId() == null)
		{
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		} else
		{
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
			resourceIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, schedule.getLibraryId()));
			resourceIdentifiers
					.add(new Identifier(IdentifierType.WORKFLOW_ID, schedule.getLibraryWorkflowId()));
		}
		// Failing the library check removes both SUBMIT_JOB and MODIFY, because editing a schedule
		// is treated the same as submitting its job here.
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.SUBMIT_JOB))
		{
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
			response.getUserPermissions().remove(Permission.MODIFY);
		}

		// For Execution Profiles
		resourceIdentifiers = new HashSet<Identifier>();
		// With a trigger-supplied profile, only ALL_EXECUTION_PROFILES is checked. With a
		// non-empty profile id, that id and RESOURCES are also offered. When neither applies, no
		// profile check is made.
		if (schedule.getSameExecutionProfileAsTriggerMatter() != null
				&& schedule.getSameExecutionProfileAsTriggerMatter())
		{
			resourceIdentifiers
					.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
					Permission.SUBMIT_JOB))
			{
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}
		} else if (schedule.getExecutionProfileId() != null && schedule.getExecutionProfileId().length() > 0)
		{
			// RESOURCES is offered alongside the profile id, so a policy scoped to RESOURCES with
			// SUBMIT_JOB satisfies this check.
			resourceIdentifiers
					.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
			resourceIdentifiers
					.add(new Identifier(IdentifierType.EXECUTION_PROFILE_ID, schedule.getExecutionProfileId()));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
					Permission.SUBMIT_JOB))
			{
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}
		}

		// For Resource Pools
		resourceIdentifiers = new HashSet<Identifier>();
		// Pools are checked in the same way as profiles, with an extra rule. A user without MODIFY
		// on the pool scope sees a HIGHEST priority lowered to HIGH on the returned copy.
		if (schedule.getSameResourcePoolIdAsTriggerMatter() != null
				&& schedule.getSameResourcePoolIdAsTriggerMatter())
		{
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
					Permission.SUBMIT_JOB))
			{
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}

			// Only the copy's priority changes. The stored schedule keeps HIGHEST.
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
					Permission.MODIFY) && schedule.getPriority() != null
					&& schedule.getPriority() == Priority.HIGHEST)
				response.setPriority(Priority.HIGH);
		} else if (schedule.getResourcePoolId() != null && schedule.getResourcePoolId().length() > 0)
		{
			resourceIdentifiers
					.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
			resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, schedule.getResourcePoolId()));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
					Permission.SUBMIT_JOB))
			{
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}

			if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
					Permission.MODIFY) && schedule.getPriority() != null
					&& schedule.getPriority() == Priority.HIGHEST)
				response.setPriority(Priority.HIGH);
		}

		// For Schedule Job Trigger
		Set<Identifier> triggerJobIdentifiers = new HashSet<Identifier>();
		// Schedules driven by an event trigger need VIEW on ALL_CLIENTS, otherwise SUBMIT_JOB and
		// MODIFY are removed. No per-client scope is offered for the trigger.
		if (schedule.getEventTrigger() != null)
		{
			triggerJobIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));

			Set<Permission> triggerJobPermissions = getPermissions(user.getIdentifiers(), triggerJobIdentifiers);
			if (!triggerJobPermissions.contains(Permission.VIEW))
			{
				response.getUserPermissions().remove(Permission.SUBMIT_JOB);
				response.getUserPermissions().remove(Permission.MODIFY);
			}

		}

		// For Schedules
		Set<Identifier> scheduleIdentifiers = new HashSet<Identifier>();
		// The SCHEDULES group acts as a final filter, and none of its permissions are added. For
		// example, SCHEDULES granting only VIEW leaves the schedule view-only, whatever the job
		// scope gave.
		scheduleIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCHEDULES));
		Set<Permission> schedulePermissions = getPermissions(user.getIdentifiers(), scheduleIdentifiers);
		// Missing VIEW here also removes VIEW itself, so the schedule becomes invisible even when
		// its client is visible.
		if (!schedulePermissions.contains(Permission.VIEW))
		{
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
			response.getUserPermissions().remove(Permission.MODIFY);
			response.getUserPermissions().remove(Permission.VIEW);
		}
		if (!schedulePermissions.contains(Permission.MODIFY))
			response.getUserPermissions().remove(Permission.MODIFY);
		if (!schedulePermissions.contains(Permission.SUBMIT_JOB))
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);

		return response;
	}

	/**
	 * A client gets the permissions from its own scope plus those inherited from the pools it
	 * belongs to. MODIFY_CHILDREN on a pool turns into MODIFY. If VIEW or SUBMIT_JOB is still
	 * missing, permissions on any of its matters can supply them.
	 */
	public Client setUserPermissions(BearerUser user, Client client)
	{
		Client response = client.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Permission> permissions;
		Set<Permission> parentPermissions;
		Set<Identifier> scopeIdentifiers;

		// For this Client
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, client.getId()));
		permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// With no pools the scope set stays empty, and getPermissions then returns an empty set
		// because no policy can match an empty scope.
		scopeIdentifiers = new HashSet<Identifier>();
		for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(client.getId()))
		{
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		}
		parentPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		/* VIEW_NON_RECURSIVE only applies to the direct parents */
		parentPermissions.remove(Permission.VIEW_NON_RECURSIVE);

		// VIEW_NON_RECURSIVE from the client's own scope is kept. Only the copy inherited from
		// pools is removed above.
		permissions.addAll(parentPermissions);
		if (parentPermissions.contains(Permission.MODIFY_CHILDREN))
			permissions.add(Permission.MODIFY);

		// Matters are only fetched when they could add something. A user who holds both VIEW and
		// SUBMIT_JOB already skips the lookup.
		if (!permissions.contains(Permission.VIEW) || !permissions.contains(Permission.SUBMIT_JOB))
		{
			Collection<Matter> matters = schedulerApplication.getClientResource().getClientMatters(client.getId());
			scopeIdentifiers = new HashSet<Identifier>();
			// CLIENT_ID_MATTERS and every matter id are offered together. VIEW on a single matter
			// is enough to make its client visible, which is how a matter-only user can see the
			// client.
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, client.getId()));
			for (Matter matter : matters)
				scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, matter.getId()));
			Set<Permission> matterPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);
			// Only VIEW and SUBMIT_JOB are lifted from matters, never MODIFY, so matter rights
			// never let a user edit the client.
			if (matterPermissions.contains(Permission.VIEW))
				permissions.add(Permission.VIEW);
			if (matterPermissions.contains(Permission.SUBMIT_JOB))
				permissions.add(Permission.SUBMIT_JOB);
		}

		response.getUserPermissions().addAll(permissions);

		return response;
	}

	/**
	 * Pools are scoped by the all-pools group and their own id. VIEW_NON_RECURSIVE on a pool
	 * counts as VIEW on the pool itself. The client and matter overloads strip it from what they
	 * inherit, so it stops at the pool.
	 */
	public ClientPool setUserPermissions(BearerUser user, ClientPool clientPool)
	{
		ClientPool response = clientPool.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers;
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPool.getId()));
		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// For example, VIEW_NON_RECURSIVE on pool P makes P visible here but gives its clients
		// nothing.
		if (permissions.contains(Permission.VIEW_NON_RECURSIVE))
			permissions.add(Permission.VIEW);

		response.getUserPermissions().addAll(permissions);

		return response;
	}

	/**
	 * Takes the matter's own permissions (its id, and all matters of its client) and adds its
	 * parents' permissions (ALL_CLIENTS, client id, pools) without VIEW_NON_RECURSIVE.
	 * MODIFY_CHILDREN on a parent becomes MODIFY. For example, VIEW on CLIENT_ID c gives VIEW on
	 * every matter of c, while VIEW_NON_RECURSIVE on c gives none.
	 */
	public Matter setUserPermissions(BearerUser user, Matter matter)
	{
		Matter response = matter.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Permission> permissions;
		Set<Permission> parentPermissions;
		Set<Identifier> scopeIdentifiers;

		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, matter.getId()));
		// A matter without a client gets only its MATTER_ID scope from its own identifiers, and
		// only ALL_CLIENTS from its parents.
		if (matter.getClientId() != null)
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));

		permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		scopeIdentifiers = new HashSet<Identifier>();
		// ALL_CLIENTS is offered even when there is no client id, so an all-clients policy still
		// reaches a matter that has no client.
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (matter.getClientId() != null)
		{
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, matter.getClientId()));
			for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(matter.getClientId()))
			{
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
			}
		}

		parentPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		/* VIEW_NON_RECURSIVE only applies to the DIRECT parent(s) (e.g., Clients) */
		parentPermissions.remove(Permission.VIEW_NON_RECURSIVE);

		permissions.addAll(parentPermissions);

		// The check reads parentPermissions, so MODIFY_CHILDREN granted on the matter itself does
		// not become MODIFY here.
		if (parentPermissions.contains(Permission.MODIFY_CHILDREN))
			permissions.add(Permission.MODIFY);

		response.getUserPermissions().addAll(permissions);
		return response;
	}

	/**
	 * A dataset takes the permissions that its matter's overload computes, which already include
	 * client and pool inheritance. It is empty when the matter is not found.
	 */
	public Dataset setUserPermissions(BearerUser user, Dataset dataset)
	{
		Dataset response = dataset.clone();
		Set<Permission> permissions = new HashSet<Permission>();

		Matter matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
		if (matter != null)
		{
			// VIEW_NON_RECURSIVE on the matter is in this set and is removed just below, so it
			// does not reach the matter's datasets.
			Set<Permission> parentPermissions = setUserPermissions(user, matter).getUserPermissions();

			/* VIEW_NON_RECURSIVE only applies to the DIRECT parent(s) (e.g., Matters) */
			parentPermissions.remove(Permission.VIEW_NON_RECURSIVE);

			// MODIFY_CHILDREN on the matter becomes MODIFY on the dataset, one level further down
			// than the matter overload handles.
			permissions.addAll(parentPermissions);
			if (parentPermissions.contains(Permission.MODIFY_CHILDREN))
				permissions.add(Permission.MODIFY);

		}
		response.setUserPermissions(permissions);
		return response;
	}

	/**
	 * Libraries follow the client pattern. They are scoped by ALL_LIBRARIES and their own id, and
	 * VIEW or SUBMIT_JOB granted on any of their workflows is lifted to the library.
	 */
	public WorkflowLibrary setUserPermissions(BearerUser user, WorkflowLibrary workflowLibrary)
	{
		WorkflowLibrary response = new WorkflowLibrary(workflowLibrary);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Permission> permissions;
		Set<Identifier> scopeIdentifiers;

		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, workflowLibrary.getId()));
		permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// The workflows are only fetched when VIEW or SUBMIT_JOB is still missing.
		if (!permissions.contains(Permission.VIEW) || !permissions.contains(Permission.SUBMIT_JOB))
		{
			Collection<Workflow> libraryWorkflows = schedulerApplication.getLibraryResource()
					.getLibraryWorkflows(workflowLibrary.getId());
			scopeIdentifiers = new HashSet<Identifier>();
			for (Workflow libraryWorkflow : libraryWorkflows)
				scopeIdentifiers.add(new Identifier(IdentifierType.WORKFLOW_ID, libraryWorkflow.getId()));
			Set<Permission> matterPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);
			if (matterPermissions.contains(Permission.VIEW))
				permissions.add(Permission.VIEW);
			if (matterPermissions.contains(Permission.SUBMIT_JOB))
				permissions.add(Permission.SUBMIT_JOB);
		}
		response.getUserPermissions().addAll(permissions);
		return response;
	}

	/**
	 * The workflow's own scope (ALL_LIBRARIES, its library id, its id) covers everything in the
	 * parent scope, so the second query differs only in leaving out the workflow id.
	 * MODIFY_CHILDREN granted on the library becomes MODIFY on the workflow.
	 */
	public Workflow setUserPermissions(BearerUser user, Workflow workflow)
	{
		Workflow response = workflow.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Permission> permissions;
		Set<Permission> parentPermissions;

		// this workflow
		Set<Identifier> scopeIdentifiers;
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, workflow.getLibraryId()));
		scopeIdentifiers.add(new Identifier(IdentifierType.WORKFLOW_ID, workflow.getId()));
		permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// parent library
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, workflow.getLibraryId()));
		// The parent query is separate so that VIEW_NON_RECURSIVE and MODIFY_CHILDREN can be
		// handled on the library's permissions alone.
		parentPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		/* VIEW_NON_RECURSIVE only applies to the DIRECT parent(s) (e.g., Libraries) */
		parentPermissions.remove(Permission.VIEW_NON_RECURSIVE);

		permissions.addAll(parentPermissions);
		if (parentPermissions.contains(Permission.MODIFY_CHILDREN))
			permissions.add(Permission.MODIFY);

		response.getUserPermissions().addAll(permissions);
		return response;
	}

	/**
	 * Security policies are scoped only by the SECURITY group, so rights over one policy are
	 * rights over all.
	 */
	public SecurityPolicy setUserPermissions(BearerUser user, SecurityPolicy securityPolicy)
	{
		SecurityPolicy response = new SecurityPolicy(securityPolicy);
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Security Settings
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Resource pools are scoped by RESOURCES, the all-pools group and their id.
	 */
	public ResourcePool setUserPermissions(BearerUser user, ResourcePoolModel resourcePool)
	{
		ResourcePool response = new ResourcePool(resourcePool);
		response.setUserPermissions(new HashSet<Permission>());

		Set<Identifier> scopeIdentifiers;
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
		scopeIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, resourcePool.getId()));

		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));
		return response;
	}

	/**
	 * An engine gets the permissions from RESOURCES plus every pool that lists it. Engines with a
	 * cloud instance tag never keep MODIFY.
	 */
	public Engine setUserPermissions(BearerUser user, EngineModel engineModel)
	{
		Engine response = new Engine(engineModel);
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For the Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

		// Add resources pools to the scope
		for (ResourcePoolModel resourcePool : schedulerApplication.getResourcePoolResource().getResourcePools())
		{
			// Every pool is scanned on each call. A pool with null engine ids is skipped rather
			// than treated as containing the engine.
			Set<String> engineIds = resourcePool.getEngineIds();
			if (engineIds != null && engineIds.contains(engineModel.getId()))
			{
				// ALL_CLIENT_POOLS-style logic: the all-pools group is offered only when the
				// engine belongs to at least one pool.
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
				scopeIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, resourcePool.getId()));
			}
		}

		// The TagsUtil check runs after the union, so no policy can restore MODIFY on a tagged
		// engine.
		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// Engines with a cloud instance tag are not modifiable
		if (TagsUtil.hasTag(TagsUtil.CLOUD_INSTANCE_ID, engineModel.getTags()))
			permissions.remove(Permission.MODIFY);

		response.getUserPermissions().addAll(permissions);

		return response;
	}

	/**
	 * Servers are scoped only by RESOURCES. A cloud instance tag removes MODIFY after the union,
	 * as for engines.
	 */
	public Server setUserPermissions(BearerUser user, Server server)
	{
		Server response = new Server(server);
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For the Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

		Set<Permission> permissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);

		// Servers with a cloud instance tag are not modifiable
		if (TagsUtil.hasTag(TagsUtil.CLOUD_INSTANCE_ID, server.getTags()))
			permissions.remove(Permission.MODIFY);

		response.getUserPermissions().addAll(permissions);
		return response;
	}

	/**
	 * License sources are scoped by RESOURCES, their all-sources group and their own id.
	 */
	public NuixLicenseSource setUserPermissions(BearerUser user, NuixLicenseSourceModel nuixLicenseSource)
	{
		NuixLicenseSource response = new NuixLicenseSource(nuixLicenseSource);
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For the Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NUIX_LICENSE_SOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.NUIX_LICENCE_SOURCE_ID, nuixLicenseSource.getId()));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Wraps a clone of the model, so setting permissions on the response does not touch the passed
	 * model object.
	 */
	public EccProfile setUserPermissions(BearerUser user, EccProfileModel eccProfile)
	{
		EccProfile response = new EccProfile(eccProfile.clone());
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For the Resources
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
		scopeIdentifiers.add(new Identifier(IdentifierType.ECC_PROFILE_ID, eccProfile.getId()));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * A collection gets VIEW only when both its client or matter scope and the COLLECTIONS group
	 * grant VIEW. MODIFY needs that VIEW, MODIFY or MODIFY_CHILDREN on the scope, and MODIFY on
	 * COLLECTIONS. No other permission is ever set.
	 */
	public com.selmevik.automate.utils.models.api.collection.Collection setUserPermissions(BearerUser user,
			com.selmevik.automate.utils.models.api.collection.Collection collection)
	{
		com.selmevik.automate.utils.models.api.collection.Collection response = collection.clone();
		response.setUserPermissions(new HashSet<Permission>());

		Set<Permission> scopeIdentifierPermissions;
		Set<Permission> resourceIdentifierPermissions;

		Set<Identifier> scopeIdentifiers;
		Set<Identifier> resourceIdentifiers;

		// Handle scope first
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, response.getClientId()));

		// Each containing pool adds its id, and ALL_CLIENT_POOLS is added only when at least one
		// pool exists.
		for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(response.getClientId()))
		{
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		}

		// Add in the matter identifier
		scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, response.getMatterId()));
		Matter matter = schedulerApplication.getClientResource().getMatter(response.getMatterId());

		if (matter != null)
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));

		// COLLECTIONS is queried separately because it is a type-level gate that combines with the
		// scope by intersection, not by union. The default policy excludes it, so that policy
		// alone never grants collection access.
		resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.COLLECTIONS));

		scopeIdentifierPermissions = getPermissions(user.getIdentifiers(), scopeIdentifiers);
		resourceIdentifierPermissions = getPermissions(user.getIdentifiers(), resourceIdentifiers);

		// For example, VIEW and MODIFY on CLIENT_ID c with only VIEW on COLLECTIONS gives {VIEW}.
		// Adding MODIFY on COLLECTIONS gives {VIEW, MODIFY}.
		if (scopeIdentifierPermissions.contains(Permission.VIEW)
				&& resourceIdentifierPermissions.contains(Permission.VIEW))
		{
			response.getUserPermissions().add(Permission.VIEW);

			// If you are allowed to modify the parent or the children within the scope AND
			// the resource, then you can modify this
			if (scopeIdentifierPermissions.contains(Permission.MODIFY)
					|| scopeIdentifierPermissions.contains(Permission.MODIFY_CHILDREN))
			{
				if (resourceIdentifierPermissions.contains(Permission.MODIFY))
					response.getUserPermissions().add(Permission.MODIFY);
			}
		}

		return response;
	}

	/**
	 * Collection templates have no per-template id, so RESOURCES and the all-templates group
	 * decide for every template.
	 */
	public CollectionTemplate setUserPermissions(BearerUser user, CollectionTemplate template)
	{
		CollectionTemplate response = template.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Collection Templates set permissions
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_COLLECTION_TEMPLATES));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Uses the same parent and COLLECTIONS split as the legal hold overload, without
	 * participation. VIEW and VIEW_SENSITIVE need both sets, and MODIFY and CREATE need the
	 * collection grant plus MODIFY or MODIFY_CHILDREN on the parent. Unlike the other collection
	 * overload, MODIFY does not depend on VIEW here.
	 */
	public PurviewCollection setUserPermissions(BearerUser user, PurviewCollection purviewCollection)
	{
		PurviewCollection result = purviewCollection.clone();

		Set<Permission> permissions = new HashSet<Permission>();

		Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.COLLECTIONS));

		// The parent scope combines the client, matter, all-matters-of-client and pool
		// identifiers, in the same way as the legal hold overload.
		Set<Identifier> parentScopeIdentifiers = new HashSet<>();
		parentScopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		parentScopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, result.getClientId()));
		parentScopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, result.getMatterId()));

		Matter matter = schedulerApplication.getClientResource().getMatter(result.getMatterId());

		if (matter != null)
			parentScopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));

		for (String clientPoolId : schedulerApplication.getClientPoolResource().getPoolsContainingClientId(result.getClientId()))
		{
			parentScopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
			parentScopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
		}

		Set<Permission> collectionPermissions = getPermissions(user.getIdentifiers(), resourceIdentifiers);
		Set<Permission> parentPermissions = getPermissions(user.getIdentifiers(), parentScopeIdentifiers);

		if (parentPermissions.contains(Permission.VIEW) && collectionPermissions.contains(Permission.VIEW))
			permissions.add(Permission.VIEW);

		if (parentPermissions.contains(Permission.VIEW_SENSITIVE)
				&& collectionPermissions.contains(Permission.VIEW_SENSITIVE))
			permissions.add(Permission.VIEW_SENSITIVE);

		if (parentPermissions.contains(Permission.MODIFY) || parentPermissions.contains(Permission.MODIFY_CHILDREN))
		{
			if (collectionPermissions.contains(Permission.MODIFY))
				permissions.add(Permission.MODIFY);
			if (collectionPermissions.contains(Permission.CREATE))
				permissions.add(Permission.CREATE);
		}

		// Strip secrets from the returned copy
		if (result.getExportOptions() != null)
		{
			// The SAS token is cleared for every caller, including users with MODIFY.
			result.getExportOptions().setAzureStorageAccountSasToken(null);
		}
		if (result.getProcessingJobOptions() != null && result.getProcessingJobOptions().getParameters() != null)
		{
			for (Parameter parameter : result.getProcessingJobOptions().getParameters())
			{
				// Protected and masked job parameters lose their values on the returned copy.
				// Other parameters keep theirs.
				if (parameter.isProtected() || parameter.isMasked())
					parameter.setValue(null);
			}
		}

		result.setUserPermissions(permissions);
		return result;
	}

	public FileLibrary setUserPermissions(BearerUser user, FileLibrary library)
	{
		FileLibrary response = library.clone();
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For File Libraries
		scopeIdentifiers = new HashSet<Identifier>();
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
		scopeIdentifiers.add(new Identifier(IdentifierType.FILE_LIBRARY_ID, library.getId()));
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		return response;
	}

	/**
	 * Computes the same job permissions as the ProcessingJob overload but returns a JobModel copy,
	 * and does not resolve job names first.
	 */
	public JobModel setUserPermissionsInternal(BearerUser user, JobModel jobModel)
	{
		JobModel response = new JobModel(jobModel, true, false);
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Jobs
		scopeIdentifiers = new HashSet<Identifier>();
		// A job without a client is scoped only by UNASSIGNED_CLIENT. The default policy excludes
		// that group, so it alone grants nothing on such jobs.
		if (response.getClientId() == null)
		{
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
		} else
		{
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, response.getClientId()));
			for (String clientPoolId : schedulerApplication.getClientPoolResource()
					.getPoolsContainingClientId(response.getClientId()))
			{
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
			}
			scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, response.getMatterId()));
			Matter matter = schedulerApplication.getClientResource().getMatter(response.getMatterId());

			if (matter != null)
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));
		}
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		// For Libraries
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		// A job with no library workflow id is checked against ALL_LIBRARIES only. Otherwise
		// SUBMIT_JOB on ALL_LIBRARIES, its library or its workflow passes.
		if (jobModel.getLibraryWorkflowId() == null)
		{
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		} else
		{
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
			resourceIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, jobModel.getLibraryId()));
			resourceIdentifiers
					.add(new Identifier(IdentifierType.WORKFLOW_ID, jobModel.getLibraryWorkflowId()));
		}
		// Failing the library check removes SUBMIT_JOB and MODIFY but keeps VIEW, so the job stays
		// visible.
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.SUBMIT_JOB))
		{
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
			response.getUserPermissions().remove(Permission.MODIFY);
		}

		return response;
	}

	/**
	 * Builds the ProcessingJob form with job-scope permissions, then removes SUBMIT_JOB and MODIFY
	 * when the library check fails.
	 */
	public ProcessingJob setUserPermissions(BearerUser user, JobModel jobModel)
	{
		// Runs before the ProcessingJob is built from jobModel, so whatever it sets on the model
		// is present in the wrapper. It goes through the static application instance rather than
		// the injected field.
		SchedulerApplication.getInstance().getJobResource().resolveJobNames(jobModel);

		ProcessingJob response = new ProcessingJob(jobModel, true);
		response.setUserPermissions(new HashSet<Permission>());
		Set<Identifier> scopeIdentifiers;

		// For Jobs
		scopeIdentifiers = new HashSet<Identifier>();
		if (response.getClientId() == null)
		{
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
		} else
		{
			scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
			scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID, response.getClientId()));
			for (String clientPoolId : schedulerApplication.getClientPoolResource()
					.getPoolsContainingClientId(response.getClientId()))
			{
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_POOL_ID, clientPoolId));
				scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
			}
			scopeIdentifiers.add(new Identifier(IdentifierType.MATTER_ID, response.getMatterId()));
			Matter matter = schedulerApplication.getClientResource().getMatter(response.getMatterId());

			if (matter != null)
				scopeIdentifiers.add(new Identifier(IdentifierType.CLIENT_ID_MATTERS, matter.getClientId()));
		}
		response.getUserPermissions().addAll(getPermissions(user.getIdentifiers(), scopeIdentifiers));

		// For Libraries
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		if (jobModel.getLibraryWorkflowId() == null)
		{
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		} else
		{
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
			resourceIdentifiers.add(new Identifier(IdentifierType.LIBRARY_ID, jobModel.getLibraryId()));
			resourceIdentifiers
					.add(new Identifier(IdentifierType.WORKFLOW_ID, jobModel.getLibraryWorkflowId()));
		}
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers,
				Permission.SUBMIT_JOB))
		{
			response.getUserPermissions().remove(Permission.SUBMIT_JOB);
			response.getUserPermissions().remove(Permission.MODIFY);
		}

		return response;
	}

	/**
	 * The default template has a fixed id, so repeated calls overwrite the same stored policy
	 * instead of adding new ones.
	 */
	public SecurityPolicy createDefaultPolicy()
	{
		SecurityPolicy securityPolicy = getDefaultPolicy();
		addOrUpdatePolicy(securityPolicy);
		return securityPolicy;
	}

	/**
	 * The viewer and the other sample role templates get a random id each time, so every call
	 * stores another disabled copy.
	 */
	public SecurityPolicy createProcessingJobViewerPolicy()
	{
		SecurityPolicy securityPolicy = getProcessingJobViewerPolicy();
		addOrUpdatePolicy(securityPolicy);
		return securityPolicy;
	}

	public SecurityPolicy createProcessingJobSubmitterPolicy()
	{
		SecurityPolicy securityPolicy = getProcessingJobSubmitterPolicy();
		addOrUpdatePolicy(securityPolicy);
		return securityPolicy;
	}

	public SecurityPolicy createAdministratorPolicy()
	{
		SecurityPolicy securityPolicy = getAdministratorPolicy();
		addOrUpdatePolicy(securityPolicy);
		return securityPolicy;
	}

	public SecurityPolicy createSecurityAdministratorPolicy()
	{
		SecurityPolicy securityPolicy = getSecurityAdministratorPolicy();
		addOrUpdatePolicy(securityPolicy);
		return securityPolicy;
	}

	/**
	 * Removes all four stored parts, then the cache entry. An unknown id simply deletes nothing.
	 */
	public void deletePolicy(String policyId)
	{
		securityDao.deletePolicyInfo(policyId);
		securityDao.deletePolicyScope(policyId);
		securityDao.deletePolicyPrincipals(policyId);
		securityDao.deletePolicyPermissions(policyId);
		policies.remove(policyId);
	}

	/**
	 * Deletes all four stored parts first, so principals, scope entries or permissions dropped
	 * from the policy do not remain in storage. The same method works for a new policy, where the
	 * deletes find nothing.
	 */
	public void addOrUpdatePolicy(SecurityPolicy securityPolicy)
	{
		// Delete any policy information if it currently exist...
		securityDao.deletePolicyInfo(securityPolicy.getId());
		securityDao.deletePolicyPermissions(securityPolicy.getId());
		securityDao.deletePolicyPrincipals(securityPolicy.getId());
		securityDao.deletePolicyScope(securityPolicy.getId());

		// Only id, name, description and enabled are stored in the info row. Warnings are not
		// written here and are rebuilt by getPolicies for the default policy.
		PolicyInfoModel policyInfoModel = new PolicyInfoModel();
		policyInfoModel.setEnabled(securityPolicy.getEnabled());
		policyInfoModel.setDescription(securityPolicy.getDescription());
		policyInfoModel.setId(securityPolicy.getId());
		policyInfoModel.setName(securityPolicy.getName());

		securityDao.addPolicyInfo(policyInfoModel);

		// Add the principals
		for (Identifier principalIdentifier : securityPolicy.getPrincipals())
		{
			securityDao.addPolicyPrincipal(securityPolicy.getId(), principalIdentifier);
		}

		// Add the scopes
		for (Identifier scopeIdentifier : securityPolicy.getScope())
		{
			securityDao.addPolicyScope(securityPolicy.getId(), scopeIdentifier);
		}

		// Add the permissions
		for (Permission permission : securityPolicy.getPermissions())
		{
			securityDao.addPolicyPermission(securityPolicy.getId(), new PermissionWrapper(permission));
		}

		// The cache keeps the passed object itself, so later changes the caller makes to it show
		// up in permission checks without another write.
		this.policies.put(securityPolicy.getId(), securityPolicy);
	}

	/**
	 * Builds a disabled example policy with a random id that mixes several principal identifier
	 * types and several scope identifier types.
	 */
	private SecurityPolicy getSamplePolicy()
	{
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UUID.randomUUID().toString());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Sample Policy");
		securityPolicy.setDescription("This is a sample policy with different types of identifiers");

		Set<Identifier> principals = new LinkedHashSet<Identifier>();
		principals.add(
				new Identifier(IdentifierType.AZURE_GROUP_ID, "04097a83-5235-41a2-882c-38f3a04f7f01"));
		securityPolicy.setPrincipals(principals);
		principals.add(new Identifier(IdentifierType.AZURE_USERNAME, "pdoe@corp.example"));
		securityPolicy.setPrincipals(principals);
		principals.add(new Identifier(IdentifierType.UMS_USERNAME, "pdoe"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new LinkedHashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.LIBRARY_ID, "055c9300-be98-4087-bb7d-8bcd80a7e398"));
		scope.add(new Identifier(IdentifierType.MATTER_ID, "56ab9129-5fae-462e-808c-7c15a9cfcd1c"));
		scope.add(new Identifier(IdentifierType.WORKFLOW_ID, "89a436b8-944e-4357-91d6-bfdbf66ccd17"));
		scope.add(new Identifier(IdentifierType.CLIENT_ID, "9342f28d-f199-4940-a087-bdee6225b8cc"));

		scope.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, "5bff873b-f584-4c2c-9aaa-6ae7ff9e467f"));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new LinkedHashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.MODIFY);
		permissions.add(Permission.VIEW_SENSITIVE);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	/**
	 * Enabled for every authenticated user, with VIEW, MODIFY, SUBMIT_JOB and DOWNLOAD_LOGS on
	 * every built-in scope except four. It grants no CREATE, VIEW_SENSITIVE or MANAGE.
	 */
	private SecurityPolicy getDefaultPolicy()
	{
		SecurityPolicy securityPolicy = new SecurityPolicy();
		// getPolicies matches this exact id to re-add the unmodified-default warning.
		securityPolicy.setId("84884db3-ca7f-3f1a-068b-239374b82ba2");
		securityPolicy.setEnabled(true);
		securityPolicy.setName("Default Policy");
		securityPolicy.setDescription("This policy allows any authenticated users to perform any action");

		Set<String> warnings = new HashSet<String>();
		warnings.add(iu.getString("Security.Warning.UnmodifiedDefaultPolicy"));
		securityPolicy.setWarnings(warnings);
		securityPolicy.setHasWarnings(true);

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.AUTHENTICATED_USER));
		securityPolicy.setPrincipals(principals);

		// Add the built-in scope identifiers, except the excluded ones below
		Set<Identifier> scope = new HashSet<Identifier>();
		// Iterates the whole enum, so a built-in scope added later is covered automatically unless
		// it is added to the exclusions.
		for (BuiltInScopeIdentifiers inScopeIdentifiers : BuiltInScopeIdentifiers.values())
		{
			if (inScopeIdentifiers.equals(BuiltInScopeIdentifiers.UNASSIGNED_CLIENT))
				continue;
			else if (inScopeIdentifiers.equals(BuiltInScopeIdentifiers.LEGAL_HOLDS))
				continue;
			else if (inScopeIdentifiers.equals(BuiltInScopeIdentifiers.COLLECTIONS))
				continue;
			else if (inScopeIdentifiers.equals(BuiltInScopeIdentifiers.ALL_API_KEYS))
				continue;

			scope.add(new Identifier(IdentifierType.BUILTIN, inScopeIdentifiers));
		}
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.MODIFY);
		permissions.add(Permission.SUBMIT_JOB);
		permissions.add(Permission.DOWNLOAD_LOGS);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	/**
	 * Disabled sample: one internal user may view jobs and download logs across ALL_CLIENTS.
	 */
	private SecurityPolicy getProcessingJobViewerPolicy()
	{
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UUID.randomUUID().toString());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Processing Job Viewer");
		securityPolicy.setDescription("This policy allows the internal user sample_user to view Processing Jobs");

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.INTERNAL_USERNAME, "sample_user"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.DOWNLOAD_LOGS);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	
	/**
	 * Disabled sample that also gives the execution profile, library, resource pool and schedule
	 * scopes, which the schedule and job checks require for SUBMIT_JOB.
	 */
	private SecurityPolicy getProcessingJobSubmitterPolicy()
	{
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UUID.randomUUID().toString());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Processing Job Submitter");
		securityPolicy.setDescription("This policy allows the internal user sample_submitter to submit and view Processing Jobs");

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.INTERNAL_USERNAME, "sample_submitter"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCHEDULES));
		
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.DOWNLOAD_LOGS);
		permissions.add(Permission.SUBMIT_JOB);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}
	
	/**
	 * Disabled sample. Because SECURITY is absent from its scope, it grants nothing over security
	 * policies.
	 */
	private SecurityPolicy getAdministratorPolicy()
	{
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UUID.randomUUID().toString());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Administrator");
		securityPolicy.setDescription("This policy allows the internal user sample_administrator to modify all system resources, except for Security Policies");

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.INTERNAL_USERNAME, "sample_administrator"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.MODIFY);
		permissions.add(Permission.CREATE);
		permissions.add(Permission.DOWNLOAD_LOGS);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}


	/**
	 * Disabled sample that gives VIEW and MODIFY on the SECURITY group only.
	 */
	private SecurityPolicy getSecurityAdministratorPolicy()
	{
		SecurityPolicy securityPolicy = new SecurityPolicy();
		securityPolicy.setId(UUID.randomUUID().toString());
		securityPolicy.setEnabled(false);
		securityPolicy.setName("Security Administrator");
		securityPolicy.setDescription("This policy allows the internal user sample_security_administrator to modify Security Policies");

		Set<Identifier> principals = new HashSet<Identifier>();
		principals.add(new Identifier(IdentifierType.INTERNAL_USERNAME, "sample_security_administrator"));
		securityPolicy.setPrincipals(principals);

		Set<Identifier> scope = new HashSet<Identifier>();
		scope.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));
		securityPolicy.setScope(scope);

		Set<Permission> permissions = new HashSet<Permission>();
		permissions.add(Permission.VIEW);
		permissions.add(Permission.MODIFY);
		securityPolicy.setPermissions(permissions);

		return securityPolicy;
	}

	/**
	 * Rebuilds the whole cache from the DAO and repairs some stored data on the way. It normalises
	 * built-in principal names, deletes the retired unassigned-library scope, skips unknown
	 * built-in scope names and moves VIEW_CONFIDENTIAL to VIEW_SENSITIVE. LinkedHashSets keep the
	 * order the DAO returns.
	 */
	public void loadSecurityPolicies()
	{
		// Filled fully before being assigned to the volatile field, so concurrent readers never
		// see a partly loaded cache.
		Map<String, SecurityPolicy> loadedPolicies = new ConcurrentHashMap<String, SecurityPolicy>();
		List<PolicyInfoModel> policiesInfos = this.securityDao.getPoliciesInfos();
		for (PolicyInfoModel policyInfoModel : policiesInfos)
		{
			SecurityPolicy securityPolicy = new SecurityPolicy();
			securityPolicy.setId(policyInfoModel.getId());
			securityPolicy.setName(policyInfoModel.getName());
			securityPolicy.setDescription(policyInfoModel.getDescription());
			securityPolicy.setEnabled(policyInfoModel.getEnabled());

			Set<Identifier> principalIdentifiers = new LinkedHashSet<Identifier>();
			for (Identifier daoIdentifier : this.securityDao.getPolicyPrincipals(securityPolicy.getId()))
			{
				if (daoIdentifier.getIdentifierType().equals(IdentifierType.BUILTIN))
				{
					try
					{
						// valueOf throws IllegalArgumentException for any name that is not an enum
						// constant. The fallback then maps the stored text through fromString and
						// keeps the constant's name.
						BuiltInPrincipalIdentifiers.valueOf(daoIdentifier.getIdentifierName());
					} catch (IllegalArgumentException e)
					{
						BuiltInPrincipalIdentifiers builtInPrincipalIdentifier = BuiltInPrincipalIdentifiers
								.fromString(daoIdentifier.getIdentifierName());
						// Renames only the in-memory identifier. The stored row keeps its old
						// spelling, so this conversion repeats on each load.
						daoIdentifier.setIdentifierName(builtInPrincipalIdentifier.name());
					}
				}
				principalIdentifiers.add(daoIdentifier);
			}
			securityPolicy.setPrincipals(principalIdentifiers);

			Set<Identifier> scopeIdentifiers = new LinkedHashSet<Identifier>();
			for (Identifier daoIdentifier : this.securityDao.getPolicyScope(securityPolicy.getId()))
			{
				if (daoIdentifier.getIdentifierType().equals(IdentifierType.BUILTIN))
				{
					// Drop the obsolete unassigned library scope
					if (daoIdentifier.getIdentifierName().equalsIgnoreCase("Unassigned Library")
							|| daoIdentifier.getIdentifierName().equalsIgnoreCase("UNASSIGNED_LIBRARY"))
					{
						// The retired scope is deleted from storage as well as skipped, so the
						// next load no longer sees it.
						this.securityDao.removePolicyScope(policyInfoModel.getId(), daoIdentifier);
						continue;
					} else
					{
						try
						{
							BuiltInScopeIdentifiers.valueOf(daoIdentifier.getIdentifierName());
						} catch (IllegalArgumentException e)
						{
							// Unknown built-in scope names are left out of the cache with a
							// warning but stay in storage.
							LOGGER.warn("Unexpected Built-in identifier " + daoIdentifier.getIdentifierName());
							continue;
						}
					}
				}

				scopeIdentifiers.add(daoIdentifier);
			}

			securityPolicy.setScope(scopeIdentifiers);

			Set<Permission> actions = new LinkedHashSet<Permission>();
			actions.addAll(this.securityDao.getPolicyPermissions(securityPolicy.getId()));

			// Migrate VIEW_CONFIDENTIAL to VIEW_SENSITIVE
			if (actions.contains(Permission.VIEW_CONFIDENTIAL))
			{
				// add returns true only when VIEW_SENSITIVE was absent, so no duplicate permission
				// row is written.
				if (actions.add(Permission.VIEW_SENSITIVE))
					this.securityDao.addPolicyPermission(securityPolicy.getId(),
							new PermissionWrapper(Permission.VIEW_SENSITIVE));
				// VIEW_CONFIDENTIAL is removed from memory and storage, so after one load the
				// policy holds only the new permission.
				actions.remove(Permission.VIEW_CONFIDENTIAL);
				this.securityDao.removePolicyPermission(securityPolicy.getId(),
						new PermissionWrapper(Permission.VIEW_CONFIDENTIAL));
			}

			securityPolicy.setPermissions(actions);
			loadedPolicies.put(securityPolicy.getId(), securityPolicy);
		}
		this.policies = loadedPolicies;
	}

	/**
	 * Single-identifier form of isAnyAllowed, wrapping the identifier in a one-element set.
	 */
	public boolean isAnyAllowed(Set<Identifier> principalIdentifiers, Identifier resourceIdentifier,
			Permission action)
	{
		Set<Identifier> resourceIdentities = new HashSet<Identifier>();
		resourceIdentities.add(resourceIdentifier);
		return isAnyAllowed(principalIdentifiers, resourceIdentities, action);
	}

	// Collects the permissions of all enabled policies that match any of the
	// principal identifiers and any of the scope identifiers
	public Set<Permission> getPermissions(Set<Identifier> principalIdentifiers, Set<Identifier> scopeIdentifiers)
	{
		// A new TreeSet per call, ordered by enum declaration, which callers may change freely.
		// Example: enabled P1 names user u with scope ALL_CLIENTS and {VIEW}, enabled P2 names u
		// with scope CLIENT_ID c and {MODIFY}, and P3 is disabled. Asking for {ALL_CLIENTS,
		// CLIENT_ID c} returns {VIEW, MODIFY}.
		Set<Permission> permissions = new TreeSet<Permission>();

		for (SecurityPolicy securityPolicy : policies.values())
		{
			// Ignore disabled policies
			if (securityPolicy.getEnabled() == false)
				continue;

			// An empty principal set never matches, so an unidentified user gets an empty result.
			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers)
			{
				if (securityPolicy.getPrincipals().contains(principalIdentity))
				{
					identityInScope = true;
					break;
				}
			}
			if (identityInScope)
			{
				identityInScope = false;
				// A policy's permissions are added as a whole once any single requested identifier
				// is in its scope. They are not tied to which scope entry matched.
				for (Identifier resourceIdentity : scopeIdentifiers)
				{
					if (securityPolicy.getScope().contains(resourceIdentity))
					{
						identityInScope = true;
						break;
					}
				}
				if (identityInScope == false)
					continue;

				permissions.addAll(securityPolicy.getPermissions());
			}
		}

		return permissions;
	}

	/**
	 * Returns on the first applying enabled policy that lists the action. This gives the same
	 * answer as checking getPermissions for the action, without building the set.
	 */
	public boolean isAnyAllowed(Set<Identifier> principalIdentifiers, Set<Identifier> resourceIdentifiers,
			Permission action)
	{
		for (SecurityPolicy securityPolicy : policies.values())
		{
			// Ignore disabled policies
			if (securityPolicy.getEnabled() == false)
				continue;

			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers)
			{
				if (securityPolicy.getPrincipals().contains(principalIdentity))
				{
					identityInScope = true;
					break;
				}
			}
			if (identityInScope)
			{
				identityInScope = false;
				for (Identifier resourceIdentity : resourceIdentifiers)
				{
					if (securityPolicy.getScope().contains(resourceIdentity))
					{
						identityInScope = true;
						break;
					}
				}
				if (identityInScope == false)
					continue;

				if (securityPolicy.getPermissions().contains(action))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Previews the permissions that would result if one policy were deleted and another added or
	 * replaced, without touching the cache or the DAO. The result is an unordered HashSet.
	 */
	public Set<Permission> whatIfGetPermissions(Set<Identifier> principalIdentifiers, Set<Identifier> scopeIdentifiers,
			String deletedPolicyId, SecurityPolicy modifiedSecurityPolicy)
	{
		Set<Permission> permissions = new HashSet<Permission>();

		List<SecurityPolicy> policiesInScope = new ArrayList<SecurityPolicy>();
		for (SecurityPolicy securityPolicy : this.policies.values())
		{
			// A policy whose id matches the modified one is dropped here, so the modified version
			// below replaces it rather than being counted twice.
			if ((deletedPolicyId != null
					&& deletedPolicyId.equals(securityPolicy.getId()))
					|| (modifiedSecurityPolicy != null && securityPolicy.getId().equals(modifiedSecurityPolicy.getId())))
				continue;

			policiesInScope.add(securityPolicy);
		}

		// The modified policy is added whether or not its id already exists, so a new policy can
		// be previewed too. Its own enabled flag still applies.
		if (modifiedSecurityPolicy != null)
			policiesInScope.add(modifiedSecurityPolicy);

		for (SecurityPolicy securityPolicy : policiesInScope)
		{
			// Ignore disabled policies
			if (securityPolicy.getEnabled() == false)
				continue;

			boolean identityInScope = false;
			for (Identifier principalIdentity : principalIdentifiers)
			{
				if (securityPolicy.getPrincipals().contains(principalIdentity))
				{
					identityInScope = true;
					break;
				}
			}
			if (identityInScope)
			{
				identityInScope = false;
				for (Identifier resourceIdentity : scopeIdentifiers)
				{
					if (securityPolicy.getScope().contains(resourceIdentity))
					{
						identityInScope = true;
						break;
					}
				}
				if (identityInScope == false)
					continue;

				permissions.addAll(securityPolicy.getPermissions());
			}
		}
		return permissions;
	}

	// Convenience methods
	public boolean isUserAllowedLibraryId(BearerUser user, String libraryId)
	{
		// A single all-libraries viewer policy settles the answer without loading the library.
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		// Fall back to individual library validation
		WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryId);
		if (workflowLibrary != null)
		{
			WorkflowLibrary result = setUserPermissions(user, workflowLibrary);
			if (result.getUserPermissions().contains(Permission.VIEW))
				return true;
		}
		return false;
	}

	/**
	 * A null matter id is allowed only for users who can view all clients.
	 */
	public boolean isUserAllowedMatterId(BearerUser user, String matterId)
	{
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		// Fall back to individual matter validation
		if (matterId != null)
		{
			Matter matter = schedulerApplication.getClientResource().getMatter(matterId);
			if (matter != null)
			{
				Matter result = setUserPermissions(user, matter);
				if (result.getUserPermissions().contains(Permission.VIEW))
					return true;
			}
		}
		return false;
	}

	/**
	 * Passes at once when RESOURCES or the all-repositories group grants VIEW. Otherwise it
	 * computes the repository's permissions and asks for VIEW.
	 */
	public boolean isUserAllowedDataRepositoryId(BearerUser user, String dataRepositoryId)
	{
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		// Fall back to individual data repository validation
		DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId);
		if (dataRepository != null)
		{
			DataRepository result = setUserPermissions(user, dataRepository);
			if (result.getUserPermissions().contains(Permission.VIEW))
				return true;
		}
		return false;
	}

	/**
	 * The fast path checks only ALL_LIBRARIES. The fallback also counts VIEW granted on the
	 * workflow's library or its id.
	 */
	public boolean isUserAllowedWorkflowId(BearerUser user, String workflowId)
	{
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		Workflow workflowModel = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
		if (workflowModel != null)
		{
			Workflow result = setUserPermissions(user, workflowModel);
			if (result.getUserPermissions().contains(Permission.VIEW))
				return true;
		}
		return false;
	}

	/**
	 * The fast path accepts VIEW on RESOURCES or the all-profiles group. Otherwise the profile is
	 * loaded and checked by id.
	 */
	public boolean isUserAllowedExecutionProfileId(BearerUser user, String executionProfileId)
	{
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(executionProfileId);
		if (executionProfile != null)
		{
			ExecutionProfile result = setUserPermissions(user, executionProfile);
			if (result.getUserPermissions().contains(Permission.VIEW))
				return true;
		}
		return false;
	}

	/**
	 * The fallback uses the client overload, which can also find VIEW through the client's
	 * matters.
	 */
	public boolean isUserAllowedClientId(BearerUser user, String clientId)
	{
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		Client client = schedulerApplication.getClientResource().getClient(clientId);
		if (client != null)
		{
			Client result = setUserPermissions(user, client);
			if (result.getUserPermissions().contains(Permission.VIEW))
				return true;
		}
		return false;
	}

	/**
	 * A job's access follows its matter. A job without a matter is visible only to all-clients
	 * viewers.
	 */
	public boolean isUserAllowedJob(BearerUser user, JobUtilizationModel job)
	{
		return isUserAllowedMatterId(user, job.getMatterId());
	}

	/**
	 * Same matter rule for the newer utilization job type.
	 */
	public boolean isUserAllowedJob(BearerUser user, Job job)
	{
		return isUserAllowedMatterId(user, job.getMatterId());
	}

	public boolean isUserAllowedJobId(BearerUser user, String jobId)
	{
		// Check that the user has access to this job
		Job job = schedulerApplication.getUtilizationDaoV2().getJob(jobId);
		// The job is read from the newer utilization DAO and passed directly to isUserAllowedJob.
		return isUserAllowedJob(user, job);
	}

	public boolean isUserAllowedBatch(BearerUser user, BatchUtilizationModel batch)
	{
		// Check that the user has access to this batch summary
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		// All-clients viewers skip the batch and job lookups.
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		// Fall back to individual job validation
		return isUserAllowedJobId(user, batch.getJobId());
	}

	/**
	 * True only when a policy grants VIEW on ALL_CLIENTS, with no per-client fallback.
	 */
	public boolean isUserAllowedAllClients(BearerUser user)
	{
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		return false;
	}

	/**
	 * Batches come from the older utilization DAO and are passed straight to isUserAllowedBatch.
	 */
	public boolean isUserAllowedBatchId(BearerUser user, String batchId)
	{
		return isUserAllowedBatch(user, schedulerApplication.getUtilizationDaoV1().getBatch(batchId));
	}

	/**
	 * The session is loaded from the newer utilization DAO and checked through
	 * isUserAllowedSession.
	 */
	public boolean isUserAllowedSessionId(BearerUser user, String sessionId)
	{
		Session session = schedulerApplication.getUtilizationDaoV2().getSession(sessionId);
		return isUserAllowedSession(user, session);
	}

	public boolean isUserAllowedSession(BearerUser user, Session session)
	{
		// A session with no job is treated as a resource-level item and needs VIEW on RESOURCES.
		// Otherwise the job's matter decides.
		if (session.getJobId() == null)
		{
			Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
				return true;
			else
				return false;
		} else
		{
			return isUserAllowedJobId(user, session.getJobId());
		}
	}

	/**
	 * Returns null for all-clients viewers, meaning no filtering. Otherwise it keeps every
	 * operation whose session is allowed within the date range. Operations are not filtered by
	 * date themselves, only through their sessions.
	 */
	public Set<String> getUserAllowedUtilizationOperationIds(BearerUser user, long afterDate, long beforeDate)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		// The null check covers the session method's own all-clients shortcut.
		Set<String> allowedSessionIds = getUserAllowedUtilizationSessionIds(user, afterDate, beforeDate);
		if (allowedSessionIds == null)
			return null;

		Set<String> allowedOperationIds = new HashSet<String>();
		for (Operation operation : schedulerApplication.getUtilizationDaoV2().getOperations())
		{
			if (allowedSessionIds.contains(operation.getSessionId()))
				allowedOperationIds.add(operation.getOperationId());
		}

		return allowedOperationIds;
	}

	/**
	 * Sessions without a job are included only for users with VIEW on RESOURCES. Other sessions
	 * are included when their job is allowed.
	 */
	public Set<String> getUserAllowedUtilizationSessionIds(BearerUser user, long afterDate, long beforeDate)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		boolean userIsAllowedResources = isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW);

		// Computed once before the loop, so jobs are not rechecked for each session.
		Set<String> allowedJobIds = getUserAllowedUtilizationJobIds(user);
		Set<String> allowedSessionIds = new HashSet<String>();
		for (Session session : schedulerApplication.getUtilizationDaoV2().getSessionsWithDateRange(afterDate, beforeDate))
		{
			if (session.getJobId() == null)
			{
				if (userIsAllowedResources)
					allowedSessionIds.add(session.getSessionId());
			} else
			{
				// a null set of job ids means all jobs are allowed
				if ((allowedJobIds == null) || (allowedJobIds.contains(session.getJobId())))
					allowedSessionIds.add(session.getSessionId());
			}
		}
		return allowedSessionIds;
	}

	/**
	 * Keeps jobs whose matter is allowed. Jobs with a null matter id are always left out here.
	 */
	public Set<String> getUserAllowedUtilizationJobIds(BearerUser user)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		Set<String> allowedMatterIds = getUserAllowedUtilizationMatterIds(user);
		if (allowedMatterIds == null)
			return null;

		Set<String> allowedJobIds = new HashSet<String>();
		for (Job job : schedulerApplication.getUtilizationDaoV2().getJobs())
		{
			if (job.getMatterId() != null && allowedMatterIds.contains(job.getMatterId()))
				allowedJobIds.add(job.getJobId());
		}

		return allowedJobIds;
	}

	/**
	 * A matter is allowed when its client is allowed or when a per-matter check passes. The second
	 * test catches matters visible through their own id or an all-matters-of-client grant, without
	 * VIEW on the client.
	 */
	public Set<String> getUserAllowedUtilizationMatterIds(BearerUser user)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		Set<String> allowedClientIds = getUserAllowedUtilizationClientIds(user);
		if (allowedClientIds == null)
			return null;

		Set<String> allowedMatterIds = new HashSet<String>();
		for (com.selmevik.automate.utils.utilization.Matter matter : schedulerApplication.getUtilizationDaoV2()
				.getMatters())
		{
			// The per-matter fallback repeats the all-clients check and runs the matter overload,
			// so its cost grows with the number of matters the user cannot reach through clients.
			if (matter.getClientId() != null && allowedClientIds.contains(matter.getClientId()))
				allowedMatterIds.add(matter.getMatterId());
			else if (this.isUserAllowedMatterId(user, matter.getMatterId()))
				allowedMatterIds.add(matter.getMatterId());
		}
		return allowedMatterIds;
	}

	/**
	 * Keeps datasets whose matter is allowed. Null means all-clients viewers see every dataset.
	 */
	public Set<String> getUserAllowedDataSetIds(BearerUser user)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		Set<String> allowedMatterIds = getUserAllowedUtilizationMatterIds(user);
		if (allowedMatterIds == null)
			return null;

		Set<String> allowedDataSetIds = new HashSet<String>();
		for (DataSet dataset : schedulerApplication.getUtilizationDaoV2().getDataSets())
		{
			if (dataset.getMatterId() != null && allowedMatterIds.contains(dataset.getMatterId()))
				allowedDataSetIds.add(dataset.getDataSetId());
		}
		return allowedDataSetIds;
	}

	/**
	 * Keeps legal holds whose matter is allowed, using the utilization hold records rather than
	 * the configuration DAO.
	 */
	public Set<String> getUserAllowedLegalHoldIds(BearerUser user)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		Set<String> allowedMatterIds = getUserAllowedUtilizationMatterIds(user);
		if (allowedMatterIds == null)
			return null;

		Set<String> allowedLegalHoldIds = new HashSet<String>();
		for (com.selmevik.automate.utils.utilization.LegalHold legalHold : schedulerApplication.getUtilizationDaoV2()
				.getLegalHolds())
		{
			if (legalHold.getMatterId() != null && allowedMatterIds.contains(legalHold.getMatterId()))
				allowedLegalHoldIds.add(legalHold.getLegalHoldId());
		}
		return allowedLegalHoldIds;
	}

	/**
	 * Keeps collections whose matter is allowed. Collections with a null matter id are left out.
	 */
	public Set<String> getUserAllowedCollectionIds(BearerUser user)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		Set<String> allowedMatterIds = getUserAllowedUtilizationMatterIds(user);
		if (allowedMatterIds == null)
			return null;

		Set<String> allowedCollectionIds = new HashSet<String>();
		for (com.selmevik.automate.utils.utilization.Collection collection : schedulerApplication
				.getUtilizationDaoV2()
				.getCollections())
		{
			if (collection.getMatterId() != null && allowedMatterIds.contains(collection.getMatterId()))
				allowedCollectionIds.add(collection.getCollectionId());
		}
		return allowedCollectionIds;
	}

	/**
	 * Transfers follow their dataset, which follows its matter, so the allowed matter set is
	 * computed inside the dataset call.
	 */
	public Set<String> getUserAllowedTransferIds(BearerUser user)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		Set<String> allowedDataSetIds = getUserAllowedDataSetIds(user);
		if (allowedDataSetIds == null)
			return null;

		Set<String> allowedTransferIds = new HashSet<String>();
		for (Transfer transfer : schedulerApplication.getUtilizationDaoV2().getTransfers())
		{
			if (transfer.getDataSetId() != null && allowedDataSetIds.contains(transfer.getDataSetId()))
				allowedTransferIds.add(transfer.getTransferId());
		}
		return allowedTransferIds;
	}

	/**
	 * Each client goes through isUserAllowedClientId, so a client reached only through one of its
	 * matters still counts.
	 */
	public Set<String> getUserAllowedUtilizationClientIds(BearerUser user)
	{
		Set<Identifier> allClientsIdentifier = new HashSet<Identifier>();
		allClientsIdentifier.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
		if (isAnyAllowed(user.getIdentifiers(), allClientsIdentifier, Permission.VIEW))
			return null;

		Set<String> allowedClientIds = new HashSet<String>();
		for (com.selmevik.automate.utils.utilization.Client client : schedulerApplication.getUtilizationDaoV2()
				.getClients())
		{
			if (isUserAllowedClientId(user, client.getClientId()))
				allowedClientIds.add(client.getClientId());
		}
		return allowedClientIds;
	}

	/**
	 * Passes at once on RESOURCES or the all-pools group. Otherwise the pool is loaded and checked
	 * by id.
	 */
	public boolean isUserAllowedResourcePoolId(BearerUser user, String resourcePoolId)
	{
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(resourcePoolId);
		if (resourcePool != null)
		{
			ResourcePool result = setUserPermissions(user, resourcePool);
			if (result.getUserPermissions().contains(Permission.VIEW))
				return true;
		}
		return false;
	}

	/**
	 * True only when a policy grants VIEW on RESOURCES itself. No per-resource fallback is tried.
	 */
	public boolean isUserAllowedResources(BearerUser user)
	{
		Set<Identifier> resourceIdentifiers = new HashSet<Identifier>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
		if (isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW))
			return true;

		return false;
	}
}
