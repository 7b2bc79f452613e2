/*
 * JDBI SQL-object interface for workflow libraries and their workflows, kept in the library and
 * workflow tables. A workflow points to its library through the libraryId column, but the schema
 * declares no foreign key. Each table has MSSQL and SQLite create statements. updateWorkflow1 and
 * updateWorkflow2 add the allowedParameterValues and data columns to workflow tables created
 * without them. Library rows map to WorkflowLibrary beans by column name. Workflow rows go through
 * LibraryWorfklowMapper, and workflow inserts and updates are bound through BindLibraryWorkflow.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.persistance.ValueTypeMapper;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

public interface WorkflowLibraryDao {
	 /**
	  * A single round trip that fails if the database cannot be reached.
	  */
	 @SqlQuery("select 1")
	 int checkConnection();
	
	 /**
	  * The dialects differ only in text column types: nvarchar(max) here, text in the SQLite
	  * version.
	  */
	 @SqlUpdate("create table library (id varchar(256) primary key not null, name nvarchar(max), description nvarchar(max), enabled bit)")
	 void createLibrariesTableMssql();
	
	 @SqlUpdate("create table library (id varchar(256) primary key not null, name text, description text, enabled bit)")
	 void createLibrariesTableSqlite();
	
	 /**
	  * Newly created tables already contain allowedParameterValues and data, so the alter
	  * statements below would add duplicate columns if run on them.
	  */
	 @SqlUpdate("create table workflow (id varchar(256) primary key not null, name nvarchar(max), description nvarchar(max), libraryId varchar(256), enabled bit, xml nvarchar(max), allowedParameterValues nvarchar(max), data nvarchar(max))")
	 void createLibraryWorkflowsTableMssql();
	
	 @SqlUpdate("create table workflow (id varchar(256) primary key not null, name text, description text, libraryId varchar(256), enabled bit, xml text, allowedParameterValues text, data text)")
	 void createLibraryWorkflowsTableSqlite();
	 
	 /**
	  * This adds allowedParameterValues to a workflow table created before that column existed.
	  */
	 @SqlUpdate("alter table workflow add allowedParameterValues nvarchar(max)")
	 void updateWorkflow1Mssql();
	
	 @SqlUpdate("alter table workflow add allowedParameterValues text")
	 void updateWorkflow1Sqlite();
	
	 /**
	  * This adds the data column in the same way, as a separate second step.
	  */
	 @SqlUpdate("alter table workflow add data nvarchar(max)")
	 void updateWorkflow2Mssql();
	
	 @SqlUpdate("alter table workflow add data text")
	 void updateWorkflow2Sqlite();
	
	 @SqlQuery("select id, name, description, enabled from library")
	 @RegisterColumnMapper(ValueTypeMapper.class)
	 @MapResultAsBean
	 List<WorkflowLibrary> getLibraries();
	
	 /**
	  * Only libraries whose enabled bit equals the bound boolean are returned.
	  */
	 @SqlQuery("select id, name, description, enabled from library where enabled = :enabled")
	 @RegisterColumnMapper(ValueTypeMapper.class)
	 @MapResultAsBean
	 List<WorkflowLibrary> getLibraries(@Bind("enabled") boolean enabled);
	
	 @SqlQuery("select id, name, description, enabled from library where id = :libraryId")
	 @RegisterColumnMapper(ValueTypeMapper.class)
	 @MapResultAsBean
	 WorkflowLibrary getLibrary(@Bind("libraryId") String libraryId);
	
	 /**
	  * BindBean fills :id, :name, :description and :enabled from the library's getters.
	  */
	 @SqlUpdate("insert into library (id, name, description, enabled) values (:id, :name, :description, :enabled)")
	 void addLibrary(@BindBean WorkflowLibrary library);
	
	 @SqlUpdate("update library set name = :name, description = :description, enabled = :enabled where id = :id")
	 void updateLibrary(@BindBean WorkflowLibrary library);
	
	 /**
	  * Only the library row is removed; workflow rows with this libraryId are not touched by this
	  * statement.
	  */
	 @SqlUpdate("delete from library where id = :id")
	 void deleteLibrary(@Bind("id") String id);
	
	 @SqlQuery("select id from workflow")
	 @RegisterColumnMapper(ValueTypeMapper.class)
	 @MapResultAsBean
	 List<String> getWorkflowIds();
	
	 @SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where id = :workflowId")
	 @RegisterMapper(LibraryWorfklowMapper.class)
	 Workflow getWorkflow(@Bind("workflowId") String workflowId);
	
	 /**
	  * The workflow binder must supply every named parameter in this statement, including xml and
	  * data.
	  */
	 @SqlUpdate("insert into workflow (id, name, description, libraryId, enabled, xml, allowedParameterValues, data) values (:id, :name, :description, :libraryId, :enabled, :xml, :allowedParameterValues, :data)")
	 void addLibraryWorkflow(@BindLibraryWorkflow Workflow workflow);
	
	 /**
	  * The xml column is not selected, so these lists skip the workflow XML while keeping the
	  * other fields.
	  */
	 @SqlQuery("select id, name, description, libraryId, enabled, allowedParameterValues, data from workflow where libraryId = :libraryId")
	 @RegisterMapper(LibraryWorfklowMapper.class)
	 List<Workflow> getWorkflowsNoXml(@Bind("libraryId") String libraryId);
	
	 /**
	  * A null enabled would bind SQL NULL, and enabled = NULL matches no rows.
	  */
	 @SqlQuery("select id, name, description, libraryId, enabled, allowedParameterValues, data from workflow where libraryId = :libraryId AND enabled = :enabled")
	 @RegisterMapper(LibraryWorfklowMapper.class)
	 List<Workflow> getWorkflowsNoXml(@Bind("libraryId") String libraryId, @Bind("enabled") Boolean enabled);
	
	 @SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow")
	 @RegisterMapper(LibraryWorfklowMapper.class)
	 List<Workflow> getWorkflows();
	
	 @SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where libraryId = :libraryId")
	 @RegisterMapper(LibraryWorfklowMapper.class)
	 List<Workflow> getWorkflows(@Bind("libraryId") String libraryId);
	
	 @SqlQuery("select id, name, description, libraryId, enabled, xml, allowedParameterValues, data from workflow where libraryId = :libraryId AND enabled = :enabled")
	 @RegisterMapper(LibraryWorfklowMapper.class)
	 List<Workflow> getWorkflows(@Bind("libraryId") String libraryId, @Bind("enabled") Boolean enabled);
	
	 /**
	  * Every column is rewritten, so changing libraryId here moves the workflow to another
	  * library.
	  */
	 @SqlUpdate("update workflow set name = :name, description = :description, libraryId = :libraryId, enabled = :enabled, xml = :xml, allowedParameterValues = :allowedParameterValues, data = :data where id = :id")
	 void updateWorkflow(@BindLibraryWorkflow Workflow workflow);
	
	 /**
	  * Removes one workflow by id and leaves its library unchanged.
	  */
	 @SqlUpdate("delete from workflow where id = :id")
	 void deleteWorkflow(@Bind("id") String id);
}
