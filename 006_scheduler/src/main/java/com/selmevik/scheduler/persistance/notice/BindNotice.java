/*
 * Binds a Notice argument for JDBI in the layout NoticeMapper reads back. id, legalHoldId, type
 * and createdDate are bound by name, and the rest of the object is bound as JSON under notice.
 */
package com.selmevik.scheduler.persistance.notice;

import com.selmevik.automate.utils.models.api.notice.Notice;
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

@BindingAnnotation(BindNotice.NoticeBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNotice {
    class NoticeBinder implements BinderFactory {

        @Override
        public Binder build(Annotation annotation) {
            return (SQLStatement q, Annotation bindAnnotation, Object value) -> {
                final BindNotice bind = (BindNotice)bindAnnotation;
                Notice arg = (Notice)value;
                q.bind("id", arg.getId());
                q.bind("legalHoldId", arg.getLegalHoldId());
                // type is stored with name(), which NoticeMapper passes to NoticeType.valueOf. A
                // null type throws here.
                q.bind("type", arg.getType().name());
                q.bind("createdDate", arg.getCreatedDate());

                // The four column fields are nulled on the clone rather than on arg. The JSON
                // therefore holds only the fields that have no column of their own.
                Notice copyNotice = arg.clone();
                copyNotice.setId(null);
                copyNotice.setLegalHoldId(null);
                copyNotice.setType(null);
                copyNotice.setCreatedDate(null);

                q.bind("notice", SerializationUtils.toDbJson(copyNotice));
            };
        }
    }
}
