/*
 * Starts and runs the server as a Dropwizard application. main builds the single instance, and
 * Dropwizard then calls initialize to set up static assets, the Content-Security-Policy style
 * hashes and a lenient JSON mapper. It then calls run, which sets up logging, CORS and
 * bearer-token authentication. run also opens the configuration store and brings its tables up to
 * date, settles a persistent instance id, and creates the server worker and the REST resources
 * under /api. Other components reach the running application through the static instance and its
 * getters. Shutdown goes through closeWithDelay and close, which close the engine workers, stop
 * Jetty and exit the JVM.
 */
package com.selmevik.server;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.selmevik.automate.utils.api.internal.configuration.CacheConfiguration;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.template.AutomateApplication;
import com.selmevik.automate.utils.utils.CentralizedLogInterceptor;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.utils.NameResolver;
import com.selmevik.automate.utils.utils.SystemResourcesUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.health.SelmevikWorkflowLibraryHealthCheck;
import com.selmevik.dropwizard.utils.resources.ErrorResource;
import com.selmevik.dropwizard.utils.resources.ServicesResource;
import com.selmevik.dropwizard.utils.resources.VersionResources;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.licence.LicenceUtils;
import com.selmevik.server.persistance.ConfigurationDao;
import com.selmevik.server.resources.ConfigResource;
import com.selmevik.server.resources.EnginesResource;
import com.selmevik.server.resources.LogsResource;
import com.selmevik.server.resources.OperationMimeTypeStatsResource;
import com.selmevik.server.resources.ProcessingEventsResource;
import com.selmevik.server.resources.SessionResource;
import com.selmevik.server.resources.UtilizationResource;
import com.selmevik.server.resources.WorkflowDynamicUpdatesResource;
import com.selmevik.server.security.bearer.BearerAuthenticator;
import com.selmevik.server.workers.EngineWorker;
import com.selmevik.server.workers.ServerWorker;

import io.dropwizard.Application;
import io.dropwizard.assets.AssetsBundle;
import io.dropwizard.auth.AuthFilter;
import io.dropwizard.auth.AuthValueFactoryProvider;
import io.dropwizard.auth.PolymorphicAuthDynamicFeature;
import io.dropwizard.auth.PolymorphicAuthValueFactoryProvider;
import io.dropwizard.auth.UnauthorizedHandler;
import io.dropwizard.auth.oauth.OAuthCredentialAuthFilter;
import io.dropwizard.jdbi.DBIFactory;
import io.dropwizard.logging.LoggingUtil;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.dropwizard.web.WebBundle;
import io.dropwizard.web.conf.WebConfiguration;

import java.net.InetAddress;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Level;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * Dropwizard start class
 */
public class ServerApplication extends Application<ServerConfiguration> implements AutomateApplication {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ServerApplication.class);
    /**
     * Set by the constructor, so it holds the most recently constructed application and is null
     * until one is built; getInstance hands it to any component that needs the running server's
     * resources or settings.
     */
    private static ServerApplication instance;
    private ServerConfiguration configuration;
    private Environment environment;
    /**
     * Created in run through onDemand; null until run reaches the configuration store step, so
     * getEngineServerConfigurationDao and updateInstanceId depend on that step having run.
     */
    private ConfigurationDao engineServerConfigurationDao;
    private BearerAuthenticator bearerAuthenticator;
    private ConfigResource configResource;
    private EnginesResource serverEnginesResource;
    private LogsResource serverLogsResource;
    private OperationMimeTypeStatsResource operationMimeTypeStatsResource;
    private ProcessingEventsResource processingEventsResource;
    private SessionResource sessionResource;
    private UtilizationResource serverUtilizationResource;
    private WorkflowDynamicUpdatesResource workflowDynamicUpdatesResource;
    private ServerWorker serverWorker;
    /**
     * These three are filled only through their setters; this class stores and returns them but
     * never builds them itself.
     */
    private Map<String, NuixLicenseSourceModel> serverNuixLicenceSources;
    private SelmevikLicenceModel serverSelmevikLicence;
    private Map<String, ExecutionProfileModel> serverExecutionProfiles;
    private CentralizedLogInterceptor<ILoggingEvent> centralizedLoggingAppender;
    private LogHandler logHandler;
    private LicenceUtils licenceUtils;
    /**
     * A new random value on every process start, unlike instanceId, which is read from or saved to
     * the configuration store and so stays the same across restarts.
     */
    private String runId;
    private String instanceId;
    private String nuixVersion;
    /**
     * True from the start of run until every resource is registered; the failure path exits the
     * process without clearing it.
     */
    private boolean initializing;
    private boolean closing; //Ensures close code only gets run once
    /**
     * Day of year (1 to 366) of the last header block written; the starting value 0 matches no
     * real day, so the first logHeader call always prints.
     */
    private int lastDayHeaderLogged;

    public ServerApplication() {
        instance = this;
    }

    public static ServerApplication getInstance() {
        return instance;
    }

    public ServerConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ServerConfiguration serverConfiguration) {
        this.configuration = serverConfiguration;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Resetting the remembered day to 0 makes it differ from any real day of year, so the header
     * is written even if it was already printed today.
     */
    private void logHeader(boolean force) {
        if (force) {
            lastDayHeaderLogged = 0;
        }
        logHeader();
    }

    /**
     * Prints the environment header at most once per calendar day. The timer in run calls this
     * every minute, and only a call made after the day of year has changed passes the check.
     * Example: a call on day 45 prints and stores 45, later calls on day 45 return silently, and
     * the first call on day 46 prints again.
     */
    private void logHeader() {
        int currentDay = DateTime.now().getDayOfYear();

        if (currentDay != lastDayHeaderLogged) {
            lastDayHeaderLogged = currentDay;
            LOGGER.info("################### " + this.getClass().getSimpleName() + " ###################");
            LOGGER.info("DateTime UTC: " + DateTime.now(DateTimeZone.UTC));
            LOGGER.info("Selmevik Version: " + VersionResources.getVersion());
            LOGGER.info("JVM Version: " + System.getProperty("java.vendor") + " / "
                    + System.getProperty("java.runtime.version") + " / "
                    + System.getProperty("java.vm.name"));
            LOGGER.info("JVM Path: " + System.getProperty("java.home"));
            LOGGER.info("OS: " + System.getProperty("os.name") + " / "
                    + System.getProperty("os.arch") + " / "
                    + System.getProperty("os.version"));
            LOGGER.info("PATH: " + System.getenv("PATH"));
            LOGGER.info("Role: " + configuration.getRole());

            InetAddress address;

            // The local host name is resolved with the configured timeout; any failure, including
            // an unresolvable local host, is logged as Unknown rather than stopping the header.
            try {
                NameResolver nameResolver = new NameResolver(configuration.getNameResolutionTimeout());
                address = nameResolver.getByName(InetAddress.getLocalHost().getHostName());
                LOGGER.info("Canonical name: " + address.getCanonicalHostName());
            } catch (Exception e) {
                LOGGER.info("Canonical name: Unknown");
            }
        }
    }

    public void setServerNuixLicenceSources(Map<String, NuixLicenseSourceModel> serverNuixLicenceSources) {
        this.serverNuixLicenceSources = serverNuixLicenceSources;
    }

    public void setServerSelmevikLicence(SelmevikLicenceModel serverSelmevikLicence) {
        this.serverSelmevikLicence = serverSelmevikLicence;
    }

    public SelmevikLicenceModel getServerSelmevikLicence() {
        return serverSelmevikLicence;
    }

    public Map<String, NuixLicenseSourceModel> getServerNuixLicenceSources() {
        return serverNuixLicenceSources;
    }

    public void setServerExecutionProfiles(Map<String, ExecutionProfileModel> serverExecutionProfiles) {
        this.serverExecutionProfiles = serverExecutionProfiles;
    }

    /**
     * Creates an empty map the first time it is read if none was set, so callers never get null; a
     * later setServerExecutionProfiles call replaces that map.
     */
    public Map<String, ExecutionProfileModel> getServerExecutionProfiles() {
        if (serverExecutionProfiles == null) {
            serverExecutionProfiles = new HashMap<>();
        }

        return serverExecutionProfiles;
    }

    public LicenceUtils getLicenceUtils() {
        return licenceUtils;
    }

    /**
     * Dropwizard's run(String[]) parses the command line and the configuration file, calls
     * initialize, and for the server command then calls run(ServerConfiguration, Environment).
     */
    public static void main(String[] args) throws Exception {
        new ServerApplication().run(args);
    }

    public ConfigResource getConfigResource() {
        return configResource;
    }

    public ServerWorker getServerWorker() {
        return serverWorker;
    }

    public EnginesResource getServerEnginesResource() {
        return serverEnginesResource;
    }

    public LogsResource getServerLogsResource() {
        return serverLogsResource;
    }

    public OperationMimeTypeStatsResource getOperationMimeTypeStatsResource() {
        return operationMimeTypeStatsResource;
    }

    public ProcessingEventsResource getProcessingEventsResource() {
        return processingEventsResource;
    }

    public SessionResource getSessionResource() {
        return sessionResource;
    }

    public UtilizationResource getServerUtilizationResource() {
        return serverUtilizationResource;
    }

    public WorkflowDynamicUpdatesResource getWorkflowDynamicUpdatesResource() {
        return workflowDynamicUpdatesResource;
    }

    @Override
    public String getName() {
        return "Selmevik Automate";
    }

    /**
     * Runs before the configuration is read. It registers the asset bundle, a web bundle whose
     * configuration is adjusted on the fly, and the object mapper setting.
     */
    @Override
    public void initialize(Bootstrap<ServerConfiguration> bootstrap) {

        //ADD YOUR NEW INLINE STYLE HASHES HERE!
        final String[] styleSrcHashes = {
            "'sha256-Pt+3ApmjQaR1IA87F/r0Px4hIo3skUP3AMdXS+P1bTA='",
            "'sha256-47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU='",
            "'sha256-MBVp6JYxbC/wICelYC6eULCRpgi9kGezXXSaq/TS2+I='"
        };

        bootstrap.addBundle(new AssetsBundle("/assets", "/", "index.html"));
        bootstrap.addBundle(
                new WebBundle<ServerConfiguration>() {
                    @Override
                    public WebConfiguration getWebConfiguration(ServerConfiguration configuration) {
                        WebConfiguration webConfiguration = configuration.getWebConfiguration();
                        // When there is no web configuration or no CSP settings, the value is
                        // passed through unchanged and no hashes are added.
                        if (webConfiguration == null || webConfiguration.getCspHeaderFactory() == null) {
                            return webConfiguration;
                        }

                        // Splits the policy into directives on ';' and takes the first directive
                        // whose leading word is style-src, ignoring case and surrounding spaces.
                        String csp = webConfiguration.getCspHeaderFactory().getPolicy();
                        String[] fields = csp.split(";");
                        int styleFieldIndex = -1;
                        for (int i = 0; i < fields.length; i++) {
                            String fieldName = fields[i].trim().split(" ")[0];
                            if (fieldName.trim().equalsIgnoreCase("style-src")) {
                                styleFieldIndex = i;
                                break;
                            }
                        }

                        // The hashes are appended, space separated, to that one directive only; if
                        // there is no style-src directive, they are added nowhere. Example:
                        // "default-src 'self'; style-src 'self'" becomes "default-src 'self';
                        // style-src 'self' 'sha256-…' …".
                        if (styleFieldIndex >= 0) {
                            fields[styleFieldIndex] += " " + String.join(" ", styleSrcHashes);
                        }

                        // Rejoining with ';' restores the directive layout; String.split drops
                        // trailing empty fields, so a policy that ended in ';' comes back without
                        // it.
                        csp = String.join(";", fields);

                        // The adjusted policy is written back into the same configuration object
                        // that is then returned.
                        webConfiguration.getCspHeaderFactory().setPolicy(csp);
                        return webConfiguration;
                    }
                }
        );
        // With this feature off, JSON with properties that match no field is accepted and the
        // extra fields are ignored, instead of deserialization failing.
        bootstrap.getObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    public BearerAuthenticator getBearerAuthenticator() {
        return bearerAuthenticator;
    }

    public String getRunId() {
        return runId;
    }

    public String getJavaVersion() {
        return System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version");
    }

    /**
     * The order of steps matters. Logging is set up before Options and the resources so their
     * messages are captured. The configuration store is opened and its schema updated before the
     * instance id is read. The id is known before the server worker and resources are created. Any
     * exception lands in the outer catch, which closes whatever engine workers exist and exits
     * with status 1.
     */
    @Override
    public void run(ServerConfiguration configuration, Environment environment) throws Exception {
        initializing = true;

        this.environment = environment;
        this.configuration = configuration;

        LOGGER.info("\n\n");
        LOGGER.info("######################### INIT #########################");
        logHeader();

        // The timer runs as a daemon, so it does not keep the JVM alive. It fires at once and then
        // every 60000 ms, and logHeader's day check means output only appears when the date
        // changes.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                logHeader();
            }
        }, 0, 60000);

        //Unique id for this run of the application
        runId = UUID.randomUUID().toString();

        ErrorPageErrorHandler errorPageErrorHandler = new ErrorPageErrorHandler();
        errorPageErrorHandler.addErrorPage(404, "/api/error/404");
        environment.getApplicationContext().setErrorHandler(errorPageErrorHandler);

        try {
            // The response cache's validity limits and on/off switch come from the server
            // configuration and are set before any resource can use the cache.
            CacheConfiguration cacheConfiguration = new CacheConfiguration();
            cacheConfiguration.setGlobalResponseCacheMaxValidity(configuration.getGlobalResponseCacheMaxValidity());
            cacheConfiguration.setResponseCacheMaxValidity(configuration.getResponseCacheMaxValidity());
            cacheConfiguration.setDisableResponseCache(configuration.getDisableResponseCache());
            ResponseCache.initialize(cacheConfiguration);

            //Disable outbound content length buffering
            environment.jersey().property("jersey.config.server.contentLength.buffer", 0);

            LoggerContext context = LoggingUtil.getLoggerContext();

            Logger logger = context.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);

            // The interceptor is named, bound to the logging context and started whether or not
            // centralized logging is enabled, but it only gets events once added to the root
            // logger. startCentralizedLoggingAdapter and stopCentralizedLoggingAdapter later start
            // or stop this same object and do not attach or detach it.
            centralizedLoggingAppender = new CentralizedLogInterceptor<>();
            centralizedLoggingAppender.setName("centralized-logging");
            centralizedLoggingAppender.setContext(context);
            centralizedLoggingAppender.start();

            if (configuration.getEnableCentralizedLogging()) {
                logger.addAppender(centralizedLoggingAppender);
            }

            // The shared LogHandler is given this application and the configuration before
            // updateLogHandlerComponent runs; its component id is set later, once instanceId is
            // settled.
            logHandler = LogHandler.getInstance();
            logHandler.configureInstance(this, configuration);
            logHandler.updateLogHandlerComponent();

            // The CORS filter is added only when allowed origins are configured; the allowed
            // headers and methods are optional, and when absent the filter's defaults apply.
            if (configuration.getCorsAllowedOrigins() != null) {
                LOGGER.info("Setting CORS configuration");
                FilterRegistration.Dynamic cors = environment.servlets().addFilter("CORS", CrossOriginFilter.class);
                cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, configuration.getCorsAllowedOrigins());

                if (configuration.getCorsAllowedHeaders() != null) {
                    cors.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, configuration.getCorsAllowedHeaders());
                }

                if (configuration.getCorsAllowedMethods() != null) {
                    cors.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, configuration.getCorsAllowedMethods());
                }

                // The mapping covers every dispatcher type and every path, and the true flag
                // places it after filters that were already declared.
                cors.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");
                // With preflight chaining off, the filter answers OPTIONS preflight requests
                // itself instead of passing them on to Jersey.
                cors.setInitParameter(CrossOriginFilter.CHAIN_PREFLIGHT_PARAM, Boolean.FALSE.toString());
            }

            //Call once here after logging set up otherwise we never see
            com.selmevik.automate.utils.utils.general.Options.getInstance(true);

            SystemResourcesUtils.getInstance().checkMemoryUsage("Init");

            bearerAuthenticator = new BearerAuthenticator(this, configuration);

            // Failed authentication answers with 401, a JSON content type and an empty body, in
            // place of Dropwizard's default unauthorized response.
            UnauthorizedHandler unauthorizedHandler = (prefix, realm) -> Response
                    .status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("")
                    .build();

            // Takes the credential that follows the Bearer prefix in the Authorization header and
            // passes it to bearerAuthenticator, which produces the BearerUser principal.
            AuthFilter oauthCredentialAuthFilter = new OAuthCredentialAuthFilter.Builder<BearerUser>()
                    .setAuthenticator(bearerAuthenticator)
                    .setPrefix("Bearer")
                    .setUnauthorizedHandler(unauthorizedHandler)
                    .buildAuthFilter();

            // Ties this filter to resources that take a BearerUser principal. The binder makes
            // @Auth BearerUser parameters injectable, and RolesAllowedDynamicFeature then enforces
            // @RolesAllowed on the authenticated user.
            PolymorphicAuthDynamicFeature feature = new PolymorphicAuthDynamicFeature(
                    ImmutableMap.of(
                        BearerUser.class, oauthCredentialAuthFilter
                    )
            );

            PolymorphicAuthValueFactoryProvider.Binder binder = new PolymorphicAuthValueFactoryProvider.Binder<>(
                    ImmutableSet.of(BearerUser.class)
            );

            environment.jersey().register(feature);
            environment.jersey().register(binder);
            environment.jersey().register(RolesAllowedDynamicFeature.class);

            if (configuration.getDebugLogRequestResponse()) {
                LOGGER.info("Enabling verbose request/response logging");
                // Logs every request and response, with entity bodies up to 81920 bytes, to the
                // java.util.logging logger named inbound.
                environment.jersey().register(new LoggingFeature(java.util.logging.Logger.getLogger("inbound"),
                        Level.INFO, //This is the level of the logs. Level.FINE is (muted)
                        LoggingFeature.Verbosity.PAYLOAD_ANY,
                        81920));
            }

            licenceUtils = new LicenceUtils();

            //Prefix resources with /api
            environment.jersey().setUrlPattern("/api/*");

            environment.jersey().register(new ErrorResource());

            // The DBI pool is managed by Dropwizard under the name configurationStore; onDemand
            // DAOs open and release a database handle for each call.
            DBIFactory factory = new DBIFactory();
            final DBI jdbiConfiguration = factory.build(environment, configuration.getEngineServerConfigurationStore(), "configurationStore");
            LOGGER.info("Initializing Engine Server Configuration Store");

            engineServerConfigurationDao = jdbiConfiguration.onDemand(ConfigurationDao.class);
            engineServerConfigurationDao.checkConnection();

            // Probe queries stand in for a schema check: if getIds throws a StatementException,
            // the services table is taken to be missing and is created.
            try {
                engineServerConfigurationDao.getIds();
            } catch (StatementException ex) {
                LOGGER.info("Creating new Configuration Store - Services ");
                engineServerConfigurationDao.createServicesTable();
            }

            // A missing engines table is created with the MSSQL statement first; if that throws
            // anything, the SQLite statement is tried instead, so the same DAO works with either
            // database.
            try {
                engineServerConfigurationDao.getEngineIds();
            } catch (StatementException ex) {
                LOGGER.info("Creating new Configuration Store - Engines ");

                try {
                    engineServerConfigurationDao.createEnginesTableMssql();
                } catch (Exception ex2) {
                    engineServerConfigurationDao.createEnginesTableSqlite();
                }
            }

            // The four schema updates are attempted in order on every start. A StatementException
            // from any of them is ignored and startup continues, and each success message is
            // logged only when its update ran without error.
            try {
                engineServerConfigurationDao.updateEnginesTable1();
                LOGGER.info("Updated Engines table schema 1");
            } catch (StatementException ex) {
            }

            try {
                engineServerConfigurationDao.updateEnginesTable2();
                LOGGER.info("Updated Engines table schema 2");
            } catch (StatementException ex) {
            }

            try {
                engineServerConfigurationDao.updateEnginesTable3();
                LOGGER.info("Updated Engines table schema 3");
            } catch (StatementException ex) {
            }

            try {
                engineServerConfigurationDao.updateEnginesTable4();
                LOGGER.info("Updated Engines table schema 4");
            } catch (StatementException ex) {
            }

            // An empty id table gets a new random id, which is stored for later starts; otherwise
            // the first stored id is reused. If the insert throws a StatementException, it is
            // ignored and the new id is still used for this run.
            if (engineServerConfigurationDao.getIds().size() == 0) {
                instanceId = UUID.randomUUID().toString();

                try {
                    engineServerConfigurationDao.addId(instanceId);
                } catch (StatementException ex) {
                }
            } else {
                instanceId = engineServerConfigurationDao.getIds().get(0);
            }

            logHandler.setComponentId(instanceId);

            // A RemoteException or AlreadyBoundException from the worker is logged here and
            // rethrown, so it also reaches the outer catch, which ends the process.
            try {
                serverWorker = new ServerWorker(this);
            } catch (RemoteException | AlreadyBoundException ex) {
                LOGGER.error("Cannot initalize Server", ex);
                throw ex;
            }

            // Resources are created only after the worker and instance id exist, and each one
            // receives this application. EnginesResource loads the stored engines before it is
            // registered, so requests see them from the start.
            configResource = new ConfigResource(this);
            environment.jersey().register(configResource);

            serverEnginesResource = new EnginesResource(this, configuration);
            serverEnginesResource.addEnginesFromStore();
            environment.jersey().register(serverEnginesResource);

            serverUtilizationResource = new UtilizationResource(this);
            environment.jersey().register(serverUtilizationResource);

            processingEventsResource = new ProcessingEventsResource(this);
            environment.jersey().register(processingEventsResource);

            workflowDynamicUpdatesResource = new WorkflowDynamicUpdatesResource(this);
            environment.jersey().register(workflowDynamicUpdatesResource);

            operationMimeTypeStatsResource = new OperationMimeTypeStatsResource(this);
            environment.jersey().register(operationMimeTypeStatsResource);

            serverLogsResource = new LogsResource(this);
            environment.jersey().register(serverLogsResource);

            sessionResource = new SessionResource(this);
            environment.jersey().register(sessionResource);

            environment.jersey().register(new AuthValueFactoryProvider.Binder<>(BearerUser.class));

            // When business endpoints are disabled, the services and version resources are left
            // out; every other resource stays registered.
            if (!configuration.getDisableBusinessEndpoints()) {
                environment.jersey().register(new ServicesResource(this, configuration));
            }

            if (!configuration.getDisableBusinessEndpoints()) {
                environment.jersey().register(new VersionResources(this, configuration));
            }

            environment.healthChecks().register("selmevikWorkflowLibraries", new SelmevikWorkflowLibraryHealthCheck());
        } catch (Exception ex) {
            LOGGER.error("Unexpected error", ex);

            //Close engine workers before exiting
            closeEngineWorkers();
            Thread.sleep(1000);

            System.exit(1);
        }

        initializing = false;
    }

    public ConfigurationDao getEngineServerConfigurationDao() {
        return engineServerConfigurationDao;
    }

    public CentralizedLogInterceptor<ILoggingEvent> getCentralizedLoggingAppender() {
        return centralizedLoggingAppender;
    }

    /**
     * Both calls act on the interceptor created in run, so calling either before run reaches that
     * step throws a NullPointerException.
     */
    public void startCentralizedLoggingAdapter() {
        getCentralizedLoggingAppender().start();
    }

    public void stopCentralizedLoggingAdapter() {
        getCentralizedLoggingAppender().stop();
    }

    public boolean getInitializing() {
        return initializing;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Replaces the stored id: the old row is deleted first, then the new id is kept in memory and
     * inserted. If deleteId throws, the id in memory stays unchanged.
     */
    public void updateInstanceId(String instanceId) {
        engineServerConfigurationDao.deleteId(this.instanceId);
        this.instanceId = instanceId;

        try {
            engineServerConfigurationDao.addId(this.instanceId);
        } catch (StatementException ex) {
            //Existing entry
        }
    }

    /**
     * Does nothing when startup failed before the engines resource existed. Otherwise closing is
     * first announced to the resource, then each worker is closed on its own, so a null entry or
     * one failing worker does not stop the rest.
     */
    private void closeEngineWorkers() {
        if (serverEnginesResource != null) {
            try {
                serverEnginesResource.setClosing();
            } catch (Exception e) {
                LOGGER.error("Cannot set closing", e);
            }

            for (EngineWorker engineWorker : serverEnginesResource.getEngineWorkers().values()) {
                try {
                    if (engineWorker != null) {
                        engineWorker.close();
                    }
                } catch (Exception e) {
                    LOGGER.error("Cannot close Engine Worker", e);
                }
            }
        }
    }

    /**
     * Returns at once and does the work on a separate named thread. That thread closes the engine
     * workers, waits delay milliseconds when delay is positive (zero or negative means no wait),
     * calls close, and finally exits with status 0 even if closing failed.
     */
    public void closeWithDelay(long delay) {

        LOGGER.info("Preparing to close application");
        Thread closingThread = new Thread(() -> {

            LOGGER.info("Cleaning up");

            //Send close to engines and clean up threads
            closeEngineWorkers();

            try {
                //Optional wait before stopping
                if (delay > 0) {
                    LOGGER.info("Waiting " + delay + " ms before stopping ...");
                    Thread.sleep(delay);
                    LOGGER.info("Finished waiting");
                }

                LOGGER.info("Closing application");
                close();
            } catch (Exception ex) {
                LOGGER.error("Cannot close application", ex);
            } finally {
                System.exit(0);
            }
        });

        closingThread.setName("Selmevik Engine Server - Close Thread");

        closingThread.start();
    }

    /**
     * The closing flag makes repeated calls return immediately. Engine workers are closed again
     * here, with each failure only logged as a warning. The finally block stops the Jetty server
     * and exits with status 0 even when the loop throws.
     */
    private void close() throws Exception {
        if (closing) {
            return;
        }

        closing = true;

        try {
            for (EngineWorker engineWorker : getServerEnginesResource().getEngineWorkers().values()) {
                try {
                    if (engineWorker != null) {
                        engineWorker.close();
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot close Engine worker", e);
                }
            }
        } finally {
            environment.getApplicationContext().getServer().stop();
            System.exit(0);
        }
    }
}
