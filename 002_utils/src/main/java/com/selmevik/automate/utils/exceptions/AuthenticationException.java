package com.selmevik.automate.utils.exceptions;

/**
 * Thrown when a user, service or licence source cannot be authenticated.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
