/*
 * Rebuilds an EventInfo from a row's details column. It decrypts the column with the "session"
 * IdEncryptor key that BindEventInfo uses, then parses the resulting JSON. The id and timestamp
 * columns are not read; everything comes from the details JSON.
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.IdEncryptor;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class EventInfoMapper implements ResultSetMapper<EventInfo> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EventInfoMapper.class);

    @Override
    public EventInfo map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        String encryptedDetails = resultSet.getString("details");
        IdEncryptor idEncryptor = new IdEncryptor("session");

        String decryptedDetails = null;
        // If decryption fails, the error is logged only at debug level and null is passed to
        // fromJson. The result then depends on how SerializationUtils treats null input.
        try {
            decryptedDetails = idEncryptor.decrypt(encryptedDetails);
        } catch (IOException e) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot decrypt EventInfo", e);
            }
        }
        EventInfo eventInfo = SerializationUtils.fromJson(decryptedDetails, EventInfo.class);

        return eventInfo;
    }
}
