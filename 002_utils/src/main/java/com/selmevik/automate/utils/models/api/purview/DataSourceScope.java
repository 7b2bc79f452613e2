/*
 * Search scope names paired with lower-camel strings; toString returns the string, and forValue
 * maps a string back to its constant.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum DataSourceScope {
  NONE("none"),
  ALL_TENANT_MAILBOXES("allTenantMailboxes"),
  ALL_TENANT_SITES("allTenantSites"),
  ALL_CASE_CUSTODIANS("allCaseCustodians"),
  ALL_CASE_NONCUSTODIAL_DATA_SOURCES("allCaseNoncustodialDataSources"),
  ;

  private final String value;

  DataSourceScope(String value) {
    this.value = value;
  }

  /**
   * Unlike the status enums, this lookup has no JsonCreator annotation. Unmatched input or null
   * returns null.
   */
  public static DataSourceScope forValue(String value) {
    for (DataSourceScope scopes : DataSourceScope.values()) {
      if (scopes.value.equals(value)) {
        return scopes;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return value;
  }
}
