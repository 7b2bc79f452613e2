/*
 * Builds a Nuix license source from one row: it converts the enum columns with valueOf, decrypts
 * the stored password and normalizes the JSON set of whitelisted certificate fingerprints.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.nuixlicensesource.RelayType;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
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

public class NuixLicenceSourceMapper implements ResultSetMapper<NuixLicenseSourceModel> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSourceMapper.class);

	public NuixLicenseSourceModel map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {		
		NuixLicenseSourceModel nuixLicenseSource = new NuixLicenseSourceModel();
		nuixLicenseSource.setId(resultSet.getString("id"));
		nuixLicenseSource.setName(resultSet.getString("name"));
		nuixLicenseSource.setDescription(resultSet.getString("description"));
		// sourceType is required, because a null or unrecognized value makes valueOf throw and
		// fails the whole mapping.
		nuixLicenseSource.setSourceType(SourceType.valueOf(resultSet.getString("sourceType")));
		// Relay type is optional
		String relayType = resultSet.getString("relayType");
		if (relayType != null) {
			nuixLicenseSource.setRelayType(RelayType.valueOf(relayType));
		}
		nuixLicenseSource.setServerName(resultSet.getString("serverName"));
		// A NULL port reads as 0 through getInt.
		nuixLicenseSource.setServerPort(resultSet.getInt("serverPort"));
		nuixLicenseSource.setUsername(resultSet.getString("username"));
		String encryptedPassword = resultSet.getString("password");
		// Decrypt the password on read
		try {
			// A decryption error is logged and leaves the password unset rather than failing the
			// row; this is the only failure the mapper catches.
			nuixLicenseSource.setPassword(SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedPassword));
		} catch (IOException e) {
			LOGGER.error("Cannot encrypt Nuix Licence Location password", e);
		}
		nuixLicenseSource.setFilter(resultSet.getString("filter"));
		// The JSON column is parsed as a raw Set and passed to
		// FormattingUtils.normalizeCertificateFingerprints, and the returned set is what gets
		// stored.
		nuixLicenseSource.setWhitelistedCertFingerprints(FormattingUtils.normalizeCertificateFingerprints((Set<String>) SerializationUtils.fromJson(resultSet.getString("whitelistedCertFingerprints"), Set.class)));
		return nuixLicenseSource;
	}
}
