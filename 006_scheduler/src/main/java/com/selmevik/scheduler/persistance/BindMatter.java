/*
 * Binds a Matter argument field by field to named parameters, with no JSON copy of the whole
 * object. Only allowed parameter values and required metadata headers are serialized to JSON
 * strings. The other fields are bound as they are.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.client.Matter;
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
@BindingAnnotation(BindMatter.MatterBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindMatter
{
    public static class MatterBinder implements BinderFactory
    {
        private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(MatterBinder.class);

        public Binder build(Annotation annotation)
        {
            return (q, bind, given) -> {
                // given must be a Matter. A null argument fails at getId with
                // NullPointerException.
                Matter arg = (Matter) given;
                q.bind("id", arg.getId());
                q.bind("clientId", arg.getClientId());
                q.bind("name", arg.getName());
                q.bind("description", arg.getDescription());
                q.bind("enabled", arg.getEnabled());
                q.bind("defaultResourcePoolId", arg.getDefaultResourcePoolId());
                q.bind("defaultExecutionProfileId", arg.getDefaultExecutionProfileId());
                q.bind("reference", arg.getReference());
                q.bind("synchronizeJobs", arg.getSynchronizeJobs());
                // Both JSON-serialized fields are stored as strings, so whatever reads them must
                // parse the same format.
                q.bind("allowedParameterValues", SerializationUtils.toDbJson(arg.getAllowedParameterValues()));
                // The dataset counter is written as the argument holds it, and this binder does
                // not change it.
                q.bind("datasetCounter", arg.getDatasetCounter());
                q.bind("requiredMetadataHeaders", SerializationUtils.toDbJson(arg.getRequiredMetadataHeaders()));
            };
        }
    }
}
