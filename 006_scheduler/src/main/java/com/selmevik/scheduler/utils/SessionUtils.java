/*
 * Folds licence service events into per-session utilization records stored through UtilizationDao.
 * For each event the session is loaded by its id, or created, and then changed by event type: a
 * start fills in licence, product and environment details, metrics add to the loaded, exported or
 * OCR volumes, and end or ping events advance the end time. The record is then inserted, or
 * updated when the insert raises StatementException. Ids of recent non-ping events are kept across
 * calls to skip repeats, and the method is synchronized so concurrent calls on one instance do not
 * interleave.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.Type;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.utilizationv2.UtilizationDao;

import java.util.LinkedHashSet;
import java.util.List;

import org.skife.jdbi.v2.exceptions.StatementException;

public class SessionUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SessionUtils.class);
    private SchedulerApplication schedulerApplication;
    /**
     * Event ids in insertion order, capped at 1000; once an id has been evicted, that event would
     * be processed again.
     */
    private LinkedHashSet<String> trackedEventIds;

    public SessionUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        trackedEventIds = new LinkedHashSet<>();
    }

    public synchronized void trackSessionUtilization(List<EventInfo> eventInfos) {
        UtilizationDao utilizationDao = schedulerApplication.getUtilizationDaoV2();
        for (EventInfo eventInfo : eventInfos) {
            try {
                // Ping events are never skipped; each one can only move the end time forward.
                // Other types already seen are skipped, so their volumes are not added twice.
                if (!eventInfo.getType().equals(Type.SESSION_PING) && trackedEventIds.contains(eventInfo.getId())) {
                    continue;
                }
                trackedEventIds.add(eventInfo.getId());
                // LinkedHashSet iterates oldest first, so adding the 1001st id evicts the earliest
                // one. Re-adding an id that is already present does not move it.
                while (trackedEventIds.size() > 1000) {
                    trackedEventIds.remove(trackedEventIds.iterator().next());
                }

                // A session not yet stored starts as a new record carrying only its id, so a
                // metrics or ping event that comes before its start still creates a row.
                Session session = utilizationDao.getSession(eventInfo.getSessionId());
                if (session == null) {
                    session = new Session();
                    session.setSessionId(eventInfo.getSessionId());
                }

                switch (eventInfo.getType()) {
                    case SESSION_START: {
                        session.setSessionStartEpoch(eventInfo.getDate());
                        // These three properties are converted with toString directly, so a start
                        // event missing any of them throws, is logged by the outer catch, and
                        // saves nothing. The StringUtils.valueOf fields below accept absence as
                        // null.
                        session.setLicenseId(eventInfo.getProperties().get("selmevikLicenseId").toString());
                        session.setProductName(eventInfo.getProperties().get("productName").toString());
                        session.setProductVersion(eventInfo.getProperties().get("productVersion").toString());
                        session.setNuixVersion(StringUtils.valueOf(eventInfo.getProperties().get("nuixVersion")));
                        session.setNuixLicenseType(StringUtils.valueOf(eventInfo.getProperties().get("nuixLicenseShortName")));
                        session.setNuixLicenseId(StringUtils.valueOf(eventInfo.getProperties().get("nuixLicenseId")));
                        session.setNuixLicenseOwner(StringUtils.valueOf(eventInfo.getProperties().get("nuixLicenseOwner")));
                        session.setNuixLicenseFingerprint(StringUtils.valueOf(eventInfo.getProperties().get("nuixLicenseFingerprint")));
                        Object sessionJob = eventInfo.getProperties().get("jobId");
                        if (sessionJob != null) {
                            session.setJobId(eventInfo.getProperties().get("jobId").toString());
                        }
                        Object diagnosticLevelString = eventInfo.getProperties().get("diagnosticLevel");
                        if (diagnosticLevelString != null) {
                            try {
                                // An unknown level name is ignored, which leaves the stored level
                                // unchanged.
                                DiagnosticLevel diagnosticLevel = DiagnosticLevel.valueOf(diagnosticLevelString.toString());
                                session.setDiagnosticLevel(diagnosticLevel);
                            }
                            catch (Exception ignored) {  }
                        }
                        if (eventInfo.getProperties().get("remote") != null) {
                            session.setRemote(Boolean.parseBoolean(eventInfo.getProperties().get("remote").toString()));
                        }
                        if (eventInfo.getProperties().get("nuixWorkersCount") != null) {
                            // The count may arrive in floating form, for example "4.0", and is
                            // truncated to 4. When a count is present, the licence type is set
                            // again here with toString, which throws if nuixLicenseShortName is
                            // absent.
                            session.setSessionWorkers((int) Double.parseDouble(eventInfo.getProperties().get("nuixWorkersCount").toString()));
                            session.setNuixLicenseType(eventInfo.getProperties().get("nuixLicenseShortName").toString());
                        }
                        break;
                    }
                    case SESSION_METRICS: {
                        // An unknown activity name throws and the event is logged and dropped.
                        // Volume "1536.9" is truncated to 1536 and added to the stored total;
                        // other activities change no volume.
                        Activity activity = Activity.valueOf(eventInfo.getProperties().get("activity").toString());
                        long volume = (long) Double.parseDouble(eventInfo.getProperties().get("volume").toString());
                        switch (activity) {
                            case LOAD:
                                session.setVolumeLoaded(session.getVolumeLoaded() + volume);
                                break;
                            case EXPORT:
                                session.setVolumeExported(session.getVolumeExported() + volume);
                                break;
                            case OCR:
                                session.setVolumeOcred(session.getVolumeOcred() + volume);
                                break;
                        }
                        break;
                    }
                    case SESSION_END:
                    case SESSION_PING: {
                        // Math.max keeps the end time from going back: with a stored 5000 and an
                        // event at 4000, the end stays 5000.
                        session.setSessionEndEpoch(Math.max(session.getSessionEndEpoch(), eventInfo.getDate()));
                        break;
                    }
                }
                // An insert is tried first, and a StatementException is taken to mean the row
                // exists, so the same session is written with an update instead.
                try {
                    utilizationDao.addSession(session);
                }
                catch (StatementException ignored) {
                    utilizationDao.updateSession(session);
                }
            }
            catch (Exception e) {
                // A failure on one event is logged and the loop moves on to the next.
                LOGGER.error("Cannot handle session event " + eventInfo, e);
            }
        }
    }
}
