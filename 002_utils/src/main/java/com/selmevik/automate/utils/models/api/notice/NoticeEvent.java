/*
 * Tracks one user's instance of a notice: when it was created, sent, viewed, answered, reminded,
 * escalated and commented on, plus the user's survey answers. Permissions come from
 * UserPermissionModel through getUserPermissions and decide whether the event can be viewed. The
 * permissions passed to setLastViewedDate decide whose view time a new view updates: the
 * responder's own lastViewedDate or a per-manager entry in adminLastViewedDate. resetSubmission
 * reopens the event for a new answer and keeps every history field except lastRespondedDate.
 */
package com.selmevik.automate.utils.models.api.notice;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NoticeEvent extends UserPermissionModel {
    @Schema(description = "Notice Event ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Notice ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeId;
    @Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;
    @Schema(description = "Is Notice Event Enabled?", example = "true")
    private Boolean enabled;

    @Schema(description = "Notice Event Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;
    /**
     * Starts equal to createdDate in the two-argument constructor.
     */
    @Schema(description = "Notice Event Reissued Date (Epoch)", example = "1641034800000")
    private Long sentDate;
    /**
     * setLastViewedDate(Long) fills this only while it is still null.
     */
    @Schema(description = "Notice Event First Viewed Date (Epoch)", example = "1641034800000")
    private Long firstViewedDate;
    @Schema(description = "Notice Event Last Viewed Date (Epoch)", example = "1641034800000")
    private Long lastViewedDate;
    @Schema(description = "Notice Event Last Responded Date (Epoch)", example = "1641034800000")
    private Long lastRespondedDate;
    @Schema(description = "Notice Event Responded Date (Epoch)", example = "1641034800000")
    private Long respondedDate;
    @Schema(description = "Notice Event Escalated Date (Epoch)", example = "1641034800000")
    private Long escalatedDate;
    @Schema(description = "Notice Event Last Reminded Date (Epoch)", example = "1641034800000")
    private Long lastRemindedDate;
    @Schema(description = "Notice Event Last Comment Date (Epoch)", example = "1641034800000")
    private Long lastCommentedDate;
    @Schema(description = "Notice Event Last Comment User ID", example = "11111111-1111-1111-1111-111111111111")
    private String lastCommentedUserId;
    @Schema(description = "Notice Event Last Admin Note Date (Epoch)", example = "1641034800000")
    private Long lastAdminNoteDate;
    @Schema(description = "Notice Event Last Admin Note User ID", example = "11111111-1111-1111-1111-111111111111")
    private String lastAdminNoteUserId;
    /**
     * Keyed by user id. Holds the last view time of each user who viewed with MANAGE but not
     * RESPOND permission. The map is created lazily, so it may be null.
     */
    @Schema(description = "Notice Event Admins Last View Dates", example = "1641034800000")
    private Map<String, Long> adminLastViewedDate;

    @Schema(description = "Notice Event Survey Form Values")
    private Map<String, String> surveyFormValues;

    @Schema(description = "Are Notice Event Comments Disabled", example = "false")
    private Boolean disableComments;

    /**
     * Leaves every field null, including id and enabled. The two-argument constructor is the one
     * that fills them.
     */
    public NoticeEvent() {
    }

    /**
     * Creates a fresh event with a random UUID and stamps createdDate with the current UTC epoch
     * milliseconds. It copies that time to sentDate so both start equal, and enables the event.
     */
    public NoticeEvent(String noticeId, String userId) {
        this.id = UUID.randomUUID().toString();
        this.noticeId = noticeId;
        this.userId = userId;
        this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
        this.sentDate = this.createdDate;
        this.enabled = true;
    }

    /**
     * Any of VIEW, MANAGE or RESPOND grants viewing. A null permission set means the event cannot
     * be viewed.
     */
    public boolean canView() {
        if (getUserPermissions() != null) {
            return getUserPermissions().contains(Permission.VIEW) || getUserPermissions().contains(Permission.MANAGE) || getUserPermissions().contains(Permission.RESPOND);
        }

        return false;
    }

    /**
     * Records a view time for the given user according to the permissions passed in, not those
     * stored on this event. RESPOND wins over MANAGE, so a user holding both updates the event's
     * own lastViewedDate and first-view date. A MANAGE-only user gets an entry in
     * adminLastViewedDate, and a repeat view overwrites the earlier time. Null permissions, or
     * neither permission, change nothing.
     */
    public void setLastViewedDate(String userId, Set<Permission> permissions, long lastViewedDate) {
        if (permissions == null) {
            return;
        }

        if (permissions.contains(Permission.RESPOND)) {
            setLastViewedDate(lastViewedDate);
        } else if (permissions.contains(Permission.MANAGE)) {
            if (this.adminLastViewedDate == null) {
                this.adminLastViewedDate = new HashMap<>();
            }

            this.adminLastViewedDate.put(userId, lastViewedDate);
        }
    }

    /**
     * Reopens the event for another submission: it enables the event, clears lastRespondedDate and
     * stores null under the key of every DATA_UPLOAD form option. Other survey answers,
     * respondedDate and the view dates are kept. The survey map is left unchanged if either the
     * map or the option list is null.
     */
    public void resetSubmission(List<FormOption> formOptions) {
        setEnabled(true);
        setLastRespondedDate(null);

        if (surveyFormValues != null && formOptions != null) {
            for (FormOption formOption : formOptions) {
                if (formOption.getType() == FormElementType.DATA_UPLOAD) {
                    this.surveyFormValues.put(formOption.getKey(), null);
                }
            }
        }
    }

    /**
     * Returns the copy made by the parent class's clone, cast to this type.
     */
    @Override
    public NoticeEvent clone() {
        return (NoticeEvent) super.clone();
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Long getSentDate() {
        return sentDate;
    }

    public void setSentDate(Long sentDate) {
        this.sentDate = sentDate;
    }

    public Long getLastViewedDate() {
        return lastViewedDate;
    }

    /**
     * Also sets firstViewedDate on the first call that finds it null, so later views only move
     * lastViewedDate. Passing null while firstViewedDate is null leaves both null.
     */
    public void setLastViewedDate(Long lastViewedDate) {
        this.lastViewedDate = lastViewedDate;
        if (this.firstViewedDate == null) {
            this.firstViewedDate = lastViewedDate;
        }
    }

    public Long getFirstViewedDate() {
        return firstViewedDate;
    }

    public void setFirstViewedDate(Long firstViewedDate) {
        this.firstViewedDate = firstViewedDate;
    }

    public Long getLastRespondedDate() {
        return lastRespondedDate;
    }

    public void setLastRespondedDate(Long lastRespondedDate) {
        this.lastRespondedDate = lastRespondedDate;
    }

    public Long getRespondedDate() {
        return respondedDate;
    }

    public void setRespondedDate(Long respondedDate) {
        this.respondedDate = respondedDate;
    }

    public Long getEscalatedDate() {
        return escalatedDate;
    }

    public void setEscalatedDate(Long escalatedDate) {
        this.escalatedDate = escalatedDate;
    }

    public Long getLastRemindedDate() {
        return lastRemindedDate;
    }

    public void setLastRemindedDate(Long lastRemindedDate) {
        this.lastRemindedDate = lastRemindedDate;
    }

    public Long getLastCommentedDate() {
        return lastCommentedDate;
    }

    public void setLastCommentedDate(Long lastCommentedDate) {
        this.lastCommentedDate = lastCommentedDate;
    }

    public String getLastCommentedUserId() {
        return lastCommentedUserId;
    }

    public void setLastCommentedUserId(String lastCommentedUserId) {
        this.lastCommentedUserId = lastCommentedUserId;
    }

    public Long getLastAdminNoteDate() {
        return lastAdminNoteDate;
    }

    public void setLastAdminNoteDate(Long lastAdminNoteDate) {
        this.lastAdminNoteDate = lastAdminNoteDate;
    }

    public String getLastAdminNoteUserId() {
        return lastAdminNoteUserId;
    }

    public void setLastAdminNoteUserId(String lastAdminNoteUserId) {
        this.lastAdminNoteUserId = lastAdminNoteUserId;
    }

    public Map<String, Long> getAdminLastViewedDate() {
        return adminLastViewedDate;
    }

    public void setAdminLastViewedDate(Map<String, Long> adminLastViewedDate) {
        this.adminLastViewedDate = adminLastViewedDate;
    }

    public Map<String, String> getSurveyFormValues() {
        return surveyFormValues;
    }

    public void setSurveyFormValues(Map<String, String> surveyFormValues) {
        this.surveyFormValues = surveyFormValues;
    }

    public Boolean getDisableComments() {
        return disableComments;
    }

    public void setDisableComments(Boolean disableComments) {
        this.disableComments = disableComments;
    }
}
