package com.selmevik.automate.utils.models.api.notice;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

/**
 * Notice Comment Object
 */
public class NoticeComment extends UserPermissionModel {

    /**
     * Notice Comment ID.
     */
    @Schema(description = "Notice Commend ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    /**
     * Notice Event ID.
     */
    @Schema(description = "Notice Event ID", example = "11111111-1111-1111-1111-111111111111")
    private String noticeEventId;

    /**
     * Parent Comment ID.
     */
    @Schema(description = "Parent Comment ID", example = "11111111-1111-1111-1111-111111111111")
    private String parentCommentId;

    /**
     * User ID.
     */
    @Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
    private String userId;

    /**
     * Comment Type.
     */
    @Schema(description = "Notice Comment Type", example = "11111111-1111-1111-1111-111111111111")
    private CommentType type;

    /**
     * Comment.
     */
    @Schema(description = "Message", example = "This is a sample comment")
    private String message;

    /**
     * Created Date.
     */
    @Schema(description = "Notice Comment Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;

    /**
     * Narrows the return type of the inherited clone to NoticeComment.
     */
    @Override
    public NoticeComment clone() {
        return ((NoticeComment) super.clone());
    }

    /**
     * Can user view.
     *
     * @return Can user view.
     */
    public boolean canView() {
        // Null permissions mean the user cannot view the comment.
        Set<Permission> userPermissions = getUserPermissions();
        if (userPermissions != null) {
            // type must be set whenever permissions are present, because a switch on a null enum
            // throws.
            switch (type) {
                case ADMIN_NOTE:
                    // Admin notes need VIEW or MANAGE. RESPOND or MODIFY alone is not enough.
                    return userPermissions.contains(Permission.VIEW) || userPermissions.contains(Permission.MANAGE);
                default:
                    // Regular comments also allow RESPOND or MODIFY. Any type other than
                    // ADMIN_NOTE falls here.
                    return userPermissions.contains(Permission.VIEW) || userPermissions.contains(Permission.MANAGE) || userPermissions.contains(Permission.RESPOND) || userPermissions.contains(Permission.MODIFY);
            }
        }
        return false;
    }

    /**
     * Get ID.
     *
     * @return ID.
     */
    public String getId() {
        return id;
    }

    /**
     * Set ID.
     *
     * @param id ID.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Get Notice Event ID.
     *
     * @return Notice Event ID.
     */
    public String getNoticeEventId() {
        return noticeEventId;
    }

    /**
     * Set Notice Event ID.
     *
     * @param noticeEventId Notice Event ID.
     */
    public void setNoticeEventId(String noticeEventId) {
        this.noticeEventId = noticeEventId;
    }

    /**
     * Get Parent Comment ID.
     *
     * @return Parent Comment ID.
     */
    public String getParentCommentId() {
        return parentCommentId;
    }

    /**
     * Set Parent Comment ID.
     *
     * @param parentCommentId Parent Comment ID.
     */
    public void setParentCommentId(String parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    /**
     * Get User ID.
     *
     * @return User ID.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Set User ID.
     *
     * @param userId User ID.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get Comment Type.
     *
     * @return Comment Type.
     */
    public CommentType getType() {
        return type;
    }

    /**
     * Set Comment Type.
     *
     * @param type Comment Type.
     */
    public void setType(CommentType type) {
        this.type = type;
    }

    /**
     * Get message.
     *
     * @return Message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Set message.
     *
     * @param message Message.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Get created date.
     *
     * @return Created date.
     */
    public Long getCreatedDate() {
        return createdDate;
    }

    /**
     * Set created date.
     *
     * @param createdDate Created date.
     */
    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }
}
