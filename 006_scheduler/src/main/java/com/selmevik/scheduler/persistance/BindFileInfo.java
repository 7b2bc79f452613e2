/*
 * Binds a FileInfo argument as five scalar parameters (id, dataset id, root file id, directory and
 * added date) plus a JSON string "fileInfo" that holds everything else.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.dataset.FileInfo;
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
@BindingAnnotation(BindFileInfo.FileInfoBinder.class)
@Target({ ElementType.PARAMETER })
public @interface BindFileInfo
{
    public static class FileInfoBinder implements BinderFactory
    {
        @Override
        public Binder build(Annotation annotation)
        {
            return (q, bind, given) -> {
                // given must be a FileInfo. A null argument fails at getId with
                // NullPointerException.
                FileInfo arg = (FileInfo) given;

                q.bind("id", arg.getId());
                q.bind("datasetId", arg.getDatasetId());
                q.bind("rootFileId", arg.getRootFileId());
                q.bind("directory", arg.getDirectory());
                // The added date is bound as its own parameter, so the SQL can use it directly
                // rather than read it out of the JSON.
                q.bind("addedDate", arg.getAddedDate());

                // The five bound fields are cleared on the clone so the JSON does not repeat them.
                FileInfo copyFileInfo = arg.clone();
                copyFileInfo.setId(null);
                copyFileInfo.setDatasetId(null);
                copyFileInfo.setRootFileId(null);
                copyFileInfo.setDirectory(null);
                copyFileInfo.setAddedDate(null);

                q.bind("fileInfo", SerializationUtils.toDbJson(copyFileInfo));

            };
        }
    }

}
