package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.legalhold.CollectionConfiguration;
import com.selmevik.automate.utils.models.api.legalhold.Command;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldCommand;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldState;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.legalhold.LegalHoldEvent;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldResource.class);

  private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  private final SchedulerApplication schedulerApplication;
  private final LegalHoldWorker legalHoldWorker;

  /**
   * Send a command to a legal hold.
   *
   * @param user the bearer user
   * @param request the http servlet request
   * @param legalHoldId the legal hold ID
   * @param legalHoldCommand the legal hold command
   * @return the legal hold updated after the command
   */
  @Operation(
    tags = "Legal Hold",
    operationId = "SendLegalHoldCommand",
    summary = "Send Legal Hold Command",
    description = "Process legal hold commands",
    responses = {
      @ApiResponse(
          description = "The legal hold updated after the command",
          content = @Content(schema = @Schema(implementation = LegalHold.class))
      )
    }
  )
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{legalHoldId}/command")
  @POST
  public Response sendLegalHoldCommand(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(hidden = true) @Context HttpServletRequest request,
                                       @Parameter(description = "The legal hold ID") @PathParam("legalHoldId") String legalHoldId,
                                       @Parameter(description = "The legal hold command") LegalHoldCommand legalHoldCommand) {
    schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
    schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

    // An unknown legal hold ID is reported as 400 Bad Request, not 404, after the licence checks
    // have passed.
    LegalHold legalHold = getLegalHold(legalHoldId);
    if (legalHold == null) {
      return ExceptionUtils.toResponse("cannotFindLegalHold",
          new HashMap<String, String>() {{ put("legalHoldId", legalHoldId); }}, Status.BAD_REQUEST);
    }

    // Commands that need the MODIFY permission; MANAGE is not enough for these.
    Set<Command> modifyOnlyCommands = new HashSet<>(Arrays.asList(
        Command.ARCHIVE
    ));

    Command command = legalHoldCommand.getCommand();
    LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
    // MODIFY permits every command. MANAGE alone permits everything except the commands in
    // modifyOnlyCommands, so a MANAGE-only user cannot ARCHIVE.
    if (!result.getUserPermissions().contains(Permission.MODIFY) &&
        (modifyOnlyCommands.contains(command) || !result.getUserPermissions().contains(Permission.MANAGE))) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions", Status.FORBIDDEN);
    }

    if (isLegalHoldCommandInProgress(legalHold)) {
      return ExceptionUtils.toResponse("legalHoldCommandInProgress", Status.BAD_REQUEST);
    }

    try {
      // Set only after the permission and in-progress checks pass, so a rejected request does not
      // touch the flag.
      legalHold.setCommandInProgress(true);

      // One timestamp is shared by the start or end date, lastChangedDate and the audit event, so
      // they always match.
      long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
      // Without a servlet request, the audit record and worker tasks get "N/A" as the address.
      String remoteAddress = (request != null) ? request.getRemoteAddr() : "N/A";

      LegalHoldEvent scheduleTriggerEvent = null;
      List<LegalHoldParticipation> affectedCustodianParticipations = null;

      EventType.Type eventType = null;
      String eventDetails = null;

      EmailType emailType = null;
      String emailDescription = null;

      // A null silent flag counts as not silent.
      boolean silentLegalHold = legalHold.getSilent() == Boolean.TRUE;

      // A null command throws NullPointerException at the switch; the finally block still clears
      // the flag.
      switch (command) {
        case ACTIVATE: {
          // Commands follow the lifecycle DRAFT to ACTIVE to RELEASED to ARCHIVED. ISSUE_HOLD and
          // RELEASE_HOLD are accepted only while ACTIVE.
          if (!LegalHoldState.DRAFT.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotDraft", Status.BAD_REQUEST);
          }

          // Verify if there is a data repository configured
          String dataRepositoryId = legalHold.getDataRepositoryId();
          boolean hasDataRepository = (dataRepositoryId != null &&
                                       schedulerApplication.getDataRepositoryResource().getDataRepository(dataRepositoryId) != null);

          // Any linked collection configuration requires a data repository
          boolean requiresDataRepository = (legalHold.getCollectionConfigurations() != null) && (legalHold.getCollectionConfigurations().size() > 0);

          // Check if any of the notices require a data repository
          Map<String, NoticeConfiguration> surveyNoticeConfigurations = legalHold.getSurveyNoticeConfigurations();
          // The notice templates are consulted only when nothing has settled the question yet.
          // Silent holds skip this scan because they send no notices.
          if (!hasDataRepository && !requiresDataRepository && !silentLegalHold) {
            List<NoticeConfiguration> noticeConfigurations = new ArrayList<>();
            noticeConfigurations.add(legalHold.getHoldNoticeConfiguration());
            noticeConfigurations.add(legalHold.getReleaseNoticeConfiguration());

            if (surveyNoticeConfigurations != null) {
              noticeConfigurations.addAll(surveyNoticeConfigurations.values());
            }

            for (NoticeConfiguration noticeConfiguration : noticeConfigurations) {
              if (!Boolean.TRUE.equals(noticeConfiguration.getEnabled())) {
                continue;
              }

              NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(noticeConfiguration.getNoticeTemplateId());
              if (noticeTemplate.requiresDataRepository()) {
                requiresDataRepository = true;
                break;
              }
            }
          }

          // Activation needs a repository that resolves, not just a configured ID.
          if (!hasDataRepository && requiresDataRepository) {
            return ExceptionUtils.toResponse("activeLegalHoldRequiresDataRepository", Status.BAD_REQUEST);
          }

          // Check that the ECC profiles of the enabled collection templates sync with AD
          if (legalHold.getCollectionConfigurations() != null) {
            for (CollectionConfiguration collectionConfiguration : legalHold.getCollectionConfigurations().values()) {
              // A null enabled flag counts as disabled, and those configurations are not checked.
              if (collectionConfiguration.getEnabled() != Boolean.TRUE) {
                continue;
              }

              CollectionTemplate collectionTemplate = schedulerApplication.getCollectionTemplateResource().getCollectionTemplate(collectionConfiguration.getCollectionTemplateId());

              EccProfileModel eccProfile = schedulerApplication.getEccProfileResource().getEccProfile(collectionTemplate.getEccProfileId());
              if (eccProfile.getSyncWithAd() != Boolean.TRUE) {
                return ExceptionUtils.toResponse("activateLinkedCollectionsInvalidTemplateEccProfile",
                    new HashMap<String, String>() {{ put("name", collectionTemplate.getName()); }}, Status.BAD_REQUEST);
              }
            }
          }

          List<LegalHoldParticipation> administratorParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.ADMINISTRATOR);
          List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);

          List<String> disabledUserNames = new ArrayList<>();
          for (LegalHoldParticipation legalHoldParticipation : administratorParticipations) {
            // If the account cannot be found, the user ID is reported instead of a name.
            if (!schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(legalHoldParticipation.getUserId())) {
              UserAccount disabledUser = schedulerApplication.getUsersResource().getUser(legalHoldParticipation.getUserId());
              if (disabledUser == null) {
                disabledUserNames.add(legalHoldParticipation.getUserId());
              }
              else {
                disabledUserNames.add(disabledUser.getName());
              }
            }
          }

          // Administrators are reported before custodians. This return keeps disabledUserNames
          // empty when the custodian loop reuses it.
          if (disabledUserNames.size() > 0) {
            return ExceptionUtils.toResponse("cannotActivateWithDisabledAdministrators",
              new HashMap<String, String>() {{ put("names", String.join("\n", disabledUserNames)); }}, Status.BAD_REQUEST);
          }

          for (LegalHoldParticipation legalHoldParticipation : custodianParticipations) {
            if (!schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(legalHoldParticipation.getUserId())) {
              UserAccount disabledUser = schedulerApplication.getUsersResource().getUser(legalHoldParticipation.getUserId());
              if (disabledUser == null) {
                disabledUserNames.add(legalHoldParticipation.getUserId());
              }
              else {
                disabledUserNames.add(disabledUser.getName());
              }
            }
          }

          if (disabledUserNames.size() > 0) {
            return ExceptionUtils.toResponse("cannotActivateWithDisabledCustodians",
              new HashMap<String, String>() {{ put("names", String.join("\n", disabledUserNames)); }}, Status.BAD_REQUEST);
          }

          // Silent holds do not need an administrator, an SMTP server or a scheduler URL, and no
          // notices are built for them.
          if (!silentLegalHold) {
            if (administratorParticipations.size() == 0) {
              return ExceptionUtils.toResponse("activeLegalHoldRequiresAdmin", Status.BAD_REQUEST);
            }

            String smtpServerId = legalHold.getSmtpServerId();
            if (smtpServerId == null ||
                schedulerApplication.getSmtpServerResource().getSmtpServer(smtpServerId) == null)  {
              return ExceptionUtils.toResponse("activeLegalHoldRequiresSmtp", Status.BAD_REQUEST);
            }

            String schedulerUrl = legalHold.getSchedulerUrl();
            if (schedulerUrl == null || schedulerUrl.trim().length() == 0) {
              return ExceptionUtils.toResponse("activeLegalHoldRequiresSchedulerUrl", Status.BAD_REQUEST);
            }

            // Notices are built in this order: the hold notice, then each enabled survey notice,
            // then the release notice.
            schedulerApplication.getNoticeUtils().buildOrUpdateNotices(legalHoldId, legalHold.getHoldNoticeConfiguration());

            if (surveyNoticeConfigurations != null) {
              for (NoticeConfiguration surveyNoticeConfiguration : surveyNoticeConfigurations.values()) {
                if (surveyNoticeConfiguration.getEnabled() == Boolean.TRUE) {
                  schedulerApplication.getNoticeUtils().buildOrUpdateNotices(legalHoldId, surveyNoticeConfiguration);
                }
              }
            }

            schedulerApplication.getNoticeUtils().buildOrUpdateNotices(legalHoldId, legalHold.getReleaseNoticeConfiguration());
          }

          // The state and start date are set on the object before the issue task is submitted.
          // They are saved only at the end of the method.
          legalHold.setState(LegalHoldState.ACTIVE);
          legalHold.setStartDate(lastChangedDate);

          legalHoldWorker.submitIssueHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

          scheduleTriggerEvent = LegalHoldEvent.LEGAL_HOLD_ACTIVATED;
          affectedCustodianParticipations = custodianParticipations;

          eventType = EventType.Type.LEGAL_HOLD_ACTIVATED;
          eventDetails = "";

          emailType = EmailType.LEGAL_HOLD_ACTIVATED;
          emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldActivatedEmailDescription", legalHold.getName());

          LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
          // The webhook fires before the new state is persisted further down.
          SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ACTIVATED, eventResult, user.getName());

          trackLegalHoldUtilization(legalHold);
          trackLegalHoldNoticesUtilization(legalHold);
          break;
        }

        case RELEASE: {
          if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotActive", Status.BAD_REQUEST);
          }

          List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);

          legalHoldWorker.submitReleaseHoldsTask(user, remoteAddress, legalHold, custodianParticipations);

          legalHold.setState(LegalHoldState.RELEASED);
          legalHold.setEndDate(lastChangedDate);

          scheduleTriggerEvent = LegalHoldEvent.LEGAL_HOLD_RELEASED;
          affectedCustodianParticipations = custodianParticipations;

          eventType = EventType.Type.LEGAL_HOLD_RELEASED;
          eventDetails = "";

          emailType = EmailType.LEGAL_HOLD_RELEASED;
          emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldReleasedEmailDescription", legalHold.getName());

          LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
          SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_RELEASED, eventResult, user.getName());

          trackLegalHoldUtilization(legalHold);
          break;
        }

        case ARCHIVE: {
          if (!LegalHoldState.RELEASED.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotReleased", Status.BAD_REQUEST);
          }

          // A non-null response means the hold is still referenced by jobs, and archiving is
          // refused with that response.
          Response errorResponse = schedulerApplication.getLegalHoldUtils().verifyNotUsedInJobs(user, legalHoldId);
          if (errorResponse != null) {
            return errorResponse;
          }

          legalHold.setState(LegalHoldState.ARCHIVED);

          // Archiving sets no schedule trigger event, so no schedule event is fired for it.
          legalHoldWorker.submitDisableReleaseNoticeTask(legalHold);

          eventType = EventType.Type.LEGAL_HOLD_ARCHIVED;
          eventDetails = "";

          emailType = EmailType.LEGAL_HOLD_ARCHIVED;
          emailDescription = iu.getFormattedString("LegalHoldResource.LegalHoldArchivedEmailDescription", legalHold.getName());

          LegalHold eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
          SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.LEGAL_HOLD_ARCHIVED, eventResult, user.getName());

          trackLegalHoldUtilization(legalHold);

          // Update the implicit policies of the archived legal hold
          updateLegalHoldImplicitPolicies(legalHoldId);
          break;
        }

        // Per-custodian commands leave eventType and emailType null. They produce no audit event
        // and no email, but still update the last-changed fields.
        case ISSUE_HOLD: {
          if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotActive", Status.BAD_REQUEST);
          }

          List<LegalHoldParticipation> custodianParticipations = addAndGetCustodianParticipationsForUserIds(legalHold, legalHoldCommand.getUserIds());
          legalHoldWorker.submitIssueHoldsTask(user, remoteAddress, legalHold, custodianParticipations);
          break;
        }

        case RELEASE_HOLD: {
          if (!LegalHoldState.ACTIVE.equals(legalHold.getState())) {
            return ExceptionUtils.toResponse("legalHoldIsNotActive", Status.BAD_REQUEST);
          }

          // IDs not yet on the hold are added as custodians here, even though the next step
          // releases them.
          List<LegalHoldParticipation> custodianParticipations = addAndGetCustodianParticipationsForUserIds(legalHold, legalHoldCommand.getUserIds());
          legalHoldWorker.submitReleaseHoldsTask(user, remoteAddress, legalHold, custodianParticipations);
          break;
        }

        default:
          return ExceptionUtils.toResponse("noSuchCommand");
      }

      // Reached only when a case succeeded; every validation failure returns before anything is
      // persisted.
      legalHold.setLastChangedDate(lastChangedDate);
      legalHold.setLastChangedBy(user.getName());
      schedulerApplication.getSchedulerConfigurationDao().updateLegalHold(legalHold);

      if (eventType != null) {
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), legalHold.getId(), lastChangedDate, user.getName(), eventType, eventDetails, remoteAddress));
      }

      // Email goes to admins only when the hold's SMTP server resolves, so it is skipped for
      // silent holds that have none.
      SmtpServerModel smtpServerModel = schedulerApplication.getSmtpServerResource().getSmtpServer(legalHold.getSmtpServerId());
      if (emailType != null && smtpServerModel != null) {
        schedulerApplication.getLegalHoldUtils().sendEmailToAdmins(user, legalHold, emailType, emailDescription);
      }

      // Resets the list cache and the per-hold caches so later reads see the new state and
      // notices.
      ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLDS, "");
      ResponseCache.getInstance().resetKeyId(CacheKey.LEGAL_HOLD, legalHoldId);
      ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, legalHoldId);

      // Trigger the schedule event after the legal hold state value has been updated in the database
      if (scheduleTriggerEvent != null) {
        schedulerApplication.getScheduleWorker().triggerLegalHoldEvent(scheduleTriggerEvent, legalHold, affectedCustodianParticipations);
      }

      // Permissions are recomputed because they may depend on the new state.
      result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
      return Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }
    finally {
      // Runs on every exit, including early error returns and exceptions, so the in-progress flag
      // never stays set after this method.
      legalHold.setCommandInProgress(false);
    }
  }

  /**
   * Returns the custodian participations for the given user IDs. Existing participations come
   * first, then newly created ones. Unknown, ineligible or incompatible users are logged and
   * skipped, not rejected.
   */
  private List<LegalHoldParticipation> addAndGetCustodianParticipationsForUserIds(LegalHold legalHold, Set<String> userIds) {
    // Works on a copy so the caller's set is not changed. The filter below removes IDs that
    // already have a custodian participation, leaving only IDs to add. For example, with requested
    // {a, b, c} and existing custodians a and d, the result keeps a and adds b and c if they pass
    // the checks.
    Set<String> newUserIds = new HashSet<>(userIds);

    List<LegalHoldParticipation> custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.CUSTODIAN)
        .stream()
        .filter(participation -> newUserIds.remove(participation.getUserId()))
        .collect(Collectors.toList());

    List<LegalHoldParticipation> newCustodianParticipations = new ArrayList<>();
    for (String userId : newUserIds) {
      UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);
      if (userAccount == null) {
        LOGGER.info("Skipping user " + userId + ", not found");
        continue;
      }

      if (!isUserEligibleForLegalHoldRole(LegalHoldRole.CUSTODIAN, userAccount)) {
        LOGGER.info("Skipping user " + userAccount.getName() + ", not eligible for Legal Hold custodian");
        continue;
      }

      if (!isUserCompatibleWithLegalHold(userAccount, legalHold)) {
        LOGGER.info("Skipping user " + userAccount.getName() + " (" + userAccount.getPlatform() + "), not compatible with Legal Hold");
        continue;
      }

      LegalHoldParticipation custodianParticipation = new LegalHoldParticipation(legalHold.getId(), userAccount.getId(), LegalHoldRole.CUSTODIAN);
      newCustodianParticipations.add(custodianParticipation);
    }

    // Persists only the new participations, which may be an empty list.
    schedulerApplication.getSchedulerConfigurationDao().addLegalHoldParticipations(newCustodianParticipations);

    custodianParticipations.addAll(newCustodianParticipations);
    return custodianParticipations;
  }
}
