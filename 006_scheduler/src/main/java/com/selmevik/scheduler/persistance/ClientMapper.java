/*
 * Maps one result-set row to a Client for JDBI queries. Plain columns are copied directly and two
 * JSON columns are parsed. allowedParameterValues is parsed as a raw Map and rebuilt into a
 * TreeMap of new ArrayLists, so parameter names come back sorted. requiredMetadataHeaders is
 * parsed and set as it is.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ClientMapper implements ResultSetMapper<Client> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientMapper.class);
    
    @Override
    public Client map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
        Client model = new Client();
        model.setId(resultSet.getString("id"));
        model.setName(resultSet.getString("name"));
        model.setDescription(resultSet.getString("description"));
        // getBoolean returns false when the enabled column is SQL NULL.
        model.setEnabled(resultSet.getBoolean("enabled"));
        model.setDefaultResourcePoolId(resultSet.getString("defaultResourcePoolId"));
        model.setDefaultExecutionProfileId(resultSet.getString("defaultExecutionProfileId"));
        model.setReference(resultSet.getString("reference"));
        Map<String, List<String>> allowedParameters = new TreeMap<>();
        Map<String, Collection<String>> parsedAllowedParameterValues = com.selmevik.automate.utils.utils.general.SerializationUtils.fromJson(resultSet.getString("allowedParameterValues"), Map.class);
        // When parsing yields null, the client gets an empty map rather than null.
        if (parsedAllowedParameterValues != null) {
            for (String parameterName : parsedAllowedParameterValues.keySet()) {
                List<String> allowedValues = new ArrayList<>();
                // Copies whatever collection the JSON produced; for example, {"env":["b","a"]}
                // becomes env -> [b, a], which keeps the order of the values while the keys are
                // sorted.
                allowedValues.addAll(parsedAllowedParameterValues.get(parameterName));
                allowedParameters.put(parameterName, allowedValues);
            }
        }
        model.setAllowedParameterValues(allowedParameters);
        // Unlike the allowed values, the parsed map is stored directly, with no copying or
        // sorting.
        model.setRequiredMetadataHeaders(com.selmevik.automate.utils.utils.general.SerializationUtils.fromJson(resultSet.getString("requiredMetadataHeaders"), Map.class));
        return model;
    }

}
