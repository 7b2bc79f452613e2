/*
 * SessionStats rebuilds one usage session of a case from its history events, which are fed one at
 * a time through processEvent. Each call first groups non-batch events into idle-separated runs,
 * then checks the search-string markers. It then decides whether the session starts or ends, using
 * open and close events, user changes and gaps of more than a minute. Load-data and export events
 * become Operation records whose per-mime-type volumes are filled by parallel loops. State shared
 * across calls is the previous event, the operation counter and the pending run bounds; endSession
 * closes the session at the last kept event.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utils.HashingUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.DatatypeConverter;

import nuix.BatchLoadDetails;
import nuix.Case;
import nuix.CaseStatistics;
import nuix.HistoryEvent;
import nuix.Item;
import nuix.ItemType;
import nuix.Utilities;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.GrowingChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Mutable per-session state with no locking of its own; the gap and overlap checks compare each
 * event with the one before, so events are expected in start order.
 */
public class SessionStats {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SessionStats.class);

    /**
     * Set from the case GUID and the first session event, and copied into the Session record.
     */
    private String id;
    private String user;
    /**
     * Long name of the last event's user; null until the first event, so the first event can never
     * count as a user change.
     */
    private String previousEventUser;
    /**
     * Replaced by an operating system, processor and memory description when a load event is
     * matched to a batch load.
     */
    private String serverName = "Unknown";

    private List<Operation> operations;
    private Session session;
    /**
     * Counter shared by every path that creates an operation, giving positions 1, 2, 3 and ids
     * such as "<sessionId>-3".
     */
    private int operationId;

    private Case nuixCase;
    private Utilities nuixUtilities;
    private String nuixVersion;
    private ScanCaseStatisticsOperationImplementation scanCaseStatisticsOperation;
    /**
     * Event types that close a pending non-worker run instead of extending it.
     */
    private Set<String> batchTypeEvents;

    private boolean sessionStarted = false;
    private boolean sessionEnded = false;
    private boolean sessionEndedUnexpectedly = false;
    private boolean sessionStartedUnexpectedly = false;
    private DateTime sessionStartDate;
    private DateTime sessionEndDate;
    /**
     * Latest event whose start is not before the end of the one kept before it; overlapping events
     * do not replace it.
     */
    private HistoryEvent previousEvent;

    /**
     * Null until a session-type marker is found in a search string.
     */
    private String selmevikSessionProductName;

    /**
     * True only right after an openSession event, so a start marker in the very next search event
     * is not read as a second open.
     */
    private boolean pastEventOpenSession;
    private String matterId;
    private String customDigestSizeMetadataFieldName;
    /**
     * Copied from the scan operation in the constructor; when false, load volumes get no digest
     * size.
     */
    private boolean computeDigests;
    /**
     * Start of the current run of non-batch events; null when no run is pending.
     */
    private DateTime nonWorkerBasedBatchStartDate;
    private DateTime nonWorkerBasedBatchEndDate;


    /**
     * True once checkSessionSelmevik has matched any of its markers.
     */
    public boolean getIsSelmevikSession() {
        return selmevikSessionProductName != null;
    }

    public String getSelmevikSessionProductName() {
        return selmevikSessionProductName;
    }

    public void setSelmevikSessionProductName(String selmevikSessionProductName) {
        this.selmevikSessionProductName = selmevikSessionProductName;
    }

    public String getCustomDigestSizeMetadataFieldName() {
        return customDigestSizeMetadataFieldName;
    }

    public void setCustomDigestSizeMetadataFieldName(String customDigestSizeMetadataFieldName) {
        this.customDigestSizeMetadataFieldName = customDigestSizeMetadataFieldName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setOperations(List<Operation> operations) {
        this.operations = operations;
    }

    public void setSessionStarted(boolean sessionStarted) {
        this.sessionStarted = sessionStarted;
    }

    public void setSessionEnded(boolean sessionEnded) {
        this.sessionEnded = sessionEnded;
    }

    public void setSessionEndedUnexpectedly(boolean sessionEndedUnexpectedly) {
        this.sessionEndedUnexpectedly = sessionEndedUnexpectedly;
    }

    public void setSessionStartedUnexpectedly(boolean sessionStartedUnexpectedly) {
        this.sessionStartedUnexpectedly = sessionStartedUnexpectedly;
    }

    /**
     * When no operation was recorded but both session dates are known, appends one placeholder
     * OTHER_NON_WORKER operation. Its end is the earlier of start plus one minute and the session
     * end. For example, start 10:00:00 and end 10:05:00 give an end of 10:01:00, while an end of
     * 10:00:20 is kept as is. Once the list is non-empty, later calls return it unchanged, so the
     * placeholder is added at most once.
     */
    public List<Operation> getOperations() {
        // No operations in session, we just add a placeholder one
        if (operations.size() == 0) {
            if (sessionStartDate != null && sessionEndDate != null) {
                Operation operation = new Operation();
                operationId++;
                operation.setOperationExecutionPosition(operationId);
                operation.setOperationId(session.getSessionId() + "-" + operationId);
                operation.setMimeTypeVolumes(new ArrayList<>());
                operation.setOperationType(OperationType.OTHER_NON_WORKER);
                operation.setSessionId(id);
                operation.setOperationStartEpoch(sessionStartDate.getMillis());
                long sessionInactivityMillis = sessionStartDate.getMillis() + 60000;
                long eventEndDate = Math.min(sessionInactivityMillis, sessionEndDate.getMillis());
                operation.setOperationEndEpoch(eventEndDate);
                operation.setOperationName("Unknown");
                operations.add(operation);
            }
        }
        return operations;
    }

    public String getServerName() {
        return serverName;
    }

    public String getUser() {
        return user;
    }

    public String getId() {
        return id;
    }

    public DateTime getSessionStartDate() {
        return sessionStartDate;
    }

    public void setSessionStartDate(DateTime sessionStartDate) {
        this.sessionStartDate = sessionStartDate;
    }

    public DateTime getSessionEndDate() {
        return sessionEndDate;
    }

    public void setSessionEndDate(DateTime sessionEndDate) {
        this.sessionEndDate = sessionEndDate;
    }

    /**
     * Leaves the operation list, Session and case unset; the event-processing methods rely on the
     * other constructor.
     */
    public SessionStats() {
    }

    /**
     * Starts the Session with one worker and an unknown version; later load events may raise both.
     * The product version text takes the package's manifest implementation version, which Java
     * returns as null when that attribute is absent.
     */
    public SessionStats(Case nuixCase, Utilities nuixUtilities, String matterId, ScanCaseStatisticsOperationImplementation scanCaseStatisticsOperation) {
        operations = new ArrayList<>();
        this.nuixCase = nuixCase;
        this.nuixUtilities = nuixUtilities;
        this.scanCaseStatisticsOperation = scanCaseStatisticsOperation;
        this.customDigestSizeMetadataFieldName = scanCaseStatisticsOperation.getCustomDigestSizeMetadataFieldName();
        session = new Session();
        session.setSessionWorkers(1);
        session.setNuixVersion("Unknown");
        session.setProductName("Nuix");
        session.setProductVersion("via SCS " + SessionStats.class.getPackage().getImplementationVersion());
        batchTypeEvents = new HashSet<>();
        batchTypeEvents.add("loadData");
        batchTypeEvents.add("openSession");
        batchTypeEvents.add("closeSession");
        batchTypeEvents.add("export");
        previousEventUser = null;
        operationId = 0;
        nuixVersion = "Unknown";
        this.matterId = matterId;
        this.computeDigests = scanCaseStatisticsOperation.computeDigestSize;
    }

    /**
     * Classifies an export by substrings of its "target" detail, and returns null when that detail
     * is missing, in which case processEvent records no operation. The order of checks matters. A
     * target starting "Item load format" is NATIVE_EXPORT before the broader "load format" check
     * could make it LEGAL_EXPORT. Targets that match nothing fall to OTHER_EXPORT.
     */
    private OperationType getExportType(HistoryEvent event) {
        Map<String, Object> exportDetails = event.getDetails();
        Object exportTarget = exportDetails.get("target");
        if (exportTarget == null) {
            return null;
        }
        if (exportTarget.toString().contains("bulk OCR")) {
            return OperationType.OCR;
        }
        if (exportTarget.toString().contains("to generate printed")) {
            return OperationType.IMAGE;
        }
        if (exportTarget.toString().startsWith("Item load format")) {
            return OperationType.NATIVE_EXPORT;
        }
        if (exportTarget.toString().contains("load format") || exportTarget.toString().startsWith("Ringtail")) {
            return OperationType.LEGAL_EXPORT;
        }
        return OperationType.OTHER_EXPORT;
    }

    /**
     * Called once, on the event that starts the session. It also records that event's user text
     * and, when present, the "version" detail, which later operations copy into the Session.
     */
    private void setIdFromEvent(HistoryEvent event) {
        this.id = getIdFromEvent(event);
        session.setSessionId(id);
        user = event.getUser().toString();
        Map<String, Object> eventDetails = new HashMap<>();
        eventDetails.putAll(event.getDetails());
        Object version = eventDetails.get("version");
        if (version != null) {
            nuixVersion = version.toString();
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
     * characters long.
     */
    private String getIdFromString(String id) {
        id = DatatypeConverter.printHexBinary(HashingUtils.digestMd5(id.getBytes())).toLowerCase();
        return id;
    }

    /**
     * Joins the case GUID and the event's text, then converts the result through UUIDUtils with
     * the "session" qualifier.
     */
    private String getIdFromEvent(HistoryEvent event) {
        String id = nuixCase.getGuid() + "-" + event.toString();
        id = UUIDUtils.fromString(id, "session").toString();
        return id;
    }

    /**
     * Turns runs of events whose types are not in batchTypeEvents into OTHER_NON_WORKER
     * operations. A batch-type event closes any pending run and never starts one. A non-batch
     * event starts a run when none is pending, or else splits the run after a gap of more than 60
     * s. For example, events ending 10:00:40 then starting 10:03:00 give an operation ending
     * 10:00:40 and a new run from 10:03:00. It runs before processEvent updates previousEvent, so
     * previousEvent still means the earlier event.
     */
    public void handleNonWorkerBasedBatch(HistoryEvent event) {
        if (batchTypeEvents.contains(event.getTypeString())){
            // Close the pending non-worker batch
            if (nonWorkerBasedBatchStartDate != null && this.previousEvent != null) {
                // Clamps the run so it never ends after the batch event begins: previous end 10:05
                // and export start 10:04 give an end of 10:04.
                if (this.previousEvent.getEndDate().getMillis() > event.getStartDate().getMillis()) {
                    nonWorkerBasedBatchEndDate = event.getStartDate();
                } else {
                    nonWorkerBasedBatchEndDate = this.previousEvent.getEndDate();
                }
                Operation operation = new Operation();
                operationId++;
                operation.setOperationExecutionPosition(operationId);
                operation.setOperationId(session.getSessionId() + "-" + operationId);
                operation.setMimeTypeVolumes(new ArrayList<>());
                // Resets the Session version to the value from the start event; a later matched
                // load event can overwrite it again.
                session.setNuixVersion(nuixVersion);
                operation.setOperationType(OperationType.OTHER_NON_WORKER);
                operation.setOperationStartEpoch(nonWorkerBasedBatchStartDate.getMillis());
                operation.setOperationEndEpoch(nonWorkerBasedBatchEndDate.getMillis());
                operation.setOperationName("Unknown");
                operations.add(operation);
                LOGGER.info("   Detected other non-worker " + nonWorkerBasedBatchStartDate.toString() + " to " + nonWorkerBasedBatchEndDate.toString());
                nonWorkerBasedBatchStartDate = null;
                nonWorkerBasedBatchEndDate = null;
            }
            return;
        }
        // With no pending run, this event opens one; a missing previous event means no gap can be
        // measured yet.
        if (nonWorkerBasedBatchStartDate == null) {
            nonWorkerBasedBatchStartDate = event.getStartDate();
        } else if  (this.previousEvent != null) {
            long timeElapsedSinceLastEvent = event.getStartDate().getMillis() - this.previousEvent.getEndDate().getMillis();
            if (timeElapsedSinceLastEvent > 60000) {
                nonWorkerBasedBatchEndDate = this.previousEvent.getEndDate();
                Operation operation = new Operation();
                operationId++;
                operation.setOperationExecutionPosition(operationId);
                operation.setOperationId(session.getSessionId() + "-" + operationId);
                operation.setMimeTypeVolumes(new ArrayList<>());
                session.setNuixVersion(nuixVersion);
                operation.setOperationType(OperationType.OTHER_NON_WORKER);
                operation.setOperationStartEpoch(nonWorkerBasedBatchStartDate.getMillis());
                operation.setOperationEndEpoch(nonWorkerBasedBatchEndDate.getMillis());
                operation.setOperationName("Unknown");
                operations.add(operation);
                LOGGER.info("   Detected other non-worker " + nonWorkerBasedBatchStartDate.toString() + " to " + nonWorkerBasedBatchEndDate.toString());
                nonWorkerBasedBatchStartDate = event.getStartDate();
                nonWorkerBasedBatchEndDate = null;
            }
        }
    }

    /**
     * Besides answering, updates pastEventOpenSession: an openSession event sets it, and every
     * other event clears it. So openSession followed by a search with the start marker gives true
     * then false. Without the preceding openSession, the marker alone gives true.
     */
    private boolean isEventOpenSession(HistoryEvent event) {
        if (event.getTypeString().equals("openSession")) {
            pastEventOpenSession = true;
            return true;
        }
        if (!pastEventOpenSession) {
            // Without an open session event, detect the marker in Selmevik session scripts
            if (event.getTypeString().equals("search")) {
                Map<String, Object> eventDetails = event.getDetails();
                Object searchString = eventDetails.get("searchString");
                if (searchString != null) {
                    if (searchString.toString().contains("Selmevik_Session_Start_")) {
                        LOGGER.info("Detected Selmevik session start from " + searchString);
                        return true;
                    }
                }
            }
        }
        pastEventOpenSession = false;
        return false;
    }


    /**
     * Only search events count. Markers are tested in a fixed order and the first match wins, and
     * a later marker overwrites an earlier product name.
     */
    private void checkSessionSelmevik(HistoryEvent event) {
        if (event.getTypeString().equals("search")) {
            Map<String, Object> eventDetails = event.getDetails();
            Object searchString = eventDetails.get("searchString");
            if (searchString != null) {
                // Check also search events to find out if this is a Selmevik session
                if (searchString.toString().contains("Selmevik_Session_Type_EngineLicenceSession")) {
                    LOGGER.info(" Session is Selmevik Engine session from " + searchString);
                    selmevikSessionProductName = "Selmevik Engine";
                    return;
                } else if (searchString.toString().contains("Selmevik_Session_Type_WorkflowExecutionLicenceSession")) {
                    LOGGER.info(" Session is Selmevik Workflow session from " + searchString);
                    selmevikSessionProductName = "Selmevik Workflow";
                    return;
                } else if (searchString.toString().contains("Selmevik_Session_Type_UtilizationExtractionLicenceSession")) {
                    LOGGER.info(" Session is Selmevik UE session from " + searchString);
                    selmevikSessionProductName = "Selmevik UE";
                    return;
                } else if (searchString.toString().contains("Selmevik_Session_Type_BaselineEngineLicenceSession")) {
                    LOGGER.info(" Session is Selmevik Baseline session from " + searchString);
                    selmevikSessionProductName = "Selmevik Baseline";
                    return;
                }
            }
        }
    }

    /**
     * True for a closeSession event or for a search whose string holds the end marker.
     */
    private boolean isEventCloseSession(HistoryEvent event) {
        if (event.getTypeString().equals("closeSession")) {
            return true;
        }
        if (event.getTypeString().equals("search")) {
            Map<String, Object> eventDetails = event.getDetails();
            Object searchString = eventDetails.get("searchString");
            if (searchString != null) {
                // Check also search events for the Selmevik session end marker
                if (searchString.toString().contains("Selmevik_Session_End_")) {
                    LOGGER.info("Detected Selmevik session end");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Order matters here. Run grouping and product detection happen first; session open,
     * inactivity and user-change ends next; then close or operation creation. previousEvent is
     * updated last so every check above compares with the event before this one. An end flagged
     * here does not stop the rest of this event from being processed.
     */
    public void processEvent(HistoryEvent event) {
        handleNonWorkerBasedBatch(event);
        checkSessionSelmevik(event);

        if (isEventOpenSession(event)) {
            if (!sessionStarted) {
                sessionStarted = true;
                setIdFromEvent(event);
                sessionStartDate = event.getStartDate();
                LOGGER.info("Session started at " + sessionStartDate);
            } else {
                // We have an open session without a corresponding close session
                if (previousEvent.getEndDate().getMillis() > event.getStartDate().getMillis()) {
                    sessionEndDate = event.getStartDate();
                } else {
                    sessionEndDate = previousEvent.getEndDate();
                }
                sessionEnded = true;
                sessionEndedUnexpectedly = true;
            }
        }
        // A session started without an open event ends after more than a minute of inactivity
        if (sessionStartedUnexpectedly && previousEvent != null) {
            long timeElapsedSinceLastEvent = event.getStartDate().getMillis() - this.previousEvent.getEndDate().getMillis();
            if (timeElapsedSinceLastEvent > 60000) {
                sessionEndDate = previousEvent.getEndDate();
                sessionEnded = true;
                sessionEndedUnexpectedly = true;
            }
        }

        // Users are compared by long name, and the session end moves back to the previous event's
        // end.
        if (previousEventUser != null && event.getUser() != null && !previousEventUser.equals(event.getUser().getLongName())) {
            // A change of user ends the session
            if (previousEvent != null) {
                sessionEndDate = previousEvent.getEndDate();
            }
            sessionEnded = true;
            sessionEndedUnexpectedly = true;
        }
        previousEventUser = event.getUser().getLongName();

        // A close overwrites any end date set earlier in this call with the close event's own end.
        if (isEventCloseSession(event)) {
            // End of session detected
            sessionEndDate = event.getEndDate();
            LOGGER.info("Session ended at " + sessionEndDate);
            sessionEnded = true;
        } else {
            // No open session event seen, so the session starts here
            if (!sessionStarted) {
                sessionStarted = true;
                sessionStartedUnexpectedly = true;
                setIdFromEvent(event);
                sessionStartDate = event.getStartDate();
                LOGGER.info("Session started at " + sessionStartDate);
            }
            if (event.getTypeString().equals("loadData")) {
                // New operation
                LOGGER.info("   Detected load data " + event.getStartDate() + " to " + event.getEndDate());
                Operation operation = new Operation();
                operationId++;
                operation.setOperationExecutionPosition(operationId);
                operation.setOperationId(session.getSessionId() + "-" + operationId);
                operation.setMimeTypeVolumes(new ArrayList<>());
                session.setNuixVersion(nuixVersion);
                operation.setOperationType(OperationType.LOAD);
                operation.setOperationStartEpoch(event.getStartDate().getMillis());
                operation.setOperationEndEpoch(event.getEndDate().getMillis());
                operation.setOperationName("Add Evidence");
                operations.add(operation);
                try {
                    // Keeps only batches loaded at or before the event end, and picks the one with
                    // the largest load-minus-event-start, that is, the latest loaded. For an event
                    // from 10:00 to 10:30 with loads at 09:59:30, 10:10 and 10:40, the 10:40 load
                    // is excluded, giving -30000 against 600000, so 10:10 wins. The null check
                    // lets the first candidate win even when its value is negative.
                    Collection<BatchLoadDetails> batchLoadList = nuixCase.getBatchLoads();
                    BatchLoadDetails bestMatch = null;
                    long bestEventToBatchStart = 0L;
                    for (BatchLoadDetails batchLoadDetails: batchLoadList) {
                        if (event.getEndDate().compareTo(batchLoadDetails.getLoaded()) >= 0) {
                            // Pick the latest batch loaded no later than the event end
                            long eventToBatchStart = batchLoadDetails.getLoaded().getMillis() - event.getStartDate().getMillis();
                            if (bestMatch == null || eventToBatchStart > bestEventToBatchStart) {
                                bestEventToBatchStart = eventToBatchStart;
                                bestMatch = batchLoadDetails;
                            }
                        }
                    }
                    if (bestMatch != null && bestEventToBatchStart < 0) {
                        LOGGER.warn("       Best batch match " +  bestMatch.getBatchId() + " starts " + bestEventToBatchStart + " ms before event, at " + bestMatch.getLoaded().toString() + ", vs event start " + event.getStartDate().toString());
                    }
                    // Accept batches starting up to one minute before the event
                    if (bestMatch != null && bestEventToBatchStart > -60000) {
                        BatchLoadDetails batchLoadDetails = bestMatch;
                        scanCaseStatisticsOperation.setScanEventType(operation.getOperationType().toString());
                        // Keeps the largest worker count over all matched batches; the map value
                        // must be an Integer or the outer catch logs the failure.
                        session.setSessionWorkers(Math.max(session.getSessionWorkers(), (Integer)batchLoadDetails.getParallelProcessingSettings().get("Worker count")));
                        session.setNuixVersion(batchLoadDetails.getDataSettings().get("Software version").toString());
                        String batchLoadGuid = batchLoadDetails.getBatchId();
                        String query = "batch-load-guid:" + batchLoadGuid;
                        serverName = "Unknown (" + batchLoadDetails.getOperatingSystem() + " / " + batchLoadDetails.getAdditionalSettings().get("system.processorCount") + " proc / " + batchLoadDetails.getAdditionalSettings().get("system.memory") + ")";
                        CaseStatistics caseStatistics = nuixCase.getStatistics();
                        // Runs one set of count queries per item type over growing chunks in
                        // parallel. Each thread checks stopRequested before each type, so a stop
                        // leaves the operation with partial volumes.
                        Partitioner<ItemType> partitioner = new GrowingChunkPartitioner<ItemType>(nuixUtilities.getItemTypeUtility().getAllTypes());
                        Parallel.forEachPartitioned(partitioner, (Iterator<ItemType> iterator) -> {
                            while (iterator.hasNext() && !scanCaseStatisticsOperation.stopRequested) {
                                ItemType itemType = iterator.next();

                                try {
                                    // Sizes are fetched only when the matching count is above
                                    // zero, which spares a size query for empty subsets.
                                    String countQuery = query + " AND mime-type:" + itemType.getName();
                                    long count = 0;

                                    count = nuixCase.count(countQuery);

                                    if (count > 0) {
                                        MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
                                        mimeTypeVolume.setOperationId(operation.getOperationId());
                                        mimeTypeVolume.addItemsCount(count);
                                        mimeTypeVolume.setMimeTypeId(itemType.getName());

                                        String auditedQuery = countQuery + " AND flag:audited";
                                        long auditedCount = nuixCase.count(auditedQuery);
                                        long auditedSize = 0;
                                        if (auditedCount > 0) {
                                            auditedSize = caseStatistics.getAuditSize(auditedQuery);
                                        }
                                        if (auditedSize > 0 && auditedCount == 0) {
                                            LOGGER.info("what is the count?");
                                        }
                                        mimeTypeVolume.addAuditedCount(auditedCount);
                                        mimeTypeVolume.addAuditedSize(auditedSize);
                                        String physicalQuery = countQuery + " AND flag:physical_file";
                                        long physicalCount = nuixCase.count(physicalQuery);
                                        long physicalSize = 0;
                                        if (physicalCount > 0) {
                                            physicalSize = caseStatistics.getFileSize(physicalQuery);
                                        }
                                        mimeTypeVolume.addPhysicalCount(physicalCount);
                                        mimeTypeVolume.addPhysicalSize(physicalSize);

                                        // Compute digests if requested
                                        if (computeDigests) {
                                            // Digest size for the whole type subset of the batch,
                                            // not item by item.
                                            mimeTypeVolume.addDigestSize(NuixUtils.getDigestSize(nuixCase, countQuery));
                                        }

                                        // The volume list is a plain ArrayList shared by all
                                        // partitions, so appends are serialized on the operation.
                                        synchronized (operation) {
                                            operation.getMimeTypeVolumes().add(mimeTypeVolume);
                                        }
                                    }
                                } catch (IOException e) {
                                    // A failing type is logged and skipped, and the other types
                                    // still run.
                                    LOGGER.error("Unexpected error", e);
                                }
                            };

                        });
                    } else {
                        LOGGER.warn("Cannot find batch to match event " + event.toString());
                    }
                } catch (Exception e) {
                    // Any other failure abandons the volume scan, but the LOAD operation stays in
                    // the list with whatever volumes were already added.
                    LOGGER.error("Cannot handle batch", e);
                }
            } else if (event.getTypeString().equals("export")) {
                OperationType eventType = getExportType(event);
                LOGGER.info("   Detected " + eventType + " " + event.getStartDate() + " to " + event.getEndDate());
                if (eventType != null) {
                    Operation operation = new Operation();
                    operationId++;
                    operation.setOperationExecutionPosition(operationId);
                    operation.setOperationId(session.getSessionId() + "-" + operationId);
                    operation.setMimeTypeVolumes(new ArrayList<>());
                    session.setNuixVersion(nuixVersion);
                    operation.setOperationType(eventType);
                    operation.setOperationStartEpoch(event.getStartDate().getMillis());
                    operation.setOperationEndEpoch(event.getEndDate().getMillis());
                    // Underscores become spaces and the text is lowercased, then "export" regains
                    // its capital and the first letter is capitalized; a type whose text is
                    // LEGAL_EXPORT becomes "Legal Export".
                    String operationName = StringUtils.capitalize(eventType.toString().replace("_", " ").toLowerCase().replace("export", "Export"));
                    operation.setOperationName(operationName);
                    operations.add(operation);

                    scanCaseStatisticsOperation.setScanEventType(operation.getOperationType().toString());
                    // Aggregate volumes per mime type
                    ConcurrentMap<String, MimeTypeVolume> operationMimeTypeVolumes = new ConcurrentHashMap<>();
                    AtomicLong exportSize = new AtomicLong(0L);
                    AtomicLong attachmentsSize = new AtomicLong(0L);
                    Set<Item> affectedItems = event.getAffectedItems();
                    LOGGER.info("Items count: " + affectedItems.size());
                    AtomicLong itemsCount = new AtomicLong();
                    // Affected items are split into fixed chunks of 1000 processed in parallel,
                    // each chunk checking stopRequested per item.
                    Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(affectedItems, 1000);
                    final AtomicLong count = new AtomicLong(0);
                    Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
                        while (iterator.hasNext() && !scanCaseStatisticsOperation.stopRequested) {
                            Item item = iterator.next();
                            String mimeType = item.getType().getName();
                            MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
                            mimeTypeVolume.setMimeTypeId(mimeType);
                            mimeTypeVolume.setOperationId(operation.getOperationId());
                            // When another thread already stored a volume for this mime type, the
                            // fresh one is dropped and the stored one is updated.
                            MimeTypeVolume existingMimeTypeVolume = operationMimeTypeVolumes.putIfAbsent(mimeType, mimeTypeVolume);
                            if (existingMimeTypeVolume != null) {
                                mimeTypeVolume = existingMimeTypeVolume;
                            }
                            mimeTypeVolume.incrementItemsCount();
                            if (item.isPhysicalFile()) {
                                mimeTypeVolume.incrementPhysicalCount();
                                mimeTypeVolume.addPhysicalSize(item.getFileSize());
                            }
                            // Add the item digest size
                            try {
                                // Uses the custom metadata field name when one is set; an item
                                // whose digest size fails adds nothing and is logged only at debug
                                // level.
                                mimeTypeVolume.addDigestSize(NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName));
                            } catch (InvalidCustomDigestSizeException e) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Cannot compute digest for item " + item.getGuid() + ", " + ExceptionUtils.getExceptionPrintableMessage(e));
                                }
                            }
                            if (item.isAudited()) {
                                long auditedSize = item.getAuditedSize();
                                mimeTypeVolume.incrementAuditedCount();
                                mimeTypeVolume.addAuditedSize(auditedSize);
                                exportSize.addAndGet(auditedSize);
                                if (!item.isTopLevel()) {
                                    attachmentsSize.addAndGet(auditedSize);
                                }
                            }
                            // Pages are counted only for OCR and image exports. A missing "Page
                            // Count", or one that is not an Integer, counts as one page: an item
                            // with no such property adds 1.
                            if (eventType == OperationType.OCR || eventType == OperationType.IMAGE) {
                                Long itemPages = null;
                                try {
                                    Object pageCount = item.getProperties().get("Page Count");
                                    if (pageCount != null) {
                                        itemPages = (long) ((Integer) pageCount).intValue();
                                    }
                                } catch (Exception e) {
                                    LOGGER.error ("Cannot get pages", e);
                                }
                                if (itemPages == null) {
                                    itemPages = 1L;
                                }
                                mimeTypeVolume.addPagesCount(itemPages);
                            }
                        };
                    });
                    // Runs after the parallel loop has returned, adding each aggregated volume
                    // once.
                    operation.getMimeTypeVolumes().addAll(operationMimeTypeVolumes.values());
                }
            }
        }
        // An event that starts before the kept event ends does not replace it. With the kept event
        // at 10:00–10:10 and a new one at 10:05–10:06, gaps are still measured from 10:10.
        if (previousEvent == null || event.getStartDate().compareTo(previousEvent.getEndDate()) >= 0) {
            previousEvent = event;
        }
    }

    /**
     * Ends at the last kept event's end; with no event processed, both dates stay null, so
     * getOperations adds no placeholder.
     */
    public void endSession() {
        if (previousEvent != null) {
            sessionEndDate = previousEvent.getEndDate();
            sessionEnded = true;
        } else {
            LOGGER.info("Cannot close empty session");
        }
    }

    /**
     * Set by an open or close event, inactivity, a user change or endSession.
     */
    public boolean sessionEnded() {
        return sessionEnded;
    }

    public boolean getSessionEndedUnexpectedly() {
        return sessionEndedUnexpectedly;
    }

    public boolean getSessionStartedUnexpectedly() {
        return sessionStartedUnexpectedly;
    }

    /**
     * Returns false in every case.
     */
    public boolean isCurrentSession() {
        return false;
    }

    public String getNuixVersion() {
        return nuixVersion;
    }

    public Session getSession() {
        return session;
    }

    public String getMatterId() {
        return matterId;
    }

}
