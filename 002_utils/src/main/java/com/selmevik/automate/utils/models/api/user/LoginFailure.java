/*
 * Event payload for a failed login: the same four strings as LoginAttempt plus a message. It
 * shares no parent type with LoginAttempt, so a change to one class is not carried over to the
 * other.
 */
package com.selmevik.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Payload of a failed login event.
 */
public class LoginFailure implements Serializable {

    @Schema(description = "Authentication Type")
    private String authenticationType;

    @Schema(description = "Platform")
    private String platform;

    @Schema(description = "Username")
    private String username;

    @Schema(description = "Session Id")
    private String sessionId;

    @Schema(description = "Message")
    private String message;

    /**
     * Leaves every field null; the setters fill them afterwards.
     */
    public LoginFailure() {
    }

    /**
     * Takes five string parameters in a fixed order and stores each as given, including null. The
     * compiler cannot catch two swapped arguments, so callers must match the order
     * authenticationType, platform, username, sessionId, message.
     */
    public LoginFailure(String authenticationType, String platform, String username, String sessionId, String message) {
        this.authenticationType = authenticationType;
        this.platform = platform;
        this.username = username;
        this.sessionId = sessionId;
        this.message = message;
    }

    public String getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
