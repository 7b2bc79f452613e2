/*
 * Represents a user from the internal credential list as a bearer user with an explicit id. It
 * adds its username as an INTERNAL_USERNAME identifier to whatever the base class reports;
 * invalidate is a no-op and refresh always succeeds.
 */
package com.selmevik.scheduler.security.internal;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

import java.util.Set;

@SuppressWarnings("unused")
public class InternalBearerUser extends BearerUser {

	public InternalBearerUser(String userName, String id) {
		super(new Identifier(IdentifierType.INTERNAL_USERNAME, userName));
		this.setId(id);
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		Set<Identifier> identifiers = super.getIdentifiers();
		identifiers.add(new Identifier(IdentifierType.INTERNAL_USERNAME, this.getName()));
		return identifiers;
	}

	@Override
	public void invalidate() {

	}

	@Override
	public boolean refresh() {
		return true;
	}

}
