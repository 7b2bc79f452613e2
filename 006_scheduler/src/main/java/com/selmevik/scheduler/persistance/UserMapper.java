/*
 * Builds a UserAccount from the user JSON column, then sets id, user service id and platform from
 * their own columns.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserMapper implements ResultSetMapper<UserAccount> {

	@Override
	public UserAccount map(int rowNum, ResultSet resultSet, StatementContext statementContext) throws SQLException {
		UserAccount userAccount = SerializationUtils.fromJson(resultSet.getString("user"), UserAccount.class);
		userAccount.setId(resultSet.getString("id"));
		userAccount.setUserServiceId(resultSet.getString("userServiceId"));
		// valueOf needs the exact UserAccountPlatform constant name; an unknown or null platform
		// throws and fails the row.
		userAccount.setPlatform(UserAccountPlatform.valueOf(resultSet.getString("platform")));
		return userAccount;
	}

}
