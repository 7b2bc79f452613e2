/*
 * Builds an SmtpEmailModel from the email JSON column, then overwrites id, server id, type, state,
 * recipient and dates from their own columns so the columns win over the JSON.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.smtp.EmailState;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class SmtpEmailMapper implements ResultSetMapper<SmtpEmailModel> {

	@Override
	public SmtpEmailModel map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException {
		SmtpEmailModel smtpEmailModel = SerializationUtils.fromJson(resultSet.getString("email"), SmtpEmailModel.class);
		smtpEmailModel.setId(resultSet.getString("id"));
		smtpEmailModel.setSmtpServerId(resultSet.getString("smtpServerId"));
		// Both valueOf calls need the exact enum constant name; an unknown or null value throws
		// and fails the row.
		smtpEmailModel.setType(EmailType.valueOf(resultSet.getString("type")));
		smtpEmailModel.setState(EmailState.valueOf(resultSet.getString("state")));
		smtpEmailModel.setTo(resultSet.getString("to"));
		smtpEmailModel.setCreatedDate(resultSet.getLong("createdDate"));
		long sentDate = resultSet.getLong("sentDate");
		// getLong returns 0 for SQL NULL, so 0 is read as not yet sent and stored as null; for
		// example an unsent email yields sentDate null.
		smtpEmailModel.setSentDate(sentDate == 0 ? null : sentDate);
		return smtpEmailModel;
	}

}
