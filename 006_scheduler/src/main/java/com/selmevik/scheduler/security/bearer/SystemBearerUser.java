/*
 * Represents a system principal as a bearer user that never expires: invalidation does nothing and
 * refresh always reports success. Its own identifier set holds only the built-in system user,
 * whatever name it was built with.
 */
package com.selmevik.scheduler.security.bearer;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public class SystemBearerUser extends BearerUser {

	@Override
	public void invalidate() {

	}

	@Override
	public boolean refresh() {
		return true;
	}

	/**
	 * The given name becomes the SYSTEM_USERNAME identity but has no effect on getIdentifiers,
	 * which never calls the base class.
	 */
	public SystemBearerUser(String systemName) {
		super(new Identifier(IdentifierType.SYSTEM_USERNAME, systemName));
	}

	public SystemBearerUser() {
		super(new Identifier(IdentifierType.SYSTEM_USERNAME, BuiltInPrincipalIdentifiers.SYSTEM_USER.toString()));
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		Set<Identifier> identifiers = new HashSet<Identifier>();
		// Add in this "server's" identifiers
		identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.SYSTEM_USER));
		return identifiers;
	}

}
