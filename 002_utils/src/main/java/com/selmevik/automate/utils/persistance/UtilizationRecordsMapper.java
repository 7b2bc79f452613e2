/*
 * Rebuilds UtilizationRecords from a row by decrypting the details column and parsing the JSON. It
 * uses the "utilization" IdEncryptor key that BindUtilizationRecords used to encrypt. The id and
 * timestamp columns are not read separately; everything comes from the decrypted JSON.
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.IdEncryptor;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UtilizationRecordsMapper implements ResultSetMapper<UtilizationRecords> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationRecordsMapper.class);

    @Override
    public UtilizationRecords map(int index, ResultSet resultSet, StatementContext statementContext)
            throws SQLException {
        String encryptedDetails = resultSet.getString("details");
        IdEncryptor idEncryptor = new IdEncryptor("utilization");

        String decryptedDetails = null;
        try {
            decryptedDetails = idEncryptor.decrypt(encryptedDetails);

        } catch (IOException e) {
            LOGGER.error("Cannot decrypt utilization record", e);
        }
        UtilizationRecords utilizationRecords = SerializationUtils.fromJson(decryptedDetails, UtilizationRecords.class);

        return utilizationRecords;
    }
}
