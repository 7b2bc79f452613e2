/*
 * Runs one legal-hold or matter collection through an ECC server, from agent deployment to
 * finished datasets. onBeforeCollectionInitialized resolves the profile, client and working folder
 * and may queue agent installs on a thread pool. manageWork is the repeated polling step: it calls
 * initializeCollection to get a case and configuration, reads install results, launches one ECC
 * collection per computer, polls job status, and moves finished evidence into a dataset with
 * per-file metadata. It then reads uninstall results. The model's computer list, the install and
 * uninstall future maps and the failing-id sets are shared across passes. isCollectionFinished,
 * onCollectionFinished and updateCollectionStatus read that state to report and clean up.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionStrategy;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionTargetType;
import com.selmevik.automate.utils.models.api.collection.ecc.EccComputerDetails;
import com.selmevik.automate.utils.models.api.collection.ecc.LogStrategy;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetState;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.models.internal.dataset.BatchFileInfoModel;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.CollectionTarget;
import com.selmevik.automate.utils.utilization.CollectionTargetType;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.ecc.EccRestException;
import com.selmevik.automate.utils.utils.ecc.responses.EccError;
import com.selmevik.automate.utils.utils.ecc.responses.Logs.Log;
import com.selmevik.automate.utils.utils.ecc.responses.cases.Case;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionByConfiguration;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionByPath;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionComputer;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionJob;
import com.selmevik.automate.utils.utils.ecc.responses.collections.CollectionResponse;
import com.selmevik.automate.utils.utils.ecc.responses.collections.EccCollectionArguments;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Computer;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configuration;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.Job;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
import com.selmevik.automate.utils.utils.ecc.responses.tasks.Evidence;
import com.selmevik.automate.utils.utils.ecc.responses.tasks.Task;
import com.selmevik.automate.utils.utils.ecc.responses.tasks.TaskType;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.resources.CollectionResource;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.ClientCommandMethod;
import com.selmevik.scheduler.utils.CmdClientCommand;
import com.selmevik.scheduler.utils.DatasetUtils;
import com.selmevik.scheduler.utils.EccRestClient;
import com.selmevik.scheduler.utils.EccUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * Keeps the REST client, the resolved profile, the launch arguments and the agent futures in
 * fields rather than on the model. A newly built worker therefore rebuilds them on its first
 * onBeforeCollectionInitialized and initializeCollection calls.
 */
public class EccCollectionWorker extends CollectionWorker {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccCollectionWorker.class);
    /**
     * Message bundle "SchedulerText", which supplies the localized warnings that manageWork and
     * generateFileInfo set on the model.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Per-file ECC metadata fields, in the order their values are written. createDataset prefixes
     * each with "ECC " to make the dataset's header row. generateFileInfo reads the first ten from
     * same-named log columns and computes "Original Size" and "Size Mismatch" itself, appending
     * them last. Reordering this array changes headers and values together; inserting a computed
     * name before the end would misalign them.
     */
    private final String[] eccSystemProperties = new String[]{"Cycle", "Creation Date", "Modification Date", "Access Date", "Owner Name", "Owner Domain", "Owner SID", "Full Path", "Status", "Keyword Hit Number", "Original Size", "Size Mismatch"};

    private final EccUtils eccUtils;
    /**
     * Built from the collection's ECC profile in onBeforeCollectionInitialized; every ECC call in
     * this class goes through it.
     */
    private EccRestClient client;
    /**
     * Compared against collectionEccProfileVersion at the start of manageWork to decide whether
     * the profile must be read again.
     */
    private EccProfileModel collectionEccProfile;
    private String collectionEccProfileVersion;
    /**
     * Stays null until initializeCollection succeeds; a null value makes the next manageWork pass
     * try the case and configuration setup again.
     */
    private EccCollectionArguments collectionArguments;
    /**
     * Taken from the evidence settings of the last COLLECT task in the configuration, then copied
     * onto each computer in parseCollectionResponse.
     */
    private boolean isFileSafeCollection = false;

    /**
     * Fixed pool of ten threads that runs CmdClientCommand installs and uninstalls; it is only
     * created for AD-synced profiles that deploy or remove agents.
     */
    private ExecutorService threadPool;
    /**
     * Pending agent install tasks keyed by computer id. manageWork removes an entry once its
     * future is done and re-adds it when retrying.
     */
    private Map<String, Future<EccComputerDetails>> remoteInstallComputerFutures;
    /**
     * Pending agent uninstall tasks keyed by computer id, filled once a computer's jobs have all
     * finished and its dataset is finalized.
     */
    private Map<String, Future<EccComputerDetails>> remoteUninstallComputerFutures;

    /**
     * Each count is set to the size of its matching id set, or decremented when an id leaves that
     * set. updateCollectionStatus reads the counts to raise a warning for the whole collection.
     */
    private AtomicLong failedInstallCount = new AtomicLong(0);
    private AtomicLong failedUninstallCount = new AtomicLong(0);
    /**
     * Ids of computers whose last install attempt returned without ECC id, UUID or name. The set
     * keeps retries from being counted twice.
     */
    private Set<String> failingInstallComputerIds = new HashSet<>();
    private Set<String> failingUninstallComputerIds = new HashSet<>();

    /**
     * Looks up the shared EccUtils for this application; the REST client is only created later,
     * from the profile.
     */
    public EccCollectionWorker(SchedulerApplication schedulerApplication, CollectionResource collectionResource, EccCollection model) {
        super(schedulerApplication, collectionResource, model);
        this.eccUtils = EccUtils.getInstance(schedulerApplication);
    }

    @Override
    public void onBeforeCollectionInitialized() {
        EccCollection model = (EccCollection) this.model;
        if (client != null && collectionEccProfile != null && model.getEccBaseFolder() != null) return;

        EccProfileModel profile = this.schedulerApplication.getEccProfileResource().getEccProfile(model.getProfileId());
        this.client = new EccRestClient(this.schedulerApplication, profile);
        this.collectionEccProfile = profile;
        this.collectionEccProfileVersion = profile.getVersion();

        DataRepository dataRepository = this.schedulerApplication.getDataRepositoryResource().getDataRepository(model.getDataRepositoryId());
        Matter matter = this.schedulerApplication.getClientResource().getMatter(model.getMatterId());
        Path repoPath = DatasetUtils.getDatasetUtils(this.schedulerApplication).getMatterPath(dataRepository, matter, schedulerApplication.getConfiguration().getDatasetPathFormat());
        // For a collection id beginning "1a2b3c4d-..." the folder is "Collection-1a2b3c4d". The id
        // must have at least eight characters or substring throws.
        repoPath = repoPath.resolve("Collection-" + model.getId().substring(0, 8));
        model.setEccBaseFolder(repoPath.toFile().getAbsolutePath());
        // mkdir creates only the last folder level and its boolean result is ignored, so the
        // matter path must already exist.
        repoPath.toFile().mkdir();

        if (profile.getSyncWithAd()) {
            // Perform installation of agents
            if (profile.getDeployBeforeCollection() || profile.getRemoveAfterCollection()) {
                // The pool and both maps exist whenever deploying or removing is enabled.
                // manageWork submits uninstall tasks into them later even when nothing was
                // installed up front.
                this.threadPool = Executors.newFixedThreadPool(10);
                this.remoteInstallComputerFutures = new ConcurrentHashMap<>();
                this.remoteUninstallComputerFutures = new ConcurrentHashMap<>();
            }

            // Without up-front deployment, each LDAP target must already have an agent known to
            // ECC. The target's AD computer name is compared exactly with the cached ECC computer
            // names. The loop does not stop at the first hit, so with duplicate names the last
            // match supplies the id, name and UUID.
            if (!this.collectionEccProfile.getDeployBeforeCollection()) {
                // Iterate through list of computers and match up ID
                Collection<Computer> cachedComputers = schedulerApplication.getEccProfileResource().getCachedComputers(this.collectionEccProfile.getId());
                int unableToDeployCount = 0;

                for (ComputerDetails computerDetails : model.getComputers()) {
                    EccComputerDetails existingComputer = (EccComputerDetails) computerDetails;
                    if (existingComputer.getPlatform() == ComputerPlatform.LDAP) {
                        String computerName = existingComputer.getAdComputerName();
                        boolean eccComputerFound = false;

                        for (Computer computer : cachedComputers) {
                            if (computer.getName().equals(computerName)) {
                                existingComputer.setEccComputerId(computer.getId());
                                existingComputer.setEccComputerName(computer.getName());
                                existingComputer.setEccComputerUUID(computer.getUuid());
                                eccComputerFound = true;
                            }
                        }

                        // An unmatched computer is flagged and counted. Only the USERS and
                        // COMPUTERS target types get a log line and warning text; other types are
                        // counted silently.
                        if (!eccComputerFound) {
                            unableToDeployCount++;
                            existingComputer.setHasWarning(true);
                            if (model.getEccCollectionTargetType() == EccCollectionTargetType.USERS) {
                                model.addLog("Unable to start collection on user " + existingComputer.getAdUser() + ", agent must be deployed manually.");
                                existingComputer.appendWarning("Unable to start collection on user " + existingComputer.getAdUser() + ", agent must be deployed manually.");
                            } else if (model.getEccCollectionTargetType() == EccCollectionTargetType.COMPUTERS) {
                                model.addLog("Unable to start collection on computer " + computerName + ", agent must be deployed manually.");
                                existingComputer.appendWarning("Unable to start collection on computer " + computerName + ", agent must be deployed manually.");
                            }
                        }
                    }
                }
                // Sets one summary warning on the whole collection, in addition to the
                // per-computer warnings.
                if (unableToDeployCount > 0) {
                    // Update collections messaging
                    if (model.getEccCollectionTargetType() == EccCollectionTargetType.USERS) {
                        model.setWarning("Unable to start collection on " + unableToDeployCount + "users, agent must be deployed manually.");
                    } else if (model.getEccCollectionTargetType() == EccCollectionTargetType.COMPUTERS) {
                        model.setWarning("Unable to start collection on " + unableToDeployCount + "computers, agent must be deployed manually.");
                    }
                }
            }

            if (profile.getDeployBeforeCollection()) {
                List<EccComputerDetails> clientsToInstall = new ArrayList<>();
                for (ComputerDetails computerDetails : model.getComputers()) {
                    EccComputerDetails computer = (EccComputerDetails) computerDetails;
                    boolean isComputerAvailable = this.schedulerApplication.getCollectionResource().isComputerAvailableForCollection(model, computer);
                    // An agent is only pushed to LDAP computers that have no ECC id, UUID or name
                    // yet. A computer with any of these already set is treated as having an agent.
                    boolean canDeployAgent = (computer.getPlatform() == ComputerPlatform.LDAP) && (computer.getEccComputerId() == null && computer.getEccComputerUUID() == null && computer.getEccComputerName() == null);
                    // Computers that cannot be collected now become AWAITING_RESOURCE. manageWork
                    // submits their install later, once isComputerAvailableForCollection turns
                    // true and no command has started.
                    if (isComputerAvailable) {
                        if (canDeployAgent) {
                            computer.setStatus(JobStatus.PENDING);
                            clientsToInstall.add(computer);
                        }
                    } else {
                        computer.setStatus(JobStatus.AWAITING_RESOURCE);
                    }
                }
                // Installs are submitted in case-insensitive name order, so "alpha", "Beta" and
                // "gamma" are queued in that order.
                clientsToInstall.sort(Comparator.comparing(ComputerDetails::getName, String.CASE_INSENSITIVE_ORDER));

                if (clientsToInstall.size() > 0) {
                    // Creates a new install map and a new ten-thread pool before submitting. Each
                    // future is stored under the computer's id so manageWork can match results
                    // back to computers.
                    this.remoteInstallComputerFutures = new ConcurrentHashMap<>();
                    this.threadPool = Executors.newFixedThreadPool(10);
                    for (EccComputerDetails computer : clientsToInstall) {
                        CmdClientCommand remoteTask = new CmdClientCommand(this.schedulerApplication, model, computer, ClientCommandMethod.INSTALL, model.getDataRepositoryId());
                        this.remoteInstallComputerFutures.put(computer.getId(), this.threadPool.submit(remoteTask));
                    }
                }
            }
        }
        // Applies permissions as the system user and sends the returned collection in the webhook.
        // The start date is stamped and the state is saved only after that.
        com.selmevik.automate.utils.models.api.collection.Collection eventResult = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), model);
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_STARTED, eventResult);
        model.setStartDate(DateTime.now(DateTimeZone.UTC).getMillis());
        updateState();
    }

    @Override
    public void initializeCollection() {
        EccCollection model = (EccCollection) this.model;
        if (model != null && this.collectionArguments == null) {
            if (model.getCaseId() != 0 && model.getComputers().size() != 0 && model.getConfiguration() != null) {
                // If several COLLECT tasks carry evidence settings, the last one decides the
                // file-safe flag.
                for (Task task : model.getConfiguration().getTasks()) {
                    if (task.getTaskType() == TaskType.COLLECT && task.getEvidence() != null) {
                        this.isFileSafeCollection = task.getEvidence().isCreateFileSafe();
                    }
                }
                if (this.collectionArguments == null) {
                    // CONFIGURATION_PREDEFINED launches with the locations stored in the ECC
                    // configuration. Every other strategy also passes the collection's custom
                    // path.
                    if (model.getEccCollectionStrategy() == EccCollectionStrategy.CONFIGURATION_PREDEFINED) {
                        this.collectionArguments = new EccCollectionArguments(model.getCaseId(), Integer.parseInt(model.getConfigurationId()), model.getEccBaseFolder());
                    } else {
                        this.collectionArguments = new EccCollectionArguments(model.getCaseId(), Integer.parseInt(model.getConfigurationId()), model.getEccBaseFolder(), model.getEccCustomPath());
                    }
                }
            } else {
                try {
                    if (model.getCaseId() == 0) {
                        Case eccCase = new Case();
                        eccCase.setId(0);
                        // The case is named after the first hyphen-separated part of the
                        // collection id, so id "1a2b3c4d-5e6f-..." gives "Case-1a2b3c4d".
                        eccCase.setName("Case-" + model.getId().split("-")[0]);
                        Case apiCase = this.client.createCase(eccCase);
                        // The id returned by ECC replaces 0, so a later pass does not create a
                        // second case.
                        model.setCaseId(apiCase.getId());
                    }
                    Configuration configuration = this.client.getConfigurationForId(Integer.parseInt(model.getConfigurationId()));
                    model.setConfiguration(configuration);

                    if (model.getConfiguration() != null) {
                        for (Task task : model.getConfiguration().getTasks()) {
                            if (task.getTaskType() == TaskType.COLLECT && task.getEvidence() != null) {
                                Evidence evidence = task.getEvidence();
                                this.isFileSafeCollection = evidence.isCreateFileSafe();
                            }
                        }
                    }

                    if (model.getEccCollectionStrategy() == EccCollectionStrategy.CONFIGURATION_PREDEFINED) {
                        this.collectionArguments = new EccCollectionArguments(model.getCaseId(), Integer.parseInt(model.getConfigurationId()), model.getEccBaseFolder());
                    } else {
                        this.collectionArguments = new EccCollectionArguments(model.getCaseId(), Integer.parseInt(model.getConfigurationId()), model.getEccBaseFolder(), model.getEccCustomPath());
                    }
                } catch (IOException e) {
                    LOGGER.error("Failed to create case", e);
                }
            }
        }
    }

    @Override
    protected void onCollectionComputerAdded(ComputerDetails computerDetails) {
        EccComputerDetails computer = (EccComputerDetails) computerDetails;
        this.model.addLog("Created collection for computer " + computer.getName());
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_TARGET_ADDED, computerDetails);

        if (computer.getEccComputerId() == null) {
            try {
                Integer eccComputerId = this.client.getComputerForGUID(computer.getEccComputerUUID());
                computer.setEccComputerId(eccComputerId);
            } catch (Exception e) {
                LOGGER.error("Failed to get computer ID for UUID", e);
                computer.setHasWarning(true);
                computer.appendWarning("Failed to get computer ID for UUID");
            }
        }

        // Replaces the list entry equal to this computer with this instance. indexOf returns -1
        // when no entry is equal, and set then throws.
        int index = this.model.getComputers().indexOf(computer);
        this.model.getComputers().set(index, computer);

        ActivityDetails activityDetails = new ActivityDetails();
        activityDetails.setActivityType(ActivityType.COLLECTION_SETUP);
        // The activity is charged to the collection's creator. When the collection belongs to a
        // legal hold that can be loaded, the hold's creator is used instead.
        String username = this.model.getCreatedBy();
        if (this.model.getLegalHoldId() != null) {
            LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(this.model.getLegalHoldId());
            if (legalHold != null) {
                username = legalHold.getCreatedBy();
            }
        }
        // The user id is derived from the user name together with the diagnostic key's secret, not
        // taken from a stored account id.
        String userId = User.getIdFromName(username, this.schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret());
        activityDetails.setUserId(userId);
        activityDetails.setMatterId(this.model.getMatterId());
        activityDetails.setActivityKey(computerDetails.getId());
        activityDetails.setStartEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
        // The activity is recorded as already finished, with an end one millisecond after its
        // start.
        activityDetails.setLastEpoch(activityDetails.getStartEpoch() + 1);
        this.schedulerApplication.getUserResource().trackFinishedActivity(activityDetails);

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<ActivityDetails> activityDetailsSet = new HashSet<>();
        activityDetailsSet.add(activityDetails);
        utilizationRecords.setActivityDetails(activityDetailsSet);

        // Sends the activity in a fresh UtilizationRecords with a random id, through the licence
        // session's async tracker.
        this.schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);

        this.trackCollectionTargetUtilization(computerDetails);
    }

    /**
     * Stores the target's current state and reports it to the licence session. The insert is tried
     * first, and a StatementException is taken to mean the row exists, so the target is updated
     * instead. It is called on every start, finish, failure and error, so the stored row follows
     * the latest status.
     */
    public void trackCollectionTargetUtilization(ComputerDetails computerDetails) {
        CollectionTarget collectionTarget = this.getCollectionTargetUtilization(computerDetails);

        try {
            this.schedulerApplication.getUtilizationDaoV2().addCollectionTarget(collectionTarget);
        }
        catch (StatementException e) {
            this.schedulerApplication.getUtilizationDaoV2().updateCollectionTarget(collectionTarget);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<CollectionTarget> collectionTargets = new HashSet<>();
        collectionTargets.add(collectionTarget);
        utilizationRecords.setCollectionTargets(collectionTargets);

        this.schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Builds the utilization record for one ECC computer target. It uses the computer's collection
     * id, its own id and name, and the fixed ECC_COMPUTER type. getStatus must not be null,
     * because equals is called on it.
     */
    private CollectionTarget getCollectionTargetUtilization(ComputerDetails computerDetails) {
        CollectionTarget collectionTarget = new CollectionTarget();
        collectionTarget.setCollectionId(computerDetails.getCollectionId());
        collectionTarget.setTargetId(computerDetails.getId());
        collectionTarget.setTargetName(computerDetails.getName());
        collectionTarget.setTargetType(CollectionTargetType.ECC_COMPUTER);

        // The warning value is true when the warning flag is set or the status is WARNING or
        // RUNNING_WITH_WARNINGS.
        boolean hasWarnings = computerDetails.getHasWarning();
        if (computerDetails.getStatus().equals(JobStatus.WARNING) || computerDetails.getStatus().equals(JobStatus.RUNNING_WITH_WARNINGS)) {
            hasWarnings = true;
        }
        collectionTarget.setTargetHasError(hasWarnings);

        // The error value is true when the error list has any entries or the status is CANCELLED
        // or FAILED. A null error list counts as no errors.
        boolean hasErrors = (computerDetails.getErrors() != null) && computerDetails.getErrors().size() > 0;
        if (computerDetails.getStatus().equals(JobStatus.CANCELLED) || computerDetails.getStatus().equals(JobStatus.FAILED)) {
            hasErrors = true;
        }
        collectionTarget.setTargetHasError(hasErrors);

        return collectionTarget;
    }

    @Override
    protected void onCollectionComputerStart(ComputerDetails computerDetails) {
        EccCollection model = (EccCollection) this.model;
        EccComputerDetails computer = (EccComputerDetails) computerDetails;
        model.addLog("Computer " + computer.getName() + " started");
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_TARGET_STARTED, computerDetails);

        this.createDataset(computer);
        computerDetails.setStartDate(DateTime.now(DateTimeZone.UTC).getMillis());
        this.trackCollectionTargetUtilization(computerDetails);
    }

    @Override
    protected void onCollectionComputerFinish(ComputerDetails computerDetails) {
        EccCollection model = (EccCollection) this.model;
        EccComputerDetails computer = (EccComputerDetails) computerDetails;
        model.addLog("Computer " + computer.getName() + " finished");
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_TARGET_ENDED, computerDetails);
        computerDetails.setEndDate(DateTime.now(DateTimeZone.UTC).getMillis());
        this.trackCollectionTargetUtilization(computerDetails);
    }

    @Override
    protected void onCollectionComputerError(ComputerDetails computerDetails) {
        EccComputerDetails computer = (EccComputerDetails) computerDetails;
        this.model.addLog("Computer " + computer.getName() + " failed collection");

        List<Job> computerJobs = computer.getEccJobs();
        if (computerJobs != null) {
            try {
                List<Log> errors = null;
                if (computerJobs.size() == 1) {
                    errors = this.client.getFailedLogsForJobId(computerJobs.get(0).getId());
                } else if (computerJobs.size() > 1) {
                    errors = new ArrayList<>();
                    for (Job job : computerJobs) {
                        errors.addAll(this.client.getFailedLogsForJobId(job.getId()));
                    }
                }

                if (errors != null) {
                    for (Log l : errors) {
                        computer.getErrors().add(l.getDate() + " " + l.getDescription());
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Computer does not have logs for job");
            }
        }
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.COLLECTION_JOB_TARGET_ERROR, computerDetails);
        computerDetails.setEndDate(DateTime.now(DateTimeZone.UTC).getMillis());
        this.trackCollectionTargetUtilization(computerDetails);
    }

    @Override
    public void updateComputerStatus(String id, JobStatus status) {
        EccCollection model = (EccCollection) this.model;
        if (model != null) {
            if (model.getComputers() != null) {
                for (ComputerDetails computer : model.getComputers()) {
                    if (id.equals(computer.getId())) {
                        computer.setStatus(status);
                    }
                }
            }
        }
        this.model = model;
        updateState();
    }

    /**
     * Launches one ECC collection on one computer and hands the response to
     * parseCollectionResponse. The ECC UUID comes from the computer, or from an id lookup when it
     * is blank. Without a UUID it returns and manageWork tries again on the next pass. A launch
     * IOException marks the computer FAILED and records why.
     */
    private void createCollectionForComputer(EccComputerDetails computer) {
        EccCollection model = (EccCollection) this.model;

        String uuid = null;

        if (computer.getEccComputerUUID() == null || computer.getEccComputerUUID().trim().equals("")) {
            try {
                // The ECC id is narrowed to int and widened to long for the lookup; it must be
                // non-null, since only IOException is caught.
                uuid = client.getComputerUUIDForId((long) computer.getEccComputerId().intValue()).getUuid();
                computer.setEccComputerUUID(uuid);
            } catch (IOException e) {
                LOGGER.error("Failed to get computer UUID", e);
            }
        } else { uuid = computer.getEccComputerUUID(); }

        if (uuid == null) return;

        // A configuration counts as having inputs only if it contains a COLLECT,
        // COLLECT_AND_DELETE, DELETE, RELOCATE or SURVEY task. Without one, or without a
        // configuration, the by-path launch is used even for predefined strategies.
        boolean shouldLaunchWithNoInputs = true;
        if (model.getConfiguration() != null) {
            for (Task task : model.getConfiguration().getTasks()) {
                if (task.getTaskType() == TaskType.COLLECT || task.getTaskType() == TaskType.COLLECT_AND_DELETE ||
                        task.getTaskType() == TaskType.DELETE || task.getTaskType() == TaskType.RELOCATE ||
                        task.getTaskType() == TaskType.SURVEY) {
                    shouldLaunchWithNoInputs = false;
                    break;
                }
            }
        }

        try {
            CollectionResponse byPathResponse = null;
            // The two branches differ only in the argument type taken from collectionArguments.
            // Each launch gets the model's next part name and this computer's UUID.
            if (model.getEccCollectionStrategy() == EccCollectionStrategy.CONFIGURATION_PREDEFINED && !shouldLaunchWithNoInputs) {
                CollectionByConfiguration arguments = this.collectionArguments.getCollectionByConfigurationArgument();
                arguments.setName(model.getNextCollectionPart());
                arguments.setComputerId(uuid);
                byPathResponse = this.client.launchCollection(arguments);

            } else {
                CollectionByPath arguments = this.collectionArguments.getCollectionByPathArgument();
                arguments.setName(model.getNextCollectionPart());
                arguments.setComputerId(uuid);
                byPathResponse = this.client.launchCollection(arguments);
            }

            // The count is raised only after ECC accepted the launch, before the response is
            // parsed.
            int collectionCount = model.getCollectionCount();
            model.setCollectionCount(collectionCount + 1);

            parseCollectionResponse(byPathResponse);
        } catch (IOException e) {
            LOGGER.error("Unable to create collection", e);
            computer.setStatus(JobStatus.FAILED);

            if (e instanceof EccRestException) {
                EccError error = ((EccRestException) e).getEccResponse();
                // matches requires the whole message to fit. "Configuration ID 42 has no inputs
                // defined" aborts the entire collection, not just this computer, while any added
                // text makes it an ordinary error.
                if (error.getCode() == 400) {
                    boolean noInputs = error.getMessage().matches("Configuration ID \\d+ has no inputs defined");
                    if (noInputs) {
                        model.setFinished(true);
                        model.setWarning("Cancelling Collection, at least one location is required in ECC configuration.");
                        abort("Cancelling Collection, at least one location is required in ECC configuration.");
                        return;
                    }
                    String message = error.getMessage();
                    // Any other 400 message from ECC is appended verbatim as an error, and the
                    // generic launch error below is added too.
                    computer.setHasWarning(true);
                    computer.appendError(message);
                }
            }
            model.addLog("Unable to launch collection on computer " + computer.getName() + ", " + e.getMessage());
            computer.appendError("Unable to launch collection, " + e.getMessage());
            this.trackCollectionTargetUtilization(computer);
        }
    }

    /**
     * Reads only the first computer in the launch response and finds the model computer with the
     * same ECC UUID; if none matches it returns without changes. It assigns a random id if needed
     * and stores the ECC collection id, name and file-safe flag. It marks the computer ready and
     * copies each returned job's id and task type. Job status stays unset until manageWork polls
     * ECC, then onCollectionComputerAdded runs.
     */
    private void parseCollectionResponse(CollectionResponse collectionResponse) {
        CollectionComputer cc = collectionResponse.getComputers().get(0);
        EccComputerDetails updateComputer = null;
        int index = -1;

        for (ComputerDetails computerDetails : model.getComputers()) {
            EccComputerDetails computer = (EccComputerDetails) computerDetails;
            if (cc.getComputerId().equals(computer.getEccComputerUUID())) {
                index = model.getComputers().indexOf(computer);
                updateComputer = computer;
                break;
            }
        }

        if (updateComputer == null) return;

        if (updateComputer.getId() == null) updateComputer.setId(UUID.randomUUID().toString());
        updateComputer.setCollectionId(model.getId());
        updateComputer.setEccCollectionId(collectionResponse.getCollectionId());
        updateComputer.setEccComputerName(cc.getComputerName());
        updateComputer.setFileSafe(this.isFileSafeCollection);
        updateComputer.setCollectionReady(true);

        try {
            // Re-reads the ECC id from the UUID. On failure the old id is kept and the error is
            // logged.
            Integer eccComputerId = client.getComputerForGUID(updateComputer.getEccComputerUUID());
            updateComputer.setEccComputerId(eccComputerId);
        } catch (IOException e) {
            LOGGER.error("Failed to get computer ID for UUID");
        }

        List<Job> computerJobs = new ArrayList<>();
        for (CollectionJob collectJob : cc.getJobs()) {
            Job job = new Job();
            job.setId(collectJob.getId());
            job.setTaskType(collectJob.getTaskType());
            computerJobs.add(job);
        }
        updateComputer.setEccJobs(computerJobs);

        onCollectionComputerAdded(updateComputer);
    }

    /**
     * Creates the ACTIVE_COLLECTION dataset for one computer and stores its id on the computer. It
     * also adds the dataset to the matching legal-hold collection event. USERS collections name
     * the dataset after the AD user when that is non-blank, and otherwise after the computer. User
     * "user1" in collection "Hold" gives dataset "user1-Hold", with custodian "user1".
     */
    private void createDataset(EccComputerDetails computer) {
        EccCollection model = (EccCollection) this.model;
        String name = "";
        if (model.getEccCollectionTargetType() == EccCollectionTargetType.USERS && computer.getAdUser() != null && !computer.getAdUser().trim().equals("")) {
            name = computer.getAdUser();
        } else {
            name = computer.getName();
        }
        Dataset dataset = new Dataset();
        dataset.setName(name + "-" + model.getName());
        dataset.setDataRepositoryId(model.getDataRepositoryId());
        dataset.setMatterId(model.getMatterId());
        dataset.setState(DatasetState.ACTIVE_COLLECTION);
        dataset.setDatasetCustodian(name);
        dataset.setCollectionId(model.getId());
        dataset.setNoticeEventId(model.getNoticeEventId());
        dataset.setCollectionTargetId(computer.getId());
        dataset.setType(DatasetType.ECC);

        // Twelve headers, from "ECC Cycle" through "ECC Size Mismatch", in the same order
        // generateFileInfo writes values.
        List<String> metadata = new ArrayList<>();
        for (String property : this.eccSystemProperties) {
            metadata.add("ECC " + property);
        }
        dataset.setFileMetadataHeaders(metadata);

        // The dataset id is read from the Dataset object after the inherited createDataset call.
        createDataset(computer, dataset, "N/A");
        computer.setDatasetId(dataset.getId());
        model.addLog("Created dataset for computer " + computer.getName());

        // The event is looked up by collection id and AD user id. The collection-events cache for
        // its legal hold is reset after the update so readers see the new dataset id.
        CollectionEvent collectionEvent = this.schedulerApplication.getSchedulerConfigurationDao().getCollectionUserCollectionEvent(computer.getCollectionId(), computer.getAdUserId());
        if (collectionEvent != null) {
            if (collectionEvent.getDatasetIds() == null) collectionEvent.setDatasetIds(new HashSet<>());
            collectionEvent.getDatasetIds().add(dataset.getId());
            this.schedulerApplication.getSchedulerConfigurationDao().updateCollectionEvent(collectionEvent);
            ResponseCache.getInstance().resetKeyId(CacheKey.COLLECTION_EVENTS, collectionEvent.getLegalHoldId());
        }

        this.model = model;
        updateState();
    }

    /**
     * Builds file records for one finished job. For COLLECT tasks the ECC collection log is parsed
     * when present and the job is not file-safe; otherwise the job folder under the draft path is
     * walked. For COLLECT_AND_DELETE the not-deleted folder is walked too, and other task types
     * are always walked. A null draft path does nothing. Computer logs are always handled at the
     * end.
     */
    private void generateFileInfo(Path datasetDraftPath, Job jobDetails, EccComputerDetails computer, String folderName) {
        EccCollection model = (EccCollection) this.model;
        if (datasetDraftPath == null) return;

        if ((jobDetails.getTaskType() == TaskType.COLLECT || jobDetails.getTaskType() == TaskType.COLLECT_AND_DELETE)) {
            File jobDestination = new File(jobDetails.getDestination());
            Path collectionLog = this.eccUtils.resolveCollectionLogPath(model, jobDetails, computer);

            // The directory walk is used for a file-safe destination or a missing log. The
            // unable-to-extract warning is set only when the log is missing, because file-safe
            // jobs have no per-file metadata to read.
            if (this.eccUtils.isFileSafeJob(jobDestination.getName()) || collectionLog == null || !collectionLog.toFile().exists()) {
                if (!this.eccUtils.isFileSafeJob(jobDestination.getName())) {
                    model.setWarning(this.iu.getString("EccCollectionWorker.Error.UnableToExtractEccMetadata"));
                }
                generateDirectoryFileInfo(datasetDraftPath.resolve(folderName).toFile(), folderName, computer);
            } else {
                generateFileInfo(jobDetails, computer, folderName);
            }
            if (jobDetails.getTaskType() == TaskType.COLLECT_AND_DELETE) {
                Path deleted = this.eccUtils.resolveNotDeletedLogPath(model, jobDetails, computer);
                generateDirectoryFileInfo(deleted.resolve(folderName).toFile(), folderName, computer);
            }
        } else {
            generateDirectoryFileInfo(datasetDraftPath.resolve(folderName).toFile(), folderName, computer);
        }

        Path logFolderPath = this.eccUtils.buildLogPath(model, jobDetails, computer);
        handleComputerLogs(logFolderPath, computer, folderName);

        updateState();
    }

    /**
     * Parses the ECC collection log, a UTF-16 tab-separated file whose first row names the
     * columns. Each later row becomes one FileInfo with ECC metadata, hashes, logged and actual
     * sizes, and an extraction time. Records are inserted in batches of 256, with the remainder
     * after the loop. An IOException ends the whole parse, and rows already batched but not yet
     * inserted are dropped.
     */
    private void generateFileInfo(Job jobDetails, EccComputerDetails computer, String folderName) {
        EccCollection model = (EccCollection) this.model;

        Path collectionLog = this.eccUtils.resolveCollectionLogPath(model, jobDetails, computer);

        if (!collectionLog.toFile().exists()) {
            LOGGER.error("Unable to locate collection log " + collectionLog.toString());
            return;
        }

        try {
            List<BatchFileInfoModel> batch = new ArrayList<>();

            List<Object[]> collectionFileInfo = FileUtils.loadVariableColumnTsv(collectionLog.toFile(), "UTF_16");
            NumberFormat format = NumberFormat.getInstance();

            Map<String, Integer> headers = null;
            for (Object[] line : collectionFileInfo) {

                // Maps each header name to its column index. With headers "Item ID", "Size", "File
                // Name", "Size" maps to 1.
                if (headers == null) {
                    headers = new HashMap<>();
                    for(int i = 0; i < line.length; i++) { headers.put((String) line[i], i);}
                } else {
                    List<String> systemProperties = new ArrayList<>();

                    for (String headerName : this.eccSystemProperties) {
                        // The two computed properties are skipped here and appended after the size
                        // is known.
                        if (!headerName.equals("Original Size") && !headerName.equals("Size Mismatch")) {
                            try {
                                // A missing optional column is logged, and its value is left blank
                                // in this row.
                                systemProperties.add((String) line[headers.get(headerName)]);
                            } catch (Exception e) {
                                LOGGER.error("Header " + headerName + " does not exist in collections log file", e);
                                systemProperties.add("");
                            }
                        }
                    }

                    // "Item ID" holds the file's path under the ECC destination. The file must
                    // still be there, because its size is read from that path below.
                    String itemId = (String) line[headers.get("Item ID")];
                    // The ECC destination plus the path separator is replaced by folderName, which
                    // already ends in one. Example: destination "D:\Out", item
                    // "D:\Out\a\b.txt", folder "1-X\" gives "1-X\a\b.txt".
                    String relativePath = itemId.replace(jobDetails.getDestination() + File.separator, folderName);

                    Map<String, String> hashes = new HashMap<>();
                    hashes.put("ECC Original Hash", (String) line[headers.get("Original Hash")]);
                    hashes.put("ECC Transfer Hash", (String) line[headers.get("Transfer Hash")]);

                    final FileInfo fileInfo = new FileInfo();
                    fileInfo.setName((String) line[headers.get("File Name")]);
                    fileInfo.setDatasetId(computer.getDatasetId());
                    fileInfo.setRelativePath(relativePath, true);
                    // The id is computed after name, dataset id and relative path are set, so it
                    // depends on those three values.
                    fileInfo.computeId();
                    fileInfo.setMetadata(systemProperties);

                    Number number = 0;
                    try {
                        // Parses with the default locale's NumberFormat, so "1,024" gives 1024 in
                        // an English locale. On a parse failure the size stays 0.
                        number = format.parse((String) line[headers.get("Size")]);
                    } catch (ParseException e) {
                        LOGGER.error("Failed to parse size of entry", e);
                    }
                    systemProperties.add(String.valueOf(number.longValue()));

                    long fileSize = 0;
                    // Reads the size of the file at its ECC location. A missing file throws here
                    // and ends the parse through the outer catch.
                    fileSize = java.nio.file.Files.size(java.nio.file.Paths.get(itemId));
                    // "true" when the file on disk differs from the logged size, for example
                    // logged 1,024 against 1000 bytes on disk.
                    systemProperties.add((fileSize != number.longValue()) ? "true" : "false");

                    fileInfo.setSize(fileSize);
                    fileInfo.incrementFileCount();
                    // "Extraction Time" must be in a format Joda's DateTime.parse accepts; a bad
                    // value throws out of the loop.
                    fileInfo.setAddedDate(DateTime.parse((String) line[headers.get("Extraction Time")]).getMillis());
                    fileInfo.setUploadDuration(0L);
                    fileInfo.setHashes(hashes);
                    // Ensures a root record exists for non-root entries before this entry is
                    // batched.
                    if (!fileInfo.isRoot()) {
                        DatasetUtils.getDatasetUtils(this.schedulerApplication).createOrUpdateRootFileInfo(fileInfo);
                    }
                    batch.add(new BatchFileInfoModel(fileInfo));
                    if (batch.size() >= 256) {
                        this.schedulerApplication.getClientMatterDao().insertBatchedFileInfo(batch);
                        batch = new ArrayList<>();
                    }
                }
            }
            this.schedulerApplication.getClientMatterDao().insertBatchedFileInfo(batch);

        } catch (FileNotFoundException e) {
            LOGGER.error("Log file does not exist", e);
        } catch (IOException e) {
            LOGGER.error("Failed to read log record", e);
        }
    }

    /**
     * True only when every job is FINISHED, CANCELLED or FAILED. An empty list counts as finished.
     */
    private boolean areAllJobsFinished(List<Job> computerJobs) {
        for (Job job : computerJobs) {
            if (!EnumSet.of(JobStatus.FINISHED, JobStatus.CANCELLED, JobStatus.FAILED).contains(job.getStatus())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks every computer with this id FAILED, adds the error to it and to the model log, and
     * records the utilization change. Used when an install or uninstall future throws.
     */
    private void failComputer(EccCollection model, String id, String error) {
        for (ComputerDetails computerDetails : model.getComputers()) {
            if (id.equals(computerDetails.getId())) {
                EccComputerDetails computer = (EccComputerDetails) computerDetails;
                computer.setStatus(JobStatus.FAILED);
                computer.appendError(error);
                model.addLog(error + " on computer " + computer.getName());
                this.trackCollectionTargetUtilization(computer);
            }
        }
    }

    /**
     * Only RUNNING counts; paused jobs and a null list give false.
     */
    private boolean isRunning(List<Job> jobs) {
        if (jobs != null) {
            for (Job job : jobs) {
                if (job.getStatus() == JobStatus.RUNNING) { return true; }
            }
        }
        return false;
    }

    @Override
    public void onStopRequested() {
        EccCollection model = (EccCollection) this.model;

        if (this.threadPool != null && !this.threadPool.isShutdown()) {
            this.threadPool.shutdownNow();

            for (Future<EccComputerDetails> runningTask : this.remoteInstallComputerFutures.values()) {
                if (!runningTask.isDone()) runningTask.cancel(true);
            }

            for (Future<EccComputerDetails> runningTask : this.remoteUninstallComputerFutures.values()) {
                if (!runningTask.isDone()) runningTask.cancel(true);
            }
        }
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(new File(model.getEccBaseFolder()));
        } catch (IOException e) {
            LOGGER.error("Unable to delete ECC directory", e);
        }
    }

    @Override
    public void manageWork() {
        EccCollection model = (EccCollection) this.model;

        // Reload the ECC profile when it is missing or its version changed
        if (this.collectionEccProfile == null || !this.collectionEccProfile.getVersion().equals(this.collectionEccProfileVersion)) {
            this.collectionEccProfile = this.schedulerApplication.getEccProfileResource().getEccProfile(model.getProfileId());
            this.collectionEccProfileVersion = this.collectionEccProfile != null ? this.collectionEccProfile.getVersion() : null;
        }

        // A missing profile or one in ERROR state stops this pass with a warning, and nothing is
        // polled until it recovers.
        if (this.collectionEccProfile == null) {
            model.setWarning(this.iu.getFormattedString("EccCollectionWorker.Error.EccProfileNotFound", model.getProfileId()));
            return;
        } else {
            State state = this.collectionEccProfile.getStatus().getCode();
            if (state == com.selmevik.automate.utils.api.response.State.ERROR) {
                model.setWarning(this.iu.getFormattedString("EccCollectionWorker.Error.EccProfileError", this.collectionEccProfile.getName(), this.collectionEccProfile.getStatus().getMessage()));
                return;
            }
        }

        // AD-synced profiles need at least one running LDAP user service; otherwise the pass stops
        // with a warning.
        if (this.collectionEccProfile.getSyncWithAd()) {
            if (this.schedulerApplication.getUsersResource().getLdapUserServices() == null || this.schedulerApplication.getUsersResource().getLdapUserServices().size() == 0) {
                model.setWarning(this.iu.getFormattedString("EccCollectionWorker.Error.UserServiceNotRunning", model.getProfileId()));
                return;
            }
        }

        initializeCollection();

        // initializeCollection may have failed, so the pass stops unless a case, at least one
        // computer and a configuration exist.
        if (model.getCaseId() == 0 || model.getComputers().size() == 0 || model.getConfiguration() == null) {
            model.setWarning(this.iu.getString("EccCollectionWorker.Error.UnableToInitializeCollection"));
            return;
        }

        // Update status of installing agents
        try {
            // Checks each finished install task. A thrown result fails the computer. A result with
            // ECC id, UUID and name marks it ready and clears its failures. Otherwise it retries
            // while the command timeout has not passed and the profile allows retries, or fails
            // the computer. Entries are removed and re-added while iterating, which
            // ConcurrentHashMap's weakly consistent iterator permits; a re-added task may or may
            // not be visited in the same loop.
            if (this.remoteInstallComputerFutures != null && this.remoteInstallComputerFutures.size() > 0) {
                for (Map.Entry<String, Future<EccComputerDetails>> installEntry : this.remoteInstallComputerFutures.entrySet()) {
                    Future<EccComputerDetails> clientInstaller = installEntry.getValue();
                    if (clientInstaller.isDone()) {
                        EccComputerDetails computer;
                        try {
                            computer = clientInstaller.get();
                        } catch (Exception e) {
                            LOGGER.error("Failed to install client", e);
                            this.remoteInstallComputerFutures.remove(installEntry.getKey());
                            failComputer(model, installEntry.getKey(), "Unable to install client");
                            continue;
                        }
                        this.remoteInstallComputerFutures.remove(computer.getId());

                        if (!(computer.getEccComputerId() == null || computer.getEccComputerUUID() == null || computer.getEccComputerName() == null)) {
                            computer.setCollectionReady(true);
                            computer.clearErrors();
                            computer.clearWarnings();
                            computer.setHasWarning(false);
                            if (this.failingInstallComputerIds.remove(computer.getId())) {
                                this.failedInstallCount.decrementAndGet();
                            }
                        } else {
                            computer.setCollectionReady(false);
                            this.failingInstallComputerIds.add(computer.getId());
                            // The count is reset from the set, so a computer failing again on
                            // retry is counted once.
                            this.failedInstallCount.set(this.failingInstallComputerIds.size());
                            computer.setHasWarning(true);

                            if (DateTime.now(DateTimeZone.UTC).getMillis() < computer.getCommandTimeout() && this.collectionEccProfile.getRetryCommand()) {
                                computer.setStatus(JobStatus.PENDING);
                                model.addLog("Failed to install client on computer " + computer.getName() + ", retrying...");
                                computer.appendWarning("Unable to install client, retrying...");

                                CmdClientCommand remoteTask = new CmdClientCommand(this.schedulerApplication, model, computer, ClientCommandMethod.INSTALL, model.getDataRepositoryId());
                                this.remoteInstallComputerFutures.put(computer.getId(), this.threadPool.submit(remoteTask));
                            } else {
                                computer.setStatus(JobStatus.FAILED);
                                computer.appendError("Unable to install client, timeout after 10 days");
                                model.addLog("Failed to install client on computer " + computer.getName());
                                this.trackCollectionTargetUtilization(computer);
                            }
                        }
                        // Writes the computer returned by the command back into the model list by
                        // id, since the future's result is used from here on.
                        for (int i = 0; i < model.getComputers().size(); i++) {
                            if (model.getComputers().get(i).getId().equals(computer.getId())) {
                                model.getComputers().set(i, computer);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get status of installable computers", e);
        }

        // Get status of collections
        try {
            // The warning is cleared on every pass, so only warnings raised in this pass remain.
            // The profile is reloaded so percentages use current settings.
            model.setWarning("");
            this.collectionEccProfile = this.schedulerApplication.getEccProfileResource().getEccProfile(model.getProfileId());

            for (ComputerDetails computerDetails : model.getComputers()) {
                EccComputerDetails computer = (EccComputerDetails) computerDetails;

                boolean isComputerAvailableForCollection = this.schedulerApplication.getCollectionResource().isComputerAvailableForCollection(model, computer);

                // An LDAP computer waiting for resources, with no command started, gets its
                // install submitted once it becomes available. It is skipped for the rest of this
                // pass either way.
                if (computer.getStatus() == JobStatus.AWAITING_RESOURCE && computer.getPlatform() == ComputerPlatform.LDAP && computer.getCommandStartTime() == 0) {
                    if (isComputerAvailableForCollection) {
                        computer.setStatus(JobStatus.PENDING);
                        CmdClientCommand remoteTask = new CmdClientCommand(this.schedulerApplication, model, computer, ClientCommandMethod.INSTALL, model.getDataRepositoryId());
                        this.remoteInstallComputerFutures.put(computer.getId(), this.threadPool.submit(remoteTask));
                    }
                    continue;
                } else if (!computer.getCollectionReady() && computer.getPlatform() == ComputerPlatform.LDAP) {
                    if (computer.getEccComputerUUID() == null || computer.getEccComputerName() == null || computer.getEccComputerId() == null) {
                        continue;
                    }
                    computer.setCollectionReady(true);
                }

                if (computer.getStatus() == JobStatus.FAILED) {
                    continue;
                }

                // Launches the ECC collection once; a set ECC collection id means it has already
                // been started.
                if (computer.getEccCollectionId() == null) createCollectionForComputer(computer);

                Job runningJob = null;
                // Polls ECC only while some job is still open. The evidence handling below runs
                // inside this block, so it happens in the same pass that first sees all jobs
                // ended.
                if (computer.getEccJobs() != null && computer.getEccJobs().size() > 0 && !areAllJobsFinished(computer.getEccJobs())) {

                    // Job objects are updated in place by matching ids; jobs missing from the
                    // filtered result keep their last state.
                    List<Job> updatedJobs = this.client.getFilteredJobs(computer.buildJobFilter());

                    for (Job job : computer.getEccJobs()) {
                        for (Job updatedJob : updatedJobs) {
                            if (job.getId().equals(updatedJob.getId())) {
                                job.updateDetails(updatedJob);
                            }
                        }
                    }

                    boolean areAllEccJobsFinished = areAllJobsFinished(computer.getEccJobs());
                    double progress = this.eccUtils.getPercentageComplete(computer, this.collectionEccProfile);

                    // Chooses which job's status the computer shows. The last job is used when all
                    // have ended, and the last job that is RUNNING, PAUSED or PAUSING takes
                    // priority. Otherwise the first job is used. Statuses [FINISHED, RUNNING,
                    // PENDING] give the second job, [FINISHED, FINISHED] the second, and [PENDING,
                    // PENDING] the first.
                    if (areAllEccJobsFinished) {
                        runningJob = computer.getEccJobs().get(computer.getEccJobs().size() - 1);
                    }

                    EnumSet<JobStatus> runningJobStatuses = EnumSet.of(JobStatus.RUNNING, JobStatus.PAUSED, JobStatus.PAUSING);
                    for (Job job : computer.getEccJobs()) {
                        if (runningJobStatuses.contains(job.getStatus())) {
                            runningJob = job;
                        }
                    }

                    if (runningJob == null) runningJob = computer.getEccJobs().get(0);

                    computer.setStatus(runningJob.getStatus());
                    computer.setTaskName(runningJob.getTaskType().toString());
                    computer.setPercentageComplete(progress);

                    // The dataset is created only once, in the first pass where a job is seen
                    // RUNNING or all jobs are finished.
                    if (computer.getDatasetId() == null && (isRunning(computer.getEccJobs()) || areAllEccJobsFinished)) {
                        onCollectionComputerStart(computer);
                    }
                    String collectionError = null;
                    // Once all jobs have ended the dataset decides what happens. If it cannot be
                    // loaded the collection is reported as cancelled, and if it is DELETED as
                    // deleted. Only ACTIVE_COLLECTION moves evidence; any other state does nothing
                    // this pass.
                    if (areAllEccJobsFinished) {
                        Dataset dataset = null;
                        try {
                            dataset = this.schedulerApplication.getDatasetResource().getDataset(computer.getDatasetId());
                        } catch (Exception e) {
                            LOGGER.error("Dataset with ID " + computer.getDatasetId() + " does not exist");
                        }
                        if (dataset != null) {
                            if (dataset.getState() != DatasetState.DELETED) {
                                if (dataset.getState() == DatasetState.ACTIVE_COLLECTION) {
                                    Path draftPath = this.datasetUtils.getDatasetDraftPath(dataset);
                                    for (Job job : computer.getEccJobs()) {
                                        Path evidencePath = this.eccUtils.resolveTaskDataPath(model, job, computer);

                                        if (evidencePath != null && evidencePath.toFile().exists()) {
                                            // The folder name is the 1-based job index, a hyphen,
                                            // the task description and a trailing path separator,
                                            // for example "2-<description>\" for the second job.
                                            String folderName = String.format("%s-%s", computer.getEccJobs().indexOf(job) + 1, job.getTaskType().getDescription()) + File.separator;
                                            // Each job's processed flag is stored by its index, so
                                            // a job already moved in an earlier pass is not moved
                                            // or indexed twice.
                                            if (!computer.getTaskStatus(computer.getEccJobs().indexOf(job))) {
                                                if (job.getTaskType() == TaskType.COLLECT || job.getTaskType() == TaskType.COLLECT_AND_DELETE) {
                                                    // File-safe jobs are moved first and then walked in
                                                    // the draft folder, because they have no per-file
                                                    // log. Other COLLECT jobs are indexed from the log
                                                    // before the move, since that step reads file sizes
                                                    // at the ECC destination.
                                                    if ((job.getTaskType() == TaskType.COLLECT || job.getTaskType() == TaskType.COLLECT_AND_DELETE) && this.eccUtils.isFileSafeJob(new File(job.getDestination()).getName())) {
                                                        moveEvidence(evidencePath, computer, computer.getEccJobs().indexOf(job), folderName);
                                                        model.addLog("Moved evidence into dataset " + dataset.getName() + " for computer " + computer.getName());
                                                        generateFileInfo(draftPath, job, computer, folderName);
                                                    } else {
                                                        generateFileInfo(draftPath, job, computer, folderName);
                                                        moveEvidence(evidencePath, computer, computer.getEccJobs().indexOf(job), folderName);
                                                        model.addLog("Moved evidence into dataset " + dataset.getName() + " for computer " + computer.getName());
                                                    }
                                                } else {
                                                    // Non-collect tasks such as survey, delete or
                                                    // relocate are moved first and then indexed by
                                                    // walking their folder in the draft path.
                                                    moveEvidence(evidencePath, computer, computer.getEccJobs().indexOf(job), folderName);
                                                    model.addLog("Moved evidence into dataset " + dataset.getName() + " for computer " + computer.getName());
                                                    generateFileInfo(draftPath, job, computer, folderName);
                                                }

                                                // Mark this task as processed
                                                model.getComputers().get(model.getComputers().indexOf(computer)).setTaskStatus(computer.getEccJobs().indexOf(job));
                                            }
                                        }
                                    }
                                    // A finalize failure is kept rather than thrown. The logs path
                                    // is then not rewritten, and the computer goes through the
                                    // error handler.
                                    Exception failedToFinalizeException = null;
                                    try {
                                        finalizeDataset(computer, "N/A");
                                    } catch (IOException e) {
                                        failedToFinalizeException = e;
                                    }

                                    if (model.getLogStrategy() == LogStrategy.INCLUDE && failedToFinalizeException == null) {
                                        String finalPath = this.datasetUtils.getDatasetFinalPath(dataset).toFile().getAbsolutePath();
                                        String eccBaseFolder = computer.getLogFolder().replace(draftPath.toFile().getAbsolutePath(), finalPath);
                                        computer.setLogFolder(eccBaseFolder);
                                    }

                                    if (failedToFinalizeException != null) {
                                        onCollectionComputerError(computer);
                                    }

                                    // With AD sync and agent removal on, LDAP computers are
                                    // finished only after their uninstall succeeds. Otherwise the
                                    // finish event fires now.
                                    if (this.collectionEccProfile.getSyncWithAd() != null && this.collectionEccProfile.getSyncWithAd() && this.collectionEccProfile.getRemoveAfterCollection() != null && this.collectionEccProfile.getRemoveAfterCollection() && computer.getPlatform() == ComputerPlatform.LDAP) {
                                        CmdClientCommand remoteTask = new CmdClientCommand(this.schedulerApplication, model, computer, ClientCommandMethod.UNINSTALL, model.getDataRepositoryId());
                                        this.remoteUninstallComputerFutures.put(computer.getId(), this.threadPool.submit(remoteTask));
                                    } else {
                                        onCollectionComputerFinish(computer);
                                    }
                                }
                            } else { collectionError = this.iu.getFormattedString("EccCollectionWorker.Error.DatasetDeleted", computer.getEccComputerName()); }
                        } else { collectionError = this.iu.getFormattedString("EccCollectionWorker.Error.CollectionCancelled", computer.getEccComputerName()); }
                    }
                    // Computers that are neither FAILED nor carrying a dataset error are done for
                    // this pass; the rest have their errors collected.
                    if (computer.getStatus() != JobStatus.FAILED && collectionError == null) {
                        continue;
                    }
                    try {
                        if (computer.getErrors() == null) computer.setErrors(new ArrayList<>());

                        // A dataset error replaces any existing errors with that single message
                        // and fails the computer.
                        if (collectionError != null) {
                            computer.setErrors(new ArrayList<>());
                            computer.appendError(collectionError);
                            computer.setStatus(JobStatus.FAILED);
                            this.trackCollectionTargetUtilization(computer);
                            continue;
                        }

                        // Copies ECC's failed-log entries for every job into the computer's
                        // errors, as in onCollectionComputerError. Fetch failures are logged at
                        // info level and ignored.
                        List<Log> errors = null;
                        if (computer.getEccJobs().size() == 1) {
                            errors = this.client.getFailedLogsForJobId(computer.getEccJobs().get(0).getId());
                        } else if (computer.getEccJobs().size() > 1) {
                            errors = new ArrayList<>();
                            for (Job job : computer.getEccJobs()) {
                                errors.addAll(this.client.getFailedLogsForJobId(job.getId()));
                            }
                        }
                        if (errors != null) {
                            for (Log l : errors) {
                                computer.getErrors().add(l.getDate() + " " + l.getDescription());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.info("No error logs exist for", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to get job info", e);
        }

        // Update status of uninstalling agents
        if (this.remoteUninstallComputerFutures != null && this.remoteUninstallComputerFutures.size() > 0) {
            try {
                for (Map.Entry<String, Future<EccComputerDetails>> uninstallEntry : this.remoteUninstallComputerFutures.entrySet()) {
                    Future<EccComputerDetails> clientUninstaller = uninstallEntry.getValue();
                    if (clientUninstaller.isDone()) {
                        EccComputerDetails computer;
                        try {
                            computer = clientUninstaller.get();
                        } catch (Exception e) {
                            LOGGER.error("Failed to uninstall client", e);
                            this.remoteUninstallComputerFutures.remove(uninstallEntry.getKey());
                            failComputer(model, uninstallEntry.getKey(), "Unable to uninstall client");
                            continue;
                        }
                        this.remoteUninstallComputerFutures.remove(computer.getId());

                        if (computer.getStatus() != JobStatus.FINISHED) {
                            this.failingUninstallComputerIds.add(computer.getId());
                            this.failedUninstallCount.set(this.failingUninstallComputerIds.size());
                            computer.setHasWarning(true);

                            if (DateTime.now(DateTimeZone.UTC).getMillis() < computer.getCommandTimeout() && this.collectionEccProfile.getRetryCommand()) {
                                model.addLog("Failed to uninstall client from computer " + computer.getName() + ", retrying...");
                                computer.appendWarning("Unable to uninstall client, retrying...");

                                CmdClientCommand remoteTask = new CmdClientCommand(this.schedulerApplication, model, computer, ClientCommandMethod.UNINSTALL, model.getDataRepositoryId());
                                this.remoteUninstallComputerFutures.put(computer.getId(), this.threadPool.submit(remoteTask));
                            } else {
                                computer.setStatus(JobStatus.FAILED);
                                this.trackCollectionTargetUtilization(computer);
                                computer.appendError("Unable to uninstall client, timeout after 10 days");
                                model.addLog("Failed to uninstall client from computer " + computer.getName());
                            }
                        } else {
                            computer.setHasWarning(false);
                            computer.clearWarnings();
                            computer.clearErrors();
                            if (this.failingUninstallComputerIds.remove(computer.getId())) {
                                this.failedUninstallCount.decrementAndGet();
                            }
                            computer.setPercentageComplete(this.eccUtils.getPercentageComplete(computer, this.collectionEccProfile));
                            onCollectionComputerFinish(computer);
                        }
                        for (int i = 0; i < model.getComputers().size(); i++) {
                            if (model.getComputers().get(i).getId().equals(computer.getId())) {
                                model.getComputers().set(i, computer);
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                LOGGER.error("Unable to determine if agent was removed");
            }
        }
        // The finished flag is recomputed from the computers on every pass, then the state is
        // saved.
        model.setFinished(model.areAllComputersFinished());
        this.model = model;
        updateState();
    }

    @Override
    public boolean isCollectionFinished() {
        // Reports the collection finished only when it has computers and either all of them
        // FAILED, or no uninstall is pending and each one is FINISHED, CANCELLED or FAILED. A null
        // or empty computer list never counts as finished.
        EccCollection collection = (EccCollection) this.model;
        if (collection.getComputers() == null) {
            return false;
        }
        if (collection.getComputers().size() == 0) return false;

        int failedComputerCount = 0;
        for (ComputerDetails computer : collection.getComputers()) {
            if (computer.getStatus() == JobStatus.FAILED) failedComputerCount++;
        }
        // When every computer failed, the collection ends even if uninstall tasks are still
        // pending.
        if (failedComputerCount == collection.getComputers().size()) return true;

        if (this.remoteUninstallComputerFutures != null && this.remoteUninstallComputerFutures.size() > 0) return false;
        for (ComputerDetails computerDetails : collection.getComputers()) {
            EccComputerDetails computer = (EccComputerDetails) computerDetails;
            JobStatus status = computer.getStatus();
            if (status == JobStatus.UNINSTALLING_CLIENT) { return false; }
            if (!EnumSet.of(JobStatus.FINISHED, JobStatus.CANCELLED, JobStatus.FAILED).contains(status)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onCollectionFinished() {
        EccCollection model = (EccCollection) this.model;

        for (ComputerDetails computerDetails : model.getComputers()) {
            EccComputerDetails computer = (EccComputerDetails) computerDetails;

            if (computer.getRemoteLogs() != null && computer.getRemoteLogs().size() > 0) {
                Dataset dataset = this.schedulerApplication.getDatasetResource().getDataset(computer.getDatasetId());

                Path datasetDirectory = this.datasetUtils.getDatasetPath(dataset);
                Path logsDir = datasetDirectory.resolve("Logs");
                Path remoteLogsDirectory = logsDir.resolve("Remote Logs");
                try {
                    if (!logsDir.toFile().exists()) { logsDir = java.nio.file.Files.createDirectory(logsDir); }
                    if (!remoteLogsDirectory.toFile().exists()) { remoteLogsDirectory = java.nio.file.Files.createDirectory(remoteLogsDirectory); }

                    // Only logs that moved successfully are kept; a log that fails to move is
                    // logged and dropped from the computer's list.
                    Set<String> logPaths = new HashSet<>();
                    for (String logPath : computer.getRemoteLogs()) {
                        try {
                            Path src = Paths.get(logPath);
                            Path dest = remoteLogsDirectory.resolve(src.toFile().getName());
                            java.nio.file.Files.move(src, dest);
                            logPaths.add(dest.toFile().getAbsolutePath());
                        } catch (Exception e) {
                            LOGGER.error("Unable to move log " + logPath);
                        }
                    }
                    computer.setRemoteLogs(logPaths);
                } catch (IOException e) {
                    LOGGER.error("Unable to move remote logs to " + remoteLogsDirectory.toString());
                }
            }
        }

        DataRepository repo = this.schedulerApplication.getDataRepositoryResource().getDataRepository(model.getDataRepositoryId());
        if (repo != null) {
            Path collectionLog = Paths.get(repo.getPath(), "Collection-" + model.getId().substring(0, 8));
            if (collectionLog.toFile().exists()) {
                try {
                    // Files.delete removes only empty directories. A non-empty "Logs" or
                    // collection folder raises an IOException, which is logged and added to the
                    // collection log.
                    java.nio.file.Files.delete(collectionLog.resolve("Logs"));
                    java.nio.file.Files.delete(collectionLog);
                } catch (IOException e) {
                    LOGGER.error("Unable to delete collection log directory " + collectionLog.toString(), e);
                    model.addLog("Unable to delete collection log directory " + collectionLog.toString() + " " + e.getMessage());
                }
            }
        }
        try {
            // Unlike the deletes above, this removes the working folder with all its contents.
            org.apache.commons.io.FileUtils.deleteDirectory(new File(model.getEccBaseFolder()));
        } catch (IOException e) {
            LOGGER.error("Unable to delete directory " + model.getEccBaseFolder(), e);
        }
        // shutdown accepts no new tasks but lets running install or uninstall commands complete.
        if (this.threadPool != null) {
            this.threadPool.shutdown();
        }
        model.setFinished(true);
        this.model = model;
        updateState();
    }

    @Override
    public JobStatus updateCollectionStatus() {
        if (this.failedInstallCount != null && this.failedInstallCount.get() > 0) {
            this.model.setWarning("Unable to deploy agent on " + this.failedInstallCount.get() + " computers.");
            return JobStatus.RUNNING_WITH_WARNINGS;
        }
        if (this.failedUninstallCount != null && this.failedUninstallCount.get() > 0) {
            this.model.setWarning("Unable to remove agent from " + this.failedUninstallCount.get() + " computers.");
            return JobStatus.RUNNING_WITH_WARNINGS;
        }
        return null;
    }
}
