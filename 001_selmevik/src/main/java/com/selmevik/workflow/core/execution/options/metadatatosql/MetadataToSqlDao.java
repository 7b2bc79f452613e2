/*
 * Declares a JDBI SQL object that checks a connection, creates a metadata table, counts its rows
 * and batch-inserts metadata rows. Each operation has two templated forms: one addresses
 * [database].[dbo].[table] for Microsoft SQL, and the other addresses a quoted table name for
 * Postgres. A default method picks between the two forms based on the SqlPlatform. Table,
 * database, column and value names are spliced into the SQL text as literal text through @Define,
 * while row data is bound per payload element through @BindMetadata. For any other database type
 * the dispatchers do nothing, return 0 or return an empty array.
 */
package com.selmevik.workflow.core.execution.options.metadatatosql;

import com.selmevik.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.utils.sql.BindMetadata;
import com.selmevik.workflow.core.utils.sql.MetadataPayload;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.Define;
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;

@UseStringTemplate3StatementLocator
public interface MetadataToSqlDao {

    /**
     * A trivial round trip used only to test that the connection answers.
     */
    @SqlQuery("select 1")
    int checkConnection();

    @SqlUpdate("create table [<databaseName>].[dbo].[<tableName>] (<columns>)")
    int createMetadataTableMS(@Define("tableName") String tableName
            , @Define("databaseName") String databaseName
            , @Define("columns") String columns
    );

    @SqlUpdate("create table \"<tableName>\" (<columns>)")
    int createMetadataTablePG(@Define("tableName") String tableName
            , @Define("databaseName") String databaseName
            , @Define("columns") String columns
    );

    /**
     * Creates nothing when the platform's database type is neither Microsoft SQL nor Postgres.
     * columns goes verbatim inside the parentheses, so it must be a complete column-definition
     * list.
     */
    default void createMetadataTable(SqlPlatform platform, String tableName, String databaseName, String columns) {
        if (platform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
            createMetadataTableMS(tableName, databaseName, columns);
        } else if (platform.getDatabaseType() == SqlDatabase.POSTGRES) {
            createMetadataTablePG(tableName, databaseName, columns);
        }
    }

    @SqlQuery("select count(*) from [<databaseName>].[dbo].[<tableName>]")
    long getExistingRecordsCountMS(@Define("tableName") String tableName
            , @Define("databaseName") String databaseName
    );

    @SqlQuery("select count(*) from \"<tableName>\"")
    long getExistingRecordsCountPG(@Define("tableName") String tableName
            , @Define("databaseName") String databaseName
    );

    /**
     * Returns 0 for database types other than these two, which a caller cannot tell apart from an
     * empty table.
     */
    default long getExistingRecordsCount(SqlPlatform platform, String tableName, String databaseName) {
        if (platform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
            return getExistingRecordsCountMS(tableName, databaseName);
        } else if (platform.getDatabaseType() == SqlDatabase.POSTGRES) {
            return getExistingRecordsCountPG(tableName, databaseName);
        }

        return 0;
    }

    /**
     * Runs the statement once per payload element and returns one update count per element, so
     * three payloads give an array of length three.
     */
    @SqlBatch("insert into [<databaseName>].[dbo].[<tableName>] (<columns>) values (<columnValues>)")
    int[] insertMetadataMS(@Define("tableName") String tableName
            , @Define("databaseName") String databaseName
            , @Define("columns") String columns
            , @Define("columnValues") String columnValues
            , @BindMetadata List<MetadataPayload> payload
    );

    @SqlBatch("insert into \"<tableName>\" (<columns>) values (<columnValues>)")
    int[] insertMetadataPG(@Define("tableName") String tableName
            , @Define("databaseName") String databaseName
            , @Define("columns") String columns
            , @Define("columnValues") String columnValues
            , @BindMetadata List<MetadataPayload> payload
    );

    /**
     * Returns an empty array, not null, when neither branch applies.
     */
    default int[] insertMetadata(SqlPlatform platform, String tableName, String databaseName, String columnNames, String columnValues, List<MetadataPayload> payload) {
        if (platform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
            return insertMetadataMS(tableName, databaseName, columnNames, columnValues, payload);
        } else if (platform == SqlPlatform.POSTGRES_SQL) {
            return insertMetadataPG(tableName, databaseName, columnNames, columnValues, payload);
        }

        return new int[0];
    }
}
