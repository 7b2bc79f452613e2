/*
 * Converts any object to its string form, passing null through unchanged.
 */
package com.selmevik.scheduler.utils;

public class StringUtils {
    public static String valueOf(Object o) {
        if (o == null) {
            return null;
        }
        else {
            return o.toString();
        }
    }
}
