/*
 * Login request body that carries a user name, a password and a scope string. All three are plain
 * fields with no checks.
 */
package com.selmevik.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * User name and password sent to log in.
 */
public class PasswordAuthenticationSubmission implements Serializable {

    @Schema(description = "Username")
    private String username;

    /**
     * Not transient, so Java serialization of this object writes the password too.
     */
    @Schema(description = "Password")
    private String password;

    @Schema(description = "Scope")
    private String scope;

    public PasswordAuthenticationSubmission() {
    }

    /**
     * Sets only the name and password. Scope stays null unless setScope is called afterwards.
     */
    public PasswordAuthenticationSubmission(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
