package com.selmevik.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Matches another service only if the base checks pass, the other is a UMS service, and the URLs
 * agree when this one has a URL set.
 */
public class UmsUserService extends UserService {

	private String url;
	
	@Override
	@JsonIgnore
	public boolean isSameScope(UserService userService) {

		// If the base service account checks fail, not the same Scope
		if (!super.isSameScope(userService)) {
			return false;
		}

		// If the other user service is not an ums user service, then not in the same scope
		if (!(userService instanceof UmsUserService)) {
			return false;
		}

		UmsUserService umsUserService = (UmsUserService) userService;

		// Otherwise, in the same scope if the URL is not populated or is the same as this user service
		if (url != null && !url.equals(umsUserService.getUrl())) {
			return false;
		}
		
		return true;
	}

	@Override
	public void update(UserService userServiceUpdate) {
		// Only the base fields are applied. The URL is never changed by update.
		super.update(userServiceUpdate);
	}

	@Override
	public UmsUserService clone() {
		return (UmsUserService) super.clone();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
