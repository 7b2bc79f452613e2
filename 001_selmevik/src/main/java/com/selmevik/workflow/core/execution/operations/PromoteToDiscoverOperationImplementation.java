package com.selmevik.workflow.core.execution.operations;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.export.LegalExportType;
import com.selmevik.workflow.core.execution.options.legalexport.ExportScheme;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflow.core.nuix.loadfile.edrm.Document;
import com.selmevik.workflow.core.nuix.loadfile.edrm.ExternalFile;
import com.selmevik.workflow.core.nuix.loadfile.edrm.Root;
import com.selmevik.workflow.core.nuix.loadfile.edrm.Serializer;
import com.selmevik.workflow.core.utils.discover.DiscoverRestClient;
import com.selmevik.workflow.core.utils.discover.DocumentMapping;
import com.selmevik.workflow.core.utils.discover.responses.ImportJob;
import com.selmevik.workflow.core.utils.discover.responses.Job;
import com.selmevik.workflow.core.utils.discover.responses.Stage;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Every instance field below is transient and is rebuilt for each run by bootstrap,
 * startTriggered, exportItems or the load worker. None of them carries meaning between runs.
 * Progress getters and updateState read these fields from other threads while the export and load
 * threads change them.
 */
public class PromoteToDiscoverOperationImplementation extends PromoteToDiscoverOperation implements RemoteWorkerBasedOperation {
    /**
     * The logger is keyed on the parent class, so messages from this implementation appear under
     * PromoteToDiscoverOperation's name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PromoteToDiscoverOperation.class);

    // Discover parameters
    private transient ImportJob firstImportJob;
    private transient DiscoverRestClient discoverRestClient;
    private transient String apiURL;
    private transient String apiToken;
    private transient int caseId;
    private transient String apiVersion;
    private transient DiscoverFileRepositoryType fileRepositoryType;
    private transient String windowsFileRepository;
    transient String exportFolderName;
    /**
     * Maps each export stage name of the current part to its position in the order built by
     * exportItems. getPercentageComplete uses the map size as the stage count and the position as
     * the number of completed stages.
     */
    transient Map<String,Integer> stageNameToId;
    /**
     * Maps each upload stage name to its position, built once in bootstrap. There are 6 stages, or
     * 7 when waitForJob is included. getPercentageComplete turns loadStageName into a
     * completed-stage count through this map.
     */
    transient Map<String,Integer> loadStageNameToId;

    /**
     * Name of the upload stage the load worker is currently in. It is null when no part is being
     * uploaded, and the progress methods then skip the upload portion.
     */
    transient String loadStageName;
    transient Integer loadStageItemsProcessed;

    transient double maxPercentage = 0;

    private transient ExportProcessingJob exportProcessingJob;
    /**
     * Fraction of all in-scope items exported before the current part starts. Example: 2500 items
     * split at 1000 give part 2 a start of 0.4.
     */
    private transient double exportPartStartPercentage;
    /**
     * Fraction of all in-scope items covered by the current part. It starts at 1 so that, before
     * any part is planned, the export progress spans the whole range.
     */
    private transient double exportPartSizePercentage;
    private transient int exportPart;
    private transient int loadPart;
    /**
     * Running sum of the failed-item counts of each part's export job, used to warn per part about
     * the difference added by that part.
     */
    private transient long failedExportItemCount;
    /**
     * Synchronized because items are added from parallel copy chunks, from exporter item-event
     * callbacks and from the load worker at the same time.
     */
    private transient Set<Item> failedItems;
    private transient Set<Item> itemsToUntag;
    private transient long itemsInScopeCount;
    private transient long itemsInProductionSet;
    private transient List<AddedWorkers> addedWorkersList;
    private transient File settingsFile;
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

    /**
     * Per-item counter for the current upload stage, replaced by a new counter at each stage that
     * counts items. It is null for stages without an item count, and progress then treats that
     * stage's own fraction as 0.
     */
    private transient AtomicLong loadItemsProcessedInStage;
    private transient int totalItemsLoadedIntoRelativity;
    /**
     * Holds indices into itemsInScope, not item objects; startTriggered maps them back to items
     * when tagging failures.
     */
    private transient Set<Integer> loadItemIdsWithErrors;
    private transient List<Item> itemsInScope;

    private transient Thread loadQueueThread;
    /**
     * Starts with no permits. The load worker releases one permit per part it finishes or skips,
     * and waitForLoad acquires one permit per completed part.
     */
    private transient Semaphore loadsPending;
    /**
     * Incremented in queueDiscoverUpload before the part enters the queue, so waitForLoad never
     * sees a part in the queue that it does not count.
     */
    private transient AtomicLong loadsQueued;
    /**
     * Advanced only by waitForLoad after each acquired permit; waitForLoad stops waiting when it
     * reaches loadsQueued.
     */
    private transient AtomicLong loadsCompleted;
    private transient BlockingQueue<DiscoverLoadDetails> loadQueue;

    /**
     * Non-null only while the worker is uploading a part. getPercentageComplete uses its start and
     * size fractions to place the upload progress within the whole run.
     */
    private transient DiscoverLoadDetails currentDiscoverLoadDetails;
    private transient boolean fatalErrorEncountered;
    /**
     * Remote workers still to be requested for the current export job. Adding workers decreases
     * it.
     */
    private transient int workersPendingCount;
    /**
     * Remembers the last observed pause state, so updateState raises the pause warning once on
     * entering a pause and sends the matching message once on leaving it.
     */
    private transient boolean isPaused;
    private transient boolean isProductionProfileExportOptionsUsed;
    private transient String productionProfileExportType;
    private transient ProductionSet productionSet;
    private transient MetadataProfile customMetadataProfile;
    /**
     * Set by checkNuixVersion. When true, a failure to load the bundled standard-metadata profile
     * aborts extractMetadata with an IOException; when false the failure is only logged.
     */
    private transient boolean discoverMetadataProfileExpected;
    /**
     * Name of the last stage reported as Active by the remote job status, shown in the progress
     * text during waitForJob.
     */
    private transient String currentLoadStage;

    /**
     * @return the itemsInScope
     */
    public List<Item> getItemsInScope() {
        // Before startTriggered fills the list, callers get a new empty list rather than null.
        // Afterwards they get the live list itself.
        if(itemsInScope != null) {
            return itemsInScope;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Validates the Nuix version, log a warning if it is lower than the recommended version
     */
    private void checkNuixVersion() {
        // Minimum version to extract default fields
        Version desiredNuixVersion = new Version("8.6.0");

        // A negative comparison means the running engine is older than 8.6.0; for example, 8.4
        // produces the warning and turns off the expectation of the standard profile.
        int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(desiredNuixVersion);
        discoverMetadataProfileExpected = true;

        if (requiredVersionSatisfied < 0) {
            addWarning(iu.getString("PromoteToDiscoverOperation.Warning.CannotExtractDefaultFields"));
            discoverMetadataProfileExpected = false;
        }
    }

    /**
     * Resets per-run progress and counters, reads and logs the export options, applies worker
     * parameters to the execution context and reads the connection settings. Parse errors in the
     * connection settings propagate out of startTriggered before any thread starts.
     */
    private void bootstrap() throws ParameterException {
        exportPartStartPercentage = 0;
        exportPartSizePercentage = 1;
        failedExportItemCount = 0;

        // Zero permits, so waitForLoad blocks until the load worker signals that a part is
        // finished.
        loadsPending = new Semaphore(0);
        loadsQueued = new AtomicLong(0);
        loadsCompleted = new AtomicLong(0);
        addedWorkersList = new ArrayList<>();

        if(exportStandardMetadata){
            addExecutionLog(iu.getString("PromoteToDiscoverOperation.Log.ExportStandardMetadata"));
        }

        if(metadataProfileEnabled) {
            String metadataProfileParameterName = "{metadata_profile}";
            String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName,this);
            // If evaluating the placeholder returns its literal text unchanged, no value was
            // supplied and the configured profile name is kept. Any other text replaces the
            // configured profile name.
            if(!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)){
                this.metadataProfile = evaluatedMetadataProfileParameter;
                addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CustomMetadataProfile",metadataProfileParameterName,metadataProfile));
            }else{
                addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.MetadataProfile",metadataProfile));
            }

            // A null result only raises a warning; extractMetadata then skips the custom fields
            // because it checks customMetadataProfile for null.
            this.customMetadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase,executionContext.nuixUtilities,metadataProfile);

            if(customMetadataProfile==null) {
                addWarning(iu.getFormattedString("PromoteToDiscoverOperation.Warning.MetadataProfile",metadataProfile));
            }

        }

        List<String> fileTypes = new ArrayList<>();
        if(exportFileTypeNative) {
            fileTypes.add("Native");
        }
        if(exportFileTypeText) {
            fileTypes.add("Text");
        }
        addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.FileTypes",String.join("; ",fileTypes)));
        
        // Parallel parameters
        try {
            this.executionContext.workflowLocalWorkersCount = Integer.parseInt(this.executionContext.evalParameters("{local_worker_count}",this));
            this.executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter","{local_worker_count}",this.executionContext.workflowLocalWorkersCount));    
        } catch (Exception exc) {
            // No parameter
        }

        try {
            this.executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(this.executionContext.evalParameters("{local_worker_memory}",this));
            this.executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter","{local_worker_memory}",this.executionContext.workflowLocalWorkersMemoryMb));    
        } catch (Exception exc) {
            // No parameter
        }

        try {
            this.executionContext.workflowBrokerWorkersCount = Integer.parseInt(this.executionContext.evalParameters("{broker_worker_count}",this));
            this.executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter","{broker_worker_count}",this.executionContext.workflowBrokerWorkersCount));    
        } catch (Exception exc) {
            // No parameter
        }

        try {
            this.executionContext.jobBrokerPort = Integer.parseInt(this.executionContext.evalParameters("{job_worker_broker_port}",this));
            this.executionContext.jobBrokerIp = this.executionContext.evalParameters("{job_worker_broker_ip}",this);

            // An explicit broker worker count takes precedence over the job broker. Clearing the
            // IP makes exportItems skip both the job-broker address and its worker loop.
            if (this.executionContext.workflowBrokerWorkersCount > 0) {
                // Broker workers are configured explicitly, so the job broker is not used
                this.executionContext.jobBrokerPort = 0;
                this.executionContext.jobBrokerIp = null;
                addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
            }    
        } catch (Exception exc) {
            // No parameter
        }

        // The temp folder setting may itself contain parameters, so it is evaluated in place
        // before exportItems creates the folder.
        this.executionContext.workflowLocalWorkersTempFolder = this.executionContext.evalParameters(this.executionContext.workflowLocalWorkersTempFolder,this);

        //Connect to discover info
        this.apiURL = this.executionContext.evalParameters("{wfn_discover_connect_api_url}", this);
        this.apiToken = this.executionContext.evalProtectedParameter("{wfn_discover_api_token_protected}");
        // parseInt and valueOf throw on missing or malformed values. The exception leaves
        // bootstrap and therefore startTriggered, so the run fails before exporting.
        this.caseId = Integer.parseInt(this.executionContext.evalParameters("{discover_case_id}", this));
        this.apiVersion = this.executionContext.evalParameters("{discover_version}", this);
        this.fileRepositoryType = DiscoverFileRepositoryType.valueOf(this.executionContext.evalParameters("{wfn_discover_file_repository_type}", this));
        this.windowsFileRepository = this.executionContext.evalParameters("{wfn_discover_windows_file_repository}", this);
        
        // Uploading files to S3 while indexing in the remote service is off raises a warning. It
        // applies only when at least one file type is exported.
        if(fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3) 
            && !this.runIndexingInDiscover 
            && (this.exportFileTypeNative || this.exportFileTypeText)) {
            addWarning(iu.getString("PromoteToDiscoverOperation.Warning.AmazonS3UploadWithoutIndexing"));
        }

        if(this.runIndexingInDiscover) {
            addExecutionLog(iu.getString("Options.runIndexingInDiscover"));
        }
        if(this.runDeduplicationInDiscover) {
            addExecutionLog(iu.getString("Options.runDeduplicationInDiscover"));
        }

        // List order defines the upload stage ids used for progress. For example, with waitForJob
        // included there are 7 stages and copyFiles has id 2, so entering copyFiles counts as 2/7
        // of the part's upload.
        List<String> loadStageNames = new ArrayList<>();
        loadStageNames.add("initializeJob");
        loadStageNames.add("mapItemsToFiles");
        loadStageNames.add("copyFiles");
        loadStageNames.add("extractMetadata");
        loadStageNames.add("submitMetadata");
        loadStageNames.add("submitJob");
        if (this.waitForDiscoverJobToFinish) {
            loadStageNames.add("waitForJob");
        }

        loadStageNameToId = new HashMap<>();
        {
            loadStageNameToId = new HashMap<>();
            int id = 0;

            for (String stageName : loadStageNames) {
                loadStageNameToId.put(stageName,id);
                id++;
            }
        }

        this.checkNuixVersion();
        executionContext.closeAllTabs();
    }

    @Override
    public void startTriggered() throws Exception {
        // bootstrap runs on the caller's thread; everything after it runs on the new thread, where
        // any Throwable is caught and sets the ERROR state.
        bootstrap();

        this.startTriggerThread = new Thread(() -> {
            try {
                productionSetName = executionContext.evalParameters(productionSetName, this);
                productionSet = null;
                // The first production set whose name exactly equals the evaluated name is used;
                // an unknown name throws and ends the run in ERROR.
                for(ProductionSet candidateProductionSet : executionContext.nuixCase.getProductionSets()) {
                    if(candidateProductionSet.getName().equals(productionSetName)) {
                        productionSet = candidateProductionSet;
                        LOGGER.info("Got production set " + candidateProductionSet);
                        break;
                    }
                }
                
                if (productionSet == null) {
                    throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase",productionSetName));
                }

                productionSetName = productionSet.getName();
                // Registered so that later evaluations, such as the per-part destination folder
                // "{export_production_set_name}_{date_time}" in copyFiles, resolve to this name.
                this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{export_production_set_name}", productionSetName));
                level = executionContext.evalParameters(level,this);
                failedItems = Collections.synchronizedSet(new HashSet<>());
                itemsToUntag = new HashSet<>();

                List<Item> sortedItemsToExport = new ArrayList<>();
                LOGGER.info("Getting all items from production set");
                sortedItemsToExport = productionSet.getItems();

                itemsInProductionSet = sortedItemsToExport.size();
                itemsInScopeCount = sortedItemsToExport.size();
                addExecutionLog(iu.getFormattedString("General.Log.ProductionSetName", productionSetName));
                addExecutionLog(iu.getNumeralString("General.Log.ProductionSetCount", itemsInProductionSet));

                // A copy of the production set's items. Part boundaries and the indices in
                // loadItemIdsWithErrors refer to positions in this list.
                this.itemsInScope = new ArrayList<>(sortedItemsToExport);

                addExecutionLog(iu.getNumeralString("General.Log.SplitExportAt", exportSplitAt));
                
                exportFolder = executionContext.evalParameters(exportFolder,this);
                failedItemTagName = executionContext.evalParameters(failedItemTagName,this);
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName));
                File exportFolderFile = new File(exportFolder);
                // The canonical path is stored back into exportFolder so that the per-part folders
                // and the {last_export_folder} parameter use the same absolute form.
                exportFolder = exportFolderFile.getCanonicalPath();
                LOGGER.info("Canonical export folder: " + exportFolder);
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", exportFolder));
                // An existing folder with any entries stops the run in ERROR before anything is
                // exported; a missing or empty folder is accepted.
                if (exportFolderFile.exists() && exportFolderFile.list().length > 0) {
                    this.exception = new IOException(iu.getFormattedString("General.Exception.FolderNotEmpty",exportFolderFile.getCanonicalPath()));
                    LOGGER.error("Folder has " + exportFolderFile.list().length + " items",this.exception);
                    this.executionState = ExecutionState.ERROR;
                    return;
                }

                discoverRestClient = new DiscoverRestClient(apiURL,apiToken);
                firstImportJob = createImportJob(1);
                
                int addedForExport = 0;
                // Initiate Exporting of Production Set
                LOGGER.info("Exporting in parts");
                exportPart = 0;
                // Each pass takes up to exportSplitAt items from the current position. It then
                // extends the part with following items that share the last item's top-level GUID,
                // so a family is not split across parts. Example: split at 1000 with items 1000 to
                // 1003 in the same family as item 999 makes part 1 cover 0 to 1003, and part 2
                // starts at 1004.
                while (addedForExport < itemsInScope.size()) {
                    if (stopRequested) {
                        trackStopped();
                        return;
                    }
                    List<Item> partProductionSetItems = new ArrayList<>();
                    exportPartStartPercentage = (double)addedForExport/(double)itemsInScope.size();
                    LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
                    exportPart++;
                    // Math.min caps the last part at the list end, so 2500 items split at 1000
                    // give parts ending at 1000, 2000 and 2500 before family extension.
                    int nextItemId = Math.min( addedForExport + exportSplitAt, itemsInScope.size());
                    partProductionSetItems.addAll(itemsInScope.subList(addedForExport, nextItemId));
                    LOGGER.info("Exporting part from " + addedForExport + " to " + (nextItemId-1));
                    addedForExport = nextItemId;
                    LOGGER.info("Added to export: " + addedForExport);

                    Item lastItem = null;
                    if (partProductionSetItems.size() > 0){
                        lastItem = partProductionSetItems.get(partProductionSetItems.size() - 1);
                    }
                    String lastTlGuid = null;
                    Item lastTopLevelItem = null;

                    if(lastItem != null) {
                        lastTopLevelItem = lastItem.getTopLevelItem();
                    }

                    if(lastTopLevelItem != null) {
                        lastTlGuid = lastTopLevelItem.getGuid();
                    }

                    LOGGER.info("Last TL Guid: " + lastTlGuid);

                    // Items whose top-level item or GUID is null stop the extension, because the
                    // equality test needs both GUIDs to be non-null.
                    while( itemsInScope.size() > addedForExport ) {
                        Item nextItem = itemsInScope.get(addedForExport);
                        Item nextItemTopLevel = nextItem.getTopLevelItem();
                        String nextTlGuid = null;
                        if (nextItemTopLevel != null) {
                            nextTlGuid = nextItemTopLevel.getGuid();
                        }
                        LOGGER.info("Next TL Guid: " + nextTlGuid);
                        if (lastTlGuid != null && nextTlGuid != null && lastTlGuid.equals(nextTlGuid)) {
                            partProductionSetItems.add(nextItem);
                            addedForExport++;
                            LOGGER.info("Adding to export, total: " + addedForExport + " of " + itemsInScope.size());
                        } else {
                            break;
                        }
                    }

                    // Example: part 1 ending at 1004 of 2500 items gives an end fraction of 0.4016
                    // and, with a start of 0, a size of 0.4016.
                    double trancheEndPercentage = (double)addedForExport / (double)itemsInScope.size();
                    exportPartSizePercentage = trancheEndPercentage - exportPartStartPercentage;
                    LOGGER.info("Exporting part " + exportPart);
                    addExecutionLog(iu.getNumeralFormattedString("General.Log.ExportFolderParts",partProductionSetItems.size(),exportFolder,exportPart));
                    long oldItemsFailedCount = failedExportItemCount;
                        
                    // exportItems queues this part for upload when its export job ends. Exporting
                    // the next part therefore overlaps with the worker uploading this one.
                    this.exportItems(exportFolder + "/Part" + exportPart, productionSet, partProductionSetItems);
                        
                    // Only the failures added by this part's export job are reported, by comparing
                    // the running total before and after the call.
                    long itemsFailedInPart = failedExportItemCount - oldItemsFailedCount;
                    if(itemsFailedInPart > 0) {
                        addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedExportingPartDetailed", itemsFailedInPart, exportPart));
                    }
                }

                LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
                if (!stopRequested) {
                    // Blocks until every queued part has been handled by the load worker. Only
                    // then are the failed-item results complete enough to tag.
                    waitForLoad();

                    if(loadItemIdsWithErrors == null) {
                        loadItemIdsWithErrors = new HashSet<>();
                    }

                    if (loadItemIdsWithErrors.size() > 0 || fatalErrorEncountered) {
                        if (fatalErrorEncountered) {
                            // When a fatal error occurred, a different message is used, indicating
                            // the listed count may understate the items that could not be loaded.
                            addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsMoreCouldNotBeLoaded",loadItemIdsWithErrors.size()));
                        } else {
                            addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsCouldNotBeLoaded",loadItemIdsWithErrors.size()));
                        }
                        if (tagFailedItems) {
                            for (int lineId : loadItemIdsWithErrors) {
                                // The stored ids are positions in itemsInScope, so each is looked
                                // up there to recover the item to tag.
                                Item failedItem = itemsInScope.get(lineId);
                                if (failedItem != null) {
                                    failedItems.add(failedItem);
                                }
                            }
                        }
                    }

                    if (tagFailedItems && failedItems.size() > 0) {
                        LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);

                        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                        bulkAnnotater.addTag(failedItemTagName, failedItems);

                        addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Tagged",failedItems.size(),failedItemTagName));
                    }

                    if(tagFailedItems && untagSuccessfulItems) {
                            // Selects items in this production set that carry the failure tag,
                            // including tags from earlier runs. Those not among this run's failed
                            // items have the tag removed.
                            String query = "tag:\"" + failedItemTagName + "\" and production-set:\"" + productionSetName + "\"";
                            LOGGER.info("Searching: " + query);
                            Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
                            itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
                            if(itemsToUntag.size() > 0){
                                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                                BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                                bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                                addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Untagged",itemsToUntag.size(),failedItemTagName));                            
                            }
                    }
                    trackFinished();
                } else {
                    trackStopped();
                }
            } catch (Throwable exc) {
                LOGGER.error("Operation unchecked exception", exc);
                this.exception = exc;
                this.executionState = ExecutionState.ERROR;
            }
        });

        this.startTriggerThread.setName("Acme - Operation " + this.getName());
        this.startTriggerThread.start();
    }

    /**
     * Does nothing when no part was ever queued, because the worker thread is only created by the
     * first queueDiscoverUpload.
     */
    private void waitForLoad() {
        // Stop Loading
        if (loadQueueThread != null) {
            LOGGER.info("Waiting for Discover load thread to complete, queue size: " + loadQueue.size());

            // Wait for load completion
            try {
                // Each acquire consumes one permit released by the worker for one finished or
                // skipped part. Example: 3 parts queued need 3 acquires, raising loadsCompleted
                // from 0 to 3.
                while (loadsCompleted.get() < loadsQueued.get()) {
                    LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get() + ", Total completed: " + loadsCompleted.get());
                    LOGGER.info("Waiting for a load to complete");
                    loadsPending.acquire();
                    LOGGER.info("Finished waiting for load to complete");
                    loadsCompleted.incrementAndGet();
                }
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted while waiting for Discover upload to complete");
            }

            LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get() + ", Total completed: " + loadsCompleted.get());
            LOGGER.info("Loads completed, interrupting Discover load thread");
            // The worker may be blocked in loadQueue.take; the interrupt makes take throw, so the
            // worker returns and join can finish.
            loadQueueThread.interrupt();

            try {
                loadQueueThread.join();
            } catch (InterruptedException e) {
                LOGGER.error("Cannot wait for Discover load thread to complete",e);
            }
        }
        loadQueueThread = null;
    }

    /**
     * Builds a fresh exporter for one part, configures the products, load file and parallel
     * settings, and starts the export. It optionally adds remote workers, waits for the job, and
     * queues the part for upload unless the operation is stopping.
     */
    private void exportItems(String exportFolder, ProductionSet productionSet, List<Item> items) throws IOException, InterruptedException{
        BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);

        // This order is assumed to follow the exporter's stage sequence and feeds the progress
        // ids. Example: native only gives work_queue 0, native 1, stored_email_fixup 2,
        // file_naming 3, set_file_times 4, digest 5, load_files 6, 7 stages in all. Adding text
        // gives 8 stages.
        List<String> stageNames = new ArrayList<>();
        stageNames.add("work_queue");
        ConfigurationParser configurationParser = new ConfigurationParser();

        //Native Export
        if(this.exportFileTypeNative) {
            Map<String, Object> productOptions;
            productOptions = configurationParser.getExportProductProperties(LegalExportType.CONCORDANCE.toString(), "native");
            // GUID naming matters because getItemsFiles recovers each item's GUID from the part of
            // the exported file name before the first dot.
            productOptions.put("naming", "guid");
            if (this.mailTypeEnabled) { 
                productOptions.put("mailFormat", this.mailType.toNuixString());
            }
            if (this.exportSchemeEnabled){
                // Attachments stay embedded in the exported email only when the scheme is
                // LEAVE_ATTACHMENTS_ON_EMAILS; the other schemes set the option to false.
                productOptions.put("includeAttachments",this.exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS);
            }

            batchExporter.addProduct("native",productOptions);

            stageNames.add("native");
            stageNames.add("stored_email_fixup");
        }

        //Text Export
        if(this.exportFileTypeText) {
            Map<String, Object> productOptions;
            productOptions = configurationParser.getExportProductProperties(LegalExportType.CONCORDANCE.toString(), "text");
            productOptions.put("naming", "guid");

            batchExporter.addProduct("text",productOptions);

            stageNames.add("text");
        }
        
        stageNames.add("file_naming");
        stageNames.add("set_file_times");
        stageNames.add("digest");
        stageNames.add("load_files");

        stageNameToId = new HashMap<>();
        {
            int id = 0;

            for (String stageName : stageNames) {
                stageNameToId.put(stageName,id);
                id++;
            }
        }
        
        Map<String, Object> loadFileOptions = new HashMap<>();
        // The load file carries no metadata profile; metadata is evaluated per item later in
        // extractMetadata.
        loadFileOptions.put("metadataProfile", null);  // No metadata profile for the load file

        // getItemsFiles reads this EDRM XML load file back from the part folder as loadfile.xml to
        // map documents to exported files.
        batchExporter.addLoadFile(LegalExportType.EDRM_XML.toNuixString(), loadFileOptions);
        batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

        if (executionContext.workflowParallelSettings) {
            LOGGER.info("Setting workflow-defined parallel settings");
            Map<String, Object> parallelSettings = batchExporter.getParallelProcessingSettings();
            
            // A local worker count of 0 turns off local workers but still sets workerCount to 1
            // and raises a warning.
            if (executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelSettings.put("runLocalWorkers", false);
                this.addWarning(iu.getString("LegalExportOperation.Warning.OperationMustUseAtLeastLocalWorker"));
                parallelSettings.put("workerCount", 1);
            } else {
                LOGGER.info("Setting runLocalWorkers to true");
                parallelSettings.put("runLocalWorkers", true);
                // The worker count is capped by the licence. Example: a licence allowing 8 workers
                // and a requested 12 gives 8.
                parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), this.executionContext.workflowLocalWorkersCount));
            }

            try {
                // The worker temp folder is created up front; any failure is rethrown as an
                // IOException with a message about an invalid temp folder.
                Files.createDirectories(Paths.get(this.executionContext.workflowLocalWorkersTempFolder));
            } catch (Throwable exc) {
                throw new IOException(iu.getString("LegalExportOperation.Exception.InvalidWorkerTempFolder"), exc);
            }

            parallelSettings.put("workerMemory", this.executionContext.workflowLocalWorkersMemoryMb);
            parallelSettings.put("workerTemp", this.executionContext.workflowLocalWorkersTempFolder);
            
            if (this.executionContext.workflowBrokerWorkersCount > 0) {
                parallelSettings.put("workerBrokerAddress", this.executionContext.workflowBrokerIp + ":" + this.executionContext.workflowBrokerPort);
            }
            
            try {
                batchExporter.setParallelProcessingSettings(parallelSettings);
            } catch (Throwable exc) {
                throw new IOException(iu.getString("LegalExportOperation.Exception.CannotSetParallelProcessingSettings"), exc);
            }
        } else {
            // A profile with local workers off and no workflow settings forces a request for 10
            // broker workers. This turns on the remote-worker loop below, so the export still gets
            // workers.
            if (Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"),false)) {
                addWarning(iu.getString("LegalExportOperation.Warning.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
                this.executionContext.workflowBrokerWorkersCount=10;
                this.executionContext.workflowParallelSettings=true;
            }
        }

        Boolean runLocalWorkers = (Boolean)batchExporter.getParallelProcessingSettings().get("runLocalWorkers");

        // A missing runLocalWorkers setting is treated as local workers on, with the licence's
        // worker count.
        if (runLocalWorkers == null) {
            batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
            batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
            runLocalWorkers = true;
        }

        if (runLocalWorkers) {
            Integer configurationWorkerCount = (Integer)batchExporter.getParallelProcessingSettings().get("workerCount");
            if (configurationWorkerCount != null) {
                addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.LocalWorkers",Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));
            }

            Object workerTemp = batchExporter.getParallelProcessingSettings().get("workerTemp");
            // The nuix.worker.tmpdir system property overrides any configured worker temp folder.
            String commandLineWorkerTemp = System.getProperty("nuix.worker.tmpdir");
            if(commandLineWorkerTemp != null) {
                LOGGER.warn("Setting worker temp from command line");
                batchExporter.getParallelProcessingSettings().put("workerTemp",commandLineWorkerTemp);
                workerTemp = commandLineWorkerTemp;                
            }

            if (workerTemp != null) {
                addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.WorkerTemp",workerTemp));
            } else {
                addExecutionLog(iu.getString("LegalExportOperation.Log.WorkerTempUndefined"));
            }
        }

        if (this.executionContext.jobBrokerIp != null) {
            addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker",this.executionContext.jobBrokerIp + ":" + this.executionContext.jobBrokerPort));
            batchExporter.getParallelProcessingSettings().put("workerBrokerAddress", this.executionContext.jobBrokerIp + ":" + this.executionContext.jobBrokerPort);
        }

        // Every item event of this export is passed to itemProcessed for logging, statistics and
        // failure collection.
        batchExporter.whenItemEventOccurs(this::itemProcessed);

        // The emptiness check looks at the whole production set, not at this part's items.
        if(productionSet.getItems().size() > 0) {            
            if (stopRequested) {
                trackStopped();
                return;
            }

            // The export runs asynchronously. The returned job is stored in a field so that
            // stopTriggered, updateState and the progress getters can query and stop it from other
            // threads.
            exportProcessingJob = batchExporter.exportItemsAsync(productionSet, items);
            String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
            LOGGER.info("Processing Job Guid: " + processingJobGuid);

            if (executionContext.workflowParallelSettings) {
                workersPendingCount = this.executionContext.workflowBrokerWorkersCount;
                
                int failedAttemptsToAddWorkers = 0;
                
                // Requests the remaining worker count until it is all added, the job finishes or a
                // stop is requested. Example: asking for 10 and getting 4 leaves 6 for the next
                // attempt. The warning after failed attempts is raised only once, when the tenth
                // empty attempt occurs.
                while(workersPendingCount  > 0) {
                    try {
                        if (this.exportProcessingJob == null || this.exportProcessingJob.hasFinished() || stopRequested) {
                            // Job is gone, finished or stopping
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
                                addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers",workersAddedCount,addedWorkers.getAddress().toString()));
                            }
                            addedWorkersList.add(addedWorkers);
                            workersPendingCount -= addedWorkers.getCount();
                        } else {
                            failedAttemptsToAddWorkers++;

                            if (failedAttemptsToAddWorkers == 10) {
                                int countAvailable = this.executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                String countAvailableRendering;
                                if (countAvailable == 0) {
                                    countAvailableRendering = "none";
                                } else if (countAvailable == 1) {
                                    countAvailableRendering = "only 1";
                                } else {
                                    countAvailableRendering = "only " + countAvailable;
                                }
                                addWarning(iu.getFormattedString("General.Warning.AttemptedToStartInitially",this.executionContext.workflowBrokerWorkersCount,countAvailableRendering));
                            }
                        }

                        LOGGER.info(workersPendingCount + " remote workers remain to be added");                
                        if(workersPendingCount  > 0) {
                            // Empty attempts are retried each second for the first 60 failures,
                            // then once a minute.
                            if (failedAttemptsToAddWorkers < 60) {
                                // First attempts, we will try with 1 second pauses
                                Thread.sleep(1000);
                            } else {
                                // After that, we pause 1 minute between attempts
                                Thread.sleep(60000);
                            }
                        }
                    } catch(LicenceException exc) {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException interruptExc) {
                            LOGGER.error("Unexpected error", interruptExc);
                        }
                    } catch (Exception exc) {
                        // Errors other than those caused by an interrupt wait 5 seconds before the
                        // next attempt; interrupt-caused errors go straight back to the loop
                        // condition.
                        if (!ExceptionUtils.isCausedByInterrupt(exc)) {
                            LOGGER.warn("Cannot add remote workers", exc);
                            // Sleep a bit before trying again
                            Thread.sleep(5000);
                        }
                    }
                }

                if(!stopRequested && workersPendingCount > 0) {
                    int countAvailable = this.executionContext.workflowBrokerWorkersCount - workersPendingCount;
                    String countAvailableRendering;
                    if (countAvailable == 0) {
                        countAvailableRendering = "none were";
                    } else if (countAvailable == 1) {
                        countAvailableRendering = "only 1 was";
                    } else {
                        countAvailableRendering = "only " + countAvailable + " were";
                    }
                    addWarning(iu.getFormattedString("General.Warning.AttemptedToStartAvailable",this.executionContext.workflowBrokerWorkersCount,countAvailableRendering));
                }
            }

            if (this.executionContext.jobBrokerIp != null) {
                // With a job broker, workers are requested 16 at a time until the job finishes or
                // a stop is requested. An empty result or licence error lengthens the delay, a
                // successful add resets it, and an InterruptedException is rethrown to the caller.
                while (true) {
                    try {
                        while (this.exportProcessingJob != null && !this.exportProcessingJob.hasFinished() && !stopRequested) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));
                            }

                            AddedWorkers addedWorkers = this.exportProcessingJob.addWorkers(16);
                            InetAddress addedWorkersAddress = addedWorkers.getAddress();
                            int addedWorkersCount = addedWorkers.getCount();

                            if (addedWorkersCount > 0) {
                                workersPendingCount -= addedWorkersCount;
                                if (addedWorkersAddress != null) {
                                    addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers",addedWorkersCount,addedWorkersAddress.toString()));
                                }
                                resetCurrentWorkerDelay();
                            } else {
                                increaseCurrentWorkerDelay();
                                Thread.sleep(currentRemoteWorkerDelay);
                            }
                        }
                        break;
                    } catch (LicenceException exc) {
                        Thread.sleep(currentRemoteWorkerDelay);
                        increaseCurrentWorkerDelay();
                    } catch (InterruptedException exc) {
                        LOGGER.info("Interrupted ",exc);
                        throw exc;
                    } catch (Exception exc) {
                        if (!ExceptionUtils.isCausedByInterrupt(exc)) {
                            LOGGER.warn("Cannot add remote workers", exc);
                            increaseCurrentWorkerDelay();
                            Thread.sleep(currentRemoteWorkerDelay);
                        }
                    }
                }
            }

            // Blocks until the export job ends, so the part folder is complete before it is queued
            // for upload.
            NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

            if(executionState == ExecutionState.STOPPING) {
                trackStopped();
            } else {
                // The part's start and size fractions are captured now, because the worker uploads
                // the part while these fields move on to the next part.
                DiscoverLoadDetails loadDetails = new DiscoverLoadDetails(exportFolder,exportPart,items,exportPartSizePercentage,exportPartStartPercentage);
                queueDiscoverUpload(loadDetails);
            }
        } else {
            addWarning(iu.getFormattedString("General.Warning.NoItemsWereFoundInProduction",productionSetName));
            LOGGER.warn("No items were found in production " + productionSetName);
        }        

        // Add the failed item count of this part's job
        try {
            // The failure count is read from whatever job is in exportProcessingJob, and any error
            // reading it is only logged.
            failedExportItemCount += exportProcessingJob.getFailedItemCount();
        } catch (Exception e) {
            LOGGER.warn("Cannot get job failed items",e);
        }
    }

    /**
     * Creates the queue and the single worker thread on first use. Parts are then uploaded one at
     * a time in the order they were exported.
     */
    private void queueDiscoverUpload(DiscoverLoadDetails loadDetails){
        if (loadQueue == null) {
            LOGGER.info("Queuing first load");
            loadQueue = new LinkedBlockingQueue<>();
        }

        LOGGER.info("Queuing load " + exportPart + " with " + loadDetails.items.size() + " items from " + loadDetails.exportFolder);
        loadsQueued.incrementAndGet();
        loadQueue.add(loadDetails);
        LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get() + ", Total completed: " + loadsCompleted.get());
        if (loadQueueThread == null) {
            loadQueueThread = new Thread(this::discoverLoadWorker);
            loadQueueThread.setName("Acme - Operation " + this.getName() + " - Discover Load Queue");
            loadQueueThread.start();
        }
    }

    /**
     * The job title carries the production set name and part number, and the description the
     * evaluated workflow name.
     */
    private ImportJob createImportJob(int exportPart) throws ParameterException, IOException{
        return discoverRestClient.createImportJob(caseId, "Acme "+productionSetName+" part "+exportPart, "Documents import job created by Acme workflow " + this.executionContext.evalParameters("{workflow_name}",this), level, documentsPerLevel, runDeduplicationInDiscover, runIndexingInDiscover, documentIdType, fileRepositoryType);
    }

    /**
     * Returns at once when neither file type is exported. In that case exportFolderName is not set
     * here, although uploadToDiscover later passes it to addDocumentsForImportJob.
     */
    private void copyFiles(ImportJob importJob, DiscoverLoadDetails loadDetails, Map<String, DocumentMapping> documentsMapping) throws ParameterException{
        if(!exportFileTypeNative && !exportFileTypeText){
            return;
        }
        
        AtomicLong errorCopyingFiles = new AtomicLong(0);

        // Evaluated per part, so the date-time value is taken when this part is copied. The result
        // is the destination subfolder and the S3 key prefix, and is also passed to
        // addDocumentsForImportJob.
        exportFolderName = executionContext.evalParameters("{export_production_set_name}_{date_time}", this) + "/Part" + loadDetails.exportPart;

        if(this.fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)){
            String discoverFolder = this.executionContext.evalParameters("{wfn_discover_windows_file_repository}\\",this) + exportFolderName;
            addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CopyToDiscoverFolder",discoverFolder));

            // Items are processed in parallel chunks of 1000, each chunk sequentially. A stop
            // request throws WorkflowExecutionStopRequested out of the parallel loop and out of
            // this method.
            Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(loadDetails.items,1000);
            Parallel.forEachPartitioned(partitioner, it -> {
                Item item;
                DocumentMapping documentMapping;
                while (it.hasNext()) {
                    if (stopRequested) {
                        throw new WorkflowExecutionStopRequested();
                    }
                    item = it.next();

                    documentMapping = documentsMapping.get(item.getGuid());
                    // An item with no mapping from the load file is marked failed but still
                    // counted as processed for progress.
                    if (documentMapping == null) {
                        failedItems.add(item);
                        LOGGER.warn("Item " + item.getGuid() + " does not have a file mapping");
                    } else {
                        if (documentMapping.getNativePath() != null) {
                            // Files are moved, not copied, so the source disappears from the
                            // export folder. The target's parent folders are created first because
                            // the mapped path includes subfolders.
                            Path exportedPath = Paths.get(this.exportFolder,"/Part" + loadDetails.exportPart, documentMapping.getNativePath());
                            Path destinationPath = Paths.get(discoverFolder, documentMapping.getNativePath());
    
                            try {
                                Files.createDirectories(destinationPath.getParent());                                
                                Files.move(exportedPath, destinationPath);
                            } catch (IOException exc) { 
                                failedItems.add(item);
                                LOGGER.warn("Cannot move " + exportedPath.toString() + " to " + destinationPath.toString(), exc);
                                errorCopyingFiles.incrementAndGet();
                            }
                        }

                        if (documentMapping.getTextPath() != null) {
                            Path exportedPath = Paths.get(this.exportFolder,"/Part" + loadDetails.exportPart, documentMapping.getTextPath());
                            Path destinationPath = Paths.get(discoverFolder, documentMapping.getTextPath());
                            try {
                                Files.createDirectories(destinationPath.getParent());                                
                                Files.move(exportedPath, destinationPath);
                            } catch (IOException exc) { 
                                failedItems.add(item);
                                LOGGER.warn("Cannot move " + exportedPath.toString() + " to " + destinationPath.toString(), exc);
                                errorCopyingFiles.incrementAndGet();
                            }
                        }
                    }
                    // Counted once per item whatever the outcome, so this stage's progress reaches
                    // the part's item count.
                    loadItemsProcessedInStage.incrementAndGet();
                }
            });

        } else if(this.fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)){

            addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CopyToS3",importJob.getFileTransferLocationInformation().getBucketName()));
            
            // Region, bucket and session credentials all come from the import job's
            // transfer-location information. Regions.fromName throws for an endpoint name it does
            // not know.
            Regions clientRegion = Regions.fromName(importJob.getFileTransferLocationInformation().getRegionEndpoint());
            String bucketName = importJob.getFileTransferLocationInformation().getBucketName();

            BasicSessionCredentials awsCredentials = new BasicSessionCredentials(
                importJob.getFileTransferLocationInformation().getAccessKey(),
                importJob.getFileTransferLocationInformation().getSecretAccessKey(),
                importJob.getFileTransferLocationInformation().getToken());

            AmazonS3 s3Client = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
                .withRegion(clientRegion)
                .build();

            // Uploads use chunks of 100 items, smaller than the 1000 used for the Windows
            // repository.
            Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(loadDetails.items,100);
            try {
            Parallel.forEachPartitioned(partitioner, it -> {
                Item item;
                DocumentMapping documentMapping;
                while (it.hasNext()) {
                    if (stopRequested) {
                        throw new WorkflowExecutionStopRequested();
                    }
                    item = it.next();

                    documentMapping = documentsMapping.get(item.getGuid());
                    if (documentMapping == null) {
                        failedItems.add(item);
                        LOGGER.warn("Item " + item.getGuid() + " does not have a file mapping");
                    } else {
                        if (documentMapping.getNativePath() != null) {
                            Path exportedPath = Paths.get(this.exportFolder,"/Part" + loadDetails.exportPart, documentMapping.getNativePath());
                            // The key is the root prefix, the per-part folder name and the
                            // document-id-based path, with backslashes turned into slashes.
                            // Example: prefix "p", folder "Set_T/Part2" and path "NATIVE\a.pdf"
                            // give "p/Set_T/Part2/NATIVE/a.pdf".
                            String destinationKey = (importJob.getFileTransferLocationInformation().getRootPrefix() + "/" + exportFolderName + "/" + documentMapping.getDocIdBasedNativePath()).replace("\\","/");
                            try {
                                PutObjectRequest request = new PutObjectRequest(
                                    bucketName,
                                    destinationKey,
                                    exportedPath.toFile());
    
                                s3Client.putObject(request);
                            } catch (SdkClientException exc) {
                                failedItems.add(item);
                                LOGGER.warn("Cannot copy " + exportedPath.toString() + " to "+ destinationKey, exc);
                                errorCopyingFiles.incrementAndGet();
                            }
                        }

                        if (documentMapping.getTextPath() != null) {
                            Path exportedPath = Paths.get(this.exportFolder,"/Part" + loadDetails.exportPart, documentMapping.getTextPath());
                            String destinationKey = (importJob.getFileTransferLocationInformation().getRootPrefix() + "/" + exportFolderName + "/" + documentMapping.getDocIdBasedTextPath()).replace("\\","/");
                            try {
                                PutObjectRequest request = new PutObjectRequest(
                                    bucketName,
                                    destinationKey,
                                    exportedPath.toFile());
    
                                s3Client.putObject(request);
                            } catch (SdkClientException exc) {
                                failedItems.add(item);
                                LOGGER.warn("Cannot copy " + exportedPath.toString() + " to "+ destinationKey, exc);
                                errorCopyingFiles.incrementAndGet();
                            }
                        }
                    }
                    loadItemsProcessedInStage.incrementAndGet();
                }
                
            });
            } finally {
                // The client is shut down in a finally block, so its resources are released even
                // when a stop request or an error ends the parallel loop.
                s3Client.shutdown();
            }

        }

        if(errorCopyingFiles.get() > 0) {
            addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedCopyingPartDetailed", errorCopyingFiles.get(), loadDetails.exportPart));
        }

        // Delete the exported NATIVE and TEXT folders of this part
        if(this.exportFileTypeNative) {
            try {
                FileUtils.deleteDirectory(Paths.get(this.exportFolder,"/Part" + loadDetails.exportPart,"NATIVE").toFile());
            } catch(IOException exc) {
                LOGGER.warn("Cannot delete NATIVE folder",exc);
            }
        }

        if(this.exportFileTypeText) {
            try {
                FileUtils.deleteDirectory(Paths.get(this.exportFolder,"/Part" + loadDetails.exportPart,"TEXT").toFile());
            } catch(IOException exc) {
                LOGGER.warn("Cannot delete TEXT folder",exc);
            }
        }
    }

    /**
     * Builds a map from item GUID to its exported native and text paths by reading the part's load
     * file. Files that do not exist on disk get a null path. Documents with no file entries are
     * left out of the map.
     */
    private Map<String, DocumentMapping> getItemsFiles(DiscoverLoadDetails loadDetails) throws IOException{
        String loadfilePath = loadDetails.exportFolder + "/loadfile.xml";
        Map<String, DocumentMapping> documentsMapping = new HashMap<>();

        Root loadfileRoot = (Root) Serializer.instance().deserialize(new File(loadfilePath));

        for (Document document:loadfileRoot.getBatch().getDocuments()) {
            DocumentMapping documentMapping = new DocumentMapping();
            documentMapping.setDocId(document.getDocId());

            if (document.getFiles() != null) {
                for (com.selmevik.workflow.core.nuix.loadfile.edrm.File file : document.getFiles()) {
                    ExternalFile externalFile = file.getExternalFile();
                    String path = externalFile.getFilePath() + "/" + externalFile.getFileName();
                    Path filePath = Paths.get(loadDetails.exportFolder + "/" + path);

                    // get guid from filename guid.txt
                    if (documentMapping.getGuid() == null) {
                        // The GUID is the file name's text before the first dot, taken from the
                        // first file of the document. Example: "ab12.txt" gives "ab12".
                        String[] splits = externalFile.getFileName().split("\\.");
                        String docId = splits[0];
                            documentMapping.setGuid(docId);
                    }

                    if(!filePath.toFile().exists()) {
                        LOGGER.warn("File " + filePath.toFile().getAbsolutePath() + " does not exist");
                        path = null;
                    }

                    // Only the Native and Text file types are recorded; entries of any other type
                    // are ignored.
                    switch(file.getFileType()) {
                        case "Native":
                            documentMapping.setNativePath(path);
                            break;
                        case "Text":
                            documentMapping.setTextPath(path);
                            break;
                    }
                }

                if (documentMapping.getGuid() != null) {
                    documentsMapping.put(documentMapping.getGuid(), documentMapping);
                }
            }
            
            // Counted per load-file document, so this stage's progress compares documents with the
            // part's item count.
            loadItemsProcessedInStage.incrementAndGet();
        }
        
        return documentsMapping;
    }

    private void extractMetadata(DiscoverLoadDetails loadDetails, Map<String, DocumentMapping> documentsMapping) throws IOException{
        MetadataProfile discoverMetadataProfile = null;
        String profilePath = null;
        // The UTC timestamp in the name keeps each call's temporary profile separate from earlier
        // ones in the case's profile store.
        String profileName = "discover-standard-metadata-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));

        if(exportStandardMetadata){
            InputStream templateStream = null;
            OutputStream outputStream = null;
            try{
                LOGGER.info("Extracting metadata from Discover Profile");
                profilePath = this.executionContext.nuixCase.getLocation() + "/Stores/User Data/Metadata Profiles/" + profileName + ".profile";
                // The bundled template is copied into the case's metadata profile folder, so the
                // case's profile store can load it by name.
                templateStream = this.getClass().getClassLoader().getResourceAsStream("com/nuix/export/legal/discover/Discover Export.profile");
                LOGGER.info("Writing temporary profile " + profilePath);
                outputStream = Files.newOutputStream(Paths.get(profilePath));

                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = templateStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
                discoverMetadataProfile = this.executionContext.nuixCase.getMetadataProfileStore().getMetadataProfile(profileName);
            }catch (Exception exc){
                LOGGER.warn("Cannot get Discover metadata profile",exc);
                // A failure to get the profile is fatal only when checkNuixVersion found a version
                // of 8.6.0 or later; otherwise the part continues without standard fields.
                if (discoverMetadataProfileExpected) {
                    throw new IOException("Cannot get Discover metadata profile",exc);
                }
            }finally {
                if(templateStream != null){
                    templateStream.close();
                }
                if(outputStream != null){
                    outputStream.close();
                }
            }
        }

        LOGGER.info("Evaluating metadata");
        for (Item item:loadDetails.items) {
            boolean itemFailed = false;

            DocumentMapping itemMapping = documentsMapping.get(item.getGuid());
            // Items missing from the load-file map get an empty mapping, so every item of the part
            // reaches addDocumentsForImportJob with a field map.
            if(itemMapping == null) {
                itemMapping = new DocumentMapping();
                itemMapping.setGuid(item.getGuid());
                documentsMapping.put(itemMapping.getGuid(), itemMapping);
            }

            Map<String,String> fields = new HashMap<>();
            itemMapping.setFields(fields);
            
            // An item is failed when a requested file type has no path, either because the load
            // file lacked it or because the file did not exist.
            if((this.exportFileTypeNative && itemMapping.getNativePath() == null) || (this.exportFileTypeText && itemMapping.getTextPath() == null)) {
                failedItems.add(item);
                itemFailed = true;
            }

            // Extract default fields
            if (exportStandardMetadata && discoverMetadataProfile != null) {
                for (MetadataItem metadataItem: discoverMetadataProfile.getMetadata()){
                    try{
                        String value = metadataItem.evaluate(item);
                        fields.put(metadataItem.getName(), value);
                    } catch(Exception exc) {
                        LOGGER.warn("Cannot evaluate metadata " + metadataItem.getName() + " for item " + item.getGuid());
                        failedItems.add(item);
                        itemFailed = true;
                    }
                }
            }

            // Extract custom fields
            if (metadataProfileEnabled && customMetadataProfile != null) {
                // Custom fields are evaluated after the standard ones, so a custom field with the
                // same name overwrites the standard value.
                for (MetadataItem metadataItem: customMetadataProfile.getMetadata()){
                    try{
                        String value = metadataItem.evaluate(item);
                        fields.put(metadataItem.getName(), value);
                    } catch(Exception exc) {
                        LOGGER.warn("Cannot evaluate custom metadata " + metadataItem.getName() + " for item " + item.getGuid());
                        failedItems.add(item);
                        itemFailed = true;
                    }
                }
            }

            // The part's failure count rises once per failed item, however many of its fields
            // failed.
            if (itemFailed) {
                loadDetails.failedItems++;
            }

            loadItemsProcessedInStage.incrementAndGet();
        }
        if(exportStandardMetadata && profilePath != null){
            LOGGER.info("Moving profile profile " + profilePath);
            // Moving the temporary profile into the part folder removes it from the case's profile
            // store folder and keeps it with the part's export.
            Files.move(Paths.get(profilePath), Paths.get(loadDetails.exportFolder + "/" + profileName + ".profile"));
        }

    }

    /**
     * Runs the upload stages of one part in order, setting loadStageName and the stage counter
     * before each step so that the progress getters track it. copyFiles must come before
     * submitting metadata because it sets exportFolderName. Any exception propagates to
     * discoverLoadWorker.
     */
    private void uploadToDiscover(DiscoverLoadDetails loadDetails) throws ParameterException, IOException, InterruptedException{
        this.loadStageName = "initializeJob";
        loadItemsProcessedInStage = null;

        //Get import job
        ImportJob importJob;
        // Part 1 reuses the job created at the start of the run; later parts create their own job
        // here.
        if (loadDetails.exportPart == 1) {
            importJob = firstImportJob;
        } else {
            importJob = createImportJob(loadDetails.exportPart);
        }

        this.loadStageName = "mapItemsToFiles";
        loadItemsProcessedInStage = new AtomicLong(0);

        //Create mapping between items and created files
        Map<String, DocumentMapping> documentsMapping = getItemsFiles(loadDetails);
        
        //Copy files to destination
        this.loadStageName = "copyFiles";
        loadItemsProcessedInStage = new AtomicLong(0);
        copyFiles(importJob, loadDetails, documentsMapping);

        //Process items metadata
        this.loadStageName = "extractMetadata";
        loadItemsProcessedInStage = new AtomicLong(0);
        extractMetadata(loadDetails,documentsMapping);

        //Submit documents metadata
        this.loadStageName = "submitMetadata";
        loadItemsProcessedInStage = null;
        // The case's investigation time zone is passed so that dates are submitted in that zone.
        DateTimeZone caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
        loadItemsProcessedInStage = new AtomicLong(0);
        // The client receives the stage counter and advances it as it submits documents, which
        // drives this stage's progress.
        discoverRestClient.addDocumentsForImportJob(loadItemsProcessedInStage, caseId, importJob.getRdxJobId(), productionSet, loadDetails.items, documentsMapping,exportFolderName,loadDetails.exportFolder,fileRepositoryType, level, caseDateTimeZone);
        
        //Submit job
        this.loadStageName = "submitJob";
        loadItemsProcessedInStage = null;
        
        int rpfJobId = discoverRestClient.submitImportJob(caseId, importJob.getRdxJobId());
        addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.SubmittedJob",""+rpfJobId));

        //Wait for job to finish
        if (this.waitForDiscoverJobToFinish) {
            this.loadStageName = "waitForJob";
            loadItemsProcessedInStage = null;
            addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.WaitForJob",""+rpfJobId));
            // Polls every second until the job reports a finish date. Any final status other than
            // "Succeeded" throws, and the worker then marks the whole part failed. A stop request
            // returns without a result.
            while(true) {
                if (stopRequested) {
                    return;
                }
                Job jobStatus = discoverRestClient.getRpfJobStatus(rpfJobId);
                
                if (jobStatus.getDateFinished() != null) {
                    LOGGER.info("Job Finished");
                    if(jobStatus.getStatus().equals("Succeeded")) {
                        addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.RpfJobSucceeded",rpfJobId));
                    } else {
                        throw new IOException(iu.getFormattedString("PromoteToDiscoverOperation.Log.RpfJobError",rpfJobId,jobStatus.getStatus()));
                    }
                    
                    break;
                }
                
                //Get current stage info for progress panel
                currentLoadStage = null;
                // If several stages are Active, the last one in the list is shown.
                for(Stage stage : jobStatus.getStages()) {
                    if(stage.getStatus().equals("Active")) {
                        currentLoadStage = stage.getName();
                    }
                }

                Thread.sleep(1000);
            }
        }

        this.loadStageName = null;
        loadItemsProcessedInStage = null;
    }

    /**
     * Runs on the single load thread. It takes parts from the queue and uploads each one,
     * returning on an interrupt or a stop request. Whatever the outcome, exactly one permit is
     * released for each taken part, so waitForLoad can count it.
     */
    private void discoverLoadWorker() {
        int previousTotalItemsLoadedIntoDiscover = 0;

        while (true) {
            if (this.stopRequested) {
                this.trackStopped();
                // Parts still queued will not be loaded; count them as finished for waitForLoad.
                loadsPending.release(loadQueue.size());
                return;
            }

            try {
                currentDiscoverLoadDetails = loadQueue.take();
            } catch (InterruptedException e) {
                LOGGER.info("Received interrupt while waiting for queue");
                return;
            }

            loadPart = currentDiscoverLoadDetails.exportPart;
            LOGGER.info("Starting loading part " + loadPart + " to Discover");
            
            try{
                this.uploadToDiscover(currentDiscoverLoadDetails);

                previousTotalItemsLoadedIntoDiscover += currentDiscoverLoadDetails.items.size();
            } catch (InterruptedException e) {
                LOGGER.info("Received interrupt while waiting for load to complete");
                return;
            } catch (Exception e) {
                // Any other error marks every item of the part as failed and sets the part's
                // failure count to its full size. A warning is raised unless the operation is
                // already STOPPED.
                this.failedItems.addAll(currentDiscoverLoadDetails.items);
                currentDiscoverLoadDetails.failedItems = currentDiscoverLoadDetails.items.size();
                LOGGER.error("Cannot load to Discover", e);
                
                if (this.executionState != ExecutionState.STOPPED) {
                    addWarning(iu.getFormattedString("PromoteToDiscoverOperation.Warning.LoadingToDiscoverEncounteredError",ExceptionUtils.getExceptionPrintableMessage(e)));
                }
            } finally {
                if(currentDiscoverLoadDetails.failedItems > 0) {
                    addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedUploadingPartDetailed", currentDiscoverLoadDetails.failedItems, currentDiscoverLoadDetails.exportPart));
                }
                currentDiscoverLoadDetails = null;
                loadsPending.release();
                LOGGER.info("Finished loading part " + loadPart + " to Discover");
            }
        }
    }

    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");
        // Keep sending stop to the job from a separate thread while stopping
        Thread thread = new Thread(() -> {
            while (this.executionState == ExecutionState.STOPPING) {
                try {
                    if (this.exportProcessingJob != null) {
                        LOGGER.info("Sending stop command while job is in state " + this.exportProcessingJob.getCurrentStage());
                        this.exportProcessingJob.stop();
                    }
                } catch (LicenceException exc) {
                    this.exception = exc;
                    this.executionState = ExecutionState.ERROR;
                } catch (Exception exc) {
                    LOGGER.warn("Cannot stop job");
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException exc) {}
            }
        });

        thread.setName("Acme - Operation " + this.getName() + " Stop request");
        thread.start();
    }

    @Override
    public synchronized void updateState() {
        if(this.exportProcessingJob != null) {
            // The pause warning is added once when the job enters a pause. The same message is
            // sent again with the flag set to true once the pause ends.
            if (!isPaused && this.exportProcessingJob.hasPaused()) {
                isPaused = true;
                this.addTransientWarning(this.getName() + " " + "temporarily halted due to insufficient free disk space.",false);
            }
            if (isPaused && !this.exportProcessingJob.hasPaused()) {
                isPaused = false;
                this.addTransientWarning(this.getName() + " " + "temporarily halted due to insufficient free disk space.", true);
            }

            // A finished job while STOPPING completes the stop; updateState is synchronized, so
            // concurrent polls do not interleave these checks.
            if (this.exportProcessingJob.hasFinished() && this.executionState == ExecutionState.STOPPING) {
                trackStopped();
            }
        }
    }

    @Override
	protected double getPercentageComplete() {
        // Export progress of a part is (stage index + stage fraction) / stage count, placed into
        // the run by the part's size and start. Upload progress is placed the same way, and the
        // result is the mean of the two. Example: export stage 3 of 8 half done, part size 0.4,
        // start 0.4 gives 0.575. Upload stage 2 of 7 at 250 of 1000, size 0.4, start 0 gives
        // 0.1286. The result is about 0.352.
        double partExportPercentage = 0;
        //Get export percentage
        if(exportProcessingJob != null) {
            //Calculating export progress of the current part
            try {
                int stageCount = stageNameToId.size();
                int currentStage = 0;
                long itemsExported = 0;
                long itemsCount = exportProcessingJob.getTotalItemCount();

                // The stage name is lowercased to match the map keys; an unknown stage counts as
                // index 0.
                String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();
                if(stageNameToId.containsKey(exportStage)) {
                    currentStage = stageNameToId.get(exportStage);
                }
                itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();

                double stageExportPercentageComplete = 0;
                // A job reporting zero items leaves the stage fraction at 0 instead of dividing by
                // zero.
                if (itemsCount > 0) {
                    stageExportPercentageComplete = (double)itemsExported / itemsCount;
                }
                
                //Here we sum the basic stage progress with the elapsed percentage of the current stage
                partExportPercentage = (stageExportPercentageComplete + currentStage)/stageCount;
            } catch (Exception ex) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get progress.",ex);
                }
            }    
        }

        double totalExportPercentage = (partExportPercentage * exportPartSizePercentage) + exportPartStartPercentage;

        double partLoadPercentage = 0;
        // Upload progress is counted only while a part is being uploaded. At other times the
        // upload half contributes 0, so the result is at most half the export progress.
        if (loadStageName != null && currentDiscoverLoadDetails != null) {
            //Calculating default Discover upload progress
            try {
                int stageCount = loadStageNameToId.size();
                int currentStage = 0;
                
                if (loadStageNameToId.containsKey(loadStageName)) {
                    currentStage = loadStageNameToId.get(loadStageName);
                }
                
                int itemsCount = currentDiscoverLoadDetails.items.size();

                double stageExportPercentageComplete = 0;
                if (itemsCount > 0 && loadItemsProcessedInStage != null) {
                    stageExportPercentageComplete = (double)loadItemsProcessedInStage.get() / itemsCount;
                }
                
                //Here we sum the basic stage progress with the elapsed percentage of the current stage
                partLoadPercentage = (stageExportPercentageComplete + currentStage)/stageCount;
            } catch (Exception ex) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get progress.",ex);
                }
            }    
        }

        double totalLoadPercentage = 0;
        if (currentDiscoverLoadDetails != null) {
            // Uses the fractions captured when the part was queued, not the export fields, which
            // may already describe a later part.
            totalLoadPercentage = (partLoadPercentage * currentDiscoverLoadDetails.partSizePercentage) + currentDiscoverLoadDetails.partStartPercentage;
        }
        
        double percentageComplete = (totalExportPercentage + totalLoadPercentage) / 2;
        
        return percentageComplete;
	}

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1d;
        // A NaN value produces no percentage text; otherwise the value is shown with two decimals,
        // for example 0.35184 as "35.18%".
        percentageComplete = this.getNormalizedPercentageComplete();

        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        
        if(this.exportProcessingJob != null) {
            try {
                String exportStage = "";
                // After the job finishes, unless stopped, the export part is shown as empty, so
                // only the upload stage remains in the text.
                if(exportProcessingJob.hasFinished() && this.executionState != ExecutionState.STOPPED ) {
                    exportStage = "";
                } else {
                    if(exportPart > 0) {
                        exportStage = iu.getFormattedString("General.Progress.Part",exportPart);
                    }
                    try {
                        exportStage = exportStage + FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
                    } catch (Exception ex) {
                        exportStage += iu.getString("General.Progress.Discovering");
                    }
                    exportStage += iu.getNumeralString("General.Progress.ItemsProcessed",exportProcessingJob.getCurrentStageExportedItemsCount());
                }
                
                if(this.loadStageName != null) {
                    // The upload text names the part being loaded, its stage and, when counted,
                    // its items. It is placed before the export text, separated by " | ".
                    String loadStage = iu.getFormattedString("General.Progress.Part",loadPart);
                    loadStage += iu.getString("PromoteToDiscover.Progress.Stage." + loadStageName);
                    if (loadItemsProcessedInStage != null) {
                        loadStage += iu.getNumeralString("General.Progress.ItemsProcessed",loadItemsProcessedInStage.get());
                    }
                    
                    if(this.loadStageName.equals("waitForJob") && currentLoadStage != null) {
                        // During waitForJob the remote job's active stage is appended with the
                        // DataExchangeJobSubmitter_Stage prefix removed.
                        loadStage += " (" + currentLoadStage.replace("DataExchangeJobSubmitter_Stage", "") + ")";
                    }

                    if(exportStage.length() > 0) {
                        exportStage = loadStage + " | " + exportStage;
                    } else {
                        exportStage = loadStage;
                    }
                }

                if(result.length() > 0 && exportStage.length() > 0) {
                    result += " / ";
                }

                result += exportStage;
            } catch(Exception exc) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get job stage.",exc);
                }
            }
        } else {
            // Before the first export job starts, the stage text shows the initializing message.
            String exportStage = iu.getString("General.Progress.Initializing");
            if(result.length() > 0) {
                result += " / ";
            }
            result += exportStage;
        }
        return result;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // Scopes utilization to the production set's items, combined with a has-exclusion:0
        // condition.
        String query = "production-set:\"" + productionSetName + "\"";
        query=NuixUtils.addAndQuery(query, "has-exclusion:0");
        return query;
    }

    @Override
    public String getProcessingJobGuid() {
        // Returns the current part's job GUID with its hyphens, or null before the first export
        // starts.
        if (this.exportProcessingJob != null) {
            return this.exportProcessingJob.getJobGuid();
        }
        return null;
    }

    /**
     * Called for every item event of each part's exporter. A null item is reported as type
     * "unknown" with path "N/A", and a null stage as "exported".
     */
    public void itemProcessed(ItemEventInfo itemEventInfo) {
        Item processedItem = itemEventInfo.getItem();
        String mimeType = "unknown";
        String pathName = "N/A";
        
        if(processedItem != null) {
            pathName = String.join("/",processedItem.getPathNames());
            mimeType = processedItem.getType().getName();
        }

        String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
        String translatedStage = iu.getString("MimeType.Stage." + stage);

        addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage",translatedStage,pathName));
        trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);
        
        // Export failures are collected for tagging only when tagging is on; they are still
        // counted in the statistics above.
        if (tagFailedItems && itemEventInfo.getFailure() != null) {
            failedItems.add(itemEventInfo.getItem());
        }
    }

}
