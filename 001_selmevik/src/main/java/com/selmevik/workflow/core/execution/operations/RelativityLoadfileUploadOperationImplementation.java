/*
 * Uploads one or more loadfiles to a Relativity workspace by running an external client executable
 * once per loadfile on a background worker thread. startTriggered resolves the workflow parameters
 * on the caller's thread. The worker then finds the loadfiles, writes a temporary JSON settings
 * file for each one and calls uploadLoadfile, which starts the process and two reader threads that
 * parse its output. Those readers update shared fields (linesInScope, itemsLoadedMetadata,
 * lineIdsFailed, relativityFatalErrorEncountered), which the progress methods and the per-loadfile
 * warnings then read. stopTriggered and stopLoad end a run by killing the process and interrupting
 * the worker.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.WinDPAPIEncyptor;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.utils.relativity.RelativityUtils;
import com.selmevik.workflow.core.utils.relativity.mapping.Field;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelativityLoadfileUploadOperationImplementation extends RelativityLoadfileUploadOperation
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityLoadfileUploadOperation.class);

	/**
	 * Record count the client reports for the current loadfile; zero means no count has been seen
	 * yet, and it is reset to zero after each loadfile so the next count is accepted.
	 */
	private transient long linesInScope;
	/**
	 * Distinct line numbers reported as failed for the current loadfile; recreated for each
	 * loadfile, and filled with a whole range when a fatal error is seen.
	 */
	private transient Set<Integer> lineIdsFailed;
	/**
	 * Highest progress count seen in the client's output for the current loadfile; replaced with a
	 * fresh zero counter for each loadfile.
	 */
	private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();

	private transient String relativityUsername;
	private transient String relativityPassword;
	private transient String relativityWorkspaceId;
	private transient String relativityFolderId;
	private transient String relativityHostname;
	private transient String relativityEndpointType;
	private transient String relativityImportThreads;
	private transient String relativityImportThreadTimeout;
	private transient String relativityImportThreadRetries;
	private transient String relativityPatchInvalidEntries;
	private transient File settingsFile;
	private transient List<File> loadfiles;

	/**
	 * Zero-based index into loadfiles of the loadfile being uploaded, which is also the number of
	 * loadfiles already finished when progress is computed.
	 */
	private transient int currentLoadfileId;

	/**
	 * Set by the output reader on the first fatal line, and used afterwards to choose which
	 * warning text is reported.
	 */
	private transient boolean relativityFatalErrorEncountered;

	/**
	 * Replaced for each loadfile; stopLoad treats null as meaning no process has been started yet.
	 */
	private transient Process relativityLoadProcess;

	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;

	@Override
	public void startTriggered() throws Exception
	{
		loadfileLocation = executionContext.evalParameters(loadfileLocation, this);
		loadfiles = new ArrayList<>();
		relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		relativityFolderId = executionContext.evalParameters("{relativity_folder_id}", this);
		relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
		relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
		relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
		relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
		relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
		relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);

		relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

		File exportLocationFile = new File(loadfileLocation);

		// Checked before the worker starts, so a missing location throws to the caller instead of
		// setting the ERROR state.
		if (!exportLocationFile.exists())
			throw new FileNotFoundException(iu.getFormattedString("RelativityLoadfileUploadOperation.Exception.LocationNotFound", exportLocationFile.getAbsoluteFile()));

		// Failures inside the worker are stored in exception and executionState rather than
		// thrown, because no caller is waiting on this thread.
		startTriggerThread = new Thread(() ->
		{
			try
			{
				if (exportLocationFile.isFile())
				{
					loadfiles.add(exportLocationFile);
				}
				else if (exportLocationFile.isDirectory())
				{
					// Candidates are the location itself plus, when detection is enabled, each
					// direct subfolder whose name starts with "Part".
					List<File> candidateFolders = new ArrayList<>();
					candidateFolders.add(exportLocationFile);

					if (detectExportInParts)
					{
						addExecutionLog(iu.getString("RelativityLoadfileUploadOperation.Log.DetectExportInParts"));
						// Subfolders are visited in whatever order listFiles returns, and the File
						// API does not promise that order is sorted.
						for (File folder : exportLocationFile.listFiles())
							if (folder.isDirectory() && folder.getName().startsWith("Part"))
								candidateFolders.add(folder);
					}

					for (File folder : candidateFolders)
					{
						// In each folder, loadfile.dat is taken first, then loadfile_1.dat,
						// loadfile_2.dat and so on.
						File candidateLoadfile = new File(folder.getAbsolutePath() + "/loadfile.dat");
						if (candidateLoadfile.exists())
						{
							addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.DetectedLoadfile", candidateLoadfile.getAbsolutePath()));
							loadfiles.add(candidateLoadfile);
						}

						// The numbered scan stops at the first gap. If loadfile_1 and loadfile_3
						// exist but loadfile_2 does not, only loadfile_1 is added. Numbered files
						// are found whether or not loadfile.dat exists.
						for (int loadfileId = 1; loadfileId < 999999; loadfileId++)
						{
							candidateLoadfile = new File(folder.getAbsolutePath() + "/loadfile_" + loadfileId + ".dat");
							if (candidateLoadfile.exists())
							{
								addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.DetectedLoadfile", candidateLoadfile.getAbsolutePath()));
								loadfiles.add(candidateLoadfile);
							}
							else
							{
								break;
							}
						}
					}
				}

				// Finding no loadfile ends the thread in ERROR without reaching trackFinished.
				if (loadfiles.size() == 0)
				{
					exception = new Exception(iu.getFormattedString("RelativityLoadfileUploadOperation.Exception.NoLoadfilesFoundAt", exportLocationFile.getAbsoluteFile()));
					executionState = ExecutionState.ERROR;
					return;
				}

				//Encrypt the password before it is passed on the command line
				try
				{
					// On IOException only a warning is logged, and the password keeps the value it
					// was evaluated to.
					relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
				}
				catch (IOException e)
				{
					LOGGER.warn("Cannot encrypt password", e);
				}

				currentLoadfileId = 0;

				for (File loadfile : loadfiles)
				{
					// Per-loadfile state is reset here so that counts and failures from one
					// loadfile do not carry over into the next.
					itemsLoadedMetadata = new AtomicInteger(0);

					// A sibling folder named NATIVE next to the loadfile marks the export as
					// containing native files.
					boolean exportFileTypeNative = new File(loadfile.getParentFile().getAbsolutePath() + "/NATIVE").exists();

					lineIdsFailed = new HashSet<>();
					relativityFatalErrorEncountered = false;

					String nativeSettings = "\"NativeCopyMode\":\"CopyFiles\",";
					boolean customNativeSettings = false;
					String relativityNativeCopyModeParameterName = "{relativity_native_copy_mode}";
					String relativityNativeCopyMode = executionContext.evalParameters(relativityNativeCopyModeParameterName, this);
					// A result equal to the placeholder text is treated as the parameter not being
					// set, which keeps the default copy mode CopyFiles.
					if (!relativityNativeCopyMode.equals(relativityNativeCopyModeParameterName))
					{
						customNativeSettings = true;
						nativeSettings = "\"NativeCopyMode\":\"" + relativityNativeCopyMode + "\",";
						addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityNativeCopyMode", relativityNativeCopyMode));
					}

					boolean useNativeFiles = true;
					// With a mapping file, native settings are included only if it maps a field
					// named "File". If parsing fails, the error is logged and useNativeFiles stays
					// true. Without a mapping file, native settings are included when a NATIVE
					// folder exists or a copy mode was set.
					if (relativityMappingLocation.length() > 0)
						try
						{
							Map<String, Field> fields = RelativityUtils.getInstance().parseFieldMappingFile(Paths.get(relativityMappingLocation));
							useNativeFiles = fields.containsKey("File");
						}
						catch (Exception e)
						{
							LOGGER.error("Cannot parse mapping file", e);
						}
					else
						useNativeFiles = exportFileTypeNative || customNativeSettings;

					// The overwrite mode defaults to Append and uses the same placeholder
					// comparison as the copy mode.
					String overwriteMode = "Append";
					String relativityOverwriteModeParameterName = "{relativity_overwrite_mode}";
					String relativityOverwriteMode = executionContext.evalParameters(relativityOverwriteModeParameterName, this);
					if (!relativityOverwriteMode.equals(relativityOverwriteModeParameterName))
					{
						overwriteMode = relativityOverwriteMode;
						addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode", overwriteMode));
					}

					// Example with native files and no parameters set:
					// {"NativeCopyMode":"CopyFiles","OverwriteMode":"Append","SendEmailOnCompletion":"False","TextFieldIsFilePath":"True"}.
					String settings = "{" + (useNativeFiles ? nativeSettings : "") + "\"OverwriteMode\":\"" + overwriteMode + "\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}";
					// A new temporary file is created for each loadfile; uploadLoadfile reads its
					// path from the settingsFile field, so the field must be assigned before that
					// call.
					settingsFile = File.createTempFile("SelmevikRelativitySettings", ".json");

					try
					{
						try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(settingsFile.toPath()), StandardCharsets.UTF_8)))
						{
							bufferedWriter.write(settings);
						}

						LOGGER.info("Relativity settings: " + settings);

						// Blocks until the process exits and both reader threads finish, so the
						// failure fields checked below are complete.
						uploadLoadfile(loadfile.getAbsolutePath());
					}
					finally
					{
						try
						{
							// The delete sits in finally so the settings file is removed even when
							// the upload throws.
							settingsFile.delete();
						}
						catch (Exception e)
						{
							LOGGER.warn("Cannot delete temporary file", e);
						}
					}

					// The count reported is the size of lineIdsFailed, which after a fatal error
					// includes the range added by readOutputStream.
					if (lineIdsFailed.size() > 0 || relativityFatalErrorEncountered)
					{
						if (relativityFatalErrorEncountered)
							addWarning(iu.getNumeralString("RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativityError", lineIdsFailed.size()));
						else
							addWarning(iu.getNumeralString("RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativity", lineIdsFailed.size()));
					}

					// Resetting to zero lets the next loadfile's record count pass the zero check,
					// and advancing the index moves progress on to the next part.
					linesInScope = 0;
					currentLoadfileId++;
				}
			}
			catch (InterruptedException e)
			{
				// Raised when stopLoad interrupts this thread while uploadLoadfile is waiting. A
				// run that is already stopping or stopped exits quietly; otherwise it ends in
				// ERROR.
				LOGGER.error("Aborting operation");
				stopLoad();
				if (executionState == ExecutionState.STOPPED || executionState == ExecutionState.STOPPING)
					return;
				executionState = ExecutionState.ERROR;
			}
			catch (Throwable e)
			{
				LOGGER.error("Operation unchecked exception", e);
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				// Whatever relativityPassword holds at this point is masked; after the encryption
				// step above, that is the encrypted form.
				if (message != null && relativityPassword != null)
				{
					message = message.replace(relativityPassword, "**********");
				}
				exception = new Exception(message);
				executionState = ExecutionState.ERROR;
				return;
			}

			// Reached only after every loadfile has been processed without an exception.
			trackFinished();
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Checks each standard output line of the client against several patterns; one line can match
	 * more than one. For example, "[Progress Info: 120" sets lastObservedProgress to 120 and
	 * raises itemsLoadedMetadata to 120 if it was lower.
	 */
	private void readOutputStream(BufferedReader standardInputReader) throws IOException
	{
		String line;
		int lastObservedProgress = 0;
		boolean fatalErrorEncountered = false;
		String notMapped = "[NOT MAPPED";
		String ignoreNotMapped = "Source field [parent folder identifier]";
		Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
		Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
		Pattern totalLinesPattern = Pattern.compile("Loadfile records count: (\\d+)");
		Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
		boolean transferModePatternPrinted = false;
		while ((line = standardInputReader.readLine()) != null)
		{
			LOGGER.info(line);

			Matcher progressMatcher = progressPattern.matcher(line);
			if (progressMatcher.find())
			{
				try
				{
					lastObservedProgress = Integer.parseInt(progressMatcher.group(1));
					// Taking the maximum keeps progress from moving backwards when a lower count
					// arrives later.
					itemsLoadedMetadata.set(Integer.max(itemsLoadedMetadata.get(), Integer.parseInt(progressMatcher.group(1))));
				}
				catch (Exception e)
				{
					LOGGER.warn("Cannot extract progress from line", e);
				}
			}

			Matcher errorMatcher = errorLinePattern.matcher(line);
			if (errorMatcher.find())
			{
				try
				{
					int lineId = Integer.parseInt(errorMatcher.group(1));

					// Because lineIdsFailed is a set, a line reported several times is counted
					// once.
					lineIdsFailed.add(lineId);
				}
				catch (Exception e)
				{
					LOGGER.warn("Cannot extract line with error", e);
				}
			}

			if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:") || line.contains("fatal error: "))
			{
				if (!fatalErrorEncountered)
				{
					for (int lineId = lastObservedProgress; lineId < linesInScope; lineId++)
						lineIdsFailed.add(lineId);

					fatalErrorEncountered = true;
					relativityFatalErrorEncountered = true;

					// Each of the three triggers contains a colon, so indexOf never returns -1
					// here; the kept text starts at the first colon and includes it.
					addWarning(iu.getFormattedString("RelativityLoadfileUploadOperation.Warning.LoadingToRelativityFatalErrors", line.substring(line.indexOf(':'))));
				}
				else
				{
					addWarning(line.substring(line.indexOf(':')));
				}
			}

			if (line.startsWith("Loadfile records count:"))
			{
				Matcher totalRecordsMatcher = totalLinesPattern.matcher(line);
				if (totalRecordsMatcher.find())
				{
					try
					{
						// Only the first count for each loadfile is kept; later counts are logged
						// as duplicates.
						if (linesInScope == 0)
						{
							linesInScope = Long.parseLong(totalRecordsMatcher.group(1));
							addExecutionLog(iu.getNumeralString("RelativityLoadfileUploadOperation.Log.DocumentCount", linesInScope));
						}
						else
						{
							LOGGER.warn("Duplicate records in overlay found in line " + line);
						}
					}
					catch (Exception e)
					{
						LOGGER.warn("Cannot extract lines in scope", e);
					}
				}
			}

			// The transfer client name is logged at most once per call.
			if (!transferModePatternPrinted)
			{
				Matcher transferModeMatcher = transferModePattern.matcher(line);
				if (transferModeMatcher.find())
				{
					addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
					transferModePatternPrinted = true;
				}
			}

			// Report records with unmapped fields, except the parent folder identifier
			if (line.contains(notMapped) && !line.contains(ignoreNotMapped))
			{
				addTransientWarning(line, false);
			}
		}
	}

	/**
	 * Logs every standard error line. Non-blank lines that do not start with a space also become
	 * warnings, so indented lines go only to the log.
	 */
	private void readErrorStream(BufferedReader errorReader) throws IOException
	{
		String line;
		while ((line = errorReader.readLine()) != null)
		{
			if(line.trim().length() > 0 && !line.startsWith(" "))
				addWarning(line);

			LOGGER.warn(line);
		}
	}

	/**
	 * Builds the client's arguments in a fixed positional order from fields set by startTriggered
	 * and the current settingsFile, then runs the client to completion.
	 */
	private void uploadLoadfile(String loadfileLocation) throws IOException, InterruptedException, ParameterException
	{
		addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.UploadLoadfile", loadfileLocation));

		String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
		String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);

		List<String> command = new ArrayList<>();
		command.add("C:\\Program Files\\Selmevik\\Automate\\bin\\RelativityClient\\Versions\\" + relativityClientVersion + "\\bin\\RelativityClient.exe");
		command.add("import");
		command.add(relativityEndpointType + "://" + relativityHostname + "" + relativityServiceEndpoint);
		command.add(relativityUsername);
		command.add(relativityPassword);
		// "none" fills the mapping position when no mapping file is configured.
		command.add(relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none");
		command.add(settingsFile.getAbsolutePath());
		command.add(loadfileLocation);
		command.add(relativityWorkspaceId);
		command.add(relativityFolderId);
		command.add(relativityImportThreads);
		command.add(relativityImportThreadTimeout);
		command.add(relativityImportThreadRetries);
		command.add(relativityPatchInvalidEntries);

		// Joined only for logging; ProcessBuilder receives the list, so an argument containing
		// spaces is still passed as a single argument.
		String commandLine = String.join(" ", command);

		LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));

		relativityLoadProcess = new ProcessBuilder(command).start();

		// Both streams are read at the same time on separate threads so that neither pipe can fill
		// up and stall the process.
		BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

		readStandardOutputThread = new Thread(() ->
		{
			try
			{
				readOutputStream(standardInputReader);
			}
			catch (IOException e)
			{
				LOGGER.error("Cannot read standard output stream", e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			}
			finally
			{
				try
				{
					standardInputReader.close();
				}
				catch (IOException e)
				{
					LOGGER.error("Cannot close stream", e);
				}
			}
		});

		readStandardOutputThread.setName("Selmevik Relativity Standard Output Thread");
		readStandardOutputThread.start();

		readStandardErrorThread = new Thread(() ->
		{
			try
			{
				readErrorStream(errorReader);
			}
			catch (IOException e)
			{
				LOGGER.error("Cannot read standard error stream", e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			}
			finally
			{
				try
				{
					errorReader.close();
				}
				catch (IOException e)
				{
					LOGGER.error("Cannot close stream", e);
				}
			}
		});

		readStandardErrorThread.setName("Selmevik Relativity Standard Error Thread");
		readStandardErrorThread.start();

		// The process exit comes first, then both readers are joined so that all output has been
		// parsed before returning.
		relativityLoadProcess.waitFor();
		readStandardOutputThread.join();
		readStandardErrorThread.join();
	}

	/**
	 * Starts a thread that calls stopLoad once a second for as long as executionState stays
	 * STOPPING.
	 */
	@Override
	public void stopTriggered()
	{
		LOGGER.info("Stop triggered");

		Thread thread = new Thread(() ->
		{
			while (executionState == ExecutionState.STOPPING)
			{
				stopLoad();
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ignored)
				{
				}
			}
		});

		thread.setName("Selmevik - Operation " + getName() + " Stop request");
		thread.start();
	}

	/**
	 * Does nothing until a process exists. It interrupts the worker and force-kills the process,
	 * and reports stopped only once the process is no longer alive, so the stop loop keeps
	 * retrying otherwise.
	 */
	private void stopLoad()
	{
		if (relativityLoadProcess != null)
		{
			LOGGER.info("Attempting to destroy Relativity load process");

			try
			{
				startTriggerThread.interrupt();
			}
			catch (Exception e)
			{
				LOGGER.error("Cannot interrupt thread", e);
			}

			try
			{
				relativityLoadProcess.destroyForcibly();
			}
			catch (Exception e)
			{
				LOGGER.error("Cannot destroy Relativity load process", e);
			}

			if (!relativityLoadProcess.isAlive())
			{
				trackStopped();
			}
		}
	}

	/**
	 * Fraction of the current loadfile completed; returns 0.0001 before the record count is known.
	 */
	private double getPartPercentageComplete()
	{
		if (linesInScope == 0)
			return 0.0001;

		double result = (double) itemsLoadedMetadata.get() / linesInScope;

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(result + "\tPart " + currentLoadfileId + "\t" + linesInScope + "\t" + itemsLoadedMetadata.get());
		}

		return result;
	}

	@Override
	protected double getPercentageComplete()
	{
		if (loadfiles.size() > 0)
		{
			// Example: 3 loadfiles, currentLoadfileId 1, part fraction 0.5 gives (0.5 + 1) / 3 =
			// 0.5.
			return (getPartPercentageComplete() + currentLoadfileId) / loadfiles.size();
		}

		return 0;
	}

	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();

		// A NaN value leaves out the percentage text.
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100);

		if (result.length() > 0)
			result += " / ";

		if (loadfiles != null && loadfiles.size() > 1)
		{
			// Math.min keeps the index in range after the last loadfile has advanced
			// currentLoadfileId to the list size.
			File currentLoadfile = loadfiles.get(Math.min(currentLoadfileId, loadfiles.size() - 1));
			result += currentLoadfile.getParentFile().getName() + " / ";
		}

		// Shows the parsing text until the client reports a record count, and the processed count
		// after that.
		if (linesInScope == 0)
			result += iu.getString("RelativityLoadfileUploadOperation.Progress.ParsingLoadfile");
		else if (itemsLoadedMetadata != null)
			result += iu.getNumeralString("RelativityLoadfileUploadOperation.Progress.LoadingProcessed", itemsLoadedMetadata.get());

		return result;
	}
}
