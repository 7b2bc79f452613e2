/*
 * Wraps an already authenticated BearerUser as a BasicAuthUser, taking its primary identifier at
 * construction and passing identifier lookups to it; invalidate does nothing and refresh always
 * reports false.
 */
package com.selmevik.scheduler.security.ums;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.security.basic.BasicAuthUser;

import java.util.Set;

public class PasswordBasicAuthUser extends BasicAuthUser {
  private BearerUser bearerUser;

  public PasswordBasicAuthUser(BearerUser bearerUser) {
    super(bearerUser.getIdentifier());
    this.bearerUser = bearerUser;
  }

  @Override
  public Set<Identifier> getIdentifiers() {
    return bearerUser.getIdentifiers();
  }

  @Override
  public void invalidate() {

  }

  @Override
  public boolean refresh() {
    return false;
  }
}
