/*
 * Binds an ExecutionProfileModel argument field by field to named parameters, with no JSON copy of
 * the whole object. Scalar fields are bound as they are. Workflow parameters, notification rule
 * ids, job timeout settings, Nuix profiles and additional files are each serialized with
 * SerializationUtils.toDbJson into their own parameter. The SQL that uses this annotation must
 * reference these parameter names.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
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

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation(BindExecutionProfile.ExecutionProfileBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindExecutionProfile
{
    public static class ExecutionProfileBinder implements BinderFactory
    {
        private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionProfileBinder.class);

        @Override
        public Binder build(Annotation annotation)
        {
            // given must be an ExecutionProfileModel. A null argument throws NullPointerException
            // at the first getter.
            return (q, bind, given) -> {
                ExecutionProfileModel arg = (ExecutionProfileModel) given;
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("engineAccountPassword", arg.getEngineAccountPassword());
                q.bind("engineAccountUsername", arg.getEngineAccountUsername());
                q.bind("engineCommandLineParameters", arg.getEngineCommandLineParameters());
                // List and object fields are stored as JSON strings, so whatever reads them back
                // has to parse the same format.
                q.bind("workflowParameters", SerializationUtils.toDbJson(arg.getWorkflowParameters()));
                q.bind("engineLogFolder", arg.getEngineLogFolder());
                // The values come from getNotificationRuleIds but are bound under
                // "notificationRules", which is the name the SQL must use.
                q.bind("notificationRules", SerializationUtils.toDbJson(arg.getNotificationRuleIds()));
                q.bind("nuixEngineFolder", arg.getNuixEngineFolder());
                q.bind("javaFolder", arg.getJavaFolder());
                q.bind("jobTimeoutSettings", SerializationUtils.toDbJson(arg.getJobTimeoutSettings()));
                q.bind("nuixProfiles", SerializationUtils.toDbJson(arg.getNuixProfiles()));
                q.bind("additionalFiles", SerializationUtils.toDbJson(arg.getAdditionalFiles()));
                q.bind("reference", arg.getReference());
                q.bind("referenceVersion", arg.getReferenceVersion());
            };
        }
    }
}
