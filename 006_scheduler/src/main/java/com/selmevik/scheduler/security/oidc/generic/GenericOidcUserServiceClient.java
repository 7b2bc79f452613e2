/*
 * Runs the OpenID Connect authorization-code flow against a provider described by its discovery
 * document. getOAuthAuthorizeUrl registers a partial user under fresh state and nonce values.
 * processOidcOAuthResponse maps the returned state back to the uiNonce and exchanges the code
 * through trackAuthenticationCode, which checks the ID token's RSA256 signature, expiry and nonce
 * and then loads userinfo. It stores either the bearer user or the error under the uiNonce and
 * redirects the browser to the UI. refresh later renews tokens and userinfo for a logged-in user.
 * Every provider call first checks that the service is enabled.
 */
package com.selmevik.scheduler.security.oidc.generic;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.selmevik.automate.utils.exceptions.AuthenticationException;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.user.LoginAttempt;
import com.selmevik.automate.utils.models.api.user.LoginFailure;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.utils.ResourceUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.SecurityUtils;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.oidc.OidcPartialUser;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GenericOidcUserServiceClient extends OidcUserServiceClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GenericOidcUserServiceClient.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Only the two-argument parent constructor is used, so discovery data and keys must be
     * supplied through updateWellKnownConfiguration before any endpoint is reached.
     */
    public GenericOidcUserServiceClient(SchedulerApplication schedulerApplication, OidcUserService oidcUserService) {
        super(schedulerApplication, oidcUserService);
    }

    // Refreshes the token and user information
    @Override
    public boolean refresh(BearerUser currentUser) {
        try {
            // A disabled service makes refresh fail at once, with no network call.
            checkEnabled();
        } catch (JwkException e1) {
            return false;
        }

        // Bearer users from other login kinds cannot be refreshed here.
        if(! (currentUser instanceof OidcBearerUser)){
            return false;
        }

        OidcBearerUser oidcBearerUser = (OidcBearerUser) currentUser;

        String refreshToken = oidcBearerUser.getRefreshToken();
        Long expiresIn = oidcBearerUser.getExpiresIn();
        // The token is exchanged only when both values are present and the remaining lifetime is
        // at or below the configured minimum. For example, expiresIn 30 with a minimum of 60
        // refreshes, while 120 skips straight to the userinfo reload.
        if (refreshToken != null && expiresIn != null
                && (expiresIn <= schedulerApplication.getConfiguration().getOidcMinShelfLife())) {
            // Only for refreshable tokens
            LOGGER.info("Refreshing OIDC token " + currentUser.getName());
            try {
                Map<String, Object> jsonResponse = getRefreshTokenResponse(refreshToken);
                oidcBearerUser.setTokenInfo(jsonResponse);
            } catch (IllegalStateException e) {
                LOGGER.error("Cannot refresh token", e);
                return false;
            }
        }
        // Only a warning: when offline access was requested but no refresh token or expiry is
        // held, refresh continues with the current access token.
        if (oidcUserService.getScope().contains("offline_access") && (refreshToken == null || expiresIn == null)) {
            LOGGER.warn("User session is missing a refresh_token");
        }
        LOGGER.info("Refreshing OIDC user " + currentUser.getName());

        try {
            // Uses whatever access token the user holds after the optional token refresh; any
            // failure, including a missing claim, makes refresh return false.
            Map<String, Object> userInfo = getUserInfo(oidcBearerUser.getAccessToken());
            oidcBearerUser.setUserInfo(userInfo);
        } catch (Exception e) {
            LOGGER.error("Cannot refresh user information", e);
            return false;
        }
        return true;
    }

    /**
     * Standard refresh_token grant; client credentials are added by getTokenResponse.
     */
    private Map<String, Object> getRefreshTokenResponse(String refreshToken) {
        Form form = new Form();
        form.param("refresh_token", refreshToken);
        form.param("grant_type", "refresh_token");
        return getTokenResponse(form);
    }

    /**
     * OAuth providers compare this redirect_uri with the one sent in the authorize request, so
     * callers must pass the same callback URL.
     */
    private Map<String, Object> getAuthCodeTokenResponse(String code, String redirectUserUrl) {
        Form form = new Form();
        form.param("redirect_uri", redirectUserUrl);
        form.param("grant_type", "authorization_code");
        form.param("code", code);
        return getTokenResponse(form);
    }

    private Map<String, Object> getTokenResponse(Form form) {
        try {
            checkEnabled();
        } catch (JwkException e) {
            throw new IllegalStateException(e);
        }
        // Client credentials go as HTTP Basic: the Base64 of clientId, a colon and clientSecret.
        String auth = oidcUserService.getClientId() + ":" + oidcUserService.getClientSecret();
        String basicToken = Base64.getEncoder().encodeToString(auth.getBytes());
        Response response = client.target(wellKnownConfiguration.get("token_endpoint").toString())
                .request(MediaType.APPLICATION_JSON)
                .header("Authorization", "Basic " + basicToken)
                .post(Entity.form(form));

        // Any status other than 200, including other 2xx codes, fails, and the response body goes
        // into the message.
        if(response.getStatus() != 200) {
            String error = response.readEntity(String.class);
            throw new IllegalStateException("Post Token Endpoint with Code HTTP/" + response.getStatus() + " " + error);
        }
        // The JSON body is read as a plain map; callers pull id_token and access_token from it by
        // name.
        return response.readEntity(new GenericType<Map<String, Object>>(){});
    }

    private Map<String, Object> getUserInfo(String accessToken) {
        try {
            checkEnabled();
        } catch (JwkException e) {
            throw new IllegalStateException(e);
        }
        WebTarget webTarget = client.target(wellKnownConfiguration.get("userinfo_endpoint").toString());
        // The access token is sent as a Bearer header, as OIDC userinfo requires.
        Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON).header("Authorization", "Bearer " + accessToken);
        Response response = invocationBuilder.get();

        if(response.getStatus() != 200) {
            String error = response.readEntity(String.class);
            throw new IllegalStateException("Get User Info HTTP/" + response.getStatus() + " " + error);
        }

        Map<String, Object> userInfo = response.readEntity(new GenericType<Map<String, Object>>(){});
        // Validate username claim in the userInfo
        if(userInfo.get(oidcUserService.getUsernameClaim()) == null) {
            throw new IllegalArgumentException(iu.getFormattedString("OidcUtil.OidcAccesTokenDoesNotHaveClaim", new String[]{oidcUserService.getUsernameClaim(), String.join(", ", userInfo.keySet())}));
        }
        // The group claim is required only when one is configured; a null or empty setting skips
        // the check.
        if ((oidcUserService.getGroupClaim() != null) && (!oidcUserService.getGroupClaim().equals("")) && (userInfo.get(oidcUserService.getGroupClaim()) == null)) {
            throw new IllegalArgumentException(iu.getFormattedString("OidcUtil.OidcAccesTokenDoesNotHaveGroupClaim", new String[]{oidcUserService.getGroupClaim(), String.join(", ", userInfo.keySet())}));
        }
        return userInfo;
    }

    // generate User
    @Override
    public BearerUser trackAuthenticationCode(String uiRedirectUri, String authCode, OidcPartialUser user) throws JwkException {
        checkEnabled();
        Map<String, Object> jsonResponse = getAuthCodeTokenResponse(authCode, uiRedirectUri);

        String idToken = (String) jsonResponse.get("id_token");
        String accessToken = (String) jsonResponse.get("access_token");
        // Decoding does not verify anything; it only reads the key id used to pick the signing
        // key.
        DecodedJWT jwt = JWT.decode(idToken);
        // The key id selects the provider's public key from its JWK set.
        Jwk jwk = jwkProvider.get(jwt.getKeyId());

        // This will throw a JWTVerificationException if invalid.
        Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) jwk.getPublicKey(), null);
        algorithm.verify(jwt);

        // Expiry is checked explicitly against the current time after the signature check.
        if(jwt.getExpiresAt().before(new Date())) {
            throw new JwkException("Token expired");
        }
        String tokenNonce = jwt.getClaim("nonce").asString();
        // The token's nonce must equal the one issued in getOAuthAuthorizeUrl, which ties this
        // token to this partial user's authorize request.
        if(!user.getOidcNonce().equals(tokenNonce)) {
            throw new JwkException("Invalid token nonce " + tokenNonce);
        }
        Map<String, Object> userInfoMap = getUserInfo(accessToken);

        // The bearer user keeps this client, the service and the full token response, and takes
        // the session id recorded when the login began.
        OidcBearerUser bearerUser = new OidcBearerUser(userInfoMap, this, oidcUserService, jsonResponse);
        bearerUser.setSessionId(user.getSessionId());

        return bearerUser;
    }

    @Override
    public String getOAuthAuthorizeUrl(String redirectUri, String uiNonce, String sessionId) throws UnsupportedEncodingException {
        // A reused uiNonce discards the earlier attempt and rejects this one, so neither
        // continues.
        if (uiNonceToPartialUser.containsKey(uiNonce)) {
            uiNonceToPartialUser.remove(uiNonce);
            throw new IllegalArgumentException("uiNonce value is already in use");
        }
        OidcPartialUser oidcPartialUser = new OidcPartialUser(uiNonce, sessionId);
        // State and nonce are independent random secrets: state links the callback back to the
        // uiNonce, and nonce is later matched against the ID token.
        String state = SecurityUtils.getSecureRandomSecret();
        String nonce = SecurityUtils.getSecureRandomSecret();
        oidcPartialUser.setOidcNonce(nonce);
        oidcPartialUser.setOidcState(state);
        // Registered before the URL is returned, so the callback can always find the partial user.
        uiNonceToPartialUser.put(uiNonce, oidcPartialUser);
        stateToUiNonce.put(state, uiNonce);
        // Build the OAuth authorize URL
        String oAuthAuthorizeUrl =  wellKnownConfiguration.get("authorization_endpoint") + "?" +
                "response_type=code" +
                "&response_mode=form_post" +
                "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") +
                "&client_id=" + URLEncoder.encode(oidcUserService.getClientId(), "UTF-8") +
                "&state=" + URLEncoder.encode(state, "UTF-8") +
                "&nonce=" + URLEncoder.encode(nonce, "UTF-8");

        String scope = oidcUserService.getScope();

        // For Google, offline_access is moved from the scope to access_type=offline. For example,
        // "openid email offline_access" becomes scope "openid email" plus access_type=offline.
        // Whitespace in the scope is collapsed to single spaces only on this path.
        if(getAuthMethodType().equals("OidcGoogle") && scope.contains("offline_access")) {
            scope = Arrays.stream(scope.split("\\s+"))
                    .filter(_scope -> !_scope.equals("offline_access"))
                    .collect(Collectors.joining(" "));
            oAuthAuthorizeUrl += "&access_type=offline";
        }
        oAuthAuthorizeUrl += "&scope=" + URLEncoder.encode(scope, "UTF-8");
        return oAuthAuthorizeUrl;
    }

    @Override
    public Response processOidcOAuthResponse(HttpServletRequest request, UriInfo uriInfo, String access_token, String state, String code, String session_state, String error, String error_description) {
        // An unknown state yields a null uiNonce and partial user, so any error is then stored
        // under a null key.
        String uiNonce = stateToUiNonce.get(state);
        try {
            checkEnabled();
            OidcPartialUser partialUser = uiNonceToPartialUser.get(uiNonce);
            if(error == null) {
                try {
                    // The callback URL is rebuilt from the request base and must match the
                    // redirect URI used when the authorize URL was built.
                    BearerUser user = trackAuthenticationCode(ResourceUtils.getBaseUri(request, uriInfo) + "v1/users/oidcResponse", code, partialUser);

                    if (user != null) {
                        // On success the nonce and state are cleared and the state mapping is
                        // dropped, while the partial user stays under its uiNonce until removeUser
                        // hands out the bearer user.
                        partialUser.setBearerUser(user);
                        partialUser.setOidcState(null);
                        partialUser.setOidcNonce(null);
                        // Remove this state from the map
                        stateToUiNonce.remove(state);
                        uiNonceToError.remove(uiNonce);

                        // Records the successful login with the session id, the user name and the
                        // caller's address, or N/A when no request is available.
                        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                                UUID.randomUUID().toString(),
                                user.getSessionId(),
                                DateTime.now(DateTimeZone.UTC).getMillis(),
                                user.getName(),
                                EventType.Type.AUTH_LOGIN_SUCCESSFUL,
                                "",
                                request != null ? request.getRemoteAddr() : "N/A"
                        ));

                        schedulerApplication.getWebhookWorker().triggerEvent(
                                EventType.Type.AUTH_LOGIN_SUCCESSFUL,
                                new LoginAttempt("OIDC", "Generic", user.getName(), user.getSessionId()),
                                user.getName()
                        );
                    }
                } catch (Exception e) {
                    // Any failure lands here, from the code exchange, signature, expiry, nonce or
                    // missing claims. It is stored under the uiNonce for removeException, and the
                    // partial user stays tracked.
                    LOGGER.error("Cannot authenticate user against OIDC", e);
                    uiNonceToError.put(uiNonce, e);

                    // Unknown state has no tracked partial user
                    String affectedId = partialUser != null ? partialUser.getSessionId() : "N/A";

                    schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                            UUID.randomUUID().toString(),
                            affectedId,
                            DateTime.now(DateTimeZone.UTC).getMillis(),
                            "N/A",
                            EventType.Type.AUTH_LOGIN_FAILED,
                            e.getLocalizedMessage(),
                            request != null ? request.getRemoteAddr() : "N/A"
                    ));
                    schedulerApplication.getWebhookWorker().triggerEvent(
                            EventType.Type.AUTH_LOGIN_FAILED,
                            new LoginFailure("OIDC", "Generic", "N/A", affectedId, e.getLocalizedMessage()),
                            "N/A"
                    );
                }
            } else {
                // A provider-reported error joins error and description with a newline; this
                // branch writes no audit event and sends no webhook.
                Exception e = new AuthenticationException(error + "\n" + error_description);
                uiNonceToError.put(uiNonce, e);
            }
        } catch (JwkException e) {
            // A disabled service is reported to the UI through the same error map.
            Exception ex = new AuthenticationException(e.getMessage());
            uiNonceToError.put(uiNonce, ex);
        }
        // Every outcome redirects with 303 to the UI route, replacing "/api/" in the base URI, so
        // "…/api/" becomes "…/#oidcResponse".
        URI redirectUri = UriBuilder.fromUri(ResourceUtils.getBaseUri(request, uriInfo).replace("/api/", "/#oidcResponse")).build();
        return Response.seeOther(redirectUri).build();
    }

    @Override
    public String getOAuthSignOutUrl(String redirectUri, String idToken) throws UnsupportedEncodingException {
        // Sign-out uses the discovery end_session_endpoint, passing the ID token hint and where to
        // return after logout.
        return wellKnownConfiguration.get("end_session_endpoint") + "?" +
                "id_token_hint=" + URLEncoder.encode(idToken, "UTF-8") +
                "&post_logout_redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8");
    }

    @Override
    public boolean validOidcSetting() {
        // True only when discovery data has been loaded and holds at least one entry.
        return wellKnownConfiguration != null && wellKnownConfiguration.size() > 0;
    }

    @Override
    public String getAuthMethodType() {
        // Google is detected by an exact match on the configured discovery URL; any other value,
        // including null, yields "Oidc".
        if(oidcUserService.getWellKnownConfiguration() != null && oidcUserService.getWellKnownConfiguration().equals("https://accounts.google.com/.well-known/openid-configuration")) {
            return "OidcGoogle";
        } else {
            return "Oidc";
        }
    }
}
