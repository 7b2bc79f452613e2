/*
 * Runs one SQL query and uses its result in two optional steps. startTriggered evaluates the
 * connection settings, the CSV path and the scope on the caller's thread. A background thread
 * connects and reads every row into memory as strings, and the connection closes before any
 * output. It then writes the CSV, and after that assigns custom metadata. stageName and
 * percentageComplete are set at fixed points so the progress methods can report the current phase.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.selmevik.workflow.core.utils.sql.SqlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nuix.Item;

/**
 * Runs the query and writes every row to a CSV file, and/or assigns each row's other columns as
 * custom metadata to the items in scope whose GUID or document number is in the match column (the
 * column named like metadataMatchHeader, else the first one).
 */
public class QueryFromSqlOperationImplementation extends QueryFromSqlOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(QueryFromSqlOperation.class);

	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception {
		username = executionContext.evalParameters(username, this);
		password = executionContext.evalProtectedParameter(password);
		databaseName = executionContext.evalParameters(databaseName, this);
		sqlServerName = executionContext.evalParameters(sqlServerName, this);
		sqlQuery = executionContext.evalParameters(sqlQuery, this);
		// Instance and domain are evaluated only for Microsoft SQL; other platforms pass them to
		// createConnection as they stand.
		if (sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
			instance = executionContext.evalParameters(instance, this);
			domain = executionContext.evalParameters(domain, this);
		}
		String effectiveCsvPath = resultsOutputCsv ? new File(executionContext.evalParameters(resultsCsvPath, this)).getAbsolutePath() : null;
		// The scope is evaluated only when it is used, for metadata assignment.
		if (resultsOutputCustomMetadata) {
			scope = executionContext.evalParameters(scope, this);
		}

		startTriggerThread = new Thread(() -> {
			try {
				stageName = iu.getString("SqlCommandOperation.Stage.ConnectingToSql");
				percentageComplete = 0.1;
				List<String> columns = new ArrayList<>();
				List<String[]> rows = new ArrayList<>();
				// The connection and statement close at the end of this block, before any output
				// is written, so the database is released even if a later step fails.
				try (Connection connection = SqlUtils.createConnection(sqlPlatform, sqlServerName, port, instance, domain, databaseName,
						sqlEncryption, username, password, executionContext, this);
						PreparedStatement statement = connection.prepareStatement(sqlQuery)) {
					stageName = iu.getString("QueryFromSqlOperation.Stage.RunningQuery");
					percentageComplete = 0.25;
					try (ResultSet resultSet = statement.executeQuery()) {
						ResultSetMetaData metaData = resultSet.getMetaData();
						// JDBC columns are 1-based. The column label, which reflects any alias in
						// the query, becomes both the CSV header and the metadata field name.
						for (int c = 1; c <= metaData.getColumnCount(); c++) {
							columns.add(metaData.getColumnLabel(c));
						}
						while (resultSet.next()) {
							String[] row = new String[columns.size()];
							for (int c = 0; c < row.length; c++) {
								// Every cell is read as text, and SQL NULL stays null.
								row[c] = resultSet.getString(c + 1);
							}
							rows.add(row);
						}
					}
				}
				addExecutionLog(iu.getNumeralString("QueryFromSqlOperation.Log.RowsReturned", rows.size()));

				if (effectiveCsvPath != null) {
					stageName = iu.getString("QueryFromSqlOperation.Stage.WritingCsv");
					percentageComplete = 0.5;
					File outputFile = new File(effectiveCsvPath);
					// Parent folders are created, and an existing file at the path is truncated.
					if (outputFile.getParentFile() != null) {
						outputFile.getParentFile().mkdirs();
					}
					try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(outputFile.toPath()), StandardCharsets.UTF_8))) {
						writer.write("\ufeff");
						List<String[]> lines = new ArrayList<>();
						lines.add(columns.toArray(new String[0]));
						lines.addAll(rows);
						for (String[] line : lines) {
							List<String> encoded = new ArrayList<>();
							for (String value : line) {
								// Null cells are written as empty text; the header line goes
								// through the same encoding.
								encoded.add(FormattingUtils.encodeForCsv(value == null ? "" : value));
							}
							writer.write(String.join(",", encoded));
							writer.write("\n");
						}
					}
					addExecutionLog(iu.getFormattedString("QueryFromSqlOperation.Log.OutputCSV", effectiveCsvPath));
				}

				if (resultsOutputCustomMetadata) {
					stageName = iu.getString("QueryFromSqlOperation.Stage.AssigningMetadata");
					percentageComplete = 0.75;
					// Defaults to the first column, and the loop keeps the last label equal to the
					// header name, ignoring case. Example: columns [Id, guid, Custodian] with
					// header GUID select column 1.
					int matchColumn = 0;
					for (int c = 0; c < columns.size(); c++) {
						if (columns.get(c).equalsIgnoreCase(metadataMatchHeader.name())) {
							matchColumn = c;
						}
					}
					Map<String, List<Item>> itemsByIdentifier = AssignCustomMetadataOperationImplementation.getItemsByIdentifier(
							executionContext.nuixCase, executionContext.nuixCase.searchUnsorted(scope), metadataMatchHeader.name());
					long updatedItems = 0;
					long unmatchedRows = 0;
					for (String[] row : rows) {
						// Stop is checked only per row in this step; the query and CSV steps
						// always run to their end.
						if (stopRequested) {
							trackStopped();
							return;
						}
						// A null match cell counts as unmatched. The cell is trimmed and
						// lowercased before lookup, so " ABC " is looked up as "abc".
						List<Item> items = row[matchColumn] == null ? null : itemsByIdentifier.get(row[matchColumn].trim().toLowerCase());
						if (items == null) {
							unmatchedRows++;
							continue;
						}
						for (Item item : items) {
							for (int c = 0; c < columns.size(); c++) {
								// The match column and null cells are skipped; values use "; " as
								// separator and have no length limit.
								if (c != matchColumn && row[c] != null) {
									AssignCustomMetadataOperationImplementation.putCustomMetadata(item, columns.get(c), row[c], appendToPreviousMetadata, "; ", Integer.MAX_VALUE);
								}
							}
							// Counts item assignments, so an item matched by two rows counts
							// twice.
							updatedItems++;
						}
					}
					addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.ItemsUpdated", updatedItems));
					if (unmatchedRows > 0) {
						addWarning(iu.getNumeralString("AssignCustomMetadataOperation.Warning.RowsNotMatched", unmatchedRows));
					}
				}
				// Progress moves through fixed steps (0.1, 0.25, 0.5, 0.75) and ends at 0.99;
				// skipped steps are not reported.
				percentageComplete = 0.99;
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = String.format("%.2f%%", getNormalizedPercentageComplete() * 100);
		if (stageName != null) {
			result += " / " + stageName;
		}
		return result;
	}
}
