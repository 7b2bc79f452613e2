/*
 * Models the settings of one notice and of the reminder and escalation notices tied to it, and
 * applies partial edits to them. An incoming configuration can be checked with isChangeValid and
 * different, then merged with update, where a null field means keep the current value.
 * updateReminder and updateEscalate derive the settings of a child reminder or escalation
 * configuration from its parent. Once noticeId, reminderNoticeId or escalateNoticeId is set,
 * isChangeValid and the update methods both freeze the matching template id. isValid and its three
 * helpers check an enabled configuration, and getRespondByMillis turns the response settings into
 * a deadline.
 */
package com.selmevik.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NoticeConfiguration implements Cloneable {
    @Schema(description = "Notice Configuration ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeTemplateId;
    @Schema(description = "Notice Template Version", example = "11111111-1111-1111-1111-111111111111")
    private String noticeTemplateVersion;
    /**
     * While null, isChangeValid accepts any change, and update, updateReminder and updateEscalate
     * may replace noticeTemplateId. Once it is set, the template id is fixed.
     */
    @Schema(description = "Notice ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeId;

    @Schema(description = "Is Notice Configuration Enabled?", example = "true")
    private Boolean enabled;
    @Schema(description = "Are Notice Configuration Comments Disabled?", example = "false")
    private Boolean disableComments;
    @Schema(description = "Are Notice Configuration Admin Notes Disabled?", example = "false")
    private Boolean disableAdminNotes;

    @Schema(description = "Is Notice Configuration Response Required", example = "false")
    private Boolean requireResponse;
    /**
     * Epoch milliseconds. When set, it wins over respondByNDays in both isRequireResponseValid and
     * getRespondByMillis.
     */
    @Schema(description = "Notice Configuration Respond By Date (Epoch)", example = "1641034800000")
    private Long respondByDate;
    @Schema(description = "Notice Configuration Respond After (Days Count)", example = "3")
    private Integer respondByNDays;

    @Schema(description = "Are Notice Configuration Reminders Enabled?", example = "false")
    private Boolean enableRemind;
    @Schema(description = "Notice Configuration Remind Every (Days Count)", example = "3")
    private Integer remindEveryNDays;
    @Schema(description = "Notice Configuration Reminder Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String reminderNoticeTemplateId;
    /**
     * Once set, update no longer changes reminderNoticeTemplateId, and isChangeValid rejects a
     * different non-null one.
     */
    @Schema(description = "Notice Configuration Reminder Notice ID", example = "11111111-1111-1111-1111-111111111111")
    private String reminderNoticeId;

    @Schema(description = "Notice Configuration Escalate If No Response?", example = "false")
    private Boolean escalateOnResponseFail;
    @Schema(description = "Notice Configuration Escalation Notice Template ID", example = "11111111-1111-1111-1111-111111111111")
    private String escalateNoticeTemplateId;
    /**
     * Once set, update no longer changes escalateNoticeTemplateId, and isChangeValid rejects a
     * different non-null one.
     */
    @Schema(description = "Notice Configuration Escalation Notice ID", example = "11111111-1111-1111-1111-111111111111")
    private String escalateNoticeId;

    @Schema(description = "Notice Type", example = "HOLD")
    private NoticeType noticeType;

    public NoticeConfiguration() {
    }

    /**
     * Object.clone copies every field reference into a new instance, so the copy shares the same
     * String, wrapper and NoticeType values. Because the class implements Cloneable, the catch
     * branch is not reached.
     */
    @Override
    public NoticeConfiguration clone() {
        try {
            return (NoticeConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Tells whether the incoming configuration may be applied without changing a template id that
     * is already tied to a created notice. A null incoming template id means no change is
     * requested and never fails the check. For example, with noticeId set and current template A,
     * an incoming template A passes and B is rejected.
     */
    public boolean isChangeValid(NoticeConfiguration configuration) {
        // Before the main notice has an id, every change is accepted, even a null argument.
        if (noticeId == null) {
            return true;
        }

        if (configuration == null) {
            return false;
        }

        if (configuration.noticeTemplateId != null && !configuration.noticeTemplateId.equals(noticeTemplateId)) {
            return false;
        }

        // The reminder and escalation template ids are locked only once their own notice id is
        // set, independent of noticeId.
        if (reminderNoticeId != null && configuration.reminderNoticeTemplateId != null && !configuration.reminderNoticeTemplateId.equals(reminderNoticeTemplateId)) {
            return false;
        }

        if (escalateNoticeId != null && configuration.escalateNoticeTemplateId != null && !configuration.escalateNoticeTemplateId.equals(escalateNoticeTemplateId)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if applying the argument would change a compared setting, and a null argument
     * counts as different. Nullable incoming fields such as the template ids, respondByDate,
     * respondByNDays and remindEveryNDays only count when non-null, matching update, which ignores
     * null values. id, noticeTemplateVersion, the three notice ids and noticeType are never
     * compared.
     */
    public boolean different(NoticeConfiguration configuration) {
        if (configuration == null) {
            return true;
        }

        if (configuration.noticeTemplateId != null && !configuration.noticeTemplateId.equals(noticeTemplateId)) {
            return true;
        }

        if (configuration.enabled != enabled) {
            return true;
        }

        if (configuration.disableComments != disableComments) {
            return true;
        }

        if (configuration.disableAdminNotes != disableAdminNotes) {
            return true;
        }

        if (configuration.requireResponse != requireResponse) {
            return true;
        }

        if (configuration.respondByDate != null && !configuration.respondByDate.equals(respondByDate)) {
            return true;
        }

        if (configuration.respondByNDays != null && !configuration.respondByNDays.equals(respondByNDays)) {
            return true;
        }

        if (configuration.enableRemind != enableRemind) {
            return true;
        }

        if (configuration.remindEveryNDays != null && !configuration.remindEveryNDays.equals(remindEveryNDays)) {
            return true;
        }

        if (configuration.reminderNoticeTemplateId != null && !configuration.reminderNoticeTemplateId.equals(reminderNoticeTemplateId)) {
            return true;
        }

        if (configuration.escalateOnResponseFail != escalateOnResponseFail) {
            return true;
        }

        if (configuration.escalateNoticeTemplateId != null && !configuration.escalateNoticeTemplateId.equals(escalateNoticeTemplateId)) {
            return true;
        }

        return false;
    }

    /**
     * Merges the argument into this configuration field by field, treating null as keep the
     * current value, so a caller can send only the fields it wants changed. enabled is copied only
     * when updateEnabled is true. Each template id is replaced only while its notice id is still
     * null, the same rule isChangeValid enforces. id, noticeTemplateVersion, the notice ids and
     * noticeType are never touched, and the argument must not be null.
     */
    public void update(NoticeConfiguration configuration, boolean updateEnabled) {
        if (noticeId == null && configuration.noticeTemplateId != null) {
            setNoticeTemplateId(configuration.noticeTemplateId);
        }

        if (updateEnabled && configuration.enabled != null) {
            setEnabled(configuration.enabled);
        }

        if (configuration.disableComments != null) {
            setDisableComments(configuration.disableComments);
        }

        if (configuration.disableAdminNotes != null) {
            setDisableAdminNotes(configuration.disableAdminNotes);
        }

        if (configuration.requireResponse != null) {
            setRequireResponse(configuration.requireResponse);
        }

        if (configuration.respondByDate != null) {
            setRespondByDate(configuration.respondByDate);
        }

        if (configuration.respondByNDays != null) {
            setRespondByNDays(configuration.respondByNDays);
        }

        if (configuration.enableRemind != null) {
            setEnableRemind(configuration.enableRemind);
        }

        if (configuration.remindEveryNDays != null) {
            setRemindEveryNDays(configuration.remindEveryNDays);
        }

        if (reminderNoticeId == null && configuration.reminderNoticeTemplateId != null) {
            setReminderNoticeTemplateId(configuration.reminderNoticeTemplateId);
        }

        if (configuration.escalateOnResponseFail != null) {
            setEscalateOnResponseFail(configuration.escalateOnResponseFail);
        }

        if (escalateNoticeId == null && configuration.escalateNoticeTemplateId != null) {
            setEscalateNoticeTemplateId(configuration.escalateNoticeTemplateId);
        }
    }

    /**
     * Derives a reminder configuration from its parent. The parent's reminderNoticeTemplateId
     * becomes this configuration's template until this reminder's notice id is set, and the
     * comment and admin-note flags are copied.
     */
    public void updateReminder(NoticeConfiguration parentConfiguration) {
        if (noticeId == null && parentConfiguration.reminderNoticeTemplateId != null) {
            setNoticeTemplateId(parentConfiguration.reminderNoticeTemplateId);
        }

        // The two enabled steps run in order, so the result is enabled only when the parent
        // requires a response and has reminders on. For example, requireResponse TRUE with
        // enableRemind FALSE gives false and then false. requireResponse TRUE with enableRemind
        // null skips this step and keeps the current enabled value, turning null into false. A
        // null requireResponse with enableRemind TRUE disables the reminder.
        if (parentConfiguration.enableRemind != null) {
            setEnabled(Boolean.TRUE.equals(parentConfiguration.requireResponse) && parentConfiguration.enableRemind);
        }

        // Runs after the previous step and can only clear enabled, so a parent with
        // requireResponse FALSE always disables the child.
        if (parentConfiguration.requireResponse != null) {
            setEnabled(parentConfiguration.requireResponse && Boolean.TRUE.equals(this.enabled));
        }

        if (parentConfiguration.disableComments != null) {
            setDisableComments(parentConfiguration.disableComments);
        }

        if (parentConfiguration.disableAdminNotes != null) {
            setDisableAdminNotes(parentConfiguration.disableAdminNotes);
        }
    }

    /**
     * Same derivation as updateReminder, but driven by escalateOnResponseFail and
     * escalateNoticeTemplateId.
     */
    public void updateEscalate(NoticeConfiguration parentConfiguration) {
        if (noticeId == null && parentConfiguration.escalateNoticeTemplateId != null) {
            setNoticeTemplateId(parentConfiguration.escalateNoticeTemplateId);
        }

        // Enabled only when the parent requires a response and escalates on failure. The next step
        // again can only narrow the result.
        if (parentConfiguration.escalateOnResponseFail != null) {
            setEnabled(Boolean.TRUE.equals(parentConfiguration.requireResponse) && parentConfiguration.escalateOnResponseFail);
        }

        if (parentConfiguration.requireResponse != null) {
            setEnabled(parentConfiguration.requireResponse && Boolean.TRUE.equals(this.enabled));
        }

        if (parentConfiguration.disableComments != null) {
            setDisableComments(parentConfiguration.disableComments);
        }

        if (parentConfiguration.disableAdminNotes != null) {
            setDisableAdminNotes(parentConfiguration.disableAdminNotes);
        }
    }

    public boolean isValid() {
        // && binds tighter than ||, so a configuration whose enabled is not TRUE is always valid.
        // An enabled one needs a template id and must pass all three option checks.
        return !Boolean.TRUE.equals(enabled) || this.noticeTemplateId != null && isRequireResponseValid() && isReminderOptionsValid() && isEscalateOptionsValid();
    }

    public boolean isRequireResponseValid() {
        if (Boolean.TRUE.equals(requireResponse)) {
            // A fixed date takes priority. If it is set but not strictly later than the current
            // UTC time, the check fails even when respondByNDays is also set.
            if (respondByDate != null) {
                return respondByDate > DateTime.now(DateTimeZone.UTC).getMillis();
            }

            return respondByNDays != null;
        }

        return true;
    }

    /**
     * Reminder settings are checked only when both requireResponse and enableRemind are TRUE. A
     * reminder template and a positive interval are then required, so a remindEveryNDays of 0 or
     * null fails.
     */
    public boolean isReminderOptionsValid() {
        if (Boolean.TRUE.equals(requireResponse) && Boolean.TRUE.equals(enableRemind)) {
            if (this.reminderNoticeTemplateId == null) {
                return false;
            }

            return remindEveryNDays != null && remindEveryNDays > 0;
        }

        return true;
    }

    /**
     * Escalation needs only a template id, and only when a response is required and escalation is
     * on.
     */
    public boolean isEscalateOptionsValid() {
        if (Boolean.TRUE.equals(requireResponse) && Boolean.TRUE.equals(escalateOnResponseFail)) {
            return this.escalateNoticeTemplateId != null;
        }

        return true;
    }

    /**
     * Computes the response deadline in epoch milliseconds. A fixed respondByDate is returned as
     * is; otherwise the day count is added to the notice creation time. For example,
     * noticeCreatedDate 1000000000000 with respondByNDays 3 gives 1000000000000 + 3 × 86400000 =
     * 1000259200000.
     */
    public long getRespondByMillis(long noticeCreatedDate) {
        if (getRespondByDate() != null) {
            return getRespondByDate();
        }

        // Unboxing needs respondByNDays to be set when respondByDate is null, which
        // isRequireResponseValid ensures for a valid configuration that requires a response. The
        // multiplication is done in long arithmetic.
        long nDays = getRespondByNDays();
        return noticeCreatedDate + nDays * 86400000L;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoticeTemplateId() {
        return noticeTemplateId;
    }

    /**
     * Private, so the template id changes only through update, updateReminder and updateEscalate,
     * which honour the notice id lock.
     */
    private void setNoticeTemplateId(String noticeTemplateId) {
        this.noticeTemplateId = noticeTemplateId;
    }

    public String getNoticeTemplateVersion() {
        return noticeTemplateVersion;
    }

    public void setNoticeTemplateVersion(String noticeTemplateVersion) {
        this.noticeTemplateVersion = noticeTemplateVersion;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getDisableComments() {
        return disableComments;
    }

    public void setDisableComments(Boolean disableComments) {
        this.disableComments = disableComments;
    }

    public Boolean getDisableAdminNotes() {
        return disableAdminNotes;
    }

    public void setDisableAdminNotes(Boolean disableAdminNotes) {
        this.disableAdminNotes = disableAdminNotes;
    }

    public Boolean getRequireResponse() {
        return requireResponse;
    }

    public void setRequireResponse(Boolean requireResponse) {
        this.requireResponse = requireResponse;
    }

    public Long getRespondByDate() {
        return respondByDate;
    }

    public void setRespondByDate(Long respondByDate) {
        this.respondByDate = respondByDate;
    }

    public Integer getRespondByNDays() {
        return respondByNDays;
    }

    public void setRespondByNDays(Integer respondByNDays) {
        this.respondByNDays = respondByNDays;
    }

    public Boolean getEnableRemind() {
        return enableRemind;
    }

    public void setEnableRemind(Boolean enableRemind) {
        this.enableRemind = enableRemind;
    }

    public Integer getRemindEveryNDays() {
        return remindEveryNDays;
    }

    public void setRemindEveryNDays(Integer remindEveryNDays) {
        this.remindEveryNDays = remindEveryNDays;
    }

    public String getReminderNoticeTemplateId() {
        return reminderNoticeTemplateId;
    }

    public void setReminderNoticeTemplateId(String reminderNoticeTemplateId) {
        this.reminderNoticeTemplateId = reminderNoticeTemplateId;
    }

    public String getReminderNoticeId() {
        return reminderNoticeId;
    }

    public void setReminderNoticeId(String reminderNoticeId) {
        this.reminderNoticeId = reminderNoticeId;
    }

    public Boolean getEscalateOnResponseFail() {
        return escalateOnResponseFail;
    }

    public void setEscalateOnResponseFail(Boolean escalateOnResponseFail) {
        this.escalateOnResponseFail = escalateOnResponseFail;
    }

    public String getEscalateNoticeTemplateId() {
        return escalateNoticeTemplateId;
    }

    public void setEscalateNoticeTemplateId(String escalateNoticeTemplateId) {
        this.escalateNoticeTemplateId = escalateNoticeTemplateId;
    }

    public String getEscalateNoticeId() {
        return escalateNoticeId;
    }

    public void setEscalateNoticeId(String escalateNoticeId) {
        this.escalateNoticeId = escalateNoticeId;
    }

    public NoticeType getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(NoticeType noticeType) {
        this.noticeType = noticeType;
    }
}
