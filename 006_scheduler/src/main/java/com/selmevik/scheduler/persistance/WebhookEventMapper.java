/*
 * Builds a WebhookEvent by deserializing the JSON "data" column, then setting id and webhookId
 * from their own columns.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.webhook.WebhookEvent;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class WebhookEventMapper implements ResultSetMapper<WebhookEvent>
{
    @SuppressWarnings("unused")
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WebhookEventMapper.class);

    @Override
    public WebhookEvent map(int index, ResultSet r, StatementContext ctx) throws SQLException
    {
    	WebhookEvent webhookEvent = SerializationUtils.fromJson(r.getString("data"), WebhookEvent.class);
        // The column values are set after deserialization, so they override any id or webhookId
        // stored inside the JSON.
        webhookEvent.setId(r.getString("id"));
        webhookEvent.setWebhookId(r.getString("webhookId"));
        
        return webhookEvent;
    }
}
