package com.selmevik.dropwizard.utils.models;

import com.selmevik.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

import java.util.List;

/**
 * Contract for a client that talks to the user service described by a UserService model.
 */
public interface UserServiceClient {
	/**
	 * Applies the given UserService settings to this client; failures reach the caller as
	 * exceptions.
	 */
	public void update(UserService user) throws Exception;
	public void close();
	/**
	 * Callers can test this before using authenticateUser.
	 */
	public boolean supportsPasswordAuthentication();
	public List<UserAccount> getUserAccounts(UserService user) throws Exception;
	public List<ComputerModel> getComputerModels(UserService user) throws Exception;
	/**
	 * Returns the authenticated user, or throws if the credentials are not accepted.
	 */
	public BearerUser authenticateUser(PasswordAuthenticationSubmission credentials) throws Exception;
}
