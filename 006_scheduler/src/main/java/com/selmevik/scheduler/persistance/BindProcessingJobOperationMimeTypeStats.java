/*
 * Binds processing job operation MIME type statistics for JDBI. The job id goes to its own jobId
 * parameter, and the entire statistics object, passed unchanged, is serialized to JSON under
 * mimeTypeStats; no field is cleared or encrypted first.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationMimeTypeStats;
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

@BindingAnnotation(BindProcessingJobOperationMimeTypeStats.ProcessingJobOperationMimeTypeStatsBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindProcessingJobOperationMimeTypeStats {
    static class ProcessingJobOperationMimeTypeStatsBinder implements BinderFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingJobOperationMimeTypeStatsBinder.class);

        public Binder build(Annotation annotation) {
            // The annotation argument is not read; only the statistics object feeds the two
            // parameters.
            return (Binder<BindProcessingJobOperationMimeTypeStats, ProcessingJobOperationMimeTypeStats>) (q, bind, arg) -> {
                q.bind("jobId", arg.getJobId());
                q.bind("mimeTypeStats", SerializationUtils.toDbJson(arg));
            };
        }
    }
}
