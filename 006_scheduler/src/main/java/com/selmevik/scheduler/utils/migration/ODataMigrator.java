/*
 * Copies utilization records from the v1 tables into the v2 store, then drops the v1 tables.
 * migrateV1IfExists probes the v1 DAO, runs migrateFromV1, and calls deleteV1Data only if the
 * migration returned without throwing. migrateFromV1 reads each v1 table in turn, builds v2 model
 * objects in memory and writes them through the v2 DAO. For most entity kinds it first splits the
 * rows into those whose ids are new to v2 and those already there. Order matters: maps filled
 * early (job parameters, batch volumes, batches per job, engine-to-server, batch-to-operation) are
 * read by later stages, and v1 batches become v2 sessions and operations while jobs are scanned.
 */
package com.selmevik.scheduler.utils.migration;

import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utilization.Priority;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchMimeTypesUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.CaseUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ClientUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.EngineUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.JobParametersUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.JobUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.MatterUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ResourcePoolUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ServerUtilizationModel;
import com.selmevik.automate.utils.utils.SerializedOperationUtils;
import com.selmevik.automate.utils.utils.general.FrequentLogUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.utilizationv1.UtilizationDao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * Stateless holder of static migration routines. Each method takes only the v1 DAO as its
 * argument, and the v2 DAO is fetched from the application singleton inside migrateFromV1.
 */
public class ODataMigrator {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ODataMigrator.class);
    private static transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Entry point; a null DAO does nothing. Locking on the DAO instance means two callers sharing
     * one DAO run one after the other, so the second starts only after the first has finished its
     * migration and table drops.
     */
    public static void migrateV1IfExists(UtilizationDao utilizationV1) {
        if (utilizationV1 != null) {
            synchronized (utilizationV1) {
                // Check if table exists
                try {
                    // Cheap probe of the v1 job table. A StatementException here is taken to mean
                    // there is no v1 data to migrate, and the method returns without logging
                    // anything.
                    utilizationV1.getJobIds();
                } catch (StatementException e) {
                    return;
                }

                // Migrate from OData v1
                try {
                    // Deletion follows only a migration that returned normally. Any exception
                    // skips it, leaves the v1 tables in place for a later attempt, and is logged
                    // as a warning without the exception itself.
                    migrateFromV1(utilizationV1);
                    deleteV1Data(utilizationV1);
                    LOGGER.info("Finished migrating v1 utilization data");
                } catch (Exception e) {
                    LOGGER.warn("Cannot migrate Utilization v1 data");
                }
            }
        }
    }

    /**
     * Drops every v1 table, each in its own try block so that one failing drop does not stop the
     * remaining drops; failures are swallowed without logging.
     */
    private static void deleteV1Data(UtilizationDao utilizationV1) {
        LOGGER.info("Removing v1 utilization data");
        try {
            utilizationV1.deleteBatchInfoTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteBatchTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteCaseInfoTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteClientsTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteEngineTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteJobParametersTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteJobTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteMattersTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteMimeTypeTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteResourcePoolTable();
        } catch (Exception e) {
            // Ignore
        }
        try {
            utilizationV1.deleteServerTable();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Runs the stages in a fixed order: cases, servers, job parameters, batches, batch-info sizes,
     * then the job scan that builds jobs, users, sessions and operations. After that come the bulk
     * writes of jobs, operations and sessions, a second batch-info pass for mime type volumes, and
     * finally engines, resource pools, matters and clients. Everything is read into memory first,
     * so the cost grows with the size of the v1 tables.
     */
    private static void migrateFromV1(UtilizationDao utilizationV1) {
        LOGGER.info("Migrating v1 utilization");
        // The v2 DAO comes from the application singleton; all writes in this method go through
        // it.
        com.selmevik.scheduler.persistance.utilizationv2.UtilizationDao utilizationV2 =
                SchedulerApplication.getInstance().getUtilizationDaoV2(true);
        // Migrate cases
        LOGGER.info("Migrating v1 utilization - Cases");
        // Cases are split against the ids already stored in v2. Unseen ids are inserted in bulk
        // and known ones are updated, so a rerun refreshes their name and location. Because the
        // maps are keyed by case id, a case id repeated in v1 keeps only its last row.
        Set<String> existingCaseIds = utilizationV2.getNuixCaseIds();
        Map<String, NuixCase> newCases = new HashMap<>();
        Map<String, NuixCase> existingCases = new HashMap<>();
        List<CaseUtilizationModel> cases = utilizationV1.getCases();
        for (CaseUtilizationModel caseV1 : cases) {
            NuixCase nuixCase = new NuixCase();
            nuixCase.setNuixCaseName(caseV1.getCaseName());
            nuixCase.setNuixCaseLocation(caseV1.getCaseLocation());
            nuixCase.setNuixCaseId(caseV1.getCaseId());
            if (!existingCaseIds.contains(nuixCase.getNuixCaseId())) {
                newCases.put(nuixCase.getNuixCaseId(), nuixCase);
            } else {
                existingCases.put(nuixCase.getNuixCaseId(), nuixCase);
            }
        }
        // The timestamp is reset before each summary message. The same utility also emits the
        // per-item progress lines in the job and batch-info loops.
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newCases.size() + " new Cases");
        utilizationV2.addNuixCases(newCases.values());
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + existingCases.size() + " existing Cases");
        utilizationV2.updateNuixCases(existingCases.values());
        // Migrate servers
        LOGGER.info("Migrating v1 utilization - Servers");
        List<ServerUtilizationModel> servers = utilizationV1.getServers();
        for (ServerUtilizationModel serverV1 : servers) {
            Server server = new Server();
            server.setServerName(serverV1.getServerName());
            server.setServerId(serverV1.getServerId());
            // The insert is tried first and falls back to update when it throws a
            // StatementException, which gives per-row upsert behaviour. Users, engines and
            // resource pools follow the same pattern.
            try {
                utilizationV2.addServer(server);
            } catch (StatementException e) {
                utilizationV2.updateServer(server);
            }
        }
        LOGGER.info("Migrated v1 utilization - " + servers.size() + " Servers");
        // This map is filled during the job scan and read only when engines are migrated near the
        // end, so the engine stage has to stay after the job loop.
        Map<String, String> engineIdsToServerIds = new HashMap<>();
        // Retrieve job parameters
        LOGGER.info("Migrating v1 utilization - Job Parameters");
        Map<String, Map<String, String>> jobsParametersV2 = new HashMap<>();
        List<JobParametersUtilizationModel> jobParametersV1 = utilizationV1.getJobParameters();
        // Parameter rows are grouped per job id, creating the inner map on first sight. For rows
        // (J1, a, 1), (J1, b, 2) and (J1, a, 3), J1 maps to {a=3, b=2}, because a repeated name
        // keeps the later value.
        for (JobParametersUtilizationModel jobParameterV1 : jobParametersV1) {
            Map<String, String> jobParametersV2 = jobsParametersV2.get(jobParameterV1.getJobId());
            if (jobParametersV2 == null) {
                jobParametersV2 = new HashMap<>();
                jobsParametersV2.put(jobParameterV1.getJobId(), jobParametersV2);
            }
            jobParametersV2.put(jobParameterV1.getParameterName(), jobParameterV1.getParameterValue());
        }
        LOGGER.info("Migrated v1 utilization - " + jobParametersV1.size() + " Job Parameters");
        // Calculate batch infos total size
        Map<String, Long> batchIdsVolume = new HashMap<>();
        // Calculate batch infos total size and load relevant batches
        LOGGER.info("Migrating v1 utilization - Batches");
        Map<String, List<BatchUtilizationModel>> jobsBatchesV1 = new HashMap<>();
        List<BatchUtilizationModel> batchesV1 = utilizationV1.getBatches();
        // Every batch is seeded with a volume of 0. This guarantees that the per-type volume
        // lookups in the job loop find a value even when a batch has no batch-info rows.
        for (BatchUtilizationModel batchV1 : batchesV1) {
            batchIdsVolume.put(batchV1.getBatchId(), 0L);
            // Batches are grouped by job id so the job loop can fetch them all at once.
            List<BatchUtilizationModel> jobBatchesV1 = jobsBatchesV1.get(batchV1.getJobId());
            if (jobBatchesV1 == null) {
                jobBatchesV1 = new ArrayList<>();
                jobsBatchesV1.put(batchV1.getJobId(), jobBatchesV1);
            }
            jobBatchesV1.add(batchV1);
        }
        LOGGER.info("Migrated v1 utilization - " + batchesV1.size() + " Batches");
        // Maps each batch id to the v2 operation id created for it. The job loop fills it and the
        // second batch-info pass reads it, which is why that pass cannot run earlier.
        Map<String, String> batchIdsToOperationIds = new HashMap<>();
        // Calculate batch infos total size
        LOGGER.info("Migrating v1 utilization - Batch Infos 1/2");
        List<BatchMimeTypesUtilizationModel> batchesInfo = utilizationV1.getBatchesInfo();
        // The first pass sums audited sizes per batch. For example, rows of 100 and 250 for batch
        // B give B a volume of 350. A row whose batch is missing from the batch table still gets
        // an entry here, but no operation is ever built for it.
        for (BatchMimeTypesUtilizationModel batchInfoV1 : batchesInfo) {
            Long batchIdVolume = batchIdsVolume.get(batchInfoV1.getBatchId());
            if (batchIdVolume == null) {
                batchIdsVolume.put(batchInfoV1.getBatchId(), batchInfoV1.getAuditedSize());
            } else {
                batchIdsVolume.put(batchInfoV1.getBatchId(), batchIdVolume + batchInfoV1.getAuditedSize());
            }
        }
        LOGGER.info("Migrated v1 utilization - " + batchesInfo.size() + " Batch Info 1/2");
        List<Job> jobsList = new ArrayList<>();
        Map<String, Session> sessions = new HashMap<>();
        List<Operation> operations = new ArrayList<>();
        // Retrieve jobs
        LOGGER.info("Migrating v1 utilization - Jobs");
        List<JobUtilizationModel> jobs = utilizationV1.getJobs();
        // One-based counter used only in the progress messages.
        int jobId = 0;
        for (JobUtilizationModel jobV1 : jobs) {
            jobId++;
            FrequentLogUtils.info("Scanning Job " + jobId + " of " + jobs.size());
            // Save engine id to server id mapping in memory
            if (jobV1.getEngineId() != null) {
                engineIdsToServerIds.put(jobV1.getEngineId(), jobV1.getServerId());
            }
            // Add authors to database
            User user = new User();
            user.setUserId(
                    User.getIdFromName(jobV1.getJobSubmittedBy(),
                            SchedulerApplication.getInstance().getSettingsResource().getDiagnosticKey().getSecret()));
            user.setUserName(jobV1.getJobSubmittedBy().toLowerCase());
            user.setUserTimeZone(TimeZone.getDefault().getID());
            try {
                utilizationV2.addUser(user);
            } catch (StatementException e) {
                utilizationV2.updateUser(user);
            }
            // Build Job
            Job job = new Job();
            // Priority defaults to 2 when v1 has none; otherwise the integer form of the v1
            // priority is mapped through Priority.fromInteger.
            int priority = 2;
            if (jobV1.getJobPriority() != null) {
                priority = jobV1.getJobPriority().getInt();
            }
            job.setJobPriority(Priority.fromInteger(priority));
            job.setJobSubmittedByUserId(
                    User.getIdFromName(jobV1.getJobSubmittedBy(),
                            SchedulerApplication.getInstance().getSettingsResource().getDiagnosticKey().getSecret()));
            job.setJobSubmissionEpoch(jobV1.getJobSubmittedEpoch());
            job.setJobName(jobV1.getJobName());
            job.setWorkflowId(jobV1.getLibraryWorkflowId());
            job.setEngineId(jobV1.getEngineId());
            job.setResourcePoolId(jobV1.getResourcePoolId());
            job.setMatterId(jobV1.getMatterId());
            job.setJobHasErrors(jobV1.getJobHasErrors());
            job.setJobHasWarnings(jobV1.getJobHasWarnings());
            job.setJobPercentageComplete(jobV1.getJobPercentageComplete());
            job.setJobExecutionState(jobV1.getJobExecutionState());
            job.setJobEndEpoch(jobV1.getJobEndEpoch());
            job.setJobStartEpoch(jobV1.getJobStartEpoch());
            job.setJobId(jobV1.getJobId());
            // A job with no v1 parameter rows gets null here, not an empty map.
            job.setJobParameters(jobsParametersV2.get(job.getJobId()));
            jobsList.add(job);
            // Retrieve job batches
            List<BatchUtilizationModel> jobBatchesV1 = jobsBatchesV1.get(job.getJobId());
            if (jobBatchesV1 != null) {
                // Batches are sorted by start epoch so that consecutive batches with matching
                // licence settings can share one session.
                jobBatchesV1.sort(Comparator.comparing(BatchUtilizationModel::getBatchStartEpoch));
                Session session = null;
                // The counter is scoped to the job and is not reset when a new session begins
                // within the job.
                int operationId = 1;
                for (BatchUtilizationModel batchV1 : jobBatchesV1) {
                    // Create a session for the batch
                    if (session == null || session.getSessionWorkers() != batchV1.getLicenseWorkersCount() ||
                            (session.getNuixLicenseType() != null && !session.getNuixLicenseType().equals(batchV1.getLicenseType())) ||
                            (batchV1.getLicenseType() != null && !batchV1.getLicenseType().equals(session.getNuixLicenseType()))) {
                        // A new session begins for the first batch, and again whenever the worker
                        // count or the licence type differs from the current session's. The two
                        // null-aware checks treat a null licence type and a non-null one as
                        // different. For example, sorted batches with 4, 4 and 8 workers produce
                        // two sessions.
                        session = new Session();
                        // The session start comes from its first batch. Its end is overwritten
                        // after every batch, so it finishes as the end epoch of the last batch in
                        // start order.
                        session.setSessionStartEpoch(batchV1.getBatchStartEpoch());
                        session.setProductVersion(jobV1.getJobEngineServerVersion());
                        session.setProductName(Product.ENGINE.name());
                        session.setNuixVersion(batchV1.getNuixVersion());
                        session.setSessionWorkers(batchV1.getLicenseWorkersCount());
                        session.setNuixLicenseType(batchV1.getLicenseType());
                        session.setJobId(job.getJobId());
                        // The session id is a name-based UUID built from the job id and the id of
                        // the session's first batch. A rerun therefore produces the same id, which
                        // lets the existing-id checks further down recognise sessions migrated
                        // before.
                        session.setSessionId(UUID.nameUUIDFromBytes((job.getJobId() + "-" + batchV1.getBatchId())
                                .getBytes(StandardCharsets.UTF_8)).toString());
                        sessions.put(session.getSessionId(), session);
                    }
                    // Create an operation for the batch
                    operationId++;
                    Operation operation = new Operation();
                    operation.setSessionId(session.getSessionId());
                    operation.setOperationExecutionPosition(operationId);
                    operation.setOperationWorkflowPosition(operationId);
                    operation.setOperationId(session.getSessionId() + "-" + operationId);
                    operation.setOperationName("Unknown");
                    operation.setOperationStartEpoch(batchV1.getBatchStartEpoch());
                    operation.setOperationEndEpoch(batchV1.getBatchEndEpoch());
                    // When v1 has no next-event epoch, it is taken as one past the batch end.
                    if (batchV1.getBatchNextEventEpoch() != null) {
                        operation.setOperationNextEventEpoch(batchV1.getBatchNextEventEpoch());
                    } else {
                        operation.setOperationNextEventEpoch(batchV1.getBatchEndEpoch() + 1);
                    }
                    // This default stays unless a case below replaces it, so a batch type with no
                    // matching case ends up OTHER_NON_WORKER with the name Unknown.
                    OperationType operationType = OperationType.OTHER_NON_WORKER;
                    // Batch infos mapping helper
                    batchIdsToOperationIds.put(batchV1.getBatchId(), operation.getOperationId());
                    // Process the batch
                    SerializedOperationUtils serializedOperationUtils = SerializedOperationUtils.getInstance();
                    // Load and reload batches add the batch's summed audited size to the session's
                    // loaded volume, and every export type adds it to the exported volume. OCR,
                    // image and other non-worker batches add no volume. The names come from the
                    // translated operation names where a key is given.
                    switch (batchV1.getBatchType()) {
                        case LOAD:
                            operationType = OperationType.LOAD;
                            operation.setOperationName(serializedOperationUtils.getTranslatedOperationName("addEvidence"));
                            session.setVolumeLoaded(session.getVolumeLoaded() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case RELOAD:
                            operationType = OperationType.LOAD;
                            operation.setOperationName(serializedOperationUtils.getTranslatedOperationName("reloadItems"));
                            session.setVolumeLoaded(session.getVolumeLoaded() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case LEGAL_EXPORT:
                            operationType = OperationType.LEGAL_EXPORT;
                            operation.setOperationName(serializedOperationUtils.getTranslatedOperationName("legalExport"));
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case DISCOVER_EXPORT:
                            operationType = OperationType.LEGAL_EXPORT;
                            operation.setOperationName(serializedOperationUtils.getTranslatedOperationName("promoteToDiscover"));
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case RELATIVITY_EXPORT:
                            operationType = OperationType.LEGAL_EXPORT;
                            operation.setOperationName(serializedOperationUtils.getTranslatedOperationName("legalExport"));
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case NATIVE_EXPORT:
                            operationType = OperationType.NATIVE_EXPORT;
                            operation.setOperationName(serializedOperationUtils.getTranslatedOperationName("exportItems"));
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case OTHER_EXPORT:
                            operationType = OperationType.OTHER_EXPORT;
                            operation.setOperationName("Unknown");
                            session.setVolumeExported(session.getVolumeExported() + batchIdsVolume.get(batchV1.getBatchId()));
                            break;
                        case OCR:
                            operationType = OperationType.OCR;
                            operation.setOperationName(serializedOperationUtils.getTranslatedOperationName("ocr"));
                            break;
                        case IMAGE:
                            operationType = OperationType.IMAGE;
                            operation.setOperationName(serializedOperationUtils.getTranslatedOperationName("generatePrintedImages"));
                            break;
                        case OTHER_NON_WORKER:
                            operationType = OperationType.OTHER_NON_WORKER;
                            operation.setOperationName("Unknown");
                            break;
                    }
                    // Save session info
                    session.setSessionEndEpoch(batchV1.getBatchEndEpoch());
                    // The licence id comes from the licence the application holds now, and it is
                    // applied to every migrated session. When there is no licence info, the field
                    // is left unset.
                    SelmevikLicenceModel selmevikLicense = SchedulerApplication.getInstance()
                            .getSelmevikLicenceResource().getSelmevikLicence();
                    LicenceInfo licenceInfo = selmevikLicense.getLicenceInfo();
                    if (licenceInfo != null) {
                        session.setLicenseId(licenceInfo.getId());
                    }
                    // Save operation
                    operation.setOperationType(operationType);
                    // The case is recorded per operation, not per session, so one session can span
                    // batches on different cases.
                    operation.setNuixCaseId(batchV1.getCaseId());
                    operationId++;
                    operations.add(operation);
                }
            }
        }
        LOGGER.info("Scanned v1 utilization - " + jobs.size() + " Jobs");
        // Add new jobs
        Set<String> existingJobIds = utilizationV2.getJobIds();
        // Jobs whose ids already exist in v2 are skipped, not updated, unlike cases. The same
        // new-versus-existing split follows for operations, sessions, matters and clients, and in
        // each of them existing rows are only counted.
        Map<String, Job> newJobs = new HashMap<>();
        Map<String, Job> existingJobs = new HashMap<>();
        for (Job job : jobsList) {
            if (!existingJobIds.contains(job.getJobId())) {
                newJobs.put(job.getJobId(), job);
            } else {
                existingJobs.put(job.getJobId(), job);
            }
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newJobs.size() + " new Jobs");
        utilizationV2.addJobs(newJobs.values());
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Skipping " + existingJobs.size() + " existing Jobs");
        // Add new operations
        Map<String, Operation> newOperations = new HashMap<>();
        Map<String, Operation> existingOperations = new HashMap<>();
        LOGGER.info("Migrating v1 utilization - Operations");
        // Operation ids are deterministic (session UUID plus counter), so on a rerun the
        // operations from an earlier run land in the existing group and are not inserted twice.
        Set<String> existingOperationIds = utilizationV2.getOperationIds();
        for (Operation operation : operations) {
            if (!existingOperationIds.contains(operation.getOperationId())) {
                newOperations.put(operation.getOperationId(), operation);
            } else {
                existingOperations.put(operation.getOperationId(), operation);
            }
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newOperations.size() + " new Operations");
        utilizationV2.addOperations(newOperations.values());
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Skipping " + existingOperations.size() + " existing Operations");
        // Add new sessions
        Map<String, Session> newSessions = new HashMap<>();
        Map<String, Session> existingSessions = new HashMap<>();
        LOGGER.info("Migrating v1 utilization - Sessions");
        // Sessions are keyed by their deterministic id, so the membership test against v2 works
        // across reruns.
        Set<String> existingSessionIds = utilizationV2.getSessionIds();
        for (String sessionId : sessions.keySet()) {
            if (!existingSessionIds.contains(sessionId)) {
                newSessions.put(sessionId, sessions.get(sessionId));
            } else {
                existingSessions.put(sessionId, sessions.get(sessionId));
            }
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newSessions.size() + " new sessions");
        utilizationV2.addSessions(newSessions.values());
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Skipping " + existingSessions.size() + " existing sessions");
        LOGGER.info("Migrating v1 utilization - Batch Infos 2/2");
        // The second pass reloads the batch infos from v1. A row counts as existing when its
        // operation already has any mime type rows in v2, so each operation's rows are all
        // inserted or all skipped. The maps are keyed by operation id plus mime type id, so a
        // repeated pair keeps its last row.
        Set<String> existingMimeTypeOperationIds = utilizationV2.getMimeTypeOperationIds();
        Map<String, MimeTypeVolume> newMimeTypeVolumes = new HashMap<>();
        Map<String, MimeTypeVolume> existingMimeTypeVolumes = new HashMap<>();
        List<BatchMimeTypesUtilizationModel> batches = utilizationV1.getBatchesInfo();
        int batchId = 0;
        for (BatchMimeTypesUtilizationModel batchInfoV1 : batches) {
            batchId++;
            FrequentLogUtils.info("Scanning Batch Info " + batchId + " of " + batches.size());
            MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
            // For a batch-info row whose batch produced no operation, this lookup yields null.
            String operationId = batchIdsToOperationIds.get(batchInfoV1.getBatchId());
            mimeTypeVolume.setOperationId(operationId);
            String mimeTypeId = batchInfoV1.getMimeTypeId();
            mimeTypeVolume.setMimeTypeId(mimeTypeId);
            if (!existingMimeTypeOperationIds.contains(operationId)) {
                newMimeTypeVolumes.put(operationId + mimeTypeId, mimeTypeVolume);
            } else {
                existingMimeTypeVolumes.put(operationId + mimeTypeId, mimeTypeVolume);
            }
            // The counts are set after the object was put in the map. They still reach the write,
            // because the map holds this same object.
            mimeTypeVolume.setAuditedCount(batchInfoV1.getAuditedCount());
            mimeTypeVolume.setAuditedSize(batchInfoV1.getAuditedSize());
            mimeTypeVolume.setItemsCount(batchInfoV1.getItemsCount());
            mimeTypeVolume.setPagesCount(batchInfoV1.getPagesCount());
            mimeTypeVolume.setPhysicalCount(batchInfoV1.getPhysicalCount());
            mimeTypeVolume.setPhysicalCount(batchInfoV1.getPhysicalCount());
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newMimeTypeVolumes.size() + " new Batch Infos");
        utilizationV2.addMimeTypeVolumes(newMimeTypeVolumes.values());
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Skipping " + existingMimeTypeVolumes.size() + " existing Batch Infos");
        // Retrieve engines
        List<EngineUtilizationModel> engines = utilizationV1.getEngines();
        // Each engine's server id is taken from the map built in the job loop. For an engine that
        // no job referenced, HashMap.get returns null and the engine is stored without a server.
        for (EngineUtilizationModel engineV1 : engines) {
            Engine engine = new Engine();
            engine.setEngineId(engineV1.getEngineId());
            engine.setEngineName(engineV1.getEngineName());
            engine.setServerId(engineIdsToServerIds.get(engine.getEngineId()));
            try {
                utilizationV2.addEngine(engine);
            } catch (StatementException e) {
                utilizationV2.updateEngine(engine);
            }
        }
        LOGGER.info("Migrated v1 utilization - " + engines.size() + " Engines");
        // Retrieve resource pools
        List<ResourcePoolUtilizationModel> resourcePools = utilizationV1.getResourcePools();
        // Resource pools use the insert-then-update fallback, so existing rows are refreshed
        // rather than skipped.
        for (ResourcePoolUtilizationModel resourcePoolV1 : resourcePools) {
            ResourcePool resourcePool = new ResourcePool();
            resourcePool.setResourcePoolId(resourcePoolV1.getResourcePoolId());
            resourcePool.setResourcePoolName(resourcePoolV1.getResourcePoolName());
            try {
                utilizationV2.addResourcePool(resourcePool);
            } catch (StatementException e) {
                utilizationV2.updateResourcePool(resourcePool);
            }
        }
        LOGGER.info("Migrated v1 utilization - " + resourcePools.size() + " Resource Pools");
        // Retrieve matters
        Set<String> existingMatterIds = utilizationV2.getMatterIds();
        Map<String, Matter> newMatters = new HashMap<>();
        Map<String, Matter> existingMatters = new HashMap<>();
        List<MatterUtilizationModel> matters = utilizationV1.getMatters();
        for (MatterUtilizationModel matterV1 : matters) {
            Matter matter = new Matter();
            matter.setMatterId(matterV1.getMatterId());
            // The active flag is copied only when v1 has one, so otherwise the v2 model keeps
            // whatever value it already holds.
            if (matterV1.getMatterIsActive() != null) {
                matter.setMatterIsActive(matterV1.getMatterIsActive());
            }
            matter.setMatterName(matterV1.getMatterName());
            matter.setClientId(matterV1.getClientId());
            // Matters already in v2 are skipped rather than updated, so a name or client change in
            // v1 is not carried over on a rerun.
            if (!existingMatterIds.contains(matter.getMatterId())) {
                newMatters.put(matter.getMatterId(), matter);
            } else {
                existingMatters.put(matter.getMatterId(), matter);
            }
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newMatters.size() + " new Matters");
        utilizationV2.addMatters(newMatters.values());
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Skipping " + existingMatters.size() + " existing Matters");
        // Retrieve clients
        Set<String> existingClientIds = utilizationV2.getClientIds();
        Map<String, Client> newClients = new HashMap<>();
        Map<String, Client> existingClients = new HashMap<>();
        List<ClientUtilizationModel> clients = utilizationV1.getClients();
        for (ClientUtilizationModel clientV1 : clients) {
            Client client = new Client();
            // As for matters, the active flag is copied only when v1 has a value.
            if (clientV1.getClientIsActive() != null) {
                client.setClientIsActive(clientV1.getClientIsActive());
            }
            client.setClientName(clientV1.getClientName());
            client.setClientId(clientV1.getClientId());
            // Clients are the last stage; since the maps are keyed by client id, a client id
            // repeated in v1 keeps only its last row.
            if (!existingClientIds.contains(client.getClientId())) {
                newClients.put(client.getClientId(), client);
            } else {
                existingClients.put(client.getClientId(), client);
            }
        }
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Migrating " + newClients.size() + " new Clients");
        utilizationV2.addClients(newClients.values());
        FrequentLogUtils.resetLastTimestamp();
        FrequentLogUtils.info("Skipping " + existingClients.size() + " existing Clients");
    }
}
