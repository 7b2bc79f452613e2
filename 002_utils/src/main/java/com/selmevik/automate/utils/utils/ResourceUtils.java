/*
 * Static helpers for REST resources: choosing the base URI to report and turning an error Response
 * into an exception or message text. The text is an optional prefix, then "HTTP/" and the status
 * code, then the body, read either from an outbound entity or from the response stream.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.utils.general.SerializationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.message.internal.OutboundJaxrsResponse;

public class ResourceUtils {

    public static String getBaseUri(HttpServletRequest req, @Context UriInfo uriInfo)
    {
        // A non-empty BaseProxyUri header wins and is returned unchanged; a missing or empty one
        // falls back to the JAX-RS base URI.
        String proxyUri = req.getHeader("BaseProxyUri");
        if (proxyUri != null && proxyUri.length() > 0)
        {
            return proxyUri;
        }
        else
        {
            return uriInfo.getBaseUri().toString();
        }
    }

    public static void throwResponseError(Response response) throws IOException
    {
        throwResponseError(response, null);
    }

    /**
     * Never returns normally: status 403 becomes ForbiddenException, any other status IOException,
     * both with the same message.
     */
    public static void throwResponseError(Response response, String errorMessagePrefix) throws IOException
    {
        String errorMessage = getResponseErrorMessage(response, errorMessagePrefix);

        if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode())
            throw new ForbiddenException(errorMessage);
        else
            throw new IOException(errorMessage);
    }

    public static String getResponseErrorMessage(Response response) throws IOException
    {
        return getResponseErrorMessage(response, null);
    }

    public static String getResponseErrorMessage(Response response, String errorMessagePrefix) throws IOException
    {
        String error;
        // A server-built OutboundJaxrsResponse holds its entity as an object, so it is rendered
        // directly; other responses have their body read as a String, which consumes it.
        if (response instanceof OutboundJaxrsResponse) {
            error = getEntityAsString((OutboundJaxrsResponse) response);
        } else {
            error = response.readEntity(String.class);
        }

        String errorMessage = "";

        if (errorMessagePrefix != null)  {
            errorMessage += errorMessagePrefix + ", ";
        }

        // E.g. prefix "Export failed", status 500, body "boom" gives "Export failed, HTTP/500
        // boom"; with no prefix, "HTTP/500 boom".
        errorMessage += "HTTP/" + response.getStatus() + " " + error;
        return errorMessage;
    }

    private static String getEntityAsString(OutboundJaxrsResponse response) throws IOException {
        Object entity = response.getEntity();
        if (entity instanceof TranslationResponseStatus) {
            return SerializationUtils.toDbJson(entity);
        } else {
            // Any entity other than TranslationResponseStatus is cast to StreamingOutput, so
            // another type throws ClassCastException; the written bytes are decoded as UTF-8.
            StreamingOutput output = (StreamingOutput)response.getEntity();
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                output.write(baos);
                return baos.toString("UTF-8");
            }
        }
    }
}
