/*
 * Declares the JDBI SQL-object data access for the scheduler's log store and its component and job
 * history tables, and JDBI generates the implementation from the annotations. Statements that
 * differ between SQLite and SQL Server carry one Query per database type and are resolved through
 * DriverSqlLocator, while the rest use a single string for both. The logs table holds raw events
 * keyed by id, jobId, component and date. It is read by time range or by job, trimmed by age or
 * oldest-first, and migrated in place by updateLogsTableV2. componentHistory stores versioned
 * component data with a last-used date, and jobHistory links jobs to component versions so
 * getJobHistoryComponents can join the two.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.logging.LogColumnMetadata;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.logging.LogInfoModel;
import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponent;
import com.selmevik.automate.utils.models.internal.logging.history.HistoryComponentType;
import com.selmevik.automate.utils.persistance.Query;
import com.selmevik.automate.utils.persistance.ValueTypeMapper;
import com.selmevik.automate.utils.utils.DriverSqlLocator;
import com.selmevik.automate.utils.utils.SqlType;

import java.util.List;
import java.util.Set;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.OverrideStatementLocatorWith;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

public interface LoggingDao {
	@SqlQuery("select 1")
	int checkConnection();

	@SqlQuery("select id from logs where id=''")
	int checkLogsTable();

	@SqlQuery
	@RegisterMapper(LogColumnMetadataMapper.class)
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "PRAGMA table_info(logs)")
	@Query(type = SqlType.MSSQL, query = "select [COLUMN_NAME] as 'name', [DATA_TYPE] as 'type' from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME='logs'")
	List<LogColumnMetadata> getColumnMetadata();
 
	/**
	 * SQL Server form of the initial logs table, in which message is varbinary so event text is
	 * stored as bytes.
	 */
	@SqlUpdate("create table logs (id varchar(256), component varchar(256), date numeric, message varbinary(max), jobId varchar(256), logLine numeric)")
	void createLogsTableMssql();

	/**
	 * SQLite equivalent of the logs table, with message held as a blob.
	 */
	@SqlUpdate("create table logs (id varchar(256), component varchar(256), date numeral, message blob, jobId varchar(256), logLine numeral)")
	void createLogsTableSqlite();

	/**
	 * First migration step. SQLite builds a replacement table with a BLOB message column to copy
	 * into, whereas SQL Server adds a varbinary column message2 beside the existing one.
	 */
	@SqlUpdate
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "create table sqlb_temp_table_logs (id varchar(256), component varchar(256), date numeral, message BLOB, jobId varchar(256), logLine numeral);")
	@Query(type = SqlType.MSSQL, query = "ALTER TABLE logs ADD message2 varbinary(max);")
	void createTempV2();

	/**
	 * Copies data into the new shape: every logs row goes into the SQLite temp table, or each
	 * message is converted to varbinary into message2 on SQL Server.
	 */
	@SqlUpdate
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "insert into sqlb_temp_table_logs select id, component, date, message, jobId, logLine from logs;")
	@Query(type = SqlType.MSSQL, query = "UPDATE logs SET message2 = CONVERT(varbinary(max), [message]);")
	void insertTempV2();

	/**
	 * Removes the old storage, which is the whole logs table on SQLite but only the old message
	 * column on SQL Server; anything insertTempV2 has not copied is gone after this.
	 */
	@SqlUpdate
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "drop table logs;")
	@Query(type = SqlType.MSSQL, query = "ALTER TABLE logs DROP COLUMN [message];")
	void dropValues();	

	/**
	 * Puts the new storage under the old name, so afterwards logs again has a column called
	 * message in both databases.
	 */
	@SqlUpdate
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "alter table sqlb_temp_table_logs rename to logs;")
	@Query(type = SqlType.MSSQL, query = "sp_rename 'logs.message2', 'message', 'COLUMN';")
	void alterTempV2();

	/**
	 * Runs the migration steps in the order they depend on: create the target, copy, drop the
	 * source, then rename. Any other order would drop data before it is copied or rename onto a
	 * name still in use. Each call is its own statement here, so a failure partway leaves the temp
	 * table or message2 column in place unless the caller wraps the calls in a transaction.
	 */
	default void updateLogsTableV2() {
		createTempV2();
		insertTempV2();
		dropValues();
		alterTempV2();
	}

	@SqlUpdate("create index logIdDateIndex ON logs (id, jobId, date)")
	void createLogIdDateIndex();

	@SqlUpdate("create index logDateIndex ON logs (date)")
	void createLogDateIndex();

	/**
	 * The SQLite form of getLogsForRange names this index with INDEXED BY, so the index must exist
	 * before that query runs on SQLite.
	 */
	@SqlUpdate("create index logIdComponentIndex ON logs (id ASC, jobId, date, component)")
	void createLogIdComponentIndex();

	/**
	 * SQL Server's drop index needs the table prefix, which is why the two forms differ.
	 */
	@SqlUpdate
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "drop index logIdIndex")
	@Query(type = SqlType.MSSQL, query = "drop index logs.logIdIndex")
	void dropLogIdIndex();

	@SqlUpdate("drop index logJobIdIndex")
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "drop index logJobIdIndex")
	@Query(type = SqlType.MSSQL, query = "drop index logs.logJobIdIndex")
	void dropLogJobIdIndex();

	/**
	 * Lists log sources active in the half-open window [after, before): with after=1000 and
	 * before=2000, a row dated 1000 counts but one dated 2000 does not. SQLite groups by id and
	 * jobId and forces logIdComponentIndex, while the SQL Server form takes distinct id, jobId and
	 * component triples ordered by id.
	 */
	@SqlQuery
	@RegisterColumnMapper(ValueTypeMapper.class)
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "select id, jobId, component from logs indexed by logIdComponentIndex where date >= :after and date < :before group by id, jobId")
	@Query(type = SqlType.MSSQL, query = "select distinct id, jobId, component from logs where date >= :after and date < :before order by id")
	@MapResultAsBean
	List<LogInfoModel> getLogsForRange(
			@Bind("after") long after,
			@Bind("before") long before);

	/**
	 * Returns one row per id and component that logged under the given job, ordered by id.
	 */
	@SqlQuery("select id, jobId, component from logs where jobId = :jobId group by id, jobId, component order by id")
	@RegisterColumnMapper(ValueTypeMapper.class)
	@MapResultAsBean
	List<LogInfoModel> getLogsForJobId(
			@Bind("jobId") String jobId);

	/**
	 * Returns events with no jobId for one id in [after, before), oldest first and capped at 8192
	 * rows. Later rows in the window can only be reached with a narrower range.
	 */
	@SqlQuery
	@RegisterColumnMapper(ValueTypeMapper.class)
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "select message, date, logLine from logs where date >=:after and date < :before and id=:id and jobId is null order by date asc limit 8192")
	@Query(type = SqlType.MSSQL, query = "select top(8192) message, date, logLine from logs where date >=:after and date < :before and id=:id and jobId is null order by date asc")
	@MapResultAsBean
	List<LogEventModel> getSystemLogs(
			@Bind("id") String id,
			@Bind("after") long after,
			@Bind("before") long before);

	/**
	 * Returns events for one id and job from after onward, with no upper bound, oldest first and
	 * capped at 8192 rows. Getting past the cap needs a later after value.
	 */
	@SqlQuery
	@RegisterColumnMapper(ValueTypeMapper.class)
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "select message, date, logLine from logs where id=:id and jobId=:jobId and date >= :after order by date asc limit 8192")
	@Query(type = SqlType.MSSQL, query = "select top(8192) message, date, logLine from logs where id=:id and jobId=:jobId and date >= :after order by date asc")
	@MapResultAsBean
	List<LogEventModel> getJobLogs(
			@Bind("id") String id,
			@Bind("jobId") String jobId,
			@Bind("after") long after);

	/**
	 * Returns the date of the oldest row, or null when logs is empty, which is why the result is a
	 * boxed Long.
	 */
	@SqlQuery
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "select date from logs order by date asc limit 1")
	@Query(type = SqlType.MSSQL, query = "select top(1) date from logs order by date asc")
	Long getEarliestLogs();	

	/**
	 * Removes up to the 100 oldest rows per call. SQLite selects them by ROWID, and SQL Server
	 * deletes through a derived table that ranks rows by date. With 250 rows, three calls empty
	 * the table.
	 */
	@SqlUpdate
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "delete from logs where [ROWID] in (select ROWID from logs order by date asc limit 100)")
	@Query(type = SqlType.MSSQL, query = "delete T from (select top(100) row_number() over(order by [date] asc) as rowid from logs) T where T.rowid <= 100")
	void deleteEarliestLogs();

	/**
	 * Deletes every event dated before the cutoff and returns how many rows were removed.
	 */
	@SqlUpdate("delete from logs where date < :after")
	int deleteLogs(
			@Bind("after") long after);

	/**
	 * Binds each LogEventModel's properties by name into one batched insert, and the returned
	 * array holds one update count per event.
	 */
	@SqlBatch("insert into logs (id, component, date, message, jobId, logLine) VALUES (:id, :component, :date, :message, :jobId, :logLine)")
	int[] insertLogEvents(
			@BindBean List<LogEventModel> logEvents);

	/**
	 * Returns bytes in use. On SQLite this covers the whole database file minus free pages: 1000
	 * pages with 200 free at 4096 bytes gives 800 × 4096 = 3,276,800. On SQL Server it sums the
	 * used pages of every index and partition of logs at 8192 bytes per page.
	 */
	@SqlQuery
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "select (page_count - freelist_count) * page_size as size from pragma_page_count(), pragma_page_size(), pragma_freelist_count()")
	@Query(type = SqlType.MSSQL, query = "SELECT SUM(a.used_pages) * 8192 AS 'size' FROM sys.tables t INNER JOIN sys.schemas s ON s.schema_id = t.schema_id INNER JOIN sys.indexes i ON t.OBJECT_ID = i.object_id INNER JOIN sys.partitions p ON i.object_id = p.OBJECT_ID AND i.index_id = p.index_id INNER JOIN sys.allocation_units a ON p.partition_id = a.container_id WHERE t.NAME = 'logs' and t.is_ms_shipped = 0")
	Long getDatabaseSize();

	/**
	 * The composite primary key (id, version, type) makes inserting an existing triple fail
	 * instead of adding a duplicate.
	 */
	@SqlUpdate
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "create table componentHistory (id varchar(256) not null, version bigint not null, type varchar(256) not null, data text, dateLastUsed bigint not null, primary key(id, version, type))")
	@Query(type = SqlType.MSSQL, query = "create table componentHistory (id nvarchar(256), version bigint not null, type nvarchar(256) not null, data nvarchar(max), dateLastUsed bigint not null, primary key(id, version, type))")
	void createComponentHistoryTable();

	@SqlQuery("select id from componentHistory")
	@MapResultAsBean
	Set<String> getComponentHistoryIds();

	@SqlQuery("select id, version, type, data from componentHistory where id = :id")
	@RegisterMapper(HistoryComponentMapper.class)
	@MapResultAsBean
	List<HistoryComponent> getHistoryComponentsForId(
			@Bind("id") String id);

	@SqlQuery("select id, version, type, data from componentHistory where id = :id and type = :type")	
	@RegisterMapper(HistoryComponentMapper.class)
	@MapResultAsBean
	List<HistoryComponent> getHistoryComponentsForType(
			@Bind("id") String id,
			@Bind("type") String type);

	/**
	 * JDBI returns null for a single-result query with no matching row, and
	 * getComponentHistoryExistsForVersion relies on this. The match is on id and version only.
	 */
	@SqlQuery("select id, version, type, data from componentHistory where id = :id and version = :version")
	@RegisterMapper(HistoryComponentMapper.class)
	@MapResultAsBean
	HistoryComponent getHistoryComponentForVersion(
			@Bind("id") String id,
			@Bind("version") long version);

	/**
	 * True when some row has this id and version, whatever its type.
	 */
	default boolean getComponentHistoryExistsForVersion(String id, long version) {
		HistoryComponent component = getHistoryComponentForVersion(id, version);
		return component != null;
	}

	/**
	 * Fails on a duplicate (id, version, type) because of the table's primary key.
	 */
	@SqlUpdate("insert into componentHistory (id, version, type, data, dateLastUsed) values (:id, :version, :type, :data, :dateLastUsed)")
	void addComponentHistory(
	 	@Bind("id") String id,
	 	@Bind("version") long version,
	 	@Bind("type") HistoryComponentType type,
	 	@Bind("data") String data,
		@Bind("dateLastUsed") long dateLastUsed);

	/**
	 * Refreshes dateLastUsed on all rows for this id and version, whatever their type.
	 */
	@SqlUpdate("update componentHistory set dateLastUsed = :dateLastUsed where id = :id and version = :version")
	void updateComponentHistory(
			@Bind("id") String id,
			@Bind("version") long version,
			@Bind("type") HistoryComponentType type,
			@Bind("dateLastUsed") long dateLastUsed);	

	/**
	 * Replaces data and date only when the stored date is older, so stale writes lose: with 500
	 * stored, a call with 700 updates the row, but a call with 400 leaves it untouched.
	 */
	@SqlUpdate("update componentHistory set dateLastUsed = :dateLastUsed, data = :data where id = :id and version = :version and type = :type and dateLastUsed < :dateLastUsed")
	void updateComponentHistoryIfNewer(
			@Bind("id") String id,
			@Bind("version") long version,
			@Bind("type") HistoryComponentType type,
			@Bind("data") String data,
			@Bind("dateLastUsed") long dateLastUsed);	

	@SqlUpdate("delete from componentHistory where id = :id")
	void deleteComponentHistory(
			@Bind("id") String id);

	/**
	 * Purges history rows last used before the cutoff and returns the count removed.
	 */
	@SqlUpdate("delete from componentHistory where dateLastUsed < :after")
	int deleteComponentHistoryAfter(
			@Bind("after") long after);

	@SqlUpdate("create index componentHistoryIdIndex on componentHistory (id)")
	void createComponentHistoryIdIndex();

	@SqlUpdate("create index componentHistoryIdVersionIndex on componentHistory (id, version)")
	void createComponentHistoryIdVersionIndex();

	@SqlUpdate("create index componentHistoryIdTypeIndex on componentHistory (id, type)")
	void createComponentHistoryIdTypeIndex();

	/**
	 * The primary key (jobId, componentId, componentVersion) allows one link per job and component
	 * version.
	 */
	@SqlUpdate
	@OverrideStatementLocatorWith(DriverSqlLocator.class)
	@Query(type = SqlType.SQL_LITE, query = "create table jobHistory (jobId varchar(256) not null, componentId varchar(256) not null, componentVersion varchar(256) not null, dateLastUsed bigint not null, primary key(jobId, componentId, componentVersion))")
	@Query(type = SqlType.MSSQL, query = "create table jobHistory (jobId nvarchar(256) not null, componentId nvarchar(256) not null, componentVersion nvarchar(256) not null, dateLastUsed bigint not null, primary key(jobId, componentId, componentVersion))")
	void createJobHistoryTable();

	@SqlQuery("select jobId from jobHistory")
	@MapResultAsBean
	Set<String> getJobHistoryIds();

	/**
	 * Returns the components linked to a job, found by joining each jobHistory row to
	 * componentHistory on component id and version.
	 */
	@SqlQuery("select id, version, type, data from componentHistory inner join jobHistory on id = componentId and version = componentVersion where jobId = :jobId")
	@MapResultAsBean
	@RegisterMapper(HistoryComponentMapper.class)
	List<HistoryComponent> getJobHistoryComponents(
			@Bind("jobId") String jobId);

	@SqlUpdate("insert into jobHistory (jobId, componentId, componentVersion, dateLastUsed) values (:jobId, :componentId, :componentVersion, :dateLastUsed)")
	void addJobHistory(
			@Bind("jobId") String jobId,
			@Bind("componentId") String componentId,
			@Bind("componentVersion") long componentVersion,
			@Bind("dateLastUsed") long dateLastUsed);

	/**
	 * Refreshes dateLastUsed on every link of the job at once.
	 */
	@SqlUpdate("update jobHistory set dateLastUsed = :dateLastUsed where jobId = :jobId")
	void updateJobHistory(
			@Bind("jobId") String jobId,
			@Bind("dateLastUsed") long dateLastUsed);	

	@SqlUpdate("delete from jobHistory where jobId = :jobId")
	void deleteJobHistory(
			@Bind("jobId") String jobId);	

	/**
	 * Drops job links last used before the cutoff and returns the count; componentHistory rows are
	 * aged out separately by deleteComponentHistoryAfter.
	 */
	@SqlUpdate("delete from jobHistory where dateLastUsed < :after")
	int deleteJobHistoryAfter(
			@Bind("after") long after);
	
	@SqlUpdate("create index jobHistoryIdIndex on jobHistory (jobId)")
	void createJobHistoryIdIndex();

}
