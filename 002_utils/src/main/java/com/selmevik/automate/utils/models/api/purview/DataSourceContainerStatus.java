/*
 * Maps container statuses to the capitalised strings used in JSON; Jackson reads them through
 * forValue, and toString returns the same string.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum DataSourceContainerStatus {
  ACTIVE("Active"),
  RELEASED("Released"),
  ;

  private final String value;

  DataSourceContainerStatus(String value) {
    this.value = value;
  }

  /**
   * The match is case-sensitive: "Active" gives ACTIVE, while "active" or null gives null instead
   * of throwing.
   */
  @JsonCreator
  public static DataSourceContainerStatus forValue(String value) {
    for (DataSourceContainerStatus containerStatus : DataSourceContainerStatus.values()) {
      if (containerStatus.value.equals(value)) {
        return containerStatus;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return value;
  }
}
