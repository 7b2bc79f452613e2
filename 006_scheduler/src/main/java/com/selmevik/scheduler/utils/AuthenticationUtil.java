/*
 * Resolves the caller of an HTTP request from an authorization header. Basic credentials go to the
 * application's password authenticator and Bearer tokens to its bearer authenticator. A resolved
 * user is returned. A missing header, unknown scheme, bad encoding, failed login or localhost
 * denial ends in a thrown AuthenticationResponseException carrying a 401 with a WWW-Authenticate
 * challenge. That challenge is a Basic realm unless the header was Bearer, in which case getHeader
 * builds a Microsoft OIDC challenge.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.exceptions.AuthenticationResponseException;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.security.basic.BasicAuthUser;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.basic.BasicCredentials;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class AuthenticationUtil {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AuthenticationUtil.class);

	private SchedulerApplication schedulerApplication;

	private SchedulerConfiguration schedulerConfiguration;

	public AuthenticationUtil(SchedulerApplication schedulerApplication) {
		this.schedulerConfiguration = schedulerApplication.getConfiguration();
		this.schedulerApplication = schedulerApplication;
	}

	/**
	 * Uses the first enabled Microsoft OIDC client. Quotes are stripped from client and tenant ids
	 * because they sit inside quoted values. authorization_uri is the authority URL, or the
	 * configured microsoftUrl override, plus "/" + tenant + "/oauth2/v2.0/authorize". The result
	 * is an empty string when no such client is enabled.
	 */
	private String getHeader() {
		if (schedulerApplication.getUsersResource().getEnabledMicrosoftOidcClients().size() > 0) {
			MicrosoftUserService microsoftUserService = (MicrosoftUserService) schedulerApplication
					.getUsersResource().getEnabledMicrosoftOidcClients().iterator().next().getOidcUserService();
			AzureEnv azureEnv = AzureEnvironmentUtils.resolveEnvironmentFromName(microsoftUserService.getEnvironment());
			String clientId = microsoftUserService.getClientId().replace("\"", "");
			String tenantId = microsoftUserService.getTenant().replace("\"", "");
			return "Bearer realm=\"" + tenantId
					+ "\", error=\"invalid_token\", error_description=\"Access Token missing or malformed.\", authorization_uri=\""
					+ AzureEnvironmentUtils.getUrl(azureEnv.getAuthorityUrl()) + "/" + tenantId + "/oauth2/v2.0/authorize\", client_id=\"" + clientId
					+ "\"";
		} else {
			return "";
		}

	}

	public BearerUser getUserFromHeader(HttpServletRequest request) throws AuthenticationResponseException {
		return getUserFromHeader(request, false);
	}

	public BearerUser getUserFromHeader(HttpServletRequest request, boolean withUiToken)
			throws AuthenticationResponseException {
		return getUserFromHeader(request, "Authorization", withUiToken);
	}

	/**
	 * The shorter overloads fill in the "Authorization" header name and, for the one-argument
	 * form, withUiToken = false.
	 */
	public BearerUser getUserFromHeader(HttpServletRequest request, String authorizationHeaderName,
			boolean withUiToken) throws AuthenticationResponseException {

		String authHeader = request.getHeader(authorizationHeaderName);

		String responseAuthHeader = "Basic realm=\"" + request.getRequestURL().toString() + "\"";

		if (authHeader != null) {
			if (authHeader.startsWith("Basic")) {
				String base64Credentials = authHeader.substring("Basic".length())
						.trim();
				try {
					byte[] credDecoded = Base64.getDecoder().decode(base64Credentials);
					String credentials = new String(credDecoded, StandardCharsets.UTF_8);
					// credentials = username:password
					final String[] values = credentials.split(":", 2);
					if (values.length < 2) {
						throw new AuthenticationException("Malformed Basic credentials");
					}
					final BasicCredentials basicCredentials = new BasicCredentials(values[0], values[1]);

					Optional<BasicAuthUser> user = schedulerApplication.getPasswordBasicAuthenticator()
							.authenticate(basicCredentials);
					if (user.isPresent()) {
						BasicAuthUser basicAuthUser = user.get();
						// Internal-username identities are accepted only from localhost when
						// restrictToLocalhost is set. Otherwise the denial is logged and control
						// reaches the 401; other identity types skip this check.
						if (basicAuthUser.getIdentifier().getIdentifierType()
								.equals(IdentifierType.INTERNAL_USERNAME)) {

							String remoteAddress = request.getRemoteAddr();
							if (!schedulerConfiguration.getInternalCredentials().getRestrictToLocalhost()
									|| HttpAddressUtils.isAddressLocalhost(remoteAddress)) {
								user.get().invalidate();
								return user.get();
							} else {
								LOGGER.warn("Denied login for username " + basicAuthUser.getName() + " from "
										+ remoteAddress + ". Internal authentication restricted to localhost.");
							}

						} else {
							user.get().invalidate();
							return user.get();
						}
					}
				} catch (AuthenticationException | IllegalArgumentException e) {
					// Failed authentication falls through to the 401 response
				}
			} else if (authHeader.startsWith("Bearer")) {
				// The challenge switches to the Bearer form even if the token then fails; with no
				// Microsoft client enabled it becomes an empty header value.
				responseAuthHeader = getHeader();
				String token = authHeader.substring("Bearer".length()).trim();
				try {
					Optional<BearerUser> user;
					// withUiToken chooses which authenticator method checks the token; an empty
					// Optional or an AuthenticationException both lead to the 401.
					if (withUiToken) {
						user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);
					} else {
						user = schedulerApplication.getBearerAuthenticator().authenticate(token);
					}
					if (user.isPresent()) {
						return user.get();
					}
				} catch (AuthenticationException e) {
					// Failed authentication falls through to the 401 response
				}
			}
		}

		// The 401 is thrown inside the exception, not returned, so the caller takes the ready
		// Response, with its empty body and challenge header, from the exception.
		Response authRequiredResponse = Response.status(Response.Status.UNAUTHORIZED)
				.type(MediaType.APPLICATION_JSON_TYPE).entity("").header("WWW-Authenticate", responseAuthHeader)
				.build();
		throw new AuthenticationResponseException(authRequiredResponse);
	}

}
