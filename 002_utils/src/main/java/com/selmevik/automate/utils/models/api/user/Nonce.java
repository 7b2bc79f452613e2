package com.selmevik.automate.utils.models.api.user;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A nonce handed back after an OIDC login, with the user service it belongs to.
 */
public class Nonce implements Serializable {

    @Schema(description = "Nonce")
    private String nonce;

    @Schema(description = "Scope")
    private String scope;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
