/*
 * Imports utilization data that was left as JSON files on disk into the scheduler's database.
 * loadUtilizationRecords passes each parsed file whole to the utilization resource as the system
 * user. loadOfflineUtilization writes the data itself through the v2 DAO: jobs with their setup
 * activities first, then OCR volumes and event epochs derived from operations, then sessions,
 * operations and mime type volumes, then upserts of the remaining entities. Both methods scan one
 * fixed directory per OS recursively and handle each file in its own try block, so a file that
 * fails to parse only logs a warning. Each processed file is renamed so that later scans skip it.
 */
package com.selmevik.scheduler.persistance;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevik.automate.utils.models.api.utilization.ImportResults;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.utilization.Activity;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.NuixCaseStat;
import com.selmevik.automate.utils.utilization.NuixCaseStats;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.general.FrequentLogUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.persistance.utilizationv2.UtilizationDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

public class OfflineUtilizationPersistance {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OfflineUtilizationPersistance.class);
    /**
     * The application passed in, used by loadOfflineUtilization for configuration, licence info,
     * the DAO and the user resource; loadUtilizationRecords reaches the application through the
     * static getInstance instead.
     */
    private SchedulerApplication schedulerApplication;
    public OfflineUtilizationPersistance(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * If the directory does not exist, nothing is read and the method just returns after logging
     * the scan.
     */
    public void loadUtilizationRecords() throws IOException {
        File baseDirectory;
        if(SchedulerConfiguration.getOsWindows()) {
            // The directory depends only on the OS flag, so this method always reads one fixed
            // location per platform and configuration cannot point it elsewhere.
            baseDirectory = new File(System.getenv("PROGRAMDATA") + "\\Selmevik\\Automate\\Scheduler\\utilizationRecords");
        } else {
            baseDirectory  = new File("/etc/selmevik/automate/scheduler/utilizationRecords");
        }

        LOGGER.info("Scanning for utilization records in " + baseDirectory);
        if(baseDirectory.exists()) {
            // Recursive search that matches only files ending in .json. Renamed files no longer
            // match, which is what keeps a file from being imported twice.
            Collection<File> files = FileUtils.listFiles(baseDirectory, new String[]{"json"}, true);
            for(File file : files) {
                LOGGER.info("Processing offline utilization from " + file.getAbsolutePath());
                // Unknown properties are ignored, so a file that carries fields the model lacks
                // still deserializes instead of failing as a whole.
                ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    String fileContents = com.selmevik.automate.utils.utils.general.FileUtils.readFileWithAutodetectEncoding(file);
                    UtilizationRecords utilizationRecords = mapper.readValue(fileContents, UtilizationRecords.class);
                    // The import is handed over whole. The result reports how many records were
                    // new and how many were already present, as the next line logs.
                    ImportResults result = SchedulerApplication.getInstance().getUtilizationResource().handleUtilizationRecords(utilizationRecords, BuiltInPrincipalIdentifiers.SYSTEM_USER.toString());
                    LOGGER.info("Processed " + result.newRecords + " new records, " + result.getExistingRecords() + " existing records");
                    // The rename happens only after a successful import, so a file whose read or
                    // parse threw IOException keeps its .json name and is tried again on the next
                    // scan. Example: records.json becomes records.json.<UTC millis>.disabled.
                    file.renameTo(new File(file.getAbsolutePath() + "." + DateTime.now(DateTimeZone.UTC).getMillis() + ".disabled"));
                } catch (IOException e) {
                    // Only IOException is caught per file, so any runtime exception from the
                    // import leaves the loop and the remaining files are not processed.
                    LOGGER.warn("Cannot parse file " + file, e);
                }
            }
        }
    }

    /**
     * Runs the import stage by stage. Jobs and activities come first, then in-place OCR volume and
     * epoch fixes on the model's sessions and operations, then sessions, operations and mime type
     * volumes, then upserts of cases, case stats, clients, users, matters, servers, engines,
     * resource pools, licence and organization.
     */
    public void loadOfflineUtilization() throws IOException {
        File baseDirectory;
        if(SchedulerConfiguration.getOsWindows()) {
            baseDirectory = new File(System.getenv("PROGRAMDATA") + "\\Selmevik\\Automate\\Scheduler\\offlineUtilization");
        } else {
            baseDirectory  = new File("/etc/selmevik/automate/scheduler/offlineUtilization");
        }

        LOGGER.info("Scanning for offline utilization stats in " + baseDirectory);
        if(baseDirectory.exists()) {
            schedulerApplication.getLicenceUtils().getLicenceInfo();
            Collection<File> files = FileUtils.listFiles(baseDirectory, new String[]{"json"}, true);
            for(File file : files) {
                LOGGER.info("Processing offline utilization from " + file.getAbsolutePath());
                ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                try {
                    // The DAO is fetched inside the try for each file, and that one DAO serves
                    // every stage for the file.
                    UtilizationDao utilization = schedulerApplication.forceGetUtilizationDaoV2();
                    String fileContents = com.selmevik.automate.utils.utils.general.FileUtils.readFileWithAutodetectEncoding(file);
                    // One file holds the whole offline model. Every later stage reads its lists,
                    // and some stages change session and operation objects in place before those
                    // objects are stored.
                    OfflineUtilizationModel utilizationModel = mapper.readValue(fileContents, OfflineUtilizationModel.class);

                    // Jobs named exactly "Automated (Selmevik)" are skipped only when the exclusion
                    // setting is on. Their IDs are kept so that their sessions and operations are
                    // skipped too.
                    Set<String> automatedJobIds = new HashSet<>();
                    LOGGER.info("Importing Jobs");
                    int processCount = 0;
                    // Holds the IDs already in the database. Each new job's ID is added as the job
                    // is queued, so a job that appears twice in the file goes to the update list
                    // instead of being inserted twice.
                    Set<String> existingJobIds = utilization.getJobIds();
                    List<Job> newJobs = new ArrayList<>();
                    List<Job> existingJobs = new ArrayList<>();
                    Set<Activity> existingActivities = new HashSet<>();
                    // Copying the stored activities into a HashSet lets add report whether an
                    // activity is already known. This depends on how Activity defines equality.
                    existingActivities.addAll(utilization.getActivites());
                    List<Activity> newActivities = new ArrayList<>();
                    for(Job job : utilizationModel.getJobs()) {
                        FrequentLogUtils.info("Importing job " + processCount + " of " + utilizationModel.getJobs().size());
                        // The exclusion setting is checked for each job. When it is off,
                        // automatedJobIds stays empty and nothing is skipped in the session and
                        // operation stages.
                        if(schedulerApplication.getConfiguration().getExcludeAutomatedOfflineUtilizationData() && job.getJobName().equals("Automated (Selmevik)")) {
                            automatedJobIds.add(job.getJobId());
                        } else if(existingJobIds.contains(job.getJobId())) {
                            existingJobs.add(job);
                        } else {
                            newJobs.add(job);
                            existingJobIds.add(job.getJobId());
                        }
                        // Runs for every job that has a submission epoch, including jobs just
                        // skipped as automated. The setup activity spans one epoch unit keyed by
                        // the job ID: submission 5000 gives start 5000 and last 5001.
                        if(job.getJobSubmissionEpoch() != null) {
                            ActivityDetails jobSetupActivity = new ActivityDetails();
                            jobSetupActivity.setStartEpoch(job.getJobSubmissionEpoch());
                            jobSetupActivity.setLastEpoch(job.getJobSubmissionEpoch() + 1);
                            jobSetupActivity.setMatterId(job.getMatterId());
                            jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
                            jobSetupActivity.setUserId(job.getJobSubmittedByUserId());
                            jobSetupActivity.setActivityKey(job.getJobId());
                            // The user resource expands the details into a list of Activity
                            // objects. Only those not already stored, and not queued from an
                            // earlier job in this file, go into newActivities.
                            List<Activity> activities = schedulerApplication.getUserResource().getActivitiesFromActivityDetails(jobSetupActivity);
                            for(Activity activity : activities) {
                                boolean activityIsNew = existingActivities.add(activity);
                                if(activityIsNew) {
                                    newActivities.add(activity);
                                }
                            }
                        }
                        processCount++;
                    }

                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newJobs.size() + " new Jobs");
                    // Jobs are written before the activities and before the existing-job update;
                    // no later stage touches jobs again.
                    utilization.addJobs(newJobs);
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newActivities.size() + " new Activities");
                    utilization.addActivities(newActivities);
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Updating " + existingJobs.size() + " existing Jobs");
                    utilization.updateJobs(existingJobs);
                    if(automatedJobIds.size() > 0) {
                        LOGGER.info("Skipped " + automatedJobIds.size() + " Selmevik Jobs");
                    }

                    // Groups operations by session and orders them by execution position through
                    // the TreeMap. If two operations in one session share a position, only the
                    // later one is kept here, but both are still imported later from the model's
                    // list.
                    Map<String, SortedMap<Integer, Operation>> sessionsOperations = new HashMap<>();
                    // A running OCR byte total for each session, copied later onto sessions that
                    // report none.
                    Map<String, AtomicLong> sessionOcrVolumes = new HashMap<>();
                    processCount = 0;
                    for(Operation operation : utilizationModel.getOperations()) {
                        FrequentLogUtils.info("Processing operation " + processCount + " of " + utilizationModel.getOperations().size());
                        String sessionId = operation.getSessionId();
                        // An operation counts as OCR by its type, or by "ocr" appearing anywhere
                        // in its name in any case. Example: one OCR operation with mime volumes of
                        // 100 and 50 and another with no mime volumes but an audited size of 30
                        // give the session a total of 180.
                        if(operation.getOperationType().equals(OperationType.OCR) || operation.getOperationName().toLowerCase().contains("ocr")) {
                            AtomicLong previousOcrVolume = sessionOcrVolumes.get(sessionId);
                            if(previousOcrVolume == null) {
                                previousOcrVolume = new AtomicLong(0L);
                            }
                            sessionOcrVolumes.put(sessionId, previousOcrVolume);
                            // When mime volumes are present, only their audited sizes are added
                            // and the operation's own audited size is ignored.
                            if(operation.getMimeTypeVolumes() != null) {
                                for(MimeTypeVolume mimeTypeVolume : operation.getMimeTypeVolumes()) {
                                    previousOcrVolume.addAndGet(mimeTypeVolume.getAuditedSize());
                                }
                            } else {
                                previousOcrVolume.addAndGet(operation.getAuditedSize());
                            }
                        }
                        SortedMap<Integer, Operation> sessionOperations = sessionsOperations.get(sessionId);
                        if(sessionOperations == null) {
                            sessionOperations = new TreeMap<>();
                            sessionsOperations.put(sessionId, sessionOperations);
                        }
                        sessionOperations.put(operation.getOperationExecutionPosition(), operation);
                        processCount++;
                    }

                    processCount = 0;
                    for(Session session : utilizationModel.getSessions()) {
                        FrequentLogUtils.info("Processing session " + processCount + " of " + utilizationModel.getSessions().size());
                        // A session keeps its own OCR volume unless that volume is exactly zero
                        // and some OCR operation was seen for it.
                        if(session.getVolumeOcred() == 0L && sessionOcrVolumes.containsKey(session.getSessionId())) {
                            session.setVolumeOcred(sessionOcrVolumes.get(session.getSessionId()).get());
                        }
                        Operation lastOperation = null;
                        Map<Integer, Operation> sessionOperations = sessionsOperations.get(session.getSessionId());
                        // A session with no operations in the file keeps its end epoch unchanged.
                        if(sessionOperations == null) {
                            continue;
                        }
                        // Walks the operations in position order and sets each one's next-event
                        // epoch to the start of the operation after it. Starts of 10, 20 and 35
                        // give the first two operations next-event epochs of 20 and 35.
                        for(Map.Entry<Integer, Operation> entry : sessionOperations.entrySet()) {
                            Operation operation = entry.getValue();
                            if(lastOperation != null) {
                                lastOperation.setOperationNextEventEpoch(operation.getOperationStartEpoch());
                            }
                            lastOperation = operation;
                        }

                        if(lastOperation != null) {
                            // The last operation's next event and the session end both become the
                            // latest of three values: that operation's end, its current next-event
                            // epoch and the session end. An end of 40, a next-event epoch of 0 and
                            // a session end of 38 give 40 for both.
                            long operationNextEventEpoch = Math.max(lastOperation.getOperationEndEpoch(), lastOperation.getOperationNextEventEpoch());
                            operationNextEventEpoch = Math.max(operationNextEventEpoch, session.getSessionEndEpoch());
                            lastOperation.setOperationNextEventEpoch(operationNextEventEpoch);
                            session.setSessionEndEpoch(operationNextEventEpoch);
                        }
                        processCount++;
                    }

                    // This runs after the epoch and OCR fixes above, so the sessions stored here
                    // carry the adjusted end epochs and volumes.
                    Set<String> existingSessionIds = utilization.getSessionIds();
                    List<Session> newSessions = new ArrayList<>();
                    List<Session> existingSessions = new ArrayList<>();
                    processCount = 0;
                    Set<String> automatedSessionIds = new HashSet<>();
                    LOGGER.info("Importing Sessions");
                    for(Session session : utilizationModel.getSessions()) {
                        FrequentLogUtils.info("Importing session " + processCount + " of " + utilizationModel.getSessions().size());
                        // Sessions of skipped automated jobs are recorded so that their operations
                        // can be skipped in the next stage. This set must be complete before that
                        // loop runs.
                        if(automatedJobIds.contains(session.getJobId())) {
                            automatedSessionIds.add(session.getSessionId());
                        } else if(existingSessionIds.contains(session.getSessionId())) {
                            existingSessions.add(session);
                        } else {
                            newSessions.add(session);
                            existingSessionIds.add(session.getSessionId());
                        }
                        processCount++;
                    }
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newSessions.size() + " new Sessions");
                    utilization.addSessions(newSessions);
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Updating " + existingSessions.size() + " existing Sessions");
                    utilization.updateSessions(existingSessions);
                    if(automatedSessionIds.size() > 0) {
                        LOGGER.info("Skipped " + automatedSessionIds.size() + " Selmevik Sessions");
                    }

                    Set<String> existingOperationIds = utilization.getOperationIds();
                    // Keyed by operation ID, so an operation repeated within the file is inserted
                    // once and the last copy wins.
                    Map<String, Operation> newOperations = new HashMap<>();
                    int existingOperationsCount = 0;
                    Set<String> existingMimeTypesOperations = utilization.getMimeTypeOperationIds();
                    Map<String, MimeTypeVolume> newMimeTypeVolumes = new HashMap<>();

                    Set<String> automatedOperations = new HashSet<>();
                    for(Operation operation : utilizationModel.getOperations()) {
                        if(automatedSessionIds.contains(operation.getSessionId())) {
                            automatedOperations.add(operation.getOperationId());
                            continue;
                        }
                        // Operations already stored are only counted, never updated, unlike jobs
                        // and sessions. The new operations are stored carrying the next-event
                        // epochs set earlier.
                        if(!existingOperationIds.contains(operation.getOperationId())) {
                            newOperations.put(operation.getOperationId(), operation);
                            // Mime volumes are queued only for new operations that have no stored
                            // mime rows yet and that carry a volume list.
                            if(!existingMimeTypesOperations.contains(operation.getOperationId()) && operation.getMimeTypeVolumes() != null) {
                                for(MimeTypeVolume mimeTypeVolume : operation.getMimeTypeVolumes()) {
                                    // The key joins the operation ID and the mime type ID with no
                                    // separator, so a mime type repeated within one operation is
                                    // queued once.
                                    newMimeTypeVolumes.put(operation.getOperationId() + mimeTypeVolume.getMimeTypeId(), mimeTypeVolume);
                                }
                            }
                        } else {
                            existingOperationsCount++;
                        }
                    }

                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newOperations.size() + " new Operations");
                    utilization.addOperations(newOperations.values());
                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Skipped " + existingOperationsCount + " existing Operations");
                    if(automatedOperations.size() > 0) {
                        LOGGER.info("Skipped " + automatedOperations.size() + " Selmevik Operations");
                    }

                    FrequentLogUtils.resetLastTimestamp();
                    FrequentLogUtils.info("Importing " + newMimeTypeVolumes.size() + " new MimeType Volumes");
                    utilization.addMimeTypeVolumes(newMimeTypeVolumes.values());

                    for(NuixCase nuixCase : utilizationModel.getNuixCases()) {
                        try {
                            // Upsert pattern used for every remaining entity: try an insert and,
                            // if the statement fails, update instead. A failure of the update
                            // itself is not caught here.
                            utilization.addNuixCase(nuixCase);
                        } catch(StatementException e) {
                            utilization.updateNuixCase(nuixCase);
                        }
                    }

                    LOGGER.info("Importing Nuix Case Stats");
                    for(NuixCaseStats nuixCaseStats : utilizationModel.getNuixCasesStats()) {
                        // A stats group with no stat list is skipped.
                        if(nuixCaseStats.getNuixCaseStats() != null) {
                            for(NuixCaseStat nuixCaseStat : nuixCaseStats.getNuixCaseStats()){
                                try {
                                    utilization.addNuixCaseStat(nuixCaseStat);
                                } catch(StatementException e) {
                                    utilization.updateNuixCaseStat(nuixCaseStat);
                                }
                            }
                        }
                    }

                    LOGGER.info("Importing " + utilizationModel.getClients().size() + " Clients");
                    for(Client client: utilizationModel.getClients()) {
                        try {
                            utilization.addClient(client);
                        } catch(StatementException e) {
                            utilization.updateClient(client);
                        }
                    }

                    LOGGER.info("Importing " + utilizationModel.getUsers().size() + " Users");
                    for(User user: utilizationModel.getUsers()) {
                        try {
                            utilization.addUser(user);
                        } catch(StatementException e) {
                            utilization.updateUser(user);
                        }
                    }

                    LOGGER.info("Importing " + utilizationModel.getMatters().size() + " Matters");
                    for(Matter matter: utilizationModel.getMatters()) {
                        try {
                            utilization.addMatter(matter);
                        } catch(StatementException e) {
                            utilization.updateMatter(matter);
                        }
                    }

                    LOGGER.info("Importing " + utilizationModel.getServers().size() + " Servers");
                    for(Server server: utilizationModel.getServers()) {
                        try {
                            utilization.addServer(server);
                        } catch(StatementException e) {
                            utilization.updateServer(server);
                        }
                    }

                    LOGGER.info("Importing " + utilizationModel.getEngines().size() + " Engines");
                    for(Engine engine: utilizationModel.getEngines()) {
                        try {
                            utilization.addEngine(engine);
                        } catch(StatementException e) {
                            utilization.updateEngine(engine);
                        }
                    }

                    LOGGER.info("Importing " + utilizationModel.getResourcePools().size() + " ResourcePools");
                    for(ResourcePool resourcePool: utilizationModel.getResourcePools()) {
                        try {
                            utilization.addResourcePool(resourcePool);
                        } catch(StatementException e) {
                            utilization.updateResourcePool(resourcePool);
                        }
                    }

                    LOGGER.info("Importing Licenses");
                    // Licence and organization are single optional objects, not lists, so null
                    // means there is nothing to import.
                    if(utilizationModel.getLicense() != null) {
                        try {
                            utilization.addLicense(utilizationModel.getLicense());
                        } catch(StatementException e) {
                            utilization.updateLicense(utilizationModel.getLicense());
                        }
                    }

                    LOGGER.info("Importing Organizations");
                    if(utilizationModel.getOrganization() != null) {
                        try {
                            utilization.addOrganization(utilizationModel.getOrganization());
                        } catch(StatementException e) {
                            utilization.updateOrganization(utilizationModel.getOrganization());
                        }
                    }

                    LOGGER.info("Processed " + utilizationModel.getSessions().size() + " sessions");
                    // This is reached only after every stage above. A file that fails partway with
                    // IOException keeps its name and is read again on the next scan, where the ID
                    // checks and upserts meet the rows already written.
                    file.renameTo(new File(file.getAbsolutePath() + "." + DateTime.now(DateTimeZone.UTC).getMillis() + ".disabled"));
                } catch (IOException e) {
                    LOGGER.warn("Cannot parse file " + file, e);
                }
            }
        }
    }
}
