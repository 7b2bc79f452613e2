/*
 * Checked exception that carries only a text message, so callers must handle it.
 */
package com.selmevik.licence;

public class LicenceException extends Exception {

    public LicenceException(String message) {
        super(message);
    }

}
