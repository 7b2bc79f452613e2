/*
 * Static helpers for reading a Graph HTTP reply: one drains the success or error stream into a
 * string, the other turns a 2xx body into a JSON object and any other status into an IOException.
 */
package com.selmevik.scheduler.security.oidc.microsoft;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Reads Microsoft Graph responses from a connection.
 */
public class HttpClientHelper {

    private HttpClientHelper() {
    }

    public static String getResponseStringFromConn(HttpURLConnection conn, boolean isSuccess) throws IOException {
        try (InputStream stream = isSuccess ? conn.getInputStream() : conn.getErrorStream()) {
            // getErrorStream returns null when the server sent no error body, and that case yields
            // an empty string instead of a NullPointerException.
            return stream == null ? "" : IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    public static JSONObject processGoodRespStr(int responseCode, String goodRespStr) throws IOException {
        // Any code outside 200 to 299, for example 404, fails here with the body in the message.
        if (responseCode < 200 || responseCode >= 300) {
            throw new IOException("HTTP " + responseCode + ": " + goodRespStr);
        }
        return new JSONObject(goodRespStr);
    }
}
