/*
 * Turns one schedule-run row into a Run by parsing the JSON in the details column and then setting
 * the id from the id column.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.schedule.Run;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ScheduleRunMapper implements ResultSetMapper<Run>
{
  private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleRunMapper.class);

  @Override
  public Run map(final int rowNum, final ResultSet resultSet, final StatementContext statementContext) throws SQLException
  {
    // Setting the id after parsing makes the column the source of the id, whatever the JSON holds.
    final Run scheduleRun = SerializationUtils.fromJson(resultSet.getString("details"), Run.class);
    scheduleRun.setId(resultSet.getString("id"));
    return scheduleRun;
  }
}
