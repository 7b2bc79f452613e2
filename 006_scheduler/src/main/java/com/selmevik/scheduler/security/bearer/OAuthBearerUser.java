/*
 * Principal identified by an AZURE_USERNAME identifier; BearerAuthenticator and BearerUserToken
 * exempt it from token expiry, refresh and per-user locking.
 */
package com.selmevik.scheduler.security.bearer;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

import java.util.Set;

public class OAuthBearerUser extends BearerUser {

    @Override
    public void invalidate() {

    }

    @Override
    public boolean refresh() {
        return true;
    }

    public OAuthBearerUser(String userName) {
        super(new Identifier(IdentifierType.AZURE_USERNAME, userName));
    }

    @Override
    public Set<Identifier> getIdentifiers() {
        Set<Identifier> identifiers = super.getIdentifiers();
        // Adds an AZURE_USERNAME identifier for the current name to the set the superclass
        // returns.
        identifiers.add(new Identifier(IdentifierType.AZURE_USERNAME, this.getName()));

        return identifiers;
    }


}
