/*
 * Implements the user-service client contract for a managed service whose accounts live in the
 * scheduler's own configuration store. Account lookups go through the application singleton's
 * configuration DAO and are keyed by the service id. Password login is refused with a localized
 * error, and computer models come back as an empty list. close and update keep no state, so calls
 * need no particular order beyond the application being initialised before accounts are read.
 */
package com.selmevik.scheduler.security.managed;

import com.selmevik.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.user.ManagedUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.models.UserServiceClient;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;

import io.dropwizard.auth.AuthenticationException;

import java.util.ArrayList;
import java.util.List;

public class ManagedServiceUtil implements UserServiceClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ManagedServiceUtil.class);
    /**
     * Message bundle used only to build the error text thrown by authenticateUser.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    public ManagedServiceUtil(ManagedUserService internalUtil) {
    }

    @Override
    public void close() {
        // Nothing
    }

    @Override
    public void update(UserService userService) throws Exception {
        // Nothing
    }

    @Override
    public boolean supportsPasswordAuthentication() {
        // Returning false tells callers not to offer password login here, which matches
        // authenticateUser always throwing.
        return false;
    }

    @Override
    public List<UserAccount> getUserAccounts(UserService userService) throws Exception {
        // Reads through SchedulerApplication.getInstance(), so the application must be started
        // first; the result is whatever the DAO stores for this service's id.
        return SchedulerApplication.getInstance().getSchedulerConfigurationDao().getUsers(userService.getId());
    }

    @Override
    public List<ComputerModel> getComputerModels(UserService userService) throws Exception {
        // A new empty list rather than null, so callers can iterate it directly.
        return new ArrayList<>();
    }

    @Override
    public BearerUser authenticateUser(PasswordAuthenticationSubmission passwordAuthenticationSubmission) throws AuthenticationException {
        // Every submission fails the same way, whatever credentials it carries.
        throw new AuthenticationException(iu.getString("InternalUtil.InvalidAuthenticationService"));
    }

}
