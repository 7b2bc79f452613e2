/*
 * Links each data source kind to its Microsoft Graph OData type name, which DataSource uses for
 * the "@odata.type" JSON property.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum DataSourceType {
  USER("microsoft.graph.security.userSource"),
  UNIFIED_GROUP("microsoft.graph.security.unifiedGroupSource"),
  SITE("microsoft.graph.security.siteSource"),
  ;

  private final String odataType;

  DataSourceType(String odataType) {
    this.odataType = odataType;
  }

  public String getOdataType() {
    return odataType;
  }

  /**
   * Expects the name without a leading '#', which DataSource strips first; no match, including
   * null, returns null.
   */
  public static DataSourceType forOdataType(String odataType) {
    for (DataSourceType sourceType : DataSourceType.values()) {
      if (sourceType.odataType.equals(odataType)) {
        return sourceType;
      }
    }
    return null;
  }
}
