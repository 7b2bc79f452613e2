/*
 * Creates and updates legal hold notices, issues them to custodians as notice events with email,
 * and records usage. buildOrUpdateNotices handles the main notice first and only then its reminder
 * and escalation children, whose build helpers link each child to its parent and write the child
 * id into the configuration before the main notice is saved. buildNoticeEvent creates or reissues
 * an event, emails the custodian and then calls trackIssuedNoticeEventUtilization, which stores a
 * custodian notice and activities and sends them to the licence session. The parameter methods
 * layer placeholder maps from hold, notice, parent notice and event, resolve nested references and
 * substitute them into email text.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.CustodianActivity;
import com.selmevik.automate.utils.utilization.CustodianNotice;
import com.selmevik.automate.utils.utilization.Transfer;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.EmailWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

public class NoticeUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NoticeUtils.class);

    /**
     * Text bundle used for the email description keys and the respond-by-days phrase built below.
     */
    private final InternationalizationUtils iu;
    /**
     * Single access point for every resource, DAO, worker and licence session used in this class.
     */
    private final SchedulerApplication schedulerApplication;

    public NoticeUtils(SchedulerApplication schedulerApplication) {
        this.iu = InternationalizationUtils.getInstance("SchedulerText");
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Scans every notice the notice resource returns, not only this hold's. A notice qualifies
     * only if it belongs to this hold, its enabled flag is Boolean.TRUE and its type is SURVEY; a
     * null enabled flag counts as disabled. Returns an empty list when nothing matches.
     */
    public List<Notice> getEnabledSurveyNotices(LegalHold legalHold) {

        List<Notice> surveyNotices = new ArrayList<>();

        for (Notice notice: schedulerApplication.getNoticeResource().getNotices()) {

            if (legalHold.getId().equals(notice.getLegalHoldId())) {

                if ((notice.getEnabled() == Boolean.TRUE)
                    && (notice.getType() == NoticeType.SURVEY) ) {

                    surveyNotices.add(notice);
                }
            }
        }

        return surveyNotices;
    }

    /**
     * For each given notice, looks up the reminder and escalation notices its configuration points
     * to and appends whichever exist, reminder before escalation, so each input adds zero to two
     * entries. Nothing is deduplicated: two inputs sharing a child add it twice.
     */
    public List<Notice> getReminderAndEscalateNotices(List<Notice> notices) {

        List<Notice> reminderAndEscalateNotices = new ArrayList<>();

        for (Notice notice: notices) {

            NoticeConfiguration configuration = notice.getConfiguration();

            // implies that reminder is actually activated
            Notice reminderNotice = schedulerApplication.getNoticeResource().getNotice(configuration.getReminderNoticeId());
            if (reminderNotice != null)
                reminderAndEscalateNotices.add(reminderNotice);

            // implies that escalate is actually activated
            Notice escalateNotice = schedulerApplication.getNoticeResource().getNotice(configuration.getEscalateNoticeId());
            if (escalateNotice != null)
                reminderAndEscalateNotices.add(escalateNotice);
        }

        return reminderAndEscalateNotices;
    }

    /**
     * Returns the main notice, or null when it is neither newly built nor already has an id; in
     * that case the reminder and escalation steps are skipped entirely.
     */
    public Notice buildOrUpdateNotices(String legalHoldId, NoticeConfiguration configuration) {

        Notice notice = null;

        // build main notice
        // if notice currently has no id

        if (configuration.getEnabled() == Boolean.TRUE
                && configuration.getNoticeId() == null && configuration.getNoticeTemplateId() != null) {

            notice = buildNotice(legalHoldId, configuration);

        } else if (configuration.getNoticeId() != null) {

            // Existing notice: the incoming configuration replaces the stored one and is saved
            // straight away.
            notice = schedulerApplication.getNoticeResource().getNotice(configuration.getNoticeId());
            notice.setConfiguration(configuration);
            schedulerApplication.getSchedulerConfigurationDao().updateNotice(notice);
        }

        // build reminder notice and update parent
        if (notice != null) {

            // Same create-or-update rule as the main notice, keyed on the reminder flag, reminder
            // id and reminder template; the update branch copies only the reminder settings into
            // the child's own configuration through updateReminder.
            if (configuration.getEnableRemind() == Boolean.TRUE
                    && configuration.getReminderNoticeId() == null && configuration.getReminderNoticeTemplateId() != null) {

                buildReminderNotice(legalHoldId, configuration);

            } else if (configuration.getReminderNoticeId() != null) {

                Notice reminderNoticeModel = schedulerApplication.getNoticeResource().getNotice(configuration.getReminderNoticeId());
                reminderNoticeModel.getConfiguration().updateReminder(configuration);
                schedulerApplication.getSchedulerConfigurationDao().updateNotice(reminderNoticeModel);
            }

            // build escalate notice and update parent
            if (configuration.getEscalateOnResponseFail() == Boolean.TRUE
                    && configuration.getEscalateNoticeId() == null && configuration.getEscalateNoticeTemplateId() != null) {

                buildEscalateNotice(legalHoldId, configuration);

            } else if (configuration.getEscalateNoticeId() != null) {

                Notice escalateNoticeModel = schedulerApplication.getNoticeResource().getNotice(configuration.getEscalateNoticeId());
                escalateNoticeModel.getConfiguration().updateEscalate(configuration);
                schedulerApplication.getSchedulerConfigurationDao().updateNotice(escalateNoticeModel);
            }

            // Saved last, after the build helpers have written any new reminder or escalation ids
            // into configuration.
            schedulerApplication.getSchedulerConfigurationDao().updateNotice(notice);
        }

        return notice;
    }

    /**
     * Loads the template named by the configuration, wraps both in a new notice for the hold and
     * stores it through the notice resource.
     */
    private Notice buildNotice(String legalHoldId, NoticeConfiguration configuration) {

        LOGGER.info("Building notice for legal hold: " + legalHoldId);

        NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(configuration.getNoticeTemplateId());

        Notice notice = new Notice(legalHoldId, noticeTemplate, configuration);

        schedulerApplication.getNoticeResource().addNotice(notice);

        return notice;
    }

    /**
     * Creates the reminder child: a fresh configuration typed REMINDER that takes its reminder
     * settings from the parent configuration, built on the reminder template.
     */
    private Notice buildReminderNotice(String legalHoldId, NoticeConfiguration parentNoticeConfiguration){

        LOGGER.info("Building reminder notice for legal hold: " + legalHoldId);

        String reminderNoticeTemplateId = parentNoticeConfiguration.getReminderNoticeTemplateId();

        NoticeTemplate reminderNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(reminderNoticeTemplateId);

        NoticeConfiguration reminderConfiguration = new NoticeConfiguration();

        reminderConfiguration.setNoticeType(NoticeType.REMINDER);

        reminderConfiguration.updateReminder(parentNoticeConfiguration);

        Notice reminderNoticeModel = new Notice(legalHoldId, reminderNoticeTemplate, reminderConfiguration);

        // Links the child back to the parent; the next step links the parent forward to the child.
        reminderNoticeModel.setParentNoticeId(parentNoticeConfiguration.getNoticeId());

        // Mutates the caller's configuration; buildOrUpdateNotices saves the main notice only
        // after this, and later calls find the reminder through this id.
        parentNoticeConfiguration.setReminderNoticeId(reminderNoticeModel.getId());

        schedulerApplication.getNoticeResource().addNotice(reminderNoticeModel);

        return reminderNoticeModel;
    }

    /**
     * Creates the escalation child the same way as the reminder child, typed ESCALATION and filled
     * through updateEscalate, and likewise writes its id into the parent configuration.
     */
    private Notice buildEscalateNotice(String legalHoldId, NoticeConfiguration parentNoticeConfiguration){

        LOGGER.info("Building escalate notice for legal hold: " + legalHoldId);

        String escalateNoticeTemplateId = parentNoticeConfiguration.getEscalateNoticeTemplateId();

        NoticeTemplate escalateNoticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(escalateNoticeTemplateId);

        NoticeConfiguration escalateConfiguration = new NoticeConfiguration();

        escalateConfiguration.setNoticeType(NoticeType.ESCALATION);

        escalateConfiguration.updateEscalate(parentNoticeConfiguration);

        Notice escalateNoticeModel = new Notice(legalHoldId, escalateNoticeTemplate, escalateConfiguration);

        escalateNoticeModel.setParentNoticeId(parentNoticeConfiguration.getNoticeId());

        parentNoticeConfiguration.setEscalateNoticeId(escalateNoticeModel.getId());

        schedulerApplication.getNoticeResource().addNotice(escalateNoticeModel);

        return escalateNoticeModel;
    }

    /**
     * Fetches the user's existing events for this notice from the DAO and delegates; callers that
     * already hold that list can use the four-argument overload directly.
     */
    public NoticeEvent buildNoticeEvent(BearerUser user, Notice notice, String userId) {

        List<NoticeEvent> existingNoticeEvents = schedulerApplication.getSchedulerConfigurationDao().getUserNoticeEvents(notice.getId(), userId);

        return buildNoticeEvent(user, notice, userId, existingNoticeEvents);
    }

    /**
     * Reuses or creates the event, then emails the custodian only when the account and service are
     * enabled and the account has an email; the event is returned either way. Utilization is
     * tracked only on the email path.
     */
    public NoticeEvent buildNoticeEvent(BearerUser user, Notice noticeModel, String userId, List<NoticeEvent> existingNoticeEvents) {

        LOGGER.info("Building noticeEvent for user: " + userId);

        final NoticeEvent noticeEvent;

        final EmailType emailType;
        final String emailDescription;

        // Reissue rule: a non-reminder notice with at least one prior event reuses the first one,
        // resets its submission against the notice's survey form options, stamps a new UTC sent
        // date and updates it. Reminders always get a new event, so repeated reminders accumulate
        // events.
        if (noticeModel.getType() != NoticeType.REMINDER && existingNoticeEvents.size() > 0) {

            // reset existing notice to send again if not a reminder notice
            noticeEvent = existingNoticeEvents.get(0);

            emailType = EmailType.NOTICE_REISSUED;

            // Key is the type name plus a suffix, e.g. type HOLD gives
            // EmailResource.NoticeEventEmailDescription.HOLD_REISSUED.
            emailDescription = iu.getString("EmailResource.NoticeEventEmailDescription." + noticeModel.getType().name() + "_REISSUED");

            noticeEvent.resetSubmission(noticeModel.getSurveyFormOptions());

            noticeEvent.setSentDate(DateTime.now(DateTimeZone.UTC).getMillis());

            schedulerApplication.getSchedulerConfigurationDao().updateNoticeEvent(noticeEvent);

        } else {

            // Stored before the email is built, because the notice link and the parameters below
            // read this event.
            noticeEvent = new NoticeEvent(noticeModel.getId(), userId);

            schedulerApplication.getSchedulerConfigurationDao().addNoticeEvent(noticeEvent);

            emailType = EmailType.NOTICE_RECEIVED;

            // Same key pattern without the reissue suffix.
            emailDescription = iu.getString("EmailResource.NoticeEventEmailDescription." + noticeModel.getType().name());
        }

        UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);

        // send email
        if (schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(userAccount) && userAccount.hasEmail()) {

            // The hold supplies the SMTP server id; that server's configured sender becomes the
            // From address.
            LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(noticeModel.getLegalHoldId());

            SmtpServerModel smtpServerModel = schedulerApplication.getSmtpServerResource().getSmtpServer(legalHold.getSmtpServerId());

            SmtpEmailModel emailModel = new SmtpEmailModel(legalHold.getSmtpServerId());

            emailModel.setType(emailType);

            emailModel.setSubject(noticeModel.getSubject());
            emailModel.setFrom(smtpServerModel.getFrom());
            emailModel.setTo(userAccount.getEmail());

            // Login link for this user and hold that leads to the event's notice page.
            String noticeUrl = schedulerApplication.getUserResource().createLegalHoldLoginLink(
                    userAccount, legalHold, legalHold.getNoticeUrl(noticeEvent.getId())
            );

            emailModel.setHtmlFormat(true);

            // The message must be set before evaluateEmailParameters, which reads both subject and
            // message, so placeholders in the notice subject and the template text are replaced in
            // one pass.
            emailModel.setMessage(EmailWorker.buildTemplateHtmlMessage(
                    null, emailModel, emailDescription, noticeUrl
            ));

            evaluateEmailParameters(emailModel, getNoticeEventBuiltInParameters(noticeEvent));

            // Stored first, then queued on the email worker.
            schedulerApplication.getSchedulerConfigurationDao().addSmtpEmail(emailModel);

            schedulerApplication.getEmailWorker().submitEmail(emailModel);

            trackIssuedNoticeEventUtilization(user, noticeModel, noticeEvent);
        }

        return noticeEvent;
    }

    /**
     * Maps the event's legal hold user to a utilization user when one exists so records aggregate
     * under that user's id; otherwise the event user id is used as is. The bearer user is not read
     * here.
     */
    public void trackUpdatedNoticeEventUtilization(BearerUser user, Notice notice, NoticeEvent noticeEvent) {

        String userId = noticeEvent.getUserId();

        /**
         * Resolve the utilization user from this legal hold user
         */
        User utilizationUser = schedulerApplication.getLegalHoldResource().getUtilizationUserFromLegalHoldUserId(noticeEvent.getUserId());

        /**
         * If a corresponding utilization user exists, use its id, so we track it to the same user;
         * otherwise, use the id of the notice event user
         */
        if (utilizationUser != null)
            userId = utilizationUser.getUserId();

        trackUpdatedNoticeEventUtilization(userId, notice, noticeEvent);
    }

    /**
     * Builds one custodian notice from the event: its id, notice, hold, user and the issued,
     * viewed, responded and escalated epochs. A respond-by epoch is added only when the notice
     * requires a response (null counts as no), computed from the event's created date.
     */
    public CustodianNotice trackUpdatedNoticeEventUtilization(String userId, Notice notice, NoticeEvent noticeEvent) {

        UtilizationRecords utilizationRecords = new UtilizationRecords();

        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<CustodianNotice> custodianNotices = new HashSet<>();

        utilizationRecords.setCustodianNotices(custodianNotices);

        CustodianNotice custodianNotice = new CustodianNotice();

        custodianNotice.setCustodianNoticeId(noticeEvent.getId());

        custodianNotice.setNoticeId(noticeEvent.getNoticeId());

        custodianNotice.setLegalHoldId(notice.getLegalHoldId());

        custodianNotice.setUserId(userId);

        custodianNotice.setNoticeIssuedEpoch(noticeEvent.getCreatedDate());

        custodianNotice.setNoticeViewedEpoch(noticeEvent.getFirstViewedDate());

        custodianNotice.setNoticeRespondedEpoch(noticeEvent.getRespondedDate());

        if (Boolean.TRUE.equals(notice.getConfiguration().getRequireResponse())) {

            custodianNotice.setNoticeRespondByEpoch(notice.getConfiguration().getRespondByMillis(noticeEvent.getCreatedDate()));
        }

        custodianNotice.setNoticeEscalatedEpoch(noticeEvent.getEscalatedDate());

        // Insert first; on a StatementException the same record is written with update instead, so
        // the call does not fail when the insert is refused.
        try {
            schedulerApplication.getUtilizationDaoV2().addCustodianNotice(custodianNotice);

        }catch (StatementException e){

            schedulerApplication.getUtilizationDaoV2().updateCustodianNotice(custodianNotice);
        }

        // The set was attached to the records earlier, so adding now still puts this notice into
        // what is sent.
        custodianNotices.add(custodianNotice);

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);

        return custodianNotice;
    }

    /**
     * Stores one activity with a random id under the given custodian notice and key, then sends it
     * as its own utilization record.
     */
    public void trackCustodianActivity(String legalHoldId, String custodianNoticeId, String activityKey) {

        CustodianActivity custodianActivity = new CustodianActivity();

        custodianActivity.setCustodianActivityId(UUID.randomUUID().toString());

        custodianActivity.setCustodianNoticeId(custodianNoticeId);

        custodianActivity.setActivityKey(activityKey);

        custodianActivity.setLegalHoldId(legalHoldId);

        /**
         * statement exceptions when storing the activity are ignored;
         */
        try{
            schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianActivity);

        } catch (StatementException e){

            // ignore
        }

        // Sent even when the store above failed.
        UtilizationRecords utilizationRecords = new UtilizationRecords();

        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<CustodianActivity> custodianActivities = new HashSet<>();

        custodianActivities.add(custodianActivity);

        utilizationRecords.setCustodianActivities(custodianActivities);

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Looks up the event's notice for its hold id; if the notice no longer exists nothing is
     * tracked. The event id is used as the custodian notice id, matching
     * trackUpdatedNoticeEventUtilization.
     */
    public void trackDataSetUtilization(Transfer transfer, NoticeEvent noticeEvent) {

        String noticeId = noticeEvent.getNoticeId();

        Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeId);

        if (null != notice) {

            trackCustodianActivity(notice.getLegalHoldId(), noticeEvent.getId(), transfer.getActivityKey());
        }
    }

    /**
     * Called after an issued email. Resolves the utilization user as the other overload does and
     * also stores it, ignoring store failures; then writes the custodian notice, which sends its
     * own record, and builds a second record carrying activities and their details.
     */
    public void trackIssuedNoticeEventUtilization(BearerUser user, Notice notice, NoticeEvent noticeEvent) {

        String userId = noticeEvent.getUserId();

        /**
         * Resolve the user from this notice event;
         */
        User utilizationUser = schedulerApplication.getLegalHoldResource().getUtilizationUserFromLegalHoldUserId(noticeEvent.getUserId());

        /**
         * If a corresponding user exists, use its id, so we track it to the same user,
         * and store it; statement exceptions when storing are ignored;
         */
        if (utilizationUser != null) {

            userId = utilizationUser.getUserId();

            try{
                schedulerApplication.getUtilizationDaoV2().addUser(utilizationUser);

            }catch (StatementException e){

                // ignore
            }
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();

        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<CustodianActivity> custodianActivities = new HashSet<>();

        utilizationRecords.setCustodianActivities(custodianActivities);

        Set<ActivityDetails> activityDetailsSet = new HashSet<>();

        utilizationRecords.setActivityDetails(activityDetailsSet);

        /**
         * Create custodian notice;
         */
        CustodianNotice custodianNotice = trackUpdatedNoticeEventUtilization(userId, notice, noticeEvent);

        LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(notice.getLegalHoldId());

        /**
         * If an explicit Legal Hold notice was created, emit a legal hold setup activity to setup matter;
         */
        if (notice.getConfiguration().getNoticeType().equals(NoticeType.HOLD)) {

            CustodianActivity custodianSetupActivity = new CustodianActivity();

            custodianSetupActivity.setCustodianActivityId(UUID.randomUUID().toString());

            custodianSetupActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());

            /**
             * set activity key to be the same as the activity id;
             */
            custodianSetupActivity.setActivityKey(custodianSetupActivity.getCustodianActivityId());

            custodianSetupActivity.setLegalHoldId(legalHold.getId());

            try{
                schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianSetupActivity);

            }catch (StatementException e){

                // ignore
            }

            custodianActivities.add(custodianSetupActivity);

            ActivityDetails custodianSetupActivityDetails = new ActivityDetails();

            custodianSetupActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());

            // Details span one millisecond from issue: issued epoch 1000 gives start 1000 and last
            // 1001.
            custodianSetupActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch()+1);

            custodianSetupActivityDetails.setMatterId(legalHold.getMatterId());

            custodianSetupActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_SETUP);

            // Setup details are attributed to the bearer user issuing the notice, not the
            // custodian; the id comes from the user's name and the diagnostic key secret.
            custodianSetupActivityDetails.setUserId(User.getIdFromName(user.getName(),
                    schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));

            /**
             * associate to the activity key of the setup activity;
             */
            custodianSetupActivityDetails.setActivityKey(custodianSetupActivity.getActivityKey());

            // Reported through the user resource as well as added to the batched record sent at
            // the end.
            schedulerApplication.getUserResource().trackFinishedActivity(custodianSetupActivityDetails);

            activityDetailsSet.add(custodianSetupActivityDetails);
        }

        /**
         * Emit activity for issuing the notice with a generated activity key;
         */
        CustodianActivity custodianIssueNoticeActivity = new CustodianActivity();

        custodianIssueNoticeActivity.setCustodianActivityId(UUID.randomUUID().toString());

        custodianIssueNoticeActivity.setCustodianNoticeId(custodianNotice.getCustodianNoticeId());

        /**
         * set activity key to be the same as the activity id;
         */
        custodianIssueNoticeActivity.setActivityKey(custodianIssueNoticeActivity.getCustodianActivityId());

        custodianIssueNoticeActivity.setLegalHoldId(legalHold.getId());

        try{
            schedulerApplication.getUtilizationDaoV2().addCustodianActivity(custodianIssueNoticeActivity);

        }catch (StatementException e){

            // ignore
        }

        // Both activities and their details land in the sets already attached to the records, so
        // the final send carries them all.
        custodianActivities.add(custodianIssueNoticeActivity);

        ActivityDetails custodianIssuedHoldActivityDetails = new ActivityDetails();

        custodianIssuedHoldActivityDetails.setStartEpoch(custodianNotice.getNoticeIssuedEpoch());

        custodianIssuedHoldActivityDetails.setLastEpoch(custodianNotice.getNoticeIssuedEpoch()+1);

        custodianIssuedHoldActivityDetails.setMatterId(legalHold.getMatterId());

        // Activity type follows the configuration's notice type: LEGAL_HOLD_ISSUED for HOLD,
        // LEGAL_HOLD_NOTICE_SENT for any other.
        if (notice.getConfiguration().getNoticeType().equals(NoticeType.HOLD)) {

            custodianIssuedHoldActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_ISSUED);

        } else {

            custodianIssuedHoldActivityDetails.setActivityType(ActivityType.LEGAL_HOLD_NOTICE_SENT);
        }

        // Issue details are attributed to the resolved custodian id, unlike the setup details.
        custodianIssuedHoldActivityDetails.setUserId(userId);

        /**
         * associate to the activity key of the issue notice activity;
         */
        custodianIssuedHoldActivityDetails.setActivityKey(custodianIssueNoticeActivity.getActivityKey());

        schedulerApplication.getUserResource().trackFinishedActivity(custodianIssuedHoldActivityDetails);

        activityDetailsSet.add(custodianIssuedHoldActivityDetails);

        /**
         * Emit utilization records with custodian & activities metadata
         */
        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Builds a partial email for an event: server, sender, type and a subject made of the notice
     * subject, a hyphen and the type's string form. Recipient and message are left for the caller.
     */
    public SmtpEmailModel buildNoticeEventEmailModel(NoticeEvent noticeEvent, EmailType type) {

        Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());

        LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(notice.getLegalHoldId());

        SmtpServerModel smtpServerModel = schedulerApplication.getSmtpServerResource().getSmtpServer(legalHold.getSmtpServerId());

        SmtpEmailModel emailModel = new SmtpEmailModel(legalHold.getSmtpServerId());

        emailModel.setType(type);

        emailModel.setFrom(smtpServerModel.getFrom());

        emailModel.setSubject(notice.getSubject() + " - " + type.toString());

        return emailModel;
    }

    /**
     * Replaces parameter names with their values in the email subject and message;
     */
    public void evaluateEmailParameters(SmtpEmailModel emailModel, Map<String, Parameter> parameters) {

        // Plain literal replacement, not regex; every occurrence of each name is replaced, in the
        // map's iteration order.
        String subject = emailModel.getSubject();
        String message = emailModel.getMessage();

        for (Parameter parameter: parameters.values()) {

            subject = subject.replace(parameter.getName(), parameter.getValue());
            message = message.replace(parameter.getName(), parameter.getValue());
        }

        emailModel.setSubject(subject);
        emailModel.setMessage(message);
    }

    /**
     * Placeholder names, braces included, that the builder methods below put into their maps.
     */
    public static final Set<String> builtInParameterNames = new HashSet<String>(
        Arrays.asList("{legal_hold_name}", "{custodian_name}", "{notice_subject}", "{sent_date}",
        "{original_notice_subject}", "{original_notice_respond_by_date}", "{original_notice_sent_date}") 
    );

    /**
     * Starts from a copy of the hold's own parameter map, then adds the hold name, overwriting any
     * hold parameter keyed {legal_hold_name}. Nested references are resolved before returning.
     */
    public Map<String, Parameter> getLegalHoldBuiltInParameters(LegalHold legalHold) {

        Map<String, Parameter> builtInParameters = new HashMap<>(legalHold.getParameters());

        builtInParameters.put("{legal_hold_name}", new Parameter("{legal_hold_name}", legalHold.getName()));

        evaluateNestedParameters(builtInParameters);

        return builtInParameters;
    }

    /**
     * Layers the hold parameters, the notice subject and, for reminder or escalation notices with
     * a parent, the parent's subject and dates. A missing hold or parent only leaves its entries
     * out.
     */
    public Map<String, Parameter> getNoticeBuiltInParameters(Notice notice, Long eventSentDate) {

        Map<String, Parameter> builtInParameters = new HashMap<>();

        LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(notice.getLegalHoldId());

        if (legalHold != null)
            builtInParameters.putAll(getLegalHoldBuiltInParameters(legalHold));

        builtInParameters.put("{notice_subject}", new Parameter("{notice_subject}", notice.getSubject()));

        // Add original notice parameters if this is a reminder or escalation notice
        if (notice.getParentNoticeId() != null && 
            (NoticeType.REMINDER.equals(notice.getType()) || NoticeType.ESCALATION.equals(notice.getType()))) {

            Notice parentNotice = schedulerApplication.getNoticeResource().getNotice(notice.getParentNoticeId());

            if (parentNotice != null) {

                builtInParameters.put("{original_notice_subject}", 
                    new Parameter("{original_notice_subject}", parentNotice.getSubject()));

                NoticeConfiguration parentConfiguration = parentNotice.getConfiguration();

                // Respond-by and sent-date entries appear only when the parent requires a response
                // (null counts as no).
                if (Boolean.TRUE.equals(parentConfiguration.getRequireResponse())) {                    

                    String parentRespondByDate;

                    // Three cases in order: with a sent date, the deadline computed from it; else
                    // the fixed respond-by date; else a days phrase from respondByNDays. Dates are
                    // local strings followed by the JVM default zone id in parentheses.
                    if (eventSentDate != null) {

                        long millis = parentConfiguration.getRespondByMillis(eventSentDate);

                        DateTime dateTime = new DateTime(millis);

                        parentRespondByDate = FormattingUtils.dateTimeToLocalString(dateTime) + " ("
                            + DateTimeZone.getDefault().toString() + ")";

                    } else if (parentConfiguration.getRespondByDate() != null) {

                        long millis = parentConfiguration.getRespondByDate();

                        DateTime dateTime = new DateTime(millis);

                        parentRespondByDate = FormattingUtils.dateTimeToLocalString(dateTime) + " ("
                            + DateTimeZone.getDefault().toString() + ")";

                    } else {

                        parentRespondByDate = iu.getNumeralString("NoticeResource.RespondByDays",
                            parentConfiguration.getRespondByNDays().intValue());
                    }

                    builtInParameters.put("{original_notice_respond_by_date}", 
                        new Parameter("{original_notice_respond_by_date}", parentRespondByDate));

                    // The original sent date is taken from this event's sent date and is added
                    // only when one is given.
                    if (eventSentDate != null) {

                        DateTime dateTime = new DateTime(eventSentDate);

                        String parentSentDate = FormattingUtils.dateTimeToLocalString(dateTime) + " ("
                            + DateTimeZone.getDefault().toString() + ")";

                        builtInParameters.put("{original_notice_sent_date}", 
                            new Parameter("{original_notice_sent_date}", parentSentDate));
                    }
                }
            }
        }

        // Resolves references across the combined map, so a hold parameter value can use the
        // notice subject.
        evaluateNestedParameters(builtInParameters);

        return builtInParameters;
    }

    /**
     * Adds the notice parameters, then the custodian name and sent date, and resolves nested
     * references over all of them.
     */
    public Map<String, Parameter> getNoticeEventBuiltInParameters(NoticeEvent noticeEvent) {

        Map<String, Parameter> builtInParameters = new HashMap<>();

        Long sentDate = noticeEvent.getSentDate();

        Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeEvent.getNoticeId());

        if (notice != null)
            builtInParameters.putAll(getNoticeBuiltInParameters(notice, sentDate));

        UserAccount noticeEventUser = schedulerApplication.getUsersResource().getUser(noticeEvent.getUserId());

        // Falls back to the raw user id when the account cannot be found.
        String custodianName = noticeEvent.getUserId();

        if (noticeEventUser != null)
            custodianName = noticeEventUser.getName();

        builtInParameters.put("{custodian_name}", new Parameter("{custodian_name}", custodianName));

        // A null sent date reaches Joda's Object constructor, which treats null as the current
        // time.
        DateTime dateTime = new DateTime(sentDate);

        String formattedSentDate = FormattingUtils.dateTimeToLocalString(dateTime) + " ("
                + DateTimeZone.getDefault().toString() + ")";

        builtInParameters.put("{sent_date}", new Parameter("{sent_date}", formattedSentDate));

        evaluateNestedParameters(builtInParameters);

        return builtInParameters;
    }

    /**
     * Rekeys each parameter under the normalized form of its key and renames the Parameter object
     * itself, so the caller's objects change too. Keys that normalize to the same name collide and
     * the later one in iteration wins.
     */
    public Map<String, Parameter> normalizeParameters(Map<String, Parameter> parameters) {

        Map<String, Parameter> normalizedParameters = new HashMap<>();

        for (String paramName: parameters.keySet()) {

            String normalizedParameterName = FormattingUtils.normalizeParameterName(paramName);

            Parameter parameterModel = parameters.get(paramName);

            parameterModel.setName(normalizedParameterName);

            normalizedParameters.put(normalizedParameterName, parameterModel);
        }

        return normalizedParameters;
    }

    /**
     * Evaluates each value independently with the single-value overload; the result matches values
     * in length and order, and no values give an empty array.
     */
    public String[] evaluateParameters(Map<String, Parameter> parameterMap, String ... values) {

        String[] result = new String[values.length];

        for (int i = 0; i < values.length; i++) {

            result[i] = evaluateParameters(parameterMap, values[i]);
        }

        return result;
    }

    /**
     * Replaces each parameter name with its value, in map iteration order; text matching no name
     * is left as it is.
     */
    public String evaluateParameters(Map<String, Parameter> parameterMap, String value) {

        String result = value;

        for (Parameter parameter: parameterMap.values()) {

            result = result.replace(parameter.getName(), parameter.getValue());
        }

        return result;
    }

    // replaces references to other parameters' names inside parameter values
    private void evaluateNestedParameters(Map<String, Parameter> parameterMap) {

        // Works on the shared Parameter objects, so changes show through the map. For each
        // parameter, every other one is visited from the next index, wrapping, and its name is
        // replaced by its current value. Example with order A, B, C where A = Dear {B}, B = Ms
        // {C}, C = Lee: B's turn makes A Dear Ms {C}; C's turn makes A Dear Ms Lee and B Ms Lee.
        List<Parameter> parameters = new ArrayList<>(parameterMap.values());

        for (int i = 0; i < parameters.size(); i++) {

            Parameter parameter = parameters.get(i);

            String name = parameter.getName();

            // j starts at 1 so a parameter never substitutes into itself.
            for (int j = 1; j < parameters.size(); j++) {

                int nextIndex = (j + i) % parameters.size();

                Parameter nextParameter = parameters.get(nextIndex);

                String value = nextParameter.getValue();

                if (value.contains(name))
                    nextParameter.setValue(value.replace(name, parameter.getValue()));
            }
        }
    }

}
