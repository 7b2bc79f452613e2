package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.CustodianActivity;
import com.selmevik.automate.utils.utilization.CustodianNotice;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.LegalHoldWorker;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * JAX-RS resource that deletes legal holds. It also records utilization for holds, notices and
 * silent-hold custodians.
 */
@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {

    private final SchedulerApplication schedulerApplication;
    private final LegalHoldWorker legalHoldWorker;
    /**
     * Local store of legal holds keyed by legal hold id. Deletion removes the entry under the path
     * id.
     */
    private final Map<String, LegalHold> legalHolds;

    @DELETE
    @Operation(
            tags = "Legal Hold",
            operationId = "DeleteLegalHold",
            summary = "Delete Legal Hold",
            description = "Delete the legal hold with the specified ID",
            responses = {
                    @ApiResponse(description = "The deletion status", content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "400", description = "Cannot find legal hold with the specified ID")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{legalHoldId}")
    public Response deleteLegalHold(@Auth @Parameter(hidden = true) BearerUser user,
                                    @Context @Parameter(hidden = true) HttpServletRequest request,
                                    @PathParam("legalHoldId") @Parameter(description = "The legal hold ID") String legalHoldId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        final LegalHold legalHold = this.getLegalHold(legalHoldId);
        if (legalHold == null) {
            // A missing hold is reported as 400, not 404, matching the documented responses.
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
                put("legalHoldId", legalHoldId);
            }}, Response.Status.BAD_REQUEST);
        }

        // Ensure current user has modify permissions to this legal hold
        final Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold).getUserPermissions();
        // The permissions are computed for this user against this hold. Only MODIFY allows
        // deletion.
        if (!permissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        // An active hold is never deleted. It must first reach another state.
        if (LegalHoldState.ACTIVE.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("cannotDeleteActiveLegalHold", Response.Status.BAD_REQUEST);
        }

        // No legal hold command may be in progress before deleting it
        if (this.isLegalHoldCommandInProgress(legalHold)) {
            return ExceptionUtils.toResponse("legalHoldCommandInProgress", Response.Status.BAD_REQUEST);
        }

        // Legal hold cannot be deleted if used in any job
        final Response errorResponse = schedulerApplication.getLegalHoldUtils().verifyNotUsedInJobs(user, legalHoldId);
        // A non-null response is the error from the job-usage check and is returned as is.
        if (errorResponse != null) return errorResponse;

        // The delete task is handed the hold object itself, before the local entry is removed
        // below. All validation has already passed at this point.
        legalHoldWorker.submitDeleteLegalHoldTask(request, legalHold);

        // Update local DB
        this.legalHolds.remove(legalHoldId);

        updateLegalHoldImplicitPolicies(legalHoldId);

        // Add audit log
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                legalHoldId,
                new DateTime(DateTimeZone.UTC).getMillis(),
                user.getName(),
                EventType.Type.LEGAL_HOLD_DELETED,
                "",
                request != null ? request.getRemoteAddr() : "N/A"
        ));

        // Track legal hold utilization
        trackLegalHoldUtilization(legalHold);

        // The webhook payload is the deleted hold with this user's permissions set on it.
        LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
        // Trigger webhook event
        SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_DELETED, eventResult, user.getName());

        // The list cache uses an empty key id, so the whole legal hold list is invalidated.
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId); // Ensure that next fetch is not cached already
        // Notices are cached under the legal hold id, so they are cleared with it.
        ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

        // Success returns an empty JSON response with no body.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Writes one legal hold utilization row and queues it for asynchronous reporting to the
     * licence session.
     */
    private void trackLegalHoldUtilization(LegalHold legalHold) {
        final com.selmevik.automate.utils.utilization.LegalHold utilizationLegalHold = new com.selmevik.automate.utils.utilization.LegalHold();
        utilizationLegalHold.setLegalHoldId(legalHold.getId());
        // The creator is stored as an id derived from the name and the diagnostic key secret,
        // never as the raw name.
        utilizationLegalHold.setLegalHoldCreatedBy(User.getIdFromName(legalHold.getCreatedBy(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
        utilizationLegalHold.setLegalHoldName(legalHold.getName());
        utilizationLegalHold.setLegalHoldState(legalHold.getState().name());
        utilizationLegalHold.setLegalHoldCreatedEpoch(legalHold.getCreatedDate());
        utilizationLegalHold.setMatterId(legalHold.getMatterId());
        try {
            // Any StatementException from the insert is treated as an existing row, and the same
            // record is written as an update instead.
            schedulerApplication.getUtilizationDaoV2().addLegalHold(utilizationLegalHold);
        } catch (StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateLegalHold(utilizationLegalHold);
        }

        final UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        final Set<com.selmevik.automate.utils.utilization.LegalHold> legalHolds = new HashSet<>();
        legalHolds.add(utilizationLegalHold);
        utilizationRecords.setLegalHolds(legalHolds);

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Builds the notice record used for silent holds. Its notice id is the legal hold id, giving
     * one silent notice per hold.
     */
    public Notice getSilentNotice(LegalHold legalHold) {

        final Notice utilizationNotice = new Notice();
        utilizationNotice.setNoticeId(legalHold.getId());
        utilizationNotice.setLegalHoldId(legalHold.getId());
        utilizationNotice.setNoticeType(NoticeType.SILENT.name());
        // The template id is derived from fixed strings rather than from any template of the hold.
        utilizationNotice.setNoticeTemplateId(UUIDUtils.fromString("_Undefined", "notice").toString());

        return utilizationNotice;
    }

    private void trackLegalHoldNoticesUtilization(LegalHold legalHold) {
        final List<Notice> notices = this.getLegalHoldNoticesUtilization(legalHold);

        final UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        final Set<Notice> noticesSet = new HashSet<>();
        utilizationRecords.setNotices(noticesSet);

        for (Notice notice: notices) {
            noticesSet.add(notice);
            try {
                schedulerApplication.getUtilizationDaoV2().addNotice(notice);
            } catch (StatementException ignored) {
            }
        }

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Returns null when no account exists for the id. The time zone is left unset, and the user id
     * is derived from the account name and the diagnostic key secret.
     */
    public User getUtilizationUserFromLegalHoldUserId(String legalHoldUserId) {
        final UserAccount userAccount = schedulerApplication.getUsersResource().getUser(legalHoldUserId);
        if (userAccount != null) {
            final User user = new User();
            user.setUserName(userAccount.getName());
            user.setUserTimeZone(null);
            user.setUserId(User.getIdFromName(user.getUserName(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));

            return user;

        } else {
            return null;
        }
    }

    /**
     * Records, for every participant of a silent hold, a custodian notice plus a setup activity
     * and an issued activity. The records are written locally and sent as one utilization batch.
     */
    public void trackSilentLegalHoldCustodiansUtilization(LegalHold legalHold, LegalHoldParticipations participations, String performedByUserName) {
        // A null silent flag counts as not silent. Nothing is recorded then.
        if (legalHold.getSilent() == null || !legalHold.getSilent()) return;

        final UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        final Set<User> users = new HashSet<>();
        final Set<CustodianNotice> custodianNotices = new HashSet<>();
        final Set<CustodianActivity> custodianActivities = new HashSet<>();
        utilizationRecords.setUsers(users);
        utilizationRecords.setCustodianNotices(custodianNotices);
        utilizationRecords.setCustodianActivities(custodianActivities);

        final Set<ActivityDetails> activityDetailsSet = new HashSet<>();
        utilizationRecords.setActivityDetails(activityDetailsSet);

        final Notice silentNotice = getSilentNotice(legalHold);
        // With no participations, an empty batch is still sent.
        for (LegalHoldParticipation legalHoldParticipation: participations.getParticipations()) {
            // Falls back to the raw participation user id when no matching account exists.
            String userId = legalHoldParticipation.getUserId();

            final User user = getUtilizationUserFromLegalHoldUserId(legalHoldParticipation.getUserId());

            if (user != null) {
                userId = user.getUserId();
                try {
                    // A failed insert, such as an existing user row, is ignored. The user is still
                    // included in the batch.
                    schedulerApplication.getUtilizationDaoV2().addUser(user);
                } catch (StatementException ignored) {
                }
                users.add(user);
            }

            final CustodianNotice custodianNotice = new CustodianNotice();
            // This id is built from the raw participation user id, even when the mapped id is used
            // as the notice's user id below.
            custodianNotice.setCustodianNoticeId(UUIDUtils.fromString(silentNotice.getNoticeId(), legalHoldParticipation.getUserId()).toString());
            custodianNotice.setNoticeId(silentNotice.getNoticeId());
            custodianNotice.setLegalHoldId(legalHold.getId());
            custodianNotice.setUserId(userId);
            // Each participant gets their own issue time, taken as the loop reaches them.
            custodianNotice.setNoticeIssuedEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
            // Insert failures here and for the activities are ignored. Processing continues, and
            // every record is still added to the batch.
            try {
                schedulerApplication.getUtilizationDaoV2().addCustodianNotice(custodianNotice);
            } catch (StatementException ignored) {
            }
            custodianNotices.add(custodianNotice);

            final CustodianActivity custodianSetupActivity = new CustodianActivity();
            custodianSetupActivity.setCustodianActivityId(UUID.randomUUID().toString());
            custodianSetupActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
            // The activity key is the activity's own random id. The details below refer to the
            // activity through this key.
            custodianSetupActivity.setActivityKey(custodianSetupActivity.getCustodianActivityId());
            custodianSetupActivity.setLegalHoldId(legalHold.getId());
            try {
                schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianSetupActivity);
            } catch (StatementException ignored) {
            }

            custodianActivities.add(custodianSetupActivity);
            final ActivityDetails custodianSetupActivityDetails = new ActivityDetails();
            custodianSetupActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
            // The activity is recorded as lasting 1 ms. For example, start 1000 gives last 1001.
            custodianSetupActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1L);
            custodianSetupActivityDetails.setMatterId(legalHold.getMatterId());
            custodianSetupActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_SETUP);
            // The setup activity is attributed to the user who performed the change.
            custodianSetupActivityDetails.setUserId(User.getIdFromName(performedByUserName, schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));
            custodianSetupActivityDetails.setActivityKey(custodianSetupActivity.getActivityKey());
            schedulerApplication.getUserResource().trackFinishedActivity(custodianSetupActivityDetails);
            activityDetailsSet.add(custodianSetupActivityDetails);


            final CustodianActivity custodianIssueHoldActivity = new CustodianActivity();
            custodianIssueHoldActivity.setCustodianActivityId(UUID.randomUUID().toString());
            custodianIssueHoldActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());
            custodianIssueHoldActivity.setActivityKey(custodianIssueHoldActivity.getCustodianActivityId());
            custodianIssueHoldActivity.setLegalHoldId(legalHold.getId());
            try {
                schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianIssueHoldActivity);
            } catch (StatementException ignored) {
            }
            custodianActivities.add(custodianIssueHoldActivity);

            final ActivityDetails custodianIssuedHoldActivityDetails = new ActivityDetails();
            custodianIssuedHoldActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());
            custodianIssuedHoldActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch() + 1L);
            custodianIssuedHoldActivityDetails.setMatterId(legalHold.getMatterId());
            custodianIssuedHoldActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_ISSUED);
            // The issued activity is attributed to the custodian: the mapped id, or the raw id
            // when no account was found.
            custodianIssuedHoldActivityDetails.setUserId(userId);
            custodianIssuedHoldActivityDetails.setActivityKey(custodianIssueHoldActivity.getActivityKey());
            schedulerApplication.getUserResource().trackFinishedActivity(custodianIssuedHoldActivityDetails);
            activityDetailsSet.add(custodianIssuedHoldActivityDetails);

        }

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }
}
