/*
 * Checked exception built from a message alone, with no cause.
 */
package com.selmevik.automate.utils.exceptions;

public class VersionMismatchException extends Exception {
    public VersionMismatchException(String message) {
        super(message);
    }
}
