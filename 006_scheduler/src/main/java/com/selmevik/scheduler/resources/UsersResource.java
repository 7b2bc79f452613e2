/*
 * Keeps the in-memory registry of user accounts and authentication services and serves it over
 * REST under /v1/scheduler/users. Five concurrent maps keyed by id hold accounts, service
 * configurations, each service's client, its sync worker and, for OIDC-based services, an OIDC
 * worker. The init and migrate methods fill these maps at startup, and the add, update and delete
 * endpoints keep them in step with the configuration DAO, the application's auth-scope map and the
 * response cache. Most endpoints check the scheduler licence, then a VIEW or MODIFY permission,
 * then change state in place. Internal accounts and the internal service are never stored here;
 * they are rebuilt from configuration on each lookup.
 */
package com.selmevik.scheduler.resources;

import static com.selmevik.automate.utils.licence.ModuleType.SCHEDULER;
import static com.selmevik.automate.utils.models.api.user.UserAccountState.ACTIVE;
import static com.selmevik.automate.utils.models.api.user.UserAccountState.DELETED;
import static com.selmevik.automate.utils.models.api.user.UserServiceType.LDAP;
import static com.selmevik.automate.utils.models.api.user.UserServiceType.MANAGED;
import static com.selmevik.automate.utils.models.api.user.UserServiceType.MICROSOFT;
import static com.selmevik.automate.utils.models.api.user.UserServiceType.OIDC;
import static com.selmevik.automate.utils.models.api.user.UserServiceType.UMS;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;
import static javax.ws.rs.core.Response.Status.OK;

import au.com.bytecode.opencsv.CSVWriter;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryApiRequest;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCase;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.user.LoginLinkScope;
import com.selmevik.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserServiceType;
import com.selmevik.automate.utils.models.api.userservice.LdapUserServiceSubmission;
import com.selmevik.automate.utils.models.api.userservice.MicrosoftUserServiceSubmission;
import com.selmevik.automate.utils.models.api.userservice.OidcUserServiceSubmission;
import com.selmevik.automate.utils.models.api.userservice.UmsUserServiceSubmission;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.user.LdapUserService;
import com.selmevik.automate.utils.models.internal.user.ManagedUserService;
import com.selmevik.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.OidcUserServiceType;
import com.selmevik.automate.utils.models.internal.user.UmsUserService;
import com.selmevik.automate.utils.models.internal.user.UserRecord;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.models.internal.user.UserServiceUser;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.ResourceUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.models.UserServiceClient;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.AuthType;
import com.selmevik.scheduler.security.internal.InternalCredentialsConfiguration;
import com.selmevik.scheduler.security.ldap.LdapClient;
import com.selmevik.scheduler.security.managed.ManagedServiceUtil;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;
import com.selmevik.scheduler.security.oidc.generic.GenericOidcUserServiceClient;
import com.selmevik.scheduler.security.oidc.generic.OidcConfig;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftEDiscoveryClient;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.selmevik.scheduler.security.oidc.microsoft.OidcMicrosoftConfig;
import com.selmevik.scheduler.security.ums.UmsUtil;
import com.selmevik.scheduler.workers.OidcUserServiceWorker;
import com.selmevik.scheduler.workers.UserServiceWorker;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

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
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * REST resource for user accounts and the authentication services they come from. State lives in
 * concurrent maps, and the methods here do no locking of their own.
 */
@Path("/v1/scheduler/users")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UsersResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UsersResource.class);

    /**
     * Supplies localized text from the SchedulerText bundle for status errors, warnings and log
     * lines stored on services, and for the state column of CSV exports.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;

    /**
     * Synchronized and managed accounts keyed by account id. Accounts on the INTERNAL platform are
     * left out; getUser and getImmutableUsers add them from configuration at lookup time.
     */
    private final Map<String, UserAccount> users;
    /**
     * Service configurations keyed by service id. Endpoints change these objects in place and then
     * persist them, so the map entry and the stored record are meant to describe the same object.
     */
    private final Map<String, UserService> userServices;
    /**
     * One sync worker per service. At startup a worker is created only when the service's client
     * could be built; the update endpoints reset it and executeUserService runs it.
     */
    private final Map<String, UserServiceWorker> userServiceWorkers;
    /**
     * Clients keyed by service id. An entry can be missing when client construction threw, and
     * lookups such as getOidcUserServiceClient then return null.
     */
    private final Map<String, UserServiceClient> userServiceClients;
    /**
     * OIDC workers, filled only for OidcUserService instances. This includes Microsoft services,
     * because MicrosoftUserService is handled as a subclass of OidcUserService throughout this
     * class.
     */
    private final Map<String, OidcUserServiceWorker> oidcUserServiceWorkers;

    /**
     * Only creates empty maps; nothing is loaded until the initialize methods are called.
     */
    public UsersResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.users = new ConcurrentHashMap<>();
        this.userServices = new ConcurrentHashMap<>();
        this.userServiceWorkers = new ConcurrentHashMap<>();
        this.userServiceClients = new ConcurrentHashMap<>();
        this.oidcUserServiceWorkers = new ConcurrentHashMap<>();
    }

    /**
     * Copies persisted accounts into the users map. INTERNAL-platform accounts are skipped because
     * getUser and getImmutableUsers take them from the internal credentials configuration instead.
     * The map is not cleared first, so a second call overwrites entries by id but keeps any entry
     * whose id is no longer stored.
     */
    public void initializeUsersFromStore() {
        LOGGER.info("Initializing Users from store");
        java.util.List<UserAccount> userAccounts = schedulerApplication.getSchedulerConfigurationDao().getUsers();

        for (UserAccount userAccount : userAccounts) {
            if (!userAccount.getPlatform().equals(UserAccountPlatform.INTERNAL)) {
                users.put(userAccount.getId(), userAccount);
            }
        }
    }

    /**
     * Loads every persisted service, builds a client for it by type, and registers the service,
     * the client and its workers. For Microsoft services with collections on, it also queues a
     * background eDiscovery check. The futures of those checks are returned so the caller can wait
     * for them. A type outside the switch hits continue, so it is never put in any map.
     */
    public java.util.List<Future<?>> initializeUserServicesFromStore() {
        LOGGER.info("Initializing Authentication Services from store");
        List<UserService> userServices = schedulerApplication.getSchedulerConfigurationDao().getUserServices();

        java.util.List<Future<?>> futures = new ArrayList<>();

        for (UserService userService : userServices) {
            // Both statuses start clean on each load, so messages from a previous process don't
            // carry over into the in-memory copy.
            userService.getStatus().reset();
            userService.getCollectionStatus().reset();
            // A service whose sync needs a service account but has a blank or missing password
            // still loads. It only gets an error status asking for the password to be re-entered.
            if (userService.isSynchronizeActive() && userService.requiresServiceAccount()) {
                if (userService.getServiceAccountPassword() == null || userService.getServiceAccountPassword().trim().length() == 0) {
                    userService.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
                }
            }

            // A Microsoft service must not carry an OIDC sub-type. Any stored value is cleared and
            // the corrected record is written back at once.
            if ((userService.getUserServiceType() == UserServiceType.MICROSOFT) && (((MicrosoftUserService) userService).getOidcUserServiceType() != null)) {
                ((MicrosoftUserService) userService).setOidcUserServiceType(null);
                schedulerApplication.getSchedulerConfigurationDao().updateUserService(userService);
            }

            // client stays null when its constructor throws. The service is still stored below,
            // but it gets no client and no workers.
            UserServiceClient client = null;
            switch (userService.getUserServiceType()) {
                case LDAP:
                    LdapUserService ldapUserService = (LdapUserService) userService;
                    try {
                        client = new LdapClient(ldapUserService);

                        // Only enabled services are added to the application's auth-scope map
                        // under their name. The comparison with Boolean.TRUE treats a null flag as
                        // disabled.
                        if (ldapUserService.getEnabled() == Boolean.TRUE) {
                            schedulerApplication.getAuthScopeTypes().put(ldapUserService.getName(), AuthType.LDAP);
                        }
                    } catch (GeneralSecurityException e) {
                        LOGGER.error("Unable to create LDAP Client for " + ldapUserService.getName(), e);
                    }
                    break;
                case UMS:
                    UmsUserService umsUserService = (UmsUserService) userService;
                    try {
                        client = new UmsUtil(umsUserService);
                        if (umsUserService.getEnabled() == Boolean.TRUE) {
                            schedulerApplication.getAuthScopeTypes().put(umsUserService.getName(), AuthType.UMS);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Unable to create UMS Client for " + umsUserService.getName(), e);
                    }
                    break;
                case MANAGED:
                    ManagedUserService managedUserService = (ManagedUserService) userService;
                    try {
                        client = new ManagedServiceUtil(managedUserService);
                    } catch (Exception e) {
                        LOGGER.error("Unable to create UMS Client for " + managedUserService.getName(), e);
                    }
                    break;
                case OIDC:
                    OidcUserService oidcUserService = (OidcUserService) userService;
                    try {
                        client = new GenericOidcUserServiceClient(schedulerApplication, oidcUserService);
                    } catch (Exception e) {
                        LOGGER.error("Unable to create OIDC Client for " + oidcUserService.getName(), e);
                    }
                    break;
                case MICROSOFT:
                    MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
                    try {
                        client = new MicrosoftOidcUserServiceClient(schedulerApplication, microsoftUserService);
                    } catch (Exception e) {
                        LOGGER.error("Unable to create Microsoft Client for " + microsoftUserService.getName(), e);
                    }
                    break;
                // continue skips the registration below, so services of any other type are not
                // kept in memory.
                default:
                    continue;
            }
            // The service is stored whether or not its client was built, so it still appears in
            // listings and can be updated or deleted.
            this.userServices.put(userService.getId(), userService);
            if (client != null) {
                userServiceClients.put(userService.getId(), client);
                // OidcUserService instances, Microsoft ones included, also get an OIDC worker.
                // Both workers are created only alongside a working client.
                if (userService instanceof OidcUserService) {
                    oidcUserServiceWorkers.put(userService.getId(), new OidcUserServiceWorker(schedulerApplication, (OidcUserService) userService));
                }
                userServiceWorkers.put(userService.getId(), new UserServiceWorker(schedulerApplication, userService));
            }

            if (userService instanceof MicrosoftUserService) {
                MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
                // Collections count as on unless the flag is explicitly FALSE; a null flag goes
                // through the checks below.
                if (microsoftUserService.getEnableCollections() != Boolean.FALSE) {
                    // Without a stored eDiscovery manager the permission test cannot run. A
                    // warning is recorded, but only for an enabled service, and no check is
                    // queued.
                    if (!microsoftUserService.hasEDiscoveryManager()) {
                        if (microsoftUserService.getEnabled() == Boolean.TRUE) {
                            microsoftUserService.addCollectionWarning(iu.getString("UserService.MissingEDiscoveryManager"));
                        }
                        continue;
                    }

                    // The queued task looks up the client and worker by id, and neither exists
                    // when the client failed. The check is therefore skipped.
                    if (client == null) {
                        continue;
                    }
                    // The task runs on the shared scheduled executor in three steps: ping the
                    // well-known configuration, test the eDiscovery permissions, then persist.
                    // Persisting last saves any manager removal or errors that the test recorded.
                    Future<?> future = schedulerApplication.getScheduledExecutorService().submit(() -> {
                        getOidcUserServiceWorker(microsoftUserService.getId())
                                .pingWellKnownConfiguration(getOidcUserServiceClient(microsoftUserService.getId()));
                        testMicrosoftUserServiceEDiscoveryManagerPermissions(microsoftUserService);
                        schedulerApplication.getSchedulerConfigurationDao().updateUserService(microsoftUserService);
                    });
                    futures.add(future);
                }
            }
        }

        return futures;
    }

    /**
     * Proves the stored eDiscovery manager can act by listing its cases. Returns null on success
     * and a 400 response on failure. On failure it also drops the stored manager, so later loads
     * and updates warn about a missing manager instead of retrying the test. The caller must
     * persist the service to keep that change.
     */
    public Response testMicrosoftUserServiceEDiscoveryManagerPermissions(MicrosoftUserService microsoftUserService) {
        try {
            microsoftUserService.addLog(iu.getString("UserService.TestGetEDiscoveryCases"));
            List<EDiscoveryCase> eDiscoveryCases = microsoftUserService.getEDiscoveryClient().getCases(true);
            microsoftUserService.addLog(iu.getNumeralFormattedString("UserService.FoundNEDiscoveryCases", eDiscoveryCases.size(), eDiscoveryCases.size()));
            return null;
        } catch (Exception e) {
            LOGGER.error("Error testing eDiscovery permissions", e);
            // Removes the "testing" message logged at the start of the try, so the log keeps only
            // the error that follows.
            microsoftUserService.getCircularBufferLog().removeLastLogLine();
            microsoftUserService.addCollectionError(iu.getFormattedString("UserService.ErrorSigningInAsEDiscoveryManager", microsoftUserService.getEDiscoveryManager(), e));
            microsoftUserService.removeEDiscoveryManager();
            return ExceptionUtils.toResponse("errorSigningInAsEDiscoveryManager", e, BAD_REQUEST);
        }
    }

    /**
     * Turns the legacy Microsoft and generic OIDC configuration blocks into stored authentication
     * services, each with its client and workers. Each block has its own try, so if one fails the
     * error is logged and the other still runs. The enabled count comes from services already in
     * the map, so it is meaningful only once the stored services have been loaded.
     */
    public void migrateUserServicesFromConfiguration() {
        LOGGER.info("Migrating OIDC configuration to Authentication Services");

        // Below PREMIUM only one enabled OIDC service may exist. Example: a lower edition, no
        // enabled OIDC services, and both blocks present. The Microsoft service is enabled because
        // the count is 0. The count then becomes 1, so the generic one is created disabled.
        boolean allowedOidcUserServices = schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
        int oidcUserServicesCount = getEnabledUserServicesOfTypeCount(OIDC);

        // Holds the names already taken, so each migrated service gets a unique name. The id
        // argument matches no real service id, so no name is left out.
        Set<String> existingNames = getUserServiceNames("");

        try {
            if (schedulerApplication.getConfiguration().getOidcMicrosoft() != null) {
                OidcMicrosoftConfig oidc = schedulerApplication.getConfiguration().getOidcMicrosoft();

                MicrosoftUserService microsoftUserService = new MicrosoftUserService();
                microsoftUserService.setUserServiceType(MICROSOFT);
                microsoftUserService.setId(UUID.randomUUID().toString());
                microsoftUserService.setName("Microsoft");
                microsoftUserService.setSynchronizeUsers(false);
                microsoftUserService.setSynchronizeComputers(false);
                if (existingNames.contains(microsoftUserService.getName())) {
                    // On a clash, the first group of a random UUID is appended, for example
                    // "Microsoft 1a2b3c4d".
                    microsoftUserService.setName("Microsoft " + UUID.randomUUID().toString().split("-")[0]);
                }
                microsoftUserService.setTenant(oidc.getTenant());
                microsoftUserService.setClientId(oidc.getClientId());
                microsoftUserService.setClientSecret(oidc.getClientSecret());
                // The scope joins openid, the user.read permission under the service's graph URL,
                // and offline_access, separated by spaces.
                microsoftUserService.setScope("openid " + microsoftUserService.getGraphUrl() + "/user.read offline_access");
                microsoftUserService.setoAuthVersion(MicrosoftOAuthVersion.V1);

                boolean enabled = allowedOidcUserServices || oidcUserServicesCount == 0;
                microsoftUserService.setEnabled(enabled);

                microsoftUserService.getStatus().reset();
                // The service is persisted and put in the map before its client is built. If
                // client creation then fails, it stays stored without a client or workers.
                schedulerApplication.getSchedulerConfigurationDao().addUserService(microsoftUserService);

                userServices.put(microsoftUserService.getId(), microsoftUserService);
                // Recording the new name stops the generic OIDC migration below from taking the
                // same name.
                existingNames.add(microsoftUserService.getName());

                try {
                    userServiceClients.put(microsoftUserService.getId(), new MicrosoftOidcUserServiceClient(schedulerApplication, microsoftUserService));
                    oidcUserServiceWorkers.put(microsoftUserService.getId(), new OidcUserServiceWorker(schedulerApplication, microsoftUserService));
                    userServiceWorkers.put(microsoftUserService.getId(), new UserServiceWorker(schedulerApplication, microsoftUserService));
                } catch (Exception e) {
                    LOGGER.error("Unable to create Microsoft Client for " + microsoftUserService.getName(), e);
                }

                // Incremented whether or not the Microsoft service was enabled, so the generic
                // service below is created disabled on lower editions either way.
                oidcUserServicesCount++;
            }
        } catch (Exception e) {
            LOGGER.error("Unable to migrate Microsoft OIDC authentication service", e);
        }

        try {
            if (schedulerApplication.getConfiguration().getOidc() != null) {
                OidcConfig oidc = schedulerApplication.getConfiguration().getOidc();
                OidcUserService oidcUserService = new OidcUserService();
                oidcUserService.setUserServiceType(OIDC);
                oidcUserService.setOidcUserServiceType(OidcUserServiceType.GENERIC);
                oidcUserService.setId(UUID.randomUUID().toString());
                oidcUserService.setName(oidc.getDisplayName());
                oidcUserService.setSynchronizeUsers(false);
                oidcUserService.setSynchronizeComputers(false);
                if (existingNames.contains(oidcUserService.getName())) {
                    oidcUserService.setName(oidc.getDisplayName() + " " + UUID.randomUUID().toString().split("-")[0]);
                }
                oidcUserService.setWellKnownConfiguration(oidc.getWellKnownConfigurationUri());
                oidcUserService.setClientId(oidc.getClientId());
                oidcUserService.setClientSecret(oidc.getClientSecret());
                oidcUserService.setScope(oidc.getScope());
                oidcUserService.setUsernameClaim(oidc.getUsernameClaim());


                // Same rule as for the Microsoft block, using the count as it stands after that
                // block.
                boolean enabled = allowedOidcUserServices || oidcUserServicesCount == 0;
                oidcUserService.setEnabled(enabled);

                oidcUserService.getStatus().reset();
                schedulerApplication.getSchedulerConfigurationDao().addUserService(oidcUserService);

                userServices.put(oidcUserService.getId(), oidcUserService);

                try {
                    userServiceClients.put(oidcUserService.getId(), new GenericOidcUserServiceClient(schedulerApplication, oidcUserService));
                    oidcUserServiceWorkers.put(oidcUserService.getId(), new OidcUserServiceWorker(schedulerApplication, oidcUserService));
                    userServiceWorkers.put(oidcUserService.getId(), new UserServiceWorker(schedulerApplication, oidcUserService));
                } catch (Exception e) {
                    LOGGER.error("Unable to create OIDC Client for " + oidcUserService.getName(), e);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to migrate OIDC authentication service", e);
        }

        // Marked as migrated whatever happened in the two blocks, because their exceptions are
        // caught and only logged.
        schedulerApplication.getSettingsResource().setOidcMigrated();
    }

    public boolean getUserAndServiceIsEnabled(String userId) {
        UserAccount user = getUser(userId);
        return getUserAndServiceIsEnabled(user);
    }

    /**
     * True only when the account exists, is ACTIVE, and its service resolves through
     * getUserService and is enabled. Internal accounts resolve to the synthetic internal service,
     * which is enabled whenever internal credentials are configured.
     */
    public boolean getUserAndServiceIsEnabled(UserAccount userAccount) {
        // Check whether the user is enabled
        if (userAccount == null) {
            return false;
        }

        UserService userService = getUserService(userAccount.getUserServiceId());
        if (userAccount.getUserAccountState() == ACTIVE && userService != null && userService.getEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Looks in the synced map first and falls back to the internal accounts rebuilt from
     * configuration. A null id skips the map lookup but still consults the internal map.
     */
    public UserAccount getUser(String userId) {
        UserAccount user = (userId != null) ? this.users.get(userId) : null;
        if (user == null) {
            user = getInternalUserAccounts().get(userId);
        }
        return user;
    }

    /**
     * Returns the live map itself, so callers' changes write straight through to the registry.
     */
    public Map<String, UserAccount> getRefUsers() {
        return users;
    }

    /**
     * Rebuilt from configuration on each call; it is empty when no internal credentials are
     * configured.
     */
    private Map<String, UserAccount> getInternalUserAccounts() {
        Map<String, UserAccount> internalUsers = new HashMap<>();
        InternalCredentialsConfiguration internalCredentials = schedulerApplication.getConfiguration().getInternalCredentials();
        if (internalCredentials != null) {
            for (UserAccount userAccount : internalCredentials.getUserAccounts()) {
                internalUsers.put(userAccount.getId(), userAccount);
            }
        }
        return internalUsers;
    }

    /**
     * Returns a new HashMap, so adding or removing entries doesn't touch the registry. The account
     * objects themselves are shared. Internal accounts are added second, so they replace any
     * synced account with the same id.
     */
    public Map<String, UserAccount> getImmutableUsers() {
        Map<String, UserAccount> allUsers = new HashMap<>(this.users);
        allUsers.putAll(getInternalUserAccounts());

        return allUsers;
    }

    /**
     * Matches on the account's service id and keeps accounts in any state. userServiceId must be
     * non-null, because equals is called on it.
     */
    public List<UserAccount> getUserServiceUsers(String userServiceId) {
        return users.values().stream().filter(userAccount -> userServiceId.equals(userAccount.getUserServiceId()))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * MS EDiscovery proxy
     */
    @POST
    @Path("/userService/{userServiceId}/eDiscoveryApi")
    public Response postMicrosoftEDiscoveryGraphApiGetRequest(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("userServiceId") String userServiceId,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The api request") EDiscoveryApiRequest apiRequest) {

        // Forwards one read request to the Microsoft eDiscovery client of the given service.
        // Checks run in order: licence, 404 for an unknown service, 403 without VIEW, then 400 for
        // a non-Microsoft service.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        UserService userService = userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindAuthenticationService",
                    new HashMap<String, String>() {{
                        put("userServiceId", userServiceId);
                    }},
                    NOT_FOUND);
        }
        // setUserPermissions returns the service with the caller's permissions filled in. Only
        // that permission set is read here.
        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        if (!result.getUserPermissions().contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        if (!(userService instanceof MicrosoftUserService)) {
            return ExceptionUtils.toResponse("userServiceIsNotMicrosoft", BAD_REQUEST);
        }

        MicrosoftEDiscoveryClient microsoftEDiscoveryClient = ((MicrosoftUserService) userService).getEDiscoveryClient();

        LOGGER.info("Forwarding eDiscovery API GET request for Resource " + apiRequest.getResource());

        Object apiResult = null;

        try {
            // Each resource kind maps to one client read, taking case, review-set or custodian ids
            // from the request where needed. A kind outside these cases leaves apiResult null,
            // which gives the 400 below.
            switch (apiRequest.getResource()) {
                case CASES:
                    apiResult = microsoftEDiscoveryClient.getCases(false);
                    break;
                case REVIEW_SETS:
                    apiResult = microsoftEDiscoveryClient.getCaseReviewSets(apiRequest.getCaseId(), false);
                    break;
                case QUERIES:
                    apiResult = microsoftEDiscoveryClient.getReviewSetQueries(apiRequest.getCaseId(), apiRequest.getReviewSetId(), false);
                    break;
                case USERS:
                    apiResult = microsoftEDiscoveryClient.getUsers(false);
                    break;
                case UNIFIED_GROUPS:
                    apiResult = microsoftEDiscoveryClient.getUnifiedGroups(false);
                    break;
                case SHARE_POINT_SITES:
                    apiResult = microsoftEDiscoveryClient.getSharePointSites(false);
                    break;
                case CUSTODIANS:
                    apiResult = microsoftEDiscoveryClient.getCaseCustodians(apiRequest.getCaseId(), false);
                    break;
                case CUSTODIAN_DATA_SOURCES:
                    apiResult = microsoftEDiscoveryClient.getCaseCustodianDataSources(apiRequest.getCaseId(), apiRequest.getCustodianId(), false);
                    break;
                case NON_CUSTODIAL_DATA_SOURCES:
                    apiResult = microsoftEDiscoveryClient.getCaseNonCustodialDataSources(apiRequest.getCaseId(), false);
                    break;
            }
        } catch (IOException e) {
            LOGGER.error("Error during eDiscovery API request", e);
            return ExceptionUtils.toResponse("eDiscoveryApiRequestError", e);
        }

        if (apiResult == null) {
            return ExceptionUtils.toResponse("eDiscoveryInvalidApiRequest", BAD_REQUEST);
        }

        // The hash of the result acts as its ETag. ResponseCache answers from the hash when it
        // can; when it throws CacheException, the full result is sent with the hash in the ETag
        // header.
        String lastHash = ResponseCache.getInstance().hashObject(apiResult);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).header("ETag", lastHash).entity(apiResult).build();
        }

    }

    /**
     * Lists the distinct user names behind items of one kind that the caller can see. For job it
     * uses submitters and modifiers, for collection and templates it uses creators. The caller's
     * own name is always included, so an unknown type returns just the caller.
     */
    @GET
    @Path("/{type}/submitters")
    public Response listUsers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "The model type") @PathParam("type") String type
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to list users");
        }

        Set<String> userNamesSet = new HashSet<>();
        userNamesSet.add(user.getName());

        // Matching ignores case, so "Job" and "JOB" behave like "job".
        if (type.equalsIgnoreCase("job")) {
            List<ProcessingJob> jobModels = schedulerApplication.getJobResource().getJobsVisibleBy(user);

            for (ProcessingJob jobModel : jobModels) {
                userNamesSet.add(jobModel.getSubmittedBy());
                // Modifier names are added only when set; jobs that were never modified add just
                // the submitter.
                if (jobModel.getModifiedBy() != null) {
                    userNamesSet.add(jobModel.getModifiedBy());
                }
            }
        } else if (type.equalsIgnoreCase("collection")) {
            List<Collection> collectionModels = schedulerApplication.getCollectionResource().getCollectionsVisibleByUser(user);
            for (Collection collectionModel : collectionModels) {
                userNamesSet.add(collectionModel.getCreatedBy());
            }
        } else if (type.equalsIgnoreCase("templates")) {
            List<CollectionTemplate> collectionModels = schedulerApplication.getCollectionTemplateResource().getCollectionTemplatesVisibleByUser(user);
            for (CollectionTemplate collectionModel : collectionModels) {
                userNamesSet.add(collectionModel.getCreatedBy());
            }
        }

        List<String> userNames = new ArrayList<>(userNamesSet);
        // Case-insensitive ordering, so "alice" sorts before "Bob".
        userNames.sort(String::compareToIgnoreCase);

        for (String username : userNames) {
            // Each listed name's image is requested through the media image worker for the caller
            // before the list is hashed.
            schedulerApplication.getMediaResources().getUserImageWorker().getUserImage(user, username);
        }

        String lastHash = ResponseCache.getInstance().hashObject(userNames);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).header("ETag", lastHash).entity(userNames).build();
        }
    }

    /**
     * Collects the ids of stored services whose user synchronization is active. It also adds the
     * synthetic internal service's id when that service reports active sync, which getUsers needs
     * because internal accounts carry that service id.
     */
    public Set<String> getUserSyncEnabledUserServiceIds() {
        Set<String> userSyncEnabledUserServiceIds = new HashSet<>();
        for (UserService userService : userServices.values()) {
            if (userService.isUserSynchronizeActive()) {
                userSyncEnabledUserServiceIds.add(userService.getId());
            }
        }
        UserService internalUserService = getInternalUserService();
        if (internalUserService.isUserSynchronizeActive()) {
            userSyncEnabledUserServiceIds.add(internalUserService.getId());
        }
        return userSyncEnabledUserServiceIds;
    }

    /**
     * Returns the account list. Callers with VIEW on the built-in resources or user-services
     * scope, or who administer at least one legal hold, see every account. Other callers see only
     * themselves and the administrators of legal holds they take part in. With disabled=false,
     * only active accounts from sync-enabled services are returned.
     */
    @Operation(
            tags = "Users",
            operationId = "GetUsers",
            summary = "Get Users",
            description = "Get list of users available from the various configured platforms",
            responses = {
                    @ApiResponse(
                            description = "The list of users",
                            content = @Content(
                                    // Wrapping for arrays
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = UserAccount.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getUsers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request,
            @Parameter(description = "Include disabled users") @QueryParam("disabled") boolean includeDisabled
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        boolean isAllowed = false;
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));

        // isAnyAllowed succeeds if either built-in identifier grants VIEW to any of the caller's
        // identifiers.
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
            isAllowed = true;
        }

        if (!isAllowed) {
            // Any legal hold administered by the caller is enough to see the full list.
            Set<String> holdIds = schedulerApplication.getLegalHoldUtils().getUserLegalHoldIdsAsAdministrator(user.getId());
            if (holdIds.size() > 0) {
                isAllowed = true;
            }
        }

        Set<String> userSyncEnabledUserServiceIds = getUserSyncEnabledUserServiceIds();

        java.util.List<UserAccount> response = new ArrayList<>();
        if (isAllowed) {
            for (UserAccount userAccount : getImmutableUsers().values()) {
                UserAccount cloneAccount = userAccount;
                // A non-ACTIVE account counts as disabled. An ACTIVE account whose service is
                // missing or not syncing users is reported as DELETED through a clone, so the
                // stored account keeps its ACTIVE state. Example: an ACTIVE account from a service
                // whose user sync was turned off appears only with disabled=true, with state
                // DELETED.
                boolean userIsDisabled = !userAccount.getUserAccountState().equals(ACTIVE);
                if (!userIsDisabled) {
                    if (!(userAccount.getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(userAccount.getUserServiceId()))) {
                        userIsDisabled = true;
                        cloneAccount = userAccount.clone();
                        cloneAccount.setUserAccountState(DELETED);
                    }
                }

                if (userIsDisabled) {
                    if (includeDisabled) {
                        response.add(cloneAccount);
                    }
                } else {
                    // Active accounts are returned as the registry objects themselves, not as
                    // clones.
                    response.add(userAccount);
                }
            }
        } else {
            // Restricted path. The caller's own account is added whatever its state. Hold
            // administrators are added only when their service syncs users, and their state is not
            // checked.
            UserAccount currentUser = getUser(user.getId());
            if (currentUser != null) {
                response.add(currentUser);
            }

            Set<String> administratorsUserIds = schedulerApplication.getLegalHoldUtils().getAdministratorIdsOfUserLegalHolds(user.getId());
            for (String administratorsUserId : administratorsUserIds) {
                UserAccount admin = getUser(administratorsUserId);
                if (admin != null) {
                    if (admin.getUserServiceId() != null && userSyncEnabledUserServiceIds.contains(admin.getUserServiceId())) {
                        response.add(admin);
                    }
                }
            }
        }

        // Sorting before hashing makes the ETag depend on content, not on map iteration order.
        response.sort(UserAccount::compareTo);

        String lastHash = ResponseCache.getInstance().hashObject(response);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).header("ETag", lastHash).entity(response).build();
        }
    }

    @Operation(
            tags = "Users",
            operationId = "TestLDAPAuthenticationService",
            summary = "Test LDAP Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The test status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/ldap/test")
    @PUT
    public Response testLdapUserServiceEdit(
            @Parameter(hidden = true) @Auth BearerUser user,
            LdapUserService ldapUserService
    ) {
        // The body's type is overwritten with the endpoint's type, so testUserServiceEdit builds
        // an LDAP client for it.
        ldapUserService.setUserServiceType(LDAP);
        return testUserServiceEdit(user, ldapUserService);
    }

    @Operation(
            tags = "Users",
            operationId = "TestUMSAuthenticationService",
            summary = "Test UMS Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The test status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/ums/test")
    @PUT
    public Response testUmsUserServiceEdit(
            @Parameter(hidden = true) @Auth BearerUser user,
            UmsUserService umsUserService
    ) {
        // Forces the UMS type, so the shared test builds a UmsUtil client.
        umsUserService.setUserServiceType(UMS);
        return testUserServiceEdit(user, umsUserService);
    }

    @Operation(
            tags = "Users",
            operationId = "TestMicrosoftMicrosoftAuthenticationService",
            summary = "Test Microsoft Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The test status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/microsoft/test")
    @PUT
    public Response testMicrosoftUserServiceEdit(
            @Parameter(hidden = true) @Auth BearerUser user,
            MicrosoftUserService microsoftUserService
    ) {
        // Forces the Microsoft type, so the shared test builds a Microsoft client and pings its
        // well-known configuration.
        microsoftUserService.setUserServiceType(MICROSOFT);
        return testUserServiceEdit(user, microsoftUserService);
    }

    /**
     * Tests a submitted, unsaved configuration with a temporary client. It needs MODIFY on the
     * built-in resources or user-services scope, and the result is never registered or persisted.
     * Construction or ping failures fall into the outer catch and return userServiceTestError.
     */
    private Response testUserServiceEdit(BearerUser user, UserService userService) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        try {
            if (userService.getId() != null) {
                UserService originalUserService = this.userServices.get(userService.getId());
                // When the body names a stored service and isSameScope holds, the stored
                // service-account password and, for OIDC types, the client secret are copied into
                // the body. The test then runs with the saved credentials even when the submission
                // leaves them unset.
                if (originalUserService != null && originalUserService.isSameScope(userService)) {
                    userService.setServiceAccountPassword(originalUserService.getServiceAccountPassword());

                    if (userService instanceof OidcUserService) {
                        ((OidcUserService) userService).setClientSecret(((OidcUserService) originalUserService).getClientSecret());
                    }
                }
            }

            UserServiceClient userServiceClient = null;
            OidcUserServiceWorker worker = null;
            // Only LDAP, UMS and Microsoft get a client here. Any other type falls through to
            // cantTestUserService.
            switch (userService.getUserServiceType()) {
                case LDAP:
                    userServiceClient = new LdapClient((LdapUserService) userService);
                    break;
                case UMS:
                    userServiceClient = new UmsUtil((UmsUserService) userService);
                    break;
                case MICROSOFT:
                    MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
                    userServiceClient = new MicrosoftOidcUserServiceClient(schedulerApplication, microsoftUserService);

                    worker = new OidcUserServiceWorker(schedulerApplication, microsoftUserService);
                    // The well-known configuration is fetched before the test so that the
                    // Microsoft client has it available.
                    worker.pingWellKnownConfiguration((OidcUserServiceClient) userServiceClient);
                    break;
                default:
                    break;
            }
            if (userServiceClient == null) {
                return ExceptionUtils.toResponse("cantTestUserService");
            }

            // The temporary client and worker are closed in finally, whether the test returns or
            // throws, because they are not held in any map.
            try {
                return testUserService(userService, userServiceClient);
            } finally {
                userServiceClient.close();
                if (worker != null) {
                    worker.close();
                }
            }
        } catch (Exception e) {
            LOGGER.error(userService.getUserServiceType().name() + " Authentication Service test failed", e);
            return ExceptionUtils.toResponse("userServiceTestError", e);
        }
    }

    /**
     * Signs the service out of its eDiscovery manager. It logs the change, removes the manager,
     * persists, clears the cached configuration responses, and returns a sign-out URL that
     * redirects back to the UI.
     */
    @Operation(
            tags = "Users",
            operationId = "TestAuthenticationService",
            summary = "Test Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The user service tested",
                            content = @Content(
                                    schema = @Schema(implementation = com.selmevik.automate.utils.models.api.userservice.UserService.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @DELETE
    @Path("/userService/{userServiceId}/eDiscoveryManager")
    public Response signOutOfEDiscoveryManager(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("userServiceId") String userServiceId,
            @Parameter(hidden = true) @Context HttpServletRequest req,
            @Context UriInfo uriInfo) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        UserService userService = userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindAuthenticationService",
                    new HashMap<String, String>() {{
                        put("userServiceId", userServiceId);
                    }},
                    NOT_FOUND);
        }

        // Needs MODIFY on this specific service, and the check comes before the Microsoft type
        // check.
        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }
        if (!(userService instanceof MicrosoftUserService)) {
            return ExceptionUtils.toResponse("userServiceIsNotMicrosoft", BAD_REQUEST);
        }

        MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
        microsoftUserService.addLog(iu.getFormattedString("UserService.SignedOutOfEDiscoveryManager", microsoftUserService.getEDiscoveryManager()));
        // Removing the manager means later loads and updates will raise the missing-manager
        // warning while collections stay on.
        microsoftUserService.removeEDiscoveryManager();
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(userService);

        // Both the service list and this service's single-configuration cache entries are reset,
        // so cached responses don't keep showing the removed manager.
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, userService.getId());

        // The client registered for a Microsoft service is the MicrosoftOidcUserServiceClient
        // created at load or add time.
        MicrosoftOidcUserServiceClient microsoftOidcUserServiceClient = (MicrosoftOidcUserServiceClient) userServiceClients.get(userServiceId);

        TranslationResponseStatus statusModel = new TranslationResponseStatus("signedOutOfEDiscoveryManager");
        try {
            String baseUri = ResourceUtils.getBaseUri(req, uriInfo);
            // Every "/api/" in the base URI becomes "/#eDiscoveryManagerSignOut", so a base ending
            // ".../api/" redirects to ".../#eDiscoveryManagerSignOut".
            URI redirectUri = UriBuilder.fromUri(baseUri.replace("/api/", "/#eDiscoveryManagerSignOut")).build();
            statusModel.setRedirectUrl(microsoftOidcUserServiceClient.getOAuthSignOutUrl(redirectUri.toString()));
        } catch (UnsupportedEncodingException e) {
            return ExceptionUtils.toResponse("errorSigningOutOfEDiscoveryManager", e);
        }

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(statusModel).build();
    }

    /**
     * Tests a stored service with its registered client and needs MODIFY on that service. On
     * failure the private testUserService also writes an error status onto the stored service.
     */
    @Operation(
            tags = "Users",
            operationId = "TestAuthenticationService",
            summary = "Test Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The user service tested",
                            content = @Content(
                                    schema = @Schema(implementation = com.selmevik.automate.utils.models.api.userservice.UserService.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/{userServiceId}/test")
    public Response testUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("userServiceId") String userServiceId
    ) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        UserService userService = userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindAuthenticationService",
                    new HashMap<String, String>() {{
                        put("userServiceId", userServiceId);
                    }},
                    NOT_FOUND);
        }

        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        UserServiceClient userServiceClient = userServiceClients.get(userService.getId());
        return testUserService(userService, userServiceClient);
    }

    @Operation(
            tags = "Users",
            operationId = "ExecuteAuthenticationService",
            summary = "Execute Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The updated user service",
                            content = @Content(
                                    schema = @Schema(implementation = com.selmevik.automate.utils.models.api.userservice.UserService.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userService/{userServiceId}/execute")
    @PUT
    public Response executeUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("userServiceId") String userServiceId
    ) {
        // Runs a stored service's sync worker immediately and returns the updated service with the
        // caller's permissions. If the run leaves the status in ERROR, an error response carrying
        // the status message is returned instead.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        UserService userService = userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindAuthenticationService",
                    new java.util.HashMap<String, String>() {{
                        put("userServiceId", userServiceId);
                    }},
                    Response.Status.NOT_FOUND);
        }

        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // run() is called on the request thread, so the request waits until the sync pass
        // completes.
        userServiceWorkers.get(userService.getId()).run();
        if (userService.getStatus().getCode() == State.ERROR) {
            return ExceptionUtils.toResponse("userServiceExecutionError", new java.util.HashMap<String, String>() {{
                put("error", userService.getStatus().getMessage());
            }});
        } else {
            // Permissions are computed again after the run, and the object returned is the stored
            // service.
            result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    @Operation(
            tags = "Users",
            operationId = "GetAuthenticationServices",
            summary = "Get Authentication Services",
            responses = {
                    @ApiResponse(
                            description = "The list of Authentication Services",
                            content = @Content(
                                    schema = @Schema(implementation = com.selmevik.automate.utils.models.api.userservice.UserService.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/userService")
    public Response getUserServices(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(hidden = true) @Context HttpServletRequest request) {

        // Lists every stored service the caller may VIEW, plus the internal service when it is
        // enabled. The list is sorted case-insensitively by name and served through the ETag
        // cache.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        List<UserService> allowedUserServices = new ArrayList<>();

        for (UserService userService : userServices.values()) {
            UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                allowedUserServices.add(result);
            }
        }

        UserService internalUserService = getInternalUserService();
        if (internalUserService.getEnabled()) {
            UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, internalUserService);
            if (result.getUserPermissions().contains(Permission.VIEW)) {
                // The internal service is reported as view-only whatever the policy grants.
                // Trimming its permissions affects nothing shared, because getInternalUserService
                // builds a new object on each call.
                result.getUserPermissions().clear();
                result.getUserPermissions().add(Permission.VIEW);
                allowedUserServices.add(result);
            }
        }

        allowedUserServices.sort(Comparator.comparing(UserService::getName, String.CASE_INSENSITIVE_ORDER));

        String lastHash = ResponseCache.getInstance().hashObject(allowedUserServices);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(allowedUserServices).build();
        }
    }

    /**
     * Updates a stored LDAP service. First come the 404 and licence-limit checks, then
     * verifyAndUpdateUserService merges and validates the common fields. After that the non-null
     * LDAP fields are copied over, the client and worker are refreshed, and the service is
     * persisted and its cache entries cleared.
     */
    @Operation(
            tags = "Users",
            operationId = "UpdateLDAPAuthenticationService",
            summary = "Update LDAP Authentication Service with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated LDAP Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = LdapUserServiceSubmission.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/ldap")
    public Response updateLdapUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
            LdapUserService updatedLdapUserService) throws Exception {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        // The body must carry the id of a stored service. A missing id gives the same 404 as an
        // unknown one.
        LdapUserService originalLdapUserService = (updatedLdapUserService.getId() != null) ? (LdapUserService) userServices.get(updatedLdapUserService.getId()) : null;
        if (originalLdapUserService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<String, String>() {{
                put("userServiceId", updatedLdapUserService.getId());
            }}, NOT_FOUND);
        }

        // Only a change from not-enabled to TRUE is checked. Example below PREMIUM: with enabled
        // service A, enabling B returns userServiceLicenseMultipleError, but saving A again passes
        // because A is already TRUE.
        if (updatedLdapUserService.getEnabled() == Boolean.TRUE && originalLdapUserService.getEnabled() != Boolean.TRUE) {
            boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
            if (userServiceLimited) {
                int ldapUserServiceCount = getEnabledUserServicesOfTypeCount(LDAP);
                if (ldapUserServiceCount > 0) {
                    return ExceptionUtils.toResponse("userServiceLicenseMultipleError", new HashMap<String, String>() {{
                        put("type", "LDAP");
                    }}, BAD_REQUEST);
                }
            }
        }

        // verifyAndUpdateUserService has already merged the common fields into the stored object
        // when it returns null. The LDAP-specific fields are merged only after it passes.
        Response errorResponse = verifyAndUpdateUserService(user, originalLdapUserService, updatedLdapUserService, force);
        if (errorResponse != null) {
            return errorResponse;
        }

        // Partial update: each LDAP field left null in the body keeps its stored value.
        String ldapHost = updatedLdapUserService.getLdapHost();
        if (ldapHost != null) {
            originalLdapUserService.setLdapHost(ldapHost);
        }
        Integer ldapPort = updatedLdapUserService.getLdapPort();
        if (ldapPort != null) {
            originalLdapUserService.setLdapPort(ldapPort);
        }
        String domainDn = updatedLdapUserService.getDomainDn();
        if (domainDn != null) {
            originalLdapUserService.setDomainDn(domainDn);
        }
        Boolean secureLdap = updatedLdapUserService.getSecureLdap();
        if (secureLdap != null) {
            originalLdapUserService.setSecureLdap(secureLdap);
        }
        Set<String> whitelistedCertFingerprints = updatedLdapUserService.getWhitelistedCertFingerprints();
        if (whitelistedCertFingerprints != null) {
            originalLdapUserService.setWhitelistedCertFingerprints(whitelistedCertFingerprints);
        }
        String userBaseDn = updatedLdapUserService.getUserBaseDn();
        if (userBaseDn != null) {
            originalLdapUserService.setUserBaseDn(userBaseDn);
        }
        Integer userSearchScope = updatedLdapUserService.getUserSearchScope();
        if (userSearchScope != null) {
            originalLdapUserService.setUserSearchScope(userSearchScope);
        }
        String computerBaseDn = updatedLdapUserService.getComputerBaseDn();
        if (computerBaseDn != null) {
            originalLdapUserService.setComputerBaseDn(computerBaseDn);
        }
        Integer computerSearchScope = updatedLdapUserService.getComputerSearchScope();
        if (computerSearchScope != null) {
            originalLdapUserService.setComputerSearchScope(computerSearchScope);
        }

        // Client and worker are null-checked because startup creates neither when client
        // construction fails.
        UserServiceClient ldapClient = userServiceClients.get(originalLdapUserService.getId());
        if (ldapClient != null) {
            // The client receives the merged configuration before the worker is reset, so the next
            // sync uses the new settings.
            ldapClient.update(originalLdapUserService);
        }
        UserServiceWorker ldapWorker = userServiceWorkers.get(originalLdapUserService.getId());
        if (ldapWorker != null) {
            ldapWorker.reset();
        }

        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalLdapUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalLdapUserService.getId());

        LdapUserService result = (LdapUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
                originalLdapUserService);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Creates an LDAP service. It needs the BUSINESS edition, must pass the synchronization
     * licence rules (which throw LicenceValidationException), and needs MODIFY on the built-in
     * scopes. The service gets a new id, a fresh status and the LDAP type before it is registered
     * and persisted.
     */
    @Operation(
            tags = "Users",
            operationId = "AddLDAPAuthenticationService",
            summary = "Add LDAP Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The added LDAP Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = LdapUserServiceSubmission.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/ldap")
    public Response addLdapUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            LdapUserService ldapUserService) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.BUSINESS);

        verifyUserServiceLicenseUsage(ldapUserService);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        // Below PREMIUM, an extra LDAP service is accepted but forced disabled, whereas the update
        // endpoint rejects the same enabling.
        boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
        if (userServiceLimited) {
            int ldapUserServiceCount = getEnabledUserServicesOfTypeCount(LDAP);
            if (ldapUserServiceCount > 0) {
                ldapUserService.setEnabled(false);
            }
        }

        String name = ldapUserService.getName();
        // Names must be non-blank. They are stored trimmed, so " Corp " is saved as "Corp".
        if (name == null || name.trim().length() == 0) {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<String, String>() {{
                put("name", name);
            }}, BAD_REQUEST);
        }
        ldapUserService.setName(name.trim());

        // A null id excludes no service, so the trimmed name must differ from every stored name.
        // The comparison is exact and case-sensitive.
        Set<String> existingNames = getUserServiceNames(null);
        if (existingNames.contains(ldapUserService.getName())) {
            return ExceptionUtils.toResponse("authenticationServiceNameExists", BAD_REQUEST);
        }

        ldapUserService.setId(UUID.randomUUID().toString());
        ldapUserService.setStatus(new Status());
        ldapUserService.setUserServiceType(LDAP);

        if (ldapUserService.getEnabled() == Boolean.TRUE) {
            schedulerApplication.getAuthScopeTypes().put(ldapUserService.getName(), AuthType.LDAP);
        }

        // The service is stored before its client is built. On GeneralSecurityException it stays
        // registered without a client or worker, and is still persisted below.
        userServices.put(ldapUserService.getId(), ldapUserService);
        try {
            userServiceClients.put(ldapUserService.getId(), new LdapClient(ldapUserService));
            userServiceWorkers.put(ldapUserService.getId(), new UserServiceWorker(schedulerApplication, ldapUserService));
        } catch (GeneralSecurityException e) {
            LOGGER.error("Unable to create LDAP Client for " + ldapUserService.getName(), e);
        }

        schedulerApplication.getSchedulerConfigurationDao().addUserService(ldapUserService);
        // Only the list cache key is reset, because a new service has no single-configuration
        // cache entry yet.
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");

        LdapUserService result = (LdapUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, ldapUserService);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Updates a stored UMS service with the same steps as the LDAP update. The only UMS-specific
     * field is the URL, which is copied when non-null.
     */
    @Operation(
            tags = "Users",
            operationId = "UpdateUMSAuthenticationService",
            summary = "Update UMS Authentication Service with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated UMS Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = UmsUserServiceSubmission.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/ums")
    public Response updateUmsUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
            UmsUserService updatedUmsUserService) throws Exception {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        UmsUserService originalUmsUserService = (updatedUmsUserService.getId() != null) ? (UmsUserService) userServices.get(updatedUmsUserService.getId()) : null;
        if (originalUmsUserService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<String, String>() {{
                put("userServiceId", updatedUmsUserService.getId());
            }}, NOT_FOUND);
        }

        if (updatedUmsUserService.getEnabled() == Boolean.TRUE && originalUmsUserService.getEnabled() != Boolean.TRUE) {
            boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
            if (userServiceLimited) {
                int umsUserServiceCount = getEnabledUserServicesOfTypeCount(UMS);
                if (umsUserServiceCount > 0) {
                    return ExceptionUtils.toResponse("userServiceLicenseMultipleError", new HashMap<String, String>() {{
                        put("type", "UMS");
                    }}, BAD_REQUEST);
                }
            }
        }

        Response errorResponse = verifyAndUpdateUserService(user, originalUmsUserService, updatedUmsUserService, force);
        if (errorResponse != null) {
            return errorResponse;
        }

        String url = updatedUmsUserService.getUrl();
        if (url != null) {
            originalUmsUserService.setUrl(url);
        }

        // Unlike the LDAP update, the client and worker are fetched and used without null checks.
        userServiceClients.get(originalUmsUserService.getId()).update(originalUmsUserService);
        userServiceWorkers.get(originalUmsUserService.getId()).reset();

        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalUmsUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalUmsUserService.getId());

        UmsUserService result = (UmsUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
                originalUmsUserService);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Creates a UMS service by the same rules as addLdapUserService: BUSINESS edition, licence
     * usage check, MODIFY, forced-disabled extras below PREMIUM, and a unique trimmed name.
     */
    @Operation(
            tags = "Users",
            operationId = "AddUMSAuthenticationService",
            summary = "Add UMS Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The added UMS Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = UmsUserServiceSubmission.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/ums")
    public Response addUmsUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            UmsUserService umsUserService) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.BUSINESS);

        verifyUserServiceLicenseUsage(umsUserService);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
        if (userServiceLimited) {
            int umsUserServiceCount = getEnabledUserServicesOfTypeCount(UMS);
            if (umsUserServiceCount > 0) {
                umsUserService.setEnabled(false);
            }
        }

        String name = umsUserService.getName();
        if (name == null || name.trim().length() == 0) {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<String, String>() {{
                put("name", name);
            }}, BAD_REQUEST);
        }
        umsUserService.setName(name.trim());

        Set<String> existingNames = getUserServiceNames(null);
        if (existingNames.contains(umsUserService.getName())) {
            return ExceptionUtils.toResponse("authenticationServiceNameExists", BAD_REQUEST);
        }

        umsUserService.setId(UUID.randomUUID().toString());
        umsUserService.setStatus(new Status());
        umsUserService.setUserServiceType(UMS);

        // Enabled UMS services are registered in the auth-scope map under their name as UMS.
        if (umsUserService.getEnabled() == Boolean.TRUE) {
            schedulerApplication.getAuthScopeTypes().put(umsUserService.getName(), AuthType.UMS);
        }

        userServices.put(umsUserService.getId(), umsUserService);

        try {
            userServiceClients.put(umsUserService.getId(), new UmsUtil(umsUserService));
            userServiceWorkers.put(umsUserService.getId(), new UserServiceWorker(schedulerApplication, umsUserService));
        } catch (Exception e) {
            LOGGER.error("Unable to create UMS Client for " + umsUserService.getName(), e);
        }

        schedulerApplication.getSchedulerConfigurationDao().addUserService(umsUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");

        UmsUserService result = (UmsUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, umsUserService);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
            tags = "Users",
            operationId = "UpdateMicrosoftMicrosoftService",
            summary = "Update Microsoft Authentication Service with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated Microsoft Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = MicrosoftUserServiceSubmission.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/microsoft")
    public Response updateMicrosoftUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @QueryParam("force") boolean force,
            MicrosoftUserService microsoftUserService) throws Exception {

        // Delegates to the shared OIDC update. The body's type is not forced, so type-specific
        // handling follows the stored service's type.
        return internalUpdateOidcUserService(user, microsoftUserService, force);
    }

    /**
     * Updates a stored managed service's common fields through verifyAndUpdateUserService, then
     * refreshes its client and worker and persists it. Managed services have no fields of their
     * own to merge.
     */
    @Operation(
            tags = "Users",
            operationId = "UpdateManagedAuthenticationService",
            summary = "Update Managed Authentication Service with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated Managed Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = ManagedUserService.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/managed")
    public Response updateManagedUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
            ManagedUserService updatedManagedUserService) throws Exception {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        ManagedUserService originalManagedUserService = (updatedManagedUserService.getId() != null) ? (ManagedUserService) userServices.get(updatedManagedUserService.getId()) : null;
        if (originalManagedUserService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<String, String>() {{
                put("userServiceId", updatedManagedUserService.getId());
            }}, NOT_FOUND);
        }

        if (updatedManagedUserService.getEnabled() == Boolean.TRUE && originalManagedUserService.getEnabled() != Boolean.TRUE) {
            boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
            if (userServiceLimited) {
                int managedUserServiceCount = getEnabledUserServicesOfTypeCount(MANAGED);
                if (managedUserServiceCount > 0) {
                    return ExceptionUtils.toResponse("userServiceLicenseMultipleError", new HashMap<String, String>() {{
                        put("type", "Managed");
                    }}, BAD_REQUEST);
                }
            }
        }

        Response errorResponse = verifyAndUpdateUserService(user, originalManagedUserService, updatedManagedUserService, force);
        if (errorResponse != null) {
            return errorResponse;
        }

        userServiceClients.get(originalManagedUserService.getId()).update(originalManagedUserService);
        userServiceWorkers.get(originalManagedUserService.getId()).reset();

        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalManagedUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalManagedUserService.getId());

        ManagedUserService result = (ManagedUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user,
                originalManagedUserService);
        // The service-account password is cleared on the returned object before it is serialized.
        result.setServiceAccountPassword(null);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Creates a managed service. It asserts both the BUSINESS and CORPORATE editions and does not
     * call verifyUserServiceLicenseUsage. It turns on user sync and login links and fills defaults
     * for the link settings. It is not added to the auth-scope map.
     */
    @Operation(
            tags = "Users",
            operationId = "AddManagedAuthenticationService",
            summary = "Add Managed Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The added Managed Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = ManagedUserService.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/managed")
    public Response addManagedUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            ManagedUserService managedUserService) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.BUSINESS);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
        if (userServiceLimited) {
            int managedUserServiceCount = getEnabledUserServicesOfTypeCount(MANAGED);
            if (managedUserServiceCount > 0) {
                managedUserService.setEnabled(false);
            }
        }

        String name = managedUserService.getName();
        if (name == null || name.trim().length() == 0) {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<String, String>() {{
                put("name", name);
            }}, BAD_REQUEST);
        }
        managedUserService.setName(name.trim());

        Set<String> existingNames = getUserServiceNames(null);
        if (existingNames.contains(managedUserService.getName())) {
            return ExceptionUtils.toResponse("authenticationServiceNameExists", BAD_REQUEST);
        }

        managedUserService.setId(UUID.randomUUID().toString());
        managedUserService.setStatus(new Status());
        managedUserService.setUserServiceType(MANAGED);
        // User sync is forced on whatever the body says.
        managedUserService.setSynchronizeUsers(true);

        managedUserService.setEnableLoginLinks(true);
        if (managedUserService.getLoginLinkScope() == null) {
            managedUserService.setLoginLinkScope(LoginLinkScope.LEGAL_HOLD);
        }
        // A missing or non-positive expiry becomes 4. For example, 0 or -2 becomes 4, while 7 is
        // kept.
        if (managedUserService.getLoginLinkAutoExpireInterval() == null || managedUserService.getLoginLinkAutoExpireInterval() <= 0) {
            managedUserService.setLoginLinkAutoExpireInterval(4);
        }

        userServices.put(managedUserService.getId(), managedUserService);

        try {
            userServiceClients.put(managedUserService.getId(), new ManagedServiceUtil(managedUserService));
            userServiceWorkers.put(managedUserService.getId(), new UserServiceWorker(schedulerApplication, managedUserService));
        } catch (Exception e) {
            LOGGER.error("Unable to create Managed Client for " + managedUserService.getName(), e);
        }

        schedulerApplication.getSchedulerConfigurationDao().addUserService(managedUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");

        ManagedUserService result = (ManagedUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, managedUserService);
        result.setServiceAccountPassword(null);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Returns the name and email of each ACTIVE account stored for the service, read from the DAO
     * rather than the in-memory map, sorted by UserRecord order. Needs VIEW on the service.
     */
    @Operation(
            tags = "Users",
            operationId = "GetManagedAuthenticationServiceUsers",
            summary = "Get Managed Authentication Service Users",
            responses = {
                    @ApiResponse(
                            description = "The list of users",
                            content = @Content(
                                    // Wrapping for arrays
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = UserRecord.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/userService/managed/{userServiceId}/users")
    public Response getManagedServiceUsers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("userServiceId") String userServiceId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        UserService userService = userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse(
                    "cannotFindAuthenticationService",
                    new HashMap<String, String>() {{
                        put("userServiceId", userServiceId);
                    }},
                    NOT_FOUND);
        }

        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
        if (!permissions.contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        List<UserRecord> result = new ArrayList<>();

        List<UserAccount> serviceUsers = schedulerApplication.getSchedulerConfigurationDao().getUsers(userServiceId);
        for (UserAccount serviceUser : serviceUsers) {
            if (serviceUser.getUserAccountState().equals(ACTIVE)) {
                UserRecord userRecord = new UserRecord();
                userRecord.setEmail(serviceUser.getEmail());
                userRecord.setName(serviceUser.getName());
                result.add(userRecord);
            }
        }

        result.sort(UserRecord::compareTo);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Returns true on the first participation in an ACTIVE hold whose user id is in the set. An
     * empty set returns false. Holds in other states are ignored, and the work grows with the
     * number of holds times their participations.
     */
    private boolean checkUsersPartOfActiveLegalHold(Set<String> userIds) {
        for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
            if (legalHold.getState().equals(LegalHoldState.ACTIVE)) {
                List<LegalHoldParticipation> participations = schedulerApplication.getLegalHoldResource().getParticipations(legalHold.getId());
                for (LegalHoldParticipation participation : participations) {
                    if (userIds.contains(participation.getUserId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean checkUsersPartOfActiveLegalHold(UserService userService) {
        // Ids come from the in-memory map, so accounts in any state, DELETED ones included, take
        // part in the check.
        List<UserAccount> serviceUsers = getUserServiceUsers(userService.getId());
        Set<String> serviceUserIds = new HashSet<>();
        for (UserAccount userAccount : serviceUsers) {
            serviceUserIds.add(userAccount.getId());
        }
        return checkUsersPartOfActiveLegalHold(serviceUserIds);
    }

    /**
     * Same search as the active-hold variant but over holds in every state, which makes it the
     * stricter test.
     */
    private boolean checkUsersPartOfLegalHold(Set<String> userIds) {
        for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
            List<LegalHoldParticipation> participations = schedulerApplication.getLegalHoldResource().getParticipations(legalHold.getId());
            for (LegalHoldParticipation participation : participations) {
                if (userIds.contains(participation.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Like the active-hold overload, it gathers the service's in-memory account ids in any state
     * before searching.
     */
    private boolean checkUsersPartOfLegalHold(UserService userService) {
        List<UserAccount> serviceUsers = getUserServiceUsers(userService.getId());
        Set<String> serviceUserIds = new HashSet<>();
        for (UserAccount userAccount : serviceUsers) {
            serviceUserIds.add(userAccount.getId());
        }
        return checkUsersPartOfLegalHold(serviceUserIds);
    }

    /**
     * Replaces the full account list of a managed service with the submitted records. New or kept
     * users become ACTIVE, and users missing from the submission are kept as DELETED. Without
     * force, the call is refused if any removed user is in an active legal hold. The stored
     * records are rewritten and the service's active-user count is updated.
     */
    @Operation(
            tags = "Users",
            operationId = "SetManagedAuthenticationServiceUsers",
            summary = "Set Managed Authentication Service Users",
            responses = {
                    @ApiResponse(
                            description = "The updated Managed Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = ManagedUserService.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/managed/{userServiceId}/users")
    public Response setManagedUserServiceUsers(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
            @PathParam("userServiceId") String userServiceId,
            Set<UserRecord> userRecords) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.BUSINESS);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        // The instanceof test makes both an unknown id and a non-managed service return the same
        // 404.
        UserService userService = userServices.get(userServiceId);
        if (!(userService instanceof ManagedUserService)) {
            return ExceptionUtils.toResponse(
                    "cannotFindAuthenticationService",
                    new HashMap<String, String>() {{
                        put("userServiceId", userServiceId);
                    }},
                    NOT_FOUND);
        }

        List<UserAccount> serviceUsers = new ArrayList<>();
        Set<String> newUserIds = new HashSet<>();
        for (UserRecord userRecord : userRecords) {
            UserAccount userAccount = new UserAccount();
            userAccount.setEmail(userRecord.getEmail());
            userAccount.setName(userRecord.getName());

            userAccount.setPlatform(UserAccountPlatform.MANAGED);
            userAccount.setUserAccountState(ACTIVE);
            userAccount.setUserServiceId(userServiceId);
            // The id comes from UUIDUtils.fromString applied to "<serviceId>_<lower-cased email>",
            // so resending an email gives back its earlier id. Case differences in the email give
            // the same id.
            userAccount.setId(UUIDUtils.fromString(userServiceId + "_" + userRecord.getEmail().toLowerCase()).toString());
            serviceUsers.add(userAccount);

            newUserIds.add(userAccount.getId());
        }

        // Previous ids include accounts already marked DELETED by an earlier call.
        Set<String> previousUserIds = new HashSet<>();
        for (UserAccount userToRemove : this.users.values()) {
            if (userToRemove.getUserServiceId() != null) {
                if (userToRemove.getUserServiceId().equals(userServiceId)) {
                    previousUserIds.add(userToRemove.getId());
                }
            }
        }

        // Removal set = previous minus submitted. Example: previous {a, b} and submitted {b, c}
        // remove {a}. After the call a is DELETED, b and c are ACTIVE, and the user count is 2.
        Set<String> userIdsToRemove = new HashSet<>(previousUserIds);
        userIdsToRemove.removeAll(newUserIds);

        // The check runs before anything is deleted, so a refusal leaves both the store and the
        // maps unchanged.
        if (!force) {
            if (checkUsersPartOfActiveLegalHold(userIdsToRemove)) {
                return ExceptionUtils.toResponse("usersPartOfActiveLegalHolds");
            }
        }

        // All persisted users of the service are deleted, then the whole list is written back.
        // That list holds the submitted accounts plus removed ones re-added as DELETED.
        schedulerApplication.getSchedulerConfigurationDao().deleteUserServiceUsers(userServiceId);
        for (String userIdToRemove : userIdsToRemove) {
            // Removed users are kept, marked as deleted
            UserAccount previousUser = this.users.remove(userIdToRemove);
            previousUser.setUserAccountState(DELETED);
            if (!newUserIds.contains(userIdToRemove)) {
                serviceUsers.add(previousUser);
                newUserIds.add(userIdToRemove);
            }
        }
        schedulerApplication.getSchedulerConfigurationDao().addUsers(serviceUsers);

        // Every account in the list is put back into the map, but only ACTIVE ones count toward
        // the service's user count.
        int activeUsersCount = 0;
        for (UserAccount serviceUser : serviceUsers) {
            this.users.put(serviceUser.getId(), serviceUser);
            if (serviceUser.getUserAccountState().equals(ACTIVE)) {
                activeUsersCount++;
            }
        }

        userService.setUserCount(activeUsersCount);
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(userService);

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");

        ManagedUserService result = (ManagedUserService) schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService);
        result.setServiceAccountPassword(null);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
            tags = "Users",
            operationId = "UpdateOIDCAuthenticationService",
            summary = "Update OIDC Authentication Service with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The updated OIDC Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = OidcUserServiceSubmission.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PUT
    @Path("/userService/oidc")
    public Response updateOidcUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
            OidcUserService oidcUserService) throws Exception {

        // Delegates to the shared OIDC update used for both generic and Microsoft services.
        return internalUpdateOidcUserService(user, oidcUserService, force);
    }

    /**
     * Shared update for generic OIDC and Microsoft services. It runs the licence-limit check by
     * stored type and the common verify-and-merge step. Then it merges Microsoft fields or generic
     * OIDC fields by type, and client id and secret for both. Finally it pushes the config to the
     * OIDC worker and client, resets the sync worker, persists, and clears the cache keys.
     */
    private Response internalUpdateOidcUserService(BearerUser user, OidcUserService oidcUserService, boolean force) throws Exception {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        OidcUserService originalOidcUserService = (oidcUserService.getId() != null) ? (OidcUserService) userServices.get(oidcUserService.getId()) : null;
        if (originalOidcUserService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<String, String>() {{
                put("userServiceId", oidcUserService.getId());
            }}, NOT_FOUND);
        }

        if (oidcUserService.getEnabled() == Boolean.TRUE && originalOidcUserService.getEnabled() != Boolean.TRUE) {
            boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
            if (userServiceLimited) {
                // The count uses the stored service's type, so generic OIDC and Microsoft services
                // have separate single-enabled limits below PREMIUM.
                int oidcUserServiceCount = getEnabledUserServicesOfTypeCount(originalOidcUserService.getUserServiceType());
                if (oidcUserServiceCount > 0) {
                    return ExceptionUtils.toResponse("userServiceLicenseMultipleError", new HashMap<String, String>() {{
                        put("type", LocalizableEnumUtils.getLocalizedString("SchedulerText", originalOidcUserService.getUserServiceType()));
                    }}, BAD_REQUEST);
                }
            }
        }

        Response errorResponse = verifyAndUpdateUserService(user, originalOidcUserService, oidcUserService, force);
        if (errorResponse != null) {
            return errorResponse;
        }

        // Collection status is cleared on every update; the Microsoft block below may add the
        // missing-manager warning again.
        originalOidcUserService.getCollectionStatus().reset();
        if (originalOidcUserService instanceof MicrosoftUserService) {
            MicrosoftUserService microsoftUserService = (MicrosoftUserService) oidcUserService;
            MicrosoftUserService originalMicrosoftUserService = (MicrosoftUserService) originalOidcUserService;

            String environment = microsoftUserService.getEnvironment();
            if (environment != null) {
                originalMicrosoftUserService.setEnvironment(environment);
            }
            String tenant = microsoftUserService.getTenant();
            if (tenant != null) {
                originalMicrosoftUserService.setTenant(tenant);
            }

            MicrosoftOAuthVersion oAuthVersion = microsoftUserService.getoAuthVersion();
            if (oAuthVersion != null) {
                originalMicrosoftUserService.setoAuthVersion(oAuthVersion);
            }

            // The warning is raised only for an enabled service whose collections are not
            // explicitly off and that has no eDiscovery manager.
            if (originalMicrosoftUserService.getEnabled() == Boolean.TRUE && originalMicrosoftUserService.getEnableCollections() != Boolean.FALSE) {
                if (!originalMicrosoftUserService.hasEDiscoveryManager()) {
                    originalMicrosoftUserService.addCollectionWarning(iu.getString("UserService.MissingEDiscoveryManager"));
                }
            }
        }

        // Well-known configuration, scope and claims are merged only for generic OIDC services.
        // Null body fields keep their stored values.
        if (originalOidcUserService.getUserServiceType() == UserServiceType.OIDC) {
            String wellKnownConfiguration = oidcUserService.getWellKnownConfiguration();
            if (wellKnownConfiguration != null) {
                originalOidcUserService.setWellKnownConfiguration(wellKnownConfiguration);
            }
            String scope = oidcUserService.getScope();
            if (scope != null) {
                originalOidcUserService.setScope(scope);
            }
            String usernameClaim = oidcUserService.getUsernameClaim();
            if (usernameClaim != null) {
                originalOidcUserService.setUsernameClaim(usernameClaim);
            }

            String groupClaim = oidcUserService.getGroupClaim();
            if (groupClaim != null) {
                originalOidcUserService.setGroupClaim(groupClaim);
            }

            // A blank group claim, for example "  ", is stored as null after the merge, so sending
            // blanks clears it.
            if (originalOidcUserService.getGroupClaim() != null && originalOidcUserService.getGroupClaim().trim().equals("")) {
                originalOidcUserService.setGroupClaim(null);
            }
        }
        String clientId = oidcUserService.getClientId();
        if (clientId != null) {
            originalOidcUserService.setClientId(clientId);
        }
        // A null secret in the body keeps the stored one, so an edit that omits it does not erase
        // it.
        String clientSecret = oidcUserService.getClientSecret();
        if (clientSecret != null) {
            originalOidcUserService.setClientSecret(clientSecret);
        }

        // The OIDC worker gets the merged configuration before the client is updated and the sync
        // worker is reset.
        oidcUserServiceWorkers.get(originalOidcUserService.getId()).setOidcUserService(originalOidcUserService);
        userServiceClients.get(originalOidcUserService.getId()).update(originalOidcUserService);
        userServiceWorkers.get(originalOidcUserService.getId()).reset();
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(originalOidcUserService);

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, originalOidcUserService.getId());

        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalOidcUserService);
        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    @Operation(
            tags = "Users",
            operationId = "AddMicrosoftAuthenticationService",
            summary = "Add Microsoft Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The added Microsoft Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = MicrosoftUserServiceSubmission.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/microsoft")
    public Response addMicrosoftUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            MicrosoftUserService microsoftUserService) {

        // Forces the Microsoft type before the shared add, so the type-based licence rules and
        // client choice treat it as Microsoft.
        microsoftUserService.setUserServiceType(UserServiceType.MICROSOFT);
        return internalAddOidcUserService(user, microsoftUserService);
    }

    /**
     * Below CORPORATE, throws LicenceValidationException in three cases. User sync is refused for
     * any non-OIDC type, Microsoft included. Computer sync is refused for LDAP. Microsoft
     * collections are refused unless explicitly FALSE. Example: a Microsoft service with a null
     * collections flag is rejected on BUSINESS, and setting the flag to false lets it pass.
     */
    private void verifyUserServiceLicenseUsage(UserService userService) {
        if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.CORPORATE)) {
            if (userService.getUserServiceType() != UserServiceType.OIDC && userService.getSynchronizeUsers() == Boolean.TRUE) {
                throw new LicenceValidationException(iu.getString("SelmevikLicenseResource.RestrictedUserSynchronization"));
            }
            if (userService.getUserServiceType() == UserServiceType.LDAP && userService.getSynchronizeComputers() == Boolean.TRUE) {
                throw new LicenceValidationException(iu.getString("SelmevikLicenseResource.RestrictedComputerSynchronization"));
            }
            if (userService.getUserServiceType() == UserServiceType.MICROSOFT && (userService.getEnableCollections() != Boolean.FALSE)) {
                throw new LicenceValidationException(iu.getString("SelmevikLicenseResource.RestrictedFeatureCollection"));
            }
        }
    }

    /**
     * Forces the OIDC type and the GENERIC sub-type before the shared add, so a
     * GenericOidcUserServiceClient is built.
     */
    @Operation(
            tags = "Users",
            operationId = "AddOIDCAuthenticationService",
            summary = "Add OIDC Authentication Service",
            responses = {
                    @ApiResponse(
                            description = "The added OIDC Authentication Service",
                            content = @Content(
                                    schema = @Schema(implementation = OidcUserServiceSubmission.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/oidc")
    public Response addOidcUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            OidcUserService oidcUserService) {

        oidcUserService.setUserServiceType(UserServiceType.OIDC);
        oidcUserService.setOidcUserServiceType(OidcUserServiceType.GENERIC);
        return internalAddOidcUserService(user, oidcUserService);
    }

    /**
     * Shared creation for generic OIDC and Microsoft services, with the same checks and name rules
     * as the LDAP add. It builds the client by subclass. The service and both workers are
     * registered even when the client could not be built, unlike the startup path, which skips
     * workers in that case.
     */
    private Response internalAddOidcUserService(BearerUser user, OidcUserService oidcUserService) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.BUSINESS);

        verifyUserServiceLicenseUsage(oidcUserService);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        boolean userServiceLimited = !schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.PREMIUM);
        if (userServiceLimited) {
            // The limit counts enabled services of the submitted type; a service over the limit is
            // created disabled rather than rejected.
            int oidcUserServiceCount = getEnabledUserServicesOfTypeCount(oidcUserService.getUserServiceType());
            if (oidcUserServiceCount > 0) {
                oidcUserService.setEnabled(false);
            }
        }

        String name = oidcUserService.getName();
        if (name == null || name.trim().length() == 0) {
            return ExceptionUtils.toResponse("invalidAuthenticationServiceName", new HashMap<String, String>() {{
                put("name", name);
            }}, BAD_REQUEST);
        }
        oidcUserService.setName(name.trim());

        Set<String> existingNames = getUserServiceNames(null);
        if (existingNames.contains(oidcUserService.getName())) {
            return ExceptionUtils.toResponse("authenticationServiceNameExists", BAD_REQUEST);
        }

        oidcUserService.setId(UUID.randomUUID().toString());
        oidcUserService.setStatus(new Status());

        // A blank group claim is saved as null, matching the normalization in the update path.
        if (oidcUserService.getGroupClaim() != null && oidcUserService.getGroupClaim().trim().equals("")) {
            oidcUserService.setGroupClaim(null);
        }

        UserServiceClient client = null;
        if (oidcUserService instanceof MicrosoftUserService) {
            try {
                client = new MicrosoftOidcUserServiceClient(schedulerApplication, oidcUserService);
            } catch (Exception e) {
                LOGGER.error("Unable to create Microsoft OIDC Client for " + oidcUserService.getName(), e);
            }
            // A new enabled Microsoft service with collections not explicitly off gets the
            // missing-manager warning straight away.
            if (oidcUserService.getEnableCollections() != Boolean.FALSE) {
                if (oidcUserService.getEnabled() == Boolean.TRUE) {
                    oidcUserService.addCollectionWarning(iu.getString("UserService.MissingEDiscoveryManager"));
                }
            }
        } else {
            try {
                client = new GenericOidcUserServiceClient(schedulerApplication, oidcUserService);
            } catch (Exception e) {
                LOGGER.error("Unable to create OIDC Client for " + oidcUserService.getName(), e);
            }
        }

        this.userServices.put(oidcUserService.getId(), oidcUserService);
        // The client can be null here if creation failed. It is then not stored, and
        // getOidcUserServiceClient returns null for this id.
        if (client != null) {
            this.userServiceClients.put(oidcUserService.getId(), client);
        }
        oidcUserServiceWorkers.put(oidcUserService.getId(), new OidcUserServiceWorker(schedulerApplication, oidcUserService));
        userServiceWorkers.put(oidcUserService.getId(), new UserServiceWorker(schedulerApplication, oidcUserService));

        schedulerApplication.getSchedulerConfigurationDao().addUserService(oidcUserService);
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");

        UserService result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, oidcUserService);

        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Deletes a service and everything hanging off it. It checks permission and legal holds first,
     * then closes the eDiscovery client, service client and workers. It then deletes the service's
     * users, computers and record from the store, drops its auth-scope entry and in-memory
     * accounts, and clears the cache keys.
     */
    @Operation(
            tags = "Users",
            operationId = "DeleteAuthenticationService",
            summary = "Delete Authentication Service",
            description = "Delete the Authentication Service with the specified ID",
            responses = {
                    @ApiResponse(
                            description = "The deletion status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Cannot find Authentication Service with the specified ID"
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @DELETE
    @Path("/userService/{userServiceId}")
    public Response deleteUserService(
            @Parameter(hidden = true) @Auth BearerUser user,
            @Parameter(description = "Force modification if users are part of a Legal Hold") @QueryParam("force") boolean force,
            @Parameter(description = "The ID of the LDAP Authentication Service to delete")
            @PathParam("userServiceId") String userServiceId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        UserService userService = userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<String, String>() {{
                put("userServiceId", userServiceId);
            }}, NOT_FOUND);
        }

        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
        if (!permissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        // Without force, a participant in a hold of any state blocks deletion. This is stricter
        // than the update path, which looks only at active holds.
        if (!force) {
            if (checkUsersPartOfLegalHold(userService)) {
                return ExceptionUtils.toResponse("usersPartOfLegalHolds");
            }
        }

        if (userService instanceof MicrosoftUserService) {
            MicrosoftEDiscoveryClient eDiscoveryClient = ((MicrosoftUserService) userService).getEDiscoveryClient(false);
            if (eDiscoveryClient != null) {
                eDiscoveryClient.close();
            }
        }

        // Each client and worker is removed from its map before it is closed. Cancel and close
        // failures are logged and deletion carries on.
        UserServiceClient userServiceClient = userServiceClients.remove(userServiceId);
        if (userServiceClient != null) {
            userServiceClient.close();
        }
        UserServiceWorker userServiceWorker = userServiceWorkers.remove(userServiceId);
        if (userServiceWorker != null) {
            try {
                userServiceWorker.cancel();
            } catch (Exception e) {
                LOGGER.error("Cannot cancel " + userService.getUserServiceType() + " Authentication Service worker" + userService.getName(), e);
            }
        }

        OidcUserServiceWorker worker = oidcUserServiceWorkers.remove(userServiceId);
        if (worker != null) {
            try {
                worker.close();
            } catch (IOException e) {
                LOGGER.error("Cannot close worker, ", e);
            }
        }

        schedulerApplication.getSchedulerConfigurationDao().deleteUserServiceUsers(userService.getId());

        schedulerApplication.getSchedulerConfigurationDao().deleteUserServiceComputers(userService.getId());

        // The auth-scope entry is keyed by the service's current name.
        schedulerApplication.getAuthScopeTypes().remove(userService.getName());

        schedulerApplication.getSchedulerConfigurationDao().deleteUserService(userService.getId());

        // In-memory accounts of the service are dropped outright; no DELETED records are kept,
        // unlike when managed users are replaced.
        this.users.values().removeIf(userAccount -> userService.getId().equals(userAccount.getUserServiceId()));

        userServices.remove(userServiceId);

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, userService.getId());
        return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Streams a zip with a users CSV and/or a computers CSV for one service, and needs VIEW on it.
     * A service with neither sync flag TRUE produces an empty zip.
     */
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/userService/{userServiceId}/csv")
    public Response exportUserServiceCsv(
            @Parameter(hidden = true) @Auth BearerUser user,
            @PathParam("userServiceId") String userServiceId) {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        UserService userService = userServices.get(userServiceId);
        if (userService == null) {
            return ExceptionUtils.toResponse("cannotFindAuthenticationService", new HashMap<String, String>() {{
                put("userServiceId", userServiceId);
            }}, NOT_FOUND);
        }

        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions();
        if (!permissions.contains(Permission.VIEW)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        UserServiceType type = userService.getUserServiceType();

        DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC"));
        // The name is "<yyyyMMdd in UTC> <service name> (<first five characters of the id>)",
        // passed through sanitizeFilename, for example "<date> Corp (3f2a9)". The Joda current
        // time is converted to an Instant before formatting.
        String fileName = FormattingUtils.sanitizeFilename(fileDateTimeFormatter.format(Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis())) +
                " " + userService.getName() + " (" + userService.getId().substring(0, 5) + ")");

        // The lambda runs when the response body is written, after this method returns. Accounts
        // and computers are therefore read at streaming time.
        StreamingOutput stream = outputStream -> {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8)) {
                // BEST_SPEED trades compression size for speed.
                zipOutputStream.setLevel(Deflater.BEST_SPEED);

                if (userService.getSynchronizeUsers() == Boolean.TRUE) {
                    ZipEntry userEntry = new ZipEntry(fileName + " Users.csv");
                    zipOutputStream.putNextEntry(userEntry);

                    // A UTF-8 byte-order mark precedes each CSV, which helps spreadsheet programs
                    // recognise the encoding.
                    FormattingUtils.appendBOM(zipOutputStream);
                    // The CSV is built fully in memory before it is written. On an exception the
                    // entry holds only the BOM and is still closed in finally, so the rest of the
                    // zip stays valid.
                    try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                        List<UserAccount> userAccounts = getUserServiceUsers(userServiceId);
                        if (userAccounts == null) {
                            userAccounts = new ArrayList<>();
                        }

                        // A type without a writer, such as generic OIDC, produces an entry
                        // containing only the BOM, with no header row.
                        switch (type) {
                            case LDAP:
                                writeLdapUsersCsv(csvWriter, userAccounts);
                                break;
                            case UMS:
                                writeUmsUsersCsv(csvWriter, userAccounts);
                                break;
                            case MANAGED:
                                writeManagedUsersCsv(csvWriter, userAccounts);
                                break;
                            case MICROSOFT:
                                writeAzureAdUsersCsv(csvWriter, userAccounts);
                                break;
                        }

                        zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        LOGGER.error("Failed to create " + type + " user accounts csv", e);
                    } finally {
                        zipOutputStream.closeEntry();
                    }
                }

                if (userService.getSynchronizeComputers() == Boolean.TRUE) {
                    ZipEntry computerEntry = new ZipEntry(fileName + " Computers.csv");
                    zipOutputStream.putNextEntry(computerEntry);

                    FormattingUtils.appendBOM(zipOutputStream);
                    try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                        List<ComputerModel> computerModels = schedulerApplication.getSchedulerConfigurationDao().getComputers(userServiceId);
                        if (computerModels == null) {
                            computerModels = new ArrayList<>();
                        }

                        // Only LDAP services have a computers writer.
                        switch (type) {
                            case LDAP:
                                writeLdapComputersCsv(csvWriter, computerModels);
                                break;
                        }

                        zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        LOGGER.error("Failed to create " + type + " computer models csv", e);
                    } finally {
                        zipOutputStream.closeEntry();
                    }
                }
            }
        };

        return Response.status(OK).type("application/octet-stream")
                .header("Content-Disposition", "attachment; filename=\"" + fileName + ".zip\"")
                .entity(stream).build();
    }

    /**
     * Form-post variant of the CSV export. It authenticates with a UI token sent in the form body,
     * for requests that cannot carry a bearer header. An unrecognised token gives an empty 403.
     */
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/userService/csv")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getUserComputerStreams(
            @NotNull @FormParam("token") String token,
            @FormParam("userServiceId") String userServiceId
    ) throws AuthenticationException {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(SCHEDULER);

        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);
        if (user.isPresent()) {
            return exportUserServiceCsv(user.get(), userServiceId);
        }

        return Response.status(FORBIDDEN).build();
    }

    /**
     * Common validation and merge step for updates. It returns an error response or null. On null,
     * the stored service already holds the merged common fields and its auth-scope entry is
     * refreshed. Callers must then merge type-specific fields, update the client and worker, and
     * persist.
     */
    private Response verifyAndUpdateUserService(BearerUser user, UserService originalUserService, UserService userServiceUpdate, boolean force) {
        verifyUserServiceLicenseUsage(userServiceUpdate);

        // Permissions are computed on the submitted object, not on the stored service.
        Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userServiceUpdate).getUserPermissions();
        if (!permissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", FORBIDDEN);
        }

        // This applies only when the update explicitly disables the service. A caller signed in
        // through this same service gets 403. Otherwise, unless force is set, users in active
        // legal holds block the change.
        if (userServiceUpdate.getEnabled() != null && !userServiceUpdate.getEnabled()) {
            if (user instanceof UserServiceUser) {
                String userServiceId = ((UserServiceUser) user).getUserServiceId();
                if (userServiceId.equals(userServiceUpdate.getId())) {
                    return ExceptionUtils.toResponse("cannotRemoveCurrentUserServiceAccess", FORBIDDEN);
                }
            }

            if (!force && checkUsersPartOfActiveLegalHold(originalUserService)) {
                return ExceptionUtils.toResponse("usersPartOfActiveLegalHolds");
            }
        }

        String name = userServiceUpdate.getName();
        if (name != null) {
            name = name.trim();
        }
        // A null or blank name skips the check. A given name is trimmed and compared exactly
        // against all other services' names.
        if (name != null && name.length() > 0) {
            Set<String> existingNames = getUserServiceNames(userServiceUpdate.getId());
            if (existingNames.contains(name)) {
                return ExceptionUtils.toResponse("authenticationServiceNameExists", BAD_REQUEST);
            }
        }

        // When given, the search delay must be positive, so 0 returns 400.
        if (userServiceUpdate.getSearchDelay() != null && userServiceUpdate.getSearchDelay() <= 0) {
            return ExceptionUtils.toResponse("authenticationServiceInvalidSearchDelay", BAD_REQUEST);
        }

        // The old name is captured before the merge, so the scope entry is removed even on rename.
        // Example: renaming enabled LDAP service "Corp" to "HQ" removes "Corp" and adds "HQ" as
        // LDAP. Types other than LDAP and UMS are not re-added.
        String oldName = originalUserService.getName();
        originalUserService.update(userServiceUpdate);
        schedulerApplication.getAuthScopeTypes().remove(oldName);

        if (originalUserService.getEnabled() == Boolean.TRUE) {
            switch (originalUserService.getUserServiceType()) {
                case LDAP:
                    schedulerApplication.getAuthScopeTypes().put(originalUserService.getName(), AuthType.LDAP);
                    break;
                case UMS:
                    schedulerApplication.getAuthScopeTypes().put(originalUserService.getName(), AuthType.UMS);
                    break;
            }
        }
        return null;
    }

    /**
     * Runs a connectivity test with the given client and returns a localized status whose key
     * records what was checked. Any exception becomes a 400 and an error status on the service.
     * That includes licence exceptions and LDAP connect errors.
     */
    private Response testUserService(UserService userService, UserServiceClient userServiceClient) {

        try {
            boolean syncUsers = userService.getSynchronizeUsers() == Boolean.TRUE;
            boolean syncComputers = userService.getSynchronizeComputers() == Boolean.TRUE;
            boolean syncObjects = (syncUsers || syncComputers);

            // A client without password login and with nothing to sync has nothing to test, so it
            // returns 400.
            if (!userServiceClient.supportsPasswordAuthentication()) {
                if (!syncObjects) {
                    return ExceptionUtils.toResponse("cantTestUserService", Response.Status.BAD_REQUEST);
                }
            }

            String translationKey;
            Map<String, String> keys = new HashMap<>();

            // The key grows with suffixes. Example: users and computers synced, with a non-null
            // computer list, gives "userServiceTestOk_users_computers" plus userCount and
            // computerCount values.
            translationKey = "userServiceTestOk";
            keys.put("type", LocalizableEnumUtils.getLocalizedString("SchedulerText", userService.getUserServiceType()));

            if (userServiceClient.supportsPasswordAuthentication()) {
                // Test service credentials/access
                PasswordAuthenticationSubmission passwordAuthenticationSubmission = new PasswordAuthenticationSubmission("test", "test");
                try {
                    // A rejected login for the dummy account counts as success, because reaching
                    // the server is enough. An LDAP CONNECT_ERROR is rethrown so that an
                    // unreachable server fails the test.
                    userServiceClient.authenticateUser(passwordAuthenticationSubmission);
                } catch (LDAPException e) {
                    if (e.getResultCode() == ResultCode.CONNECT_ERROR) {
                        throw e;
                    }
                    // Authentication is obviously unsuccessful because ... we're testing
                } catch (com.selmevik.automate.utils.exceptions.AuthenticationException e) {
                    // Authentication is obviously unsuccessful because ... we're testing
                }
            }

            // Test users to get a count back!
            if (syncObjects) {
                // The licence rules are re-checked before syncing. A LicenceValidationException
                // lands in the outer catch and becomes a test error.
                verifyUserServiceLicenseUsage(userService);

                if (syncUsers) {
                    int userCount = userServiceClient.getUserAccounts(userService).size();
                    LOGGER.info("Authentication Service " + userService.getName() + " test found " + userCount + " users");
                    keys.put("userCount", String.valueOf(userCount));
                    translationKey += "_users";
                }
                if (syncComputers) {
                    // A null computer list leaves out both the count and the "_computers" suffix.
                    List<ComputerModel> computerModels = userServiceClient.getComputerModels(userService);
                    if (computerModels != null) {
                        int computersCount = computerModels.size();
                        LOGGER.info("Authentication Service " + userService.getName() + " test found " + computersCount + " computers");
                        keys.put("computerCount", String.valueOf(computersCount));
                        translationKey += "_computers";
                    }
                }
            }

            // Success clears a stored ERROR status; other states are left unchanged.
            if (userService.getStatus().getCode() == State.ERROR) {
                userService.getStatus().reset();
            }

            return Response.status(OK).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus(translationKey, keys))
                    .build();
        } catch (Exception e) {
            LOGGER.error(userService.getUserServiceType() + " authentication service configuration test failed", e);

            // The message key comes from the type name, for example
            // "UserService.LDAP.UnableToConnect", and is formatted with the exception.
            String translationString = "UserService." + userService.getUserServiceType().name() + ".UnableToConnect";
            userService.getStatus().setError(iu.getFormattedString(translationString, e));
            return ExceptionUtils.toResponse("userServiceTestError", e, BAD_REQUEST);
        }
    }

    /**
     * Writes a header row and one row per account, with the state localized through
     * "UserAccountState.<name>". The two LDAP columns come from the attribute map. They stay empty
     * when the map is null, but a missing key becomes the text "null" through String.valueOf.
     */
    private void writeLdapUsersCsv(CSVWriter csvWriter, java.util.Collection<UserAccount> userAccounts) {
        String[] headers = {"ID", "State", "Distinguished Name", "SAM Account Name", "Name", "Email"};
        csvWriter.writeNext(headers);

        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", "", "", userAccount.getName(), userAccount.getEmail()
            };

            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());

            if (userAccount.getAttributes() != null) {
                line[2] = String.valueOf(userAccount.getAttributes().get("distinguishedName"));
                line[3] = String.valueOf(userAccount.getAttributes().get("sAMAccountName"));
            }

            csvWriter.writeNext(line);
        }
    }

    /**
     * Writes one row per computer, with the state localized through "ComputerState.<name>"; the
     * other columns come directly from the computer model.
     */
    private void writeLdapComputersCsv(CSVWriter csvWriter, java.util.Collection<ComputerModel> computerModels) {
        String[] headers = {"ID", "State", "SAM Account Name", "Name", "Distinguished Name", "Managed By"};
        csvWriter.writeNext(headers);

        for (ComputerModel computerModel : computerModels) {
            String[] line = new String[]{computerModel.getId(), "", computerModel.getSAMAccountName(), computerModel.getName(),
                    computerModel.getDN(), computerModel.getManagedBy()};

            line[1] = iu.getString("ComputerState." + computerModel.getComputerState().name());

            csvWriter.writeNext(line);
        }
    }

    /**
     * Writes ID, localized state, name and email for each account.
     */
    private void writeUmsUsersCsv(CSVWriter csvWriter, java.util.Collection<UserAccount> userAccounts) {
        String[] headers = {"ID", "State", "Name", "Email"};
        csvWriter.writeNext(headers);

        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", userAccount.getName(), userAccount.getEmail()
            };

            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());

            csvWriter.writeNext(line);
        }
    }

    /**
     * Same columns and layout as the UMS writer.
     */
    private void writeManagedUsersCsv(CSVWriter csvWriter, java.util.Collection<UserAccount> userAccounts) {
        String[] headers = {"ID", "State", "Name", "Email"};
        csvWriter.writeNext(headers);

        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", userAccount.getName(), userAccount.getEmail()
            };

            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());

            csvWriter.writeNext(line);
        }
    }

    /**
     * Writer for Microsoft services. The account name fills the user principal name column. User
     * type and display name come from the attribute map: empty when the map is null, and "null"
     * for a missing key.
     */
    private void writeAzureAdUsersCsv(CSVWriter csvWriter, java.util.Collection<UserAccount> userAccounts) {
        String[] headers = {"ID", "State", "User Type", "User Principal Name", "Display Name", "Email"};
        csvWriter.writeNext(headers);

        for (UserAccount userAccount : userAccounts) {
            String[] line = new String[]{userAccount.getId(), "", "", userAccount.getName(), "", userAccount.getEmail()
            };

            line[1] = iu.getString("UserAccountState." + userAccount.getUserAccountState().name());

            if (userAccount.getAttributes() != null) {
                line[2] = String.valueOf(userAccount.getAttributes().get("userType"));
                line[4] = String.valueOf(userAccount.getAttributes().get("displayName"));
            }

            csvWriter.writeNext(line);
        }
    }

    /**
     * The scope is a service name. Returns the client of the first enabled LDAP service with that
     * exact name whose authentication is not explicitly off, or null. The result is also null when
     * that service has no client.
     */
    public LdapClient getLdapClientForScope(String scope) {
        for (UserService service : getUserServicesOfType(UserServiceType.LDAP)) {
            if (service.getEnabled() == Boolean.TRUE && service.getEnableAuthentication() != Boolean.FALSE) {
                if (service.getName().equals(scope)) {
                    return (LdapClient) userServiceClients.get(service.getId());
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getLdapClientForScope, but over UMS services.
     */
    public UmsUtil getUmsClientForScope(String scope) {
        for (UserService service : getUserServicesOfType(UserServiceType.UMS)) {
            if (service.getEnabled() == Boolean.TRUE && service.getEnableAuthentication() != Boolean.FALSE) {
                if (service.getName().equals(scope)) {
                    return (UmsUtil) userServiceClients.get(service.getId());
                }
            }
        }
        return null;
    }

    /**
     * True when any enabled LDAP service exists. Unlike the scope lookups, it ignores the
     * enableAuthentication flag.
     */
    public boolean isLdapAuthenticationEnabled() {
        for (UserService userService : userServices.values()) {
            if (userService.getEnabled() == Boolean.TRUE && userService.getUserServiceType() == UserServiceType.LDAP) {
                return true;
            }
        }
        return false;
    }

    public boolean isUmsAuthenticationEnabled() {
        for (UserService userService : userServices.values()) {
            if (userService.getEnabled() == Boolean.TRUE && userService.getUserServiceType() == UserServiceType.UMS) {
                return true;
            }
        }
        return false;
    }

    public boolean isOidcAuthenticationEnabled() {
        for (UserService userService : userServices.values()) {
            if (userService.getEnabled() == Boolean.TRUE && userService.getUserServiceType() == UserServiceType.OIDC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live values view of the map. The internal service is not included.
     */
    public java.util.Collection<UserService> getUserServices() {
        return userServices.values();
    }

    /**
     * Builds a new internal service on each call. Its id is derived from the INTERNAL platform
     * name so that getUserService can recognise it. With configuration it is enabled and synced,
     * with a user count equal to the number of credentials (0 when none). Without configuration it
     * is disabled and named "Internal".
     */
    private UserService getInternalUserService() {
        UserService internalUserService = new UserService();
        internalUserService.setId(UUIDUtils.fromString(UserAccountPlatform.INTERNAL.name()).toString());
        internalUserService.setUserServiceType(UserServiceType.INTERNAL);

        InternalCredentialsConfiguration internalCredentials = schedulerApplication.getConfiguration().getInternalCredentials();
        if (internalCredentials != null) {
            internalUserService.setName(internalCredentials.getDisplayName());
            internalUserService.setEnabled(true);
            internalUserService.setUsersEligibleLegalHoldAdministrator(internalCredentials.getUsersEligibleLegalHoldAdministrator());
            internalUserService.setUsersEligibleLegalHoldCustodian(internalCredentials.getUsersEligibleLegalHoldCustodian());
            internalUserService.setSynchronizeUsers(true);
            internalUserService.setEnableAuthentication(true);

            internalUserService.setUserCount(0);
            if (internalCredentials.getCredentials() != null) {
                internalUserService.setUserCount(internalCredentials.getCredentials().size());
            }
        } else {
            internalUserService.setEnabled(false);
            internalUserService.setName("Internal");
        }

        return internalUserService;
    }

    /**
     * The internal id is checked before the map. userServiceId must be non-null, because equals is
     * called on it.
     */
    public UserService getUserService(String userServiceId) {
        if (userServiceId.equals(UUIDUtils.fromString(UserAccountPlatform.INTERNAL.name()).toString())) {
            return getInternalUserService();
        }
        return userServices.get(userServiceId);
    }

    /**
     * Returns a new list of the LDAP services in the map; changes to the list don't affect the
     * registry.
     */
    public java.util.Collection<LdapUserService> getLdapUserServices() {
        List<LdapUserService> ldapUserServices = new ArrayList<>();
        for (UserService userService : userServices.values()) {
            if (userService.getUserServiceType() == LDAP) {
                ldapUserServices.add((LdapUserService) userService);
            }
        }
        return ldapUserServices;
    }

    public UserServiceClient getUserServiceClient(String userServiceId) {
        return userServiceClients.get(userServiceId);
    }

    /**
     * Returns null for a null id, for a missing client, or for a client that is not an OIDC
     * client, such as an LDAP one.
     */
    public OidcUserServiceClient getOidcUserServiceClient(String oidcUserServiceId) {
        UserServiceClient userServiceClient = (oidcUserServiceId != null) ? userServiceClients.get(oidcUserServiceId) : null;
        if (userServiceClient instanceof OidcUserServiceClient) {
            return (OidcUserServiceClient) userServiceClient;
        }
        return null;
    }

    public String getOidcUserServiceIdForDisplayName(String displayName) {
        return getOidcUserServiceIdForDisplayName(displayName, false);
    }

    /**
     * Searches OIDC-based services, Microsoft ones included, by exact name. Unless bypass is set,
     * the service must be enabled and its authentication not explicitly off. The first match in
     * map order wins, and names are kept unique by the add and update checks.
     */
    public String getOidcUserServiceIdForDisplayName(String displayName, boolean bypassDisabledAuthentication) {
        for (UserService userService : userServices.values()) {
            if (userService instanceof OidcUserService) {
                if (userService.getName().equals(displayName)) {
                    if (bypassDisabledAuthentication || (userService.getEnableAuthentication() != Boolean.FALSE && userService.getEnabled() == Boolean.TRUE)) {
                        return userService.getId();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Collects the registered clients of enabled Microsoft services.
     */
    public java.util.Collection<MicrosoftOidcUserServiceClient> getEnabledMicrosoftOidcClients() {
        List<MicrosoftOidcUserServiceClient> microsoftClients = new ArrayList<>();
        for (UserService service : userServices.values()) {
            if (service.getEnabled() == Boolean.TRUE) {
                if (service.getUserServiceType() == MICROSOFT) {
                    MicrosoftOidcUserServiceClient client = (MicrosoftOidcUserServiceClient) userServiceClients.get(service.getId());
                    microsoftClients.add(client);
                }
            }
        }
        return microsoftClients;
    }

    public OidcUserServiceWorker getOidcUserServiceWorker(String id) {
        return oidcUserServiceWorkers.get(id);
    }

    /**
     * Returns every stored service's name except the one whose id matches. A null id excludes
     * none; update checks pass the service's own id so it may keep its name.
     */
    private Set<String> getUserServiceNames(String id) {
        Set<String> existingNames = new HashSet<>();
        for (UserService userService : userServices.values()) {
            if (userService.getId().equals(id)) {
                continue;
            }
            existingNames.add(userService.getName());
        }
        return existingNames;
    }

    private List<UserService> getUserServicesOfType(UserServiceType type) {
        List<UserService> userServiceTypeList = new ArrayList<>();
        for (UserService userService : userServices.values()) {
            if (userService.getUserServiceType() == type) {
                userServiceTypeList.add(userService);
            }
        }
        return userServiceTypeList;
    }

    /**
     * Only an explicit TRUE counts, so services with a null enabled flag are not counted against
     * the limits.
     */
    private int getEnabledUserServicesOfTypeCount(UserServiceType type) {
        int count = 0;
        for (UserService userService : userServices.values()) {
            if (userService.getUserServiceType() == type) {
                if (userService.getEnabled() == Boolean.TRUE) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Builds a fresh scope-to-type map rather than reading the application's map. The internal
     * display name comes first, as LinkedHashMap keeps insertion order, followed by enabled LDAP
     * and UMS services whose authentication is not explicitly off. Other types are left out.
     */
    public Map<String, AuthType> getAuthScopeTypes() {
        Map<String, AuthType> authScopeTypes = new LinkedHashMap<>();

        InternalCredentialsConfiguration internalCredentials = schedulerApplication.getConfiguration().getInternalCredentials();
        if (internalCredentials != null) {
            authScopeTypes.put(internalCredentials.getDisplayName(), AuthType.INTERNAL);
        }

        for (UserService userService : userServices.values()) {
            if (userService.getEnabled() == Boolean.TRUE && userService.getEnableAuthentication() != Boolean.FALSE) {
                switch (userService.getUserServiceType()) {
                    case LDAP:
                        authScopeTypes.put(userService.getName(), AuthType.LDAP);
                        break;
                    case UMS:
                        authScopeTypes.put(userService.getName(), AuthType.UMS);
                        break;
                }
            }
        }

        return authScopeTypes;
    }
}
