/*
 * Holds one in-progress OIDC login from the moment its authorize URL is issued until the UI
 * collects the result. uiNonce and sessionId are fixed at creation. The OIDC nonce and state are
 * set when the URL is built and cleared after a successful code exchange, and bearerUser then
 * holds the authenticated user until it is removed.
 */
package com.selmevik.scheduler.security.oidc;

import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

public class OidcPartialUser {

    private final String uiNonce;
    private final String sessionId;

    /**
     * Null before the authorize URL is built and again after a successful callback.
     */
    private String oidcNonce;
    private String oidcState;

    /**
     * Stays null until the provider callback succeeds, so a null here means the login is pending
     * or failed.
     */
    private BearerUser bearerUser;

    public OidcPartialUser(String uiNonce, String sessionId) {
        this.uiNonce = uiNonce;
        this.sessionId = sessionId;
    }

    public String getOidcNonce() {
        return oidcNonce;
    }

    public void setOidcNonce(String oidcNonce) {
        this.oidcNonce = oidcNonce;
    }

    public String getOidcState() {
        return oidcState;
    }

    public void setOidcState(String oidcState) {
        this.oidcState = oidcState;
    }

    public String getUiNonce() {
        return uiNonce;
    }

    public String getSessionId() {
        return sessionId;
    }

    public BearerUser getBearerUser() {
        return bearerUser;
    }

    public void setBearerUser(BearerUser bearerUser) {
        this.bearerUser = bearerUser;
    }
}
