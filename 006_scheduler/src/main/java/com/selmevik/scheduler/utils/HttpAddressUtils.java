package com.selmevik.scheduler.utils;

public class HttpAddressUtils {
    /**
     * Exact text matches only. A null address throws NullPointerException.
     */
    public static boolean isAddressLocalhost(String address) {
        return ( address.equals( "127.0.0.1" ) ||
                address.equals( "[0:0:0:0:0:0:0:1]" ) ||
                address.equalsIgnoreCase( "localhost" ) );
    }
}
