/*
 * Downloads the contents of an Azure storage container into a local folder by running the azcopy
 * command-line tool, and turns its output into progress, statistics and warnings. startTriggered
 * does the work on its own thread: it resolves parameters, checks the target folder and SAS token,
 * then calls runExternalApplication, which launches azcopy and starts stdout and stderr reader
 * threads. waitForIo then blocks until the process and every reader thread have ended. The stdout
 * reader updates the percentage, counts and throughput from status lines, and on the first
 * log-file line it starts a thread that tails the azcopy log and reports each downloaded or failed
 * file through itemProcessed. The statistics fields and mimeTypeVolumes are shared across these
 * threads, and stopTriggered destroys the process and interrupts the log reader.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utils.MimeTypeUtils;
import com.selmevik.automate.utils.utils.azure.AzureStorageClient;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AzureContainerDownloadOperationImplementation extends AzureContainerDownloadOperation {

	// Get a logger from LogManager
	private static final LoggerWrapper LOGGER = LogManagerUtils
			.getLogger(AzureContainerDownloadOperation.class);

	// Statistics declared as transient, these are not stored
	private transient long totalFilesDownloaded;
	private transient long totalFilesFailed;
	/**
	 * Keyed by MIME type and recreated on each start; it is written by the log reader thread and
	 * read by getMimeTypeVolumes from other threads, so every access to the map synchronizes on
	 * it.
	 */
	private transient Map<String, MimeTypeVolume> mimeTypeVolumes;
	private transient String stageName;
	private transient Process azCopyProcess;
	/**
	 * Stays false until the first status line is parsed, which switches the progress stage label
	 * from scanning to downloading.
	 */
	private transient boolean downloadStarted;

	// Progress bar updated from stdout parsing
	private transient double azCopyPercentageComplete;
	/**
	 * Comes only from the detailed status line; the simple line resets it to zero, and that hides
	 * throughput from the progress text.
	 */
	private transient double throughputMbps;

	// Threads reading the azcopy output streams and log file
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;
	private transient Thread readLogFileThread;
	/**
	 * Set by the stdout reader when a line begins with "failed to", or by waitForIo for a non-zero
	 * exit; it is rethrown after waitForIo so the operation ends in ERROR.
	 */
	private transient Exception inferredException;

	// Various patterns used to parse output from azcopy
	private Pattern logFilePattern = Pattern.compile("Log file is located at: (.*)");
	/**
	 * For example, "12.5 %, 40 Done, 2 Failed, 10 Pending, 0 Skipped, 52 Total, 2-sec Throughput
	 * (Mb/s): 8.3" yields 12.5 %, 40 downloaded, 2 failed and 8.3 Mb/s.
	 */
	private Pattern detailedPattern = Pattern.compile(
			"^([\\d\\.]+) %, ([\\d]+) Done, ([\\d\\.]+) Failed, [\\d\\.]+ Pending, [\\d\\.]+ Skipped, [\\d\\.]+ Total, 2-sec Throughput \\(Mb\\/s\\): ([\\d\\.]+).*");
	/**
	 * Fallback for status lines that carry only percentage, done and failed counts.
	 */
	private Pattern simplePattern = Pattern.compile("^([\\d\\.]+) %, ([\\d]+) Done, ([\\d\\.]+) Failed.*");
	private Pattern downloadSuccessfull = Pattern.compile(".*DOWNLOADSUCCESSFUL: (.*)");
	/**
	 * Group 1 stops at the next colon after the marker, and the rest of the line is ignored.
	 */
	private Pattern downloadFailed = Pattern.compile(".*FAILED: ([^:]*).*");

	// List of locations to look for azcopy, in order of preference
	private transient List<String> azCopyLocations = new ArrayList<>(Arrays.asList(
			"C:\\Program Files\\Selmevik\\Automate\\bin\\azcopy\\azcopy.exe",
			"C:\\Work\\Dev\\rampiva-for-nuix\\dev-automate\\modules\\automate-installer\\Package\\bin\\azcopy\\azcopy.exe",
			"/opt/selmevik/automate/bin/azcopy"));

	/**
	 * Start execution on a new thread
	 */
	@Override
	protected void startTriggered() throws Exception {

		LOGGER.info("Starting execution");
		// Every failure inside this thread sets exception and executionState to ERROR instead of
		// propagating, because nothing waits on this thread to receive a throw.
		startTriggerThread = new Thread(() -> {

			try {

				AzureStorageClient azureStorageClient = new AzureStorageClient();
				storageAccountSasToken = executionContext.evalProtectedParameter(storageAccountSasToken);
				// The token is appended directly to the container URL in the command line, so it
				// needs a leading "?"; for example, "abc" becomes "?abc".
				if (!storageAccountSasToken.startsWith("?")) {
					storageAccountSasToken = "?" + storageAccountSasToken;
				}
				storageContainerUrl = executionContext.evalParameters(storageContainerUrl, this);
				downloadLocation = executionContext.evalParameters(downloadLocation, this);
				// Counters are reset here so that a rerun does not add to the figures of a
				// previous run.
				mimeTypeVolumes = new HashMap<String, MimeTypeVolume>();
				totalFilesDownloaded = 0;
				totalFilesFailed = 0;
				azCopyPercentageComplete = 0;

				Path downloadLocationPath = Paths.get(downloadLocation);

				// Download location folder, if it exists, must be an empty directory

				if (Files.exists(downloadLocationPath)) {

					// Each rejection here records the message, the exception and ERROR, then
					// returns before azcopy runs and before trackFinished is reached.
					if (!Files.isDirectory(downloadLocationPath)) {
						LOGGER.error("Download location is not a directory");
						String errorMsg = iu.getString(
								"AzureContainerDownloadOperation.Exception.DownloadLocationNotADirectory");
						setErrorMessage(errorMsg);
						exception = new Exception(errorMsg);
						executionState = ExecutionState.ERROR;
						return;
					}

					if (!FileUtils.isDirectoryEmpty(downloadLocationPath)) {
						LOGGER.error("Download location must be empty");
						String errorMsg = iu
								.getString("AzureContainerDownloadOperation.Exception.DownloadLocationNotEmpty");
						setErrorMessage(errorMsg);
						exception = new Exception(errorMsg);
						executionState = ExecutionState.ERROR;
						return;
					}
				}

				// Create the folder if missing

				if (!Files.exists(downloadLocationPath)) {
					Files.createDirectories(downloadLocationPath);
				}

				// Validate the storage account SAS token

				String invalidToken = azureStorageClient.validateStorageAccountSasToken(storageAccountSasToken);
				// A null result means the token passed validation; any other value is the message
				// shown to the user.
				if (invalidToken != null) {
					LOGGER.error(invalidToken);
					setErrorMessage(invalidToken);
					exception = new Exception(invalidToken);
					executionState = ExecutionState.ERROR;
					return;
				}

				// Run azcopy

				runExternalApplication();
				// The totals below are written by the reader threads, so waitForIo must join them
				// before the totals are read.
				waitForIo();

				addExecutionLog(iu.getNumeralString(
						"AzureContainerDownloadOperation.DownloadedNBlobs", totalFilesDownloaded));

				// Failed blobs only add a warning. The operation still succeeds unless an
				// exception was inferred from the output, or azcopy failed with no blob failed.
				if (totalFilesFailed > 0) {
					addWarning(iu.getNumeralString(
							"AzureContainerDownloadOperation.FailedDownloadedNBlobs",
							totalFilesFailed));
				}

				// Throwing routes into the catch below, which turns the failure into the ERROR
				// state.
				if (inferredException != null) {
					throw inferredException;
				}

				// We have finished successfully, fill in statistics and set state to Success
				trackFinished();

			} catch (Exception e) {

				// Unexpected error with the operation, log exception
				LOGGER.error("Operation unchecked exception", e);
				// Any exception, including IOException when azcopy is missing, ends up as a
				// printable message on the operation.
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				exception = new Exception(message);
				executionState = ExecutionState.ERROR;
			}
		});

		// Set the thread name
		startTriggerThread.setName("Selmevik - Operation " + getName());
		// Returns at once; callers observe completion through executionState.
		startTriggerThread.start();
	}

	/**
	 * Execute the external application
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void runExternalApplication() throws IOException, InterruptedException {

		// Find the first existing location from the list
		Path applicationPath = null;

		// The list is checked in order and the first path that exists wins; if none exists, an
		// IOException is thrown to startTriggered.
		for (String location : azCopyLocations) {

			Path locationPath = Paths.get(location);

			if (Files.exists(locationPath)) {
				applicationPath = locationPath;
				break;
			}
		}

		// If application not found then this is a critical error

		if (applicationPath == null) {
			throw new IOException(iu.getString("AzureContainerDownloadOperation.Error.CannotFindAzCopy"));
		}

		addExecutionLog(iu.getString("AzureContainerDownloadOperation.Log.StartingApplication"));

		// Build command line

		List<String> commandLine = new ArrayList<String>();
		commandLine.add(applicationPath.toString());
		commandLine.add("copy");
		// Relies on the "?" prefix that startTriggered added to the token.
		commandLine.add(storageContainerUrl + storageAccountSasToken);
		commandLine.add(downloadLocation);
		// BlobLocal with --recursive copies the whole container tree down; readLogFileStream
		// matches per-file lines in the log written at this level.
		commandLine.add("--from-to=BlobLocal");
		commandLine.add("--recursive");
		commandLine.add("--log-level=INFO");

		// Attach the process to a process builder
		ProcessBuilder builder = new ProcessBuilder(commandLine);
		// The variable is set only in the child process environment; the JVM's own environment is
		// unchanged.
		builder.environment().put("AZCOPY_PARALLEL_STAT_FILES", "true");

		// Start the process
		azCopyProcess = builder.start();
		LOGGER.info("Application Running");

		// Both pipes are drained on separate threads, since a child process can block once an
		// undrained pipe buffer fills.
		BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(azCopyProcess.getInputStream()));
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(azCopyProcess.getErrorStream()));

		// Start the threads reading the output from the external application
		readStandardOutputThread = new Thread(() -> {
			// Read failures become warnings rather than errors, and the reader is closed in
			// finally in every case.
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
		readStandardOutputThread.setName("azcopy stdout");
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
		readStandardErrorThread.setName("azcopy stderr");
		readStandardErrorThread.start();
	}

	/**
	 * Read and parse the azcopy log file to get the actual file statuses
	 * 
	 * @param logFileReader
	 * @throws IOException
	 */
	public void readLogFileStream(BufferedReader logFileReader) throws IOException {

		LOGGER.info("Starting log reader");
		long lines = 0;
		String line;

		// Keep reading while the log has lines or azcopy is still running

		while ((line = logFileReader.readLine()) != null || (azCopyProcess != null && azCopyProcess.isAlive())) {

			// Thread.interrupted also clears the flag; an interrupt from stopTriggered ends the
			// tailing.
			if (Thread.interrupted()) {
				return;
			}

			if (line != null) {

				lines++;

				try {

					Matcher m = downloadSuccessfull.matcher(line);

					if (m.matches()) {
						// The "\\?\" Windows long-path prefix is stripped before the Path is
						// built.
						itemProcessed(Paths.get(m.group(1).replace("\\\\?\\", "")), false);
					}

					m = downloadFailed.matcher(line);

					// Both patterns are tried on every line, independently of each other.
					if (m.matches()) {
						LOGGER.warn("Cannot download file, " + line);
						itemProcessed(Paths.get(m.group(1).replace("\\\\?\\", "").trim()), true);
					}

				} catch (Exception e) {
					// A malformed line, such as an invalid path, is skipped so that one line
					// cannot stop the tailing.
					LOGGER.warn("Cannot handle log line", e);
				}
			}
			else {
				
				// Waits 100 ms per empty read instead of spinning on the file.
				try {
					// no line to process, just wait to not flood the process with file reading attempts
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// we're exiting
					return; 
				}
			}
		}

		LOGGER.info("Finished reading " + lines + " lines from log");
	}

	/**
	 * Parse azcopy output, just to get a handle on the azcopy status
	 * 
	 * @param standardInputReader
	 * @throws IOException
	 */
	public void readOutputStream(BufferedReader standardInputReader) throws IOException {

		// Record any output returned
		LOGGER.info("Starting stdout reader");
		String line = "";

		while ((line = standardInputReader.readLine()) != null) {

			// If interrupted then return
			if (Thread.interrupted()) {
				return;
			}

			boolean match = false;

			// The match is case-insensitive, so "Failed to ..." also counts; a later such line
			// replaces the earlier exception.
			if (line.toLowerCase().startsWith("failed to")) {
				inferredException = new IOException(line);
			}

			// First try to detect a log file
			try {

				Matcher m = logFilePattern.matcher(line);

				if (m.matches()) {

					String logFile = m.group(1);
					LOGGER.info("Detected log file: " + logFile);
					addExecutionLog(iu.getFormattedString("AzureContainerDownloadOperation.Log.AzCopyLog", logFile));

					// Only the first log-file line starts the tailing thread; later ones are just
					// logged.
					if (readLogFileThread == null) {

						readLogFileThread = new Thread(() -> {

							BufferedReader logFileReader = null;

							try {

								logFileReader = Files.newBufferedReader(Paths.get(logFile));
								readLogFileStream(logFileReader);

							} catch (IOException e1) {
								LOGGER.error("Cannot read standard output stream", e1);
								addWarning(iu.getFormattedString("General.Log.ExceptionMessage",
										e1.getLocalizedMessage()));
							} finally {
								try {
									if (logFileReader != null) {
										logFileReader.close();
									}
								} catch (IOException e1) {
									LOGGER.error("Cannot close stream", e1);
								}
							}
						});

						readLogFileThread.start();
					}
				}

			} catch (Exception e) {
				LOGGER.warn("Cannot parse azcopy");
			}

			// Try the detailed pattern
			try {

				// The detailed pattern is tried first, and only it sets match, so the simple
				// pattern runs only when the detailed one did not match.
				Matcher m = detailedPattern.matcher(line);

				if (m.matches()) {
					// azcopy reports 0 to 100, and this stores a fraction: "45.5" becomes 0.455.
					azCopyPercentageComplete = Double.parseDouble(m.group(1)) / 100.0;
					totalFilesDownloaded = Long.parseLong(m.group(2));
					totalFilesFailed = Long.parseLong(m.group(3));
					throughputMbps = Double.parseDouble(m.group(4));
					match = true;
					downloadStarted = true;
				}

			} catch (Exception e) {
				LOGGER.warn("Cannot parse azcopy");
			}

			// Try the simple pattern next
			if (!match) {
				try {

					Matcher m = simplePattern.matcher(line);

					if (m.matches()) {
						azCopyPercentageComplete = Double.parseDouble(m.group(1)) / 100.0;
						totalFilesDownloaded = Long.parseLong(m.group(2));
						totalFilesFailed = Long.parseLong(m.group(3));
						throughputMbps = 0;
						downloadStarted = true;
					}

				} catch (Exception e) {
					LOGGER.warn("Cannot parse azcopy");
				}
			}

			LOGGER.info("azcopy: " + line);
		}

		LOGGER.info("Finished reading stdout");
	}

	/**
	 * Consume the azcopy error stream, adding non-indented lines as warnings
	 * 
	 * @param errorReader
	 * @throws IOException
	 */
	public void readErrorStream(BufferedReader errorReader) throws IOException {

		LOGGER.info("Starting stderr reader");
		String line;

		while ((line = errorReader.readLine()) != null) {

			if (Thread.interrupted()) {
				return;
			}

			// Blank lines are dropped, and indented lines are only logged; every other line
			// becomes a warning.
			if (line.trim().length() > 0) {

				if(!line.startsWith(" ")) {
					addWarning(line);
				}
			}

			LOGGER.warn(line);
		}

		LOGGER.info("Finished reading stderr");
	}

	private void waitForIo() {
		try {
			// Order matters: the process must exit first so that the log reader's loop can end,
			// and all readers are joined before any count is used.
			int exitCode = azCopyProcess.waitFor();
			readStandardOutputThread.join();
			readStandardErrorThread.join();

			if (readLogFileThread != null) {
				readLogFileThread.join();
			}

			// A non-zero exit becomes an error only when no stop was requested, nothing was
			// inferred already and no blob failed. For example, exit 1 with 3 failed blobs gives
			// only the warning, and the operation succeeds.
			if (exitCode != 0 && !stopRequested && inferredException == null && totalFilesFailed == 0) {
				inferredException = new IOException("azcopy exited with code " + exitCode);
			}
		} catch (InterruptedException e) {
			// After an interrupt, the operation goes on with whatever counts were read so far.
			LOGGER.warn("Thread interrupted");
		}
	}

	/**
	 * Stop the operation
	 */
	@Override
	public void stopTriggered() {

		// Stop the azcopy process if running
		stopRequested = true;

		// stopRequested is set before destroy, so the non-zero exit this causes is not turned into
		// an error by waitForIo.
		if (azCopyProcess != null) {
			try {
				azCopyProcess.destroy();
			} catch (Exception e) {
				LOGGER.warn("Cannot stop process", e);
			}
		}

		if (readLogFileThread != null) {
			try {
				// The interrupt ends the log reader whether it is sleeping or between reads.
				readLogFileThread.interrupt();
			} catch (Exception e) {
				LOGGER.warn("Cannot interrupt thread");
			}

		}
	}

	/**
	 * Get the percentage complete based on latest azcopy status
	 */
	@Override
	protected double getPercentageComplete() {
		// Return latest percentage read from azcopy
		return azCopyPercentageComplete;
	}

	/**
	 * Produce a better text description for the current progress
	 */
	@Override
	public String getPrintablePercentageComplete() {

		// Return latest percentage read from azcopy
		String result = "";

		// NaN leaves the percentage out; 0.455 prints as "45.50%".
		double percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		if (downloadStarted) {
			stageName = iu.getString("AzureContainerDownloadOperation.Stage.Downloading");
		}
		else {
			stageName = iu.getString("AzureContainerDownloadOperation.Stage.Scanning");
		}

		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}

		// The parts are appended in this order: percentage, stage, downloaded count, failed count,
		// throughput; each count or rate appears only when it is positive.
		if (totalFilesDownloaded > 0) {
			result += " ";
			result += iu.getNumeralString("AzureContainerDownloadOperation.Progress.FilesProcessed",
					this.totalFilesDownloaded);
		}

		if (totalFilesFailed > 0) {
			result += " / ";
			result += iu.getNumeralString("AzureContainerDownloadOperation.Progress.FilesFailed",
					this.totalFilesFailed);
		}

		if (throughputMbps > 0) {
			result += " / ";
			result += " " + iu.getFormattedString("AzureContainerDownloadOperation.Progress.Throughput",
					String.format("%.2f", throughputMbps));
		}

		return result;
	}

	/**
	 * Called from the log reader thread once per success or failure line; the lowercased file
	 * extension chooses the MIME type.
	 */
	public void itemProcessed(Path destinationPath, boolean failed) {

		String fileExtension = FileUtils.getFileExtension(destinationPath.getFileName().toString()).toLowerCase();
		String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
		iu.getString("MimeType.Stage.download");

		if (!failed) {
			MimeTypeVolume mimeTypeVolume = null;

			// The get-or-create step runs under the lock, so two threads cannot create two volumes
			// for the same type.
			synchronized (mimeTypeVolumes) {
				mimeTypeVolume = mimeTypeVolumes.get(mimeType);
				if (mimeTypeVolume == null) {
					mimeTypeVolume = new MimeTypeVolume();
					mimeTypeVolume.setMimeTypeId(mimeType);
					mimeTypeVolumes.put(mimeType, mimeTypeVolume);
				}
			}

			mimeTypeVolume.incrementAuditedCount();
			mimeTypeVolume.incrementPhysicalCount();
			mimeTypeVolume.incrementItemsCount();

			try {
				// The size is read from the file on disk; if that read fails, the counts stay
				// incremented but no size is added.
				long size = Files.size(destinationPath);

				mimeTypeVolume.addAuditedSize(size);
				mimeTypeVolume.addDigestSize(size);
				mimeTypeVolume.addPhysicalSize(size);
			} catch (IOException e) {
			}
		}

		addOperationRunningLog(iu.getFormattedString("OperationStats.Downloaded", destinationPath));

		// Failed files reach only this tracker and are not added to mimeTypeVolumes.
		trackItemProcessedFailed(mimeType, "download", failed);
	}

	@Override
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		synchronized (mimeTypeVolumes) {
			// Returns a copy taken under the lock, so callers can iterate without holding the
			// lock.
			return new ArrayList<>(mimeTypeVolumes.values());
		}
	}

	@Override
	public long getVolume(WorkflowExecution workflowExecution) {
		// Sums the audited sizes, which are the bytes of successfully downloaded files whose size
		// could be read.
		long volume = 0;

		for (MimeTypeVolume mimeTypeVolume : getMimeTypeVolumes()) {
			volume += mimeTypeVolume.getAuditedSize();
		}

		return volume;
	}

}
