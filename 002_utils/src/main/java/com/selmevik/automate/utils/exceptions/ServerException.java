/*
 * Checked exception that carries an HTTP Response, a ResponseStatus, or both. When only the status
 * is given, getResponse builds a JSON response from it on the first call and keeps it. toString
 * and getMessage use the status first and fall back to the response.
 */
package com.selmevik.automate.utils.exceptions;

import com.selmevik.automate.utils.api.response.ResponseStatus;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ServerException extends Exception {
    private Response response;
    private ResponseStatus responseStatus;
    
    public ServerException(Response response) {
        this.response = response;
    }

    public ServerException(Response response, ResponseStatus responseStatus) {
        this.response = response;
        this.responseStatus = responseStatus;
    }

    public ServerException(ResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public Response getResponse() {
        // Built lazily and cached. The status object's code chooses the HTTP status, and the
        // status object itself becomes the JSON entity.
        if (response == null) {            
            response = Response.status(Response.Status.fromStatusCode(responseStatus.getCode())).type(MediaType.APPLICATION_JSON_TYPE).entity(responseStatus).build();
        }
        return response;
    }

    @Override
    public String toString() {
        if (responseStatus != null) {
            return responseStatus.toString();
        }
        return getResponse().toString();
    }

    @Override
    public String getMessage() {
        if (responseStatus != null) {
            return responseStatus.getMessage();
        }
        // Reached only when responseStatus is null, which means one of the constructors taking a
        // Response was used.
        return response.toString();
    }
}
