/*
 * Builds a ComputerModel from the computer JSON column, then sets id, user service id and platform
 * from their own columns, so column values override the JSON.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.collection.ComputerPlatform;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ComputerMapper implements ResultSetMapper<ComputerModel> {

    @Override
    public ComputerModel map(int i, ResultSet resultSet, StatementContext statementContext) throws SQLException {

        ComputerModel computerModel = SerializationUtils.fromJson(resultSet.getString("computer"), ComputerModel.class);
        computerModel.setId(resultSet.getString("id"));
        computerModel.setUserServiceId(resultSet.getString("userServiceId"));
        // Enum.valueOf needs the exact constant name: an unknown name throws
        // IllegalArgumentException, and a null column throws NullPointerException.
        computerModel.setPlatform(ComputerPlatform.valueOf(resultSet.getString("platform")));

        return computerModel;
    }
}
