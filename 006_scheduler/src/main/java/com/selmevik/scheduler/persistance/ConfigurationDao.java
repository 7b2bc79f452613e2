package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.api.internal.configuration.SettingModel;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibrary;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeComment;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.notice.NoticeType;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.models.api.smtp.EmailState;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserServiceType;
import com.selmevik.automate.utils.models.api.webhook.Webhook;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.logging.LogColumnMetadata;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.persistance.BindEngine;
import com.selmevik.automate.utils.persistance.BindEventInfo;
import com.selmevik.automate.utils.persistance.BindSelmevikLicence;
import com.selmevik.automate.utils.persistance.BindUtilizationRecords;
import com.selmevik.automate.utils.persistance.EngineMapper;
import com.selmevik.automate.utils.persistance.EventInfoMapper;
import com.selmevik.automate.utils.persistance.Query;
import com.selmevik.automate.utils.persistance.SelmevikLicenceMapper;
import com.selmevik.automate.utils.persistance.SettingModelMapper;
import com.selmevik.automate.utils.persistance.UtilizationRecordsMapper;
import com.selmevik.automate.utils.persistance.ValueTypeMapper;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.DriverSqlLocator;
import com.selmevik.automate.utils.utils.SqlType;
import com.selmevik.scheduler.persistance.legalhold.BindLegalHold;
import com.selmevik.scheduler.persistance.legalhold.BindLegalHoldParticipation;
import com.selmevik.scheduler.persistance.legalhold.LegalHoldMapper;
import com.selmevik.scheduler.persistance.legalhold.LegalHoldParticipationMapper;
import com.selmevik.scheduler.persistance.notice.BindNotice;
import com.selmevik.scheduler.persistance.notice.BindNoticeComment;
import com.selmevik.scheduler.persistance.notice.BindNoticeEvent;
import com.selmevik.scheduler.persistance.notice.BindNoticeTemplate;
import com.selmevik.scheduler.persistance.notice.NoticeCommentMapper;
import com.selmevik.scheduler.persistance.notice.NoticeEventMapper;
import com.selmevik.scheduler.persistance.notice.NoticeMapper;
import com.selmevik.scheduler.persistance.notice.NoticeTemplateMapper;
import com.selmevik.scheduler.tus.upload.scheduler.UploadDao;

import java.util.List;
import java.util.Set;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.BatchChunkSize;
import org.skife.jdbi.v2.sqlobject.customizers.OverrideStatementLocatorWith;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;
import org.skife.jdbi.v2.unstable.BindIn;

@SuppressWarnings("UnusedDeclaration")
@UseStringTemplate3StatementLocator
public interface ConfigurationDao extends UploadDao {
    // Keep an eye on the DB
    @SqlQuery("select 1")
    int checkConnection();

    /**
     * With id as primary key, addId with an id already in the table fails with a key violation
     * rather than adding a second row.
     */
    @SqlUpdate("create table services (id varchar(256) primary key not null)")
    void createServicesTable();

    /**
     * There is no order by, so ids come back in whatever order the database produces; callers must
     * not rely on insertion order.
     */
    @SqlQuery("select id from services")
    @MapResultAsBean
    List<String> getIds();

    /**
     * Deleting an id that is not present changes no rows, and because the method is void nothing
     * reports that.
     */
    @SqlUpdate("delete from services where id = :id ")
    void deleteId(@Bind("id") String serviceId);

    @SqlUpdate("insert into services (id) values (:id )")
    void addId(@Bind("id") String serviceId);


    /**
     * id stays varchar(256) because SQL Server does not accept a (max) column as a primary key,
     * while the free text columns use nvarchar(max). Call this or createServersTableSqlite to
     * match the database in use, never both.
     */
    @SqlUpdate("create table servers (id varchar(256) primary key not null, name nvarchar(max), description nvarchar(max), url nvarchar(max), whitelistedCertFingerprints nvarchar(max), tags nvarchar(max))")
    void createServersTableMssql();

    /**
     * The column names here must match the SQL Server variant exactly, because the select, insert
     * and update statements below are shared by both databases.
     */
    @SqlUpdate("create table servers (id varchar(256) primary key not null, name text, description text, url text, whitelistedCertFingerprints text, tags text)")
    void createServersTableSqlite();

    /**
     * ServerMapper builds each Server from these six columns. A column added to the table has to
     * be added here, in getServer, and in the insert and update statements as well.
     */
    @SqlQuery("select id, name, description, url, whitelistedCertFingerprints, tags from servers")
    @RegisterMapper(ServerMapper.class)
    List<Server> getServers();

    /**
     * Returns null when no server has this id, so callers must check before use.
     */
    @SqlQuery("select id, name, description, url, whitelistedCertFingerprints, tags from servers where id = :id")
    @RegisterMapper(ServerMapper.class)
    Server getServer(@Bind("id") String serverId);

    @SqlUpdate("insert into servers (id, name, description, url, whitelistedCertFingerprints, tags) values (:id, :name, :description, :url, :whitelistedCertFingerprints, :tags)")
    void addServer(@BindServer Server server);

    /**
     * The returned count is 1 when a server with that id exists and 0 when none does. A caller can
     * therefore tell a missing id from a successful update. The id column itself is never
     * rewritten.
     */
    @SqlUpdate("update servers set name = :name, description = :description, url = :url, whitelistedCertFingerprints = :whitelistedCertFingerprints, tags = :tags where id = :id")
    int updateServer(@BindServer Server server);

    @SqlUpdate("delete from servers where id = :id")
    void deleteServer(@Bind("id") String serverId);

    /**
     * SQL Server form of the licence source table. serverPort is a plain int, and username and
     * password are ordinary nvarchar(max) columns stored as given by the bound model.
     */
    @SqlUpdate("create table nuixLicenceSources (id varchar(256) primary key not null, name nvarchar(max), description nvarchar(max), sourceType nvarchar(max), relayType nvarchar(max), serverName nvarchar(max), serverPort int, username nvarchar(max), password nvarchar(max), filter nvarchar(max), whitelistedCertFingerprints nvarchar(max))")
    void createNuixLicenceSourcesTableMssql();

    /**
     * Same column list as the SQL Server variant with text in place of nvarchar(max), so the
     * shared queries below work on either database.
     */
    @SqlUpdate("create table nuixLicenceSources (id varchar(256) primary key not null, name text, description text, sourceType text, relayType text, serverName text, serverPort int, username text, password text, filter text, whitelistedCertFingerprints text)")
    void createNuixLicenceSourcesTableSqlite();

    @SqlQuery("select id from nuixLicenceSources")
    @MapResultAsBean
    List<String> getNuixLicenceSourceIds();

    /**
     * Reads all eleven columns, including relayType, so the table must have that column before
     * this, the insert or the update can run.
     */
    @SqlQuery("select id, name, description, sourceType, relayType, serverName, serverPort, username, password, filter, whitelistedCertFingerprints from nuixLicenceSources")
    @RegisterMapper(NuixLicenceSourceMapper.class)
    List<NuixLicenseSourceModel> getNuixLicenceSources();

    @SqlUpdate("insert into nuixLicenceSources (id, name, description, sourceType, relayType, serverName, serverPort, username, password, filter, whitelistedCertFingerprints) values (:id, :name, :description, :sourceType, :relayType, :serverName, :serverPort, :username, :password, :filter, :whitelistedCertFingerprints)")
    void addNuixLicenceSource(@BindNuixLicenceSource NuixLicenseSourceModel nuixLicenceSource);

    /**
     * The count is 0 when no source has the id. Every column except id is overwritten, so fields
     * left null in the model become null in the row.
     */
    @SqlUpdate("update nuixLicenceSources set name = :name, description = :description, sourceType = :sourceType, relayType = :relayType, serverName = :serverName, serverPort = :serverPort, username = :username, password = :password, filter = :filter, whitelistedCertFingerprints = :whitelistedCertFingerprints where id = :id")
    int updateNuixLicenceSource(@BindNuixLicenceSource NuixLicenseSourceModel nuixLicenceSource);

    @SqlUpdate("delete from nuixLicenceSources where id = :id")
    void deleteNuixLicenceSources(@Bind("id") String nuixLicenceSourceId);

    /**
     * Adds relayType to a table that lacks it. Both create statements already include the column,
     * and on a table that has it the database rejects a second column of the same name.
     */
    @SqlUpdate("alter table nuixLicenceSources add relayType nvarchar(max)")
    void updateNuixLicenceSourcesTable1Mssql();
    @SqlUpdate("alter table nuixLicenceSources add relayType text")
    void updateNuixLicenceSourcesTable1Sqlite();


    /**
     * Has no minNuixWorkers or priority columns, although getEngines, addEngine and updateEngine
     * use both. updateEnginesTable1 and updateEnginesTable2 must run after this before those
     * methods work.
     */
    @SqlUpdate("create table engines (id varchar(256) primary key not null, name nvarchar(max), nuixLicenceSourceId varchar(256), targetNuixWorkers int, tags nvarchar(max), supportedExecutionMode varchar(256))")
    void createEnginesTableMssql();

    /**
     * SQLite twin of the SQL Server create. nuixLicenceSourceId and supportedExecutionMode keep
     * varchar(256) on both databases, so only name and tags differ in type.
     */
    @SqlUpdate("create table engines (id varchar(256) primary key not null, name text, nuixLicenceSourceId varchar(256), targetNuixWorkers int, tags text, supportedExecutionMode varchar(256))")
    void createEnginesTableSqlite();

    @SqlQuery("select id from engines")
    @MapResultAsBean
    List<String> getEngineIds();

    /**
     * int means the same on both databases, so this and the next two alters need no Mssql/Sqlite
     * split.
     */
    @SqlUpdate("alter table engines add minNuixWorkers int")
    void updateEnginesTable1();

    @SqlUpdate("alter table engines add priority int")
    void updateEnginesTable2();

    /**
     * Both create statements already define supportedExecutionMode. This alter only applies to a
     * table without it and is rejected as a duplicate column otherwise.
     */
    @SqlUpdate("alter table engines add supportedExecutionMode varchar(256)")
    void updateEnginesTable3();



    /**
     * Reads minNuixWorkers and priority, so the table must have been through updateEnginesTable1
     * and updateEnginesTable2 first.
     */
    @SqlQuery("select id, name, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode from engines")
    @RegisterMapper(EngineMapper.class)
    List<EngineModel> getEngines();

    @SqlUpdate("insert into engines (id, name, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, priority, tags, supportedExecutionMode) values (:id, :name, :nuixLicenceSourceId, :targetNuixWorkers, :minNuixWorkers, :priority, :tags, :supportedExecutionMode)")
    void addEngine(@BindEngine EngineModel engine);

    /**
     * Overwrites every non-key column from the model and returns 1 for an existing id or 0 for an
     * unknown one.
     */
    @SqlUpdate("update engines set name = :name, nuixLicenceSourceId = :nuixLicenceSourceId, targetNuixWorkers = :targetNuixWorkers, minNuixWorkers = :minNuixWorkers, priority = :priority, tags = :tags, supportedExecutionMode = :supportedExecutionMode where id = :id")
    int updateEngine(@BindEngine EngineModel engine);

    /**
     * Removes only the engine row. Links to resource pools live in resourcePoolsEngines and
     * resourcePoolsRemoteEngines and are cleared by deleteEngineResourcePools and
     * deleteRemoteEngineResourcePools.
     */
    @SqlUpdate("delete from engines where id = :id")
    void deleteEngine(@Bind("id") String engineId);


    /**
     * Drops the table with all its rows. The database raises an error if resourcePools does not
     * exist, since there is no "if exists" guard.
     */
    @SqlUpdate("drop table resourcePools")
    public void dropResourcePoolsTable();

    /**
     * Compact layout: provider-specific settings go into the single cloudSettings column instead
     * of separate columns. This is the layout getResourcePools, addResourcePool and
     * updateResourcePool expect.
     */
    @SqlUpdate("create table resourcePools (id varchar(256) primary key not null, name nvarchar(max), description nvarchar(max), type nvarchar(max), active bit,  referenceId varchar(256), cloudSettings nvarchar(max) )")
    void createResourcePoolsTableMssql();

    /**
     * SQLite form with text in place of nvarchar(max). active is declared bit, which SQLite
     * accepts as a type name for any value.
     */
    @SqlUpdate("create table resourcePools (id varchar(256) primary key not null, name text, description text, type text, active bit,referenceId varchar(256), cloudSettings text )")
    void createResourcePoolsTableSqlite();

    /**
     * This alter and the ones through updateResourcePoolsTable22 add or rename columns of the wide
     * layout that getResourcePoolsV1 reads. Those columns do not appear in either create
     * statement.
     */
    @SqlUpdate("alter table resourcePools add azureSubscriptionId varchar(256)")
    void updateResourcePoolsTable1();

    @SqlUpdate("alter table resourcePools add azureAppId varchar(256)")
    void updateResourcePoolsTable2();

    /**
     * Mssql and Sqlite variants of an alter differ only in the column type; call the one matching
     * the database.
     */
    @SqlUpdate("alter table resourcePools add azureTenant nvarchar(max)")
    void updateResourcePoolsTable3Mssql();

    @SqlUpdate("alter table resourcePools add azureTenant text")
    void updateResourcePoolsTable3Sqlite();

    @SqlUpdate("alter table resourcePools add azureKey nvarchar(max)")
    void updateResourcePoolsTable4Mssql();

    @SqlUpdate("alter table resourcePools add azureKey text")
    void updateResourcePoolsTable4Sqlite();

    @SqlUpdate("alter table resourcePools add azureVmNames nvarchar(max)")
    void updateResourcePoolsTable5Mssql();

    @SqlUpdate("alter table resourcePools add azureVmNames text")
    void updateResourcePoolsTable5Sqlite();

    /**
     * Renames in place and keeps the stored values. getResourcePoolsV1 reads the new name
     * forceIdleActionBetweenJobs, so this must have run on a table that had the old name.
     */
    @SqlUpdate("alter table resourcePools rename awsPowerCycleBetweenJobs to forceIdleActionBetweenJobs")
    void updateResourcePoolsTable6();

    /**
     * Like the previous rename, this keeps the data, and getResourcePoolsV1 expects the new name
     * instructionless of the old one, instanceIdleAction.
     */
    @SqlUpdate("alter table resourcePools rename awsJobEndAction to instanceIdleAction")
    void updateResourcePoolsTable7();

    @SqlUpdate("alter table resourcePools add minNuixWorkers int")
    void updateResourcePoolsTable8();

    @SqlUpdate("alter table resourcePools add useRemoteEngines bit")
    void updateResourcePoolsTable9();

    /**
     * remoteAwsInstanceIds needs an unbounded text type, so this is one of the few later alters
     * split by database; the neighbouring varchar, int and bit columns use one statement for both.
     */
    @SqlUpdate("alter table resourcePools add remoteAwsInstanceIds text")
    void updateResourcePoolsTable10Sqlite();

    @SqlUpdate("alter table resourcePools add remoteAwsInstanceIds nvarchar(max)")
    void updateResourcePoolsTable10Mssql();

    @SqlUpdate("alter table resourcePools add remoteInstanceIdleAction varchar(256)")
    void updateResourcePoolsTable12();

    @SqlUpdate("alter table resourcePools add remoteAwsLaunchTemplateId varchar(256)")
    void updateResourcePoolsTable13();

    @SqlUpdate("alter table resourcePools add remoteAwsMaxConcurrentInstances int")
    void updateResourcePoolsTable14();



    @SqlUpdate("alter table resourcePools add remoteNuixLicenceSourceId varchar(256)")
    void updateResourcePoolsTable15();

    @SqlUpdate("alter table resourcePools add remoteTargetNuixWorkers int")
    void updateResourcePoolsTable16();

    @SqlUpdate("alter table resourcePools add remoteMinNuixWorkers int")
    void updateResourcePoolsTable17();

    /**
     * Tag name and value are added as two separate columns by two calls, and getResourcePoolsV1
     * selects both, so both must have run.
     */
    @SqlUpdate("alter table resourcePools add awsTagName varchar(256)")
    void updateResourcePoolsTable18a();
    @SqlUpdate("alter table resourcePools add awsTagValue varchar(256)")
    void updateResourcePoolsTable18b();

    @SqlUpdate("alter table resourcePools add remoteAwsTagName varchar(256)")
    void updateResourcePoolsTable19a();
    @SqlUpdate("alter table resourcePools add remoteAwsTagValue varchar(256)")
    void updateResourcePoolsTable19b();

    @SqlUpdate("alter table resourcePools add remoteNoIdleDuringJob bit")
    void updateResourcePoolsTable20();
    @SqlUpdate("alter table resourcePools add remoteNoIdleBeforeFirstJob bit")
    void updateResourcePoolsTable21();

    /**
     * Both create statements already include referenceId. This alter applies only to a table
     * without it, and the database refuses a duplicate column otherwise.
     */
    @SqlUpdate("alter table resourcePools add referenceId varchar(256)")
    void updateResourcePoolsTable22();


    @SqlQuery("select id from resourcePools")
    @MapResultAsBean
    List<String> getResourcePoolIds();

    /**
     * Reads the wide layout, with one column per AWS, Azure and remote setting, through the v1
     * ResourcePoolMapper. Every listed column must exist, which the create statements in this
     * interface do not provide; getResourcePools reads the compact layout instead.
     */
    @SqlQuery("select id, name, description, type, active, awsAccessKey, awsSecretKey, awsRegion, awsInstanceIds, forceIdleActionBetweenJobs, instanceIdleAction, awsLaunchTemplateId, awsMaxConcurrentInstances, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, whitelistedCertFingerprints, azureAppId, azureTenant, azureKey, azureVmNames, azureSubscriptionId, useRemoteEngines, remoteAwsInstanceIds, remoteInstanceIdleAction, remoteAwsLaunchTemplateId, remoteAwsMaxConcurrentInstances, remoteNuixLicenceSourceId, remoteTargetNuixWorkers, remoteMinNuixWorkers, awsTagName, awsTagValue, remoteAwsTagName, remoteAwsTagValue, remoteNoIdleDuringJob, remoteNoIdleBeforeFirstJob, referenceId from resourcePools")
    @RegisterMapper(com.selmevik.scheduler.persistance.v1.ResourcePoolMapper.class)
    List<ResourcePoolModel> getResourcePoolsV1();

    /**
     * Single-row form of getResourcePoolsV1; it returns null when the id is absent.
     */
    @SqlQuery("select id, name, description, type, active, awsAccessKey, awsSecretKey, awsRegion, awsInstanceIds, forceIdleActionBetweenJobs, instanceIdleAction, awsLaunchTemplateId, awsMaxConcurrentInstances, nuixLicenceSourceId, targetNuixWorkers, minNuixWorkers, whitelistedCertFingerprints, azureAppId, azureTenant, azureKey, azureVmNames, azureSubscriptionId, useRemoteEngines, remoteAwsInstanceIds, remoteInstanceIdleAction, remoteAwsLaunchTemplateId, remoteAwsMaxConcurrentInstances, remoteNuixLicenceSourceId, remoteTargetNuixWorkers, remoteMinNuixWorkers, awsTagName, awsTagValue, remoteAwsTagName, remoteAwsTagValue, remoteNoIdleDuringJob, remoteNoIdleBeforeFirstJob, referenceId from resourcePools where id = :id")
    @RegisterMapper(com.selmevik.scheduler.persistance.v1.ResourcePoolMapper.class)
    ResourcePoolModel getResourcePoolV1(@Bind("id") String resourcePoolId);

    @SqlQuery("select awsAccessKey from resourcePools where id = :id")
    @MapResultAsBean
    String getResourcePoolV1Test(@Bind("id") String resourcePoolId);

    /**
     * Reads the compact layout through the ResourcePoolMapper of this package, a different mapper
     * from the v1 one, and turns cloudSettings into the model's settings.
     */
    @SqlQuery("select id, name, description, type, active, referenceId, cloudSettings from resourcePools")
    @RegisterMapper(ResourcePoolMapper.class)
    List<ResourcePoolModel> getResourcePools();

    @SqlQuery("select id, name, description, type, active, referenceId, cloudSettings from resourcePools where id = :id")
    @RegisterMapper(ResourcePoolMapper.class)
    ResourcePoolModel getResourcePool(@Bind("id") String resourcePoolId);

    /**
     * Writes only the compact columns. Any wide-layout columns on the same table are left null for
     * rows created here.
     */
    @SqlUpdate("insert into resourcePools (id, name, description, type, active, referenceId, cloudSettings) values (:id, :name, :description, :type, :active, :referenceId, :cloudSettings)")
    void addResourcePool(@BindResourcePool ResourcePoolModel resourcePool);

    /**
     * Returns 1 for an existing id and 0 otherwise. Engine links are not touched; they are kept in
     * resourcePoolsEngines and resourcePoolsRemoteEngines.
     */
    @SqlUpdate("update resourcePools set name = :name, description = :description, type = :type, active = :active, referenceId = :referenceId, cloudSettings = :cloudSettings where id = :id")
    int updateResourcePool(@BindResourcePool ResourcePoolModel resourcePool);

    /**
     * Leaves the pool's rows in resourcePoolsEngines and resourcePoolsRemoteEngines in place;
     * deleteResourcePoolEngines and deleteResourcePoolRemoteEngines remove them.
     */
    @SqlUpdate("delete from resourcePools where id = :id")
    void deleteResourcePool(@Bind("id") String resourcePoolId);



    /**
     * Link table between pools and engines with no primary key or unique constraint, so the same
     * pair can be stored more than once.
     */
    @SqlUpdate("create table resourcePoolsEngines (resourcePoolId varchar(256), engineId varchar(256))")
    void createResourcePoolsEnginesTable();

    /**
     * The index leads with resourcePoolId, so it serves the lookups and deletes filtered by
     * resourcePoolId. The engineId filters do not match its leading column.
     */
    @SqlUpdate("create index resourcePoolsEnginesEngineIdIndex ON resourcePoolsEngines (resourcePoolId, engineId)")
    void createResourcePoolsEnginesEngineIdIndex();

    /**
     * Inserting a pair that already exists adds a second identical row instead of failing.
     */
    @SqlUpdate("insert into resourcePoolsEngines (resourcePoolId, engineId) values (:resourcePoolId, :engineId)")
    void addResourcePoolIdEngineId(@Bind("resourcePoolId") String resourcePoolId, @Bind("engineId") String engineId);

    /**
     * Returning a Set collapses duplicate link rows. An engine linked twice to pool A yields {A}
     * once.
     */
    @SqlQuery("select resourcePoolId from resourcePoolsEngines where engineId = :engineId")
    @MapResultAsBean
    Set<String> getResourcePoolIdsWithEngineIds(@Bind("engineId") String engineId);

    @SqlQuery("select engineId from resourcePoolsEngines where resourcePoolId = :resourcePoolId")
    @MapResultAsBean
    Set<String> getEnginesIdsWithResourcePoolId(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Clears every link of one pool, including duplicates. Replacing a pool's engines means
     * calling this and then addResourcePoolIdEngineId for each engine.
     */
    @SqlUpdate("delete from resourcePoolsEngines where resourcePoolId = :resourcePoolId ")
    void deleteResourcePoolEngines(@Bind("resourcePoolId") String resourcePoolId);

    @SqlUpdate("delete from resourcePoolsEngines where engineId = :engineId ")
    void deleteEngineResourcePools(@Bind("engineId") String engineId);

    /**
     * Same shape as resourcePoolsEngines but kept as a separate table, so an engine can be linked
     * to a pool as local, remote or both, each with its own rows.
     */
    @SqlUpdate("create table resourcePoolsRemoteEngines (resourcePoolId varchar(256), engineId varchar(256))")
    void createResourcePoolsRemoteEnginesTable();

    @SqlUpdate("create index resourcePoolsRemoteEnginesRemoteEngineIdIndex ON resourcePoolsRemoteEngines (resourcePoolId, engineId)")
    void createResourcePoolsRemoteEnginesEngineIdIndex();

    @SqlUpdate("insert into resourcePoolsRemoteEngines (resourcePoolId, engineId) values (:resourcePoolId, :engineId)")
    void addResourcePoolIdRemoteEngineId(@Bind("resourcePoolId") String resourcePoolId, @Bind("engineId") String engineId);

    @SqlQuery("select resourcePoolId from resourcePoolsRemoteEngines where engineId = :engineId")
    @MapResultAsBean
    Set<String> getResourcePoolIdsWithRemoteEngineIds(@Bind("engineId") String engineId);

    /**
     * As with the local links, the Set removes duplicates that the unconstrained table allows.
     */
    @SqlQuery("select engineId from resourcePoolsRemoteEngines where resourcePoolId = :resourcePoolId")
    @MapResultAsBean
    Set<String> getRemoteEnginesIdsWithResourcePoolId(@Bind("resourcePoolId") String resourcePoolId);

    @SqlUpdate("delete from resourcePoolsRemoteEngines where resourcePoolId = :resourcePoolId ")
    void deleteResourcePoolRemoteEngines(@Bind("resourcePoolId") String resourcePoolId);

    /**
     * Needed alongside deleteEngineResourcePools when an engine is removed, because the two link
     * tables are cleared separately.
     */
    @SqlUpdate("delete from resourcePoolsRemoteEngines where engineId = :engineId ")
    void deleteRemoteEngineResourcePools(@Bind("engineId") String engineId);



    /**
     * Lacks jobTimeoutSettings and javaFolder, which the select, insert and update below all use.
     * updateExecutionProfileTable3Mssql and updateExecutionProfileTable6Mssql must run after this.
     */
    @SqlUpdate("create table executionProfiles (id varchar(256) primary key not null, name nvarchar(max), description nvarchar(max), engineAccountUsername nvarchar(max), engineAccountPassword nvarchar(max), engineCommandLineParameters nvarchar(max), workflowParameters nvarchar(max), nuixProfiles  nvarchar(max), additionalFiles nvarchar(max), engineLogFolder nvarchar(max), nuixEngineFolder nvarchar(max), notificationRules nvarchar(max), reference nvarchar(max), referenceVersion nvarchar(max))")
    void createExecutionProfilesTableMssql();

    /**
     * SQLite twin, with the same two missing columns, to be added by
     * updateExecutionProfileTable3Sqlite and updateExecutionProfileTable6Sqlite.
     */
    @SqlUpdate("create table executionProfiles (id varchar(256) primary key not null, name text, description text, engineAccountUsername text, engineAccountPassword text, engineCommandLineParameters text, workflowParameters text, nuixProfiles text, additionalFiles text, engineLogFolder text, nuixEngineFolder text, notificationRules text, reference text, referenceVersion text)")
    void createExecutionProfilesTableSqlite();

    /**
     * notificationRules, nuixEngineFolder, nuixProfiles, additionalFiles, reference and
     * referenceVersion already appear in both create statements. Their alters apply only to tables
     * without them, and otherwise fail as duplicates.
     */
    @SqlUpdate("alter table executionProfiles add notificationRules nvarchar(max)")
    void updateExecutionProfileTable1Mssql();
    @SqlUpdate("alter table executionProfiles add notificationRules text")
    void updateExecutionProfileTable1Sqlite();

    @SqlUpdate("alter table executionProfiles add nuixEngineFolder nvarchar(max)")
    void updateExecutionProfileTable2Mssql();
    @SqlUpdate("alter table executionProfiles add nuixEngineFolder text")
    void updateExecutionProfileTable2Sqlite();

    /**
     * One of the two columns the create statements omit; without it every read and write of
     * execution profiles fails.
     */
    @SqlUpdate("alter table executionProfiles add jobTimeoutSettings nvarchar(max)")
    void updateExecutionProfileTable3Mssql();
    @SqlUpdate("alter table executionProfiles add jobTimeoutSettings text")
    void updateExecutionProfileTable3Sqlite();

    @SqlUpdate("alter table executionProfiles add nuixProfiles nvarchar(max)")
    void updateExecutionProfileTable4Mssql();
    @SqlUpdate("alter table executionProfiles add nuixProfiles text")
    void updateExecutionProfileTable4Sqlite();

    @SqlUpdate("alter table executionProfiles add additionalFiles nvarchar(max)")
    void updateExecutionProfileTable5Mssql();
    @SqlUpdate("alter table executionProfiles add additionalFiles text")
    void updateExecutionProfileTable5Sqlite();


    /**
     * The other column the create statements omit, and it is equally required by
     * getExecutionProfiles, addExecutionProfile and updateExecutionProfile.
     */
    @SqlUpdate("alter table executionProfiles add javaFolder nvarchar(max)")
    void updateExecutionProfileTable6Mssql();
    @SqlUpdate("alter table executionProfiles add javaFolder text")
    void updateExecutionProfileTable6Sqlite();

    @SqlUpdate("alter table executionProfiles add reference nvarchar(max)")
    void updateExecutionProfileTable7Mssql();
    @SqlUpdate("alter table executionProfiles add reference text")
    void updateExecutionProfileTable7Sqlite();

    @SqlUpdate("alter table executionProfiles add referenceVersion nvarchar(max)")
    void updateExecutionProfileTable8Mssql();
    @SqlUpdate("alter table executionProfiles add referenceVersion text")
    void updateExecutionProfileTable8Sqlite();


    /**
     * Only id is selected, so the result is a list of plain strings; the registered
     * ExecutionProfileMapper is not what produces them.
     */
    @SqlQuery("select id from executionProfiles")
    @RegisterMapper(ExecutionProfileMapper.class)
    @MapResultAsBean
    List<String> getExecutionProfileIds();

    /**
     * Selects sixteen columns, matching the insert and update below; engineAccountPassword is read
     * back as stored.
     */
    @SqlQuery("select id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, reference, referenceVersion from executionProfiles")
    @RegisterMapper(ExecutionProfileMapper.class)
    @MapResultAsBean
    List<ExecutionProfileModel> getExecutionProfiles();

    @SqlQuery("select id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, reference, referenceVersion from executionProfiles where id = :id")
    @RegisterMapper(ExecutionProfileMapper.class)
    @MapResultAsBean
    ExecutionProfileModel getExecutionProfile(@Bind("id") String executionProfileId);

    @SqlUpdate("insert into executionProfiles (id, name, description, engineAccountUsername, engineAccountPassword, engineCommandLineParameters, workflowParameters, nuixProfiles, additionalFiles, engineLogFolder, nuixEngineFolder, javaFolder, notificationRules, jobTimeoutSettings, reference, referenceVersion) values (:id, :name, :description, :engineAccountUsername, :engineAccountPassword, :engineCommandLineParameters, :workflowParameters, :nuixProfiles, :additionalFiles, :engineLogFolder, :nuixEngineFolder, :javaFolder, :notificationRules, :jobTimeoutSettings, :reference, :referenceVersion)")
    void addExecutionProfile(@BindExecutionProfile ExecutionProfileModel executionProfile);

    /**
     * Overwrites all fifteen non-key columns and returns 0 if the id is unknown.
     */
    @SqlUpdate("update executionProfiles set name = :name, description = :description, engineAccountUsername = :engineAccountUsername, engineAccountPassword = :engineAccountPassword, engineCommandLineParameters = :engineCommandLineParameters, workflowParameters = :workflowParameters, nuixProfiles = :nuixProfiles, additionalFiles = :additionalFiles, engineLogFolder = :engineLogFolder, nuixEngineFolder = :nuixEngineFolder, javaFolder = :javaFolder, notificationRules = :notificationRules, jobTimeoutSettings = :jobTimeoutSettings, reference = :reference, referenceVersion = :referenceVersion where id = :id")
    int updateExecutionProfile(@BindExecutionProfile ExecutionProfileModel executionProfile);

    @SqlUpdate("delete from executionProfiles where id = :id")
    void deleteExecutionProfile(@Bind("id") String executionProfileId);


    /**
     * rule is bracket-quoted here. SQLite also reads square brackets as identifier quotes, so the
     * shared select, insert and update with [rule] work on both databases.
     */
    @SqlUpdate("create table notificationRules (id varchar(256) primary key not null, ruleType varchar(256), [rule] nvarchar(max))")
    void createNotificationRulesTableMssql();

    /**
     * Declares rule without brackets; SQLite accepts it, and the bracketed form used by the
     * queries names the same column.
     */
    @SqlUpdate("create table notificationRules (id varchar(256) primary key not null, ruleType varchar(256), rule text)")
    void createNotificationRulesTableSqlite();

    @SqlQuery("select id, ruleType, [rule] from notificationRules")
    @RegisterMapper(NotificationRuleMapper.class)
    @MapResultAsBean
    List<NotificationRule> getNotificationRules();

    @SqlQuery("select id, ruleType, [rule] from notificationRules where id = :id")
    @RegisterMapper(NotificationRuleMapper.class)
    @MapResultAsBean
    NotificationRule getNotificationRule(@Bind("id") String notificationRuleId);

    @SqlUpdate("insert into notificationRules (id, ruleType, [rule]) values (:id, :ruleType, :rule)")
    void addNotificationRule(@BindNotificationRule NotificationRule notificationRule);

    /**
     * ruleType and rule are both replaced; 0 is returned when no rule has the id.
     */
    @SqlUpdate("update notificationRules set ruleType = :ruleType, [rule] = :rule where id = :id")
    int updateNotificationRule(@BindNotificationRule NotificationRule notificationRule);

    @SqlUpdate("delete from notificationRules where id = :id")
    void deleteNotificationRule(@Bind("id") String notificationRuleId);


    /**
     * Each licence is an id with a details text blob; what details holds is left to
     * SelmevikLicenceMapper and BindSelmevikLicence.
     */
    @SqlUpdate("create table selmevikLicence (id varchar(256) primary key not null, details nvarchar(max))")
    void createSelmevikLicenceTableMssql();

    @SqlUpdate("create table selmevikLicence (id varchar(256) primary key not null, details text)")
    void createSelmevikLicenceTableSqlite();

    @SqlQuery("select id, details from selmevikLicence")
    @RegisterMapper(SelmevikLicenceMapper.class)
    @MapResultAsBean
    List<SelmevikLicenceModel> getSelmevikLicences();

    @SqlUpdate("insert into selmevikLicence (id, details) values (:id, :details)")
    void addSelmevikLicence(@BindSelmevikLicence SelmevikLicenceModel selmevikLicence);

    /**
     * Only details changes. The returned count tells an update of an existing licence (1) from an
     * unknown id (0).
     */
    @SqlUpdate("update selmevikLicence set details = :details where id = :id")
    int updateSelmevikLicence(@BindSelmevikLicence SelmevikLicenceModel selmevikLicence);

    @SqlUpdate("delete from selmevikLicence where id = :id")
    void deleteSelmevikLicence(@Bind("id") String id);



    /**
     * On SQL Server, numeric without precision is numeric(18,0): whole numbers of up to 18 digits,
     * which a long timestamp fits.
     */
    @SqlUpdate("create table selmevikSession (id varchar(256) primary key not null, details nvarchar(max), timestamp numeric)")
    void createSelmevikSessionTableMssql();

    /**
     * SQLite gives "numeral" NUMERIC affinity, since the type name contains none of INT, CHAR,
     * CLOB, TEXT, BLOB, REAL, FLOA or DOUB. Integer timestamps are therefore stored and compared
     * as numbers.
     */
    @SqlUpdate("create table selmevikSession (id varchar(256) primary key not null, details text, timestamp numeral)")
    void createSelmevikSessionTableSqlite();

    /**
     * Only for a table created without timestamp. Rows existing before the alter get null there,
     * and both the older-than count and delete match null.
     */
    @SqlUpdate("alter table selmevikSession add timestamp numeric")
    void updateSelmevikSessionTable1Mssql();
    @SqlUpdate("alter table selmevikSession add timestamp numeral")
    void updateSelmevikSessionTable1Sqlite();

    /**
     * The index backs the timestamp range predicate used by the older-than count and delete, so
     * pruning does not scan the whole table.
     */
    @SqlUpdate("create index selmevikSessionTimestampIndex ON selmevikSession (timestamp)")
    void createSelmevikSessionTableTimestampIndex();

    @SqlQuery("select id from selmevikSession")
    @MapResultAsBean
    List<String> getSelmevikSessionEventsIds();

    /**
     * timestamp is not selected, so EventInfoMapper builds each EventInfo from id and details
     * alone.
     */
    @SqlQuery("select id, details from selmevikSession")
    @RegisterMapper(EventInfoMapper.class)
    @MapResultAsBean
    List<EventInfo> getSelmevikSessionEvents();

    @SqlUpdate("insert into selmevikSession (id, details, timestamp) values (:id, :details, :timestamp)")
    void addSelmevikSessionEvent(@BindEventInfo EventInfo eventInfo);

    /**
     * timestamp is left as inserted, so updating an event never changes which older-than cutoff
     * removes it.
     */
    @SqlUpdate("update selmevikSession set details = :details where id = :id")
    int updateSelmevikSessionEvent(@BindEventInfo EventInfo eventInfo);

    @SqlUpdate("delete from selmevikSession where id = :id")
    void deleteSelmevikSessionEvent(@Bind("id") String id);

    /**
     * Strictly older only: a row whose timestamp equals the cutoff is kept, and a row with a null
     * timestamp always matches. With cutoff 1000, timestamps 999 and null match, while 1000 and
     * 1001 do not. It uses the same predicate as deleteSelmevikSessionEventsOlderThan, so the count
     * equals what that delete would remove if nothing is written in between.
     */
    @SqlQuery("select count(id) from selmevikSession where :timestamp > timestamp OR timestamp IS NULL")
    long countSelmevikSessionEventsOlderThan(@Bind("timestamp") long timestamp);

    /**
     * The method is void and does not report how many rows went. Call
     * countSelmevikSessionEventsOlderThan with the same cutoff first when that number is needed.
     */
    @SqlUpdate("delete from selmevikSession where :timestamp > timestamp OR timestamp IS NULL")
    void deleteSelmevikSessionEventsOlderThan(@Bind("timestamp") long timestamp);




    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table eccProfiles (id varchar(256) primary key not null, name nvarchar(max), description nvarchar(max), serverUrl nvarchar(max), username nvarchar(max), password nvarchar(max), adSettings nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table eccProfiles (id varchar(256) primary key not null, name text, description text, serverUrl text, username text, password text, adSettings text)")
    })
    void createEccProfilesTable();

    @SqlQuery("select id from eccProfiles")
    @MapResultAsBean
    List<String> getEccProfileIds();

    /**
     * Reads whitelistedCertFingerprints, which the create statement lacks, so
     * updateEccProfileTable1 must have run on the table before this, the insert or the update.
     */
    @SqlQuery("select id, name, description, serverUrl, username, password, whitelistedCertFingerprints, adSettings from eccProfiles")
    @RegisterMapper(EccProfileMapper.class)
    @MapResultAsBean
    List<EccProfileModel> getEccProfiles();

    @SqlUpdate("insert into eccProfiles (id, name, description, serverUrl, username, password, whitelistedCertFingerprints, adSettings) values (:id, :name, :description, :serverUrl, :username, :password, :whitelistedCertFingerprints, :adSettings)")
    void addEccProfile(@BindEccProfile EccProfileModel eccProfile);

    /**
     * All columns but id are replaced from the model, password included; 0 is returned for an
     * unknown id.
     */
    @SqlUpdate("update eccProfiles set name = :name, description = :description, serverUrl = :serverUrl, username = :username, password = :password, whitelistedCertFingerprints = :whitelistedCertFingerprints, adSettings = :adSettings where id = :id")
    int updateEccProfile(@BindEccProfile EccProfileModel eccProfile);

    @SqlUpdate("delete from eccProfiles where id = :id")
    void deleteEccProfile(@Bind("id") String id);

    /**
     * Adds the column the ECC queries need but the create statement omits; DriverSqlLocator picks
     * the nvarchar(max) or text form.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table eccProfiles add whitelistedCertFingerprints nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table eccProfiles add whitelistedCertFingerprints text")
    })
    void updateEccProfileTable1();

    /**
     * adSettings is already in the create statement, so this alter only applies to a table made
     * without it. On a table that has it, the database refuses a duplicate column.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table eccProfiles add adSettings nvarchar(max)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table eccProfiles add adSettings text")
    })
    void updateEccProfileTable2();


    /**
     * collections has no primary key; id is only indexed by createCollectionIdIndex. Nothing stops
     * two rows with the same id.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "create table collections (id varchar(256), collectionType text, collection text)"),
            @Query(type = SqlType.MSSQL, query = "create table collections (id varchar(256), collectionType nvarchar(max), collection nvarchar(max))")
    })
    void createCollectionsTable();

    @SqlUpdate("create index collectionIdIndex ON collections (id)")
    void createCollectionIdIndex();

    /**
     * Returns every row, including any that share an id, as separate Collection objects.
     */
    @SqlQuery("select id, collectionType, collection from collections")
    @RegisterMapper(CollectionMapper.class)
    List<Collection> getCollections();

    @SqlQuery("select id from collections where id =''")
    int checkCollectionTable();

    /**
     * Returns 1 for the inserted row. Calling it twice with the same id leaves two rows, since the
     * table does not enforce uniqueness.
     */
    @SqlUpdate("insert into collections (id, collectionType, collection) values (:id, :collectionType, :collection)")
    int addCollection(@BindCollection Collection collection);

    /**
     * Updates every row carrying that id, so the count can exceed 1 when ids repeat. It is 0 when
     * the id is absent.
     */
    @SqlUpdate("update collections set collectionType = :collectionType, collection = :collection where id = :id")
    int updateCollection(@BindCollection Collection collection);

    /**
     * Removes all rows with the id, duplicates included.
     */
    @SqlUpdate("delete from collections where id = :collectionId")
    void deleteCollection(@Bind("collectionId") String collectionId);

    @SqlQuery
    @RegisterMapper(LogColumnMetadataMapper.class)
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "PRAGMA table_info(collections)"),
            @Query(type = SqlType.MSSQL, query = "select [COLUMN_NAME] as 'name', [DATA_TYPE] as 'type' from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME='collections'")
    })
    List<LogColumnMetadata> getCollectionColumnMetadata();

    /**
     * Uses select * instead of a fixed column list, so the statement runs against whatever columns
     * the table currently has; updateCollectionsTableV2 reads the old rows with it.
     */
    @SqlQuery("select * from collections")
    @RegisterMapper(CollectionMapper.class)
    List<Collection> getMigrateCollections();

    /**
     * Deletes the table and every row in it; updateCollectionsTableV2 reads the rows out first.
     */
    @SqlUpdate("drop table collections")
    void dropCollectionsTable();

    /**
     * Rebuilds collections with the current layout and keeps its rows. It reads all rows, drops
     * the table, creates it again through DriverSqlLocator, recreates the id index and inserts
     * each row back. No transaction is opened here, so atomicity depends on the caller's handle.
     */
    default void updateCollectionsTableV2() {
        List<Collection> collections = getMigrateCollections();
        // The read has to come first: after the drop, the rows exist only in the collections list.
        // If a later step throws, this method does not write them back.
        dropCollectionsTable();
        createCollectionsTable();
        // The index is dropped along with the table, so it must be created again before the rows
        // return.
        createCollectionIdIndex();

        // Re-inserts in the order getMigrateCollections returned them. Three rows read give three
        // addCollection calls, and rows that shared an id stay duplicated.
        for (Collection collection: collections) {
            addCollection(collection);
        }
    }

    /**
     * Same id-without-key shape as collections: ids are indexed but not unique, so templates with
     * equal ids can coexist.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "create table collectionTemplates (id varchar(256), collectionType text, template text)"),
            @Query(type = SqlType.MSSQL, query = "create table collectionTemplates (id varchar(256), collectionType nvarchar(max), template nvarchar(max))")
    })
    void createCollectionTemplatesTable();

    @SqlUpdate("create index collectionTemplateIdIndex ON collectionTemplates (id)")
    void createCollectionTemplateIdIndex();

    @SqlQuery("select id, collectionType, template from collectionTemplates")
    @RegisterMapper(CollectionTemplateMapper.class)
    List<CollectionTemplate> getCollectionTemplates();

    /**
     * The Set drops repeated ids, so two templates sharing id T give {T} once.
     */
    @SqlQuery("select id from collectionTemplates")
    Set<String> getCollectionTemplateIds();

    @SqlUpdate("insert into collectionTemplates (id, collectionType, template) values (:id, :collectionType, :template)")
    int addCollectionTemplate(@BindCollectionTemplate CollectionTemplate collectionTemplate);

    /**
     * Updates every template with that id and returns how many there were.
     */
    @SqlUpdate("update collectionTemplates set collectionType = :collectionType, template = :template where id = :id")
    int updateCollectionTemplate(@BindCollectionTemplate CollectionTemplate collectionTemplate);

    @SqlUpdate("delete from collectionTemplates where id = :collectionTemplateId")
    void deleteCollectionTemplate(@Bind("collectionTemplateId") String collectionTemplateId);

    /**
     * Same shape as collections, with an indexed but not unique id, under its own mapper and
     * table.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "create table purviewCollections (id varchar(256), collectionType text, collection text)"),
            @Query(type = SqlType.MSSQL, query = "create table purviewCollections (id varchar(256), collectionType nvarchar(max), collection nvarchar(max))")
    })
    void createPurviewCollectionsTable();

    @SqlUpdate("create index purviewCollectionIdIndex ON purviewCollections (id)")
    void createPurviewCollectionIdIndex();

    @SqlQuery("select id, collectionType, collection from purviewCollections")
    @RegisterMapper(PurviewCollectionMapper.class)
    List<PurviewCollection> getPurviewCollections();

    @SqlQuery("select id from purviewCollections")
    @MapResultAsBean
    List<String> getPurviewCollectionIds();

    @SqlUpdate("insert into purviewCollections (id, collectionType, collection) values (:id, :collectionType, :collection)")
    int addPurviewCollection(@BindPurviewCollection PurviewCollection purviewCollection);

    /**
     * The count can exceed 1 when purview collection ids repeat, since the table has no key.
     */
    @SqlUpdate("update purviewCollections set collectionType = :collectionType, collection = :collection where id = :id")
    int updatePurviewCollection(@BindPurviewCollection PurviewCollection purviewCollection);

    @SqlUpdate("delete from purviewCollections where id = :collectionId")
    void deletePurviewCollection(@Bind("collectionId") String collectionId);


    /**
     * Same layout as selmevikSession: id, details blob and a numeric timestamp that the older-than
     * count and delete compare against.
     */
    @SqlUpdate("create table selmevikUtilization (id varchar(256) primary key not null, details nvarchar(max), timestamp numeric)")
    void createSelmevikUtilizationTableMssql();

    /**
     * SQLite gives "numeral" NUMERIC affinity, the same as in the session table, so timestamps
     * compare as numbers.
     */
    @SqlUpdate("create table selmevikUtilization (id varchar(256) primary key not null, details text, timestamp numeral)")
    void createSelmevikUtilizationTableSqlite();

    @SqlUpdate("alter table selmevikUtilization add timestamp numeric")
    void updateSelmevikUtilizationTable1Mssql();
    @SqlUpdate("alter table selmevikUtilization add timestamp numeral")
    void updateSelmevikUtilizationTable1Sqlite();

    @SqlUpdate("create index selmevikUtilizationTimestampIndex ON selmevikUtilization (timestamp)")
    void createSelmevikUtilizationTableTimestampIndex();

    /**
     * Only ids are selected; the list holds plain strings and does not go through
     * UtilizationRecordsMapper.
     */
    @SqlQuery("select id from selmevikUtilization")
    @RegisterMapper(UtilizationRecordsMapper.class)
    @MapResultAsBean
    List<String> getSelmevikUtilizationRecordIds();

    /**
     * timestamp is not selected, so UtilizationRecordsMapper builds records from id and details
     * only.
     */
    @SqlQuery("select id, details from selmevikUtilization")
    @RegisterMapper(UtilizationRecordsMapper.class)
    @MapResultAsBean
    List<UtilizationRecords> getSelmevikUtilizationRecords();

    /**
     * The only write of timestamp for utilization rows; a null here makes the row match every
     * older-than cutoff.
     */
    @SqlUpdate("insert into selmevikUtilization (id, details, timestamp) values (:id, :details, :timestamp)")
    void addSelmevikUtilizationRecords(@BindUtilizationRecords UtilizationRecords utilizationRecords);

    @SqlUpdate("delete from selmevikUtilization where id = :id")
    void deleteSelmevikUtilizationRecords(@Bind("id") String id);

    /**
     * Strictly older, plus nulls. With cutoff 5000, rows stamped 4999 and null are counted, while
     * 5000 and 5001 are not. It uses the same predicate as
     * deleteSelmevikUtilizationEventsOlderThan.
     */
    @SqlQuery("select count(id) from selmevikUtilization where :timestamp > timestamp OR timestamp IS NULL")
    long countSelmevikUtilizationEventsOlderThan(@Bind("timestamp") long timestamp);

    /**
     * void, so it returns no count. Count with the same cutoff first when the number removed
     * matters.
     */
    @SqlUpdate("delete from selmevikUtilization where :timestamp > timestamp OR timestamp IS NULL")
    void deleteSelmevikUtilizationEventsOlderThan(@Bind("timestamp") long timestamp);


    /**
     * One JSON-like text blob per repository keyed by id; DataRepositoryMapper and
     * BindDataRepository decide its content.
     */
    @SqlUpdate("create table dataRepositories (id varchar(256) primary key not null, repository nvarchar(max))")
    void createDataRepositoriesTableMssql();

    @SqlUpdate("create table dataRepositories (id varchar(256) primary key not null, repository text)")
    void createDataRepositoriesTableSqlite();

    @SqlQuery("select id, repository from dataRepositories")
    @RegisterMapper(DataRepositoryMapper.class)
    @MapResultAsBean
    List<DataRepository> getDataRepositories();

    @SqlQuery("select id, repository from dataRepositories where id = :id")
    @RegisterMapper(DataRepositoryMapper.class)
    @MapResultAsBean
    DataRepository getDataRepository(@Bind("id") String dataRepositoryId);

    @SqlUpdate("insert into dataRepositories (id, repository) values (:id, :repository)")
    void addDataRepository(@BindDataRepository DataRepository dataRepository);

    /**
     * Replaces the repository blob and returns 0 when the id is unknown.
     */
    @SqlUpdate("update dataRepositories set repository = :repository where id = :id")
    int updateDataRepository(@BindDataRepository DataRepository dataRepository);

    @SqlUpdate("delete from dataRepositories where id = :id")
    void deleteDataRepository(@Bind("id") String dataRepositoryId);


    /**
     * matterId sits beside the dataset blob so datasets can be filtered by matter without reading
     * the blob; createDatasetsMatterIdIndex indexes it.
     */
    @SqlUpdate("create table datasets (id varchar(256) primary key not null, matterId varchar(256), dataset nvarchar(max))")
    void createDatasetsTableMssql();

    @SqlUpdate("create table datasets (id varchar(256) primary key not null, matterId varchar(256), dataset text)")
    void createDatasetsTableSqlite();

    @SqlUpdate("create index datasetsMatterIdIndex ON datasets (matterId)")
    void createDatasetsMatterIdIndex();

    @SqlQuery("select id, matterId, dataset from datasets")
    @RegisterMapper(DatasetMapper.class)
    @MapResultAsBean
    List<Dataset> getDatasets();

    @SqlQuery("select id from datasets")
    @RegisterMapper(DatasetMapper.class)
    @MapResultAsBean
    List<String> getDatasetIds();

    /**
     * Served by datasetsMatterIdIndex; returns an empty list when the matter has no datasets.
     */
    @SqlQuery("select id, matterId, dataset from datasets where matterId = :matterId")
    @RegisterMapper(DatasetMapper.class)
    @MapResultAsBean
    List<Dataset> getMatterDatasets(@Bind("matterId") String matterId);

    @SqlQuery("select id, matterId, dataset from datasets where id = :id")
    @RegisterMapper(DatasetMapper.class)
    @MapResultAsBean
    Dataset getDataset(@Bind("id") String datasetId);

    @SqlUpdate("insert into datasets (id, matterId, dataset) values (:id, :matterId, :dataset)")
    void addDataset(@BindDataset Dataset dataset);

    /**
     * Only the dataset blob changes. matterId stays as inserted, so moving a dataset to another
     * matter is not possible through this method.
     */
    @SqlUpdate("update datasets set dataset = :dataset where id = :id")
    int updateDataset(@BindDataset Dataset dataset);

    /**
     * Deletes by dataset id only; other datasets of the same matter stay.
     */
    @SqlUpdate("delete from datasets where id = :id")
    void deleteDataset(@Bind("id") String datasetId);



    /**
     * [user] is bracket-quoted because user is reserved in SQL Server. userServiceId is
     * nvarchar(256) here but varchar(256) in the SQLite form.
     */
    @SqlUpdate("create table users (id varchar(256) primary key not null, userServiceId nvarchar(256), platform nvarchar(max), [user] nvarchar(max))")
    void createUsersTableMssql();

    @SqlUpdate("create table users (id varchar(256) primary key not null, userServiceId varchar(256), platform text, [user] text)")
    void createUsersTableSqlite();

    @SqlQuery("select id from users")
    Set<String> getUserIds();

    /**
     * The Set gives each distinct userServiceId once, whatever the number of users per service.
     */
    @SqlQuery("select userServiceId from users")
    Set<String> getUser_UserServiceIds();

    @SqlQuery("select id, userServiceId, platform, [user] from users")
    @RegisterMapper(UserMapper.class)
    @MapResultAsBean
    List<UserAccount> getUsers();

    /**
     * Overload of getUsers restricted to one user service; served by userUserServiceIdIndex.
     */
    @SqlQuery("select id, userServiceId, platform, [user] from users where userServiceId = :userServiceId")
    @RegisterMapper(UserMapper.class)
    @MapResultAsBean
    List<UserAccount> getUsers(@Bind("userServiceId") String userServiceId);

    @SqlQuery("select id from users where userServiceId = :userServiceId")
    Set<String> getUserIds(@Bind("userServiceId") String userServiceId);

    @SqlQuery("select id, userServiceId, platform, [user] from users where id = :id")
    @RegisterMapper(UserMapper.class)
    @MapResultAsBean
    UserAccount getUser(@Bind("id") String userId);

    @SqlUpdate("insert into users (id, userServiceId, platform, [user]) values (:id, :userServiceId, :platform, :user)")
    void addUser(@BindUser UserAccount user);

    @SqlBatch("insert into users (id, userServiceId, platform, [user]) values (:id, :userServiceId, :platform, :user)")
    @BatchChunkSize(256)
    int[] addUsers(@BindUser List<UserAccount> users);

    /**
     * Only the [user] blob changes. id, userServiceId and platform keep their inserted values.
     */
    @SqlUpdate("update users set [user] = :user where id = :id")
    int updateUser(@BindUser UserAccount user);

    @SqlUpdate("delete from users where id = :id")
    void deleteUser(@Bind("id") String userId);

    /**
     * Removes every user belonging to one service. Computers of that service are cleared
     * separately by deleteUserServiceComputers.
     */
    @SqlUpdate("delete from users where userServiceId = :userServiceId")
    void deleteUserServiceUsers(@Bind("userServiceId") String userServiceId);

    /**
     * Empties the table without dropping it.
     */
    @SqlUpdate("delete from users")
    void deleteAllUsers();

    /**
     * Both create statements already include userServiceId, so this only applies to a table made
     * without it. userUserServiceIdIndex needs the column to exist.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table users add userServiceId nvarchar(256)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table users add userServiceId varchar(256)")})
    void updateUsersTableV2();

    @SqlUpdate("create index userUserServiceIdIndex ON users (userServiceId)")
    void createUserUserServiceIdIndex();


    /**
     * [computer] is bracket-quoted in the DDL while the queries below use plain computer; both
     * name the same column.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "create table computers (id varchar(256) primary key not null, userServiceId nvarchar(256), platform nvarchar(max), [computer] nvarchar(max))"),
            @Query(type = SqlType.SQL_LITE, query = "create table computers (id varchar(256) primary key not null, userServiceId varchar(256), platform text, [computer] text)")
    })
    void createComputersTable();

    @SqlQuery("select id from computers")
    Set<String> getComputerIds();

    @SqlQuery("select userServiceId from computers")
    Set<String> getComputer_UserServiceIds();

    /**
     * Each distinct platform value appears once in the Set.
     */
    @SqlQuery("select platform from computers")
    Set<String> getComputer_Platforms();

    @SqlQuery("select id, userServiceId, platform, computer from computers")
    @RegisterMapper(ComputerMapper.class)
    @MapResultAsBean
    List<ComputerModel> getComputers();

    /**
     * The enum parameter is bound to :platform and compared with the stored text. Served by
     * computerPlatformIndex.
     */
    @SqlQuery("select id, userServiceId, platform, computer from computers where platform = :platform")
    @RegisterMapper(ComputerMapper.class)
    @MapResultAsBean
    List<ComputerModel> getComputers(@Bind("platform") ComputerPlatform computerPlatform);

    @SqlQuery("select id, userServiceId, platform, computer from computers where userServiceId = :userServiceId")
    @RegisterMapper(ComputerMapper.class)
    @MapResultAsBean
    List<ComputerModel> getComputers(@Bind("userServiceId") String userServiceId);

    @SqlQuery("select id from computers where userServiceId = :userServiceId")
    Set<String> getComputerIds(@Bind("userServiceId") String userServiceId);

    @SqlQuery("select id, userServiceId, platform, computer from computers where id = :id")
    @RegisterMapper(ComputerMapper.class)
    @MapResultAsBean
    ComputerModel getComputer(@Bind("id") String computerId);

    /**
     * A repeated id violates the primary key; userServiceId and platform are fixed from here on.
     */
    @SqlUpdate("insert into computers (id, userServiceId, platform, computer) values (:id, :userServiceId, :platform, :computer)")
    void addComputer(@BindComputer ComputerModel computer);

    /**
     * Only the computer blob is updated; returns 0 for an unknown id.
     */
    @SqlUpdate("update computers set computer = :computer where id = :id")
    int updateComputer(@BindComputer ComputerModel computer);

    @SqlUpdate("delete from computers where id = :id")
    void deleteComputer(@Bind("id") String computerId);

    @SqlUpdate("delete from computers where userServiceId = :userServiceId")
    void deleteUserServiceComputers(@Bind("userServiceId") String userServiceId);

    @SqlUpdate("delete from computers")
    void deleteAllComputers();

    /**
     * Needed only on a computers table made without userServiceId; computerUserServiceIdIndex
     * depends on that column.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.MSSQL, query = "alter table computers add userServiceId nvarchar(256)"),
            @Query(type = SqlType.SQL_LITE, query = "alter table computers add userServiceId varchar(256)")})
    void updateComputersTableV2();

    @SqlUpdate("create index computerUserServiceIdIndex ON computers (userServiceId)")
    void createComputerUserServiceIdIndex();

    @SqlUpdate("create index computerPlatformIndex ON computers (platform)")
    void createComputerPlatformIndex();


    /**
     * Unlike most tables, the SQL Server form uses nvarchar(256) for the id and the type, while
     * SQLite uses varchar(256).
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "create table userServiceConfigurations (id varchar(256) primary key not null, userServiceType varchar(256), config text)"),
            @Query(type = SqlType.MSSQL, query = "create table userServiceConfigurations (id nvarchar(256) primary key not null, userServiceType nvarchar(256), config nvarchar(max))")
    })
    void createUserServicesTable();

    @SqlQuery("select id, userServiceType, config from userServiceConfigurations")
    @RegisterMapper(UserServiceMapper.class)
    @MapResultAsBean
    List<UserService> getUserServices();

    /**
     * The enum argument is bound to :type and compared with userServiceType; an empty list means
     * no service of that type.
     */
    @SqlQuery("select id, userServiceType, config from userServiceConfigurations where userServiceType = :type")
    @RegisterMapper(UserServiceMapper.class)
    @MapResultAsBean
    List<UserService> getUserServices(@Bind("type") UserServiceType userServiceType);

    @SqlUpdate("insert into userServiceConfigurations (id, userServiceType, config) values (:id, :userServiceType, :config)")
    void addUserService(@BindUserService UserService userService);

    /**
     * Replaces both the type and the config; 0 is returned when the id is unknown.
     */
    @SqlUpdate("update userServiceConfigurations set userServiceType = :userServiceType, config = :config where id = :id")
    int updateUserService(@BindUserService UserService userService);

    /**
     * Only the service row goes; its users and computers are removed separately with
     * deleteUserServiceUsers and deleteUserServiceComputers.
     */
    @SqlUpdate("delete from userServiceConfigurations where id = :id")
    void deleteUserService(@Bind("id") String userServiceId);

    /**
     * Each SMTP server is an id plus one smtp blob handled by SmtpServerMapper and BindSmtpServer.
     */
    @SqlUpdate("create table smtpServers (id varchar(256) primary key not null, smtp nvarchar(max))")
    void createSmtpServerTableMssql();

    @SqlUpdate("create table smtpServers (id varchar(256) primary key not null, smtp text)")
    void createSmtpServerTableSqlite();

    @SqlQuery("select id, smtp from smtpServers")
    @RegisterMapper(SmtpServerMapper.class)
    @MapResultAsBean
    List<SmtpServerModel> getSmtpServers();

    @SqlQuery("select id, smtp from smtpServers where id = :id")
    @RegisterMapper(SmtpServerMapper.class)
    @MapResultAsBean
    SmtpServerModel getSmtpServer(@Bind("id") String smtpServerId);

    @SqlUpdate("insert into smtpServers (id, smtp) values (:id, :smtp)")
    void addSmtpServer(@BindSmtpServer SmtpServerModel smtpServer);

    @SqlUpdate("update smtpServers set smtp = :smtp where id = :id")
    int updateSmtpServer(@BindSmtpServer SmtpServerModel smtpServer);

    @SqlUpdate("delete from smtpServers where id = :id")
    void deleteSmtpServer(@Bind("id") String smtpServerId);


    /**
     * [to] is quoted because TO is a reserved word. createdDate and sentDate are bigint, so the
     * date filters compare whole numbers.
     */
    @SqlUpdate("create table smtpEmails (id varchar(256) primary key not null, smtpServerId varchar(256), type nvarchar(max), state nvarchar(max), [to] nvarchar(max), createdDate bigint, sentDate bigint, email nvarchar(max))")
    void createSmtpEmailTableMssql();

    @SqlUpdate("create table smtpEmails (id varchar(256) primary key not null, smtpServerId varchar(256), type text, state text, [to] text, createdDate bigint, sentDate bigint, email text)")
    void createSmtpEmailTableSqlite();

    /**
     * Backs every email query filtered by smtpServerId.
     */
    @SqlUpdate("create index smtpEmailsSmtpServerIdIndex ON smtpEmails (smtpServerId)")
    void createSmtpEmailsSmtpServerIdIndex();

    @SqlQuery("select id from smtpEmails")
    Set<String> getSmtpEmailIds();

    @SqlQuery("select id, smtpServerId, type, state, [to], createdDate, sentDate, email from smtpEmails where id = :id")
    @RegisterMapper(SmtpEmailMapper.class)
    @MapResultAsBean
    SmtpEmailModel getSmtpEmail(@Bind("id") String id);

    /**
     * Each optional filter is written as "(x is null or ...)", so a null beforeDate or afterDate,
     * or a states set whose first bound element is null, matches every row. With afterDate 100 and
     * beforeDate 200, emails created at 100 and 200 are both included, because both ends are
     * inclusive, while 99 and 201 are not.
     */
    @SqlQuery("select id, smtpServerId, type, state, [to], createdDate, sentDate, email from smtpEmails where smtpServerId = :smtpServerId and (:__states_0 is null or state in (<states>)) and (:afterDate is null or createdDate >= :afterDate) and (:beforeDate is null or createdDate \\<= :beforeDate) order by createdDate")
    @RegisterMapper(SmtpEmailMapper.class)
    @MapResultAsBean
    List<SmtpEmailModel> getSmtpEmails(@Bind("smtpServerId") String smtpServerId,
                                @BindIn(value = "states", onEmpty = BindIn.EmptyHandling.NULL) Set<EmailState> states,
                                @Bind("beforeDate") Long beforeDate,
                                @Bind("afterDate") Long afterDate);


    /**
     * Matches exactly one state for one server, oldest first by createdDate.
     */
    @SqlQuery("select id, smtpServerId, type, state, [to], createdDate, sentDate, email from smtpEmails where smtpServerId = :smtpServerId and state = :state order by createdDate")
    @RegisterMapper(SmtpEmailMapper.class)
    @MapResultAsBean
    List<SmtpEmailModel> getSmtpEmails(@Bind("smtpServerId") String smtpServerId, @Bind("state") EmailState states);

    /**
     * Spans all servers, so it returns a given state across every SMTP server, oldest first.
     */
    @SqlQuery("select id, smtpServerId, type, state, [to], createdDate, sentDate, email from smtpEmails where state = :state order by createdDate")
    @RegisterMapper(SmtpEmailMapper.class)
    @MapResultAsBean
    List<SmtpEmailModel> getSmtpEmails(@Bind("state") EmailState states);

    /**
     * Counts with the same filter changeEmailStateFromTo updates, so the two agree when nothing is
     * written in between.
     */
    @SqlQuery("select count(id) from smtpEmails where smtpServerId = :smtpServerId and state = :state")
    int getEmailStateCount(@Bind("smtpServerId") String smtpServerId, @Bind("state") EmailState stateFrom);

    @SqlUpdate("insert into smtpEmails (id, smtpServerId, type, state, [to], createdDate, sentDate, email) values (:id, :smtpServerId, :type, :state, :to, :createdDate, :sentDate, :email)")
    void addSmtpEmail(@BindSmtpEmail SmtpEmailModel smtpEmail);

    /**
     * Sent in batches of at most 256 rows; 300 emails go as 256 then 44, and each element gets its
     * own count in the returned array.
     */
    @SqlBatch("insert into smtpEmails (id, smtpServerId, type, state, [to], createdDate, sentDate, email) values (:id, :smtpServerId, :type, :state, :to, :createdDate, :sentDate, :email)")
    @BatchChunkSize(256)
    int[] addSmtpEmails(@BindSmtpEmail List<SmtpEmailModel> smtpEmails);

    /**
     * type and createdDate stay as inserted, so the ordering by createdDate does not move.
     * smtpServerId can change, which moves the email to another server.
     */
    @SqlUpdate("update smtpEmails set smtpServerId = :smtpServerId, state = :state, [to] = :to, sentDate = :sentDate, email = :email where id = :id")
    int updateSmtpEmail(@BindSmtpEmail SmtpEmailModel smtpEmail);

    /**
     * Moves every email of one server from one state to another in a single statement and returns
     * how many moved. If 5 emails are in stateFrom, all 5 get stateTo and 5 is returned.
     */
    @SqlUpdate("update smtpEmails set state = :stateTo where smtpServerId = :smtpServerId and state = :stateFrom")
    int changeEmailStateFromTo(@Bind("smtpServerId") String smtpServerId,
                           @Bind("stateFrom") EmailState stateFrom,
                           @Bind("stateTo") EmailState stateTo);

    @SqlUpdate("delete from smtpEmails where id = :id")
    void deleteSmtpEmail(@Bind("id") String smtpEmailId);


    /**
     * [key] is quoted because KEY is reserved. The primary key is the (category, key) pair, so one
     * key name can appear once in each category.
     */
    @SqlUpdate("create table settings (category varchar(256), [key] varchar(256), value nvarchar(max), PRIMARY KEY (category, [key]))")
    void createSettingsTableMssql();

    @SqlUpdate("create table settings (category varchar(256), [key] varchar(256), value text, PRIMARY KEY (category, [key]))")
    void createSettingsTableSqlite();

    /**
     * ValueTypeMapper is registered as a column mapper, alongside SettingModelMapper for whole
     * rows.
     */
    @SqlQuery("select category, [key], value from settings")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @RegisterMapper(SettingModelMapper.class)
    List<SettingModel> getSettings();

    /**
     * Returns null when the category and key pair has no row.
     */
    @SqlQuery("select value from settings where category = :category AND [key] = :key")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getCategorySettingKeyValue(@Bind("category") String category, @Bind("key") String key);

    /**
     * Fails on a pair already present, because of the composite primary key.
     */
    @SqlUpdate("insert into settings (category, [key], value) values (:category, :key, :value)")
    void addSetting(@Bind("category") String category, @Bind("key") String key, @Bind("value") String value);

    /**
     * Returns 0 when the pair is absent. A caller can try this first and fall back to addSetting
     * to get insert-or-update behaviour.
     */
    @SqlUpdate("update settings set value = :value where category = :category AND [key] = :key")
    int updateSetting(@Bind("category") String category, @Bind("key") String key, @Bind("value") String value);

    @SqlUpdate("delete from settings where category = :category and [key] = :key")
    void deleteSetting(@Bind("category") String category, @Bind("key") String key);

    /**
     * Removes every key of the category in one statement.
     */
    @SqlUpdate("delete from settings where category = :category")
    void deleteCategorySettings(@Bind("category") String category);


    /**
     * Each key and its secret live in the data text column under the key id, as bound by
     * BindApiKey and read by ApiKeyMapper.
     */
    @SqlUpdate("create table apiKeys (id varchar(256) primary key not null, data nvarchar(max))")
    void createApiKeyTableMssql();

    @SqlUpdate("create table apiKeys (id varchar(256) primary key not null, data text)")
    void createApiKeyTableSqlite();

    @SqlQuery("select id from apiKeys")
    Set<String> getApiKeyIds();

    @SqlQuery("select id, data from apiKeys")
    @RegisterMapper(ApiKeyMapper.class)
    @MapResultAsBean
    List<ApiKeyWithSecret> getApiKeys();

    @SqlQuery("select id, data from apiKeys where id = :id")
    @RegisterMapper(ApiKeyMapper.class)
    @MapResultAsBean
    ApiKeyWithSecret getApiKey(@Bind("id") String id);

    @SqlUpdate("insert into apiKeys (id, data) values (:id, :data)")
    void addApiKey(@BindApiKey ApiKeyWithSecret apiKey);

    /**
     * Replaces the whole data blob; 0 is returned when the id does not exist.
     */
    @SqlUpdate("update apiKeys set data = :data where id = :id")
    int updateApiKey(@BindApiKey ApiKeyWithSecret apiKey);

    @SqlUpdate("delete from apiKeys where id = :id")
    void deleteApiKey(@Bind("id") String id);

    /**
     * Same id-plus-data shape as apiKeys, holding one Webhook per row.
     */
    @SqlUpdate("create table webhookRegistrations (id varchar(256) primary key not null, data nvarchar(max))")
    void createWebhookRegistrationTableMssql();

    @SqlUpdate("create table webhookRegistrations (id varchar(256) primary key not null, data text)")
    void createWebhookRegistrationTableSqlite();

    @SqlQuery("select id from webhookRegistrations")
    Set<String> getWebhookRegistrationIds();

    @SqlQuery("select id, data from webhookRegistrations")
    @RegisterMapper(WebhookRegistrationMapper.class)
    @MapResultAsBean
    List<Webhook> getWebhookRegistrations();

    @SqlQuery("select id, data from webhookRegistrations where id = :id")
    @RegisterMapper(WebhookRegistrationMapper.class)
    @MapResultAsBean
    Webhook getWebhookRegistration(@Bind("id") String id);

    @SqlUpdate("insert into webhookRegistrations (id, data) values (:id, :data)")
    void addWebhookRegistration(@BindWebhookRegistration Webhook webhook);

    /**
     * Replaces the whole data blob; 0 is returned when the webhook id does not exist.
     */
    @SqlUpdate("update webhookRegistrations set data = :data where id = :id")
    int updateWebhookRegistration(@BindWebhookRegistration Webhook webhook);

    @SqlUpdate("delete from webhookRegistrations where id = :id")
    void deleteWebhookRegistration(@Bind("id") String id);

    /**
     * type sits beside the template blob in its own column.
     */
    @SqlUpdate("create table noticeTemplates (id varchar(256) primary key not null, type nvarchar(max), noticeTemplate nvarchar(max))")
    void createNoticeTemplatesTableMssql();

    @SqlUpdate("create table noticeTemplates (id varchar(256) primary key not null, type text, noticeTemplate text)")
    void createNoticeTemplatesTableSqlite();

    @SqlQuery("select id from noticeTemplates")
    List<String> getNoticeTemplateIds();

    @SqlQuery("select id, type, noticeTemplate from noticeTemplates")
    @RegisterMapper(NoticeTemplateMapper.class)
    @MapResultAsBean
    List<NoticeTemplate> getNoticeTemplates();

    @SqlQuery("select id, type, noticeTemplate from noticeTemplates where id = :id")
    @RegisterMapper(NoticeTemplateMapper.class)
    @MapResultAsBean
    NoticeTemplate getNoticeTemplate(@Bind("id") String id);

    @SqlUpdate("insert into noticeTemplates (id, type, noticeTemplate) values (:id, :type, :noticeTemplate)")
    void addNoticeTemplate(@BindNoticeTemplate NoticeTemplate noticeTemplate);

    /**
     * Both type and template content can change; returns 0 for an unknown id.
     */
    @SqlUpdate("update noticeTemplates set type = :type, noticeTemplate = :noticeTemplate where id = :id")
    int updateNoticeTemplate(@BindNoticeTemplate NoticeTemplate noticeTemplate);

    @SqlUpdate("delete from noticeTemplates where id = :id")
    void deleteNoticeTemplate(@Bind("id") String id);


    /**
     * legalHoldId and createdDate sit outside the notice blob so the filters and ordering below
     * can use them; createNoticesLegalHoldIdIndex indexes legalHoldId.
     */
    @SqlUpdate("create table notices (id varchar(256) primary key not null, legalHoldId varchar(256), type nvarchar(max), createdDate bigint, notice nvarchar(max))")
    void createNoticesTableMssql();

    @SqlUpdate("create table notices (id varchar(256) primary key not null, legalHoldId varchar(256), type text, createdDate bigint, notice text)")
    void createNoticesTableSqlite();

    @SqlUpdate("create index noticesLegalHoldIdIndex ON notices (legalHoldId)")
    void createNoticesLegalHoldIdIndex();

    @SqlQuery("select id from notices")
    List<String> getNoticeIds();

    @SqlQuery("select id, legalHoldId, type, createdDate, notice from notices")
    @RegisterMapper(NoticeMapper.class)
    @MapResultAsBean
    List<Notice> getNotices();

    /**
     * All four filters are optional and combine with "and". Null dates and empty sets, under
     * onEmpty NULL, leave a filter off, so getNotices(empty, empty, null, null) returns every
     * notice. With types {A}, one hold id H and afterDate 10, only type-A notices of hold H
     * created at 10 or later come back.
     */
    @SqlQuery("select id, legalHoldId, type, createdDate, notice from notices where (:afterDate is null or createdDate >= :afterDate) and (:beforeDate is null or createdDate \\<= :beforeDate) and (:__types_0 is null or type in (<types>)) and (:__legalHoldIds_0 is null or legalHoldId in (<legalHoldIds>)) order by createdDate")
    @RegisterMapper(NoticeMapper.class)
    @MapResultAsBean
    List<Notice> getNotices(@BindIn(value = "types", onEmpty = BindIn.EmptyHandling.NULL) Set<NoticeType> noticeTypes,
                            @BindIn(value = "legalHoldIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> legalHoldIds,
                            @Bind("beforeDate") Long beforeDate,
                            @Bind("afterDate") Long afterDate);

    @SqlQuery("select id, legalHoldId, type, createdDate, notice from notices where legalHoldId = :legalHoldId order by createdDate")
    @RegisterMapper(NoticeMapper.class)
    @MapResultAsBean
    List<Notice> getLegalHoldNotices(@Bind("legalHoldId") String legalHoldId);

    /**
     * The ids of one hold's notices are what deleteNoticesNoticeEvents needs before the notices
     * themselves are removed.
     */
    @SqlQuery("select id from notices where legalHoldId = :legalHoldId")
    Set<String> getLegalHoldNoticesIds(@Bind("legalHoldId") String legalHoldId);

    @SqlQuery("select id, legalHoldId, type, createdDate, notice from notices where id = :id")
    @RegisterMapper(NoticeMapper.class)
    @MapResultAsBean
    Notice getNotice(@Bind("id") String noticeId);

    @SqlUpdate("insert into notices (id, legalHoldId, type, createdDate, notice) values (:id, :legalHoldId, :type, :createdDate, :notice)")
    void addNotice(@BindNotice Notice notice);

    /**
     * Only the notice blob changes; legalHoldId, type and createdDate stay as inserted.
     */
    @SqlUpdate("update notices set notice = :notice where id = :id")
    int updateNotice(@BindNotice Notice notice);

    @SqlUpdate("delete from notices where id = :id")
    void deleteNotice(@Bind("id") String noticeId);

    /**
     * Deletes the hold's notices but not their rows in noticeEvents or noticeComments, which have
     * their own delete methods.
     */
    @SqlUpdate("delete from notices where legalHoldId = :legalHoldId")
    void deleteLegalHoldNotices(@Bind("legalHoldId") String legalHoldId);


    /**
     * Each notice event links a notice to a user and keeps its lifecycle dates as bigint columns
     * outside the event blob.
     */
    @SqlUpdate("create table noticeEvents (id varchar(256) primary key not null, noticeId varchar(256), userId varchar(256), createdDate bigint, sentDate bigint, lastViewedDate bigint, lastRespondedDate bigint, respondedDate bigint, escalatedDate bigint, event nvarchar(max))")
    void createNoticeEventsTableMssql();

    @SqlUpdate("create table noticeEvents (id varchar(256) primary key not null, noticeId varchar(256), userId varchar(256), createdDate bigint, sentDate bigint, lastViewedDate bigint, lastRespondedDate bigint, respondedDate bigint, escalatedDate bigint, event text)")
    void createNoticeEventsTableSqlite();

    /**
     * The composite index leads with noticeId, so it serves lookups by notice and by notice and
     * user. createNoticeEventsUserIdIndex covers lookups by user alone.
     */
    @SqlUpdate("create index noticeEventsNoticeIdUserIdIndex ON noticeEvents (noticeId, userId)")
    void createNoticeEventsNoticeIdUserIdIndex();

    @SqlUpdate("create index noticeEventsUserIdIndex ON noticeEvents (userId)")
    void createNoticeEventsUserIdIndex();


    @SqlQuery("select id from noticeEvents")
    List<String> getNoticeEventIds();

    /**
     * distinct in the query and the Set both ensure each user id appears once.
     */
    @SqlQuery("select distinct userId from noticeEvents")
    Set<String> getNoticeEventUserIds();

    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where id = :id")
    @RegisterMapper(NoticeEventMapper.class)
    @MapResultAsBean
    NoticeEvent getNoticeNoticeEvent(@Bind("id") String id);

    @SqlQuery("select id from noticeEvents where noticeId = :noticeId")
    Set<String> getNoticeNoticeEventIds(@Bind("noticeId") String noticeId);

    /**
     * Ordered by sentDate ascending. SQL Server and SQLite both sort nulls first, so events not
     * yet sent come before sent ones.
     */
    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where noticeId = :noticeId order by sentDate")
    @RegisterMapper(NoticeEventMapper.class)
    @MapResultAsBean
    List<NoticeEvent> getNoticeNoticeEvents(@Bind("noticeId") String noticeId);

    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where noticeId = :noticeId and userId = :userId order by sentDate")
    @RegisterMapper(NoticeEventMapper.class)
    @MapResultAsBean
    List<NoticeEvent> getUserNoticeEvents(@Bind("noticeId") String noticeId, @Bind("userId") String userId);

    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where userId = :userId order by sentDate")
    @RegisterMapper(NoticeEventMapper.class)
    @MapResultAsBean
    List<NoticeEvent> getUserNoticeEvents(@Bind("userId") String userId);

    /**
     * A null noticeId or an empty userIds set, under onEmpty NULL, switches off that filter.
     * getNoticeEvents(null, empty) returns every notice event ordered by sentDate.
     */
    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where (:noticeId is null or noticeId = :noticeId) and (:__userIds_0 is null or userId in (<userIds>)) order by sentDate")
    @RegisterMapper(NoticeEventMapper.class)
    @MapResultAsBean
    List<NoticeEvent> getNoticeEvents(@Bind("noticeId") String noticeId, @BindIn(value = "userIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> userIds);

    @SqlQuery("select id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event from noticeEvents where id = :id")
    @RegisterMapper(NoticeEventMapper.class)
    @MapResultAsBean
    NoticeEvent getNoticeEvent(@Bind("id") String id);

    @SqlUpdate("insert into noticeEvents (id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event) values (:id, :noticeId, :userId, :createdDate, :sentDate, :lastViewedDate, :lastRespondedDate, :respondedDate, :escalatedDate, :event)")
    void addNoticeEvent(@BindNoticeEvent NoticeEvent noticeEvent);

    /**
     * Batched in chunks of 256, with one returned count per event; a duplicate id fails its chunk.
     */
    @SqlBatch("insert into noticeEvents (id, noticeId, userId, createdDate, sentDate, lastViewedDate, lastRespondedDate, respondedDate, escalatedDate, event) values (:id, :noticeId, :userId, :createdDate, :sentDate, :lastViewedDate, :lastRespondedDate, :respondedDate, :escalatedDate, :event)")
    @BatchChunkSize(256)
    int[] addNoticeEvents(@BindNoticeEvent List<NoticeEvent> noticeEvents);

    /**
     * noticeId, userId and createdDate are not updated; only the dates after creation and the
     * event blob change.
     */
    @SqlUpdate("update noticeEvents set sentDate = :sentDate, lastViewedDate = :lastViewedDate, lastRespondedDate = :lastRespondedDate, respondedDate = :respondedDate, escalatedDate = :escalatedDate, event = :event where id = :id")
    int updateNoticeEvent(@BindNoticeEvent NoticeEvent noticeEvent);

    @SqlUpdate("delete from noticeEvents where id = :id")
    void deleteNoticeEvent(@Bind("id") String noticeEventId);

    /**
     * Clears one notice's events but leaves their comments, which deleteNoticeEventsComments
     * removes per notice event id.
     */
    @SqlUpdate("delete from noticeEvents where noticeId = :noticeId")
    void deleteNoticesNoticeEvents(@Bind("noticeId") String noticeId);

    @SqlUpdate("delete from noticeEvents where noticeId = :noticeId and userId = :userId")
    void deleteNoticeUsersNoticeEvents(@Bind("noticeId") String noticeId, @Bind("userId") String userId);


    /**
     * Comments hang off a notice event by noticeEventId, which
     * createNoticeCommentsNoticeEventIdIndex indexes.
     */
    @SqlUpdate("create table noticeComments (id varchar(256) primary key not null, noticeEventId varchar(256), userId varchar(256), createdDate bigint, noticeComment nvarchar(max))")
    void createNoticeCommentsTableMssql();

    @SqlUpdate("create table noticeComments (id varchar(256) primary key not null, noticeEventId varchar(256), userId varchar(256), createdDate bigint, noticeComment text)")
    void createNoticeCommentsTableSqlite();

    @SqlUpdate("create index noticeCommentsNoticeEventIdIndex ON noticeComments (noticeEventId)")
    void createNoticeCommentsNoticeEventIdIndex();

    @SqlQuery("select id from noticeComments")
    List<String> getNoticeCommentIds();

    /**
     * Returns a notice event's comments oldest first by createdDate.
     */
    @SqlQuery("select id, noticeEventId, userId, createdDate, noticeComment from noticeComments where noticeEventId = :noticeEventId order by createdDate")
    @RegisterMapper(NoticeCommentMapper.class)
    @MapResultAsBean
    List<NoticeComment> getNoticeComments(@Bind("noticeEventId") String noticeEventId);

    @SqlQuery("select id, noticeEventId, userId, createdDate, noticeComment from noticeComments where id = :id")
    @RegisterMapper(NoticeCommentMapper.class)
    @MapResultAsBean
    NoticeComment getNoticeComment(@Bind("id") String noticeCommentId);

    @SqlUpdate("insert into noticeComments (id, noticeEventId, userId, createdDate, noticeComment) values (:id, :noticeEventId, :userId, :createdDate, :noticeComment)")
    void addNoticeComment(@BindNoticeComment NoticeComment comment);

    /**
     * Only the comment text changes; the author and createdDate stay fixed.
     */
    @SqlUpdate("update noticeComments set noticeComment = :noticeComment where id = :id")
    int updateNoticeComment(@BindNoticeComment NoticeComment comment);

    @SqlUpdate("delete from noticeComments where id = :id")
    void deleteNoticeComment(@Bind("id") String comment);

    @SqlUpdate("delete from noticeComments where noticeEventId = :noticeEventId")
    void deleteNoticeEventsComments(@Bind("noticeEventId") String noticeEventId);


    /**
     * Links a collection to a legal hold, a collection configuration, a user and optionally a
     * notice event, with the event details in the blob. Four indexes back the per-column lookups
     * below.
     */
    @SqlUpdate("create table collectionEvents (id varchar(256) primary key not null, legalHoldId varchar(256), collectionConfigurationId varchar(256), collectionId varchar(256), userId varchar(256), noticeEventId varchar(256), event nvarchar(max))")
    void createCollectionEventsTableMssql();

    @SqlUpdate("create table collectionEvents (id varchar(256) primary key not null, legalHoldId varchar(256), collectionConfigurationId varchar(256), collectionId varchar(256), userId varchar(256), noticeEventId varchar(256), event text)")
    void createCollectionEventsTableSqlite();

    @SqlUpdate("create index collectionEventsLegalHoldIdIndex ON collectionEvents (legalHoldId)")
    void createCollectionEventsLegalHoldIdIndex();

    @SqlUpdate("create index collectionEventsCollectionIdIndex ON collectionEvents (collectionId)")
    void createCollectionEventsCollectionIdIndex();

    @SqlUpdate("create index collectionEventsUserIdIndex ON collectionEvents (userId)")
    void createCollectionEventsUserIdIndex();

    @SqlUpdate("create index collectionEventsCollectionConfigurationIdIndex ON collectionEvents (collectionConfigurationId)")
    void createCollectionEventsCollectionConfigurationIdIndex();

    /**
     * Each hold id appears once in the Set, however many events it has.
     */
    @SqlQuery("select legalHoldId from collectionEvents")
    Set<String> getCollectionEventLegalHoldIds();

    @SqlQuery("select id, legalHoldId, collectionConfigurationId, collectionId, userId, noticeEventId, event from collectionEvents where legalHoldId = :legalHoldId")
    @RegisterMapper(CollectionEventMapper.class)
    @MapResultAsBean
    List<CollectionEvent> getLegalHoldCollectionEvents(@Bind("legalHoldId") String legalHoldId);

    @SqlQuery("select id, legalHoldId, collectionConfigurationId, collectionId, userId, noticeEventId, event from collectionEvents where collectionConfigurationId = :collectionConfigurationId and userId = :userId")
    @RegisterMapper(CollectionEventMapper.class)
    @MapResultAsBean
    List<CollectionEvent> getUserCollectionConfigurationCollectionEvents(@Bind("collectionConfigurationId") String collectionConfigurationId, @Bind("userId") String userId);

    /**
     * collectionId and userId together are not unique in the table. When several rows match, the
     * first row returned is used, and null when none do.
     */
    @SqlQuery("select id, legalHoldId, collectionConfigurationId, collectionId, userId, noticeEventId, event from collectionEvents where collectionId = :collectionId and userId = :userId")
    @RegisterMapper(CollectionEventMapper.class)
    @MapResultAsBean
    CollectionEvent getCollectionUserCollectionEvent(@Bind("collectionId") String collectionId, @Bind("userId") String userId);

    @SqlQuery("select distinct collectionId from collectionEvents where legalHoldId = :legalHoldId")
    Set<String> getLegalHoldCollectionIds(@Bind("legalHoldId") String legalHoldId);

    /**
     * There is no distinct here, but the Set still yields each user id once.
     */
    @SqlQuery("select userId from collectionEvents where collectionId = :collectionId")
    Set<String> getLegalHoldCollectionUserIds(@Bind("collectionId") String collectionId);

    @SqlQuery("select distinct collectionId from collectionEvents where legalHoldId = :legalHoldId and userId in (<userIds>)")
    Set<String> getLegalHoldUserCollectionIds(@Bind("legalHoldId") String legalHoldId, @BindIn("userIds") Set<String> userIds);

    @SqlQuery("select distinct collectionId from collectionEvents where collectionConfigurationId = :collectionConfigurationId")
    Set<String> getCollectionConfigurationCollectionIds(@Bind("collectionConfigurationId") String collectionConfigurationId);

    @SqlUpdate("insert into collectionEvents (id, legalHoldId, collectionConfigurationId, collectionId, userId, noticeEventId, event) values (:id, :legalHoldId, :collectionConfigurationId, :collectionId, :userId, :noticeEventId, :event)")
    void addCollectionEvent(@BindCollectionEvent CollectionEvent collectionEvent);

    /**
     * Batched in chunks of at most 256 rows, with one count per event returned.
     */
    @SqlBatch("insert into collectionEvents (id, legalHoldId, collectionConfigurationId, collectionId, userId, noticeEventId, event) values (:id, :legalHoldId, :collectionConfigurationId, :collectionId, :userId, :noticeEventId, :event)")
    @BatchChunkSize(256)
    int[] addCollectionEvents(@BindCollectionEvent List<CollectionEvent> collectionEvents);

    /**
     * Only the event blob changes. The method is void, so an update of an unknown id goes
     * unnoticed.
     */
    @SqlUpdate("update collectionEvents set event = :event where id = :id")
    void updateCollectionEvent(@BindCollectionEvent CollectionEvent collectionEvent);

    @SqlUpdate("delete from collectionEvents where legalHoldId = :legalHoldId")
    void deleteLegalHoldCollectionEvents(@Bind("legalHoldId") String legalHoldId);

    /**
     * Removes a single user's collection events within one hold and leaves the other users' events
     * alone.
     */
    @SqlUpdate("delete from collectionEvents where legalHoldId = :legalHoldId and userId = :userId")
    void deleteLegalHoldUserCollectionEvents(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId);

    @SqlUpdate("delete from collectionEvents where collectionId = :collectionId")
    void deleteCollectionCollectionEvents(@Bind("collectionId") String collectionId);


    /**
     * clientId, matterId, state and createdDate are kept as columns beside the blob so
     * getLegalHolds can filter on them.
     */
    @SqlUpdate("create table legalHolds (id varchar(256) primary key not null, clientId varchar(256), matterId varchar(256), state nvarchar(max), createdDate bigint, legalHold nvarchar(max))")
    void createLegalHoldsTableMssql();

    @SqlUpdate("create table legalHolds (id varchar(256) primary key not null, clientId varchar(256), matterId varchar(256), state text, createdDate bigint, legalHold text)")
    void createLegalHoldsTableSqlite();

    @SqlQuery("select id from legalHolds")
    Set<String> getLegalHoldIds();

    /**
     * Three optional in-filters combined with "and"; an empty set, under onEmpty NULL, disables
     * its filter. With legalHoldIds empty, clientIds {C} and matterIds {M1, M2}, only holds of
     * client C in matter M1 or M2 come back.
     */
    @SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds where (:__legalHoldIds_0 is null or id in (<legalHoldIds>)) and (:__clientIds_0 is null or clientId in (<clientIds>)) and (:__matterIds_0 is null or matterId in (<matterIds>))")
    @RegisterMapper(LegalHoldMapper.class)
    @MapResultAsBean
    List<LegalHold> getLegalHolds(@BindIn(value = "legalHoldIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> legalHoldIds,
                                  @BindIn(value = "clientIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> clientIds,
                                  @BindIn(value = "matterIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> matterIds);

    @SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds")
    @RegisterMapper(LegalHoldMapper.class)
    @MapResultAsBean
    List<LegalHold> getLegalHolds();

    @SqlQuery("select id, clientId, matterId, state, createdDate, legalHold from legalHolds where id = :id")
    @RegisterMapper(LegalHoldMapper.class)
    @MapResultAsBean
    LegalHold getLegalHold(@Bind("id") String legalHoldId);

    @SqlUpdate("insert into legalHolds (id, clientId, matterId, state, createdDate, legalHold) values (:id, :clientId, :matterId, :state, :createdDate, :legalHold)")
    void addLegalHold(@BindLegalHold LegalHold legalHold);

    /**
     * clientId, matterId and createdDate are fixed at insert; only state and the blob change.
     */
    @SqlUpdate("update legalHolds set state = :state, legalHold = :legalHold where id = :id")
    int updateLegalHold(@BindLegalHold LegalHold legalHold);

    /**
     * Deletes just the hold row. Its notices, participations and collection events go through
     * deleteLegalHoldNotices, deleteLegalHoldParticipations and deleteLegalHoldCollectionEvents.
     */
    @SqlUpdate("delete from legalHolds where id = :id")
    void deleteLegalHold(@Bind("id") String id);


    /**
     * The primary key (legalHoldId, userId, role) lets one user hold several roles in the same
     * hold, one row per role.
     */
    @SqlUpdate("create table legalHoldParticipations (legalHoldId varchar(256), userId varchar(256), role varchar(256), participation nvarchar(max),  primary key (legalHoldId, userId, role))")
    void createLegalHoldParticipationsTableMssql();

    @SqlUpdate("create table legalHoldParticipations (legalHoldId varchar(256), userId varchar(256), role varchar(256), participation text, primary key (legalHoldId, userId, role))")
    void createLegalHoldParticipationsTableSqlite();

    /**
     * These two indexes back the lookups by hold and role and by user and role; the primary key
     * covers lookups by hold and user.
     */
    @SqlUpdate("create index legalHoldParticipationsLegalHoldIdRoleIndex ON legalHoldParticipations (legalHoldId, role)")
    void createLegalHoldParticipationsLegalHoldIdRoleIndex();

    @SqlUpdate("create index legalHoldParticipationsUserIdRoleIndex ON legalHoldParticipations (userId, role)")
    void createLegalHoldParticipationsUserIdRoleIndex();

    @SqlQuery("select legalHoldId from legalHoldParticipations")
    Set<String> getLegalHoldParticipationLegalHoldIds();

    /**
     * All three key columns are given, so at most one row matches; the result is null when none
     * does.
     */
    @SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId and role = :role")
    @RegisterMapper(LegalHoldParticipationMapper.class)
    @MapResultAsBean
    LegalHoldParticipation getUserLegalHoldParticipation(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId, @Bind("role") LegalHoldRole role);

    @SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId")
    @RegisterMapper(LegalHoldParticipationMapper.class)
    @MapResultAsBean
    List<LegalHoldParticipation> getUserLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId);

    /**
     * Lists a user's participations in one role across all holds.
     */
    @SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where userId = :userId and role = :role")
    @RegisterMapper(LegalHoldParticipationMapper.class)
    @MapResultAsBean
    List<LegalHoldParticipation> getUserLegalHoldParticipations(@Bind("userId") String userId, @Bind("role") LegalHoldRole role);

    @SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId and role = :role")
    @RegisterMapper(LegalHoldParticipationMapper.class)
    @MapResultAsBean
    List<LegalHoldParticipation> getLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId, @Bind("role") LegalHoldRole role);

    @SqlQuery("select legalHoldId, userId, role, participation from legalHoldParticipations where legalHoldId = :legalHoldId")
    @RegisterMapper(LegalHoldParticipationMapper.class)
    @MapResultAsBean
    List<LegalHoldParticipation> getLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId);

    /**
     * User ids of one role within a hold; each appears once because of the primary key.
     */
    @SqlQuery("select userId from legalHoldParticipations where legalHoldId = :legalHoldId and role = :role")
    Set<String> getLegalHoldParticipationUserIds(@Bind("legalHoldId") String legalHoldId, @Bind("role") LegalHoldRole role);

    @SqlUpdate("insert into legalHoldParticipations (legalHoldId, userId, role, participation) values (:legalHoldId, :userId, :role, :participation)")
    void addLegalHoldParticipation(@BindLegalHoldParticipation LegalHoldParticipation legalHoldParticipation);

    /**
     * A participation whose (hold, user, role) triple already exists violates the primary key and
     * fails its chunk of up to 256.
     */
    @SqlBatch("insert into legalHoldParticipations (legalHoldId, userId, role, participation) values (:legalHoldId, :userId, :role, :participation)")
    @BatchChunkSize(256)
    int[] addLegalHoldParticipations(@BindLegalHoldParticipation List<LegalHoldParticipation> legalHoldParticipations);

    /**
     * Identifies the row by all three key columns; the count is 0 when that triple is not stored.
     */
    @SqlUpdate("update legalHoldParticipations set participation = :participation where legalHoldId = :legalHoldId and userId = :userId and role = :role")
    int updateLegalHoldParticipation(@BindLegalHoldParticipation LegalHoldParticipation legalHoldParticipation);

    @SqlUpdate("delete from legalHoldParticipations where legalHoldId = :legalHoldId and userId = :userId and role = :role")
    void deleteLegalHoldParticipation(@Bind("legalHoldId") String legalHoldId, @Bind("userId") String userId, @Bind("role") LegalHoldRole role);

    /**
     * Removes every participation of the hold, in all roles.
     */
    @SqlUpdate("delete from legalHoldParticipations where legalHoldId = :legalHoldId")
    void deleteLegalHoldParticipations(@Bind("legalHoldId") String legalHoldId);

    /**
     * The SQL Server form uses nvarchar(256) for the id, and library stores the whole library as
     * one text blob.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "create table fileLibraries (id varchar(256) primary key not null, library text)"),
            @Query(type = SqlType.MSSQL, query = "create table fileLibraries (id nvarchar(256) primary key not null, library nvarchar(max))")
    })
    void createFileLibraryTable();

    @SqlUpdate("create index fileLibraryIdIndex on fileLibraries (id)")
    void createFileLibraryIdIndex();

    @SqlQuery("select id, library from fileLibraries")
    @RegisterMapper(FileLibraryMapper.class)
    @MapResultAsBean
    List<FileLibrary> getFileLibraries();

    @SqlUpdate("insert into fileLibraries (id, library) values (:id, :library)")
    void addFileLibrary(@BindFileLibrary FileLibrary library);

    /**
     * Replaces the library blob; returns 0 for an unknown id.
     */
    @SqlUpdate("update fileLibraries set library = :library where id = :id")
    int updateFileLibrary(@BindFileLibrary FileLibrary library);

    @SqlUpdate("delete from fileLibraries where id = :id")
    void deleteFileLibrary(@Bind("id") String id);

    /**
     * The primary key (id, libraryId) lets the same file id appear in several libraries. Updates
     * and deletes must therefore give both columns.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(type = SqlType.SQL_LITE, query = "create table fileLibraryFiles (id varchar(256) not null, libraryId varchar(256) not null, fileData text, primary key (id, libraryId))"),
            @Query(type = SqlType.MSSQL, query = "create table fileLibraryFiles (id nvarchar(256) not null, libraryId varchar(256) not null, fileData nvarchar(max), primary key (id, libraryId))")
    })
    void createFileLibraryFilesTable();

    @SqlUpdate("create index libraryFileLibraryIdIndex on fileLibraryFiles (libraryId)")
    void createLibraryFileLibraryIdIndex();

    @SqlUpdate("create index libraryFileIdIndex on fileLibraryFiles (id)")
    void createLibraryFileIdIndex();

    @SqlQuery("select id, libraryId, fileData from fileLibraryFiles")
    @RegisterMapper(FileLibraryFileMapper.class)
    @MapResultAsBean
    List<FileLibraryFile> getFileLibraryFiles();

    /**
     * Uses libraryFileLibraryIdIndex; returns an empty list for a library with no files.
     */
    @SqlQuery("select id, libraryId, fileData from fileLibraryFiles where libraryId = :libraryId")
    @RegisterMapper(FileLibraryFileMapper.class)
    @MapResultAsBean
    List<FileLibraryFile> getFilesForFileLibrary(@Bind("libraryId") String libraryId);

    @SqlUpdate("insert into fileLibraryFiles (id, libraryId, fileData) values (:id, :libraryId, :fileData)")
    void addFileLibraryFile(@BindFileLibraryFile FileLibraryFile file);

    /**
     * Matches on both id and libraryId, so a file id shared by two libraries is updated in only
     * the named one.
     */
    @SqlUpdate("update fileLibraryFiles set fileData = :fileData where id = :id and libraryId = :libraryId")
    int updateFileLibraryFile(@BindFileLibraryFile FileLibraryFile file);

    /**
     * Like the update, it needs both id and libraryId and removes at most one row.
     */
    @SqlUpdate("delete from fileLibraryFiles where id = :id and libraryId = :libraryId")
    void deleteFileLibraryFile(@Bind("id") String id, @Bind("libraryId") String libraryId);

}
