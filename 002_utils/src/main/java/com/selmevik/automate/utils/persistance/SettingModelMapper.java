/*
 * Maps one settings row to a SettingModel by copying the category, key and value columns as
 * strings. Nothing is parsed or decrypted, and each field is null where its column is SQL NULL.
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.api.internal.configuration.SettingModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class SettingModelMapper implements ResultSetMapper<SettingModel> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SettingModelMapper.class);

    @Override
    public SettingModel map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        // A fresh model is created for each row, so mapped results share no state.
        SettingModel model = new SettingModel();
        model.setCategory(resultSet.getString("category"));
        model.setKey(resultSet.getString("key"));
        model.setValue(resultSet.getString("value"));

        return model;
    }

}
