/*
 * Represents an authenticated bearer user built from an OIDC user-info map and a token-response
 * map, and turns them into security identifiers. The constructor takes the value of the username
 * claim named by the user service config as the base identifier. It then parses the token map
 * through setTokenInfo, which caches the expiry in milliseconds and the refresh token. Refresh is
 * handed to the client together with this object. getIdentifiers reads the current userInfo and
 * service config on every call, so setUserInfo changes later results.
 */
package com.selmevik.scheduler.security.oidc.generic;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.UserServiceUser;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OidcBearerUser extends BearerUser implements UserServiceUser {

    Map<String, Object> tokenInfo;

    Map<String, Object> userInfo;

    private String refreshToken;

    private Long expiresIn;

    OidcUserService oidcUserService;

    OidcUserServiceClient oidcUserServiceClient;

    public OidcBearerUser(Map<String, Object> userInfo,
                          OidcUserServiceClient oidcUserServiceClient,
                          OidcUserService oidcUserService,
                          Map<String, Object> tokenInfo) {
        // The username claim must be present in userInfo or toString fails here; the value is used
        // unchanged, while getIdentifiers adds a lowercased copy.
        super(new Identifier(IdentifierType.OIDC_USERNAME, userInfo.get(oidcUserService.getUsernameClaim()).toString()));
        this.oidcUserService = oidcUserService;
        this.oidcUserServiceClient = oidcUserServiceClient;
        this.userInfo = userInfo;
        // Runs last so that the expiry and refresh token are parsed from the initial token map.
        setTokenInfo(tokenInfo);
    }

    @Override
    public void invalidate() {
    }

    @Override
    public boolean refresh() {
        // The client receives this user and decides the outcome; its boolean is returned
        // unchanged.
        return oidcUserServiceClient.refresh(this);
    }

    public String getAccessToken() {
        // Read from the current map on each call, so it follows whatever setTokenInfo last stored.
        return (String) tokenInfo.get("access_token");
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setUserInfo(Map<String, Object> userInfo) {
        this.userInfo = userInfo;
    }

    public void setTokenInfo(Map<String, Object> tokenInfo) {
        this.tokenInfo = tokenInfo;
        // expires_in is given in seconds; stored in milliseconds
        if (tokenInfo.containsKey("expires_in")) {
            Object tokenExpiresIn = tokenInfo.get("expires_in");
            if (tokenExpiresIn instanceof Number) {
                // Accepts a JSON number or a numeric string: "3600" and 3600 both become 3600,
                // then 3,600,000 ms below.
                this.expiresIn = ((Number) tokenExpiresIn).longValue();
            } else {
                this.expiresIn = Long.parseLong((String) tokenExpiresIn);
            }
            this.expiresIn = this.expiresIn * 1000;
        }
        // When a token map has no refresh_token, the previous refresh token is kept; the same
        // applies to expires_in and the stored expiry.
        if (tokenInfo.containsKey("refresh_token")) {
            this.refreshToken = (String) tokenInfo.get("refresh_token");
        }
    }

    @Override
    public Set<Identifier> getIdentifiers() {
        // The enabled flag comes from the client's user service, not from the oidcUserService
        // field; when disabled, the user has no identifiers at all.
        if (!oidcUserServiceClient.getOidcUserService().getEnabled()) {
            return new HashSet<>();
        }

        // Copies the base identifiers so that additions do not change the set held by the
        // superclass.
        Set<Identifier> identifiers = new HashSet<>(super.getIdentifiers());
        // Lowercased, so a claim value "Alice" yields the identifier "alice".
        identifiers.add(new Identifier(IdentifierType.OIDC_USERNAME,
                userInfo.get(oidcUserService.getUsernameClaim()).toString().toLowerCase()));
        if (oidcUserService.getGroupClaim() != null) {
            // A collection claim yields one identifier per element; any other value becomes a
            // single identifier from its toString() text.
            Object groupId = userInfo.get(oidcUserService.getGroupClaim());
            if (groupId instanceof Collection) {
                for (Object group : (Collection<?>) groupId) {
                    if (group != null) {
                        identifiers.add(new Identifier(IdentifierType.OIDC_GROUP,
                                group.toString().toLowerCase()));
                    }
                }
            } else if (groupId != null) {
                identifiers.add(new Identifier(IdentifierType.OIDC_GROUP,
                        groupId.toString().toLowerCase()));
            }
        }

        return identifiers;
    }

    public String getIdToken() {
        // id_token must be present in the token map, or toString fails.
        return tokenInfo.get("id_token").toString();
    }

    @Override
    public String getUserServiceId() {
        return oidcUserService.getId();
    }

    /**
     * A duration in milliseconds, not an absolute time; null until a token map with expires_in has
     * been set.
     */
    public Long getExpiresIn() {
        return expiresIn;
    }
}
