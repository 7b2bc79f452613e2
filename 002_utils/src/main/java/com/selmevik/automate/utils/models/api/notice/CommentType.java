package com.selmevik.automate.utils.models.api.notice;

/**
 * Comment Type Enum
 */
public enum CommentType {
    /**
     * ADMIN_NOTE narrows who may read a comment; see NoticeComment.canView.
     */
    REGULAR,
    ADMIN_NOTE
}
