/*
 * Maps one named UMS role from JSON, skipping any properties other than the name.
 */
package com.selmevik.scheduler.security.ums;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A role of a UMS user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UmsRole {
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
