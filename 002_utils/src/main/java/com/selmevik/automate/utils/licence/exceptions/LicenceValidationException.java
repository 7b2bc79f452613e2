/*
 * Base licence failure: a JAX-RS exception carrying the given message with an HTTP 403 Forbidden
 * status.
 */
package com.selmevik.automate.utils.licence.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class LicenceValidationException extends WebApplicationException
{
    public LicenceValidationException(String message) {
        super(message, Response.Status.FORBIDDEN);
    }
}
