/*
 * Declares the SQL for the scheduler's utilization store through JDBI's SQL Object API. The API
 * builds the implementation at runtime: it binds bean getters or @Bind arguments to the :named
 * placeholders, and maps result columns back onto beans through ValueTypeMapper. Most V2 tables
 * have a pair of create methods, one with MSSQL column types and one with SQLite types. A few
 * queries instead let DriverSqlLocator pick the per-dialect statement. Probe queries touch a table
 * or column and throw when it is absent, and they pair with alter-table methods that add the
 * column to tables built from older definitions. The rest are insert, batch, replace, update and
 * select methods for each table.
 */
package com.selmevik.scheduler.persistance.utilizationv2;

import com.selmevik.automate.utils.persistance.Query;
import com.selmevik.automate.utils.persistance.ValueTypeMapper;
import com.selmevik.automate.utils.utilization.Activity;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.CollectionTarget;
import com.selmevik.automate.utils.utilization.CustodianActivity;
import com.selmevik.automate.utils.utilization.CustodianNotice;
import com.selmevik.automate.utils.utilization.DataRepository;
import com.selmevik.automate.utils.utilization.DataSet;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.ExecutionProfile;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.LegalHold;
import com.selmevik.automate.utils.utilization.Library;
import com.selmevik.automate.utils.utilization.License;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.MimeType;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.NuixCaseStat;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.OperationSetting;
import com.selmevik.automate.utils.utilization.Organization;
import com.selmevik.automate.utils.utilization.Parameter;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.Transfer;
import com.selmevik.automate.utils.utilization.TransferVolume;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.Workflow;
import com.selmevik.automate.utils.utils.DriverSqlLocator;
import com.selmevik.automate.utils.utils.SqlType;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.OverrideStatementLocatorWith;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

public interface UtilizationDao {

    /**
     * Returns 1 whenever the connection can execute a statement. A broken or closed connection
     * shows up as a thrown JDBI exception, not as a different number.
     */
    @SqlQuery("select 1")
    int checkConnection();

    /**
     * MSSQL variant. Free-text columns use nvarchar(max) so Unicode names of any length fit. The
     * key stays a bounded varchar(256) because MSSQL cannot use an nvarchar(max) column in a
     * primary-key index.
     */
    @SqlUpdate("create table organizationV2 (organizationId varchar(256) primary key not null, organizationName nvarchar(max), organizationIsActive bit)")
    void createOrganizationTableMssql();

    /**
     * SQLite variant of the same table. It uses text where MSSQL uses nvarchar(max). SQLite stores
     * values by type affinity and does not enforce declared lengths such as varchar(256).
     */
    @SqlUpdate("create table organizationV2 (organizationId varchar(256) primary key not null, organizationName text, organizationIsActive bit)")
    void createOrganizationTableSqlite();

    /**
     * Probe query. It selects only rows whose key is the empty string, so a table without such a
     * row gives null. The useful signal is whether the call throws: it throws when organizationV2
     * does not exist.
     */
    @SqlQuery("select organizationId from organizationV2 where organizationId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstOrganizationId();

    /**
     * Inserts one row from the bean's organizationId, organizationName and organizationIsActive
     * getters. Inserting an organizationId that already exists breaks the primary key and throws,
     * so existing rows go through updateOrganization.
     */
    @SqlUpdate("insert into organizationV2 (organizationId, organizationName, organizationIsActive) values (:organizationId, :organizationName, :organizationIsActive)")
    void addOrganization(@BindBean Organization organization);

    /**
     * Returns the number of rows changed: 1 when the id exists and 0 when it does not. A caller
     * can use the 0 to fall back to addOrganization. The key is only matched, never rewritten.
     */
    @SqlUpdate("update organizationV2 set organizationName = :organizationName, organizationIsActive = :organizationIsActive  where organizationId = :organizationId")
    int updateOrganization(@BindBean Organization organization);

    /**
     * Reads the whole table with no ORDER BY, so row order is up to the database. Each column is
     * converted by ValueTypeMapper and set on the bean property of the same name.
     */
    @SqlQuery("select organizationId, organizationName, organizationIsActive from organizationV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Organization> getOrganizations();

    /**
     * organizationId here is a plain column with no foreign key. Nothing in the schema stops a
     * license from naming an organization that is absent from organizationV2.
     */
    @SqlUpdate("create table licenseV2 (licenseId varchar(256) primary key not null, organizationId varchar(256), licenseName nvarchar(max), licenseIsActive bit)")
    void createLicenseTableMssql();

    @SqlUpdate("create table licenseV2 (licenseId varchar(256) primary key not null, organizationId varchar(256), licenseName text, licenseIsActive bit)")
    void createLicenseTableSqlite();

    /**
     * Same empty-key probe as getFirstOrganizationId, aimed at licenseV2. It throws only when that
     * table is absent.
     */
    @SqlQuery("select licenseId from licenseV2 where licenseId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstLicenseId();

    /**
     * Inserts a license together with its owning organizationId. A duplicate licenseId throws on
     * the primary key.
     */
    @SqlUpdate("insert into licenseV2 (licenseId, organizationId, licenseName, licenseIsActive) values (:licenseId, :organizationId, :licenseName, :licenseIsActive)")
    void addLicense(@BindBean License license);

    /**
     * Changes only the name and active flag. organizationId is left as inserted, so this method
     * cannot move a license to another organization.
     */
    @SqlUpdate("update licenseV2 set licenseName = :licenseName, licenseIsActive = :licenseIsActive where licenseId = :licenseId")
    int updateLicense(@BindBean License license);

    @SqlQuery("select licenseId, organizationId, licenseName, licenseIsActive from licenseV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<License> getLicenses();

    /**
     * Client table in the MSSQL form, with the same key, name and active-flag layout as
     * organizationV2.
     */
    @SqlUpdate("create table clientV2 (clientId varchar(256) primary key not null, clientName nvarchar(max), clientIsActive bit)")
    void createClientTableMssql();

    @SqlUpdate("create table clientV2 (clientId varchar(256) primary key not null, clientName text, clientIsActive bit)")
    void createClientTableSqlite();

    /**
     * Empty-key probe for clientV2. It returns null on a normal table and throws when the table is
     * absent.
     */
    @SqlQuery("select clientId from clientV2 where clientId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstClientId();

    @SqlUpdate("insert into clientV2 (clientId, clientName, clientIsActive) values (:clientId, :clientName, :clientIsActive)")
    void addClient(@BindBean Client client);

    /**
     * Runs the insert once per element as a single JDBC batch. A clientId that already exists, or
     * that appears twice in the collection, makes the batch throw.
     */
    @SqlBatch("insert into clientV2 (clientId, clientName, clientIsActive) values (:clientId, :clientName, :clientIsActive)")
    void addClients(@BindBean Collection<Client> clients);

    /**
     * Returns 1 or 0 depending on whether clientId matched. Only clientName and clientIsActive are
     * rewritten.
     */
    @SqlUpdate("update clientV2 set clientName = :clientName, clientIsActive = :clientIsActive where clientId = :clientId")
    int updateClient(@BindBean Client client);

    @SqlQuery("select clientId, clientName, clientIsActive from clientV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Client> getClients();

    /**
     * The Set holds each stored clientId once. Since clientId is the primary key, no duplicates
     * are collapsed; the Set type simply suits membership tests against incoming ids.
     */
    @SqlQuery("select clientId from clientV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Set<String> getClientIds();

    /**
     * Removes only the clientV2 row. Rows in matterV2 that carry this clientId stay, because no
     * foreign key or cascade is declared. An unknown id deletes nothing, and the void return gives
     * no count.
     */
    @SqlUpdate("delete from clientV2 where clientId = :clientId")
    void deleteClient(@Bind("clientId") String clientId);

    /**
     * The MSSQL form spells the column username, while every other statement uses userName. This
     * works because MSSQL column names compare case-insensitively under its default collation.
     */
    @SqlUpdate("create table userV2 (userId varchar(256) primary key not null, username nvarchar(512), userTimeZone varchar(256))")
    void createUserTableMssql();

    /**
     * SQLite form. SQLite also matches column names without regard to case, and it stores the
     * nvarchar(512) declaration with text affinity.
     */
    @SqlUpdate("create table userV2 (userId varchar(256) primary key not null, userName nvarchar(512), userTimeZone varchar(256))")
    void createUserTableSqlite();

    @SqlQuery
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            // LIMIT 1 and TOP 1 both cap the result at one row. With no ORDER BY, which row comes
            // back is up to the database.
            @Query(type = SqlType.SQL_LITE, query = "select userName from userV2 LIMIT 1"),
            @Query(type = SqlType.MSSQL    , query = "select top 1 userName from userV2")
    })
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstUserName();

    @SqlUpdate("insert into userV2 (userId, userName, userTimeZone) values (:userId, :userName, :userTimeZone)")
    void addUser(@BindBean User user);

    /**
     * Rewrites userName and userTimeZone for the matched userId and returns 1 or 0.
     */
    @SqlUpdate("update userV2 set userName = :userName, userTimeZone = :userTimeZone where userId = :userId")
    int updateUser(@BindBean User user);

    @SqlQuery("select userId, userName, userTimeZone from userV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<User> getUsers();

    /**
     * Data-set table for MSSQL. matterId and dataRepositoryId link to matterV2 and
     * dataRepositoryV2 by value only.
     */
    @SqlUpdate("create table dataSetV2 (dataSetId varchar(256) primary key not null, matterId varchar(256), dataRepositoryId varchar(256), dataSetName nvarchar(max), dataSetType varchar(256))")
    void createDataSetTableMssql();

    @SqlUpdate("create table dataSetV2 (dataSetId varchar(256) primary key not null, matterId varchar(256), dataRepositoryId varchar(256), dataSetName text, dataSetType varchar(256))")
    void createDataSetTableSqlite();

    /**
     * Empty-key probe for dataSetV2. It throws only when the table is absent.
     */
    @SqlQuery("select dataSetId from dataSetV2 where dataSetId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstDataSetId();

    /**
     * Inserts all five columns. A duplicate dataSetId throws on the primary key.
     */
    @SqlUpdate("insert into dataSetV2 (dataSetId, matterId, dataRepositoryId, dataSetName, dataSetType) values (:dataSetId, :matterId, :dataRepositoryId, :dataSetName, :dataSetType)")
    void addDataSet(@BindBean DataSet dataSet);

    @SqlQuery("select dataSetId, matterId, dataRepositoryId, dataSetName, dataSetType from dataSetV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<DataSet> getDataSets();

    /**
     * Adds dataSetType to a table created before that column existed. On a table built by either
     * create method the column already exists, and the statement throws.
     */
    @SqlUpdate("alter table dataSetV2 add dataSetType varchar(256)")
    void updateDataSetTable1();

    /**
     * A single definition serves both dialects. It uses only varchar, bigint and float, which both
     * accept. The start and end epochs are bigint, and speed is a floating value as supplied by
     * the bean.
     */
    @SqlUpdate("create table transferV2 (transferId varchar(256) primary key not null, activityKey varchar(256), dataSetId varchar(256), licenseId varchar(256), transferStartEpoch bigint, transferEndEpoch bigint, transferVolume bigint, filesCount bigint, transferSpeed float, transferType varchar(256))")
    void createTransferTable();

    /**
     * Empty-key probe for transferV2.
     */
    @SqlQuery("select transferId from transferV2 where transferId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstTransferId();

    /**
     * Adds activityKey to a transfer table built before that column existed. It throws on a table
     * that already has it, including any table made by createTransferTable.
     */
    @SqlUpdate("alter table transferV2 add activityKey varchar(256)")
    void updateTransferTable1();

    /**
     * Binds all ten columns. On an older table, activityKey must be added first, or the insert
     * fails on the unknown column.
     */
    @SqlUpdate("insert into transferV2 (transferId, activityKey, dataSetId, licenseId, transferStartEpoch, transferEndEpoch, transferVolume, filesCount, transferSpeed, transferType) values (:transferId, :activityKey, :dataSetId, :licenseId, :transferStartEpoch, :transferEndEpoch, :transferVolume, :filesCount, :transferSpeed, :transferType)")
    void addTransfer(@BindBean Transfer transfer);

    @SqlQuery("select transferId, activityKey, dataSetId, licenseId, transferStartEpoch, transferEndEpoch, transferVolume, filesCount, transferSpeed, transferType from transferV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Transfer> getTransfers();

    /**
     * Both bounds are inclusive and are compared with transferStartEpoch in whatever unit it was
     * stored. With afterDate=100 and beforeDate=200, rows starting at 100 and at 200 are returned
     * and one at 201 is not. A transfer that starts before 100 but ends inside the window is
     * excluded. afterDate greater than beforeDate gives an empty list.
     */
    @SqlQuery("select transferId, activityKey, dataSetId, licenseId, transferStartEpoch, transferEndEpoch, transferVolume, filesCount, transferSpeed, transferType from transferV2 where transferStartEpoch >= :afterDate and transferStartEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Transfer> getTransfersWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * The composite key (transferId, fileExtension) allows one row per extension per transfer.
     * Counts and sizes per extension for a transfer are spread across these rows.
     */
    @SqlUpdate("create table transferVolumeV2 (transferId varchar(256), fileExtension varchar(256), filesCount bigint, filesSize bigint, primary key (transferId, fileExtension))")
    void createTransferVolumeTable();

    /**
     * Empty-key probe for transferVolumeV2.
     */
    @SqlQuery("select transferId from transferVolumeV2 where transferId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstTransferVolumeId();

    @SqlUpdate("insert into transferVolumeV2 (transferId, fileExtension, filesCount, filesSize) values (:transferId, :fileExtension, :filesCount, :filesSize)")
    void addTransferVolume(@BindBean TransferVolume transferVolume);

    /**
     * Batch insert. Two elements with the same transferId and fileExtension, or one matching a
     * stored row, make the batch throw on the composite key.
     */
    @SqlBatch("insert into transferVolumeV2 (transferId, fileExtension, filesCount, filesSize) values (:transferId, :fileExtension, :filesCount, :filesSize)")
    void addTransferVolumes(@BindBean Collection<TransferVolume> transferVolumes);

    /**
     * Overload that filters by transfer. It returns an empty list, not null, when the transfer has
     * no volume rows.
     */
    @SqlQuery("select transferId, fileExtension, filesCount, filesSize from transferVolumeV2 where transferId= :transferId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<TransferVolume> getTransferVolumes(@Bind("transferId") String transferId);

    @SqlQuery("select transferId, fileExtension, filesCount, filesSize from transferVolumeV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<TransferVolume> getTransferVolumes();

    /**
     * Repository table for MSSQL. Name and location are unbounded Unicode text.
     */
    @SqlUpdate("create table dataRepositoryV2 (dataRepositoryId varchar(256) primary key not null, dataRepositoryName nvarchar(max), dataRepositoryLocation nvarchar(max))")
    void createDataRepositoryTableMssql();

    @SqlUpdate("create table dataRepositoryV2 (dataRepositoryId varchar(256) primary key not null, dataRepositoryName text, dataRepositoryLocation text)")
    void createDataRepositoryTableSqlite();

    /**
     * Empty-key probe for dataRepositoryV2.
     */
    @SqlQuery("select dataRepositoryId from dataRepositoryV2 where dataRepositoryId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstDataRepositoryId();

    @SqlUpdate("insert into dataRepositoryV2 (dataRepositoryId, dataRepositoryName, dataRepositoryLocation) values (:dataRepositoryId, :dataRepositoryName, :dataRepositoryLocation)")
    void addDataRepository(@BindBean DataRepository dataRepository);

    /**
     * Rewrites name and location for the matched id. It returns 1 or 0.
     */
    @SqlUpdate("update dataRepositoryV2 set dataRepositoryName = :dataRepositoryName, dataRepositoryLocation = :dataRepositoryLocation where dataRepositoryId = :dataRepositoryId")
    int updateDataRepository(@BindBean DataRepository dataRepository);

    @SqlQuery("select dataRepositoryId, dataRepositoryName, dataRepositoryLocation from dataRepositoryV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<DataRepository> getDataRepositories();

    /**
     * Engine table. serverId links to serverV2 by value only.
     */
    @SqlUpdate("create table engineV2 (engineId varchar(256) primary key not null, serverId varchar(256), engineName nvarchar(max))")
    void createEngineTableMssql();

    @SqlUpdate("create table engineV2 (engineId varchar(256) primary key not null, serverId varchar(256), engineName text)")
    void createEngineTableSqlite();

    /**
     * Empty-key probe for engineV2.
     */
    @SqlQuery("select engineId from engineV2 where engineId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstEngineId();

    @SqlUpdate("insert into engineV2 (engineId, serverId, engineName) values (:engineId, :serverId, :engineName)")
    void addEngine(@BindBean Engine engine);

    /**
     * Only engineName changes. serverId keeps its inserted value, and 0 is returned for an unknown
     * engineId.
     */
    @SqlUpdate("update engineV2 set engineName = :engineName where engineId = :engineId")
    int updateEngine(@BindBean Engine engine);

    @SqlQuery("select engineId, serverId, engineName from engineV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Engine> getEngines();

    /**
     * Execution profile table: an id and an unbounded name, MSSQL form.
     */
    @SqlUpdate("create table executionProfileV2 (executionProfileId varchar(256) primary key not null, executionProfileName nvarchar(max))")
    void createExecutionProfileTableMssql();

    @SqlUpdate("create table executionProfileV2 (executionProfileId varchar(256) primary key not null, executionProfileName text)")
    void createExecutionProfileTableSqlite();

    /**
     * Empty-key probe for executionProfileV2.
     */
    @SqlQuery("select executionProfileId from executionProfileV2 where executionProfileId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstExecutionProfileId();

    @SqlUpdate("insert into executionProfileV2 (executionProfileId, executionProfileName) values (:executionProfileId, :executionProfileName)")
    void addExecutionProfile(@BindBean ExecutionProfile executionProfile);

    /**
     * Renames the matched profile and returns 1, or 0 when the id is unknown.
     */
    @SqlUpdate("update executionProfileV2 set executionProfileName = :executionProfileName where executionProfileId = :executionProfileId")
    int updateExecutionProfile(@BindBean ExecutionProfile executionProfile);

    @SqlQuery("select executionProfileId, executionProfileName from executionProfileV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<ExecutionProfile> getExecutionProfiles();

    /**
     * MSSQL job table with eighteen columns. Epochs are bigint, jobPercentageComplete is real, and
     * the error, warning and excludeMetrics flags are bit. In this variant the reference ids such
     * as matterId and engineId are nvarchar(max), and the user ids stay varchar(256).
     */
    @SqlUpdate("create table jobV2 (jobId varchar(256) primary key not null, jobSubmissionEpoch bigint, jobStartEpoch bigint, jobEndEpoch bigint, jobExecutionState nvarchar(max), jobPercentageComplete real, jobHasErrors bit, jobHasWarnings bit, matterId nvarchar(max), resourcePoolId nvarchar(max), executionProfileId nvarchar(max), engineId nvarchar(max), workflowId nvarchar(max), jobName nvarchar(max), jobSubmittedByUserId varchar(256), jobModifiedByUserId varchar(256), jobPriority varchar(256), excludeMetrics bit)")
    void createJobTableMssql();

    /**
     * SQLite job table, with text in place of nvarchar(max). The column order and names match the
     * MSSQL form, so the same insert, update and select statements serve both.
     */
    @SqlUpdate("create table jobV2 (jobId varchar(256) primary key not null, jobSubmissionEpoch bigint, jobStartEpoch bigint, jobEndEpoch bigint, jobExecutionState text, jobPercentageComplete real, jobHasErrors bit, jobHasWarnings bit, matterId text, resourcePoolId text, executionProfileId text, engineId text, workflowId text, jobName text, jobSubmittedByUserId varchar(256), jobModifiedByUserId varchar(256), jobPriority varchar(256), excludeMetrics bit)")
    void createJobTableSqlite();

    /**
     * Empty-key probe for jobV2.
     */
    @SqlQuery("select jobId from jobV2 where jobId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstJobId();

    /**
     * Binds every one of the eighteen placeholders from the Job bean's getters of the same names.
     */
    @SqlUpdate("insert into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics)")
    void addJob(@BindBean Job job);

    /**
     * Batch insert of jobs. Any jobId already stored, or repeated in the collection, makes the
     * batch throw.
     */
    @SqlBatch("insert into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics)")
    void addJobs(@BindBean Collection<Job> jobs);
    
    /**
     * REPLACE INTO deletes any row with the same jobId and then inserts the new one, so every
     * column takes the bean's value. If a stored job has jobEndEpoch set and the bean's getter
     * returns null, the stored value becomes null.
     */
    @SqlBatch("replace into jobV2 (jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics) values (:jobId, :jobSubmissionEpoch, :jobStartEpoch, :jobEndEpoch, :jobExecutionState, :jobPercentageComplete, :jobHasErrors, :jobHasWarnings, :matterId, :resourcePoolId, :executionProfileId, :engineId, :workflowId, :jobName, :jobSubmittedByUserId, :jobModifiedByUserId, :jobPriority, :excludeMetrics)")
    void replaceJobs(@BindBean Collection<Job> jobs);
    
    /**
     * Rewrites every non-key column from the bean, not only the changed ones. It returns 1 when
     * jobId matched and 0 otherwise.
     */
    @SqlUpdate("update jobV2 set jobSubmissionEpoch = :jobSubmissionEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings, matterId = :matterId, resourcePoolId = :resourcePoolId, executionProfileId = :executionProfileId, engineId = :engineId, workflowId = :workflowId, jobName = :jobName, jobSubmittedByUserId = :jobSubmittedByUserId, jobModifiedByUserId = :jobModifiedByUserId, jobPriority = :jobPriority, excludeMetrics = :excludeMetrics where jobId = :jobId")
    int updateJob(@BindBean Job job);

    /**
     * Returns one update count per element, in the collection's iteration order. A 0 marks a job
     * that is not stored. Per JDBC, a driver may report Statement.SUCCESS_NO_INFO (-2) instead of
     * a count.
     */
    @SqlBatch("update jobV2 set jobSubmissionEpoch = :jobSubmissionEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings, matterId = :matterId, resourcePoolId = :resourcePoolId, executionProfileId = :executionProfileId, engineId = :engineId, workflowId = :workflowId, jobName = :jobName, jobSubmittedByUserId = :jobSubmittedByUserId, jobModifiedByUserId = :jobModifiedByUserId, jobPriority = :jobPriority, excludeMetrics = :excludeMetrics where jobId = :jobId")
    int[] updateJobs(@BindBean Collection<Job> jobs);

    /**
     * Changes only the excludeMetrics flag of one job and leaves all other columns as they were.
     * The Java boolean is written to the bit column.
     */
    @SqlUpdate("update jobV2 set excludeMetrics = :excludeMetrics where jobId = :jobId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    int updateJobExcludeMetrics(@Bind("jobId") String jobId, @Bind("excludeMetrics") boolean excludeMetrics);

    @SqlQuery("select jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics from jobV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Job> getJobs();

    /**
     * Filters on jobSubmissionEpoch, not jobStartEpoch. A job submitted inside the inclusive
     * window is returned even if it started or ended outside it.
     */
    @SqlQuery("select jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics from jobV2 where jobSubmissionEpoch >= :afterDate and jobSubmissionEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Job> getJobsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Returns a single bean. jobId is the primary key, so at most one row matches, and JDBI
     * returns null when none does.
     */
    @SqlQuery("select jobId, jobSubmissionEpoch, jobStartEpoch, jobEndEpoch, jobExecutionState, jobPercentageComplete, jobHasErrors, jobHasWarnings, matterId, resourcePoolId, executionProfileId, engineId, workflowId, jobName, jobSubmittedByUserId, jobModifiedByUserId, jobPriority, excludeMetrics from jobV2 where jobId = :jobId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Job getJob(@Bind("jobId") String jobId);

    /**
     * All stored job ids, each once.
     */
    @SqlQuery("select jobId from jobV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Set<String> getJobIds();

    /**
     * MSSQL collection table: submission, start and end epochs, state text, progress as real, and
     * warning and error flags.
     */
    @SqlUpdate("create table collectionV2 (collectionId varchar(256) primary key not null, collectionSubmissionEpoch bigint, collectionStartEpoch bigint, collectionEndEpoch bigint, collectionState nvarchar(max), collectionPercentageComplete real, collectionHasErrors bit, collectionHasWarnings bit, matterId varchar(256), collectionName nvarchar(max), collectionSubmittedByUserId varchar(256), collectionType varchar(256))")
    void createCollectionTableMssql();

    @SqlUpdate("create table collectionV2 (collectionId varchar(256) primary key not null, collectionSubmissionEpoch bigint, collectionStartEpoch bigint, collectionEndEpoch bigint, collectionState text, collectionPercentageComplete real, collectionHasErrors bit, collectionHasWarnings bit, matterId varchar(256), collectionName text, collectionSubmittedByUserId varchar(256), collectionType varchar(256))")
    void createCollectionTableSqlite();

    /**
     * Empty-key probe for collectionV2.
     */
    @SqlQuery("select collectionId from collectionV2 where collectionId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstCollectionId();

    /**
     * The type is fully qualified because the imported simple name Collection means
     * java.util.Collection, which the batch methods use. Writing plain Collection here would bind
     * the wrong type.
     */
    @SqlUpdate("insert into collectionV2 (collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType) values (:collectionId, :collectionSubmissionEpoch, :collectionStartEpoch, :collectionEndEpoch, :collectionState, :collectionPercentageComplete, :collectionHasErrors, :collectionHasWarnings, :matterId, :collectionName, :collectionSubmittedByUserId, :collectionType)")
    void addCollection(@BindBean com.selmevik.automate.utils.utilization.Collection collection);

    /**
     * Rewrites every non-key column for the matched collectionId and returns 1 or 0.
     */
    @SqlUpdate("update collectionV2 set collectionSubmissionEpoch = :collectionSubmissionEpoch, collectionStartEpoch = :collectionStartEpoch, collectionEndEpoch = :collectionEndEpoch, collectionState = :collectionState, collectionPercentageComplete = :collectionPercentageComplete, collectionHasErrors = :collectionHasErrors, collectionHasWarnings = :collectionHasWarnings, matterId = :matterId, collectionName = :collectionName, collectionSubmittedByUserId = :collectionSubmittedByUserId, collectionType = :collectionType where collectionId = :collectionId")
    int updateCollection(@BindBean com.selmevik.automate.utils.utilization.Collection collection);

    @SqlQuery("select collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType from collectionV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<com.selmevik.automate.utils.utilization.Collection> getCollections();

    /**
     * Inclusive window on collectionSubmissionEpoch. Start and end epochs play no part in the
     * filter.
     */
    @SqlQuery("select collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType from collectionV2 where collectionSubmissionEpoch >= :afterDate and collectionSubmissionEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<com.selmevik.automate.utils.utilization.Collection> getCollectionsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Single-row lookup by primary key. It returns null when the id is unknown.
     */
    @SqlQuery("select collectionId, collectionSubmissionEpoch, collectionStartEpoch, collectionEndEpoch, collectionState, collectionPercentageComplete, collectionHasErrors, collectionHasWarnings, matterId, collectionName, collectionSubmittedByUserId, collectionType from collectionV2 where collectionId = :collectionId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    com.selmevik.automate.utils.utilization.Collection getCollection(@Bind("collectionId") String collectionId);

    /**
     * The composite key (targetId, collectionId) lets the same target appear under several
     * collections, once in each.
     */
    @SqlUpdate("create table collectionTargetV2 (targetId varchar(256), collectionId varchar(256), targetName nvarchar(max), targetType varchar(256), targetHasWarnings bit, targetHasError bit, primary key (targetId, collectionId))")
    void createCollectionTargetTableMssql();

    @SqlUpdate("create table collectionTargetV2 (targetId varchar(256), collectionId varchar(256), targetName text, targetType varchar(256), targetHasWarnings bit, targetHasError bit, primary key (targetId, collectionId))")
    void createCollectionTargetTableSqlite();

    /**
     * Probes the table through its collectionId column with an empty-value filter. It throws only
     * when collectionTargetV2 is absent.
     */
    @SqlQuery("select collectionId from collectionTargetV2 where collectionId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstCollectionTargetId();

    @SqlUpdate("insert into collectionTargetV2 (targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError) values (:targetId, :collectionId, :targetName, :targetType, :targetHasWarnings, :targetHasError)")
    void addCollectionTarget(@BindBean CollectionTarget collectionTarget);

    /**
     * Matches on both key columns, so a targetId alone does not identify the row. It returns 1 or
     * 0.
     */
    @SqlUpdate("update collectionTargetV2 set targetName = :targetName, targetType = :targetType, targetHasWarnings = :targetHasWarnings, targetHasError = :targetHasError where targetId = :targetId AND collectionId = :collectionId")
    int updateCollectionTarget(@BindBean CollectionTarget collectionTarget);

    @SqlQuery("select targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError from collectionTargetV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<CollectionTarget> getCollectionTargets();

    /**
     * Overload that returns only the targets of one collection. The list is empty when there are
     * none.
     */
    @SqlQuery("select targetId, collectionId, targetName, targetType, targetHasWarnings, targetHasError from collectionTargetV2 where collectionId = :collectionId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<CollectionTarget> getCollectionTargets(@Bind("collectionId") String collectionId);

    /**
     * Legal-hold table for MSSQL, with a creation epoch, state, owning matterId, name and creator.
     */
    @SqlUpdate("create table legalHoldV2 (legalHoldId varchar(256) primary key not null, legalHoldCreatedEpoch bigint, legalHoldState varchar(256), matterId varchar(256), legalHoldName nvarchar(max), legalHoldCreatedBy varchar(256))")
    void createLegalHoldTableMssql();

    @SqlUpdate("create table legalHoldV2 (legalHoldId varchar(256) primary key not null, legalHoldCreatedEpoch bigint, legalHoldState varchar(256), matterId varchar(256), legalHoldName text, legalHoldCreatedBy varchar(256))")
    void createLegalHoldTableSqlite();

    /**
     * Empty-key probe for legalHoldV2.
     */
    @SqlQuery("select legalHoldId from legalHoldV2 where legalHoldId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstLegalHoldId();

    @SqlUpdate("insert into legalHoldV2 (legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy) values (:legalHoldId, :legalHoldCreatedEpoch, :legalHoldState, :matterId, :legalHoldName, :legalHoldCreatedBy)")
    void addLegalHold(@BindBean LegalHold legalHold);

    /**
     * Rewrites all non-key columns, including matterId, for the matched legalHoldId, and returns 1
     * or 0.
     */
    @SqlUpdate("update legalHoldV2 set legalHoldCreatedEpoch = :legalHoldCreatedEpoch, legalHoldState = :legalHoldState, matterId = :matterId, legalHoldName = :legalHoldName, legalHoldCreatedBy = :legalHoldCreatedBy where legalHoldId = :legalHoldId")
    int updateLegalHold(@BindBean LegalHold legalHold);

    @SqlQuery("select legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy from legalHoldV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<LegalHold> getLegalHolds();

    /**
     * Inclusive window on legalHoldCreatedEpoch, in the stored unit.
     */
    @SqlQuery("select legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy from legalHoldV2 where legalHoldCreatedEpoch >= :afterDate and legalHoldCreatedEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<LegalHold> getLegalHoldsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Returns null when no hold has this id.
     */
    @SqlQuery("select legalHoldId, legalHoldCreatedEpoch, legalHoldState, matterId, legalHoldName, legalHoldCreatedBy from legalHoldV2 where legalHoldId = :legalHoldId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    LegalHold getLegalHold(@Bind("legalHoldId") String legalHoldId);

    /**
     * A single definition for both dialects. It uses only varchar columns, and legalHoldId and
     * noticeTemplateId are links by value.
     */
    @SqlUpdate("create table noticeV2 (noticeId varchar(256) primary key not null, noticeType varchar(256), legalHoldId varchar(256), noticeTemplateId varchar(256))")
    void createNoticeTable();

    /**
     * Empty-key probe for noticeV2.
     */
    @SqlQuery("select noticeId from noticeV2 where noticeId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstNoticeId();

    @SqlUpdate("insert into noticeV2 (noticeId, noticeType, legalHoldId, noticeTemplateId) values (:noticeId, :noticeType, :legalHoldId, :noticeTemplateId)")
    void addNotice(@BindBean Notice notice);

    @SqlQuery("select noticeId, noticeType, legalHoldId, noticeTemplateId from noticeV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Notice> getNotices();

    /**
     * Single notice by primary key, or null.
     */
    @SqlQuery("select noticeId, noticeType, legalHoldId, noticeTemplateId from noticeV2 where noticeId = :noticeId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Notice getNotice(@Bind("noticeId") String noticeId);

    /**
     * A single definition serving both dialects. Each notice sent to a user gets one row, with
     * five bigint epochs for issued, viewed, responded, respond-by and escalated.
     */
    @SqlUpdate("create table custodianNoticeV2 (custodianNoticeId varchar(256) primary key not null, legalHoldId varchar(256), noticeId varchar(256), userId varchar(256), noticeIssuedEpoch bigint, noticeViewedEpoch bigint, noticeRespondedEpoch bigint, noticeRespondByEpoch bigint, noticeEscalatedEpoch bigint)")
    void createCustodianNoticeTable();

    /**
     * Empty-key probe for custodianNoticeV2.
     */
    @SqlQuery("select custodianNoticeId from custodianNoticeV2 where custodianNoticeId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstCustodianNoticeId();

    @SqlUpdate("insert into custodianNoticeV2 (custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch) values (:custodianNoticeId, :legalHoldId, :noticeId, :userId, :noticeIssuedEpoch, :noticeViewedEpoch, :noticeRespondedEpoch, :noticeRespondByEpoch, :noticeEscalatedEpoch)")
    void addCustodianNotice(@BindBean CustodianNotice custodianNotice);

    /**
     * Rewrites only the five epoch columns. legalHoldId, noticeId and userId keep the values they
     * had at insert.
     */
    @SqlUpdate("update custodianNoticeV2 set noticeIssuedEpoch = :noticeIssuedEpoch, noticeViewedEpoch = :noticeViewedEpoch, noticeRespondedEpoch = :noticeRespondedEpoch, noticeRespondByEpoch = :noticeRespondByEpoch, noticeEscalatedEpoch = :noticeEscalatedEpoch where custodianNoticeId = :custodianNoticeId")
    int updateCustodianNotice(@BindBean CustodianNotice custodianNotice);

    @SqlQuery("select custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch from custodianNoticeV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<CustodianNotice> getCustodianNotices();

    /**
     * Returns null when no custodian notice has this id.
     */
    @SqlQuery("select custodianNoticeId, legalHoldId, noticeId, userId, noticeIssuedEpoch, noticeViewedEpoch, noticeRespondedEpoch, noticeRespondByEpoch, noticeEscalatedEpoch from custodianNoticeV2 where custodianNoticeId = :custodianNoticeId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    CustodianNotice getCustodianNotice(@Bind("custodianNoticeId") String custodianNoticeId);

    /**
     * Links a custodian notice to an activityKey. A single definition serves both dialects.
     */
    @SqlUpdate("create table custodianActivityV2 (custodianActivityId varchar(256) primary key not null, legalHoldId varchar(256), custodianNoticeId varchar(256), activityKey varchar(256))")
    void createCustodianActivityTable();

    /**
     * Empty-key probe for custodianActivityV2.
     */
    @SqlQuery("select custodianActivityId from custodianActivityV2 where custodianActivityId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstCustodianActivityId();

    @SqlUpdate("insert into custodianActivityV2 (custodianActivityId, legalHoldId, custodianNoticeId, activityKey) values (:custodianActivityId, :legalHoldId, :custodianNoticeId, :activityKey)")
    void addCustodianActivity(@BindBean CustodianActivity custodianActivity);

    @SqlQuery("select custodianActivityId, legalHoldId, custodianNoticeId, activityKey from custodianActivityV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<CustodianActivity> getCustodianActivities();

    /**
     * Single row by primary key, or null.
     */
    @SqlQuery("select custodianActivityId, legalHoldId, custodianNoticeId, activityKey from custodianActivityV2 where custodianActivityId = :custodianActivityId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    CustodianActivity getCustodianActivity(@Bind("custodianActivityId") String custodianActivityId);

    /**
     * Library table, an id and unbounded name, in MSSQL form.
     */
    @SqlUpdate("create table libraryV2 (libraryId varchar(256) primary key not null, libraryName nvarchar(max))")
    void createLibraryTableMssql();

    @SqlUpdate("create table libraryV2 (libraryId varchar(256) primary key not null, libraryName text)")
    void createLibraryTableSqlite();

    /**
     * Empty-key probe for libraryV2.
     */
    @SqlQuery("select libraryId from libraryV2 where libraryId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstLibraryId();

    @SqlUpdate("insert into libraryV2 (libraryId, libraryName) values (:libraryId, :libraryName)")
    void addLibrary(@BindBean Library library);

    /**
     * Renames the matched library and returns 1 or 0.
     */
    @SqlUpdate("update libraryV2 set libraryName = :libraryName where libraryId = :libraryId")
    int updateLibrary(@BindBean Library library);

    @SqlQuery("select libraryId, libraryName from libraryV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Library> getLibraries();

    /**
     * Matter table. clientId ties each matter to a client row by value, with no foreign key.
     */
    @SqlUpdate("create table matterV2 (matterId varchar(256) primary key not null, clientId varchar(256), matterName nvarchar(max), matterIsActive bit)")
    void createMatterTableMssql();

    @SqlUpdate("create table matterV2 (matterId varchar(256) primary key not null, clientId varchar(256), matterName text, matterIsActive bit)")
    void createMatterTableSqlite();

    /**
     * Empty-key probe for matterV2.
     */
    @SqlQuery("select matterId from matterV2 where matterId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstMatterId();

    @SqlUpdate("insert into matterV2 (matterId, clientId, matterName, matterIsActive) values (:matterId, :clientId, :matterName, :matterIsActive)")
    void addMatter(@BindBean Matter matter);

    /**
     * Batch insert. A repeated or already stored matterId makes the batch throw.
     */
    @SqlBatch("insert into matterV2 (matterId, clientId, matterName, matterIsActive) values (:matterId, :clientId, :matterName, :matterIsActive)")
    void addMatters(@BindBean Collection<Matter> matters);

    /**
     * Changes name and active flag only. clientId is not rewritten, so this method cannot move a
     * matter to another client.
     */
    @SqlUpdate("update matterV2 set matterName = :matterName, matterIsActive = :matterIsActive where matterId = :matterId")
    int updateMatter(@BindBean Matter matter);

    @SqlQuery("select matterId, clientId, matterName, matterIsActive from matterV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Matter> getMatters();

    /**
     * Every stored matterId, each once.
     */
    @SqlQuery("select matterId from matterV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Set<String> getMatterIds();

    /**
     * Deletes only the matter row. Activities, jobs and data sets that carry this matterId are
     * untouched.
     */
    @SqlUpdate("delete from matterV2 where matterId = :matterId")
    void deleteMatter(@Bind("matterId") String matterId);

    /**
     * Case table for MSSQL. nuixCaseVersion is bounded at nvarchar(256) in both variants.
     */
    @SqlUpdate("create table nuixCaseV2 (nuixCaseId varchar(256) primary key not null, nuixCaseName nvarchar(max), nuixCaseLocation nvarchar(max), nuixCaseCreationEpoch bigint, nuixCaseVersion nvarchar(256))")
    void createNuixCaseTableMssql();

    @SqlUpdate("create table nuixCaseV2 (nuixCaseId varchar(256) primary key not null, nuixCaseName text, nuixCaseLocation text, nuixCaseCreationEpoch bigint, nuixCaseVersion nvarchar(256))")
    void createNuixCaseTableSqlite();

    /**
     * Adds nuixCaseVersion to a table created before that column existed. It throws where the
     * column is already present.
     */
    @SqlUpdate("alter table nuixCaseV2 add nuixCaseVersion nvarchar(256)")
    void updateNuixCaseTable1();

    /**
     * Empty-key probe for nuixCaseV2.
     */
    @SqlQuery("select nuixCaseId from nuixCaseV2 where nuixCaseId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstNuixCaseId();

    @SqlUpdate("insert into nuixCaseV2 (nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion) values (:nuixCaseId, :nuixCaseName, :nuixCaseLocation, :nuixCaseCreationEpoch, :nuixCaseVersion)")
    void addNuixCase(@BindBean NuixCase nuixCase);

    /**
     * Batch insert of cases. A duplicate nuixCaseId makes the batch throw.
     */
    @SqlBatch("insert into nuixCaseV2 (nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion) values (:nuixCaseId, :nuixCaseName, :nuixCaseLocation, :nuixCaseCreationEpoch, :nuixCaseVersion)")
    void addNuixCases(@BindBean Collection<NuixCase> nuixCases);

    @SqlUpdate("update nuixCaseV2 set nuixCaseName = :nuixCaseName, nuixCaseLocation = :nuixCaseLocation, nuixCaseCreationEpoch = :nuixCaseCreationEpoch, nuixCaseVersion = :nuixCaseVersion where nuixCaseId = :nuixCaseId")
    int updateNuixCase(@BindBean NuixCase nuixCase);

    /**
     * One update count per element, in iteration order. A 0 marks a case that is not yet stored.
     */
    @SqlBatch("update nuixCaseV2 set nuixCaseName = :nuixCaseName, nuixCaseLocation = :nuixCaseLocation, nuixCaseCreationEpoch = :nuixCaseCreationEpoch, nuixCaseVersion = :nuixCaseVersion where nuixCaseId = :nuixCaseId")
    int[] updateNuixCases(@BindBean Collection<NuixCase> nuixCases);

    @SqlQuery("select nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion from nuixCaseV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<NuixCase> getNuixCases();

    /**
     * Inclusive window on nuixCaseCreationEpoch.
     */
    @SqlQuery("select nuixCaseId, nuixCaseName, nuixCaseLocation, nuixCaseCreationEpoch, nuixCaseVersion from nuixCaseV2 where nuixCaseCreationEpoch >= :afterDate and nuixCaseCreationEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<NuixCase> getNuixCasesWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * All stored case ids, each once.
     */
    @SqlQuery("select nuixCaseId from nuixCaseV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Set<String> getNuixCaseIds();

    /**
     * The composite key (nuixCaseId, metricType, metricValue) holds one row per distinct metric
     * value per case. metricValue is bounded at nvarchar(512) because it is part of the key.
     */
    @SqlUpdate("create table nuixCaseStatV2 (nuixCaseId varchar(256), metricType varchar(256), metricValue nvarchar(512), itemsCount bigint, physicalCount bigint, physicalSize bigint, auditedCount bigint, auditedSize bigint, digestSize bigInt, primary key (nuixCaseId, metricType, metricValue))")
    void createNuixCaseStatsTableMssql();

    /**
     * Runs exactly the same statement as the MSSQL variant. SQLite accepts the nvarchar(512) and
     * bigInt declarations through type affinity.
     */
    @SqlUpdate("create table nuixCaseStatV2 (nuixCaseId varchar(256), metricType varchar(256), metricValue nvarchar(512), itemsCount bigint, physicalCount bigint, physicalSize bigint, auditedCount bigint, auditedSize bigint, digestSize bigInt, primary key (nuixCaseId, metricType, metricValue))")
    void createNuixCaseStatsTableSqlite();

    /**
     * Empty-key probe for nuixCaseStatV2.
     */
    @SqlQuery("select nuixCaseId from nuixCaseStatV2 where nuixCaseId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstNuixStatsCaseId();

    @SqlUpdate("insert into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)")
    void addNuixCaseStat(@BindBean NuixCaseStat nuixCaseStat);

    /**
     * REPLACE INTO keyed on the three-part key. A stat with the same case, metric type and value
     * is deleted and reinserted, so all six counters become the bean's values rather than being
     * summed.
     */
    @SqlBatch("replace into nuixCaseStatV2 (nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:nuixCaseId, :metricType, :metricValue, :itemsCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)")
    void replaceNuixCaseStats(@BindBean Collection<NuixCaseStat> nuixCaseStats);

    /**
     * Matches all three key columns and rewrites the six counters. It returns 0 when that metric
     * value is not yet stored for the case.
     */
    @SqlUpdate("update nuixCaseStatV2 set itemsCount = :itemsCount, physicalCount = :physicalCount, physicalSize = :physicalSize, auditedCount = :auditedCount, auditedSize = :auditedSize, digestSize = :digestSize WHERE nuixCaseId = :nuixCaseId and metricType = :metricType AND metricValue = :metricValue")
    int updateNuixCaseStat(@BindBean NuixCaseStat nuixCaseStat);

    @SqlQuery("select nuixCaseId, metricType, metricValue, itemsCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize from nuixCaseStatV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<NuixCaseStat> getNuixCaseStats();

    /**
     * Adds digestSize to a stats table created before that column existed. It throws where the
     * column already exists.
     */
    @SqlUpdate("alter table nuixCaseStatV2 add digestSize bigInt")
    void updateNuixCaseStats1();

    /**
     * Operation table for MSSQL. Each operation records its session, execution and workflow
     * positions as int, start, end and next-event epochs, the case it touched, and warning and
     * error flags.
     */
    @SqlUpdate("create table operationV2 (operationId varchar(256) primary key not null, sessionId varchar(256), operationExecutionPosition int, operationWorkflowPosition int, operationType varchar(256), operationName nvarchar(max), operationStartEpoch bigint, operationEndEpoch bigint, operationNextEventEpoch bigint, nuixCaseId varchar(256), operationHasWarnings bit, operationHasError bit )")
    void createOperationTableMssql();

    @SqlUpdate("create table operationV2 (operationId varchar(256) primary key not null, sessionId varchar(256), operationExecutionPosition int, operationWorkflowPosition int, operationType varchar(256), operationName text, operationStartEpoch bigint, operationEndEpoch bigint, operationNextEventEpoch bigint, nuixCaseId varchar(256), operationHasWarnings bit, operationHasError bit)")
    void createOperationTableSqlite();

    /**
     * Empty-key probe for operationV2.
     */
    @SqlQuery("select operationId from operationV2 where operationId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstOperationId();

    @SqlUpdate("insert into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :operationHasWarnings, :operationHasError)")
    void addOperation(@BindBean Operation operation);

    /**
     * Batch insert. A repeated or already stored operationId makes the batch throw.
     */
    @SqlBatch("insert into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :operationHasWarnings, :operationHasError)")
    void addOperations(@BindBean Collection<Operation> operations);
    
    /**
     * REPLACE INTO on operationId. Every column of a stored operation is overwritten from the
     * bean, nulls included.
     */
    @SqlBatch("replace into operationV2 (operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, operationHasWarnings, operationHasError) values (:operationId, :sessionId, :operationExecutionPosition, :operationWorkflowPosition, :operationType, :operationName, :operationStartEpoch, :operationEndEpoch, :operationNextEventEpoch, :nuixCaseId, :operationHasWarnings, :operationHasError)")
    void replaceOperations(@BindBean Collection<Operation> operations);

    @SqlQuery("select operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, operationHasWarnings, operationHasError from operationV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Operation> getOperations();

    /**
     * Inclusive window on operationStartEpoch.
     */
    @SqlQuery("select operationId, sessionId, operationExecutionPosition, operationWorkflowPosition, operationType, operationName, operationStartEpoch , operationEndEpoch, operationNextEventEpoch, nuixCaseId, operationHasWarnings, operationHasError from operationV2 where operationStartEpoch >= :afterDate and operationStartEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Operation> getOperationsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Same window as getOperationsWithDateRange but returns only ids. They are unique because
     * operationId is the key.
     */
    @SqlQuery("select operationId from operationV2 where operationStartEpoch >= :afterDate and operationStartEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<String> getOperationIdsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * There is no DISTINCT, so a case appears once per operation of the session. A session with
     * three operations on one case yields that case id three times.
     */
    @SqlQuery("select nuixCaseId from operationV2 where sessionId = :sessionId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<String> getSessionNuixCases(@Bind("sessionId") String sessionId);

    /**
     * Reverse lookup. It returns one sessionId per operation on the case, repeats included.
     */
    @SqlQuery("select sessionId from operationV2 where nuixCaseId = :nuixCaseId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<String> getNuixCaseSessions(@Bind("nuixCaseId") String nuixCaseId);

    /**
     * DISTINCT collapses repeated pairs. If one session ran three operations on case A and one on
     * case B, the result holds two SessionCase beans, filled by matching sessionId and nuixCaseId
     * to their properties.
     */
    @SqlQuery("select DISTINCT sessionId, nuixCaseId from operationV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<SessionCase> getSessionCases();

    /**
     * A session and case pair is included when at least one of its operations starts inside the
     * inclusive window. DISTINCT still yields each pair once.
     */
    @SqlQuery("select DISTINCT sessionId, nuixCaseId from operationV2 where operationStartEpoch >= :afterDate and operationStartEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<SessionCase> getSessionCasesWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * All operation ids, each once.
     */
    @SqlQuery("select operationId from operationV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Set<String> getOperationIds();

    /**
     * The composite key (parameterName, jobId) stores one value per parameter name per job.
     */
    @SqlUpdate("create table parameterV2 (parameterName varchar(256), jobId varchar(256), parameterValue nvarchar(max), PRIMARY KEY(parameterName,jobId) )")
    void createParameterTableMssql();

    @SqlUpdate("create table parameterV2 (parameterName varchar(256), jobId varchar(256), parameterValue text, PRIMARY KEY(parameterName,jobId))")
    void createParameterTableSqlite();

    /**
     * This probe filters on jobId, not parameterName, and selects parameterName. It throws only
     * when parameterV2 is absent.
     */
    @SqlQuery("select parameterName from parameterV2 where jobId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstParameterId();

    @SqlUpdate("insert into parameterV2 (parameterName, jobId, parameterValue) values (:parameterName, :jobId, :parameterValue)")
    void addParameter(@BindBean Parameter parameter);

    /**
     * Matches on both key columns and rewrites only the value. It returns 0 when the job has no
     * parameter of that name.
     */
    @SqlUpdate("update parameterV2 set parameterValue = :parameterValue where parameterName = :parameterName and jobId = :jobId")
    int updateParameter(@BindBean Parameter parameter);

    @SqlQuery("select parameterName, jobId, parameterValue from parameterV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Parameter> getParameters();

    /**
     * Each parameter name once, across all jobs.
     */
    @SqlQuery("select DISTINCT parameterName from parameterV2")
    List<String> getParameterNames();

    /**
     * Resource pool table, an id and unbounded name, MSSQL form.
     */
    @SqlUpdate("create table resourcePoolV2 (resourcePoolId varchar(256) primary key not null, resourcePoolName nvarchar(max))")
    void createResourcePoolTableMssql();

    @SqlUpdate("create table resourcePoolV2 (resourcePoolId varchar(256) primary key not null, resourcePoolName text)")
    void createResourcePoolTableSqlite();

    /**
     * Empty-key probe for resourcePoolV2.
     */
    @SqlQuery("select resourcePoolId from resourcePoolV2 where resourcePoolId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstResourcePoolId();

    @SqlUpdate("insert into resourcePoolV2 (resourcePoolId, resourcePoolName) values (:resourcePoolId, :resourcePoolName)")
    void addResourcePool(@BindBean ResourcePool resourcePool);

    /**
     * Renames the matched pool and returns 1 or 0.
     */
    @SqlUpdate("update resourcePoolV2 set resourcePoolName = :resourcePoolName where resourcePoolId = :resourcePoolId")
    int updateResourcePool(@BindBean ResourcePool resourcePool);

    @SqlQuery("select resourcePoolId, resourcePoolName from resourcePoolV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<ResourcePool> getResourcePools();

    /**
     * Server table, an id and unbounded name, MSSQL form.
     */
    @SqlUpdate("create table serverV2 (serverId varchar(256) primary key not null, serverName nvarchar(max))")
    void createServerTableMssql();

    @SqlUpdate("create table serverV2 (serverId varchar(256) primary key not null, serverName text)")
    void createServerTableSqlite();

    /**
     * Empty-key probe for serverV2.
     */
    @SqlQuery("select serverId from serverV2  where serverId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstServerId();

    @SqlUpdate("insert into serverV2 (serverId, serverName) values (:serverId, :serverName)")
    void addServer(@BindBean Server server);

    /**
     * Renames the matched server and returns 1 or 0.
     */
    @SqlUpdate("update serverV2 set serverName = :serverName where serverId = :serverId")
    int updateServer(@BindBean Server server);

    @SqlQuery("select serverId, serverName from serverV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Server> getServers();

    /**
     * Workflow table. libraryId ties each workflow to a library row by value.
     */
    @SqlUpdate("create table workflowV2 (workflowId varchar(256) primary key not null, libraryId varchar(256), workflowName nvarchar(max))")
    void createWorkflowTableMssql();

    @SqlUpdate("create table workflowV2 (workflowId varchar(256) primary key not null, libraryId varchar(256), workflowName text)")
    void createWorkflowTableSqlite();

    /**
     * Empty-key probe for workflowV2.
     */
    @SqlQuery("select workflowId from workflowV2 where workflowId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstWorkflowId();

    @SqlUpdate("insert into workflowV2 (workflowId, libraryId, workflowName) values (:workflowId, :libraryId, :workflowName)")
    void addWorkflow(@BindBean Workflow workflow);

    /**
     * Only workflowName changes. libraryId keeps its inserted value.
     */
    @SqlUpdate("update workflowV2 set workflowName = :workflowName where workflowId = :workflowId")
    int updateWorkflow(@BindBean Workflow workflow);

    @SqlQuery("select workflowId, libraryId, workflowName from workflowV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Workflow> getWorkflows();

    /**
     * A single definition for both dialects, with eighteen columns. Volumes are bigInt,
     * sessionWorkers is int and remote is bit, all of which SQLite accepts as declared types.
     */
    @SqlUpdate("create table sessionV2 (sessionId varchar(256) primary key not null, jobId varchar(256), licenseId varchar(256), productName nvarchar(512), productVersion nvarchar(512), nuixVersion nvarchar(512), nuixLicenseType nvarchar(512), sessionStartEpoch bigInt, sessionEndEpoch bigInt, sessionWorkers int, volumeLoaded bigInt, volumeExported bigInt, volumeOcred bigInt, remote bit, diagnosticLevel varchar(256), nuixLicenseId varchar(256), nuixLicenseFingerprint varchar(256), nuixLicenseOwner nvarchar(512))")
    void createSessionTable();

    /**
     * Reads diagnosticLevel, so it throws when the column is absent. It pairs with
     * updateSessionsTable1, which adds the column.
     */
    @SqlQuery("select diagnosticLevel from sessionV2 where sessionId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String testSessionsTable1();

    /**
     * Adds diagnosticLevel. It throws on a table that already has it, as any table made by
     * createSessionTable does.
     */
    @SqlUpdate("alter table sessionV2 add diagnosticLevel varchar(256)")
    void updateSessionsTable1();

    /**
     * Reads volumeOcred and throws when that column is absent. It pairs with updateSessionsTable2.
     */
    @SqlQuery("select volumeOcred from sessionV2 where sessionId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String testSessionsTable2();

    /**
     * Adds volumeOcred to a session table built before that column existed.
     */
    @SqlUpdate("alter table sessionV2 add volumeOcred bigInt")
    void updateSessionsTable2();

    /**
     * Reads all three license columns, so it throws if any one is absent. It pairs with
     * updateSessionsTable3a, 3b and 3c.
     */
    @SqlQuery
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            // LIMIT 1 and TOP 1 keep the probe to one row in each dialect. On an empty table no
            // row comes back.
            @Query(type = SqlType.SQL_LITE, query = "select nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2 LIMIT 1"),
            @Query(type = SqlType.MSSQL, query = "select top 1 nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2")
    })
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String testSessionsTable3();

    /**
     * Adds one of the three columns that testSessionsTable3 reads. 3a, 3b and 3c must all succeed
     * before addSession, updateSession or the session selects can name these columns on an older
     * table.
     */
    @SqlUpdate("alter table sessionV2 add nuixLicenseId varchar(128)")
    void updateSessionsTable3a();

    /**
     * Second of the three license-column additions.
     */
    @SqlUpdate("alter table sessionV2 add nuixLicenseFingerprint varchar(128)")
    void updateSessionsTable3b();

    /**
     * Third of the three license-column additions. It adds nuixLicenseOwner.
     */
    @SqlUpdate("alter table sessionV2 add nuixLicenseOwner varchar(512)")
    void updateSessionsTable3c();

    /**
     * Empty-key probe for sessionV2.
     */
    @SqlQuery("select sessionId from sessionV2 where sessionId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstSessionId();

    /**
     * Binds all eighteen columns. On a table built from an older definition, the diagnosticLevel,
     * volumeOcred and license columns must be added first.
     */
    @SqlUpdate("insert into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :nuixLicenseOwner)")
    void addSession(@BindBean Session session);

    /**
     * Batch insert. A repeated or already stored sessionId makes the batch throw.
     */
    @SqlBatch("insert into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :nuixLicenseOwner)")
    void addSessions(@BindBean Collection<Session> sessions);

    /**
     * REPLACE INTO on sessionId. The stored session is deleted and reinserted with the bean's
     * values, nulls included.
     */
    @SqlBatch("replace into sessionV2 (sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner) values (:sessionId, :jobId, :licenseId, :productName, :productVersion, :nuixVersion, :nuixLicenseType, :sessionStartEpoch, :sessionEndEpoch, :sessionWorkers, :volumeLoaded, :volumeExported, :volumeOcred, :remote, :diagnosticLevel, :nuixLicenseId, :nuixLicenseFingerprint, :nuixLicenseOwner)")
    void replaceSessions(@BindBean Collection<Session> sessions);

    /**
     * Rewrites every non-key column and returns 1 or 0.
     */
    @SqlUpdate("update sessionV2 set jobId = :jobId, licenseId = :licenseId, productName = :productName, productVersion = :productVersion, nuixVersion = :nuixVersion, nuixLicenseType = :nuixLicenseType, sessionStartEpoch = :sessionStartEpoch, sessionEndEpoch = :sessionEndEpoch, sessionWorkers = :sessionWorkers, volumeLoaded = :volumeLoaded, volumeExported = :volumeExported, volumeOcred = :volumeOcred, remote = :remote, diagnosticLevel = :diagnosticLevel, nuixLicenseId = :nuixLicenseId, nuixLicenseFingerprint = :nuixLicenseFingerprint, nuixLicenseOwner = :nuixLicenseOwner where sessionId = :sessionId")
    int updateSession(@BindBean Session session);

    /**
     * Batch update with a void return. The per-row counts are dropped, so the caller cannot tell
     * which sessions matched.
     */
    @SqlBatch("update sessionV2 set jobId = :jobId, licenseId = :licenseId, productName = :productName, productVersion = :productVersion, nuixVersion = :nuixVersion, nuixLicenseType = :nuixLicenseType, sessionStartEpoch = :sessionStartEpoch, sessionEndEpoch = :sessionEndEpoch, sessionWorkers = :sessionWorkers, volumeLoaded = :volumeLoaded, volumeExported = :volumeExported, volumeOcred = :volumeOcred, remote = :remote, diagnosticLevel = :diagnosticLevel, nuixLicenseId = :nuixLicenseId, nuixLicenseFingerprint = :nuixLicenseFingerprint, nuixLicenseOwner = :nuixLicenseOwner where sessionId = :sessionId")
    void updateSessions(@BindBean Collection<Session> sessions);

    @SqlQuery("select sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Session> getSessions();

    /**
     * Inclusive window on sessionStartEpoch.
     */
    @SqlQuery("select sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2 where sessionStartEpoch >= :afterDate and sessionStartEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Session> getSessionsWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);

    /**
     * Single session by primary key, or null.
     */
    @SqlQuery("select sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2 where sessionId = :sessionId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Session getSession(@Bind("sessionId") String sessionId);

    /**
     * Returns a list because several sessions can carry the same jobId. It is empty when the job
     * has none.
     */
    @SqlQuery("select sessionId, jobId, licenseId, productName, productVersion, nuixVersion, nuixLicenseType, sessionStartEpoch, sessionEndEpoch, sessionWorkers, volumeLoaded, volumeExported, volumeOcred, remote, diagnosticLevel, nuixLicenseId, nuixLicenseFingerprint, nuixLicenseOwner from sessionV2 where jobId = :jobId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Session> getJobSession(@Bind("jobId") String jobId);

    /**
     * All session ids, each once.
     */
    @SqlQuery("select sessionId from sessionV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Set<String> getSessionIds();

    /**
     * count(*) counts every row, whatever its columns hold, and gives 0 on an empty table.
     */
    @SqlQuery("SELECT count(*) from sessionV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Integer countSessions();
    
    /**
     * Mime type table for MSSQL, with type, kind and preferred extension as unbounded text.
     */
    @SqlUpdate("create table mimeTypeV2 (mimeTypeId varchar(256) primary key not null, fileType nvarchar(max), fileKind nvarchar(max), filePreferredExtension nvarchar(max))")
    void createMimeTypeTableMssql();

    @SqlUpdate("create table mimeTypeV2 (mimeTypeId varchar(256) primary key not null, fileType text, fileKind text, filePreferredExtension text)")
    void createMimeTypeTableSqlite();

    /**
     * Empty-key probe for mimeTypeV2.
     */
    @SqlQuery("select mimeTypeId from mimeTypeV2 where mimeTypeId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstMimeTypeId();

    @SqlUpdate("insert into mimeTypeV2 (mimeTypeId, fileType, fileKind, filePreferredExtension ) values (:mimeTypeId, :fileType, :fileKind, :filePreferredExtension )")
    void addMimeType(@BindBean MimeType mimeType);

    /**
     * Batch insert. A repeated or already stored mimeTypeId makes the batch throw.
     */
    @SqlBatch("insert into mimeTypeV2 (mimeTypeId, fileType, fileKind, filePreferredExtension ) values (:mimeTypeId, :fileType, :fileKind, :filePreferredExtension )")
    void addMimeTypes(@BindBean Collection<MimeType> mimeTypes);

    /**
     * Rewrites the three descriptive columns and returns 1 or 0.
     */
    @SqlUpdate("update mimeTypeV2 set fileType = :fileType, fileKind = :fileKind, filePreferredExtension = :filePreferredExtension where mimeTypeId = :mimeTypeId")
    int updateMimeType(@BindBean MimeType mimeType);

    @SqlQuery("select mimeTypeId, fileType, fileKind, filePreferredExtension  from mimeTypeV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<MimeType> getMimeTypes();

    /**
     * A single definition serving both dialects. The composite key (mimeTypeId, operationId) holds
     * one row of counts and sizes per mime type per operation.
     */
    @SqlUpdate("create table mimeTypeVolumeV2 (operationId varchar(256), mimeTypeId varchar(256), itemsCount bigint, pagesCount bigint, physicalCount bigint, physicalSize bigint, auditedCount bigint, auditedSize bigint, digestSize bigInt, primary key (mimeTypeId, operationId))")
    void createMimeTypeVolumeTable();

    /**
     * Empty-key probe for mimeTypeVolumeV2, through its mimeTypeId column.
     */
    @SqlQuery("select mimeTypeId from mimeTypeVolumeV2 where mimeTypeId=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstMimeTypeVolumeId();

    @SqlUpdate("insert into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)")
    void addMimeTypeVolume(@BindBean MimeTypeVolume mimeTypeVolume);

    /**
     * Batch insert. A repeated mime type and operation pair makes the batch throw.
     */
    @SqlBatch("insert into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)")
    void addMimeTypeVolumes(@BindBean Collection<MimeTypeVolume> mimeTypeVolumes);

    /**
     * REPLACE INTO on the composite key. It overwrites all counters for that mime type and
     * operation instead of adding to them.
     */
    @SqlBatch("replace into mimeTypeVolumeV2 (operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize) values (:operationId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize, :digestSize)")
    void replaceMimeTypeVolumes(@BindBean Collection<MimeTypeVolume> mimeTypeVolumes);

    @SqlQuery("select operationId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize, digestSize from mimeTypeVolumeV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<MimeTypeVolume> getMimeTypeVolumes();

    /**
     * The Set collapses repeats. An operation with rows for three mime types contributes its id
     * once.
     */
    @SqlQuery("select operationId from mimeTypeVolumeV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Set<String> getMimeTypeOperationIds();

    /**
     * Adds digestSize to a table created before that column existed. It throws where the column
     * exists.
     */
    @SqlUpdate("alter table mimeTypeVolumeV2 add digestSize bigInt")
    void updateMimeTypeVolume1();    

    /**
     * The composite key (operationId, settingName) stores one value per setting name per
     * operation.
     */
    @SqlUpdate("create table operationSettingV2 (operationId varchar(256), settingName varchar(256), settingValue nvarchar(max), primary key (operationId, settingName))")
    void createOperationSettingTableMssql();

    @SqlUpdate("create table operationSettingV2 (operationId varchar(256), settingName varchar(256), settingValue text, primary key (operationId, settingName))")
    void createOperationSettingTableSqlite();

    /**
     * Probe with an empty-value filter on settingName. It throws only when operationSettingV2 is
     * absent.
     */
    @SqlQuery("select settingName from operationSettingV2 where settingName=''")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstOperationSettingName();

    @SqlUpdate("insert into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue)")
    void addOperationSetting(@BindBean OperationSetting operationSetting);

    /**
     * Batch insert. A repeated operation and setting pair makes the batch throw.
     */
    @SqlBatch("insert into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue)")
    void addOperationSettings(@BindBean Collection<OperationSetting> operationSettings);

    /**
     * REPLACE INTO on the composite key, so a setting that is already stored takes the new value.
     */
    @SqlBatch("replace into operationSettingV2 (operationId, settingName, settingValue) values (:operationId, :settingName, :settingValue)")
    void replaceOperationSettings(@BindBean Collection<OperationSetting> operationSettings);

    @SqlQuery("select operationId, settingName, settingValue from operationSettingV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<OperationSetting> getOperationSettings();

    /**
     * The Set collapses repeats. An operation with five settings contributes its id once.
     */
    @SqlQuery("select operationId from operationSettingV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    Set<String> getOperationSettingsOperationIds();

    /**
     * A single definition serving both dialects. The five-column key means each user, period,
     * type, matter and activityKey pairs with exactly one duration. licenseId sits outside the
     * key.
     */
    @SqlUpdate("create table activityV2 (userId varchar(256), activityPeriodEpoch bigint, activityType varchar(256), matterId varchar(256), activityKey varchar(256), activityDuration bigint, licenseId varchar(256), primary key (userId, activityPeriodEpoch, activityType, matterId, activityKey))")
    void createActivityTable();

    /**
     * Moves the current table to activityV2_0, so createActivityTable can build a fresh activityV2
     * under the original name. The old rows stay in activityV2_0 until dropActivity2_0Table runs.
     */
    @SqlUpdate("ALTER TABLE activityV2 RENAME TO activityV2_0")
    void renameActivityTableTo2_0();

    /**
     * Drops the renamed table and every row in it. Whatever must survive has to be read from
     * activityV2_0 before this call.
     */
    @SqlUpdate("drop table activityV2_0")
    void dropActivity2_0Table();

    /**
     * The locator picks the LIMIT 1 or TOP 1 form for the active driver. It returns one userId, or
     * null when the table is empty, and throws when activityV2 is absent.
     */
    @SqlQuery
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "select userId from activityV2 LIMIT 1"),
            @Query(type = SqlType.MSSQL    , query = "select top 1 userId from activityV2")
    })
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getFirstActivityUserId();

    /**
     * Reads activityKey, so it throws when the column is absent. It pairs with
     * updateActivityTable1.
     */
    @SqlQuery
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "select activityKey from activityV2 LIMIT 1"),
            @Query(type = SqlType.MSSQL    , query = "select top 1 activityKey from activityV2")
    })
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String testActivityTable1();

    /**
     * Adds activityKey as a plain column. On a table altered this way the column is not part of
     * the primary key, as it is in tables made by createActivityTable.
     */
    @SqlUpdate("alter table activityV2 add activityKey varchar(256)")
    void updateActivityTable1();

    /**
     * Adds licenseId to an activity table built before that column existed.
     */
    @SqlUpdate("alter table activityV2 add licenseId  varchar(256)")
    void updateActivityTable2();
    
    /**
     * A second insert with the same five key values throws. Adding time to an existing row goes
     * through addActivityDuration.
     */
    @SqlUpdate("insert into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId)")
    void addActivity(@BindBean Activity activity);
    
    @SqlBatch("insert into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId)")
    void addActivities(@BindBean List<Activity> activities);
    
    /**
     * REPLACE INTO on the five-column key sets the duration rather than adding to it. With 300
     * stored, replacing with 120 leaves 120, where addActivityDuration would leave 420.
     */
    @SqlBatch("replace into activityV2 (userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId) values (:userId, :activityPeriodEpoch, :activityType, :matterId, :activityKey, :activityDuration, :licenseId)")
    void replaceActivities(@BindBean List<Activity> activities);

    /**
     * Adds the bean's duration to the stored one: 300 stored plus 120 gives 420. It returns 0 when
     * no row has the five key values, so a caller can insert with addActivity instead. A null
     * matterId or activityKey matches nothing, because = never matches NULL.
     */
    @SqlUpdate("update activityV2 set activityDuration = activityDuration + :activityDuration where userId = :userId AND activityPeriodEpoch = :activityPeriodEpoch AND activityType = :activityType AND matterId = :matterId AND activityKey = :activityKey")
    int addActivityDuration(@BindBean Activity activity);

    /**
     * Moves every activity whose activityKey equals the given job id to the new matter, across all
     * users and periods. Because matterId is part of the key, two rows differing only in matterId
     * would collide and the statement would throw. It returns the number of rows moved.
     */
    @SqlUpdate("update activityV2 set matterId = :matterId WHERE activityKey = :jobId")
    int updateActivityMatterForJob(@Bind("jobId") String jobId, @Bind("matterId") String matterId);

    @SqlQuery("select userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId from activityV2")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Activity> getActivites();

    /**
     * Inclusive window on activityPeriodEpoch, in the stored unit. afterDate greater than
     * beforeDate gives an empty list.
     */
    @SqlQuery("select userId, activityPeriodEpoch, activityType, matterId, activityKey, activityDuration, licenseId from activityV2 where activityPeriodEpoch >= :afterDate and activityPeriodEpoch <= :beforeDate")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<Activity> getActivitesWithDateRange(@Bind("afterDate") long afterDate, @Bind("beforeDate") long beforeDate);
}
