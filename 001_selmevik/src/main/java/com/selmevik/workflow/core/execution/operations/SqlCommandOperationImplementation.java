/*
 * Runs the configured SQL statement on a background thread. startTriggered resolves the parameters
 * on the caller's thread; the thread then opens a connection, executes the statement with
 * executeUpdate, logs the result and closes the connection. stageId moves from 1 while connecting
 * to 2 while the command runs, and getPercentageComplete maps it to a fixed value. A connection
 * failure adds a warning and marks the operation as an error, while a failing statement only adds
 * a warning and the operation still finishes.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.selmevik.workflow.core.utils.sql.SqlUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlCommandOperationImplementation extends SqlCommandOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SqlCommandOperation.class);
	
	transient private Connection connection;
	
	transient private String stageName;
	transient private int stageId;

	@Override
	protected void startTriggered() throws Exception {
		username = executionContext.evalParameters(username, this);
		// The password is resolved through the protected-parameter path rather than the plain
		// parameter evaluation used for the other fields.
		password = executionContext.evalProtectedParameter(password);
		databaseName = executionContext.evalParameters(databaseName, this);
		sqlServerName = executionContext.evalParameters(sqlServerName, this);
		
		sqlQuery=executionContext.evalParameters(sqlQuery, this);
		
		// Instance and domain are resolved only for platforms whose database type is Microsoft
		// SQL.
		if(sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL){
			instance = executionContext.evalParameters(instance, this);
			domain = executionContext.evalParameters(domain, this);
		}
		
		startTriggerThread = new Thread(() -> {
			try {
				try {
					stageName = iu.getString("SqlCommandOperation.Stage.ConnectingToSql");
					stageId = 1;
					connection = SqlUtils.createConnection(sqlPlatform, sqlServerName, port, instance, domain, databaseName,
							sqlEncryption,
							username, password, executionContext, this);
				} catch (SQLException e) {
					addWarning(iu.getString("SqlCommandOperation.Warning.UnableToCreateConnection"));
					LOGGER.warn("Unable to create connection to SQL server");
					// rethrow so the outer handler marks the operation as failed
					throw e;
				}
				
				// Preparing sits outside the inner try, so an SQLException here reaches the outer
				// handler and sets the ERROR state.
				PreparedStatement statement = connection.prepareStatement(sqlQuery);
				try {
					stageName = iu.getString("SqlCommandOperation.Stage.RunningCommand");
					stageId = 2;
					
					// JDBC returns 0 for statements that change no rows, such as the default
					// CREATE DATABASE.
					int updatedRows = statement.executeUpdate();
					
					if(updatedRows==0){
						addExecutionLog(iu.getString("SqlCommandOperation.Log.SuccessfullyRanCommand"));
					} else {
						addExecutionLog(iu.getNumeralString("SqlCommandOperation.Log.UpdatedRows",updatedRows));
					}
				} catch (SQLException e) {
					LOGGER.warn("Unable to run SQL command: " + e.getMessage());
					addWarning(iu.getFormattedString("SqlCommandOperation.Warning.UnableToRunSqlCommand", e.getLocalizedMessage()));
				}
				
				connection.close();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
			
			// Reached only when the outer try ends normally, because its catch returns early.
			trackFinished();
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}
	
	@Override
	protected double getPercentageComplete() {
		// fixed progress estimate per stage
		if (stageId == 1) {
			// Stage 1 maps to 0.0001; every other stageId, including 0 before the thread sets a
			// stage and 2 while the command runs, maps to 0.25.
			return 0.0001;
		} else {
			return 0.25;
		}
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete;

		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete*100);
		}

		// The separator is added whenever a percentage was formatted, and the stage name follows.
		if (result.length() > 0) {
			result += " / ";
		}

		result += stageName;

		return result;
	}
}
