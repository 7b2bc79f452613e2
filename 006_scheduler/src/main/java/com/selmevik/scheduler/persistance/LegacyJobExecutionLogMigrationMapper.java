/*
 * Turns one legacy jobs row into execution log events by pulling the log text out of the stored
 * job details. That text sits in an executionLog element when the details are XML, and in an
 * executionLog string property otherwise, which is read as JSON. The text is split into one
 * EXECUTION-level event per line. Any parse failure is logged, and the row then yields an empty
 * list.
 */
package com.selmevik.scheduler.persistance;

import com.google.gson.JsonObject;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.LogLevel;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class LegacyJobExecutionLogMigrationMapper implements ResultSetMapper<List<LogEventModel>> {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegacyJobExecutionLogMigrationMapper.class);

    @Override
    public List<LogEventModel> map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        String jobId = resultSet.getString("id");
        String executionLog = null;
        String xml = resultSet.getString("xml");

        try {
            // Details that start with an XML declaration are searched with plain string lookups
            // rather than parsed; the first opening tag and the first closing tag bound the log
            // text.
            if (xml.startsWith("<?xml")) {
                int startTag = xml.indexOf("<executionLog>");
                int endTag = xml.indexOf("</executionLog>");

                // Both tags must be present, or executionLog stays null and the row produces no
                // events; the extracted text is unescaped, so "&amp;" becomes "&".
                if (startTag != -1 && endTag != -1) {
                    executionLog = StringEscapeUtils.unescapeXml(xml.substring(startTag + "<executionLog>".length(), endTag));
                }
            } else {
                // Anything not starting with the XML declaration is treated as JSON, and the log
                // is read only when the executionLog property exists.
                JsonObject jsonJobDetails = SerializationUtils.fromJson(xml, JsonObject.class);
                if (jsonJobDetails.has("executionLog")) {
                    executionLog = jsonJobDetails.get("executionLog").getAsString();
                }
            }
        } catch (Exception e) {
            // Catching here keeps one unreadable row, for example a null or malformed xml column,
            // from aborting the whole query; that row simply contributes an empty list.
            LOGGER.error("Cannot deserialize legacy job details", e);
        }

        List<LogEventModel> executionLogs = new ArrayList<>();

        if (executionLog != null) {
            // Only CRLF separates lines, so "a\r\nb" becomes two events, while text using bare
            // "\n" stays one event.
            String[] lines = executionLog.split("\r\n");
            for (String line : lines) {
                // The original entry times are not in the legacy text, so each event is stamped
                // with the current UTC time when mapped; lines are stored as UTF-8 bytes.
                LogEventModel executionLogEventModel = new LogEventModel(jobId, LogLevel.EXECUTION.name(), DateTime.now(DateTimeZone.UTC).getMillis(), line.getBytes(StandardCharsets.UTF_8));
                executionLogs.add(executionLogEventModel);
            }
        }

        return executionLogs;
    }
}
