/*
 * Describes a data source container, adding to MicrosoftGraphObject its active or released status,
 * its hold status and a release time. All fields are plain properties with no validation.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.MicrosoftGraphObject;

import io.swagger.v3.oas.annotations.media.Schema;

public class DataSourceContainer extends MicrosoftGraphObject {

  @Schema(description = "Status", example = "ACTIVE")
  private DataSourceContainerStatus status;

  @Schema(description = "Hold Status", example = "APPLIED")
  private DataSourceHoldStatus holdStatus;

  /**
   * A boxed Long, so it can be null when absent; the schema example is epoch milliseconds.
   */
  @Schema(description = "Released Date (Epoch)", example = "1641034800000")
  private Long releasedDate;

  public DataSourceContainerStatus getStatus() {
    return status;
  }

  public void setStatus(DataSourceContainerStatus status) {
    this.status = status;
  }

  public DataSourceHoldStatus getHoldStatus() {
    return holdStatus;
  }

  public void setHoldStatus(DataSourceHoldStatus holdStatus) {
    this.holdStatus = holdStatus;
  }

  public Long getReleasedDate() {
    return releasedDate;
  }

  public void setReleasedDate(Long releasedDate) {
    this.releasedDate = releasedDate;
  }
}
