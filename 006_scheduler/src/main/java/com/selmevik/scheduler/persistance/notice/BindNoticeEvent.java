/*
 * Binds a NoticeEvent for a JDBI statement. The id, the noticeId and userId links and six
 * timestamps each get a named parameter, and what remains goes as JSON under event.
 * NoticeEventMapper reads the same names, turning four of the timestamps back to null when their
 * column reads as 0.
 */
package com.selmevik.scheduler.persistance.notice;

import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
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

@BindingAnnotation(BindNoticeEvent.NoticeEventBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNoticeEvent {
    class NoticeEventBinder implements BinderFactory {

        @Override
        public Binder build(Annotation annotation) {
            return (SQLStatement q, Annotation bindAnnotation, Object value) -> {
                final BindNoticeEvent bind = (BindNoticeEvent) bindAnnotation;
                NoticeEvent arg = (NoticeEvent) value;
                q.bind("id", arg.getId());
                q.bind("noticeId", arg.getNoticeId());
                q.bind("userId", arg.getUserId());
                q.bind("createdDate", arg.getCreatedDate());
                // Each date is passed to bind exactly as its getter returns it; no defaulting or
                // conversion to 0 happens in this binder.
                q.bind("sentDate", arg.getSentDate());
                q.bind("lastViewedDate", arg.getLastViewedDate());
                q.bind("lastRespondedDate", arg.getLastRespondedDate());
                q.bind("respondedDate", arg.getRespondedDate());
                q.bind("escalatedDate", arg.getEscalatedDate());

                // All nine bound fields are cleared on the clone, so the event JSON holds only the
                // fields without a column. A field given its own column needs both a bind above
                // and a matching clear here.
                NoticeEvent copyEvent = arg.clone();
                copyEvent.setId(null);
                copyEvent.setNoticeId(null);
                copyEvent.setUserId(null);
                copyEvent.setCreatedDate(null);
                copyEvent.setSentDate(null);
                copyEvent.setLastViewedDate(null);
                copyEvent.setLastRespondedDate(null);
                copyEvent.setRespondedDate(null);
                copyEvent.setEscalatedDate(null);

                q.bind("event", SerializationUtils.toDbJson(copyEvent));
            };
        }
    }
}
