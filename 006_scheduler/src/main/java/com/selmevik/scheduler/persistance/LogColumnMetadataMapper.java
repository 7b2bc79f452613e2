/*
 * Maps a row's name and type columns into a LogColumnMetadata, one object per row, with no other
 * processing.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.logging.LogColumnMetadata;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class LogColumnMetadataMapper implements ResultSetMapper<LogColumnMetadata> {

    @Override
    public LogColumnMetadata map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        LogColumnMetadata logColumnMetadata = new LogColumnMetadata();
        String name = resultSet.getString("name");
        logColumnMetadata.setName(name);

        String type = resultSet.getString("type");
        logColumnMetadata.setType(type);

        // Either field may be null when its column holds SQL NULL, since getString passes that
        // through unchanged.
        return logColumnMetadata;
    }
}
