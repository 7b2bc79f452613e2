package com.selmevik.scheduler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.api.internal.configuration.BrandingConfiguration;
import com.selmevik.automate.utils.models.api.dataset.DatasetPathFormat;
import com.selmevik.automate.utils.models.internal.template.AutomateConfiguration;
import com.selmevik.automate.utils.utils.SchedulerComponent;
import com.selmevik.scheduler.security.internal.InternalCredentialsConfiguration;
import com.selmevik.scheduler.security.ldap.LdapConfiguration;
import com.selmevik.scheduler.security.oidc.generic.OidcConfig;
import com.selmevik.scheduler.security.oidc.microsoft.OidcMicrosoftConfig;
import com.selmevik.scheduler.security.ums.UmsConfiguration;
import com.selmevik.scheduler.utils.AzureEnvironmentUtils;
import com.selmevik.scheduler.utils.proxy.ProxyConfiguration;

import io.dropwizard.Configuration;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.web.conf.WebConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Dropwizard configuration, bound by Jackson from the server's configuration file. Unknown keys
 * are ignored, so a misspelled or retired setting does not stop startup but has no effect. Field
 * initializers supply the defaults for keys that are absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerConfiguration extends Configuration implements AutomateConfiguration
{
	private static final Logger LOGGER = LogManager.getLogger(SchedulerConfiguration.class);

	private boolean debugLogRequestResponse = false;

	private String minWorkflowVersion = null;

	private String minEngineServerVersion = null;

	private BrandingConfiguration branding;

	/**
	 * This default is a Windows path whatever the OS, as is the log4j configuration file default
	 * below.
	 */
	private String engineInitLogFolder = "C:\\Temp\\logs";

	private String engineCommandLine;

	/**
	 * EC2 endpoint URL for the AWS pools; null uses the SDK's endpoint for the pool's region.
	 */
	private String awsEc2Endpoint;

	/**
	 * Azure Resource Manager URL for the Azure pools, which also signs them in there; null uses the
	 * pool's Azure environment and its login authority.
	 */
	private String azureResourceManagerEndpoint;

	private boolean awsInstanceConnectUsingPublicDns = true;

	private boolean awsInstanceConnectUsingPublicIp = true;

	private boolean awsInstanceConnectUsingPrivateDns = true;

	private boolean awsInstanceConnectUsingPrivateIp = true;

	private boolean azureVmConnectUsingPublicIp = true;

	private boolean azureVmConnectUsingPrivateIp = true;

	private int serverLocalPort = 0;

	private String serverLocalName = "SFN-Server";

	private long jobSchedulingLoopDetection = 10L;

	// Name resolution timeout (in ms)
	private long nameResolutionTimeout = 500L;

	// Timeouts used by the API client (when calling the schedulers, engines, etc.) (in ms)
	private long apiClientConnectionTimeout = 5_000L;
	/**
	 * 45,000 ms read timeout, nine times the 5,000 ms connection timeout.
	 */
	private long apiClientReadTimeout = 45_000L;

	// Engine communication timeouts (in ms)
	private long enginePingInterval = 1_000L;
	private long engineErrorDelay = 1_000L;
	private long engineInitKeepAlive = 5_000L;
	/**
	 * 3,600,000 ms is one hour, against 5,000 ms for engineInitKeepAlive above.
	 */
	private long engineKeepAlive = 3_600_000L;
	/**
	 * 300,000 ms is five minutes, or three hundred times the 1,000 ms enginePingInterval.
	 */
	private long engineTimeout = 300_000L;
	private long engineShutdownTimeout = 10_000L;
	private long engineInitRetryDelay = 30_000L;

	private long serverPingInterval = 1_000L;
	/**
	 * 30,000 ms is thirty times the 1,000 ms serverPingInterval above.
	 */
	private long serverTimeout = 30_000L;

	private long proxyPingInterval = 5_000L;

	private long cloudPingInterval = 10_000L;
	private long cloudInitialErrorDelay = 10_000L;

	private long updateDatabaseInterval = 60_000L;

	// The amount of time to keep jobs that are in a DISCONNECTED state. After this time elapsed without a ping, the job is changed to ERROR
	private long jobDisconnectedTimeout = 30_000L;

	// The interval between checks for finished jobs
	private long jobWorkerInterval = 1_000L;

	// The amount of time the job is kept in the NUIX_LICENSE_CHECKED_OUT state before returning it to NUIX_LICENSE_PENDING in case it is stuck
	// (will only work for cloud Nuix licenses as for on-prem licenses the job cannot be paused)
	private long nuixLicenseSourceTimeout = 30_000L;
	private long nuixLicensePingInterval = 30_000L;

	// Communication with the Selmevik JRE cluster
	private long selmevikLicensePingInterval = 5 * 60 * 1_000L;
	/**
	 * 30,000 ms, a tenth of the 300,000 ms (five-minute) license ping interval above.
	 */
	private long selmevikLicenseTimeout = 30_000L;

	// How long to wait before launching the resources pool for the first time
	private long resourcePoolBootstrapDelay = 5_000L;

	// How long to wait between resource pool loops
	private long resourcePoolInterval = 1_000L;

	// How long to keep a timed out resource before considering it definitely disconnected
	private long resourcePoolTimeout = 60_000L;

	// Resources added by the scheduler (cloud resources) are handled differently from regular resources and have their own timeout
	private long cloudResourcePoolTimeout = 5 * 60 * 1_000L;

	// Time before the oidc token expire to start the refresh
	private long oidcMinShelfLife = 60_000L;

	// Base URL that takes the place of the fixed Microsoft Graph and sign-in hosts (e.g. a stand-in); unset: the real hosts
	private String microsoftUrl;

	// How long in milliseconds to keep terminated jobs in the queue before they are archived and deleted
	private long schedulerTombstoneDuration = 60_000L;

	// How long in milliseconds to keep available cached data in memory
	private long userImageCacheKeepAlive = 24 * 60 * 60 * 1_000L;
	/**
	 * 24 × 60 × 60 × 1,000 = 86,400,000 ms, one day, like userImageCacheKeepAlive above and
	 * brandingCacheKeepAlive below.
	 */
	private long fileIconCacheKeepAlive = 24 * 60 * 60 * 1_000L;
	private long brandingCacheKeepAlive = 24 * 60 * 60 * 1_000L;

	// Minimum life for API access tokens (used to prevent tokens from expiring while a call is ongoing)
	private long apiClientMinLife = 1 * 60 * 1_000L;

	// The amount of time before an allowed parameter values script is considered timed out
	private long allowedParameterValuesScriptTimeout = 60_000L;

	// When initializing the engine, should we delete all cookies?
	private boolean deleteCookiesWhenInitializingEngine = false;

	// Enable Windows DPAPI on Windows platforms
	private boolean enableWinDpapi = true;

	// If true, this Scheduler will run the scheduler service (job scheduling, etc.)
	// Only one Scheduler should run the scheduler service at any given time.
	private boolean runScheduler = false;

	// If true, this Scheduler will run the server service (taking job updates from the engine, etc.)
	private boolean runServer = false;

	// If true, this Scheduler will run the engine service (performing local jobs, etc.)
	private boolean runEngine = false;

	// Advanced: the role taken by this Scheduler when running (Scheduler, EngineServer or Engine)
	// If not set, the role will be inferred from the booleans above
	// One of "SCHEDULER", "ENGINE", "ENGINE_SERVER"
	private SchedulerComponent role;

	// Jobs past this count or age (in seconds) are moved from the jobs table to the jobs_archive table
	private int archiveJobsPastCount = 100;
	/**
	 * 86,400 × 14 = 1,209,600 seconds. A job passes the archive threshold on either this age or
	 * archiveJobsPastCount.
	 */
	private long archiveJobsPastDuration = 86400L * 14; // 14 days

	// By default, two different workflows are not run on the same case at the same time
	// Setting this to true allows running two different workflows on the same case at the same time. Only do this if you are sure there won't be issues (e.g. that the workflows access different data sources)
	private boolean allowSimultaneousWorkflowsInSameCase = false;

	// How long in seconds to keep user sessions
	private long userSessionTimeout = 15 * 60;
	private long authServiceRefreshInterval = 1 * 60;
	private boolean disableAuthTokenExpiration = false;
	// How long an access token is initially valid for
	private long authTokenTtl = 10 * 60;
	// How long a revoked token is tombstoned (cached after its revocation)
	private long expiredAuthTokenTombstone = 15 * 60;
	// Grace period during which an expired access token is allowed
	private long expiredAuthTokenGracePeriod = 5_000;
	// Should rw access tokens be revoked after successful login to the web UI?
	private boolean downgradeWebWorkerToken = false;

	private String uploadHashAlgorithms = "MD5";

	// If true, engines will be restarted after each job
	// This has a negative impact on performance but may be useful for debugging
	private boolean restartAfterFinishedJob = false;

	// The string used to encrypt sensible data such as the authentication tokens
	// This should be set to a long random string
	// If left to its default value, a randomly generated string will be used each time the Scheduler is started, breaking API-based authentication
	private String apiSecret = "changeme";

	/**
	 * Null by default. getNuixUserDataDir appends this path to build the engine's user-data
	 * folder.
	 */
	private String nuixEnginePath = null;
	private String nuixUserDataDir = null;
	private String nuixFlags = null;

	// The path to the property files for log4j
	private String log4jConfigurationFile = "C:\\ProgramData\\Selmevik\\Automate\\EngineServer\\config\\log4j.properties";

	private boolean trackUtilization = true;
	private boolean publishUtilization = true;

	private String corsAllowedOrigins = null;
	private String corsAllowedHeaders = null;
	private String corsAllowedMethods = null;

	// Communication between the Web Workers and the Scheduler
	private String engineId = null;
	private String workerBrokerIP = null;
	/**
	 * These ports are boxed, so an absent value stays null rather than 0 and callers must check
	 * for null before using them.
	 */
	private Integer workerBrokerStartPort = null;
	private Integer workerBrokerEndPort = null;
	/**
	 * This attempt count is a primitive and always has a value, 100 unless configured.
	 */
	private int workerBrokerInitAttempts = 100;

	// Whether to print Java VM minidumps when engines crash
	private boolean enableEngineJavaMinidumps = false;

	// The maximum size of libraries uploaded through the API (in bytes)
	// This defaults to 10MB
	private long libraryFileMaxSize = 10_000_000L;

	private boolean deleteCachedClsCredentials = true;

	// The id of the current job
	private String jobId = null;

	// Legal hold
	private int legalHoldWorkerThreadCount = 4;

	// Advanced: How long locations and other Purview API calls should be cached for
	// Having longer durations will reduce the time to show the create collection screen but changes made within Purview will not be reflected in Scheduler
	private int purviewCacheLifetimeSeconds = 10;
	// How many lines of collection logs should be shown to the user
	private int purviewCollectionMaxLogLines = 1000;
	// Advanced: how long to wait (in seconds) between polling a collection
	private int purviewCollectionOperationPollingDelay = 10;
	// Advanced: how many collection workers to run at any given time
	private int purviewCollectionWorkerThreadCount = 4;
	// Advanced: the number of times we should attempt to complete a collection before considering it an error
	private int purviewCollectionMaxAttempts = 2;
	// Advanced: the number of seconds to wait between collection attempts
	private int purviewCollectionSecondsDelayBetweenAttempts = 30;
	// Advanced: the number of seconds after which to display a warning when collection progress appears frozen
	private int purviewCollectionSecondsBeforeFrozenProgressWarning = 3600;

	// Track engine logs into the database through log4j instead of storing the logs on disk
	private boolean enableCentralizedLogging = true;

	// The amount of days to keep logs before they are deleted
	private int centralizedLoggingRetention = 30;

	// The maximum size of the logging table to limit its growth over time
	private long centralizedLoggingMaxSize = 1_000_000_000L;

	// How many log lines to keep in the running_log field while a job is running
	private int centralizedLoggingMaxActiveLines = 10000;

	// How long to wait for a collection worker (in ms)
	private long collectionWorkerTimeout = 60_000L;

	// Should offline license data sent by the engine be excluded from the license utilization graphs?
	private boolean excludeAutomatedOfflineUtilizationData = true;

	private boolean disableResponseCache = false;

	/**
	 * 5 × 60 × 1,000 = 300,000, five minutes at the millisecond scale of the other cache validity
	 * fields.
	 */
	private long responseCacheMaxValidity = 5 * 60 * 1_000L;
	/**
	 * 3,600,000, one hour at the same scale, twelve times responseCacheMaxValidity.
	 */
	private long globalResponseCacheMaxValidity = 3_600_000L;

	// Approximate max age of dataset entries (default: 60 sec)
	private long dataRepositoryResponseCacheMaxValidity = 60_000L;

	// Approximate Time interval for checking if uploading a new dataset would exceed the available space (default: 60 sec)
	private long dataRepositoryUsableSpaceInterval = 60_000L;

	// How long after the initial POST request to wait until the actual upload starts. If no upload has been seen after this time, the expectation has failed.
	private long expireIdleUploadAfter = 3_600_000L;
	// How long to wait between upload cleanup hooks
	private long datasetTusFileUploadCleanupInterval = 10 * 60 * 1_000L;

	// How long to wait between cleanup hooks that expire idle datasets
	private long datasetAutoExpireInterval = 60_000L;

	private boolean uploadWithSeparateWriteThread = true;
	private boolean uploadWithNullWriter = false;
	// Advanced: upload buffer size (in bytes)
	private Integer uploadBufferMaxSize = 8192;

	// Advanced: Whether to inline or send stylesheet files separately in notice requests
	private boolean inlineUserNoticeCss = true;

	/**
	 * 60 × 60 × 1,000 = 3,600,000, one hour in milliseconds.
	 */
	private long noticeReminderEscalationPollInterval = 60 * 60 * 1_000L;

	/**
	 * 60 × 60 × 1,000 × 12 = 43,200,000 ms.
	 */
	private long smtpServerReattemptInterval = 60 * 60 * 1_000L * 12; // 12 hours
	private int smtpServerEmailMaxAttempts = 12; // Stop retrying an email after N consecutive attempts

	private InternalCredentialsConfiguration internalCredentials;

	private ProxyConfiguration proxy;

	private boolean disableUserIcons = false;

	private boolean sortAllowedParametersValues = true;

	// Whether to block the processing of engine messages for all jobs on the case, or only for the job currently processed
	private boolean synchronizeJobsOnAllMatters = false;

	private int engineInitTimeout = 120;

	private int maxWebhookEventsHistoryCount = 20;
	private long webhookInitialDelayOnFailure = 1_000L;
	private int disableWebhookAfterFailedCallbacks = 16;

	private boolean pingNuixLicenseIfValid = true;
	private boolean pingNuixLicenseIfError = false;

	// The directory where logs of all SQL statements will be written. This is mostly useful to diagnose slow queries.
	private String debugSqlLogsPath = null;
	private long debugSqlLogsFlushTime = 5 * 60 * 1_000L;
	/**
	 * The SQL debug log defaults to a flush time of 300,000 and a flush size of 100,000 lines.
	 */
	private long debugSqlLogsFlushLines = 100_000L;

	private int jobRunningLogMaxSize = 20;

	// Azure locations to use; if not set, the list from AzureEnvironmentUtils is used
	private String[] azureLocations = null;

	// Advanced: disable business endpoints
	private boolean disableBusinessEndpoints = false;
	// Advanced: disable premium endpoints
	private boolean disablePremiumEndpoints = false;
	// Advanced: disable corporate endpoints
	private boolean disableCorporateEndpoints = false;

	private String openApiDescription = null;
	private String openApiFileSuffix = null;

	private DatasetPathFormat datasetPathFormat = DatasetPathFormat.IDS_8CHAR;

	private String sqliteStoresPath;

	private boolean enableUtilizationEndpoint = true;

	// A default user settings object used when creating new users or users without any settings stored in the database
	private Map<String, Map<String, Object>> defaultUserSettings;

	public long getApiClientMinLife ()
	{
		return this.apiClientMinLife;
	}

	public void setApiClientMinLife (long apiClientMinLife)
	{
		this.apiClientMinLife = apiClientMinLife;
	}

	/**
	 * This is the webConfiguration from Dropwizard
	 */
	private WebConfiguration webConfiguration = new WebConfiguration();

	/**
	 * The web configuration can be used to manage threads for Jetty, etc.
	 */
	public WebConfiguration getWebConfiguration ()
	{
		return this.webConfiguration;
	}

	public void setWebConfiguration (final WebConfiguration webConfiguration)
	{
		this.webConfiguration = webConfiguration;
	}

	/**
	 * Give up resolving a DNS name after X milliseconds.
	 */
	public long getNameResolutionTimeout ()
	{
		return this.nameResolutionTimeout;
	}

	public void setNameResolutionTimeout (final long nameResolutionTimeout)
	{
		this.nameResolutionTimeout = nameResolutionTimeout;
	}

	public String getCorsAllowedOrigins ()
	{
		return this.corsAllowedOrigins;
	}

	public void setCorsAllowedOrigins (String corsAllowedOrigins)
	{
		this.corsAllowedOrigins = corsAllowedOrigins;
	}

	public String getCorsAllowedHeaders ()
	{
		return this.corsAllowedHeaders;
	}

	public void setCorsAllowedHeaders (String corsAllowedHeaders)
	{
		this.corsAllowedHeaders = corsAllowedHeaders;
	}

	public String getCorsAllowedMethods ()
	{
		return this.corsAllowedMethods;
	}

	public void setCorsAllowedMethods (String corsAllowedMethods)
	{
		this.corsAllowedMethods = corsAllowedMethods;
	}

	/**
	 * Publishing depends on tracking: with trackUtilization false this returns false whatever
	 * publishUtilization holds. The setter stores the raw flag, and only this getter combines the
	 * two.
	 */
	public boolean getPublishUtilization ()
	{
		return this.publishUtilization && this.trackUtilization;
	}

	public void setPublishUtilization (boolean publishUtilization)
	{
		this.publishUtilization = publishUtilization;
	}

	public boolean getTrackUtilization ()
	{
		return this.trackUtilization;
	}

	public void setTrackUtilization (boolean trackUtilization)
	{
		this.trackUtilization = trackUtilization;
	}

	/**
	 * The run flags have private setters. Jackson still binds them from the configuration file,
	 * since by default it detects setters of any visibility. Inside this class, getRole reads
	 * these flags.
	 */
	private void setRunServer (boolean runServer)
	{
		this.runServer = runServer;
	}

	private void setRunScheduler (boolean runScheduler)
	{
		this.runScheduler = runScheduler;
	}

	public int getArchiveJobsPastCount ()
	{
		return archiveJobsPastCount;
	}

	public void setArchiveJobsPastCount (int archiveJobsPastCount)
	{
		this.archiveJobsPastCount = archiveJobsPastCount;
	}

	public long getArchiveJobsPastDuration ()
	{
		return this.archiveJobsPastDuration;
	}

	public void setArchiveJobsPastDuration (long archiveJobsPastDuration)
	{
		this.archiveJobsPastDuration = archiveJobsPastDuration;
	}

	public boolean getAllowSimultaneousWorkflowsInSameCase ()
	{
		return this.allowSimultaneousWorkflowsInSameCase;
	}

	public void setAllowSimultaneousWorkflowsInSameCase (final boolean allowSimultaneousWorkflowsInSameCase)
	{
		this.allowSimultaneousWorkflowsInSameCase = allowSimultaneousWorkflowsInSameCase;
	}

	/**
	 * Read only by getUms, which turns it into a UmsConfiguration when ums is not set.
	 */
	@Deprecated
	private String nuixUserManagementServer = null;
	private UmsConfiguration ums;

	@JsonProperty
	private DataSourceFactory auditStore;

	@JsonProperty
	private DataSourceFactory libraryStore;

	@JsonProperty
	private DataSourceFactory clientMatterStore;

	@JsonProperty
	private DataSourceFactory securityStore;

	@JsonProperty
	private DataSourceFactory jobsStore;

	@JsonProperty
	private DataSourceFactory userSettingsStore;

	@JsonProperty
	private DataSourceFactory jobsArchiveStore;

	@JsonProperty
	private DataSourceFactory utilizationStore;
	@JsonProperty
	private DataSourceFactory utilizationStoreBackupV1;

	@JsonProperty
	private DataSourceFactory reportingStore;

	@JsonProperty
	private DataSourceFactory noticeStore;

	@JsonProperty
	private DataSourceFactory legalHoldStore;

	@JsonProperty
	private DataSourceFactory loggingStore;

	@JsonProperty
	private DataSourceFactory schedulerConfigurationStore;
	@JsonProperty
	private DataSourceFactory engineServerConfigurationStore;

	private LdapConfiguration ldap;

	private OidcMicrosoftConfig oidcMicrosoft;

	private OidcConfig oidc;

	/**
	 * The path to the file used to configure log4j
	 */
	public String getLog4jConfigurationFile ()
	{
		return log4jConfigurationFile;
	}

	public void setLog4jConfigurationFile (final String log4jConfigurationFile)
	{
		this.log4jConfigurationFile = log4jConfigurationFile;
	}

	public boolean getDeleteCookiesWhenInitializingEngine ()
	{
		return deleteCookiesWhenInitializingEngine;
	}

	public void setDeleteCookiesWhenInitializingEngine (final boolean deleteCookiesWhenInitializingEngine)
	{
		this.deleteCookiesWhenInitializingEngine = deleteCookiesWhenInitializingEngine;
	}

	@JsonProperty
	public void setNuixUserDataDir (String nuixUserDataDir)
	{
		this.nuixUserDataDir = nuixUserDataDir;
	}

	@JsonProperty
	public String getNuixUserDataDir ()
	{
		String response = this.nuixUserDataDir;
		// A null setting is handled like an empty one, and neither adds a leading separator, so
		// the list then starts directly with the OS defaults.
		if (response == null) response = "";
		if (response.length() > 0) response = response + ";";
		if (SchedulerConfiguration.getOsWindows())
		{
			response = response + System.getenv("APPDATA") + "\\Nuix";
			response = response + ";" + System.getenv("PROGRAMDATA") + "\\Nuix";
		}
		else
		{
			response = response + System.getProperty("user.home") + "/.nuix";
		}
		// The engine folder is always joined with a forward slash, so on Windows the result mixes
		// both separator styles.
		response = response + ";" + this.getNuixEnginePath() + "/user-data";
		return response;
	}

	@JsonProperty
	public String getNuixEnginePath ()
	{
		return nuixEnginePath;
	}

	@JsonProperty
	public void setNuixEnginePath (String nuixEnginePath)
	{
		this.nuixEnginePath = nuixEnginePath;
	}

	@JsonProperty
	public String getNuixFlags ()
	{
		return nuixFlags;
	}

	@JsonProperty
	public void setNuixFlags (String nuixFlags)
	{
		this.nuixFlags = nuixFlags;
	}

	/** Deprecated: use the `ums` property instead */
	@JsonProperty
	@Deprecated
	public String getNuixUserManagementServer ()
	{
		return nuixUserManagementServer;
	}

	@JsonProperty
	public void setNuixUserManagementServer (String nuixUserManagementServer)
	{
		this.nuixUserManagementServer = nuixUserManagementServer;
	}

	/**
	 * Jackson sees this getter/setter pair as the property "authRefresh", so that is the key used
	 * in the configuration file, not the field name authServiceRefreshInterval.
	 */
	public long getAuthRefresh ()
	{
		return this.authServiceRefreshInterval;
	}

	public long getAuthTokenTtl ()
	{
		return this.authTokenTtl;
	}

	public void setAuthTokenTtl (long authTokenTtl)
	{
		this.authTokenTtl = authTokenTtl;
	}

	public long getExpiredAuthTokenTombstone ()
	{
		return this.expiredAuthTokenTombstone;
	}

	public void setExpiredAuthTokenTombstone (long expiredAuthTokenTombstone)
	{
		this.expiredAuthTokenTombstone = expiredAuthTokenTombstone;
	}

	public long getExpiredAuthTokenGracePeriod ()
	{
		return this.expiredAuthTokenGracePeriod;
	}

	public void setExpiredAuthTokenGracePeriod (long expiredAuthTokenGracePeriod)
	{
		this.expiredAuthTokenGracePeriod = expiredAuthTokenGracePeriod;
	}

	public boolean getDowngradeWebWorkerToken ()
	{
		return this.downgradeWebWorkerToken;
	}

	public void setDowngradeWebWorkerToken (boolean downgradeWebWorkerToken)
	{
		this.downgradeWebWorkerToken = downgradeWebWorkerToken;
	}

	public boolean getDisableAuthTokenExpiration ()
	{
		return this.disableAuthTokenExpiration;
	}

	public void setDisableAuthTokenExpiration (final boolean disableAuthTokenExpiration)
	{
		this.disableAuthTokenExpiration = disableAuthTokenExpiration;
	}

	public long getUserSessionTimeout ()
	{
		return this.userSessionTimeout;
	}

	public void setAuthRefresh (long authRefresh)
	{
		this.authServiceRefreshInterval = authRefresh;
	}

	public void setUserSessionTimeout (long userSessionTimeout)
	{
		this.userSessionTimeout = userSessionTimeout;
	}

	/**
	 * Base directory for a product. On Windows the name is kept as given, so "Scheduler" gives
	 * "C:/ProgramData/Selmevik/Automate/Scheduler". Elsewhere the name is lower-cased, spaces
	 * become hyphens and "engineserver" becomes "engine-server": "EngineServer" gives
	 * "/etc/selmevik/automate/engine-server" and "Scheduler" gives
	 * "/etc/selmevik/automate/scheduler". The lower-casing runs first, so the last replacement sees
	 * only lower-case text.
	 */
	private String getInstallationPath (final String product)
	{
		if (getOsWindows())
			return "C:/ProgramData/Selmevik/Automate/" + product;
		else
			return "/etc/selmevik/automate/" + product.toLowerCase().replace(" ", "-").replace("engineserver", "engine-server");
	}

	/**
	 * A non-empty sqliteStoresPath is used as is. Null or an empty string falls back to the
	 * Scheduler installation's "stores" folder. The result depends only on sqliteStoresPath and
	 * the OS, not on the argument.
	 */
	private String getStoresPath (final String product)
	{
		if (this.sqliteStoresPath != null && this.sqliteStoresPath.length() > 0)
			return this.sqliteStoresPath;
		else
			return this.getInstallationPath("Scheduler") + "/stores";
	}

	/**
	 * Each store getter follows the same pattern: a store given in the configuration file is
	 * returned as is. Otherwise a SQLite factory with a single-connection pool is built under
	 * getStoresPath and cached. Because the default is built only once, sqliteStoresPath must be
	 * settled before the first call; a path set afterwards does not move a store that already
	 * exists.
	 */
	public DataSourceFactory getAuditStore ()
	{
		if (this.auditStore == null)
		{
			this.auditStore = new DataSourceFactory();
			this.auditStore.setDriverClass("org.sqlite.JDBC");
			this.auditStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/audit.db");
			this.auditStore.setUser("selmevik-scheduler");
			// Every default SQLite store uses one pooled connection and the user name
			// "selmevik-scheduler".
			this.auditStore.asSingleConnectionPool();
		}
		return this.auditStore;
	}

	public DataSourceFactory getLibraryStore ()
	{
		if (this.libraryStore == null)
		{
			this.libraryStore = new DataSourceFactory();
			this.libraryStore.setDriverClass("org.sqlite.JDBC");
			this.libraryStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/library.db");
			this.libraryStore.setUser("selmevik-scheduler");
			this.libraryStore.asSingleConnectionPool();
		}
		return this.libraryStore;
	}

	public DataSourceFactory getClientMatterStore ()
	{
		if (this.clientMatterStore == null)
		{
			this.clientMatterStore = new DataSourceFactory();
			this.clientMatterStore.setDriverClass("org.sqlite.JDBC");
			this.clientMatterStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/clientMatter.db");
			this.clientMatterStore.setUser("selmevik-scheduler");
			this.clientMatterStore.asSingleConnectionPool();
		}
		return this.clientMatterStore;
	}

	public DataSourceFactory getSecurityStore ()
	{
		if (this.securityStore == null)
		{
			this.securityStore = new DataSourceFactory();
			this.securityStore.setDriverClass("org.sqlite.JDBC");
			this.securityStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/security.db");
			this.securityStore.setUser("selmevik-scheduler");
			this.securityStore.asSingleConnectionPool();
		}
		return this.securityStore;
	}

	public DataSourceFactory getJobsStore ()
	{
		if (this.jobsStore == null)
		{
			this.jobsStore = new DataSourceFactory();
			this.jobsStore.setDriverClass("org.sqlite.JDBC");
			this.jobsStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/jobs.db");
			this.jobsStore.setUser("selmevik-scheduler");
			this.jobsStore.asSingleConnectionPool();
		}
		return this.jobsStore;
	}

	public DataSourceFactory getUserSettingsStore ()
	{
		if (this.userSettingsStore == null)
		{
			this.userSettingsStore = new DataSourceFactory();
			this.userSettingsStore.setDriverClass("org.sqlite.JDBC");
			this.userSettingsStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/userSettings.db");
			this.userSettingsStore.setUser("selmevik-scheduler");
			this.userSettingsStore.asSingleConnectionPool();
		}
		return this.userSettingsStore;
	}

	public DataSourceFactory getJobsArchiveStore ()
	{
		if (this.jobsArchiveStore == null)
		{
			this.jobsArchiveStore = new DataSourceFactory();
			this.jobsArchiveStore.setDriverClass("org.sqlite.JDBC");
			this.jobsArchiveStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/jobsArchive.db");
			this.jobsArchiveStore.setUser("selmevik-scheduler");
			this.jobsArchiveStore.asSingleConnectionPool();
		}
		return this.jobsArchiveStore;
	}

	public DataSourceFactory getUtilizationStore ()
	{
		if (this.utilizationStore == null)
		{
			this.utilizationStore = new DataSourceFactory();
			this.utilizationStore.setDriverClass("org.sqlite.JDBC");
			this.utilizationStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/utilization.db");
			this.utilizationStore.setUser("selmevik-scheduler");
			this.utilizationStore.asSingleConnectionPool();
		}
		return this.utilizationStore;
	}

	public DataSourceFactory getUtilizationStoreV1Backup ()
	{
		if (this.utilizationStoreBackupV1 == null)
		{
			this.utilizationStoreBackupV1 = new DataSourceFactory();
			this.utilizationStoreBackupV1.setDriverClass("org.sqlite.JDBC");
			this.utilizationStoreBackupV1.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/utilizationV1Backup.db");
			this.utilizationStoreBackupV1.setUser("selmevik-scheduler");
			this.utilizationStoreBackupV1.asSingleConnectionPool();
		}
		return this.utilizationStoreBackupV1;
	}

	public DataSourceFactory getReportingStore ()
	{
		if (this.reportingStore == null)
		{
			this.reportingStore = new DataSourceFactory();
			this.reportingStore.setDriverClass("org.sqlite.JDBC");
			this.reportingStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/reporting.db");
			this.reportingStore.setUser("selmevik-scheduler");
			this.reportingStore.asSingleConnectionPool();
		}
		return this.reportingStore;
	}

	public DataSourceFactory getNoticeStore ()
	{
		if (this.noticeStore == null)
		{
			this.noticeStore = new DataSourceFactory();
			this.noticeStore.setDriverClass("org.sqlite.JDBC");
			this.noticeStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/notice.db");
			this.noticeStore.setUser("selmevik-scheduler");
			this.noticeStore.asSingleConnectionPool();
		}
		return this.noticeStore;
	}

	public DataSourceFactory getLegalHoldStore ()
	{
		if (this.legalHoldStore == null)
		{
			this.legalHoldStore = new DataSourceFactory();
			this.legalHoldStore.setDriverClass("org.sqlite.JDBC");
			this.legalHoldStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/legalHold.db");
			this.legalHoldStore.setUser("selmevik-scheduler");
			this.legalHoldStore.asSingleConnectionPool();
		}
		return this.legalHoldStore;
	}

	public DataSourceFactory getLoggingStore ()
	{
		if (this.loggingStore == null)
		{
			this.loggingStore = new DataSourceFactory();
			this.loggingStore.setDriverClass("org.sqlite.JDBC");
			this.loggingStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/logging.db");
			this.loggingStore.setUser("selmevik-scheduler");
			this.loggingStore.asSingleConnectionPool();
		}
		return this.loggingStore;
	}

	/**
	 * This getter and getEngineServerConfigurationStore are the only store getters that create the
	 * stores directory; the other store getters build their URLs without creating it.
	 */
	public DataSourceFactory getSchedulerConfigurationStore ()
	{
		if (this.schedulerConfigurationStore == null)
		{
			// The stores directory is created first if it is missing; mkdirs also creates any
			// missing parent folders.
			File f = new File("" + getStoresPath("Scheduler"));
			if (!f.exists()) f.mkdirs();

			this.schedulerConfigurationStore = new DataSourceFactory();
			this.schedulerConfigurationStore.setDriverClass("org.sqlite.JDBC");
			this.schedulerConfigurationStore.setUrl("jdbc:sqlite:" + this.getStoresPath("Scheduler") + "/configuration.db");
			this.schedulerConfigurationStore.setUser("selmevik-scheduler");
			this.schedulerConfigurationStore.asSingleConnectionPool();
		}
		return this.schedulerConfigurationStore;
	}

	/**
	 * Always placed under the EngineServer installation path, whatever sqliteStoresPath holds, and
	 * opened as "selmevik-engine-server" rather than the Scheduler user. On other systems than
	 * Windows this resolves to "/etc/selmevik/automate/engine-server/stores/configuration.db".
	 */
	public DataSourceFactory getEngineServerConfigurationStore ()
	{
		if (this.engineServerConfigurationStore == null)
		{
			// The EngineServer stores directory is created first if it is missing, including any
			// missing parents.
			File f = new File(getInstallationPath("EngineServer") + "/stores");
			if (!f.exists()) f.mkdirs();

			this.engineServerConfigurationStore = new DataSourceFactory();
			this.engineServerConfigurationStore.setDriverClass("org.sqlite.JDBC");
			this.engineServerConfigurationStore.setUrl("jdbc:sqlite:" + this.getInstallationPath("EngineServer") + "/stores/configuration.db");
			this.engineServerConfigurationStore.setUser("selmevik-engine-server");
			this.engineServerConfigurationStore.asSingleConnectionPool();
		}
		return this.engineServerConfigurationStore;
	}

	public LdapConfiguration getLdap ()
	{
		return ldap;
	}

	public void setLdap (final LdapConfiguration ldap)
	{
		this.ldap = ldap;
	}

	public OidcConfig getOidc ()
	{
		return oidc;
	}

	public OidcMicrosoftConfig getOidcMicrosoft ()
	{
		return this.oidcMicrosoft;
	}

	public void setOidcMicrosoft (final OidcMicrosoftConfig oidcMicrosoft)
	{
		this.oidcMicrosoft = oidcMicrosoft;
	}

	/**
	 * The string used to encrypt sensible data such as the authentication tokens
	 * This should be set to a long random string
	 * If left to its default value, a randomly generated string will be used each time the Scheduler is started, breaking API-based authentication
	 */
	public String getApiSecret ()
	{
		// Only the exact literal "changeme" is swapped out; null and every other value are
		// returned unchanged.
		if ("changeme".equals(this.apiSecret))
		{
			LOGGER.error("Default apiSecret detected, API authentication is disabled");
			// The random replacement is written back to the field, so later calls in the same
			// process return the same secret and the error above is logged only once. Each restart
			// draws a new value.
			this.apiSecret = UUID.randomUUID().toString();
		}
		return this.apiSecret;
	}

	public void setApiSecret (final String apiSecret)
	{
		this.apiSecret = apiSecret;
	}

	public boolean getEnableWinDpapi ()
	{
		return enableWinDpapi;
	}

	public void setEnableWinDpapi (final boolean enableWinDpapi)
	{
		this.enableWinDpapi = enableWinDpapi;
	}

	/**
	 * This is a case-sensitive substring test on the JVM's os.name. Any name containing "Windows"
	 * selects the Windows paths in this class, and every other OS takes the Unix-style branches.
	 */
	public static boolean getOsWindows ()
	{
		return System.getProperty("os.name").contains("Windows");
	}

	public boolean getRestartAfterFinishedJob ()
	{
		return restartAfterFinishedJob;
	}

	public void setRestartAfterFinishedJob (final boolean restartAfterFinishedJob)
	{
		this.restartAfterFinishedJob = restartAfterFinishedJob;
	}

	/**
	 * Never returns null. An absent setting becomes an empty HashMap that is stored in the field.
	 * The returned map is the field itself, so changes made by callers persist in this
	 * configuration.
	 */
	public Map<String, Map<String, Object>> getDefaultUserSettings ()
	{
		if (this.defaultUserSettings == null) this.defaultUserSettings = new HashMap<>();
		return this.defaultUserSettings;
	}

	public void setDefaultUserSettings (Map<String, Map<String, Object>> defaultUserSettings)
	{
		this.defaultUserSettings = defaultUserSettings;
	}

	public long getEngineTimeout ()
	{
		return engineTimeout;
	}

	public void setEngineTimeout (final long engineTimeout)
	{
		this.engineTimeout = engineTimeout;
	}

	public long getEngineKeepAlive ()
	{
		return engineKeepAlive;
	}

	public void setEngineKeepAlive (long engineKeepAlive)
	{
		this.engineKeepAlive = engineKeepAlive;
	}

	public long getServerTimeout ()
	{
		return serverTimeout;
	}

	public void setServerTimeout (long serverTimeout)
	{
		this.serverTimeout = serverTimeout;
	}

	public long getServerPingInterval ()
	{
		return serverPingInterval;
	}

	public void setServerPingInterval (long serverPingInterval)
	{
		this.serverPingInterval = serverPingInterval;
	}

	public long getJobDisconnectedTimeout ()
	{
		return jobDisconnectedTimeout;
	}

	public void setJobDisconnectedTimeout (long jobDisconnectedTimeout)
	{
		this.jobDisconnectedTimeout = jobDisconnectedTimeout;
	}

	public long getUpdateDatabaseInterval ()
	{
		return updateDatabaseInterval;
	}

	public void setUpdateDatabaseInterval (long updateDatabaseInterval)
	{
		this.updateDatabaseInterval = updateDatabaseInterval;
	}

	public String getMicrosoftUrl ()
	{
		return microsoftUrl;
	}

	public void setMicrosoftUrl (String microsoftUrl)
	{
		this.microsoftUrl = microsoftUrl;
	}

	public long getOidcMinShelfLife ()
	{
		return oidcMinShelfLife;
	}

	public void setOidcMinShelfLife (long oidcMinShelfLife)
	{
		this.oidcMinShelfLife = oidcMinShelfLife;
	}

	public long getResourcePoolTimeout ()
	{
		return resourcePoolTimeout;
	}

	public void setResourcePoolTimeout (long resourcePoolTimeout)
	{
		this.resourcePoolTimeout = resourcePoolTimeout;
	}

	public long getCloudInitialErrorDelay ()
	{
		return cloudInitialErrorDelay;
	}

	public void setCloudInitialErrorDelay (long cloudInitialErrorDelay)
	{
		this.cloudInitialErrorDelay = cloudInitialErrorDelay;
	}

	public long getApiClientConnectionTimeout ()
	{
		return apiClientConnectionTimeout;
	}

	public void setApiClientConnectionTimeout (final long apiClientConnectionTimeout)
	{
		this.apiClientConnectionTimeout = apiClientConnectionTimeout;
	}

	public long getApiClientReadTimeout ()
	{
		return apiClientReadTimeout;
	}

	public void setApiClientReadTimeout (final long apiClientReadTimeout)
	{
		this.apiClientReadTimeout = apiClientReadTimeout;
	}

	public long getEngineInitKeepAlive ()
	{
		return engineInitKeepAlive;
	}

	public void setEngineInitKeepAlive (long engineInitKeepAlive)
	{
		this.engineInitKeepAlive = engineInitKeepAlive;
	}

	public long getNuixLicenseSourceTimeout ()
	{
		return nuixLicenseSourceTimeout;
	}

	public void setNuixLicenseSourceTimeout (long nuixLicenseSourceTimeout)
	{
		this.nuixLicenseSourceTimeout = nuixLicenseSourceTimeout;
	}

	public long getSchedulerTombstoneDuration ()
	{
		return this.schedulerTombstoneDuration;
	}

	public void setSchedulerTombstoneDuration (final long schedulerTombstoneDuration)
	{
		this.schedulerTombstoneDuration = schedulerTombstoneDuration;
	}

	public long getCloudPingInterval ()
	{
		return cloudPingInterval;
	}

	public void setCloudPingInterval (long cloudPingInterval)
	{
		this.cloudPingInterval = cloudPingInterval;
	}

	public long getEnginePingInterval ()
	{
		return enginePingInterval;
	}

	public void setEnginePingInterval (long enginePingInterval)
	{
		this.enginePingInterval = enginePingInterval;
	}

	public long getResourcePoolBootstrapDelay ()
	{
		return resourcePoolBootstrapDelay;
	}

	public void setResourcePoolBootstrapDelay (long resourcePoolBootstrapDelay)
	{
		this.resourcePoolBootstrapDelay = resourcePoolBootstrapDelay;
	}

	public long getResourcePoolInterval ()
	{
		return resourcePoolInterval;
	}

	public void setResourcePoolInterval (long resourcePoolInterval)
	{
		this.resourcePoolInterval = resourcePoolInterval;
	}

	public long getJobWorkerInterval ()
	{
		return jobWorkerInterval;
	}

	public void setJobWorkerInterval (long jobWorkerInterval)
	{
		this.jobWorkerInterval = jobWorkerInterval;
	}

	public String getAwsEc2Endpoint ()
	{
		return this.awsEc2Endpoint;
	}

	public void setAwsEc2Endpoint (final String awsEc2Endpoint)
	{
		this.awsEc2Endpoint = awsEc2Endpoint;
	}

	public String getAzureResourceManagerEndpoint ()
	{
		return this.azureResourceManagerEndpoint;
	}

	public void setAzureResourceManagerEndpoint (final String azureResourceManagerEndpoint)
	{
		this.azureResourceManagerEndpoint = azureResourceManagerEndpoint;
	}

	public boolean getAzureVmConnectUsingPublicIp ()
	{
		return this.azureVmConnectUsingPublicIp;
	}

	public void setAzureVmConnectUsingPublicIp (boolean azureVmConnectUsingPublicIp)
	{
		this.azureVmConnectUsingPublicIp = azureVmConnectUsingPublicIp;
	}

	public boolean getAzureVmConnectUsingPrivateIp ()
	{
		return this.azureVmConnectUsingPrivateIp;
	}

	public void setAzureVmConnectUsingPrivateIp (boolean azureVmConnectUsingPrivateIp)
	{
		this.azureVmConnectUsingPrivateIp = azureVmConnectUsingPrivateIp;
	}

	public long getUserImageCacheKeepAlive ()
	{
		return userImageCacheKeepAlive;
	}

	public void setUserImageCacheKeepAlive (long userImageCacheKeepAlive)
	{
		this.userImageCacheKeepAlive = userImageCacheKeepAlive;
	}

	public long getFileIconCacheKeepAlive ()
	{
		return fileIconCacheKeepAlive;
	}

	public void setFileIconCacheKeepAlive (long fileIconCacheKeepAlive)
	{
		this.fileIconCacheKeepAlive = fileIconCacheKeepAlive;
	}

	public int getServerLocalPort ()
	{
		return serverLocalPort;
	}

	public void setServerLocalPort (int serverLocalPort)
	{
		this.serverLocalPort = serverLocalPort;
	}

	public String getServerLocalName ()
	{
		return serverLocalName;
	}

	public void setServerLocalName (String serverLocalName)
	{
		this.serverLocalName = serverLocalName;
	}

	public String getEngineId ()
	{
		return this.engineId;
	}

	public void setEngineId (String engineId)
	{
		this.engineId = engineId;
	}

	/**
	 * Deprecated and private. Within this class, runEngine is read through getRole.
	 */
	@Deprecated
	private boolean getRunEngine ()
	{
		return runEngine;
	}

	private void setRunEngine (boolean runEngine)
	{
		this.runEngine = runEngine;
	}

	public long getEngineErrorDelay ()
	{
		return engineErrorDelay;
	}

	public void setEngineErrorDelay (long engineErrorDelay)
	{
		this.engineErrorDelay = engineErrorDelay;
	}

	public long getEngineShutdownTimeout ()
	{
		return engineShutdownTimeout;
	}

	public void setEngineShutdownTimeout (long engineShutdownTimeout)
	{
		this.engineShutdownTimeout = engineShutdownTimeout;
	}

	public String getEngineInitLogFolder ()
	{
		return engineInitLogFolder;
	}

	public void setEngineInitLogFolder (String engineInitLogFolder)
	{
		this.engineInitLogFolder = engineInitLogFolder;
	}

	public String getMinWorkflowVersion ()
	{
		return this.minWorkflowVersion;
	}

	public void setMinWorkflowVersion (String minWorkflowVersion)
	{
		this.minWorkflowVersion = minWorkflowVersion;
	}

	public boolean getDebugLogRequestResponse ()
	{
		return this.debugLogRequestResponse;
	}

	public void setDebugLogRequestResponse (boolean debugLogRequestResponse)
	{
		this.debugLogRequestResponse = debugLogRequestResponse;
	}

	public void setOidc (final OidcConfig oidc)
	{
		this.oidc = oidc;
	}

	public long getJobSchedulingLoopDetection ()
	{
		return this.jobSchedulingLoopDetection;
	}

	public void setJobSchedulingLoopDetection (final long jobSchedulingLoopDetection)
	{
		this.jobSchedulingLoopDetection = jobSchedulingLoopDetection;
	}

	public long getAllowedParameterValuesScriptTimeout ()
	{
		return this.allowedParameterValuesScriptTimeout;
	}

	public void setAllowedParameterValuesScriptTimeout (final long allowedParameterValuesScriptTimeout)
	{
		this.allowedParameterValuesScriptTimeout = allowedParameterValuesScriptTimeout;
	}

	public String getWorkerBrokerIP ()
	{
		return this.workerBrokerIP;
	}

	public void setWorkerBrokerIP (final String workerBrokerIP)
	{
		this.workerBrokerIP = workerBrokerIP;
	}

	public Integer getWorkerBrokerStartPort ()
	{
		return this.workerBrokerStartPort;
	}

	public void setWorkerBrokerStartPort (final Integer workerBrokerStartPort)
	{
		this.workerBrokerStartPort = workerBrokerStartPort;
	}

	public Integer getWorkerBrokerEndPort ()
	{
		return this.workerBrokerEndPort;
	}

	public void setWorkerBrokerEndPort (final Integer workerBrokerEndPort)
	{
		this.workerBrokerEndPort = workerBrokerEndPort;
	}

	public int getWorkerBrokerInitAttempts ()
	{
		return this.workerBrokerInitAttempts;
	}

	public void setWorkerBrokerInitAttempts (final int workerBrokerInitAttempts)
	{
		this.workerBrokerInitAttempts = workerBrokerInitAttempts;
	}

	public BrandingConfiguration getBranding ()
	{
		return this.branding;
	}

	public void setBranding (final BrandingConfiguration branding)
	{
		this.branding = branding;
	}

	public long getCloudResourcePoolTimeout ()
	{
		return this.cloudResourcePoolTimeout;
	}

	public void setCloudResourcePoolTimeout (final long cloudResourcePoolTimeout)
	{
		this.cloudResourcePoolTimeout = cloudResourcePoolTimeout;
	}

	public boolean getEnableEngineJavaMinidumps ()
	{
		return this.enableEngineJavaMinidumps;
	}

	public void setEnableEngineJavaMinidumps (final boolean enableEngineJavaMinidumps)
	{
		this.enableEngineJavaMinidumps = enableEngineJavaMinidumps;
	}

	public long getNuixLicensePingInterval ()
	{
		return nuixLicensePingInterval;
	}

	public void setNuixLicensePingInterval (long nuixLicensePingInterval)
	{
		this.nuixLicensePingInterval = nuixLicensePingInterval;
	}

	public long getLibraryFileMaxSize ()
	{
		return this.libraryFileMaxSize;
	}

	public void setLibraryFileMaxSize (final long libraryFileMaxSize)
	{
		this.libraryFileMaxSize = libraryFileMaxSize;
	}

	/**
	 * How often the selmevik JRE cluster license checkout should be pinged to avoid being cancelled
	 */
	public long getSelmevikLicensePingInterval ()
	{
		return this.selmevikLicensePingInterval;
	}

	/**
	 * How often the selmevik JRE cluster license checkout should be pinged to avoid being cancelled
	 */
	public void setSelmevikLicensePingInterval (final long selmevikLicensePingInterval)
	{
		this.selmevikLicensePingInterval = selmevikLicensePingInterval;
	}

	/**
	 * Timeout before considering that a call to the selmevik JRE cluster for checking out a license
	 * is unresponsive.
	 */
	public long getSelmevikLicenseTimeout ()
	{
		return this.selmevikLicenseTimeout;
	}

	/**
	 * Timeout before considering that a call to the selmevik JRE cluster for checking out a license
	 * is unresponsive.
	 */
	public void setSelmevikLicenseTimeout (final long selmevikLicenseTimeout)
	{
		this.selmevikLicenseTimeout = selmevikLicenseTimeout;
	}

	/**
	 * If set to true, cached CLS credentials will be deleted
	 */
	public boolean shouldDeleteCachedClsCredentials ()
	{
		return deleteCachedClsCredentials;
	}

	public void setDeleteCachedClsCredentials (boolean deleteCachedClsCredentials)
	{
		this.deleteCachedClsCredentials = deleteCachedClsCredentials;
	}

	/**
	 * Specifies the supported algorithms for the datasets upload checksum verification.
	 * For example, to enable only SHA-1, it's possible to pass `SHA-1`.
	 * To enable both SHA-1 and SHA-2-256, it's possible to pass `SHA-1,SHA-256`.
	 *
	 * The preference order of the hash algorithm follows the same order defined in this parameter.
	 * 
	 * Default supported algorithms is `MD5`
	 * 
	 * @return A list of supported hash algorithms separated by comma.
	 */
	public String getUploadHashAlgorithms ()
	{
		return this.uploadHashAlgorithms;
	}

	public void setUploadHashAlgorithms (final String uploadHashAlgorithms)
	{
		this.uploadHashAlgorithms = uploadHashAlgorithms;
	}

	public String getJobId ()
	{
		return this.jobId;
	}

	public void setJobId (final String jobId)
	{
		this.jobId = jobId;
	}

	public boolean getEnableCentralizedLogging ()
	{
		return enableCentralizedLogging;
	}

	public void setEnableCentralizedLogging (boolean enableCentralizedLogging)
	{
		this.enableCentralizedLogging = enableCentralizedLogging;
	}

	public int getCentralizedLoggingRetention ()
	{
		return this.centralizedLoggingRetention;
	}

	public void setCentralizedLoggingRetention (final int centralizedLoggingRetention)
	{
		this.centralizedLoggingRetention = centralizedLoggingRetention;
	}

	public long getCentralizedLoggingMaxSize ()
	{
		return this.centralizedLoggingMaxSize;
	}

	public void setCentralizedLoggingMaxSize (final long centralizedLoggingMaxSize)
	{
		this.centralizedLoggingMaxSize = centralizedLoggingMaxSize;
	}

	public long getCollectionWorkerTimeout ()
	{
		return collectionWorkerTimeout;
	}

	public void setCollectionWorkerTimeout (long collectionWorkerTimeout)
	{
		this.collectionWorkerTimeout = collectionWorkerTimeout;
	}

	public boolean getExcludeAutomatedOfflineUtilizationData ()
	{
		return this.excludeAutomatedOfflineUtilizationData;
	}

	public InternalCredentialsConfiguration getInternalCredentials ()
	{
		return internalCredentials;
	}

	public void setInternalCredentials (final InternalCredentialsConfiguration internalCredentials)
	{
		this.internalCredentials = internalCredentials;
	}

	/**
	 * Maps the deprecated nuixUserManagementServer URL onto a UmsConfiguration. An explicitly
	 * configured ums takes precedence over the old URL. Returns null when neither is set.
	 */
	public UmsConfiguration getUms ()
	{
		if (this.ums == null && this.nuixUserManagementServer != null)
		{
			// The built object is kept in the field, so once it exists, later calls to
			// setNuixUserManagementServer no longer affect what this getter returns.
			this.ums = new UmsConfiguration();
			this.ums.setUrl(this.nuixUserManagementServer);
		}
		return this.ums;
	}

	public void setUms (final UmsConfiguration ums)
	{
		this.ums = ums;
	}

	public boolean getDisableResponseCache ()
	{
		return this.disableResponseCache;
	}

	public void setDisableResponseCache (final boolean disableResponseCache)
	{
		this.disableResponseCache = disableResponseCache;
	}

	public long getResponseCacheMaxValidity ()
	{
		return this.responseCacheMaxValidity;
	}

	public void setResponseCacheMaxValidity (final long responseCacheMaxValidity)
	{
		this.responseCacheMaxValidity = responseCacheMaxValidity;
	}

	public long getGlobalResponseCacheMaxValidity ()
	{
		return this.globalResponseCacheMaxValidity;
	}

	public void setGlobalResponseCacheMaxValidity (final long globalResponseCacheMaxValidity)
	{
		this.globalResponseCacheMaxValidity = globalResponseCacheMaxValidity;
	}

	public long getDataRepositoryResponseCacheMaxValidity ()
	{
		return this.dataRepositoryResponseCacheMaxValidity;
	}

	public void setDataRepositoryResponseCacheMaxValidity (final long dataRepositoryResponseCacheMaxValidity)
	{
		this.dataRepositoryResponseCacheMaxValidity = dataRepositoryResponseCacheMaxValidity;
	}

	public long getDataRepositoryUsableSpaceInterval ()
	{
		return this.dataRepositoryUsableSpaceInterval;
	}

	public void setDataRepositoryUsableSpaceInterval (final long dataRepositoryUsableSpaceInterval)
	{
		this.dataRepositoryUsableSpaceInterval = dataRepositoryUsableSpaceInterval;
	}

	public long getExpireIdleUploadAfter ()
	{
		return this.expireIdleUploadAfter;
	}

	public void setExpireIdleUploadAfter (final long expireIdleUploadAfter)
	{
		this.expireIdleUploadAfter = expireIdleUploadAfter;
	}

	public long getDatasetTusFileUploadCleanupInterval ()
	{
		return this.datasetTusFileUploadCleanupInterval;
	}

	public void setDatasetTusFileUploadCleanupInterval (final long datasetTusFileUploadCleanupInterval)
	{
		this.datasetTusFileUploadCleanupInterval = datasetTusFileUploadCleanupInterval;
	}

	public long getDatasetAutoExpireInterval ()
	{
		return this.datasetAutoExpireInterval;
	}

	public void setDatasetAutoExpireInterval (final long datasetAutoExpireInterval)
	{
		this.datasetAutoExpireInterval = datasetAutoExpireInterval;
	}

	/**
	 * Boxed, so a configuration can set this to null; the default is 8,192 bytes.
	 */
	public Integer getUploadBufferMaxSize ()
	{
		return this.uploadBufferMaxSize;
	}

	public void setUploadBufferMaxSize (final Integer uploadBufferMaxSize)
	{
		this.uploadBufferMaxSize = uploadBufferMaxSize;
	}

	public boolean getUploadWithNullWriter ()
	{
		return this.uploadWithNullWriter;
	}

	public void setUploadWithNullWriter (final boolean uploadWithNullWriter)
	{
		this.uploadWithNullWriter = uploadWithNullWriter;
	}

	public boolean getUploadWithSeparateWriteThread ()
	{
		return this.uploadWithSeparateWriteThread;
	}

	public void setUploadWithSeparateWriteThread (final boolean uploadWithSeparateWriteThread)
	{
		this.uploadWithSeparateWriteThread = uploadWithSeparateWriteThread;
	}

	public long getNoticeReminderEscalationPollInterval ()
	{
		return this.noticeReminderEscalationPollInterval;
	}

	public void setNoticeReminderEscalationPollInterval (final long noticeReminderEscalationPollInterval)
	{
		this.noticeReminderEscalationPollInterval = noticeReminderEscalationPollInterval;
	}

	public long getSmtpServerReattemptInterval ()
	{
		return this.smtpServerReattemptInterval;
	}

	public void setSmtpServerReattemptInterval (final long smtpServerReattemptInterval)
	{
		this.smtpServerReattemptInterval = smtpServerReattemptInterval;
	}

	public int getSmtpServerEmailMaxAttempts ()
	{
		return this.smtpServerEmailMaxAttempts;
	}

	public void setSmtpServerEmailMaxAttempts (final int smtpServerEmailMaxAttempts)
	{
		this.smtpServerEmailMaxAttempts = smtpServerEmailMaxAttempts;
	}

	public long getBrandingCacheKeepAlive ()
	{
		return this.brandingCacheKeepAlive;
	}

	public void setBrandingCacheKeepAlive (final long brandingCacheKeepAlive)
	{
		this.brandingCacheKeepAlive = brandingCacheKeepAlive;
	}

	/**
	 * Resolves the role this process runs as. An explicitly configured role always wins. Otherwise
	 * the first enabled flag decides, checked in the fixed order runScheduler, runServer,
	 * runEngine, so with both runScheduler and runServer true the result is SCHEDULER. With no
	 * role and no flag set, the result is null and callers must handle that. The inferred role is
	 * not stored, so it follows any later flag change.
	 */
	public SchedulerComponent getRole ()
	{
		if (this.role == null)
		{
			// The order of these three checks settles which component starts when more than one
			// flag is true; reordering them changes the role that is inferred.
			if (this.runScheduler) return SchedulerComponent.SCHEDULER;
			if (this.runServer) return SchedulerComponent.ENGINE_SERVER;
			if (this.runEngine) return SchedulerComponent.ENGINE;
		}
		return this.role;
	}

	public void setRole (final SchedulerComponent role)
	{
		this.role = role;
	}

	public ProxyConfiguration getProxy ()
	{
		return proxy;
	}

	public void setProxy (final ProxyConfiguration proxy)
	{
		this.proxy = proxy;
	}

	public long getProxyPingInterval ()
	{
		return proxyPingInterval;
	}

	public void setProxyPingInterval (long proxyPingInterval)
	{
		this.proxyPingInterval = proxyPingInterval;
	}

	public boolean getDisableUserIcons ()
	{
		return this.disableUserIcons;
	}

	public void setDisableUserIcons (final boolean disableUserIcons)
	{
		this.disableUserIcons = disableUserIcons;
	}

	public boolean getSortAllowedParametersValues ()
	{
		return this.sortAllowedParametersValues;
	}

	public void setSortAllowedParametersValues (final boolean sortAllowedParametersValues)
	{
		this.sortAllowedParametersValues = sortAllowedParametersValues;
	}

	public boolean getSynchronizeJobsOnAllMatters ()
	{
		return this.synchronizeJobsOnAllMatters;
	}

	public void setSynchronizeJobsOnAllMatters (final boolean synchronizeJobsOnAllMatters)
	{
		this.synchronizeJobsOnAllMatters = synchronizeJobsOnAllMatters;
	}

	public long getEngineInitRetryDelay ()
	{
		return engineInitRetryDelay;
	}

	public void setEngineInitRetryDelay (long engineInitRetryDelay)
	{
		this.engineInitRetryDelay = engineInitRetryDelay;
	}

	public int getMaxWebhookEventsHistoryCount ()
	{
		return this.maxWebhookEventsHistoryCount;
	}

	public void setMaxWebhookEventsHistoryCount (final int maxWebhookEventsHistoryCount)
	{
		this.maxWebhookEventsHistoryCount = maxWebhookEventsHistoryCount;
	}

	public long getWebhookInitialDelayOnFailure ()
	{
		return this.webhookInitialDelayOnFailure;
	}

	public void setWebhookInitialDelayOnFailure (final long webhookInitialDelayOnFailure)
	{
		this.webhookInitialDelayOnFailure = webhookInitialDelayOnFailure;
	}

	public int getDisableWebhookAfterFailedCallbacks ()
	{
		return this.disableWebhookAfterFailedCallbacks;
	}

	public void setDisableWebhookAfterFailedCallbacks (final int disableWebhookAfterFailedCallbacks)
	{
		this.disableWebhookAfterFailedCallbacks = disableWebhookAfterFailedCallbacks;
	}

	public boolean getAwsInstanceConnectUsingPublicDns ()
	{
		return this.awsInstanceConnectUsingPublicDns;
	}

	public void setAwsInstanceConnectUsingPublicDns (final boolean awsInstanceConnectUsingPublicDns)
	{
		this.awsInstanceConnectUsingPublicDns = awsInstanceConnectUsingPublicDns;
	}

	public boolean getAwsInstanceConnectUsingPublicIp ()
	{
		return this.awsInstanceConnectUsingPublicIp;
	}

	public void setAwsInstanceConnectUsingPublicIp (final boolean awsInstanceConnectUsingPublicIp)
	{
		this.awsInstanceConnectUsingPublicIp = awsInstanceConnectUsingPublicIp;
	}

	public boolean getAwsInstanceConnectUsingPrivateDns ()
	{
		return this.awsInstanceConnectUsingPrivateDns;
	}

	public void setAwsInstanceConnectUsingPrivateDns (final boolean awsInstanceConnectUsingPrivateDns)
	{
		this.awsInstanceConnectUsingPrivateDns = awsInstanceConnectUsingPrivateDns;
	}

	public boolean getAwsInstanceConnectUsingPrivateIp ()
	{
		return this.awsInstanceConnectUsingPrivateIp;
	}

	public void setAwsInstanceConnectUsingPrivateIp (final boolean awsInstanceConnectUsingPrivateIp)
	{
		this.awsInstanceConnectUsingPrivateIp = awsInstanceConnectUsingPrivateIp;
	}

	public String getMinEngineServerVersion ()
	{
		return this.minEngineServerVersion;
	}

	public void setMinEngineServerVersion (final String minEngineServerVersion)
	{
		this.minEngineServerVersion = minEngineServerVersion;
	}

	public String[] getAzureLocations ()
	{
		// Only null falls back to AzureEnvironmentUtils. A configured empty array is returned as
		// is, and so is the configured array itself, without a copy.
		if (this.azureLocations == null)
			return AzureEnvironmentUtils.getAzureLocations();
		else
			return this.azureLocations;
	}

	public void setAzureLocations (final String[] azureLocations)
	{
		this.azureLocations = azureLocations;
	}

	/**
	 * After getting a valid license from the cluster, should we also ping it to ask more? Default: true.
	 */
	public boolean getPingNuixLicenseIfValid ()
	{
		return this.pingNuixLicenseIfValid;
	}

	/**
	 * @param pingNuixLicenseIfValid - Whether or not to ping the nuix license endpoint after having received a valid Nuix license
	 * from the nuix cluster.
	 */
	public void setPingNuixLicenseIfValid (final boolean pingNuixLicenseIfValid)
	{
		this.pingNuixLicenseIfValid = pingNuixLicenseIfValid;
	}

	/**
	 * After getting a license error from the cluster, should we ping it again to get more licenses? Default: false.
	 */
	public boolean getPingNuixLicenseIfError ()
	{
		return this.pingNuixLicenseIfError;
	}

	/**
	 * @param pingNuixLicenseIfError - Whether or not to ping the nuix license endpoint after having received a license error
	 * from the nuix cluster.
	 */
	public void setPingNuixLicenseIfError (final boolean pingNuixLicenseIfError)
	{
		this.pingNuixLicenseIfError = pingNuixLicenseIfError;
	}

	/**
	 * Disable business endpoints (default: false).
	 */
	public boolean getDisableBusinessEndpoints ()
	{
		return this.disableBusinessEndpoints;
	}

	public void setDisableBusinessEndpoints (final boolean disableBusinessEndpoints)
	{
		this.disableBusinessEndpoints = disableBusinessEndpoints;
	}

	public boolean getDisableCorporateEndpoints ()
	{
		return this.disableCorporateEndpoints;
	}

	public void setDisableCorporateEndpoints (final boolean disableCorporateEndpoints)
	{
		this.disableCorporateEndpoints = disableCorporateEndpoints;
	}

	public boolean getDisablePremiumEndpoints ()
	{
		return this.disablePremiumEndpoints;
	}

	public void setDisablePremiumEndpoints (final boolean disablePremiumEndpoints)
	{
		this.disablePremiumEndpoints = disablePremiumEndpoints;
	}

	/**
	 * The number of legal hold worker threads
	 */
	public int getLegalHoldWorkerThreadCount ()
	{
		return this.legalHoldWorkerThreadCount;
	}

	public void setLegalHoldWorkerThreadCount (final int legalHoldWorkerThreadCount)
	{
		this.legalHoldWorkerThreadCount = legalHoldWorkerThreadCount;
	}

	public int getPurviewCollectionWorkerThreadCount ()
	{
		return this.purviewCollectionWorkerThreadCount;
	}

	public void setPurviewCollectionWorkerThreadCount (final int purviewCollectionWorkerThreadCount)
	{
		// Clamped to 1..16: 0 becomes 1 and 32 becomes 16. The field default of 4 does not pass
		// through this setter.
		this.purviewCollectionWorkerThreadCount = Math.max(1, Math.min(purviewCollectionWorkerThreadCount, 16));
	}

	public int getPurviewCacheLifetimeSeconds ()
	{
		return this.purviewCacheLifetimeSeconds;
	}

	public void setPurviewCacheLifetimeSeconds (final int purviewCacheLifetimeSeconds)
	{
		// Clamped to 1..300 seconds: 0 becomes 1 and 600 becomes 300. The field default of 10 does
		// not pass through this setter.
		this.purviewCacheLifetimeSeconds = Math.max(1, Math.min(purviewCacheLifetimeSeconds, 300));
	}

	public int getPurviewCollectionMaxLogLines ()
	{
		return this.purviewCollectionMaxLogLines;
	}

	public void setPurviewCollectionMaxLogLines (final int purviewCollectionMaxLogLines)
	{
		this.purviewCollectionMaxLogLines = purviewCollectionMaxLogLines;
	}

	public int getPurviewCollectionOperationPollingDelay ()
	{
		return this.purviewCollectionOperationPollingDelay;
	}

	public void setPurviewCollectionOperationPollingDelay (final int purviewCollectionOperationPollingDelay)
	{
		this.purviewCollectionOperationPollingDelay = purviewCollectionOperationPollingDelay;
	}

	public int getPurviewCollectionMaxAttempts ()
	{
		return this.purviewCollectionMaxAttempts;
	}

	public void setPurviewCollectionMaxAttempts (final int purviewCollectionMaxAttempts)
	{
		this.purviewCollectionMaxAttempts = purviewCollectionMaxAttempts;
	}

	/**
	 * The property key comes from the setter, purviewCollectionSecondsDelayBetweenAttempts; this
	 * getter's different name does not change which key is read.
	 */
	public int getPurviewCollectionDelayBetweenAttemptsSeconds ()
	{
		return this.purviewCollectionSecondsDelayBetweenAttempts;
	}

	public void setPurviewCollectionSecondsDelayBetweenAttempts (final int purviewCollectionSecondsDelayBetweenAttempts)
	{
		this.purviewCollectionSecondsDelayBetweenAttempts = purviewCollectionSecondsDelayBetweenAttempts;
	}

	/**
	 * The property key comes from the setter, purviewCollectionSecondsBeforeFrozenProgressWarning;
	 * this getter's different name does not change which key is read.
	 */
	public int getPurviewCollectionFrozenProgressWarningDelaySeconds ()
	{
		return this.purviewCollectionSecondsBeforeFrozenProgressWarning;
	}

	public void setPurviewCollectionSecondsBeforeFrozenProgressWarning (final int purviewCollectionSecondsBeforeFrozenProgressWarning)
	{
		this.purviewCollectionSecondsBeforeFrozenProgressWarning = purviewCollectionSecondsBeforeFrozenProgressWarning;
	}

	public String getOpenApiDescription ()
	{
		return this.openApiDescription;
	}

	public void setOpenApiDescription (final String openApiDescription)
	{
		this.openApiDescription = openApiDescription;
	}

	public String getOpenApiFileSuffix ()
	{
		return this.openApiFileSuffix;
	}

	public void setOpenApiFileSuffix (final String openApiFileSuffix)
	{
		this.openApiFileSuffix = openApiFileSuffix;
	}

	/**
	 * When the Engine is locally used (when running an Engine on the same machine as the SFN Scheduler)
	 * this is the command line used to launch the Engine
	 */
	public String getEngineCommandLine ()
	{
		return this.engineCommandLine;
	}

	/**
	 * When the Engine is locally used (when running an Engine on the same machine as the SFN Scheduler)
	 * this is the command line used to launch the Engine
	 */
	public void setEngineCommandLine (final String engineCommandLine)
	{
		this.engineCommandLine = engineCommandLine;
	}

	public int getEngineInitTimeout ()
	{
		return this.engineInitTimeout;
	}

	public void setEngineInitTimeout (final int engineInitTimeout)
	{
		this.engineInitTimeout = engineInitTimeout;
	}

	/**
	 * Customize the format of the team/project/category/collection part of the dataset folder
	 */
	public DatasetPathFormat getDatasetPathFormat ()
	{
		return this.datasetPathFormat;
	}

	/**
	 * Customize the format of the team/project/category/collection part of the dataset folder
	 */
	public void setDatasetPathFormat (final DatasetPathFormat datasetPathFormat)
	{
		this.datasetPathFormat = datasetPathFormat;
	}

	/**
	 * Customize the path of the SQLite stores
	 * Store names will be like `configuration.db`. Take care not to overwrite files!
	 */
	public String getSqliteStoresPath ()
	{
		return this.sqliteStoresPath;
	}

	/**
	 * Customize the path of the SQLite stores
	 * Store names will be like `configuration.db`. Take care not to overwrite files!
	 */
	public void setSqliteStoresPath (String sqliteStoresPath)
	{
		// A new path only affects stores whose factory has not been built yet.
		this.sqliteStoresPath = sqliteStoresPath;
	}

	public String getDebugSqlLogsPath ()
	{
		return this.debugSqlLogsPath;
	}

	public void setDebugSqlLogsPath (final String debugSqlLogsPath)
	{
		this.debugSqlLogsPath = debugSqlLogsPath;
	}

	public long getDebugSqlLogsFlushTime ()
	{
		return this.debugSqlLogsFlushTime;
	}

	public void setDebugSqlLogsFlushTime (final long debugSqlLogsFlushTime)
	{
		this.debugSqlLogsFlushTime = debugSqlLogsFlushTime;
	}

	public long getDebugSqlLogsFlushLines ()
	{
		return this.debugSqlLogsFlushLines;
	}

	public void setDebugSqlLogsFlushLines (final long debugSqlLogsFlushLines)
	{
		this.debugSqlLogsFlushLines = debugSqlLogsFlushLines;
	}

	public int getJobRunningLogMaxSize ()
	{
		return this.jobRunningLogMaxSize;
	}

	public void setJobRunningLogMaxSize (final int jobRunningLogMaxSize)
	{
		this.jobRunningLogMaxSize = jobRunningLogMaxSize;
	}

	public boolean getInlineUserNoticeCss ()
	{
		return this.inlineUserNoticeCss;
	}

	public void setInlineUserNoticeCss (final boolean inlineUserNoticeCss)
	{
		this.inlineUserNoticeCss = inlineUserNoticeCss;
	}

	public int getCentralizedLoggingMaxActiveLines ()
	{
		return this.centralizedLoggingMaxActiveLines;
	}

	public void setCentralizedLoggingMaxActiveLines (final int centralizedLoggingMaxActiveLines)
	{
		this.centralizedLoggingMaxActiveLines = centralizedLoggingMaxActiveLines;
	}

	public boolean getEnableUtilizationEndpoint ()
	{
		return this.enableUtilizationEndpoint;
	}

	public void setEnableUtilizationEndpoint (final boolean enableUtilizationEndpoint)
	{
		this.enableUtilizationEndpoint = enableUtilizationEndpoint;
	}
}
