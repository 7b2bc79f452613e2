/*
 * Supervises one engine that runs in a separate Java process and is reached through an RMI
 * registry stub bound under the engine's ID. runEngineJavaApp starts that process on a background
 * thread. It checks licence eligibility, fills the engine.yml template into a config file in the
 * log folder and builds the JVM command line. It then launches the JVM directly, or on Windows
 * through a service wrapper when the execution profile names an engine account, and finally polls
 * the registry for the stub and calls configure. The timer tick in run pings the stub, drains
 * session events and logs, refreshes the job status and moves the engine between STANDBY,
 * NOT_INITIALIZED and a new start. The command methods forward to the stub and adopt the
 * EngineModel it returns. The fields model, engineStub, jobModel and the shutdown and initializing
 * flags are shared by the timer thread, the start thread and outside callers.
 */
package com.selmevik.server.workers;

import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.models.api.engine.EngineStatus;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationEvent;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.utilization.OperationUtilizationModel;
import com.selmevik.automate.utils.utils.CommandLineUtils;
import com.selmevik.automate.utils.utils.JavaUtils;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workers.EngineStub;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.server.ServerApplication;
import com.selmevik.server.ServerConfiguration;
import com.selmevik.server.resources.LogsResource;
import com.selmevik.server.resources.ProcessingEventsResource;
import com.selmevik.server.resources.SessionResource;
import com.selmevik.server.resources.UtilizationResource;
import com.selmevik.server.resources.WorkflowDynamicUpdatesResource;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.types.Commandline;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A TimerTask whose run is the periodic supervision tick, and a Closeable whose close shuts the
 * engine down and cancels that tick; this class never schedules itself.
 */
public class EngineWorker extends TimerTask implements Closeable {
    private final static LoggerWrapper LOGGER=LogManagerUtils.getLogger(EngineWorker.class);
    private InternationalizationUtils iu= InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Reassigned whenever the stub returns a non-null model (ping, configure, commands), so
     * callers should read getModel again rather than keep an old instance.
     */
    private EngineModel model;
    private ServerApplication serverApplication;
    private ServerConfiguration configuration;
    /**
     * The licence source resolved at the last start; it is passed to configure, and run compares
     * its version with the current one while in STANDBY to decide whether a restart is needed.
     */
    private NuixLicenseSourceModel runTimeNuixLicenceSource;
    /**
     * The execution profile seen while the engine was in STANDBY; a different ID or last-updated
     * date on the current profile sends the engine back to NOT_INITIALIZED.
     */
    private ExecutionProfileModel initializationExecutionProfile;
    /**
     * Set when a start attempt fails the eligibility checks. The next attempt that passes them
     * reports a generic licence-source error, clears the flag and returns, so the JVM is started
     * only on the attempt after that.
     */
    private boolean licenseSourceError;
    /**
     * Assigned only by the direct launch path of startJavaProcess; with the service wrapper the
     * JVM has no handle here and is found again through its kill signature.
     */
    private Process jvmProcess;
    private EngineStub engineStub;
    /**
     * Set by shutdown(true). It cuts the stub lookup loop short and makes the start thread abort
     * with BootstrappingAborted instead of configuring the engine.
     */
    private boolean isShuttingDown;
    /**
     * True from construction and from the start of each start attempt until an attempt ends
     * without ERROR or WARNING; while true, failed pings in run do not mark the engine as
     * non-responsive.
     */
    private boolean isInitializing;
    private Thread readStandardErrorThread;
    private Thread readStandardOutputThread;
    private JobModel jobModel;
    /**
     * UTC milliseconds of the last successful ping, read by keepAliveCheck.
     */
    private long lastKeepAlivePing;
    /**
     * Lets runEngineJavaApp refuse a second start while one is still in progress.
     */
    private Thread startEngineJavaAppThread;
    /**
     * Absolute path of the engine log file of the current start; shutdown clears it, and it is
     * sent to the engine as the model's log file.
     */
    private String logLocation;
    /**
     * The engine ID up to its first '-', or the whole ID when there is none; used in thread names,
     * log file names and the service name.
     */
    private String shortEngineName;
    /**
     * Together with serviceBaseName this locates the wrapper executable, its XML and its logs;
     * both stay null until a start reaches them, and sendServiceCommand does nothing until then.
     */
    private String logFolder;
    private String serviceBaseName;
    /**
     * Becomes true once the wrapper's start command has been launched and false when
     * uninstallService runs.
     */
    private boolean serviceStarted;
    /**
     * Serializes the wrapper commands on a lock of their own, because they are also reached
     * through shutdown, which does not hold the worker's monitor.
     */
    private final Object serviceCommandLock = new Object();
    /**
     * The last supported execution mode seen by run; when it changes, an engine in STANDBY is sent
     * back to NOT_INITIALIZED so that it restarts in the new mode.
     */
    private ExecutionMode executionMode;

    /**
     * The status starts as NOT_INITIALIZED so that the first timer tick starts the engine, and
     * isInitializing starts true so that ping failures before that start are ignored.
     */
    public EngineWorker(final ServerApplication serverApplication, final EngineModel model){
        this.serverApplication=serverApplication;
        this.configuration=serverApplication.getConfiguration();
        this.model=model;
        model.setStatus(EngineStatus.NOT_INITIALIZED);
        configuration.getLoggingFactory();
        this.isShuttingDown=false;
        this.isInitializing=true;
    }

    public EngineModel getModel() {
        return model;
    }

    /**
     * Returns null both when the remote call fails and when no stub has been obtained yet, since
     * the NullPointerException from a null stub is caught.
     */
    public synchronized List<OperationStatus> getOperations() {
        try {
            return engineStub.getOperations();
        }
        catch (RemoteException | NullPointerException e) {
            LOGGER.error("Cannot get remote job operations, "+ExceptionUtils.getExceptionPrintableMessage(e));
            return null;
        }
    }

    private EngineStub getEngineStub() throws InterruptedException {
        return getEngineStub(0);
    }

    /**
     * Makes retries+1 registry lookups by engine ID. The first is immediate; each later one waits
     * 1 s while the JVM process is alive, or 100 ms when there is no live process. For example,
     * retries=60 with a live process waits up to about 60 s. The loop stops early when a shutdown
     * is requested. A successful lookup also stores the stub in engineStub; on failure the field
     * keeps its old value and the method returns null.
     */
    private EngineStub getEngineStub(int retries) throws InterruptedException {
        for(int i=0;i<retries+1 && !isShuttingDown;i++) {
            if(i>0) {
                if(LOGGER.isDebugEnabled()) LOGGER.debug("Wait for JVM process to either close or initialize, "+i);
                if(jvmProcess!=null && jvmProcess.isAlive()){
                    Thread.sleep(1000);
                }
                else {
                    Thread.sleep(100);
                }
            }
            try {
                this.engineStub=(EngineStub)serverApplication.getServerWorker().getRegistry().lookup(model.getId());
                return engineStub;
            }
            catch (RemoteException | NotBoundException | NullPointerException e) {
                // The first lookup is expected to fail whenever no engine is bound yet, so only
                // the retries are logged.
                if(i>0 && LOGGER.isDebugEnabled()) LOGGER.debug("Cannot get Engine, "+ExceptionUtils.getExceptionPrintableMessage(e));
            }
        }
        return null;
    }

    /**
     * Blocks until the process closes its stdout, so it must run on its own thread.
     */
    private void readOutputStream(final BufferedReader stdInput) throws IOException {
        String s;
        while ((s = stdInput.readLine()) != null) {
            LOGGER.info(s);
        }
    }

    /**
     * Blocks until the process closes stderr. Lines matching the prefixes and phrases below are
     * known noise: they are logged as warnings and kept out of the model. Every other line is
     * logged as an error and appended to the model's error text without a leading "Error: "; for
     * example, "Error: Could not find main class" is stored as "Could not find main class".
     */
    private void readErrorStream(final BufferedReader stdError) throws IOException {
        String s;
        while ((s = stdError.readLine()) != null) {
            boolean maskMessage=false;
            if(s.startsWith("ERROR StatusLogger No Log4j")){
                maskMessage=true;
            }
            if(s.startsWith("#< CLIXML")){
                maskMessage=true;
            }
            if(s.startsWith("<Objs Version")){
                maskMessage=true;
            }
            if(s.toLowerCase().contains("illegal reflective access")){
                maskMessage=true;
            }
            if(s.contains("Please consider reporting")){
                maskMessage=true;
            }
            if(s.toLowerCase().contains("illegal reflective access")){
                maskMessage = true;
            }
            if(s.toLowerCase().contains("illegal access operations")){
                maskMessage = true;
            }
            if(maskMessage) {
                LOGGER.warn(s);
                continue;
            }
            LOGGER.error(s);
            // These appended lines are what the start thread's catch block later places after the
            // exception message.
            model.appendErrorLine(s.replaceFirst("^Error: ",""));
        }
    }

    /**
     * Uses a job with no JobModel, so runEngineJavaApp takes its init branch: the log base name
     * ends in "-init", {job_id} becomes "~" and the init log is recreated. If the model's profile
     * ID does not resolve, no profile is attached, and the log folder falls back to the configured
     * init log folder.
     */
    private void initializeEngine(){
        BootstrappableJob emptyBootstrappableJob=new BootstrappableJob();
        if(this.model!=null && this.model.getExecutionProfileId()!=null){
            ExecutionProfileModel executionProfileModel=serverApplication.getServerExecutionProfiles().get(this.model.getExecutionProfileId());
            if(executionProfileModel!=null){
                emptyBootstrappableJob.setExecutionProfile(executionProfileModel);
            }
        }
        runEngineJavaApp(emptyBootstrappableJob,serverApplication.getServerSelmevikLicence(),false);
    }

    /**
     * The start runs asynchronously, so the returned model still shows the state from before the
     * start thread has done anything.
     */
    public synchronized EngineModel bootstrapJob(BootstrappableJob bootstrappableJob) {
        this.jobModel=bootstrappableJob.getJobModel();
        this.getModel().setWorkerAgentOnly(false);
        runEngineJavaApp(bootstrappableJob,serverApplication.getServerSelmevikLicence(),false);
        return model;
    }

    /**
     * Like bootstrapJob, but with remoteEngine=true: the start thread clears the bootstrapping job
     * ID, configure is told the engine is remote, and certain remote licence errors skip the retry
     * delay.
     */
    public synchronized EngineModel joinRemoteJob(BootstrappableJob bootstrappableJob) {
        this.jobModel=bootstrappableJob.getJobModel();
        this.getModel().setWorkerAgentOnly(true);
        runEngineJavaApp(bootstrappableJob,serverApplication.getServerSelmevikLicence(),true);
        return model;
    }

    /**
     * Only acts on Windows. It terminates every process whose command line contains the signature
     * and waits at most the engine shutdown timeout for the kill command itself.
     */
    private void killServiceHandler(final String signature){
        if(ServerConfiguration.getOsWindows()) {
            String killCommand="wmic Path win32_process Where "+"\"CommandLine Like '%"+signature+"%'\" Call Terminate";
            LOGGER.info("Attempting to kill service handler: "+killCommand);
            try {
                Runtime.getRuntime().exec(killCommand).waitFor(configuration.getEngineShutdownTimeout(),TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException | IOException e) {
                LOGGER.warn("Cannot run Windows kill command",e);
            }
        }
    }

    /**
     * Kills by the -Dkill.signature value that runEngineJavaApp puts on every engine command line,
     * so it also reaches JVMs this worker holds no Process handle for, such as one started by the
     * service wrapper. The pattern matches processes whose command line contains the signature,
     * with wmic on Windows and pkill -f elsewhere.
     */
    private void killJavaProcess() {
        String killCommand;
        if(ServerConfiguration.getOsWindows()){
            killCommand="wmic Path win32_process Where "+"\"CommandLine Like '%-Dkill.signature=k177"+model.getId()+"%'\" Call Terminate";
        }
        else{
            killCommand="pkill -f Dkill.signature=k177"+model.getId();
        }
        LOGGER.info("Attempting to kill previously running process: "+killCommand);
        try {
            Runtime.getRuntime().exec(killCommand).waitFor(configuration.getEngineShutdownTimeout(),TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException | IOException e) {
            LOGGER.warn("Cannot run Windows kill command",e);
        }
        // On Windows a wrapper service with this engine's name may also exist; it is stopped and
        // uninstalled without logging, which does nothing until logFolder and serviceBaseName have
        // been set.
        if(ServerConfiguration.getOsWindows()){
            stopService(false);
            uninstallService(false);
        }
    }

    /**
     * Reading stderr keeps the child from blocking on a full pipe and feeds its error lines into
     * the model. The field is overwritten on each call, and each thread ends by itself when the
     * stream closes.
     */
    private void readStandardErrorAsync(final Process jvmProcess) {
        readStandardErrorThread=new Thread(()->{
            try (final BufferedReader stdError = new BufferedReader(new InputStreamReader(jvmProcess.getErrorStream()))) {
                LOGGER.info("Starting stderr redirect");
                readErrorStream(stdError);
            }
            catch (IOException e) {
                LOGGER.error("Cannot read standard error stream",e);
            }
        });
        readStandardErrorThread.setName(this.shortEngineName +" stderr");
        readStandardErrorThread.start();
    }

    /**
     * Only used for the service wrapper processes; a directly started JVM has its stdout sent to
     * the null file.
     */
    private void readStandardOutputAsync(final Process jvmProcess) {
        readStandardOutputThread=new Thread(()->{
            try (final BufferedReader stdInput = new BufferedReader(new InputStreamReader(jvmProcess.getInputStream()))) {
                LOGGER.info("Starting stdout redirect");
                readOutputStream(stdInput);
            }
            catch (IOException e) {
                LOGGER.error("Cannot read standard output stream",e);
            }
        });
        readStandardOutputThread.setName(this.shortEngineName +" stdout");
        readStandardOutputThread.start();
    }

    private void stopService(final boolean logErrors) {
        sendServiceCommand("stop",logErrors);
    }

    /**
     * Resets serviceStarted even when the uninstall command fails or is skipped.
     */
    private void uninstallService(final boolean logErrors) {
        sendServiceCommand("uninstall",logErrors);
        serviceStarted=false;
    }

    private void deleteServiceLogs(final boolean logErrors) {
        sendServiceCommand("deleteLogs",logErrors);
    }

    /**
     * Does nothing until a start has set logFolder and serviceBaseName. "deleteLogs" only deletes
     * files; for the base name B in folder F it removes F/B.err.log, F/B.out.log, F/B.wrapper.log,
     * F/B.xml and F/B.exe wherever they exist. Any other command makes sure F/B.exe matches the
     * installed wrapper, runs "F/B.exe <command>" and waits up to 30 s for it.
     */
    private void sendServiceCommand(final String command,final boolean logErrors){
        synchronized (serviceCommandLock) {
            if (logFolder == null){
                if (logErrors) {
                    LOGGER.warn("Skipping service cleanup because logFolder is not defined");
                }
                return;
            }
            if (serviceBaseName == null){
                if (logErrors) {
                    LOGGER.warn("Skipping service cleanup because serviceBaseName is not defined");
                }
                return;
            }
            if(command.equals("deleteLogs")){
                String[] logFileSuffixes={".err.log",".out.log",".wrapper.log",".xml",".exe"};
                for(String suffix:logFileSuffixes) {
                    File deleteFile = new File(logFolder+"/"+serviceBaseName+suffix);
                    if (deleteFile.exists()) {
                        if(!deleteFile.delete()){
                            LOGGER.warn(model+" cannot delete "+deleteFile.getAbsolutePath());
                        }
                    }
                }
                return;
            }
            // The wrapper is copied under the service's base name; the same source and target are
            // used by startJavaProcess.
            File sourceServiceWrapperFile=new File(System.getenv("ProgramFiles")+"\\Selmevik\\Automate\\EngineServer\\Selmevik Engine Server.exe");
            File destinationServiceWrapperFile=new File(logFolder+"/"+serviceBaseName+".exe");
            try {
                copyFileIfNotDifferent(Paths.get(sourceServiceWrapperFile.getAbsolutePath()),Paths.get(destinationServiceWrapperFile.getAbsolutePath()));
            }
            catch (IOException e) {
                // If the copy fails, processes whose command line contains the base name are
                // killed, and the command is still run with whatever copy already exists.
                killServiceHandler(serviceBaseName);
                if (logErrors) {
                    LOGGER.warn(model+" Cannot copy handler to "+destinationServiceWrapperFile.getAbsolutePath()+", "+ExceptionUtils.getExceptionPrintableMessage(e));
                }
            }
            List<String> commandLine=new ArrayList<>();
            commandLine.add(destinationServiceWrapperFile.getAbsolutePath());
            commandLine.add(command);
            if(logErrors) LOGGER.info(model+" "+String.join(" ",commandLine));
            ProcessBuilder builder=new ProcessBuilder(commandLine);
            try {
                Process serviceHandlerProcess=builder.start();
                try {
                    serviceHandlerProcess.waitFor(30, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    LOGGER.error(model+" Cannot wait for process to finish", e);
                }
                // exitValue throws IllegalThreadStateException when the wrapper is still running
                // after the 30 s wait; that exception is caught below and handled like a failed
                // start.
                if (serviceHandlerProcess.exitValue()!=0) {
                    if (logErrors) {
                        LOGGER.warn(model+" Stop service exited with code: " + serviceHandlerProcess.exitValue());
                    }
                }
                else{
                    LOGGER.info(model+" Stopped service");
                }
            }
            catch (IOException | IllegalThreadStateException e) {
                if (logErrors) {
                    LOGGER.warn(model+" Cannot stop service", e);
                }
            }
        }
    }

    /**
     * Writes the source bytes to the destination unless the destination already holds exactly the
     * same bytes, in which case nothing is touched. A differing destination is deleted and
     * rewritten. Both files are read fully into memory for the comparison.
     */
    private void copyFileIfNotDifferent(Path sourcePath, Path destinationPath) throws IOException {
        byte[] originalBytes=Files.readAllBytes(sourcePath);
        if(Files.exists(destinationPath)){
            byte[] existingBytes=Files.readAllBytes(destinationPath);
            if(Arrays.equals(originalBytes,existingBytes)){
                return;
            }
            LOGGER.warn("Existing wrapper "+destinationPath+" is different than expected, deleting");
            Files.delete(destinationPath);
        }
        LOGGER.warn("Creating wrapper "+destinationPath);
        Files.write(destinationPath,originalBytes);
    }

    /**
     * Takes one of two paths. Without an engine account in the profile, the JVM is started
     * directly, with stdout discarded and stderr read by a separate thread. With an account, which
     * is supported only on Windows, a wrapper service is written, installed under that account,
     * started and then uninstalled again, and the method does not wait for the JVM itself. The
     * first element of commandLine must be the Java executable.
     */
    private void startJavaProcess(ExecutionProfileModel executionProfileModel, List<String> commandLine) throws IOException, InterruptedException {
        if(executionProfileModel==null || executionProfileModel.getEngineAccountUsername()==null || executionProfileModel.getEngineAccountUsername().length()==0) {
            ProcessBuilder builder = new ProcessBuilder(commandLine);
            String engineFolder = getEngineFolder(executionProfileModel);
            // The folder of the Java executable is added to PATH so that the child finds the tools
            // next to it.
            Path javaBinPath=Paths.get(commandLine.get(0));
            String javaBinFolder=javaBinPath.getParent().toAbsolutePath().toString();
            if(ServerConfiguration.getOsWindows()){
                // For example, with the engine folder C:\E and Java at C:\J\bin\java.exe, PATH
                // becomes the server's PATH followed by
                // ;C:\E\bin;C:\E\bin\amd64;C:\E\bin\x86;C:\J\bin.
                builder.environment().put("Path",System.getenv("PATH")+";"+engineFolder+"\\bin;"+engineFolder+"\\bin\\amd64;"+engineFolder+"\\bin\\x86"+";"+javaBinFolder);
                builder.environment().put("PATH",System.getenv("PATH")+";"+engineFolder+"\\bin;"+engineFolder+"\\bin\\amd64;"+engineFolder+"\\bin\\x86"+";"+javaBinFolder);
            }
            else{
                // Outside Windows the engine's bin and lib folders and the Java folder are
                // appended with ':' separators.
                builder.environment().put("PATH",System.getenv("PATH")+":"+engineFolder+"/bin:"+engineFolder+"/lib"+":"+javaBinFolder);
            }
            builder.redirectOutput(CommandLineUtils.NULL_FILE);
            if(ServerConfiguration.getOsWindows()){
                LOGGER.info("Starting "+model+": "+String.join(" ", commandLine));
                this.jvmProcess=builder.start();
            }
            else{
                // Without a shell no quoting applies: the quotes added around the agent,
                // classpath and config arguments are removed, or they would reach the JVM as
                // literal characters.
                List<String> prepCommand=new ArrayList<>();
                for(String argument:commandLine){
                    prepCommand.add(argument.replace("\"",""));
                }
                LOGGER.info("Starting "+model+": "+String.join(" ",prepCommand));
                this.jvmProcess=builder.command(prepCommand).start();
            }
            readStandardErrorAsync(this.jvmProcess);
            return;
        }
        if (!ServerConfiguration.getOsWindows()) {
            throw new IOException(iu.getString("Engine.CannotRunUnderUserInNonWindows"));
        }
        String engineFolder=getEngineFolder(executionProfileModel);
        // The start thread does not hold the worker's monitor, so this block keeps the service
        // registration from interleaving with the timer tick and the other synchronized methods.
        synchronized(this) {
            File sourceServiceWrapperFile=new File(System.getenv("ProgramFiles")+"\\Selmevik\\Automate\\EngineServer\\Selmevik Engine Server.exe");
            File destinationServiceWrapperFile=new File(logFolder+"/"+serviceBaseName+".exe");
            try {
                copyFileIfNotDifferent(Paths.get(sourceServiceWrapperFile.getAbsolutePath()),Paths.get(destinationServiceWrapperFile.getAbsolutePath()));
            }
            catch (IOException e) {
                // A failed copy ends the start, and the caller's catch block turns the exception
                // into the model's error.
                throw new IOException(iu.getFormattedString("EngineModel.Init.CannotPrepareService",logFolder)+"\n\n"+ExceptionUtils.getExceptionPrintableMessage(e));
            }
            // The wrapper reads its configuration from an XML file with the same base name next to
            // the executable, so B.exe pairs with B.xml.
            File serviceConfigurationFile=new File(logFolder+"/"+serviceBaseName+".xml");
            // The service runs the same executable and arguments as the direct path, with
            // logFolder as its working directory and only the engine's bin folder appended to
            // PATH. The arguments are joined with spaces, so the quotes added to some of them
            // reach the wrapper unchanged.
            String serviceConfiguration="<service>\n"+
                    "  <id>selmevik-engine."+model.getId()+"</id>\n"+
                    "  <name>Selmevik Engine "+model.getName()+"</name>\n"+
                    "  <description>This service runs the Selmevik Engine "+model.getName()+" with ID "+model.getId()+(this.jobModel!=null?" for job ID "+this.jobModel.getId():"")+".</description>\n"+
                    "  <startmode>Manual</startmode>\n"+
                    "  <executable>"+commandLine.get(0)+"</executable>\n"+
                    "  <workingdirectory>"+logFolder+"</workingdirectory>\n"+
                    "  <env name=\"PATH\" value=\""+System.getenv("PATH")+";"+engineFolder+"\\bin"+"\"/>\n"+
                    "  <arguments>"+String.join(" ",commandLine.subList(1,commandLine.size()))+"</arguments>\n"+
                    "  <log mode=\"reset\"></log>\n"+
                    "</service>";
            try {
                FileUtils.writeStringToFile(serviceConfigurationFile,serviceConfiguration,"UTF-8");
            }
            catch (IOException e) {
                throw new IOException(iu.getFormattedString("EngineModel.CannotPrepareService",logFolder)+"\n\n"+ExceptionUtils.getExceptionPrintableMessage(e));
            }
            List<String> runAsCommandLine=new ArrayList<>();
            runAsCommandLine.add(destinationServiceWrapperFile.getAbsolutePath());
            // "install /p" makes the wrapper read its credentials from stdin, which is fed below.
            runAsCommandLine.add("install");
            runAsCommandLine.add("/p");
            LOGGER.info(model+" Registering service "+String.join(" ", runAsCommandLine));
            ProcessBuilder builder = new ProcessBuilder(runAsCommandLine);
            Process serviceHandlerProcess=builder.start();
            readStandardErrorAsync(serviceHandlerProcess);
            readStandardOutputAsync(serviceHandlerProcess);
            // The answers are written in order: the account name, the password and a final "n",
            // each ending with a newline. Closing stdin afterwards means no further input can be
            // awaited.
            OutputStream stdIn=serviceHandlerProcess.getOutputStream();
            stdIn.write(executionProfileModel.getEngineAccountUsername().getBytes());
            stdIn.write("\n".getBytes());
            stdIn.flush();
            stdIn.write(executionProfileModel.getEngineAccountPassword().getBytes());
            stdIn.write("\n".getBytes());
            stdIn.write("n".getBytes());
            stdIn.write("\n".getBytes());
            stdIn.flush();
            stdIn.close();

            try {
                serviceHandlerProcess.waitFor(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                LOGGER.error("Cannot wait for process to finish", e);
                throw e;
            }
            // A failed registration is rolled back quietly before the error is reported, so no
            // half-registered service is left behind under this name.
            if (serviceHandlerProcess.exitValue()!=0) {
                try{
                    this.uninstallService(false);
                }
                catch(Exception e){
                    if(LOGGER.isDebugEnabled()){
                        LOGGER.debug("Cannot de-register service",e);
                    }
                }
                LOGGER.error(model+" Install service exit code "+serviceHandlerProcess.exitValue());
                throw new IOException(iu.getFormattedString("EngineModel.Init.CannotRegisterService",serviceHandlerProcess.exitValue()));
            }
            runAsCommandLine=new ArrayList<>();
            runAsCommandLine.add(destinationServiceWrapperFile.getAbsolutePath());
            runAsCommandLine.add("start");
            LOGGER.info(model+" Starting service "+String.join(" ", runAsCommandLine));
            builder = new ProcessBuilder(runAsCommandLine);
            serviceHandlerProcess=builder.start();
            // Set as soon as the start command has been launched, before its exit code is known.
            this.serviceStarted=true;
            readStandardErrorAsync(serviceHandlerProcess);
            readStandardOutputAsync(serviceHandlerProcess);
            try {
                serviceHandlerProcess.waitFor(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                LOGGER.error("Cannot wait for process to finish", e);
                throw e;
            }
            if (serviceHandlerProcess.exitValue()!=0) {
                throw new IOException(iu.getFormattedString("EngineModel.Init.CannotStartService",executionProfileModel.getEngineAccountUsername()));
            }
            // The uninstall is issued right after a successful start, which the log line describes
            // as queued; its exit code is not checked and an interrupted wait is only logged.
            runAsCommandLine=new ArrayList<>();
            runAsCommandLine.add(destinationServiceWrapperFile.getAbsolutePath());
            runAsCommandLine.add("uninstall");
            LOGGER.info(model+" Queueing Uninstall service "+String.join(" ", runAsCommandLine));
            builder = new ProcessBuilder(runAsCommandLine);
            serviceHandlerProcess=builder.start();
            try {
                serviceHandlerProcess.waitFor(30, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                LOGGER.error("Cannot wait for process to finish", e);
            }
        }
    }

    /**
     * Returns the profile's engine folder when it is set and non-empty, otherwise the server-wide
     * configured path; a null profile is allowed.
     */
    private String getEngineFolder(final ExecutionProfileModel executionProfileModel) {
        if(executionProfileModel!=null && executionProfileModel.getNuixEngineFolder()!=null && executionProfileModel.getNuixEngineFolder().length()>0) {
            LOGGER.info("Using explicit Nuix Engine Folder: "+executionProfileModel.getNuixEngineFolder());
            return executionProfileModel.getNuixEngineFolder();
        }
        return configuration.getNuixEnginePath();
    }

    /**
     * With a Java folder in the profile, the candidates are tried in order and the first existing
     * one wins. For example, /opt/jdk containing bin/java resolves to /opt/jdk/bin/java, because
     * "bin\java.exe" does not exist there. A missing folder or no match throws. Without a profile
     * folder, the server's own java.home is used.
     */
    private String getJavaExecutable(final ExecutionProfileModel executionProfileModel) throws IOException {
        String[] javaExecutableRelativePaths={"bin\\java.exe","bin/java","java.exe","java"};
        if(executionProfileModel!=null && executionProfileModel.getJavaFolder()!=null && executionProfileModel.getJavaFolder().length()>0) {
            LOGGER.info("Using explicit Java Folder: "+executionProfileModel.getJavaFolder());
            Path javaFolderPath=Paths.get(executionProfileModel.getJavaFolder());
            if(!javaFolderPath.toFile().exists()) throw new IOException(iu.getFormattedString("EngineFactory.JavaFolderDoesNotExist",javaFolderPath.toString()));
            for(String javaExecutableRelativePath:javaExecutableRelativePaths){
                Path javaExecutablePath=javaFolderPath.resolve(javaExecutableRelativePath);
                if(javaExecutablePath.toFile().exists()){
                    LOGGER.info("Using explicit Java Executable: " + javaExecutablePath.toString());
                    return javaExecutablePath.toString();
                }
            }
            throw new IOException(iu.getFormattedString("EngineFactory.JavaFolderInvalid",javaFolderPath.toString()));
        }
        return System.getProperty("java.home")+"/bin/java";
    }

    /**
     * The method itself holds the monitor only while it creates the thread; the whole start runs
     * on that new thread without the lock. It returns without doing anything while an earlier
     * start thread is alive or when there is no licence information, so timer ticks during a start
     * never launch a second one.
     */
    private synchronized void runEngineJavaApp(final BootstrappableJob bootstrappableJob, final SelmevikLicenceModel selmevikLicence, final boolean remoteEngine) {
        if(startEngineJavaAppThread!=null && startEngineJavaAppThread.isAlive()){
            if(LOGGER.isDebugEnabled()) LOGGER.debug("Another attempt to start the Nuix Engine is in progress");
            return;
        }
        if(selmevikLicence==null || selmevikLicence.getLicenceInfo()==null){
            return;
        }
        this.startEngineJavaAppThread = new Thread(()->{
            this.logLocation =null;
            this.isInitializing =true;
            this.isShuttingDown =false;
            String errorMessage=null;
            // Bootstrapping job ID is recorded only for a local job start; remote joins and plain
            // initializations clear it, which changes how run reacts to failed pings.
            model.setWorkerAgentOnly(remoteEngine);
            if(bootstrappableJob.getJobModel()!=null && !remoteEngine) {
                model.setBootstrappingJobId(bootstrappableJob.getJobModel().getId());
            }
            else{
                model.setBootstrappingJobId(null);
            }

            // Store the local copy of the valid licence information.
            ServerApplication.getInstance().getLicenceUtils().setLicenceInfo(selmevikLicence.getLicenceInfo());

            // Make sure this Engine is eligible to run.
            if(model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE)) {
                // Native execution requires the PREMIUM edition or higher.
                if(!ServerApplication.getInstance().getLicenceUtils().getEditionOrHigher(Edition.PREMIUM)) {
                    errorMessage = iu.getString("Licence.Error.AutomateNativeRequiresPremium");
                }
            }
            else if(model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NUIX)) {
                String nuixLicenceSourceId=model.getNuixLicenceSourceId();
                if(nuixLicenceSourceId==null){
                    errorMessage=iu.getString("EngineModel.NuixLicenceSourceUnknown");
                }
                else {
                    // Before the licence sources have been loaded, the start is postponed rather
                    // than failed: the status goes back to NOT_INITIALIZED and a later tick tries
                    // again.
                    if(serverApplication.getServerNuixLicenceSources()==null){
                        LOGGER.warn("Delaying Engine init because the license information is not yet available");
                        model.setStatus(EngineStatus.NOT_INITIALIZED);
                        return;
                    }
                    runTimeNuixLicenceSource = serverApplication.getServerNuixLicenceSources().get(model.getNuixLicenceSourceId());
                    if (runTimeNuixLicenceSource == null) {
                        errorMessage = iu.getFormattedString("EngineModel.NuixLicenceSourceCannotBeResolved", model.getNuixLicenceSourceId());
                    } else if ((runTimeNuixLicenceSource.getSourceType().equals(SourceType.NMS) || runTimeNuixLicenceSource.getSourceType().equals(SourceType.CLS)) && (runTimeNuixLicenceSource.getPassword() == null || runTimeNuixLicenceSource.getPassword().length()==0)) {
                        errorMessage = iu.getString("EngineFactory.NuixLicenceSourcePasswordInvalid");
                    }
                }
            }
            if(errorMessage!=null){
                model.setError(errorMessage);
                model.setStatus(EngineStatus.ERROR);
                this.licenseSourceError=true;
                return;
            }
            if(licenseSourceError){
                model.setError(iu.getString("Engine.Error.LicenseSourceError"));
                model.setStatus(EngineStatus.ERROR);
                this.licenseSourceError=false;
                return;
            }

            LOGGER.info(model+" Initializing");
            EngineStatus engineStatus=model.getStatus();
            // Starting is allowed only from NOT_INITIALIZED, ERROR, WARNING or STANDBY. This
            // exception is thrown outside the try block further down, so it ends the start thread
            // without that block's error handling.
            if(engineStatus!=EngineStatus.NOT_INITIALIZED && engineStatus!=EngineStatus.ERROR && engineStatus!=EngineStatus.WARNING && engineStatus!=EngineStatus.STANDBY){
                throw new IllegalStateException(iu.getFormattedString("EngineModel.CannotInitializeEngineState",engineStatus));
            }
            model.setStatus(EngineStatus.INITIALIZING);
            try {
                // Any engine already bound under this ID is looked up so that the shutdown that
                // follows can ask it to stop.
                engineStub=getEngineStub();
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                // Clears the previous run: it stops the old engine, waits for and kills its JVM
                // and unbinds the ID. It is called without untracking, so the job fields and
                // isShuttingDown are left as they are.
                shutdown();
            }
            catch(Throwable t){
                LOGGER.error("Cannot shutdown engine",t);
            }
            // If the old JVM survived the shutdown, nothing new is started; NOT_INITIALIZED lets a
            // later tick try again.
            if(jvmProcess!=null && jvmProcess.isAlive()){
                LOGGER.warn("Cannot start new Java process because one is already running");
                model.setStatus(EngineStatus.NOT_INITIALIZED);
                return;
            }
            // Clears any shutdown request made before this point so the stub wait below is not cut
            // short; a shutdown(true) after this line still aborts the start.
            this.isShuttingDown =false;
            try{
                // Load the engine config template
                InputStream stream = getClass().getResourceAsStream("/templates/engine.yml");
                String engineTemplate = IOUtils.toString(stream, Charset.forName("UTF-8"));
                IOUtils.closeQuietly(stream);
                // Each {name} placeholder in the template is replaced by plain text substitution;
                // a placeholder missing from the template is simply left alone.
                engineTemplate = engineTemplate.replace("{engine_id}", model.getId());
                engineTemplate = engineTemplate.replace("{server_local_port}", configuration.getServerLocalPort()+"");

                // Nuix Engine path is optional if not using Automate Nuix
                String engineFolder=getEngineFolder(bootstrappableJob.getExecutionProfile());
                // Only AUTOMATE_NUIX needs the engine folder, and it must contain a lib subfolder;
                // other modes get the value DISABLED.
                if(model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NUIX)) {
                    engineTemplate = engineTemplate.replace("{nuix_engine_path}", engineFolder);
                    Path engineFolderPath=Paths.get(engineFolder);
                    if(!Files.exists(engineFolderPath)) throw new IOException(iu.getFormattedString("Engine.Error.MissingNuixEngineFolder",engineFolderPath.toAbsolutePath().toString()));
                    Path engineFolderLibPath=engineFolderPath.resolve("lib");
                    if(!Files.exists(engineFolderLibPath)) throw new IOException(iu.getFormattedString("Engine.Error.MissingNuixEngineBinaries",engineFolderPath.toAbsolutePath().toString()));
                }
                else{
                    engineTemplate = engineTemplate.replace("{nuix_engine_path}", "DISABLED");
                }

                engineTemplate = engineTemplate.replace("{enable_centralized_logging}",Boolean.toString(configuration.getEnableCentralizedLogging()));
                engineTemplate = engineTemplate.replace("{log4j_configuration_file}",configuration.getLog4jConfigurationFile());
                engineTemplate = engineTemplate.replace("{running_log_max_size}",String.valueOf(configuration.getJobRunningLogMaxSize()));
                // The broker settings are appended as extra YAML lines after the template, each
                // written only when it is set and, for the ports, greater than zero.
                engineTemplate +="\n";

                if(configuration.getWorkerBrokerIP()!=null && configuration.getWorkerBrokerIP().length()>0){
                    engineTemplate += "workerBrokerIP: "+configuration.getWorkerBrokerIP()+"\n";
                }
                if(configuration.getWorkerBrokerStartPort()!=null && configuration.getWorkerBrokerStartPort()>0){
                    engineTemplate += "workerBrokerStartPort: "+configuration.getWorkerBrokerStartPort()+"\n";
                }
                if(configuration.getWorkerBrokerEndPort()!=null && configuration.getWorkerBrokerEndPort()>0){
                    engineTemplate += "workerBrokerEndPort: "+configuration.getWorkerBrokerEndPort()+"\n";
                }

                String logBaseName="selmevik-engine.";
                try {
                    // indexOf returns -1 when the ID has no '-', so substring throws and the whole
                    // ID is used. For example, an ID of ab12-cd34 gives ab12.
                    shortEngineName=model.getId().substring(0, model.getId().indexOf('-'));
                }
                catch (Exception e) {
                    shortEngineName=model.getId();
                }
                logBaseName+=shortEngineName;
                boolean logIsInit=false;
                // A job start with a profile and an engine log folder gets its own log name:
                // engine ab12 with job ef56-77 adds "-job.ef56". Anything else adds "-init" and
                // writes "~" for {job_id}.
                if(bootstrappableJob.getJobModel()!=null && bootstrappableJob.getExecutionProfile()!=null && bootstrappableJob.getExecutionProfile().getEngineLogFolder()!=null) {
                    logBaseName+="-job.";
                    try {
                        engineTemplate = engineTemplate.replace("{job_id}", bootstrappableJob.getJobModel().getId());
                        logBaseName+=bootstrappableJob.getJobModel().getId().substring(0,bootstrappableJob.getJobModel().getId().indexOf('-'));
                    }
                    catch(Exception e){
                        logBaseName+=bootstrappableJob.getJobModel().getId();
                    }
                }
                else{
                    logBaseName+="-init";
                    engineTemplate = engineTemplate.replace("{job_id}", "~");
                    logIsInit=true;
                }
                engineTemplate = engineTemplate.replace("{log_base_name}", logBaseName);
                // A profile's engine log folder takes precedence over the configured init log
                // folder whenever a profile is present.
                if(bootstrappableJob.getExecutionProfile()!=null) {
                    logFolder = bootstrappableJob.getExecutionProfile().getEngineLogFolder();
                }
                else{
                    logFolder = configuration.getEngineInitLogFolder();
                }
                engineTemplate = engineTemplate.replace("{log_location}", logFolder);

                // The config file, the log file and the wrapper files all live in logFolder and
                // share the base name.
                File engineConfigFile = new File(logFolder+"/"+logBaseName+".yml");
                // File.delete only removes a directory that is empty, so a non-empty directory
                // with this name is left in place.
                if (engineConfigFile.exists() && !engineConfigFile.isFile()) {
                    engineConfigFile.delete();
                }
                File parentFile=engineConfigFile.getParentFile();
                if(!parentFile.exists()){
                    LOGGER.info("Engine log folder "+parentFile+" does not exist, creating ...");
                    parentFile.mkdirs();
                }
                File logFile=new File(logFolder+"/"+logBaseName+".log");
                logLocation=logFile.getAbsolutePath();
                // Only the init log is deleted before a start, so it holds just the latest attempt
                // while job logs are kept.
                if(logIsInit){
                    try {
                        Files.deleteIfExists(Paths.get(logLocation));
                    }
                    catch (IOException e) {
                        LOGGER.warn("Cannot delete previous log file "+logFile.toString(),e);
                    }
                }
                try {
                    // The first write happens before the command line exists, so an unwritable log
                    // folder fails before anything is launched; the file is rewritten below once
                    // the command-line and mode placeholders can be filled.
                    FileUtils.writeStringToFile(engineConfigFile, engineTemplate, "UTF-8");
                }
                catch (IOException e) {
                    throw new IOException(iu.getFormattedString("EngineModel.InvalidLogFolder", logFolder) + "\n\n" + ExceptionUtils.getExceptionPrintableMessage(e));
                }
                List<String> commandLine = new ArrayList<>();

                // Java
                String javaExecutable=getJavaExecutable(bootstrappableJob.getExecutionProfile());
                commandLine.add(javaExecutable);

                // Selmevik JAR Java Agent
                if(configuration.getEngineJavaAgent()!=null) {
                    // The agent path is quoted to survive spaces; the direct launch outside
                    // Windows strips these quotes again.
                    commandLine.add("\"-javaagent:"+ configuration.getEngineJavaAgent()+"\"");
                }

                // Process identification
                commandLine.add("-Dkill.signature=k177"+model.getId());
                commandLine.add("-Drampiva.engineId="+model.getId());

                // CVE-2021-44228
                boolean log4jMitigationInWorker=false;
                boolean log4jMitigationInEngine=false;
                if(bootstrappableJob.getExecutionProfile()!=null && bootstrappableJob.getExecutionProfile().getEngineCommandLineParameters()!=null) {

                    // translateCommandline splits the profile's parameters on spaces while
                    // honouring quotes and drops those quotes. The arguments are copied over in
                    // their original order, apart from the edits below.
                    String[] executionProfileArguments = Commandline.translateCommandline(bootstrappableJob.getExecutionProfile().getEngineCommandLineParameters());
                    for(String argument:executionProfileArguments){
                        // For example, -Dnuix.worker.jvm.arguments="-Xmx4g" arrives as
                        // -Dnuix.worker.jvm.arguments=-Xmx4g. It does not end with a quote, so it
                        // becomes "-Dnuix.worker.jvm.arguments=-Xmx4g
                        // -Dlog4j2.formatMsgNoLookups=true" inside one pair of quotes.
                        if(argument.startsWith("-Dnuix.worker.jvm.arguments")){
                            String argumentValue=argument.replace("-Dnuix.worker.jvm.arguments=","");
                            argumentValue=argumentValue.replace("\"","");
                            String[] subArguments=argumentValue.split(" ");
                            for(String subArgument:subArguments){
                                if(subArgument.equals("-Dlog4j2.formatMsgNoLookups=true")){
                                    log4jMitigationInWorker=true;
                                    LOGGER.info("Detected Worker CVE-2021-44228 mitigation in Execution Profile, skipping");
                                    break;
                                }
                            }
                            if(!log4jMitigationInWorker){
                                LOGGER.info("Appending Worker CVE-2021-44228 mitigation to "+argument);
                                if(argument.endsWith("\"")){
                                    // Strip away the last quotation and re-add it after the mitigation
                                    argument=argument.substring(0,argument.length()-1)+" -Dlog4j2.formatMsgNoLookups=true\"";
                                }
                                else{
                                    argument="\""+argument+" -Dlog4j2.formatMsgNoLookups=true\"";
                                }
                                log4jMitigationInWorker=true;
                            }
                        }
                        // An engine-level flag supplied by the profile is detected here so that it
                        // is not added a second time below.
                        if(argument.equals("-Dlog4j2.formatMsgNoLookups=true")){
                            LOGGER.info("Detected Engine CVE-2021-44228 mitigation in Execution Profile, skipping");
                            log4jMitigationInEngine=true;
                        }
                        commandLine.add(argument);
                    }
                }
                // The Log4j lookup flag is added for the engine and for its workers whenever the
                // profile did not already supply it.
                if(!log4jMitigationInEngine) {
                    LOGGER.info("Adding Engine CVE-2021-44228 mitigation");
                    commandLine.add("-Dlog4j2.formatMsgNoLookups=true");
                }
                if(!log4jMitigationInWorker){
                    LOGGER.info("Adding Worker CVE-2021-44228 mitigation");
                    commandLine.add("-Dnuix.worker.jvm.arguments=\"-Dlog4j2.formatMsgNoLookups=true\"");
                }

                // Reads the version of the executable that will actually run, which may differ
                // from the server's own JVM; it selects the crash-dump flag and the module options
                // below.
                int javaVersion=JavaUtils.getVersion(javaExecutable);

                // Disable crash dumps
                if(!configuration.getEnableEngineJavaMinidumps()) {
                    commandLine.add(JavaUtils.getDisableCrashDumpString(javaVersion));
                }

                // JVM module flags
                if(javaVersion>=9) {
                    commandLine.add("--add-opens");
                    commandLine.add("jdk.management/com.sun.management.internal=ALL-UNNAMED");
                    commandLine.add("--add-opens");
                    commandLine.add("java.base/jdk.internal.loader=ALL-UNNAMED");
                    commandLine.add("--add-exports");
                    commandLine.add("java.base/jdk.internal.loader=ALL-UNNAMED");
                    // XStream reads the job's workflow reflectively (denied by default since Java 16).
                    commandLine.add("--add-opens");
                    commandLine.add("java.base/java.io=ALL-UNNAMED");
                    // File icons come from the shell folder (002 IconUtils).
                    commandLine.add("--add-exports");
                    commandLine.add("java.desktop/sun.awt.shell=ALL-UNNAMED");
                }

                // Version agnostic arguments
                commandLine.add("-cp");
                // The quotes keep a "*" entry unexpanded so that the JVM itself expands the
                // directory wildcard into the jars.
                commandLine.add("\""+ configuration.getEngineClasspath()+"\"");
                commandLine.add("com.selmevik.engine.EngineApplication");
                commandLine.add("engine");
                commandLine.add("\""+engineConfigFile.getAbsolutePath()+"\"");

                // Set before the service commands below, so a service left over from an earlier
                // start under the same name is stopped and uninstalled first on Windows.
                this.serviceBaseName="selmevik-engine."+shortEngineName+"-service";
                if(ServerConfiguration.getOsWindows()){
                    stopService(false);
                    uninstallService(false);
                }
                // Record the final command line (including the mitigations) in the engine config
                engineTemplate = engineTemplate.replace("{engine_command_line}", String.join(" ",commandLine));
                engineTemplate = engineTemplate.replace("{execution_mode}", model.getSupportedExecutionMode().name());

                try {
                    FileUtils.writeStringToFile(engineConfigFile, engineTemplate, "UTF-8");
                }
                catch (IOException e) {
                    throw new IOException(iu.getFormattedString("EngineModel.InvalidLogFolder", logFolder) + "\n\n" + ExceptionUtils.getExceptionPrintableMessage(e));
                }
                startJavaProcess(bootstrappableJob.getExecutionProfile(),commandLine);
                // The configured init timeout is used as a retry count for getEngineStub. With 60,
                // there are up to 61 lookups, about 1 s apart while the direct JVM is alive and
                // 100 ms apart when no live process handle exists.
                int attempts=serverApplication.getConfiguration().getEngineInitTimeout();
                LOGGER.info("Checking if "+model+" started ("+attempts+" attempts)");
                this.engineStub=getEngineStub(attempts);
                if(this.isShuttingDown){
                    throw new IllegalStateException(iu.getString("EngineModel.BootstrappingAborted"));
                }
                if(this.engineStub==null){
                    model.setStatus(EngineStatus.NOT_INITIALIZED);
                    throw new IOException(iu.getString("EngineModel.NonResponsive"));
                }
                else{
                    try{
                        LOGGER.info("Configuring "+model+" "+bootstrappableJob.getJobModel()+" remote="+remoteEngine);
                        model.setLogFile(this.logLocation);
                        // configure hands over the model, the job, both licences and the remote
                        // flag; a returned model replaces the local one.
                        EngineModel remoteModel=engineStub.configure(model,bootstrappableJob,selmevikLicence,runTimeNuixLicenceSource,remoteEngine);
                        if(remoteModel!=null){
                            this.model=remoteModel;
                        }
                    }
                    catch (RemoteException | NullPointerException e) {
                        if(this.isShuttingDown){
                            throw new IllegalStateException(iu.getString("EngineModel.BootstrappingAborted"));
                        }
                        LOGGER.error("Cannot ping "+model,e);
                        throw new IOException(iu.getString("EngineModel.NonResponsive"));
                    }
                }
            }
            catch(Exception e){
                if(model.getError()!=null && model.getError().length()>0){
                    model.setError(ExceptionUtils.getExceptionPrintableMessage(e)+"\n\n"+model.getError());
                }
                else{
                    model.setError(ExceptionUtils.getExceptionPrintableMessage(e));
                }
                model.setStatus(EngineStatus.ERROR);
                LOGGER.error("Cannot start "+model,e);
                try {
                    serverApplication.getServerWorker().getRegistry().unbind(model.getId());
                    LOGGER.info("Unbound previous engine");
                }
                catch (RemoteException | NullPointerException ex) {
                    LOGGER.warn("Cannot unbind previous engine",ex);
                }
                catch (NotBoundException e1) {
                    // No need to report this error.
                }
                try{
                    if(this.jvmProcess!=null){
                        LOGGER.info("Destroying Engine "+model.getId()+" process");
                        this.jvmProcess.destroyForcibly();
                    }
                }
                catch(Exception ex){
                    LOGGER.warn("Cannot destroy Engine "+model.getId()+" process",ex);
                }
                if(ServerConfiguration.getOsWindows()) {
                    try {
                        this.stopService(true);
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Cannot clean up Engine "+model.getId()+" service",ex);
                    }
                }
            }
            // A failed start shuts the engine down and, unless skipped, keeps the start thread
            // alive for the retry delay. Because runEngineJavaApp refuses to start while this
            // thread is alive, timer ticks cannot restart the engine during the wait.
            // isInitializing stays true, so run keeps ignoring ping failures.
            if(model.getStatus()==EngineStatus.ERROR || model.getStatus()==EngineStatus.WARNING) {
                LOGGER.info("Detected engine error status, waiting "+serverApplication.getConfiguration().getNuixLicenseSourceTimeout());
                shutdown();
                String originalErrorMessage = model.getError();
                if (originalErrorMessage == null) {
                    originalErrorMessage = "";
                }
                boolean skipRetryDelay=false;

                // Try to detect remote engine license issues.
                if(remoteEngine && originalErrorMessage!=null && originalErrorMessage.contains(iu.getString("RemoteEngine.Error.LicenseDoesNotSupportOperation"))){
                    skipRetryDelay=true;
                }

                if(!skipRetryDelay) {
                    // Wait before retrying
                    for (int i = 0; i < serverApplication.getConfiguration().getEngineInitRetryDelay() / 1000; i++) {
                        int secondsRemaining = (int)serverApplication.getConfiguration().getEngineInitRetryDelay() / 1000 - i;
                        if (i % 10 == 0) {
                            model.setError(originalErrorMessage + "\n\n" + iu.getNumeralString("EngineFactory.Retrying", secondsRemaining));
                            LOGGER.info(iu.getNumeralString("EngineFactory.Retrying", secondsRemaining));
                        }
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                // The error is cleared after the wait, so the ERROR status remains without its
                // text.
                model.setError(null);
            }
            else {
                // Only a start that ends outside ERROR and WARNING re-enables the non-responsive
                // checks in run.
                this.isInitializing = false;
            }
        });
        this.startEngineJavaAppThread.setName("Start "+model.getId()+"");
        this.startEngineJavaAppThread.start();
    }

    /**
     * Sends the current model and, in AUTOMATE_NUIX mode, the current licence source to the
     * running engine; nothing is sent while there is no stub.
     */
    public synchronized void updateEngine(){
        if(this.engineStub!=null) {
            NuixLicenseSourceModel licenceSource=null;
            if(this.model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NUIX) && this.serverApplication.getServerNuixLicenceSources()!=null){
                licenceSource = this.serverApplication.getServerNuixLicenceSources().get(this.model.getNuixLicenceSourceId());
            }
            EngineModel remoteEngineModel = null;
            try {
                this.model.setLogFile(this.logLocation);
                remoteEngineModel = this.engineStub.updateEngine(this.model,licenceSource);
            }
            catch (RemoteException | NullPointerException e) {
                LOGGER.error("Cannot update engine", e);
            }
            if (remoteEngineModel != null) {
                this.model = remoteEngineModel;
            }
        }
    }

    /**
     * Order matters. Queued events and logs are drained first, then the ping refreshes the model,
     * the job status follows, and the profile and licence checks may set NOT_INITIALIZED. Only
     * after all that is the status examined for standby or restart. Each stage catches its own
     * errors so one failure does not skip the others. The method is synchronized and may sleep
     * through the error delay, blocking other synchronized calls on this worker meanwhile.
     */
    @Override
    public synchronized void run() {
        try {
            try {
                handleSessionEvents();
            }
            catch(Exception e){
                LOGGER.error("Cannot handle session events",e);
            }

            try{
                handleExecutionLogs();
            }
            catch(Exception e){
                LOGGER.error("Cannot handle execution log",e);
            }
            try{
                updateEngineCentralizedLogging();
            }
            catch(Exception e){
                LOGGER.error("Cannot update centralized logging",e);
            }
            try{
                handleEngineLogs();
            }
            catch(Exception e){
                LOGGER.error("Cannot handle engine logs",e);
            }
            try {
                if (this.engineStub != null) {
                    EngineModel remoteEngineModel = this.engineStub.ping();
                    if (remoteEngineModel != null) {
                        if(this.model!=null && this.model.getStatus()!=null && remoteEngineModel.getStatus()!=null && !this.model.getStatus().equals(remoteEngineModel.getStatus())){
                            LOGGER.info("Engine status changed from "+this.model.getStatus()+" to "+remoteEngineModel.getStatus());
                        }
                        this.model = remoteEngineModel;
                        // The keep-alive clock moves only on a successful ping that returns a
                        // model.
                        this.lastKeepAlivePing=DateTime.now(DateTimeZone.UTC).getMillis();
                    }
                }
            }
            catch (RemoteException | NullPointerException e) {
                // Failed pings are judged in three ways. While shutting down they become an
                // aborted error. While initializing they are ignored. With a bootstrapping job
                // they are checked against the keep-alive limit, and the rest of this tick is
                // skipped. Otherwise the engine is marked as non-responsive at once.
                if (this.isShuttingDown) {
                    this.model.setError(iu.getString("EngineModel.BootstrappingAborted"));
                    this.model.setStatus(EngineStatus.ERROR);
                } else if (!this.isInitializing) {
                    if (this.model.getBootstrappingJobId()!=null) {
                        this.model.setError(iu.getString("EngineModel.NonResponsive"));
                        this.keepAliveCheck();
                        return;
                    }
                    this.model.setError(iu.getString("EngineModel.NonResponsive"));
                    this.model.setStatus(EngineStatus.ERROR);
                }
            }

            // The job status is fetched while the engine is RUNNING, or while the local job is
            // stopping, disconnected or pausing, so the final state of a job that is ending is
            // still collected. Worker-agent-only engines are never asked for it.
            if (!this.model.getWorkerAgentOnly() && (this.model.getStatus() == EngineStatus.RUNNING || (this.engineStub != null && (jobModel != null && jobModel.getExecutionState() != null && (jobModel.getExecutionState().equals(ExecutionState.STOPPING) || jobModel.getExecutionState().equals(ExecutionState.DISCONNECTED) || jobModel.getExecutionState().equals(ExecutionState.PAUSING)))))) {
                JobModel remoteJobStatus = null;
                try {
                    remoteJobStatus = this.engineStub.getRunningJobStatus();
                }
                catch (Exception e) {
                    LOGGER.error("Cannot get engine job status", e);
                }
                if (remoteJobStatus != null) {
                    this.jobModel=remoteJobStatus;
                }
            }

            // The first tick only records the mode, because executionMode starts as null; a
            // STANDBY engine is still sent back to NOT_INITIALIZED then.
            if(executionMode==null || !executionMode.equals(this.model.getSupportedExecutionMode())){
                executionMode=this.model.getSupportedExecutionMode();
                if (this.model.getStatus().equals(EngineStatus.STANDBY)) {
                    this.model.setStatus(EngineStatus.NOT_INITIALIZED);
                }
            }

            // When the engine loses its profile after one was recorded, it restarts once and
            // forgets the recorded profile.
            if (this.model.getExecutionProfileId() == null || this.model.getExecutionProfileId().trim().equals("")) {
                if (initializationExecutionProfile != null) {
                    this.model.setStatus(EngineStatus.NOT_INITIALIZED);
                    initializationExecutionProfile = null;
                }
            }
            else if (this.model.getStatus().equals(EngineStatus.STANDBY)) {
                ExecutionProfileModel currentExecutionProfile = serverApplication.getServerExecutionProfiles().get(this.model.getExecutionProfileId());
                if (currentExecutionProfile != null) {
                    if (initializationExecutionProfile != null) {
                        // A STANDBY engine restarts when its profile changed ID or last-updated
                        // date, when it is seen for the first time, or when it no longer resolves.
                        if (!initializationExecutionProfile.getId().equals(currentExecutionProfile.getId()) || initializationExecutionProfile.getStatus().getLastUpdatedDate() != currentExecutionProfile.getStatus().getLastUpdatedDate()) {
                            initializationExecutionProfile = currentExecutionProfile;
                            this.model.setStatus(EngineStatus.NOT_INITIALIZED);
                        }
                    }
                    else {
                        initializationExecutionProfile = currentExecutionProfile;
                        this.model.setStatus(EngineStatus.NOT_INITIALIZED);
                    }
                }
                else if (initializationExecutionProfile != null) {
                    this.model.setStatus(EngineStatus.NOT_INITIALIZED);
                }
            }

            // In STANDBY, an AUTOMATE_NUIX engine restarts when its licence source changed version
            // or can no longer be compared with the one used at start.
            if(this.model.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NUIX) && this.model.getStatus().equals(EngineStatus.STANDBY)){
                NuixLicenseSourceModel currentNuixLicenceSource=null;
                NuixLicenseSourceModel licenceSource=null;
                if(this.serverApplication.getServerNuixLicenceSources()!=null) {
                    currentNuixLicenceSource = this.serverApplication.getServerNuixLicenceSources().get(this.model.getNuixLicenceSourceId());
                }
                if(currentNuixLicenceSource!=null && runTimeNuixLicenceSource!=null) {
                    if (!currentNuixLicenceSource.getVersion().equals(runTimeNuixLicenceSource.getVersion())) {
                        this.model.setStatus(EngineStatus.NOT_INITIALIZED);
                    }
                }
                else{
                    this.model.setStatus(EngineStatus.NOT_INITIALIZED);
                }
            }

            // An engine that reports INITIALIZED is parked in standby and the local job is
            // forgotten. The stub is dropped, so later ticks make no remote calls until the next
            // start.
            if (this.model.getStatus() == EngineStatus.INITIALIZED) {
                LOGGER.info("Asking "+this.model+" to stand by");
                this.jobModel=null;
                this.model = this.engineStub.standby();
                this.engineStub=null;
            }
            
            if (this.model.getStatus() == EngineStatus.ERROR || this.model.getStatus() == EngineStatus.WARNING || this.model.getStatus() == EngineStatus.NOT_INITIALIZED) {
                
                if (this.model.getStatus() == EngineStatus.ERROR || this.model.getStatus() == EngineStatus.WARNING) {
                    // Restarts after an error wait out the remainder of the configured error
                    // delay. For example, with a 30000 ms delay and an error 12000 ms old, the
                    // tick sleeps 18000 ms; with an error older than the delay it does not sleep.
                    long timeSinceLastError=DateTime.now(DateTimeZone.UTC).getMillis()-this.model.getErrorTime();
                    long sleepDuration=serverApplication.getConfiguration().getEngineErrorDelay()-timeSinceLastError;
                    if(sleepDuration>0) {
                        if(LOGGER.isDebugEnabled()){
                            LOGGER.debug("Last error occurred "+timeSinceLastError+" ms ago, sleeping "+sleepDuration+" ms");
                        }
                        try {
                            Thread.sleep(sleepDuration);
                        }
                        catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }

                // With a tracked job, its execution profile decides the restart: a local job is
                // bootstrapped again, a worker-agent-only engine is only initialized, and an
                // unknown or missing profile becomes an ERROR. Without a job the engine is
                // initialized for a configuration update. Both paths are ignored by
                // runEngineJavaApp while a start is already running.
                if (jobModel != null) {
                    ExecutionProfileModel executionProfileModel=null;
                    final String executionProfileId = jobModel.getExecutionProfileId();
                    if (executionProfileId != null) {
                        executionProfileModel = serverApplication.getServerExecutionProfiles().get(executionProfileId);
                        if (executionProfileModel != null) {
                            if(!this.model.getWorkerAgentOnly()) {
                                BootstrappableJob bootstrappableJob = new BootstrappableJob();
                                bootstrappableJob.setJobModel(jobModel);
                                bootstrappableJob.setExecutionProfile(executionProfileModel);
                                LOGGER.info("Initializing "+this.model+" for "+jobModel);
                                bootstrapJob(bootstrappableJob);
                            }
                            else{
                                LOGGER.info("Initializing "+this.model);
                                initializeEngine();
                            }
                        } else {
                            this.model.setError(iu.getFormattedString("EngineModel.InvalidExecutionProfile", executionProfileId));
                            this.model.setStatus(EngineStatus.ERROR);
                        }
                    }
                    else{
                        this.model.setError(iu.getString("EngineModel.JobNoExecutionProfile"));
                        this.model.setStatus(EngineStatus.ERROR);
                        jobModel=null;
                    }
                }
                else{
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Initializing " + this.model + " for configuration update");
                    }
                    initializeEngine();
                }
            }
        }
        catch(Exception e){
            LOGGER.warn("EngineWorker "+this.model+" timer error", e);
        }
    }

    @Override
    public synchronized void close() {
        LOGGER.info("Closing "+model);
        this.shutdown(true);
        this.cancel();
    }

    /**
     * Returns the locally cached job without contacting the engine.
     */
    public JobModel getOfflineJobModel() {
        return jobModel;
    }

    /**
     * Refreshes the job from the engine when possible and then drains the event, utilization and
     * workflow-update queues, so each poll of the job also forwards what the engine has
     * accumulated. A failed refresh falls back to the cached job.
     */
    public synchronized JobModel getJobModel() {
        JobModel remoteJobModel=null;
        try {
            if(this.engineStub!=null) {
                remoteJobModel = this.engineStub.getRunningJobStatus();
            }
        }
        catch (RemoteException | NullPointerException e) {
            LOGGER.warn(this.model+" cannot get remote job details",e);
        }
        if(remoteJobModel!=null){
            this.jobModel=remoteJobModel;
        }

        this.handleSessionEvents();
        this.handleJobProcessingEvents();
        this.handleJobUtilization();
        this.handleWorkflowDynamicUpdates();
        return jobModel;
    }

    /**
     * A missing stub becomes a RemoteException saying the engine is non-responsive, as in the
     * other forwarding methods that catch NullPointerException.
     */
    public void runBootstrappedJob() throws RemoteException {
        try {
            EngineModel remoteModel=this.engineStub.runBootstrappedJob();
            if(remoteModel!=null){
                this.model=remoteModel;
            }
        }
        catch (NullPointerException e) {
            throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
        }
    }

    /**
     * Moves the session events the stub returns into the server's session resource; it does
     * nothing while either is missing.
     */
    public void handleSessionEvents() {
        final SessionResource serverSessionResource = serverApplication.getSessionResource();
        if (serverSessionResource != null && this.engineStub != null) {
            try {
                final List<EventInfo> sessionEvents = this.engineStub.removeSessionEventInfos();
                if (sessionEvents != null) {
                    for (final EventInfo eventInfo : sessionEvents) {
                        serverSessionResource.addEvent(eventInfo);
                    }
                }
            }
            catch (RemoteException | NullPointerException e) {
                LOGGER.error("Cannot handle job sessionEvents", e);
            }
        }
    }

    /**
     * Forwards each utilization record from the engine to the server's utilization resource.
     */
    private void handleJobUtilization(){
        List<OperationUtilizationModel> utilizations=null;
        if (this.engineStub != null) {
            try {
                utilizations = this.engineStub.removeUtilizations();
                if (utilizations != null) {
                    final UtilizationResource serverUtilizationResource = this.serverApplication.getServerUtilizationResource();
                    for (OperationUtilizationModel utilization : utilizations) {
                        serverUtilizationResource.addUtilization(utilization);
                    }
                }
            }
            catch (RemoteException | NullPointerException e) {
                LOGGER.error("Cannot handle job utilization", e);
            }
        }
    }

    /**
     * Forwards each processing event from the engine to the server's processing events resource.
     */
    private void handleJobProcessingEvents() {
        List<ProcessingJobOperationEvent> events=null;
        if (this.engineStub != null) {
            try {
                events = this.engineStub.removeProcessingEvents();
                if (events != null) {
                    final ProcessingEventsResource processingEventsResource = this.serverApplication.getProcessingEventsResource();
                    for (ProcessingJobOperationEvent event : events) {
                        processingEventsResource.addProcessingEvent(event);
                    }
                }
            }
            catch (RemoteException | NullPointerException e) {
                LOGGER.error("Cannot handle job processing events", e);
            }
        }
    }

    /**
     * An empty list is treated like null, so the dynamic-update log line appears only when there
     * are updates.
     */
    private void handleWorkflowDynamicUpdates() {
        List<WorkflowDynamicUpdate> events=null;
        if (this.engineStub != null) {
            try {
                events = this.engineStub.removeWorkflowDynamicUpdates();
                if (events != null && events.size()>0) {
                    LOGGER.info("Detected workflow change, tracking Dynamic Workflow Update");
                    final WorkflowDynamicUpdatesResource workflowDynamicUpdatesResource = this.serverApplication.getWorkflowDynamicUpdatesResource();
                    for (WorkflowDynamicUpdate event : events) {
                        workflowDynamicUpdatesResource.addWorkflowDynamicUpdate(event);
                    }
                }
            }
            catch (RemoteException | NullPointerException e) {
                LOGGER.error("Cannot handle job dynamic workflow updates", e);
            }
        }
    }


    /**
     * Engine logs are collected only while centralized logging is enabled; execution logs below
     * are collected regardless.
     */
    private void handleEngineLogs() {
        if(!configuration.getEnableCentralizedLogging()){
            return;
        }
        List<LogEventModel> logs=null;
        if(this.engineStub!=null) {
            try {
                logs=this.engineStub.getEngineLogs();
                if(logs!=null && logs.size()>0) {
                    final LogsResource serverLogsResource = this.serverApplication.getServerLogsResource();
                    serverLogsResource.addLogs(logs);
                }
            }
            catch (RemoteException | NullPointerException e) {
                LOGGER.error("Cannot handle engine logs", e);
            }
        }
    }

    private void handleExecutionLogs() {
        List<LogEventModel> logs=null;
        if(this.engineStub!=null) {
            try {
                logs=this.engineStub.getExecutionLogs();
                if(logs!=null && logs.size()>0) {
                    final LogsResource serverLogsResource = this.serverApplication.getServerLogsResource();
                    serverLogsResource.addExecutionLogs(logs);
                }
            }
            catch (RemoteException | NullPointerException e) {
                LOGGER.error("Cannot handle execution logs", e);
            }
        }
    }

    /**
     * Returns null when the call fails or when there is no stub.
     */
    public synchronized RunningLogEventsModel getRunningLog() {
        try {
            return this.engineStub.getRunningLog();
        }
        catch (RemoteException | NullPointerException e) {
            LOGGER.error("Cannot get job running log, "+ExceptionUtils.getExceptionPrintableMessage(e));
            return null;
        }
    }

    public synchronized List<OperationMimeTypeStats> getOperationMimeTypeStats() {
        try {
            return this.engineStub.getOperationMimeTypeStats();
        }
        catch (RemoteException | NullPointerException e) {
            LOGGER.error("Cannot get job operations mime type stats, "+ExceptionUtils.getExceptionPrintableMessage(e));
            return null;
        }
    }

    /**
     * The setting is pushed on every tick, so a configuration change reaches a running engine
     * within one tick.
     */
    private void updateEngineCentralizedLogging(){
        try {
            if(this.engineStub!=null) {
                boolean useCentralizedLogging=serverApplication.getConfiguration().getEnableCentralizedLogging();
                this.engineStub.updateEngineLogModel(useCentralizedLogging);
            }
        }
        catch (RemoteException e) {
            LOGGER.error("Unable to update centralized logging", e);
        }
    }

    /**
     * The queues are drained before acknowledging, so events left over from the finished job are
     * collected first. A missing stub throws before the Windows cleanup, so the service is then
     * neither uninstalled nor its files deleted.
     */
    public void acknowledgeFinishedStatus() throws RemoteException {
        synchronized(this) {
            try {
                handleSessionEvents();
                handleJobProcessingEvents();
                handleJobUtilization();
                handleWorkflowDynamicUpdates();
                EngineModel remoteModel = this.engineStub.acknowledgeFinishedStatus();
                if (remoteModel != null) {
                    this.model = remoteModel;
                }
            }
            catch (NullPointerException e) {
                throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
            }
            if(ServerConfiguration.getOsWindows()) {
                uninstallService(true);
                deleteServiceLogs(true);
            }
        }
    }

    /**
     * The worker-agent variant drains only session events before acknowledging; the Windows
     * cleanup is the same.
     */
    public void acknowledgeWorkerAgentJobDone() throws RemoteException{
        synchronized(this) {
            try {
                handleSessionEvents();
                EngineModel remoteModel = this.engineStub.acknowledgeWorkerAgentJobDone();
                if (remoteModel != null) {
                    this.model = remoteModel;
                }
            }
            catch (NullPointerException e) {
                throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
            }
            if(ServerConfiguration.getOsWindows()) {
                uninstallService(true);
                deleteServiceLogs(true);
            }
        }
    }

    public void shutdown() {
        shutdown(false);
    }

    /**
     * Tears the engine down in stages: ask it to shut down, wait up to the shutdown timeout,
     * destroy the JVM if it is still alive, kill by signature, then unbind the ID. Each stage runs
     * even when an earlier one fails. Only untrackRunningJob forgets the job and sets
     * isShuttingDown, which aborts a start in progress.
     */
    public void shutdown(final boolean untrackRunningJob){
        if(untrackRunningJob){
            jobModel=null;
            this.model.setRunningJobId(null);
            this.model.setRunningJobId(null);
            this.model.setBootstrappingJobId(null);
            isShuttingDown=true;
        }
        this.logLocation=null;

        if (this.engineStub != null) {
            try {
                LOGGER.info("Shutting down "+this.model);
                this.engineStub.shutdown();
                this.handleSessionEvents();
                // If the remote shutdown throws, the stub is kept, and it is cleared later only
                // once the unbind succeeds.
                this.engineStub=null;
            }
            catch (Exception e) {
                LOGGER.warn("Cannot ask "+this.model+" to shutdown", e);
            }
        }
        try{
            if(this.jvmProcess!=null && this.jvmProcess.isAlive()){
                try{
                    LOGGER.info("Waiting for process to shutdown");
                    this.jvmProcess.waitFor(configuration.getEngineShutdownTimeout(),TimeUnit.MILLISECONDS);
                }
                catch(InterruptedException e){
                    LOGGER.warn("Cannot wait for "+this.model+" to shutdown");
                    Thread.currentThread().interrupt();
                }
            }
            if(this.jvmProcess!=null && this.jvmProcess.isAlive()){
                LOGGER.warn("JVM "+this.model+" was alive, destroying");
                this.jvmProcess.destroyForcibly();
            }
            else{
                LOGGER.info("JVM "+this.model+" not running");
            }
            // Runs even when no JVM is alive, which covers one started by the service wrapper or
            // by an earlier start that this worker no longer holds a handle for.
            this.killJavaProcess();
        }
        catch(Exception e){
            LOGGER.warn("Cannot stop "+this.model+" Java process",e);
        }
        try{
            LOGGER.info("Attempting to unbind previous engine");
            serverApplication.getServerWorker().getRegistry().unbind(this.model.getId());
            this.engineStub=null;
        }
        catch(Exception ex){
            LOGGER.warn("Cannot unbind previous engine, "+ex.getMessage());
        }
    }

    /**
     * When the engine does not answer, the abort falls back to a full local shutdown.
     * isShuttingDown is then cleared so a later start is not aborted, and NOT_INITIALIZED lets the
     * next tick restart the engine; with the job untracked, that restart is a plain
     * initialization.
     */
    public void abort() throws RemoteException {
        EngineModel remoteModel=null;
        try {
            remoteModel = this.engineStub.abort();
            this.handleSessionEvents();
        }
        catch (RemoteException | NullPointerException e) {
            this.model.setError(iu.getString("EngineModel.NonResponsive"));
            this.model.setStatus(EngineStatus.ERROR);
            LOGGER.warn("Asked to abort "+model+". Because it is in an Error state, cancelling entirely");
            this.shutdown(true);
            this.isShuttingDown=false;
            this.engineStub=null;
            this.model.setStatus(EngineStatus.NOT_INITIALIZED);
        }
        if(remoteModel!=null){
            this.model=remoteModel;
        }
    }

    /**
     * Handles an unreachable engine the same way as abort: full shutdown, flag cleared and status
     * reset for a restart.
     */
    public void skipOperation(final int operationId) throws RemoteException{
        EngineModel remoteModel=null;
        try {
            remoteModel = this.engineStub.skipOperation(operationId);
            this.handleSessionEvents();
        }
        catch (RemoteException | NullPointerException e) {
            this.model.setError(iu.getString("EngineModel.NonResponsive"));
            this.model.setStatus(EngineStatus.ERROR);
            LOGGER.warn("Asked to skip operation for "+model+". Because it is in an Error state, cancelling entirely");
            this.shutdown(true);
            this.isShuttingDown=false;
            this.engineStub=null;
            this.model.setStatus(EngineStatus.NOT_INITIALIZED);
        }
        if(remoteModel!=null){
            this.model=remoteModel;
        }
    }

    /**
     * Unlike abort, an unreachable engine is only marked ERROR and the failure is rethrown to the
     * caller; no shutdown happens here.
     */
    public void stop() throws RemoteException{
        EngineModel remoteModel=null;
        try {
            remoteModel=this.engineStub.stop();
            this.handleSessionEvents();
        }
        catch(RemoteException | NullPointerException e){
            this.model.setError(iu.getString("EngineModel.NonResponsive"));
            this.model.setStatus(EngineStatus.ERROR);
            throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
        }
        if(remoteModel!=null){
            this.model=remoteModel;
        }
    }

    public void pause() throws RemoteException {
        EngineModel remoteModel=null;
        try {
            remoteModel=this.engineStub.pauseJob();
            this.handleSessionEvents();
            // The local job's resource pool is cleared only after the pause request succeeded.
            jobModel.setResourcePoolId("");
        }
        catch(RemoteException | NullPointerException  e){
            this.model.setError(iu.getString("EngineModel.NonResponsive"));
            this.model.setStatus(EngineStatus.ERROR);
            throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
        }
        if(remoteModel!=null){
            this.model=remoteModel;
        }
    }

    /**
     * Called by run when pings fail for an engine with a bootstrapping job. After 5 s without a
     * ping response it warns, and beyond the keep-alive limit it drops the job and marks the
     * engine ERROR. For example, with a 60000 ms limit, 7000 ms without a response warns with
     * 53000 ms left, and 61000 ms marks the error.
     */
    void keepAliveCheck() {
        final long lastPingAge=DateTime.now(DateTimeZone.UTC).getMillis() - this.lastKeepAlivePing;
        if(lastPingAge>5000){
            LOGGER.warn(this.model+" did not receive ping response in the last "+lastPingAge+" ms. Left "+(configuration.getEngineKeepAlive() - lastPingAge)+" ms. Last ping response at "+new DateTime(this.lastKeepAlivePing).toString("HH:mm:ss"));
        }
        if(lastPingAge>configuration.getEngineKeepAlive()) {
            LOGGER.error(this.model+" did not receive ping response in the last "+lastPingAge+" ms. Left "+(configuration.getEngineKeepAlive() - lastPingAge)+" ms. Last ping response at "+new DateTime(this.lastKeepAlivePing).toString("HH:mm:ss"));
            this.jobModel=null;
            this.model.setError(iu.getString("EngineModel.NonResponsive"));
            this.model.setStatus(EngineStatus.ERROR);
        }
    }

    /**
     * The local copy is replaced before forwarding, so it holds the new job even when the engine
     * cannot be reached.
     */
    public JobModel updateJobModel(final JobModel newJobModel) throws RemoteException {
        try {
            this.jobModel=newJobModel;
            return this.engineStub.updateJobModel(newJobModel);
        }
        catch(NullPointerException e){
            throw new RemoteException(iu.getString("EngineModel.NonResponsive"));
        }
    }

    private String getLogLocation(){
        return this.logLocation;
    }
}
