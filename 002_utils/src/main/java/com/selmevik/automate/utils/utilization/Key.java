package com.selmevik.automate.utils.utilization;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

/**
 * Utilization key of an installation: the id names it, the secret encrypts sensitive record
 * properties before they are sent.
 */
public class Key implements Serializable {

    private String id;
    private String secret;

    public static Key generate() {
        byte[] secretBytes = new byte[32];
        new SecureRandom().nextBytes(secretBytes);
        Key key = new Key();
        key.setId(UUID.randomUUID().toString());
        key.setSecret(Base64.getEncoder().encodeToString(secretBytes));
        return key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
