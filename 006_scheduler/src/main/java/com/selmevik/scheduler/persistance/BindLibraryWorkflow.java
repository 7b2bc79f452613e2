/*
 * Binds a library Workflow argument as scalar parameters, with the operations XML under "xml" and
 * the allowed parameter values as JSON. It then serializes what remains into a JSON string "data".
 * That remainder comes from a clone on which every field bound here is cleared, along with
 * execution mode and user permissions.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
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
@BindingAnnotation(BindLibraryWorkflow.LibraryWorkflowBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindLibraryWorkflow
{
    public static class LibraryWorkflowBinder implements BinderFactory
    {
        private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryWorkflowBinder.class);

        public Binder build(Annotation annotation)
        {
            return (q, bind, given) -> {
                // given must be a Workflow, and any other type fails the cast.
                Workflow arg = (Workflow) given;
                q.bind("id", arg.getId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("libraryId", arg.getLibraryId());
                q.bind("enabled", arg.getEnabled());
                // The operations XML goes into its own parameter and is cleared on the clone,
                // which keeps it out of the data JSON.
                q.bind("xml", arg.getOperationsXml());
                q.bind("allowedParameterValues", SerializationUtils.toDbJson(arg.getAllowedParameterValues()));

                Workflow clone = arg.clone();
                clone.setOperationsXml(null);
                clone.setDescription(null);
                clone.setLibraryId(null);
                clone.setEnabled(null);
                clone.setAllowedParameterValues(null);

                // Execution mode and user permissions are not bound as parameters here, yet they
                // are cleared, so this statement saves neither of them.
                clone.setExecutionMode(null);

                clone.setId(null);
                clone.setName(null);
                clone.setUserPermissions(null);

                q.bind("data", SerializationUtils.toDbJson(clone));
            };
        }
    }
}
