/*
 * Binds an EngineModel argument onto named parameters of a JDBI statement. It is the write side of
 * EngineMapper. The annotation names EngineBinder as its factory, and build returns a lambda that
 * casts the argument and binds each field under a fixed name, so the SQL must use exactly those
 * names. Tags are stored as JSON text and the execution mode as its enum name.
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.models.api.processingjob.Priority;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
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

@BindingAnnotation(BindEngine.EngineBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindEngine {
  class EngineBinder implements BinderFactory {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineBinder.class);

    @Override
    public Binder build(Annotation annotation) {
      return (q, bind, arg) -> {
        EngineModel model = (EngineModel) arg;
        q.bind("id", model.getId());
        q.bind("name", model.getName());
        q.bind("nuixLicenceSourceId", model.getNuixLicenceSourceId());
        q.bind("executionProfileId", model.getExecutionProfileId());
        q.bind("targetNuixWorkers", model.getTargetNuixWorkers());
        q.bind("minNuixWorkers", model.getMinNuixWorkers());
        // A null priority is stored as MEDIUM's integer, the same default EngineMapper applies
        // when the column is empty.
        if (model.getPriority() != null) {
          q.bind("priority", model.getPriority().getInt());
        } else {
          q.bind("priority", Priority.MEDIUM.getInt());
        }
        q.bind("tags", SerializationUtils.toDbJson(model.getTags()));
        // The mode is written with name(), which EngineMapper reverses with ExecutionMode.valueOf.
        q.bind("supportedExecutionMode", model.getSupportedExecutionMode().name());
      };
    }
  }
}
