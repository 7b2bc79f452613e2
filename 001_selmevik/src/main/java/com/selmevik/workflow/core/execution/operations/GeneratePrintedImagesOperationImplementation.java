/*
 * Generates stored printed images for the items a scope query selects, by running a PDF-only batch
 * export through the processing API and then discarding the exported files. startTriggered
 * resolves parameters and worker settings into the shared execution context, then starts a thread
 * that searches and temporarily tags the items and hands them to runItems, either all at once or
 * in slices of splitWorkAt items. runItems configures one exporter per call, starts it
 * asynchronously, keeps adding remote workers while it runs, waits, and removes the temporary
 * folder and production set. The exporter's per-item callback, itemProcessed, collects failures
 * for handleFailedItems, while getPercentageComplete reads the live job's stage and the current
 * slice's bounds to report progress. cleanUp removes the temporary tag once the run is over.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.ProductionSet;
import nuix.profile.ImagingProfile;

import org.apache.commons.io.FileUtils;

public class GeneratePrintedImagesOperationImplementation extends GeneratePrintedImagesOperation implements RemoteWorkerBasedOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GeneratePrintedImagesOperation.class);

	/**
	 * Job of the part currently running; the progress, pause and stop methods read it from other
	 * threads, and it is null until the first export starts.
	 */
	private transient ExportProcessingJob exportProcessingJob;
	private transient String exportFolder;

	/**
	 * Counted against the configured scope, before stored images are excluded, and used as the
	 * threshold test for splitting work.
	 */
	private transient long itemsInScopeCount;
	private transient long itemsUpdatedCount;
	/**
	 * Maps each expected export stage name to its position, so progress can count completed
	 * stages; it is rebuilt on every runItems call.
	 */
	private transient Map<String, Integer> stageNameToId;
	private transient List<Item> itemsInScope;
	/**
	 * Remembers the last pause state seen by updateState, so warnings are raised only when the
	 * state changes.
	 */
	private transient boolean isPaused;
	/**
	 * Unique tag marking this run's effective scope; it ties the failed-item untagging query, the
	 * utilization query and cleanUp to this run only.
	 */
	private transient String tempTag;
	/**
	 * Fraction of all in-scope items that come before the current part, and the fraction the
	 * current part covers; both stay 0 when work is not split.
	 */
	private transient double partStartPercentage;
	private transient double partSizePercentage;
	/**
	 * One-based number of the part being exported, or 0 when work is not split.
	 */
	private transient int workPart;

	/**
	 * A set view over a ConcurrentHashMap, so the exporter's event callback can add to it while
	 * the operation thread runs.
	 */
	private transient Set<Item> failedItems;
	private transient Set<Item> itemsToUntag;

	/**
	 * Returns an empty new list before the search in the start thread has run, so callers never
	 * get null.
	 */
	public List<Item> getItemsInScope() {
		if (this.itemsInScope != null) {
			return this.itemsInScope;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Resolves parameters and optional worker overrides on the calling thread, then does the
	 * searching and exporting on a separate named thread so this method returns at once.
	 */
	@Override
	public void startTriggered() throws Exception {
		this.tempTag = "_Selmevik_Internal_PrintedImages_" + UUID.randomUUID().toString();

		this.scope = this.executionContext.evalParameters(this.scope, this);
		this.addExecutionLog(this.iu.getFormattedString("GeneratePrintedImagesOperation.Log.ScopeQuery", this.scope));

		this.imagingProfile = this.executionContext.evalParameters(this.imagingProfile, this);

		this.failedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
		this.failedItemTagName = this.executionContext.evalParameters(this.failedItemTagName, this);
		this.executionContext.getExecutionBuiltInParameters()
				.put(new StaticParameter("{last_failed_items_tag_name}", this.failedItemTagName));
		// Each optional override only applies when its parameter parses as an integer; otherwise
		// the exception is dropped, the context value stays as it was and parallel settings are
		// not forced on.
		try {
			this.executionContext.workflowLocalWorkersCount = Integer
					.parseInt(this.executionContext.evalParameters("{local_worker_count}", this));
			this.executionContext.workflowParallelSettings = true;
			this.addExecutionLog(this.iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter",
					"{local_worker_count}", this.executionContext.workflowLocalWorkersCount));
		} catch (Exception e) {}

		try {
			this.executionContext.workflowLocalWorkersMemoryMb = Integer
					.parseInt(this.executionContext.evalParameters("{local_worker_memory}", this));
			this.executionContext.workflowParallelSettings = true;
			this.addExecutionLog(this.iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter",
					"{local_worker_memory}", this.executionContext.workflowLocalWorkersMemoryMb));
		} catch (Exception e) {}

		try {
			this.executionContext.workflowBrokerWorkersCount = Integer
					.parseInt(this.executionContext.evalParameters("{broker_worker_count}", this));
			this.executionContext.workflowParallelSettings = true;
			this.addExecutionLog(this.iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter",
					"{broker_worker_count}", this.executionContext.workflowBrokerWorkersCount));
		} catch (Exception e) {}

		// The broker IP is read only when the port parses; a workflow-level broker worker count
		// takes precedence and clears the job broker so only one broker address is applied in
		// runItems.
		try {
			this.executionContext.jobBrokerPort = Integer
					.parseInt(this.executionContext.evalParameters("{job_worker_broker_port}", this));
			this.executionContext.jobBrokerIp = this.executionContext.evalParameters("{job_worker_broker_ip}", this);
			if (this.executionContext.workflowBrokerWorkersCount > 0) {
				this.executionContext.jobBrokerPort = 0;
				this.executionContext.jobBrokerIp = null;
				this.addExecutionLog(this.iu
						.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
			}
		} catch (Exception e) {}

		this.executionContext.workflowLocalWorkersTempFolder = this.executionContext
				.evalParameters(this.executionContext.workflowLocalWorkersTempFolder, this);

		// Everything below runs off the caller's thread; any Throwable puts the operation in the
		// ERROR state instead of escaping the thread.
		this.startTriggerThread = new Thread(() -> {
			try {
				this.executionContext.closeAllTabs();

				// Count in-scope items
				this.itemsInScopeCount = this.executionContext.nuixCase.count(this.scope);
				this.addExecutionLog(this.iu.getNumeralString(
						"GeneratePrintedImagesOperation.Log.ScopeCount", this.itemsInScopeCount));

				// Unless regeneration is requested, items that already have a stored printed image
				// are excluded, so the effective count can be lower than the scope count.
				String effectiveScope = this.scope;

				if (!this.regenerateStoredImages) {
					effectiveScope = NuixUtils.addAndQuery(this.scope,
							"NOT has-stored:printed-image");
				}

				this.itemsInScope = this.executionContext.nuixCase
						.search(effectiveScope);

				LOGGER.info("Tagging " + this.itemsInScopeCount + " items with tag " + this.tempTag);
				// Tagging the effective scope lets handleFailedItems and getUtilizationScopeQuery
				// find exactly these items later by query.
				this.executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, itemsInScope);

				itemsUpdatedCount = itemsInScope.size();

				LOGGER.info("Effective scope: " + effectiveScope);
				this.addExecutionLog(this.iu.getNumeralString(
						"GeneratePrintedImagesOperation.Log.EffectiveCount", itemsUpdatedCount));

				if (this.regenerateStoredImages) {
					this.addExecutionLog(this.iu.getString(
							"GeneratePrintedImagesOperation.Log.RegenerateStoredImages"));
				}

				if (this.imagingProfile.length() > 0) {
					this.addExecutionLog(this.iu.getFormattedString(
							"GeneratePrintedImagesOperation.Log.ImagingProfile", this.imagingProfile));
				}

				// An empty effective scope only raises a warning; failed-item handling and
				// finishing still run afterwards.
				if (this.itemsInScope.size() == 0) {
					this.addWarning(this.iu.getFormattedString(
							"GeneratePrintedImagesOperation.Warning.NoItemsFoundInScope", effectiveScope));
					LOGGER.warn("No items were found in scope " + effectiveScope);
				} else if (this.splitWork && this.itemsInScopeCount > this.splitWorkAt) {
					this.addExecutionLog(
							this.iu.getNumeralString("General.Log.SplitWorkAt", this.splitWorkAt));
					LOGGER.info("Performing work in parts");
					int addedForWork = 0;
					this.workPart = 0;
					while (addedForWork < this.itemsInScope.size()) {
						// A stop request is checked only between parts; returning here skips
						// failed-item handling and trackFinished.
						if (this.stopRequested) {
							this.trackStopped();
							return;
						}
						List<Item> partItems = new ArrayList<>();
						this.partStartPercentage = addedForWork / (double) this.itemsInScope.size();

						LOGGER.info("Exported in parts: " + addedForWork + " of "
								+ this.itemsInScope.size());
						this.workPart++;

						// Prepare work on the next max splitWorkAt items
						int nextItemId = Math.min(addedForWork + this.splitWorkAt,
								this.itemsInScope.size());
						partItems.addAll(this.itemsInScope.subList(addedForWork, nextItemId));

						LOGGER.info("Preparing work on part from " + addedForWork + " to "
								+ (nextItemId - 1));
						addedForWork = nextItemId;
						LOGGER.info("Added to part: " + addedForWork);
						double trancheEndPercentage = addedForWork / (double) this.itemsInScope.size();
						// The size fraction is set before runItems so getPercentageComplete can
						// map the job's own progress into this part's share of the bar.
						this.partSizePercentage = trancheEndPercentage - this.partStartPercentage;

						LOGGER.info("Starting work on part " + this.workPart);

						this.addExecutionLog(
								this.iu.getNumeralFormattedString("General.Log.WorkPart", partItems.size(), this.workPart));
						// The part number is passed so that one-off warnings and logs appear only
						// for the first part (or for unsplit work, which uses 0).
						this.runItems(partItems, this.workPart);
					}
					LOGGER.info("Exported in parts: " + addedForWork + " of " + this.itemsInScope.size());
				} else {
					// Work is not split in parts
					this.runItems(this.itemsInScope, 0);
				}
				// Runs once after all parts, so failures gathered across every part are tagged
				// together.
				this.handleFailedItems();
				this.trackFinished();
			} catch (Throwable e1) {
				LOGGER.error("Operation unchecked exception", e1);
				this.exception = e1;
				this.executionState = ExecutionState.ERROR;
			}

		});

		this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
		this.startTriggerThread.start();
	}

	/**
	 * Exports one batch of items as PDF through a fresh exporter, adds remote workers while the
	 * job runs, blocks until it completes, then deletes the export output and the production set
	 * the export created.
	 */
	private void runItems(List<Item> partItemsInScope, int partId) throws Exception {
		this.executionContext.workflowLocalWorkersTempFolder = this.executionContext
				.evalParameters(this.executionContext.workflowLocalWorkersTempFolder, this);
		this.exportFolder = this.executionContext.workflowLocalWorkersTempFolder;
		// A blank worker temp folder falls back to the case's temp folder; "/print-store" is
		// appended either way, and that final folder is deleted after the job.
		if (this.exportFolder == null || this.exportFolder.trim().length() == 0) {
			LOGGER.info("Using case temp folder inside case");
			this.exportFolder = this.executionContext.nuixCase.getLocation() + "/temp";
		} else {
			LOGGER.info("Using worker temp folder from last configuration operation");
		}
		this.exportFolder = this.exportFolder + "/print-store";

		BatchExporter batchExporter = this.executionContext.nuixUtilities
				.createBatchExporter(this.exportFolder);

		List<String> stageNames = new ArrayList<>();
		stageNames.add("work_queue");

		// Set export options
		Map<String, Object> productOptions = new HashMap<>();
		// Files are named by GUID, and the regenerate flag is passed through so stored images are
		// not kept when regeneration is requested.
		productOptions.put("naming",  "guid");
		productOptions.put("regenerateStored", this.regenerateStoredImages);

		batchExporter.addProduct("pdf", productOptions);

		// Define expected stages for progress reporting
		stageNames.add("native");
		stageNames.add("pdf");
		stageNames.add("markup");
		stageNames.add("stamping");
		stageNames.add("file_naming");
		stageNames.add("create_production_set");
		stageNames.add("cleanup");
		// Stage ids follow list order, giving work_queue 0 through cleanup 7, eight stages in all;
		// getPercentageComplete divides by this count.
		this.stageNameToId = new HashMap<>();
		int id = 0;
		for (String stageName : stageNames) {
			this.stageNameToId.put(stageName, id);
			id++;
		}

		ConfigurationParser configurationParser = new ConfigurationParser();
		// Starts from the legal-export parallel settings the configuration parser provides;
		// workflow values below override them.
		batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

		// Registered before the export starts so every item event, including failures, reaches
		// itemProcessed.
		batchExporter.whenItemEventOccurs(this::itemProcessed);

		if (this.executionContext.workflowParallelSettings) {
			LOGGER.info("Setting workflow-defined parallel settings");
			Map<String, Object> parallelSettings = batchExporter.getParallelProcessingSettings();
			// A local worker count of 0 turns local workers off but still sets workerCount to 1,
			// and the warning is shown only once across parts.
			if (this.executionContext.workflowLocalWorkersCount == 0) {
				LOGGER.info("Setting runLocalWorkers to false");
				parallelSettings.put("runLocalWorkers", false);
				if (partId <= 1) {
					this.addWarning(this.iu
							.getString("OcrOperation.Warning.OperationMustUseLeastOneLocalWorker"));
				}
				parallelSettings.put("workerCount", 1);
			} else {
				LOGGER.info("Setting runLocalWorkers to true");
				parallelSettings.put("runLocalWorkers", true);
				// The requested local worker count is capped by the number of workers the licence
				// allows.
				parallelSettings.put("workerCount", Math.min(
						this.executionContext.nuixUtilities.getLicence().getWorkers().intValue(),
						this.executionContext.workflowLocalWorkersCount));
			}
			// The worker temp folder must exist before the settings are applied; any failure
			// creating it aborts the part with a wrapped exception.
			try {
				Files.createDirectories(Paths.get(this.executionContext.workflowLocalWorkersTempFolder));
			} catch (Throwable t) {
				throw new Exception(
						this.iu.getString("OcrOperation.Exception.InvalidWorkerTempFolder"), t);
			}
			parallelSettings.put("workerTemp", this.executionContext.workflowLocalWorkersTempFolder);
			parallelSettings.put("workerMemory", this.executionContext.workflowLocalWorkersMemoryMb);

			// The broker address is taken from the workflow broker fields, which are separate from
			// the job broker fields handled further down.
			if (this.executionContext.workflowBrokerWorkersCount > 0) {
				parallelSettings.put("workerBrokerAddress",
						this.executionContext.workflowBrokerIp + ":"
								+ this.executionContext.workflowBrokerPort);
			}
			try {
				batchExporter.setParallelProcessingSettings(parallelSettings);
			} catch (Throwable t) {
				throw new Exception(this.iu
						.getString("OcrOperation.Exception.CannotSetParallelProcessingSettings"),
						t);
			}
		} else { // !this.executionContext.workflowParallelSettings
			// When the profile itself disables local workers, ten broker workers are requested and
			// parallel settings are switched on in the shared context, so later parts take the
			// workflow branch above.
			if (Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"),
					false)) {
				if (partId <= 1) {
					this.addWarning(this.iu
							.getString("OcrOperation.Warning.NuixProfileConfiguredWithNoLocalWorkers"));
				}
				this.executionContext.workflowBrokerWorkersCount = 10;
				this.executionContext.workflowParallelSettings = true;
			} else {
				// Otherwise the worker count from the licence is written into the settings map the
				// exporter returns.
				batchExporter.getParallelProcessingSettings().put("workerCount",
						this.executionContext.nuixUtilities.getLicence().getWorkers());
			}
		}

		Boolean runLocalWorkers = (Boolean) batchExporter.getParallelProcessingSettings()
				.get("runLocalWorkers");

		// A missing runLocalWorkers entry is treated as enabled, with the worker count taken from
		// the licence.
		if (runLocalWorkers == null) {
			batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
			batchExporter.getParallelProcessingSettings().put("workerCount",
					this.executionContext.nuixUtilities.getLicence().getWorkers());
			runLocalWorkers = true;
		}

		if (runLocalWorkers) {
			Integer configurationWorkerCount = (Integer) batchExporter.getParallelProcessingSettings()
					.get("workerCount");
			if (configurationWorkerCount != null && partId <= 1) {
				this.addExecutionLog(this.iu.getFormattedString("OcrOperation.Log.LocalWorkers",
						Math.min(this.executionContext.nuixUtilities.getLicence().getWorkers().intValue(),
								configurationWorkerCount.intValue())));
			}
		}

		// The job broker address is applied after the other settings, so it replaces any broker
		// address set above.
		if (this.executionContext.jobBrokerIp != null) {
			if (partId <= 1) {
				this.addExecutionLog(this.iu.getFormattedString("General.Log.JobRemoteBroker",
						this.executionContext.jobBrokerIp + ":"
								+ this.executionContext.jobBrokerPort));
			}
			batchExporter.getParallelProcessingSettings()
					.put("workerBrokerAddress", this.executionContext.jobBrokerIp + ":"
							+ this.executionContext.jobBrokerPort);
		}

		// The named profile is looked up in the case; if none is found the part fails with an
		// IOException before any export starts.
		ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(this.executionContext.nuixCase,
				this.executionContext.nuixUtilities, this.imagingProfile);

		if (imagingProfileObject != null) {
			batchExporter.setImagingProfileObject(imagingProfileObject);
		} else {
			throw new IOException(this.iu.getFormattedString(
					"GeneratePrintedImagesOperation.Exception.CannotSetImagingProfile", this.imagingProfile));
		}

		this.exportProcessingJob = batchExporter.exportItemsAsync(partItemsInScope);
		// The GUID is logged without dashes, while getProcessingJobGuid returns it unchanged.
		String processingJobGuid = this.exportProcessingJob.getJobGuid().replace("-", "");

		LOGGER.info("Processing Job Guid: " + processingJobGuid);

		// Tries to reach the requested broker worker count while the job runs. Each successful
		// call lowers the pending count; after 10 failed attempts a warning reports how many were
		// obtained, and after 60 failed attempts the wait between tries grows from one second to
		// one minute.
		if (this.executionContext.workflowParallelSettings) {
			int workersPendingCount = this.executionContext.workflowBrokerWorkersCount;
			int failedAttemptsToAddWorkers = 0;

			while (workersPendingCount > 0
					&& (this.exportProcessingJob == null || !this.exportProcessingJob.hasFinished())
					&& !this.stopRequested) {
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new java.lang.InterruptedException(this.iu
								.getString("GeneratePrintedImagesOperation.Exception.Aborting"));
					}
					LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
					AddedWorkers addedWorkers = this.exportProcessingJob.addWorkers(workersPendingCount);
					int addedWorkersCount = addedWorkers.getCount();
					InetAddress addedWorkersAddress = addedWorkers.getAddress();
					LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
					if (addedWorkersCount > 0) {
						if (addedWorkersAddress != null) {
							this.addExecutionLog(this.iu.getFormattedString("General.Log.RemoteWorkers",
									addedWorkersCount, addedWorkersAddress.toString()));
						}

						workersPendingCount -= addedWorkersCount;
					} else {
						failedAttemptsToAddWorkers++;
						// Compared with ==, so this warning is raised only once per part, at the
						// tenth empty attempt.
						if (failedAttemptsToAddWorkers == 10) {
							int countAvailable = this.executionContext.workflowBrokerWorkersCount
									- workersPendingCount;
							String countAvailableRendering = this.iu.getNumeralString(
									"GeneratePrintedImagesOperation.Count.AvailableRenderingInitially",
									countAvailable);
							this.addWarning(this.iu.getFormattedString(
									"GeneratePrintedImagesOperation.Warning.AttemptedToStartInitially",
									this.executionContext.workflowBrokerWorkersCount, countAvailableRendering));
						}
					}

					LOGGER.info(workersPendingCount + " remote workers remain to be added");

					// Sleeping only while workers remain avoids delaying the loop's exit once the
					// target is met.
					if (workersPendingCount > 0) {
						if (failedAttemptsToAddWorkers < 60) {
							Thread.sleep(1000);
						} else {
							Thread.sleep(60000);
						}
					}
				} catch (LicenceException e) {
					// A licence refusal is retried after five seconds and does not count as a
					// failed attempt.
					Thread.sleep(5000);
				} catch (java.lang.InterruptedException e) {
					LOGGER.info("Interrupted ", e);
					// If the job had already finished, the loop condition ends the loop on the
					// next check; otherwise the interrupt is rethrown and ends the part.
					if (this.exportProcessingJob.hasFinished()) {
						continue;
					}
					throw e;
				} catch (Exception e) {
					// Other errors are only logged, and the loop retries without sleeping.
					LOGGER.warn("Cannot add remote workers", e);
				}
			}
			// When workers are still missing and no stop was requested, a warning reports how many
			// of the requested workers started.
			if (!this.stopRequested) {
				if (workersPendingCount > 0) {
					int countAvailable = this.executionContext.workflowBrokerWorkersCount
							- workersPendingCount;
					String countAvailableRendering = this.iu.getNumeralString(
							"GeneratePrintedImagesOperation.Count.AvailableRenderingStarted",
							countAvailable);
					this.addWarning(this.iu.getFormattedString(
							"GeneratePrintedImagesOperation.Warning.AttemptedToStartAvailable",
							this.executionContext.workflowBrokerWorkersCount, countAvailableRendering));
				}
			}
		}

		// With a job broker, workers are requested sixteen at a time until the job finishes or a
		// stop is requested, using a delay that grows after each empty or failed attempt and
		// resets after a success.
		if (this.executionContext.jobBrokerIp != null) {
			while (this.exportProcessingJob != null && !this.exportProcessingJob.hasFinished()
					&& !this.stopRequested) {

				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new java.lang.InterruptedException(
								this.iu.getString("OcrOperation.Exception.Aborting"));
					}

					AddedWorkers addedWorkers = this.exportProcessingJob.addWorkers(16);
					InetAddress addedWorkersAddress = addedWorkers.getAddress();
					int addedWorkersCount = addedWorkers.getCount();

					if (addedWorkersCount > 0) {
						LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
						if (addedWorkersAddress != null) {
							this.addExecutionLog(this.iu.getFormattedString("General.Log.RemoteWorkers",
									addedWorkersCount, addedWorkersAddress.toString()));
						}
						this.resetCurrentWorkerDelay();
					} else {
						this.increaseCurrentWorkerDelay();
						Thread.sleep(this.currentRemoteWorkerDelay);
					}

				} catch (LicenceException e) {
					Thread.sleep(this.currentRemoteWorkerDelay);
					this.increaseCurrentWorkerDelay();
				} catch (InterruptedException e) {
					LOGGER.info("Interrupted ", e);
					throw e;
				} catch (Exception e) {
					// Errors caused by an interrupt are dropped without sleeping, so the loop
					// checks again at once whether the job has finished or a stop was requested.
					if (!ExceptionUtils.isCausedByInterrupt(e)) {
						LOGGER.warn("Cannot add remote workers", e);
						Thread.sleep(this.currentRemoteWorkerDelay);
						this.increaseCurrentWorkerDelay();
					}
				}
			}
		}
		// Blocks until the job completes, so the cleanup below never removes files or sets a
		// running job still uses.
		NuixUtils.waitForProcessingJobToComplete(this.exportProcessingJob);

		// A stop requested during the job is recorded once the job has ended.
		if (this.executionState == ExecutionState.STOPPING) {
			this.trackStopped();
		}

		try {
			LOGGER.info("Deleting temporary folder " + this.exportFolder);
			// Export files are not needed, since the printed images stay stored in the case; a
			// failed delete only logs a warning.
			FileUtils.deleteDirectory(new File(this.exportFolder));
		} catch (IOException e) {
			LOGGER.warn("Cannot delete temporary folder.", e);
		}

		try {
			File exportFile = new File(this.exportFolder);
			// The export leaves a production set named after the export folder, which here is
			// always "print-store"; only the first set with that name is deleted.
			String productionSetName = "Export to " + exportFile.getName();

			for (ProductionSet productionSet : this.executionContext.nuixCase.getProductionSets()) {
				if (productionSet.getName().equals(productionSetName)) {
					LOGGER.info("Deleting Production Set " + productionSet.getGuid() + " - "
							+ productionSet.getName());
					productionSet.delete();
					break;
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Cannot delete production set.", e);
		}
	}

	/**
	 * Aborts the running export job; the start thread then sees the job as finished and proceeds
	 * to its stop handling.
	 */
	@Override
	public void stopTriggered() {
		if (this.exportProcessingJob != null) {
			try {
				this.exportProcessingJob.abort();
			} catch (Exception ex) {
				LOGGER.error("Cannot stop job.", ex);
			}
		}
	}

	/**
	 * Synchronized so polling from different threads cannot raise the same paused or resumed
	 * warning twice; the transient warning is added when the job first pauses and again when it
	 * resumes.
	 */
	@Override
	public synchronized void updateState() {
		if (this.exportProcessingJob != null) {
			if (!this.isPaused && this.exportProcessingJob.hasPaused()) {
				this.isPaused = true;
				this.addTransientWarning(this.iu.getFormattedString(
						"GeneratePrintedImagesOperation.Warning.PausedMessage", this.getName(),
						"temporarily halted due to insufficient free disk space."), false);
			}
			if (this.isPaused && !this.exportProcessingJob.hasPaused()) {
				this.isPaused = false;
				this.addTransientWarning(this.iu.getFormattedString(
						"GeneratePrintedImagesOperation.Warning.PausedMessage", this.getName(),
						"temporarily halted due to insufficient free disk space."), true);
			}
		}
	}

	/**
	 * Tags failed items with the failure tag and, when asked, removes that tag from items in this
	 * run's scope that no longer failed. For example, an item tagged as failed in an earlier run
	 * that succeeds now is in this run's scope but not in the failed set, so it loses the tag.
	 */
	private void handleFailedItems() throws IOException {
		LOGGER.info("Handling failed items");
		if (this.tagFailedItems && this.failedItems.size() > 0) {
			this.addWarning(this.iu.getNumeralString(
					"GeneratePrintedImagesOperation.Warning.FailedGeneratingPrintedImages",
					this.failedItems.size()));
		}

		// Tag failed items
		if (this.tagFailedItems && this.failedItems.size() > 0) {
			LOGGER.info("Tagging " + this.failedItems.size() + " items with tag " + this.failedItemTagName);
			BulkAnnotater bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();
			bulkAnnotater.addTag(this.failedItemTagName, this.failedItems);
			this.addExecutionLog(this.iu.getNumeralFormattedString("OcrOperation.Log.TaggedFailedItem",
					this.failedItems.size(),
					this.failedItemTagName));
		}

		// Limiting the query to the temporary tag keeps items outside this run's scope tagged as
		// they were.
		if (this.tagFailedItems && this.untagSuccessfulItems) {
			String query = NuixUtils.addAndQuery("tag:\"" + this.failedItemTagName + "\"", "tag:" + this.tempTag);
			LOGGER.info("Searching: " + query);
			Set<Item> previouslyTaggedItems = this.executionContext.nuixCase.searchUnsorted(query);

			this.itemsToUntag = this.executionContext.nuixUtilities.getItemUtility()
					.difference(previouslyTaggedItems, this.failedItems);

			if (this.itemsToUntag.size() > 0) {
				LOGGER.info("Untagging " + this.itemsToUntag.size() + " items with tag " + this.failedItemTagName);
				BulkAnnotater bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();
				bulkAnnotater.removeTag(this.failedItemTagName, this.itemsToUntag);
				this.addExecutionLog(this.iu.getNumeralFormattedString("OcrOperation.Log.UntaggedFailedItem",
						this.itemsToUntag.size(), this.failedItemTagName));
			}
		}
	}

	/**
	 * Computes progress as the number of completed stages plus the fraction of items done in the
	 * current stage, divided by the stage count. For example, stage pdf (2) with 300 of 1000 items
	 * gives (0.3 + 2) / 8 = 0.2875, and within a part starting at 0.4 with size 0.4 that becomes
	 * 0.515.
	 */
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;

		if (this.exportProcessingJob != null) {
			try {
				int stageCount = this.stageNameToId.size();
				int currentStage = 0;

				// A stage name missing from the map counts as stage 0.
				String exportStage = this.exportProcessingJob.getCurrentStage().toLowerCase();
				if (stageNameToId.containsKey(exportStage)) {
					currentStage = stageNameToId.get(exportStage);
				}

				long itemsProcessed = this.exportProcessingJob.getCurrentStageExportedItemsCount();
				long itemsCount = this.exportProcessingJob.getTotalItemCount();

				double stagePercentageComplete = 0.0;
				if (itemsCount > 0) {
					stagePercentageComplete = (double) itemsProcessed / (double) itemsCount;
				}

				percentageComplete = (stagePercentageComplete + (double) currentStage) / stageCount;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.", e);
				}
			}
		}

		// Progress is capped below 100% until finished and held above 0 once started, so the
		// display neither completes early nor looks idle.
		if (this.executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		if (this.executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		// Maps the job's own progress into the current part's share; skipped when work is not
		// split, since the size then stays 0.
		if (this.partSizePercentage > 0) {
			percentageComplete = percentageComplete * partSizePercentage + partStartPercentage;
		}

		return percentageComplete;
	}

	/**
	 * Builds a display string of percentage, part number, stage label and items processed,
	 * separated by slashes; any failure reading the job keeps what was built so far.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;

		// Reads the normalized value rather than getPercentageComplete directly, and omits the
		// percentage when it is NaN.
		percentageComplete = this.getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (this.exportProcessingJob != null) {
			if (this.workPart > 0) {
				result += " / " + this.iu.getFormattedString("General.Progress.Part", this.workPart);
			}

			try {
				String exportStage;
				try {
					// The last two stages are shown together as cleaning up; if the job cannot
					// report a stage yet, discovering is shown instead.
					if (this.exportProcessingJob.getCurrentStage().equalsIgnoreCase("create_production_set")
							|| this.exportProcessingJob.getCurrentStage().equalsIgnoreCase("cleanup")) {
						exportStage = this.iu.getString("GeneratePrintedImagesOperation.Progress.CleaningUp");
					} else {
						exportStage = FormattingUtils.stageToString(this.exportProcessingJob.getCurrentStage().toLowerCase());
					}
				} catch (Exception e) {
					exportStage = this.iu.getString("GeneratePrintedImagesOperation.Progress.Discovering");
				}
				if (result.length() > 0) {
					result += " / ";
				}
				result += exportStage;

				// Appended directly after the stage label, with no separator added here.
				result += this.iu.getNumeralString("GeneratePrintedImagesOperation.Progress.ItemsProcessed",
						this.exportProcessingJob.getCurrentStageExportedItemsCount());
			} catch (Exception e) {}
		} else {
			String exportStage = this.iu.getString("GeneratePrintedImagesOperation.Progress.Initializing");
			if (result.length() > 0) {
				result += " / ";
			}
			result += exportStage;
		}
		return result;
	}

	/**
	 * Lets callers find the items this run works on through the run's unique temporary tag.
	 */
	@Override
	public String getUtilizationScopeQuery() {
		return "tag:" + this.tempTag;
	}

	/**
	 * Removes the temporary tag from every item that carries it and deletes the tag from the case;
	 * an IOException turns into a warning, not an error.
	 */
	@Override
	public void cleanUp() {
		super.cleanUp();

		try {
			Set<Item> taggedItems;
			LOGGER.info("Searching for tag:" + this.tempTag);
			taggedItems = this.executionContext.nuixCase.searchUnsorted("tag:" + this.tempTag);
			if (taggedItems.size() > 0) {
				LOGGER.info("Removing tag " + this.tempTag + " from " + taggedItems.size() + " items");
				this.executionContext.nuixUtilities.getBulkAnnotater().removeTag(this.tempTag, taggedItems);
			}
			LOGGER.info("Deleting tag" + this.tempTag);
			this.executionContext.nuixCase.deleteTag(this.tempTag);
		} catch (IOException e) {
			LOGGER.error("Cannot delete tag", e);
			this.addWarning("Cannot remove tag " + this.tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
		}
	}

	/**
	 * Returns the GUID with dashes, or null before any export has started.
	 */
	@Override
	public String getProcessingJobGuid() {
		if (this.exportProcessingJob != null) {
			return this.exportProcessingJob.getJobGuid();
		} else {
			return null;
		}
	}

	/**
	 * Called by the exporter for each item event, and may run while the operation thread works.
	 * Logs the stage and item path, records success or failure per MIME type and stage, and keeps
	 * failed items for tagging.
	 */
	public void itemProcessed(ItemEventInfo itemEventInfo) {
		Item processedItem = itemEventInfo.getItem();

		String mimeType = "unknown";
		String pathName = "N/A";
		if (processedItem != null) {
			pathName = String.join("/", processedItem.getPathNames());
			mimeType = processedItem.getType().getName();
		}
		// A null stage is reported as "exported", and a null item is reported with path "N/A" and
		// MIME type "unknown".
		String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
		String translatedStage = this.iu.getString("MimeType.Stage." + stage);

		this.addOperationRunningLog(this.iu.getFormattedString("OperationStats.ExportedStage",
				translatedStage, pathName));

		this.trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);

		// Failed items are kept only when failure tagging is enabled, so the set stays empty
		// otherwise.
		if (this.tagFailedItems && itemEventInfo.getFailure() != null) {
			this.failedItems.add(itemEventInfo.getItem());
		}
	}
}
