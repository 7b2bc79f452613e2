/*
 * Holds one session's token pair, the principal it authenticates and the timestamps that decide
 * its lifetime. BearerAuthenticator creates it, calls generateTokens, then consults
 * isTokenPastValidity and refreshUser on requests and sets lastAccessedDate and invalidatedDate.
 * Both checks read their limits from the SchedulerApplication singleton's configuration,
 * multiplying second values by 1000, and exempt ApiBearerUser, ApiKeyUser and OAuthBearerUser
 * principals.
 */
package com.selmevik.scheduler.security.bearer;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.SecurityUtils;
import com.selmevik.dropwizard.utils.security.bearer.ApiBearerUser;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This class is to keep revision of a single user token
 */
public class BearerUserToken {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BearerUserToken.class);
    private String token;
    private String uiToken;
    private BearerUser bearerUser;
    private long createdDate;
    private long lastAccessedDate;
    private long lastUserRefresh;
    /**
     * Null while live; once set, a UTC millisecond stamp that starts the grace and tombstone
     * periods.
     */
    private Long invalidatedDate;

    public BearerUserToken(BearerUser bearerUser) {
        this.bearerUser = bearerUser;
        // Set at construction, so the first real refresh waits a full refresh interval.
        this.lastUserRefresh = DateTime.now(DateTimeZone.UTC).getMillis();
    }

    /**
     * Generate tokens
     *
     */
    public void generateTokens(boolean sameTokenAndUiToken) {
        // Both clocks restart here, so calling this again resets the lifetime and the inactivity
        // timeout.
        this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
        this.lastAccessedDate = this.createdDate;
        this.token = generateToken();
        // With the flag true the UI token is the very same string as the token.
        if(!sameTokenAndUiToken) {
            this.uiToken = generateToken();
        } else {
            this.uiToken = this.token;
        }

        // The principal stores this token, replacing any token an earlier entry set on the same
        // user.
        this.bearerUser.setBearerToken(this.token);
    }

    /**
     * Determines if the token is within time bounds
     */
    public boolean isTokenPastValidity() {
        final SchedulerConfiguration schedulerConfiguration = SchedulerApplication.getInstance().getConfiguration();
        boolean expired = true;
        // Should an exception happen while checking, the token is treated as expired
        try {
            if ((this.bearerUser instanceof ApiBearerUser) || (this.bearerUser instanceof ApiKeyUser)
                    || (this.bearerUser instanceof OAuthBearerUser)) {
                return false;
            }

            final long currentTime = DateTime.now(DateTimeZone.UTC).getMillis();
            // TTL example: a setting of 3600 gives 3,600,000 ms, so a token created 3,600,001 ms
            // ago is past validity unless expiration is disabled.
            final long tokenTimeToLive = schedulerConfiguration.getAuthTokenTtl() * 1000L;
            final long userSessionTimeout = schedulerConfiguration.getUserSessionTimeout() * 1000L;

            if (!schedulerConfiguration.getDisableAuthTokenExpiration()) {
                expired = (currentTime - this.createdDate) > tokenTimeToLive;
            } else {
                // Disabling expiration lifts only the lifetime limit; the inactivity timeout below
                // still applies.
                expired = false;
            }

            // Also expire on user inactivity
            expired = expired || (currentTime - this.lastAccessedDate) > userSessionTimeout;

        } catch (final Exception e) {
            LOGGER.error("Could not determine if token is expired", e);
        }
        return expired;
    }

    /**
     * Refresh the user periodically to make sure role are updated
     * 
     * @return true if we refreshed the user, or we did not need to refresh
     */
    public boolean refreshUser() {
        boolean refreshed = false;
        final SchedulerConfiguration schedulerConfiguration = SchedulerApplication.getInstance().getConfiguration();
        // Should an exception happen while refreshing, the user is treated as not refreshed
        try {
            if ((this.bearerUser instanceof ApiBearerUser) || (this.bearerUser instanceof ApiKeyUser)
                    || (this.bearerUser instanceof OAuthBearerUser)) {
                return true;
            }

            // see how long it has been since the last user refresh for this token
            if ((DateTime.now(DateTimeZone.UTC).getMillis() - this.lastUserRefresh) > (schedulerConfiguration.getAuthRefresh() * 1000L)) {
                // time to refresh
                refreshed = this.bearerUser.refresh();
                // The stamp moves whether refresh returned true or false, so the next attempt
                // waits another full interval; a thrown exception leaves it unchanged.
                this.lastUserRefresh = DateTime.now(DateTimeZone.UTC).getMillis();
            } else {
                // Inside the interval the user counts as refreshed without calling refresh; a
                // setting of 300 gives a 300,000 ms interval.
                refreshed = true;
            }
        } catch (final Exception e) {
            LOGGER.error("Failed to refresh user: " + this.bearerUser.getName(), e);
        }
        return refreshed;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUiToken() {
        return this.uiToken;
    }

    public void setUiToken(String token) {
        this.uiToken = token;
    }

    public BearerUser getBearerUser() {
        return this.bearerUser;
    }

    public void setBearerUser(BearerUser bearerUser) {
        this.bearerUser = bearerUser;
    }

    public long getCreatedDate() {
        return this.createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getLastAccessedDate() {
        return this.lastAccessedDate;
    }

    public void setLastAccessedDate(long lastAccessedDate) {
        this.lastAccessedDate = lastAccessedDate;
    }

    public long getLastUserRefresh() {
        return this.lastUserRefresh;
    }

    public void setLastUserRefresh(long lastUserRefresh) {
        this.lastUserRefresh = lastUserRefresh;
    }

    public Long getInvalidatedDate() {
        return this.invalidatedDate;
    }

    public void setInvalidatedDate(Long invalidatedDate) {
        this.invalidatedDate = invalidatedDate;
    }

    // Token is prefixed with the session id of the user
    private String generateToken() {
        // Each call draws a fresh random secret, so the token and a separately generated UI token
        // differ after the shared session-id prefix.
        return this.bearerUser.getSessionId() + ":" + SecurityUtils.getSecureRandomSecret();
    }

}
