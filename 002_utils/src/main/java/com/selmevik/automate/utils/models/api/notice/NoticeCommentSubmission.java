package com.selmevik.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of a notice comment as submitted (documentation only: the endpoints read a NoticeComment).
 */
public class NoticeCommentSubmission implements Serializable {

    @Schema(description = "Parent Comment Id")
    private String parentCommentId;

    @Schema(description = "Message")
    private String message;

    public String getParentCommentId() {
        return parentCommentId;
    }

    public void setParentCommentId(String parentCommentId) {
        this.parentCommentId = parentCommentId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
