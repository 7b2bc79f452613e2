/*
 * Holds the Engine Server's settings, which Dropwizard binds from its configuration file through
 * Jackson, and hands them to the rest of the server through getter and setter pairs. Most getters
 * return a field that starts at a built-in default, but a few compute their result: getApiSecret
 * swaps a null or placeholder secret for a random one, getEngineServerConfigurationStore builds an
 * SQLite data source the first time it is asked when none was configured, and getEngineClasspath
 * falls back to this JVM's class path. The store path comes from getInstallationPath, which picks
 * a Windows or non-Windows folder through getOsWindows.
 */
package com.selmevik.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.models.internal.template.AutomateConfiguration;
import com.selmevik.automate.utils.utils.SchedulerComponent;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.web.conf.WebConfiguration;

import java.io.File;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Keys in the configuration file that match no property are skipped instead of failing the bind,
 * so extra or outdated settings do not stop the server from starting.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerConfiguration extends Configuration implements AutomateConfiguration {
    /**
     * Only getApiSecret writes to this logger.
     */
    private static final Logger LOGGER = LogManager.getLogger(ServerConfiguration.class);
    /**
     * getApiSecret treats this placeholder, like null, as an unset secret.
     */
    private String apiSecret = "changeme";
    private boolean debugLogRequestResponse = false;
    private SchedulerComponent role;
    private String engineId = null;
    private String jobId = null;
    private boolean enableCentralizedLogging = true;
    private int centralizedLoggingRetention = 30;
    /**
     * The literal fits in an int and is widened to long; values above the int range need an L
     * suffix.
     */
    private long centralizedLoggingMaxSize = 1000000000;
    private int centralizedLoggingMaxActiveLines = 10000;
    private int serverLocalPort = 0;
    private String serverLocalName = "SFN-Server";
    private long nameResolutionTimeout = 500L;
    private String corsAllowedOrigins = null;
    private String corsAllowedHeaders = null;
    private String corsAllowedMethods = null;
    private boolean disableResponseCache = false;
    /**
     * This default is one twelfth of the global one below, 300000 against 3600000.
     */
    private long responseCacheMaxValidity = 300000L;
    private long globalResponseCacheMaxValidity = 3600000L;
    private long nuixLicenseSourceTimeout = 30000L;
    private long schedulerTombstoneDuration = 60000L;
    private boolean enableEngineJavaMinidumps = false;
    private long apiClientConnectionTimeout = 5000L;
    private long apiClientReadTimeout = 45000L;

    // Engine Server
    private String nuixEnginePath = null;
    /**
     * Class path of the engine JVMs; null gives this server's own class path.
     */
    private String engineClasspath = null;
    /**
     * The selmevik-jar-utils agent jar that lets an engine add the Nuix Engine jars at run time;
     * null starts engines without it.
     */
    private String engineJavaAgent = null;
    private long enginePingInterval = 1000L;
    private long engineErrorDelay = 1000L;
    private long engineInitKeepAlive = 5000L;
    private long engineKeepAlive = 3600000L;
    private long engineTimeout = 300000L;
    private long engineShutdownTimeout = 10000L;
    private long engineInitRetryDelay = 30000L;
    private int engineInitTimeout = 120;
    /**
     * These two defaults are fixed Windows-style paths and do not switch by operating system; only
     * the configuration store path does.
     */
    private String engineInitLogFolder = "C:\\Temp\\logs";
    private String log4jConfigurationFile = "C:\\ProgramData\\Selmevik\\Automate\\EngineServer\\config\\log4j.properties";
    private String workerBrokerIP = null;
    /**
     * The port bounds are boxed Integers, so null means unset and reaches callers unchanged;
     * unboxing them without a null check throws.
     */
    private Integer workerBrokerStartPort = null;
    private Integer workerBrokerEndPort = null;
    private int workerBrokerInitAttempts = 100;
    private int jobRunningLogMaxSize = 20;
    private boolean disableBusinessEndpoints = false;

    /**
     * Always reports ENGINE_SERVER as this process's scheduler component.
     */
    @Override
    public SchedulerComponent getRole() {
        return SchedulerComponent.ENGINE_SERVER;
    }

    public void setRole(SchedulerComponent role) {
        this.role = role;
    }

    /**
     * Always returns null here.
     */
    @Override
    public String getEngineId() {
        return null;
    }

    /**
     * Always returns null here.
     */
    @Override
    public String getJobId() {
        return null;
    }

    /**
     * Starts as a fresh instance, so getWebConfiguration returns non-null unless
     * setWebConfiguration is given null.
     */
    private WebConfiguration webConfiguration = new WebConfiguration();

    /**
     * Lets Jackson fill this private field straight from the configuration file; when the key is
     * absent, the field stays null and the getter builds the SQLite default.
     */
    @JsonProperty
    private DataSourceFactory engineServerConfigurationStore;

    public WebConfiguration getWebConfiguration() {
        return webConfiguration;
    }

    public void setWebConfiguration(final WebConfiguration webConfiguration) {
        this.webConfiguration = webConfiguration;
    }

    /**
     * Returns the configured secret unless it is null or equals the placeholder. In that case it
     * logs an error and stores a random UUID string in the field, so later calls return that same
     * generated value and the error is logged only once, unless setApiSecret puts the placeholder
     * back.
     */
    @Override
    public String getApiSecret() {
        if (apiSecret == null || apiSecret.equals("changeme")) {
            LOGGER.error("Default apiSecret detected, API authentication is disabled");
            apiSecret = UUID.randomUUID().toString();
        }

        return apiSecret;
    }

    public void setApiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
    }

    /**
     * Builds the default only when no store was configured and then keeps it in the field, so
     * later calls return the same factory object and skip folder creation.
     */
    public DataSourceFactory getEngineServerConfigurationStore() {
        if (engineServerConfigurationStore == null) {
            // The stores folder must exist before SQLite opens the database file, because SQLite
            // creates the file but not its parent folders. On Windows this is
            // "C:/ProgramData/Selmevik/Automate/EngineServer/stores". Elsewhere it is
            // "/etc/selmevik/automate/engine-server/stores".
            File f = new File(this.getInstallationPath("EngineServer") + "/stores");
            if(!f.exists()) {
                f.mkdirs();
            }

            // We use an SQLite database by default
            engineServerConfigurationStore = new DataSourceFactory();
            engineServerConfigurationStore.setDriverClass("org.sqlite.JDBC");
            // The URL is "jdbc:sqlite:" plus the installation path, so on Windows it becomes
            // "jdbc:sqlite:C:/ProgramData/Selmevik/Automate/EngineServer/stores/configuration.db".
            // On other systems it becomes
            // "jdbc:sqlite:/etc/selmevik/automate/engine-server/stores/configuration.db", which
            // matches the folder made above.
            engineServerConfigurationStore.setUrl("jdbc:sqlite:" + this.getInstallationPath("EngineServer") + "/stores/configuration.db");
            engineServerConfigurationStore.setUser("selmevik-engine-server");
            // This Dropwizard call limits the pool to a single connection to the database file.
            engineServerConfigurationStore.asSingleConnectionPool();
        }
        return engineServerConfigurationStore;
    }

    /**
     * The three CORS getters return their fields unchanged, null included; nothing here parses or
     * checks their contents.
     */
    public String getCorsAllowedOrigins() {
        return corsAllowedOrigins;
    }

    public void setCorsAllowedOrigins(String corsAllowedOrigins) {
        this.corsAllowedOrigins = corsAllowedOrigins;
    }

    public String getCorsAllowedHeaders() {
        return corsAllowedHeaders;
    }

    public void setCorsAllowedHeaders(String corsAllowedHeaders) {
        this.corsAllowedHeaders = corsAllowedHeaders;
    }

    public String getCorsAllowedMethods() {
        return corsAllowedMethods;
    }

    public void setCorsAllowedMethods(String corsAllowedMethods) {
        this.corsAllowedMethods = corsAllowedMethods;
    }

    @Override
    public boolean getEnableCentralizedLogging() {
        return enableCentralizedLogging;
    }

    @Override
    public void setEnableCentralizedLogging(boolean enableCentralizedLogging) {
        this.enableCentralizedLogging = enableCentralizedLogging;
    }

    @Override
    public int getCentralizedLoggingRetention() {
        return centralizedLoggingRetention;
    }

    @Override
    public void setCentralizedLoggingRetention(int centralizedLoggingRetention) {
        this.centralizedLoggingRetention = centralizedLoggingRetention;
    }

    @Override
    public long getCentralizedLoggingMaxSize() {
        return centralizedLoggingMaxSize;
    }

    @Override
    public void setCentralizedLoggingMaxSize(long centralizedLoggingMaxSize) {
        this.centralizedLoggingMaxSize = centralizedLoggingMaxSize;
    }

    @Override
    public int getCentralizedLoggingMaxActiveLines() {
        return centralizedLoggingMaxActiveLines;
    }

    @Override
    public void setCentralizedLoggingMaxActiveLines(int centralizedLoggingMaxActiveLines) {
        this.centralizedLoggingMaxActiveLines = centralizedLoggingMaxActiveLines;
    }

    @Override
    public int getServerLocalPort() {
        return serverLocalPort;
    }

    @Override
    public void setServerLocalPort(int serverLocalPort) {
        this.serverLocalPort = serverLocalPort;
    }

    @Override
    public String getServerLocalName() {
        return serverLocalName;
    }

    @Override
    public void setServerLocalName(String serverLocalName) {
        this.serverLocalName = serverLocalName;
    }

    /**
     * The three response cache getters return stored values with no check that the per-response
     * validity stays under the global one.
     */
    public boolean getDisableResponseCache() {
        return disableResponseCache;
    }

    public void setDisableResponseCache(boolean disableResponseCache) {
        this.disableResponseCache = disableResponseCache;
    }

    public long getResponseCacheMaxValidity() {
        return responseCacheMaxValidity;
    }

    public void setResponseCacheMaxValidity(long responseCacheMaxValidity) {
        this.responseCacheMaxValidity = responseCacheMaxValidity;
    }

    public long getGlobalResponseCacheMaxValidity() {
        return globalResponseCacheMaxValidity;
    }

    public void setGlobalResponseCacheMaxValidity(long globalResponseCacheMaxValidity) {
        this.globalResponseCacheMaxValidity = globalResponseCacheMaxValidity;
    }

    @Override
    public long getNameResolutionTimeout() {
        return nameResolutionTimeout;
    }

    @Override
    public void setNameResolutionTimeout(long nameResolutionTimeout) {
        this.nameResolutionTimeout = nameResolutionTimeout;
    }

    public boolean getDebugLogRequestResponse() {
        return debugLogRequestResponse;
    }

    public void setDebugLogRequestResponse(boolean debugLogRequestResponse) {
        this.debugLogRequestResponse = debugLogRequestResponse;
    }

    public boolean getDisableBusinessEndpoints() {
        return disableBusinessEndpoints;
    }

    public void setDisableBusinessEndpoints(boolean disableBusinessEndpoints) {
        this.disableBusinessEndpoints = disableBusinessEndpoints;
    }

    /**
     * Defaults to 60000; like the other duration fields, it is a long that no setter checks for
     * sign or range.
     */
    public long getSchedulerTombstoneDuration() {
        return schedulerTombstoneDuration;
    }

    public void setSchedulerTombstoneDuration(long schedulerTombstoneDuration) {
        this.schedulerTombstoneDuration = schedulerTombstoneDuration;
    }

    /**
     * The engine timing getters below return their stored values unchanged. Nothing checks how
     * they relate, so for example a keep-alive shorter than the ping interval is accepted.
     */
    public long getEnginePingInterval() {
        return enginePingInterval;
    }

    public void setEnginePingInterval(long enginePingInterval) {
        this.enginePingInterval = enginePingInterval;
    }

    public long getEngineErrorDelay() {
        return engineErrorDelay;
    }

    public void setEngineErrorDelay(long engineErrorDelay) {
        this.engineErrorDelay = engineErrorDelay;
    }

    public long getEngineInitKeepAlive() {
        return engineInitKeepAlive;
    }

    public void setEngineInitKeepAlive(long engineInitKeepAlive) {
        this.engineInitKeepAlive = engineInitKeepAlive;
    }

    public long getEngineKeepAlive() {
        return engineKeepAlive;
    }

    public void setEngineKeepAlive(long engineKeepAlive) {
        this.engineKeepAlive = engineKeepAlive;
    }

    public long getEngineTimeout() {
        return engineTimeout;
    }

    public void setEngineTimeout(long engineTimeout) {
        this.engineTimeout = engineTimeout;
    }

    public long getEngineShutdownTimeout() {
        return engineShutdownTimeout;
    }

    public void setEngineShutdownTimeout(long engineShutdownTimeout) {
        this.engineShutdownTimeout = engineShutdownTimeout;
    }

    public long getEngineInitRetryDelay() {
        return engineInitRetryDelay;
    }

    public void setEngineInitRetryDelay(long engineInitRetryDelay) {
        this.engineInitRetryDelay = engineInitRetryDelay;
    }

    /**
     * Defaults to null, and the getter returns null as-is when the file does not set it.
     */
    public String getNuixEnginePath() {
        return nuixEnginePath;
    }

    public void setNuixEnginePath(String nuixEnginePath) {
        this.nuixEnginePath = nuixEnginePath;
    }

    /**
     * Reads the java.class.path system property on each call while the field is null, so engines
     * inherit this server's class path unless one is configured.
     */
    public String getEngineClasspath() {
        return engineClasspath != null ? engineClasspath : System.getProperty("java.class.path");
    }

    public void setEngineClasspath(String engineClasspath) {
        this.engineClasspath = engineClasspath;
    }

    public String getEngineJavaAgent() {
        return engineJavaAgent;
    }

    public void setEngineJavaAgent(String engineJavaAgent) {
        this.engineJavaAgent = engineJavaAgent;
    }

    /**
     * Unlike the other engine timings, this one is an int and defaults to 120 rather than a value
     * in the thousands.
     */
    public int getEngineInitTimeout() {
        return engineInitTimeout;
    }

    public void setEngineInitTimeout(int engineInitTimeout) {
        this.engineInitTimeout = engineInitTimeout;
    }

    public String getLog4jConfigurationFile() {
        return log4jConfigurationFile;
    }

    public void setLog4jConfigurationFile(String log4jConfigurationFile) {
        this.log4jConfigurationFile = log4jConfigurationFile;
    }

    /**
     * Defaults to null and is returned unchanged.
     */
    public String getWorkerBrokerIP() {
        return workerBrokerIP;
    }

    public void setWorkerBrokerIP(String workerBrokerIP) {
        this.workerBrokerIP = workerBrokerIP;
    }

    public Integer getWorkerBrokerStartPort() {
        return workerBrokerStartPort;
    }

    public void setWorkerBrokerStartPort(Integer workerBrokerStartPort) {
        this.workerBrokerStartPort = workerBrokerStartPort;
    }

    public Integer getWorkerBrokerEndPort() {
        return workerBrokerEndPort;
    }

    public void setWorkerBrokerEndPort(Integer workerBrokerEndPort) {
        this.workerBrokerEndPort = workerBrokerEndPort;
    }

    /**
     * Defaults to 100 and is returned without a lower bound, so zero or a negative count passes
     * through.
     */
    public int getWorkerBrokerInitAttempts() {
        return workerBrokerInitAttempts;
    }

    public void setWorkerBrokerInitAttempts(int workerBrokerInitAttempts) {
        this.workerBrokerInitAttempts = workerBrokerInitAttempts;
    }

    /**
     * Defaults to 20.
     */
    public int getJobRunningLogMaxSize() {
        return jobRunningLogMaxSize;
    }

    public void setJobRunningLogMaxSize(int jobRunningLogMaxSize) {
        this.jobRunningLogMaxSize = jobRunningLogMaxSize;
    }

    /**
     * Defaults to a fixed Windows-style folder on every operating system.
     */
    public String getEngineInitLogFolder() {
        return engineInitLogFolder;
    }

    public void setEngineInitLogFolder(String engineInitLogFolder) {
        this.engineInitLogFolder = engineInitLogFolder;
    }

    /**
     * The two overrides below pass their values straight through, with defaults of 30000 and
     * false.
     */
    @Override
    public long getNuixLicenseSourceTimeout() {
        return nuixLicenseSourceTimeout;
    }

    @Override
    public void setNuixLicenseSourceTimeout(long nuixLicenseSourceTimeout) {
        this.nuixLicenseSourceTimeout = nuixLicenseSourceTimeout;
    }

    @Override
    public boolean getEnableEngineJavaMinidumps() {
        return enableEngineJavaMinidumps;
    }

    @Override
    public void setEnableEngineJavaMinidumps(boolean enableEngineJavaMinidumps) {
        this.enableEngineJavaMinidumps = enableEngineJavaMinidumps;
    }

    /**
     * The client connection default, 5000, is one ninth of the read default, 45000; neither setter
     * checks the pair.
     */
    public long getApiClientConnectionTimeout() {
        return apiClientConnectionTimeout;
    }

    public void setApiClientConnectionTimeout(long apiClientConnectionTimeout) {
        this.apiClientConnectionTimeout = apiClientConnectionTimeout;
    }

    public long getApiClientReadTimeout() {
        return apiClientReadTimeout;
    }

    public void setApiClientReadTimeout(long apiClientReadTimeout) {
        this.apiClientReadTimeout = apiClientReadTimeout;
    }

    /**
     * Builds the per-product folder. On other systems the name is lowercased, spaces become
     * hyphens, then "engineserver" becomes "engine-server". For example, both "EngineServer" and
     * "Engine Server" map to "/etc/selmevik/automate/engine-server". The replacements run after
     * lowercasing, so they only match lowercase text.
     */
    private String getInstallationPath(String product) {
        // On Windows the product name is appended exactly as given, so "EngineServer" yields
        // "C:/ProgramData/Selmevik/Automate/EngineServer" with no case or space changes.
        if (getOsWindows()) {
            return "C:/ProgramData/Selmevik/Automate/" + product;
        } else {
            return "/etc/selmevik/automate/" + product.toLowerCase().replace(" ", "-").replace("engineserver", "engine-server");
        }
    }

    /**
     * Static, so it works without an instance. It reads os.name on each call and matches "Windows"
     * case-sensitively as a substring.
     */
    public static boolean getOsWindows() {
        return System.getProperty("os.name").contains("Windows");
    }
}
