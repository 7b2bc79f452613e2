package com.selmevik.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ManagedUserService extends UserService {

	@JsonIgnore
	@Override
	public boolean requiresServiceAccount() {
		// The base rule would require one only for UMS and LDAP types. A managed service never
		// needs one, whatever its type.
		return false;
	}

	@JsonIgnore
	@Override
	public boolean isSameScope(UserService userService) {
		// A managed User Service never shares its scope with another User Service
		return false;
	}

	@Override
	public ManagedUserService clone() {
		return (ManagedUserService) super.clone();
	}

	@Override
	public void update(UserService userServiceUpdate) {
		// These are read before super.update, which would otherwise overwrite them with any
		// non-null values in the update. A null original is restored as null.
		Boolean originalSynchronizeUsers = getSynchronizeUsers();
		Boolean originalEnableLoginLinks = getEnableLoginLinks();
		super.update(userServiceUpdate);

		// LoginLinkScope and LoginLinkAutoExpireInterval can still be changed, but not the below
		setSynchronizeUsers(originalSynchronizeUsers);
		setEnableLoginLinks(originalEnableLoginLinks);
	}
}
