/*
 * Describes one requested data source for a new case: its type, the identifier that type needs,
 * and whether its mailbox or site is included. For each submission, EDiscoveryCaseOptions calls
 * isValid when the mode is CREATE_NEW. isValid checks that at least one inclusion flag is TRUE and
 * that the identifier matching the type is present.
 */
package com.selmevik.automate.utils.models.api.purview;

import io.swagger.v3.oas.annotations.media.Schema;

public class DataSourceSubmission {

  /**
   * Has no schema annotation and defaults to false; here it is only read and written through its
   * accessors.
   */
  private boolean created;

  @Schema(description = "Type", example = "USER")
  private DataSourceType type;

  @Schema(description = "Mail", example = "jsmith@example.com")
  private String email;

  @Schema(description = "Data Source Unified Group ID", example = "11111111-1111-1111-1111-111111111111")
  private String groupId;

  @Schema(description = "Site Web URL", example = "contoso.sharepoint.com")
  private String webUrl;

  @Schema(description = "Include Mailbox", example = "True")
  private Boolean includeMailbox;

  @Schema(description = "Include Site", example = "True")
  private Boolean includeSite;

  public boolean isValid() {
    // This compares references with Boolean.TRUE, so null and FALSE both count as not included;
    // includeMailbox null with includeSite TRUE passes this step.
    if (includeMailbox != Boolean.TRUE && includeSite != Boolean.TRUE) {
      return false;
    }

    // A null type throws NullPointerException here, because a switch on an enum dereferences it.
    // Only the identifier for the chosen type is checked; for example, a USER with an email but no
    // groupId is valid.
    switch (type) {
      case UNIFIED_GROUP:
        if (groupId == null) {
          return false;
        }
        break;

      case USER:
        if (email == null) {
          return false;
        }
        break;

      case SITE:
        if (webUrl == null) {
          return false;
        }
        break;
    }

    return true;
  }

  public boolean getCreated() {
    return created;
  }

  public void setCreated(boolean created) {
    this.created = created;
  }

  public DataSourceType getType() {
    return type;
  }

  public void setType(DataSourceType type) {
    this.type = type;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }

  public String getWebUrl() {
    return webUrl;
  }

  public void setWebUrl(String webUrl) {
    this.webUrl = webUrl;
  }

  public Boolean getIncludeMailbox() {
    return includeMailbox;
  }

  public void setIncludeMailbox(Boolean includeMailbox) {
    this.includeMailbox = includeMailbox;
  }

  public Boolean getIncludeSite() {
    return includeSite;
  }

  public void setIncludeSite(Boolean includeSite) {
    this.includeSite = includeSite;
  }
}
