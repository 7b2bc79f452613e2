/*
 * Base for request handlers, declaring each one not an error handler unless overridden.
 */
package com.selmevik.scheduler.tus.utils;

import com.selmevik.scheduler.tus.RequestHandler;

public abstract class AbstractRequestHandler implements RequestHandler {

    public boolean isErrorHandler() {
        return false;
    }


}
