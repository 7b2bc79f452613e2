package com.selmevik.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A system user's login: its name, the nonce it was given and the code computed from the nonce.
 */
public class SystemApiKeyAuthenticationSubmission implements Serializable {

    @Schema(description = "Username")
    private String username;

    @Schema(description = "Nonce")
    private String nonce;

    @Schema(description = "Code")
    private String code;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
