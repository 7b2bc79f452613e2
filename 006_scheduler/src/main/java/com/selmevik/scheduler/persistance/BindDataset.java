/*
 * Binds a Dataset argument as the parameters "id" and "matterId", plus a JSON string "dataset"
 * that holds the remaining fields.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation(BindDataset.DatasetBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindDataset
{
    public static class DatasetBinder implements BinderFactory
    {
        @Override
        public Binder build(Annotation annotation)
        {
            // given must be a Dataset, and any other type fails the cast.
            return (q, bind, given) -> {
                Dataset arg = (Dataset) given;
                q.bind("id", arg.getId());
                q.bind("matterId", arg.getMatterId());

                // Id and matter id are cleared on a clone, so the JSON does not repeat the values
                // bound above.
                Dataset copyDataset = arg.clone();
                copyDataset.setId(null);
                copyDataset.setMatterId(null);

                q.bind("dataset", SerializationUtils.toDbJson(copyDataset));
            };
        }
    }
}
