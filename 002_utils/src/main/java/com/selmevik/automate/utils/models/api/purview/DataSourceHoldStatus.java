/*
 * Hold states keyed by their lower-camel JSON strings; Jackson reads them through forValue, and
 * toString returns the string.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum DataSourceHoldStatus {
  NOT_APPLIED("notApplied"),
  APPLIED("applied"),
  APPLYING("applying"),
  REMOVING("removing"),
  PARTIAL("partial"),
  ;

  private final String value;

  DataSourceHoldStatus(String value) {
    this.value = value;
  }

  /**
   * The match is exact and case-sensitive, so "Applied", unknown text or null yields null instead
   * of throwing.
   */
  @JsonCreator
  public static DataSourceHoldStatus forValue(String value) {
    for (DataSourceHoldStatus holdStatus : DataSourceHoldStatus.values()) {
      if (holdStatus.value.equals(value)) {
        return holdStatus;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return value;
  }
}
