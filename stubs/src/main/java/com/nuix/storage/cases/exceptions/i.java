// Stand-in for the Nuix engine API (the real library is not available here).
package com.nuix.storage.cases.exceptions;

/** Cause of the IOException when a case is already open elsewhere (its lock file is held). */
public class i extends Exception {
    public i(String message) {
        super(message);
    }
}
