/*
 * Drives one Purview eDiscovery collection through its states as a series of short runs on a
 * shared scheduled thread pool. Each run takes the lock for the collection id, moves to the next
 * state, performs that state's single step, saves the collection and queues itself again, either
 * at once or after a polling or retry delay. The steps cover creating the case, adding data
 * sources, creating the review set and search, adding the search to the review set, exporting to
 * an Azure blob container, submitting and polling a processing job, and finishing, stopping,
 * pausing or deleting. submitCollection cancels any queued run for the same collection id before
 * it builds a new worker, and the constructor queues the first run. Static maps keyed by
 * collection id hold the latest future and one lock, both shared by every worker for that id.
 */
package com.selmevik.scheduler.workers;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.common.sas.AccountSasPermission;
import com.azure.storage.common.sas.AccountSasResourceType;
import com.azure.storage.common.sas.AccountSasService;
import com.azure.storage.common.sas.AccountSasSignatureValues;
import com.azure.storage.common.sas.SasProtocol;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.models.api.dataset.AzureStorageAccount;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.processingjob.Command;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobCommand;
import com.selmevik.automate.utils.models.api.purview.CaseCleanupAction;
import com.selmevik.automate.utils.models.api.purview.CaseOptionMode;
import com.selmevik.automate.utils.models.api.purview.Custodian;
import com.selmevik.automate.utils.models.api.purview.DataSource;
import com.selmevik.automate.utils.models.api.purview.DataSourceScope;
import com.selmevik.automate.utils.models.api.purview.DataSourceSubmission;
import com.selmevik.automate.utils.models.api.purview.DataSourceType;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCase;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCaseOptions;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCaseSearch;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCaseSettings;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryExport;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryExportOptions;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryReviewSet;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryReviewSetOptions;
import com.selmevik.automate.utils.models.api.purview.ExportFormatOption;
import com.selmevik.automate.utils.models.api.purview.ExportStructure;
import com.selmevik.automate.utils.models.api.purview.NonCustodialDataSource;
import com.selmevik.automate.utils.models.api.purview.ProcessingJobOptions;
import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.models.api.purview.PurviewCollectionState;
import com.selmevik.automate.utils.models.api.purview.ReviewSetOptionMode;
import com.selmevik.automate.utils.models.api.purview.SearchDataOption;
import com.selmevik.automate.utils.models.api.purview.Site;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.purview.operations.AddToReviewSetOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.CaseAction;
import com.selmevik.automate.utils.models.internal.purview.operations.CaseOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.CaseOperationStatus;
import com.selmevik.automate.utils.models.internal.purview.operations.ExportOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.ProcessingJobOperation;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.utilization.Collection;
import com.selmevik.automate.utils.utilization.CollectionType;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.ResourceUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftEDiscoveryClient;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.selmevik.scheduler.utils.AzureStorageAccountUtils;
import com.selmevik.scheduler.utils.CollectionUtils;

import java.io.IOException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * A Runnable whose instance fields (attempt count, data source progress, last utilization
 * snapshot, operation handlers) carry over from one run to the next, because submitWork queues
 * this same instance again rather than a new one.
 */
public class PurviewCollectionWorker implements Runnable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewCollectionWorker.class);
    /**
     * Localized text bundle that supplies every collection log line, error and warning written by
     * the worker.
     */
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Set once from configuration by initializeWorker. It is the number of consecutive failing
     * runs allowed before the collection is forced into ERROR.
     */
    private static int MAX_ATTEMPTS;
    /**
     * Delay used when a run that threw an exception is queued again for another attempt.
     */
    private static int DELAY_BETWEEN_ATTEMPTS_SECONDS;
    /**
     * Delay used while a Purview or processing job operation is still running, or while earlier
     * add to review set operations are still being waited on.
     */
    private static int OPERATION_POLLING_DELAY_SECONDS;
    /**
     * Caps the number of data source submissions that one run of addCaseDataSources handles.
     * Because the check uses a post-increment, six submissions go through per run: the counter
     * values 0 to 5 pass, and 6 returns.
     */
    private static final int MAX_LOOPED_REQUESTS = 5;
    /**
     * Created lazily by initializeWorker when the first worker is built, then shared by the
     * workers of every collection.
     */
    private static ScheduledThreadPoolExecutor scheduledWorkExecutor;
    /**
     * Both maps are keyed by collection id. A run that queues no successor removes its entries,
     * unless a later submitCollection call has replaced its worker.
     */
    private static final Map<String, Future<?>> purviewCollectionFutures = new ConcurrentHashMap<>();
    /**
     * Holds one ReentrantLock per collection id. An old run that is still executing and the run of
     * its replacement worker therefore never perform steps for the same collection at the same
     * time.
     */
    private static final Map<String, Lock> purviewCollectionLocks = new ConcurrentHashMap<>();

    private final SchedulerApplication schedulerApplication;
    private final AzureStorageAccountUtils azureStorageAccountUtils;
    private final PurviewCollection purviewCollection;
    private final Map<String, CaseOperationHandler> caseOperationHandlers;

    /**
     * 1-based count of consecutive failed runs. It goes back to 1 after any run that reaches the
     * end of the try block in run.
     */
    private int attempt = 1;
    /**
     * Position in the case options' data source submissions. Keeping it on the worker lets the
     * next run resume where the request cap stopped the previous one.
     */
    private int dataSourceSubmissionIndex;
    /**
     * The last utilization snapshot that was reported. trackCollectionUtilization compares it as
     * JSON so that unchanged snapshots are not sent again.
     */
    private Collection previousUtilizationCollection;
    /**
     * Whether this worker has fired the STARTED webhook. A replacement worker built by
     * submitCollection starts at false, so it fires the event again on its first completed step.
     */
    private boolean previousCollectionStarted;
    /**
     * Future of this worker's latest queued run. It is written under the class monitor and read by
     * pool threads. Once submitCollection cancels it, the worker counts as replaced and stops
     * queuing itself.
     */
    private volatile Future<?> currentFuture;

    /**
     * Replaces any queued run without interrupting a run that is already executing.
     */
    public synchronized static PurviewCollectionWorker submitCollection(SchedulerApplication schedulerApplication, PurviewCollection purviewCollection) {

        return submitCollection(schedulerApplication, purviewCollection, false);
    }

    /**
     * Synchronized on the class, like the block in submitWork, so the cancel and the new worker's
     * registration cannot interleave with another submission for the same id. With interrupt
     * false, an executing run still finishes its step, but its own submitWork sees its cancelled
     * future and does not queue a successor.
     */
    public synchronized static PurviewCollectionWorker submitCollection(SchedulerApplication schedulerApplication, PurviewCollection purviewCollection, boolean interrupt) {

        // Only the latest future recorded for this collection id is cancelled. The new worker's
        // first submitWork overwrites it.
        Future<?> future = purviewCollectionFutures.get(purviewCollection.getId());

        if (future != null)
            future.cancel(interrupt);

        // Constructing the worker queues its first run. The only exception is a collection that
        // fails validatePrerequisites, which is left in ERROR and not queued.
        return new PurviewCollectionWorker(schedulerApplication, purviewCollection);
    }

    /**
     * Builds the worker, making sure the shared executor exists, and queues the first run. start
     * is the last statement, so every field is assigned before the run can begin on a pool thread.
     */
    private PurviewCollectionWorker(SchedulerApplication schedulerApplication, PurviewCollection purviewCollection) {

        this.schedulerApplication = schedulerApplication;
        azureStorageAccountUtils = AzureStorageAccountUtils.getInstance(schedulerApplication);
        this.purviewCollection = purviewCollection;
        caseOperationHandlers = new HashMap<>();
        dataSourceSubmissionIndex = 0;

        // Unsynchronized fast check. initializeWorker checks again under the class monitor, so
        // only one executor is ever created.
        if (scheduledWorkExecutor == null)
            initializeWorker(schedulerApplication.getConfiguration());

        start();
    }

    /**
     * Reads the thread count, polling delay, attempt limit and retry delay from the configuration
     * passed by the first worker to arrive. Later configurations are ignored once the executor
     * exists.
     */
    private static synchronized void initializeWorker(SchedulerConfiguration configuration) {

        if (scheduledWorkExecutor == null) {

            int threadCount = configuration.getPurviewCollectionWorkerThreadCount();
            int operationPollingDelay = configuration.getPurviewCollectionOperationPollingDelay();
            int maxAttempts = configuration.getPurviewCollectionMaxAttempts();
            int delayBetweenAttemptsSeconds = configuration.getPurviewCollectionDelayBetweenAttemptsSeconds();

            LOGGER.info("Initializing purview collection worker with " + threadCount + " threads, "
                    + operationPollingDelay + " second polling delay, " + maxAttempts + " max attempts, "
                    + delayBetweenAttemptsSeconds + " second delay between attempts");

            // The static timing fields are assigned before this method returns, and therefore
            // before the constructor's start can queue any run that reads them.
            scheduledWorkExecutor = CollectionUtils.createScheduledThreadPoolExecutor(
                    PurviewCollectionWorker.class.getSimpleName(), threadCount);

            OPERATION_POLLING_DELAY_SECONDS = operationPollingDelay;
            MAX_ATTEMPTS = maxAttempts;
            DELAY_BETWEEN_ATTEMPTS_SECONDS = delayBetweenAttemptsSeconds;
        }
    }

    /**
     * Builds a fresh utilization snapshot and reports it only when its JSON differs from the
     * previous one. A changed snapshot is written to the local utilization table and also sent
     * asynchronously to the licence server.
     */
    private void trackCollectionUtilization() {

        boolean utilizationChanged = false;
        Collection utilizationCollection = getCollectionUtilization(purviewCollection);

        // On a worker's first call the previous snapshot is null, so the first snapshot is always
        // reported.
        if (previousUtilizationCollection == null || !SerializationUtils.toJson(previousUtilizationCollection).equals(SerializationUtils.toJson(utilizationCollection)))
            utilizationChanged = true;

        previousUtilizationCollection = utilizationCollection;

        if (utilizationChanged) {

            // Update local DB with most recent utilization events
            try {
                // The insert is tried first. If it fails with a StatementException, the existing
                // row for the collection is updated instead.
                schedulerApplication.getUtilizationDaoV2().addCollection(utilizationCollection);
            } catch (StatementException e) {
                schedulerApplication.getUtilizationDaoV2().updateCollection(utilizationCollection);
            }

            // Send utilization to the licence server
            UtilizationRecords utilizationRecords = new UtilizationRecords();
            // Each report gets a fresh random id and carries this single collection in its set.
            utilizationRecords.setId(UUID.randomUUID().toString());
            Set<Collection> collections = new HashSet<>();
            collections.add(utilizationCollection);
            utilizationRecords.setCollections(collections);
            schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
        }
    }

    /**
     * Copies the collection's identity, dates, state, progress and warning flag into a utilization
     * record. The errors flag is true only when the state is ERROR, not merely when error lines
     * have been logged.
     */
    public Collection getCollectionUtilization(PurviewCollection purviewCollection) {

        Collection utilizationCollection = new Collection();
        utilizationCollection.setCollectionId(purviewCollection.getId());
        utilizationCollection.setCollectionName(purviewCollection.getName());
        utilizationCollection.setMatterId(purviewCollection.getMatterId());
        utilizationCollection.setCollectionSubmissionEpoch(purviewCollection.getCreatedDate());
        utilizationCollection.setCollectionStartEpoch(purviewCollection.getStartDate());
        utilizationCollection.setCollectionEndEpoch(purviewCollection.getEndDate());
        // The submitting user's id is derived by User.getIdFromName from the creator name together
        // with the diagnostic key's secret, rather than being taken directly from the collection.
        utilizationCollection.setCollectionSubmittedByUserId(User.getIdFromName(purviewCollection.getCreatedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        utilizationCollection.setCollectionState(purviewCollection.getState().name());
        utilizationCollection.setCollectionPercentageComplete(purviewCollection.getPercentProgress());
        utilizationCollection.setCollectionHasWarnings(purviewCollection.getHasWarnings());
        utilizationCollection.setCollectionHasErrors(purviewCollection.getState().equals(PurviewCollectionState.ERROR));
        utilizationCollection.setCollectionType(CollectionType.PURVIEW);

        return utilizationCollection;
    }

    /**
     * Queues the first run only when validatePrerequisites passes. Otherwise validatePrerequisites
     * has already set ERROR and an end date, and nothing is queued.
     */
    public void start() {

        LOGGER.info(purviewCollection.getName() + ": Submitting collection to worker");

        if (validatePrerequisites(purviewCollection))
            submitWork();
    }

    /**
     * Queues the next run with no delay.
     */
    private boolean submitWork() {
        return submitWork(0);
    }

    /**
     * Returns false without queuing when this worker's latest future has been cancelled by a
     * replacement. Otherwise it queues this instance and returns true. For example, a delay of 30
     * schedules the run 30 seconds out, while 0 or a negative value submits it at once.
     */
    private boolean submitWork(int secondsDelay) {

        Future<?> future;

        // This is the same monitor that submitCollection holds. A replacement therefore cannot
        // cancel the future between the isCancelled check and the map update.
        synchronized (PurviewCollectionWorker.class) {

            // A worker whose current future was cancelled by submitCollection has been replaced
            if (currentFuture != null && currentFuture.isCancelled())
                return false;

            if (secondsDelay > 0)
                future = scheduledWorkExecutor.schedule(this, secondsDelay, TimeUnit.SECONDS);
            else
                future = scheduledWorkExecutor.submit(this);

            currentFuture = future;
            // Overwriting the entry keeps getFuture and submitCollection pointed at the most
            // recent run for this id.
            purviewCollectionFutures.put(purviewCollection.getId(), future);
        }

        return true;
    }

    /**
     * Returns the lock for the id, creating it if absent. After run's finally removes the entry,
     * the next call creates a fresh lock.
     */
    private synchronized static Lock getCollectionLock(String purviewCollectionId) {

        return purviewCollectionLocks.computeIfAbsent(purviewCollectionId, k -> new ReentrantLock());
    }

    /**
     * Fires a webhook event with a clone of the collection. In the clone, the SAS token and the
     * values of protected or masked processing job parameters are cleared before sending. The
     * cached list of collections and the cached entry for this collection are then reset.
     */
    private void triggerWebhookEvent(EventType.Type eventType) {

        PurviewCollection eventObject = purviewCollection.clone();

        if (eventObject.getExportOptions() != null) {
            eventObject.getExportOptions().setAzureStorageAccountSasToken(null);
        }

        if (eventObject.getProcessingJobOptions() != null && eventObject.getProcessingJobOptions().getParameters() != null) {
            for (Parameter parameter : eventObject.getProcessingJobOptions().getParameters()) {
                if (parameter.isProtected() || parameter.isMasked())
                    parameter.setValue(null);
            }
        }

        // The event is attributed to the built-in system user rather than to the collection's
        // creator.
        SchedulerApplication.getInstance().getWebhookWorker()
                .triggerEvent(eventType, eventObject, BuiltInPrincipalIdentifiers.SYSTEM_USER.toString());

        // Purview Collection events will reset the cache for Purview Collections due to the data being stale
        ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTION, purviewCollection.getId());
    }

    /**
     * Performs exactly one step of the collection's state machine per call. `updated` decides
     * whether the collection is saved in finally: it is true unless an operation handler reports
     * no change. `resubmitted` records whether a successor run was queued, which finally uses to
     * decide whether to drop the shared map entries.
     */
    @Override
    public void run() {

        CaseOperation caseOperation = null;
        EDiscoveryCaseOptions caseOptions = purviewCollection.getCaseOptions();
        EDiscoveryReviewSetOptions reviewSetOptions = purviewCollection.getReviewSetOptions();
        EDiscoveryExportOptions exportOptions = purviewCollection.getExportOptions();
        ProcessingJobOptions processingJobOptions = purviewCollection.getProcessingJobOptions();
        int secondsDelay = 0;
        boolean updated = true;
        boolean resubmitted = false;
        // The lock comes from the shared map, so runs from an old worker and its replacement wait
        // on the same lock for this id.
        Lock lock = getCollectionLock(purviewCollection.getId());

        try {
            lock.lock();

            // The user service and its eDiscovery client are looked up on every run, so each step
            // uses the service's current configuration.
            MicrosoftUserService microsoftUserService = (MicrosoftUserService) schedulerApplication.getUsersResource().getUserService(purviewCollection.getUserServiceId());
            MicrosoftEDiscoveryClient eDiscoveryClient = microsoftUserService.getEDiscoveryClient();

            // The collection may have been deleted while still queued, so don't run it again
            if (schedulerApplication.getPurviewCollectionResource().getPurviewCollection(purviewCollection.getId()) == null)
                return;

            // Immutable states are kept as they are. Any other state is advanced by getNextState.
            // A change logs the old and new state names and sets stateChanged, which decides
            // whether the end, pause and delete steps fire their webhook events.
            PurviewCollectionState previousState = purviewCollection.getState();
            PurviewCollectionState state = previousState;

            if (!state.isImmutable())
                state = purviewCollection.getNextState(state);

            boolean stateChanged = false;
            EventType.Type eventType = null;

            if (state != previousState) {

                purviewCollection.addNewLine();
                purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CollectionStateChanged", previousState.toLocalizedString(), state.toLocalizedString()));
                purviewCollection.setState(state);
                stateChanged = true;
            }

            // Steps that create or poll an operation leave it in caseOperation for the handler
            // below. Steps that end the worker's scheduling return from inside the switch.
            switch (state) {

                case QUEUED:

                    // QUEUED makes no Purview calls. It normalizes the fields, stamps the start
                    // date, moves to STARTING and logs the existing case, review set and storage
                    // account being used.
                    purviewCollection.normalizeFields();
                    purviewCollection.setStartDate(DateTime.now(DateTimeZone.UTC).getMillis());
                    purviewCollection.setState(PurviewCollectionState.STARTING);
                    purviewCollection.addLog(iu.getString("PurviewCollectionWorker.StartingWorkForCollection"));

                    if (caseOptions.getMode() == CaseOptionMode.USE_EXISTING)
                        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.UsingExistingCase", caseOptions.getCaseName(), caseOptions.getCaseId()));

                    if (reviewSetOptions.getMode() == ReviewSetOptionMode.USE_EXISTING)
                        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.UsingExistingReviewSet", reviewSetOptions.getReviewSetName(), reviewSetOptions.getReviewSetId()));

                    // Comparing with == Boolean.TRUE treats null as false. It matches Boolean
                    // values produced by autoboxing or Boolean.valueOf, because those return the
                    // cached instance.
                    if (exportOptions.getUseOwnAzureStorage() == Boolean.TRUE) {

                        String azureStorageAccountDataRepositoryId = exportOptions.getAzureStorageAccountDataRepositoryId();
                        // The data repository is fetched here only so its name can be written to
                        // the log.
                        DataRepository azureStorageAccountDataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(azureStorageAccountDataRepositoryId);

                        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.UsingAzureStorageAccount", azureStorageAccountDataRepository.getName(), azureStorageAccountDataRepositoryId));
                    }

                    break;

                // STARTING does no work of its own. The next run's getNextState moves the
                // collection on from it.
                case STARTING:

                    break;

                case CREATING_CASE:

                    // Only new cases are created or configured here. The null case id check and
                    // the updated flag make the step repeatable: after a failed attempt, a retry
                    // neither creates a second case nor patches the settings twice.
                    if (caseOptions.getMode() == CaseOptionMode.CREATE_NEW) {

                        if (caseOptions.getCaseId() == null)
                            createCase(caseOptions, eDiscoveryClient);

                        if (caseOptions.getUseCustomSettings() == Boolean.TRUE && !caseOptions.getUpdated())
                            updateCaseSettings(caseOptions, eDiscoveryClient);
                    }

                    break;

                case ADDING_DATA_SOURCES:

                    // Data sources are only added to cases this collection created. Progress is
                    // kept in dataSourceSubmissionIndex and in each submission's created flag.
                    if (caseOptions.getMode() == CaseOptionMode.CREATE_NEW)
                        addCaseDataSources(caseOptions, eDiscoveryClient);

                    break;

                case ADDING_TO_REVIEW_SET:

                    // The review set and the search are each created at most once, because their
                    // ids are stored on the options. After that, the add operation is posted on
                    // the first run and polled by id on later runs.
                    if (reviewSetOptions.getMode() == ReviewSetOptionMode.CREATE_NEW) {

                        if (reviewSetOptions.getReviewSetId() == null)
                            createReviewSet(caseOptions, reviewSetOptions, eDiscoveryClient);

                        if (reviewSetOptions.getSearchId() == null)
                            createSearch(caseOptions, reviewSetOptions, eDiscoveryClient);
                    }

                    caseOperation = createOrGetSearchToReviewSetOperation(caseOptions, reviewSetOptions, eDiscoveryClient);
                    // The value can be cast because both branches of
                    // createOrGetSearchToReviewSetOperation return an AddToReviewSetOperation.
                    purviewCollection.setAddToReviewSetOperation((AddToReviewSetOperation) caseOperation);
                    break;

                case WAITING_FOR_REVIEW_SET:

                    // Don't need to poll for other operations if we've already queued the export operation
                    if (purviewCollection.getExportOperation() == null &&
                            exportOptions.getWaitForAddToReviewSetOperations() == Boolean.TRUE) {

                        // In this step caseOperation stays null, so no operation handler runs. The
                        // only effect of an unfinished wait is the polling delay set below.
                        boolean finished = waitForAddToReviewSetOperations(caseOptions, eDiscoveryClient);

                        // If we need to wait until all operations finish then spin back this collection
                        if (!finished)
                            secondsDelay = OPERATION_POLLING_DELAY_SECONDS;
                    }

                    break;

                case EXPORTING:

                    // Same create-or-poll pattern as the review set step: the export is created
                    // once, and later runs fetch it by id to track progress.
                    caseOperation = createOrGetReviewSetExportOperation(caseOptions, reviewSetOptions, exportOptions, eDiscoveryClient);
                    purviewCollection.setExportOperation((ExportOperation) caseOperation);
                    break;

                case PROCESSING_JOB_QUEUED:

                    // The processing job is submitted only when none is recorded yet. Later runs
                    // in this state poll its status instead.
                    if (purviewCollection.getProcessingJobOperation() == null)
                        caseOperation = createProcessingJobOperation(processingJobOptions, exportOptions);
                    else
                        caseOperation = getProcessingJobOperation();

                    purviewCollection.setProcessingJobOperation((ProcessingJobOperation) caseOperation);
                    break;

                case PROCESSING_JOB_RUNNING:

                    // Refreshes the processing job's status and progress from the job resource.
                    // While the operation is running, this sets the polling delay.
                    caseOperation = getProcessingJobOperation();
                    purviewCollection.setProcessingJobOperation((ProcessingJobOperation) caseOperation);
                    break;

                case DELETING:

                    // Deletes the Purview objects first. The delete event fires only on the run
                    // that entered DELETING, so the UI hears of the deletion once.
                    eventType = EventType.Type.PURVIEW_COLLECTION_DELETED;
                    deletePurviewObjects(caseOptions, reviewSetOptions, eDiscoveryClient);

                    // If we've finished and deleted our collection, make sure we tell the UI the latest about it
                    if (stateChanged)
                        triggerWebhookEvent(eventType);

                    trackCollectionUtilization();
                    return;

                case STOPPING:

                    // A running processing job is stopped before the collection ends. A job that
                    // has not started is cancelled, and one that is running is sent STOP. Any
                    // failure is recorded only as a warning, so stopping always continues.
                    eventType = EventType.Type.PURVIEW_COLLECTION_STOPPED;

                    ProcessingJobOperation processingJobOperation = purviewCollection.getProcessingJobOperation();

                    if (processingJobOperation != null && processingJobOperation.isRunning()) {

                        try {

                            processingJobOperation = getProcessingJobOperation();
                            purviewCollection.setProcessingJobOperation(processingJobOperation);
                            Command processingJobCommand = null;

                            // Any other refreshed status leaves the command null, and no request
                            // is sent.
                            if (processingJobOperation.getStatus() == CaseOperationStatus.NOT_STARTED)
                                processingJobCommand = Command.CANCEL;
                            else if (processingJobOperation.getStatus() == CaseOperationStatus.RUNNING)
                                processingJobCommand = Command.STOP;

                            if (processingJobCommand != null) {

                                Response jobCommandResponse = schedulerApplication.getJobResource().sendProcessingJobCommand(new SystemBearerUser(), null, processingJobOperation.getId(), new ProcessingJobCommand(processingJobCommand));

                                // A non-OK reply is turned into an exception here. The catch below
                                // records it as a warning instead of failing the run.
                                if (jobCommandResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                                    ResourceUtils.throwResponseError(jobCommandResponse, "Failed to stop Processing Job");
                                }
                            }
                        }

                        catch (Exception e) {
                            purviewCollection.addWarning(ExceptionUtils.getExceptionPrintableMessage(e));
                        }

                        finally {
                            // The operation is marked STOPPED with a completion date even when
                            // refreshing it or sending the command failed.
                            processingJobOperation.setStatus(CaseOperationStatus.STOPPED);
                            processingJobOperation.setCompletedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                        }
                    }

                    // The collection is set to STOPPED before execution runs on into the end-state
                    // code. eventType remains PURVIEW_COLLECTION_STOPPED, because the null check
                    // below leaves it unchanged.
                    purviewCollection.setState(PurviewCollectionState.STOPPED);

                    // Continue with finishing the collection as stopped

                case FINISHED:
                case ERROR:

                    // Picks the event type: FINISHED gives ENDED, ERROR gives ERROR, and execution
                    // arriving from STOPPING keeps STOPPED.
                    if (eventType == null)
                        eventType = EventType.Type.PURVIEW_COLLECTION_ENDED;

                    if (state == PurviewCollectionState.ERROR)
                        eventType = EventType.Type.PURVIEW_COLLECTION_ERROR;

                    // Cases created by this collection are closed at every end. An existing case
                    // that was reused is left open.
                    if (caseOptions.getMode() == CaseOptionMode.CREATE_NEW)
                        eDiscoveryClient.closeCase(caseOptions.getCaseId());

                    // The end state is captured before a DELETE_ON_FINISH cleanup can replace it
                    // with DELETING.
                    PurviewCollectionState endState = purviewCollection.getState();

                    // The DELETING state is saved with the collection in finally. This run still
                    // returns without queuing another.
                    if (caseOptions.getCleanupAction() == CaseCleanupAction.DELETE_ON_FINISH)
                        purviewCollection.setState(PurviewCollectionState.DELETING);

                    // Container cleanup is considered only when a processing job was enabled and a
                    // container URL has been recorded.
                    if (processingJobOptions.getEnabled() == Boolean.TRUE &&
                            exportOptions.getAzureStorageContainerUrl() != null &&
                            !exportOptions.getAzureStorageContainerUrl().trim().equals("")) {

                        boolean deleteContainer = false;

                        // This switch reads the collection's state from before any DELETING change,
                        // which the STOPPING step has already set to STOPPED, not the local state.
                        // States not listed leave deleteContainer false.
                        switch (endState) {

                            case FINISHED:
                                // For example, with delete-on-finish off, delete-on-finish-warning
                                // on and warnings present, the container is deleted. The same
                                // options without warnings keep it.
                                deleteContainer = exportOptions.getDeleteAzureStorageContainerOnFinish() == Boolean.TRUE ||
                                        (exportOptions.getDeleteAzureStorageContainerOnFinishWarning() == Boolean.TRUE && purviewCollection.getHasWarnings());
                                break;

                            case ERROR:
                                deleteContainer = exportOptions.getDeleteAzureStorageContainerOnError() == Boolean.TRUE;
                                break;

                            case STOPPED:
                                deleteContainer = exportOptions.getDeleteAzureStorageContainerOnStop() == Boolean.TRUE;
                                break;
                        }

                        if (deleteContainer) {

                            purviewCollection.addLog(iu.getString("PurviewCollectionWorker.DeletingAzureStorageContainer"));
                            // The container client is built from the repository's storage account
                            // and the recorded container URL. deleteIfExists does not fail when
                            // the container is already gone.
                            DataRepository azureStorageAccountDataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(exportOptions.getAzureStorageAccountDataRepositoryId());
                            AzureStorageAccount azureStorageAccount = azureStorageAccountDataRepository.getAzureStorageAccount();
                            BlobContainerClient blobContainerClient = azureStorageAccountUtils.getBlobContainerClient(azureStorageAccount, exportOptions.getAzureStorageContainerUrl());
                            blobContainerClient.deleteIfExists();
                            purviewCollection.addLog(iu.getString("PurviewCollectionWorker.AzureStorageContainerDeleted"));
                        }
                    }

                    // The SAS token is cleared before the collection is saved in finally.
                    exportOptions.setAzureStorageAccountSasToken(null);
                    // The final log line is the localized name of the state being saved. This is
                    // DELETING when cleanup is configured.
                    purviewCollection.addLog(purviewCollection.getState().toLocalizedString());
                    // Stamps the end date for this ending run.
                    purviewCollection.setEndDate(DateTime.now(DateTimeZone.UTC).getMillis());

                    // Let's trigger this after we've finished up to make sure everything gets
                    // included in this final event
                    if (stateChanged) {
                        triggerWebhookEvent(eventType);
                    }

                    trackCollectionUtilization();
                    return;

                case PAUSING:

                    // PAUSING becomes PAUSED at once and is logged. The pause event fires only on
                    // the run that entered PAUSING.
                    eventType = EventType.Type.PURVIEW_COLLECTION_PAUSED;
                    purviewCollection.setState(PurviewCollectionState.PAUSED);
                    purviewCollection.addLog(purviewCollection.getState().toLocalizedString());

                    if (stateChanged)
                        triggerWebhookEvent(eventType);

                    trackCollectionUtilization();

                    // Exit early here because otherwise additional code will execute and
                    // may result in status of collection changing without user explicitly asking for it
                    return;

                default:

                    // An unexpected state is logged and the run returns, so the worker stops
                    // scheduling this collection.
                    purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.UnknownStateExitingWorker", purviewCollection.getState().toLocalizedString()));
                    trackCollectionUtilization();
                    return;
            }

            // Only steps that fall through the switch get here, so the STARTED event fires after
            // this worker's first ordinary step.
            if (!previousCollectionStarted) {
                triggerWebhookEvent(EventType.Type.PURVIEW_COLLECTION_STARTED);
                previousCollectionStarted = true;
            }

            // Utilization is checked after every ordinary step, but it is reported only when the
            // snapshot changed.
            trackCollectionUtilization();

            if (caseOperation != null) {

                // Each operation id gets one handler, kept across this worker's runs. update
                // returns whether the collection needs saving.
                CaseOperationHandler caseOperationHandler = caseOperationHandlers.computeIfAbsent(caseOperation.getId(),
                        k -> new CaseOperationHandler(schedulerApplication, purviewCollection));

                updated = caseOperationHandler.update(caseOperation);

                // For example, a RUNNING export is polled again after
                // OPERATION_POLLING_DELAY_SECONDS. A finished one leaves the delay at 0, so the
                // next state's step starts at once.
                if (caseOperation.isRunning())
                    secondsDelay = OPERATION_POLLING_DELAY_SECONDS;
            }

            // submitWork returns true unless this worker was replaced, so after any step that
            // reaches here the collection is queued again. A running operation is polled after
            // OPERATION_POLLING_DELAY_SECONDS; otherwise secondsDelay is 0 and the next step is
            // submitted at once.
            resubmitted = submitWork(secondsDelay);
            // A run that gets this far resets the counter, so MAX_ATTEMPTS counts consecutive
            // failures only.
            attempt = 1;

            // Reset status if it has an error and we're not actually in error
            // We may have to do this if we had an error and then continued after reattempt
            if (purviewCollection.getStatus().getCode() == State.ERROR &&
                    purviewCollection.getState() != PurviewCollectionState.ERROR &&
                    (caseOperation == null || !caseOperation.isErrored())) {
                purviewCollection.getStatus().reset();
            }
        }

        catch (Exception e) {

            // Any exception from a step, a Purview call or a save is handled here as a failed
            // attempt.
            LOGGER.error(e);

            // The error line includes the attempt number, so the log shows how many attempts
            // failed.
            String errorLine = iu.getFormattedString("PurviewCollectionWorker.ErrorDuringCollectionAttempt", attempt, ExceptionUtils.getExceptionPrintableMessage(e));
            purviewCollection.addError(errorLine);
            purviewCollection.addNewLine();
            updated = true;

            // Clear all operations so following attempts include operations that need to be performed
            for (CaseOperationHandler caseOperationHandler : caseOperationHandlers.values())
                caseOperationHandler.clear();

            if (caseOperation != null) {
                // The operation this run was working on is marked FAILED in memory.
                caseOperation.setStatus(CaseOperationStatus.FAILED);
            }

            // For example, with MAX_ATTEMPTS 3, failures on attempts 1 and 2 are retried after
            // DELAY_BETWEEN_ATTEMPTS_SECONDS. A third failure sets ERROR and queues an immediate
            // run that performs the ERROR end steps.
            if (attempt < MAX_ATTEMPTS) {

                purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.ReattemptingInSeconds", DELAY_BETWEEN_ATTEMPTS_SECONDS));
                attempt++;
                resubmitted = submitWork(DELAY_BETWEEN_ATTEMPTS_SECONDS);
            }

            else if (purviewCollection.getState() != PurviewCollectionState.ERROR) {

                // If the collection was already in ERROR, meaning the end steps themselves failed,
                // no further run is queued. The finally block then drops the map entries.
                purviewCollection.setState(PurviewCollectionState.ERROR);
                attempt = 1;
                resubmitted = submitWork();
            }
        }

        finally {

            // The collection is saved when updated is true. It is false only when an operation
            // handler reported nothing new.
            if (updated) {
                schedulerApplication.getSchedulerConfigurationDao().updatePurviewCollection(purviewCollection);

                // Purview Collection events will reset the cache for Purview Collections due to the data being stale
                ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTIONS, "");
                ResponseCache.getInstance().resetKeyId(CacheKey.PURVIEW_COLLECTION, purviewCollection.getId());
            }

            // Only a run that queued no successor, and whose worker was not replaced, drops the
            // future and lock entries for this id.
            // Every return inside the switch gets here with resubmitted still false, so DELETING,
            // the end states, PAUSING and unknown states all stop scheduling.
            if (!resubmitted && (currentFuture == null || !currentFuture.isCancelled())) {

                purviewCollectionFutures.remove(purviewCollection.getId());
                purviewCollectionLocks.remove(purviewCollection.getId());
            }

            // The lock is released last, after the map entries may already have been removed. A
            // new run for the id then creates a fresh lock.
            lock.unlock();
        }
    }

    /**
     * Returns whatever future the map holds for this collection id. That may belong to a newer
     * worker.
     */
    public Future<?> getFuture() {
        return purviewCollectionFutures.get(purviewCollection.getId());
    }

    /**
     * Creates the case named after the collection plus the current UTC time. The returned id and
     * name are stored on the case options, which lets later runs and retries skip creation.
     */
    private void createCase(EDiscoveryCaseOptions caseOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        EDiscoveryCase eDiscoveryCase = new EDiscoveryCase();
        eDiscoveryCase.setDisplayName(purviewCollection.getName() + "-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));
        eDiscoveryCase.setDescription(iu.getFormattedString("PurviewCollectionWorker.AutoCreatedCaseForCollection", purviewCollection.getName()));
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatingCase", eDiscoveryCase.getDisplayName()));
        eDiscoveryCase = eDiscoveryClient.postCase(eDiscoveryCase);
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CaseCreated", eDiscoveryCase.getId()));
        caseOptions.setCaseId(eDiscoveryCase.getId());
        caseOptions.setCaseName(eDiscoveryCase.getDisplayName());
    }

    /**
     * Sends the redundancy detection, topic modeling and OCR settings to the case. The values
     * returned are stored back on the options, and the updated flag is set so the patch is not
     * repeated.
     */
    private void updateCaseSettings(EDiscoveryCaseOptions caseOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        EDiscoveryCaseSettings caseSettings = new EDiscoveryCaseSettings(caseOptions.getCaseId());
        caseSettings.setRedundancyDetection(caseOptions.getRedundancyDetectionSettings());
        caseSettings.setTopicModeling(caseOptions.getTopicModelingSettings());
        caseSettings.setOcr(caseOptions.getOcrSettings());
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.UpdatingCaseSettings", caseOptions.getCaseName()));
        caseSettings = eDiscoveryClient.patchCaseSettings(caseOptions.getCaseId(), caseSettings);
        purviewCollection.addLog(iu.getString("PurviewCollectionWorker.CaseSettingsUpdated"));

        caseOptions.setRedundancyDetectionSettings(caseSettings.getRedundancyDetection());
        caseOptions.setTopicModelingSettings(caseSettings.getTopicModeling());
        caseOptions.setOcrSettings(caseSettings.getOcr());
        caseOptions.setUpdated(true);
    }

    /**
     * Walks the submissions from dataSourceSubmissionIndex onward and skips those already created.
     * Each uncreated submission counts once towards the cap, whatever number of requests it makes.
     * A user makes two requests; a group makes up to three.
     */
    private void addCaseDataSources(EDiscoveryCaseOptions caseOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        List<DataSourceSubmission> dataSourceSubmissions = caseOptions.getDataSourceSubmissions();
        List<DataSource> dataSources = purviewCollection.getDataSources();
        int numberOfLoops = 0;

        while (dataSourceSubmissionIndex < dataSourceSubmissions.size()) {

            DataSourceSubmission dataSourceSubmission = dataSourceSubmissions.get(dataSourceSubmissionIndex);

            if (!dataSourceSubmission.getCreated()) {

                // Only allow a limited number of requests per run; the remaining submissions
                // are picked up on the next run
                if (numberOfLoops++ > MAX_LOOPED_REQUESTS)
                    return;

                switch (dataSourceSubmission.getType()) {

                    case USER:

                        DataSource userSource;
                        DataSource result;

                        // Only create the custodian if the mailbox or the site is included
                        if (dataSourceSubmission.getIncludeMailbox() == Boolean.TRUE ||
                                dataSourceSubmission.getIncludeSite() == Boolean.TRUE) {

                            // For example, both flags set give "mailbox,site" as the sources
                            // attached to the custodian's user source.
                            List<String> sources = new ArrayList<>();

                            if (dataSourceSubmission.getIncludeMailbox() == Boolean.TRUE)
                                sources.add("mailbox");

                            if (dataSourceSubmission.getIncludeSite() == Boolean.TRUE)
                                sources.add("site");

                            String includedSources = String.join(",", sources);
                            purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatingCustodianAndUserSource", dataSourceSubmission.getEmail(), includedSources));
                            Custodian custodian = new Custodian();
                            custodian.setEmail(dataSourceSubmission.getEmail());
                            // The custodian is created first, because the user source is attached
                            // to the custodian id the server returns.
                            custodian = eDiscoveryClient.createCaseCustodian(caseOptions.getCaseId(), custodian);
                            userSource = new DataSource();
                            userSource.setSourceType(DataSourceType.USER);
                            userSource.setEmail(dataSourceSubmission.getEmail());
                            userSource.setIncludedSources(includedSources);
                            result = eDiscoveryClient.createUserSourceForCaseCustodian(caseOptions.getCaseId(), custodian.getId(), userSource);

                            // The local data source is completed from the server's reply and
                            // appended to the collection's list of data sources.
                            userSource.setSiteWebUrl(result.getSiteWebUrl());
                            userSource.setCreatedDate(result.getCreatedDate());
                            userSource.setHoldStatus(result.getHoldStatus());
                            dataSources.add(userSource);
                        }

                        break;

                    case UNIFIED_GROUP:

                        // A group's mailbox is added as a non-custodial USER source under the
                        // group's email.
                        if (dataSourceSubmission.getIncludeMailbox() == Boolean.TRUE) {
                            purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatingNonCustodialGroupUserSource", dataSourceSubmission.getEmail()));
                            DataSource unifiedGroupMailSource = new DataSource();
                            unifiedGroupMailSource.setSourceType(DataSourceType.USER);
                            unifiedGroupMailSource.setEmail(dataSourceSubmission.getEmail());
                            NonCustodialDataSource nonCustodialUserSource = new NonCustodialDataSource();
                            nonCustodialUserSource.setDataSource(unifiedGroupMailSource);
                            nonCustodialUserSource = eDiscoveryClient.createCaseNonCustodialDataSource(caseOptions.getCaseId(), nonCustodialUserSource);

                            unifiedGroupMailSource.setCreatedDate(nonCustodialUserSource.getCreatedDate());
                            unifiedGroupMailSource.setHoldStatus(nonCustodialUserSource.getHoldStatus());
                            dataSources.add(unifiedGroupMailSource);
                        }

                        if (dataSourceSubmission.getIncludeSite() == Boolean.TRUE) {
                            Site groupSite;

                            // Without a stored web URL, the group's site is looked up by group id
                            // before the site source is created.
                            if (dataSourceSubmission.getWebUrl() == null) {
                                groupSite = eDiscoveryClient.getSiteForUnifiedGroup(dataSourceSubmission.getGroupId());
                            }

                            // Reuse the known site URL instead of looking the site up again
                            else {
                                groupSite = new Site();
                                groupSite.setWebUrl(dataSourceSubmission.getWebUrl());
                            }

                            purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatingNonCustodialGroupSiteSource", groupSite.getWebUrl()));
                            DataSource unifiedGroupSiteSource = new DataSource();
                            unifiedGroupSiteSource.setSourceType(DataSourceType.SITE);
                            unifiedGroupSiteSource.setSite(groupSite);
                            NonCustodialDataSource nonCustodialSiteSource = new NonCustodialDataSource();
                            nonCustodialSiteSource.setDataSource(unifiedGroupSiteSource);
                            nonCustodialSiteSource = eDiscoveryClient.createCaseNonCustodialDataSource(caseOptions.getCaseId(), nonCustodialSiteSource);

                            unifiedGroupSiteSource.setCreatedDate(nonCustodialSiteSource.getCreatedDate());
                            unifiedGroupSiteSource.setHoldStatus(nonCustodialSiteSource.getHoldStatus());
                            dataSources.add(unifiedGroupSiteSource);
                        }

                        break;

                    case SITE:

                        DataSource siteSource;
                        NonCustodialDataSource nonCustodialSiteSource;

                        // A SITE submission creates a source only when its include-site flag is
                        // set. Otherwise it is just marked created.
                        if (dataSourceSubmission.getIncludeSite() == Boolean.TRUE) {

                            purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatingNonCustodialSiteSource", dataSourceSubmission.getWebUrl()));
                            Site site = new Site();
                            site.setWebUrl(dataSourceSubmission.getWebUrl());
                            siteSource = new DataSource();
                            siteSource.setSourceType(DataSourceType.SITE);
                            siteSource.setSite(site);
                            nonCustodialSiteSource = new NonCustodialDataSource();
                            nonCustodialSiteSource.setDataSource(siteSource);
                            nonCustodialSiteSource = eDiscoveryClient.createCaseNonCustodialDataSource(caseOptions.getCaseId(), nonCustodialSiteSource);

                            siteSource.setCreatedDate(nonCustodialSiteSource.getCreatedDate());
                            siteSource.setHoldStatus(nonCustodialSiteSource.getHoldStatus());
                            dataSources.add(siteSource);
                        }

                        break;
                }

                // The created flag is set only after all of a submission's requests succeed. If a
                // request throws, the index stays on that submission and the retry starts it
                // again.
                dataSourceSubmission.setCreated(true);
            }

            // The index moves past created and skipped submissions alike.
            dataSourceSubmissionIndex++;
        }
    }

    /**
     * Creates the review set and stores its id and name on the options. The display name is the
     * collection name, cut so that name plus time suffix fits 64 characters. For example, with a
     * 20-character suffix, a 50-character name keeps its first 44 characters.
     */
    private void createReviewSet(EDiscoveryCaseOptions caseOptions, EDiscoveryReviewSetOptions reviewSetOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        EDiscoveryReviewSet reviewSet = new EDiscoveryReviewSet();

        String reviewSetNameSuffix = "-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
        int maxCollectionNameLength = 64 - reviewSetNameSuffix.length();
        String trimmedCollectionName;

        if (purviewCollection.getName().length() > maxCollectionNameLength)
            trimmedCollectionName = purviewCollection.getName().substring(0, maxCollectionNameLength);
        else
            trimmedCollectionName = purviewCollection.getName();

        reviewSet.setDisplayName(trimmedCollectionName + reviewSetNameSuffix);
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatingReviewSet", reviewSet.getDisplayName()));
        reviewSet = eDiscoveryClient.postCaseReviewSet(caseOptions.getCaseId(), reviewSet);
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.ReviewSetCreated", reviewSet.getId()));
        reviewSetOptions.setReviewSetId(reviewSet.getId());
        reviewSetOptions.setReviewSetName(reviewSet.getDisplayName());

        // Update DB with reviewSetOptions because if we stop this collection we want to remember the review
        // set that was created so it can be used again
        schedulerApplication.getSchedulerConfigurationDao().updatePurviewCollection(purviewCollection);
    }

    /**
     * Creates the search from the KQL content query and the chosen data source scopes, then stores
     * its id and name. For a case this collection created, both the all-custodians and the
     * all-non-custodial scopes are added. The set collapses duplicates.
     */
    private void createSearch(EDiscoveryCaseOptions caseOptions, EDiscoveryReviewSetOptions reviewSetOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        EDiscoveryCaseSearch caseSearch = new EDiscoveryCaseSearch();
        caseSearch.setDisplayName(purviewCollection.getName() + "-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)));
        caseSearch.setDescription(iu.getFormattedString("PurviewCollectionWorker.AutoCreatedSearchForCollection", purviewCollection.getName()));
        caseSearch.setContentQuery(reviewSetOptions.getKqlContentQuery());

        Set<DataSourceScope> dataSourceScopes = reviewSetOptions.getDataSourceScopes();

        if (dataSourceScopes == null)
            dataSourceScopes = new HashSet<>();

        if (caseOptions.getMode() == CaseOptionMode.CREATE_NEW) {
            dataSourceScopes.add(DataSourceScope.ALL_CASE_CUSTODIANS);
            dataSourceScopes.add(DataSourceScope.ALL_CASE_NONCUSTODIAL_DATA_SOURCES);
        }

        // Scopes are joined with commas. A HashSet gives no fixed order, so the joined order may
        // differ between runs.
        caseSearch.setDataSourceScopes(dataSourceScopes.stream().map(DataSourceScope::toString).collect(Collectors.joining(",")));
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatingSearch", caseSearch.getDisplayName()));
        caseSearch = eDiscoveryClient.postCaseSearch(caseOptions.getCaseId(), caseSearch);
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.SearchCreated", caseSearch.getId()));
        reviewSetOptions.setSearchId(caseSearch.getId());
        reviewSetOptions.setSearchName(caseSearch.getDisplayName());

        // Update DB with reviewSetOptions because if we stop this collection we want to remember the search
        // that was created so it can be used again
        schedulerApplication.getSchedulerConfigurationDao().updatePurviewCollection(purviewCollection);
    }

    /**
     * On the first call, posts the search to the review set with the data options joined by
     * commas, or null when there are none. Later calls fetch the stored operation by id as an
     * AddToReviewSetOperation.
     */
    private CaseOperation createOrGetSearchToReviewSetOperation(EDiscoveryCaseOptions caseOptions, EDiscoveryReviewSetOptions reviewSetOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        if (purviewCollection.getAddToReviewSetOperation() == null) {

            String additionalDataOptions = null;

            if (reviewSetOptions.getDataOptions() != null)
                additionalDataOptions = reviewSetOptions.getDataOptions().stream().map(SearchDataOption::toString).collect(Collectors.joining(","));

            purviewCollection.addLog(iu.getString("PurviewCollectionWorker.AddingSearchToReviewSet"));
            return eDiscoveryClient.postCaseSearchToReviewSet(caseOptions.getCaseId(), reviewSetOptions.getReviewSetId(), reviewSetOptions.getSearchId(), additionalDataOptions);
        }

        else {
            LOGGER.info(purviewCollection.getName() + ": Pinging " + PurviewCollectionState.ADDING_TO_REVIEW_SET.toLocalizedString() + " operation");
            String operationId = purviewCollection.getAddToReviewSetOperation().getId();
            return eDiscoveryClient.getCaseOperation(caseOptions.getCaseId(), operationId, AddToReviewSetOperation.class);
        }
    }

    /**
     * Fetches all of the case's operations and returns true when none of the recorded add to
     * review set operations is still running. If the first pass finds no running ones, the wait
     * ends at once.
     */
    private boolean waitForAddToReviewSetOperations(EDiscoveryCaseOptions caseOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        boolean finished = true;
        Map<String, CaseOperation> activeAddToReviewSetOperations = purviewCollection.getActiveAddToReviewSetOperations();

        LOGGER.info(purviewCollection.getName() + ": Pinging " + PurviewCollectionState.WAITING_FOR_REVIEW_SET.toLocalizedString() + " operations");
        List<CaseOperation> caseOperations = eDiscoveryClient.getCaseOperations(caseOptions.getCaseId());

        // On the first pass, record all running add to review set operations of the case;
        // on later passes, only refresh the ones recorded then
        if (activeAddToReviewSetOperations == null) {

            activeAddToReviewSetOperations = new HashMap<>();

            for (CaseOperation caseOperation : caseOperations) {

                if (caseOperation.getAction() == CaseAction.ADD_TO_REVIEW_SET) {

                    if (caseOperation.isRunning()) {

                        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.FoundActiveAddToReviewSetOperation", caseOperation.getId()));
                        activeAddToReviewSetOperations.put(caseOperation.getId(), caseOperation);
                        CaseOperationHandler caseOperationHandler = caseOperationHandlers.computeIfAbsent(caseOperation.getId(), k -> new CaseOperationHandler(schedulerApplication, purviewCollection));
                        // Passing true as the handler's second argument marks these as add to
                        // review set operations found on the case, which are fed to their handlers
                        // alongside this collection's own operations.
                        caseOperationHandler.update(caseOperation, true);
                    }
                }
            }

            purviewCollection.setActiveAddToReviewSetOperations(activeAddToReviewSetOperations);

            purviewCollection.addLog(iu.getNumeralString("PurviewCollectionWorker.FoundActiveAddToReviewSetOperations", activeAddToReviewSetOperations.size()));

            if (activeAddToReviewSetOperations.size() > 0) {
                purviewCollection.addLog(iu.getNumeralString("PurviewCollectionWorker.WaitingForOperationsToFinish", activeAddToReviewSetOperations.size()));
                finished = false;
            }
        }

        else {

            // The map is copied before being cleared and refilled in place, so recorded operations
            // can still be looked up.
            Map<String, CaseOperation> previousActiveAddToReviewSetOperations = new HashMap<>(activeAddToReviewSetOperations);
            activeAddToReviewSetOperations.clear();

            for (CaseOperation caseOperation : caseOperations) {

                // Only operations recorded on the first pass are refreshed. Any recorded id
                // missing from the latest list drops out of the map.
                CaseOperation previousCaseOperation = previousActiveAddToReviewSetOperations.get(caseOperation.getId());

                if (previousCaseOperation != null) {

                    // A completed date recorded earlier is copied onto the freshly fetched object,
                    // so it is not lost when the map is refilled.
                    if (previousCaseOperation.getCompletedDate() != null)
                        caseOperation.setCompletedDate(previousCaseOperation.getCompletedDate());

                    activeAddToReviewSetOperations.put(caseOperation.getId(), caseOperation);

                    CaseOperationHandler caseOperationHandler = caseOperationHandlers.computeIfAbsent(caseOperation.getId(), k -> new CaseOperationHandler(schedulerApplication, purviewCollection));
                    caseOperationHandler.update(caseOperation, true);

                    if (caseOperation.isRunning()) {
                        finished = false;
                    }
                }
            }
        }

        return finished;
    }

    /**
     * Creates the export on the first call. Later calls fetch it by id as an ExportOperation.
     */
    private CaseOperation createOrGetReviewSetExportOperation(EDiscoveryCaseOptions caseOptions, EDiscoveryReviewSetOptions reviewSetOptions, EDiscoveryExportOptions exportOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        if (purviewCollection.getExportOperation() == null)
            return createReviewSetExportOperation(caseOptions, reviewSetOptions, exportOptions, eDiscoveryClient);

        else {
            LOGGER.info(purviewCollection.getName() + ": Pinging " + PurviewCollectionState.EXPORTING.toLocalizedString() + " operation");
            String operationId = purviewCollection.getExportOperation().getId();
            return eDiscoveryClient.getCaseOperation(caseOptions.getCaseId(), operationId, ExportOperation.class);
        }
    }

    private CaseOperation createReviewSetExportOperation(EDiscoveryCaseOptions caseOptions, EDiscoveryReviewSetOptions reviewSetOptions, EDiscoveryExportOptions exportOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        // Only exports to the repository's own Azure storage are accepted. The exception sends the
        // run into the retry handling.
        if (exportOptions.getUseOwnAzureStorage() != Boolean.TRUE) {
            attempt = 2;
            throw new IllegalArgumentException("Invalid export option, only exporting to own Azure storage container is supported");
        }

        EDiscoveryExport export = new EDiscoveryExport();
        export.setExportStructure(exportOptions.getExportStructure().toString());

        // The container and the SAS token are prepared and attached only for the condensed
        // directory structure.
        if (exportOptions.getExportStructure() == ExportStructure.CONDENSED_DIRECTORY && exportOptions.getUseOwnAzureStorage() == Boolean.TRUE) {
            createAndSetAzureContainerAndAccountSas(exportOptions);
            export.setAzureBlobContainer(exportOptions.getAzureStorageContainerUrl());
            export.setAzureBlobToken(exportOptions.getAzureStorageAccountSasToken());
        }

        if (exportOptions.getFormatOptions() != null)
            export.setExportOptions(exportOptions.getFormatOptions().stream().map(ExportFormatOption::toString).collect(Collectors.joining(",")));

        String currentDateTime = FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));

        // The scope decides whether the whole review set or a single saved query is exported.
        switch (exportOptions.getScope()) {

            case ENTIRE_REVIEW_SET:

                export.setOutputName(purviewCollection.getName() + "-" + currentDateTime);
                export.setDescription(iu.getFormattedString("PurviewCollectionWorker.AutoCreatedEntireReviewSetExport", purviewCollection.getName()));
                purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.ExportingEntireReviewSet", export.getOutputName()));
                ExportOperation exportOperation = eDiscoveryClient.postReviewSetExport(caseOptions.getCaseId(), reviewSetOptions.getReviewSetId(), export);
                purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatedReviewSetExport", exportOperation.getId()));
                return exportOperation;

            case SELECTED_QUERY:

                String queryId = exportOptions.getReviewSetQueryId();
                // The output name includes the first eight characters of the query id, so the id
                // must have at least eight characters. For example, an id starting "abcdefgh"
                // gives "Name - (abcdefgh) Export" followed by the time.
                export.setOutputName(purviewCollection.getName() + " - (" + queryId.substring(0, 8) + ") Export " + currentDateTime);
                export.setDescription(iu.getFormattedString("PurviewCollectionWorker.AutoCreatedSelectedReviewSetQueryExport", purviewCollection.getName(), queryId));
                purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.ExportingFilteredReviewSet", export.getOutputName(), exportOptions.getReviewSetQueryName()));
                purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.FilteredReviewSetQuery", exportOptions.getReviewSetQueryValue()));
                exportOperation = eDiscoveryClient.postReviewSetQueryExport(caseOptions.getCaseId(), reviewSetOptions.getReviewSetId(), queryId, export);
                purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatedReviewSetExport", exportOperation.getId()));
                return exportOperation;

            default:
                // Any other scope throws, and the throw is handled like any failed attempt.
                throw new IllegalArgumentException("Unexpected export options scope: " + exportOptions.getScope());
        }
    }

    /**
     * Creates a container named from the normalized collection name only when no container URL is
     * stored. A SAS token is generated only when none is stored, so a retry reuses both. Both
     * values are kept on the export options, where the processing job and the end-state cleanup
     * read them.
     */
    private void createAndSetAzureContainerAndAccountSas(EDiscoveryExportOptions exportOptions) {

        DataRepository azureStorageAccountDataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(exportOptions.getAzureStorageAccountDataRepositoryId());
        AzureStorageAccount azureStorageAccount = azureStorageAccountDataRepository.getAzureStorageAccount();
        BlobServiceClient blobServiceClient = azureStorageAccountUtils.getBlobServiceClient(azureStorageAccount);

        if (exportOptions.getAzureStorageContainerUrl() == null || exportOptions.getAzureStorageContainerUrl().trim().equals("")) {

            String containerName = azureStorageAccountUtils.normalizeContainerName(purviewCollection.getName());

            purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatingAzureStorageContainer", containerName));
            BlobContainerClient blobContainerClient = blobServiceClient.createBlobContainer(containerName);
            String blobContainerUrl = blobContainerClient.getBlobContainerUrl();
            purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.CreatedAzureStorageContainerWithUrl", blobContainerUrl));
            exportOptions.setAzureStorageContainerUrl(blobContainerUrl);
        }

        if (exportOptions.getAzureStorageAccountSasToken() == null || exportOptions.getAzureStorageAccountSasToken().trim().equals("")) {

            purviewCollection.addLog(iu.getString("PurviewCollectionWorker.GeneratingAccountSas"));

            // Blobs only: the export writes them into the container and the processing job lists
            // and reads them.
            AccountSasPermission accountSasPermission = new AccountSasPermission()
                    .setAddPermission(true)
                    .setCreatePermission(true)
                    .setDeletePermission(true)
                    .setListPermission(true)
                    .setReadPermission(true)
                    .setWritePermission(true);

            AccountSasService accountSasService = new AccountSasService()
                    .setBlobAccess(true);

            // The token covers the service, its containers and its objects, matching the container
            // and blob operations granted above.
            AccountSasResourceType accountSasResourceType = new AccountSasResourceType()
                    .setContainer(true)
                    .setService(true)
                    .setObject(true);

            // The token is valid from now for seven days and only over HTTPS. For example, one
            // generated at noon expires at noon seven days later.
            OffsetDateTime startTime = OffsetDateTime.now();
            OffsetDateTime expiryTime = OffsetDateTime.now().plus(Duration.ofDays(7));

            AccountSasSignatureValues accountSasSignatureValues = new AccountSasSignatureValues(expiryTime, accountSasPermission, accountSasService, accountSasResourceType);
            accountSasSignatureValues.setProtocol(SasProtocol.HTTPS_ONLY);
            accountSasSignatureValues.setStartTime(startTime);

            String accountSasToken = blobServiceClient.generateAccountSas(accountSasSignatureValues);

            // The stored token is normalized to start with a question mark, the same form
            // createProcessingJobOperation enforces.
            if (!accountSasToken.startsWith("?"))
                accountSasToken = "?" + accountSasToken;

            exportOptions.setAzureStorageAccountSasToken(accountSasToken);
        }
    }

    /**
     * Submits a new processing job when none is recorded; otherwise refreshes the recorded one.
     */
    private CaseOperation createOrGetProcessingJobOperation(ProcessingJobOptions processingJobOptions, EDiscoveryExportOptions exportOptions) throws IOException {

        if (purviewCollection.getProcessingJobOperation() == null)
            return createProcessingJobOperation(processingJobOptions, exportOptions);

        else
            return getProcessingJobOperation();
    }

    /**
     * Builds a job from the collection's client and matter and the processing job options, then
     * submits it through the job resource as the system user. The result is returned as a new
     * operation holding the job's id and name.
     */
    private ProcessingJobOperation createProcessingJobOperation(ProcessingJobOptions processingJobOptions, EDiscoveryExportOptions exportOptions) throws IOException {

        JobModel processingJob = new JobModel();
        processingJob.setName(iu.getFormattedString("PurviewCollectionWorker.AutoCreatedProcessingJob.Name", purviewCollection.getName()));
        processingJob.setNotes(iu.getFormattedString("PurviewCollectionWorker.AutoCreatedProcessingJob.Description", purviewCollection.getName()));
        processingJob.setClientId(purviewCollection.getClientId());
        processingJob.setMatterId(purviewCollection.getMatterId());
        processingJob.setLibraryId(processingJobOptions.getLibraryId());
        processingJob.setLibraryWorkflowId(processingJobOptions.getWorkflowTemplateId());
        processingJob.setExecutionProfileId(processingJobOptions.getExecutionProfileId());
        processingJob.setResourcePoolId(processingJobOptions.getResourcePoolId());
        processingJob.setPriority(processingJobOptions.getPriority());

        String azureStorageContainerUrl = exportOptions.getAzureStorageContainerUrl();
        String azureStorageAccountSasToken = exportOptions.getAzureStorageAccountSasToken();

        // A token without a leading question mark gets one before it is passed to the job.
        if (!azureStorageAccountSasToken.startsWith("?"))
            azureStorageAccountSasToken = "?" + azureStorageAccountSasToken;

        processingJob.setSessionParameters(new ArrayList<>());
        // The container URL and the SAS token come first among the session parameters. The user's
        // own parameters follow.
        processingJob.getSessionParameters().add(new Parameter("{azure_storage_container_url}", azureStorageContainerUrl));
        processingJob.getSessionParameters().add(new Parameter("{azure_storage_account_sas_token_protected}", azureStorageAccountSasToken));

        if (processingJobOptions.getParameters() != null)
            processingJob.getSessionParameters().addAll(processingJobOptions.getParameters());

        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.SubmittingProcessingJob", processingJob.getName()));
        Response submitProcessingJobResponse = schedulerApplication.getJobResource().addProcessingJob(new SystemBearerUser(), null, processingJob);

        // A non-OK reply becomes an exception, which counts as a failed attempt.
        if (submitProcessingJobResponse.getStatus() != Response.Status.OK.getStatusCode()) {
            ResourceUtils.throwResponseError(submitProcessingJobResponse, "Failed to add Processing Job");
        }

        ProcessingJob processingJobResult = (ProcessingJob) submitProcessingJobResponse.getEntity();
        purviewCollection.addLog(iu.getFormattedString("PurviewCollectionWorker.ProcessingJobSubmitted", processingJobResult.getId()));

        return new ProcessingJobOperation(processingJobResult.getId(), processingJobResult.getName());
    }

    /**
     * Fetches the job's details and copies the recorded operation. The job's execution state is
     * mapped onto an operation status. A job that can no longer be found throws, which counts as a
     * failed attempt.
     */
    private ProcessingJobOperation getProcessingJobOperation() {

        LOGGER.info(purviewCollection.getName() + ": Pinging " + PurviewCollectionState.PROCESSING_JOB_RUNNING.toLocalizedString() + " operation");
        String jobId = purviewCollection.getProcessingJobOperation().getId();
        JobDetailsModel processingJob = schedulerApplication.getJobResource().getJobDetailsModel(jobId);

        if (processingJob == null)
            throw new IllegalStateException("Could not find Processing Job with ID: " + jobId);

        JobModel processingJobSettings = processingJob.getSettings();
        ProcessingJobOperation processingJobOperation = new ProcessingJobOperation(purviewCollection.getProcessingJobOperation());
        // Casting to int truncates a fractional percentage, so 42.9 becomes 42.
        processingJobOperation.setPercentProgress((int) processingJobSettings.getPercentageComplete());

        // Execution states not listed here keep the status copied from the recorded operation.
        switch (processingJobSettings.getExecutionState()) {

            case NOT_STARTED:
            case PENDING:

                processingJobOperation.setStatus(CaseOperationStatus.NOT_STARTED);

                break;

            case RUNNING:

                processingJobOperation.setStatus(CaseOperationStatus.RUNNING);

                break;

            // Any job that stopped, was cancelled or ended in error counts as FAILED.
            case STOPPED:
            case CANCELLED:
            case ERROR:
            case SOFT_ERROR:

                processingJobOperation.setStatus(CaseOperationStatus.FAILED);

                break;

            case FINISHED:

                // We'll consider the job errored first before warning, warning would only happen
                // if it hasn't errored so if false hasError && true hasWarning is a warning not an error
                if (processingJobSettings.hasError())
                    processingJobOperation.setStatus(CaseOperationStatus.FAILED);

                else if (processingJobSettings.getHasWarnings())
                    processingJobOperation.setStatus(CaseOperationStatus.PARTIALLY_SUCCEEDED);

                else
                    processingJobOperation.setStatus(CaseOperationStatus.SUCCEEDED);

                break;
        }

        // For a failed job, the job's own error text is added to the collection's errors.
        if (processingJobOperation.getStatus() == CaseOperationStatus.FAILED) {
            purviewCollection.addError(processingJob.getSettings().getError());
        }

        return processingJobOperation;
    }

    /**
     * For a case this collection created, the whole case is deleted, if one was ever created. For
     * an existing case, only the search this collection created is deleted; the case and review
     * set are left in place.
     */
    private void deletePurviewObjects(EDiscoveryCaseOptions caseOptions, EDiscoveryReviewSetOptions reviewSetOptions, MicrosoftEDiscoveryClient eDiscoveryClient) throws IOException {

        LOGGER.info("Deleting purview collection objects for " + purviewCollection.getName());

        switch (caseOptions.getMode()) {

            case CREATE_NEW:

                if (caseOptions.getCaseId() != null)
                    eDiscoveryClient.deleteCase(caseOptions.getCaseId());

                break;

            case USE_EXISTING:

                if (reviewSetOptions.getMode() == ReviewSetOptionMode.CREATE_NEW) {

                    if (reviewSetOptions.getSearchId() != null)
                        eDiscoveryClient.deleteCaseSearch(caseOptions.getCaseId(), reviewSetOptions.getSearchId());
                }

                break;
        }
    }

    /**
     * Immutable states pass without checks. Otherwise a user service id is required, the service
     * must exist, and it must not have collections turned off. A null enable flag counts as
     * enabled, because only Boolean.FALSE fails the check.
     */
    private boolean validatePrerequisites(PurviewCollection purviewCollection) {

        if (purviewCollection.getState().isImmutable())
            return true;

        List<String> failedPrerequisites = new ArrayList<>();
        String userServiceId = purviewCollection.getUserServiceId();

        // Make sure we have a user service and that it exists
        if (userServiceId == null) {
            failedPrerequisites.add(iu.getString("PurviewCollectionWorker.MissingUserService"));
        }

        else {
            MicrosoftUserService microsoftUserService = (MicrosoftUserService) schedulerApplication.getUsersResource().getUserService(userServiceId);

            if (microsoftUserService == null)
                failedPrerequisites.add(iu.getFormattedString("PurviewCollectionWorker.UserServiceNotFound", userServiceId));
            else if (microsoftUserService.getEnableCollections() == Boolean.FALSE)
                failedPrerequisites.add(iu.getString("PurviewCollectionWorker.UserServiceNotEnabledForCollections"));
        }

        if (failedPrerequisites.size() > 0) {
            // Every failed check is joined into one multi-line error. The collection is then set
            // to ERROR and given an end date.
            purviewCollection.addError(String.join("\n", failedPrerequisites));
            purviewCollection.setState(PurviewCollectionState.ERROR);
            purviewCollection.setEndDate(DateTime.now(DateTimeZone.UTC).getMillis());
            return false;
        }

        return true;
    }
}
