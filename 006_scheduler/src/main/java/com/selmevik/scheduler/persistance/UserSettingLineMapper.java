/*
 * Maps one userSettings row to a UserSettingLineModel, copying username, category and value, and
 * storing the settingKey column as the model's key.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserSettingLineMapper implements ResultSetMapper<UserSettingLineModel>
{

    @SuppressWarnings("unused")
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserSettingLineMapper.class);

    @Override
    public UserSettingLineModel map(int index, ResultSet r, StatementContext ctx) throws SQLException
    {
        UserSettingLineModel usl = new UserSettingLineModel();
        usl.setUsername(r.getString("username"));
        usl.setCategory(r.getString("category"));
        // The current table names this column settingKey; the legacy layout queried by
        // getLegacySettings uses key instead.
        usl.setKey(r.getString("settingKey"));
        usl.setValue(r.getString("value"));

        return usl;
    }

}
