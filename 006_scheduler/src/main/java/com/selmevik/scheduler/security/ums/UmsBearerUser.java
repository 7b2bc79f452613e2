/*
 * Represents a user authenticated by the UMS, holding the UMS user record, the UmsUtil that owns
 * its session and the service it came from. Identifiers are rebuilt from the record on every call,
 * and refresh and invalidate hand the session token to UmsUtil to check or end it.
 */
package com.selmevik.scheduler.security.ums;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.user.UmsUserService;
import com.selmevik.automate.utils.models.internal.user.UserServiceUser;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

import java.util.HashSet;
import java.util.Set;

public class UmsBearerUser extends BearerUser implements UserServiceUser {
  private UmsUser umsUser;
  private final UmsUtil nuixUmsUtils;
  private final UmsUserService umsUserService;

  public UmsBearerUser(UmsUser umsUser, UmsUtil nuixUmsUtils, UmsUserService umsUserService) {
    super(new Identifier(IdentifierType.UMS_USERNAME, umsUser.getName()));

    setId(umsUser.getName());

    this.umsUser = umsUser;
    this.nuixUmsUtils = nuixUmsUtils;
    this.umsUserService = umsUserService;
  }

  @Override
  public Set<Identifier> getIdentifiers() {
    // A disabled service strips every identifier, so the user carries no identity while that
    // service is off.
    if (!umsUserService.getEnabled()) {
      return new HashSet<>();
    }

    Set<Identifier> identifiers = new HashSet<>(super.getIdentifiers());
    identifiers.add(new Identifier(IdentifierType.UMS_USERNAME, umsUser.getName()));

    // Roles and groups come straight from the record, while privileges are collected only through
    // groups; the set drops duplicates, such as one privilege granted by two groups.
    for (UmsRole umsRole : umsUser.getRoles()) {
      identifiers.add(new Identifier(IdentifierType.UMS_ROLE, umsRole.getName()));
    }

    for (UmsGroup umsGroup : umsUser.getGroups()) {
      identifiers.add(new Identifier(IdentifierType.UMS_GROUP, umsGroup.getName()));

      for (UmsPrivilege umsPrivilege : umsGroup.getPrivileges()) {
        identifiers.add(new Identifier(IdentifierType.UMS_PRIVILEGE, umsPrivilege.getName()));
      }
    }

    return identifiers;
  }

  public UmsUser getUmsUser() {
    return umsUser;
  }

  public void setUmsUser(UmsUser umsUser) {
    this.umsUser = umsUser;
    getIdentifiers();
  }

  @Override
  public void invalidate() {
    nuixUmsUtils.invalidateUserSession(umsUser);
  }

  @Override
  public boolean refresh() {
    return nuixUmsUtils.validateUserSession(this);
  }

  @Override
  public String getUserServiceId() {
    if (umsUserService != null) {
      return umsUserService.getId();
    }

    return null;
  }
}
