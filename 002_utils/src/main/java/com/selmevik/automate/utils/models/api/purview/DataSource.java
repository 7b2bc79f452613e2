/*
 * Holds one data source as exchanged in JSON, extending MicrosoftGraphObject with its container,
 * hold status, owner email or site URL, and optional site or group details. The source type is
 * kept as a DataSourceType enum but travels in JSON as the "@odata.type" property: the getter
 * turns the enum into its OData name, and the setter maps a received name back to the enum. All
 * other fields are plain getters and setters with no checks.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.selmevik.automate.utils.models.internal.purview.MicrosoftGraphObject;

import io.swagger.v3.oas.annotations.media.Schema;

public class DataSource extends MicrosoftGraphObject {

  @Schema(description = "Container Type", example = "CUSTODIAN")
  private DataSourceContainerType containerType;

  @Schema(description = "Container ID", example = "11111111-1111-1111-1111-111111111111")
  private String containerId;

  @Schema(description = "Source Type", example = "USER")
  private DataSourceType sourceType;

  @Schema(description = "Hold Status", example = "APPLIED")
  private DataSourceHoldStatus holdStatus;

  @Schema(description = "User Source Email", example = "jsmith@example.com")
  private String email;

  @Schema(
      description = "User Source Site Web URL",
      example = "https://example-my.sharepoint.com/personal/jsmith_example_com/")
  private String siteWebUrl;

  @Schema(description = "Site")
  private Site site;

  @Schema(description = "Group")
  private Group group;

  /**
   * Kept as free text and not parsed here; the schema example lists source names separated by
   * commas.
   */
  @Schema(description = "Included Sources", example = "mailbox, site")
  private String includedSources;

  public DataSourceContainerType getContainerType() {
    return containerType;
  }

  public void setContainerType(DataSourceContainerType containerType) {
    this.containerType = containerType;
  }

  public String getContainerId() {
    return containerId;
  }

  public void setContainerId(String containerId) {
    this.containerId = containerId;
  }

  public DataSourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(DataSourceType sourceType) {
    this.sourceType = sourceType;
  }

  @JsonGetter("@odata.type")
  public String getODataSourceType() {
    if (sourceType != null) {
      return sourceType.getOdataType();
    }
    return null;
  }

  @JsonSetter("@odata.type")
  public void setODataSourceType(String odataType) {
    // odataType "#microsoft.graph.SourceType"
    if (odataType.startsWith("#")) {
      // replaceFirst takes a regex, but '#' has no special meaning there, and the startsWith check
      // guarantees its first match is the leading character.
      odataType = odataType.replaceFirst("#", "");
    }
    this.sourceType = DataSourceType.forOdataType(odataType);
  }

  public DataSourceHoldStatus getHoldStatus() {
    return holdStatus;
  }

  public void setHoldStatus(DataSourceHoldStatus holdStatus) {
    this.holdStatus = holdStatus;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getSiteWebUrl() {
    return siteWebUrl;
  }

  public void setSiteWebUrl(String siteWebUrl) {
    this.siteWebUrl = siteWebUrl;
  }

  public Site getSite() {
    return site;
  }

  public void setSite(Site site) {
    this.site = site;
  }

  public Group getGroup() {
    return group;
  }

  public void setGroup(Group group) {
    this.group = group;
  }

  public String getIncludedSources() {
    return includedSources;
  }

  public void setIncludedSources(String includedSources) {
    this.includedSources = includedSources;
  }
}
