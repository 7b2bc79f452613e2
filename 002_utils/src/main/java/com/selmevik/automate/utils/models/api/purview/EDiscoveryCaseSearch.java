/*
 * Describes a case search, extending EDiscoveryObject with its content query and data source
 * scopes. Both are kept as raw strings; the scopes are not turned into DataSourceScope values
 * here.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.EDiscoveryObject;

import io.swagger.v3.oas.annotations.media.Schema;

public class EDiscoveryCaseSearch extends EDiscoveryObject {

  @Schema(description = "Search Content Query", example = "created=2022-07-05..2022-08-05")
  private String contentQuery;

  /**
   * Free text; the schema example separates scope names with semicolons.
   */
  @Schema(description = "Search Data Source Scopes", example = "allCaseCustodians; allCaseNoncustodialDataSources")
  private String dataSourceScopes;

  public String getContentQuery() {
    return contentQuery;
  }

  public void setContentQuery(String contentQuery) {
    this.contentQuery = contentQuery;
  }

  public String getDataSourceScopes() {
    return dataSourceScopes;
  }

  public void setDataSourceScopes(String dataSourceScopes) {
    this.dataSourceScopes = dataSourceScopes;
  }
}
