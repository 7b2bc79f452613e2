/*
 * Carries a generic OIDC provider's settings as plain bean properties, each a getter and setter
 * pair with no defaults, validation or derived values, so any property the configuration leaves
 * out reads back as null.
 */
package com.selmevik.scheduler.security.oidc.generic;

/**
 * Legacy generic OIDC settings (the oidc section of the configuration), migrated into an OIDC user service.
 */
public class OidcConfig {

    private String displayName;
    /**
     * Stored exactly as configured; nothing here parses or checks the URI.
     */
    private String wellKnownConfigurationUri;
    private String clientId;
    /**
     * Kept in plain form and returned unchanged by its getter.
     */
    private String clientSecret;
    private String scope;
    /**
     * Name of the token claim to read the username from; no fallback is applied here when it is
     * null.
     */
    private String usernameClaim;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getWellKnownConfigurationUri() {
        return wellKnownConfigurationUri;
    }

    public void setWellKnownConfigurationUri(String wellKnownConfigurationUri) {
        this.wellKnownConfigurationUri = wellKnownConfigurationUri;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getUsernameClaim() {
        return usernameClaim;
    }

    public void setUsernameClaim(String usernameClaim) {
        this.usernameClaim = usernameClaim;
    }
}
