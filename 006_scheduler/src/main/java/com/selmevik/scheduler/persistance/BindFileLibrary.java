/*
 * Binds a FileLibrary argument as "id", plus a JSON string "library" built from a clone whose id
 * and files are cleared.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.filelibrary.FileLibrary;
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
@BindingAnnotation(BindFileLibrary.FileLibraryBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindFileLibrary
{
    public static class FileLibraryBinder implements BinderFactory
    {
        /**
         * Builds a binder that keeps no state and does not read the annotation instance.
         */
        public Binder build(Annotation annotation)
        {
            return (q, bind, given) -> {
                FileLibrary arg = (FileLibrary) given;

                q.bind("id", arg.getId());

                FileLibrary copyLibrary = arg.clone();
                copyLibrary.setId(null);
                // Files are cleared, so the library JSON does not include the file list and this
                // binder writes no files.
                copyLibrary.setFiles(null);

                q.bind("library", SerializationUtils.toDbJson(copyLibrary));
            };
        }
    }
}
