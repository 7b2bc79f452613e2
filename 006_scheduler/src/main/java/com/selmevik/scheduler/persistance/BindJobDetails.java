/*
 * Binds a JobDetailsModel argument as scalar job settings plus the whole model serialized as JSON
 * under "xml". The scalar settings are id, workflow id, priority, submitter, dates, name, notes,
 * and client and matter ids. Before serializing, each session parameter marked protected or masked
 * has its value replaced by the SchedulerApplication encryptor's output, so those values are
 * stored only in encrypted form. An IOException during encryption is logged with the parameter
 * name and rethrown as UncheckedIOException, which stops the bind.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation(BindJobDetails.JobDetailsBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindJobDetails
{
    public static class JobDetailsBinder implements BinderFactory
    {
        private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobDetailsBinder.class);

        public Binder build(Annotation annotation)
        {
            return (q, bind, given) -> {
                JobDetailsModel arg = (JobDetailsModel) given;
                // The encryption below changes parameter values through this new model rather than
                // through the original argument reference.
                arg = new JobDetailsModel(arg);

                q.bind("id", arg.getSettings().getId());
                q.bind("libraryWorkflowId", arg.getSettings().getLibraryWorkflowId());
                // Priority is stored as its toString form, so it must be non-null or this line
                // throws NullPointerException.
                q.bind("priority", arg.getSettings().getPriority().toString());
                q.bind("submittedBy", arg.getSettings().getSubmittedBy());
                q.bind("submittedDate", arg.getSettings().getSubmittedDate());
                q.bind("lastStateChangedDate", arg.getSettings().getLastStateChangedDate());
                q.bind("name", arg.getSettings().getName());
                q.bind("notes", arg.getSettings().getNotes());
                q.bind("clientId", arg.getSettings().getClientId());
                q.bind("matterId", arg.getSettings().getMatterId());

                List<Parameter> sessionParameters = arg.getSettings().getSessionParameters();

                // The settings must return a non-null parameter list. An empty list skips
                // encryption entirely.
                for (Parameter parameterModel : sessionParameters)
                {
                    // A parameter that is protected, masked or both is encrypted. All others are
                    // written as they are.
                    if (parameterModel.isProtected() || parameterModel.isMasked())
                    {
                        try
                        {
                            parameterModel.setValue(SchedulerApplication.getInstance().getEncryptor().encrypt(parameterModel.getValue()));
                        }
                        catch (IOException e)
                        {
                            LOGGER.error("Cannot encrypt parameter " + parameterModel.getName(), e);
                            throw new UncheckedIOException("Cannot encrypt parameter " + parameterModel.getName(), e);
                        }
                    }
                }

                String xml = SerializationUtils.toDbJson(arg);
                q.bind("xml", xml);
            };
        }
    }
}
