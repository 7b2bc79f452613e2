/*
 * Signs users in through a Microsoft identity endpoint with OAuth/OIDC, then loads their profile
 * and groups from the Graph API at getGraphUrl(). getOAuthAuthorizeUrl stores a partial user and a
 * random state in the inherited maps and returns the authorize URL. processOidcOAuthResponse later
 * receives the callback and finds that partial user through the state. trackAuthenticationCode
 * exchanges the code for tokens: the V1 version uses Basic auth and checks the id-token nonce, and
 * the other version sends a PKCE verifier. refresh renews tokens and user data for sessions that
 * are already signed in. An app-only client-credentials token is used to list directory users and
 * to fetch photos.
 */
package com.selmevik.scheduler.security.oidc.microsoft;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.user.LoginAttempt;
import com.selmevik.automate.utils.models.api.user.LoginFailure;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserAccountPlatform;
import com.selmevik.automate.utils.models.api.user.UserAccountState;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.ResourceUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.SecurityUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.OAuthBearerUser;
import com.selmevik.scheduler.security.oidc.OidcPartialUser;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;

import io.dropwizard.auth.AuthenticationException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the shared OIDC client with provider calls. Most behaviour forks on
 * microsoftUserService.getoAuthVersion(): V1 versus every other value.
 */
public class MicrosoftOidcUserServiceClient extends OidcUserServiceClient {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MicrosoftOidcUserServiceClient.class);

	/**
	 * Resolves localized messages for the exceptions thrown to callers.
	 */
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	/**
	 * Maps each OAuth state to its PKCE code verifier. Only the non-V1 authorize path fills it,
	 * and trackAuthenticationCode removes the entry when the callback arrives. It is concurrent
	 * because authorize and callback requests can run on different threads.
	 */
	private final Map<String, String> stateToCodeVerifier;
	/**
	 * Claim that getUserFromToken reads from a validated JWT to get the username.
	 */
	private final String oDataUsernameClaim = "upn";
	/**
	 * The same service object the base class holds, typed as MicrosoftUserService. update replaces
	 * it.
	 */
	private MicrosoftUserService microsoftUserService;

	public MicrosoftOidcUserServiceClient(SchedulerApplication schedulerApplication,
			OidcUserService oidcUserService) {
		super(schedulerApplication, oidcUserService);
		this.stateToCodeVerifier = new ConcurrentHashMap<>();
		// The constructor requires a MicrosoftUserService. Any other OidcUserService fails here
		// with a ClassCastException.
		this.microsoftUserService = (MicrosoftUserService) oidcUserService;
	}

	@Override
	public boolean refresh(BearerUser bearerUser) {
		// A disabled service is reported as a failed refresh, not as an exception.
		try {
			super.checkEnabled();
		} catch (JwkException e) {
			return false;
		}
		// Only this subtype carries the refresh token and token response that the rest of the
		// method needs.
		if (!(bearerUser instanceof OidcMicrosoftBearerUser)) {
			return false;
		}
		OidcMicrosoftBearerUser microsoftBearerUser = (OidcMicrosoftBearerUser) bearerUser;

		// The token is renewed only when its remaining life is at or below the configured minimum,
		// and the two values are compared directly. Example: 120000 left against a minimum of
		// 300000 triggers a refresh, while 600000 left skips it. A null expiry also skips it.
		Long expiresInMillis = microsoftBearerUser.getExpiresInMillis();
		if (expiresInMillis != null
				&& expiresInMillis <= this.schedulerApplication.getConfiguration().getOidcMinShelfLife()) {
			LOGGER.info("Refreshing OIDC token " + bearerUser.getName());
			try {
				Map<String, Object> refreshTokenResponse = refreshAccessToken(this.microsoftUserService,
						microsoftBearerUser.getRefreshToken());
				// Storing the new response first means the Graph calls below use the renewed
				// access token.
				microsoftBearerUser.setTokenResponse(refreshTokenResponse);
			} catch (IOException e) {
				LOGGER.error("Cannot refresh token", e);
				return false;
			}
		}
		LOGGER.info("Refreshing OIDC user " + bearerUser.getName());
		try {
			// The profile and groups are re-read on every refresh, even when the token was not
			// renewed. Both lookups run before either setter, so a failure leaves the previous
			// user and groups in place.
			User user = getMicrosoftUser(microsoftBearerUser.getAccessToken());
			Set<Group> groups = getUserGroups(microsoftBearerUser.getAccessToken());
			microsoftBearerUser.setUser(user);
			microsoftBearerUser.setGroups(groups);
			return true;
		} catch (Exception e) {
			LOGGER.error("Cannot refresh user information", e);
			return false;
		}
	}

	/**
	 * Picks the grant style from the OAuth version. V1 sends client credentials as a Basic header,
	 * and the other path puts them in the form body.
	 */
	public Map<String, Object> refreshAccessToken(MicrosoftUserService microsoftUserService, String refreshToken) throws IOException {
		if (microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V1) {
			return getRefreshTokenResponseV1(refreshToken);
		} else {
			return getRefreshTokenResponse(refreshToken);
		}
	}

	/**
	 * Reads the signed-in user's memberships with their own delegated access token. Each element
	 * of the returned directory array is converted into one Group, and the set drops duplicates by
	 * Group equality.
	 */
	private Set<Group> getUserGroups(String accessToken) throws Exception {
		super.checkEnabled();
		Set<Group> groups = new HashSet<>();

		URL url = new URL(this.microsoftUserService.getGraphUrl() + "/v1.0/me/memberOf");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Authorization", "Bearer " + accessToken);
		conn.setRequestProperty("Accept", "application/json");
		conn.getResponseCode();
		String goodRespStr = HttpClientHelper.getResponseStringFromConn(conn, true);
		int responseCode = conn.getResponseCode();
		JSONObject response = HttpClientHelper.processGoodRespStr(responseCode, goodRespStr);
		JSONArray jsonGroups = JSONHelper.fetchDirectoryObjectJSONArray(response);
		for (int i = 0; i < jsonGroups.length(); i++) {
			JSONObject thisGroupJSONObject = jsonGroups.optJSONObject(i);
			Group group = new Group();
			JSONHelper.convertJSONObjectToDirectoryObject(thisGroupJSONObject, group);
			groups.add(group);
		}
		return groups;
	}

	/**
	 * Loads the signed-in user's profile from /v1.0/me. It rejects any principal name that matches
	 * a built-in principal identifier, so an external account cannot take over a reserved
	 * identity.
	 */
	private User getMicrosoftUser(String accessToken) throws Exception {
		super.checkEnabled();
		URL url = new URL(this.microsoftUserService.getGraphUrl() + "/v1.0/me");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Authorization", "Bearer " + accessToken);
		conn.setRequestProperty("Accept", "application/json");
		conn.getResponseCode();
		String goodRespStr = HttpClientHelper.getResponseStringFromConn(conn, true);
		int responseCode = conn.getResponseCode();
		JSONObject response = HttpClientHelper.processGoodRespStr(responseCode, goodRespStr);
		User user = new User();
		JSONHelper.convertJSONObjectToDirectoryObject(JSONHelper.fetchDirectoryObjectJSONObject(response), user);
		String userName = user.getUserPrincipalName();
		// Enum valueOf throws IllegalArgumentException when no constant has exactly this name, so
		// the catch means "not reserved". A match never returns null, so it always reaches the
		// throw.
		try {
			if (BuiltInPrincipalIdentifiers.valueOf(userName) != null) {
				throw new AuthenticationException(iu.getString("OidcMicrosoftUtil.InvalidUsername"));
			}
		} catch (IllegalArgumentException e) {
			// Nothing to do thrown only when value not found, we can proceed further
		}
		// A second check: a non-null result from fromString is also treated as a reserved name.
		if (BuiltInPrincipalIdentifiers.fromString(userName) != null) {
			throw new AuthenticationException(iu.getString("OidcMicrosoftUtil.InvalidUsername"));
		}
		return user;
	}

	/**
	 * Gets an app-only token through the client-credentials grant. The token endpoint is the
	 * authority URL plus the URL-encoded tenant plus the v2 token path, and the scope is the Graph
	 * URL with /.default. A non-200 reply becomes an IllegalStateException that carries the
	 * response body.
	 */
	private String authenticateAsApplication(MicrosoftUserService microsoftUserService) throws UnsupportedEncodingException {
		String tokenEndpoint = microsoftUserService.getAuthorityUrl()
				+ URLEncoder.encode(microsoftUserService.getTenant(), StandardCharsets.UTF_8) + "/oauth2/v2.0/token";

		Form form = new Form();
		form.param("scope", microsoftUserService.getGraphUrl() + "/.default");
		form.param("grant_type", "client_credentials");
		form.param("client_id", microsoftUserService.getClientId());
		form.param("client_secret", microsoftUserService.getClientSecret());
		Response response = client.target(tokenEndpoint).
				request(MediaType.APPLICATION_JSON).
				post(Entity.form(form));
		if (response.getStatus() != 200) {
			String error = response.readEntity(String.class);
			throw new IllegalStateException("Failed to authenticate as client with Code HTTP/" + response.getStatus() + " " + error);
		}
		Map<String, Object> tokenResponse =
				response.readEntity(new GenericType<Map<String, Object>>() {
				});
		return (String) tokenResponse.get("access_token");
	}

	/**
	 * Returns the user's photo bytes, or null when the service is disabled, the status is not 200,
	 * or any step throws. Errors are only logged. The username is URL-encoded before it goes into
	 * the path.
	 */
	public byte[] getMicrosoftUserImage(String username) {
		if (super.getOidcUserService().getEnabled()) {
			try {
				String accessToken = authenticateAsApplication(this.microsoftUserService);
				URL url = new URL(this.microsoftUserService.getGraphUrl()
									  + "/v1.0/users/" + URLEncoder.encode(username, StandardCharsets.UTF_8)
									  + "/photo/$value");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Authorization", "Bearer " + accessToken);
				// Get the response code
				int httpResponseCode = conn.getResponseCode();
				LOGGER.info("Attempting to get image from URL " + url
								+ ", Response code: " + httpResponseCode);
				if (httpResponseCode != HttpURLConnection.HTTP_OK) {
					return null;
				}
				// Reads the whole photo body into memory.
				return IOUtils.toByteArray(conn.getInputStream());
			} catch (Exception e) {
				LOGGER.error("Cannot get user image", e);
			}
		}
		return null;
	}

	private static class ListValueResponse<T> {
		private List<T> value;
		@JsonProperty("@odata.nextLink")
		private String nextLink;

		public List<T> getValue() {
			return value;
		}

		public void setValue(List<T> value) {
			this.value = value;
		}

		public String getNextLink() {
			return nextLink;
		}

		public void setNextLink(String nextLink) {
			this.nextLink = nextLink;
		}
	}

	/**
	 * Lists directory users with an app-only token, following pages until none remain. Each entry
	 * becomes a UserAccount tied to this service.
	 */
	@Override
	public List<UserAccount> getUserAccounts(UserService userService) throws Exception {
		LOGGER.info("Getting AD users");
		List<UserAccount> userAccounts	= new ArrayList<>();
		MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
		String accessToken = authenticateAsApplication(microsoftUserService);
		// Requests up to 999 users per page.
		String listUsersUrl = microsoftUserService.getGraphUrl() + "/v1.0/users?$top=999";
		// A null flag counts the same as false here. In both cases a filter keeps member users
		// that meet the mail condition.
		if (microsoftUserService.getIncludeGuestUsers() != Boolean.TRUE) {
			listUsersUrl += "&$filter="
					+ URLEncoder.encode("userType eq 'Member' and mail ge ' '", StandardCharsets.UTF_8);
		}
		// Asks only for the fields read below, to keep each page small.
		listUsersUrl += "&$select="
					+ URLEncoder.encode("id,userPrincipalName,mail,displayName,userType", StandardCharsets.UTF_8);
		try {
			// All pages use the one access token fetched before the loop.
			while (listUsersUrl != null) {
				Response response = client.target(listUsersUrl).
						request(MediaType.APPLICATION_JSON).
						header("Authorization", "Bearer " + accessToken).
						get();
				ListValueResponse<Map<String, Object>> responseObject =
						response.readEntity(new GenericType<ListValueResponse<Map<String, Object>>>() {});
				for (Map<String, Object> userEntry : responseObject.getValue()) {
					UserAccount userAccount = new UserAccount();
					userAccount.setUserServiceId(userService.getId());
					// Each listed account is marked ACTIVE, whatever its state in the directory.
					userAccount.setUserAccountState(UserAccountState.ACTIVE);
					userAccount.setPlatform(UserAccountPlatform.AZURE_AD);
					userAccount.setId((String) userEntry.get("id"));
					userAccount.setName((String) userEntry.get("userPrincipalName"));
					// The email stays unset for entries without a mail value.
					if (userEntry.get("mail") != null) {
						userAccount.setEmail((String) userEntry.get("mail"));
					}
					Map<String, Object> attributes = new HashMap<>();
					attributes.put("displayName", userEntry.get("displayName"));
					attributes.put("userType", userEntry.get("userType"));
					userAccount.setAttributes(attributes);
					userAccounts.add(userAccount);
				}
				listUsersUrl = responseObject.getNextLink();
			}
		} catch (Exception e) {
			LOGGER.error("Error getting azureAD users", e);
			throw new IOException(iu.getString("OidcMicrosoftUtil.CannotReadUsers"));
		}
		return userAccounts;
	}

	/**
	 * Refresh grant for the non-V1 path. getTokenResponse adds the client id and secret.
	 */
	public Map<String, Object> getRefreshTokenResponse(String refreshToken) throws IOException {
		try {
			super.checkEnabled();
		} catch (JwkException e) {
			throw new IOException(e);
		}

		Form form = new Form();
		form.param("refresh_token", refreshToken);
		form.param("grant_type", "refresh_token");
		return getTokenResponse(form);
	}

	/**
	 * Exchanges an authorization code together with the PKCE verifier that was created for the
	 * same state. offline_access asks for a refresh token, which refresh later uses.
	 */
	public Map<String, Object> getAuthCodeTokenResponse(String code, String codeVerifier, String redirectUrl) throws IOException {
		try {
			super.checkEnabled();
		} catch (JwkException e) {
			throw new IOException(e);
		}

		Form form = new Form();
		form.param("redirect_uri", redirectUrl);
		form.param("grant_type", "authorization_code");
		form.param("scope", "Directory.AccessAsUser.All offline_access");
		form.param("code", code);
		form.param("code_verifier", codeVerifier);
		return getTokenResponse(form);
	}

	/**
	 * Shared poster for the non-V1 token calls. It adds client_id and client_secret to the
	 * caller's form, posts to the discovered token_endpoint, and returns the JSON as a map. It
	 * builds a client from the factory and does not use the inherited one. A non-200 reply throws
	 * IllegalStateException, not IOException.
	 */
	private Map<String, Object> getTokenResponse(Form form) throws IOException {
		try {
			super.checkEnabled();
		} catch (JwkException e) {
			throw new IOException(e);
		}
		Client client = DropwizardRestClientFactory.getClient("MicrosoftOidcUtil", this.schedulerApplication, this.schedulerApplication.getConfiguration());
		String tokenEndpoint = (String) this.wellKnownConfiguration.get("token_endpoint");
		form.param("client_id", this.microsoftUserService.getClientId());
		form.param("client_secret", this.microsoftUserService.getClientSecret());

		Response response = client.target(tokenEndpoint).
										 request(MediaType.APPLICATION_JSON).
										 post(Entity.form(form));
		if (response.getStatus() != 200) {
			String error = response.readEntity(String.class);
			throw new IllegalStateException("Post Token Endpoint with Code HTTP/" + response.getStatus() + " " + error);
		}
		return
			response.readEntity(new GenericType<Map<String, Object>>() {
			});
	}

	/**
	 * V1 code exchange. The credentials go in a Basic header as base64 of "clientId:clientSecret",
	 * using the platform default charset. The body holds only the grant, the redirect and the
	 * code.
	 */
	public Map<String, Object> getTokenResponseV1(String redirectUrl, String code) throws IOException {
		try {
			super.checkEnabled();
		} catch (JwkException e) {
			throw new IOException(e);
		}
		String tokenEndpoint = (String) this.wellKnownConfiguration.get("token_endpoint");
		String auth = this.microsoftUserService.getClientId() + ":" + this.microsoftUserService.getClientSecret();
		String basicToken = Base64.getEncoder().encodeToString(auth.getBytes());
		WebTarget webTarget = client.target(tokenEndpoint);
		Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header(HttpHeaders.AUTHORIZATION, "Basic " + basicToken);
		MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
		formData.add("grant_type", "authorization_code");
		formData.add("redirect_uri", redirectUrl);
		formData.add("code", code);
		Response response = invocationBuilder.post(Entity.form(formData));
		if (response.getStatus() != 200) {
			String error = response.readEntity(String.class);
			throw new IllegalStateException("Post Token Endpoint with Code HTTP/" + response.getStatus() + " " + error);
		}
		return response.readEntity(Map.class);
	}

	/**
	 * V1 refresh grant, authenticated with the same Basic header as getTokenResponseV1.
	 */
	public Map<String, Object> getRefreshTokenResponseV1(String refreshToken) throws IOException {
		try {
			super.checkEnabled();
		} catch (JwkException e) {
			throw new IOException(e);
		}
		String tokenEndpoint = (String) this.wellKnownConfiguration.get("token_endpoint");
		String auth = this.microsoftUserService.getClientId() + ":" + this.microsoftUserService.getClientSecret();
		String basicToken = Base64.getEncoder().encodeToString(auth.getBytes());
		WebTarget webTarget = client.target(tokenEndpoint);
		Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header(HttpHeaders.AUTHORIZATION, "Basic " + basicToken);
		MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
		formData.add("refresh_token", refreshToken);
		formData.add("grant_type", "refresh_token");
		Response response = invocationBuilder.post(Entity.form(formData));
		if (response.getStatus() != 200) {
			String error = response.readEntity(String.class);
			throw new IllegalStateException("Post Token Endpoint with Code HTTP/" + response.getStatus() + " " + error);
		}
		return response.readEntity(Map.class);
	}

	/**
	 * Checks the V1 id_token. The JWT's kid selects the key from the JWK provider, and the RS256
	 * signature is verified before expiry and nonce are checked. The nonce must equal the one
	 * stored on the partial user in getOAuthAuthorizeUrl.
	 */
	public void verifyTokenV1(Map<String, Object> jsonResponse, OidcPartialUser partialUser) throws Exception {
		super.checkEnabled();
		String idToken  = (String) jsonResponse.get("id_token");
		DecodedJWT jwt = JWT.decode(idToken);
		Jwk jwk = this.jwkProvider.get(jwt.getKeyId());
		Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
		algorithm.verify(jwt);
		if (jwt.getExpiresAt().before(new Date())) {
			throw new JwkException("Token expired");
		}
		String tokenNonce = jwt.getClaim("nonce").asString();
		if (!partialUser.getOidcNonce().equals(tokenNonce)) {
			throw new JwkException("Invalid token nonce " + tokenNonce);
		}
	}

	/**
	 * Turns a bearer JWT into a user. The signature is checked against the JWK selected by kid,
	 * then expiry, then that the audience includes this client id, then that the issuer equals the
	 * discovered issuer. The username comes from the upn claim.
	 */
	public OAuthBearerUser getUserFromToken(String token) throws JwkException {
		super.checkEnabled();
		DecodedJWT jwt = JWT.decode(token);
		Jwk jwk = this.jwkProvider.get(jwt.getKeyId());
		Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
		algorithm.verify(jwt);
		if (jwt.getExpiresAt().before(new Date())) {
			throw new JwkException("Token expired");
		}
		if (jwt.getAudience() == null || !jwt.getAudience().contains(this.microsoftUserService.getClientId())) {
			throw new JwkException("Invalid token audience " + jwt.getAudience());
		}
		// String.valueOf turns a missing issuer setting into the text "null" rather than throwing.
		if (!String.valueOf(this.wellKnownConfiguration.get("issuer")).equals(jwt.getIssuer())) {
			throw new JwkException("Invalid token issuer " + jwt.getIssuer());
		}
		String userName = jwt.getClaim(this.oDataUsernameClaim).asString();
		return new OAuthBearerUser(userName);
	}

	@Override
	public BearerUser trackAuthenticationCode(String redirectUrl, String code, OidcPartialUser oidcPartialUser) throws Exception {
		super.checkEnabled();
		// Removing the verifier on first use means a replayed state finds none. On the V1 path the
		// value is always null and is not used.
		String codeVerifier =  this.stateToCodeVerifier.remove(oidcPartialUser.getOidcState());
		Map<String, Object> tokenResponse = null;
		if (this.microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V1) {
			tokenResponse = getTokenResponseV1(redirectUrl, code);
			verifyTokenV1(tokenResponse, oidcPartialUser);
		} else {
			tokenResponse = getAuthCodeTokenResponse(code, codeVerifier, redirectUrl);
		}
		String accessToken = (String) tokenResponse.get("access_token");
		// A failed profile lookup propagates with its own exception. A failed group lookup is
		// wrapped in an IOException with a localized message.
		User user = getMicrosoftUser(accessToken);
		try {
			Set<Group> groups = getUserGroups(accessToken);
			OidcMicrosoftBearerUser bearerUser = new OidcMicrosoftBearerUser(user, groups, this, tokenResponse);
			bearerUser.setSessionId(oidcPartialUser.getSessionId());
			return bearerUser;
		} catch (Exception e) {
			LOGGER.error("Cannot get user groups", e);
			throw new IOException(iu.getString("OidcMicrosoftUtil.CannotReadGroups"));
		}
	}

	/**
	 * Handles the provider redirect. The state leads to a uiNonce, and the uiNonce leads to the
	 * partial user. Any failure is stored in uiNonceToError under that uiNonce. Every path ends
	 * with a redirect to the UI.
	 */
	@Override
	public Response processOidcOAuthResponse(HttpServletRequest request, UriInfo uriInfo, String access_token, String state, String code, String session_state, String error, String error_description) {
		String uiNonce = this.stateToUiNonce.get(state);
		try {
			super.checkEnabled();
			OidcPartialUser partialUser = this.uiNonceToPartialUser.get(uiNonce);
			// An unknown or expired state is only logged, and nothing is stored for the UI.
			if (partialUser == null) {
				LOGGER.error("Unknown or expired OIDC state");
			} else if (error == null) {
				try {
					BearerUser bearerUser
							= trackAuthenticationCode(ResourceUtils.getBaseUri(request, uriInfo) + "v1/users/oidcResponse",
													  code, partialUser);
					// On success the bearer user is attached to the partial user, the state and
					// nonce are cleared, and the state mapping is removed, so the same state
					// cannot complete a second login.
					if (bearerUser != null) {
						partialUser.setBearerUser(bearerUser);
						partialUser.setOidcState(null);
						partialUser.setOidcNonce(null);
						this.stateToUiNonce.remove(state);
						this.uiNonceToError.remove(uiNonce);
						// Audits the success with a random id, the session id, the current UTC
						// time in milliseconds, the user name, and the remote address, or "N/A"
						// when there is no request.
						this.schedulerApplication.getAuditLogDao()
								.addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), bearerUser.getSessionId(),
															  (Long) DateTime.now(DateTimeZone.UTC).getMillis(),
																										  bearerUser.getName(),
																											  EventType.Type.AUTH_LOGIN_SUCCESSFUL,
																												  "",
																													  request != null ? request.getRemoteAddr() : "N/A"));

						this.schedulerApplication.getWebhookWorker()
								.triggerEvent(EventType.Type.AUTH_LOGIN_SUCCESSFUL,
										new LoginAttempt("OIDC", "Microsoft365", bearerUser.getName(),
														 bearerUser.getSessionId()), bearerUser.getName());
					}
				} catch (Exception e) {
					// Exchange or lookup failures are recorded for the UI, audited, and sent to
					// the webhook. The user is given as "N/A" because no identity was established.
					LOGGER.error("Cannot authenticate user against Azure AD", e);
					this.uiNonceToError.put(uiNonce, e);
					String affectedId = partialUser.getSessionId();
					this.schedulerApplication.getAuditLogDao()
							.addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), affectedId,
														  (Long) DateTime.now(DateTimeZone.UTC).getMillis(), "N/A",
																									  EventType.Type.AUTH_LOGIN_FAILED,
																										  e.getLocalizedMessage(), request == null ? "N/A" : request.getRemoteAddr()));
					this.schedulerApplication.getWebhookWorker()
							.triggerEvent(EventType.Type.AUTH_LOGIN_FAILED,
									new LoginFailure("OIDC", "Microsoft365", "N/A", affectedId,
													 e.getLocalizedMessage()), "N/A");

				}
			} else {
				// The provider sent an error, so no code exchange happens. The error and
				// description are combined into one AuthenticationException, and this case is not
				// audited.
				Exception e = new AuthenticationException(error + "\n" + error_description);
				this.uiNonceToError.put(uiNonce, e);
			}
		} catch (com.auth0.jwk.JwkException ex) {
			// Reached when checkEnabled finds the service disabled.
			Exception e = new AuthenticationException(ex);
			this.uiNonceToError.put(uiNonce, e);
		}
		URI redirectUri = UriBuilder.fromUri(ResourceUtils.getBaseUri(request, uriInfo)
													 .replace("/api/", "/#oidcResponse")).build();
		return Response.seeOther(redirectUri).build();
	}

	/**
	 * Registers the partial user and a random state before it returns the authorize URL, so the
	 * callback can find them. Any extraScope is appended after a space. V1 also stores a nonce and
	 * sends a Graph resource. The other path uses PKCE.
	 */
	public String getOAuthAuthorizeUrl(String redirectUrl, String uiNonce, String sessionId, String extraScope)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		if (this.microsoftUserService.getoAuthVersion() == MicrosoftOAuthVersion.V1) {
			OidcPartialUser oidcPartialUser = new OidcPartialUser(uiNonce, sessionId);
			String state = SecurityUtils.getSecureRandomSecret();
			String nonce = SecurityUtils.getSecureRandomSecret();
			oidcPartialUser.setOidcNonce(nonce);
			oidcPartialUser.setOidcState(state);
			this.uiNonceToPartialUser.put(uiNonce, oidcPartialUser);
			this.stateToUiNonce.put(state, uiNonce);
			String graphUrl = this.microsoftUserService.getGraphUrl();
			// V1 scope: openid, the Graph user.read permission, and offline_access to get a
			// refresh token.
			String scope = "openid " + graphUrl + "/user.read offline_access";
			if (extraScope != null) {
				scope += " " + extraScope;
			}
			return this.wellKnownConfiguration.get("authorization_endpoint")
					+ "?client_id=" + URLEncoder.encode(this.microsoftUserService.getClientId(), StandardCharsets.UTF_8)
					+ "&response_type=code&response_mode=form_post&redirect_uri="
					+ URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8)
					+ "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8)
					+ "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)
					+ "&nonce=" + URLEncoder.encode(nonce, StandardCharsets.UTF_8)
					+ "&resource=" + URLEncoder.encode(graphUrl, StandardCharsets.UTF_8);
		} else {
			// The 43-character verifier is the shortest length PKCE allows. The challenge is the
			// unpadded base64url SHA-256 of the verifier. It needs no URL encoding because that
			// alphabet is URL-safe.
			String codeVerifier = SecurityUtils.getRandomAlphaNumericString(43);
			String codeChallenge = Base64.getUrlEncoder().withoutPadding()
										 .encodeToString(SecurityUtils.computeSha256(codeVerifier));
			OidcPartialUser oidcPartialUser = new OidcPartialUser(uiNonce, sessionId);
			String state = SecurityUtils.getSecureRandomSecret();
			oidcPartialUser.setOidcState(state);
			this.uiNonceToPartialUser.put(uiNonce, oidcPartialUser);
			this.stateToUiNonce.put(state, uiNonce);
			// Kept so trackAuthenticationCode can send the matching verifier with the code.
			this.stateToCodeVerifier.put(state, codeVerifier);
			String scope = "Directory.AccessAsUser.All";
			if (extraScope != null) {
				scope += " " + extraScope;
			}
			return this.wellKnownConfiguration.get("authorization_endpoint")
					+ "?client_id=" + URLEncoder.encode(this.microsoftUserService.getClientId(), StandardCharsets.UTF_8)
					+ "&response_type=code&response_mode=form_post&redirect_uri="
					+ URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8)
					+ "&scope=" + URLEncoder.encode(scope, StandardCharsets.UTF_8)
					+ "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)
					+ "&code_challenge=" + codeChallenge
					+ "&code_challenge_method=S256";
		}
	}

	@Override
	public String getOAuthAuthorizeUrl(String redirectUrl, String uiNonce, String sessionId)
			throws UnsupportedEncodingException, NoSuchAlgorithmException  {
		// Same as the four-argument form, with no extra scope.
		return getOAuthAuthorizeUrl(redirectUrl, uiNonce, sessionId, null);
	}

	public String getOAuthSignOutUrl(String redirectUrl) throws UnsupportedEncodingException {
		return getOAuthSignOutUrl(redirectUrl, null);
	}

	@Override
	public String getOAuthSignOutUrl(String redirectUrl, String idTokenHint) throws UnsupportedEncodingException {
		// Returns the discovered end-session endpoint. When redirectUrl is not null, it adds
		// redirectUrl encoded as post_logout_redirect_uri.
		String oAuthUrl = (String) this.wellKnownConfiguration.get("end_session_endpoint");
		if (redirectUrl != null) {
			oAuthUrl += "?post_logout_redirect_uri=" + URLEncoder.encode(redirectUrl, "UTF-8");
		}
		return oAuthUrl;
	}

	@Override
	public boolean validOidcSetting() {
		return true;
	}

	@Override
	public String getAuthMethodType() {
		return "OidcMicrosoft";
	}

	@Override
	public void update(UserService userService) {
		super.update(userService);
		this.microsoftUserService = (MicrosoftUserService) userService;
	}

}
