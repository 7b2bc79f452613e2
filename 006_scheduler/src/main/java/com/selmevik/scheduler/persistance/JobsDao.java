/*
 * Declares, as a JDBI SQL-object interface, every SQL statement the scheduler runs against its
 * database: schema creation and migration, and reads and writes for jobs, schedules, schedule
 * runs, job execution log entries and per-job MIME type statistics. SQLite and MSSQL need
 * different SQL in places. Some methods exist in pairs with Sqlite/Mssql suffixes for the caller
 * to choose from. Two table creators instead carry one @Query per SqlType for DriverSqlLocator to
 * pick from. Rows come back through registered mappers, and custom binding annotations turn model
 * objects into named parameters. The schema statements have no existence checks, so tables must
 * exist before their indexes are created or their rows are touched.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobExecutionLog;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationMimeTypeStats;
import com.selmevik.automate.utils.models.api.schedule.Run;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobState;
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
import org.skife.jdbi.v2.sqlobject.stringtemplate.UseStringTemplate3StatementLocator;
import org.skife.jdbi.v2.unstable.BindIn;

@UseStringTemplate3StatementLocator()
public interface JobsDao {

    /**
     * A cheap probe: it returns 1 whenever the connection can run a query at all.
     */
    @SqlQuery("select 1")
    int checkConnection();

    /**
     * Free-text columns use nvarchar(max) here and text in the SQLite twin below; both variants
     * must keep the same column names, because the insert and select statements are shared.
     */
    @SqlUpdate("create table jobs (id varchar(256) primary key not null, state varchar(256), clientId varchar(256), matterId varchar(256), libraryWorkflowId varchar(256), priority varchar(256), submittedBy nvarchar(512), submittedDate bigint, lastStateChangedDate bigint, name nvarchar(max), notes nvarchar(max), xml nvarchar(max))")
    void createJobsTableMssql();

    @SqlUpdate("create table jobs (id varchar(256) primary key not null, state varchar(256), clientId varchar(256), matterId varchar(256), libraryWorkflowId varchar(256), priority varchar(256), submittedBy nvarchar(512), submittedDate bigint, lastStateChangedDate bigint, name text, notes text, xml text)")
    void createJobsTableSqlite();

    /**
     * Adds a column to a jobs table that was created without it; running it against a table that
     * already has the column raises a database error.
     */
    @SqlUpdate("alter table jobs add clientId varchar(256)")
    void updateJobsTable1();

    @SqlUpdate("alter table jobs add matterId varchar(256)")
    void updateJobsTable2();

    /**
     * Each index statement lacks IF NOT EXISTS, so it can succeed only once per database.
     */
    @SqlUpdate("create index stateIndex ON jobs (state)")
    void createStateIndex();

    @SqlUpdate("create index libraryWorkflowIdIndex ON jobs (libraryWorkflowId)")
    void createLibraryWorkflowIdIndex();

    @SqlUpdate("create index priorityIndex ON jobs (priority)")
    void createPriorityIndex();

    @SqlUpdate("create index submittedByIndex ON jobs (submittedBy)")
    void createSubmittedByIndex();

    @SqlUpdate("create index submittedDateIndex ON jobs (submittedDate)")
    void createSubmittedDateIndex();

    @SqlUpdate("create index lastStateChangedDateIndex ON jobs (lastStateChangedDate)")
    void createLastStateChangedIndex();

    @SqlUpdate("insert into jobs (id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml) values (:id, :state, :clientId, :matterId, :libraryWorkflowId, :priority, :submittedBy, :submittedDate, :lastStateChangedDate, :name, :notes, :xml)")
    void addJobDetails(@BindJobDetails JobDetailsModel jobDetailsModel, @Bind("state") JobState jobState);

    /**
     * Returns the number of rows changed, so 0 means no job has that id.
     */
    @SqlUpdate("update jobs set state = :state, clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int updateJobDetails(@BindJobDetails JobDetailsModel jobDetailsModel, @Bind("state") JobState jobState);

    /**
     * This overload leaves the state column untouched, for edits that must not move a job between
     * states.
     */
    @SqlUpdate("update jobs set clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int updateJobDetails(@BindJobDetails JobDetailsModel jobDetailsModel);

    /**
     * Runs the update once per model in list order and returns one affected-row count per model.
     */
    @SqlBatch("update jobs set clientId = :clientId, matterId = :matterId, libraryWorkflowId = :libraryWorkflowId, priority = :priority, submittedBy = :submittedBy, submittedDate = :submittedDate, lastStateChangedDate = :lastStateChangedDate, name = :name, notes = :notes, xml =:xml  where id = :id")
    int[] updateJobDetails(@BindJobDetails List<JobDetailsModel> jobDetailsModels);

    /**
     * Returns every job in the given state, in no guaranteed order.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where state = :state")
    @RegisterMapper(JobDetailsMapper.class)
    List<JobDetailsModel> getJobDetails(@Bind("state") JobState jobState);

    /**
     * SQLite form of the filtered listing: both date bounds are inclusive, newest state change
     * first, capped by LIMIT. With onEmpty NULL an empty set binds __submitters_0 as null, so the
     * "is null" test is true for every row and that filter is off. A set {"a","b"} binds
     * __submitters_0 = "a", the test is false, and only submittedBy in ('a','b') passes. The same
     * applies to clientIds and matterIds.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where state = :state and lastStateChangedDate >= :afterDate and lastStateChangedDate \\<= :beforeDate and (:__submitters_0 is null or submittedBy in (<submitters>)) and (:__clientIds_0 is null or clientId in (<clientIds>)) and (:__matterIds_0 is null or matterId in (<matterIds>)) order by lastStateChangedDate desc limit :limit")
    @RegisterMapper(JobDetailsMapper.class)
    List<JobDetailsModel> getJobDetailsSqlite(@Bind("state") JobState jobState, @Bind("beforeDate") long beforeDate, @Bind("afterDate") long afterDate, @Bind("limit") int limit, @BindIn(value = "submitters", onEmpty = BindIn.EmptyHandling.NULL) Set<String> submitters, @BindIn(value = "clientIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> clientIds, @BindIn(value = "matterIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> matterIds);

    /**
     * MSSQL has no LIMIT clause, so the cap is applied with TOP (:limit); the filters and ordering
     * match the SQLite query above.
     */
    @SqlQuery("select top (:limit) id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where state = :state and lastStateChangedDate >= :afterDate and lastStateChangedDate \\<= :beforeDate and (:__submitters_0 is null or submittedBy in (<submitters>)) and (:__clientIds_0 is null or clientId in (<clientIds>)) and (:__matterIds_0 is null or matterId in (<matterIds>)) order by lastStateChangedDate desc")
    @RegisterMapper(JobDetailsMapper.class)
    List<JobDetailsModel> getJobDetailsMssql(@Bind("state") JobState jobState, @Bind("beforeDate") long beforeDate, @Bind("afterDate") long afterDate, @Bind("limit") int limit, @BindIn(value = "submitters", onEmpty = BindIn.EmptyHandling.NULL) Set<String> submitters, @BindIn(value = "clientIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> clientIds, @BindIn(value = "matterIds", onEmpty = BindIn.EmptyHandling.NULL) Set<String> matterIds);

    /**
     * Yields at most one job; with no matching id the result is null.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where id = :id")
    @RegisterMapper(JobDetailsMapper.class)
    JobDetailsModel getJobDetails(@Bind("id") String id);

    /**
     * Matches only when the job with this id is also in the given state, which lets a caller read
     * a job conditionally on its state.
     */
    @SqlQuery("select id, state, clientId, matterId, libraryWorkflowId, priority, submittedBy, submittedDate, lastStateChangedDate, name, notes, xml from jobs where id = :id and state = :state")
    @RegisterMapper(JobDetailsMapper.class)
    JobDetailsModel getJobDetails(@Bind("id") String id, @Bind("state") JobState jobState);

    @SqlUpdate("delete from jobs where id = :id")
    void removeJobDetails(@Bind("id") String id);

    /**
     * Deletes nothing if the job has since moved to another state.
     */
    @SqlUpdate("delete from jobs where id = :id AND state = :state")
    void removeJobDetails(@Bind("id") String id, @Bind("state") JobState jobState);

    @SqlQuery("select count(id) from jobs")
    Integer getJobsCount();

    @SqlQuery("select id from jobs")
    List<String> getJobIds();

    @SqlQuery("select distinct submittedBy from jobs")
    List<String> getAllSubmittedBy();

    /**
     * Reads every job's stored xml and turns each row into its own list of log events, giving one
     * inner list per job for moving old embedded logs into jobExecutionLog.
     */
    @SqlQuery("select id, xml from jobs")
    @RegisterMapper(LegacyJobExecutionLogMigrationMapper.class)
    List<List<LogEventModel>> getLegacyJobExecutionLog();

    @SqlQuery("select id from schedules")
    List<String> getScheduleIds();

    /**
     * Schedules are stored whole as serialized text in details, keyed by id.
     */
    @SqlUpdate("create table schedules (id varchar(256) primary key not null, details nvarchar(max))")
    void createSchedulesTableMssql();

    @SqlUpdate("create table schedules (id varchar(256) primary key not null, details text)")
    void createSchedulesTableSqlite();

    @SqlQuery("select id, details from schedules")
    @RegisterMapper(ScheduleMapper.class)
    List<Schedule> getSchedules();

    @SqlUpdate("insert into schedules (id, details) values (:id, :details)")
    void addSchedule(@BindSchedule Schedule schedule);

    /**
     * Returns the affected-row count, so 0 means no schedule with that id exists yet.
     */
    @SqlUpdate("update schedules set details = :details where id = :id")
    int updateSchedule(@BindSchedule Schedule schedule);

    @SqlUpdate("delete from schedules where id = :id")
    void deleteSchedule(@Bind("id") String scheduleId);

    @SqlQuery("select id from scheduleRuns")
    List<String> getScheduleRunsIds();

    @SqlUpdate("create table scheduleRuns (id varchar(256) primary key not null, scheduleId varchar(256), details nvarchar(max))")
    void createScheduleRunsTableMssql();

    @SqlUpdate("create table scheduleRuns (id varchar(256) primary key not null, scheduleId varchar(256), details text)")
    void createScheduleRunsTableSqlite();

    /**
     * Returns all runs of one schedule, in no guaranteed order.
     */
    @SqlQuery("select id, scheduleId, details from scheduleRuns WHERE scheduleId = :scheduleId")
    @RegisterMapper(ScheduleRunMapper.class)
    List<Run> getScheduleRuns(@Bind("scheduleId") String scheduleId);

    @SqlUpdate("insert into scheduleRuns (id, details, scheduleId) values (:id, :details, :scheduleId)")
    void addScheduleRun(@BindScheduleRun Run run);

    /**
     * Only details are rewritten; scheduleId keeps its inserted value.
     */
    @SqlUpdate("update scheduleRuns set details = :details where id = :id")
    void updateScheduleRun(@BindScheduleRun Run run);

    /**
     * Removes every run belonging to the schedule in one statement.
     */
    @SqlUpdate("delete from scheduleRuns where scheduleId = :scheduleId")
    void deleteScheduleRuns(@Bind("scheduleId") String scheduleId);

    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(
                    type = SqlType.SQL_LITE,
                    query = "create table jobExecutionLog (id integer, jobId varchar(256) not null, level varchar(256) not null, date bigint, message blob, primary key (id autoincrement))"
            ),
            @Query(
                    type = SqlType.MSSQL,
                    query = "create table jobExecutionLog (id integer identity(1,1) primary key, jobId nvarchar(256) not null, level nvarchar(256) not null, date bigint, message varbinary(max))"
            )
    })
    void createJobExecutionLogTable();

    /**
     * Yields one jobId per log row, so a job with many entries appears many times.
     */
    @SqlQuery("select jobId from jobExecutionLog")
    List<String> getJobExecutionLogJobIds();

    /**
     * Ordering by date and then id keeps entries that share a timestamp in insertion order.
     */
    @SqlQuery("select message, date, level from jobExecutionLog where jobId = :jobId order by date, id asc")
    @RegisterMapper(ExecutionLogMapper.class)
    List<ProcessingJobExecutionLog> getJobExecutionLog(@Bind("jobId") String jobId);

    /**
     * Returns only entries strictly newer than date, for incremental fetching; the square brackets
     * quote the column name in a form both SQLite and MSSQL accept.
     */
    @SqlQuery("select message, date, level from jobExecutionLog where jobId = :jobId and [date] > :date order by date, id asc")
    @RegisterMapper(ExecutionLogMapper.class)
    List<ProcessingJobExecutionLog> getJobExecutionLog(@Bind("jobId") String jobId, @Bind("date") long date);

    @SqlQuery("select message, level as 'component' from jobExecutionLog where jobId = :jobId order by date, id asc")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<LogEventModel> getRawJobExecutionLog(@Bind("jobId") String jobId);

    /**
     * Gives the latest timestamp among the job's log entries.
     */
    @SqlQuery("select max(date) from jobExecutionLog where jobId = :jobId")
    long getLastModifiedJobExecutionLog(@Bind("jobId") String jobId);

    /**
     * The id column is left out so the database assigns it.
     */
    @SqlUpdate("insert into jobExecutionLog (jobId, level, date, message) VALUES (:jobId, :level, :date, :message)")
    void addExecutionLog(@Bind("jobId") String jobId, @Bind("level") String logLevel, @Bind("date") long date, @Bind("message") byte[] message);

    @SqlBatch("insert into jobExecutionLog (jobId, level, date, message) VALUES (:jobId, :component, :date, :message)")
    int[] addExecutionLogs(@BindBean List<LogEventModel> logEntries);

    @SqlUpdate("delete from jobExecutionLog where jobId = :jobId")
    void deleteJobLogsForJobId(@Bind("jobId") String jobId);

    @SqlUpdate("create index jobExecutionLogJobIdIndex ON jobExecutionLog (jobId)")
    void createJobExecutionLogJobIdIndex();

    @SqlUpdate("create index jobExecutionLogJobIdRowIdIndex ON jobExecutionLog (jobId, id asc)")
    void createJobExecutionLogJobIdRowIdIndex();

    /**
     * Matches both the jobId filter and the ordering by date and id used by the log queries.
     */
    @SqlUpdate("create index jobExecutionLogJobIdRowIdDateIndex ON jobExecutionLog (jobId, date, id asc)")
    void createJobExecutionLogJobIdRowIdDateIndex();

    /**
     * This table has no primary key, so the database does not enforce one row per job; callers
     * that update first and insert only on zero rows keep it to one.
     */
    @SqlUpdate
    @OverrideStatementLocatorWith(DriverSqlLocator.class)
    @Query.List({
            @Query(
                    type = SqlType.SQL_LITE,
                    query = "create table jobOperationMimeTypeStats (jobId varchar(256) not null, mimeTypeStats text)"
            ),
            @Query(
                    type = SqlType.MSSQL,
                    query = "create table jobOperationMimeTypeStats (jobId nvarchar(256) not null, mimeTypeStats nvarchar(max))"
            )
    })
    void createJobOperationMimeTypeStats();

    @SqlQuery("select jobId from jobOperationMimeTypeStats")
    List<String> getOperationMimeTypeStatsJobId();

    /**
     * Reads the statistics row for one job through ProcessingJobOperationMimeTypeStatsMapper; with
     * no row the result is null.
     */
    @SqlQuery("select jobId, mimeTypeStats from jobOperationMimeTypeStats where jobId = :jobId")
    @RegisterMapper(ProcessingJobOperationMimeTypeStatsMapper.class)
    ProcessingJobOperationMimeTypeStats getJobOperationMimeTypeStats(@Bind("jobId") String jobId);

    /**
     * Returns 0 when the job has no statistics row yet, in which case
     * addJobOperationsMimeTypeStats must create one.
     */
    @SqlUpdate("update jobOperationMimeTypeStats set mimeTypeStats = :mimeTypeStats where jobId = :jobId")
    int updateJobOperationsMimeTypeStats(@BindProcessingJobOperationMimeTypeStats ProcessingJobOperationMimeTypeStats jobOperationMimeTypeStats);

    @SqlUpdate("insert into jobOperationMimeTypeStats (jobId, mimeTypeStats) values (:jobId, :mimeTypeStats)")
    void addJobOperationsMimeTypeStats(@BindProcessingJobOperationMimeTypeStats ProcessingJobOperationMimeTypeStats jobOperationMimeTypeStats);

    /**
     * Removes every statistics row for the job, however many exist.
     */
    @SqlUpdate("delete from jobOperationMimeTypeStats where jobId = :jobId")
    void deleteJobOperationsMimeTypeStats(@Bind("jobId") String jobId);
}
