/*
 * Implements JDBI's TimingCollector to record how long each SQL-object statement takes, writing
 * the results to a CSV file. On a JDBI thread, collect turns each timed statement into a
 * TimingResult with its verb, statement type, SQL, DAO method and a table name guessed from the
 * SQL, then appends it to a list shared under a lock. A daemon timer calls commitLogsToFile every
 * second, which drains that list and appends the rows to a file created at construction with a
 * byte order mark and a header row. cleanup performs one last drain.
 */
package com.selmevik.scheduler.utils.benchmark;

import au.com.bytecode.opencsv.CSVWriter;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.TimingCollector;
import org.skife.jdbi.v2.sqlobject.SqlBatch;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;

public class JdbiTimingCollector implements TimingCollector {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JdbiTimingCollector.class);
    /**
     * Column order must match the row array built in writeToCsv.
     */
    private final String[] headers = {"ID", "SQL Verb", "Statement Type", "Raw Statement", "DAO Method", "Table Name", "Epoch", "DateTime", "Duration (μs)"};
    /**
     * Shared between JDBI threads in collect and the timer thread, so every access in this class
     * synchronizes on the list itself.
     */
    private List<TimingResult> timingResults;
    private SchedulerApplication schedulerApplication;
    private AtomicLong lastDump;
    Path filePath;

    public JdbiTimingCollector(SchedulerApplication schedulerApplication) {
        LOGGER.info("Debug SQL Logs on");
        // The file name carries the UTC time of construction, so each collector writes to its own
        // file under the configured folder.
        filePath = Paths.get(schedulerApplication.getConfiguration().getDebugSqlLogsPath(), "DebugSqlLogs-" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)) + ".csv");

        // A failure here is only logged; the header write below will then fail and be logged too.
        if (!Files.exists(filePath.getParent())) {
            try {
                Files.createDirectories(filePath.getParent());
            } catch (IOException e) {
                LOGGER.error("Cannot create SQL logs folder", e);
            }
        }

        // Opened without append, so this creates or truncates the file. A U+FEFF byte order mark
        // is written first to mark the contents as UTF-8.
        try (FileWriter fileWriter = new FileWriter(filePath.toString(), StandardCharsets.UTF_8)) {
            fileWriter.write('\ufeff');
            writeHeadersToCsv(fileWriter);
        } catch (IOException e) {
            LOGGER.error("Unable to write timing log", e);
        }
        // The list must exist before the timer is scheduled, because the first run fires with zero
        // delay.
        timingResults = new ArrayList<>();
        this.schedulerApplication = schedulerApplication;
        lastDump = new AtomicLong(System.currentTimeMillis());

        Timer timer = new Timer(true); // Daemon timer so that it doesn't keep the program running

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                commitLogsToFile();
            }
        }, 0, 1000);
    }

    /**
     * Moves the pending results into a local buffer while holding the lock, then writes outside
     * it, so collect is not blocked by file I/O. The file is opened in append mode, and nothing is
     * opened when the buffer is empty.
     */
    public void commitLogsToFile() {
        List<TimingResult> buffer = new ArrayList<>();
        synchronized (timingResults) {
            if (timingResults.size() > 0) {
                buffer.addAll(timingResults);
                timingResults.clear();
            }
        }
        if (buffer.size() > 0) {
            try (FileWriter fileWriter = new FileWriter(filePath.toString(), StandardCharsets.UTF_8, true)) {
                writeToCsv(fileWriter, buffer);
            } catch (IOException e) {
                LOGGER.error("Unable to write timing log", e);
            }
        }
    }

    /**
     * Returns the live shared list, so a caller iterating it should synchronize on it as this
     * class does.
     */
    public List<TimingResult> getTimingResults() {
        return timingResults;
    }

    /**
     * Closing the CSVWriter also closes the FileWriter passed in.
     */
    private void writeHeadersToCsv(FileWriter writer) {
        try (CSVWriter csvWriter = new CSVWriter(writer)) {
            csvWriter.writeNext(headers);
        } catch (IOException e) {
            LOGGER.error("Unable to write timing log", e);
        }
    }

    /**
     * Each row gives the start time twice, as epoch milliseconds and as a GMT date string, and
     * gives the duration in microseconds.
     */
    private void writeToCsv(FileWriter writer, List<TimingResult> timingResults) {
        try (CSVWriter csvWriter = new CSVWriter(writer)) {
            for (TimingResult result : timingResults) {
                String[] line = {result.getId(), result.getSqlVerb(), result.getStatementType().name(), result.getRawStatement(), result.getMethod(), result.getTableName(), String.valueOf(result.getQueryStartEpoch()), FormattingUtils.dateTimeToGMTString(new DateTime(result.getQueryStartEpoch())), String.valueOf(result.getDuration())};
                csvWriter.writeNext(line);
            }
            csvWriter.flush();
        } catch (IOException e) {
            LOGGER.error("Unable to write timing log", e);
        }
    }

    /**
     * Drains anything collected since the last timer tick.
     */
    public void cleanup() {
        commitLogsToFile();
    }

    @Override
    public void collect(long durationNano, StatementContext context) {
        // For example, 2,500,000 ns gives durationMs 2 and durationMicros 2500. The start time is
        // estimated as now minus whole milliseconds, so it can be off by up to 1 ms.
        long durationMs = durationNano / (1000L * 1000L);
        long durationMicros = durationNano / 1000L;
        long startEpoch = System.currentTimeMillis() - durationMs;

        // Only SQL-object statements are recorded; statements run directly on a handle have no method.
        if (context.getSqlObjectMethod() == null) {
            return;
        }
        String id = UUIDUtils.fromString(context.getSqlObjectMethod().toGenericString()).toString();
        // Yields the DAO type's simple name and the method name, e.g. a type Foo with method bar
        // gives "Foo.bar".
        String method = context.getSqlObjectType().getSimpleName() + "." + context.getSqlObjectMethod().getName();

        SqlMethod type = resolveStatementType(context);
        String sqlStatement = resolveSql(context);
        String tableName = resolveTableName(type, sqlStatement);
        // The first space-separated token, upper-cased: "select * from t" gives "SELECT", and
        // empty SQL gives "".
        String sqlVerb = sqlStatement.split(" ")[0].toUpperCase();

        TimingResult result = new TimingResult(id, type, sqlStatement, method, tableName, sqlVerb, startEpoch, durationMicros);

        // Takes the same lock as commitLogsToFile, so a result is never lost between the copy and
        // the clear.
        synchronized (timingResults) {
            timingResults.add(result);
        }
    }

    /**
     * The first declared annotation that matches one of the three types decides the result; a
     * method with none of them gives UNKNOWN.
     */
    private SqlMethod resolveStatementType(StatementContext context) {
        Annotation[] declaredAnnotations = context.getSqlObjectMethod().getDeclaredAnnotations();
        for (Annotation annotation : declaredAnnotations) {
            if (annotation.annotationType() == SqlQuery.class) {
                return SqlMethod.QUERY;
            } else if (annotation.annotationType() == SqlUpdate.class) {
                return SqlMethod.UPDATE;
            } else if (annotation.annotationType() == SqlBatch.class) {
                return SqlMethod.BATCH;
            }
        }

        return SqlMethod.UNKNOWN;
    }

    /**
     * Prefers the located SQL over the raw SQL and never returns null, so the string splitting in
     * collect and resolveTableName is always safe from null.
     */
    private String resolveSql(StatementContext context) {
        String sql = context.getLocatedSql();
        if (sql == null) {
            sql = context.getRawSql();
        }

        return sql != null ? sql : "";
    }

    /**
     * Heuristic that splits on single spaces. A batch other than an update takes the third token, e.g. "INSERT INTO
     * jobs ..." gives "jobs". For queries and deletes the last "from" wins. Returns "" when no
     * rule matches.
     */
    private String resolveTableName(SqlMethod type, String sql) {
        if (sql.equals("")) {
            return "";
        }

        // Matching uses a lower-cased copy, but the name is taken from the original string at the
        // same index; lower-casing leaves spaces in place, so the two splits line up token for
        // token.
        String[] querySplit = sql.toLowerCase().split(" ");
        String tableName = "";
        int tableNameIndex = -1;

        // Needs at least three tokens; a shorter batch statement throws
        // ArrayIndexOutOfBoundsException.
        if (type == SqlMethod.BATCH && !querySplit[0].equals("update")) {
            tableName = sql.split(" ")[2];
        } else {
            // For example, "SELECT id FROM jobs WHERE x = 1" finds "from" at index 2 and takes
            // index 3, "jobs". If "from" is the last token, the index runs past the end and
            // throws.
            if (type == SqlMethod.QUERY || querySplit[0].equals("delete")) {
                for (int i = 0; i < querySplit.length; i++)
                    if (querySplit[i].equals("from")) tableNameIndex = i + 1;

                if (tableNameIndex != -1) tableName = sql.split(" ")[tableNameIndex];
            } else {
                // Reached for UPDATE and UNKNOWN statements that are not deletes; verbs other than
                // these cases leave the name as "".
                switch (querySplit[0]) {
                    case "create":
                    case "drop":
                    case "alter": {
                        // "CREATE TABLE jobs (id int)" gives "jobs"; "CREATE INDEX idx ON jobs
                        // (id)" gives the token after the last "on", also "jobs".
                        if (querySplit[1].equals("table")) tableName = sql.split(" ")[2];
                        if (querySplit[0].equals("create") && querySplit[1].equals("index")) {
                            tableNameIndex = -1;
                            for (int i = 0; i < querySplit.length; i++)
                                if (querySplit[i].equals("on")) tableNameIndex = i + 1;
                            if (tableNameIndex != -1) tableName = sql.split(" ")[tableNameIndex];
                        }
                        break;
                    }
                    case "insert": {
                        tableName = sql.split(" ")[2];
                        break;
                    }
                    case "update": {
                        // "UPDATE jobs SET a = 1" gives "jobs".
                        tableName = sql.split(" ")[1];
                        break;
                    }
                }
            }
        }

        // tableName is never null at this point. The cleanup turns a trailing "jobs;" into "jobs".
        if (tableName != null) {
            tableName = tableName.trim();
            tableName = tableName.replace(";", "");
        }

        return tableName;
    }
}
