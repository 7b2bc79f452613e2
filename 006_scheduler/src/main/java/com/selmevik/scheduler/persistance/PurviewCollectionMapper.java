/*
 * Maps one row to a collection by deserializing its JSON column and then overwriting the ID and
 * type from their own columns. The stored storage account token and any processing job parameters
 * are decrypted before the object is returned, so callers receive plain values.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.models.api.purview.ProcessingJobOptions;
import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class PurviewCollectionMapper implements ResultSetMapper<PurviewCollection> {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewCollectionMapper.class);

    @Override
    public PurviewCollection map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        PurviewCollection purviewCollection = SerializationUtils.fromJson(resultSet.getString("collection"), PurviewCollection.class);
        purviewCollection.setId(resultSet.getString("id"));
        // valueOf needs the column to match a CollectionType constant name exactly; any other
        // value throws IllegalArgumentException.
        purviewCollection.setType(CollectionType.valueOf(resultSet.getString("collectionType")));
        String encryptedStorageAccountSasToken = purviewCollection.getExportOptions().getAzureStorageAccountSasToken();
        String storageAccountSasToken = null;
        // A null, empty or blank token ends up as null on the returned object. So does a token
        // that fails to decrypt, and that failure is logged rather than thrown.
        if(encryptedStorageAccountSasToken != null && !encryptedStorageAccountSasToken.trim().equals("")) {
            try {
                storageAccountSasToken = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedStorageAccountSasToken);
            } catch (IOException e) {
                LOGGER.error("Unable to decrypt storage account SAS token for: " + purviewCollection.getName(), e);
            }
        }
        purviewCollection.getExportOptions().setAzureStorageAccountSasToken(storageAccountSasToken);
        ProcessingJobOptions processingJobOptions = purviewCollection.getProcessingJobOptions();
        // Parameters are decrypted in place. Export options and processing job options must be
        // non-null, since both are dereferenced without checks.
        if(processingJobOptions.getParameters() != null) {
            SchedulerApplication.getInstance().getScheduleResource().decryptSensitiveParameters(processingJobOptions.getParameters());
        }
        return purviewCollection;
    }
}
