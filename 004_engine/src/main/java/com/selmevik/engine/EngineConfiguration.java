/*
 * Holds the engine's settings as a Dropwizard configuration that Jackson fills from the
 * configuration file, with field initializers supplying defaults for absent properties and unknown
 * properties ignored. EngineApplication reads it during startup for logging, execution mode,
 * library path, header details and worker broker options. Most members are getter/setter pairs;
 * getNuixUserDataDir builds a composite search path, and getRole returns the engine component
 * whatever role was set. The static getOsWindows is the operating-system check used both here and
 * by EngineApplication.
 */
package com.selmevik.engine;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.models.internal.template.AutomateConfiguration;
import com.selmevik.automate.utils.utils.SchedulerComponent;
import com.selmevik.automate.utils.workflow.ExecutionMode;

import io.dropwizard.Configuration;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Makes this class tolerate unknown properties even when deserialized with a mapper that would
 * otherwise reject them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EngineConfiguration extends Configuration implements AutomateConfiguration {
  private final static Logger LOGGER = LogManager.getLogger(EngineConfiguration.class);
  
  /**
   * Stored by setRole but never read by getRole.
   */
  private SchedulerComponent role;
  private String engineId = null;
  private String jobId = null;
  private long engineTimeout = 300000;
  private long engineKeepAlive = 3600000; // 1 hr
  private int serverLocalPort = 0; 
  private ExecutionMode executionMode = ExecutionMode.AUTOMATE_NUIX;
  /**
   * A Windows default used even on other systems; EngineApplication strips trailing separators
   * before loading from it, while getNuixUserDataDir appends "/user-data" to it unchanged.
   */
  private String nuixEnginePath = "C:\\Program Files\\Nuix\\Nuix Engine";
  private String engineCommandLine = null;

  // Logging
  private boolean enableCentralizedLogging = true;
  /**
   * These centralized-logging limits are only stored and exposed here; EngineApplication reads
   * just the enable flag.
   */
  private int centralizedLoggingRetention = 30;
  private long centralizedLoggingMaxSize = 1000000000;
  private int centralizedLoggingMaxActiveLines = 10000;
  /**
   * A Windows path by default, whatever the operating system.
   */
  private String log4jConfigurationFile = "C:\\ProgramData\\Selmevik\\Automate\\EngineServer\\config\\log4j.properties";

  // Name resolution timeout
  private long nameResolutionTimeout = 500;

  // Nuix user data directories
  private String nuixUserDataDir = null;

  // Nuix flags
  private String nuixFlags = null;
  
  /**
   * True by default and read through shouldDeleteCachedClsCredentials rather than a get-prefixed
   * getter.
   */
  private boolean deleteCachedClsCredentials = true;
  
  // Delete cookies when initializing Engine
  private boolean deleteCookiesWhenInitializingEngine = false;
  
  // Worker broker
  private String workerBrokerIP = null;
  /**
   * A null start port means getWorkerBrokerOptions sets no port; when a start port is set, a null
   * end port is treated as 65535.
   */
  private Integer workerBrokerStartPort = null;
  private Integer workerBrokerEndPort = null;
  private int workerBrokerInitAttempts = 100;
  
  private int jobRunningLogMaxSize = 20;
  
  private long apiClientConnectionTimeout = 5000;
  private long apiClientReadTimeout = 45000;
  
  // Declared by AutomateConfiguration
  private String apiSecret = null;
  private String serverLocalName = null;
  /**
   * Defaults to 30000, like the other timeouts held as longs in this class.
   */
  private long nuixLicenseSourceTimeout = 30000L;
  private boolean enableEngineJavaMinidumps = false;
  
  public String getApiSecret() {
    return apiSecret;
  }
  
  public void setApiSecret(String apiSecret) {
    this.apiSecret = apiSecret;
  }
  
  public String getServerLocalName() {
    return serverLocalName;
  }
  
  public void setServerLocalName(String serverLocalName) {
    this.serverLocalName = serverLocalName;
  }
  
  public long getNuixLicenseSourceTimeout() {
    return nuixLicenseSourceTimeout;
  }
  
  public void setNuixLicenseSourceTimeout(long nuixLicenseSourceTimeout) {
    this.nuixLicenseSourceTimeout = nuixLicenseSourceTimeout;
  }
  
  public boolean getEnableEngineJavaMinidumps() {
    return enableEngineJavaMinidumps;
  }
  
  public void setEnableEngineJavaMinidumps(boolean enableEngineJavaMinidumps) {
    this.enableEngineJavaMinidumps = enableEngineJavaMinidumps;
  }
  
  public boolean getDeleteCookiesWhenInitializingEngine() {
    return deleteCookiesWhenInitializingEngine;
  }
  
  public void setDeleteCookiesWhenInitializingEngine(boolean deleteCookiesWhenInitializingEngine) {
    this.deleteCookiesWhenInitializingEngine = deleteCookiesWhenInitializingEngine;
  }
  
  public long getNameResolutionTimeout() {
    return nameResolutionTimeout;
  }
  
  public void setNameResolutionTimeout(long nameResolutionTimeout) {
    this.nameResolutionTimeout = nameResolutionTimeout;
  }
  
  public int getServerLocalPort() {
    return serverLocalPort;
  }
  
  public void setServerLocalPort(int serverLocalPort) {
    this.serverLocalPort = serverLocalPort;
  }
  
  public long getEngineTimeout() {
    return engineTimeout;
  }
  
  public void setEngineTimeout(long engineTimeout) {
    this.engineTimeout = engineTimeout;
  }
  
  public boolean shouldDeleteCachedClsCredentials() {
    return deleteCachedClsCredentials;
  }
  
  public void setDeleteCachedClsCredentials(boolean deleteCachedClsCredentials) {
    this.deleteCachedClsCredentials = deleteCachedClsCredentials;
  }
  
  @JsonProperty
  public String getNuixFlags() {
    return nuixFlags;
  }
  
  @JsonProperty
  public void setNuixFlags(String flags) {
    nuixFlags = flags;
  }
  
  @JsonProperty
  public void setNuixUserDataDir(String dataDir) {
    nuixUserDataDir = dataDir;
  }
  
  /**
   * Returns a semicolon-separated list: the configured directory first if any, then the per-user
   * and machine-wide folders for the current OS, then user-data under the engine path. Example on
   * Windows with "D:\data": "D:\data;<APPDATA>\Nuix;<PROGRAMDATA>\Nuix;<engine path>/user-data". A
   * null or empty setting adds nothing and leaves no leading semicolon.
   */
  @JsonProperty
  public String getNuixUserDataDir() {
    String response = nuixUserDataDir;
    if (response == null) {
      response = "";
    }
    if (response.length() > 0) {
      response += ";";
    }
    if (getOsWindows()) {
      response += System.getenv("APPDATA") + "\\Nuix";
      response += ";" + System.getenv("PROGRAMDATA") + "\\Nuix";
    } else {
      response += System.getProperty("user.home") + "/.nuix";
    }
    response += ";" + getNuixEnginePath() + "/user-data";
    return response;
  }
  
  /**
   * Always ENGINE, independent of setRole; this is the value logHeader prints as the role.
   */
  public SchedulerComponent getRole() {
    return SchedulerComponent.ENGINE;  
  }
  
  public String getEngineId() {
    return engineId;  
  }
  
  public String getJobId() {
    return jobId;  
  }
  
  public boolean getEnableCentralizedLogging() {
    return enableCentralizedLogging;
  }
  
  public int getCentralizedLoggingRetention() {
    return centralizedLoggingRetention;
  }
  
  public long getCentralizedLoggingMaxSize() {
    return centralizedLoggingMaxSize;
  }
  
  public int getCentralizedLoggingMaxActiveLines() {
    return centralizedLoggingMaxActiveLines;
  }
  
  public void setEnableCentralizedLogging(boolean enable) {
    enableCentralizedLogging = enable;
  }
  
  public void setRole(SchedulerComponent role) {
    this.role = role;
  }
  
  public void setEngineId(String engineId) {
    this.engineId = engineId;
  }
  
  public void setJobId(String jobId) {
    this.jobId = jobId;
  }
  
  public void setCentralizedLoggingRetention(int centralizedLoggingRetention) {
    this.centralizedLoggingRetention = centralizedLoggingRetention;
  }
  
  public void setCentralizedLoggingMaxSize(long centralizedLoggingMaxSize) {
    this.centralizedLoggingMaxSize = centralizedLoggingMaxSize;
  }
  
  public void setCentralizedLoggingMaxActiveLines(int centralizedLoggingMaxActiveLines) {
    this.centralizedLoggingMaxActiveLines = centralizedLoggingMaxActiveLines;
  }
  
  public String getLog4jConfigurationFile() {
    return log4jConfigurationFile;
  }
  
  public void setLog4jConfigurationFile(String log4jConfigurationFile) {
    this.log4jConfigurationFile = log4jConfigurationFile;
  }
  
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
  
  public int getWorkerBrokerInitAttempts() {
    return workerBrokerInitAttempts;
  }
  
  public void setWorkerBrokerInitAttempts(int workerBrokerInitAttempts) {
    this.workerBrokerInitAttempts = workerBrokerInitAttempts;
  }
  
  public int getJobRunningLogMaxSize() {
    return jobRunningLogMaxSize;
  }
  
  public void setJobRunningLogMaxSize(int jobRunningLogMaxSize) {
    this.jobRunningLogMaxSize = jobRunningLogMaxSize;
  }
  
  public String getNuixEnginePath() {
    return nuixEnginePath;
  }
  
  public void setNuixEnginePath(String nuixEnginePath) {
    this.nuixEnginePath = nuixEnginePath;
  }
  
  public String getEngineCommandLine() {
    return engineCommandLine;
  }
  
  public void setEngineCommandLine(String engineCommandLine) {
    this.engineCommandLine = engineCommandLine;
  }
  
  public long getEngineKeepAlive() {
    return engineKeepAlive;
  }
  
  public void setEngineKeepAlive(long engineKeepAlive) {
    this.engineKeepAlive = engineKeepAlive;
  }
  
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
  
  public ExecutionMode getExecutionMode() {
    return executionMode;
  }
  
  public void setExecutionMode(ExecutionMode executionMode) {
    this.executionMode = executionMode;
  }
  
  /**
   * On Windows the product name is appended to a fixed ProgramData root; elsewhere it is
   * lower-cased, spaces become hyphens and "engineserver" becomes "engine-server", so both
   * "EngineServer" and "Engine Server" end in "engine-server".
   */
  private String getInstallationPath(String product) {
    if (EngineConfiguration.getOsWindows()) {
      return "C:/ProgramData/Selmevik/Automate/" + product;
    } else {
      return "/etc/selmevik/automate/" + product.toLowerCase().replace(" ", "-").replace("engineserver", "engine-server");
    }
  }
  
  /**
   * A substring test on the os.name property, so any name containing "Windows" counts; it is
   * static so it works without a configuration instance.
   */
  public static boolean getOsWindows() {
    return System.getProperty("os.name").contains("Windows");
  }
}
