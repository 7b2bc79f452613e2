/*
 * Enumerates the kinds of identifier the security policy code works with. These cover user and
 * group names from several directory sources, built-in principals, UMS roles, groups and
 * privileges, and IDs of specific stored objects. Every constant carries a bare @JsonProperty with
 * no alternate name given.
 */
package com.selmevik.automate.utils.security.policies;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum IdentifierType {
  @JsonProperty AZURE_GROUP_ID,
  @JsonProperty AZURE_USERNAME,
  @JsonProperty OIDC_USERNAME,
  @JsonProperty OIDC_GROUP,
  @JsonProperty LDAP_USERNAME,
  @JsonProperty LOGIN_LINK_USERNAME,

  @JsonProperty CUSTODIAN,

  @JsonProperty LEGAL_HOLD_USERNAME,
  @JsonProperty LEGAL_HOLD_USER_ID,
  @JsonProperty SYSTEM_USERNAME,

  @JsonProperty LDAP_GROUP_DN,

  @JsonProperty INTERNAL_USERNAME,

  @JsonProperty BUILTIN,

  // UMS identifiers
  @JsonProperty UMS_ROLE,
  @JsonProperty UMS_GROUP,
  @JsonProperty UMS_PRIVILEGE,
  @JsonProperty UMS_USERNAME,

  // Specific objects
  @JsonProperty LIBRARY_ID,
  @JsonProperty WORKFLOW_ID,
  @JsonProperty CLIENT_ID,
  @JsonProperty CLIENT_ID_MATTERS,
  @JsonProperty MATTER_ID,
  @JsonProperty RESOURCE_POOL_ID,
  @JsonProperty EXECUTION_PROFILE_ID,
  @JsonProperty NOTIFICATION_RULE_ID,
  /**
   * Spelled LICENCE here, while the matching scope in BuiltInScopeIdentifiers is
   * ALL_NUIX_LICENSE_SOURCES. Search for both spellings when tracing licence sources.
   */
  @JsonProperty NUIX_LICENCE_SOURCE_ID,
  @JsonProperty CLIENT_POOL_ID,
  @JsonProperty DATA_REPOSITORY_ID,
  @JsonProperty SMTP_SERVER_ID,
  @JsonProperty USER_SERVICE_ID,
  @JsonProperty ECC_PROFILE_ID,
  @JsonProperty FILE_LIBRARY_ID,
  @JsonProperty NOTICE_TEMPLATE_ID,
  @JsonProperty LEGAL_HOLD_ID

}
