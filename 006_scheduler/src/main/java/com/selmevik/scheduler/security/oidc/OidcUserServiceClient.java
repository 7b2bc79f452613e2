/*
 * Base for OIDC clients that carry a login across the browser round trip to the provider. Three
 * synchronized maps link provider state to UI nonce, UI nonce to partial user and UI nonce to
 * failure. Subclasses fill these maps while building authorize URLs and handling callbacks, and
 * callers poll with isUiNonceTracked, removeUser and removeException. Discovery data and the JWK
 * provider come from a worker and must be present before a subclass reaches any provider endpoint.
 * Password login, account listing and computer models are not served.
 */
package com.selmevik.scheduler.security.oidc;

import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.selmevik.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.collection.ComputerModel;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.models.UserServiceClient;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.OidcUserServiceWorker;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public abstract class OidcUserServiceClient implements UserServiceClient {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OidcUserServiceClient.class);

    protected final SchedulerApplication schedulerApplication;
    protected OidcUserService oidcUserService;
    /**
     * Created once per instance from the application configuration and released in close.
     */
    protected Client client;

    // Keys are states
    protected final Map<String, String> stateToUiNonce;
    // Keys are identified by uiNonce
    protected final Map<String, OidcPartialUser> uiNonceToPartialUser;
    /**
     * Keyed by uiNonce like uiNonceToPartialUser, and read once by removeException.
     */
    protected final Map<String, Exception> uiNonceToError;

    /**
     * Provider discovery document; subclasses read endpoint URLs such as the token and userinfo
     * endpoints from it.
     */
    protected Map<String, Object> wellKnownConfiguration;
    protected JwkProvider jwkProvider;

    public OidcUserServiceClient(SchedulerApplication schedulerApplication, OidcUserService oidcUserService) {
        this.schedulerApplication = schedulerApplication;
        // update runs first, so oidcUserService is set before the REST client and maps are
        // created.
        this.update(oidcUserService);
        client = DropwizardRestClientFactory.getClient(getClass().getSimpleName(), schedulerApplication, schedulerApplication.getConfiguration());
        // Each single get, put or remove on these maps is synchronized, but a check followed by a
        // separate call is two operations.
        stateToUiNonce = Collections.synchronizedMap(new HashMap<>());
        uiNonceToPartialUser = Collections.synchronizedMap(new HashMap<>());
        uiNonceToError = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Also loads discovery data and keys; with the two-argument constructor both stay null until
     * updateWellKnownConfiguration is called.
     */
    public OidcUserServiceClient(SchedulerApplication schedulerApplication, OidcUserService oidcUserService, OidcUserServiceWorker worker){
        this(schedulerApplication, oidcUserService);
        updateWellKnownConfiguration(worker);
    }

    // Tracking checks
    public boolean isStateTracked(String state) {
        // A state counts as tracked only while its uiNonce still has a partial user, so a state
        // left behind after removeUser reports false.
        return this.stateToUiNonce.containsKey(state) && this.uiNonceToPartialUser.containsKey(this.stateToUiNonce.get(state));
    }
    public boolean isUiNonceTracked(String uiNonce) {
        return this.uiNonceToPartialUser.containsKey(uiNonce);
    }

    /**
     * Removing makes the error one-shot: a second call for the same nonce returns null.
     */
    public Exception removeException(String nonce) {
        return this.uiNonceToError.remove(nonce);
    }

    // Stops tracking the user and returns its bearer user, if any
    public BearerUser removeUser(String uiNonce) {
        // Clears all three maps for this nonce, using the partial user's stored state to find the
        // state entry. After a successful callback that state is already null and unmapped.
        // Returns null for an unknown nonce and for a login that has not produced a bearer user
        // yet.
        OidcPartialUser partialUser = this.uiNonceToPartialUser.remove(uiNonce);
        this.uiNonceToError.remove(uiNonce);
        if(partialUser != null){
            String oidcState = partialUser.getOidcState();
            if(oidcState != null){
                this.stateToUiNonce.remove(oidcState);
            }
        }
        if(partialUser == null){
            return null;
        } else {
            return partialUser.getBearerUser();
        }
    }

    /**
     * Lets subclasses stop a flow on a disabled service through the same exception type that key
     * lookups throw.
     */
    protected void checkEnabled() throws JwkException {
        if (!this.oidcUserService.getEnabled()) {
            throw new JwkException("Authentication service is not enabled");
        }
    }

    public abstract boolean refresh(BearerUser currentUser);
    public abstract BearerUser trackAuthenticationCode(String redirectUrl, String code, OidcPartialUser partialUser) throws Exception;

    public abstract String getOAuthAuthorizeUrl(String redirectUri, String uiNonce, String sessionId) throws UnsupportedEncodingException, NoSuchAlgorithmException;
    public abstract Response processOidcOAuthResponse(HttpServletRequest request, UriInfo uriInfo, String access_token, String state, String code, String session_state, String error, String error_description);
    public abstract String getOAuthSignOutUrl(String redirectUrl, String idTokenHint) throws UnsupportedEncodingException;
    public abstract boolean validOidcSetting();
    public abstract String getAuthMethodType();

    /**
     * Replaces both fields together from the worker's current values.
     */
    public void updateWellKnownConfiguration(OidcUserServiceWorker worker){
        this.wellKnownConfiguration = worker.getWellKnownConfiguration();
        this.jwkProvider = worker.getJwkProvider();
    }

    @Override
    public void close() {
        // A failure while closing is logged and not rethrown, so close never throws.
        try{
            if (client != null) {
                client.close();
            }
        } catch (Exception e){
            // Some error while trying to close the client
            LOGGER.error("Unable to close client", e);
        }

    }

    @Override
    public void update(UserService userService) {
        // The cast throws ClassCastException if a non-OIDC service is passed.
        this.oidcUserService = (OidcUserService) userService;
    }

    @Override
    public List<UserAccount> getUserAccounts(UserService userService) throws Exception {
        // This authentication method does not support user accounts.
        return null;
    }

    @Override
    public List<ComputerModel> getComputerModels(UserService userService) throws Exception {
        // This authentication method does not support computer models.
        return null;
    }

    @Override
    public boolean supportsPasswordAuthentication() {
        return false;
    }

    @Override
    public BearerUser authenticateUser(PasswordAuthenticationSubmission passwordAuthenticationSubmission) throws Exception {
        // Returns null instead of throwing, unlike ManagedServiceUtil.
        return null;
    }

    public OidcUserService getOidcUserService() {
        return oidcUserService;
    }
}
