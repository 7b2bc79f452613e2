/*
 * Principal for a user account signed in through a login link, identified by a LOGIN_LINK_USERNAME
 * identifier from the account name and carrying the account id.
 */
package com.selmevik.scheduler.security.bearer;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

import java.util.Set;

public class LoginLinkBearerUser extends BearerUser {

    public LoginLinkBearerUser(final UserAccount userAccount) {
        super(new Identifier(IdentifierType.LOGIN_LINK_USERNAME, userAccount.getName()));
        this.setId(userAccount.getId());
    }

    @Override
    public void invalidate() {

    }

    @Override
    public boolean refresh() {
        // Always reports success, so the periodic refresh in BearerUserToken never invalidates
        // this user's session.
        return true;
    }

    @Override
    public Set<Identifier> getIdentifiers() {
        return super.getIdentifiers();
    }
}
