/*
 * Binds a NoticeTemplate for JDBI as two columns, id and type, plus the rest of the template as
 * JSON under noticeTemplate. NoticeTemplateMapper parses that JSON and restores id and type from
 * their columns.
 */
package com.selmevik.scheduler.persistance.notice;

import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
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

@BindingAnnotation(BindNoticeTemplate.NoticeTemplateBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindNoticeTemplate
{
    class NoticeTemplateBinder implements BinderFactory
    {
        @Override
        public Binder build(Annotation annotation)
        {
            return (SQLStatement q, Annotation bindAnnotation, Object value) ->
            {
                final BindNoticeTemplate bind = (BindNoticeTemplate)bindAnnotation;
                NoticeTemplate arg = (NoticeTemplate)value;
                q.bind("id", arg.getId());
                // type is written with name() so that NoticeType.valueOf can read it back. A null
                // type throws a NullPointerException before the JSON is bound.
                q.bind("type", arg.getType().name());

                // id and type are cleared on the clone so they are kept only in their own columns.
                NoticeTemplate copyNoticeTemplate = arg.clone();
                copyNoticeTemplate.setId(null);
                copyNoticeTemplate.setType(null);

                q.bind("noticeTemplate", SerializationUtils.toDbJson(copyNoticeTemplate));
            };
        }
    }
}
