package com.selmevik.scheduler.tus.exception;

/**
 * A tus protocol error carrying the HTTP status to answer with.
 */
public class TusException extends me.desair.tus.server.exception.TusException {

    public TusException(int status, String message) {
        super(status, message);
    }
}
