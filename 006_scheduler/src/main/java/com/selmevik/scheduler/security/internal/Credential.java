/*
 * Holds one configured login entry and checks a supplied password against it; the password has a
 * setter but no getter, so outside code can only compare against it through checkPassword.
 */
package com.selmevik.scheduler.security.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * One entry of the built-in credential list (internalCredentials.credentials in the configuration).
 */
public class Credential {

    private String id;
    private String username;
    private String password;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean checkPassword(String candidate) {
        if (password == null || candidate == null) {
            return false;
        }
        // Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend
        // on where the arrays first differ; a null on either side is rejected before any bytes are
        // compared.
        return MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), candidate.getBytes(StandardCharsets.UTF_8));
    }
}
