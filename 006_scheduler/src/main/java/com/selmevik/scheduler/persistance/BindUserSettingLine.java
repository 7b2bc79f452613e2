/*
 * Binds a UserSettingLineModel parameter of a JDBI SQL object method as four named parameters:
 * username, category, settingKey and value. They are taken straight from the model, with no JSON
 * serialization and no encryption step. The model's key is bound under the name "settingKey"
 * rather than "key", so any SQL that uses this binder must refer to :settingKey.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindUserSettingLine.UserSettingLineBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindUserSettingLine {

    class UserSettingLineBinder implements BinderFactory {

        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BindUserSettingLine.UserSettingLineBinder.class);

        @Override
        public Binder build(Annotation annotation) {
            return (q, bind, value) -> {
                // The cast throws ClassCastException if the annotated parameter is not a
                // UserSettingLineModel.
                UserSettingLineModel arg = (UserSettingLineModel) value;
                q.bind("username", arg.getUsername());
                q.bind("category", arg.getCategory());
                q.bind("settingKey", arg.getKey());
                q.bind("value", arg.getValue());
            };
        }

    }

}
