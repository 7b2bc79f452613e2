/*
 * Response body for a logged-in session: a display name, an API token, a separate UI token and a
 * redirect address. The three-argument constructor sets everything except the redirect address,
 * which stays null until setRedirectUrl is called.
 */
package com.selmevik.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A logged-in session: the user name and its tokens.
 */
public class UserSession implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Token")
    private String token;

    @Schema(description = "Ui Token")
    private String uiToken;

    @Schema(description = "Redirect Url")
    private String redirectUrl;

    public UserSession() {
    }

    /**
     * The token values are stored as given; nothing here creates or checks them.
     */
    public UserSession(String name, String token, String uiToken) {
        this.name = name;
        this.token = token;
        this.uiToken = uiToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUiToken() {
        return uiToken;
    }

    public void setUiToken(String uiToken) {
        this.uiToken = uiToken;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
