/*
 * Configuration for a Microsoft-backed OIDC user service that extends the generic OIDC settings
 * with OAuth version, cloud environment, tenant and an optional eDiscovery manager connection. The
 * connection is held as access and refresh tokens plus an absolute expiry time.
 * setEDiscoveryManagerToken fills these from a token response, and removeEDiscoveryManager clears
 * them together. An eDiscovery client is created lazily and cached on the instance, and is kept
 * out of JSON and Java serialization. Authority and Graph URLs are derived from the environment
 * name on each call.
 */
package com.selmevik.scheduler.security.oidc.microsoft;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.AzureEnv;
import com.selmevik.scheduler.utils.AzureEnvironmentUtils;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MicrosoftUserService extends OidcUserService {
    private MicrosoftOAuthVersion oAuthVersion;
    private String environment;
    private String tenant;
    private String eDiscoveryManager;
    private String refreshToken;
    /**
     * Neither read nor written by Jackson, unlike the refresh token and the expiry fields.
     */
    @JsonIgnore
    private String accessToken;
    /**
     * Absolute expiry in UTC epoch milliseconds, or null when the token response had no
     * expires_in.
     */
    private Long accessTokenExpiresOn;
    /**
     * Cleared with the other token fields by removeEDiscoveryManager.
     */
    private Long accessTokenLastRefreshedDate;

    // Cache the EDiscovery Client for re-use
    @JsonIgnore
    private transient MicrosoftEDiscoveryClient eDiscoveryClient;

    @JsonIgnore
    public MicrosoftEDiscoveryClient getEDiscoveryClient() {
        return getEDiscoveryClient(true);
    }

    @JsonIgnore
    public MicrosoftEDiscoveryClient getEDiscoveryClient(boolean createIfNull) {
        // Passing false lets a caller look up the cached client without creating one, and returns
        // null if none exists yet.
        if (eDiscoveryClient == null && createIfNull) {
            eDiscoveryClient = new MicrosoftEDiscoveryClient(SchedulerApplication.getInstance(), this);
        }
        return eDiscoveryClient;
    }

    @JsonProperty("hasEDiscoveryManager")
    public boolean hasEDiscoveryManager() {
        // Serialized as hasEDiscoveryManager; true for any non-null manager string, including an
        // empty one.
        return eDiscoveryManager != null;
    }

    /**
     * Removes the ediscovery manager information from this user service, effectively 'disconnecting' it.
     */
    public void removeEDiscoveryManager() {
        // Clears all five connection fields, but a cached eDiscovery client stays in place.
        this.eDiscoveryManager = null;
        this.refreshToken = null;
        this.accessTokenLastRefreshedDate = null;
        this.accessToken = null;
        this.accessTokenExpiresOn = null;
    }

    @JsonIgnore
    public void setEDiscoveryManagerToken(Map<String, Object> tokenResponse) {
        this.setAccessToken((String) tokenResponse.get("access_token"));
        this.setRefreshToken((String) tokenResponse.get("refresh_token"));
        Integer expiresIn;
        try {
            // A missing expires_in casts to null and leaves the expiry null; a string value is
            // parsed in the catch branch.
            expiresIn = (Integer) tokenResponse.get("expires_in");
        } catch (ClassCastException e) {
            expiresIn = Integer.parseInt((String) tokenResponse.get("expires_in"));
        }
        Long expiresOn = null;
        if (expiresIn != null) {
            // Stored as an absolute time: with expires_in 3600, the expiry is now plus 3,600,000
            // ms.
            expiresOn = DateTime.now(DateTimeZone.UTC).getMillis() + expiresIn * 1000;
        }
        this.setAccessTokenExpiresOn(expiresOn);
    }

    @Override
    public void update(UserService userServiceUpdate) {
        super.update(userServiceUpdate);
    }

    @Override
    @JsonIgnore
    public boolean isSameScope(UserService userService) {
        // The base scope check must pass before the Microsoft-specific fields are compared.
        if (!super.isSameScope(userService)) {
            return false;
        }

        if (!(userService instanceof MicrosoftUserService)) {
            return false;
        }

        MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
        // Environments must match exactly, and null matches only null.
        if (environment == null && microsoftUserService.getEnvironment() != null
                || (environment != null && !environment.equals(microsoftUserService.getEnvironment()))) {
            return false;
        }

        // Tenant is compared only when this side has one, so a null tenant here matches any tenant
        // on the other service.
        if (tenant != null && !tenant.equals(microsoftUserService.getTenant())) {
            return false;
        }

        return true;
    }

    @JsonIgnore
    public String getAuthorityUrl() {
        // The environment is resolved by name on each call, so a later setEnvironment takes effect
        // immediately.
        AzureEnv azureEnv = AzureEnvironmentUtils.resolveEnvironmentFromName(getEnvironment());
        String authorityUrl = AzureEnvironmentUtils.getUrl(azureEnv.getAuthorityUrl());
        // Guarantees a trailing slash so that callers can append tenant or path segments directly.
        return authorityUrl.endsWith("/") ? authorityUrl : authorityUrl + "/";
    }

    @JsonIgnore
    public String getGraphUrl() {
        AzureEnv azureEnv = AzureEnvironmentUtils.resolveEnvironmentFromName(getEnvironment());
        return AzureEnvironmentUtils.getUrl(azureEnv.getGraphUrl());
    }

    @Override
    public void setEnableAuthentication(Boolean enableAuthentication) {
        internalSetEnableAuthentication(enableAuthentication);
    }

    @Override
    public void setEnableCollections(Boolean enableCollections) {
        internalSetEnableCollections(enableCollections);
    }

    public MicrosoftOAuthVersion getoAuthVersion() {
        return oAuthVersion;
    }

    public void setoAuthVersion(MicrosoftOAuthVersion oAuthVersion) {
        this.oAuthVersion = oAuthVersion;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getEDiscoveryManager() {
        return eDiscoveryManager;
    }

    public void setEDiscoveryManager(String eDiscoveryManager) {
        this.eDiscoveryManager = eDiscoveryManager;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Long getAccessTokenExpiresOn() {
        return accessTokenExpiresOn;
    }

    public void setAccessTokenExpiresOn(Long accessTokenExpiresOn) {
        this.accessTokenExpiresOn = accessTokenExpiresOn;
    }

    public Long getAccessTokenLastRefreshedDate() {
        return accessTokenLastRefreshedDate;
    }

    public void setAccessTokenLastRefreshedDate(Long accessTokenLastRefreshedDate) {
        this.accessTokenLastRefreshedDate = accessTokenLastRefreshedDate;
    }
}
