/*
 * Declares the JDBI SQL object behind security policies: a policyInfo table holds each policy's
 * name, description and enabled flag, and three child tables keyed by policyId hold its
 * principals, scopes and permissions. Each table has create, add, read and delete statements;
 * policyInfo also has a dialect-specific create and an update. The statements declare no foreign
 * keys or cascades, so removing a policy means calling deletePolicyInfo plus
 * deletePolicyPrincipals, deletePolicyScope and deletePolicyPermissions for its id.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.internal.permission.PermissionWrapper;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.policy.PolicyInfoModel;
import com.selmevik.automate.utils.persistance.ValueTypeMapper;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

public interface SecurityDao {

	@SqlQuery("select 1")
	int checkConnection();

	/**
	 * SQL Server variant using nvarchar(max); the SQLite variant below uses text, and only one
	 * runs per database.
	 */
	@SqlUpdate("create table policyInfo (id varchar(256) primary key not null, name nvarchar(max) not null, description nvarchar(max)," +
			" enabled bit)")
	void createPolicyInfoTableMssql();

	@SqlUpdate("create table policyInfo (id varchar(256) primary key not null, name text not null, description text," +
			" enabled bit)")
	void createPolicyInfoTableSqlite();

	/**
	 * Columns are mapped by name onto PolicyInfoModel properties.
	 */
	@SqlQuery("select id, name, description, enabled from policyInfo")
	@MapResultAsBean
	List<PolicyInfoModel> getPoliciesInfos();

	@SqlUpdate("insert into policyInfo (id, name, description, enabled) values" +
			" (:id, :name, :description, :enabled)")
	void addPolicyInfo(@BindBean PolicyInfoModel policyInfo);

	/**
	 * Updates by id only; an unknown id changes no row and raises no error.
	 */
	@SqlUpdate("update policyInfo set name = :name, description= :description, enabled = :enabled where id = :id")
	void updatePolicyInfo(@BindBean PolicyInfoModel policyInfo);

	@SqlUpdate("delete from policyInfo where id = :id")
	void deletePolicyInfo(@Bind("id") String id);

	/**
	 * Single variant for both dialects; the composite primary key rejects adding the same
	 * principal twice to one policy.
	 */
	@SqlUpdate("create table policyPrincipal (policyId varchar(256) not null, identifierType varchar(256) not null," +
			" identifierName varchar(256) not null, PRIMARY KEY (policyId, identifierType, identifierName))")
	void createPolicyPrincipalTable();

	/**
	 * policyId comes from the argument; identifierType and identifierName come from the
	 * Identifier's getters.
	 */
	@SqlUpdate("insert into policyPrincipal (policyId, identifierType, identifierName) values (:policyId, :identifierType, :identifierName)")
	void addPolicyPrincipal(@Bind("policyId") String policyId, @BindBean Identifier principal);

	/**
	 * ValueTypeMapper converts the stored identifierType column into the property type Identifier
	 * expects.
	 */
	@SqlQuery("select identifierType, identifierName from policyPrincipal where policyId = :policyId")
	@RegisterColumnMapper(ValueTypeMapper.class)
	@MapResultAsBean
	List<Identifier> getPolicyPrincipals(@Bind("policyId") String policyId);

	/**
	 * Deletes one principal only when type and name both match exactly.
	 */
	@SqlUpdate("delete from policyPrincipal where policyId = :policyId and identifierType = :identifierType and identifierName = :identifierName")
	void removePolicyPrincipal(@Bind("policyId") String policyId, @BindBean Identifier principal);

	@SqlUpdate("delete from policyPrincipal where policyId = :policyId")
	void deletePolicyPrincipals(@Bind("policyId") String policyId);

	/**
	 * Same layout and duplicate rule as policyPrincipal, but for the resources a policy applies
	 * to.
	 */
	@SqlUpdate("create table policyScope (policyId varchar(256) not null, identifierType varchar(256) not null," +
			" identifierName varchar(256) not null, PRIMARY KEY (policyId, identifierType, identifierName))")
	void createPolicyScopeTable();

	@SqlUpdate("insert into policyScope (policyId, identifierType, identifierName) values (:policyId, :identifierType, :identifierName)")
	void addPolicyScope(@Bind("policyId") String policyId, @BindBean Identifier scope);

	@SqlQuery("select identifierType, identifierName from policyScope where policyId = :policyId")
	@RegisterColumnMapper(ValueTypeMapper.class)
	@MapResultAsBean
	List<Identifier> getPolicyScope(@Bind("policyId") String policyId);

	@SqlUpdate("delete from policyScope where policyId = :policyId and identifierType = :identifierType and identifierName = :identifierName")
	void removePolicyScope(@Bind("policyId") String policyId, @BindBean Identifier scope);

	@SqlUpdate("delete from policyScope where policyId = :policyId")
	void deletePolicyScope(@Bind("policyId") String policyId);

	/**
	 * Primary key on (policyId, permission) makes each permission appear at most once per policy.
	 */
	@SqlUpdate("create table policyPermission (policyId varchar(256) not null, permission varchar(256) not null, PRIMARY KEY (policyId, permission))")
	void createPolicyPermissionTable();

	/**
	 * The permission value is read from the PermissionWrapper's permission property.
	 */
	@SqlUpdate("insert into policyPermission (policyId, permission) values (:policyId, :permission)")
	void addPolicyPermission(@Bind("policyId") String policyId, @BindBean PermissionWrapper permission);

	/**
	 * ValueTypeMapper turns each stored permission string into a Permission value.
	 */
	@SqlQuery("select permission from policyPermission where policyId = :policyId")
	@RegisterColumnMapper(ValueTypeMapper.class)
	@MapResultAsBean
	List<Permission> getPolicyPermissions(@Bind("policyId") String policyId);

	@SqlUpdate("delete from policyPermission where policyId = :policyId and permission = :permission")
	void removePolicyPermission(@Bind("policyId") String policyId, @BindBean PermissionWrapper permission);

	@SqlUpdate("delete from policyPermission where policyId = :policyId")
	void deletePolicyPermissions(@Bind("policyId") String policyId);

}
