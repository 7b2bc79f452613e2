/*
 * Declares the JDBI SQL object for the reportLine table: one row per report date, case, global
 * filter and view, with three category name/value pairs and size counters. Setup runs one
 * dialect's create-table statement, SQL Server or SQLite, then the two index statements. Lines are
 * written singly or as a batch, removed per case view, and read back as ReportLineModel beans or
 * as distinct view and category names.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.persistance.ValueTypeMapper;
import com.selmevik.automate.utils.utilization.ReportLineModel;

import java.util.Iterator;
import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

public interface ReportingDao {

	/**
	 * Trivial round trip that throws if the connection or database is unreachable; the result is
	 * always 1.
	 */
	@SqlQuery("select 1")
	int checkConnection();

	/**
	 * SQL Server variant; free-text columns use nvarchar(max), and textSize is bracket-quoted, a
	 * quoting form SQL Server and SQLite both accept.
	 */
	@SqlUpdate("create table reportLine (reportDate bigint, caseId varchar(256), globalFilter nvarchar(max), viewName nvarchar(max)," +
			" cat1N nvarchar(max), cat2N nvarchar(max), cat3N nvarchar(max), cat1V nvarchar(max), cat2V nvarchar(max), cat3V nvarchar(max)," +
			" count bigint, auditedSize bigint, fileSize bigint, [textSize] bigint)")
	void createReportLineTableMssql();

	/**
	 * SQLite variant of the same columns, using text in place of nvarchar(max); call only one of
	 * the two create methods per database.
	 */
	@SqlUpdate("create table reportLine (reportDate bigint, caseId varchar(256), globalFilter text, viewName text," +
			" cat1N text, cat2N text, cat3N text, cat1V text, cat2V text, cat3V text," +
			" count bigint, auditedSize bigint, fileSize bigint, [textSize] bigint)")
	void createReportLineTableSqlite();

	/**
	 * Speeds up date-range reads; call after the table exists, since the index needs the table.
	 */
	@SqlUpdate("create index reportDateIndex ON reportLine (reportDate)")
	void createReportDateIndex();

	@SqlUpdate("create index reportCaseIdIndex ON reportLine (caseId)")
	void createReportCaseIdIndex();

	/**
	 * Removes every line of one case view, all three values matching; a null argument matches no
	 * row because SQL equality with NULL is never true.
	 */
	@SqlUpdate("delete from reportLine where caseId = :caseId AND globalFilter = :globalFilter and viewName = :viewName")
	void removeCaseView(@Bind("caseId") String caseId, @Bind("globalFilter") String globalFilter, @Bind("viewName") String viewName);

	/**
	 * Column names match ReportLineModel properties so the bean mapper can fill them;
	 * ValueTypeMapper handles column types the default mapping does not.
	 */
	@SqlQuery("select reportDate, caseId, globalFilter, viewName, cat1N, cat2N, cat3N, cat1V, cat2V, cat3V, count, auditedSize, fileSize, [textSize] from reportLine")
	@RegisterColumnMapper(ValueTypeMapper.class)
	@MapResultAsBean
	List<ReportLineModel> getReportLines();

	@SqlQuery("select reportDate, caseId, globalFilter, viewName, cat1N, cat2N, cat3N, cat1V, cat2V, cat3V, count, auditedSize, fileSize, [textSize] from reportLine where viewName = :viewName")
	@RegisterColumnMapper(ValueTypeMapper.class)
	@MapResultAsBean
	List<ReportLineModel> getReportLines(@Bind("viewName") String viewName);

	/**
	 * Named parameters are read from the matching getters of the bound ReportLineModel.
	 */
	@SqlUpdate("insert into reportLine (reportDate, caseId, globalFilter, viewName, cat1N, cat2N, cat3N, cat1V, cat2V, cat3V," +
			" count, auditedSize, fileSize, [textSize]) values (:reportDate, :caseId, :globalFilter, :viewName, :cat1N, :cat2N, :cat3N, :cat1V," +
			" :cat2V, :cat3V, :count, :auditedSize, :fileSize, :textSize)")
	void addReportLine(@BindBean ReportLineModel reportLine);

	/**
	 * Runs the same insert once per element of the iterator in a single JDBC batch, so a large
	 * report goes out in one round of statements.
	 */
	@SqlBatch("insert into reportLine (reportDate, caseId, globalFilter, viewName, cat1N, cat2N, cat3N, cat1V, cat2V, cat3V," +
			" count, auditedSize, fileSize, [textSize]) values (:reportDate, :caseId, :globalFilter, :viewName, :cat1N, :cat2N, :cat3N, :cat1V," +
			" :cat2V, :cat3V, :count, :auditedSize, :fileSize, :textSize)")
	void addReportLines(@BindBean Iterator<ReportLineModel> reportLines);

	@SqlQuery("select DISTINCT viewName from reportLine")
	@MapResultAsBean
	List<String> getReportViews();

	/**
	 * Returns the distinct first-category names used by one view; the two methods below do the
	 * same for the second and third categories.
	 */
	@SqlQuery("select DISTINCT cat1N from reportLine where viewName = :viewName")
	List<String> getViewCategory1(@Bind("viewName") String viewName);

	@SqlQuery("select DISTINCT cat2N from reportLine where viewName = :viewName")
	List<String> getViewCategory2(@Bind("viewName") String viewName);

	@SqlQuery("select DISTINCT cat3N from reportLine where viewName = :viewName")
	List<String> getViewCategory3(@Bind("viewName") String viewName);

}
