package com.selmevik.scheduler.tus.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Request helpers of the tus server.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The trimmed header value, or an empty string when it is absent.
     */
    public static String getHeader(HttpServletRequest request, String header) {
        return me.desair.tus.server.util.Utils.getHeader(request, header);
    }

    /**
     * The header read as a number, or null when it is absent or not a number.
     */
    public static Long getLongHeader(HttpServletRequest request, String header) {
        return me.desair.tus.server.util.Utils.getLongHeader(request, header);
    }

    /**
     * The client address followed by the addresses of any X-Forwarded-For header.
     */
    public static String buildRemoteIpList(HttpServletRequest request) {
        return me.desair.tus.server.util.Utils.buildRemoteIpList(request);
    }
}
