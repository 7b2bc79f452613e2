// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.storage.cases.exceptions;

/** Cause of the IOException when a case was written by an older version and must be migrated. */
public class g extends Exception {
    public g(String message) {
        super(message);
    }
}
