/*
 * Builds a JDBC URL from the chosen platform and server details, and opens a DriverManager
 * connection with it. createConnection calls getConnectionString first and then decides whether to
 * pass credentials alongside. getConnectionString itself adds no username or password to the URL.
 */
package com.selmevik.workflow.core.utils.sql;

import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * JDBC connection strings: jTDS for Microsoft SQL Server (instance, domain and encryption as jTDS
 * properties), the Microsoft driver for the native platform, the PostgreSQL driver for Postgres.
 */
public class SqlUtils {

	public static String getConnectionString(SqlPlatform platform, String server, int port, String instance, String domain,
			String database, SqlEncryption encryption, String username, String password, ExecutionContext executionContext,
			Operation operation) {
		switch (platform) {
			case MICROSOFT_SQL_SERVER: {
				String connectionString = "jdbc:jtds:sqlserver://" + server + ":" + port + "/" + database;
				if (instance != null && !instance.isEmpty())
					connectionString += ";instance=" + instance;
				if (domain != null && !domain.isEmpty())
					connectionString += ";domain=" + domain;
				// The encryption text is appended right after the other properties, with no
				// separator added here.
				if (encryption != null)
					connectionString += encryption.toAppendConnectionString();
				return connectionString;
			}
			case MICROSOFT_SQL_SERVER_NATIVE: {
				String connectionString = "jdbc:sqlserver://" + server + ":" + port + ";databaseName=" + database;
				if (instance != null && !instance.isEmpty())
					connectionString += ";instanceName=" + instance;
				// A domain turns on NTLM integrated security for this driver; without one, no
				// authentication scheme is set.
				if (domain != null && !domain.isEmpty())
					connectionString += ";domain=" + domain + ";authenticationScheme=NTLM;integratedSecurity=true";
				return connectionString;
			}
			// Every other platform lands here, and instance, domain and encryption are ignored. A
			// null platform makes the switch throw NullPointerException.
			default:
				return "jdbc:postgresql://" + server + ":" + port + "/" + database;
		}
	}

	/**
	 * Credentials go with the connection only when both are non-empty, as the JDBI connections do.
	 */
	public static Connection createConnection(SqlPlatform platform, String server, int port, String instance, String domain,
			String database, SqlEncryption encryption, String username, String password, ExecutionContext executionContext,
			Operation operation) throws SQLException {
		String connectionString = getConnectionString(platform, server, port, instance, domain, database, encryption, username,
				password, executionContext, operation);
		// If either the username or the password is null or empty, no credentials are sent at all,
		// not even the one that is set.
		if (username != null && !username.isEmpty() && password != null && !password.isEmpty())
			return DriverManager.getConnection(connectionString, username, password);
		return DriverManager.getConnection(connectionString);
	}
}
