/*
 * Builds processing-job mime type stats from one row by parsing the mimeTypeStats JSON column.
 * jobId is then set from its own column, replacing any job ID held in the JSON.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationMimeTypeStats;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ProcessingJobOperationMimeTypeStatsMapper implements ResultSetMapper<ProcessingJobOperationMimeTypeStats> {
    @Override
    public ProcessingJobOperationMimeTypeStats map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        ProcessingJobOperationMimeTypeStats model = SerializationUtils.fromJson(resultSet.getString("mimeTypeStats"), ProcessingJobOperationMimeTypeStats.class);
        model.setJobId(resultSet.getString("jobId"));
        return model;
    }
}
