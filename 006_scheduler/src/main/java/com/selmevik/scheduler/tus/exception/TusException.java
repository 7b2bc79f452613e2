package com.selmevik.scheduler.tus.exception;

import javax.ws.rs.WebApplicationException;

/**
 * A tus protocol error carrying the HTTP status to answer with.
 */
public class TusException extends WebApplicationException {

    public TusException(int status, String message) {
        super(message, status);
    }
}
