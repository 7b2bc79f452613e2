/*
 * Turns an incoming bearer token into a user by comparing it with a hex digest built from an
 * instance id and the configured API secret. Only a token equal to the digest for this server's
 * own instance id is accepted, and it yields an ApiBearerUser; every other token yields an empty
 * result.
 */
package com.selmevik.server.security.bearer;

import com.selmevik.automate.utils.utils.HashingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.ApiBearerUser;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.server.ServerApplication;
import com.selmevik.server.ServerConfiguration;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class BearerAuthenticator implements Authenticator<String, BearerUser> {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BearerAuthenticator.class);

	private final ServerApplication serverApplication;
	private final ServerConfiguration serverConfiguration;

	private Map<String, BearerUser> apiUserToToken;

	public BearerAuthenticator(ServerApplication serverApplication, ServerConfiguration serverConfiguration) {

		this.serverApplication = serverApplication;
		this.serverConfiguration = serverConfiguration;

		apiUserToToken = new ConcurrentHashMap<>();

	}

	public String getTokenFromApiSecret() {
		return getTokenFromApiSecret(serverApplication.getInstanceId());
	}

	/**
	 * The token is deterministic: the same instance id and secret always give the same hex string,
	 * so any party holding both can compute it independently.
	 */
	public String getTokenFromApiSecret(String instanceId) {

		String plaintext = instanceId + serverConfiguration.getApiSecret();
		return HashingUtils.digestAsHex(plaintext);

	}

	/**
	 * Prefixing the nonce makes the digest change with each nonce, but authenticate compares only
	 * against the nonce-free form.
	 */
	public String getTokenFromApiSecret(String instanceId, String nonce) {

		String plaintext = nonce + instanceId + serverConfiguration.getApiSecret();
		return HashingUtils.digestAsHex(plaintext);

	}

	@Override
	public Optional<BearerUser> authenticate(String token) throws AuthenticationException {

		BearerUser user = null;

		// Check if we are using the API token
		if (token.equals(getTokenFromApiSecret())) {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Token is for SSO authentication");
			}

			// API user, used by SSO
			user = new ApiBearerUser();

		}

		if (user != null && LOGGER.isDebugEnabled()) {
			LOGGER.debug("User session is valid: " + user.toString());
		}

		// An empty Optional tells Dropwizard the credentials were rejected.
		return Optional.ofNullable(user);

	}

}
