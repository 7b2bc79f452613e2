/*
 * Holds a case's OCR options and validates them, returning a localized message for the first
 * problem or null when they pass.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryCaseOcrSettings {

  /**
   * Message bundle that isInvalid uses for its localized error text.
   */
  private static final InternationalizationUtils iu =
      InternationalizationUtils.getInstance("SchedulerText");

  @Schema(
      description = "Is OCR Enabled for the Case",
      example = "true"
  )
  private Boolean isEnabled;

  @Schema(
      description = "Max Image Size in KB",
      example = "24576"
  )
  private Integer maxImageSize;

  @Schema(
      description = "Timeout for OCR Engine in Seconds",
      example = "60"
  )
  private Integer timeout;

  /**
   * Returns an error message instead of a boolean, and JsonIgnore keeps it out of JSON. Limits are
   * checked only when isEnabled is exactly Boolean.TRUE, so with isEnabled false or null any
   * values pass; for example, maxImageSize 0 then returns null. When enabled, the image size is
   * checked before the timeout.
   */
  @JsonIgnore
  public String isInvalid() {
    if (isEnabled == Boolean.TRUE) {
      // Is the Max Image Size not a nat?
      if (maxImageSize == null || maxImageSize <= 0) {
        return iu.getString("CaseOcrSettings.InvalidMaxImageSize");
      }

      // Is the Timeout not a nat?
      if (timeout == null || timeout <= 0) {
        return iu.getString("CaseOcrSettings.InvalidTimeout");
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

  public Integer getMaxImageSize() {
    return maxImageSize;
  }

  public void setMaxImageSize(Integer maxImageSize) {
    this.maxImageSize = maxImageSize;
  }

  public Integer getTimeout() {
    return timeout;
  }

  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }
}
