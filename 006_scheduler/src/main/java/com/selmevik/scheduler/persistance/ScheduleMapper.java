/*
 * Turns one schedule row into a Schedule by parsing the JSON in the details column and then
 * setting the id from the id column.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ScheduleMapper implements ResultSetMapper<Schedule> {

	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScheduleMapper.class);

	@Override
	public Schedule map(final int rowNum, final ResultSet resultSet, final StatementContext statementContext) throws SQLException {
		// The id column is applied after parsing, so it wins over any id inside the JSON.
		final Schedule schedule = SerializationUtils.fromJson(resultSet.getString("details"), Schedule.class);
		schedule.setId(resultSet.getString("id"));
		return schedule;
	}

}
