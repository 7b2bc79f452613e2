/*
 * Checked exception that carries a JAX-RS Response so the catcher can return or inspect it through
 * getResponse. It sets no message and no cause.
 */
package com.selmevik.automate.utils.exceptions;

import javax.ws.rs.core.Response;

public class AuthenticationResponseException extends Exception {
    private Response response;

    public AuthenticationResponseException(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
