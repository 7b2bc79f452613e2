/*
 * Exports the items matched by a search scope from a Nuix case through a BatchExporter and, when
 * asked, tags the items that failed. startTriggered resolves parameters and worker settings on the
 * calling thread, then starts a background thread that checks the export folder, runs the search
 * and calls exportItems once, or once per part when splitting. exportItems builds the products,
 * the ordered stage list, the load file and the parallel settings, starts an asynchronous job,
 * requests remote workers and waits for the job to end. The itemProcessed callback collects failed
 * items during the job. getPercentageComplete reads the stage map and part fractions that
 * exportItems and the split loop keep up to date.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.exportitems.ExportPathType;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.MetadataProfile;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds the run-time state of one export run; every field is transient, so Java serialization of
 * the operation skips it.
 */
public class ExportItemsOperationImplementation extends ExportItemsOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExportItemsOperation.class);
	
	/**
	 * Maps each stage name to its position in the order exportItems built it; it is rebuilt for
	 * every part, and getPercentageComplete uses the position as the number of stages already
	 * completed.
	 */
	transient Map<String, Integer> stageNameToId;
	
	/**
	 * The job currently running; a new one replaces it for each part, and the stop thread and the
	 * progress methods read it.
	 */
	private transient ExportProcessingJob exportProcessingJob;
	/**
	 * Fraction of the whole run at which the current part starts; it is 0 with a size of 1 for an
	 * unsplit run, so progress maps one to one.
	 */
	private transient double partStartPercentage;
	/**
	 * Fraction of the whole run covered by the current part; getPercentageComplete scales the
	 * job's own progress by it.
	 */
	private transient double partSizePercentage;
	/**
	 * Number of the part being exported, counted from 1; it stays 0 when the export is not split,
	 * which hides the part label in the progress text.
	 */
	private transient int exportPart;
	/**
	 * Failed item count summed over every part; the split loop compares it before and after each
	 * part to find that part's failures.
	 */
	private transient long failedExportItemCount;
	
	/**
	 * Items the exporter reported with a failure; they are collected only when failed items are to
	 * be tagged, and they feed both the tagging and the untagging step.
	 */
	private transient Set<Item> failedItems;
	private transient Set<Item> itemsToUntag;

	private transient long itemsInScopeCount;

	private transient List<AddedWorkers> addedWorkersList;

	private transient List<Item> itemsInScope;

	/**
	 * Remote workers still to be requested; the first worker loop runs while this is above zero.
	 */
	private transient int workersPendingCount;

	/**
	 * Records whether the pause warning is showing, so updateState raises and withdraws it once
	 * per change, not on every poll.
	 */
	private transient boolean isPaused;
	
	/**
	 * The background thread writes a separator log line only when this is above zero.
	 */
	private transient int exportItemsAt = 0;

	/**
	 * Returns the list the export worked on, or a new empty list when the scope search has not yet
	 * run.
	 */
	public List<Item> getItemsInScope() {
		if (itemsInScope != null) {
			return itemsInScope;
		} else {
			return new ArrayList<Item>();
		}
	}

	/**
	 * Runs one export job for the given items into exportFolder and blocks until it ends; a
	 * non-null consolidateToFolder makes it merge the result into that folder afterwards, and the
	 * job's failed item count is added to failedExportItemCount.
	 */
	private void exportItems(String exportFolder, String consolidateToFolder, List<Item> items) throws IOException, InterruptedException {
		// The Nuix name of the load file type, used when the load file is added below.
		String effectiveLegalExportType = legalExportType.toNuixString();
		legalExportType.toString();

		BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
		ConfigurationParser configurationParser = new ConfigurationParser();

		Map<String, Object> numberingOptions = new HashMap<String, Object>();
		// Turns off production set creation, so the export does not add one to the case.
		numberingOptions.put("createProductionSet", false);
		batchExporter.setNumberingOptions(numberingOptions);

		// The index of each name becomes its stage id for progress, so the order of additions
		// decides how far along a given stage reports.
		List<String> stageNames = new ArrayList<String>();
		
		Map<String, Object> commonProductOptions = new HashMap<String, Object>();
		// Every product writes under an "Items" subfolder; each product below copies this map, so
		// options such as mailFormat stay with the native product only.
		commonProductOptions.put("path", "Items");
		stageNames.add("work_queue");

		// A single directory uses bare item names; any other path type uses names that include the
		// item path.
		if (exportPathType == ExportPathType.SINGLE_DIRECTORY) {
			commonProductOptions.put("naming", "item_name");
		} else {
			commonProductOptions.put("naming", "item_name_with_path");
		}
		
		if (exportFileTypeNative) {
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			productOptions.put("mailFormat", mailType.toNuixString());
			batchExporter.addProduct("native", productOptions);
			stageNames.add("native");
			stageNames.add("stored_email_fixup");
		}

		if (exportFileTypePdf) {
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("pdf", productOptions);
			stageNames.add("pdf");
		}

		// Numbering and binary store stages are always counted, whichever products are chosen.
		stageNames.add("numbering");
		stageNames.add("binary_store");

		if (exportFileTypeThumbnail) {
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("thumbnail", productOptions);
			stageNames.add("thumbnails");
		}

		if (exportFileTypeText) {
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("text", productOptions);
			stageNames.add("text");
		}

		if (exportFileTypeImage) {
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("tiff", productOptions);
			stageNames.add("image");
		}

		stageNames.add("file_naming");
		stageNames.add("set_file_times");
		stageNames.add("digest");

		if (exportFileTypeXhtmlReport) {
			Map<String, Object> productOptions = new HashMap<String, Object>(commonProductOptions);
			batchExporter.addProduct("xhtml_report", productOptions);
			stageNames.add("xhtml_reports");
		}

		// The thumbnail report stage comes after the XHTML report stage, even though the thumbnail
		// product is added earlier.
		if (exportFileTypeThumbnail) {
			stageNames.add("thumbnail_report");
		}

		stageNames.add("load_files");

		// Example: with only native chosen, the ids run from work_queue 0, native 1,
		// stored_email_fixup 2 up to load_files 8, giving nine stages.
		stageNameToId = new HashMap<String, Integer>();
		int id = 0;
		for (String stageName : stageNames) {
			stageNameToId.put(stageName, id);
			id++;
		}

		Map<String, Object> loadFileOptions = new HashMap<String, Object>();

		// When the named profile is not found in the case, a warning is added and the default
		// profile name is passed instead.
		MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
		if (mp != null) {
			loadFileOptions.put("metadataProfile", mp);
		} else {
			addWarning(iu.getFormattedString("ExportItemsOperation.Warning.MetadataProfile", metadataProfile));
			loadFileOptions.put("metadataProfile", NuixUtils.getDefaultMetadataProfileName());
		}

		batchExporter.addLoadFile(effectiveLegalExportType, loadFileOptions);
		
		// Starts from the configured legal export settings; the workflow values below replace
		// parts of them.
		batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());
		
		if (executionContext.workflowParallelSettings) {
			LOGGER.info("Setting workflow-defined parallel settings");
			Map<String, Object> parallelSettings = batchExporter.getParallelProcessingSettings();
			// With zero local workers, local workers are switched off but workerCount is still set
			// to 1 and a warning is added.
			if (executionContext.workflowLocalWorkersCount == 0) {
				LOGGER.info("Setting runLocalWorkers to false");
				parallelSettings.put("runLocalWorkers", false);
				addWarning(iu.getString("ExportItemsOperation.Warning.OperationMustUseAtLeastLocalWorker"));
				parallelSettings.put("workerCount", 1);
			} else {
				LOGGER.info("Setting runLocalWorkers to true");
				parallelSettings.put("runLocalWorkers", true);
				// The local worker count is capped by the licence, so a licence for 8 workers with
				// 12 requested gives 8.
				parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
			}
			
			try {
				// The worker temp folder is created before the job; a failure becomes an
				// IOException that ends this export.
				Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
			} catch (Throwable t) {
				throw new IOException(iu.getString("ExportItemsOperation.Exception.InvalidWorkerTempFolder"), t);
			}
	
			parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
			parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
	
			// The broker address is set only when remote workers are requested in the workflow.
			if (executionContext.workflowBrokerWorkersCount > 0) {
				parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
			}
			
			try {
				batchExporter.setParallelProcessingSettings(parallelSettings);
			} catch (Throwable t) {
				throw new IOException(iu.getString("ExportItemsOperation.Exception.CannotSetParallelProcessingSettings"), t);
			}
		} else {
			// A profile with local workers off makes this run request 10 broker workers and
			// switches on workflow settings in the shared context, so the remote worker loop below
			// runs, and later parts keep these values.
			if (Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
				addWarning(iu.getString("ExportItemsOperation.Warning.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
				executionContext.workflowBrokerWorkersCount = 10;
				executionContext.workflowParallelSettings = true;
			}
		}
		
		// A missing runLocalWorkers flag is treated as on, with the full licensed worker count.
		Boolean runLocalWorkers = (Boolean) batchExporter.getParallelProcessingSettings().get("runLocalWorkers");
		if (runLocalWorkers == null) {
			batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
			batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
			runLocalWorkers = true;
		}
		
		if (runLocalWorkers) {
			Integer configurationWorkerCount = (Integer) batchExporter.getParallelProcessingSettings().get("workerCount");
			
			if (configurationWorkerCount != null) {
				addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));
			}
	
			Object workerTemp = batchExporter.getParallelProcessingSettings().get("workerTemp");
			// A nuix.worker.tmpdir system property replaces any configured worker temp folder.
			String commandLineWorkerTemp = System.getProperty("nuix.worker.tmpdir");
			if (commandLineWorkerTemp != null) {
				LOGGER.warn("Setting worker temp from command line");
				batchExporter.getParallelProcessingSettings().put("workerTemp", commandLineWorkerTemp);
				workerTemp = commandLineWorkerTemp;
			}
	
			if (workerTemp != null) {
				addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.WorkerTemp", workerTemp));
			} else {
				addExecutionLog(iu.getString("ExportItemsOperation.Log.WorkerTempUndefined"));
			}
		}
		
		// A job-level broker replaces any workflow broker address set above.
		if (executionContext.jobBrokerIp != null) {
			addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
			batchExporter.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
		}

		// Each item event from the exporter goes to itemProcessed, which records stage progress
		// and failures.
		batchExporter.whenItemEventOccurs(this::itemProcessed);

		if (items.size() > 0) {
			// A stop requested before the job starts returns without starting a job and without
			// adding a failure count.
			if (stopRequested) {
				trackStopped();
				return;
			}

			// Starts the job without blocking; the worker loops below run while it works, and the
			// wait comes later.
			exportProcessingJob = batchExporter.exportItemsAsync(items);

			String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
			LOGGER.info("Processing Job Guid: " + processingJobGuid);

			// Requests the workflow's broker workers until all are added, the job ends or a stop
			// is requested; it waits 1 second between tries for the first 60 failed tries and 60
			// seconds after that.
			if (executionContext.workflowParallelSettings) {
				workersPendingCount = executionContext.workflowBrokerWorkersCount;
				int failedAttemptsToAddWorkers = 0;
				while (workersPendingCount > 0) {
					try {
						if (exportProcessingJob == null || exportProcessingJob.hasFinished() || stopRequested) {
							break;
						}
						
						LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
						AddedWorkers addedWorkers = exportProcessingJob.addWorkers(workersPendingCount);
						LOGGER.info("Added " + addedWorkers.getCount() + " workers on " + addedWorkers.getAddress());
						int workersAddedCount = addedWorkers.getCount();
						if (workersAddedCount > 0) {
							InetAddress workersAddress = addedWorkers.getAddress();
							if (workersAddress != null) {
								LOGGER.info("Added " + workersAddedCount + " workers on " + addedWorkers.getAddress());
	
								addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", workersAddedCount, addedWorkers.getAddress().toString()));
							}
	
							addedWorkersList.add(addedWorkers);
							// Only the workers actually granted are subtracted, so the next try
							// asks for the remainder.
							workersPendingCount -= addedWorkers.getCount();
						} else {
							failedAttemptsToAddWorkers++;
							// The warning is raised once, on exactly the tenth try that adds
							// nothing, not on every later one.
							if (failedAttemptsToAddWorkers == 10) {
								// Example: 10 requested with 7 still pending gives 3, shown as
								// "only 3".
								int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
								String countAvailableRendering;
								if (countAvailable == 0) {
									countAvailableRendering = "none";
								} else if (countAvailable == 1) {
									countAvailableRendering = "only 1";
								} else {
									countAvailableRendering = "only " + countAvailable;
								}
	
								addWarning(iu.getFormattedString("ExportItemsOperation.Warning.AttemptedToStartInitially", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
							} 
						}
						LOGGER.info(workersPendingCount + " remote workers remain to be added");
	
						if (workersPendingCount > 0) {
							if (failedAttemptsToAddWorkers < 60) {
								Thread.sleep(1000);
							} else {
								Thread.sleep(60000);
							}
						}
					} catch (LicenceException e) {
						// We cannot add workers at the moment
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						// An interrupt is rethrown, ending the export thread, whose outer catch
						// sets the ERROR state.
						LOGGER.info("Interrupted ", ex);
						throw ex;
					} catch (Exception e) {
						// An exception caused by an interrupt skips the pause, and the loop then
						// checks again whether the job has ended or a stop was requested.
						if (!ExceptionUtils.isCausedByInterrupt(e)) {
							LOGGER.warn("Cannot add remote workers", e);
							Thread.sleep(5000);
						}
					}
				}
	
				// After the loop, a warning reports a shortfall unless a stop cut the loop short.
				if (!stopRequested && workersPendingCount > 0) {
					int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
					String countAvailableRendering;
					if (countAvailable == 0) {
						countAvailableRendering = "none were";
					} else if (countAvailable == 1) {
						countAvailableRendering = "only 1 was";
					} else {
						countAvailableRendering = "only " + countAvailable + " were";
					}

					addWarning(iu.getFormattedString("ExportItemsOperation.Warning.AttemptedToStartAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
				}
			}
			
			// With a job broker, workers are requested in batches of 16 for the whole life of the
			// job, not just up to a target count; the inherited delay is reset after a grant and
			// raised after an empty grant or an error.
			if (executionContext.jobBrokerIp != null) {
				while (true) {
					try {
						if (exportProcessingJob == null || exportProcessingJob.hasFinished() || stopRequested) {
							break;
						}
	
						// Checking the interrupt flag lets a cancelled thread leave the loop even
						// when no call throws.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));
						}
						
						int batchSize = 16;
						
	
						AddedWorkers addedWorkers = exportProcessingJob.addWorkers(batchSize);
						InetAddress addedWorkersAddress = addedWorkers.getAddress();
						int addedWorkersCount = addedWorkers.getCount();
						
						if (addedWorkersCount > 0) {
							workersPendingCount -= addedWorkersCount;
							
							if (addedWorkersAddress != null) {
								addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
							}
							
							resetCurrentWorkerDelay();
						} else {
							increaseCurrentWorkerDelay();
						}
					} catch (LicenceException e) {
						// We cannot add workers at the moment, sleep
						increaseCurrentWorkerDelay();
						Thread.sleep(currentRemoteWorkerDelay);
					} catch (InterruptedException e) {
						LOGGER.info("Interrupted ", e);
						throw e;
					} catch (Exception e) {
						if (!ExceptionUtils.isCausedByInterrupt(e)) {
							LOGGER.warn("Cannot add remote workers", e);
							increaseCurrentWorkerDelay();
							Thread.sleep(currentRemoteWorkerDelay);
						}
					}
				}
			}
			
			// Blocks until the job ends, after any worker loop has exited.
			NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);
								
			// A stopping run is recorded as stopped and its part is not merged.
			if (executionState == ExecutionState.STOPPING) {
				trackStopped();
			} else if (consolidateToFolder != null) {
				consolidateExportPart(Paths.get(consolidateToFolder), Paths.get(exportFolder), exportPart);
			}
		} else {
			// An empty item list starts no job and only adds a warning.
			addWarning(iu.getFormattedString("ExportItemsOperation.Warning.NoItemsInScope", scope));
			LOGGER.warn("No items were found in scope " + scope);
		}
		// A failure to read the failed count is only logged and leaves the total unchanged.
		try {
			failedExportItemCount += exportProcessingJob.getFailedItemCount();
		} catch (Exception e) {
			LOGGER.warn("Cannot get job failed items", e);
		}
	}

	/**
	 * Prepares the run on the calling thread (counters, scope, metadata profile, worker and broker
	 * parameters) and then starts the background thread that does the export, so this method
	 * returns before the export ends.
	 */
	@Override
	public void startTriggered() throws Exception {
		addedWorkersList = new ArrayList<AddedWorkers>();

		partStartPercentage = 0;
		partSizePercentage = 1;

		failedExportItemCount = 0;

		// The scope query may hold parameters; it is resolved once here and the resolved text is
		// used for the search.
		scope = executionContext.evalParameters(scope, this);
		
		if (scope.trim().length() > 0) {
			addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ScopeQuery", scope));
		}
		addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFolder", exportFolder));

		addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFormat", legalExportType.toString()));

		// When evaluating the parameter returns its own name, it is taken as undefined and the
		// configured profile is kept.
		String metadataProfileParameterName = "{metadata_profile}";

		String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);

		if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			metadataProfile = evaluatedMetadataProfileParameter;
			addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
		} else {
			addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.MetadataProfile", metadataProfile));
		}

		List<String> fileTypes = new ArrayList<String>();
		if (exportFileTypeNative) {
			fileTypes.add("Native");
		}
		if (exportFileTypeText) {
			fileTypes.add("Text");
		}
		if (exportFileTypePdf) {
			fileTypes.add("PDF");
		}
		if (exportFileTypeImage) {
			fileTypes.add("Images");
		}
		if (exportFileTypeXhtmlReport) {
			fileTypes.add("XHTML Report");
		}
		if (exportFileTypeThumbnail) {
			fileTypes.add("Thumbnail");
		}

		addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.FileTypes", String.join("; ", fileTypes)));
		
		// Each worker parameter is parsed on its own; a missing or non-numeric value throws and is
		// ignored, keeping the earlier value, and any value that parses switches on workflow
		// parallel settings.
		try {
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
		} catch (Exception e) { 
		}

		try {
			executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
		} catch (Exception e) { 
		}

		try {
			executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
		} catch (Exception e) { 
		}

		// The job broker is read only when its port parses; an explicit broker worker count takes
		// priority, so the job broker is then cleared again.
		try {
			executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
			executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
			
			if (executionContext.workflowBrokerWorkersCount > 0) {
				executionContext.jobBrokerPort = 0;
				executionContext.jobBrokerIp = null;
				
				addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
			}
		} catch (Exception e) { 
		}

		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);
		
		// All tabs are closed in the context before the background thread starts.
		executionContext.closeAllTabs();

		// Any throwable in this thread ends in the catch at the bottom, which stores it and sets
		// the ERROR state.
		startTriggerThread = new Thread(() -> {
			try {
				String unevaluatedExportFolder = exportFolder;
				
				if (exportItemsAt > 0) {
					addExecutionLog(iu.getString("ExportItemsOperation.Log.Separator"));
				}
				
				
				// The field is overwritten with the evaluated and then canonical path, so later
				// code and the published parameter see the resolved folder.
				exportFolder = executionContext.evalParameters(unevaluatedExportFolder, this);
	
				failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
				
				// Publishes the tag name and, below, the export folder as built-in parameters for
				// later operations in the workflow.
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName));

				File exportFolderFile = new File(exportFolder);
				exportFolder = exportFolderFile.getCanonicalPath();
				
				LOGGER.info("Canonical export folder: " + exportFolder);
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", exportFolder));

				failedItems = new HashSet<Item>();
				itemsToUntag = new HashSet<Item>();

				// An existing folder that is not empty ends the run in ERROR before any search or
				// export.
				if (exportFolderFile.exists() && exportFolderFile.list().length > 0) {
					exception = new IOException(iu.getFormattedString("ExportItemsOperation.Exception.FolderNotEmpty", exportFolderFile.getCanonicalPath()));
					LOGGER.error("Folder has " + exportFolderFile.list().length + " items", exception);
					executionState = ExecutionState.ERROR;
					return;
				}
				
				// The search result is copied into a list so the split loop can take index ranges
				// from it.
				itemsInScope = new ArrayList<Item>(executionContext.nuixCase.searchUnsorted(scope));
				itemsInScopeCount = itemsInScope.size();

				addExecutionLog(iu.getNumeralString("ExportItemsOperation.Log.ScopeCount", itemsInScopeCount));

				if (itemsInScopeCount == 0) {
					LOGGER.info("No items in scope");
				}

				// Splitting happens only when the scope holds more items than the split size.
				if (exportSplit && itemsInScopeCount > exportSplitAt) {
					addExecutionLog(iu.getNumeralString("ExportItemsOperation.Log.SplitExportAt", exportSplitAt));
					if (exportConsolidateSplits) {
						addExecutionLog(iu.getString("ExportItemsOperation.Log.ConsolidateExportParts"));
					}
					LOGGER.info("Exporting in parts");
					int addedForExport = 0;
					exportPart = 0;
					// Each round takes up to exportSplitAt items and then adds following items
					// while they share the last item's top-level item, so a family is not split
					// across parts. Example: a split size of 100 on 250 items, where items 100 and
					// 101 share item 99's top level, gives part 1 items 0 to 101, and part 2
					// starts at 102.
					while (addedForExport < itemsInScope.size()) {
						if (stopRequested) {
							trackStopped();
							return;
						}
						List<Item> partExportItems = new ArrayList<Item>();
						// The part starts at the fraction already taken, so in the example part 2
						// starts at 102/250 = 0.408.
						partStartPercentage = (double) addedForExport / (double) itemsInScope.size();
						LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
						exportPart++;
						int nextItemId = Math.min(addedForExport + exportSplitAt, itemsInScope.size());
						partExportItems.addAll(itemsInScope.subList(addedForExport, nextItemId));
						LOGGER.info("Exporting part from " + addedForExport + " to " + (nextItemId - 1));

						addedForExport = nextItemId;
						LOGGER.info("Added to export: " + addedForExport);

						String lastTlGuid = partExportItems.get(partExportItems.size() - 1).getTopLevelItem().getGuid();
						LOGGER.info("Last TL Guid: " + lastTlGuid);

						// Only the next items in list order are compared, one by one, and the
						// first different top level ends the part.
						while (itemsInScope.size() > addedForExport) {
							Item nextItem = itemsInScope.get(addedForExport);
							String nextTlGuid = nextItem.getTopLevelItem().getGuid();
							LOGGER.info("Next TL Guid: " + nextTlGuid);

							if (lastTlGuid.equals(nextTlGuid)) {
								partExportItems.add(nextItem);
								addedForExport++;
								LOGGER.info("Adding to export, total: " + addedForExport + " of " + itemsInScope.size());
							} else {
								break;
							}
						}

						double trancheEndPercentage = (double) addedForExport / (double) itemsInScope.size();
						// The part size is its end fraction minus its start, so part 1 in the
						// example covers 0.408.
						partSizePercentage = trancheEndPercentage - partStartPercentage;
						
						LOGGER.info("Exporting part " + exportPart);
						addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.ExportFolderParts", partExportItems.size(), exportFolder, exportPart));
						
						// The total before the part is kept so the failures of this part alone can
						// be reported.
						long oldItemsFailedCount = failedExportItemCount;
						if (exportConsolidateSplits) {
							// Each part goes to its own Part<n> subfolder; with consolidation,
							// exportItems then merges that subfolder into the main folder.
							exportItems(exportFolder + "/Part" + exportPart, exportFolder, partExportItems);
						} else {
							exportItems(exportFolder + "/Part" + exportPart, null, partExportItems);
						}
						
						long itemsFailedInPart = failedExportItemCount - oldItemsFailedCount;
						if (itemsFailedInPart > 0) {
							if (exportConsolidateSplits) {
								addWarning(iu.getNumeralFormattedString("ExportItemsOperation.Warning.FailedExportingPartExplained", itemsFailedInPart, exportPart));
							} else {
								addWarning(iu.getNumeralFormattedString("ExportItemsOperation.Warning.FailedExportingPartDetailed", itemsFailedInPart, exportPart));
							}
						}
					}

					LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
				} else {
					addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFolder", exportFolder));
					// An unsplit export writes straight into the export folder.
					exportItems(exportFolder, null, itemsInScope);
					
					if (failedExportItemCount > 0) {
						addWarning(iu.getNumeralString("ExportItemsOperation.Warning.FailedExportingPart", failedExportItemCount));
					}
				}
	
				if (stopRequested) {
					trackStopped();
					return;
				}
	
				// Failed items are tagged only after all parts finish, using the set that
				// itemProcessed filled.
				if (tagFailedItems && failedItems.size() > 0) {
					LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
					BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
					bulkAnnotater.addTag(failedItemTagName, failedItems);
					addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.Tagged", failedItems.size(), failedItemTagName));
				}
	
				// Items that still carry the failed tag from an earlier run but did not fail this
				// time have the tag removed.
				if (tagFailedItems && untagSuccessfulItems) {
					String query = "tag:\"" + failedItemTagName + "\"";
					LOGGER.info("Searching: " + query);
					Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
					itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
					if (itemsToUntag.size() > 0) {
						LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
						BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
						bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
						addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.Untagged", itemsToUntag.size(), failedItemTagName));
					}
				}
	
				if (stopRequested) {
					trackStopped();
					return;
				}
	
				// Reached only when no stop was requested at either check.
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Merges one part folder into the main export folder: subfolders are merged with the ones
	 * already there, and files get the part number before their extension, so loadfile.dat from
	 * part 2 becomes loadfile_2.dat. A failure on one entry adds a warning and moves on, and the
	 * part folder is deleted afterwards.
	 */
	private void consolidateExportPart(Path mainExportPath, Path partExportPath, int exportPart) {
		try {
		    // A failure to create the folder is only logged; the moves that follow then fail one
		    // by one and add warnings.
		    Files.createDirectories(mainExportPath);
		} catch (IOException e) {
			LOGGER.warn("Cannot create main export path folder", e);
		}
		
		try {
			Stream<Path> filesList = Files.list(partExportPath);
			for (Path path : filesList.collect(Collectors.toList())) {
				if (Files.isDirectory(path)) {
					Path destinationPath = Paths.get(mainExportPath.toString(), path.getFileName().toString());
					
					try {
						FileUtils.moveMergeDirectories(path, destinationPath);
					} catch (IOException e) {
						addWarning(iu.getFormattedString("ExportItemsOperation.Warning.CannotConsolidatePartialExport", exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
						LOGGER.error("Cannot consolidate partial export " + exportPart + " folder " + path.toString(), e);
					}
				} else {
					File exportFile = path.toFile();
					
			        String extension = FilenameUtils.getExtension(exportFile.getName());
			        String filename = exportFile.getName();
					String filenameWithPart = filename.substring(0, filename.length() - extension.length() - 1) + "_" + exportPart + "." + extension; 

					Path destinationPath = Paths.get(mainExportPath.toString(), filenameWithPart);
					
					try {
						Files.move(path, destinationPath);
					} catch (IOException e) {
						addWarning(iu.getFormattedString("ExportItemsOperation.Warning.CannotConsolidatePartialExport", exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
						LOGGER.error("Cannot consolidate partial export " + exportPart + " file " + exportFile.toString(), e);
					}
				}
			}
			filesList.close();
			
			try {
				LOGGER.info("Deleting partial export folder " + partExportPath.toString());
				// Only an interrupted delete is caught here; other IO errors reach the outer catch
				// and add a warning.
				org.apache.commons.io.FileUtils.deleteDirectory(partExportPath.toFile());
			} catch (InterruptedIOException e) {
				LOGGER.warn("Cannot delete directory " + partExportPath.toString(), e);
			}
		} catch (IOException e) {
			addWarning(iu.getFormattedString("ExportItemsOperation.Warning.CannotConsolidatePartialExport", exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
			LOGGER.error("Cannot consolidate partial export " + exportPart, e);
		}
	}

	/**
	 * Starts a thread that sends stop to the current job once a second while the state stays
	 * STOPPING; a licence error stores the exception and sets ERROR, which ends the loop.
	 */
	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");

		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				try {
					if (exportProcessingJob != null) {
						LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
						exportProcessingJob.stop();
					}
				} catch (LicenceException e) { 
					exception = e;
					executionState = ExecutionState.ERROR;
				} catch (Exception e) {
					LOGGER.warn("Cannot stop job");
				} 

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		});
		thread.setName("Selmevik - Operation " + getName() + " Stop request");
		thread.start();
	}

	/**
	 * Polled by the framework; synchronized so checks on the shared pause flag do not interleave.
	 * A job pause raises a disk space warning and the end of the pause passes the same message
	 * with the flag flipped. A job that has ended while stopping is recorded as stopped.
	 */
	@Override
	public synchronized void updateState() {
		if (exportProcessingJob != null) {
			if (!isPaused && exportProcessingJob.hasPaused()) {
				isPaused = true;
				addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
			}

			if (isPaused && !exportProcessingJob.hasPaused()) {
				isPaused = false;
				addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
			}

			if (exportProcessingJob.hasFinished() && executionState == ExecutionState.STOPPING) {
				trackStopped();
			}
		}
	}

	/**
	 * Progress within a job is (completed stages + fraction of the current stage) / stage count,
	 * then mapped into the part's range. Example: 9 stages, at numbering (id 3), 50 of 200 items
	 * gives (0.25 + 3) / 9 ≈ 0.361; in a part starting at 0.408 with a size of 0.4 it reports
	 * about 0.552.
	 */
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;

		if (exportProcessingJob != null) {
			try {
				int stageCount = stageNameToId.size();
				int currentStage = 0;
				long itemsExported = 0;
				long itemsCount = exportProcessingJob.getTotalItemCount();

				String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();

				// A stage name missing from the map counts as stage 0.
				if (stageNameToId.containsKey(exportStage)) {
					currentStage = stageNameToId.get(exportStage);
				}

				itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();

				double stageExportPercentageComplete = 0.0;
				if (itemsCount > 0) {
					stageExportPercentageComplete = (double) itemsExported / (double) itemsCount;
				}

				percentageComplete = (stageExportPercentageComplete + (double) currentStage) / (double) stageCount;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.", e);
				}
			}
		}

		if (partSizePercentage > 0) {
			percentageComplete = percentageComplete * partSizePercentage + partStartPercentage;
		}

		return percentageComplete;
	}

	/**
	 * Builds text such as "45.10% / <part> <stage> <items processed>"; the stage text is left out
	 * once the job has finished, unless the run is STOPPED, and before any job exists an
	 * initializing label is shown.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (exportProcessingJob != null) {
			try {
				String exportStage = "";
				if (exportProcessingJob.hasFinished() && executionState != ExecutionState.STOPPED) {
					exportStage = "";
				} else {
					if (exportPart > 0) {
						exportStage = iu.getFormattedString("ExportItemsOperation.Progress.ExportPart", exportPart);
					}
					
					try {
						exportStage += FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
					} catch (Exception e) {
						// A stage name the formatter cannot handle is shown as discovering.
						exportStage += iu.getString("ExportItemsOperation.Progress.Discovering");
					}
					
					exportStage += iu.getNumeralString("ExportItemsOperation.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
				}

				if (result.length() > 0 && exportStage.length() > 0) {
					result = result + " / ";
				}

				result += exportStage;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get job stage.", e);
				}
			}
		} else {
			String exportStage = iu.getString("ExportItemsOperation.Progress.Initializing");

			if (result.length() > 0) {
				result = result + " / ";
			}

			result += exportStage;
		}

		return result;
	}

	/**
	 * Returns the job GUID as the job gives it, with dashes, unlike the log line in exportItems,
	 * which strips them; null before any job starts.
	 */
	@Override
	public String getProcessingJobGuid() {
		if (exportProcessingJob != null) {
			return exportProcessingJob.getJobGuid();
		} else {
			return null;
		}
	}

	/**
	 * Called by the exporter for each item event: logs the stage and item path, counts the item as
	 * processed or failed, and keeps failed items for tagging. A null item is shown as "N/A" with
	 * type "unknown", and a null stage counts as "exported".
	 */
	public void itemProcessed(ItemEventInfo itemEventInfo) {
		Item processedItem = itemEventInfo.getItem();

		String mimeType = "unknown";
		String pathName = "N/A";
		if (processedItem != null) {
			pathName = String.join("/", processedItem.getPathNames());
			mimeType = processedItem.getType().getName();
		}

		String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();

		// The stage name becomes part of a resource key, so each stage the exporter reports needs
		// a matching translation entry.
		String translatedStage = iu.getString("MimeType.Stage." + stage);
		addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", translatedStage, pathName));
		trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);

		if (tagFailedItems && itemEventInfo.getFailure() != null) {
			failedItems.add(itemEventInfo.getItem());
		}
	}
}
