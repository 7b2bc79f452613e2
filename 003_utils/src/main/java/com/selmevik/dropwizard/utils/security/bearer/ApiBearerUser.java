package com.selmevik.dropwizard.utils.security.bearer;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;

import java.util.HashSet;
import java.util.Set;

public class ApiBearerUser extends BearerUser{

	@Override
	public void invalidate() {
	}

	@Override
	public boolean refresh() {
		return true;
	}

	public ApiBearerUser(String username) {
		super(new Identifier(IdentifierType.SYSTEM_USERNAME, username));
	}

	public ApiBearerUser() {
		super(new Identifier(IdentifierType.SYSTEM_USERNAME, BuiltInPrincipalIdentifiers.API_USER.name()));
	}

	@Override
	public Set<Identifier> getIdentifiers() {
		Set<Identifier> identifiers = new HashSet<Identifier>();
		identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER));
		return identifiers;
	}


}
