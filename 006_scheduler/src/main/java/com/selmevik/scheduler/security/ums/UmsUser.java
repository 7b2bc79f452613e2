/*
 * Maps a UMS user reply, with unknown JSON properties ignored at every level. Nested role and
 * group objects deserialize through UmsRole and UmsGroup, and each group carries its own privilege
 * list.
 */
package com.selmevik.scheduler.security.ums;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A user as the UMS returns it, with its session token, roles and groups.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UmsUser {
  private String name;
  private String emailAddress;
  /**
   * Holds the token string as received; its getter returns it unchanged.
   */
  private String nuixToken;
  /**
   * Roles and groups start as empty lists so a reply without them leaves non-null lists, unless a
   * setter is given null.
   */
  private List<UmsRole> roles = new ArrayList<>();
  private List<UmsGroup> groups = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public String getNuixToken() {
    return nuixToken;
  }

  public void setNuixToken(String nuixToken) {
    this.nuixToken = nuixToken;
  }

  public List<UmsRole> getRoles() {
    return roles;
  }

  public void setRoles(List<UmsRole> roles) {
    this.roles = roles;
  }

  public List<UmsGroup> getGroups() {
    return groups;
  }

  public void setGroups(List<UmsGroup> groups) {
    this.groups = groups;
  }
}
