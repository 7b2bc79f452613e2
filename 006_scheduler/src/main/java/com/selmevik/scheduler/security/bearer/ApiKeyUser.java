/*
 * Principal created when a request authenticates with an API key id and secret pair.
 */
package com.selmevik.scheduler.security.bearer;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

public class ApiKeyUser extends BearerUser {

    public ApiKeyUser(Identifier identifier) {
        super(identifier);
    }

    @Override
    public void invalidate(){

    }

    @Override
    public boolean refresh(){
        // BearerUserToken.refreshUser returns true for ApiKeyUser before it ever calls this.
        return false;
    }
}
