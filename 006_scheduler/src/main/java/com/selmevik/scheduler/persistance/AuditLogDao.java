/*
 * Declares the JDBI SQL object for the audit log and the webhook event store. It has schema
 * statements for both MSSQL and SQLite, index creation, inserts that go through the BindAuditEvent
 * and BindWebhookEvent binders, and queries whose rows AuditEventMapper and WebhookEventMapper
 * map. The table must exist, and must have the ipAddress column, before the insert and select
 * methods run, because they name that column.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.webhook.WebhookEvent;

import java.util.List;
import java.util.Set;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

public interface AuditLogDao {
	/**
	 * Runs a trivial query, so calling it shows whether the connection can execute SQL.
	 */
	@SqlQuery("select 1")
	int checkConnection();
	
	/**
	 * The two create variants differ only in the large-text type: MSSQL uses nvarchar(max), SQLite
	 * uses text.
	 */
	@SqlUpdate("create table audit (id varchar(256) primary key not null, affectedId nvarchar(512) not null, date bigint, performedBy nvarchar(512)"
			+ ", eventType nvarchar(max), details nvarchar(max), ipAddress nvarchar(512))")
	void createAuditLogTableMssql();
	
	@SqlUpdate("create table audit (id varchar(256) primary key not null, affectedId nvarchar(512) not null, date bigint, performedBy nvarchar(512)"
			+ ", eventType text, details text, ipAddress nvarchar(512))")
	void createAuditLogTableSqlite();
	
	/**
	 * Adds ipAddress to an audit table that lacks it. Running it against a table that already has
	 * the column makes the database reject the statement.
	 */
	@SqlUpdate("alter table audit add ipAddress nvarchar(512)")
	void updateAuditTable1();

	/**
	 * Selects only the id, which lets a caller check whether an audit row with that id already
	 * exists.
	 */
	@SqlQuery("select id from audit where id = :id")
	@MapResultAsBean
	String getId(@Bind("id") String id);
	
	@SqlUpdate("create index affectedIdIndex ON audit (affectedId)")
    void createAffectedIdIndex();
	
	@SqlUpdate("create index performedByIndex ON audit (performedBy)")
    void createPerformedByIndex();
	
	@SqlUpdate("create index auditDateIndex ON audit (date)")
    void createDateIndex();
	
	/**
	 * The named parameters must match the names that BindAuditEvent binds: id, affectedId, date,
	 * performedBy, eventType, details and ipAddress.
	 */
	@SqlUpdate("insert into audit (id, affectedId, date, performedBy, eventType, details, ipAddress) values (:id, :affectedId, :date, :performedBy, :eventType, :details, :ipAddress)")
	void addAuditEvent(@BindAuditEvent AuditEvent auditEvent);
	
	/**
	 * Returns every event for one affected id, ordered by date ascending. The date is the bigint
	 * column, so the order is numeric.
	 */
	@SqlQuery("select id, affectedId, date, performedBy, eventType, details, ipAddress from audit where affectedId = :affectedId order by date")
	@RegisterMapper(AuditEventMapper.class)
	List<AuditEvent> getAuditEvents(@Bind("affectedId") String affectedId);
	
	/**
	 * The primary key is the pair (id, webhookId), so one event id can appear once for each
	 * webhook.
	 */
	@SqlUpdate("create table webhookEvents (id varchar(256), webhookId varchar(256), data nvarchar(max), primary key (id, webhookId))")
	void createWebhookEventTableMssql();

	@SqlUpdate("create table webhookEvents (id varchar(256), webhookId varchar(256), data text, primary key (id, webhookId))")
	void createWebhookEventTableSqlite();
	
	@SqlQuery("select id from webhookEvents")
	Set<String> getWebhookEventIds();
	
	@SqlQuery("select id, webhookId, data from webhookEvents")
	@RegisterMapper(WebhookEventMapper.class)
	@MapResultAsBean
	List<WebhookEvent> getWebhookEvents();
	
	@SqlQuery("select id, webhookId, data from webhookEvents  where webhookId = :webhookId")
	@RegisterMapper(WebhookEventMapper.class)
	@MapResultAsBean
	List<WebhookEvent> getWebhookEvents(@Bind("webhookId") String webhookId);
	
	/**
	 * Filters on id alone. Because id is only part of the key, more than one row can match.
	 */
	@SqlQuery("select id, webhookId, data from webhookEvents where id = :id")
	@RegisterMapper(WebhookEventMapper.class)
	@MapResultAsBean
	WebhookEvent getWebhookEvent(@Bind("id") String id);
	
	@SqlUpdate("insert into webhookEvents (id, webhookId, data) values (:id, :webhookId, :data)")
	void addWebhookEvent(@BindWebhookEvent WebhookEvent webhookEvent);
	
	/**
	 * Matches on id alone, so it updates every row with that id across all webhooks. It returns
	 * the number of rows changed, which is 0 when no row matches.
	 */
	@SqlUpdate("update webhookEvents set data = :data where id = :id")
	int updateWebhookEvent(@BindWebhookEvent WebhookEvent webhookEvent);
	
	/**
	 * Like the update, this deletes every row with the id, whatever its webhookId.
	 */
	@SqlUpdate("delete from webhookEvents where id = :id")
	void deleteWebhookEvent(@Bind("id") String id);
	
	@SqlUpdate("delete from webhookEvents where webhookId = :webhookId")
	void deleteWebhookEvents(@Bind("webhookId") String webhookId);
}
