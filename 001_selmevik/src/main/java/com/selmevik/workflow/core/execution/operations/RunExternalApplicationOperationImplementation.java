/*
 * Runs an external executable as a workflow step on a background thread and records its output and
 * exit code. startTriggered resolves parameters in the location, arguments and working directory,
 * checks that the file exists and clears {last_exit_code}. It then starts a thread that calls
 * runExternalApplication, waits in waitForIo and records the exit code. runExternalApplication
 * starts the process plus two reader threads: standard output lines become execution log entries
 * and standard error lines become warnings. A stop request runs stopLoad about once per second
 * while the state is STOPPING, and stopLoad interrupts the worker threads and kills the process.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class RunExternalApplicationOperationImplementation extends RunExternalApplicationOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RunExternalApplicationOperation.class);
	private transient boolean externalApplicationFatalErrorOccurred = false;
	/**
	 * Stays null until runExternalApplication starts the process; stopLoad and
	 * getPrintablePercentageComplete treat null as "nothing started yet".
	 */
	private transient Process externalApplicationLoadProcess;

	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;

	public RunExternalApplicationOperationImplementation() {

	}

	@Override
	protected void startTriggered() throws Exception {
		// The fields are overwritten with their evaluated text, so every later step uses the
		// resolved values; the arguments and working directory are evaluated only when they are
		// non-empty.
		applicationLocation = this.executionContext.evalParameters(applicationLocation, this);
		if (applicationArguments != null && !applicationArguments.equals("")) {
			applicationArguments = this.executionContext.evalParameters(applicationArguments, this);
		}
		if (applicationWorkingDirectory != null && !applicationWorkingDirectory.equals("")) {
			applicationWorkingDirectory = this.executionContext.evalParameters(applicationWorkingDirectory, this);
		}
		final File externalApplication = new File(applicationLocation);
		// This check runs on the caller's thread, so a missing file fails startTriggered itself
		// before any worker thread exists.
		if (!externalApplication.exists()) {
			throw new FileNotFoundException(iu.getFormattedString(
					"RunExternalApplicationOperation.Exception.FileNotFound", externalApplication.getAbsolutePath()));
		}
		// Resetting to empty means a reference never sees an earlier run's code; the value stays
		// empty if the process is not run or no exit value is read.
		this.executionContext.getExecutionBuiltInParameters()
				.put(new StaticParameter("{last_exit_code}", ""));
		startTriggerThread = new Thread(() -> {
			try {
				// A directory skips the run entirely and is turned into an error by the check
				// below.
				if (externalApplication.isFile()) {
					runExternalApplication();
					waitForIo();
					if (externalApplicationFatalErrorOccurred) {
						addWarning(iu.getString("RunExternalApplicationOperation.Warning.FatalError"));
					} else {
						if (externalApplicationLoadProcess != null) {
							// After a stop or skip interrupted waitForIo, this waits for the killed
							// process to end, and trackFinished then records the stop.
							int exitValue = externalApplicationLoadProcess.waitFor();
							// Zero is logged normally and any other value becomes a warning, both
							// with the same message text.
							if (exitValue != 0) {
								addWarning(iu.getFormattedString("RunExternalApplicationOperation.Log.ExitValue",
										exitValue));
							} else {
								addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.ExitValue",
										exitValue));
							}
							executionContext.getExecutionBuiltInParameters()
									.put(new StaticParameter("{last_exit_code}", "" + exitValue));
						}
					}
				}
				// This runs after the process has finished, so a path that ran but is not reported
				// as executable still ends in ERROR and returns before trackFinished.
				if (!externalApplication.isFile() || !externalApplication.canExecute()) {
					exception = new Exception(iu.getFormattedString(
							"RunExternalApplicationOperation.Exception.NotValidFile", externalApplication.getAbsolutePath()));
					this.executionState = ExecutionState.ERROR;
					return;
				}
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				exception = new Exception(message);
				// The silent stop kills the process and reader threads without calling
				// trackStopped, so the ERROR state set here stands.
				this.executionState = ExecutionState.ERROR;
				stopLoad(true);
				return;
			}

			// Reached only on the success path; both error paths above return first.
			trackFinished();
		});
		startTriggerThread.setName("Selmevik - Operation " + this.getName());
		startTriggerThread.start();
	}

	/**
	 * Collects information from standard output stream
	 * 
	 * @param standardInputReader
	 * @throws IOException
	 */
	public void readOutputStream(BufferedReader standardInputReader) throws IOException {
		// Thread.interrupted clears the flag and is checked only after readLine returns, so a
		// reader blocked in readLine exits only when a line or end of stream arrives.
		String line = "";
		while ((line = standardInputReader.readLine()) != null) {
			if (Thread.interrupted()) {
				return;
			}
			addExecutionLog(line);
		}
	}

	/**
	 * Collects information from standard error stream
	 * 
	 * @param errorReader
	 * @throws IOException
	 */
	public void readErrorStream(BufferedReader errorReader) throws IOException {
		String line;
		while ((line = errorReader.readLine()) != null) {
			if (Thread.interrupted()) {
				return;
			}
			// Blank lines and lines starting with a space are only logged, not added as warnings
			if (line.trim().length() > 0 && !line.startsWith(" ")) {
				addWarning(line);
			}
			// Every stderr line, including blank or indented ones, is written to the logger even
			// when no warning is added.
			LOGGER.warn(line);
		}
	}

	/**
	 * The process is awaited first and the readers are then joined, so all output is recorded
	 * before the exit code is read; an interrupt ends the wait early, and catching the exception
	 * clears the interrupt flag.
	 */
	private void waitForIo() {
		try {
			externalApplicationLoadProcess.waitFor();
			readStandardOutputThread.join();
			readStandardErrorThread.join();
		} catch (InterruptedException e) {
			LOGGER.warn("Thread interrupted");
		}
	}

	public void runExternalApplication() throws IOException, InterruptedException {
		addExecutionLog(
				iu.getFormattedString("RunExternalApplicationOperation.Log.StartingApplication", applicationLocation));
		// The location is passed as a single token; the arguments are split on whitespace with no
		// quoting.
		String command = applicationLocation + " "
				+ applicationArguments;
		// Null makes Runtime.exec use the current process's working directory; an invalid
		// directory is only logged and this fallback is used.
		File activeWorkingDirectory = null;
		if (applicationWorkingDirectory != null && !applicationWorkingDirectory.equals("")) {
			File workingDirectory = new File(applicationWorkingDirectory);
			if (workingDirectory.exists() && workingDirectory.isDirectory()) {
				activeWorkingDirectory = workingDirectory;
			} else {
				addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.NotValidWorkingDirectory",
						workingDirectory.getAbsolutePath()));
			}
		}
		LOGGER.info("Command: " + command);
		// Only the text after the location is tokenized, so a location containing spaces stays one
		// element; for example, location "/opt/tool" and arguments "-a  b" give ["/opt/tool",
		// "-a", "b"].
		StringTokenizer argumentTokens = new StringTokenizer(command.substring(applicationLocation.length()));
		String[] commandArray = new String[argumentTokens.countTokens() + 1];
		commandArray[0] = applicationLocation;
		for (int i = 1; i < commandArray.length; i++) {
			commandArray[i] = argumentTokens.nextToken();
		}
		// A null environment array makes the child inherit this process's environment variables.
		externalApplicationLoadProcess = Runtime.getRuntime().exec(commandArray, null, activeWorkingDirectory);

		LOGGER.info("Application Running");

		BufferedReader standardInputReader = new BufferedReader(
				new InputStreamReader(externalApplicationLoadProcess.getInputStream()));
		BufferedReader errorReader = new BufferedReader(
				new InputStreamReader(externalApplicationLoadProcess.getErrorStream()));
		// Each stream is drained on its own thread so that neither pipe can fill up and block the
		// child; each reader closes its stream in finally.
		readStandardOutputThread = new Thread(() -> {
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
		readStandardOutputThread.setName("Selmevik Run External Application Standard Output Thread");
		readStandardOutputThread.start();

		readStandardErrorThread = new Thread(() -> {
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
		readStandardErrorThread.setName("Selmevik Run External Application Standard Error Thread");
		readStandardErrorThread.start();

	}

	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		// The loop repeats every second while the state is STOPPING, retrying the kill until
		// stopLoad sees the process dead and calls trackStopped.
		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				stopLoad(false);
				try {
					Thread.sleep(1000l);
				} catch (InterruptedException e) {
					LOGGER.warn("Thread interrupted, attempting to stop process", e);
					Thread.currentThread().interrupt();
				}
			}
		});
		thread.setName("Selmevik - Operation " + this.getName() + " Stop request");
		thread.start();
	}

	/**
	 * This does nothing before the process exists; silent callers skip trackStopped, and a
	 * non-silent call reports the stop only if the process is already dead right after
	 * destroyForcibly.
	 */
	private void stopLoad(boolean silent) {
		if (externalApplicationLoadProcess != null) {
			LOGGER.info("Attempting to destroy external application load process");
			try {
				startTriggerThread.interrupt();
			} catch (Exception e) {
				LOGGER.error("Cannot interrupt thread", e);
			}
			try {
				externalApplicationLoadProcess.destroyForcibly();
			} catch (Exception e) {
				LOGGER.error("Cannot destroy external application process", e);
			}
			if (readStandardErrorThread != null) {
				readStandardErrorThread.interrupt();
			}
			if (readStandardOutputThread != null) {
				readStandardOutputThread.interrupt();
			}
			if (!silent) {
				if (!externalApplicationLoadProcess.isAlive()) {
					trackStopped();
				}
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		// Progress is not measurable for an external process, so this always returns 0 and the
		// text form below is used instead.
		return 0;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// The result is empty while the process or either reader is still running, "starting"
		// before the process exists, and "finished" only once all three have ended.
		String result = "";
		if (externalApplicationLoadProcess == null) {
			result = iu.getString("RunExternalApplicationOperation.Progress.StartingApplication");
		} else {
			if (!externalApplicationLoadProcess.isAlive()
					&& readStandardErrorThread != null && readStandardOutputThread != null
					&& !readStandardErrorThread.isAlive()
					&& !readStandardOutputThread.isAlive()) {
				result = iu.getString("RunExternalApplicationOperation.Progress.Finished");
			}
		}
		return result;
	}

}
