/*
 * Builds a Workflow from a result row by starting from the JSON in the data column, or from a
 * blank Workflow, and then overwriting its id, name, description, libraryId and enabled with the
 * row's own columns. The xml column is optional, and the allowedParameterValues JSON is rebuilt as
 * a name-sorted map of lists.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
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

public class LibraryWorfklowMapper implements ResultSetMapper<Workflow> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryWorfklowMapper.class);

    @Override
    public Workflow map(int index, ResultSet resultSet, StatementContext statementContext) throws SQLException {

        Workflow model = null;

        String dataString = resultSet.getString("data");
        // A null data column skips deserialisation, and the blank Workflow below is used instead.
        if (dataString != null) {
            model = SerializationUtils.fromJson(dataString, Workflow.class);
        }

        // This also covers data that deserialises to null, so the setters below always have an
        // object.
        if (model == null) {
            model = new Workflow();
        }

        // Column values override any matching fields that came from the data JSON.
        model.setId(resultSet.getString("id"));
        model.setName(resultSet.getString("name"));
        model.setDescription(resultSet.getString("description"));
        model.setLibraryId(resultSet.getString("libraryId"));
        model.setEnabled(resultSet.getBoolean("enabled"));

        // getString throws when the result set has no xml column, so for such queries
        // operationsXml keeps whatever the data JSON supplied.
        try {
            model.setOperationsXml(resultSet.getString("xml"));
        } catch (SQLException e) {
            //intentionally ignored: the xml column may not be present in the result set
        }

        // A TreeMap returns parameter names in sorted order, whatever order the JSON used.
        Map<String, List<String>> allowedParameters = new TreeMap<String, List<String>>();
        // Parsing into a raw Map leaves the value types unchecked; copying each value into a new
        // ArrayList gives a concrete List for every parameter, and when parsing yields null an
        // empty map is stored.
        Map<String, Collection<String>> parsedAllowedParameterValues = SerializationUtils.fromJson(resultSet.getString("allowedParameterValues"), Map.class);

        if (parsedAllowedParameterValues != null) {
            for (String parameterName : parsedAllowedParameterValues.keySet()) {
                List<String> allowedValues = new ArrayList<String>();
                allowedValues.addAll(parsedAllowedParameterValues.get(parameterName));
                allowedParameters.put(parameterName, allowedValues);
            }
        }

        model.setAllowedParameterValues(allowedParameters);
        return model;
    }
}
