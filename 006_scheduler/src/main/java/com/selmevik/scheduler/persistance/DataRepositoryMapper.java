/*
 * Rebuilds a DataRepository from one JDBI result row. The "repository" column holds the object as
 * JSON, and the "id" column supplies its identifier. A missing type defaults to MANAGED. An Azure
 * storage account key stored in encrypted form is decrypted through the application's shared
 * encryptor before the object is returned.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.dataset.AzureStorageAccount;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class DataRepositoryMapper implements ResultSetMapper<DataRepository> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DataRepositoryMapper.class);

    @Override
    public DataRepository map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        DataRepository dataRepository =
                SerializationUtils.fromJson(resultSet.getString("repository"), DataRepository.class);

        // The id comes from its own column and overrides any id carried inside the JSON.
        dataRepository.setId(resultSet.getString("id"));

        if (dataRepository.getType() == null) {
            dataRepository.setType(DatasetType.MANAGED);
        }

        AzureStorageAccount azureStorageAccount = dataRepository.getAzureStorageAccount();
        if (azureStorageAccount != null) {
            String encryptedAccountKey = azureStorageAccount.getAccountKey();

            String accountKey = null;
            // A null or whitespace-only key skips decryption and leaves accountKey null; for
            // example, "  " trims to "" and is skipped.
            if (encryptedAccountKey != null && !encryptedAccountKey.trim().equals("")) {
                try {
                    accountKey = SchedulerApplication
                            .getInstance()
                            .getEncryptor()
                            .decrypt(encryptedAccountKey);
                } catch (IOException e) {
                    // A decryption failure is logged and not rethrown, so the row still maps and
                    // the key ends up null.
                    LOGGER.error("Unable to decrypt Azure storage account accountKey for: " + dataRepository.getName(), e);
                }
            }

            // This runs on every path when an account is present, so the account never keeps the
            // encrypted form: it holds either the plaintext key or null.
            azureStorageAccount.setAccountKey(accountKey);
        }

        return dataRepository;
    }

}
