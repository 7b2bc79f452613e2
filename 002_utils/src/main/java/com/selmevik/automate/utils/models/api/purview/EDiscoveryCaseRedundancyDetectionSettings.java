/*
 * Holds a case's email threading and near-duplicate detection options and checks them, returning a
 * localized message for the first problem or null when they pass.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryCaseRedundancyDetectionSettings {

  /**
   * Message bundle that isInvalid uses for its localized error text.
   */
  private static final InternationalizationUtils iu =
      InternationalizationUtils.getInstance("SchedulerText");

  @Schema(
      description = "Is Email Threading and Near Duplicate Detection Enabled",
      example = "true"
  )
  private Boolean isEnabled;

  @Schema(
      description = "Max Words",
      example = "10000"
  )
  private Integer maxWords;

  @Schema(
      description = "Min Words",
      example = "10"
  )
  private Integer minWords;

  @Schema(
      description = "Similarity Level for Documents in Near Duplicate Set",
      example = "50"
  )
  private Integer similarityThreshold;

  /**
   * Checks run only when isEnabled is exactly Boolean.TRUE. Equal bounds pass: minWords 10 with
   * maxWords 10 is valid, while 20 with 10 fails. The word bounds are checked before the
   * threshold. A threshold of exactly 40 passes and 39 fails; the code checks no upper bound for
   * the threshold and no lower bound for the word counts.
   */
  @JsonIgnore
  public String isInvalid() {
    if (isEnabled == Boolean.TRUE) {
      // Are Min and Max Words missing, or is Min above Max?
      if (minWords == null || maxWords == null || minWords > maxWords) {
        return iu.getString("CaseRedundancyDetectionSettings.InvalidMinMaxWords");
      }

      // Is the similarity threshold missing, or below 40?
      if (similarityThreshold == null || similarityThreshold < 40) {
        return iu.getString("CaseRedundancyDetectionSettings.InvalidSimilarityThreshold");
      }
    }
    return null;
  }

  /**
   * The accessors drop the field's "is" prefix, so the bean property is named enabled.
   */
  public Boolean getEnabled() {
    return isEnabled;
  }

  public void setEnabled(Boolean enabled) {
    isEnabled = enabled;
  }

  public Integer getMaxWords() {
    return maxWords;
  }

  public void setMaxWords(Integer maxWords) {
    this.maxWords = maxWords;
  }

  public Integer getMinWords() {
    return minWords;
  }

  public void setMinWords(Integer minWords) {
    this.minWords = minWords;
  }

  public Integer getSimilarityThreshold() {
    return similarityThreshold;
  }

  public void setSimilarityThreshold(Integer similarityThreshold) {
    this.similarityThreshold = similarityThreshold;
  }
}
