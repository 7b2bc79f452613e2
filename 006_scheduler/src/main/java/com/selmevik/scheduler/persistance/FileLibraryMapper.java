/*
 * Builds a FileLibrary by parsing the JSON "library" column, then sets its id from the "id"
 * column. That id overrides any id stored in the JSON, while every other field comes from the JSON
 * alone.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.filelibrary.FileLibrary;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class FileLibraryMapper implements ResultSetMapper<FileLibrary> {

    @Override
    public FileLibrary map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        FileLibrary fileLibrary = SerializationUtils.fromJson(resultSet.getString("library"), FileLibrary.class);
        fileLibrary.setId(resultSet.getString("id"));

        return fileLibrary;
    }
}
