/*
 * JDBI statement locator that chooses SQL by database vendor. For the SQL object method being run,
 * it picks from the method's Query.List annotation the Query whose type name matches the
 * connection's database product. Product names that are not recognised map to SQL_LITE. Any
 * failure along the way is logged and rethrown as IllegalStateException, and an annotation with no
 * matching entry yields an empty string.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.persistance.Query;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.DatabaseMetaData;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.StatementLocator;

/**
 * DriverSql locator picks the query variant matching the database product of the current connection
 */
public class DriverSqlLocator implements StatementLocator {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DriverSqlLocator.class);

    @Override
    public String locate(String s, StatementContext statementContext) {
        try {
            DatabaseMetaData metaData = statementContext.getConnection().getMetaData();
            SqlType sqlType = getSqlType(metaData.getDatabaseProductName());
            // The statement name s is not consulted. A method without Query.List causes a
            // NullPointerException here, which the catch below turns into IllegalStateException.
            Query[] queries = statementContext.getSqlObjectMethod().getAnnotation(Query.List.class).value();
            for (Query q : queries) {
                // Enum constants are compared by name without regard to case, so Query's type
                // constants must share names with SqlType.
                if (q.type().name().equalsIgnoreCase(sqlType.name())) {
                    return q.query();
                }
            }
        } catch (Exception e) {
            LOGGER.error("unexpected error", e);
            throw new IllegalStateException("unable to locate sql statement", e);
        }
        return "";
    }

    private SqlType getSqlType(String databaseProductName) {
        // The match is exact and case-sensitive; for example, "MySQL" gets SQL_LITE. A null
        // product name makes the switch throw, which locate's catch handles.
        switch (databaseProductName) {
            case "Microsoft SQL Server": return SqlType.MSSQL;
            case "SQLite": return SqlType.SQL_LITE;
        }
        //SQL_LITE is also the default type
        return SqlType.SQL_LITE;
    }
}
