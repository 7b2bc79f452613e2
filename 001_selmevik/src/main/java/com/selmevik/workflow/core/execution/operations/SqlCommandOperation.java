/*
 * Holds the settings for an operation that runs one SQL statement: server, port, instance, domain,
 * database, credentials, platform, encryption and the statement text. The constructor fills the
 * defaults, namely localhost, port 1433, the Microsoft SQL Server platform, REQUESTED encryption
 * and empty connection values, and marks the operation as not needing a case.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

public class SqlCommandOperation extends Operation {

	public String sqlQuery;
	public String sqlServerName = "localhost";
	
	public String username;
	public String password;
	
	public String instance;

	public String databaseName;
	public String domain;

	public SqlPlatform sqlPlatform;
	/**
	 * 1433 is the default TCP port of Microsoft SQL Server.
	 */
	public int port = 1433;
	
	public SqlEncryption sqlEncryption;

	public SqlCommandOperation() {
		// initialize empty connection values
		instance = "";
		domain = "";
		username = "";
		password = "";
		databaseName="";

		sqlQuery = "CREATE DATABASE Selmevik;";

		sqlPlatform = SqlPlatform.MICROSOFT_SQL_SERVER;
		// The operation can run without an open case.
		requiresCase=false;

		sqlEncryption = SqlEncryption.REQUESTED;
	}

	@Override
	public String getName() {
		return iu.getString("SqlCommandOperation.Property.Name");
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on every call, so no feature is required.
		Set<Feature> features = new HashSet<>();
		
		return features;
	}
}
