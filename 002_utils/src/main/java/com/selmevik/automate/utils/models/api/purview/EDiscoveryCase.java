/*
 * Represents an eDiscovery case read from JSON, extending EDiscoveryObject with its status, who
 * closed it and when. The inherited parseUsername and parseDateTime helpers convert the incoming
 * closedBy JSON node and the closedDateTime string, so the stored values are a plain string and a
 * Long epoch value.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.selmevik.automate.utils.models.internal.purview.EDiscoveryObject;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryCase extends EDiscoveryObject {

  @Schema(description = "eDiscovery Case Status", example = "Active")
  private EDiscoveryCaseStatus status;

  @Schema(description = "Closed By", example = "jsmith@example.com")
  private String closedBy;

  @Schema(description = "Closed Date (Epoch)", example = "1641034800000")
  private Long closedDate;

  public EDiscoveryCaseStatus getStatus() {
    return status;
  }

  public void setStatus(EDiscoveryCaseStatus status) {
    this.status = status;
  }

  public String getClosedBy() {
    return closedBy;
  }

  /**
   * Takes the raw JSON node, so closedBy can arrive as a structured value; the field stores
   * whatever parseUsername extracts from it.
   */
  @JsonSetter
  public void setClosedBy(JsonNode jsonNode) {
    this.closedBy = parseUsername(jsonNode);
  }

  public Long getClosedDate() {
    return closedDate;
  }

  public void setClosedDate(Long closedDate) {
    this.closedDate = closedDate;
  }

  /**
   * Maps the JSON property closedDateTime onto closedDate; setClosedDate remains for setting the
   * Long directly.
   */
  @JsonProperty("closedDateTime")
  public void setClosedDatetime(String closedDatetime) {
    this.closedDate = parseDateTime(closedDatetime);
  }
}
