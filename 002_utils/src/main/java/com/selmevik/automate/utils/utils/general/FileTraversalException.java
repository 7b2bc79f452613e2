/*
 * An IOException subtype that carries only a message, no cause.
 */
package com.selmevik.automate.utils.utils.general;

import java.io.IOException;

public class FileTraversalException extends IOException {
    public FileTraversalException(String message) {
        super(message);
    }
}
