/*
 * Dropwizard authorizer for basic-auth principals that answers every role check with false.
 */
package com.selmevik.scheduler.security.basic;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.dropwizard.auth.Authorizer;

public class BasicAuthUserAuthorizer implements Authorizer<BasicAuthUser> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BasicAuthUserAuthorizer.class);

    @Override
    public boolean authorize(final BasicAuthUser principal, final String role) {
        // Neither principal nor role is inspected, so any role-restricted resource rejects these
        // users.
        return false;
    }
}
