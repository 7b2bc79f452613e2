/*
 * Holds the options for running against an eDiscovery case: create a new case or reuse an existing
 * one, the cleanup action, optional custom analysis settings, and the data sources to add to a new
 * case. isInvalid checks these and returns the first localized error or null, delegating to the
 * three settings classes and to each DataSourceSubmission. normalizeFields clears fields that the
 * chosen mode does not use, and clone gives a shallow copy.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class EDiscoveryCaseOptions implements Cloneable {

  /**
   * Message bundle that isInvalid uses for every error string it returns.
   */
  private static final InternationalizationUtils iu =
      InternationalizationUtils.getInstance("SchedulerText");

  /**
   * Has no schema annotation; normalizeFields resets it to false for CREATE_NEW.
   */
  private boolean updated;

  @Schema(description = "Mode", example = "CREATE_NEW")
  private CaseOptionMode mode;

  @Schema(description = "Case ID", example = "11111111-1111-1111-1111-111111111111")
  private String caseId;

  @Schema(description = "Case Name", example = "Sample Case 01")
  private String caseName;

  @Schema(description = "Case Cleanup Action", example = "DELETE_ON_DELETE")
  private CaseCleanupAction cleanupAction;

  @Schema(description = "Use Custom Settings", example = "false")
  private Boolean useCustomSettings;

  @Schema(description = "Redundancy Detection Settings")
  private EDiscoveryCaseRedundancyDetectionSettings redundancyDetectionSettings;

  @Schema(description = "Topic Modeling Settings")
  private EDiscoveryCaseTopicModelingSettings topicModelingSettings;

  @Schema(description = "OCR Settings")
  private EDiscoveryCaseOcrSettings ocrSettings;

  /**
   * Package-private, unlike the other fields; the accessors below read and write it.
   */
  @Schema(description = "Case Data Source Submissions")
  List<DataSourceSubmission> dataSourceSubmissions;

  /**
   * Order matters: custom settings are checked before mode, so an object with useCustomSettings
   * TRUE, a missing settings object and no mode reports the settings error. Example: CREATE_NEW
   * with cleanupAction set and one USER submission whose email is null returns
   * InvalidDataSourceSubmissions.
   */
  @JsonIgnore
  public String isInvalid() {
    // If we are using custom settings, verify all settings.
    if (useCustomSettings == Boolean.TRUE) {
      // All three settings objects must be present when useCustomSettings is TRUE; a missing one
      // is reported first. Checks then run in the order redundancy, topic modelling, OCR, and the
      // first failure is returned.
      if (redundancyDetectionSettings == null || topicModelingSettings == null || ocrSettings == null) {
        return iu.getString("CaseOptions.MissingCustomSettings");
      }
      String invalid = redundancyDetectionSettings.isInvalid();
      if (invalid == null) {
        invalid = topicModelingSettings.isInvalid();
      }
      if (invalid == null) {
        invalid = ocrSettings.isInvalid();
      }
      if (invalid != null) {
        return invalid;
      }
    }

    // Validate mode.
    if (mode == null) {
      return iu.getString("CaseOptions.MissingMode");
    }

    // Each of the two modes has its own case; anything not checked for a mode passes.
    switch (mode) {
      case CREATE_NEW:
        // Validate presence of remaining fields, if needed.
        if (cleanupAction == null) {
          return iu.getString("CaseOptions.MissingCleanupAction");
        }

        // An empty list gets the same error as a missing one.
        if (dataSourceSubmissions == null || dataSourceSubmissions.size() == 0) {
          return iu.getString("CaseOptions.MissingDataSourceSubmissions");
        }

        // Submissions are checked in list order, and the first invalid one ends the loop; a null
        // element throws NullPointerException here.
        for (DataSourceSubmission dataSource : dataSourceSubmissions) {
          if (dataSource.isValid() == false) {
            return iu.getString("CaseOptions.InvalidDataSourceSubmissions");
          }
        }
        break;

      // USE_EXISTING needs only a caseId; cleanupAction and submissions are not checked for this
      // mode.
      case USE_EXISTING:
        // Validate presence of remaining fields, if needed.
        if (caseId == null) {
          return iu.getString("CaseOptions.MissingCaseId");
        }
        break;
    }

    return null;
  }

  /**
   * Clears data left from the other mode. CREATE_NEW drops caseId, caseName and the updated flag.
   * USE_EXISTING drops the submissions and all three settings objects and sets useCustomSettings
   * to false, so a later isInvalid skips the custom settings checks. A null mode changes nothing.
   */
  public void normalizeFields() {
    if (this.mode == CaseOptionMode.CREATE_NEW) {
      caseId = null;
      caseName = null;
      updated = false;
    } else if (this.mode == CaseOptionMode.USE_EXISTING) {
      dataSourceSubmissions = null;
      useCustomSettings = false;
      redundancyDetectionSettings = null;
      topicModelingSettings = null;
      ocrSettings = null;
    }
  }

  /**
   * Object.clone copies each field, so the copy shares the same list and settings objects.
   * Overriding narrows the return type and keeps the method protected.
   */
  @Override
  protected EDiscoveryCaseOptions clone() throws CloneNotSupportedException {
    return (EDiscoveryCaseOptions) super.clone();
  }

  public boolean getUpdated() {
    return updated;
  }

  public void setUpdated(boolean updated) {
    this.updated = updated;
  }

  public CaseOptionMode getMode() {
    return mode;
  }

  public void setMode(CaseOptionMode mode) {
    this.mode = mode;
  }

  public String getCaseId() {
    return caseId;
  }

  public void setCaseId(String caseId) {
    this.caseId = caseId;
  }

  public String getCaseName() {
    return caseName;
  }

  public void setCaseName(String caseName) {
    this.caseName = caseName;
  }

  public CaseCleanupAction getCleanupAction() {
    return cleanupAction;
  }

  public void setCleanupAction(CaseCleanupAction cleanupAction) {
    this.cleanupAction = cleanupAction;
  }

  public Boolean getUseCustomSettings() {
    return useCustomSettings;
  }

  public void setUseCustomSettings(Boolean useCustomSettings) {
    this.useCustomSettings = useCustomSettings;
  }

  public EDiscoveryCaseRedundancyDetectionSettings getRedundancyDetectionSettings() {
    return redundancyDetectionSettings;
  }

  public void setRedundancyDetectionSettings(
      EDiscoveryCaseRedundancyDetectionSettings redundancyDetectionSettings) {
    this.redundancyDetectionSettings = redundancyDetectionSettings;
  }

  public EDiscoveryCaseTopicModelingSettings getTopicModelingSettings() {
    return topicModelingSettings;
  }

  public void setTopicModelingSettings(EDiscoveryCaseTopicModelingSettings topicModelingSettings) {
    this.topicModelingSettings = topicModelingSettings;
  }

  public EDiscoveryCaseOcrSettings getOcrSettings() {
    return ocrSettings;
  }

  public void setOcrSettings(EDiscoveryCaseOcrSettings ocrSettings) {
    this.ocrSettings = ocrSettings;
  }

  public List<DataSourceSubmission> getDataSourceSubmissions() {
    return dataSourceSubmissions;
  }

  public void setDataSourceSubmissions(List<DataSourceSubmission> dataSourceSubmissions) {
    this.dataSourceSubmissions = dataSourceSubmissions;
  }
}
