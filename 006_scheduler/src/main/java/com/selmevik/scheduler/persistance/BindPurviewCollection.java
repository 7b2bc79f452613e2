/*
 * Prepares a Purview collection for storage through JDBI. The id and the enum name of the
 * collection type are bound to their own parameters. The remaining data is serialized to one JSON
 * parameter from a clone whose id and type are cleared. Before serialization, the clone's Azure
 * storage account SAS token is replaced by its encrypted form or by null. Its processing job
 * parameters are handed to the schedule resource's encryptSensitiveParameters.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.purview.ProcessingJobOptions;
import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindPurviewCollection.PurviewCollectionBinder.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindPurviewCollection {
    static class PurviewCollectionBinder implements BinderFactory {
        private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewCollectionBinder.class);

        public Binder build(Annotation annotation) {
            return (Binder<BindPurviewCollection, PurviewCollection>) (q, bind, arg) -> {
                q.bind("id", arg.getId());
                // getType() must be non-null, since name() is called on it. The collectionType
                // parameter receives the enum name, not the enum.
                q.bind("collectionType", arg.getType().name());

                PurviewCollection copyPurviewCollection = arg.clone();
                copyPurviewCollection.setId(null);
                copyPurviewCollection.setType(null);

                // Encrypt storage account SAS token, if present
                String storageAccountSasToken = copyPurviewCollection.getExportOptions().getAzureStorageAccountSasToken();
                String encryptedStorageAccountSasToken = null;
                // getExportOptions() must be non-null. A null, empty or whitespace-only token is
                // stored as null. An encryption failure is logged and fails the binding, so neither
                // the raw token nor a null one is stored.
                if ((storageAccountSasToken != null) && (!storageAccountSasToken.trim().equals(""))) {
                    try {
                        encryptedStorageAccountSasToken = SchedulerApplication.getInstance().getEncryptor().encrypt(storageAccountSasToken);
                    } catch (IOException e) {
                        LOGGER.error("Cannot encrypt storage account SAS token for: " + copyPurviewCollection.getName(), e);
                        throw new IllegalStateException("Cannot encrypt storage account SAS token", e);
                    }
                }
                // The token is written back even when encryption was skipped, so the clone never
                // keeps the raw token. For example, a token of three spaces trims to an empty
                // string, skips encryption and is replaced by null. Any other non-null token is
                // replaced by its encrypted text.
                copyPurviewCollection.getExportOptions().setAzureStorageAccountSasToken(encryptedStorageAccountSasToken);

                // Encrypt sensitive processing job parameters, if any
                ProcessingJobOptions processingJobOptions = copyPurviewCollection.getProcessingJobOptions();
                // getProcessingJobOptions() must be non-null. A null parameter list is skipped. A
                // non-null one is given to the schedule resource before the clone is serialized,
                // so whatever that call changes in the list is what gets stored.
                if (processingJobOptions.getParameters() != null) {
                    SchedulerApplication.getInstance().getScheduleResource().encryptSensitiveParameters(processingJobOptions.getParameters());
                }

                q.bind("collection", SerializationUtils.toDbJson(copyPurviewCollection));
            };
        }
    }
}
