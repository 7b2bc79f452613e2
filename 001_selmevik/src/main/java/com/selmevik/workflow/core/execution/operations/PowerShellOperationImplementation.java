/*
 * Runs the configured PowerShell script or inline code as an external process on a background
 * thread and streams its output into the execution log and warnings. It also turns files left in a
 * temporary parameters folder into custom parameters. startTriggered prepares the folder and
 * evaluates the settings. Its thread then calls runExternalApplication and waitForIo, reads the
 * exit code, harvests the parameter files and deletes the folder before trackFinished. Stopping
 * goes through stopTriggered, which calls stopLoad once a second while the state is STOPPING. The
 * process handle and the reader threads are shared transient fields that stopLoad and the progress
 * text inspect.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PowerShellOperationImplementation extends PowerShellOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PowerShellOperationImplementation.class);

    private transient boolean externalApplicationFatalErrorOccurred;
    /**
     * Null until runExternalApplication starts the process; stopLoad and
     * getPrintablePercentageComplete treat null as not yet started.
     */
    private transient Process externalApplicationLoadProcess;
    /**
     * Created in runExternalApplication; waitForIo joins both so that every output line is logged
     * before the exit code is reported.
     */
    private transient Thread readStandardOutputThread;
    private transient Thread readStandardErrorThread;

    private transient String applicationLocation;

    public PowerShellOperationImplementation() {
        super();
        externalApplicationFatalErrorOccurred = false;
    }

    @Override
    protected void startTriggered() throws Exception {

        this.applicationLocation = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";

        // The folder name embeds the current UTC time, and createTempDirectory appends a generated
        // suffix, so each run gets its own folder.
        String parametersTempDir = Files.createTempDirectory("powershell_" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC))).toFile().getAbsolutePath();
        LOGGER.info("Parameters folder: " + parametersTempDir);

        // {powershell_parameters} is put before the settings are evaluated below, so any
        // substitution done by evalParameters can already see the folder path.
        this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{powershell_parameters}", parametersTempDir));

        // Evaluation overwrites the configured fields themselves, so after a run this instance
        // keeps the evaluated values rather than the raw templates.
        this.powerShellFileName = executionContext.evalParameters(this.powerShellFileName, this);
        this.powerShellCode = executionContext.evalParameters(this.powerShellCode, this);
        // Arguments are evaluated only when non-null and non-empty; the file name and the code are
        // both evaluated whatever the mode.
        if (this.powerShellArguments != null && !this.powerShellArguments.equals("")) {
            this.powerShellArguments = executionContext.evalParameters(this.powerShellArguments, this);
        }

        final File externalApplication = new File(this.applicationLocation);
        // Checked before the thread starts, so a missing interpreter makes startTriggered itself
        // throw.
        if (!externalApplication.exists()) {
            throw new FileNotFoundException(iu.getFormattedString("RunExternalApplicationOperation.Exception.FileNotFound", externalApplication.getAbsolutePath()));
        }

        // {last_exit_code} is reset to empty and stays empty unless an exit value is read further
        // down.
        this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_exit_code}", ""));

        this.startTriggerThread = new Thread(() -> {
            try {
                if (externalApplication.isFile()) {
                    runExternalApplication();
                    waitForIo();
                    if (externalApplicationFatalErrorOccurred) {
                        addWarning(iu.getString("PowerShellOperation.Warning.FatalError"));
                    } else {
                        if (this.externalApplicationLoadProcess != null) {
                            // exitValue returns only for an ended process. If waitForIo was
                            // interrupted before the process ended, it throws
                            // IllegalThreadStateException, which the Throwable handler turns into
                            // ERROR.
                            final int exitValue = this.externalApplicationLoadProcess.exitValue();

                            // For example, exit 1 is reported as a warning while 0 is only logged;
                            // in both cases the value is published as {last_exit_code}.
                            if (exitValue != 0) {
                                addWarning(iu.getFormattedString("PowerShellOperation.Log.ExitValue", exitValue));
                            } else {
                                addExecutionLog(iu.getFormattedString("PowerShellOperation.Log.ExitValue", exitValue));
                            }

                            this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_exit_code}", "" + exitValue));
                        }
                    }
                }

                // Runs after the attempt above: a path that is not a file skips running and ends
                // here in ERROR, and a file that cannot be executed ends in ERROR after it has
                // run.
                if (!externalApplication.isFile() || !externalApplication.canExecute()) {
                    this.exception = new Exception(iu.getFormattedString("RunExternalApplicationOperation.Exception.NotValidFile", externalApplication.getAbsolutePath()));
                    this.executionState = ExecutionState.ERROR;
                    deleteParametersFolder(parametersTempDir);
                    return;
                }
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                String message = ExceptionUtils.getExceptionPrintableMessage(e);
                this.exception = new Exception(message);
                this.executionState = ExecutionState.ERROR;
                stopLoad(true);
                deleteParametersFolder(parametersTempDir);
                return;
            }

            // The script may leave one file per output parameter in the parameters folder
            try (Stream<Path> paths = Files.walk(Paths.get(parametersTempDir))) {
                paths
                        .filter(Files::isRegularFile)
                        .forEach(path -> {
                            String filename = path.getFileName().toString();
                            // The parameter name is the file name without its extension, so
                            // result.txt gives result before normalization. Two files that differ
                            // only in extension give the same name.
                            String parameterName = FileUtils.getFileNameWithoutExtension(filename);
                            try {
                                // A read failure affects only that file: it is logged and warned
                                // about, and the walk goes on with the remaining files.
                                String parameterValue = FileUtils.readFileWithAutodetectEncoding(path.toFile());

                                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);

                                StaticParameter parameter = new StaticParameter(normalizedParameterName, parameterValue);
                                addExecutionLog("Setting parameter " + normalizedParameterName );
                                this.executionContext.getExecutionCustomParameters().put(parameter);
                                // The normalized name is stored as a custom parameter and also
                                // added to the context's parameter name collection.
                                this.executionContext.getParameterNames().add(normalizedParameterName);

                            } catch (IOException e) {
                                LOGGER.warn("Cannot read parameter file " + filename, e);
                                addWarning(iu.getFormattedString("PowerShellOperation.Warning.CannotSetParameter", parameterName, ExceptionUtils.getExceptionPrintableMessage(e)));
                            }
                        });
            } catch (IOException e) {
                LOGGER.warn("Cannot read parameters folder " + parametersTempDir, e);
                addWarning(iu.getFormattedString("PowerShellOperation.Warning.CannotSetParameters", ExceptionUtils.getExceptionPrintableMessage(e)));
            }

            // The folder is deleted here on success, and on both early-return paths above, before
            // trackFinished is signalled.
            deleteParametersFolder(parametersTempDir);

            trackFinished();
        });

        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Relays each stdout line to the execution log until end of stream. An interrupt seen between
     * lines stops reading early, and Thread.interrupted clears the flag.
     */
    public void readOutputStream(BufferedReader standardInputReader) throws IOException {
        String line = "";
        while ((line = standardInputReader.readLine()) != null) {
            if (Thread.interrupted()) {
                return;
            }

            addExecutionLog(line);
        }
    }

    public void readErrorStream(BufferedReader errorReader) throws IOException {
        String line;

        while ((line = errorReader.readLine()) != null) {
            if (Thread.interrupted()) {
                return;
            }

            // Blank lines and lines starting with "#< CLIXML" or "<Objs" produce no warning, but
            // every line, including those, is still written to the logger.
            if (line.trim().length() > 0 && !line.startsWith("#< CLIXML") && !line.startsWith("<Objs")) {
                addWarning(line);
            }

            LOGGER.warn(line);
        }
    }

    /**
     * Deletes the folder recursively using commons-io; a failure is only logged, so a leftover
     * folder does not change the operation's outcome.
     */
    private void deleteParametersFolder(String parametersTempDir) {
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(Paths.get(parametersTempDir).toFile());
        } catch (IOException e) {
            LOGGER.warn("Cannot delete parameters folder", e);
        }
    }

    /**
     * The process is awaited first, then both readers are joined, so their final lines are logged
     * before the caller reads the exit code. An interrupt ends the waiting early and is only
     * logged; catching it leaves the thread's interrupt flag cleared.
     */
    private void waitForIo() {
        try {
            this.externalApplicationLoadProcess.waitFor();
            this.readStandardOutputThread.join();
            this.readStandardErrorThread.join();
        } catch (InterruptedException e) {
            LOGGER.warn("Thread interrupted");
        }
    }

    public void runExternalApplication() throws IOException, InterruptedException {

        // Run Application
        addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.StartingApplication", this.applicationLocation));

        String command;

        if (this.usePowerShellFile) {
            addExecutionLog(iu.getFormattedString("PowerShellOperation.Log.ScriptPath", this.powerShellFileName));

            // The script path is wrapped in double quotes; the arguments follow unquoted, exactly
            // as evaluated.
            command = this.applicationLocation + " -file \"" + this.powerShellFileName + "\"";
            if (this.powerShellArguments != null && this.powerShellArguments.length() > 0) {
                command  += " " + this.powerShellArguments;
                LOGGER.info("Command: " + command + " ...");
            } else {
                LOGGER.info("Command: " + command);
            }
        } else {
            addExecutionLog(iu.getString("PowerShellOperation.Log.Code"));

            // Inline code is passed with -EncodedCommand, which takes Base64 of the UTF-16LE
            // bytes. For example, the code ls becomes the bytes 6C 00 73 00 and the argument
            // bABzAA==. The log line shows only the switch, not the code.
            command = this.applicationLocation + " -EncodedCommand " +
                    Base64.getEncoder().encodeToString(this.powerShellCode.getBytes(StandardCharsets.UTF_16LE));

            LOGGER.info("Command: " + this.applicationLocation + " -EncodedCommand ...");
        }

        // The process runs in the JVM temp directory, and the null environment argument makes it
        // inherit this process's environment.
        String tmpdir = System.getProperty("java.io.tmpdir");
        final File activeWorkingDirectory = new File(tmpdir);

        this.externalApplicationLoadProcess = Runtime.getRuntime().exec(command, null, activeWorkingDirectory);
        // Stdin is closed at once, so a script that reads input gets end of input instead of
        // blocking.
        this.externalApplicationLoadProcess.getOutputStream().close();
        LOGGER.info("Application Running");

        // Both streams are decoded with the platform default charset. They are drained on separate
        // threads so neither pipe can fill up and stall the process, and each reader closes its
        // stream when it finishes.
        final BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(this.externalApplicationLoadProcess.getInputStream()));
        final BufferedReader errorReader = new BufferedReader(new InputStreamReader(this.externalApplicationLoadProcess.getErrorStream()));

        this.readStandardOutputThread = new Thread(() -> {
            try {
                readOutputStream(standardInputReader);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard output stream", e);
                addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
            } finally {
                try {
                    standardInputReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });

        this.readStandardOutputThread.setName("Selmevik Run External Application Standard Output Thread");
        this.readStandardOutputThread.start();

        this.readStandardErrorThread = new Thread(() -> {
            try {
                readErrorStream(errorReader);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard error stream", e);
                addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
            } finally {
                try {
                    errorReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });

        this.readStandardErrorThread.setName("Selmevik Run External Application Standard Error Thread");
        this.readStandardErrorThread.start();
    }

    @Override
    protected void stopTriggered() {

        LOGGER.info("Stop triggered");

        Thread thread = new Thread(() -> {
            while (this.executionState == ExecutionState.STOPPING) {
                stopLoad(false);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOGGER.warn("Thread interrupted, attempting to stop process", e);
                    Thread.currentThread().interrupt();
                }
            }
        });

        thread.setName("Selmevik - Operation " + getName() + " Stop request");
        thread.start();
    }

    private void stopLoad(boolean silent) {
        // Does nothing until a process exists. Otherwise it interrupts the start thread, forcibly
        // destroys the process and interrupts both readers. Because destroyForcibly may not end
        // the process immediately, trackStopped is called only once the process is no longer
        // alive, and only when silent is false. A later call from the polling loop can therefore
        // complete the stop.
        if (this.externalApplicationLoadProcess != null) {
            LOGGER.info("Attempting to destroy external application load process");

            try {
                this.startTriggerThread.interrupt();
            } catch (Exception e) {
                LOGGER.error("Cannot interrupt thread", e);
            }

            try {
                this.externalApplicationLoadProcess.destroyForcibly();
            } catch (Exception e) {
                LOGGER.error("Cannot destroy external application process", e);
            }

            if (this.readStandardErrorThread != null) {
                this.readStandardErrorThread.interrupt();
            }
            if (this.readStandardOutputThread != null) {
                this.readStandardOutputThread.interrupt();
            }

            if (!silent && !this.externalApplicationLoadProcess.isAlive()) {
                trackStopped();
            }
        }
    }

    @Override
    protected double getPercentageComplete() {
        return 0;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        if (this.externalApplicationLoadProcess == null) {
            result = iu.getString("RunExternalApplicationOperation.Progress.StartingApplication");
        } else {
            if ((!this.externalApplicationLoadProcess.isAlive()) &&
                    this.readStandardErrorThread != null && this.readStandardOutputThread != null &&
                    (!this.readStandardErrorThread.isAlive()) &&
                    (!this.readStandardOutputThread.isAlive())) {

                result = iu.getString("RunExternalApplicationOperation.Progress.Finished");
            }
        }

        return result;
    }

}
