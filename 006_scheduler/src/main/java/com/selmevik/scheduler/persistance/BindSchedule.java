/*
 * Binds a schedule for JDBI as two parameters: its id, and the whole schedule serialized to JSON
 * under details. The argument is serialized as passed, with no field cleared or encrypted first.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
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

@BindingAnnotation(BindSchedule.ScheduleBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindSchedule {
    static class ScheduleBinder implements BinderFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleBinder.class);

        public Binder build(Annotation annotation) {
            // The annotation argument is unused; every value comes from the schedule.
            return (Binder<BindSchedule, Schedule>) (q, bind, arg) -> {
                q.bind("id", arg.getId());
                q.bind("details", SerializationUtils.toDbJson(arg));
            };
        }
    }
}
