/*
 * Copies metadata from case items into a SQL Server or PostgreSQL table, one row per item and one
 * column per field of a metadata profile. startTriggered evaluates the parameters and resolves the
 * profile, then hands the rest to a background thread. That thread checks the names, connects, and
 * searches the scope. It then either creates the table or works out column types for an existing
 * one. Last, it inserts rows in parallel chunks of 250 using named parameters col0..colN. The
 * thread sets items, rubyFieldNames, sqlColumnTypes and columns before the parallel phase, and the
 * workers only read them. The atomic counters feed the progress methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.nuix.common.ByteSize;
import com.nuix.util.expression.MultiValue;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.metadatatosql.MetadataToSqlDao;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlDatabase;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.utils.nuix.MetadataItemUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.core.utils.sql.MetadataPayload;
import com.selmevik.workflow.core.utils.sql.SqlUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;
import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.exceptions.StatementException;

public class MetadataToSqlOperationImplementation extends MetadataToSqlOperation {
	/**
	 * The logger is keyed to the parent operation class, so this class logs under that class's
	 * name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataToSqlOperation.class);
	/**
	 * Counts each item whose column values could not be stored, plus every item of a chunk whose
	 * batch insert failed. The total becomes one warning when the run finishes.
	 */
	private transient AtomicLong itemsWithErrors = new AtomicLong();
	/**
	 * Stays zero until the scope search returns, and the progress methods read zero as "still
	 * connecting".
	 */
	private transient long itemsInScope;
	private transient List<Item> items = null;
	private transient AtomicInteger itemsGeneratedMetadata = new AtomicInteger();
	private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();
	/**
	 * Names of the profile fields detected as Ruby scripts. It is passed to every evaluation call,
	 * so it must be filled before the first one.
	 */
	private transient Set<String> rubyFieldNames;
	/**
	 * One SQL type per profile field, in profile order. During insertion, a text type selects
	 * formatted evaluation and any other type selects raw values.
	 */
	private transient String[] sqlColumnTypes;
	/**
	 * Column names in profile order, so position i pairs with the bind parameter col i. Entries
	 * are only appended, never cleared.
	 */
	private transient List<String> columns;
	private transient DBI metadataDbi;
	private transient MetadataToSqlDao dao;
	/**
	 * Database, table and column names are checked against this pattern because the column lists
	 * built from them are passed to the DAO as SQL text rather than as bound values.
	 */
	private final transient String whitelist = "^[a-zA-Z0-9_ -]+$"; // Allow alphanumeric, spaces, underscores, and hyphens

	public MetadataToSqlOperationImplementation() {
		columns = new ArrayList<String>();
	}

	/**
	 * Builds the connection string from the operation's fields. Username and password go to the
	 * DBI only when both are non-empty; otherwise the connection string alone is used.
	 * checkConnection then throws if the server cannot be reached.
	 */
	private void createConnection() throws SQLException, StatementException {
		String connectionString = SqlUtils.getConnectionString(sqlPlatform, sqlServerName, port, instance, domain,
				databaseName, sqlEncryption, username, password, executionContext, this);

		metadataDbi = null;

		if (!username.equals("") && !password.equals("")) {
			metadataDbi = new DBI(connectionString, username, password);
		} else {
			metadataDbi = new DBI(connectionString);
		}

		dao = metadataDbi.onDemand(MetadataToSqlDao.class);

		// Side effect of this call is to validate connection information
		dao.checkConnection();

		LOGGER.info("SQL connected to " + connectionString);
	}

	/**
	 * Turns an evaluated value into something JDBC can bind: a ByteSize becomes its getValue()
	 * result, a MultiValue becomes its string form, and a Joda DateTime becomes a Timestamp at the
	 * same epoch millisecond. Null and every other class pass through unchanged, and because the
	 * checks use exact class equality, subclasses pass through too.
	 */
	private Object getSqlColumnValue(Object javaType) {
		Object value = javaType;
		if (value != null) {
			if (javaType.getClass().equals(ByteSize.class))
				value = ((ByteSize) javaType).getValue();

			if (javaType.getClass().equals(MultiValue.class))
				value = ((MultiValue) javaType).toString();

			if (javaType.getClass().equals(DateTime.class)) {
				Instant itemDate = Instant.ofEpochMilli(((DateTime) javaType).getMillis());
				value = Timestamp.from(itemDate);
			}
		}
		return value;
	}

	/**
	 * The pattern needs at least one allowed character, so both null and empty input return false.
	 */
	private boolean isWhitelistedString(String sqlString) {
		if (sqlString == null) {
			return false;
		}
		return sqlString.matches(whitelist);
	}

	/**
	 * Each run of characters outside the whitelist becomes one space. For example, "File.Size(kB)"
	 * becomes "File Size kB ". A warning records the change, and if the result still fails the
	 * pattern an IllegalArgumentException is thrown.
	 */
	private String normalizeSqlColumnName(String columnName) {
		if (columnName == null) {
			return null;
		}

		String safeColumnName = columnName.replaceAll("[^a-zA-Z0-9_ -]+", " ");

		if (isWhitelistedString(safeColumnName)) {
			addWarning(iu.getFormattedString("MetadataToSqlOperation.Warning.ColumnStrippedCharacters", columnName,
					safeColumnName));
			return safeColumnName;
		} else {
			throw new IllegalArgumentException(iu.getFormattedString("MetadataToSqlOperation.Log.InvalidColumnName",
					columnName, iu.getString("MetadataToSqlOperation.Error.ValidCharacters")));
		}
	}

	/**
	 * Chooses a column type by the exact class of a non-null sample value. SQL Server gets
	 * bracketed type names and other platforms get plain ones, and any unlisted class falls back
	 * to a text type.
	 */
	private String mapMetadataToSqlType(Object javaType) {
		if (javaType.getClass().equals(Boolean.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[BIT]" : "BOOLEAN";
		}

		if (javaType.getClass().equals(Integer.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[INTEGER]" : "INTEGER";
		}

		if (javaType.getClass().equals(ByteSize.class) || javaType.getClass().equals(Long.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[BIGINT]" : "BIGINT";
		}

		if (javaType.getClass().equals(Float.class) || javaType.getClass().equals(Double.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[FLOAT]" : "REAL";
		}

		if (javaType.getClass().equals(DateTime.class) || javaType.getClass().equals(Date.class)) {
			return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[DATETIME]" : "TIMESTAMP";
		}

		// The two text strings returned here are the exact values the insert loop compares against
		// to pick formatted evaluation.
		return sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[NVARCHAR](MAX)" : "TEXT";
	}

	/**
	 * For each profile field, tries the items in search order until one evaluates to a non-null
	 * value, and types the column from that value. An exception on one item just moves on to the
	 * next. Needs items and rubyFieldNames set first, and sends one CREATE call carrying every
	 * column definition.
	 */
	private void createTable(MetadataProfile mp) throws StatementException, IllegalArgumentException {
		int metadataCount = 0;
		List<String> boundColumnList = new ArrayList<String>();
		sqlColumnTypes = new String[mp.getMetadata().size()];

		for (MetadataItem metadataItem : mp.getMetadata()) {
			Object evaluatedMetadataItem = null;
			int itemIndex = 0;
			for (Item item : items) {
				try {
					evaluatedMetadataItem = MetadataItemUtils.evaluateUnformatted(metadataItem, item, rubyFieldNames);
					if (evaluatedMetadataItem != null) {
						sqlColumnTypes[metadataCount] = mapMetadataToSqlType(evaluatedMetadataItem);
						break;
					}
				} catch (Exception e) {

				}
				itemIndex++;
			}
			String sqlType = null;
			// After the loop this is non-null only if the loop broke on a value. If every item
			// gave null or threw, the field falls back to text with a warning.
			if (evaluatedMetadataItem != null) {
				sqlType = sqlColumnTypes[metadataCount];
			} else {
				addWarning(iu.getFormattedString("MetadataToSqlOperation.Warning.UnableToDetermineType",
						metadataItem.getLocalisedName()));
				sqlType = sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[NVARCHAR](MAX)" : "TEXT";
				sqlColumnTypes[metadataCount] = sqlType;
			}

			String currentColumnName = metadataItem.getLocalisedName();

			// Names that already match the whitelist are kept verbatim. If normalizing fails, the
			// exception leaves createTable and the thread's outer handler marks the run as an
			// error.
			if (!isWhitelistedString(currentColumnName)) {
				currentColumnName = normalizeSqlColumnName(metadataItem.getLocalisedName());
			}

			if (sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
				columns.add(currentColumnName);
				// For example, a BIGINT field named "File Size" becomes "[File Size] [BIGINT]
				// NULL" on SQL Server and "\"File Size\" BIGINT NULL" on PostgreSQL.
				boundColumnList.add(String.format("[%s] %s NULL", currentColumnName, sqlType));
			} else if (sqlPlatform == SqlPlatform.POSTGRES_SQL) {
				columns.add(currentColumnName);
				boundColumnList.add(String.format("\"%s\" %s NULL", currentColumnName, sqlType));
			}

			metadataCount++;
		}

		String boundColumns = String.join(", ", boundColumnList);
		LOGGER.info("Table columns: " + boundColumns);

		dao.createMetadataTable(sqlPlatform, tableName, databaseName, boundColumns);
	}

	/**
	 * Parameters are evaluated on the calling thread; the password goes through the protected
	 * evaluator. A profile that cannot be found sets ERROR and returns without starting the worker
	 * thread.
	 */
	@Override
	public void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		sqlServerName = executionContext.evalParameters(sqlServerName, this);
		instance = executionContext.evalParameters(instance, this);
		domain = executionContext.evalParameters(domain, this);
		username = executionContext.evalParameters(username, this);
		password = executionContext.evalProtectedParameter(password);

		databaseName = executionContext.evalParameters(databaseName, this);
		tableName = executionContext.evalParameters(tableName, this);

		itemsGeneratedMetadata = new AtomicInteger(0);
		itemsExportedMetadata = new AtomicInteger(0);

		// Extract metadata profile from parameter string if needed
		String metadataProfileParameterName = "{metadata_profile}";
		String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
		// If "{metadata_profile}" evaluates to itself, no such parameter is defined, and the
		// configured profile name is kept.
		if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			metadataProfile = evaluatedMetadataProfileParameter;
			addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.CustomMetadataProfile",
					new String[] { metadataProfileParameterName, metadataProfile }));
		} else {
			addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.MetadataProfile", metadataProfile));
		}

		final MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase,
				executionContext.nuixUtilities, metadataProfile);

		if (mp == null) {
			addWarning(
					iu.getFormattedString("MetadataExportOperation.Warning.CannotFindMetadataProfile", metadataProfile));
			executionState = ExecutionState.ERROR;
			return;
		}
		startTriggerThread = new Thread(() -> {
			try {
				// These checks run before any connection is made. A failure is caught by the
				// Throwable handler at the end of the thread, which sets ERROR.
				if (!isWhitelistedString(databaseName)) {
					throw new IllegalArgumentException(
							iu.getFormattedString("MetadataToSqlOperation.Log.InvalidDatabaseName", databaseName,
									iu.getString("MetadataToSqlOperation.Error.ValidCharacters")));
				}

				if (!isWhitelistedString(tableName)) {
					throw new IllegalArgumentException(iu.getFormattedString(
							"MetadataToSqlOperation.Log.InvalidTableName", tableName,
							iu.getString("MetadataToSqlOperation.Error.ValidCharacters")));
				}

				// Determine ahead of time what keys are likely to be Ruby scripts
				rubyFieldNames = new TreeSet<String>();
				for (MetadataItem metadataItem : mp.getMetadata()) {
					if (MetadataItemUtils.isRubyScript(metadataItem)) {
						rubyFieldNames.add(metadataItem.getName());
						LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
					}
				}

				// Get ready to evaluate
				if (rubyFieldNames.size() > 0) {
					addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields",
							String.join(", ", rubyFieldNames)));
				}

				createConnection();
				// A null count after this block means the count query failed, and that is read as
				// the table being missing.
				Long existingRecordsCount = null;

				try {
					existingRecordsCount = dao.getExistingRecordsCount(sqlPlatform, tableName, databaseName);
					addExecutionLog(
							iu.getFormattedString("MetadataToSqlOperation.Log.PreviousRecordCount", existingRecordsCount));
				} catch (Exception e) {
					LOGGER.error("Cannot get existing records count", e);
					addExecutionLog(
							iu.getFormattedString("MetadataToSqlOperation.Log.CannotQueryPreviousRecordCount", ""));
				}

				// Execute search for items to operate on
				try {
					executionContext.closeAllTabs();
					LOGGER.info("Searching for " + NuixUtils.addAndQuery(scope, "has-exclusion:0"));
					addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ScopeQuery", scope));
					// ANDing "has-exclusion:0" onto the scope leaves excluded items out of both
					// the row set and the scope count.
					items = executionContext.nuixCase.search(NuixUtils.addAndQuery(scope, "has-exclusion:0"));
					itemsInScope = items.size();
					addExecutionLog(iu.getNumeralString("MetadataExportOperation.Log.ScopeCount", itemsInScope));

					if (existingRecordsCount == null) {
						// With no readable table and table creation turned off, the run fails
						// through the outer handler.
						if (!createTableIfNotExists) {
							throw new SQLException(
									iu.getFormattedString("MetadataToSqlOperation.Log.CannotQueryTable", tableName));
						}

						LOGGER.info("Attempting to create table");
						addExecutionLog(iu.getFormattedString("MetadataToSqlOperation.Log.CreatingTable", tableName));

						try {
							createTable(mp);
						} catch (StatementException e) {
							LOGGER.error("Cannot crete table");
							throw new SQLException(
									iu.getFormattedString("MetadataToSqlOperation.Log.CannotCreateTable", e.getLocalizedMessage()));
						}
					} else {
						// For an existing table, types and names are inferred just as in
						// createTable, but no DDL is sent. The sanitized names must therefore
						// match the columns already in the table.
						int metadataCount = 0;
						sqlColumnTypes = new String[mp.getMetadata().size()];

						for (MetadataItem metadataItem : mp.getMetadata()) {
							Object evaluatedMetadataItem = null;
							for (Item item : items) {
								try {
									evaluatedMetadataItem = MetadataItemUtils.evaluateUnformatted(metadataItem, item,
											rubyFieldNames);
									if (evaluatedMetadataItem != null) {
										sqlColumnTypes[metadataCount] = mapMetadataToSqlType(evaluatedMetadataItem);
										break;
									}
								} catch (Exception e) {

								}
							}
							// Here a field with no non-null value becomes text silently, without
							// the warning createTable adds.
							if (sqlColumnTypes[metadataCount] == null) {
								sqlColumnTypes[metadataCount] = sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL ? "[NVARCHAR](MAX)" : "TEXT";
							}

							String currentColumnName = metadataItem.getLocalisedName();

							if (!isWhitelistedString(currentColumnName)) {
								currentColumnName = normalizeSqlColumnName(metadataItem.getLocalisedName());
							}

							columns.add(currentColumnName);
							metadataCount++;
						}
					}

					// Quotes each name for the platform. With three columns this yields "[A], [B],
					// [C]" paired with ":col0, :col1, :col2".
					String[] sqlPlatformString = new String[columns.size()];
					for (int i = 0; i < columns.size(); i++) {
						if (sqlPlatform.getDatabaseType() == SqlDatabase.MICROSOFT_SQL) {
							sqlPlatformString[i] = "[" + columns.get(i) + "]";
						} else if (sqlPlatform == SqlPlatform.POSTGRES_SQL) {
							sqlPlatformString[i] = "\"" + columns.get(i) + "\"";
						}
					}

					List<String> definedColumnValues = new ArrayList<String>();
					for (int i = 0; i < columns.size(); i++) {
						definedColumnValues.add(":col" + i);
					}

					final String columnNameString = String.join(", ", sqlPlatformString);
					final String columnValueString = String.join(", ", definedColumnValues);

					// The items are split into chunks of 250. Each worker evaluates one chunk and
					// sends it to the database as a single batch insert.
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items, 250);

					try {
						Parallel.forEachPartitioned(partitioner, iterator -> {
							List<MetadataPayload> batches = new ArrayList<MetadataPayload>();

							// Stop requests are checked before each chunk and before each item.
							// The handler below calls trackStopped when the exception arrives as
							// WorkflowExecutionStopRequested.
							if (stopRequested)
								throw new WorkflowExecutionStopRequested();
							int threadItemsCount = 0;
							while (iterator.hasNext()) {

								Item item = iterator.next();

								if (stopRequested)
									throw new WorkflowExecutionStopRequested();

								// This map holds the column values keyed by their bind parameter name
								Map<String, Object> columnValues = new HashMap<String, Object>();

								boolean itemHasErrors = false;
								int threadMetadataCount = 0;
								for (MetadataItem metadataItem : mp.getMetadata()) {
									threadMetadataCount++;
									Object metadataValue = null;
									try {
										// Text-typed columns get the formatted string value. Other
										// columns get the raw value, converted by
										// getSqlColumnValue into a type JDBC can bind.
										String type = sqlColumnTypes[threadMetadataCount - 1];

										if (type.equals("TEXT") || type.equals("[NVARCHAR](MAX)")) {
											metadataValue = MetadataItemUtils.evaluate(metadataItem, item,
													rubyFieldNames);
										} else {
											metadataValue = getSqlColumnValue(MetadataItemUtils
													.evaluateUnformatted(metadataItem, item, rubyFieldNames));
										}

									} catch (Exception e) {
										LOGGER.error("Cannot evaluate item " + item.getGuid() + " metadata "
												+ metadataItem.getLocalisedName() + ", " + e.getMessage());
									}

									try {
										if (metadataValue == null) {
											columnValues.put("col" + (threadMetadataCount - 1), null);
										} else {
											columnValues.put("col" + (threadMetadataCount - 1), metadataValue);
										}
									} catch (Exception e) {
										// Only a failure while storing the value into the map
										// marks the item as having errors.
										itemHasErrors = true;
										LOGGER.error("Cannot set item " + item.getGuid() + " metadata "
												+ metadataItem.getLocalisedName() + " value " + metadataValue);
									}
								}

								// Both counters rise together once an item's values are built,
								// before its chunk is inserted, so progress tracks evaluation
								// rather than committed rows.
								itemsGeneratedMetadata.incrementAndGet();
								itemsExportedMetadata.incrementAndGet();

								MetadataPayload payload = new MetadataPayload();
								payload.setColumnData(columnValues);
								batches.add(payload);
								threadItemsCount++;

								if (itemHasErrors) {
									itemsWithErrors.incrementAndGet();
									trackItemProcessed(item.getType().getName(), false);
									addOperationRunningLog(
											iu.getFormattedString("OperationStats.Failed", String.join("/", item.getPathNames())));
								} else {
									trackItemProcessed(item.getType().getName(), true);
									addOperationRunningLog(
											iu.getFormattedString("OperationStats.Exported", String.join("/", item.getPathNames())));
								}
							}

							// This is done so each thread inserts just 250 records at once
							// and not the entire set at the end.
							try {
								LOGGER.info("Running batch of " + threadItemsCount + " items");
								dao.insertMetadata(sqlPlatform, tableName, databaseName, columnNameString,
										columnValueString, batches);
								LOGGER.info("Finished running batch");
							} catch (Exception e) {
								LOGGER.error("Cannot run SQL batch", e);
								itemsWithErrors.addAndGet(threadItemsCount);
							}
						});
					} catch (WorkflowExecutionStopRequested e) {
						trackStopped();
						return;
					} catch (Exception e) {
						// Any other exception from the parallel run is logged, and the thread goes
						// on to close the DAO and finish.
						LOGGER.warn("Exception thrown while processing items", e);
					}
				} catch (IOException e) {
					// A failed search records the exception, sets ERROR and returns before the
					// finishing steps.
					LOGGER.error("Error searching scope items: " + scope, e);
					this.exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}
				metadataDbi.close(dao);
			} catch (Throwable e) {
				// Handle anything not caught above and release the connection
				LOGGER.error("Operation unchecked exception", e);
				try {
					if (metadataDbi != null && dao != null) {

						metadataDbi.close(dao);
					}
				} catch (Exception e2) {
					LOGGER.error("Unable to close connection to database", e2);
				}
				this.exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}

			// finished
			if (itemsWithErrors.get() > 0)
				addWarning(iu.getNumeralString("MetadataExportOperation.Log.ItemsWithErrors", itemsWithErrors.get()));
			this.trackFinished();
		});
		startTriggerThread.setName("Acmeflow - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Averages the two counters over the items in scope and clamps the result to [0.0001, 0.9999].
	 * For example, 100 items with 40 evaluated gives 0.4. Zero items in scope returns 0.0001.
	 */
	@Override
	protected double getPercentageComplete() {
		if (itemsInScope == 0)
			return 0.0001;
		double result = (itemsGeneratedMetadata.get() * 0.5 + itemsExportedMetadata.get() * 0.5) / itemsInScope;
		return Math.max(0.0001, Math.min(result, 0.9999));
	}

	/**
	 * Produces text such as "40.00% / " followed by a status. The status is the connecting message
	 * while the item count is zero, and otherwise the export label plus the processed count.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100.0);

		if (result.length() > 0)
			result = result + " / ";

		if (itemsInScope == 0) {
			result = result + iu.getString("MetadataToSqlOperation.Progress.ConnectingToSql");
		} else if (itemsGeneratedMetadata != null) {
			result = result + iu.getString("MetadataExportOperation.Progress.ExportingMetadata");
			// Averaging the two counters, which rise together, gives the number of items
			// processed.
			result = result + iu.getNumeralString("MetadataExportOperation.Progress.ItemsProcessed",
					(itemsGeneratedMetadata.get() + itemsExportedMetadata.get()) / 2);
		}

		return result;
	}
}
