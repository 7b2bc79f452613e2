/*
 * Event payload for a logout, holding just the user name and session id. It is either built whole
 * by the two-argument constructor, or created empty and filled through setters.
 */
package com.selmevik.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Payload of a logout event.
 */
public class Logout implements Serializable {

    @Schema(description = "Username")
    private String username;

    @Schema(description = "Session Id")
    private String sessionId;

    public Logout() {
    }

    /**
     * Stores both values as given; null is accepted.
     */
    public Logout(String username, String sessionId) {
        this.username = username;
        this.sessionId = sessionId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
