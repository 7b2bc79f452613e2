/*
 * Builds an EngineModel from one result-set row, reversing what BindEngine writes. Missing minimum
 * workers and priority fall back to defaults, and tags are parsed from JSON into a Map. An unknown
 * or absent execution mode falls back to AUTOMATE_NUIX. For AUTOMATE_NATIVE engines the
 * Nuix-specific fields are cleared after reading, so callers see null for them whatever the row
 * holds.
 */
package com.selmevik.automate.utils.persistance;

import com.selmevik.automate.utils.models.api.processingjob.Priority;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionMode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class EngineMapper implements ResultSetMapper<EngineModel> {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineMapper.class);

  @Override
  public EngineModel map(int index, ResultSet resultSet, StatementContext statementContext)
      throws SQLException {
    EngineModel engineModel = new EngineModel();
    engineModel.setId(resultSet.getString("id"));
    engineModel.setName(resultSet.getString("name"));
    engineModel.setNuixLicenceSourceId(resultSet.getString("nuixLicenceSourceId"));
    engineModel.setExecutionProfileId(resultSet.getString("executionProfileId"));
    // JDBC getInt returns 0 when the column is SQL NULL, so a missing target reads as 0.
    engineModel.setTargetNuixWorkers(resultSet.getInt("targetNuixWorkers"));

    // The column is read as text first so a null or empty value can be told apart from 0. In that
    // case the minimum equals the target; for example, a target of 4 gives a minimum of 4.
    String minNuixWorkersText = resultSet.getString("minNuixWorkers");
    if (minNuixWorkersText == null || minNuixWorkersText.length() == 0) {
      engineModel.setMinNuixWorkers(engineModel.getTargetNuixWorkers());

    } else {
      engineModel.setMinNuixWorkers(resultSet.getInt("minNuixWorkers"));
    }

    // Same text check as above. Empty or null means MEDIUM, matching BindEngine's default for a
    // null priority.
    String priorityText = resultSet.getString("priority");
    if (priorityText == null || priorityText.length() == 0) {
      engineModel.setPriority(Priority.MEDIUM);

    } else {
      engineModel.setPriority(Priority.fromInteger(resultSet.getInt("priority")));
    }

    engineModel.setTags(SerializationUtils.fromJson(resultSet.getString("tags"), Map.class));

    String supportedExecutionModeName = resultSet.getString("supportedExecutionMode");
    // This default is set before the valueOf attempt. A null name (NullPointerException) or an
    // unmatched name (IllegalArgumentException) then leaves AUTOMATE_NUIX in place.
    engineModel.setSupportedExecutionMode(ExecutionMode.AUTOMATE_NUIX);
    try {
      engineModel.setSupportedExecutionMode(ExecutionMode.valueOf(supportedExecutionModeName));
    } catch (Exception e) {
      // unknown or missing mode keeps the default
    }

    // Runs after all defaults are applied, so it overrides the Nuix values just read.
    if (engineModel.getSupportedExecutionMode().equals(ExecutionMode.AUTOMATE_NATIVE)) {
      engineModel.setNuixLicenceSourceId(null);
      engineModel.setTargetNuixWorkers(null);
      engineModel.setMinNuixWorkers(null);
    }

    return engineModel;
  }
}
