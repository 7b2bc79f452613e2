/*
 * Maps one named UMS privilege from JSON, ignoring any other properties the reply carries.
 */
package com.selmevik.scheduler.security.ums;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A privilege of a UMS user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UmsPrivilege {
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
