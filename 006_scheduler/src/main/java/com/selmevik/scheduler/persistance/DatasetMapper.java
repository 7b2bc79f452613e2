/*
 * Builds a Dataset by parsing the JSON "dataset" column, then overwrites its id and matterId from
 * their own columns, so the columns win over any values in the JSON.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetType;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class DatasetMapper implements ResultSetMapper<Dataset> {

    @Override
    public Dataset map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        Dataset dataset = SerializationUtils.fromJson(resultSet.getString("dataset"), Dataset.class);
        dataset.setId(resultSet.getString("id"));
        dataset.setMatterId(resultSet.getString("matterId"));

        // Rows whose JSON carries no type are treated as MANAGED datasets.
        if (dataset.getType() == null) {
            dataset.setType(DatasetType.MANAGED);
        }

        return dataset;
    }
}
