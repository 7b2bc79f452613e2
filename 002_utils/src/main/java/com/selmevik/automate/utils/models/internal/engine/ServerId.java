/*
 * Holds an engine server's id, nonce and key as three plain strings. No constructor is declared,
 * so all three are null until their setters run, and nothing here derives the key from the other
 * two.
 */
package com.selmevik.automate.utils.models.internal.engine;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Identity of an engine server: its ID, a nonce and the key computed from them.
 */
public class ServerId implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Nonce")
    private String nonce;

    @Schema(description = "Key")
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
