/*
 * Reports an error described by the server as an IOException, so code that catches IOException
 * also receives it.
 */
package com.selmevik.workflow.core.utils.relativity;

import java.io.IOException;

public class RelativityRestException extends IOException {

    RelativityError relativityError;

    public RelativityRestException(RelativityError relativityError) {
        this.relativityError = relativityError;
    }

    public RelativityError getRelativityError() {
        return relativityError;
    }

    @Override
    public String getMessage() {
        // The message is built on each call as "errorType: message", which requires a non-null
        // error.
        return relativityError.getErrorType() + ": " + relativityError.getMessage();
    }
}
