/*
 * Maps a webhook row by deserializing its JSON "data" column, setting the id from its column and
 * decrypting the signature key. A row whose JSON cannot be deserialized is still returned, as an
 * inactive webhook named ERROR, so one bad row does not fail the whole query.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.webhook.Webhook;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class WebhookRegistrationMapper implements ResultSetMapper<Webhook>
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WebhookRegistrationMapper.class);

    @Override
    public Webhook map(int index, ResultSet r, StatementContext ctx) throws SQLException
    {
    	// This fresh object is kept only for the failure path, where it gets the placeholder
    	// values; on success it is replaced by the deserialized one.
    	Webhook webhook = new Webhook();
    	
    	try
    	{
	        webhook = SerializationUtils.fromJson(r.getString("data"), Webhook.class);
	    	
    	}catch(Exception e)
    	{
    		webhook.setName("ERROR");
    		webhook.setActive(false);
    		webhook.setCallbackAddress("");
    		webhook.setHistoryEnabled(false);
    		webhook.setTriggers(new TreeSet<>());
    		webhook.setWhitelistedCertFingerprints(new TreeSet<>());
	        LOGGER.error("Cannot deserialize webhook " + r.getString("id"), e);
    	}
        
    	// The id comes from the column in both paths, so even a placeholder webhook can be matched
    	// to its row.
    	webhook.setId(r.getString("id"));
    	
    	String encryptedSecret = webhook.getSignatureKey();
    	// If decryption throws IOException, the key becomes the empty string rather than null, and
    	// the ciphertext is still replaced.
    	String secret = "";
		try {
			secret = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedSecret);
		} catch (IOException e) {
			LOGGER.error("Cannot decrypt WebHook signature key", e);
		}
		webhook.setSignatureKey(secret);
		
        return webhook;
    }
}
