/*
 * Turns one execution log row into a ProcessingJobExecutionLog. The level name becomes a LogLevel
 * constant, the numeric date is copied, and the message bytes are decoded as UTF-8.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobExecutionLog;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.LogLevel;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ExecutionLogMapper implements ResultSetMapper<ProcessingJobExecutionLog> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionLogMapper.class);

    @Override
    public ProcessingJobExecutionLog map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        ProcessingJobExecutionLog executionLogLine = new ProcessingJobExecutionLog();

        String level = resultSet.getString("level");
        // Enum.valueOf needs the exact constant name. An unknown name throws
        // IllegalArgumentException and a NULL level throws NullPointerException, and either one
        // escapes map.
        executionLogLine.setLevel(LogLevel.valueOf(level));

        // getLong returns 0 when the date column is SQL NULL.
        long date = resultSet.getLong("date");
        executionLogLine.setDate(date);

        // The message is read as raw bytes and decoded with an explicit charset, so the resulting
        // text does not depend on the platform default.
        byte[] messageBlob = resultSet.getBytes("message");

        // A null message column maps to an empty message
        if (messageBlob == null) {
            executionLogLine.setMessage("");
        }
        else {
            executionLogLine.setMessage(new String(messageBlob, StandardCharsets.UTF_8));
        }

        return executionLogLine;
    }

}
