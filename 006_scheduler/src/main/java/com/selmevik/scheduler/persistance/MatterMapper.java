/*
 * Builds a Matter from one row of a matter query, copying plain columns directly and parsing the
 * JSON columns allowedParameterValues and requiredMetadataHeaders through SerializationUtils.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.client.Matter;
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

public class MatterMapper implements ResultSetMapper<Matter> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MatterMapper.class);

	public Matter map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {
		Matter model = new Matter();
		model.setId(resultSet.getString("id"));
		model.setClientId(resultSet.getString("clientId"));
		model.setName(resultSet.getString("name"));
		model.setDescription(resultSet.getString("description"));
		// getBoolean and getInt give false and 0 for SQL NULL, so missing enabled, synchronizeJobs
		// or datasetCounter values read as those defaults.
		model.setEnabled(resultSet.getBoolean("enabled"));		
		model.setDefaultResourcePoolId(resultSet.getString("defaultResourcePoolId"));	
		model.setDefaultExecutionProfileId(resultSet.getString("defaultExecutionProfileId"));	
		model.setReference(resultSet.getString("reference"));
		model.setSynchronizeJobs(resultSet.getBoolean("synchronizeJobs"));

		Map<String, List<String>> allowedParameters = new TreeMap<>();
		// The JSON is parsed as a raw Map, and each value collection is then copied into a fresh
		// ArrayList under a TreeMap, so keys come out sorted: {"b":["x"],"a":["y","z"]} yields
		// a→[y,z] and b→[x]. When parsing yields null, the matter still gets an empty map rather
		// than null.
		Map<String, Collection<String>> parsedAllowedParameterValues = 
			(Map<String, Collection<String>>) SerializationUtils.fromJson(resultSet.getString("allowedParameterValues"), Map.class);
		if (parsedAllowedParameterValues != null) {
			for (String parameterName : parsedAllowedParameterValues.keySet()) {
				List<String> allowedValues = new ArrayList<>();
				allowedValues.addAll(parsedAllowedParameterValues.get(parameterName));
				allowedParameters.put(parameterName, allowedValues);
			}
		}
		model.setAllowedParameterValues(allowedParameters);	
			
		model.setDatasetCounter(resultSet.getInt("datasetCounter"));
		// There is no empty-map fallback here, so whatever parsing yields, null included, is set
		// as it is.
		model.setRequiredMetadataHeaders((Map<String, String>) SerializationUtils.fromJson(resultSet.getString("requiredMetadataHeaders"), Map.class));
		return model;
	}
}
