/*
 * Runs long legal hold jobs on a pool of background threads: issuing and releasing holds, syncing
 * participations and events, disabling release notices and deleting a hold. Each public submit
 * method marks the hold PENDING and records its id in a shared concurrent set, then queues a task
 * that calls one private worker method and marks the task done or in error. In a finally block the
 * task removes the id, writes the hold back and clears cached responses. Worker methods set their
 * own task state and a weighted percentage, persisted through updatePercentageProgress at fixed
 * item intervals. The participation sync reuses issueHolds and releaseHolds for added and removed
 * custodians and is followed by triggerMissingLegalHoldEvents.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.models.api.legalhold.CustodianState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldTaskState;
import com.selmevik.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.LegalHoldBearerUser;
import com.selmevik.scheduler.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LegalHoldWorker {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldWorker.class);
    /**
     * Looks up localized text from the SchedulerText bundle for task errors, audit entries, change
     * details and admin emails.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Loops refresh progress when their index is a multiple of this, that is after items 0, 64,
     * 128 and so on, plus once after the loop, so large custodian lists cause few writes of the
     * hold.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 64;

    private final SchedulerApplication schedulerApplication;
    private final ThreadPoolExecutor threadPoolExecutor;
    /**
     * Ids of holds with a queued or running task. Ids are added on the submitting thread before
     * queueing and removed in each task's finally block, so this is a concurrent key set that
     * containsWorkForLegalHold can read from other threads. Being a set, it records presence, not
     * how many tasks a hold has.
     */
    private final Set<String> submittedLegalHoldIds;

    /**
     * Pool size comes from the scheduler configuration's legal hold worker thread count, and the
     * class's simple name is passed to the pool factory. With more than one thread, tasks for
     * different holds can run at the same time.
     */
    public LegalHoldWorker(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.threadPoolExecutor = CollectionUtils.createScheduledThreadPoolExecutor(getClass().getSimpleName(),
                schedulerApplication.getConfiguration().getLegalHoldWorkerThreadCount());
        this.submittedLegalHoldIds = ConcurrentHashMap.newKeySet();
    }

    /**
     * Null ids are answered false instead of being looked up, because sets backed by
     * ConcurrentHashMap throw NullPointerException on a null lookup.
     */
    public boolean containsWorkForLegalHold(String legalHoldId) {
        if (legalHoldId != null) {
            return submittedLegalHoldIds.contains(legalHoldId);
        }
        return false;
    }

    /**
     * The caller's LegalHold instance is handed to the worker thread and changed there after this
     * returns (task state, progress, done or error). PENDING is set and the id registered before
     * queueing, so a status check right after submission already sees work. Exceptions from
     * issueHolds are caught inside the task, turned into a localized task error, and never reach
     * the executor.
     */
    public synchronized void submitIssueHoldsTask(BearerUser user, String remoteAddress, LegalHold legalHold,
                                                  List<LegalHoldParticipation> custodianParticipations) {
        LOGGER.info("Submitting task to issue holds for " + custodianParticipations.size() + " custodians in legal " +
                "hold " + legalHold.getName());
        submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                issueHolds(user, remoteAddress, legalHold, custodianParticipations);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error issuing holds", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorIssuingHolds", e));
            } finally {
                // Runs on success and failure alike, so the id never stays registered, and the
                // final done or error state is written back while the caches are cleared.
                submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Same lifecycle as submitIssueHoldsTask, but the task runs releaseHolds and reports failure
     * under its own message key.
     */
    public synchronized void submitReleaseHoldsTask(BearerUser user, String remoteAddress, LegalHold legalHold,
                                                    List<LegalHoldParticipation> custodianParticipations) {
        LOGGER.info("Submitting task to release holds for " + custodianParticipations.size() + " custodians in legal " +
                "hold " + legalHold.getName());
        submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                releaseHolds(user, remoteAddress, legalHold, custodianParticipations);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error releasing holds", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorReleasingHolds", e));
            } finally {
                submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Runs the participation sync and then triggerMissingLegalHoldEvents in that order, so events
     * are built against the participations just stored. If the sync throws, no events are
     * triggered and the task ends in error.
     */
    public synchronized void submitUpdateLegalHoldParticipationsAndEventsTask(String remoteAddress,
                                                                              BearerUser user,
                                                                              LegalHold legalHold,
                                                                              Set<String> administratorIds,
                                                                              Set<String> custodianIds,
                                                                              List<String> changedDetails) {
        LOGGER.info("Submitting task to update participations for legal hold " + legalHold.getName());
        submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                updateLegalHoldParticipations(remoteAddress, user, legalHold, administratorIds, custodianIds,
                        changedDetails);
                triggerMissingLegalHoldEvents(user, legalHold);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error updating participations and events", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorUpdatingParticipationsAndEvents",
                        e));
            } finally {
                submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Queues disableReleaseNotice with the same PENDING, done-or-error and cleanup steps as the
     * other submit methods.
     */
    public synchronized void submitDisableReleaseNoticeTask(LegalHold legalHold) {
        LOGGER.info("Submitting task to disable release notices for legal hold " + legalHold.getName());
        submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                disableReleaseNotice(legalHold);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error disabling notices", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorDisablingNotices", e));
            } finally {
                submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Queues deleteLegalHold. As with the other submit methods, the hold ends done or in error,
     * and the finally block still writes the hold object and clears caches.
     */
    public synchronized void submitDeleteLegalHoldTask(HttpServletRequest request, LegalHold legalHold) {
        LOGGER.info("Submitting task to delete legal hold " + legalHold.getName());
        submittedLegalHoldIds.add(legalHold.getId());
        legalHold.updateTaskState(LegalHoldTaskState.PENDING);
        threadPoolExecutor.submit(() -> {
            try {
                deleteLegalHold(request, legalHold);
                legalHold.setTaskDone();
            } catch (Exception e) {
                LOGGER.error("Error deleting legal hold", e);
                legalHold.setTaskError(iu.getFormattedString("LegalHoldWorker.ErrorDeletingLegalHold", e));
            } finally {
                submittedLegalHoldIds.remove(legalHold.getId());
                resetLegalHoldCache(legalHold);
            }
        });
    }

    /**
     * Issues the hold to each given custodian, then runs every follow-up only for those whose
     * issue call returned true. Nothing happens unless the hold is ACTIVE and the list is
     * non-empty; in that case the calling task still marks the hold done.
     */
    private void issueHolds(BearerUser user, String remoteAddr, LegalHold legalHold,
                            List<LegalHoldParticipation> custodianParticipations) {
        if (legalHold.getState() != LegalHoldState.ACTIVE || custodianParticipations.size() == 0) {
            return;
        }

        LOGGER.info("Issuing holds for " + custodianParticipations.size() + " custodians in legal hold " +
                legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.ISSUING_HOLDS);

        // Silent holds send no notices: the notice list stays null and each custodian goes through
        // issueSilentHold instead.
        boolean silent = (legalHold.getSilent() == Boolean.TRUE);
        List<Notice> holdAndSurveyNotices = null;
        if (!silent) {
            holdAndSurveyNotices = new ArrayList<>();
            // The hold notice comes first. Enabled survey notices are added only when surveys are
            // triggered ON_HOLD; with any other trigger they are not sent here.
            holdAndSurveyNotices.add(schedulerApplication.getNoticeResource()
                    .getNotice(legalHold.getHoldNoticeConfiguration().getNoticeId()));

            if (legalHold.getSurveyNoticesTrigger() == SurveyNoticesTrigger.ON_HOLD) {
                holdAndSurveyNotices.addAll(schedulerApplication.getNoticeUtils()
                        .getEnabledSurveyNotices(legalHold));
            }
        }

        // Progress weights are one unit per custodian, one per collection configuration and a flat
        // 8 for the follow-up work; the last two are added in one step at the end. Example: 100
        // custodians and 3 configurations give a total of 111, reported as 0% after the first
        // custodian (1/111), 58% after the 65th, 90% after the loop and 100% at the end.
        int participationsWeight = custodianParticipations.size();
        int collectionsWeight = 0;
        int othersWeight = 8;
        if (legalHold.getCollectionConfigurations() != null) {
            collectionsWeight = legalHold.getCollectionConfigurations().size();
        }
        int total = participationsWeight + collectionsWeight + othersWeight;
        int progress = 0;

        List<LegalHoldParticipation> custodiansIssuedHold = new ArrayList<>();
        for (int i = 0; i < custodianParticipations.size(); i++) {
            LegalHoldParticipation custodianParticipation = custodianParticipations.get(i);
            boolean holdIssued;
            if (!silent) {
                holdIssued = schedulerApplication.getLegalHoldUtils().issueHold(user, custodianParticipation,
                        holdAndSurveyNotices);
            } else {
                holdIssued = schedulerApplication.getLegalHoldUtils().issueSilentHold(custodianParticipation);
            }
            if (holdIssued) {
                custodiansIssuedHold.add(custodianParticipation);
            }
            progress++;
            if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                updatePercentageProgress(legalHold, progress, total);
            }
        }
        updatePercentageProgress(legalHold, progress, total);

        // Custodians whose issue call returned false are left out of the webhook event, scheduled
        // events, collections, policy update, audit entry and email.
        int holdsIssueCount = custodiansIssuedHold.size();
        if (holdsIssueCount > 0) {
            LegalHoldParticipations custodiansParticipations = new LegalHoldParticipations(custodiansIssuedHold);
            // Webhook and scheduled events fire before collections are triggered and before the
            // policy update. The audit entry and admin email use the issued count: for example, 3
            // of 5 custodians issued gives a count of 3.
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_ISSUED_HOLD, custodiansParticipations, user.getName());

            schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(LegalHoldEvent.CUSTODIANS_ISSUED_HOLD,
                    legalHold, custodiansIssuedHold);

            schedulerApplication.getLegalHoldUtils().triggerHoldCollections(legalHold, custodiansIssuedHold);

            // update LH policies to issued
            schedulerApplication.getLegalHoldResource().updateLegalHoldImplicitPolicies(legalHold.getId());
            schedulerApplication.getLegalHoldResource().trackSilentLegalHoldCustodiansUtilization(legalHold,
                    custodiansParticipations, user.getName());

            // The audit time is the current UTC epoch in milliseconds and the event id a random
            // UUID. remoteAddr is the address captured when the task was submitted.
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
                    legalHold.getId(), DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_ISSUED_HOLD,
                    iu.getFormattedString("LegalHoldResource.AuditLog.HoldIssued", holdsIssueCount), remoteAddr));

            schedulerApplication.getLegalHoldUtils().sendEmailToAdmins(user, legalHold, EmailType.HOLD_ISSUED,
                    iu.getNumeralFormattedString("LegalHoldResource.HoldIssuedEmailDescription", holdsIssueCount,
                            legalHold.getName()));
        }

        // Collections and other work are counted in one jump, so progress moves from the loop's
        // share to exactly total, which is 100%.
        progress = progress + collectionsWeight + othersWeight;
        updatePercentageProgress(legalHold, progress, total);
    }

    /**
     * Release counterpart of issueHolds. It also runs for holds already in RELEASED state: only
     * ACTIVE and RELEASED holds with a non-empty list get past the check.
     */
    private void releaseHolds(BearerUser user, String remoteAddr, LegalHold legalHold,
                              List<LegalHoldParticipation> custodianParticipations) {
        if (((legalHold.getState() != LegalHoldState.ACTIVE) && (legalHold.getState() != LegalHoldState.RELEASED)) ||
                custodianParticipations.size() == 0) {
            return;
        }

        LOGGER.info("Releasing holds for " + custodianParticipations.size() + " custodians in legal hold " +
                legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.RELEASING_HOLDS);

        boolean silent = (legalHold.getSilent() == Boolean.TRUE);
        // Only the release notice is sent, with no survey notices. Silent holds use
        // issueSilentRelease with no notice at all.
        Notice releaseNotice = null;
        if (!silent) {
            releaseNotice = schedulerApplication.getNoticeResource()
                    .getNotice(legalHold.getReleaseNoticeConfiguration().getNoticeId());
        }

        // Same weighting as issueHolds: custodians plus configurations plus 8, ending at exactly
        // total.
        int participationsWeight = custodianParticipations.size();
        int collectionsWeight = 0;
        int othersWeight = 8;
        if (legalHold.getCollectionConfigurations() != null) {
            collectionsWeight = legalHold.getCollectionConfigurations().size();
        }
        int total = participationsWeight + collectionsWeight + othersWeight;
        int progress = 0;

        List<LegalHoldParticipation> custodiansReleased = new ArrayList<>();
        for (int i = 0; i < custodianParticipations.size(); i++) {
            LegalHoldParticipation custodianParticipation = custodianParticipations.get(i);
            boolean releaseIssued;
            if (!silent) {
                releaseIssued = schedulerApplication.getLegalHoldUtils().issueRelease(user, custodianParticipation,
                        releaseNotice);
            } else {
                releaseIssued = schedulerApplication.getLegalHoldUtils().issueSilentRelease(custodianParticipation);
            }
            if (releaseIssued) {
                custodiansReleased.add(custodianParticipation);
            }
            progress++;
            if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                updatePercentageProgress(legalHold, progress, total);
            }
        }
        updatePercentageProgress(legalHold, progress, total);

        int holdsReleasedCount = custodiansReleased.size();
        // Unlike issueHolds, the policy update here runs before the scheduled release event and
        // before collections are stopped.
        if (custodiansReleased.size() > 0) {
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_RELEASED,
                    new LegalHoldParticipations(custodiansReleased), user.getName());
            // update LH policies
            schedulerApplication.getLegalHoldResource().updateLegalHoldImplicitPolicies(legalHold.getId());

            schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(LegalHoldEvent.CUSTODIANS_ISSUED_RELEASE,
                    legalHold, custodiansReleased);
            // Collections are stopped by user id for the released custodians only, with the third
            // argument false. The custodian-removal and hold-deletion paths pass true.
            Set<String> releasedUserIds = custodiansReleased.stream().map(LegalHoldParticipation::getUserId).collect(Collectors.toSet());
            schedulerApplication.getLegalHoldUtils().stopLegalHoldCollections(legalHold.getId(), releasedUserIds, false);

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
                    legalHold.getId(), DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(),
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_RELEASED,
                    iu.getFormattedString("LegalHoldResource.AuditLog.ReleaseIssued", holdsReleasedCount), remoteAddr));

            schedulerApplication.getLegalHoldUtils().sendEmailToAdmins(user, legalHold, EmailType.LEGAL_HOLD_RELEASED,
                    iu.getNumeralFormattedString("LegalHoldResource.HoldReleasedEmailDescription", holdsReleasedCount,
                            legalHold.getName()));
        }
        progress = progress + collectionsWeight + othersWeight;
        updatePercentageProgress(legalHold, progress, total);
    }

    /**
     * Brings the stored administrator and custodian participations in line with the given id sets;
     * a null set leaves that role untouched. Added custodians get holds via issueHolds, and
     * removed ones are released and then purged along with their collection and notice events. New
     * participations are stored in one batch near the end, then the hold and an audit entry are
     * saved. changedDetails must be mutable, since change lines are appended to it.
     */
    private void updateLegalHoldParticipations(String remoteAddress, BearerUser user, LegalHold legalHold,
                                               Set<String> administratorIds,
                                               Set<String> custodianIds, List<String> changedDetails) {
        LOGGER.info("Updating participations for legal hold " + legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.UPDATING_PARTICIPATIONS);

        Map<String, LegalHoldParticipation> userIdToAdminParticipations = null;
        Map<String, LegalHoldParticipation> userIdToCustodianParticipations = null;
        if (administratorIds != null) {
            // Existing participations are keyed by user id. Collectors.toMap throws
            // IllegalStateException if the DAO returns two participations for one user in the same
            // role.
            userIdToAdminParticipations = schedulerApplication.getSchedulerConfigurationDao()
                    .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.ADMINISTRATOR)
                    .stream().collect(Collectors.toMap(LegalHoldParticipation::getUserId, p -> p));
        }
        if (custodianIds != null) {
            userIdToCustodianParticipations = schedulerApplication.getSchedulerConfigurationDao()
                    .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN)
                    .stream().collect(Collectors.toMap(LegalHoldParticipation::getUserId, p -> p));
        }
        List<LegalHoldParticipation> newLegalHoldParticipations = new ArrayList<>();

        List<LegalHoldParticipation> custodiansRemoved = new ArrayList<>();
        List<LegalHoldParticipation> custodiansAdded = new ArrayList<>();
        if (custodianIds != null) {
            // Ids without a stored custodian participation become new participations. The same
            // objects go both to the batch insert below and to issueHolds.
            for (String userId : custodianIds) {
                LegalHoldParticipation participationModel = userIdToCustodianParticipations.get(userId);
                if (participationModel == null) {
                    participationModel = new LegalHoldParticipation(legalHold.getId(), userId, LegalHoldRole.CUSTODIAN);
                    newLegalHoldParticipations.add(participationModel);
                    custodiansAdded.add(participationModel);
                }
            }

            // Stored custodians missing from the new id set are marked for removal, so an empty
            // set removes all custodians.
            for (LegalHoldParticipation custodianParticipation : userIdToCustodianParticipations.values()) {
                if (!custodianIds.contains(custodianParticipation.getUserId())) {
                    custodiansRemoved.add(custodianParticipation);
                }
            }
        }
        int custodiansAddedCount = custodiansAdded.size();
        if (custodiansAddedCount > 0) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.CustodiansAdded",
                    custodiansAddedCount));
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_ADDED, new LegalHoldParticipations(custodiansAdded),
                    user.getName());
            // issueHolds runs on the new participation objects before they are batch-inserted
            // further down. It also switches the task state to ISSUING_HOLDS and rewrites progress
            // with its own total.
            issueHolds(user, remoteAddress, legalHold, custodiansAdded);
        }

        int custodiansRemovedCount = custodiansRemoved.size();
        if (custodiansRemovedCount > 0) {
            changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.CustodiansRemoved",
                    custodiansRemovedCount));
            SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(
                    EventType.Type.LEGAL_HOLD_CUSTODIANS_REMOVED, new LegalHoldParticipations(custodiansRemoved),
                    user.getName());
            // releaseHolds likewise takes over task state and progress. Its collection stop passes
            // false; the purge below stops the same custodians again with true before deleting
            // their records.
            releaseHolds(user, remoteAddress, legalHold, custodiansRemoved);
        }

        // Restores the task state after issueHolds or releaseHolds replaced it.
        legalHold.updateTaskState(LegalHoldTaskState.UPDATING_PARTICIPATIONS);
        // Progress weights are a flat 16, plus 4 per removed custodian and 1 per stored
        // administrator. Example with 2 removed custodians and 3 stored admins: total is 27. The
        // collection stop gives 4, the two purges raise it to 12, the admin scan to 15, and the
        // final +12 reaches 27, which is 100%.
        int othersWeight = 16;
        int total = othersWeight + custodiansRemovedCount * 4;
        int progress = 0;
        if (administratorIds != null) {
            total = total + userIdToAdminParticipations.size();
        }
        if (custodiansRemovedCount > 0) {
            // Notice ids are fetched once for the hold and reused for every removed custodian.
            Set<String> legalHoldNoticeIds = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldNoticesIds(legalHold.getId());

            Set<String> removedCustodianUserIds = custodiansRemoved.stream().map(LegalHoldParticipation::getUserId).collect(Collectors.toSet());
            schedulerApplication.getLegalHoldUtils().stopLegalHoldCollections(legalHold.getId(), removedCustodianUserIds, true);
            progress += 4;

            int i = 0;
            for (String removedCustodianUserId : removedCustodianUserIds) {
                // For each removed custodian: drop their collection events, then for each hold
                // notice delete the comments on their notice events before the notice events
                // themselves, and finally delete the custodian participation.
                schedulerApplication.getSchedulerConfigurationDao().deleteLegalHoldUserCollectionEvents(legalHold.getId(), removedCustodianUserId);

                for (String noticeId : legalHoldNoticeIds) {
                    for (NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(noticeId, removedCustodianUserId)) {
                        schedulerApplication.getSchedulerConfigurationDao().deleteNoticeEventsComments(noticeEvent.getId());
                    }
                    schedulerApplication.getSchedulerConfigurationDao().deleteNoticeUsersNoticeEvents(noticeId, removedCustodianUserId);
                }
                schedulerApplication.getSchedulerConfigurationDao().deleteLegalHoldParticipation(legalHold.getId(), removedCustodianUserId, LegalHoldRole.CUSTODIAN);
                i++;
                progress += 4;
                // i is incremented before the check, so the first refresh comes after the 64th
                // removed custodian, unlike the other loops, which refresh after index 0.
                if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                    updatePercentageProgress(legalHold, progress, total);
                }
            }
        }

        updatePercentageProgress(legalHold, progress, total);
        if (administratorIds != null) {
            int adminsAddedCount = 0;
            int adminsRemovedCount = 0;
            // The new admin id set is stored on the hold object here and written with
            // updateLegalHold below.
            legalHold.setAdministratorIds(administratorIds);

            for (String userId : administratorIds) {
                LegalHoldParticipation participationModel = userIdToAdminParticipations.get(userId);
                if (participationModel == null) {
                    participationModel = new LegalHoldParticipation(legalHold.getId(), userId,
                            LegalHoldRole.ADMINISTRATOR);
                    newLegalHoldParticipations.add(participationModel);
                    adminsAddedCount++;
                }
            }

            updatePercentageProgress(legalHold, progress, total);
            // Every stored administrator adds one progress unit whether kept or deleted, matching
            // the one unit each adds to total.
            for (String userId : userIdToAdminParticipations.keySet()) {
                if (!administratorIds.contains(userId)) {
                    schedulerApplication.getSchedulerConfigurationDao().deleteLegalHoldParticipation(legalHold.getId(),
                            userId, LegalHoldRole.ADMINISTRATOR);
                    adminsRemovedCount++;
                }
                progress++;
            }
            updatePercentageProgress(legalHold, progress, total);

            if (adminsAddedCount > 0) {
                changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.AdministratorsAdded",
                        adminsAddedCount));
            }
            if (adminsRemovedCount > 0) {
                changedDetails.add(iu.getFormattedString("LegalHoldResource.Details.AdministratorsRemoved",
                        adminsRemovedCount));
            }
        }

        // New custodians and administrators are inserted together; an empty list is passed when
        // nothing was added.
        schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newLegalHoldParticipations);

        // Adds 12 of the flat 16 weight; the other 4 is the step counted after stopping removed
        // custodians' collections.
        progress = progress + othersWeight - 4;
        updatePercentageProgress(legalHold, progress, total);

        // One timestamp is used for the hold's last change and for its audit event, so the two
        // match.
        long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
        legalHold.setLastChangedDate(lastChangedDate);
        legalHold.setLastChangedBy(user.getName());
        schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);

        // Details from the caller and from this method are joined with newlines into one audit
        // description.
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(),
                legalHold.getId(), lastChangedDate, user.getName(), EventType.Type.LEGAL_HOLD_MODIFIED,
                String.join("\n", changedDetails), remoteAddress));
    }

    /**
     * For an ACTIVE hold, creates the hold and survey notice events and triggers the collections
     * that each ON_HOLD custodian should have had since their latest hold issue date but lacks.
     * Custodians in other states are ignored, and a hold in any other state returns at once.
     */
    private void triggerMissingLegalHoldEvents(BearerUser user, LegalHold legalHold) {
        if (legalHold.getState() != LegalHoldState.ACTIVE) {
            return;
        }

        LOGGER.info("Updating notice and collection events for legal hold " + legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.UPDATING_EVENTS);

        List<LegalHoldParticipation> custodiansOnHold = schedulerApplication.getSchedulerConfigurationDao()
                .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN)
                .stream().filter(participation -> participation.getCustodianState() == CustodianState.ON_HOLD)
                .collect(Collectors.toList());

        boolean hasCollectionConfigurations = (legalHold.getCollectionConfigurations() != null &&
                legalHold.getCollectionConfigurations().size() > 0);

        // Notices weigh one unit per custodian. When configurations exist, collections add one
        // unit per custodian per configuration plus 2. Example with 10 custodians and 2
        // configurations: total is 10 + 22 = 32, and a non-silent hold ends at 10 + 20 + 2 = 32.
        int participationsWeight = custodiansOnHold.size();
        int collectionsWeight = 0;
        if (hasCollectionConfigurations) {
            collectionsWeight = (legalHold.getCollectionConfigurations().size() * participationsWeight) + 2;
        }
        int total = participationsWeight + collectionsWeight;
        int progress = 0;
        updatePercentageProgress(legalHold, progress, total);

        // Filled only for non-silent holds. For silent holds it stays empty, so ON_RESPONSE
        // configurations below find no notices and trigger nothing.
        List<Notice> holdAndSurveyNotices = new ArrayList<>();
        if (legalHold.getSilent() != Boolean.TRUE) {
            Notice holdNotice = schedulerApplication.getNoticeResource().getNotice(
                    legalHold.getHoldNoticeConfiguration().getNoticeId());
            List<Notice> surveyNotices = schedulerApplication.getNoticeUtils().getEnabledSurveyNotices(legalHold);

            holdAndSurveyNotices.add(holdNotice);
            holdAndSurveyNotices.addAll(surveyNotices);

            SurveyNoticesTrigger surveyNoticesTrigger = legalHold.getSurveyNoticesTrigger();
            for (int i = 0; i < custodiansOnHold.size(); i++) {
                LegalHoldParticipation custodianParticipation = custodiansOnHold.get(i);
                String userId = custodianParticipation.getUserId();

                // Only the first event of each list is inspected, here and in the response check
                // below, so the DAO's ordering decides which event counts.
                List<NoticeEvent> holdNoticeEvents = schedulerApplication.getSchedulerConfigurationDao()
                        .getUserNoticeEvents(holdNotice.getId(), userId);
                if (missingNoticeEvent(custodianParticipation, holdNoticeEvents)) { // only add a notice event if there is none, or the
                    // existing one is disabled and has no response since the hold was issued
                    schedulerApplication.getNoticeUtils().buildNoticeEvent(user, holdNotice, userId, holdNoticeEvents);
                }

                // A response counts when the first hold notice event has any response date. The
                // check reads the list fetched before buildNoticeEvent may have added an event.
                boolean submittedHoldResponse = (holdNoticeEvents.size() > 0 && holdNoticeEvents.get(0).getLastRespondedDate() != null);
                // ON_HOLD sends surveys to every custodian on hold, and ON_HOLD_RESPONSE only to
                // those with a hold notice response; any other trigger value sends none here.
                boolean sendSurveys = (surveyNoticesTrigger == SurveyNoticesTrigger.ON_HOLD ||
                        (surveyNoticesTrigger == SurveyNoticesTrigger.ON_HOLD_RESPONSE && submittedHoldResponse));
                if (sendSurveys) {
                    for (Notice notice : surveyNotices) {
                        List<NoticeEvent> noticeEvents = schedulerApplication.getSchedulerConfigurationDao()
                                .getUserNoticeEvents(notice.getId(), userId);
                        if (missingNoticeEvent(custodianParticipation, noticeEvents)) { // only add a notice event if there is none, or the
                            // existing one is disabled and has no response since the hold was issued
                            schedulerApplication.getNoticeUtils().buildNoticeEvent(user, notice, userId, noticeEvents);
                        }
                    }
                }
                progress++;
                if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                    updatePercentageProgress(legalHold, progress, total);
                }
            }
        }

        // Without configurations the method ends after the notice pass, writing the progress it
        // reached.
        if (!hasCollectionConfigurations) {
            updatePercentageProgress(legalHold, progress, total);
            return;
        }

        // Names of existing collections, gathered once and passed to every trigger call.
        Set<String> existingCollectionNames = new HashSet<>();
        for (Collection collection : schedulerApplication.getCollectionResource().getCollections()) {
            existingCollectionNames.add(collection.getName());
        }

        // This counter runs across all enabled configurations and is not reset per configuration,
        // so the 64-step refresh points follow the total number of custodian checks.
        int i = 0;
        for (CollectionConfiguration configuration : legalHold.getCollectionConfigurations().values()) {
            if (configuration.getEnabled() != Boolean.TRUE) {
                progress = progress + participationsWeight; // equivalent to updating progress for all custodians in
                // this unenabled configuration
                continue;
            }

            Set<String> userIds = new HashSet<>();
            for (LegalHoldParticipation custodianParticipation : custodiansOnHold) {
                List<CollectionEvent> collectionEvents = schedulerApplication.getSchedulerConfigurationDao()
                        .getUserCollectionConfigurationCollectionEvents(configuration.getId(),
                                custodianParticipation.getUserId());
                // allMatch is true for an empty stream, so a custodian with no events for this
                // configuration qualifies, while any event triggered on or after the hold issue
                // date blocks them. Example with hold issued at 1000: events at 400 and 900 still
                // qualify, but an event at 1000 does not.
                if (collectionEvents.stream().allMatch(event -> event.getTriggeredDate() < custodianParticipation
                        .getHoldIssuedDate())) { // only trigger collection events that haven't been triggered on the
                    // most recent hold issued date
                    switch (configuration.getTrigger()) {
                        // ON_HOLD custodians are gathered and triggered in one call per
                        // configuration, with no notice event id.
                        case ON_HOLD:
                            userIds.add(custodianParticipation.getUserId());
                            break;
                        // ON_RESPONSE triggers per custodian and per notice. Each notice whose
                        // first event was answered after the hold issue date, and whose survey
                        // values satisfy triggeredByNotice, fires its own call with that event's
                        // id.
                        case ON_RESPONSE:
                            for (Notice notice : holdAndSurveyNotices) {
                                List<NoticeEvent> noticeEvents = schedulerApplication.getSchedulerConfigurationDao()
                                        .getUserNoticeEvents(notice.getId(), custodianParticipation.getUserId());
                                if (noticeEvents.size() == 0) {
                                    continue;
                                }
                                NoticeEvent noticeEvent = noticeEvents.get(0);
                                if (noticeEvent.getLastRespondedDate() != null &&
                                        noticeEvent.getLastRespondedDate() > custodianParticipation.getHoldIssuedDate() &&
                                        configuration.triggeredByNotice(notice, noticeEvent.getSurveyFormValues())) {
                                    schedulerApplication.getLegalHoldUtils().triggerCollectionConfiguration(legalHold,
                                            configuration, existingCollectionNames, noticeEvents.get(0).getId(),
                                            custodianParticipation.getUserId());
                                }
                            }
                            break;
                        // Any other trigger kind is skipped here.
                        default:
                            break;
                    }
                }
                i++;
                progress++;
                if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                    updatePercentageProgress(legalHold, progress, total);
                }
            }

            if (userIds.size() > 0) {
                schedulerApplication.getLegalHoldUtils().triggerCollectionConfiguration(legalHold, configuration,
                        existingCollectionNames, null, userIds.toArray(new String[0]));
            }
        }

        // The flat 2 configuration units are added last.
        progress += 2;
        updatePercentageProgress(legalHold, progress, total);
    }

    /**
     * Turns off every notice event of the release notice and of its reminder and escalation
     * notices. Only archived, non-silent holds are changed; other holds return without changes.
     */
    private void disableReleaseNotice(LegalHold legalHold) {
        if (legalHold.getState() != LegalHoldState.ARCHIVED || legalHold.getSilent() == Boolean.TRUE) {
            return;
        }

        LOGGER.info("Disabling Release notices for legal hold " + legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.DISABLING_NOTICES);

        NoticeConfiguration releaseNoticeConfiguration = legalHold.getReleaseNoticeConfiguration();
        List<Notice> noticesToDisable = new ArrayList<>();
        noticesToDisable.add(schedulerApplication.getNoticeResource().getNotice(releaseNoticeConfiguration.getNoticeId()));
        // Reminder and escalation notices are looked up from the list, which so far holds only the
        // release notice.
        noticesToDisable.addAll(schedulerApplication.getNoticeUtils().getReminderAndEscalateNotices(noticesToDisable));

        List<NoticeEvent> noticeEventsToDisable = new ArrayList<>();
        for (Notice notice : noticesToDisable) {
            noticeEventsToDisable.addAll(schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(notice.getId()));
        }
        // One progress unit per notice event. With no events the total is 0, and
        // updatePercentageProgress reports 0.
        int total = noticeEventsToDisable.size();
        int progress = 0;

        for (int i = 0; i < noticeEventsToDisable.size(); i++) {
            NoticeEvent noticeEvent = noticeEventsToDisable.get(i);
            // Null and TRUE both count as enabled, and only those events are changed and written.
            // Events already disabled just advance progress.
            if (noticeEvent.getEnabled() != Boolean.FALSE) {
                noticeEvent.setEnabled(false);
                schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
            }
            progress++;
            if (i % PROGRESS_UPDATE_INTERVAL == 0) {
                updatePercentageProgress(legalHold, progress, total);
            }
        }
        updatePercentageProgress(legalHold, progress, total);
    }

    /**
     * Removes a hold and everything tied to it in three steps weighted 4, 8 and 4 out of 16. It
     * stops all the hold's collections, deletes its notices with their datasets, comments and
     * events, then deletes participations, notice records and the hold row. A failed dataset
     * delete throws and stops the remaining steps, leaving the hold row in place and the task in
     * error.
     */
    private void deleteLegalHold(HttpServletRequest request, LegalHold legalHold) {
        LOGGER.info("Deleting all objects for legal hold " + legalHold.getName());
        legalHold.updateTaskState(LegalHoldTaskState.DELETING);

        int total = 16;
        int progress = 0;
        updatePercentageProgress(legalHold, progress, total);

        String legalHoldId = legalHold.getId();

        // 1) release legal hold collections
        schedulerApplication.getLegalHoldUtils().stopLegalHoldCollections(legalHoldId, null, true);
        progress += 4;
        updatePercentageProgress(legalHold, progress, total);

        // 2) delete legal hold notices and their associated datasets/comments
        schedulerApplication.getNoticeResource().getNotices().removeIf(notice -> {
            // removeIf drops each notice belonging to this hold from the list that getNotices
            // returned, after the notice's dependent data has been deleted.
            if (legalHoldId.equals(notice.getLegalHoldId())) {
                // Event ids are read before the events are deleted, so datasets and comments that
                // point at them can still be found.
                Set<String> noticeEventIds =
                        schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEventIds(notice.getId());
                for (Dataset dataset : schedulerApplication.getDatasetResource().getDatasets()) {
                    // Datasets already flagged deleted are skipped; only live datasets linked to
                    // these events are deleted.
                    if (dataset.isDeleted()) {
                        continue;
                    }
                    if (dataset.getNoticeEventId() != null && noticeEventIds.contains(dataset.getNoticeEventId())) {
                        // The HTTP request may have ended before this task runs, so none is passed,
                        // as for the collections above.
                        Response response = schedulerApplication.getDatasetResource()
                                .deleteDataset(new LegalHoldBearerUser(), dataset.getId(), null, true);
                        // Any status other than 200 aborts: the exception escapes removeIf and the
                        // task, and the submitting wrapper records it as the task error.
                        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
                            throw new IllegalStateException("Could not delete dataset " + dataset.getId() +
                                    ", status " + response.getStatus());
                        }
                    }
                }
                for (String noticeEventId : noticeEventIds) {
                    schedulerApplication.getSchedulerConfigurationDao().deleteNoticeEventsComments(noticeEventId);
                }

                // Notice events go last, after the datasets and comments that reference them.
                schedulerApplication.getSchedulerConfigurationDao().deleteNoticesNoticeEvents(notice.getId());
                return true; // removes the notice from the list
            }
            return false;
        });
        progress += 8;
        updatePercentageProgress(legalHold, progress, total);

        // 3) delete the legal hold
        schedulerApplication.getSchedulerConfigurationDao().deleteLegalHoldParticipations(legalHoldId);
        // Notice records are deleted after the participations and before the hold itself, so the
        // hold row goes last.
        schedulerApplication.getSchedulerConfigurationDao().deleteLegalHoldNotices(legalHoldId);
        schedulerApplication.getSchedulerConfigurationDao().deleteLegalHold(legalHoldId);
        progress += 4;
        updatePercentageProgress(legalHold, progress, total);
    }

    /**
     * A new event is needed when there is none, or when the first event is not enabled and was
     * either never answered or last answered before the current hold issue date. Example with hold
     * issued at 1000: disabled and answered at 900 gives true, disabled and answered at 1100 gives
     * false, and enabled gives false.
     */
    private boolean missingNoticeEvent(LegalHoldParticipation custodianParticipation, List<NoticeEvent> noticeEvents) {
        if (noticeEvents.size() == 0) {
            return true;
        }
        NoticeEvent noticeEvent = noticeEvents.get(0);
        return (noticeEvent.getEnabled() != Boolean.TRUE && (noticeEvent.getLastRespondedDate() == null ||
                noticeEvent.getLastRespondedDate() < custodianParticipation.getHoldIssuedDate()));
    }

    /**
     * Integer percentage truncated toward zero, so 2 of 3 gives 66, and a zero total gives 0. Each
     * call also writes the hold and clears caches, which is why loops call it only every 64 items.
     */
    private void updatePercentageProgress(LegalHold legalHold, int progress, int total) {
        legalHold.setTaskPercentProgress(total > 0 ? (100 * progress / total) : 0);
        resetLegalHoldCache(legalHold);
    }

    /**
     * Saves the hold's current fields, including task state and progress, then clears the cached
     * hold list, this hold's entry and its notices, so readers see the new status.
     */
    private void resetLegalHoldCache(LegalHold legalHold) {
        schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHold.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHold.getId());
    }
}
