/*
 * Represents a bearer user authenticated against Microsoft, holding the directory user, that
 * user's groups and the raw token response. Its identifiers are the lowercased user principal name
 * and each group id, or none when the client's user service is disabled. Setting the token
 * response turns expires_in into an absolute expiry time, from which getExpiresInMillis computes
 * the remaining validity. Access and refresh tokens are read straight from the map. Refresh and
 * the user service id go through the client.
 */
package com.selmevik.scheduler.security.oidc.microsoft;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.user.UserServiceUser;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class OidcMicrosoftBearerUser extends BearerUser implements UserServiceUser {

    private User user;
    private Set<Group> groups;
    private Map<String, Object> tokenResponse;
    private Long expiresOn;

    private final OidcUserServiceClient oidcUserServiceClient;

    public OidcMicrosoftBearerUser(User user, Set<Group> groups, OidcUserServiceClient oidcUserServiceClient, Map<String, Object> tokenResponse) {
        // The base identifier uses the principal name as given; getIdentifiers adds a lowercased
        // copy.
        super(new Identifier(IdentifierType.AZURE_USERNAME, user.getUserPrincipalName()));
        this.oidcUserServiceClient = oidcUserServiceClient;
        this.groups = groups;
        // Goes through the setter so that the base id is also taken from the user.
        setUser(user);
        // Expiry is computed from the time of construction.
        setTokenResponse(tokenResponse);
    }


    @Override
    public void invalidate() {
    }

    @Override
    public boolean refresh() {
        return this.oidcUserServiceClient.refresh(this);
    }

    @JsonIgnore
    public OidcUserServiceClient getClient() {
        return oidcUserServiceClient;
    }

    @Override
    public String getUserServiceId() {
        return oidcUserServiceClient.getOidcUserService().getId();
    }

    @Override
    public Set<Identifier> getIdentifiers() {
        if (!oidcUserServiceClient.getOidcUserService().getEnabled()) {
            return new HashSet<>();
        }

        // Copies the base identifiers so that the superclass set is left unchanged.
        Set<Identifier> identifiers = new HashSet<>(super.getIdentifiers());
        identifiers.add(new Identifier(IdentifierType.AZURE_USERNAME, user.getUserPrincipalName().toLowerCase()));
        for (Group group : groups) {
            // Group ids are lowercased, so "ABC-1" yields "abc-1".
            identifiers.add(new Identifier(IdentifierType.AZURE_GROUP_ID, group.getId().toLowerCase()));
        }

        return identifiers;
    }

    // Returns the access token used in web requests
    public String getAccessToken() {
        return (String) tokenResponse.get("access_token");
    }

    public String getRefreshToken() {
        // Null when the token response has no refresh_token.
        return (String) tokenResponse.get("refresh_token");
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        // Keeps the base user id in step with the stored directory user.
        this.setId(user.getId());
        this.user = user;
    }

    public Set<Group> getGroups() {
        return groups;
    }

    public void setGroups(Set<Group> groups) {
        this.groups = groups;
    }

    public Map<String, Object> getTokenResponse() {
        return tokenResponse;
    }

    public void setTokenResponse(Map<String, Object> tokenResponse) {
        this.tokenResponse = tokenResponse;
        Integer expiresIn = null;
        try {
            // A missing expires_in casts to null, which leaves expiresOn null.
            expiresIn = (Integer) tokenResponse.get("expires_in");
        } catch (ClassCastException e) {
            expiresIn = Integer.parseInt((String) tokenResponse.get("expires_in"));
        }
        if (expiresIn != null) {
            // With expires_in 3600, expiresOn is now plus 3,600,000 ms.
            this.expiresOn = DateTime.now(DateTimeZone.UTC).getMillis() + expiresIn * 1000;
        } else {
            this.expiresOn = null;
        }
    }

    /**
     * @return the number of milliseconds this access token is still valid for (or null if it doesn't expire itself automatically)
     */
    public Long getExpiresInMillis() {
        if (this.expiresOn != null) {
            // Goes negative once the token has expired: an expiry 1,000 ms in the past gives
            // -1000.
            return this.expiresOn - DateTime.now(DateTimeZone.UTC).getMillis();
        }
        return null;
    }

}
