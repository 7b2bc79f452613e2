/*
 * Copies one history row into a HistoryComponent field by field: id, numeric version, type and
 * data. The data is kept as the raw column string.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponent;
import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponentType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class HistoryComponentMapper implements ResultSetMapper<HistoryComponent> {

    @Override
    public HistoryComponent map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        HistoryComponent historyComponent = new HistoryComponent();
        historyComponent.setId(resultSet.getString("id"));
        historyComponent.setVersion(resultSet.getLong("version"));
        // The type column must hold the exact name of a HistoryComponentType constant. Any other
        // value makes valueOf throw IllegalArgumentException, and NULL throws
        // NullPointerException.
        historyComponent.setType(HistoryComponentType.valueOf(resultSet.getString("type")));
        historyComponent.setData(resultSet.getString("data"));

        return historyComponent;
    }
}
