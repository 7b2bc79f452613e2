/*
 * Rebuilds a SelmevikLicenceModel from a row, as the read side of BindSelmevikLicence. It parses
 * the details JSON, sets the id from its own column and clears the status. It then decrypts the
 * licence key with Encryptor.getUserInstance().
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.Encryptor;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class SelmevikLicenceMapper implements ResultSetMapper<SelmevikLicenceModel> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SelmevikLicenceMapper.class);

    @Override
    public SelmevikLicenceModel map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        SelmevikLicenceModel licenceDetails = SerializationUtils.fromJson(resultSet.getString("details"), SelmevikLicenceModel.class);
        // The id column overrides any id carried inside the JSON.
        licenceDetails.setId(resultSet.getString("id"));
        // Status is never taken from storage; BindSelmevikLicence clears it before writing.
        licenceDetails.setStatus(null);

        // Decryption runs only when both credentials and a stored key exist; a null key stays
        // null.
        if (licenceDetails != null && licenceDetails.getCredentials() != null) {
            Credentials credentials = licenceDetails.getCredentials();
            String encryptedPassword = credentials.getLicenseKey();
            if (encryptedPassword != null) {
                try {
                    // Reverses the Encryptor.getUserInstance() encryption applied in
                    // BindSelmevikLicence.
                    String decryptedPassword = Encryptor.getUserInstance().decrypt(encryptedPassword);
                    credentials.setLicenseKey(decryptedPassword);

                } catch (IOException e) {
                    credentials.setLicenseKey(null);
                    LOGGER.error("Cannot decrypt Selmevik license credentials", e);
                }
            }
        }

        return licenceDetails;
    }
}
