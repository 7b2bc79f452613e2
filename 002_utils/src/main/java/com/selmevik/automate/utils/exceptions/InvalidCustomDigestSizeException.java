/*
 * Checked exception with three constructor forms: message only, message plus cause, or cause only.
 * Each passes its arguments straight to Exception.
 */
package com.selmevik.automate.utils.exceptions;

public class InvalidCustomDigestSizeException extends Exception {
    public InvalidCustomDigestSizeException(String message) {
        super(message);
    }

    public InvalidCustomDigestSizeException(String message, Exception cause) {
        super(message, cause);
    }

    public InvalidCustomDigestSizeException(Exception cause) {
        super(cause);
    }
}
