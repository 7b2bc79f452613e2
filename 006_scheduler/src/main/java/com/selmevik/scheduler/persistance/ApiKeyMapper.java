/*
 * Stores each API key's fields as JSON in a "data" column, next to its id, and this mapper turns
 * one row back into an ApiKeyWithSecret. It parses the JSON and then replaces the stored secret
 * with its decrypted form, using the encryptor held by the application instance. It also sets the
 * id from the separate "id" column, because that value is not kept in the JSON.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ApiKeyMapper implements ResultSetMapper<ApiKeyWithSecret> {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ApiKeyMapper.class);

	@Override
	public ApiKeyWithSecret map(int index, ResultSet r, StatementContext ctx) throws SQLException {
		ApiKeyWithSecret apiKey = SerializationUtils.fromJson(r.getString("data"), ApiKeyWithSecret.class);
		
		String encryptedSecret = apiKey.getSecret();
		// A failed decryption leaves this empty value as the key's secret, so the mapped key never
		// carries the encrypted text.
		String secret = "";
		try {
			secret = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedSecret);
		} catch (IOException e) {
			LOGGER.error("Cannot decrypt API key secret", e);
		}
		apiKey.setSecret(secret);
		
		apiKey.setId(r.getString("id"));
		
		return apiKey;
	}
}
