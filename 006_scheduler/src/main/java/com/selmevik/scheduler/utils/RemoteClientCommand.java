/*
 * Holds what one remote client install or uninstall needs for one computer: the collection, the
 * profile resolved from it, the command for the chosen method, and the process, reader threads and
 * log of the run. The call method is left to subclasses. The methods share state and rely on
 * order. createOutputLog opens the log, and remoteProcess and commandStart must be set before the
 * readers and handleThreads run. handleThreads sets processResult, which waitForClient then reads
 * while polling the profile's cached computers.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.collection.ecc.EccComputerDetails;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Computer;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Presence;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

//Helper to track all objects needed during clients remote operation
public abstract class RemoteClientCommand implements Callable<EccComputerDetails> {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RemoteClientCommand.class);

	private SchedulerApplication schedulerApplication;

	final EccComputerDetails computer;
	final EccCollection collection;
	final ClientCommandMethod method;
	final EccProfileModel profile;
	final EccUtils utils;

	final String dataRepositoryId;
	final String command;
	final String password;

	Process remoteProcess;
	Thread standardOutputThread;
	Thread standardErrorThread;

	public File outputLog;
	public FileOutputStream outputStream;

	/**
	 * UTC epoch milliseconds from which waitForClient measures the timeout; while it stays 0, the
	 * elapsed time exceeds any timeout and the polling loop does not run.
	 */
	long commandStart = 0;
	boolean processResult = false;

	RemoteClientCommand(SchedulerApplication schedulerApplication, EccCollection collection,
			EccComputerDetails computer, ClientCommandMethod method, String dataRepositoryId) {
		this.schedulerApplication = schedulerApplication;
		this.computer = computer;
		this.collection = collection;
		this.method = method;
		this.profile = schedulerApplication.getEccProfileResource().getEccProfile(collection.getProfileId());

		// A null agent password becomes empty, so {password} is then replaced with nothing.
		if (this.profile.getRemoteAgentPassword() != null) {
			password = this.profile.getRemoteAgentPassword();
		} else {
			password = "";
		}

		// UNINSTALL takes the uninstall command; INSTALL and any other value take the install
		// command.
		switch (method) {
		case UNINSTALL:
			this.command = profile.getEccUninstallCommand();
			break;
		case INSTALL:
		default:
			this.command = profile.getEccInstallCommand();
			break;
		}
		this.dataRepositoryId = dataRepositoryId;
		this.utils = EccUtils.getInstance(schedulerApplication);
	}

	/**
	 * Every {password} and {computer_name} is replaced. With redacted true, "setup /p {password}
	 * /n {computer_name}" for computer PC01 becomes "setup /p [REDACTED] /n PC01".
	 */
	String getFormattedCommand(boolean redacted) {
		StaticParameter passwordParameter = new StaticParameter("{password}", password);
		StaticParameter computerNameParameter = new StaticParameter("{computer_name}", this.computer.getName());

		return this.command.replace("{password}", redacted ? "[REDACTED]" : passwordParameter.getValue())
				.replace("{computer_name}", computerNameParameter.getValue());
	}

	void updateComputerStatus(String id, JobStatus status) {
		schedulerApplication.getCollectionResource().updateComputerState(collection.getId(), id, status);
	}

	/**
	 * Level 1 maps to INFO, 2 to ERROR, and any other value to WARN. The line gets the current ISO
	 * time and a CRLF ending, for example "<time> ERROR - failed\r\n".
	 */
	String getTimestampedLine(String line, int level) {
		String logLevelStr = "";
		if (level == 1) {
			logLevelStr = "INFO";
		} else if (level == 2) {
			logLevelStr = "ERROR";
		} else {
			logLevelStr = "WARN";
		}
		return String.format("%s %s - %s\r\n", new DateTime().toString(), logLevelStr, line);
	}

	/**
	 * The thread writes each non-blank stdout line at INFO. The interrupt flag is checked only
	 * after a line arrives, so a blocked read ends only when the stream closes.
	 */
	void readOutputStream() throws IOException {
		BufferedReader inputReader = new BufferedReader(new InputStreamReader(this.remoteProcess.getInputStream()));

		standardOutputThread = new Thread(() -> {
			try {
				String line = "";
				while ((line = inputReader.readLine()) != null) {
					if (Thread.interrupted()) {
						break;
					}
					if (line.trim().length() != 0) {
						write(line, 1);
					}
				}
			} catch (IOException e) {
				LOGGER.error("Output stream error", e);
			} finally {
				try {
					inputReader.close();
				} catch (IOException e) {
					LOGGER.error("Failed to close stream", e);
				}
			}
		});
		standardOutputThread
				.setName(this.computer.getName() + " Selmevik ECC Client Remote Installer Standard Output Thread");
		standardOutputThread.start();
	}

	/**
	 * Names the log <computer>-<method>.log in the collection's temp log directory, for example
	 * PC01-install.log. Without that directory, a temp file with that prefix is used. If that
	 * fails too, outputStream stays null and write drops every line. Opening in append mode adds
	 * to an existing file on reruns.
	 */
	void createOutputLog() {
		String baseFolder = utils.getTempCollectionLogDirectory(collection);

		if (baseFolder != null) {
			this.outputLog = Paths.get(baseFolder,
					computer.getName() + "-" + this.method.name().toLowerCase() + ".log").toFile();
		} else {
			try {
				this.outputLog = File.createTempFile(
						computer.getName() + "-" + this.method.name().toLowerCase(),
						".log");
			} catch (IOException e) {
				this.outputLog = null;
			}
		}

		if (this.outputLog != null) {
			try {
				this.outputStream = new FileOutputStream(this.outputLog, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized because both reader threads call it, so each timestamped line is written whole.
	 */
	synchronized void write(String message, int level) throws IOException {
		if (this.outputStream != null) {
			this.outputStream.write(getTimestampedLine(message, level).getBytes(StandardCharsets.UTF_8));
		}
	}

	public File getOutputLog() {
		return this.outputLog;
	}

	void readErrorStream() throws IOException {
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(this.remoteProcess.getErrorStream()));

		standardErrorThread = new Thread(() -> {
			try {
				String line = "";
				while ((line = errorReader.readLine()) != null) {
					if (Thread.interrupted()) {
						break;
					}
					if (line.trim().length() != 0) {
						write(line, 2);
					}
				}
			} catch (IOException e) {
				LOGGER.error("Output stream error", e);
			} finally {
				try {
					errorReader.close();
				} catch (IOException e) {
					LOGGER.error("Failed to close stream", e);
				}
			}
		});
		standardErrorThread
				.setName(this.computer.getName() + " Selmevik ECC Client Remote Installer Standard Error Thread");
		standardErrorThread.start();
	}

	/**
	 * Waits up to the profile timeout in minutes and kills the process if it is still running,
	 * then joins both readers, which end once the process streams close. Any exception, such as an
	 * interrupt, instead kills the process and interrupts the readers. The log stream is closed on
	 * every path.
	 */
	public void handleThreads() {
		try {
			this.processResult = this.remoteProcess.waitFor(this.profile.getTimeout().intValue(), TimeUnit.MINUTES);

			if (!this.processResult) {
				this.remoteProcess.destroyForcibly();
			}

			standardOutputThread.join();
			standardErrorThread.join();
		} catch (Exception e) {
			try {
				if (this.remoteProcess.isAlive()) {
					this.remoteProcess.destroyForcibly();
				}
			} catch (Exception e2) {
				LOGGER.error("Unable to destroy remote process");
			}
			try {
				if (standardErrorThread.isAlive()) {
					standardErrorThread.interrupt();
				}
			} catch (Exception e2) {
				LOGGER.error("Unable to destroy standard error thread");
			}
			try {
				if (standardOutputThread.isAlive()) {
					standardOutputThread.interrupt();
				}
			} catch (Exception e2) {
				LOGGER.error("Unable to destroy standard output thread");
			}
		}
		try {
			outputStream.close();
		} catch (Exception e) {
			LOGGER.error("Failed to close output stream");
		}
	}

	EccComputerDetails waitForClient(EccComputerDetails computer) {

		long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
		// Minutes to milliseconds, for example 10 gives 10 * 60 * 1000 = 600000.
		long timeout = profile.getTimeout().intValue() * 60 * 1000;
		
		boolean computerExists = false;
		String computerName = computer.getName();

		// Polls every 500 ms. A round ends with a warning when the process timed out and the
		// computer is unknown. Otherwise a matching cached computer ends the wait once it is
		// ONLINE for INSTALL, copying its UUID, name and id. For UNINSTALL it ends once the
		// computer is NEAR_LINE or OFFLINE, which marks the job FINISHED.
		while (((currentMillis - commandStart) < timeout)) {
			
			currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
			computerExists = schedulerApplication.getEccProfileResource().computerNameExists(profile.getId(), computerName);
			
			if (!this.processResult && !computerExists) {
				computer.setHasWarning(true);
				return computer;
			}
			
			if (computerExists) {
				for (Computer eccComputer : schedulerApplication.getEccProfileResource()
						.getCachedComputers(profile.getId())) {
					if (eccComputer.getName().equals(computerName)) {
						// Reconnected now, online
						if (this.method == ClientCommandMethod.INSTALL) {
							if (eccComputer.getPresence() == Presence.ONLINE) {
								computer.setEccComputerUUID(eccComputer.getUuid());
								computer.setEccComputerName(eccComputer.getName());
								computer.setEccComputerId(eccComputer.getId());

								computer.setHasWarning(false);

								return computer;
							}
						}
						// Reconnected now, offline, successful uninstall
						else if (this.method == ClientCommandMethod.UNINSTALL) {
							if ((eccComputer.getPresence() == Presence.NEAR_LINE)
									|| (eccComputer.getPresence() == Presence.OFFLINE)) {
								computer.setStatus(JobStatus.FINISHED);
								computer.setHasWarning(false);
								return computer;
							}
						}
					}

				}
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
		
		// After a timeout or interrupt, the warning reflects only whether the computer existed at
		// the last check; it is also set when the loop never ran.
		computer.setHasWarning(!computerExists);

		return computer;
	}
}
