package com.selmevik.automate.utils.models.api.notice;

import java.io.Serializable;

/**
 * Schema of a notice comment as submitted (documentation only: the endpoints read a NoticeComment).
 */
public class NoticeCommentSubmission implements Serializable {
}
