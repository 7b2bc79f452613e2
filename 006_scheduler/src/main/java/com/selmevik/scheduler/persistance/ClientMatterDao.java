/*
 * Declares the JDBI SQL-object interface that stores clients, matters, client pools and the
 * client-to-pool links, along with the statements that create and migrate those tables. Most
 * schema methods come in Mssql and Sqlite pairs that differ only in text column type
 * (nvarchar(max) against text), so the caller runs the one matching its database. Reads map rows
 * through ClientMapper, MatterMapper and ClientPoolMapper. Inserts and updates take the whole
 * model through a binder annotation that must supply every named parameter in the statement. Pool
 * membership lives only in clientPoolsClients, so pool and client rows are maintained apart from
 * their links.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.ClientPool;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.persistance.ValueTypeMapper;
import com.selmevik.scheduler.tus.upload.scheduler.UploadDao;

import java.util.List;
import java.util.Set;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;

/**
 * JDBI passes each statement's SQL through its StringTemplate 3 statement locator before running
 * it.
 */
@UseStringTemplate3StatementLocator

public interface ClientMatterDao extends UploadDao {

    // Database connection ========================================================================

    @SqlQuery("select 1")
    int checkConnection();

    // Schema ======================================================================================

    @SqlQuery("select id, name, description, enabled from client")
    @MapResultAsBean
    List<Client> updateClients1a();

    /**
     * The read of the old singular client table by updateClients1a must happen before this rename,
     * because afterwards only clients exists; the rename also fails if clients was already
     * created.
     */
    @SqlUpdate("ALTER TABLE client RENAME TO clients")
    void updateClients1b();

    /**
     * Creates clients on SQL Server with every current column, so a table made this way already
     * has the columns that updateClients2 to updateClients6 add, and running those on it would
     * fail on duplicate columns.
     */
    @SqlUpdate("create table clients (" +
            "id varchar(256) primary key not null, " +
            "name nvarchar(max), " +
            "description nvarchar(max), " +
            "enabled bit, " +
            "defaultResourcePoolId varchar(256), " +
            "defaultExecutionProfileId varchar(256), " +
            "reference nvarchar(max), " +
            "allowedParameterValues nvarchar(max), " +
            "requiredMetadataHeaders nvarchar(max)" +
            ")")
    void createClientsTableMssql();

    /**
     * SQLite counterpart of createClientsTableMssql; text replaces nvarchar(max) and the column
     * list is the same.
     */
    @SqlUpdate("create table clients (" +
            "id varchar(256) primary key not null, " +
            "name text, " +
            "description text, " +
            "enabled bit, " +
            "defaultResourcePoolId varchar(256), " +
            "defaultExecutionProfileId varchar(256), " +
            "reference text, " +
            "allowedParameterValues text, " +
            "requiredMetadataHeaders text" +
            ")")
    void createClientsTableSqlite();

    /**
     * Each numbered update adds one column to clients and fails if that column already exists, so
     * a migration runs each step once.
     */
    @SqlUpdate("alter table clients add defaultResourcePoolId varchar(256)")
    void updateClients2();

    /**
     * Needs no per-database variant because varchar(256) is valid in both databases.
     */
    @SqlUpdate("alter table clients add defaultExecutionProfileId varchar(256)")
    void updateClients3();

    /**
     * Adds reference; the Mssql and Sqlite variants differ only in text type, so call the one
     * matching the database.
     */
    @SqlUpdate("alter table clients add reference nvarchar(max)")
    void updateClients4Mssql();

    @SqlUpdate("alter table clients add reference text")
    void updateClients4Sqlite();

    /**
     * Adds allowedParameterValues, one of the columns that getClients and getClient select.
     */
    @SqlUpdate("alter table clients add allowedParameterValues nvarchar(max)")
    void updateClients5Mssql();

    @SqlUpdate("alter table clients add allowedParameterValues text")
    void updateClients5Sqlite();

    /**
     * Adds requiredMetadataHeaders, the last column listed in the clients create statements.
     */
    @SqlUpdate("alter table clients add requiredMetadataHeaders nvarchar(max)")
    void updateClients6Mssql();

    @SqlUpdate("alter table clients add requiredMetadataHeaders text")
    void updateClients6Sqlite();

    /**
     * Reads rows from the old singular matter table as beans; like updateClients1a, it must run
     * before updateMatters1b renames that table.
     */
    @SqlQuery("select id, name, description, clientId, enabled from matter")
    @MapResultAsBean
    List<Matter> updateMatters1a();

    /**
     * Renames matter to matters; fails if matters already exists.
     */
    @SqlUpdate("ALTER TABLE matter RENAME TO matters")
    void updateMatters1b();

    /**
     * Creates matters on SQL Server without a datasetCounter column, so updateMatters7Mssql has to
     * follow before any matter query, insert or update, because all of them name datasetCounter.
     */
    @SqlUpdate("create table matters (" +
            "id varchar(256) primary key not null, " +
            "name nvarchar(max), " +
            "description nvarchar(max), " +
            "clientId varchar(256), " +
            "enabled bit, " +
            "defaultResourcePoolId varchar(256), " +
            "defaultExecutionProfileId varchar(256), " +
            "reference nvarchar(max), " +
            "synchronizeJobs bit, " +
            "allowedParameterValues nvarchar(max), " +
            "requiredMetadataHeaders nvarchar(max)" +
        ")")
    void createMattersTableMssql();

    /**
     * SQLite form of createMattersTableMssql, also without datasetCounter; updateMatters7Sqlite
     * adds it.
     */
    @SqlUpdate("create table matters (" +
            "id varchar(256) primary key not null, " +
            "name text, " +
            "description text, " +
            "clientId varchar(256), " +
            "enabled bit, " +
            "defaultResourcePoolId varchar(256), " +
            "defaultExecutionProfileId varchar(256), " +
            "reference text, " +
            "synchronizeJobs bit, " +
            "allowedParameterValues text, " +
            "requiredMetadataHeaders text" +
        ")")
    void createMattersTableSqlite();

    /**
     * Adds the matter's default resource pool column, with the same type on both databases.
     */
    @SqlUpdate("alter table matters add defaultResourcePoolId varchar(256)")
    void updateMatters2();

    @SqlUpdate("alter table matters add defaultExecutionProfileId varchar(256)")
    void updateMatters3();

    @SqlUpdate("alter table matters add reference nvarchar(max)")
    void updateMatters4Mssql();

    @SqlUpdate("alter table matters add reference text")
    void updateMatters4Sqlite();

    /**
     * synchronizeJobs is a bit column on both databases, which is why this step has no
     * per-database variants.
     */
    @SqlUpdate("alter table matters add synchronizeJobs bit")
    void updateMatters5();

    @SqlUpdate("alter table matters add allowedParameterValues nvarchar(max)")
    void updateMatters6Mssql();

    @SqlUpdate("alter table matters add allowedParameterValues text")
    void updateMatters6Sqlite();

    /**
     * Both variants issue the same statement because int is valid in each database; this column
     * appears in neither create statement.
     */
    @SqlUpdate("alter table matters add datasetCounter int")
    void updateMatters7Mssql();

    @SqlUpdate("alter table matters add datasetCounter int")
    void updateMatters7Sqlite();

    /**
     * Adds requiredMetadataHeaders to matters; fails on a table whose create statement already
     * included it.
     */
    @SqlUpdate("alter table matters add requiredMetadataHeaders nvarchar(max)")
    void updateMatters8Mssql();

    @SqlUpdate("alter table matters add requiredMetadataHeaders text")
    void updateMatters8Sqlite();

    // Clients =====================================================================================

    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
              " reference, allowedParameterValues, requiredMetadataHeaders " +
              "from clients")
    @RegisterMapper(ClientMapper.class)
    List<Client> getClients();

    /**
     * Returns one id per client row; the query has no ordering clause, so the order is whatever
     * the database returns.
     */
    @SqlQuery("select id from clients")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<String> getClientIds();

    /**
     * Filters on the bit column enabled, so passing false returns only disabled clients, not all
     * clients.
     */
    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
              " reference, allowedParameterValues, requiredMetadataHeaders " +
              "from clients " +
              "where enabled = :enabled")
    @RegisterMapper(ClientMapper.class)
    List<Client> getClients(@Bind("enabled") boolean enabled);

    /**
     * Looks up one client by primary key; JDBI returns null when no row matches.
     */
    @SqlQuery("select id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
            " reference, allowedParameterValues, requiredMetadataHeaders " +
            "from clients " +
            "where id = :clientId")
    @RegisterMapper(ClientMapper.class)
    Client getClient(@Bind("clientId") String id);

    /**
     * Inserts a full client; id is the primary key, so inserting an existing id throws, and
     * changes go through updateClient.
     */
    @SqlUpdate("insert into clients (id, name, description, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
               " reference, allowedParameterValues, requiredMetadataHeaders) " +
            "values (:id, :name, :description, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId," +
                    " :reference, :allowedParameterValues, :requiredMetadataHeaders)")
    void addClient(@BindClient Client client);

    /**
     * Overwrites every column of the row whose id matches. Fields left null on the model become
     * NULL in the table, and an unknown id changes nothing and raises no error.
     */
    @SqlUpdate("update clients " +
               "set name = :name, description = :description, enabled = :enabled," +
               " defaultResourcePoolId = :defaultResourcePoolId, defaultExecutionProfileId = :defaultExecutionProfileId," +
               " reference = :reference, allowedParameterValues = :allowedParameterValues," +
               " requiredMetadataHeaders = :requiredMetadataHeaders " +
               "where id = :id")
    void updateClient(@BindClient Client client);

    /**
     * Deletes only the clients row; its links in clientPoolsClients stay until
     * deleteClientPoolClient is called with the same id.
     */
    @SqlUpdate("delete from clients where id = :id")
    void deleteClient(@Bind("id") String clientId);

    // Matters =====================================================================================

    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
            " reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders " +
            "from matters")
    @RegisterMapper(MatterMapper.class)
    List<Matter> getMatters();

    /**
     * Returns all matters of one client, whether enabled or not.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
            " reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders " +
            "from matters where clientId = :clientId")
    @RegisterMapper(MatterMapper.class)
    List<Matter> getMatters(@Bind("clientId") String clientId);

    /**
     * enabled is a boxed Boolean. Passing null binds NULL, and enabled = NULL matches no rows, so
     * the result is empty.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
            " reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders " +
            "from matters where clientId = :clientId AND enabled = :enabled")
    @RegisterMapper(MatterMapper.class)
    List<Matter> getMatters(@Bind("clientId") String clientId, @Bind("enabled") Boolean enabled);

    /**
     * Fetches one matter by id, or null when none matches.
     */
    @SqlQuery("select id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
            " reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders " +
            "from matters where id = :matterId")
    @RegisterMapper(MatterMapper.class)
    Matter getMatter(@Bind("matterId") String matterId);

    /**
     * Inserts every matter column including datasetCounter, so the datasetCounter migration must
     * already have run.
     */
    @SqlUpdate("insert into matters (id, name, description, clientId, enabled, defaultResourcePoolId, defaultExecutionProfileId," +
               " reference, synchronizeJobs, allowedParameterValues, datasetCounter, requiredMetadataHeaders) " +
            "values (:id, :name, :description, :clientId, :enabled, :defaultResourcePoolId, :defaultExecutionProfileId," +
                    " :reference, :synchronizeJobs, :allowedParameterValues, :datasetCounter, :requiredMetadataHeaders)")
    void addMatter(@BindMatter Matter matter);

    /**
     * Rewrites every column by id, including clientId, so this call can also move a matter to
     * another client; datasetCounter is written from the model, not incremented in SQL.
     */
    @SqlUpdate("update matters set name = :name, description = :description" +
               ", clientId = :clientId, enabled = :enabled" +
               ", defaultResourcePoolId = :defaultResourcePoolId, defaultExecutionProfileId = :defaultExecutionProfileId" +
               ", reference = :reference, synchronizeJobs = :synchronizeJobs, allowedParameterValues = :allowedParameterValues" +
               ", datasetCounter = :datasetCounter, requiredMetadataHeaders = :requiredMetadataHeaders " +
               "where id = :id")
    void updateMatter(@BindMatter Matter matter);

    /**
     * Removing a matter touches only the matters table.
     */
    @SqlUpdate("delete from matters where id = :matterId")
    void deleteMatter(@Bind("matterId") String matterId);

    // Client Pools ================================================================================

    @SqlUpdate("create table clientPools (" +
                   "id varchar(256) primary key not null, " +
                   "name nvarchar(max), " +
                   "description nvarchar(max), " +
                   "allowedParameterValues nvarchar(max), " +
                   "requiredMetadataHeaders nvarchar(max)" +
                ")")
    void createClientPoolsTableMssql();

    /**
     * SQLite form of createClientPoolsTableMssql; it already includes the two columns that the
     * clientPools updates add.
     */
    @SqlUpdate("create table clientPools (" +
                   "id varchar(256) primary key not null, " +
                   "name text, " +
                   "description text, " +
                   "allowedParameterValues text, " +
                   "requiredMetadataHeaders text" +
                ")")
    void createClientPoolsTableSqlite();

    /**
     * Adds allowedParameterValues to clientPools on SQL Server; its SQLite twin is
     * updateClientsPools1Sqlite.
     */
    @SqlUpdate("alter table clientPools add allowedParameterValues nvarchar(max)")
    void updateClientPools1Mssql();
    @SqlUpdate("alter table clientPools add allowedParameterValues text")
    void updateClientsPools1Sqlite();

    /**
     * Adds requiredMetadataHeaders to clientPools, a column that ClientPoolMapper parses as a JSON
     * map.
     */
    @SqlUpdate("alter table clientPools add requiredMetadataHeaders nvarchar(max)")
    void updateClientPools2Mssql();
    @SqlUpdate("alter table clientPools add requiredMetadataHeaders text")
    void updateClientsPools2Sqlite();

    /**
     * Returns the id of each pool row.
     */
    @SqlQuery("select id from clientPools")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<String> getClientPoolsIds();

    /**
     * Reads all pools. ClientPoolMapper parses the two JSON columns, so each pool's
     * allowedParameterValues comes back as a map sorted by parameter name.
     */
    @SqlQuery("select id, name, description, allowedParameterValues, requiredMetadataHeaders from clientPools")
    @RegisterMapper(ClientPoolMapper.class)
    List<ClientPool> getClientPools();

    /**
     * Single pool by id; null when absent.
     */
    @SqlQuery("select id, name, description, allowedParameterValues, requiredMetadataHeaders " +
              "from clientPools " +
              "where id = :id")
    @RegisterMapper(ClientPoolMapper.class)
    ClientPool getClientPool(@Bind("id") String id);

    /**
     * Fails on an existing id because id is the primary key.
     */
    @SqlUpdate("insert into clientPools (id, name, description, allowedParameterValues, requiredMetadataHeaders) " +
            "values (:id, :name, :description, :allowedParameterValues, :requiredMetadataHeaders)")
    void addClientPool(@BindClientPool ClientPool clientPool);

    /**
     * Unlike the other updates, returns the changed row count: 1 when the id exists and 0 when it
     * does not, so callers can detect a missing pool.
     */
    @SqlUpdate("update clientPools " +
               "set name = :name, description = :description, allowedParameterValues = :allowedParameterValues," +
               " requiredMetadataHeaders =:requiredMetadataHeaders " +
               "where id = :id")
    int updateClientPool(@BindClientPool ClientPool clientPool);

    /**
     * Deletes only the pool row; its membership rows are removed by deleteClientPoolClients.
     */
    @SqlUpdate("delete from clientPools where id = :id")
    void deleteClientPool(@Bind("id") String id);

    // Clients and Client Pools ====================================================================

    @SqlUpdate("create table clientPoolsClients (" +
            "clientPoolId varchar(256), " +
            "clientId varchar(256)" +
            ")")
    void createClientPoolsClientsTable();

    /**
     * The index is led by clientPoolId, which matches the pool-side lookup and delete below.
     */
    @SqlUpdate("create index clientPoolsClientsIndex ON clientPoolsClients (clientPoolId, clientId)")
    void createClientPoolsClientsIndex();

    /**
     * Links one client to one pool. The table has no key, so adding the same pair twice stores two
     * rows.
     */
    @SqlUpdate("insert into clientPoolsClients (clientPoolId, clientId) values (:clientPoolId, :clientId)")
    void addClientPoolIdClientId(@Bind("clientPoolId") String clientPoolId, @Bind("clientId") String clientId);

    /**
     * Pools that a client belongs to; results are collected into a Set, so a repeated pair appears
     * once.
     */
    @SqlQuery("select clientPoolId from clientPoolsClients where clientId = :clientId")
    @MapResultAsBean
    Set<String> getClientPoolIdsWithClientId(@Bind("clientId") String clientId);

    /**
     * Clients in one pool, deduplicated the same way.
     */
    @SqlQuery("select clientId from clientPoolsClients where clientPoolId = :clientPoolId")
    @MapResultAsBean
    Set<String> getClientIdsWithClientPoolId(@Bind("clientPoolId") String clientPoolId);

    /**
     * Removes every membership of a pool; pair it with deleteClientPool.
     */
    @SqlUpdate("delete from clientPoolsClients where clientPoolId = :clientPoolId ")
    void deleteClientPoolClients(@Bind("clientPoolId") String clientPoolId);

    /**
     * Removes a client from all pools; pair it with deleteClient.
     */
    @SqlUpdate("delete from clientPoolsClients where clientId = :clientId ")
    void deleteClientPoolClient(@Bind("clientId") String clientId);
}
