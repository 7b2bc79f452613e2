/*
 * Binds a NoticeComment for a JDBI statement by splitting it in two. id, noticeEventId, userId and
 * createdDate go to their own columns, and every other field goes as a JSON string under
 * noticeComment. NoticeCommentMapper joins the two parts back together.
 */
package com.selmevik.scheduler.persistance.notice;

import com.selmevik.automate.utils.models.api.notice.NoticeComment;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindNoticeComment.NoticeCommentBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNoticeComment {
    class NoticeCommentBinder implements BinderFactory {

        @Override
        public Binder build(Annotation annotation) {
            return (SQLStatement q, Annotation bindAnnotation, Object value) -> {
                final BindNoticeComment bind = (BindNoticeComment) bindAnnotation;
                // No field is dereferenced here, so null ids or dates are handed to bind as they
                // are. value itself must not be null, since getId is called on it.
                NoticeComment arg = (NoticeComment) value;
                q.bind("id", arg.getId());
                q.bind("noticeEventId", arg.getNoticeEventId());
                q.bind("userId", arg.getUserId());
                q.bind("createdDate", arg.getCreatedDate());

                // The four bound fields are cleared on the clone, not on arg, so the noticeComment
                // JSON does not repeat them.
                NoticeComment copyNoticeComment = arg.clone();
                copyNoticeComment.setId(null);
                copyNoticeComment.setNoticeEventId(null);
                copyNoticeComment.setUserId(null);
                copyNoticeComment.setCreatedDate(null);

                q.bind("noticeComment", SerializationUtils.toDbJson(copyNoticeComment));
            };
        }
    }
}
