/*
 * Abstract base for basic-auth principals, built on BearerUser from either a bare user name or a
 * ready identifier.
 */
package com.selmevik.scheduler.security.basic;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

public abstract class BasicAuthUser extends BearerUser {

    /**
     * Generate bearer with specified User name
     * @param userName
     */
    public BasicAuthUser(final String userName) {
        // A bare name is always wrapped as a UMS_USERNAME identifier; pass an Identifier to use
        // any other type.
        super(new Identifier(IdentifierType.UMS_USERNAME, userName));
    }

    public BasicAuthUser(final Identifier identifier) {
        super(identifier);
    }
}
