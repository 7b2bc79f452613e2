/*
 * Represents a user authenticated against an LDAP user service, together with the distinguished
 * names of its groups. Which identifiers it reports depends on whether the linked service is
 * enabled at the moment they are requested. Invalidation does nothing and refresh always succeeds.
 */
package com.selmevik.scheduler.security.ldap;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.user.LdapUserService;
import com.selmevik.automate.utils.models.internal.user.UserServiceUser;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class LdapBearerUser extends BearerUser implements UserServiceUser {

  private List<String> groupDns;
  private final LdapUserService ldapUserService;

  /**
   * The id is stored apart from the LDAP_USERNAME identity. LdapClient.authenticateUser passes the
   * GUID string as the id and the entry's name attribute as the user name.
   */
  public LdapBearerUser(String id, String userName, LdapUserService ldapUserService) {
    super(new Identifier(IdentifierType.LDAP_USERNAME, userName));
    this.ldapUserService = ldapUserService;
    this.setId(id);
  }

  @Override
  public Set<Identifier> getIdentifiers() {
    // This check runs on every call, so disabling the service removes all identifiers, the base
    // ones included, from users created earlier.
    if (!this.ldapUserService.getEnabled()) {
      return new HashSet<>();
    }

    Set<Identifier> identifiers = super.getIdentifiers();
    identifiers.add(new Identifier(IdentifierType.LDAP_USERNAME, this.getName()));
    // A null group list adds only the username identifier; each group DN adds one LDAP_GROUP_DN
    // entry.
    if (this.groupDns != null) {
      for (String s : this.groupDns) {
        identifiers.add(new Identifier(IdentifierType.LDAP_GROUP_DN, s));
      }
    }
    return identifiers;
  }

  @Override
  public void invalidate() {

  }

  @Override
  public boolean refresh() {
    return true;
  }

  public List<String> getGroupDns() {
    return groupDns;
  }

  public void setGroupDns(List<String> groupDns) {
    this.groupDns = groupDns;
  }

  @Override
  public String getUserServiceId() {
    if (this.ldapUserService != null) {
      return this.ldapUserService.getId();
    }
    return null;
  }
}
