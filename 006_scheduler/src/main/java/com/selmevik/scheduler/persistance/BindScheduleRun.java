/*
 * Binds a schedule run for JDBI. The run's id and the id of its schedule go to their own
 * parameters, and the complete run object is serialized to JSON under details, with no field
 * cleared or encrypted first.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.schedule.Run;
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

@BindingAnnotation(BindScheduleRun.ScheduleBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindScheduleRun {
    // This factory is also named ScheduleBinder, and that is the name the @BindingAnnotation above
    // refers to, so the two must stay in step.
    static class ScheduleBinder implements BinderFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleBinder.class);

        public Binder build(Annotation annotation) {
            return (Binder<BindScheduleRun, Run>) (q, bind, arg) -> {
                q.bind("id", arg.getId());
                q.bind("scheduleId", arg.getScheduleId());
                q.bind("details", SerializationUtils.toDbJson(arg));
            };
        }
    }
}
