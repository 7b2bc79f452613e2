/*
 * Lets JDBI turn a result column into a ValueType, found by index or by label. Both overloads read
 * the column as text and pass it to ValueType.valueOf.
 */
package com.selmevik.automate.utils.persistance;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultColumnMapper;

/**
 * Maps a text column to a ValueType. A NULL column gives null.
 */
public class ValueTypeMapper implements ResultColumnMapper<ValueType> {

    @Override
    public ValueType mapColumn(ResultSet r, int columnNumber, StatementContext ctx) throws SQLException {
        String value = r.getString(columnNumber);
        // getString returns null for SQL NULL, so that case is caught here and valueOf gets only
        // non-null text.
        return value == null ? null : ValueType.valueOf(value);
    }

    @Override
    public ValueType mapColumn(ResultSet r, String columnLabel, StatementContext ctx) throws SQLException {
        String value = r.getString(columnLabel);
        return value == null ? null : ValueType.valueOf(value);
    }
}
