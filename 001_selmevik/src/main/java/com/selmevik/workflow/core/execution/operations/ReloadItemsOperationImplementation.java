/*
 * Reloads case items from their source data. A background thread searches the scope query and, if
 * enabled, swaps each inaccessible item for its nearest non-directory ancestor, deleting that
 * ancestor's children. It then starts an asynchronous reload job using the configured profiles and
 * decryption settings. Progress comes from processedItems and stageTotalItems, which are reset for
 * each stage and fed by the per-item callback during the reload. When called, updateState watches
 * the shared loadProcessingJob for disk-space pauses and completion, runs the optional exclusion
 * of original encrypted documents, joins the start thread and marks the operation finished.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BatchLoadDetails;
import nuix.Item;
import nuix.LicenceException;
import nuix.LoadProcessingJob;
import nuix.ProcessedItem;
import nuix.SimpleCase;

public class ReloadItemsOperationImplementation extends ProcessorMimeTypeVolumesUtilizationOperation implements WorkerBasedOperation 
{
	/**
	 * One static logger is shared by every instance; it receives the per-item deletion lines and
	 * the memory readings.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReloadItemsOperationImplementation.class);
	
	//-------------------------------------------------------------------------
	
	public String scope = "path-guid:{last_evidence_guid} AND flag:encrypted";
		
	/**
	 * When true, inaccessible items in scope are not reloaded themselves: their encrypted
	 * container is reloaded instead and its children are deleted first.
	 */
	public boolean deleteEncryptedInaccessible = true;
	
	@ExcludeFromPrintableOptions
	public boolean excludeOriginalEncryptedDocuments = false;
	
	@ExcludeFromPrintableOptions
	public String exclusionName = "Selmevik|Decrypted Items";
	
	private transient String stageName;
	/**
	 * A fresh counter is created at each stage, so progress restarts from zero when the stage
	 * changes; it is null until the start thread reaches its first stage.
	 */
	private transient AtomicLong processedItems;
	/**
	 * Divisor for stage progress; when it is zero, the progress value is not a number.
	 */
	private transient long stageTotalItems;
	private transient int stageId;
	private transient int stageCount;
	private transient LoadProcessingJob loadProcessingJob;
	/**
	 * Kept so updateState can interrupt it and wait for it once the job has finished.
	 */
	private transient Thread startTriggerThread;
	private transient int workersPendingCount;
	/**
	 * Remembers the last seen pause state of the job, so each disk-space warning is raised once
	 * per transition rather than on every updateState call.
	 */
	private transient boolean isPaused;
	private transient String utilizationScopeQuery;
	
	//-------------------------------------------------------------------------

	private Item getItemEncryptedSource(Item item)
	{
		Item encryptedSource;
		
		// Starts from the parent and climbs past every ancestor of type "filesystem/directory". It
		// returns the first other ancestor, or null if the walk runs out of parents.
		encryptedSource = item.getParent();
		while (encryptedSource != null && encryptedSource.getType().getName().equals("filesystem/directory"))
		{
			encryptedSource = encryptedSource.getParent();
		}
		
		return encryptedSource;
	}
	
	@Override
	public void startTriggered() throws Exception 
	{
		// The evaluated values overwrite the fields, so later reads see the resolved query and
		// names rather than the placeholders.
		scope = executionContext.evalParameters(scope, this);
		exclusionName = executionContext.evalParameters(exclusionName, this);
		timeZoneId = executionContext.evalParameters(timeZoneId, this);
		
		addExecutionLog(iu.getFormattedString("ReloadItemsOperation.Log.ScopeQuery", scope));
		
		setWorkerSettings();
		
		executionContext.jobBrokerIp = null;
		
		executionContext.closeAllTabs();
		
		// All case work runs on this thread so the caller returns at once. Errors are reported
		// through executionState and exception instead of being thrown.
		startTriggerThread = new Thread (() -> {
			try
			{
				initializeProcessingProfileBuilder();
				
				// Discover items to reload and delete
				
				stageCount = 1;
				stageId = 0;
				stageName = iu.getString("ReloadItemsOperation.Stage.IdentifyingItems");
				
				processedItems = new AtomicLong(0);
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
				
				stageTotalItems = items.size();
				
				long itemsInScopeCount = items.size();
				addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ScopeCount", itemsInScopeCount));
										
				if (itemsInScopeCount == 0)
				{
					addWarning(iu.getString("ReloadItemsOperation.Warning.ZeroScopeItems"));
				}
				
				// With deletion off, the search result itself is reloaded as is. With deletion on,
				// the set starts empty and is filled item by item below.
				Set<Item> itemsToReload = deleteEncryptedInaccessible ? new HashSet<>() : items;
				Set<Item> itemsToDelete = new HashSet<>();
				
				if (deleteEncryptedInaccessible)
				{
					addExecutionLog(iu.getString("ReloadItemsOperation.Log.DeleteEncryptedInaccessible"));
					
					for (Item item : items)
					{
						// Example: an inaccessible item under two directory levels inside an
						// archive maps to the archive. The archive is reloaded and all of its
						// children are queued for deletion.
						if (item.getType().getName().equals("filesystem/inaccessible"))
						{
							Item encryptedSource = getItemEncryptedSource(item); 
							
							itemsToReload.add(encryptedSource);
							itemsToDelete.addAll(encryptedSource.getChildren());
						}
						else
						{
							itemsToReload.add(item);
						}
					
						processedItems.incrementAndGet();
					}
				}
												
				// Items that sit at or below an item queued for deletion are reloaded through their source.
				if (!itemsToDelete.isEmpty())
				{
					// An item is dropped when any entry of its path is queued for deletion, so
					// nothing that the deletion removes is also handed to the reload.
					itemsToReload.removeIf(reloadItem -> reloadItem.getPath().stream().anyMatch(itemsToDelete::contains));
				}
				
				// Delete items to delete
				processedItems = new AtomicLong(0);
				stageTotalItems = itemsToDelete.size();
				stageName = iu.getString("ReloadItemsOperation.Stage.DeletingItems");
				
				AtomicLong itemsFailedDeletion = new AtomicLong(0);
				// Deletions run inside the case's write-access block. A failed deletion is counted
				// and logged, and the loop goes on with the next item.
				executionContext.nuixCase.withWriteAccess(() -> 
				{
					LOGGER.info("Deleting items");
					
					for (Item item : itemsToDelete)
					{
						LOGGER.info("Deleting item " + item.getGuid() + "\t" + item.getName());
						
						try
						{
							item.removeItemAndDescendants();
						}
						catch (IOException e)
						{
							itemsFailedDeletion.incrementAndGet();
							LOGGER.error("Cannot delete item " + item.getGuid(), e);
						}
						
						processedItems.incrementAndGet();
					}
				});
				
				// Even one failed deletion stops the operation in ERROR before any reload starts.
				// For example, 2 failures give an exception whose message carries the count 2.
				if (itemsFailedDeletion.get() > 0)
				{
					executionState = ExecutionState.ERROR;
					exception = new Exception(iu.getNumeralString("DeleteItemsOperation.Warning.FailedToDelete", itemsFailedDeletion.get()));
					return;
				}
				
				// Reload items
				processedItems = new AtomicLong(0);
				stageTotalItems = itemsToReload.size();
				stageName = iu.getString("ReloadItemsOperation.Stage.ReloadingItems");
								
				try
				{
					SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
					// Without a processor nothing can be reloaded, so failing here ends the thread
					// in ERROR.
					processor = simpleCase.createProcessor();
				}
				catch (Exception e)
				{
					LOGGER.error("Cannot create processor", e);
					
					executionState = ExecutionState.ERROR;
					exception = new Exception(iu.getString("ReloadItemsOperation.Exception.CannotAccessNuixProcessor"));
					return;
				}
				
				try
				{
					// Profiles and worker settings are applied to the processor in this order
					// before the callback is registered and the job is started.
					setConfigurationProfileSettings();
					
					setProcessingProfileSettingsToProcessor(new HashMap<>());
					
					setWorkerParallelSettings();
					applyProcessingProfileAsProcessorSettings();
										
					long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					LOGGER.info("Memory used before start: " +  FormattingUtils.sizeToDisplaySize(memoryUsed));
															
					// Registered before processAsync so every item the job processes advances
					// processedItems for the reloading stage.
					processor.whenItemProcessed(this::itemProcessed);
					
					// Last point at which a stop can take effect before any job exists.
					if (stopRequested)
					{
						trackStopped();
						return;
					}
					
					setDecryptionSettings();
					
					processor.reloadItemsFromSourceData(itemsToReload);
					// Put into the processor's settings after the reload items are queued but
					// before processAsync, so the job starts with it.
					processor.getProcessingSettings().put("calculateAuditedSize", true);
					loadProcessingJob = processor.processAsync();
															
					addRemoteWorkersOnInit();
					addRemoteWorkersDuringProcessing();
				}
				catch (Exception e) 
				{
					LOGGER.error("Cannot start processing", e);
					
					executionState = ExecutionState.ERROR;
					exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotStartProcessing"), e);
					
					try
					{
						// loadProcessingJob is still null if the failure came before processAsync
						// returned; only a started job is stopped.
						if (loadProcessingJob != null)
						{
							LOGGER.info("Attempting to stop job");
							loadProcessingJob.stop();
						}
					}
					catch (Exception ex)
					{
						LOGGER.warn("Cannot stop job", ex);
					}
					
					return;
		        }
											
				// Blocks this thread until the job ends; updateState may interrupt it once it has
				// seen the job finish.
				NuixUtils.waitForProcessingJobToComplete(loadProcessingJob);
				
				// A stop that arrived during processing is recorded here as well as in
				// updateState.
				if (executionState == ExecutionState.STOPPING)
				{
					trackStopped();
				}
			}
			catch (Throwable e)
			{
				LOGGER.error("Operation unchecked exception", e);
				
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
			
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}
	
	//-------------------------------------------------------------------------
				
	@Override
	public void resumeTriggered()
	{
		try 
		{
			// Assumes processing has started; if loadProcessingJob is null, the resulting
			// exception is only logged.
			loadProcessingJob.resume();
		} 
		catch (Exception e) 
		{
			LOGGER.error("resumeTriggered() triggered", e);
		}
	}

	@Override
	public void pauseTriggered() 
	{
		try 
		{
			loadProcessingJob.pause();
		} 
		catch (Exception e) 
		{
			LOGGER.error("resumeTriggered() triggered", e);
		}
	}

	//-----------------------------------------------------------------------------------------------

    @Override
    protected void stopTriggered()
    {
    	LOGGER.info("Stop triggered");
    	
    	// Repeats the stop command once a second for as long as the state stays STOPPING. A
    	// LicenceException switches the state to ERROR, which ends the loop; other failures are
    	// logged and retried on the next pass.
    	Thread thread = new Thread (() -> {
			
			while (executionState == ExecutionState.STOPPING)
			{
				try
				{
					if (loadProcessingJob != null)
					{
						LOGGER.info("Sending stop command");
						loadProcessingJob.stop();
					}
				}
				catch (LicenceException e)
				{
					exception = e;
					executionState = ExecutionState.ERROR;
				}
				catch (Exception e)
				{
					LOGGER.warn("Cannot stop job", e);
				}
				
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
			
		thread.setName("Selmevik - Operation " + getName());
		thread.start();   	
    }
        
	//-------------------------------------------------------------------------

	@Override
	public synchronized void updateState() 
	{
		if (loadProcessingJob != null)
		{
			// The first call that sees the job paused raises a transient warning. The first call
			// that sees it running again sends the same text with true.
			if (!isPaused && loadProcessingJob.hasPaused())
			{
				isPaused = true;
				
				addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
			}
			
			if (isPaused && !loadProcessingJob.hasPaused())
			{
				isPaused = false;
				
				addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
			}
			
			// Completion is handled only while running or pausing. A job that ends during a stop
			// is handled by the STOPPING branch below.
			if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING)
			{
				if (loadProcessingJob.hasFinished())
				{
					if (!stopRequested && workersPendingCount > 0)
					{
						// Example: 4 broker workers with 3 still pending gives countAvailable 1,
						// so the warning reads "only 1 was". 0 gives "none were", and 3 gives
						// "only 3 were".
						int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
						
						String countAvailableRendering;
						
						if (countAvailable == 0)
						{
							countAvailableRendering = "none were";
						}
						else if (countAvailable == 1)
						{
							countAvailableRendering = "only 1 was";
						}
						else
						{
							countAvailableRendering = "only " + countAvailable + " were";
						}
						
						addWarning(iu.getFormattedString("ReloadItemsOperation.Warning.AttemptedToStartRemoteWorkersAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
					}
					
					long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					LOGGER.info("Memory used after finish: " +  FormattingUtils.sizeToDisplaySize(memoryUsed));
															
					@SuppressWarnings("deprecation")
					BatchLoadDetails lastBatchLoad = null;
					
					// Find the batch load with the latest loaded time
					for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads())
					{
						if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded()))
						{
							lastBatchLoad = batchLoadDetails;
						}
					}
											
					
					addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ReloadedCount", loadProcessingJob.getItemsProcessed()));
						
					if (excludeOriginalEncryptedDocuments)
					{
						try
						{
							LOGGER.info("Searching for encrypted documents with decrypted descendants");
							// Limits the search to encrypted documents loaded by this job's batch
							// load.
							Set<Item> encryptedDocuments = executionContext.nuixCase.searchUnsorted("batch-load-guid:" + loadProcessingJob.getJobGuid() + " AND flag:encrypted AND kind:document");
							Set<Item> documentsToExclude = new HashSet<>();
							
							for (Item item : encryptedDocuments)
							{
								boolean itemHasDecryptedFile = false;
								
								for (Item descendant :  item.getDescendants()) 
								{
									// An encrypted document counts as decrypted when any
									// descendant is not encrypted and has exactly the same name.
									// For example, an encrypted "a.docx" holding an unencrypted
									// "a.docx" is excluded under exclusionName.
									if (!descendant.isEncrypted() && descendant.getName().equals(item.getName())) 
									{
										itemHasDecryptedFile = true;
										break;
									}
								}
								
								if (itemHasDecryptedFile)
								{
									documentsToExclude.add(item);
								}
							}
							
							addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ExcludeOriginalEncrypted", documentsToExclude.size()));
							executionContext.nuixUtilities.getBulkAnnotater().exclude(exclusionName, documentsToExclude);
						}
						catch (IOException e)
						{
							LOGGER.warn("Cannot exclude original encrypted documents", e);
							
							addWarning(ExceptionUtils.getExceptionPrintableMessage(e));
						}
					}
					 
					System.gc();
					
					memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					LOGGER.info("Memory used after clean-up: " +  FormattingUtils.sizeToDisplaySize(memoryUsed));
					
					// The start thread may still be inside waitForProcessingJobToComplete. It is
					// interrupted and then given up to 60 seconds to end before the operation is
					// marked finished.
					if (startTriggerThread != null && startTriggerThread.isAlive())
					{
						LOGGER.info("Interrupting startTriggerThread");
						startTriggerThread.interrupt();
					}
					
					if (startTriggerThread != null)
					{
						try
						{
							LOGGER.info("Waiting 60s for startTriggerThread to complete");
							startTriggerThread.join(60000);
						}
						catch (InterruptedException e)
						{
							LOGGER.warn("Could not wait for startTriggerThread to finish", e);
						}
					}
					
					try
					{
						// Builds a query for this job's batch load and logs the job guid. A
						// failure here is only logged.
						utilizationScopeQuery = "batch-load-guid:" + loadProcessingJob.getJobGuid();
						
						addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));
					}
					catch (Exception e)
					{
						LOGGER.warn("Cannot log last batchload guid", e);
					}
					
					trackFinished();
				}
			}
			else if (executionState == ExecutionState.STOPPING)
			{
				// While stopping, the stop is recorded only after the job reports it has finished.
				if (loadProcessingJob.hasFinished())
				{
					trackStopped();
				}
			}
		}
	}
	
	//-------------------------------------------------------------------------

	@Override
	protected double getPercentageComplete()
	{
		double stageProgress = 0.0;
		
		if (processedItems != null)
		{
			// Example: 50 of 200 items gives 0.25. With stageId 0 and stageCount 1, that is also
			// the overall value. A stage with zero items and zero processed gives a value that is
			// not a number.
			stageProgress = processedItems.get() / (double)stageTotalItems;
		}
		
		double percentageComplete = (stageProgress + stageId) / (double)stageCount;
		
		if (executionState != ExecutionState.FINISHED)
		{
			// An unfinished operation never shows 100%, and a started one never shows 0%. For
			// example, 1.0 becomes 0.9999 until FINISHED.
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		
		if (executionState != ExecutionState.NOT_STARTED)
		{
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		
		double percentageComplete = getNormalizedPercentageComplete();
		
		// The percentage is left out when it is not a number, so only the stage and count are
		// shown.
		if (!Double.isNaN(percentageComplete))
		{
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		// Parts are joined with " / ", giving for example "25.00% / <stage> / <items processed>".
		if (stageName != null && stageName.length() > 0)
		{
			if (result.length() > 0)
			{
				result += " / ";
			}
			
			result += stageName;
		}
		
		if (processedItems != null && processedItems.get() > 0)
		{
			if (result.length() > 0)
			{
				result += " / ";
			}
			
			result += iu.getNumeralString("ReloadItemsOperation.Progress.ItemsProcessed", processedItems.get());
		}
				
		return result;
	}

	//-------------------------------------------------------------------------

	public void itemProcessed(ProcessedItem processedItem) 
	{
		// Called for each item the reload job processes, through the callback registered before
		// processAsync. It feeds the reloading-stage progress and the processing statistics.
		processedItems.incrementAndGet();

		// The item's path entries are joined with "/" for the running log.
		addOperationRunningLog(iu.getFormattedString("OperationStats.Processed", String.join("/", processedItem.getPath())));
		
		trackItemProcessedIrregular(processedItem.getMimeType(), processedItem.isCorrupted(), processedItem.isEncrypted(), processedItem.isDeleted());
	}
	
	//-------------------------------------------------------------------------
	
	@Override
	public String getName()
	{
		return iu.getString("ReloadItemsOperation.Property.Name");
	}
	
	@Override
	public String getUtilizationScopeQuery() 
	{
		return null;
	}
	
	@Override
	public OperationType getOperationType() 
	{
		return OperationType.LOAD;
	}
	
	@Override
	public Activity getActivity() 
	{
		return Activity.LOAD;
	}
	
	@Override
	public String getProcessingJobGuid() 
	{
		// Null until processAsync has returned a job.
		if (loadProcessingJob != null)
		{
			return loadProcessingJob.getJobGuid();
		}
		else
		{
			return null;
		}
	}
}
