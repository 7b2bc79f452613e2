package com.selmevik.dropwizard.utils.security.bearer;

import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

/**
 * The authenticated principal of a request: one primary identifier, plus the id, session and token
 * the authenticator gives it. Subclasses add the identifiers their user service knows.
 */
public abstract class BearerUser implements Principal {

	private final Identifier identifier;
	private String id;
	private String sessionId;
	private String bearerToken;

	public BearerUser(Identifier identifier) {
		this.identifier = identifier;
	}

	public abstract void invalidate();

	/**
	 * Re-reads the user from its service; false when the user is no longer valid.
	 */
	public abstract boolean refresh();

	/**
	 * A new, modifiable set holding the primary identifier and the built-in authenticated user.
	 */
	public Set<Identifier> getIdentifiers() {
		Set<Identifier> identifiers = new HashSet<>();
		identifiers.add(identifier);
		identifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.AUTHENTICATED_USER));
		return identifiers;
	}

	public Identifier getIdentifier() {
		return identifier;
	}

	@Override
	public String getName() {
		return identifier.getIdentifierName();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * The session id up to its first '-', as ETags of the form "millis-session" are split on '-'.
	 */
	public String getShortSessionId() {
		return sessionId == null ? null : sessionId.split("-")[0];
	}

	public String getBearerToken() {
		return bearerToken;
	}

	public void setBearerToken(String bearerToken) {
		this.bearerToken = bearerToken;
	}
}
