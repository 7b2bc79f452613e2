/*
 * Boots a Dropwizard service that registers its own command, then in run() stores the
 * configuration and environment, logs a system header, starts a Logback interceptor for the root
 * logger, configures the shared log handler and, depending on the execution mode, loads either an
 * engine library folder or a native-dependencies jar. getInstance returns the most recently
 * constructed object, which exposes the configuration, licence helper, run id and logging
 * interceptor. A daemon timer re-checks every minute whether a new day's header is due. Shutdown
 * goes through closeWithDelay, which closes the engine created by configureEngine and then exits
 * the JVM.
 */
package com.selmevik.engine;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.jacob.com.LibraryLoader;
import com.selmevik.automate.utils.models.internal.template.AutomateApplication;
import com.selmevik.automate.utils.utils.CentralizedLogInterceptor;
import com.selmevik.automate.utils.utils.CommandLineUtils;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.utils.NameResolver;
import com.selmevik.automate.utils.utils.SystemResourcesUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.dropwizard.utils.resources.VersionResources;
import com.selmevik.engine.commands.EngineCommand;
import com.selmevik.engine.workers.Engine;
import com.selmevik.jar.utils.LibraryUtils;
import com.selmevik.licence.LicenceUtils;

import io.dropwizard.Application;
import io.dropwizard.logging.LoggingUtil;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EngineApplication extends Application<EngineConfiguration> implements AutomateApplication {

  private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineApplication.class);
    
  /**
   * Assigned by every constructor call, so it holds the last application constructed; null until
   * one exists.
   */
  private static EngineApplication instance;
  private Engine engine;
  private EngineConfiguration configuration;
  private Environment environment;
  private CentralizedLogInterceptor<ILoggingEvent> centralizedLoggingAppender;
  private LogHandler logHandler;
  private LicenceUtils licenceUtils;
  private String runId;
  private String instanceId;
  private String nuixVersion;
  
  /**
   * True while run() performs startup and reported by getInitializing; a failed startup exits the
   * process before it is reset.
   */
  private boolean initializing;
  /**
   * Set once by close() so later close requests do nothing.
   */
  private boolean closing;
  /**
   * Day of year (1 to 366) of the last header written; 0 means none yet and can never equal a real
   * day, so the next check always logs.
   */
  private int lastDayHeaderLogged;
  
  public EngineApplication() {
    instance = this;
  }
  
  public static EngineApplication getInstance() {
    return instance;
  }
  
  public EngineConfiguration getConfiguration() {
    return configuration;
  }
  
  public void setConfiguration(EngineConfiguration configuration) {
    this.configuration = configuration;
  }
  
  public LicenceUtils getLicenceUtils() {
    return licenceUtils;
  }
  
  public String getNuixVersion() {
    return nuixVersion;
  }
  
  public void setNuixVersion(String nuixVersion) {
    this.nuixVersion = nuixVersion;
  }
  
  public Environment getEnvironment() {
    return environment;
  }

  /**
   * Resetting to 0 makes the day comparison fail, so the header is written even if one was already
   * logged today.
   */
  private synchronized void logHeader(boolean force) {
    if (force) {
      lastDayHeaderLogged = 0;
    }
    logHeader();
  }
  
  /**
   * Writes the header at most once per day of year: the first call always logs, and the minute
   * timer logs again only when the day changes, e.g. from day 40 at 23:59 to day 41 at 00:00.
   * Synchronized because the timer thread and run() both call it.
   */
  private synchronized void logHeader() {
    int currentDay = DateTime.now().getDayOfYear();
    if (currentDay != lastDayHeaderLogged) {
      lastDayHeaderLogged = currentDay;
      LOGGER.info("################### " + getClass().getSimpleName() + " ###################");
      LOGGER.info("DateTime UTC: " + DateTime.now(DateTimeZone.UTC));
      LOGGER.info("Selmevik Version: " + VersionResources.getVersion());
      LOGGER.info("JVM Version: " + System.getProperty("java.vendor") + " / " + System.getProperty("java.runtime.version") + " / " + System.getProperty("java.vm.name"));
      LOGGER.info("JVM Path: " + System.getProperty("java.home"));
      LOGGER.info("OS: " + System.getProperty("os.name") + " / " + System.getProperty("os.arch") + " / " + System.getProperty("os.version"));
      LOGGER.info("PATH: " + System.getenv("PATH"));
      // Null by default, in which case no command-line entry is logged.
      if (configuration.getEngineCommandLine() != null) {
        LOGGER.info("Command-line: " + configuration.getEngineCommandLine());
      }
      LOGGER.info("Role: " + configuration.getRole());
      try {
        // The lookup is bounded by the configured timeout, and any exception from it logs
        // "Unknown" instead of interrupting the header or startup.
        NameResolver nameResolver = new NameResolver(configuration.getNameResolutionTimeout());
        InetAddress address = nameResolver.getByName(InetAddress.getLocalHost().getHostName());
        LOGGER.info("Canonical name: " + address.getCanonicalHostName());
      } catch (Exception exception) {
        LOGGER.info("Canonical name: Unknown");
      }
    }
  }
  
  @Override
  public void initialize(Bootstrap<EngineConfiguration> bootstrap) {
    super.initialize(bootstrap);
    // Registers EngineCommand, built with this application, as a Dropwizard command.
    bootstrap.addCommand(new EngineCommand<EngineConfiguration>(this));
    // This will prevent Dropwizard to crash when configuration file contains unknown properties
    bootstrap.getObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  }
  
  public void configureEngine() throws RemoteException {
    // close() skips the engine while this field is still null, so the engine is only shut down
    // after this has been called.
    engine = new Engine(this);
  }
  
  /**
   * Adds the jars from lib, and from lib/non-fips when that folder exists, then returns the single
   * engine version found. Every failure, including the IllegalArgumentExceptions thrown below, is
   * logged and rethrown as an IOException naming the folder, so callers see one exception type.
   */
  public static String loadNuixLibraries(String nuixEnginePath) throws IOException {
    try {
      // Removes any trailing backslashes, spaces and slashes, e.g. "C:\Engine\ " becomes
      // "C:\Engine", so the appended "/lib" paths get a single separator.
      nuixEnginePath = StringUtils.stripEnd(nuixEnginePath, "\\ /");
      LOGGER.info("Loading Nuix Engine from " + nuixEnginePath);
      LibraryUtils nuixEngineLibraryUtils = new LibraryUtils(nuixEnginePath + "/lib", "selmevik-workflow-ui.jar", false, false);
      File nonFipsLibraries = new File(nuixEnginePath + "/lib/non-fips");
      if (nonFipsLibraries.exists()) {
        new LibraryUtils(nuixEnginePath + "/lib/non-fips", "selmevik-workflow-ui.jar", false, false);
      }
      
      // Check if we loaded Nuix Workstation
      String nuixWorkstationVersion = nuixEngineLibraryUtils.getNuixWorkstationVersion();
      if (nuixWorkstationVersion != null) {
        throw new IllegalArgumentException("Expected Nuix Engine but detected Nuix Workstation at " + nuixEnginePath);
      }

      // Check if we got exactly one Nuix Engine version
      Set<String> engineVersions = nuixEngineLibraryUtils.getNuixEngineVersions();
      // Exactly one version is accepted; that version is what the method returns at the end.
      if (engineVersions.size() == 0) {
        throw new IllegalArgumentException("Cannot find Nuix Engine at " + nuixEnginePath);
      } else if (engineVersions.size() > 1) {
        throw new IllegalArgumentException("Detected multiple Nuix Engine versions at " + nuixEnginePath + ": " + String.join(", ", engineVersions));
      }
      
      // On Windows the Jacob bridge comes from bin\jacob.dll under the folder, and the system
      // property must be set before loadJacobLibrary runs.
      if (EngineConfiguration.getOsWindows()) {
        LOGGER.info("Loading Jacob library");
        File engineLibFile = new File(nuixEnginePath);
        System.setProperty("jacob.dll.path", engineLibFile.getAbsolutePath() + "\\bin\\jacob.dll");
        LibraryLoader.loadJacobLibrary();
      }
      return engineVersions.iterator().next();
    } catch (Throwable t) {
      LOGGER.error("Cannot load Nuix Engine libraries", t);
      throw new IOException("Nuix Engine folder " + nuixEnginePath + " is invalid");
    }
  }
  
  private void loadNativeDependencies() throws IOException {
    try {
      // The jar is expected in a scheduler folder beside the running jar; any failure is wrapped
      // in an IOException, as in loadNuixLibraries.
      File nativeLibFile = new File(CommandLineUtils.getJarFile().getParentFile().getAbsolutePath() + "/scheduler/selmevik-automate-native-dependencies.jar");
      LOGGER.info("Loading Native library " + nativeLibFile.getAbsolutePath());
      LibraryUtils libraryUtils = new LibraryUtils();
      libraryUtils.addJarToClasspath(nativeLibFile);
    } catch (Throwable t) {
      LOGGER.error("Cannot load native library", t);
      throw new IOException("Cannot load native library", t);
    }
  }
  
  @Override
  public void run(EngineConfiguration configuration, Environment environment) throws Exception {
    initializing = true;
    
    this.environment = environment;
    this.configuration = configuration;
    
    LOGGER.info("\n\n");
    LOGGER.info("######################### INIT #########################");
    logHeader();

    // A daemon timer, so it does not keep the JVM alive; it fires at once and then every 60000 ms,
    // but logHeader writes only when the day has changed.
    Timer timer = new Timer(true);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        logHeader();
      }
    }, 0, 60000);
    
    // Generate unique id
    runId = UUID.randomUUID().toString();
    
    // Any exception during startup is logged, then the process waits one second and exits with
    // status 1, so run() never returns with a partly initialized application.
    try {
      // Attach the centralized logging appender to the root logger
      LoggerContext context = LoggingUtil.getLoggerContext();
      Logger logger = context.getLogger(Logger.ROOT_LOGGER_NAME);
      centralizedLoggingAppender = new CentralizedLogInterceptor<ILoggingEvent>();
      centralizedLoggingAppender.setName("centralized-logging");
      centralizedLoggingAppender.setContext(context);
      // The interceptor is started even when centralized logging is disabled; it is then simply
      // not attached to the root logger, and the start and stop adapter methods still act on it.
      centralizedLoggingAppender.start();
      if (configuration.getEnableCentralizedLogging()) {
        logger.addAppender(centralizedLoggingAppender);
      }
      
      // Initialize log handler
      logHandler = LogHandler.getInstance();
      // configureInstance receives this application and the configuration, so it has to follow the
      // field assignments above.
      logHandler.configureInstance(this, configuration);
      
      // Update log handler component
      logHandler.updateLogHandlerComponent();
      
      // Load native libraries
      if (configuration.getExecutionMode().equals(ExecutionMode.AUTOMATE_NUIX)) {
        nuixVersion = loadNuixLibraries(configuration.getNuixEnginePath());
      }
      if (configuration.getExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE)) {
        loadNativeDependencies();
      }
      
      // Log memory metrics on startup
      SystemResourcesUtils.getInstance().checkMemoryUsage("Init");
      
      licenceUtils = new LicenceUtils();
      
      // Forced, so a full header is written again at the end of startup even though one was
      // already logged today.
      logHeader(true);
      
    } catch (Exception ex) {
      LOGGER.error("Unexpected error", ex);
      Thread.sleep(1000);
      System.exit(1);
    }
    initializing = false;
  }
  
  @Override
  public String getName() {
    return "Engine Application";
  }
  
  public String getRunId() {
    return runId;
  }
  
  public String getJavaVersion() {
    return System.getProperty("java.vendor") + " " + System.getProperty("java.runtime.version");
  }
  
  public CentralizedLogInterceptor<ILoggingEvent> getCentralizedLoggingAppender() {
    return centralizedLoggingAppender;
  }
  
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
   * Puts in a bind address only when a non-empty IP is configured, and a port only when a start
   * port is set, picked at random from the inclusive range. Example: start 5000 and end 5010 give
   * portRange 10 and nextInt(11), so a port from 5000 to 5010. A missing end port, or one below
   * the start, becomes 65535, e.g. start 6000 with end 5000 picks from 6000 to 65535.
   */
  public synchronized Map<String, Object> getWorkerBrokerOptions() {
    Map<String, Object> options = new HashMap<>();
    if (configuration.getWorkerBrokerIP() != null && configuration.getWorkerBrokerIP().length() > 0) {
      options.put("bindAddress", configuration.getWorkerBrokerIP());
    }
    Integer startPort = configuration.getWorkerBrokerStartPort();
    if (startPort != null) {
      Integer endPort = configuration.getWorkerBrokerEndPort();
      if (endPort == null || endPort < startPort) {
        LOGGER.warn("Resetting workerBrokerEndPort from " + endPort + " to 65535");
        endPort = 65535; // Max port
      }
      int portRange = endPort - startPort;
      Random random = new Random();
      int port = startPort + random.nextInt(portRange + 1);
      options.put("port", port);
    }
    return options;
  }
  
  /**
   * Returns at once; a named background thread waits the delay (skipped when 0 or negative),
   * closes the application, and exits with status 0 in its finally block even if closing throws.
   */
  public void closeWithDelay(long delay) {
    LOGGER.info("Preparing to close application");
    Thread closingThread = new Thread(() -> {
      LOGGER.info("Cleaning up");
      try {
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
    closingThread.setName("Selmevik Engine - Close Thread");
    closingThread.start();
  }
  
  /**
   * An error while closing the engine is only logged and does not prevent the exit that follows.
   */
  private void close() throws Exception {
    if (!closing) { // If in a closing state already, just ignore close requests here
      closing = true;
      // Close engine server
      try {
        if (engine != null) {
          engine.close();
        }
      } catch (Exception ex) {
        LOGGER.error("Cannot close Engine", ex);
      }

      System.exit(0);
    }
  }
  
  public static void main(String[] args) throws Exception {
    // Dropwizard parses the arguments and dispatches them to the registered command.
    new EngineApplication().run(args);
  }
}
