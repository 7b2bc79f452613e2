/*
 * Keeps notices in a ConcurrentHashMap keyed by id, fills it from the scheduler configuration
 * store at start-up, and writes adds and deletes through to the store. Exposes JSON endpoints
 * under /v1/scheduler/notices where custodians and administrators list outstanding work, view,
 * respond to, comment on and send commands to single notice events. The six per-event endpoints
 * share one shape: licence assertions, loading the event from the DAO, verifyNoticeEvent, checking
 * the caller's permissions through the security policy util, then changing and persisting the
 * event where needed. The endpoints that change an event reset a ResponseCache key, either NOTICES
 * per legal hold or NOTICE_COMMENTS per event, and answer with a caller-specific UserNotice built
 * by buildUserNoticeModel. A polling task started by initializeNoticeRespondedCheckPolling runs
 * handleNoticeRemindersAndEscalations, which issues reminder and escalation notices for unanswered
 * events; request threads and that task read the same map.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetCommand;
import com.selmevik.automate.utils.models.api.dataset.DatasetState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.SurveyNoticesTrigger;
import com.selmevik.automate.utils.models.api.notice.Command;
import com.selmevik.automate.utils.models.api.notice.CommentType;
import com.selmevik.automate.utils.models.api.notice.FormElementType;
import com.selmevik.automate.utils.models.api.notice.FormOption;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeComment;
import com.selmevik.automate.utils.models.api.notice.NoticeCommentSubmission;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.models.api.notice.UserNotice;
import com.selmevik.automate.utils.models.api.notice.UserNoticeCommand;
import com.selmevik.automate.utils.models.api.notice.UserNoticeQueryFilter;
import com.selmevik.automate.utils.models.api.notice.UserNoticeStateFilter;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileTraversalException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.workers.EmailWorker;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/notices")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class NoticeResource {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NoticeResource.class);
  /**
   * Bundle used to build the localized descriptions in the emails sent for submission resets,
   * submitted responses and new comments. Each text is looked up by key through
   * getFormattedString.
   */
  private final InternationalizationUtils iu = InternationalizationUtils.getInstance(
      "SchedulerText");

  /**
   * Central access point for the DAO, licence checks, security policy, users, legal holds,
   * datasets, email and webhook workers. Almost every method goes through it.
   */
  private final SchedulerApplication schedulerApplication;
  /**
   * In-memory copy of all notices keyed by notice id. getNotice, and therefore verifyNoticeEvent,
   * reads only this map. A notice that is in the store but was never loaded or added here is
   * treated as not found.
   */
  private final Map<String, Notice> notices;

  /**
   * Epoch millis (UTC) at which the last reminder and escalation pass started. It starts at 0, so
   * on the first poll tick the elapsed time is the whole epoch time when it is compared against
   * the configured interval.
   */
  private long lastReminderWorkerTime;

  /**
   * The map starts empty. Notices become visible only after initializeNoticesFromStore or
   * addNotice.
   */
  public NoticeResource(SchedulerApplication schedulerApplication) {
    this.schedulerApplication = schedulerApplication;
    this.notices = new ConcurrentHashMap<>();
  }

  /**
   * Loads every stored notice into the map; a later notice with the same id replaces an earlier
   * one. Must run before the endpoints can find any notice, because lookups never fall back to the
   * store.
   */
  public void initializeNoticesFromStore() {
    LOGGER.info("Initializing Notices from store");

    // This local list shadows the field, which is why the map is reached through this.notices
    // below.
    List<Notice> notices = schedulerApplication.getSchedulerConfigurationDao().getNotices();
    for (Notice notice : notices) {
      this.notices.put(notice.getId(), notice);

      if (notice.getSurveyFormOptions() != null) {
        // Default naming pattern for data upload options stored without one
        for (FormOption formOption : notice.getSurveyFormOptions()) {
          // The pattern is set only on the in-memory FormOption, and nothing here writes it back
          // to the store. CREATE_DATASET later evaluates this pattern to name the draft dataset.
          if (formOption.getType() == FormElementType.DATA_UPLOAD &&
              formOption.getModelNamingPattern() == null) {
            formOption.setModelNamingPattern("{custodian_name} - Files");
          }
        }
      }
    }
  }

  /**
   * Builds the caller-specific view of one notice event. Permissions are attached first because
   * every later step depends on them: the MANAGE check, evaluateOutstanding and canView all read
   * what setUserPermissions set. Request handlers and the reminder check both call it, the
   * reminder check with a SystemBearerUser to build webhook payloads.
   */
  public UserNotice buildUserNoticeModel(SchedulerApplication schedulerApplication,
      BearerUser user, Notice noticeModel, NoticeEvent noticeEvent) {
    UserNotice userNotice = new UserNotice(noticeModel, noticeEvent);
    // setUserPermissions returns the annotated object, and that return value is what the rest of
    // the method uses.
    userNotice = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userNotice);

    if (noticeModel.getSurveyFormOptions() != null) {
      // Survey options are copied into the view only when the notice defines some; a notice
      // without a form leaves them unset.
      userNotice.setSurveyFormOptions(noticeModel, noticeEvent);
    }

    // The per-user map of administrator view times is exposed only to callers holding MANAGE.
    if (userNotice.getUserPermissions().contains(Permission.MANAGE)) {
      userNotice.setAdminLastViewedDate(noticeEvent.getAdminLastViewedDate());
    }

    // Outstanding status is judged for the calling user's id, so two callers can see different
    // flags for the same event.
    userNotice.evaluateOutstanding(user.getId());

    // Built-in parameters are resolved into the notice text only for callers who may view it;
    // other callers get the view without evaluated values.
    if (userNotice.canView()) {
      Map<String, Parameter> parameters =
          schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
      userNotice.evaluateParameters(parameters);
    }

    return userNotice;
  }

  /**
   * Writes to the store before the map, so if the DAO call throws, the map stays unchanged and the
   * exception reaches the caller.
   */
  public void addNotice(Notice notice) {
    schedulerApplication.getSchedulerConfigurationDao().addNotice(notice);
    this.notices.put(notice.getId(), notice);
  }

  /**
   * A null id returns null instead of calling ConcurrentHashMap.get, which throws
   * NullPointerException on a null key.
   */
  public Notice getNotice(String noticeId) {
    if (noticeId != null) {
      return this.notices.get(noticeId);
    }

    return null;
  }

  /**
   * Returns the live values view of the map, not a copy, so later adds and deletes show through
   * it.
   */
  public Collection<Notice> getNotices() {
    return this.notices.values();
  }

  /**
   * Deletes from the store, then from the map. Returns the removed notice, or null when the id is
   * null or was not in the map.
   */
  public Notice deleteNotice(String noticeId) {
    if (noticeId != null) {
      schedulerApplication.getSchedulerConfigurationDao().deleteNotice(noticeId);
      return this.notices.remove(noticeId);
    }

    return null;
  }

  /**
   * Synchronized, so overlapping calls run one after another. When the edition is below CORPORATE
   * it returns before updating lastReminderWorkerTime, so the poll calls it again on every 30
   * second tick and only the licence check runs.
   */
  private synchronized void handleNoticeRemindersAndEscalations() {
    if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.CORPORATE) ) {
      return;
    }

    // Stamped before any work, so the poll interval is measured from the start of one pass to the
    // start of the next, and a pass that throws still counts as run.
    this.lastReminderWorkerTime = DateTime.now(DateTimeZone.UTC).getMillis();
    LOGGER.info("Starting notice reminder and escalation check");

    try {
      // One "now" is used for every deadline and reminder comparison in this pass, so all events
      // are judged against the same instant.
      long currentTimeMillis = DateTime.now(DateTimeZone.UTC).getMillis();

      // Iterates the live map. ConcurrentHashMap iterators do not throw
      // ConcurrentModificationException if requests add or delete notices during the pass.
      for (Notice noticeModel : this.notices.values()) {
        NoticeType type = noticeModel.getType();
        // Only enabled primary notices are scanned; a null enabled flag counts as disabled.
        // Reminder and escalation notices are skipped, so the events they create never start
        // reminders of their own.
        if (noticeModel.getEnabled() == Boolean.TRUE && !NoticeType.REMINDER.equals(type) &&
            !NoticeType.ESCALATION.equals(type)) {
          NoticeConfiguration noticeConfiguration = noticeModel.getConfiguration();
          if (noticeConfiguration != null && (noticeConfiguration.getEnableRemind() == Boolean.TRUE ||
              noticeConfiguration.getEscalateOnResponseFail() == Boolean.TRUE)) {
            // Records whether any event of this notice changed, so the NOTICES cache for its legal
            // hold is reset once after the loop rather than per event.
            boolean noticeEventCreated = false;

            boolean hasSurveyFormOptions = noticeModel.hasSurveyFormOptions();
            for (NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao()
                .getNoticeNoticeEvents(noticeModel.getId())) {
              // An event is pending when it is enabled and either never viewed, or the notice has
              // a survey form and no response was recorded. This is the same test the
              // outstanding-work endpoint uses for custodians. Submitting a response disables the
              // event, which removes it from this check.
              if (Boolean.TRUE.equals(noticeEvent.getEnabled()) && (noticeEvent.getLastViewedDate() == null
                  || (hasSurveyFormOptions && noticeEvent.getLastRespondedDate() == null))) {
                long sentDate = noticeEvent.getSentDate();
                // The respond-by deadline is derived from the event's sent date by the notice
                // configuration.
                long respondByMillis = noticeConfiguration.getRespondByMillis(sentDate);
                // Once past the deadline only the escalation branch runs, and the continue below
                // skips reminders. An overdue event gets no more reminders, even when escalation
                // is off or has already happened.
                if (currentTimeMillis > respondByMillis) {
                  // escalatedDate works as a once-only guard: after it is set, this event is never
                  // escalated again.
                  if (Boolean.TRUE.equals(noticeConfiguration.getEscalateOnResponseFail()) &&
                      noticeEvent.getEscalatedDate() == null) {
                    String escalateNoticeId = noticeConfiguration.getEscalateNoticeId();
                    Notice escalateNoticeModel = getNotice(escalateNoticeId);
                    // If the escalation notice is missing or disabled, nothing is written and
                    // escalatedDate stays null, so the next pass tries again.
                    if (escalateNoticeModel != null && Boolean.TRUE.equals(escalateNoticeModel.getEnabled())) {
                      // The new event is issued to the same custodian as the overdue event, under
                      // the system user.
                      NoticeEvent escalateNoticeEvent = schedulerApplication.getNoticeUtils()
                          .buildNoticeEvent(new SystemBearerUser(), escalateNoticeModel,
                              noticeEvent.getUserId());
                      // The original event records the escalation notice's sent date and is
                      // persisted before the webhook fires and utilization is tracked.
                      noticeEvent.setEscalatedDate(escalateNoticeEvent.getSentDate());
                      schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
                      noticeEventCreated = true;

                      // The webhook payload is built with a SystemBearerUser, so its permissions
                      // and evaluated parameters are those of the system user.
                      UserNotice eventResult = SchedulerApplication.getInstance().getNoticeResource()
                          .buildUserNoticeModel(schedulerApplication, new SystemBearerUser(),
                              escalateNoticeModel, escalateNoticeEvent);
                      SchedulerApplication.getInstance().getWebhookWorker()
                          .triggerEvent(EventType.Type.LEGAL_HOLD_NOTICE_ESCALATION, eventResult);

                      // Utilization is tracked twice: once as an update for the overdue event and
                      // once as an issue for the new escalation event.
                      schedulerApplication.getNoticeUtils()
                          .trackUpdatedNoticeEventUtilization(new SystemBearerUser(), noticeModel,
                              noticeEvent);
                      schedulerApplication.getNoticeUtils()
                          .trackIssuedNoticeEventUtilization(new SystemBearerUser(),
                              escalateNoticeModel, escalateNoticeEvent);
                    }
                  }

                  continue;
                }

                // This is reached only while the deadline has not passed, and only when reminders
                // are enabled.
                if (Boolean.TRUE.equals(noticeConfiguration.getEnableRemind())) {
                  Long lastRemindedDate = noticeEvent.getLastRemindedDate();
                  // Time is measured from the last reminder, or from the sent date if there has
                  // been none. Example: with remindEveryNDays 3, the threshold is 3 × 86,400,000 =
                  // 259,200,000 ms; four days after sending, the elapsed time is 345,600,000, so a
                  // reminder goes out and the clock restarts from its sent date.
                  long elapsedMillis = currentTimeMillis -
                      (lastRemindedDate == null ? sentDate : lastRemindedDate);
                  // The 86400L and 1000L factors make the product a long, so large day counts do
                  // not overflow int arithmetic.
                  long remindEveryMillis = noticeConfiguration.getRemindEveryNDays() * 86400L * 1000L;
                  // A strict comparison: exactly N days elapsed is not enough; the next pass after
                  // that sends the reminder.
                  if (elapsedMillis > remindEveryMillis) {
                    // As with escalation, a missing or disabled reminder notice writes nothing, so
                    // the event is reconsidered on every pass.
                    String reminderNoticeId = noticeConfiguration.getReminderNoticeId();
                    Notice reminderNoticeModel = getNotice(reminderNoticeId);
                    if (reminderNoticeModel != null && Boolean.TRUE.equals(reminderNoticeModel.getEnabled())) {
                      NoticeEvent reminderNoticeEvent = schedulerApplication.getNoticeUtils()
                          .buildNoticeEvent(new SystemBearerUser(), reminderNoticeModel,
                              noticeEvent.getUserId());
                      // lastRemindedDate takes the reminder's sent date, and the next reminder is
                      // counted from it.
                      noticeEvent.setLastRemindedDate(reminderNoticeEvent.getSentDate());
                      schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
                      noticeEventCreated = true;

                      UserNotice eventResult = SchedulerApplication.getInstance().getNoticeResource()
                          .buildUserNoticeModel(schedulerApplication, new SystemBearerUser(),
                              reminderNoticeModel, reminderNoticeEvent);
                      SchedulerApplication.getInstance().getWebhookWorker()
                          .triggerEvent(EventType.Type.LEGAL_HOLD_NOTICE_REMINDER, eventResult);

                      schedulerApplication.getNoticeUtils()
                          .trackUpdatedNoticeEventUtilization(new SystemBearerUser(), noticeModel,
                              noticeEvent);
                      schedulerApplication.getNoticeUtils()
                          .trackIssuedNoticeEventUtilization(new SystemBearerUser(),
                              reminderNoticeModel, reminderNoticeEvent);
                    }
                  }
                }
              }
            }

            // Resets the NOTICES cache entry for the legal hold so outstanding-work responses for
            // that hold are rebuilt.
            if (noticeEventCreated) {
              // reset the response cache as the check has changed notice events
              ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, noticeModel.getLegalHoldId());
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception ends the whole pass, including for notices not yet visited. Because
      // lastReminderWorkerTime was already stamped, the next attempt waits a full interval.
      LOGGER.error("Notice reminder and escalation task failed", e);
    }
  }

  /**
   * Call once at start-up; each call schedules another task on the shared executor. The task ticks
   * every 30,000 ms with no initial delay but runs the check only when the configured interval has
   * passed since the last pass. Example: an interval of 300,000 ms gives passes roughly every 300
   * to 330 seconds.
   */
  public void initializeNoticeRespondedCheckPolling() {
    schedulerApplication.getScheduledExecutorService()
        .scheduleWithFixedDelay(() -> {
          long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
          // The configured interval is compared in milliseconds against the wall-clock difference.
          if (currentMillis - this.lastReminderWorkerTime >
              schedulerApplication.getConfiguration().getNoticeReminderEscalationPollInterval()) {
            handleNoticeRemindersAndEscalations();
          }
        }, 0L, 30000L, TimeUnit.MILLISECONDS);
  }

  // region Users

  @Operation(tags = "Notices", operationId = "GetNoticesWithOutstandingWork",
      summary = "Get Notices With Outstanding Work",
      description = "Get list of outstanding notices for given user",
      responses = {
          @ApiResponse(description = "The list of notices with outstanding work",
              content = @Content(array = @ArraySchema(schema = @Schema(implementation = UserNotice.class))))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/outstanding")
  @GET
  public Response getNoticesWithOutstandingWork(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request) {
    // Builds the caller's outstanding list in two passes: events addressed to the caller as
    // custodian, then events on holds the caller administers. While scanning, it keeps the largest
    // NOTICES and NOTICE_COMMENTS last-modified time it meets. That maximum, with the caller's
    // session id, lets ResponseCache answer from cache, so the list is always computed and thrown
    // away on a cache hit.
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);

    // A caller without a user id gets an empty list directly, with no cache lookup.
    if (user.getId() == null) {
      return Response.status(Response.Status.OK)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new ArrayList<UserNotice>())
          .build();
    }

    // Stays 0 when no legal hold in a reply state is found, so the cache is asked with 0.
    long lastUserNoticesModified = 0;
    List<UserNotice> outstandingUserNotices = new ArrayList<>();
    List<NoticeEvent> userNoticeEvents =
        schedulerApplication.getSchedulerConfigurationDao()
            .getUserNoticeEvents(user.getId());
    // Custodian pass: every notice event addressed to the caller, whatever its legal hold.
    for (NoticeEvent noticeEvent : userNoticeEvents) {
      Notice noticeModel =
          schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());
      // Both the notice and the event must be enabled; a null flag counts as disabled.
      if (noticeModel != null && noticeModel.getEnabled() == Boolean.TRUE &&
          noticeEvent.getEnabled() == Boolean.TRUE) {
        LegalHold legalHold = schedulerApplication.getLegalHoldResource()
            .getLegalHold(noticeModel.getLegalHoldId());
        // NOTE: Cannot move the computation of lastUserNoticesModified outside of this loop
        // as it is used in the response cache to retrieve the cache entry ID
        if (legalHold != null && LegalHold.replyStates.contains(legalHold.getState())) {
          long noticesModified =
              ResponseCache.getInstance().getLastModified(CacheKey.NOTICES,
                  legalHold.getId());
          long noticeCommentsModified =
              ResponseCache.getInstance().getLastModified(CacheKey.NOTICE_COMMENTS,
                  noticeEvent.getId());

          // Keeps the largest timestamp seen so far, across holds and events.
          if (noticesModified > lastUserNoticesModified) {
            lastUserNoticesModified = noticesModified;
          }
          if (noticeCommentsModified > lastUserNoticesModified) {
            lastUserNoticesModified = noticeCommentsModified;
          }

          // The custodian still has work when the event was never viewed, or the notice has a
          // survey form and no response has been recorded.
          if (noticeEvent.getLastViewedDate() == null ||
              (noticeModel.hasSurveyFormOptions() && noticeEvent.getLastRespondedDate() == null)) {
            UserNotice userNotice =
                SchedulerApplication.getInstance().getNoticeResource()
                    .buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);
            outstandingUserNotices.add(userNotice);
          }
        }
      }
    }

    // Administrator pass: every legal hold where the caller holds the ADMINISTRATOR role. An event
    // can appear in both passes if the caller is its custodian and also administers its hold, and
    // nothing here removes such duplicates.
    for (LegalHoldParticipation participationModel :
        schedulerApplication.getSchedulerConfigurationDao()
            .getUserLegalHoldParticipations(user.getId(), LegalHoldRole.ADMINISTRATOR)) {
      LegalHold legalHold = schedulerApplication.getLegalHoldResource()
          .getLegalHold(participationModel.getLegalHoldId());
      // NOTE: Cannot move the computation of lastUserNoticesModified outside of this loop
      // as it is used in the response cache to retrieve the cache entry ID
      if (legalHold != null && LegalHold.replyStates.contains(legalHold.getState())) {
        long noticesModified =
            ResponseCache.getInstance().getLastModified(CacheKey.NOTICES, legalHold.getId());
        if (noticesModified > lastUserNoticesModified) {
          lastUserNoticesModified = noticesModified;
        }

        // Notices here come from the store for the hold, not from the in-memory map, and disabled
        // ones are skipped.
        for (Notice noticeModel : schedulerApplication.getSchedulerConfigurationDao()
            .getLegalHoldNotices(legalHold.getId())) {
          if (noticeModel.getEnabled() != Boolean.TRUE) {
            continue;
          }

          for (NoticeEvent noticeEvent : schedulerApplication.getSchedulerConfigurationDao()
              .getNoticeNoticeEvents(noticeModel.getId())) {
            // Skips disabled events, and events already responded to that carry no admin note,
            // since neither can need administrator attention.
            Long lastAdminNoteDate = noticeEvent.getLastAdminNoteDate();
            if (noticeEvent.getEnabled() != Boolean.TRUE ||
                (noticeEvent.getLastRespondedDate() != null && lastAdminNoteDate == null)) {
              continue;
            }

            // This event's comment timestamp counts toward the validator even when the event turns
            // out not to be outstanding.
            long noticeCommentsModified = ResponseCache.getInstance()
                .getLastModified(CacheKey.NOTICE_COMMENTS, noticeEvent.getId());
            if (noticeCommentsModified > lastUserNoticesModified) {
              lastUserNoticesModified = noticeCommentsModified;
            }

            // Outstanding for an administrator when the custodian wrote the last comment. Example:
            // custodian U commented last, so lastCommentedUserId equals userId U and the event is
            // listed.
            Long lastCommentedDate = noticeEvent.getLastCommentedDate();
            boolean outstanding = lastCommentedDate != null &&
                noticeEvent.getUserId().equals(noticeEvent.getLastCommentedUserId());
            // Otherwise it is outstanding when another user added an admin note the caller has not
            // viewed since. Example: note at 1000 and the caller's last view at 1000 gives 1000 <=
            // 1000, so it is listed; a last view at 1001 clears it. Notes written by the caller
            // never count.
            if (!outstanding && lastAdminNoteDate != null &&
                !user.getId().equals(noticeEvent.getLastAdminNoteUserId())) {
              Long adminLastViewed = noticeEvent.getAdminLastViewedDate().get(user.getId());
              outstanding = adminLastViewed == null || adminLastViewed <= lastAdminNoteDate;
            }

            if (outstanding) {
              UserNotice userNotice =
                  SchedulerApplication.getInstance().getNoticeResource()
                      .buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);
              outstandingUserNotices.add(userNotice);
            }
          }
        }
      }
    }

    try {
      // The cache entry is keyed on the timestamp and the caller's short session id, so one user's
      // list is not served to another session.
      return ResponseCache.getInstance()
          .getResponse(lastUserNoticesModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      // NOTE: Not necessary to sort anywhere else as it will be retrieved from response cache
      outstandingUserNotices.sort(Comparator.comparing(UserNotice::getSentDate));
      return Response.status(Response.Status.OK)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(outstandingUserNotices)
          .build();
    }
  }

  /**
   * Lists the accounts that have at least one notice event. Requires VIEW on the built-in legal
   * holds scope; without it the answer is an empty list with status 200, not 403.
   */
  @Operation(tags = "Notices", operationId = "GetUsersWithNotices",
      summary = "Get Users with Notices", description = "Get users with Notices",
      responses = {
          @ApiResponse(description = "The list of users with notices",
              content = @Content(schema = @Schema(implementation = UserAccount.class)))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/users")
  @GET
  public Response getUsersWithNotices(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request) {
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Received request to list notice users");
    }

    Set<Identifier> resourceIdentifiers = new HashSet<>();
    resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));
    if (!schedulerApplication.getSecurityPolicyUtil()
        .isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
      return Response.status(Response.Status.OK)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(new ArrayList<UserAccount>())
          .build();
    }

    // The ids come from the notice events. An id with no account in getImmutableUsers is dropped,
    // and the result follows the iteration order of that users map.
    Set<String> noticeUserIds =
        schedulerApplication.getSchedulerConfigurationDao().getNoticeEventUserIds();
    List<UserAccount> users = new ArrayList<>();
    for (UserAccount userAccount :
        schedulerApplication.getUsersResource().getImmutableUsers().values()) {
      if (noticeUserIds.contains(userAccount.getId())) {
        users.add(userAccount);
      }
    }

    // The response is cached by a hash of the resulting user list
    String lastHash = ResponseCache.getInstance().hashObject(users);
    // Unlike the other cached endpoints, this key carries no session id: it is the content hash of
    // the list itself. The fallback sends that same hash as the ETag.
    try {
      return ResponseCache.getInstance()
          .getResponse(lastHash, request);
    } catch (CacheException e) {
      return Response.status(Response.Status.OK)
          .header("ETag", lastHash)
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(users)
          .build();
    }
  }

  // region Notice Statuses

  @Operation(tags = "Notices", operationId = "SendUserNoticeCommand",
      summary = "Send User Notice Command", description = "Process user notice command",
      responses = {
          @ApiResponse(description = "The updated user notice",
              content = @Content(schema = @Schema(implementation = UserNotice.class)))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{noticeId}/events/{noticeEventId}")
  @POST
  public Response sendUserNoticeCommand(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice ID") @PathParam("noticeId") String noticeId,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID") @PathParam("noticeEventId")
          String noticeEventId,
      @io.swagger.v3.oas.annotations.Parameter(description = "The user notice command") UserNoticeCommand userNoticeCommand) {
    // Applies one command to a notice event. Needs the SCHEDULER module and at least the CORPORATE
    // edition. CREATE_DATASET may be run by a caller holding RESPOND; every other command needs
    // MANAGE. Each successful command also records a view by the caller, persists the event, and
    // resets the hold's NOTICES cache.
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);
    schedulerApplication.getLicenceUtils()
        .assertEditionOrHigher(Edition.CORPORATE);

    // May be null; verifyNoticeEvent turns that into a 400.
    NoticeEvent noticeEvent =
        schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);

    Command command = userNoticeCommand.getCommand();
    Set<Command> restrictedCommands = new HashSet<>(Arrays.asList(Command.CREATE_DATASET));
    // Every command except CREATE_DATASET may act on a disabled notice or event, which ENABLE
    // needs in order to re-enable one. CREATE_DATASET needs both notice and event to be enabled.
    Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, !restrictedCommands.contains(command));
    if (errorResponse != null) {
      return errorResponse;
    }

    // verifyNoticeEvent has already found this notice and its legal hold, so both are non-null
    // here.
    Notice noticeModel = this.getNotice(noticeId);
    LegalHold legalHold = schedulerApplication.getLegalHoldResource()
        .getLegalHold(noticeModel.getLegalHoldId());

    Set<Permission> permissions =
        schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent)
            .getUserPermissions();

    // Passes when the caller holds MANAGE, or when the command is CREATE_DATASET and the caller
    // holds RESPOND. Example: RESPOND alone sending DISABLE gets 403.
    if (!(Command.CREATE_DATASET.equals(command) && permissions.contains(Permission.RESPOND)) &&
        !permissions.contains(Permission.MANAGE)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions",
          Response.Status.FORBIDDEN);
    }

    switch (command) {
      case ENABLE:
        noticeEvent.setEnabled(true);
        break;
      case DISABLE:
        noticeEvent.setEnabled(false);
        break;
      case ENABLE_COMMENTS:
        noticeEvent.setDisableComments(false);
        break;
      case DISABLE_COMMENTS:
        noticeEvent.setDisableComments(true);
        break;
      case RESET_SUBMISSION:
        // Clears the custodian's submission using the notice's form options. If the custodian's
        // account and service are enabled and an email is on file, the custodian is emailed a
        // login link back to the notice.
        noticeEvent.resetSubmission(noticeModel.getSurveyFormOptions());
        UserAccount userAccount =
            schedulerApplication.getUsersResource().getUser(noticeEvent.getUserId());
        if (schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(userAccount) &&
            userAccount.hasEmail()) {
          SmtpEmailModel emailModel = schedulerApplication.getNoticeUtils()
              .buildNoticeEventEmailModel(noticeEvent, EmailType.NOTICE_SUBMISSION_RESET);
          emailModel.setTo(userAccount.getEmail());

          String noticeUrl = schedulerApplication.getUserResource()
              .createLegalHoldLoginLink(userAccount, legalHold,
                  legalHold.getNoticeUrl(noticeEvent.getId()));
          // The email description is filled from the notice subject.
          String emailDescription = iu.getFormattedString(
              "EmailResource.ResetNoticeResponseSubmission", noticeModel.getSubject());
          emailModel.setHtmlFormat(true);
          emailModel.setMessage(EmailWorker.buildTemplateHtmlMessage(user.getName(), emailModel,
              emailDescription, noticeUrl));

          // Built-in parameters for the event are substituted into the email before it is stored.
          schedulerApplication.getNoticeUtils().evaluateEmailParameters(emailModel,
              schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent));

          // The email is stored first, then handed to the email worker for sending.
          schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(emailModel);
          schedulerApplication.getEmailWorker().submitEmail(emailModel);
        }
        break;
      case CREATE_DATASET:
        // Finds the first DATA_UPLOAD form option whose key equals the requested key. A matching
        // key of any other type does not count and yields an error response.
        String surveyFormKey = userNoticeCommand.getSurveyFormKey();
        List<FormOption> surveyFormOptions = noticeModel.getSurveyFormOptions() != null ?
            noticeModel.getSurveyFormOptions() : Collections.emptyList();
        FormOption datasetFormOption = null;
        for (FormOption formOption : surveyFormOptions) {
          if (surveyFormKey.equals(formOption.getKey()) &&
              FormElementType.DATA_UPLOAD.equals(formOption.getType())) {
            datasetFormOption = formOption;
            break;
          }
        }
        if (datasetFormOption == null) {
          return ExceptionUtils.toResponse("didNotFindCorrespondingSurveyFormOption");
        }

        // A missing values map is created and attached to the event, so the new dataset id can be
        // recorded under the form key.
        Map<String, String> surveyFormValues = noticeEvent.getSurveyFormValues();
        if (surveyFormValues == null) {
          surveyFormValues = new HashMap<>();
          noticeEvent.setSurveyFormValues(surveyFormValues);
        }

        // Refuses a second dataset for the same form key while the recorded one still exists. If
        // the recorded dataset has been deleted, a new one is created and its id replaces the old
        // one.
        String datasetId = surveyFormValues.get(surveyFormKey);
        if (datasetId != null && schedulerApplication.getDatasetResource().containsDataset(datasetId)) {
          return ExceptionUtils.toResponse("datasetExists");
        }

        // The new dataset starts as a draft, tied to the hold's matter and data repository and
        // back to this event; postUserResponse finalizes it on submit.
        Dataset dataset = new Dataset();
        dataset.setState(DatasetState.DRAFT);
        dataset.setMatterId(legalHold.getMatterId());
        dataset.setDataRepositoryId(legalHold.getDataRepositoryId());
        dataset.setNoticeEventId(noticeEventId);

        Map<String, Parameter> noticeEventBuiltInParameters =
            schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);

        // The option's naming pattern, defaulted at load for DATA_UPLOAD options, is evaluated
        // with the event's built-in parameters.
        String datasetNamingPattern = datasetFormOption.getModelNamingPattern();
        String datasetName = schedulerApplication.getNoticeUtils().evaluateParameters(
            noticeEventBuiltInParameters, datasetNamingPattern);
        UserAccount noticeEventUser =
            schedulerApplication.getUsersResource().getUser(noticeEvent.getUserId());
        if (noticeEventUser != null) {
          // The custodian name is set only when the event's user account exists.
          dataset.setDatasetCustodian(noticeEventUser.getName());
        }

        Set<String> existingDatasetNames =
            schedulerApplication.getDatasetResource().getDatasetNames();
        // Every existing dataset name is passed to FormattingUtils.incrementName with the
        // evaluated name before it is set on the dataset.
        datasetName = FormattingUtils.incrementName(datasetName, existingDatasetNames);
        dataset.setName(datasetName);

        // Without a request, for example on an internal call, the remote address is recorded as
        // "N/A". A non-200 result is returned as is, and the event is not persisted.
        errorResponse = schedulerApplication.getDatasetResource()
            .addDataSetInternal(user, dataset, request != null? request.getRemoteAddr() : "N/A");
        if (Response.Status.OK.getStatusCode() != errorResponse.getStatus()) {
          return errorResponse;
        }

        // The dataset id is read after the add and stored under the form key; the event is
        // persisted with it below.
        datasetId = dataset.getId();
        surveyFormValues.put(surveyFormKey, datasetId);
        break;
      default:
        // Any command without a case here ends in IllegalArgumentException, not in an error
        // response.
        throw new IllegalArgumentException("Unknown command: " + command);
    }

    long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
    // Running a command also counts as a view by the caller; the caller's permissions go to
    // setLastViewedDate together with the id and time.
    noticeEvent.setLastViewedDate(user.getId(), permissions, currentTime);
    schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
    schedulerApplication.getNoticeUtils()
        .trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);

    UserNotice result = SchedulerApplication.getInstance().getNoticeResource()
        .buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);

    // Resets the hold's NOTICES cache so outstanding-work lists for that hold are rebuilt.
    ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, noticeModel.getLegalHoldId());

    return Response.status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(result)
        .build();
  }

  @Operation(tags = "Notices", operationId = "GetUserNotice",
      summary = "Get User Notice", description = "Get the user notice with the corresponding id",
      responses = {
          @ApiResponse(description = "The user notice",
              content = @Content(schema = @Schema(implementation = UserNotice.class)))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{noticeId}/events/{noticeEventId}")
  @GET
  public Response getUserNoticeModel(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice ID") @PathParam("noticeId") String noticeId,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID") @PathParam("noticeEventId")
          String noticeEventId) {
    // Read-only view of one event. Needs only the SCHEDULER module, works on disabled notices and
    // events, and returns 403 unless the event's permissions grant view to the caller.
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);

    NoticeEvent noticeEvent =
        schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);

    Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, true);
    if (errorResponse != null) {
      return errorResponse;
    }

    // The permission-annotated event replaces the loaded one, and canView and the model builder
    // read it.
    noticeEvent = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent);

    if (!noticeEvent.canView()) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions",
          Response.Status.FORBIDDEN);
    }

    Notice noticeModel = this.getNotice(noticeId);
    UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource()
        .buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);

    return Response.status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(userNotice)
        .build();
  }

  @Operation(tags = "Notices", operationId = "GetUserNoticesWithFilter",
      summary = "Get User Notice With Filter", description = "Get the user notices that match the query filter",
      responses = {
          @ApiResponse(description = "The filtered user notices",
              content = @Content(array = @ArraySchema(schema = @Schema(implementation = UserNotice.class))))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @POST @Consumes(MediaType.APPLICATION_JSON)
  public Response getUserNoticesWithFilter(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(description = "The user notice query filter") UserNoticeQueryFilter noticeQueryFilter) {
    // Filtered search over notice events. Legal holds are chosen by id, client and matter, and
    // each hold must be viewable. Notices are then narrowed by type and date, and events by user
    // id and the state filter. Only events the caller can view are kept.
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);

    UserNoticeStateFilter userNoticeStateFilter = noticeQueryFilter.getStateFilter();
    List<LegalHold> legalHolds = schedulerApplication.getSchedulerConfigurationDao()
        .getLegalHolds(noticeQueryFilter.getLegalHoldIds(), noticeQueryFilter.getClientIds(),
            noticeQueryFilter.getMatterIds());

    List<UserNotice> userNotices = new ArrayList<>();
    // The label lets the count limit leave all three loops at once.
    outer:
    for (LegalHold legalHold : legalHolds) {
      LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
      if (!result.canView()) {
        continue;
      }

      List<Notice> noticeModels = schedulerApplication.getSchedulerConfigurationDao()
          .getNotices(noticeQueryFilter.getTypes(), Collections.singleton(legalHold.getId()),
              noticeQueryFilter.getBeforeDate(), noticeQueryFilter.getAfterDate());
      for (Notice noticeModel : noticeModels) {
        List<NoticeEvent> noticeEvents =
            schedulerApplication.getSchedulerConfigurationDao().getNoticeEvents(noticeModel.getId(),
                noticeQueryFilter.getUserIds());
        for (NoticeEvent noticeEvent : noticeEvents) {
          if (userNoticeStateFilter.isValid(noticeModel, noticeEvent)) {
            UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource()
                .buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);
            if (userNotice.canView()) {
              userNotices.add(userNotice);

              // The cap applies in discovery order (hold, then notice, then event), and sorting
              // happens afterwards, so the result is the first matches found, ordered by sent
              // date. The check runs only after an add, so a count of 0 still returns one match
              // when any exists.
              if (userNotices.size() >= noticeQueryFilter.getCount()) {
                break outer;
              }
            }
          }
        }
      }
    }

    userNotices.sort(Comparator.comparing(UserNotice::getSentDate));

    return Response.status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(userNotices)
        .build();
  }

  @Operation(tags = "Notices", operationId = "SendUserNoticeResponse",
      summary = "Send User Notice Response", description = "Post a response for the user notice",
      responses = {
          @ApiResponse(description = "The updated user notice",
              content = @Content(schema = @Schema(implementation = UserNotice.class)))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{noticeId}/events/{noticeEventId}/response")
  @POST
  public Response postUserResponse(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice ID") @PathParam("noticeId") String noticeId,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID") @PathParam("noticeEventId") String noticeEventId,
      @io.swagger.v3.oas.annotations.Parameter(description = "Submit notice final responses?") @QueryParam("submit") boolean submit,
      @io.swagger.v3.oas.annotations.Parameter(description = "The responses") Map<String, String> responseValues)
      throws FileTraversalException {
    // Saves a custodian's survey answers. Without submit=true it only stores the values. With
    // submit it validates required answers, finalizes draft datasets, may issue survey notices,
    // triggers collections, disables the event, stamps response dates and emails the hold's
    // administrators. Both paths persist the event, reset the NOTICES cache and fire the
    // custodian-responded webhook.
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);
    schedulerApplication.getLicenceUtils()
        .assertEditionOrHigher(Edition.CORPORATE);

    NoticeEvent noticeEvent =
        schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);

    // Answers are accepted only while both the notice and the event are enabled. A submit disables
    // the event, so later posts on it are refused with noticeIsDisabled.
    Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, false);
    if (errorResponse != null) {
      return errorResponse;
    }

    Notice noticeModel = this.getNotice(noticeId);
    Set<Permission> permissions =
        schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent)
            .getUserPermissions();
    // Requires RESPOND; MANAGE alone is not enough to answer on a custodian's behalf.
    if (!permissions.contains(Permission.RESPOND)) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions",
          Response.Status.FORBIDDEN);
    }

    // Once lastRespondedDate is set, even draft saves are refused with 403.
    if (noticeEvent.getLastRespondedDate() != null) {
      return ExceptionUtils.toResponse("noticeResponseAlreadySubmitted",
          Response.Status.FORBIDDEN);
    }

    if (submit) {
      List<FormOption> surveyFormOptions = noticeModel.getSurveyFormOptions() != null ?
          noticeModel.getSurveyFormOptions() : Collections.emptyList();

      // First verify no responses are missing
      for (FormOption formOption : surveyFormOptions) {
        // An option is required when it is enabled, not optional and not a header. Empty or
        // whitespace-only values count as missing. A checkbox counts as missing unless
        // Boolean.parseBoolean accepts it, so "TRUE" passes but "yes" does not. The first missing
        // option returns 400 with its description.
        if (formOption.getEnabled() && !formOption.getOptional() &&
            !FormElementType.HEADER.equals(formOption.getType())) {
          String value = responseValues.get(formOption.getKey());
          boolean missingRequiredCheckbox = formOption.getType() == FormElementType.CHECKBOX &&
              !Boolean.parseBoolean(value);

          if (value == null || value.trim().length() == 0 ||
              missingRequiredCheckbox) {
            return ExceptionUtils.toResponse("missingRequiredSurveyFormValue",
                new HashMap<String, String>() {
                  {
                    put("description", formOption.getDescription());
                  }
                }, Response.Status.BAD_REQUEST);
          }
        }
      }

      // Finalize any draft datasets uploaded through the form
      for (FormOption formOption : surveyFormOptions) {
        // For a DATA_UPLOAD option, the submitted value is taken as a dataset id, and only drafts
        // are finalized. On the first non-200 result the method returns, leaving datasets
        // finalized earlier in this loop finalized and the event not persisted.
        String datasetId = responseValues.get(formOption.getKey());
        if (FormElementType.DATA_UPLOAD.equals(formOption.getType()) && datasetId != null) {
          Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
          if (dataset != null && dataset.isDraft()) {
            DatasetCommand datasetCommand = new DatasetCommand();
            datasetCommand.setCommand(DatasetCommand.Command.FINALIZE);
            errorResponse = schedulerApplication.getDatasetResource()
                .sendDatasetCommand(user, request, datasetId, true, datasetCommand);
            if (Response.Status.OK.getStatusCode() != errorResponse.getStatus()) {
              return errorResponse;
            }
          }
        }
      }

      String legalHoldId = noticeModel.getLegalHoldId();
      LegalHold legalHold = schedulerApplication.getLegalHoldResource()
          .getLegalHold(legalHoldId);
      // When the hold issues surveys on hold response and this notice is the hold's configured
      // hold notice, its enabled survey notices are issued to the event's custodian, not to the
      // caller.
      if (legalHold.getSurveyNoticesTrigger() ==
          SurveyNoticesTrigger.ON_HOLD_RESPONSE &&
          noticeId.equals(legalHold.getHoldNoticeConfiguration().getNoticeId())) {
        List<Notice> surveyNotices =
            schedulerApplication.getNoticeUtils().getEnabledSurveyNotices(legalHold);
        schedulerApplication.getLegalHoldUtils()
            .issueNotices(user, noticeEvent.getUserId(), surveyNotices);
      }

      schedulerApplication.getLegalHoldUtils()
          .triggerResponseCollections(legalHold, noticeModel, noticeEvent, responseValues);

      // Disabling the event takes it out of the reminder and escalation pass and out of the
      // custodian outstanding list.
      noticeEvent.setEnabled(false);

      // One timestamp is used for the last response and the caller's view. respondedDate keeps the
      // first submission time once set, while lastRespondedDate is overwritten on each submit.
      long lastChangedDate = DateTime.now(DateTimeZone.UTC).getMillis();
      noticeEvent.setLastRespondedDate(lastChangedDate);
      noticeEvent.setLastViewedDate(user.getId(), permissions, lastChangedDate);

      if (noticeEvent.getRespondedDate() == null) {
        noticeEvent.setRespondedDate(lastChangedDate);
      }

      // On a submit the event is tracked here and again after the save below.
      schedulerApplication.getNoticeUtils()
          .trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);

      Map<String, Parameter> noticeEventBuiltInParameters =
          schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);

      // Each hold administrator with an enabled account and service and an email on file gets a
      // response-submitted email. The description key is suffixed with the notice type name and
      // filled with the caller's name and the hold name.
      for (LegalHoldParticipation adminParticipation :
          schedulerApplication.getSchedulerConfigurationDao()
              .getLegalHoldParticipations(legalHoldId, LegalHoldRole.ADMINISTRATOR)) {
        UserAccount adminUserAccount =
            schedulerApplication.getUsersResource().getUser(adminParticipation.getUserId());
        if (schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(adminUserAccount) &&
            adminUserAccount.hasEmail()) {
          SmtpEmailModel emailModel = schedulerApplication.getNoticeUtils()
              .buildNoticeEventEmailModel(noticeEvent, EmailType.RESPONSE_SUBMITTED);
          emailModel.setTo(adminUserAccount.getEmail());

          String noticeUrl = schedulerApplication.getUserResource()
              .createLegalHoldLoginLink(adminUserAccount, legalHold,
                  legalHold.getNoticeUrl(noticeEvent.getId()));
          String emailDescription =
              iu.getFormattedString("LegalHoldResource.ResponseSubmittedEmailDescription."
                  + noticeModel.getType().name(), new String[]{user.getName(), legalHold.getName()});
          emailModel.setHtmlFormat(true);
          emailModel.setMessage(EmailWorker.buildTemplateHtmlMessage(user.getName(), emailModel,
              emailDescription, noticeUrl));

          schedulerApplication.getNoticeUtils()
              .evaluateEmailParameters(emailModel, noticeEventBuiltInParameters);

          schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(emailModel);
          schedulerApplication.getEmailWorker().submitEmail(emailModel);
        }
      }
    }

    // The supplied values replace the stored map on both paths. The event is persisted only here,
    // after every submit step has succeeded.
    noticeEvent.setSurveyFormValues(responseValues);
    schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);

    UserNotice userNotice = SchedulerApplication.getInstance().getNoticeResource()
        .buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);

    ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, noticeModel.getLegalHoldId());

    // A second model is built for the webhook, which fires for draft saves as well as submits and
    // carries the caller's name.
    UserNotice eventResult = SchedulerApplication.getInstance().getNoticeResource()
        .buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);
    SchedulerApplication.getInstance().getWebhookWorker()
        .triggerEvent(EventType.Type.LEGAL_HOLD_NOTICE_CUSTODIAN_RESPONDED, eventResult, user.getName());

    schedulerApplication.getNoticeUtils()
        .trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);

    return Response.status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(userNotice)
        .build();
  }

  @Operation(tags = "Notices", operationId = "MarkNoticeAsViewed",
      summary = "Mark Notice As Viewed", description = "Mark the specified notice as viewed",
      responses = {
          @ApiResponse(description = "Updated user notice",
              content = @Content(schema = @Schema(implementation = UserNotice.class)))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{noticeId}/events/{noticeEventId}/viewed")
  @POST
  public Response markNoticeAsViewed(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice ID") @PathParam("noticeId") String noticeId,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID") @PathParam("noticeEventId")
          String noticeEventId) {
    // Records that the caller viewed the event. Needs only the SCHEDULER module, works on disabled
    // notices and events, and accepts callers holding RESPOND or MANAGE.
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);

    NoticeEvent noticeEvent =
        schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);

    Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, true);
    if (errorResponse != null) {
      return errorResponse;
    }

    Set<Permission> permissions =
        schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent)
            .getUserPermissions();
    boolean canReply = permissions.contains(Permission.RESPOND);
    boolean canManage = permissions.contains(Permission.MANAGE);
    if (!canReply && !canManage) {
      return ExceptionUtils.toResponse("userDoesNotHavePermissions",
          Response.Status.FORBIDDEN);
    }

    long lastViewedDate = DateTime.now(DateTimeZone.UTC).getMillis();
    // setLastViewedDate receives the caller's permissions along with the id and time.
    noticeEvent.setLastViewedDate(user.getId(), permissions, lastViewedDate);
    schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);

    // Utilization tracking gets the notice as read from the store, while the response below is
    // built from the in-memory notice.
    Notice notice = schedulerApplication.getSchedulerConfigurationDao()
        .getNotice(noticeId);
    schedulerApplication.getNoticeUtils()
        .trackUpdatedNoticeEventUtilization(user, notice, noticeEvent);

    Notice noticeModel = this.getNotice(noticeId);
    UserNotice result = SchedulerApplication.getInstance().getNoticeResource()
        .buildUserNoticeModel(schedulerApplication, user, noticeModel, noticeEvent);

    // Resets the NOTICES cache because the outstanding-work list depends on view dates.
    ResponseCache.getInstance().resetKeyId(CacheKey.NOTICES, noticeModel.getLegalHoldId());

    return Response.status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(result)
        .build();
  }

  // region Notice Comments

  @Operation(tags = "Notices", operationId = "GetNoticeComments",
      summary = "Get Notice Comments", description = "Get notice comments",
      responses = {
          @ApiResponse(description = "User notice comments",
              content = @Content(array = @ArraySchema(schema = @Schema(implementation = NoticeComment.class))))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{noticeId}/events/{noticeEventId}/comments")
  @GET
  public Response getUserNoticeComments(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice ID") @PathParam("noticeId") String noticeId,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID") @PathParam("noticeEventId")
          String noticeEventId) {
    // Returns an event's comments. verifyNoticeEvent runs before the cache lookup, so unknown or
    // mismatched ids never reach the cache. Visibility is decided comment by comment through the
    // security policy.
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);

    NoticeEvent noticeEvent =
        schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);

    Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, true);
    if (errorResponse != null) {
      return errorResponse;
    }

    // The comment cache is keyed on the event's NOTICE_COMMENTS timestamp together with the
    // caller's session id.
    long lastModified =
        ResponseCache.getInstance()
            .getLastModified(CacheKey.NOTICE_COMMENTS, noticeEventId);
    try {
      return ResponseCache.getInstance()
          .getResponse(lastModified, request, user.getShortSessionId());
    } catch (CacheException e) {
      List<NoticeComment> noticeComments = schedulerApplication.getSchedulerConfigurationDao()
          .getNoticeComments(noticeEventId);
      List<NoticeComment> viewableNoticeComments = new ArrayList<>();
      for (NoticeComment noticeComment : noticeComments) {
        NoticeComment result =
            schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeComment);
        if (result.canView()) {
          viewableNoticeComments.add(result);
        }
      }

      // Oldest comment first.
      viewableNoticeComments.sort(Comparator.comparing(NoticeComment::getCreatedDate));

      return Response.status(Response.Status.OK)
          .header("ETag", lastModified + "-" + user.getShortSessionId())
          .type(MediaType.APPLICATION_JSON_TYPE)
          .entity(viewableNoticeComments)
          .build();
    }
  }

  @Operation(tags = "Notices", operationId = "SendNoticeComment",
      summary = "Send Notice Comment", description = "Post comment on the specified notice",
      responses = {
          @ApiResponse(description = "The user notice comment",
              content = @Content(schema = @Schema(implementation = NoticeComment.class)))
      })
  @SecurityRequirement(name = "Bearer_Token")
  @Path("/{noticeId}/events/{noticeEventId}/comments")
  @POST
  public Response sendNoticeComment(
      @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice ID") @PathParam("noticeId") String noticeId,
      @io.swagger.v3.oas.annotations.Parameter(description = "The notice event ID") @PathParam("noticeEventId")
          String noticeEventId,
      @io.swagger.v3.oas.annotations.Parameter(description = "The comment",
          schema = @Schema(implementation = NoticeCommentSubmission.class))
          NoticeComment noticeComment) {
    // Adds a comment or an admin note to an event. The checks run in this order: the disabled
    // state, then permission, then whether comments or notes are turned off, then an empty
    // message. After saving, the method updates the event's comment fields, emails the custodian
    // and administrators, fires a webhook and resets the comment cache.
    schedulerApplication.getLicenceUtils()
        .assertModuleLicensed(ModuleType.SCHEDULER);
    schedulerApplication.getLicenceUtils()
        .assertEditionOrHigher(Edition.CORPORATE);

    NoticeEvent noticeEvent =
        schedulerApplication.getSchedulerConfigurationDao().getNoticeEvent(noticeEventId);

    Response errorResponse = verifyNoticeEvent(noticeId, noticeEventId, noticeEvent, true);
    if (errorResponse != null) {
      return errorResponse;
    }

    Notice noticeModel = this.getNotice(noticeId);

    boolean isAdminNote = noticeComment.getType() == CommentType.ADMIN_NOTE;
    // A disabled notice or event refuses everything except an admin note on a notice whose admin
    // notes are not disabled. Example: a plain comment on a disabled event gets noticeIsDisabled,
    // while an admin note there goes on to the MANAGE check.
    boolean canCommentOnDisabledNotice = isAdminNote &&
        noticeModel.getConfiguration().getDisableAdminNotes() != Boolean.TRUE;
    boolean noticeDisabled = noticeModel.getEnabled() != Boolean.TRUE ||
        noticeEvent.getEnabled() != Boolean.TRUE;
    if (!canCommentOnDisabledNotice && noticeDisabled) {
      return ExceptionUtils.toResponse("noticeIsDisabled", Response.Status.BAD_REQUEST);
    }

    Set<Permission> permissions =
        schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeEvent)
            .getUserPermissions();
    if (isAdminNote) {
      // Admin notes need MANAGE, and they are refused when the notice configuration disables them.
      if (!permissions.contains(Permission.MANAGE)) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions",
            Response.Status.FORBIDDEN);
      }

      if (noticeModel.getConfiguration().getDisableAdminNotes() == Boolean.TRUE) {
        return ExceptionUtils.toResponse("adminNotesAreDisabled",
            Response.Status.BAD_REQUEST);
      }
    } else {
      // Plain comments need MANAGE or RESPOND. The notice configuration or the event itself can
      // switch comments off.
      if (!permissions.contains(Permission.MANAGE) &&
          !permissions.contains(Permission.RESPOND)) {
        return ExceptionUtils.toResponse("userDoesNotHavePermissions",
            Response.Status.FORBIDDEN);
      }

      if (noticeModel.getConfiguration().getDisableComments() == Boolean.TRUE ||
          noticeEvent.getDisableComments() == Boolean.TRUE) {
        return ExceptionUtils.toResponse("commentsAreDisabled",
            Response.Status.BAD_REQUEST);
      }
    }

    String message = noticeComment.getMessage();
    // A null, empty or whitespace-only message is rejected with 400.
    if (message == null || message.trim().length() == 0) {
      return ExceptionUtils.toResponse("noticeCommentMessageEmpty",
          Response.Status.BAD_REQUEST);
    }

    // The server sets the id, creation time, event and author, replacing whatever the client sent.
    String noticeCommentId = UUID.randomUUID().toString();
    noticeComment.setId(noticeCommentId);
    long createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
    noticeComment.setCreatedDate(createdDate);
    noticeComment.setNoticeEventId(noticeEventId);
    noticeComment.setUserId(user.getId());

    // Posting counts as viewing the event at the creation time.
    noticeEvent.setLastViewedDate(user.getId(), permissions, createdDate);

    EmailType emailType;
    // These fields drive the administrator outstanding check: a custodian's comment, or an admin
    // note newer than an administrator's last view, lists the event there.
    if (isAdminNote) {
      noticeEvent.setLastAdminNoteDate(createdDate);
      noticeEvent.setLastAdminNoteUserId(user.getId());
      emailType = EmailType.ADMIN_NOTE_ADDED;
    } else {
      noticeEvent.setLastCommentedDate(createdDate);
      noticeEvent.setLastCommentedUserId(user.getId());
      emailType = EmailType.COMMENT_ADDED;
    }
    // The event is updated first, then the comment is added.
    schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);
    schedulerApplication.getSchedulerConfigurationDao().addNoticeComment(noticeComment);
    schedulerApplication.getNoticeUtils()
        .trackUpdatedNoticeEventUtilization(user, noticeModel, noticeEvent);

    LegalHold legalHold = schedulerApplication.getLegalHoldResource()
        .getLegalHold(noticeModel.getLegalHoldId());

    Map<String, Parameter> noticeEventBuiltInParameters =
        schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);

    EventType.Type eventType;
    // When the caller is not the custodian, the custodian is emailed only about plain comments,
    // never about admin notes. A comment by the custodian is reported as a custodian comment.
    if (!noticeEvent.getUserId().equals(user.getId())) {
      if (isAdminNote) {
        eventType = EventType.Type.LEGAL_HOLD_NOTICE_ADMIN_ADDED_ADMIN_NOTE;
      } else {
        eventType = EventType.Type.LEGAL_HOLD_NOTICE_ADMIN_ADDED_COMMENT;
        UserAccount userAccount =
            schedulerApplication.getUsersResource().getUser(noticeEvent.getUserId());
        if (schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(userAccount) &&
            userAccount.hasEmail()) {
          SmtpEmailModel emailModel = schedulerApplication.getNoticeUtils()
              .buildNoticeEventEmailModel(noticeEvent, emailType);
          emailModel.setTo(userAccount.getEmail());

          String noticeUrl = schedulerApplication.getUserResource()
              .createLegalHoldLoginLink(userAccount, legalHold,
                  legalHold.getNoticeUrl(noticeEvent.getId()));
          String emailDescription =
              iu.getFormattedString("EmailResource.NoticeCommentEmailDescription",
                  user.getName());
          emailModel.setHtmlFormat(true);
          emailModel.setMessage(EmailWorker.buildTemplateHtmlMessage(user.getName(), emailModel,
              emailDescription, noticeUrl));

          schedulerApplication.getNoticeUtils()
              .evaluateEmailParameters(emailModel, noticeEventBuiltInParameters);

          schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(emailModel);
          schedulerApplication.getEmailWorker().submitEmail(emailModel);
        }
      }
    } else {
      eventType = EventType.Type.LEGAL_HOLD_NOTICE_CUSTODIAN_ADDED_COMMENT;
    }

    // Every hold administrator other than the caller, with an enabled account and service and an
    // email on file, is emailed about both comments and admin notes; only the email type differs.
    for (LegalHoldParticipation adminParticipation :
        schedulerApplication.getSchedulerConfigurationDao()
            .getLegalHoldParticipations(legalHold.getId(), LegalHoldRole.ADMINISTRATOR)) {
      UserAccount adminUserAccount =
          schedulerApplication.getUsersResource().getUser(adminParticipation.getUserId());
      if (adminUserAccount != null && !adminUserAccount.getId().equals(user.getId()) &&
          schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(adminUserAccount) &&
          adminUserAccount.hasEmail()) {
        SmtpEmailModel emailModel = schedulerApplication.getNoticeUtils()
            .buildNoticeEventEmailModel(noticeEvent, emailType);
        emailModel.setTo(adminUserAccount.getEmail());

        String noticeUrl = schedulerApplication.getUserResource()
            .createLegalHoldLoginLink(adminUserAccount, legalHold,
                legalHold.getNoticeUrl(noticeEventId));
        String emailDescription =
            iu.getFormattedString("EmailResource.NoticeCommentEmailDescription",
                user.getName());
        emailModel.setHtmlFormat(true);
        emailModel.setMessage(EmailWorker.buildTemplateHtmlMessage(user.getName(), emailModel,
            emailDescription, noticeUrl));

        schedulerApplication.getNoticeUtils()
            .evaluateEmailParameters(emailModel, noticeEventBuiltInParameters);

        schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(emailModel);
        schedulerApplication.getEmailWorker().submitEmail(emailModel);
      }
    }

    // The webhook payload is annotated with the caller's permissions, and the same annotation is
    // done again for the response.
    NoticeComment eventResult =
        schedulerApplication.getSecurityPolicyUtil()
            .setUserPermissions(user, noticeComment);
    SchedulerApplication.getInstance().getWebhookWorker()
        .triggerEvent(eventType, eventResult, user.getName());

    // The outstanding-work endpoint reads this same NOTICE_COMMENTS key when it builds its cache
    // validator.
    ResponseCache.getInstance().resetKeyId(CacheKey.NOTICE_COMMENTS, noticeEventId);

    NoticeComment result =
        schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeComment);
    return Response.status(Response.Status.OK)
        .type(MediaType.APPLICATION_JSON_TYPE)
        .entity(result)
        .build();
  }

  /**
   * Runs the shared checks in order and returns the first failure as a 400, or null when all pass.
   * After null, getNotice(noticeId) and the notice's legal hold are known to exist. allowDisabled
   * skips only the final enabled check.
   */
  private Response verifyNoticeEvent(String noticeId, String noticeEventId,
      NoticeEvent noticeEvent, boolean allowDisabled) {
    if (noticeEvent == null) {
      return ExceptionUtils.toResponse("cannotFindNoticeEvent", new HashMap<String, String>() {
        {
          put("noticeEventId", noticeEventId);
        }
      }, Response.Status.BAD_REQUEST);
    }

    // Rejects an event requested under another notice's path, so the settings and legal hold
    // loaded from the path always belong to the event's own notice.
    if (!(noticeEvent.getNoticeId().equals(noticeId))) {
      return ExceptionUtils.toResponse("noticeEventIsNotNotices", new HashMap<String, String>() {
        {
          put("noticeEventId", noticeEventId);
        }
      }, Response.Status.BAD_REQUEST);
    }

    // The notice is looked up only in the in-memory map.
    Notice noticeModel = this.getNotice(noticeId);
    if (noticeModel == null) {
      return ExceptionUtils.toResponse("cannotFindNotice", new HashMap<String, String>() {
        {
          put("noticeId", noticeId);
        }
      }, Response.Status.BAD_REQUEST);
    }

    LegalHold legalHold = schedulerApplication.getLegalHoldResource()
        .getLegalHold(noticeModel.getLegalHoldId());
    if (legalHold == null) {
      return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {
        {
          put("legalHoldId", noticeModel.getLegalHoldId());
        }
      }, Response.Status.BAD_REQUEST);
    }

    // A null enabled flag on either the notice or the event counts as disabled.
    if (!allowDisabled && (noticeModel.getEnabled() != Boolean.TRUE ||
        noticeEvent.getEnabled() != Boolean.TRUE)) {
      return ExceptionUtils.toResponse("noticeIsDisabled",
          Response.Status.BAD_REQUEST);
    }

    return null;
  }

  // endregion Notice Comments
}
