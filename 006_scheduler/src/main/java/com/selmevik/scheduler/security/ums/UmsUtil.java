/*
 * Talks to a UMS REST service: it logs users in with a password, looks up and ends sessions by the
 * token in the nuix-auth-token header, and lists accounts through a service account session. All
 * calls share one JAX-RS client and the current service settings. update swaps the settings, and
 * any ProcessingException replaces the client with a fresh one before the exception is rethrown.
 * Each call closes its Response in a finally block, so the response is released whether the call
 * returns or throws.
 */
package com.selmevik.scheduler.security.ums;

import com.selmevik.automate.utils.exceptions.AuthenticationException;
import com.selmevik.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.user.UmsUserService;
import com.selmevik.automate.utils.models.internal.user.UserMessageModel;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.models.UserServiceClient;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Response;

/**
 * Retrieves information and invalidates session in the Nuix UMS.
 */
public class UmsUtil implements UserServiceClient {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UmsUtil.class);

  private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

  /**
   * Supplies the URL for requests; update replaces it, so later calls go to the new URL.
   */
  private UmsUserService umsUserService;

  private Client client;

  /**
   * Creates helper to perform UMS tasks.
   *
   * @param umsUserService UmsUserService
   */
  public UmsUtil(UmsUserService umsUserService) {
    this.umsUserService = umsUserService;
    // This client uses the factory overload with three flags; clients rebuilt after a
    // ProcessingException use the shorter overload instead.
    client = DropwizardRestClientFactory.getClient("UmsUtil", false, true, true, SchedulerApplication.getInstance(), SchedulerApplication.getInstance().getConfiguration());
  }

  @Override
  public void update(UserService userService) {
    // The cast throws ClassCastException if the service is not a UmsUserService.
    umsUserService = (UmsUserService) userService;
  }

  @Override
  public void close() {
    try {
      // A failure while closing is logged and not rethrown.
      if (client != null) {
        client.close();
      }
    } catch (Exception ex) {
      LOGGER.error("Unable to close client", ex);
    }
  }

  @Override
  public boolean supportsPasswordAuthentication() {
    return true;
  }

  /**
   * Calls the Nuix UMS to retrieve user.
   *
   * @param passwordAuthenticationSubmission PasswordAuthenticationSubmission
   * @return UmsBearerUser object
   * @throws AuthenticationException
   */
  @Override
  public BearerUser authenticateUser(PasswordAuthenticationSubmission passwordAuthenticationSubmission) throws AuthenticationException {
    LOGGER.info("Authenticating user " + passwordAuthenticationSubmission.getUsername() + " against the UMS");
    Response response = null;

    UmsBearerUser user;
    try {
      WebTarget webTarget = client.target(umsUserService.getUrl() + "/v1/authenticatedUsers");
      Invocation.Builder invocationBuilder = webTarget.request("application/json");

      // The submission is posted as JSON. A 401 gives a fixed message, a 403 prefers the UMS's own
      // user message, and every other status is parsed as a UmsUser.
      response = invocationBuilder.post(Entity.json(passwordAuthenticationSubmission));
      if (response.getStatus() == 401) {
        LOGGER.info("UMS returned HTTP/401 Unauthorized for user " + passwordAuthenticationSubmission.getUsername());
        throw new AuthenticationException(iu.getString("UmsUtil.IncorrectUsernamePassword"));
      }

      if (response.getStatus() == 403) {
        LOGGER.info("UMS returned HTTP/403 Unauthorized for user " + passwordAuthenticationSubmission.getUsername());
        UserMessageModel userMessageModel = null;
        try {
          // A 403 body that cannot be parsed falls back to the generic incorrect-credentials
          // message.
          userMessageModel = response.readEntity(UserMessageModel.class);
        } catch (Exception ex) {
          LOGGER.error("Cannot parse UMS 403 message", ex);
        }

        if (userMessageModel != null) {
          throw new AuthenticationException(userMessageModel.getUserMessage());
        } else {
          throw new AuthenticationException(iu.getString("UmsUtil.IncorrectUsernamePassword"));
        }
      }

      try {
        UmsUser umsUser = response.readEntity(UmsUser.class);
        user = new UmsBearerUser(umsUser, this, umsUserService);
      } catch (Exception ex) {
        LOGGER.error("Cannot parse UMS response", ex);
        // A body that is not a UmsUser surfaces as a server error rather than an authentication
        // failure.
        throw new ServerErrorException(response);
      }
    } catch (ProcessingException ex) {
      LOGGER.warn("Received ProcessingException while attempting to authenticate user", ex);
      try {
        // The new client is assigned before the old one is closed, so if building it throws, the
        // old client stays in use and the original exception is still rethrown.
        Client previous = client;
        client = DropwizardRestClientFactory.getClient("UmsUtil", SchedulerApplication.getInstance(), SchedulerApplication.getInstance().getConfiguration());
        previous.close();
      } catch (Exception ex2) {
        LOGGER.error("Cannot reset API client", ex2);
      }
      throw ex;
    } finally {
      if (response != null) {
        response.close();
      }
    }

    return user;
  }

  /**
   * Calls the Nuix UMS to retrieve user information for the provided user session.
   *
   * @param nuixToken nuixToken to verify
   * @return UmsUser object
   */
  public UmsUser getUserFromNuixToken(String nuixToken) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Getting user session from the UMS");
    }

    Response response = null;
    try {
      WebTarget webTarget = client.target(umsUserService.getUrl() + "/v1/authenticatedUser");
      // The session is identified only by the token header. A 401 means it is gone, and any
      // failure other than a ProcessingException is logged and also reported as null.
      Invocation.Builder invocationBuilder = webTarget.request("application/json").header("nuix-auth-token", nuixToken);

      response = invocationBuilder.get();
      if (response.getStatus() == 401) {
        LOGGER.info("UMS returned HTTP/401 Unauthorized for user session");
        return null;
      }

      // Statuses other than 401 are parsed as a UmsUser; a body that cannot be read falls into the
      // generic catch and gives null.
      return response.readEntity(UmsUser.class);
    } catch (ProcessingException ex) {
      LOGGER.warn("Received ProcessingException while attempting to authenticate user", ex);
      try {
        Client previous = client;
        client = DropwizardRestClientFactory.getClient("UmsUtil", SchedulerApplication.getInstance(), SchedulerApplication.getInstance().getConfiguration());
        previous.close();
      } catch (Exception ex2) {
        LOGGER.error("Cannot reset API client", ex2);
      }

      throw ex;
    } catch (Exception ex) {
      LOGGER.error("Cannot validate UMS sessions", ex);
      return null;
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Validates whether the user's nuixToken is still valid and refreshes the user from the session.
   *
   * @param user UmsBearerUser object
   * @return True if nuixToken is valid, false otherwise
   */
  public boolean validateUserSession(UmsBearerUser user) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Refreshing UMS user " + user.getName());
    }

    // On success the returned record replaces the held one, so role and group changes made since
    // login appear in later identifier lookups; a ProcessingException from the lookup is not
    // caught here.
    UmsUser sessionUmsUser = getUserFromNuixToken(user.getUmsUser().getNuixToken());

    if (sessionUmsUser != null) {
      user.setUmsUser(sessionUmsUser);

      return true;
    }

    return false;
  }

  /**
   * Calls the Nuix UMS to invalidate current user session.
   *
   * @param umsUser UmsUser object
   * @return True if successfully invalidated, false otherwise
   */
  public boolean invalidateUserSession(UmsUser umsUser) {
    LOGGER.info("Invalidating user " + umsUser.getName() + " session against the UMS");

    Response response = null;
    try {
      WebTarget webTarget = client.target(umsUserService.getUrl() + "/v1/authenticatedUser");
      Invocation.Builder invocationBuilder = webTarget.request("application/json").header("nuix-auth-token", umsUser.getNuixToken());

      response = invocationBuilder.delete();
      // Only 401 counts as failure; any other status, including a server error, returns true once
      // the response is closed.
      if (response.getStatus() == 401) {
        LOGGER.info("UMS returned HTTP/401 Unauthorized for user session " + umsUser.getName());
        return false;
      }
    } catch (ProcessingException ex) {
      LOGGER.warn("Received ProcessingException while attempting to authenticate user", ex);
      try {
        Client previous = client;
        client = DropwizardRestClientFactory.getClient("UmsUtil", SchedulerApplication.getInstance(), SchedulerApplication.getInstance().getConfiguration());
        previous.close();
      } catch (Exception ex2) {
        LOGGER.error("Cannot reset API client", ex2);
      }
      throw ex;
    } catch (Exception ex) {
      LOGGER.error("Cannot invalidate UMS session", ex);
      return false;
    } finally {
      if (response != null) {
        response.close();
      }
    }

    return true;
  }

  @Override
  public List<UserAccount> getUserAccounts(UserService userService) throws AuthenticationException {
    LOGGER.info("Getting UMS users");

    // Listing users requires a session of the configured service account
    UmsUserService umsUserService = (UmsUserService) userService;
    // The passed service, not the field, supplies the service account credentials, the list URL
    // and the service id stamped on each account.
    if (umsUserService == null) {
      LOGGER.error("Missing umsUserService");
      throw new IllegalArgumentException("Missing umsUserService");
    }

    UmsBearerUser serviceAccount = null;
    Response response = null;

    try {
      // Opens a service account session only to get a token for the list call, and the finally
      // block ends it either way; a rejected service account password propagates as
      // AuthenticationException.
      serviceAccount = (UmsBearerUser) authenticateUser(new PasswordAuthenticationSubmission(umsUserService.getServiceAccountName(), umsUserService.getServiceAccountPassword()));

      response = client.target(umsUserService.getUrl() + "/v1/users")
          .request("application/json")
          .header("nuix-auth-token", serviceAccount.getUmsUser().getNuixToken())
          .get();

      List<UserAccount> userAccounts = new ArrayList<>();
      // A non-200 status is logged and yields an empty list rather than an exception.
      if (response.getStatus() == 200) {
        List<UmsUser> umsUsers = response.readEntity(new GenericType<List<UmsUser>>() {
        });

        for (UmsUser umsUser : umsUsers) {
          String name = umsUser.getName();

          // The nuixroot account is skipped, matched case-insensitively.
          if (name.equalsIgnoreCase("nuixroot")) {
            continue;
          }

          UserAccount userAccount = new UserAccount();
          userAccount.setPlatform(UserAccountPlatform.UMS);
          userAccount.setUserServiceId(umsUserService.getId());
          // The UMS name serves as both id and display name, and every listed account is marked
          // active; no state is read from the UMS record.
          userAccount.setId(name);
          userAccount.setName(name);
          userAccount.setEmail(umsUser.getEmailAddress());
          userAccount.setUserAccountState(UserAccountState.ACTIVE);

          userAccounts.add(userAccount);
        }
      } else {
        LOGGER.error("Response for UMS users query returned status: " + response.getStatus());
      }

      return userAccounts;
    } catch (ProcessingException ex) {
      LOGGER.warn("Received ProcessingException while attempting to authenticate user", ex);
      try {
        Client previous = client;
        client = DropwizardRestClientFactory.getClient("UmsUtil", SchedulerApplication.getInstance(), SchedulerApplication.getInstance().getConfiguration());
        previous.close();
      } catch (Exception ex2) {
        LOGGER.error("Cannot reset API client", ex2);
      }

      throw ex;
    } finally {
      if (response != null) {
        response.close();
      }
      // Runs after the response is closed, and only when authentication produced a session.
      if (serviceAccount != null) {
        serviceAccount.invalidate();
      }
    }
  }

  @Override
  public List<ComputerModel> getComputerModels(UserService userService) {
    return null;
  }
}
