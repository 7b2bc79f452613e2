/*
 * Binds a FileLibraryFile argument as "id", its library id as "libraryId", and its remaining
 * fields as a JSON string "fileData".
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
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
@BindingAnnotation(BindFileLibraryFile.FileLibraryFileBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindFileLibraryFile
{
    public static class FileLibraryFileBinder implements BinderFactory
    {
        public Binder build(Annotation annotation)
        {
            return (q, bind, given) -> {
                FileLibraryFile arg = (FileLibraryFile) given;
                q.bind("id", arg.getId());
                // The getter is getFileLibraryId, but the parameter name is "libraryId", which is
                // the name the SQL must reference.
                q.bind("libraryId", arg.getFileLibraryId());

                // Id and library id are cleared on the clone so the JSON does not repeat the
                // values bound above.
                FileLibraryFile copyFile = arg.clone();
                copyFile.setId(null);
                copyFile.setFileLibraryId(null);

                q.bind("fileData", SerializationUtils.toDbJson(copyFile));
            };
        }
    }
}
