/*
 * Overlays metadata onto existing Relativity documents by writing Concordance-style load files
 * from a Nuix metadata profile and running an external Relativity client on each file.
 * startTriggered resolves parameters and finds the profile. A background thread then searches the
 * scope, writes a JSON settings file and calls exportItems once for the whole scope or once per
 * part. exportItems writes the rows through writeHeader and writeItem, launches the client and
 * parses its output on two reader threads, collecting failed items by load-file row. After the
 * last part, failed items are tagged and, if set, the tag is removed from earlier failures that
 * now loaded.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.WinDPAPIEncyptor;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.utils.nuix.MetadataItemUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.BulkAnnotater;
import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSetItem;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds per-run state in fields shared by the start thread, the client reader threads and the
 * progress and stop callbacks.
 */
public class RelativityMetadataOverlayOperationImplementation extends RelativityMetadataOverlayOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityMetadataOverlayOperation.class);
	
	private final transient String CONCORDANCE_SEPARATOR = "\u0014"; // Character 0x14
	private final transient String CONCORDANCE_QUOTES = "\u00fe"; // Character 0xfe

	/**
	 * Connection values read from workflow parameters in startTriggered and passed as strings to
	 * the client on each run.
	 */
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
	 * Writer for the load file being written now; writeHeader replaces it for each part.
	 */
	private Writer writer;

	/**
	 * Profile fields that define the column order after DOCID, in both the header and the rows.
	 */
	private List<MetadataItem> metadata;

	private transient long itemsInScope;
	/**
	 * Atomic because the start thread, the stdout reader thread and the progress callbacks all
	 * touch these counts.
	 */
	private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();
	private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();
	private transient AtomicInteger itemsSkippedDueToMissingDocId = new AtomicInteger();
	private transient AtomicInteger itemsWithMultipleDocIds = new AtomicInteger();

	private transient File settingsFile;
	/**
	 * Part number used in part file names; the first part is 1.
	 */
	private transient int exportPart;
	private transient double partStartPercentage;
	private transient double partSizePercentage;
	/**
	 * Items named by client error lines, collected across every part of the run.
	 */
	private transient Set<Item> failedItems;
	/**
	 * Items in the order of the current load file's data rows, one entry per row, so a client row
	 * number can be mapped back to its item.
	 */
	private transient List<Item> exportedRowItems;
	/**
	 * Client process of the current part; stopLoad acts on it.
	 */
	private transient Process relativityLoadProcess;
	private transient Set<String> rubyFieldNames;

	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;

	@Override
	public void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		exportLocation = executionContext.evalParameters(exportLocation, this);
		failedItemTagName = executionContext.evalParameters(failedItemTagName, this);

		File exportLocationFile = new File(exportLocation);
		// A folder target gets a default file name appended with a backslash. For example,
		// D:\exports becomes D:\exports\loadfile.dat. An existing file stops the start rather than
		// being overwritten.
		if (exportLocationFile.isDirectory()) {
			exportLocation = exportLocation + "\\loadfile.dat";
		}
		File exportFile = new File(exportLocation);
		if (exportFile.exists()) {
			throw new IOException("File " + exportFile.getAbsolutePath() + " already exists");
		}

		relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);

		// Connection and import settings come from fixed workflow parameters; exportItems later
		// passes them to the client as positional arguments.
		relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);

		relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);

		relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
		relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
		relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
		relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);

		// The password is protected with Windows DPAPI before it goes onto the client's command
		// line. If encryption fails, a warning is logged and the unencrypted value is kept.
		relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
		try {
			relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
		} catch (IOException e) {
			LOGGER.warn("Cannot encrypt password", e);
		}

		// Only these two counters are reset here; together they drive getPercentageComplete.
		itemsLoadedMetadata = new AtomicInteger(0);
		itemsExportedMetadata = new AtomicInteger(0);

		// If {metadata_profile} resolves to anything other than its own placeholder text, it
		// overrides the configured profile. Otherwise the configured name is kept and logged.
		String metadataProfileParameterName = "{metadata_profile}";
		String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
		if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			metadataProfile = evaluatedMetadataProfileParameter;
			addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
		} else {
			addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.MetadataProfile", metadataProfile));
		}
		MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
		// Without a profile there are no columns to write, so the operation ends in ERROR before
		// any thread starts.
		if (mp == null) {
			addWarning(iu.getFormattedString("RelativityMetadataOverlayOperation.Warning.CannotFindMetadataProfile", metadataProfile));
			executionState = ExecutionState.ERROR;
			return;
		}

		// The search, the export and the client runs all happen on this thread, so startTriggered
		// returns at once while progress is read from the shared fields.
		startTriggerThread = new Thread(() -> {
			try {
				// Collect the scripted Ruby fields of the profile and warn about them
				rubyFieldNames = new TreeSet<>();
				for (MetadataItem metadataItem : mp.getMetadata()) {
					if (MetadataItemUtils.isRubyScript(metadataItem)) {
						rubyFieldNames.add(metadataItem.getName());
						LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
					}
				}
				// The TreeSet sorts the names, so the warning lists the scripted fields
				// alphabetically.
				if (rubyFieldNames.size() > 0) {
					addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields", String.join(", ", rubyFieldNames)));
				}

				List<Item> allItems = null;
				failedItems = new HashSet<Item>();
				partStartPercentage = 0.0;
				partSizePercentage = 1.0;
				// The search result sets itemsInScope, the denominator of the progress figure, and
				// its order decides where parts are cut.
				allItems = executionContext.nuixCase.search(scope);
				itemsInScope = allItems.size();
				addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.ScopeQuery", scope));
				addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.ScopeCount", itemsInScope));

				metadata = mp.getMetadata();

				// The overwrite mode defaults to Overlay. It is replaced only when
				// {relativity_overwrite_mode} resolves to something other than its placeholder.
				String overwriteMode = "Overlay";
				String relativityOverwriteModeParameterName = "{relativity_overwrite_mode}";
				String relativityOverwriteMode = executionContext.evalParameters(relativityOverwriteModeParameterName, this);
				if (!relativityOverwriteMode.equals(relativityOverwriteModeParameterName)) {
					overwriteMode = relativityOverwriteMode;
					addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode", overwriteMode));
				}

				// One settings file serves every part. It is deleted once the export ends.
				settingsFile = File.createTempFile("SelmevikRelativitySettings", ".json");
				BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(settingsFile.toPath()), StandardCharsets.UTF_8));
				// The settings JSON carries the overwrite mode, turns off completion e-mail and
				// sets TextFieldIsFilePath.
				bufferedWriter.write("{\"OverwriteMode\":\"" + overwriteMode + "\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}");
				bufferedWriter.close();

				// Splitting happens only when it is enabled and the scope is larger than
				// exportSplitAt. Otherwise the whole scope goes to one load file at
				// exportLocation.
				if (exportSplit && (itemsInScope > exportSplitAt)) {
					LOGGER.info("Overlaying in parts");

					int addedForExport = 0;
					exportPart = 0;
					while (addedForExport < allItems.size()) {
						// Stop and interrupt are checked only between parts; a client that is
						// already running is ended by stopLoad instead.
						if (stopRequested) {
							trackStopped();
							return;
						}
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("Aborting");
						}

						List<Item> partProductionSetItems = new ArrayList<Item>();

						partStartPercentage = (double) addedForExport / allItems.size();
						LOGGER.info("Overlaying in parts: " + addedForExport + " of " + allItems.size());
						exportPart ++;
						// Each part first takes up to exportSplitAt items. For example, with 2500
						// items and exportSplitAt 1000, part 1 takes indices 0 to 999, and
						// addedForExport becomes 1000 before the family extension.
						int nextItemId = Math.min(addedForExport + exportSplitAt, allItems.size());
						partProductionSetItems.addAll(allItems.subList(addedForExport, nextItemId));
						LOGGER.info("Overlaying part from " + addedForExport + " to " + (nextItemId - 1));
						addedForExport = nextItemId;
						LOGGER.info("Added to overlay: " + addedForExport);

						String lastTlGuid = partProductionSetItems.get(partProductionSetItems.size() - 1).getTopLevelItem().getGuid();
						LOGGER.info("Last TL Guid: " + lastTlGuid);
						
						// Load complete item families for each part
						while ((allItems.size() > addedForExport)) {
							// Following items are added while they share the last item's top-level
							// GUID. For example, if items 1000 to 1002 are in item 999's family,
							// part 1 ends at 1002 and part 2 starts at 1003. Only adjacent items
							// are checked.
							Item nextItem = allItems.get(addedForExport);
							String nextTlGuid = nextItem.getTopLevelItem().getGuid();
							LOGGER.info("Next TL Guid: " + nextTlGuid);
							if (lastTlGuid.equals(nextTlGuid)) {
								partProductionSetItems.add(nextItem);
								addedForExport ++;
								LOGGER.info("Adding to overlay, total: " + addedForExport + " of " + allItems.size());
							} else {
								break;
							}
						}

						// partSizePercentage is the share of the scope this part covers. With the
						// example above it is 1003/2500 - 0 = 0.4012.
						double trancheEndPercentage = (double) addedForExport / allItems.size();
						partSizePercentage = trancheEndPercentage - partStartPercentage;

						LOGGER.info("Exporting part " + exportPart);
						String extension = FilenameUtils.getExtension(exportFile.getName());
						// Part files are named after the main file, with _PartN before the
						// extension. For example, D:\exports\loadfile.dat becomes
						// D:\exports\loadfile_Part1.dat. A path without an extension gets no
						// trailing dot.
						String partExportLocation = FilenameUtils.removeExtension(exportLocation) + "_Part" + exportPart + (extension.isEmpty() ? "" : "." + extension);

						exportItems(partExportLocation, partProductionSetItems);
					}
					LOGGER.info("Overlaying in parts: " + addedForExport + " of " + allItems.size());

				} else {
					exportItems(exportLocation, allItems);
				}

				// The finally block below deletes the settings file again, which also covers the
				// paths that leave early.
				try {
					settingsFile.delete();
				} catch (Exception e) {
					LOGGER.warn("Cannot delete temporary file", e);
				}
				// failedItems collects items across all parts, so the warning and the tag cover
				// the whole run.
				if (failedItems.size() > 0) {
					addWarning(iu.getNumeralString("RelativityMetadataOverlayOperation.Warning.OverlayCouldNotBeFullyLoaded", failedItems.size()));
				}

				if (tagFailedItems && (failedItems.size() > 0)) {
					LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					bulkAnnotater.addTag(failedItemTagName, failedItems);
					addExecutionLog(iu.getNumeralFormattedString("RelativityMetadataOverlayOperation.Log.TaggedFailedItems", failedItems.size(), failedItemTagName));
				}

				if (tagFailedItems && untagSuccessfulItems) {
					// The search finds items in scope that already carry the failed tag. Those not
					// in failedItems were not reported as failing in this run, so their tag is
					// removed.
					String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"", scope);
					LOGGER.info("Searching: " + query);
					Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
					Set<Item> itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
					if (itemsToUntag.size() > 0) {
						LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
						BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
						bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
					}
				}
			} catch (InterruptedException e) {
				// An interrupt kills any running client. The state becomes ERROR unless a stop was
				// requested.
				LOGGER.error("Aborting operation");
				stopLoad();
				if (!stopRequested)
					executionState = ExecutionState.ERROR;
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				// The password value is masked in the message before it is stored as the
				// operation's exception.
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				if ((message != null) && (relativityPassword != null)) {
					message = message.replace(relativityPassword, "**********");
				}
				exception = new Exception(message);
				executionState = ExecutionState.ERROR;
				// Returning here skips {last_export_folder} and trackFinished; the finally block
				// still runs first.
				return;
			} finally {
				if (settingsFile != null) {
					settingsFile.delete();
				}
			}
			// The parent folder of the main export path is published here, which is the same
			// folder the part files use.
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", exportFile.getParentFile().getAbsolutePath()));
			trackFinished();
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
		return;
	}

	/**
	 * Runs on the stdout reader thread for one part and returns when the client closes its output.
	 * items is that part's row list, so a reported row number maps to the item that produced it.
	 */
	private void readOutputStream(BufferedReader standardInputReader, List<Item> items) throws IOException {
		// Track progress, failed lines and general errors reported in the output stream
		String line;
		// The loaded count at the start of this part. The client reports progress relative to its
		// own load file, so its numbers are added to this base.
		int partItemsLoadedMetadata = itemsLoadedMetadata.get();

		String notMapped = "[NOT MAPPED";
		String ignoreNotMapped = "Source field [parent folder identifier]";

		Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
		Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
		Pattern.compile("Loadfile records count: (\\d+)");
		Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
		boolean transferModePatternPrinted = false;

		while ((line = standardInputReader.readLine()) != null) {
			LOGGER.info(line);

			Matcher progressMatcher = progressPattern.matcher(line);
			if (progressMatcher.find()) {
				try {
					// Math.max stops the count from moving backwards. For example, with a base of
					// 1000, a line with [Progress Info: 250 sets the count to 1250 unless it is
					// already higher.
					itemsLoadedMetadata.set(Math.max(itemsLoadedMetadata.get(), partItemsLoadedMetadata + Integer.parseInt(progressMatcher.group(1))));
				} catch (Exception e) {
					LOGGER.warn("Cannot extract progress from line", e);
				}
			}

			Matcher errorMatcher = errorLinePattern.matcher(line);
			if (errorMatcher.find()) {
				try {
					int lineId = Integer.parseInt(errorMatcher.group(1));
					// Error line numbers are 1-based and are mapped to the item written as the Nth
					// row of the current load file, so they refer to the current part only.
					Item failedItem = items.get(lineId - 1);
					// failedItems is a set, so an item reported on several of its rows is counted
					// once. A row number outside the list is caught and only logged.
					failedItems.add(failedItem);
				} catch (Exception e) {
					LOGGER.warn("Cannot extract line with error", e);
				}
			}

			// Exception lines from the client become warnings but do not mark any item as failed.
			if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:")) {
				addWarning(line);
			}

			// The transfer client is logged at most once per part, because each call starts with
			// the flag reset.
			if (!transferModePatternPrinted) {
				Matcher transferModeMatcher = transferModePattern.matcher(line);
				if (transferModeMatcher.find()) {
					addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
					transferModePatternPrinted = true;
				}
			}

			// Lines about unmapped fields become transient warnings, except those about the parent
			// folder identifier source field.
			if (line.contains(notMapped) && (!line.contains(ignoreNotMapped))) {
				addTransientWarning(line, false);
			}
		}
	}

	/**
	 * Runs on the stderr reader thread until the client closes the stream. Its lines are not
	 * parsed, so they never add failed items.
	 */
	private void readErrorStream(BufferedReader errorReader) throws IOException {
		// Report every line of the error stream as a warning
		String line;
		while ((line = errorReader.readLine()) != null) {
			addWarning(line);
		}
	}

	/**
	 * Writes one load file and runs the client on it, blocking until the client exits and both
	 * reader threads have finished. On return, failedItems and the loaded count include this part.
	 */
	private void exportItems(String exportFileName, List<Item> items) throws IOException, InterruptedException, ParameterException {
		addExecutionLog(iu.getFormattedString("RelativityMetadataOverlayOperation.Log.ExportLocation", exportFileName));

		writeHeader(exportFileName);
		for (Item item : items) {
			writeItem(item);
		}
		// The file must be fully written and closed before the client is started on it.
		writer.close();

		// The skipped and multiple-ID counters are not reset between parts, so in split mode these
		// logs show running totals.
		if (itemsSkippedDueToMissingDocId.get() > 0 ) {
			addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.SkippedDueToMissingDocIDs", itemsSkippedDueToMissingDocId.get()));
		}
		if (itemsWithMultipleDocIds.get() > 0 ) {
			addExecutionLog(iu.getNumeralString("RelativityMetadataOverlayOperation.Log.DocumentsWithMultipleDocIDs", itemsWithMultipleDocIds.get()));
		}

		String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
		String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);
		List<String> command = new ArrayList<String>();
		// The client path is fixed except for the version folder taken from
		// {wfn_relativity_client_version}.
		command.add("C:\\Program Files\\Selmevik\\Automate\\bin\\RelativityClient\\Versions\\" + relativityClientVersion + "\\bin\\RelativityClient.exe");
		command.add("import");
		// The arguments are positional: endpoint URL, credentials, mapping file or none, settings
		// file, load file, workspace ID, then the thread, timeout, retry and patch settings.
		// Reordering them changes what the client receives.
		command.add(relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint);
		command.add(relativityUsername);
		command.add(relativityPassword);
		command.add(relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none");
		command.add(settingsFile.getAbsolutePath());
		command.add(exportFileName);
		command.add(relativityWorkspaceId);
		command.add("0");
		command.add(relativityImportThreads);
		command.add(relativityImportThreadTimeout);
		command.add(relativityImportThreadRetries);
		command.add(relativityPatchInvalidEntries);
		String commandLine = String.join(" ", command);
		// Only the logged command line is masked; the password argument itself is passed
		// unchanged.
		LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));
		relativityLoadProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));
		BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

		// The reader thread keeps this part's list in a local variable, because writeHeader
		// replaces exportedRowItems when the next part starts.
		List<Item> rowItems = exportedRowItems;
		// Both streams are drained on their own threads while waitFor blocks, so a full pipe
		// cannot stall the client.
		readStandardOutputThread = new Thread(() -> {
			try {
				readOutputStream(standardInputReader, rowItems);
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

		// A non-zero exit code is only a warning. Per-line failures come from the parsed output.
		int returnCode = relativityLoadProcess.waitFor();
		// Joining after waitFor makes sure every output line, and so every failed row, is handled
		// before the next part or the tagging step.
		readStandardOutputThread.join();
		readStandardErrorThread.join();
		if (returnCode != 0) {
			addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredErrorCode", returnCode));
		}
	}

	/**
	 * Opens a new writer for the given file, replacing the previous one, and starts a new row
	 * list; writeItem must only be called after this. The header is DOCID followed by each profile
	 * field's localised name, each quoted, separated by the Concordance characters and ended with
	 * CRLF.
	 */
	void writeHeader(String exportFileName) throws IOException {
		File exportFile = new File(exportFileName);
		File exportFolder = exportFile.getParentFile();
		if (!exportFolder.exists()) {
			LOGGER.info("Creating folder " + exportFolder.getAbsolutePath());
			exportFolder.mkdirs();
		}

		writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(exportFileName)), StandardCharsets.UTF_8);
		exportedRowItems = new ArrayList<Item>();
		StringBuilder header = new StringBuilder();
		header.append(CONCORDANCE_QUOTES);
		header.append("DOCID");
		header.append(CONCORDANCE_QUOTES);
		for (MetadataItem metadataItem : metadata) {
			// The header already holds DOCID at this point, so a separator always comes before
			// each field name.
			if (header.length() > 0) {
				header.append(CONCORDANCE_SEPARATOR);
			}
			header.append(CONCORDANCE_QUOTES);
			header.append(metadataItem.getLocalisedName());
			header.append(CONCORDANCE_QUOTES);
		}
		header.append("\r\n");
		writer.write(header.toString());
	}

	/**
	 * Writes one row per distinct production-set document number, each with the same metadata
	 * values. An item with no number writes nothing and counts as skipped. For example, numbers A1
	 * and B7 give two rows, two list entries and one increment of itemsWithMultipleDocIds.
	 */
	void writeItem(Item item) throws IOException {
		Set<String> documentIds = new HashSet<>();
		for (ProductionSetItem productionSetItem : item.getProductionSetItems()) {
			documentIds.add(productionSetItem.getDocumentNumber().toString());
		}
		if (documentIds.size() == 0) {
			itemsSkippedDueToMissingDocId.incrementAndGet();
			return;
		}
		if (documentIds.size() > 1) {
			itemsWithMultipleDocIds.incrementAndGet();
		}

		// For one item, row order follows HashSet iteration, not the order of its production sets.
		for (String documentId : documentIds) {
			StringBuilder itemMetadataRepresentation = new StringBuilder();
			itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
			itemMetadataRepresentation.append(FormattingUtils.encodeForConcordance(documentId));
			itemMetadataRepresentation.append(CONCORDANCE_QUOTES);

			// DOCID is already written and the flag stays false, so a separator comes before every
			// metadata value.
			boolean firstItem = false;
			for (MetadataItem metadataItem : metadata) {
				String metadataItemRepresentation = null;
				try {
					metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
				} catch (Exception e) {
					// Write the exception message in place of the value
					metadataItemRepresentation = e.getMessage();
				}

				if (firstItem) {
					firstItem = false;
				} else {
					itemMetadataRepresentation.append(CONCORDANCE_SEPARATOR);
				}
				itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
				itemMetadataRepresentation.append(FormattingUtils.encodeForConcordance(metadataItemRepresentation));
				itemMetadataRepresentation.append(CONCORDANCE_QUOTES);
			}
			itemMetadataRepresentation.append("\r\n");
			
			// Writing the row and adding the item under one lock keeps data row N of the file
			// paired with entry N-1 of exportedRowItems, which readOutputStream relies on.
			synchronized (writer) {
				writer.write(itemMetadataRepresentation.toString());
				exportedRowItems.add(item);
			}
		}
		// Counted once per item, not per row, which matches itemsInScope in getPercentageComplete.
		itemsExportedMetadata.incrementAndGet();
	}

	@Override
	public void resumeTriggered() {
		// Not used
	}

	@Override
	public void pauseTriggered() {
		// Not used
	}

	/**
	 * Kills the client from a separate thread, retrying each second while the state stays
	 * STOPPING, so this call returns at once.
	 */
	@Override
	public void stopTriggered() {
		LOGGER.info("Stop triggered");
		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				stopLoad();

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		});
		thread.setName("Selmevik - Operation " + getName() + " Stop request");
		thread.start();
	}

	@Override
	public void updateState() {
		// Not used
	}

	/**
	 * Forcibly ends the current client process if one was started, and reports stopped once it is
	 * no longer alive. Before any process exists it does nothing.
	 */
	private void stopLoad() {
		if (relativityLoadProcess != null) {
			LOGGER.info("Attempting to destroy Relativity load process");
			try {
				relativityLoadProcess.destroyForcibly();
			} catch (Exception e) {
				LOGGER.error("Cannot destroy Relativity load process", e);
			}
			if (!relativityLoadProcess.isAlive()) {
				trackStopped();
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		// An empty scope, or one not yet searched, returns a small non-zero value instead of
		// dividing by zero.
		if (itemsInScope == 0) {
			return 0.0001;
		}
		// Writing and loading each count for half. For example, with 100 items in scope, 60
		// written and 20 loaded, the result is (10 + 30) / 100 = 0.4.
		double result = 
			(
				(
					itemsLoadedMetadata.get() * 0.5
					+
					itemsExportedMetadata.get() * 0.5
				)
				/
				itemsInScope
			);
		return result;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1;
		// The percentage is formatted to two decimals, so 0.4 gives 40.00%. A NaN value leaves it
		// out.
		percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (result.length() > 0) {
			result += " / ";
		}

		// While itemsInScope is still 0, only the searching text is shown; after the search, the
		// written and loaded counts follow.
		if (itemsInScope == 0) {
			result += "Searching for items";
		} else if (itemsLoadedMetadata != null) {
			result += iu.getNumeralString("RelativityMetadataOverlayOperation.Progress.ExportedItems", itemsExportedMetadata.get());
			result += iu.getNumeralString("RelativityMetadataOverlayOperation.Progress.LoadingItems", itemsLoadedMetadata.get());
		}

		return result;
	}
}
