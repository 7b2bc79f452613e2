/*
 * Separates custodian containers from non-custodial ones for DataSource containerType.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum DataSourceContainerType {
  CUSTODIAN,
  NON_CUSTODIAL,
}
