/*
 * Builds an ExecutionProfileModel from one result row. Scalar columns are copied, and JSON columns
 * are parsed for workflow parameters, notification rule ids, timeout settings, Nuix profiles and
 * additional files. The last two exist in two formats: the current one has string values, while an
 * older one fails when a value is read as a String. For the older format, the raw JSON text is
 * kept in the map under the key "UPDATE_V1".
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.api.executionprofile.JobTimeoutSettings;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class ExecutionProfileMapper implements ResultSetMapper<ExecutionProfileModel> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExecutionProfileMapper.class);

    @Override
    public ExecutionProfileModel map(
            int index,
            ResultSet resultSet,
            StatementContext statementContext
    ) throws SQLException {

        ExecutionProfileModel executionProfileModel = new ExecutionProfileModel();
        executionProfileModel.setId(resultSet.getString("id"));
        executionProfileModel.setName(resultSet.getString("name"));
        executionProfileModel.setDescription(resultSet.getString("description"));
        executionProfileModel.setEngineCommandLineParameters(resultSet.getString("engineCommandLineParameters"));
        executionProfileModel.setEngineAccountPassword(resultSet.getString("engineAccountPassword"));
        executionProfileModel.setEngineAccountUsername(resultSet.getString("engineAccountUsername"));
        // Raw Map and List classes are passed, so the element types are whatever the JSON parser
        // produces.
        executionProfileModel.setWorkflowParameters(SerializationUtils.fromJson(resultSet.getString("workflowParameters"), Map.class));
        executionProfileModel.setEngineLogFolder(resultSet.getString("engineLogFolder"));
        executionProfileModel.setJavaFolder(resultSet.getString("javaFolder"));
        executionProfileModel.setNotificationRuleIds(SerializationUtils.fromJson(resultSet.getString("notificationRules"), List.class));
        executionProfileModel.setNuixEngineFolder(resultSet.getString("nuixEngineFolder"));
        executionProfileModel.setJobTimeoutSettings(SerializationUtils.fromJson(resultSet.getString("jobTimeoutSettings"), JobTimeoutSettings.class));

        // Starting with an empty map means a NULL column yields an empty map rather than null.
        Map<String, String> nuixProfiles = new HashMap<>();
        String nuixProfilesJson = resultSet.getString("nuixProfiles");
        if (nuixProfilesJson != null) {
            try {
                // Because of type erasure, this parse succeeds for both formats; a wrong value
                // type only surfaces on the typed read below.
                nuixProfiles = SerializationUtils.fromJson(nuixProfilesJson, Map.class);
                if (nuixProfiles != null) {
                    // Reading a value as String raises ClassCastException for the older format
                    String metadataProfilesValue = nuixProfiles.get("metadataProfiles");
                }
            } catch (ClassCastException e) {
                // At this point the variable already holds the parsed map, so the raw column text
                // is added alongside the parsed entries under "UPDATE_V1".
                nuixProfiles.put("UPDATE_V1", nuixProfilesJson);
            }
        }

        Map<String, String> additionalFiles = new HashMap<>();
        String additionalFilesJson = resultSet.getString("additionalFiles");
        if (additionalFilesJson != null) {
            try {
                additionalFiles = SerializationUtils.fromJson(additionalFilesJson, Map.class);
                if (additionalFiles != null) {
                    // Each assignment casts its entry to String, so a non-string value under
                    // "files" or "fileParameters" throws ClassCastException and selects the
                    // older-format handling.
                    String value = additionalFiles.get("files");
                    value = additionalFiles.get("fileParameters");
                }
            } catch (ClassCastException e) {
                additionalFiles.put("UPDATE_V1", additionalFilesJson);
            }
        }

        // Both maps are stored on every path: an empty map for a NULL column, the parsed map, or
        // the parsed map plus the "UPDATE_V1" entry.
        executionProfileModel.setNuixProfiles(nuixProfiles);
        executionProfileModel.setAdditionalFiles(additionalFiles);

        executionProfileModel.setReference(resultSet.getString("reference"));
        executionProfileModel.setReferenceVersion(resultSet.getString("referenceVersion"));

        return executionProfileModel;
    }
}
