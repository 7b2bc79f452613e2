/*
 * Authenticates HTTP Basic credentials in three stages: it rejects built-in principal names,
 * splits the username into a user and a scope, then tries the internal credential list, the UMS
 * client for that scope and the LDAP client for that scope, in that order. The first source that
 * returns a user wins. A source with no client for the scope, or one that fails, returns null so
 * the next source is tried. If all sources fail the result is an empty Optional, while a reserved
 * name or an ambiguous scope throws AuthenticationException instead.
 */
package com.selmevik.scheduler.security.ums;

import com.selmevik.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.security.basic.BasicAuthUser;
import com.selmevik.scheduler.security.internal.Credential;
import com.selmevik.scheduler.security.internal.InternalBearerUser;
import com.selmevik.scheduler.security.ldap.LdapClient;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;
import io.dropwizard.auth.basic.BasicCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Basic authenticator checking username/password credentials against the
 * internal credentials, the UMS and LDAP.
 */
public class PasswordBasicAuthenticator implements Authenticator<BasicCredentials, BasicAuthUser> {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PasswordBasicAuthenticator.class);

  private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
  /**
   * Queried on every request for the auth method list and for the per-scope UMS and LDAP clients.
   */
  private SchedulerApplication schedulerApplication;
  private SchedulerConfiguration schedulerConfiguration;

  /**
   * Creates the PasswordBasicAuthenticator.
   *
   * @param schedulerApplication
   * @param schedulerConfiguration
   */
  public PasswordBasicAuthenticator(SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
    this.schedulerApplication = schedulerApplication;
    this.schedulerConfiguration = schedulerConfiguration;
  }

  /**
   * Authenticates the credentials and returns a BasicAuthUser if authentication is
   * successful.
   *
   * @param basicCredentials BasicCredentials
   * @return BasicAuthUser or Optional.empty()
   * @throws AuthenticationException
   */
  @Override
  public Optional<BasicAuthUser> authenticate(BasicCredentials basicCredentials) throws AuthenticationException {
    LOGGER.info("Authenticating user " + basicCredentials.getUsername() + " using Basic auth");

    PasswordAuthenticationSubmission passwordAuthenticationSubmission = new PasswordAuthenticationSubmission();

    try {
      // An unknown name makes valueOf throw IllegalArgumentException, which is swallowed below, so
      // only a match rejects the login; the AuthenticationException is not an
      // IllegalArgumentException and so escapes that catch.
      if (BuiltInPrincipalIdentifiers.valueOf(basicCredentials.getUsername()) != null) {
        throw new AuthenticationException(iu.getString("UmsBasicAuthenticator.InvalidUsername"));
      }
    } catch (IllegalArgumentException ex) {
    }

    // The code treats a non-null fromString result as a reserved name as well, so a name caught by
    // either lookup is refused before any source is asked.
    if (BuiltInPrincipalIdentifiers.fromString(basicCredentials.getUsername()) != null) {
      throw new AuthenticationException(iu.getString("UmsBasicAuthenticator.InvalidUsername"));
    }

    passwordAuthenticationSubmission.setUsername(basicCredentials.getUsername());
    passwordAuthenticationSubmission.setPassword(basicCredentials.getPassword());

    BasicAuthUser basicAuthUser = null;

    // user#scope, or just user when exactly one username/password scope is available
    String username = basicCredentials.getUsername();
    // lastIndexOf makes the final '#' the separator: "ops#team#Corp" gives user "ops#team" and
    // scope "Corp". A '#' at index 0 is not a separator, so "#Corp" goes to the scope lookup with
    // the full name, and "alice#" gives an empty scope.
    int indexOfSeparator = username.lastIndexOf("#");
    if (indexOfSeparator > 0) {
      passwordAuthenticationSubmission.setUsername(username.substring(0, indexOfSeparator));
      passwordAuthenticationSubmission.setScope(username.substring(indexOfSeparator + 1));
    } else {
      // Only scopes whose method type is exactly "UsernamePassword" count; with none, or with two
      // or more, the scope cannot be chosen and the login fails.
      List<String> scopes = new ArrayList<>();
      Map<String, String> authMethods = schedulerApplication.getAuthMethodsResource().getAuthMethods();
      for (String authScope : authMethods.keySet()) {
        String type = authMethods.get(authScope);
        if (type.equals("UsernamePassword")) {
          scopes.add(authScope);
        }
      }

      if (scopes.size() != 1) {
        LOGGER.error("Attempting to log in with username " + passwordAuthenticationSubmission.getUsername() + " with no scope, but there are several  username/password services available: " + String.join(", ", scopes) + ". Specify the scope to authenticate to, for example: " + passwordAuthenticationSubmission.getUsername() + "#" + (scopes.isEmpty() ? "" : scopes.get(0)));
        throw new AuthenticationException(iu.getString("UmsBasicAuthenticator.InvalidUsername"));
      }

      passwordAuthenticationSubmission.setScope(scopes.get(0));
    }

    LOGGER.info("Authenticating user " + passwordAuthenticationSubmission.getUsername() + " using " + passwordAuthenticationSubmission.getScope());

    // Each source runs only while no user has been found, so when more than one source would
    // accept the same name and scope, the earlier one decides; the success logs show the raw
    // username, including any "#scope".
    if (basicAuthUser == null) {
      basicAuthUser = authenticateInternal(passwordAuthenticationSubmission);
      if (basicAuthUser != null) {
        LOGGER.info("Authenticated user " + basicCredentials.getUsername() + " using Internal");
      }
    }

    if (basicAuthUser == null) {
      basicAuthUser = authenticateWithUms(passwordAuthenticationSubmission);
      if (basicAuthUser != null) {
        LOGGER.info("Authenticated user " + basicCredentials.getUsername() + " using UMS");
      }
    }

    if (basicAuthUser == null) {
      basicAuthUser = authenticateWithLdap(passwordAuthenticationSubmission);
      if (basicAuthUser != null) {
        LOGGER.info("Authenticated user " + basicCredentials.getUsername() + " using LDAP");
      }
    }

    if (basicAuthUser != null) {
      return Optional.of(basicAuthUser);
    }

    return Optional.empty();
  }

  /**
   * Returns null both when no UMS client serves the scope and when authentication throws for any
   * reason, including a rejected password, so the caller falls through to LDAP.
   */
  private BasicAuthUser authenticateWithUms(PasswordAuthenticationSubmission passwordAuthenticationSubmission) {
    try {
      UmsUtil client = schedulerApplication.getUsersResource().getUmsClientForScope(passwordAuthenticationSubmission.getScope());
      if (client == null) {
        return null;
      }

      BearerUser bearerUser = client.authenticateUser(passwordAuthenticationSubmission);
      // The wrapper is built before the UMS session is ended; its later identifier lookups read
      // the UMS user record already held in memory, so the token is not needed after this point.
      BasicAuthUser basicAuthUser = new PasswordBasicAuthUser(bearerUser);
      bearerUser.invalidate();
      return basicAuthUser;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Applies only when internal credentials exist and their display name equals the scope. Names
   * match case-insensitively, and a wrong password does not stop the loop, so a later entry with
   * the same name and the right password still succeeds.
   */
  private BasicAuthUser authenticateInternal(PasswordAuthenticationSubmission passwordAuthenticationSubmission) {
    if (schedulerConfiguration.getInternalCredentials() == null || !schedulerConfiguration.getInternalCredentials().getDisplayName().equals(passwordAuthenticationSubmission.getScope())) {
      return null;
    }

    for (Credential credential : schedulerConfiguration.getInternalCredentials().getCredentials()) {
      if (credential.getUsername().equalsIgnoreCase(passwordAuthenticationSubmission.getUsername())) {
        if (credential.checkPassword(passwordAuthenticationSubmission.getPassword())) {
          // The stored username, not the submitted spelling, becomes the identity: a login as
          // "ADMIN" against a stored "admin" yields "admin".
          BearerUser bearerUser = new InternalBearerUser(credential.getUsername(), credential.getId());
          return new PasswordBasicAuthUser(bearerUser);
        }
      }
    }

    return null;
  }

  /**
   * Same pattern as the UMS path: no LDAP client for the scope, or any exception, yields null, and
   * the bearer user is invalidated once wrapped.
   */
  private BasicAuthUser authenticateWithLdap(PasswordAuthenticationSubmission passwordAuthenticationSubmission) {
    try {
      LdapClient client = schedulerApplication.getUsersResource().getLdapClientForScope(passwordAuthenticationSubmission.getScope());
      if (client == null) {
        return null;
      }

      BearerUser bearerUser = client.authenticateUser(passwordAuthenticationSubmission);
      BasicAuthUser basicAuthUser = new PasswordBasicAuthUser(bearerUser);
      bearerUser.invalidate();
      return basicAuthUser;
    } catch (Exception ex) {
      return null;
    }
  }

}
