/*
 * Carries the parameters of one eDiscovery API request: which resource type it addresses, and the
 * case, review set and custodian IDs that narrow it. The fields are plain properties; nothing here
 * checks which IDs a given resource needs.
 */
package com.selmevik.automate.utils.models.api.purview;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryApiRequest {

  @Schema(description = "eDiscovery API Resource", example = "CASES")
  private EDiscoveryResourceType resource;

  /**
   * The ID fields have no defaults or checks, so each stays null unless set.
   */
  @Schema(description = "eDiscovery API Request Case ID")
  private String caseId;

  @Schema(description = "eDiscovery API Request Review Set ID")
  private String reviewSetId;

  @Schema(description = "eDiscovery API Request Custodian ID")
  private String custodianId;

  public EDiscoveryResourceType getResource() {
    return resource;
  }

  public void setResource(EDiscoveryResourceType resource) {
    this.resource = resource;
  }

  public String getCaseId() {
    return caseId;
  }

  public void setCaseId(String caseId) {
    this.caseId = caseId;
  }

  public String getReviewSetId() {
    return reviewSetId;
  }

  public void setReviewSetId(String reviewSetId) {
    this.reviewSetId = reviewSetId;
  }

  public String getCustodianId() {
    return custodianId;
  }

  public void setCustodianId(String custodianId) {
    this.custodianId = custodianId;
  }
}
