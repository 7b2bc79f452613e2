/*
 * Overlays a CSV load file onto a Relativity workspace by running an external RelativityClient.exe
 * import and watching its output. startTriggered resolves workflow parameters on the calling
 * thread. A worker thread then writes a temporary JSON settings file, calls loadOverlay and
 * deletes the file. loadOverlay starts the process and two reader threads; readOutputStream parses
 * the progress, the record count and the failed line numbers into fields that
 * getPercentageComplete and getPrintablePercentageComplete read while the load runs. stopTriggered
 * and stopLoad kill the process when the operation is stopped.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.WinDPAPIEncyptor;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelativityCsvOverlayOperationImplementation extends RelativityCsvOverlayOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCsvOverlayOperation.class);
	/**
	 * Total record count reported by the client. It stays 0 until a "Loadfile records count:" line
	 * is parsed, and the progress methods treat 0 as still parsing.
	 */
	private transient long linesInScope;
	/**
	 * Line numbers from "error: line: N" output. Because this is a set, a line reported twice
	 * counts once in the final warning.
	 */
	private transient Set<Integer> lineIdsFailed;
	/**
	 * Highest progress value seen so far. It is atomic because the standard output reader thread
	 * writes it while the progress methods read it from other threads.
	 */
	private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();
	private transient String relativityUsername;
	private transient String relativityPassword;
	private transient String relativityWorkspaceId;
	private transient String relativityHostname;
	private transient String relativityEndpointType;
	private transient String relativityImportThreads;
	private transient String relativityImportThreadTimeout;
	private transient String relativityImportThreadRetries;
	private transient String relativityPatchInvalidEntries;
	/**
	 * Handle to the running client process, kept so stopLoad can kill it from the stop thread or
	 * from the interrupt handler.
	 */
	private transient Process relativityLoadProcess;
	private transient File settingsFile;
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;
	
	@Override
	public void startTriggered() throws Exception 
	{
		// The overlay file is checked before any thread starts, so a missing file fails
		// startTriggered itself rather than the worker thread.
		overlayLocation = executionContext.evalParameters(overlayLocation, this);
		File exportLocationFile = new File(overlayLocation);
		if (exportLocationFile.exists() == false) {
			throw new FileNotFoundException(iu.getFormattedString("RelativityCsvOverlayOperation.Exception.FileNotFound", exportLocationFile.getAbsoluteFile()));
		}
		relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
		relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
		relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
		relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
		relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
		relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
		// The protected password is resolved separately and then passed through WinDPAPIEncyptor.
		// If that throws IOException, only a warning is logged and the resolved value is kept as
		// is.
		relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
		try {
			relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
		} 
		catch (IOException e) {
			LOGGER.warn("Cannot encrypt password", e);
		}
		// Reset so that a repeated run starts its progress counter at zero.
		itemsLoadedMetadata = new AtomicInteger(0);
		startTriggerThread = new Thread(() -> {
			try {
				lineIdsFailed = new HashSet<Integer>();
				settingsFile = File.createTempFile("SelmevikRelativitySettings", ".json");
				BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(settingsFile.toPath()), StandardCharsets.UTF_8));
				// Fixed import settings for the client: overlay mode, no completion email, and
				// text field values taken as file paths.
				bufferedWriter.write("{\"OverwriteMode\":\"Overlay\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}");
				bufferedWriter.close();
				loadOverlay(overlayLocation);
				// The settings file is deleted right after the load, and again in the finally
				// block, which also covers a failed load. On an already removed file the second
				// delete only returns false.
				try {
					settingsFile.delete();
				}catch (Exception e) {
					LOGGER.warn("Cannot delete temporary file", e);
				}
				// Failed lines do not fail the operation. They produce one warning carrying the
				// count, e.g. 3 failed lines give a warning numbered 3.
				if (lineIdsFailed.size() > 0) {
					addWarning(iu.getNumeralString("RelativityCsvOverlayOperation.Warning.OverlayNotFullyLoaded", lineIdsFailed.size()));
				}
			}catch (InterruptedException e) {
				LOGGER.error("Aborting operation");
				stopLoad();
				if (!stopRequested)
					executionState = ExecutionState.ERROR;
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				// The password, in the form passed on the command line, is masked in the message
				// before it is stored as the operation exception.
				if(message != null && relativityPassword != null) {
					message = message.replace(relativityPassword, "**********");
				}
				exception = new Exception(message);
				executionState = ExecutionState.ERROR;
				// Returning here skips trackFinished so the operation stays in ERROR; the finally
				// block still removes the settings file.
				return;
			} finally {
				try {
					if (settingsFile != null) {
						settingsFile.delete();
					}
				}catch (Exception e) {
					LOGGER.warn("Cannot delete temporary file", e);
				}
			}
			// Reached after normal completion and also after an interrupt, because that catch does
			// not return.
			trackFinished();
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}
	/**
	 * Runs on its own thread until the standard output stream ends. Each line is logged, then
	 * checked against every pattern in turn, so one line can update several fields.
	 */
	private void readOutputStream(BufferedReader standardInputReader) throws IOException {
		String line;
		final String notMapped = "[NOT MAPPED";
		final String ignoreNotMapped = "Source field [parent folder identifier]";
		
		// The optional space lets both "[Progress Info: 42" and "[Progress Info:42" match.
		Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
		Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
		Pattern totalLinesPattern = Pattern.compile("Loadfile records count: (\\d+)");
		Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
		boolean transferModePatternPrinted = false;
		while ((line = standardInputReader.readLine()) != null) {
			LOGGER.info(line);
			Matcher progressMatcher = progressPattern.matcher(line);
			if (progressMatcher.find()) {
				try {
					// Only the maximum is kept, so progress never goes backwards. After 150, a
					// later "[Progress Info: 120" leaves the count at 150.
					itemsLoadedMetadata.set(Math.max(itemsLoadedMetadata.get(), Integer.parseInt(progressMatcher.group(1))));
				} catch (Exception e) {
					LOGGER.warn("Cannot extract progress from line", e);
				}
			}
			Matcher errorMatcher = errorLinePattern.matcher(line);
			if (errorMatcher.find()) {
				try {
					int lineId = Integer.parseInt(errorMatcher.group(1));
					lineIdsFailed.add(lineId);
				} catch (Exception e) {
					LOGGER.warn("Cannot extract line with error", e);
				}
			}
			// Client exception lines become operation warnings but do not stop the load.
			if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:")) {
				addWarning(line);
			}
			
			if (line.startsWith("Loadfile records count:")) {
				Matcher totalRecordsMatcher = totalLinesPattern.matcher(line);
				if (totalRecordsMatcher.find()) {
					try {
						// Only the first count is kept; any later count line is logged as a
						// duplicate and ignored.
						if (linesInScope == 0) {
							linesInScope = Long.parseLong(totalRecordsMatcher.group(1));
							addExecutionLog(iu.getNumeralString("RelativityCsvOverlayOperation.Log.LinesCount", linesInScope));
						}else {
							LOGGER.warn("Duplicate records in overlay found in line " + line);
						}
					}catch (Exception e) {
						LOGGER.warn("Cannot extract lines in scope", e);
					}
				}
			}
			// The transfer mode goes into the execution log once, taken from the first matching
			// line.
			if (transferModePatternPrinted == false) {
				Matcher transferModeMatcher = transferModePattern.matcher(line);
				if (transferModeMatcher.find() == true) {
					addExecutionLog(iu.getFormattedString("RelativityCsvOverlayOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
					transferModePatternPrinted = true;
				}
			}
			
			// Unmapped-field notices become transient warnings, except the notice about the parent
			// folder identifier, which is skipped.
			if (line.contains(notMapped) && line.contains(ignoreNotMapped) == false) {
				addTransientWarning(line, false);
			}
		}
	}
	/**
	 * Every standard error line is logged. Only non-blank lines that do not start with a space
	 * become warnings, so indented continuation lines such as stack frames are logged without
	 * being shown.
	 */
	private void readErrorStream(BufferedReader errorReader) throws IOException {
		String line;
		while ((line = errorReader.readLine()) != null) {
			if (line.trim().length() > 0 && line.startsWith(" ") == false) {
				addWarning(line);
			}
			LOGGER.warn(line);
		}
	}
	/**
	 * Builds the client command, runs it, and blocks until the process and both reader threads
	 * have finished.
	 */
	private void loadOverlay(String overlayLocation) throws IOException, InterruptedException, ParameterException {
		addExecutionLog(iu.getFormattedString("RelativityCsvOverlayOperation.Log.OverlayLocation", overlayLocation));
		String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
		String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);
		// The arguments are positional, so their order must match what the client expects. An
		// empty mapping location is passed as "none", and the settings file must already exist at
		// this point.
		String[] command = new String[] {
				"C:\\Program Files\\Selmevik\\Automate\\bin\\RelativityClient\\Versions\\" + relativityClientVersion
						+ "\\bin\\RelativityClient.exe",
				"import",
				relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint,
				relativityUsername,
				relativityPassword,
				(relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none"),
				settingsFile.getAbsolutePath(),
				overlayLocation,
				relativityWorkspaceId,
				"0",
				relativityImportThreads,
				relativityImportThreadTimeout,
				relativityImportThreadRetries,
				relativityPatchInvalidEntries
		};
		String commandLine = String.join(" ", command);
		// The password is a plain command argument, so it is replaced before the command line is
		// logged.
		LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));
		relativityLoadProcess = Runtime.getRuntime().exec(command);

		// Both pipes are drained on separate threads, so the child cannot block on a full output
		// or error buffer while waitFor is waiting.
		BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

		readStandardOutputThread = new Thread(() -> {
			try {
				readOutputStream(standardInputReader);
			}catch (IOException e) {
				LOGGER.error("Cannot read standard output stream", e);
				addWarning(e.getLocalizedMessage());
			}finally {
				try {
					standardInputReader.close();
				}catch (IOException e) {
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
				addWarning(e.getLocalizedMessage());
			}finally {
				try {
					errorReader.close();
				}catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardErrorThread.setName("Selmevik Relativity Standard Error Thread");
		readStandardErrorThread.start();
		// A non-zero exit code is only a warning. Per-line failures come from the parsed output.
		int returnCode = relativityLoadProcess.waitFor();
		// Joining after waitFor makes sure every output line, and so every failed line number, is
		// parsed before the caller counts failures.
		readStandardOutputThread.join();
		readStandardErrorThread.join();
		if (returnCode != 0) {
			addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredErrorCode", returnCode));
		}
	}

	@Override
	public void stopTriggered() {
		LOGGER.info("Stop triggered");
		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				stopLoad();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
			}
		});
		thread.setName("Selmevik - Operation " + getName() + " Stop request");
		thread.start();
	}
	/**
	 * Does nothing before the process has started. trackStopped is called only once the process is
	 * seen as no longer alive.
	 */
	private void stopLoad() {
		if(relativityLoadProcess != null) {
			LOGGER.info("Attempting to destroy Relativity load process");
			try {
				relativityLoadProcess.destroyForcibly();
			}catch (Exception e) {
				LOGGER.error("Cannot destroy Relativity load process", e);
			}	
			if (relativityLoadProcess.isAlive() == false) {
				trackStopped();
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		// A small non-zero value is returned until the record count is known. After that the
		// result is items loaded over total records, e.g. 250 of 1000 gives 0.25.
		if(linesInScope == 0) {
			return 0.0001;
		}
		return ((double)itemsLoadedMetadata.get() / (double)linesInScope);
	}

	@Override
	public String getPrintablePercentageComplete() {
		// The result is the formatted percentage, " / ", and a stage text. The stage text is the
		// parsing message while linesInScope is 0, and afterwards the loading message with the
		// current item count.
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		if(Double.isNaN(percentageComplete) == false) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if (result.length() > 0) {
			result += " / ";
		}
		
		if (linesInScope == 0) {
			result += iu.getString("RelativityCsvOverlayOperation.Progress.ParsingOverlay");
		} else {
			if (itemsLoadedMetadata != null) {
				result += iu.getNumeralString("RelativityCsvOverlayOperation.Progress.LoadingItems", itemsLoadedMetadata.get());
			}
		}
		return result;
	}
	
}
