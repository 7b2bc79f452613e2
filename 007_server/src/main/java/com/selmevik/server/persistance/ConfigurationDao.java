/*
 * A JDBI SQL-object interface: each method runs the SQL in its annotation, with named parameters
 * such as :id filled from @Bind arguments or, for engines, from an EngineModel through
 * @BindEngine. It covers a services table that holds only ids, and an engines table with one row
 * per engine configuration. The engines table has one create statement per database dialect, plus
 * alter statements that add columns to it. getEngines reads every column back into EngineModel
 * objects through EngineMapper.
 */
package com.selmevik.server.persistance;

import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.persistance.BindEngine;
import com.selmevik.automate.utils.persistance.EngineMapper;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

public interface ConfigurationDao {

  /**
   * The query returns 1 on any reachable database, so the call only proves that a connection works
   * and a statement can run.
   */
  @SqlQuery("select 1")
  int checkConnection();

  @SqlUpdate("create table services (id varchar(256) primary key not null)")
  void createServicesTable();

  @SqlQuery("select id from services")
  @MapResultAsBean
  List<String> getIds();

  /**
   * Deleting an id that is not present affects no rows and raises no error.
   */
  @SqlUpdate("delete from services where id = :id ")
  void deleteId(@Bind("id") String id);

  @SqlUpdate("insert into services (id) values (:id )")
  void addId(@Bind("id") String id);

  /**
   * Differs from the SQLite variant only in the text columns, which use nvarchar(max) here and
   * text there.
   */
  @SqlUpdate("create table engines (id varchar(256) primary key not null, "
      + "name nvarchar(max), nuixLicenceSourceId varchar(256), executionProfileId varchar(256), targetNuixWorkers int, "
      + "tags nvarchar(max), supportedExecutionMode varchar(256))")
  void createEnginesTableMssql();

  /**
   * Neither create statement defines minNuixWorkers or priority, so updateEnginesTable1 and
   * updateEnginesTable2 must run before getEngines, addEngine or updateEngine, which all name
   * those columns.
   */
  @SqlUpdate("create table engines (id varchar(256) primary key not null, "
      + "name text, nuixLicenceSourceId varchar(256), executionProfileId varchar(256), targetNuixWorkers int, "
      + "tags text, supportedExecutionMode varchar(256))")
  void createEnginesTableSqlite();

  @SqlQuery("select id from engines")
  @MapResultAsBean
  List<String> getEngineIds();

  /**
   * Each alter adds one column, and the database rejects it if the table already has that column.
   */
  @SqlUpdate("alter table engines add minNuixWorkers int")
  void updateEnginesTable1();

  @SqlUpdate("alter table engines add priority int")
  void updateEnginesTable2();

  @SqlUpdate("alter table engines add supportedExecutionMode varchar(256)")
  void updateEnginesTable3();

  @SqlUpdate("alter table engines add executionProfileId varchar(256)")
  void updateEnginesTable4();

  @SqlQuery("select id, name, nuixLicenceSourceId, executionProfileId, targetNuixWorkers, minNuixWorkers, priority, "
      + "tags, supportedExecutionMode from engines")
  @RegisterMapper(EngineMapper.class)
  List<EngineModel> getEngines();

  /**
   * id is the primary key, so inserting an engine whose id already exists is rejected by the
   * database.
   */
  @SqlUpdate("insert into engines (id, name, nuixLicenceSourceId, executionProfileId, targetNuixWorkers, minNuixWorkers, "
      + "priority, tags, supportedExecutionMode) values (:id, :name, :nuixLicenceSourceId, :executionProfileId, "
      + ":targetNuixWorkers, :minNuixWorkers, :priority, :tags, :supportedExecutionMode)")
  void addEngine(@BindEngine EngineModel engine);

  /**
   * Returns the number of rows changed, which is 0 when no engine has the given id, so callers can
   * tell an update from a miss.
   */
  @SqlUpdate("update engines set name = :name, nuixLicenceSourceId = :nuixLicenceSourceId, executionProfileId = :executionProfileId, "
      + "targetNuixWorkers = :targetNuixWorkers, minNuixWorkers = :minNuixWorkers, priority = :priority, tags = :tags, "
      + "supportedExecutionMode = :supportedExecutionMode where id = :id")
  int updateEngine(@BindEngine EngineModel engine);

  @SqlUpdate("delete from engines where id = :id")
  void deleteEngine(@Bind("id") String id);

}
