/*
 * Overlays images into a workspace by running an external import client once for each discovered
 * loadfile. startTriggered resolves the connection parameters and the identity field, then finds
 * the loadfiles. It does the rest on a background thread, calling uploadLoadfile for each loadfile
 * in turn. uploadLoadfile starts the process and parses its output on two reader threads, which
 * update the shared counters and failed-line set used for progress and warnings. stopTriggered and
 * stopLoad end a running process from another thread by interrupting the worker and destroying the
 * process.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.WinDPAPIEncyptor;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;
import com.selmevik.workflow.core.utils.relativity.RelativityRestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;

public class RelativityImagesOverlayOperationImplementation extends RelativityImagesOverlayOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityImagesOverlayOperation.class);

	/**
	 * Record count reported by the client for the current loadfile; it stays 0 until the "Loadfile
	 * records count:" line is parsed and is reset to 0 after each loadfile.
	 */
	private transient long linesInScope;
	/**
	 * Line numbers the client reported as failed for the current loadfile; a new set is made
	 * before each upload, and the output reader thread fills it.
	 */
	private transient Set<Integer> lineIdsFailed;
	/**
	 * Highest progress value seen for the current loadfile, written by the output reader thread
	 * and read by the progress methods.
	 */
	private transient AtomicInteger imagesOverlayed = new AtomicInteger();
	private transient String relativityUsername;
	private transient String relativityPassword;
	private transient String relativityWorkspaceId;
	private transient String relativityHostname;
	private transient String relativityEndpointType;
	private transient String relativityImportThreads;
	private transient String relativityImportThreadTimeout;
	private transient String relativityImportThreadRetries;
	private transient List<File> loadfiles;
	/**
	 * Index into loadfiles of the loadfile being processed; after the last one it equals
	 * loadfiles.size().
	 */
	private transient int currentLoadfileId;
	private transient boolean relativityFatalErrorEncountered;
	private transient Process relativityLoadProcess;
	private transient long identityFieldId;

	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;

	@Override
	public void startTriggered() throws Exception {
		// The location may contain parameter placeholders, so it is resolved before it is checked
		// on disk.
		loadfileLocation = executionContext.evalParameters(loadfileLocation, this);

		loadfiles = new ArrayList<File>();

		relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		identityField = executionContext.evalParameters(identityField, this);
		relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
		relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
		relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
		relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}",
				this);

		// The password is read as a protected parameter rather than through evalParameters like
		// the other connection values.
		relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

		File exportLocationFile = new File(loadfileLocation);

		// The location is checked here on the calling thread, so a missing path fails before the
		// worker thread is started.
		if (!exportLocationFile.exists())
			throw new FileNotFoundException(iu
					.getFormattedString("RelativityLoadfileUploadOperation.Exception.LocationNotFound",
							exportLocationFile.getAbsoluteFile()));
		final RelativityRestVersion relativityRestVersion = RelativityRestVersion.REST_V1;

		startTriggerThread = new Thread(() -> {
			try {

				try {
					RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion,
							EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername,
							relativityPassword);

					// NAME resolves the field's numeric id through the REST client, while
					// ARTIFACT_ID parses identityField directly as the id and only confirms that
					// it exists.
					switch (identityFieldType) {
					case NAME:

						addExecutionLog(iu.getFormattedString(
								"RelativityImagesOverlayOperation.Log.IdentifierFieldName", identityField));
						identityFieldId = Long.parseLong(
								relativityRestClient.getFieldId(identityField, relativityWorkspaceId));
						addExecutionLog(iu.getFormattedString(
								"RelativityImagesOverlayOperation.Log.IdentifierFieldId", "" + identityFieldId));
						break;
					case ARTIFACT_ID:
						addExecutionLog(iu.getFormattedString(
								"RelativityImagesOverlayOperation.Log.IdentifierFieldId", "" + identityField));
						identityFieldId = Long.parseLong(identityField);
						// A failed existence check only adds a warning, so the overlay still runs
						// with the parsed id.
						try {
							// this is a check if field exists
							String identityFieldName = relativityRestClient.getFieldName(identityField,
									relativityWorkspaceId, true);
							addExecutionLog(iu.getFormattedString(
									"RelativityImagesOverlayOperation.Log.IdentifierFieldName", identityFieldName));
						} catch (IOException e) {
							addWarning(iu.getFormattedString(
									"RelativityImagesOverlayOperation.Warning.CannotVerifyIdentifierField",
									ExceptionUtils.getExceptionPrintableMessage(e, false)));
						}

						break;
					default:
						throw new NotImplementedException(
								"Identity field identifier type " + identityFieldType + " not supported");
					}
				} catch (RelativityRestException re) {
					// Wrapping as IOException sends REST failures to the Throwable handler below,
					// which sets the ERROR state.
					throw new IOException(
							iu.getFormattedString(
									"RelativityImagesOverlayOperation.Warning.CannotVerifyIdentifierField",
									ExceptionUtils.getExceptionPrintableMessage(re, false)),
							re);
				}

				// A plain file is used as the single loadfile; for a directory, the root and
				// optionally its "Part*" subfolders are searched.
				if (exportLocationFile.isFile()) {
					loadfiles.add(exportLocationFile);
				} else if (exportLocationFile.isDirectory()) {
					List<File> candidateFolders = new ArrayList<>();
					candidateFolders.add(exportLocationFile);

					if (detectExportInParts) {
						addExecutionLog(
								iu.getString("RelativityLoadfileUploadOperation.Log.DetectExportInParts"));
						// Only direct subfolders whose names start with "Part" are added, after
						// the root folder, in the order listFiles returns them.
						for (File folder : exportLocationFile.listFiles()) {
							if (folder.isDirectory() && folder.getName().startsWith("Part")) {
								candidateFolders.add(folder);
							}
						}
					}

					// main folder and then all folders below
					for (File folder : candidateFolders) {
						// folder loadfile.opt
						File candidateLoadfile = new File(folder.getAbsolutePath() + "/loadfile.opt");
						if (candidateLoadfile.exists()) {
							addExecutionLog(iu.getFormattedString(
									"RelativityLoadfileUploadOperation.Log.DetectedLoadfile",
									candidateLoadfile.getAbsolutePath()));
							loadfiles.add(candidateLoadfile);
						}
						// folder loadfile_1.opt, loadfile_2.opt etc
						for (int loadfileId = 1; loadfileId < (999999); loadfileId++) {
							candidateLoadfile = new File(folder.getAbsolutePath() + "/loadfile_" + loadfileId + ".opt");
							if (candidateLoadfile.exists()) {
								addExecutionLog(iu.getFormattedString(
										"RelativityLoadfileUploadOperation.Log.DetectedLoadfile",
										candidateLoadfile.getAbsolutePath()));
								loadfiles.add(candidateLoadfile);
							} else {
								break;
							}
						}
					}
				}

				// With no loadfiles the method sets the error and returns before trackFinished is
				// called.
				if (loadfiles.size() == 0) {
					exception = new Exception(
							iu.getFormattedString(
									"RelativityLoadfileUploadOperation.Exception.NoLoadfilesFoundAt",
									exportLocationFile.getAbsoluteFile()));
					executionState = ExecutionState.ERROR;
					return;
				}

				// encrypt relativity password before it is passed on the command line
				try {
					// If encryption fails, only a warning is logged and the value read from the
					// parameter is passed on unchanged.
					relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
				} catch (IOException e) {
					LOGGER.warn("Cannot encrypt password", e);
				}

				currentLoadfileId = 0;

				for (File loadfile : loadfiles) {
					// The per-loadfile counters are reset before each upload, so progress and
					// failure counts describe only that loadfile.
					imagesOverlayed = new AtomicInteger(0);
					lineIdsFailed = new HashSet<Integer>();
					relativityFatalErrorEncountered = false;

					uploadLoadfile(loadfile.getAbsolutePath());

					// The warning is chosen by whether a fatal error line was seen; in both cases
					// it carries the number of failed line ids.
					if (lineIdsFailed.size() > 0 || relativityFatalErrorEncountered) {
						if (relativityFatalErrorEncountered)
							addWarning(iu.getNumeralString(
									"RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativityError",
									lineIdsFailed.size()));
						else
							addWarning(iu.getNumeralString(
									"RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativity",
									lineIdsFailed.size()));
					}

					// Resetting to 0 lets readOutputStream accept the record count of the next
					// loadfile, because it only stores a count while the value is 0.
					linesInScope = 0;

					currentLoadfileId++;
				}
			} catch (InterruptedException e) {
				LOGGER.error("Aborting operation");
				// An interrupt comes from stopLoad, so the process is destroyed; the state becomes
				// ERROR only if no stop was requested.
				stopLoad();
				if (!stopRequested)
					executionState = ExecutionState.ERROR;
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);

				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				// remove exposure of sensitive details such as password
				if (message != null && relativityPassword != null) {
					// Every occurrence of the current password value is masked before the message
					// is stored in the exception.
					message = message.replace(relativityPassword, "**********");
				}

				exception = new Exception(message);
				executionState = ExecutionState.ERROR;

				return;
			}
			trackFinished();
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Parses each line of the client's standard output for progress, failed line numbers, fatal
	 * errors, the record count, the transfer mode and unmapped fields; each line is also logged.
	 */
	private void readOutputStream(BufferedReader standardInputReader) throws IOException {
		String line;
		int lastObservedProgress = 0;

		boolean fatalErrorEncountered = false;

		String notMapped = "[NOT MAPPED";
		String ignoreNotMapped = "Source field [parent folder identifier]";

		Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
		Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
		Pattern totalLinesPattern = Pattern.compile("Loadfile records count: (\\d+)");
		Pattern transferModePattern = Pattern
				.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
		boolean transferModePatternPrinted = false;

		while ((line = standardInputReader.readLine()) != null) {
			LOGGER.info(line);

			// progress lines, e.g. [Progress Info: 5880]
			Matcher m = progressPattern.matcher(line);
			if (m.find()) {
				try {
					lastObservedProgress = Integer.parseInt(m.group(1));
					// Taking the maximum keeps the counter from going down if a smaller progress
					// value arrives later, while lastObservedProgress keeps the latest value.
					imagesOverlayed.set(Math.max(imagesOverlayed.get(), Integer.parseInt(m.group(1))));
				} catch (Exception e) {
					LOGGER.warn("Cannot extract progress from line", e);
				}
			}

			// line errors
			m = errorLinePattern.matcher(line);
			if (m.find()) {
				try {
					int lineId = Integer.parseInt(m.group(1));
					lineIdsFailed.add(lineId);
				} catch (Exception e) {
					LOGGER.warn("Cannot extract line with error", e);
				}
			}

			if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:")
					|| line.contains("fatal error: ")) {
				// On the first fatal line, every line from the last progress value up to the
				// record count is marked failed; with progress 40 and 100 records, ids 40 through
				// 99 are added, which is 60 ids.
				if (!fatalErrorEncountered) {
					// this should be treated as if all lines up from lastObservedProgress to
					// linesInScope failed
					for (int lineId = lastObservedProgress; lineId < linesInScope; lineId++) {
						lineIdsFailed.add(lineId);
					}

					fatalErrorEncountered = true;
					relativityFatalErrorEncountered = true;

					addWarning(iu.getFormattedString(
							"RelativityLoadfileUploadOperation.Warning.LoadingToRelativityFatalErrors",
							line.substring(line.indexOf(':'))));
				} else {
					// Later fatal lines only add a warning with the text from the first colon
					// onward.
					addWarning(line.substring(line.indexOf(':')));
				}
			}

			if (line.startsWith("Loadfile records count:")) {
				// extract total records
				m = totalLinesPattern.matcher(line);
				if (m.find()) {
					try {
						// Only the first record count is kept; a second count line in the same
						// loadfile is logged as a duplicate.
						if (linesInScope == 0) {
							linesInScope = Long.parseLong(m.group(1));
							addExecutionLog(iu.getNumeralString("RelativityImagesOverlayOperation.Log.ImagesCount",
									linesInScope));
						} else {
							LOGGER.warn("Duplicate records in overlay found in line " + line);
						}
					} catch (Exception e) {
						LOGGER.warn("Cannot extract lines in scope", e);
					}
				}
			}

			if (!transferModePatternPrinted) {
				m = transferModePattern.matcher(line);
				if (m.find()) {
					addExecutionLog(iu.getFormattedString(
							"RelativityLoadfileUploadOperation.Log.RelativityTransferMode", m.group(1)));
					transferModePatternPrinted = true;
				}
			}

			// Unmapped-field lines become transient warnings, except those about the parent folder
			// identifier source field.
			if (line.contains(notMapped) && !line.contains(ignoreNotMapped)) {
				addTransientWarning(line, false);
			}
		}
	}

	/**
	 * Non-blank stderr lines that do not start with a space become warnings, so indented
	 * continuation lines are only logged; every line is logged as a warning.
	 */
	private void readErrorStream(BufferedReader errorReader) throws IOException {
		String line;

		while ((line = errorReader.readLine()) != null) {
			if (line.trim().length() > 0 && !line.startsWith(" ")) {
				addWarning(line);
			}
			LOGGER.warn(line);
		}
	}

	/**
	 * Builds the client command line, starts the process, drains its stdout and stderr on two
	 * threads, and returns only after the process has exited and both readers have finished.
	 */
	private void uploadLoadfile(String loadfileLocation)
			throws IOException, InterruptedException, ParameterException {
		addExecutionLog(iu.getFormattedString("RelativityImagesOverlayOperation.Log.OverlayLoadfile", loadfileLocation));

		String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
		String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);

		List<String> command = new ArrayList<String>();
		// The executable path depends on the resolved client version parameter.
		command.add("C:\\Program Files\\Selmevik\\Automate\\bin\\RelativityClient\\Versions\\"
				+ relativityClientVersion + "\\bin\\RelativityClient.exe");
		command.add("imageImport");
		command.add(relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint);
		command.add(relativityUsername);
		command.add(relativityPassword);
		command.add("none");
		command.add("none");
		command.add(loadfileLocation);
		command.add(relativityWorkspaceId);
		command.add(identityField);
		command.add(relativityImportThreads); // number of threads
		command.add(relativityImportThreadTimeout); // number of seconds
		command.add(relativityImportThreadRetries); // number of retries of thread
		// The arguments are positional, so their order must match what the client expects.
		command.add(String.valueOf(stripSuffixFromFirstPage));

		// each value is passed to the process as a separate argument

		String commandLine = String.join(" ", command);
		// The logged copy replaces the password argument with a marker.
		LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));
		// Passing an array gives each element to the process as its own argument, so values that
		// contain spaces are not split.
		relativityLoadProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));

		BufferedReader standardInputReader = new BufferedReader(
				new InputStreamReader(relativityLoadProcess.getInputStream()));
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

		// Both streams are read at the same time on separate threads, so the process does not
		// block on a full output pipe while the other stream is being read.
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
		readStandardOutputThread.setName("Selmevik Relativity Standard Output Thread");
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
		readStandardErrorThread.setName("Selmevik Relativity Standard Error Thread");
		readStandardErrorThread.start();

		// Joining the reader threads after waitFor ensures lineIdsFailed and the fatal flag are
		// final before the caller checks them.
		relativityLoadProcess.waitFor();
		readStandardOutputThread.join();
		readStandardErrorThread.join();
	}

	@Override
	public void stopTriggered() {
		LOGGER.info("Stop triggered");

		// A helper thread retries stopLoad once a second for as long as the state remains
		// STOPPING.
		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				stopLoad();

				try {
					Thread.sleep(1000); // pause for a second between attempts
				} catch (InterruptedException e) {
				}
			}
		});

		thread.setName("Selmevik - Operation " + getName() + " Stop request");
		thread.start();

	}

	private void stopLoad() {
		// on stop - make sure relativityLoadProcess finishes
		if (relativityLoadProcess != null) {
			LOGGER.info("Attempting to destroy Relativity load process");

			try {
				// Interrupting the worker makes its blocking wait throw InterruptedException,
				// which takes it to the abort handler.
				startTriggerThread.interrupt();
			} catch (Exception e) {
				LOGGER.error("Cannot interrupt thread", e);
			}

			try {
				relativityLoadProcess.destroyForcibly();
			} catch (Exception e) {
				LOGGER.error("Cannot destroy Relativity load process", e);
			}

			// and if the process has ended - track this
			if (!relativityLoadProcess.isAlive()) {
				trackStopped();
			}
		}
	}

	private double getPartPercentageComplete() {
		if (linesInScope == 0) {
			// A small positive value is returned before the record count is known, instead of 0.
			return 0.0001;
		}

		double result = ((double) imagesOverlayed.get()) / linesInScope;
		if(LOGGER.isDebugEnabled())
			LOGGER.debug(result + "\tPart " + currentLoadfileId + "\t" + linesInScope + "\t" + imagesOverlayed.get());

		return result;
	}

	@Override
	protected double getPercentageComplete() {
		if (loadfiles.size() > 0) {
			// Finished loadfiles count as whole units, plus the fraction of the current one; with
			// 3 loadfiles, index 1 and half done, (0.5 + 1) / 3 = 0.5.
			return (getPartPercentageComplete() + currentLoadfileId) / loadfiles.size();
		} else {
			return 0.0;
		}
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();

		// only show percentage if enough data or not indeterminate
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (result.length() > 0) {
			result += " / ";
		}

		int loadfileIndex = currentLoadfileId;
		// The bounds check covers the state after the last loadfile, when currentLoadfileId equals
		// the list size.
		if (loadfiles != null && loadfiles.size() > 1 && loadfileIndex < loadfiles.size()) {
			File currentLoadfile = loadfiles.get(loadfileIndex);

			// show part names only if there are more than one loadfile
			result += currentLoadfile.getParentFile().getName() + " / ";
		}

		// Until the record count is parsed, a parsing message is shown instead of the processed
		// count.
		if (linesInScope == 0) {
			result += iu.getString("RelativityLoadfileUploadOperation.Progress.ParsingLoadfile");
		} else if (imagesOverlayed != null) {
			result += iu.getNumeralString("RelativityImagesOverlayOperation.Progress.LoadingProcessed",
					imagesOverlayed.get());
		}

		return result;
	}
}
