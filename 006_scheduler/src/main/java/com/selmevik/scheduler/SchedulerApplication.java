/*
 * Starts the scheduler on Dropwizard and then acts as the hub through which its parts reach one
 * another. run keeps a fixed order: response cache, logging and CORS; a DAO per configured store
 * with its schema brought up to date; the instance id, encryption and authentication helpers;
 * workers and utilities; the resources, which seed defaults on a first start and load their state
 * from the stores; the utilization migration; and last the Jersey registrations, health checks and
 * shutdown hook. Most collaborators take this object and call its getters, which return null for
 * anything run has not yet assigned.
 */
package com.selmevik.scheduler;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.selmevik.automate.utils.api.internal.configuration.CacheConfiguration;
import com.selmevik.automate.utils.models.internal.template.AutomateApplication;
import com.selmevik.automate.utils.utils.CentralizedLogInterceptor;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.utils.SchedulerComponent;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.utils.security.Encryptor;
import com.selmevik.dropwizard.utils.health.NuixEngineLibraryHealthCheck;
import com.selmevik.dropwizard.utils.health.SelmevikWorkflowLibraryHealthCheck;
import com.selmevik.dropwizard.utils.resources.ErrorResource;
import com.selmevik.dropwizard.utils.resources.ServicesResource;
import com.selmevik.dropwizard.utils.resources.VersionResources;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.licence.LicenceUtils;
import com.selmevik.scheduler.persistance.AuditLogDao;
import com.selmevik.scheduler.persistance.ClientMatterDao;
import com.selmevik.scheduler.persistance.ConfigurationDao;
import com.selmevik.scheduler.persistance.JobsDao;
import com.selmevik.scheduler.persistance.LoggingDao;
import com.selmevik.scheduler.persistance.OfflineUtilizationPersistance;
import com.selmevik.scheduler.persistance.ReportingDao;
import com.selmevik.scheduler.persistance.SecurityDao;
import com.selmevik.scheduler.persistance.UserSettingsDao;
import com.selmevik.scheduler.persistance.WorkflowLibraryDao;
import com.selmevik.scheduler.persistance.utilizationv2.DummyUtilizationDao;
import com.selmevik.scheduler.persistance.utilizationv2.UtilizationDao;
import com.selmevik.scheduler.resources.*;
import com.selmevik.scheduler.resources.Proxy.ProxyResource;
import com.selmevik.scheduler.resources.v1.ODataV4ReportingResource;
import com.selmevik.scheduler.resources.v1.ODataV4UtilizationResource;
import com.selmevik.scheduler.security.AuthType;
import com.selmevik.scheduler.security.bearer.BearerAuthenticator;
import com.selmevik.scheduler.security.ums.PasswordBasicAuthenticator;
import com.selmevik.scheduler.utils.AesEncryptor;
import com.selmevik.scheduler.utils.AuthenticationUtil;
import com.selmevik.scheduler.utils.EccProfileUtils;
import com.selmevik.scheduler.utils.LegalHoldUtils;
import com.selmevik.scheduler.utils.NmsUtils;
import com.selmevik.scheduler.utils.NoticeUtils;
import com.selmevik.scheduler.utils.NotificationsHandler;
import com.selmevik.scheduler.utils.SecurityPolicyUtil;
import com.selmevik.scheduler.utils.SessionUtils;
import com.selmevik.scheduler.utils.benchmark.JdbiTimingCollector;
import com.selmevik.scheduler.utils.migration.ODataMigrator;
import com.selmevik.scheduler.workers.EmailWorker;
import com.selmevik.scheduler.workers.ScheduleWorker;
import com.selmevik.scheduler.workers.WebhookWorker;

import io.dropwizard.Application;
import io.dropwizard.assets.AssetsBundle;
import io.dropwizard.auth.AuthFilter;
import io.dropwizard.auth.AuthValueFactoryProvider;
import io.dropwizard.auth.PolymorphicAuthDynamicFeature;
import io.dropwizard.auth.PolymorphicAuthValueFactoryProvider;
import io.dropwizard.auth.UnauthorizedHandler;
import io.dropwizard.auth.oauth.OAuthCredentialAuthFilter;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.lifecycle.Managed;
import io.dropwizard.logging.LoggingUtil;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.dropwizard.web.WebBundle;
import io.dropwizard.web.conf.WebConfiguration;
import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;
import io.swagger.v3.oas.integration.SwaggerConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * Dropwizard start class of the scheduler: builds the stores, the workers and the resources, in
 * that order, because resource constructors and worker timers call the getters below at once.
 */
public class SchedulerApplication extends Application<SchedulerConfiguration> implements AutomateApplication {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SchedulerApplication.class);

    /**
     * Legacy migrations and table rebuilds: never run on start, whatever the store holds.
     */
    private static final Set<String> SKIPPED_SCHEMA_METHODS = ImmutableSet.of("updateClients1a", "updateClients1b", "updateMatters1a", "updateMatters1b",
            "createTempV2", "updateLogsTableV2", "updateCollectionsTableV2");

    /**
     * Overwritten by each construction, so getInstance returns the most recently built
     * application, or null before any.
     */
    private static SchedulerApplication instance;

    /**
     * Set at the start of run; getConfiguration returns null before that.
     */
    private SchedulerConfiguration configuration;
    private Environment environment;
    /**
     * A fresh random UUID on every run, unlike instanceId, which is kept in the configuration
     * store across restarts.
     */
    private String runId;
    private String instanceId;
    /**
     * Added to the root logger only when centralized logging is enabled.
     */
    private CentralizedLogInterceptor<ILoggingEvent> centralizedLoggingAppender;
    /**
     * One LicenceUtils per run, created before any store or resource.
     */
    private LicenceUtils licenceUtils;

    /**
     * Built first among the stores; it also holds the instance id.
     */
    private ConfigurationDao schedulerConfigurationDao;
    private AuditLogDao auditLogDao;
    private WorkflowLibraryDao workflowLibraryDao;
    private ClientMatterDao clientMatterDao;
    private SecurityDao securityDao;
    private JobsDao jobsDao;
    /**
     * Same DAO interface as jobsDao, built over the separate jobs archive store.
     */
    private JobsDao jobsArchiveDao;
    private UserSettingsDao userSettingsDao;
    private UtilizationDao utilizationDaoV2;
    /**
     * Holds nothing of its own; getUtilizationDaoV2 returns it when utilization tracking is off.
     */
    private UtilizationDao dummyUtilizationDao;
    /**
     * The older utilization DAO over the backup store; its schema step runs only after the v1
     * migration in run.
     */
    private com.selmevik.scheduler.persistance.utilizationv1.UtilizationDao utilizationDaoV1;
    private ReportingDao reportingDao;
    private LoggingDao loggingDao;

    private Encryptor encryptor;
    private AesEncryptor aesEncryptor;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Starts empty on each run; the concurrent map allows access from several request threads at
     * once.
     */
    private Map<String, AuthType> authScopeTypes;
    /**
     * Built over securityDao; on a store without policies, run creates the default policy through
     * it.
     */
    private SecurityPolicyUtil securityPolicyUtil;
    private BearerAuthenticator bearerAuthenticator;
    private PasswordBasicAuthenticator passwordBasicAuthenticator;
    private AuthenticationUtil authenticationUtil;

    private WebhookWorker webhookWorker;
    private EmailWorker emailWorker;
    private ScheduleWorker scheduleWorker;
    private NotificationsHandler notificationsHandler;
    private LegalHoldUtils legalHoldUtils;
    private NoticeUtils noticeUtils;
    private EccProfileUtils eccProfileUtils;
    private NmsUtils nmsUtils;
    private SessionUtils sessionUtils;

    private SelmevikLicenseResource selmevikLicenceResource;
    private SettingsResource settingsResource;
    private UserSettingsResource userSettingsResource;
    private LogsResource loggingResource;
    private UsersResource usersResource;
    private UserResource userResource;
    private AuthMethodsResource authMethodsResource;
    private ApiKeyResource apiKeyResource;
    private WebhookResource webhookResource;
    private LibraryResource libraryResource;
    private FileLibraryResource fileLibraryResource;
    private ExecutionProfileResource executionProfileResource;
    private NuixLicenceSourceResource nuixLicenceSourceResource;
    private ClientResource clientResource;
    private ClientPoolResource clientPoolResource;
    private DataRepositoryResource dataRepositoryResource;
    private DatasetResource datasetResource;
    private ServerResource serverResource;
    private EnginesResource schedulerEnginesResource;
    private ResourcePoolResource resourcePoolResource;
    private JobResource jobResource;
    private ScheduleResource scheduleResource;
    private NotificationRuleResource notificationRuleResource;
    private SmtpServerResource smtpServerResource;
    private EccProfileResource eccProfileResource;
    private CollectionTemplateResource collectionTemplateResource;
    private CollectionResource collectionResource;
    private PurviewCollectionResource purviewCollectionResource;
    private LegalHoldResource legalHoldResource;
    private NoticeTemplateResource noticeTemplateResource;
    private NoticeResource noticeResource;
    private MediaResources mediaResources;
    private UtilResource utilResource;
    private UtilizationResource utilizationResource;
    private ProxyResource proxyResource;

    public SchedulerApplication() {
        instance = this;
    }

    public static SchedulerApplication getInstance() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        // Dropwizard's run parses the command line and, for the server command, calls
        // run(configuration, environment) below.
        new SchedulerApplication().run(args);
    }

    @Override
    public String getName() {
        return "Selmevik Automate Scheduler";
    }

    @Override
    public void initialize(Bootstrap<SchedulerConfiguration> bootstrap) {
        // Serves the classpath folder /assets at the root path, answering / with index.html.
        bootstrap.addBundle(new AssetsBundle("/assets", "/", "index.html"));
        // The web settings are taken from the loaded configuration through this bundle.
        bootstrap.addBundle(new WebBundle<SchedulerConfiguration>() {
            @Override
            public WebConfiguration getWebConfiguration(SchedulerConfiguration configuration) {
                return configuration.getWebConfiguration();
            }
        });
        // Incoming JSON may carry fields the models lack; they are ignored rather than rejected.
        bootstrap.getObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    @Override
    public void run(SchedulerConfiguration configuration, Environment environment) throws Exception {
        this.configuration = configuration;
        this.environment = environment;
        runId = UUID.randomUUID().toString();

        LOGGER.info("################### " + getClass().getSimpleName() + " " + VersionResources.getVersion() + " ###################");
        LOGGER.info("Role: " + configuration.getRole());

        ErrorPageErrorHandler errorPageErrorHandler = new ErrorPageErrorHandler();
        // A 404 anywhere in the application context is forwarded to /api/error/404, a path inside
        // the Jersey pattern set below.
        errorPageErrorHandler.addErrorPage(404, "/api/error/404");
        environment.getApplicationContext().setErrorHandler(errorPageErrorHandler);

        CacheConfiguration cacheConfiguration = new CacheConfiguration();
        cacheConfiguration.setGlobalResponseCacheMaxValidity(configuration.getGlobalResponseCacheMaxValidity());
        cacheConfiguration.setResponseCacheMaxValidity(configuration.getResponseCacheMaxValidity());
        cacheConfiguration.setDisableResponseCache(configuration.getDisableResponseCache());
        // Set up before any resource is built, from the three cache settings of the configuration.
        ResponseCache.initialize(cacheConfiguration);

        // A buffer of 0 stops Jersey from buffering response entities to compute a Content-Length
        // header.
        environment.jersey().property("jersey.config.server.contentLength.buffer", 0);

        // The appender is attached through the same Logback context Dropwizard logs with.
        LoggerContext context = LoggingUtil.getLoggerContext();
        Logger logger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        centralizedLoggingAppender = new CentralizedLogInterceptor<>();
        centralizedLoggingAppender.setName("centralized-logging");
        centralizedLoggingAppender.setContext(context);
        centralizedLoggingAppender.start();
        if (configuration.getEnableCentralizedLogging()) {
            logger.addAppender(centralizedLoggingAppender);
        }

        LogHandler logHandler = LogHandler.getInstance();
        logHandler.configureInstance(this, configuration);
        logHandler.updateLogHandlerComponent();

        // Without configured origins no CORS filter is installed; allowed headers and methods are
        // set only when given, so the filter's defaults apply otherwise.
        if (configuration.getCorsAllowedOrigins() != null) {
            FilterRegistration.Dynamic cors = environment.servlets().addFilter("CORS", CrossOriginFilter.class);
            cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, configuration.getCorsAllowedOrigins());
            if (configuration.getCorsAllowedHeaders() != null) {
                cors.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, configuration.getCorsAllowedHeaders());
            }
            if (configuration.getCorsAllowedMethods() != null) {
                cors.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, configuration.getCorsAllowedMethods());
            }
            // Applies to every path and dispatcher type, matched after any filters declared
            // earlier.
            cors.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
            // With chaining off, the filter answers preflight OPTIONS requests itself instead of
            // passing them on to Jersey.
            cors.setInitParameter(CrossOriginFilter.CHAIN_PREFLIGHT_PARAM, Boolean.FALSE.toString());
        }

        licenceUtils = new LicenceUtils();

        // Stores: the configuration store first, because building it creates the stores folder.
        schedulerConfigurationDao = buildDao(configuration.getSchedulerConfigurationStore(), "schedulerConfigurationStore", ConfigurationDao.class);
        // Each store gets its own DBI and DAO proxy, and buildDao brings that store's tables up to
        // date before the next store is touched.
        auditLogDao = buildDao(configuration.getAuditStore(), "auditStore", AuditLogDao.class);
        workflowLibraryDao = buildDao(configuration.getLibraryStore(), "libraryStore", WorkflowLibraryDao.class);
        clientMatterDao = buildDao(configuration.getClientMatterStore(), "clientMatterStore", ClientMatterDao.class);
        securityDao = buildDao(configuration.getSecurityStore(), "securityStore", SecurityDao.class);
        jobsDao = buildDao(configuration.getJobsStore(), "jobsStore", JobsDao.class);
        jobsArchiveDao = buildDao(configuration.getJobsArchiveStore(), "jobsArchiveStore", JobsDao.class);
        userSettingsDao = buildDao(configuration.getUserSettingsStore(), "userSettingsStore", UserSettingsDao.class);
        utilizationDaoV2 = buildDao(configuration.getUtilizationStore(), "utilizationStore", UtilizationDao.class);
        // Not tied to any store, so it needs no schema step.
        dummyUtilizationDao = new DummyUtilizationDao();
        reportingDao = buildDao(configuration.getReportingStore(), "reportingStore", ReportingDao.class);
        loggingDao = buildDao(configuration.getLoggingStore(), "loggingStore", LoggingDao.class);
        // Built without buildDao's schema step: its tables are created only after ODataMigrator
        // below.
        utilizationDaoV1 = buildDbi(configuration.getUtilizationStoreV1Backup(), "utilizationStoreV1Backup")
                .onDemand(com.selmevik.scheduler.persistance.utilizationv1.UtilizationDao.class);

        // First start on this store: a new UUID is stored as the instance id; later starts reuse
        // the first stored id, so ids [x, y] give x.
        if (schedulerConfigurationDao.getIds().isEmpty()) {
            instanceId = UUID.randomUUID().toString();
            schedulerConfigurationDao.addId(instanceId);
        } else {
            instanceId = schedulerConfigurationDao.getIds().get(0);
        }
        logHandler.setComponentId(instanceId);

        // Both branches end with the user instance; without Windows DPAPI the id encryptor is
        // initialized first.
        if (configuration.getEnableWinDpapi()) {
            encryptor = Encryptor.getUserInstance();
        } else {
            Encryptor.initializeIdEncryptor();
            encryptor = Encryptor.getUserInstance();
        }
        aesEncryptor = new AesEncryptor(this);
        // Eight threads, handed out through getScheduledExecutorService and shut down with
        // shutdownNow, which interrupts running tasks, by the managed stop below.
        scheduledExecutorService = Executors.newScheduledThreadPool(8);
        authScopeTypes = new ConcurrentHashMap<>();
        // Reads policies through securityDao, so the security store must exist first.
        securityPolicyUtil = new SecurityPolicyUtil(securityDao, this);
        // A store with no policies gets the default one, so a first start is not left without any
        // policy.
        if (securityPolicyUtil.getPolicies().isEmpty()) {
            securityPolicyUtil.createDefaultPolicy();
        }
        // Both authenticators also take the configuration; bearerAuthenticator is later handed to
        // the Jersey auth filter.
        bearerAuthenticator = new BearerAuthenticator(this, configuration);
        passwordBasicAuthenticator = new PasswordBasicAuthenticator(this, configuration);
        authenticationUtil = new AuthenticationUtil(this);

        // Workers and utilities precede the resources, so their getters already return them while
        // resources are constructed.
        webhookWorker = new WebhookWorker(this);
        emailWorker = new EmailWorker(this);
        notificationsHandler = new NotificationsHandler(this);
        legalHoldUtils = new LegalHoldUtils(this);
        noticeUtils = new NoticeUtils(this);
        eccProfileUtils = new EccProfileUtils(this);
        nmsUtils = new NmsUtils(this);
        sessionUtils = new SessionUtils(this);

        // Resources are built in the order below; a constructor that needs a later resource would
        // get null from its getter.
        selmevikLicenceResource = new SelmevikLicenseResource(this);
        settingsResource = new SettingsResource(this);
        userSettingsResource = new UserSettingsResource(this);
        loggingResource = new LogsResource(this);
        usersResource = new UsersResource(this);
        userResource = new UserResource(this, configuration);
        authMethodsResource = new AuthMethodsResource(this, configuration);
        apiKeyResource = new ApiKeyResource(this);
        webhookResource = new WebhookResource(this);
        libraryResource = new LibraryResource(this);
        fileLibraryResource = new FileLibraryResource(this);
        executionProfileResource = new ExecutionProfileResource(this);
        nuixLicenceSourceResource = new NuixLicenceSourceResource(this);
        clientResource = new ClientResource(this);
        clientPoolResource = new ClientPoolResource(this);
        dataRepositoryResource = new DataRepositoryResource(this);
        datasetResource = new DatasetResource(this);
        serverResource = new ServerResource(this);
        schedulerEnginesResource = new EnginesResource(this, configuration);
        resourcePoolResource = new ResourcePoolResource(this);
        // The job worker timer starts with JobResource and reports job events to the schedule worker.
        scheduleResource = new ScheduleResource(this);
        scheduleWorker = new ScheduleWorker(this);
        jobResource = new JobResource(this);
        notificationRuleResource = new NotificationRuleResource(this);
        smtpServerResource = new SmtpServerResource(this);
        eccProfileResource = new EccProfileResource(this);
        collectionTemplateResource = new CollectionTemplateResource(this);
        collectionResource = new CollectionResource(this);
        purviewCollectionResource = new PurviewCollectionResource(this);
        legalHoldResource = new LegalHoldResource(this);
        noticeTemplateResource = new NoticeTemplateResource(this);
        noticeResource = new NoticeResource(this);
        mediaResources = new MediaResources(this, configuration);
        utilResource = new UtilResource(this);
        utilizationResource = new UtilizationResource(this);

        // First start on this store: seed the defaults once.
        if (settingsResource.getDatabaseVersion() == null) {
            // Default file library, execution profile and notice templates are created before the
            // loads below read the stores.
            fileLibraryResource.createDefaultFileLibrary();
            executionProfileResource.createDefaultExecutionProfile();
            noticeTemplateResource.initializeDefaults();
            // Written only after the three seed steps return, so a start that throws during
            // seeding seeds again next time; a null version is stored as unknown.
            settingsResource.setDatabaseVersion(Objects.toString(VersionResources.getVersion(), "unknown"));
        }

        // These run after every resource has been constructed and after any first-start defaults
        // were seeded.
        selmevikLicenceResource.initializeNuixLicenceSourcesFromStore();
        usersResource.initializeUsersFromStore();
        usersResource.initializeUserServicesFromStore();
        // Runs on each start until the settings report the OIDC migration done.
        if (!settingsResource.getOidcMigrated()) {
            usersResource.migrateUserServicesFromConfiguration();
        }
        userSettingsResource.initializeJobQueueSortSettings();
        clientPoolResource.initializeClientPoolsFromStore();
        fileLibraryResource.initializeFileLibrariesFromStore();
        executionProfileResource.initializeExecutionProfilesFromStore();
        notificationRuleResource.initializeNotificationRulesFromStore();
        nuixLicenceSourceResource.initializeNuixLicenceSourcesFromStore();
        serverResource.initializeServersFromStore();
        resourcePoolResource.initializeResourcePoolsFromStore();
        dataRepositoryResource.initializeDataRepositoriesFromStore();
        datasetResource.initializeDatasetsFromStore();
        eccProfileResource.initializeEccProfilesFromStore();
        collectionTemplateResource.initializeCollectionTemplatesFromStore();
        collectionResource.initializeCollectionsFromStore();
        purviewCollectionResource.initializeCollectionsFromStore();
        purviewCollectionResource.resumeCollections();
        legalHoldResource.initializeLegalHoldsFromStore();
        noticeTemplateResource.initializeNoticeTemplatesFromStore();
        noticeResource.initializeNoticesFromStore();
        smtpServerResource.initializeSmtpServersFromStore();
        scheduleResource.initializeSchedulesFromStore();
        apiKeyResource.initializeFromStore();
        webhookResource.initializeFromStore();
        libraryResource.initializePurviewCollectionLibraryAndWorkflows();
        dataRepositoryResource.initializeDataRepositoryHealthCheck();
        noticeResource.initializeNoticeRespondedCheckPolling();
        smtpServerResource.initializeSmtpServerReattemptTask();

        ODataMigrator.migrateV1IfExists(utilizationDaoV1);
        // After the migration, which drops the v1 tables it moved: the OData v1 views read them.
        createTables(utilizationDaoV1, configuration.getUtilizationStoreV1Backup(), "utilizationStoreV1Backup",
                com.selmevik.scheduler.persistance.utilizationv1.UtilizationDao.class);
        OfflineUtilizationPersistance offlineUtilizationPersistance = new OfflineUtilizationPersistance(this);
        // Runs after both utilization schemas are in place.
        offlineUtilizationPersistance.loadUtilizationRecords();
        offlineUtilizationPersistance.loadOfflineUtilization();

        // Jersey: resources under /api, bearer authentication for @Auth BearerUser parameters.
        environment.jersey().setUrlPattern("/api/*");
        // Registered in both roles, outside the resource list below.
        environment.jersey().register(new ErrorResource());

        // Every failed authentication gets 401 with a JSON content type and an empty body; the
        // prefix and realm passed in are ignored.
        UnauthorizedHandler unauthorizedHandler = (prefix, realm) -> Response
                .status(Response.Status.UNAUTHORIZED)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity("")
                .build();
        // Reads the credential after the Bearer prefix of the Authorization header and passes it
        // to bearerAuthenticator, which yields the BearerUser.
        AuthFilter oauthCredentialAuthFilter = new OAuthCredentialAuthFilter.Builder<BearerUser>()
                .setAuthenticator(bearerAuthenticator)
                .setPrefix("Bearer")
                .setUnauthorizedHandler(unauthorizedHandler)
                .buildAuthFilter();
        // Maps the principal type BearerUser to that filter, so methods with an @Auth BearerUser
        // parameter are authenticated by it.
        environment.jersey().register(new PolymorphicAuthDynamicFeature<>(ImmutableMap.of(BearerUser.class, oauthCredentialAuthFilter)));
        environment.jersey().register(new PolymorphicAuthValueFactoryProvider.Binder<>(ImmutableSet.of(BearerUser.class)));
        // Binders for both the polymorphic and the single-type injection of @Auth BearerUser
        // parameters are registered.
        environment.jersey().register(new AuthValueFactoryProvider.Binder<>(BearerUser.class));
        // Enables @RolesAllowed, @PermitAll and @DenyAll on resource methods.
        environment.jersey().register(RolesAllowedDynamicFeature.class);

        if (configuration.getDebugLogRequestResponse()) {
            // Logs each inbound request and response with entities to the java.util.logging logger
            // inbound at INFO, with up to 81920 bytes of entity per message.
            environment.jersey().register(new LoggingFeature(java.util.logging.Logger.getLogger("inbound"),
                    Level.INFO, LoggingFeature.Verbosity.PAYLOAD_ANY, 81920));
        }

        if (configuration.getRole() == SchedulerComponent.PROXY) {
            // The proxy answers every path itself, so the scheduler's own resources stay out.
            proxyResource = new ProxyResource(this);
            environment.jersey().register(proxyResource);
        } else {
            // Class names of the registered resources, the only classes the OpenAPI document is
            // built from.
            Set<String> resourceClasses = new HashSet<>();
            // The last five are created here and kept in no field, so no getter returns them.
            for (Object resource : new Object[] {selmevikLicenceResource, settingsResource, userSettingsResource,
                    loggingResource, usersResource, userResource, authMethodsResource, apiKeyResource, webhookResource,
                    libraryResource, fileLibraryResource, executionProfileResource, nuixLicenceSourceResource,
                    clientResource, clientPoolResource, dataRepositoryResource, datasetResource, serverResource,
                    schedulerEnginesResource, resourcePoolResource, jobResource, scheduleResource,
                    notificationRuleResource, smtpServerResource, eccProfileResource, collectionTemplateResource,
                    collectionResource, purviewCollectionResource, legalHoldResource, noticeTemplateResource,
                    noticeResource, mediaResources, utilResource, utilizationResource,
                    new ConfigurationResource(this, configuration), new SecurityResource(this),
                    new StatusResource(this), new ODataV4ReportingResource(this), new ODataV4UtilizationResource(this)}) {
                // Each resource is registered as a ready instance, not as a class, so Jersey
                // serves with the same objects the getters return.
                environment.jersey().register(resource);
                resourceClasses.add(resource.getClass().getName());
            }
            // The OpenAPI document (/api/openapi.json), read from the annotations of the resources above.
            environment.jersey().register(new OpenApiResource().openApiConfiguration(new SwaggerConfiguration().resourceClasses(resourceClasses)));
        }

        // Outside the role check: the services and version endpoints are added for the proxy role
        // too, unless disabled.
        if (!configuration.getDisableBusinessEndpoints()) {
            environment.jersey().register(new ServicesResource(this, configuration));
            environment.jersey().register(new VersionResources(this, configuration));
        }

        // Health checks are registered in both roles.
        environment.healthChecks().register("selmevikWorkflowLibraries", new SelmevikWorkflowLibraryHealthCheck());
        environment.healthChecks().register("nuixEngineLibraries", new NuixEngineLibraryHealthCheck());

        environment.lifecycle().manage(new Managed() {
            // No start work; everything is set up in run.
            @Override
            public void start() {
            }

            @Override
            public void stop() {
                // Shutdown order: logs cleanup, utilization shutdown, licence close, and the
                // executor last.
                loggingResource.cleanup();
                userResource.handleUtilizationShutdown();
                selmevikLicenceResource.close();
                scheduledExecutorService.shutdownNow();
            }
        });
    }

    private DBI buildDbi(DataSourceFactory store, String name) {
        // The name, such as auditStore, is the one Dropwizard gives this store's data source.
        DBI dbi = new DBIFactory().build(environment, store, name);
        if (configuration.getDebugSqlLogsPath() != null) {
            dbi.setTimingCollector(new JdbiTimingCollector(this));
        }
        return dbi;
    }

    /**
     * Builds the DAO and brings its tables up to date through its own create and update methods.
     * They are tried in passes until a pass succeeds at nothing, so creates run before the alters
     * and indexes that need them; the twin written for the other database driver is left out.
     */
    private <T> T buildDao(DataSourceFactory store, String name, Class<T> daoClass) {
        // Returns the on-demand DAO proxy once its schema passes are done.
        return createTables(buildDbi(store, name).onDemand(daoClass), store, name, daoClass);
    }

    /**
     * Also used directly for the v1 DAO, which is built before its schema step; returns the same
     * dao it was given.
     */
    private <T> T createTables(T dao, DataSourceFactory store, String name, Class<T> daoClass) {
        // The driver class picks which twin methods are skipped: a driver whose class name
        // contains sqlite in any case skips names ending in Mssql, any other driver skips names
        // ending in Sqlite.
        String otherDriverSuffix = store.getDriverClass().toLowerCase().contains("sqlite") ? "Mssql" : "Sqlite";
        List<Method> pending = new ArrayList<>();
        // getMethods includes public methods the DAO interface inherits; only those taking no
        // arguments whose names begin with create or update, and not in SKIPPED_SCHEMA_METHODS,
        // are tried.
        for (Method method : daoClass.getMethods()) {
            String methodName = method.getName();
            if (method.getParameterCount() == 0 && (methodName.startsWith("create") || methodName.startsWith("update"))
                    && !methodName.endsWith(otherDriverSuffix) && !SKIPPED_SCHEMA_METHODS.contains(methodName)) {
                pending.add(method);
            }
        }
        // Keeps the latest failure of each method, overwritten on every pass, for the report
        // below.
        Map<Method, Throwable> failures = new HashMap<>();
        boolean progress = true;
        // Repeats passes while one made progress. With createB needing the table createA makes,
        // listed as [createB, createA]: pass one fails createB and runs createA, pass two runs
        // createB, pass three has nothing left and stops. With n methods there are at most n+1
        // passes.
        while (progress) {
            progress = false;
            // Iterates over a copy because successful methods are removed from pending during the
            // pass.
            for (Method method : new ArrayList<>(pending)) {
                try {
                    // A method that succeeds once is not run again during this start.
                    method.invoke(dao);
                    pending.remove(method);
                    progress = true;
                    LOGGER.info("Updated " + name + " schema: " + method.getName());
                } catch (InvocationTargetException | IllegalAccessException e) {
                    // Already applied, or needs a table a later pass creates; reported below if it never succeeds.
                    failures.put(method, e instanceof InvocationTargetException ? e.getCause() : e);
                }
            }
        }
        // Methods that never succeeded are only logged at INFO; startup goes on with the rest of
        // the schema.
        for (Method method : pending) {
            LOGGER.info("Did not apply " + name + " schema: " + method.getName() + ": " + failures.get(method));
        }
        return dao;
    }

    public SchedulerConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public String getJavaVersion() {
        // Vendor and runtime version from the JVM's system properties, separated by one space.
        return System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version");
    }

    @Override
    public void startCentralizedLoggingAdapter() {
        // Starts the appender even when it is not attached to the root logger, in which case it
        // receives no root-logger events.
        centralizedLoggingAppender.start();
    }

    @Override
    public void stopCentralizedLoggingAdapter() {
        centralizedLoggingAppender.stop();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public LicenceUtils getLicenceUtils() {
        return licenceUtils;
    }

    public ConfigurationDao getSchedulerConfigurationDao() {
        return schedulerConfigurationDao;
    }

    public AuditLogDao getAuditLogDao() {
        return auditLogDao;
    }

    public WorkflowLibraryDao getWorkflowLibraryDao() {
        return workflowLibraryDao;
    }

    public ClientMatterDao getClientMatterDao() {
        return clientMatterDao;
    }

    public JobsDao getJobsDao() {
        return jobsDao;
    }

    public JobsDao getJobsArchiveDao() {
        return jobsArchiveDao;
    }

    public UserSettingsDao getUserSettingsDao() {
        return userSettingsDao;
    }

    /**
     * With utilization tracking off, writes go to a DAO that keeps nothing.
     */
    public UtilizationDao getUtilizationDaoV2() {
        return getUtilizationDaoV2(false);
    }

    public UtilizationDao getUtilizationDaoV2(boolean force) {
        // force true returns utilizationDaoV2 without reading the configuration; otherwise
        // trackUtilization decides, so tracking off gives dummyUtilizationDao. Without force it
        // needs run to have set the configuration.
        return force || configuration.getTrackUtilization() ? utilizationDaoV2 : dummyUtilizationDao;
    }

    public UtilizationDao forceGetUtilizationDaoV2() {
        // For callers that must reach the real store even with tracking off.
        return getUtilizationDaoV2(true);
    }

    public com.selmevik.scheduler.persistance.utilizationv1.UtilizationDao getUtilizationDaoV1() {
        return utilizationDaoV1;
    }

    public ReportingDao getReportingDao() {
        return reportingDao;
    }

    public LoggingDao getLoggingDao() {
        return loggingDao;
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public AesEncryptor getAesEncryptor() {
        return aesEncryptor;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public Map<String, AuthType> getAuthScopeTypes() {
        return authScopeTypes;
    }

    public SecurityPolicyUtil getSecurityPolicyUtil() {
        return securityPolicyUtil;
    }

    public BearerAuthenticator getBearerAuthenticator() {
        return bearerAuthenticator;
    }

    public PasswordBasicAuthenticator getPasswordBasicAuthenticator() {
        return passwordBasicAuthenticator;
    }

    public AuthenticationUtil getAuthenticationUtil() {
        return authenticationUtil;
    }

    public WebhookWorker getWebhookWorker() {
        return webhookWorker;
    }

    public EmailWorker getEmailWorker() {
        return emailWorker;
    }

    public ScheduleWorker getScheduleWorker() {
        return scheduleWorker;
    }

    public NotificationsHandler getNotificationsHandler() {
        return notificationsHandler;
    }

    public LegalHoldUtils getLegalHoldUtils() {
        return legalHoldUtils;
    }

    public NoticeUtils getNoticeUtils() {
        return noticeUtils;
    }

    public EccProfileUtils getEccProfileUtils() {
        return eccProfileUtils;
    }

    public NmsUtils getNmsUtils() {
        return nmsUtils;
    }

    public SessionUtils getSessionUtils() {
        return sessionUtils;
    }

    public SelmevikLicenseResource getSelmevikLicenceResource() {
        return selmevikLicenceResource;
    }

    public SettingsResource getSettingsResource() {
        return settingsResource;
    }

    public UserSettingsResource getUserSettingsResource() {
        return userSettingsResource;
    }

    public LogsResource getLoggingResource() {
        return loggingResource;
    }

    public UsersResource getUsersResource() {
        return usersResource;
    }

    public UserResource getUserResource() {
        return userResource;
    }

    public AuthMethodsResource getAuthMethodsResource() {
        return authMethodsResource;
    }

    public ApiKeyResource getApiKeyResource() {
        return apiKeyResource;
    }

    public WebhookResource getWebhookResource() {
        return webhookResource;
    }

    public LibraryResource getLibraryResource() {
        return libraryResource;
    }

    public FileLibraryResource getFileLibraryResource() {
        return fileLibraryResource;
    }

    public ExecutionProfileResource getExecutionProfileResource() {
        return executionProfileResource;
    }

    public NuixLicenceSourceResource getNuixLicenceSourceResource() {
        return nuixLicenceSourceResource;
    }

    public ClientResource getClientResource() {
        return clientResource;
    }

    public ClientPoolResource getClientPoolResource() {
        return clientPoolResource;
    }

    public DataRepositoryResource getDataRepositoryResource() {
        return dataRepositoryResource;
    }

    public DatasetResource getDatasetResource() {
        return datasetResource;
    }

    public ServerResource getServerResource() {
        return serverResource;
    }

    public EnginesResource getSchedulerEnginesResource() {
        return schedulerEnginesResource;
    }

    public ResourcePoolResource getResourcePoolResource() {
        return resourcePoolResource;
    }

    public JobResource getJobResource() {
        return jobResource;
    }

    public ScheduleResource getScheduleResource() {
        return scheduleResource;
    }

    public NotificationRuleResource getNotificationRuleResource() {
        return notificationRuleResource;
    }

    public SmtpServerResource getSmtpServerResource() {
        return smtpServerResource;
    }

    public EccProfileResource getEccProfileResource() {
        return eccProfileResource;
    }

    public CollectionTemplateResource getCollectionTemplateResource() {
        return collectionTemplateResource;
    }

    public CollectionResource getCollectionResource() {
        return collectionResource;
    }

    public PurviewCollectionResource getPurviewCollectionResource() {
        return purviewCollectionResource;
    }

    public LegalHoldResource getLegalHoldResource() {
        return legalHoldResource;
    }

    public NoticeTemplateResource getNoticeTemplateResource() {
        return noticeTemplateResource;
    }

    public NoticeResource getNoticeResource() {
        return noticeResource;
    }

    public MediaResources getMediaResources() {
        return mediaResources;
    }

    public UtilResource getUtilResource() {
        return utilResource;
    }

    public UtilizationResource getUtilizationResource() {
        return utilizationResource;
    }

    /**
     * Null unless the role is PROXY.
     */
    public ProxyResource getProxyResource() {
        return proxyResource;
    }
}
