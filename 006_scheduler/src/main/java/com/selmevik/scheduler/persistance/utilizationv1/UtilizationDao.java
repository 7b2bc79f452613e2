package com.selmevik.scheduler.persistance.utilizationv1;

import com.selmevik.automate.utils.persistance.ValueTypeMapper;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchMimeTypesUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.CaseUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ClientUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.EngineUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.JobParametersUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.JobUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.MatterUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.MimeTypeUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ResourcePoolUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ServerUtilizationModel;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

@SuppressWarnings("UnusedDeclaration")
public interface UtilizationDao {

    /*
                                            DAO Endpoint
     */

    /**
     * Checks the connection
     *
     * @return 1. Primarily used to check the connection
     * between the application and the database server
     */
    @SqlQuery("select 1")
    int checkConnection();

    /*
 ************************************************************************************************************
                                            client Table

     ************************************************************************************************************
     */
    @SqlUpdate("drop table client;")
    void deleteClientsTable();

    /**
     * SQL Server form. The id is varchar(256) because SQL Server cannot use nvarchar(max) as a key
     * column. Free-text fields use nvarchar(max) so they can hold Unicode text of any length.
     * clientIsActive is bit, and getClients(Boolean) compares against it.
     */
    @Deprecated
    @SqlUpdate("create table client (clientId varchar(256) primary key not null, clientName nvarchar(max), clientDescription nvarchar(max), clientIsActive bit)")
    void createClientsTableMssql();

    /**
     * SQLite form of the client table. Its columns must match the SQL Server statement so the same
     * insert, update and select strings work on both. bit is accepted as a type name and stores 0
     * or 1.
     */
    @Deprecated
    @SqlUpdate("create table client (clientId varchar(256) primary key not null, clientName text, clientDescription text, clientIsActive bit)")
    void createClientsTableSqlite();

    /**
     * Creates a client.
     *
     * @param client client to be added to client table
     */
    @Deprecated
    @SqlUpdate("insert into client (clientId, clientName, clientDescription, clientIsActive) values (:clientId, :clientName, :clientDescription, :clientIsActive)")
    void addClient(@BindBean ClientUtilizationModel client);

    /**
     * Removes the client with specified Id from client table.
     *
     * @param clientId client which needs to be removed from table.
     */
    @Deprecated
    @SqlUpdate("delete from client where clientId = :clientId")
    void removeClient(@Bind("clientId") String clientId);

    /**
     * Updates the client to the client list
     *
     * @param client client to be updated in table
     */
    @Deprecated
    @SqlUpdate("update client set clientName = :clientName, clientDescription = :clientDescription, clientIsActive = :clientIsActive where clientId = :clientId")
    int updateClient(@BindBean ClientUtilizationModel client);

    /**
     * Retrieves the details of client
     *
     * @param clientId Id of the client whose details need to be fetched
     * @return All of the details stored in database of the required client
     */
    @SqlQuery("select clientId, clientName, clientDescription, clientIsActive from client where clientId = :clientId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    ClientUtilizationModel getClient(@Bind("clientId") String clientId);

    /**
     * Lists all the clients stored in the database
     *
     * @return generates list of all clients from database table
     */
    @SqlQuery("select clientId, clientName, clientDescription, clientIsActive from client")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<ClientUtilizationModel> getClients();

    /**
     * This endpoint is used for getting lists of clients which are active or not
     *
     * @param active indicates either active client(true) or not(false)
     * @return generates list of all active/nonActive clients from database table
     */
    @SqlQuery("select clientId, clientName, clientDescription, clientIsActive from client where clientIsActive = :clientIsActive")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<ClientUtilizationModel> getClients(@Bind("clientIsActive") Boolean active);

    /*
     ************************************************************************************************************
                                            matter Table

     ************************************************************************************************************
     */

    @SqlUpdate("drop table matter;")
    void deleteMattersTable();

    /**
     * clientId is a plain column with no foreign key. Nothing stops a matter from naming an absent
     * client, and removeClient leaves that client's matters in place.
     */
    @Deprecated
    @SqlUpdate("create table matter (matterId varchar(256) primary key not null, clientId varchar(256), matterName nvarchar(max), matterDescription nvarchar(max), matterIsActive bit)")
    void createMatterTableMssql();

    /**
     * SQLite form of the matter table, with the same columns and the same unconstrained clientId.
     */
    @Deprecated
    @SqlUpdate("create table matter (matterId varchar(256) primary key not null, clientId varchar(256), matterName text, matterDescription text, matterIsActive bit)")
    void createMatterTableSqlite();

    /**
     * Add a new matter to the matter list
     *
     * @param matter matter to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into matter (matterId, clientId, matterName , matterDescription, matterIsActive) values (:matterId, :clientId, :matterName, :matterDescription, :matterIsActive)")
    void addMatter(@BindBean MatterUtilizationModel matter);

    /**
     * Removes the matter of specified Id from the matter list
     *
     * @param matterId matter to be removed from the database
     */

    @Deprecated
    @SqlUpdate("delete from matter where matterId = :matterId")
    void removeMatter(@Bind("matterId") String matterId);

    /**
     * Updates the matter of specified Id
     *
     * @param matter matter to be updated in the database
     */
    @Deprecated
    @SqlUpdate("update matter set clientId = :clientId, matterName = :matterName, matterDescription = :matterDescription, matterIsActive = :matterIsActive where matterId = :matterId")
    int updateMatter(@BindBean MatterUtilizationModel matter);

    /**
     * Retrieves all matters in the database
     *
     * @return a list of all the matters present in the table
     */
    @SqlQuery("select matterId, clientId, matterName , matterDescription, matterIsActive from matter")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<MatterUtilizationModel> getMatters();

    /**
     * Retrieves all the matters under specified Id
     *
     * @param clientId the id of the client under which the matters needs to be retrieved
     * @return a list of all the matters under the specified id.
     */
    @SqlQuery("select matterId, clientId, matterName , matterDescription, matterIsActive from matter where clientId= :clientId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<MatterUtilizationModel> getMatters(@Bind("clientId") String clientId);

    /**
     * Retrieves specifies matters under a specified Id
     *
     * @param clientId        the id of the client under which the matters needs to be retrieved
     * @param matterIsActive flag indicates whether matters needs to be retrieved are active or not
     * @return list of active/nonActive matters which needs to be retrieved
     */
    @SqlQuery("select matterId, clientId, matterName , matterDescription, matterIsActive from matter where clientId= :clientId AND matterIsActive = :matterIsActive")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<MatterUtilizationModel> getMatters(@Bind("clientId") String clientId, @Bind("matterIsActive") Boolean matterIsActive);

    /*
     ************************************************************************************************************
                                            caseInfo Table

     ************************************************************************************************************
     */

    @SqlUpdate("drop table caseInfo;")
    void deleteCaseInfoTable();

    /**
     * The table is named caseInfo, not case. All statements for it, including the drop, use that
     * name.
     */
    @Deprecated
    @SqlUpdate("create table caseInfo (caseId varchar(256) primary key not null,  caseName nvarchar(max), caseLocation nvarchar(max), caseDescription nvarchar(max))")
    void createCaseTableMssql();

    /**
     * SQLite form of caseInfo, with text in place of nvarchar(max).
     */
    @Deprecated
    @SqlUpdate("create table caseInfo (caseId varchar(256) primary key not null,  caseName text, caseLocation text, caseDescription text)")
    void createCaseTableSqlite();

    /**
     * Adds new case to the database
     *
     * @param caseInfo case to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into caseInfo (caseId, caseName, caseLocation, caseDescription) values (:caseId, :caseName, :caseLocation, :caseDescription)")
    void addCase(@BindBean CaseUtilizationModel caseInfo);

    /**
     * Removes the case of specified Id from the database
     *
     * @param caseId case to be removed from the database
     */
    @Deprecated
    @SqlUpdate("delete from caseInfo where caseId = :caseId")
    void removeCase(@Bind("caseId") String caseId);

    /**
     * Updates the case of specified Id
     *
     * @param caseInfo case to be updated in the database
     */
    @Deprecated
    @SqlUpdate("update caseInfo set caseName = :caseName, caseLocation = :caseLocation, caseDescription = :caseDescription where caseId = :caseId")
    int updateCase(@BindBean CaseUtilizationModel caseInfo);

    /**
     * Retrieves all the cases from the database
     *
     * @return all the cases present in the database
     */
    @SqlQuery("select caseId, caseName, caseLocation, caseDescription from caseInfo")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<CaseUtilizationModel> getCases();


    /*
     ************************************************************************************************************
                                    batch Table

     ************************************************************************************************************
     */

    @SqlUpdate("drop table batch;")
    void deleteBatchTable();

    /**
     * batchNextEventEpoch is not created here. addBatch, updateBatch and every getBatches/getBatch
     * query name it, so updateBatchTable1 must run after this before any of them work. SQL Server
     * cannot use nvarchar(max) in a key, so ids are varchar(256). Epoch columns are bigint so
     * values beyond the 32-bit range fit.
     */
    @Deprecated
    @SqlUpdate("create table batch (batchId varchar(256) primary key not null, batchType nvarchar(max), jobId varchar(256), caseId varchar(256), batchStartEpoch bigint, batchEndEpoch bigint, licenseType nvarchar(max), licenseWorkersCount int, nuixVersion nvarchar(max))")
    void createBatchTableMssql();

    /**
     * Same columns as the SQL Server statement, with text in place of nvarchar(max).
     * updateBatchTable1 is still needed afterwards, because this also omits batchNextEventEpoch.
     */
    @Deprecated
    @SqlUpdate("create table batch (batchId varchar(256) primary key not null, batchType text, jobId varchar(256), caseId varchar(256), batchStartEpoch bigint, batchEndEpoch bigint, licenseType text, licenseWorkersCount int, nuixVersion text)")
    void createBatchTableSqlite();

    /**
     * Retrieves the ids of all batches present in the database
     *
     * @return a list of the ids of all batches in the database
     */
    @SqlQuery("select batchId from batch")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<String> getBatchesId();

    /**
     * Adds the field 'batchNextEventEpoch' to a batch table that doesn't have it yet
     */
    @Deprecated
    @SqlUpdate("alter table batch add batchNextEventEpoch bigint")
    void updateBatchTable1();

    /**
     * Adds a new batch to the database
     *
     * @param batch to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into batch (batchId, batchType, jobId, caseId, batchStartEpoch, batchEndEpoch, batchNextEventEpoch, licenseType, licenseWorkersCount, nuixVersion) values (:batchId, :batchType, :jobId, :caseId, :batchStartEpoch, :batchEndEpoch, :batchNextEventEpoch, :licenseType, :licenseWorkersCount, :nuixVersion )")
    void addBatch(@BindBean BatchUtilizationModel batch);

    /**
     * Removes a particular batch from the database
     *
     * @param batchId to be removed from the database
     */
    @Deprecated
    @SqlUpdate("delete from batch where batchId = :batchId")
    void removeBatch(@Bind("batchId") String batchId);

    /**
     * Updates the batch information in the database
     *
     * @param batch to be updated in the database
     */
    @Deprecated
    @SqlUpdate("update batch set batchId = :batchId, batchType = :batchType, jobId = :jobId, caseId = :caseId, batchStartEpoch = :batchStartEpoch, batchEndEpoch = :batchEndEpoch, batchNextEventEpoch = :batchNextEventEpoch, licenseType = :licenseType, licenseWorkersCount = :licenseWorkersCount, nuixVersion = :nuixVersion where batchId = :batchId")
    void updateBatch(@BindBean BatchUtilizationModel batch);

    /**
     * Retrieves information of batches under specific caseId
     *
     * @param caseId whose batch information needs to be retrieved
     * @return generates list of batches under specified caseId
     */
    @SqlQuery("select batchId, batchType, jobId, caseId, batchStartEpoch, batchEndEpoch, batchNextEventEpoch, licenseType, licenseWorkersCount, nuixVersion from batch where caseId = :caseId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<BatchUtilizationModel> getBatches(@Bind("caseId") String caseId);

    /**
     * Retrieves information of batches which overlap the specified period
     *
     * @param afterEpoch  Batch end epoch should be greater than or equal to this epoch
     * @param beforeEpoch Batch start epoch should be less than or equal to this epoch
     * @return generates list of batches overlapping the specified period
     */
    @SqlQuery("select batchId, batchType, jobId, caseId, batchStartEpoch, batchEndEpoch, batchNextEventEpoch, licenseType, licenseWorkersCount, nuixVersion from batch where batchEndEpoch >= :afterEpoch AND batchStartEpoch <= :beforeEpoch")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<BatchUtilizationModel> getBatches(@Bind("afterEpoch") Long afterEpoch, @Bind("beforeEpoch") Long beforeEpoch);

    /**
     * Retrieves all the batches from the database
     *
     * @return generates a list of all the batches present in the database
     */
    @SqlQuery("select batchId, batchType, jobId, caseId, batchStartEpoch, batchEndEpoch, batchNextEventEpoch, licenseType, licenseWorkersCount, nuixVersion from batch")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<BatchUtilizationModel> getBatches();

    /**
     * Retrieves a particular batch under specified batchId
     *
     * @param batchId batch which needs to be retrieved from the database
     * @return generates the batch stored in the database in the specified batchId
     */
    @SqlQuery("select batchId, batchType, jobId, caseId, batchStartEpoch, batchEndEpoch, batchNextEventEpoch, licenseType, licenseWorkersCount, nuixVersion from batch where batchId = :batchId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    BatchUtilizationModel getBatch(@Bind("batchId") String batchId);

    /*
     ************************************************************************************************************
                                    Job information

     ************************************************************************************************************
     */

    @SqlUpdate("drop table jobParameters;")
    void deleteJobParametersTable();

    /**
     * One value per parameter name per job. Adding an existing (jobId, parameterName) pair fails
     * on the key, so existing pairs go through updateJobParameter. parameterName is varchar(256)
     * rather than nvarchar(max) because it is part of the key.
     */
    @Deprecated
    @SqlUpdate("create table jobParameters (jobId varchar(256), parameterName varchar(256), parameterValue nvarchar(max), PRIMARY KEY (jobId, parameterName))")
    void createJobParametersTableMssql();

    /**
     * SQLite form of the jobParameters table. Same composite key, with text for the value column.
     */
    @Deprecated
    @SqlUpdate("create table jobParameters (jobId varchar(256), parameterName varchar(256), parameterValue text, PRIMARY KEY (jobId, parameterName))")
    void createJobParametersTableSqlite();

    /**
     * Retrieves all the parameter names of jobs
     *
     * @return generates a list of all the parameter names of jobs
     */
    @SqlQuery("select DISTINCT parameterName from jobParameters")
    List<String> getParameterNames();

    /**
     * Retrieves all the parameter details of the job from the database
     *
     * @return generates a list of all the parameters of the job from the database
     */
    @SqlQuery("select jobId, parameterName, parameterValue from jobParameters")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<JobParametersUtilizationModel> getJobParameters();

    /**
     * Adds a new parameter of job to the database
     *
     * @param jobParameter parameter to be added to the database of jobs
     */
    @Deprecated
    @SqlUpdate("insert into jobParameters (jobId, parameterName, parameterValue) values (:jobId, :parameterName, :parameterValue)")
    void addJobParameter(@BindBean JobParametersUtilizationModel jobParameter);

    /**
     * Updates the parameter of a job
     *
     * @param jobParameter parameter of a job to be updated in the database
     */
    @Deprecated
    @SqlUpdate("update jobParameters set parameterValue = :parameterValue where jobId = :jobId and parameterName = :parameterName")
    int updateJobParameter(@BindBean JobParametersUtilizationModel jobParameter);

    /*
     ************************************************************************************************************
                                    Batch File information

     ************************************************************************************************************
     */

    @SqlUpdate("drop table mimeType;")
    void deleteMimeTypeTable();

    /**
     * mimeTypeId is the key. Adding an existing id fails, so existing ids go through
     * updateMimeType. batchInfo rows refer to this id with no foreign key.
     */
    @Deprecated
    @SqlUpdate("create table mimeType (mimeTypeId varchar(256) primary key not null, fileType nvarchar(max), fileKind nvarchar(max), filePreferredExtension nvarchar(max))")
    void createMimeTypeTableMssql();

    /**
     * SQLite form of the mimeType table.
     */
    @Deprecated
    @SqlUpdate("create table mimeType (mimeTypeId varchar(256) primary key not null, fileType text, fileKind text, filePreferredExtension text)")
    void createMimeTypeTableSqlite();

    /**
     * Adds a new information of mimetype to the database
     *
     * @param mimeType detail of file to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into mimeType (mimeTypeId, fileType, fileKind, filePreferredExtension ) values (:mimeTypeId, :fileType, :fileKind, :filePreferredExtension )")
    void addMimeType(@BindBean MimeTypeUtilizationModel mimeType);

    /**
     * Updates the details of MimeType
     *
     * @param mimeType detail of file to be updated in the database
     */
    @Deprecated
    @SqlUpdate("update mimeType set fileType = :fileType, fileKind = :fileKind, filePreferredExtension = :filePreferredExtension where mimeTypeId = :mimeTypeId")
    int updateMimeType(@BindBean MimeTypeUtilizationModel mimeType);

    /**
     * Retrieves all the details of MimeTypes stored in the database
     *
     * @return generates a list of all the details of MimeTypes stored in the database
     */
    @SqlQuery("select mimeTypeId, fileType, fileKind, filePreferredExtension  from mimeType")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<MimeTypeUtilizationModel> getMimeTypes();

    /**
     * The drop statements have no "if exists", so each fails when its table is absent.
     */
    @SqlUpdate("drop table batchInfo;")
    void deleteBatchInfoTable();

    /**
     * Unlike the other tables, this one has a single create statement for both databases. It uses
     * only varchar(256) and bigint, which SQL Server and SQLite both accept. The composite key
     * allows one row per (mimeTypeId, batchId) pair, so adding the same mime type twice for a
     * batch fails on the key. The key lists mimeTypeId first, so a lookup by batchId alone
     * (getBatchesInfo, removeBatchesInfo) does not use the key's leading column.
     */
    @Deprecated
    @SqlUpdate("create table batchInfo (batchId varchar(256), mimeTypeId varchar(256), itemsCount bigint, pagesCount bigint, physicalCount bigint, physicalSize bigint, auditedCount bigint, auditedSize bigint, primary key (mimeTypeId, batchId))")
    void createBatchInfoTable();

    /**
     * Add a new batchinfo to the database
     *
     * @param batchInfo information of a batch which needs to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into batchInfo (batchId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize) values (:batchId, :mimeTypeId, :itemsCount, :pagesCount, :physicalCount, :physicalSize, :auditedCount, :auditedSize)")
    void addBatchInfo(@BindBean BatchMimeTypesUtilizationModel batchInfo);

    /**
     * Removes a particular information of a batch from the database
     *
     * @param batchId indicates the batch whose information needs to be removed from the database
     */
    @Deprecated
    @SqlUpdate("delete from batchInfo where batchId = :batchId")
    void removeBatchesInfo(@Bind("batchId") String batchId);

    /**
     * Retrieves all the details of a batch stored in the database
     *
     * @param batchId indicates the batch whose details needs to be retrieved
     * @return generates a list of all details of a specific batch stored in the database
     */
    @SqlQuery("select batchId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize from batchInfo where batchId= :batchId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<BatchMimeTypesUtilizationModel> getBatchesInfo(@Bind("batchId") String batchId);

    /**
     * Retrieves all the information of all the batches stored in the database
     *
     * @return generates a list of all the information of all the batches stored in the database
     */
    @SqlQuery("select batchId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize from batchInfo")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<BatchMimeTypesUtilizationModel> getBatchesInfo();


    /**
     * Retrieves ids of all the batches whose information stored in the database
     *
     * @return gnerates a list of the ids of all batches present in the database
     */
    @SqlQuery("select batchId from batchInfo")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<String> getBatcheInfosId();

    /**
     * Retrieves the information of a specific batch
     *
     * @param batchId indicates the batch whose information needs to be retrieved from the database
     * @param mimeTypeId indicates the MimeType of the batch whose information needs to be retrieved from the database
     * @return generates the information of a specific batch
     */

    @SqlQuery("select batchId, mimeTypeId, itemsCount, pagesCount, physicalCount, physicalSize, auditedCount, auditedSize from batchInfo where batchId= :batchId AND mimeTypeId = :mimeTypeId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    BatchMimeTypesUtilizationModel getBatchInfo(@Bind("batchId") String batchId, @Bind("mimeTypeId") String mimeTypeId);


    /*
     ************************************************************************************************************
                                    job Information

     ************************************************************************************************************
     */

    @SqlUpdate("drop table job;")

    void deleteJobTable();

    /**
     * resourcePoolId is already in this statement, so running updateJobTable1 on a table created
     * here fails with a duplicate column. serverId, engineId and the four version columns are not
     * created here. getJobs and getJob select all of them, so both queries fail until
     * updateJobTable2 through updateJobTable7Mssql have run.
     */
    @Deprecated
    @SqlUpdate("create table job (jobId varchar(256) primary key not null, jobName nvarchar(max), matterId varchar(256), resourcePoolId varchar(256), jobPriority nvarchar(max), jobSubmittedBy nvarchar(512), jobSubmittedEpoch bigint, jobStartEpoch bigint, jobEndEpoch bigint, libraryWorkflowId varchar(256), jobExecutionState nvarchar(max), jobPercentageComplete real, jobIsConfidential bit, jobHasErrors bit, jobHasWarnings bit)")
    void createJobTableMssql();

    /**
     * This must stay column-for-column in step with the SQL Server statement above, with text in
     * place of nvarchar(max). jobSubmittedBy keeps nvarchar(512) because SQLite accepts any type
     * name. A name containing CHAR gets text affinity, and the length is not enforced.
     * resourcePoolId is already present and the later job columns are missing, as in the SQL
     * Server variant.
     */
    @Deprecated
    @SqlUpdate("create table job (jobId varchar(256) primary key not null, jobName text, matterId varchar(256), resourcePoolId varchar(256), jobPriority text, jobSubmittedBy nvarchar(512), jobSubmittedEpoch bigint, jobStartEpoch bigint, jobEndEpoch bigint, libraryWorkflowId varchar(256), jobExecutionState text, jobPercentageComplete real, jobIsConfidential bit, jobHasErrors bit, jobHasWarnings bit)")
    void createJobTableSqlite();

    /**
     * Retrieves the Ids of all jobs present in the database
     *
     * @return generates a list of ids of all job present in the database
     */
    @SqlQuery("select jobId from job")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<String> getJobIds();

    /**
     * This is needed to update job table with resourcePoolId
     */
    @Deprecated
    @SqlUpdate("alter table job add resourcePoolId varchar(256)")
    void updateJobTable1();

    /**
     * This is needed to update job table with serverId
     */
    @Deprecated
    @SqlUpdate("alter table job add serverId varchar(256)")
    void updateJobTable2();

    /**
     * This is needed to update job table with engineId
     */
    @Deprecated
    @SqlUpdate("alter table job add engineId varchar(256)")
    void updateJobTable3();

    /**
     * Column additions that declare free text come in a SQL Server and a SQLite form, differing
     * only in nvarchar(max) versus text. "add" without "column" is accepted by both databases,
     * which is why the varchar/bigint additions (updateJobTable1-3, updateBatchTable1) need only
     * one form. Each alter fails if the column already exists, so each must run once per table.
     */
    @Deprecated
    @SqlUpdate("alter table job add jobSchedulerVersion nvarchar(max)")
    void updateJobTable4Mssql();

    /**
     * SQLite form of updateJobTable4Mssql. Only one of the pair may run against a given database.
     */
    @Deprecated
    @SqlUpdate("alter table job add jobSchedulerVersion text")
    void updateJobTable4Sqlite();

    /**
     * Adds jobEngineServerVersion, which getJobs, getJob and updateJobVersions read or write.
     */
    @Deprecated
    @SqlUpdate("alter table job add jobEngineServerVersion nvarchar(max)")
    void updateJobTable5Mssql();

    /**
     * SQLite form of updateJobTable5Mssql.
     */
    @Deprecated
    @SqlUpdate("alter table job add jobEngineServerVersion text")
    void updateJobTable5Sqlite();

    /**
     * Adds jobEngineWorkflowVersion, which getJobs, getJob and updateJobVersions read or write.
     */
    @Deprecated
    @SqlUpdate("alter table job add jobEngineWorkflowVersion nvarchar(max)")
    void updateJobTable6Mssql();

    /**
     * SQLite form of updateJobTable6Mssql.
     */
    @Deprecated
    @SqlUpdate("alter table job add jobEngineWorkflowVersion text")
    void updateJobTable6Sqlite();

    /**
     * Adds jobEngineNuixVersion, which getJobs, getJob and updateJobVersions read or write.
     */
    @Deprecated
    @SqlUpdate("alter table job add jobEngineNuixVersion nvarchar(max)")
    void updateJobTable7Mssql();

    /**
     * SQLite form of updateJobTable7Mssql.
     */
    @Deprecated
    @SqlUpdate("alter table job add jobEngineNuixVersion text")
    void updateJobTable7Sqlite();

    /**
     * Adds a job to the database
     *
     * @param job details of a job to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into job (jobId, jobName, matterId, resourcePoolId, jobPriority, jobSubmittedBy, jobSubmittedEpoch, jobStartEpoch, jobEndEpoch, libraryWorkflowId, jobExecutionState, jobPercentageComplete, jobIsConfidential, jobHasErrors, jobHasWarnings) values (:jobId, :jobName, :matterId, :resourcePoolId, :jobPriority, :jobSubmittedBy, :jobSubmittedEpoch, :jobStartEpoch, :jobEndEpoch, :libraryWorkflowId, :jobExecutionState, :jobPercentageComplete, :jobIsConfidential, :jobHasErrors, :jobHasWarnings)")
    void addJob(@BindBean JobUtilizationModel job);

    /**
     * Updates the details of a job
     *
     * @param job details of a job to be updated
     */
    @Deprecated
    @SqlUpdate("update job set jobName = :jobName, matterId = :matterId, resourcePoolId = :resourcePoolId, jobPriority = :jobPriority, jobSubmittedBy = :jobSubmittedBy, jobSubmittedEpoch = :jobSubmittedEpoch, jobStartEpoch = :jobStartEpoch, jobEndEpoch = :jobEndEpoch, libraryWorkflowId = :libraryWorkflowId, jobExecutionState = :jobExecutionState, jobPercentageComplete = :jobPercentageComplete, jobIsConfidential = :jobIsConfidential, jobHasErrors = :jobHasErrors, jobHasWarnings = :jobHasWarnings where jobId = :jobId")
    void updateJob(@BindBean JobUtilizationModel job);

    /**
     * Writes only the four version columns. Every other job field, including serverId and
     * engineId, is left as stored. It needs updateJobTable4 to 7 to have run first. With a void
     * return, a jobId that matches no row changes nothing and gives no sign of it.
     */
    @Deprecated
    @SqlUpdate("update job set jobSchedulerVersion = :jobSchedulerVersion, jobEngineServerVersion = :jobEngineServerVersion, jobEngineWorkflowVersion = :jobEngineWorkflowVersion, jobEngineNuixVersion = :jobEngineNuixVersion where jobId = :jobId")
    void updateJobVersions(@BindBean JobUtilizationModel job);

    /**
     * Get details of all jobs present in the database
     *
     * @return a list of details of all jobs present in the database
     */
    @SqlQuery("select jobId, jobName, matterId, resourcePoolId, serverId, engineId, jobPriority, jobSubmittedBy, jobSubmittedEpoch, jobStartEpoch, jobEndEpoch, libraryWorkflowId, jobExecutionState, jobPercentageComplete, jobIsConfidential, jobHasErrors, jobHasWarnings, jobSchedulerVersion, jobEngineServerVersion, jobEngineWorkflowVersion, jobEngineNuixVersion from job")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<JobUtilizationModel> getJobs();

    /**
     * Get details of a particular job
     *
     * @param jobId job whose details needs to be retrieved from the database
     * @return details of a particular job
     */
    @SqlQuery("select jobId, jobName, matterId, resourcePoolId, serverId, engineId, jobPriority, jobSubmittedBy, jobSubmittedEpoch, jobStartEpoch, jobEndEpoch, libraryWorkflowId, jobExecutionState, jobPercentageComplete, jobIsConfidential, jobHasErrors, jobHasWarnings, jobSchedulerVersion, jobEngineServerVersion, jobEngineWorkflowVersion, jobEngineNuixVersion from job where jobId = :jobId")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    JobUtilizationModel getJob(@Bind("jobId") String jobId);

    /*
     ************************************************************************************************************
                            resourcePool Information

     ************************************************************************************************************
     */

    @SqlUpdate("drop table resourcePool;")
    void deleteResourcePoolTable();

    /**
     * Holds only id and name. job.resourcePoolId refers to this id with no foreign key.
     */
    @Deprecated
    @SqlUpdate("create table resourcePool (resourcePoolId varchar(256) primary key not null, resourcePoolName nvarchar(max))")
    void createResourcePoolTableMssql();

    /**
     * SQLite form of the resourcePool table.
     */
    @Deprecated
    @SqlUpdate("create table resourcePool (resourcePoolId varchar(256) primary key not null, resourcePoolName text)")
    void createResourcePoolTableSqlite();

    /**
     * Adds a new resourcePool to the database
     *
     * @param resourcePool resourcePool to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into resourcePool (resourcePoolId, resourcePoolName) values (:resourcePoolId, :resourcePoolName)")
    void addResourcePool(@BindBean ResourcePoolUtilizationModel resourcePool);

    /**
     * Updates a resourcePool in the database
     *
     * @param resourcePool resourcePool to be updated in the database
     */
    @Deprecated
    @SqlUpdate("update resourcePool set resourcePoolName = :resourcePoolName where resourcePoolId = :resourcePoolId")
    int updateResourcePool(@BindBean ResourcePoolUtilizationModel resourcePool);

    /**
     * Retrieves the resourcePool pool information from the database
     *
     * @return resourcePool pool information from the database
     */
    @SqlQuery("select resourcePoolId, resourcePoolName from resourcePool")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<ResourcePoolUtilizationModel> getResourcePools();

    /*
     ************************************************************************************************************
                            Server Information

     ************************************************************************************************************
     */

    @SqlUpdate("drop table server;")
    void deleteServerTable();

    /**
     * Holds only id and name. job.serverId, added by updateJobTable2, refers to this id with no
     * foreign key.
     */
    @Deprecated
    @SqlUpdate("create table server (serverId varchar(256) primary key not null, serverName nvarchar(max))")
    void createServerTableMssql();

    /**
     * SQLite form of the server table.
     */
    @Deprecated
    @SqlUpdate("create table server (serverId varchar(256) primary key not null, serverName text)")
    void createServerTableSqlite();

    /**
     * Adds a new server to the database
     *
     * @param server details of server to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into server (serverId, serverName) values (:serverId, :serverName)")
    void addServer(@BindBean ServerUtilizationModel server);

    /**
     * Updates a server in the database
     *
     * @param server details of server to be updated in the database
     */
    @Deprecated
    @SqlUpdate("update server set serverName = :serverName where serverId = :serverId")
    int updateServer(@BindBean ServerUtilizationModel server);

    /**
     * Retrieves all the servers from the database
     *
     * @return all the servers from the database
     */
    @SqlQuery("select serverId, serverName from server")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<ServerUtilizationModel> getServers();

    /*
     ************************************************************************************************************
                            Engine Information

     ************************************************************************************************************
     */

    @SqlUpdate("drop table engine;")
    void deleteEngineTable();

    /**
     * Holds only id and name. job.engineId, added by updateJobTable3, refers to this id with no
     * foreign key.
     */
    @Deprecated
    @SqlUpdate("create table engine (engineId varchar(256) primary key not null, engineName nvarchar(max))")
    void createEngineTableMssql();

    /**
     * SQLite form of the engine table.
     */
    @Deprecated
    @SqlUpdate("create table engine (engineId varchar(256) primary key not null, engineName text)")
    void createEngineTableSqlite();

    /**
     * Adds an engine to the database
     *
     * @param engine engine to be added to the database
     */
    @Deprecated
    @SqlUpdate("insert into engine (engineId, engineName) values (:engineId, :engineName)")
    void addEngine(@BindBean EngineUtilizationModel engine);

    /**
     * Updates an engine in the database
     *
     * @param engine engine to be updated in the database
     */
    @Deprecated
    @SqlUpdate("update engine set engineName = :engineName where engineId = :engineId")
    int updateEngine(@BindBean EngineUtilizationModel engine);

    /**
     * Retrieves all the engines from the database
     *
     * @return all the engine from the database
     */
    @SqlQuery("select engineId, engineName from engine")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<EngineUtilizationModel> getEngines();

}
