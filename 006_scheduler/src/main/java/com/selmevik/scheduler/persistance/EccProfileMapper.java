/*
 * Assembles an EccProfileModel from one result row. Plain columns are copied directly, the stored
 * password is decrypted, and certificate fingerprints are parsed from JSON and normalized.
 * Deployment settings are read from the JSON "adSettings" column into a temporary model, whose
 * fields are then copied across. Each decryption failure is logged separately, so the rest of the
 * profile is still filled.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class EccProfileMapper implements ResultSetMapper<EccProfileModel> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EccProfileMapper.class);

    @Override
    public EccProfileModel map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        EccProfileModel eccProfile = new EccProfileModel();
        eccProfile.setId(resultSet.getString("id"));
        eccProfile.setName(resultSet.getString("name"));
        eccProfile.setDescription(resultSet.getString("description"));
        eccProfile.setServerUrl(resultSet.getString("serverUrl"));
        eccProfile.setUsername(resultSet.getString("username"));

        // If decryption throws IOException, the password setter is never called, so the profile
        // keeps whatever password the new model starts with.
        try {
            eccProfile.setPassword(SchedulerApplication
                    .getInstance()
                    .getEncryptor()
                    .decrypt(resultSet.getString("password"))
            );
        } catch (IOException e) {
            LOGGER.error("Cannot decrypt ECC Profile password", e);
        }

        // The JSON is read as a raw Set and passed through
        // FormattingUtils.normalizeCertificateFingerprints before it is stored.
        eccProfile.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints(SerializationUtils.fromJson(resultSet.getString("whitelistedCertFingerprints"), Set.class)));

        // The adSettings JSON is parsed with EccProfileModel as its shape; only the fields copied
        // below are taken from it.
        EccProfileModel adSettingsModel = SerializationUtils.fromJson(resultSet.getString("adSettings"), EccProfileModel.class);
        eccProfile.setSyncWithAd(adSettingsModel.getSyncWithAd());
        eccProfile.setEccScope(adSettingsModel.getEccScope());
        eccProfile.setDeployBeforeCollection(adSettingsModel.getDeployBeforeCollection());
        eccProfile.setEccInstallCommand(adSettingsModel.getEccInstallCommand());
        eccProfile.setRemoveAfterCollection(adSettingsModel.getRemoveAfterCollection());
        eccProfile.setEccUninstallCommand(adSettingsModel.getEccUninstallCommand());
        eccProfile.setRemoteAgentDeploymentMethod(adSettingsModel.getRemoteAgentDeploymentMethod());
        try {
            // The remote agent password is stored encrypted inside the adSettings JSON and is
            // decrypted before copying. A failure is logged and leaves the setter uncalled, the
            // same as for the main password.
            eccProfile.setRemoteAgentPassword(SchedulerApplication
                    .getInstance()
                    .getEncryptor()
                    .decrypt(adSettingsModel.getRemoteAgentPassword())
            );
        } catch (IOException e) {
            LOGGER.error("Cannot decrypt ECC Profile remote agent password", e);
        }
        eccProfile.setRetryCommand(adSettingsModel.getRetryCommand());
        eccProfile.setTimeout(adSettingsModel.getTimeout());

        return eccProfile;
    }
}
