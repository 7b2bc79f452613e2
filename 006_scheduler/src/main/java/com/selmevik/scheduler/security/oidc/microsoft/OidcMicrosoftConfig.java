package com.selmevik.scheduler.security.oidc.microsoft;

/**
 * Legacy Microsoft OIDC settings (the oidcMicrosoft section of the configuration), migrated into a Microsoft user service.
 */
public class OidcMicrosoftConfig {

    private String tenant;
    private String clientId;
    private String clientSecret;

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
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
}
