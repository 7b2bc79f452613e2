/*
 * Maps a UMS group and the privileges it grants from JSON, ignoring unknown properties so extra
 * fields in the reply do not fail deserialization.
 */
package com.selmevik.scheduler.security.ums;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of a UMS user, with the privileges it grants.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UmsGroup {
  private String name;
  /**
   * Starts empty so a group read without privileges returns an empty list, though setPrivileges
   * can still store null.
   */
  private List<UmsPrivilege> privileges = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<UmsPrivilege> getPrivileges() {
    return privileges;
  }

  public void setPrivileges(List<UmsPrivilege> privileges) {
    this.privileges = privileges;
  }
}
