/*
 * Builds a ClientPool from one clientPools row for the queries that register it, copying the plain
 * columns and turning the two JSON columns back into maps.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.client.ClientPool;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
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

public class ClientPoolMapper implements ResultSetMapper<ClientPool> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClientPoolMapper.class);

    @Override
    public ClientPool map(int rowNumber, ResultSet resultSet, StatementContext statementContext) throws SQLException {

        ClientPool model = new ClientPool();

        model.setId(resultSet.getString("id"));
        model.setName(resultSet.getString("name"));
        model.setDescription(resultSet.getString("description"));
        // Parsed entries are copied into a TreeMap, so parameter names iterate in sorted order:
        // JSON {"b":["x"],"a":["y"]} yields a first, then b.
        Map<String, List<String>> allowedParameters = new TreeMap<>();
        Map<String, Collection<String>> parsedAllowedParameterValues = SerializationUtils.fromJson(resultSet.getString("allowedParameterValues"), Map.class);
        // When fromJson gives null, the loop is skipped and the pool gets an empty map instead of
        // null.
        if (parsedAllowedParameterValues != null) {
            for (String parameterName : parsedAllowedParameterValues.keySet()) {
                // Each value collection is copied into a new ArrayList, which gives the
                // List<String> type that the raw Map parse does not guarantee.
                List<String> allowedValues = new ArrayList<>();
                allowedValues.addAll(parsedAllowedParameterValues.get(parameterName));
                allowedParameters.put(parameterName, allowedValues);
            }
        }
        model.setAllowedParameterValues(allowedParameters);
        // The headers map is set exactly as parsed, with no copy and no null replacement.
        model.setRequiredMetadataHeaders(SerializationUtils.fromJson(resultSet.getString("requiredMetadataHeaders"), Map.class));

        return model;
    }
}
