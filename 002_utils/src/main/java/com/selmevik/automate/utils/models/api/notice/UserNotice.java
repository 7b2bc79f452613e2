/*
 * Combines a notice with one recipient's event into a single view: identity, type, subject and
 * message come from the notice, and the id, user, enabled flag and dates come from the event. The
 * survey options, with the recipient's answers filled in, are added by a separate call after
 * construction. The outstanding flag stays false until evaluateOutstanding runs with the current
 * user. Parameter replacement then rewrites the subject and message in place, and permission
 * checks read the permissions held by UserPermissionModel.
 */
package com.selmevik.automate.utils.models.api.notice;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A notice as one recipient sees it: the notice together with the recipient's event.
 */
public class UserNotice extends UserPermissionModel {

    /**
     * Taken from the event, not the notice; the notice's own id is kept in noticeId.
     */
    @Schema(description = "Id")
    private String id;

    @Schema(description = "Notice Id")
    private String noticeId;

    @Schema(description = "Legal Hold Id")
    private String legalHoldId;

    @Schema(description = "User Id")
    private String userId;

    @Schema(description = "Type")
    private NoticeType type;

    @Schema(description = "Subject")
    private String subject;

    @Schema(description = "Message")
    private String message;

    @Schema(description = "Survey Form Options")
    private List<FormOption> surveyFormOptions;

    @Schema(description = "Enabled")
    private Boolean enabled;

    @Schema(description = "Disable Comments")
    private Boolean disableComments;

    @Schema(description = "Sent Date")
    private Long sentDate;

    @Schema(description = "First Viewed Date")
    private Long firstViewedDate;

    @Schema(description = "Last Viewed Date")
    private Long lastViewedDate;

    @Schema(description = "Responded Date")
    private Long respondedDate;

    @Schema(description = "Last Responded Date")
    private Long lastRespondedDate;

    @Schema(description = "Escalated Date")
    private Long escalatedDate;

    /**
     * Neither constructor nor any method here fills this map; it is set only through its setter.
     */
    @Schema(description = "Admin Last Viewed Date")
    private Map<String, Long> adminLastViewedDate;

    /**
     * Computed only by evaluateOutstanding; a setter call or a later field change does not
     * recompute it.
     */
    @Schema(description = "Outstanding")
    private boolean outstanding;

    public UserNotice() {
    }

    /**
     * Neither argument may be null. Survey options, adminLastViewedDate and outstanding are not
     * set here, so callers that need them must call setSurveyFormOptions(notice, event) and
     * evaluateOutstanding afterwards.
     */
    public UserNotice(Notice notice, NoticeEvent event) {
        this.id = event.getId();
        this.noticeId = notice.getId();
        this.legalHoldId = notice.getLegalHoldId();
        this.userId = event.getUserId();
        this.type = notice.getType();
        this.subject = notice.getSubject();
        this.message = notice.getMessage();
        this.enabled = event.getEnabled();
        this.disableComments = event.getDisableComments();
        this.sentDate = event.getSentDate();
        this.firstViewedDate = event.getFirstViewedDate();
        this.lastViewedDate = event.getLastViewedDate();
        this.respondedDate = event.getRespondedDate();
        this.lastRespondedDate = event.getLastRespondedDate();
        this.escalatedDate = event.getEscalatedDate();
    }

    /**
     * Relies on UserPermissionModel's clone and casts the result to this type.
     */
    @Override
    public UserNotice clone() {
        return (UserNotice) super.clone();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getLegalHoldId() {
        return legalHoldId;
    }

    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public NoticeType getType() {
        return type;
    }

    public void setType(NoticeType type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<FormOption> getSurveyFormOptions() {
        return surveyFormOptions;
    }

    public void setSurveyFormOptions(List<FormOption> surveyFormOptions) {
        this.surveyFormOptions = surveyFormOptions;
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

    public Long getSentDate() {
        return sentDate;
    }

    public void setSentDate(Long sentDate) {
        this.sentDate = sentDate;
    }

    public Long getFirstViewedDate() {
        return firstViewedDate;
    }

    public void setFirstViewedDate(Long firstViewedDate) {
        this.firstViewedDate = firstViewedDate;
    }

    public Long getLastViewedDate() {
        return lastViewedDate;
    }

    public void setLastViewedDate(Long lastViewedDate) {
        this.lastViewedDate = lastViewedDate;
    }

    public Long getRespondedDate() {
        return respondedDate;
    }

    public void setRespondedDate(Long respondedDate) {
        this.respondedDate = respondedDate;
    }

    public Long getLastRespondedDate() {
        return lastRespondedDate;
    }

    public void setLastRespondedDate(Long lastRespondedDate) {
        this.lastRespondedDate = lastRespondedDate;
    }

    public Long getEscalatedDate() {
        return escalatedDate;
    }

    public void setEscalatedDate(Long escalatedDate) {
        this.escalatedDate = escalatedDate;
    }

    public Map<String, Long> getAdminLastViewedDate() {
        return adminLastViewedDate;
    }

    public void setAdminLastViewedDate(Map<String, Long> adminLastViewedDate) {
        this.adminLastViewedDate = adminLastViewedDate;
    }

    public boolean getOutstanding() {
        return outstanding;
    }

    public void setOutstanding(boolean outstanding) {
        this.outstanding = outstanding;
    }

    /**
     * Any one of VIEW, MANAGE or RESPOND is enough. Null permissions deny viewing.
     */
    public boolean canView() {
        // A set holding only RESPOND gives true; an empty set gives false.
        Set<Permission> permissions = getUserPermissions();
        return permissions != null && (permissions.contains(Permission.VIEW) || permissions.contains(Permission.MANAGE) || permissions.contains(Permission.RESPOND));
    }

    /**
     * Copies the notice's survey options, each holding the value the recipient submitted.
     */
    public void setSurveyFormOptions(Notice notice, NoticeEvent event) {
        // Starts a fresh list on each call, discarding any options set before. The notice's option
        // list must not be null, because the loop iterates over it directly.
        surveyFormOptions = new ArrayList<>();
        Map<String, String> values = event.getSurveyFormValues();
        for (FormOption option : notice.getSurveyFormOptions()) {
            // Values are set on new objects built from each option, so the notice's own option
            // objects are not the ones changed.
            FormOption copy = new FormOption(option);
            // A key present with a null value still overrides the copied value with null, while a
            // key absent from the map keeps what the copy carried. With options a and b and values
            // {a: yes}, a gets yes and b is left as copied.
            if (values != null && values.containsKey(option.getKey())) {
                copy.setValue(values.get(option.getKey()));
            }
            surveyFormOptions.add(copy);
        }
    }

    /**
     * The notice is outstanding for the given user when it was sent to that user, is still enabled
     * and has no response yet.
     */
    public void evaluateOutstanding(String currentUserId) {
        // Only lastRespondedDate counts as a response here. With userId u1, enabled true, no last
        // response and current user u1, the notice is outstanding; a null enabled flag, a
        // different current user or a null current user makes it not outstanding.
        outstanding = currentUserId != null && currentUserId.equals(userId) && Boolean.TRUE.equals(enabled) && lastRespondedDate == null;
    }

    /**
     * Replaces each parameter name (such as {custodian_name}) in the subject and message with its value.
     */
    public void evaluateParameters(Map<String, Parameter> parameters) {
        // Subject and message are rewritten independently with the same map; each stays unchanged
        // when it or the map is null.
        subject = NoticeTemplateUtils.evaluate(subject, parameters);
        message = NoticeTemplateUtils.evaluate(message, parameters);
    }
}
