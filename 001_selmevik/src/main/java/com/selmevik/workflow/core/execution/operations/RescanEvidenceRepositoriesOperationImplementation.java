/*
 * Rescans the case's evidence repositories and processes any new evidence as an asynchronous
 * processing job, with remote workers through a broker when one is configured. startTriggered does
 * the setup on a background thread. That thread creates the processor, applies the configuration,
 * processing-profile and parallel settings, registers the per-item callback, rescans, starts the
 * job and waits for it to complete. updateState turns the finished job into logs, warnings and a
 * final state, using noNewEvidenceContinueMode to decide what an empty load means. Pause, resume
 * and stop are forwarded to the shared loadProcessingJob, which stays null until processAsync
 * returns.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.rescanevidencerepositories.ContinueMode;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BatchLoadDetails;
import nuix.EvidenceContainer;
import nuix.LicenceException;
import nuix.ProcessedItem;
import nuix.SimpleCase;

/**
 * This operation is used to rescan the evidence repositories for evidence
 * files and process the new evidence files.
 *
 */
public class RescanEvidenceRepositoriesOperationImplementation extends ProcessorMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RescanEvidenceRepositoriesOperation.class);
	@ExcludeFromPrintableOptions
	public ContinueMode noNewEvidenceContinueMode = ContinueMode.STOP_WITH_ERROR;
	private transient AtomicLong processedItems;
	private transient Thread startTriggerThread;
	/**
	 * Read by updateState to work out how many of the broker's workers were actually available.
	 */
	private transient int workersPendingCount;
	/**
	 * Remembers the last observed hasPaused value, so each transition into or out of the paused
	 * state adds its transient warning only once.
	 */
	private transient boolean isPaused;
	/**
	 * Stays null until the job finishes; it is then set to "batch-load-guid:" followed by the job
	 * guid.
	 */
	private transient String utilizationScopeQuery;

	@Override
	public void startTriggered() throws Exception {
		processedItems = new AtomicLong(0L);
		timeZoneId = executionContext.evalParameters(timeZoneId, this);

		setWorkerSettings();

		executionContext.closeAllTabs();

		this.startTriggerThread = new Thread(() -> {
			try {
				// INITIALIZE PROCESSING PROFILE
				initializeProcessingProfileBuilder();

				// CREATE PROCESSOR
				try {
					// If the processor cannot be created, the cause is logged and a localized
					// exception is stored with the ERROR state before the thread returns.
					SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
					processor = simpleCase.createProcessor();
				} catch (final Exception e) {
					LOGGER.error("Cannot create processor", e);
					executionState = ExecutionState.ERROR;
					exception = new Exception(iu.getString("RescanEvidenceRepositoriesOperation.Exception.CannotAccessNuixProcessor"));
					return;
				}

				setConfigurationProfileSettings();

				// Override map passed to both the profile settings and the parallel settings. When
				// a broker IP is set it carries the broker address as "host:port".
				final Map<String, Object> overWritingParallelProcessingSettings = new HashMap<>();
				if (executionContext.jobBrokerIp != null) {
					addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
					overWritingParallelProcessingSettings.put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
				}

				// Profile and parallel settings are both built with the overrides before
				// applyProcessingProfile, so the broker address reaches the processor.
				setProcessingProfileSettings(overWritingParallelProcessingSettings);
				setWorkerParallelSettings(overWritingParallelProcessingSettings);
				applyProcessingProfile();

				long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				LOGGER.info("Memory used before start: " + FormattingUtils.sizeToDisplaySize(memoryUsed));
				// Registered before processing starts so that every processed item reaches the
				// counter and the statistics.
				processor.whenItemProcessed(this::itemProcessed);

				if (stopRequested) {
					trackStopped();
					return;
				}

				boolean discoveredNewEvidence = false;
				// Returns the containers that hold new evidence, and each one is logged. An empty
				// list only logs that nothing new was found, and processing still starts.
				final List<EvidenceContainer> evidenceContainers = processor.rescanEvidenceRepositories(true);
				for (final EvidenceContainer evidenceContainer : evidenceContainers) {
					addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.DiscoveredNewEvidence", evidenceContainer.getName()));
					discoveredNewEvidence = true;
				}
				if (!discoveredNewEvidence) {
					addExecutionLog(iu.getString("RescanEvidenceRepositoriesOperation.Log.DidNotDiscoverNewEvidence"));
				}

				final Map<String, Object> settings = processor.getProcessingSettings();
				settings.put("calculateAuditedSize", true);
				loadProcessingJob = processor.processAsync();
				// Hyphens are removed here only for this log line; the other uses of the guid keep
				// its original form.
				final String processingJobGuid = loadProcessingJob.getJobGuid().replace("-", "");
				LOGGER.info("Processing Job Guid: " + processingJobGuid);
				addRemoteWorkersOnInit();
				addRemoteWorkersDuringProcessing();

				// Blocks this thread until the job completes; the final state is then set in
				// updateState.
				NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);

				if (executionState == ExecutionState.STOPPING) {
					trackStopped();
				}
			} catch (final Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Examplesoft - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	public void resumeTriggered() {
		try {
			loadProcessingJob.resume();
		} catch (final Exception e) {
			LOGGER.error("resumeTriggered() triggered", e);
		}
	}

	@Override
	public void pauseTriggered() {
		try {
			loadProcessingJob.pause();
		} catch (final Exception e) {
			LOGGER.error("pauseTriggered() triggered", e);
		}
	}

	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		// Runs on its own thread so the caller does not block. While the state stays STOPPING, it
		// resends stop every second. A LicenceException switches the state to ERROR, which ends
		// the loop; other failures are logged and retried.
		final Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				try {
					if (loadProcessingJob != null) {
						LOGGER.info("Sending stop command");
						loadProcessingJob.stop();
					}
				} catch (final LicenceException e) {
					exception = e;
					executionState = ExecutionState.ERROR;
				} catch (final Exception e) {
					LOGGER.warn("Cannot stop job", e);
				}
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
				}
			}
		});
		thread.setName("Examplesoft - Operation " + getName());
		thread.start();
	}

	@Override
	public synchronized void updateState() {
		if (loadProcessingJob != null) {
			// Each disk-space pause transition adds the transient warning once, and the last
			// argument marks whether the halt has cleared.
			if (!isPaused && loadProcessingJob.hasPaused()) {
				isPaused = true;
				addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
			}
			if (isPaused && !loadProcessingJob.hasPaused()) {
				isPaused = false;
				addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
			}
			if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING) {
				// Completion handling happens only while the state is RUNNING or PAUSING; a
				// STOPPING job is handled in the else branch below.
				if (loadProcessingJob.hasFinished()) {
					if (!stopRequested) {
						if (workersPendingCount > 0) {
							// For example, with 4 broker workers and 1 pending, 3 are available
							// and the warning reads "only 3 were"; with 0 available it reads "none
							// were".
							final int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
							String countAvailableRendering = "";
							if (countAvailable == 0) {
								countAvailableRendering = "none were";
							} else if (countAvailable == 1) {
								countAvailableRendering = "only 1 was";
							} else {
								countAvailableRendering = "only " + countAvailable + " were";
							}
							addWarning(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Warning.AttemptedToStartRemoteWorkersAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
						}
					}
					long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					LOGGER.info("Memory used after finish: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

					BatchLoadDetails lastBatchLoad = null;
					final List<BatchLoadDetails> batchLoads = executionContext.nuixCase.getBatchLoads();
					for (final BatchLoadDetails batchLoadDetails : batchLoads) {
						if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
							lastBatchLoad = batchLoadDetails;
						}
					}

					System.gc();

					memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					LOGGER.info("Memory used after clean-up: " + FormattingUtils.sizeToDisplaySize(memoryUsed));
					// Interrupts the start thread and then waits up to 60 seconds, so the setup
					// thread has ended before the statistics are read.
					if ((startTriggerThread != null) && (startTriggerThread.isAlive())) {
						LOGGER.info("Interrupting startTriggerThread");
						startTriggerThread.interrupt();
					}
					if (startTriggerThread != null) {
						try {
							LOGGER.info("Waiting 60s for startTriggerThread to complete");
							startTriggerThread.join(60000);
						} catch (final InterruptedException e) {
							LOGGER.warn("Could not wait for startTriggerThread to finish", e);
						}
					}

					long loadedItems = 0L;
					// Takes the item count of the batch load whose id equals the job guid. It
					// stays 0 when no batch matches or when reading the items throws, in which
					// case a warning is added.
					for (final BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
						if (batchLoadDetails.getBatchId().equals(loadProcessingJob.getJobGuid())) {
							try {
								loadedItems = batchLoadDetails.getItems().size();
							} catch (IOException e) {
								LOGGER.error("Error handling loadedItems", e);
								addWarning(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Warning.UnexpectedErrorEncountered", e.getLocalizedMessage()));
							}
						}
					}

					addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.ProcessingMode", loadProcessingJob.getProcessingMode()));
					// Reports the larger of the callback count and the job's own count, because
					// either can run ahead of the other.
					addExecutionLog(iu.getNumeralString("RescanEvidenceRepositoriesOperation.Log.TraversedCount", Math.max(processedItems.get(), loadProcessingJob.getItemsProcessed())));
					addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.TraversedSize", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed())));
					if (loadedItems > 0) {
						addExecutionLog(iu.getNumeralString("RescanEvidenceRepositoriesOperation.Log.LoadedCount", loadedItems));
					}
					utilizationScopeQuery = "batch-load-guid:" + loadProcessingJob.getJobGuid();
					addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));

					// Whether evidence was loaded depends on the job's processed-item count, not
					// on loadedItems.
					final boolean loadedNewEvidence = loadProcessingJob.getItemsProcessed() > 0;
					if (!loadedNewEvidence) {
						// STOP_WITH_ERROR returns with an error and no finish.
						// CONTINUE_WITH_WARNING warns and finishes. FINISH finishes and moves the
						// next position beyond the operation count, for example to 6 in a
						// five-operation workflow.
						if (noNewEvidenceContinueMode == ContinueMode.STOP_WITH_ERROR) {
							LOGGER.error("No new evidence was found in repository");
							exception = new IllegalStateException(iu.getString("RescanEvidenceRepositoriesOperation.Exception.NoNewEvidence"));
							executionState = ExecutionState.ERROR;
							return;
						} else if (noNewEvidenceContinueMode == ContinueMode.CONTINUE_WITH_WARNING) {
							addWarning(iu.getString("RescanEvidenceRepositoriesOperation.Warning.NoNewEvidenceInRepository"));
							trackFinished();
						} else if (noNewEvidenceContinueMode == ContinueMode.FINISH) {
							addExecutionLog(iu.getString("RescanEvidenceRepositoriesOperation.Log.NoNewEvidence"));
							executionContext.workflowExecution.setNextWorkflowExecutionPosition(executionContext.workflowExecution.getWorkflow().operations.size() + 1);
							trackFinished();
						}
					} else {
						trackFinished();
					}
				}
			} else if (executionState == ExecutionState.STOPPING) {
				if (loadProcessingJob.hasFinished()) {
					trackStopped();
				}
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		if ((loadProcessingJob != null) && (loadProcessingJob.getBytesProcessed() > 0L) && (loadProcessingJob.getJobSizeTotalBytes() > 0L)) {
			double calculatedPercentageComplete = loadProcessingJob.getBytesProcessed() / (double) loadProcessingJob.getJobSizeTotalBytes();
			double maxValidPercentageComplete = 0.9999;
			if (loadProcessingJob.hasFinished()) {
				maxValidPercentageComplete = 1.0;
			}
			return Math.min(calculatedPercentageComplete, maxValidPercentageComplete);
		}
		return -1.0;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		if (loadProcessingJob != null) {
			final double percentageComplete = getNormalizedPercentageComplete();
			if (percentageComplete > 0.0) {
				result += String.format("%.2f%%", percentageComplete * 100.0) + " / ";
			}
			try {
				result += iu.getNumeralString("RescanEvidenceRepositoriesOperation.Progress.ItemsProcessed", Math.max(processedItems.get(), loadProcessingJob.getItemsProcessed()));
			} catch (final Exception e) {
			}
			try {
				if (loadProcessingJob.getBytesProcessed() > 0) {
					result += iu.getFormattedString("RescanEvidenceRepositoriesOperation.Progress.BytesProcessed", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed()));
				}
			} catch (final Exception e) {
			}
		}
		return result;
	}

	/**
	 * Called by the processor for each processed item. The counter is atomic because these calls
	 * can arrive on threads other than the ones that read it.
	 */
	public void itemProcessed(final ProcessedItem processedItem) {
		processedItems.incrementAndGet();
		addOperationRunningLog(iu.getFormattedString("OperationStats.Processed", String.join("/", processedItem.getPath())));

		trackItemProcessedIrregular(processedItem.getMimeType(), processedItem.isCorrupted(), processedItem.isEncrypted(), processedItem.isDeleted());
	}

	@Override
	public String getName() {
		return iu.getString("RescanEvidenceRepositoriesOperation.Property.Name");
	}

	@Override
	public OperationType getOperationType() {
		return OperationType.LOAD;
	}

	@Override
	public Activity getActivity() {
		return Activity.LOAD;
	}

	@Override
	public String getUtilizationScopeQuery() {
		return utilizationScopeQuery;
	}

	/**
	 * Returns null before processAsync has produced a job.
	 */
	@Override
	public String getProcessingJobGuid() {
		if (loadProcessingJob != null) {
			return loadProcessingJob.getJobGuid();
		}
		return null;
	}

}
