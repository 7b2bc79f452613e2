/*
 * Resolves bearer strings to BearerUser principals and keeps the in-memory session tokens behind
 * them. registerUser and refreshUserToken create a BearerUserToken and index it twice: by token in
 * tokenToBearerUserToken, and by UI token in uiTokenToToken, which points back to the token.
 * authenticate tries, in order, a registered token, the hash of the instance id and API secret,
 * each enabled OIDC client, and an id:secret API key pair. Tracked invalidation stamps a date
 * instead of removing entries, and a background task started in the constructor expires timed-out
 * tokens and later drops stale ones from both maps.
 */
package com.selmevik.scheduler.security.bearer;

import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.models.api.apikey.ApiKeyWithSecret;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.user.Logout;
import com.selmevik.automate.utils.models.api.user.UserSession;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utils.HashingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.ApiBearerUser;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.resources.ApiKeyResource;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;

import io.dropwizard.auth.AuthenticationException;
import io.dropwizard.auth.Authenticator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BearerAuthenticator implements Authenticator<String, BearerUser> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BearerAuthenticator.class);
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Principal name left out of getActiveUserNames.
     */
    private static final String SSO_SERVICE_USER_NAME = "__SSO";

    private final SchedulerApplication schedulerApplication;
    private final SchedulerConfiguration schedulerConfiguration;

    private JwkProvider jwkProvider;

    /**
     * Registered sessions keyed by token; an entry can outlive its invalidation until expireTokens
     * drops it after the tombstone period, or until untracked invalidation removes it at once.
     */
    private final Map<String, BearerUserToken> tokenToBearerUserToken;
    /**
     * Maps a UI token to its token; when UI tokens are downgraded both strings are equal, so a
     * token maps to itself.
     */
    private final Map<String, String> uiTokenToToken;

    public BearerAuthenticator(final SchedulerApplication schedulerApplication,
                               final SchedulerConfiguration schedulerConfiguration) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;
        tokenToBearerUserToken = new ConcurrentHashMap<>();
        uiTokenToToken = new ConcurrentHashMap<>();
        
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Runs expireTokens at once and then 10 seconds after each run ends; with a fixed delay
        // and one thread, runs never overlap.
        scheduledExecutorService.scheduleWithFixedDelay(this::expireTokens, 0, 10, TimeUnit.SECONDS);


    }

    /**
     * Returns null for an unknown token; invalidated entries are still returned until removed.
     */
    public BearerUserToken getBearerUserToken(String token) {
        return tokenToBearerUserToken.get(token);
    }

    public String getTokenFromApiSecret() {
        // The token authenticate accepts for SSO is the value computed for this instance's id.
        return getTokenFromApiSecret(this.schedulerApplication.getInstanceId());
    }

    public String getTokenFromApiSecret(final String instanceId) {
        // Plaintext is the instance id followed by the configured API secret, hashed and
        // hex-encoded.
        final String plaintext = instanceId + this.schedulerConfiguration.getApiSecret();
        return HashingUtils.digestAsHex(plaintext);
    }

    public String getTokenFromApiSecret(final String instanceId, String nonce) {
        // Same digest with the nonce placed in front, giving nonce + instanceId + secret, so the
        // result changes with the nonce.
        final String plaintext = nonce + instanceId + this.schedulerConfiguration.getApiSecret();
        return HashingUtils.digestAsHex(plaintext);
    }

    /**
     * Creates a token pair for the user and indexes it in both maps; the downgrade setting decides
     * whether the UI token is a separate random value or the token itself. The session returned
     * carries the user name, token and UI token.
     */
    public UserSession registerUser(BearerUser bearerUser) {
        BearerUserToken bearerUserToken = new BearerUserToken(bearerUser);

        bearerUserToken.generateTokens(this.schedulerConfiguration.getDowngradeWebWorkerToken());

        this.tokenToBearerUserToken.put(bearerUserToken.getToken(), bearerUserToken);
        uiTokenToToken.put(bearerUserToken.getUiToken(), bearerUserToken.getToken());
        return new UserSession(bearerUserToken.getBearerUser().getName(), bearerUserToken.getToken(),
                bearerUserToken.getUiToken());
    }

    /**
     * Rotates a session for a registered token: the old entry is only stamped invalid, not
     * removed, so authenticate keeps accepting it within the grace period while the new pair for
     * the same BearerUser is registered.
     */
    public UserSession refreshUserToken(String token) {
        BearerUserToken bearerUserToken = this.tokenToBearerUserToken.get(token);

        // time to invalidate the old token
        bearerUserToken.setInvalidatedDate(DateTime.now(DateTimeZone.UTC).getMillis());

        // register a new token
        BearerUserToken refreshedToken = new BearerUserToken(bearerUserToken.getBearerUser());
        // generateTokens also sets the new token on the shared BearerUser, so the old entry's user
        // now carries the new token too.
        refreshedToken.generateTokens(this.schedulerConfiguration.getDowngradeWebWorkerToken());
        this.tokenToBearerUserToken.put(refreshedToken.getToken(), refreshedToken);
        uiTokenToToken.put(refreshedToken.getUiToken(), refreshedToken.getToken());
        return new UserSession(refreshedToken.getBearerUser().getName(), refreshedToken.getToken(),
                refreshedToken.getUiToken());
    }

    public void invalidateUserToken(String token) {
        // Untracked form: the token and its UI token leave both maps straight away.
        invalidateUserToken(token, false);
    }

    /**
     * Invalidate the token, essentially un-registering it and removing it from where we track it
     * 
     * @param token
     */
    public void invalidateUserToken(String token, boolean trackExpired) {
        BearerUserToken bearerUserToken = this.tokenToBearerUserToken.get(token);

        // With trackExpired the entry stays in both maps with an invalidated date, so authenticate
        // can still apply the grace period and expireTokens removes it later.
        if (!trackExpired) {
            this.tokenToBearerUserToken.remove(token);
        }

        // An unknown token skips the stamp, audit, webhook and cleanup; the removal above is then
        // a no-op.
        if (bearerUserToken != null) {
            bearerUserToken.setInvalidatedDate(DateTime.now(DateTimeZone.UTC).getMillis());
            if (!trackExpired) {
                uiTokenToToken.remove(bearerUserToken.getUiToken());
            }

            BearerUser user = bearerUserToken.getBearerUser();

            // Add audit event for existing tokens invalidation
            this.schedulerApplication.getAuditLogDao().addAuditEvent(
                    new AuditEvent(UUID.randomUUID().toString(), user.getSessionId(), DateTime.now(DateTimeZone.UTC).getMillis(),
                            user.getName(), EventType.Type.AUTH_LOGOUT, "", "N/A"));
            // A logout webhook event follows the audit record, both tied to the user name and
            // session id.
            this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGOUT,
                    new Logout(user.getName(), user.getSessionId()), user.getName());

            // After the principal is invalidated, utilization tracking logs the user out and
            // per-session job filters are dropped.
            user.invalidate();
            this.schedulerApplication.getUserResource().handleUtilizationUserLogOut(user.getName());

            // Reset any user filters
            this.schedulerApplication.getJobResource().removeJobFilterForSession(user.getSessionId());
        }
    }

    public Optional<BearerUser> authenticateWithUiToken(final String uiToken) throws AuthenticationException {
        // An unmapped value is tried as a token itself, so either kind of string may be passed.
        String token = uiTokenToToken.get(uiToken);
        if (token != null) {
            return this.authenticate(token);
        } else {
            return this.authenticate(uiToken);
        }
    }

    /**
     * May be called with either a authToken or an apiKey
     * 
     * @param token
     * @return
     * @throws AuthenticationException
     */
    @Override
    public Optional<BearerUser> authenticate(final String token) throws AuthenticationException {
        // A hit means a session token issued by registerUser or refreshUserToken, live or
        // invalidated.
        BearerUserToken bearerUserToken = this.tokenToBearerUserToken.get(token);
        BearerUser user = null;

        // An invalidated token is still accepted during the grace period, otherwise access is denied
        if (bearerUserToken != null) {
            user = bearerUserToken.getBearerUser();

            Long invalidatedDate = bearerUserToken.getInvalidatedDate();
            long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
            // Grace example with elapsed milliseconds compared directly to the grace setting:
            // invalidated at 1,000, checked at 4,500 with grace 3,000 gives 3,500 > 3,000 and a
            // rejection; checked at 3,900 gives 2,900 and the old token still works.
            if (invalidatedDate != null
                    && (currentTime - invalidatedDate) > this.schedulerApplication.getConfiguration().getExpiredAuthTokenGracePeriod()) {
                // Make sure we cleanup any tokens that may still be valid for this session

                final String sessionId = bearerUserToken.getBearerUser().getSessionId();
                // Before rejecting, every token of the same session that has no invalidated date
                // is invalidated with tracking, so reusing a stale token also ends the newer
                // session.
                for (final BearerUserToken t : this.tokenToBearerUserToken.values()) {
                    if (t.getInvalidatedDate() == null && sessionId.equals(t.getBearerUser().getSessionId())) {
                        LOGGER.warn("Attempting to login with with invalid token on session " + sessionId
                                + ". Invalidating active token for this session.");
                        this.invalidateUserToken(t.getToken(), true);
                    }

                }

                // Throwing ends the request with 401 and a JSON message, unlike the empty Optional
                // used elsewhere.
                throw new NotAuthorizedException(Response.status(Response.Status.UNAUTHORIZED)
                        .type(MediaType.APPLICATION_JSON_TYPE).entity(iu.getString("UserResource.TokenExpired")).build());
            }

        }

        // Reached only when no registered entry matched; an exact match with this instance's
        // API-secret hash yields an ApiBearerUser.
        if (user == null && token.equals(this.getTokenFromApiSecret())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Token is for SSO authentication");
            }
            user = new ApiBearerUser();
        }

        // Each enabled OIDC client in turn reads a user from the token; the loop stops at the
        // first client that returns without throwing, even if it returns null. A non-JWT token is
        // logged at debug, key or signature failures as warnings, and the next client is tried.
        if (user == null && this.schedulerApplication.getUsersResource().getEnabledMicrosoftOidcClients().size() > 0) {
            for (final MicrosoftOidcUserServiceClient microsoftOidcUserServiceClient : this.schedulerApplication.getUsersResource().getEnabledMicrosoftOidcClients()) {
                try {
                    user = microsoftOidcUserServiceClient.getUserFromToken(token);
                    break;
                } catch (JWTDecodeException ex) {
                    // This is not a JWT token, that's fine
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Token is not JWT");
                    }
                } catch (JwkException | SignatureVerificationException e) {
                    LOGGER.warn("Token is not valid", e);
                }
            }
        }

        if (user == null) {
            // API keys come as keyId:secret; a string with no colon or more than one, such as
            // a:b:c splitting into three parts, is not treated as a key.
            String[] splits = token.split(":");
            if (splits.length == 2) {
                String keyId = splits[0];
                String keySecret = splits[1];
                ApiKeyResource apiKeyResource = this.schedulerApplication.getApiKeyResource();
                ApiKeyWithSecret key = apiKeyResource.getApiKey(keyId);

                // The secret must match exactly; the key status is then refreshed and only OK
                // admits the caller, tracking the login and giving a fresh random session id.
                if (key != null && keySecret.equals(key.getSecret())) {
                    // update the key status
                    apiKeyResource.refreshApiKeyStatus(key);
                    if (key.getStatus().getCode().equals(State.OK)) {
                        apiKeyResource.trackLogin(keyId);
                        user = new ApiKeyUser(key.getUser());
                        user.setId(key.getUserId());
                        user.setSessionId(UUID.randomUUID().toString());
                    }
                }
            }
        }

        if (user == null) {
            // No source matched, so the credentials are reported as not authenticated.
            return Optional.empty();
        }

        // API-secret, API-key and OAuth principals skip the session checks below; any other user
        // is expected to come from a registered token, whose entry is checked for expiry and
        // refreshed.
        if (!((((user instanceof ApiBearerUser) || (user instanceof ApiKeyUser)) || (user instanceof OAuthBearerUser)))) {

            // The interned string is one shared lock object per user name, so concurrent requests
            // for the same user run these checks one at a time.
            String userNameLock = this.getClass().toString() + "_" + user.getName();

            synchronized (userNameLock.intern()) {
                // Only a token not yet invalidated is expired here; one already inside its grace
                // period goes straight on to the refresh check.
                if (bearerUserToken.isTokenPastValidity() && bearerUserToken.getInvalidatedDate() == null) {
                    LOGGER.info(user.getName() + " expired, expiring user token");
                    invalidateUserToken(token, true);
                    throw new NotAuthorizedException(Response.status(Response.Status.UNAUTHORIZED)
                            .type(MediaType.APPLICATION_JSON_TYPE).entity(iu.getString("UserResource.TokenExpired")).build());
                }

                // if we can't refresh the user (such as denied access) invalidate token
                if (!bearerUserToken.refreshUser()) {
                    // A failed refresh invalidates with tracking and returns empty rather than
                    // throwing.
                    LOGGER.info("Failed to refresh " + user.getName() + " user token, invalidating session");
                    invalidateUserToken(token, true);
                    return Optional.empty();
                } else {
                    // Recording the access time restarts the inactivity window that
                    // isTokenPastValidity checks against the session timeout.
                    bearerUserToken.setLastAccessedDate(DateTime.now(DateTimeZone.UTC).getMillis());
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("User session is valid: " + user.toString());
        }

        return Optional.of(user);
    }

    /**
     * Go through all of the tokens and make sure we are ok with their validity, remove expired tokens.
     */
    private void expireTokens() {
        // First see if we need to expire any tokens
        Set<String> expiredTokens = new HashSet<>();
        List<BearerUserToken> expiredUsersToRemove = new ArrayList<>();
        // how many millis to hang on to expired token for a grace period
        long expiredTokenTtlMillis = schedulerConfiguration.getExpiredAuthTokenTombstone() * 1000L;

        // Keys are read first and each entry looked up again, skipping ones removed meanwhile;
        // changes are collected and applied after the loop.
        for (String token : this.tokenToBearerUserToken.keySet()) {
            BearerUserToken bearerUserToken = this.tokenToBearerUserToken.get(token);
            if (bearerUserToken == null) {
                continue;
            }
            // Tombstone example: a setting of 60 gives 60,000 ms, so an entry invalidated 61
            // seconds ago is queued for removal and one invalidated 59 seconds ago stays.
            Long expiredDate = bearerUserToken.getInvalidatedDate();

            if (expiredDate == null && bearerUserToken.isTokenPastValidity()) {
                // invalidate the token later
                LOGGER.info("Invalidating expired user token for:  " + bearerUserToken.getBearerUser().getName());
                // Queued for tracked invalidation, which keeps it in the maps with a date so a
                // later run can remove it.
                expiredTokens.add(token);
            } else {
                // if token is marked as expired, but is beyond the expire tolerance, remove it
                if ((expiredDate != null)
                        && (DateTime.now(DateTimeZone.UTC).getMillis() - expiredDate) > expiredTokenTtlMillis) {
                    expiredUsersToRemove.add(bearerUserToken);
                }
            }
        }

        for (String token : expiredTokens) {
            // Each expired token gets the logout audit, webhook and session cleanup of
            // invalidateUserToken.
            this.invalidateUserToken(token, true);
        }

        // remove any expired users
        for (BearerUserToken bearerUserToken : expiredUsersToRemove) {
            // Dropping both keys ends the grace period for good: the token and its UI token no
            // longer authenticate.
            this.tokenToBearerUserToken.remove(bearerUserToken.getToken());
            uiTokenToToken.remove(bearerUserToken.getUiToken());
        }
    }

    /**
     * 
     * @return a set of user names that represent the non expired tokens
     */
    public Set<String> getActiveUserNames() {
        // Every entry still in the map counts, including ones invalidated but not yet removed;
        // duplicate names collapse in the set.
        Set<String> userNames = new HashSet<>();
        for (String token : this.tokenToBearerUserToken.keySet()) {
            BearerUserToken bearerUserToken = this.tokenToBearerUserToken.get(token);
            if (bearerUserToken == null) {
                continue;
            }
            BearerUser user = bearerUserToken.getBearerUser();
            // Ignore SSO_SERVICE_USER_NAME in list of active users
            if (!user.getName().equals(SSO_SERVICE_USER_NAME)) {
                userNames.add(user.getName());
            }
        }
        return userNames;
    }
}
