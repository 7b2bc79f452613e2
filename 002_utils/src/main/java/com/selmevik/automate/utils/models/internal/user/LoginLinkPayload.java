/*
 * Holds the data behind a login link: user id, legal hold id, scope, optional redirect URL,
 * creation time in UTC epoch milliseconds and a random nonce. Both constructors stamp the current
 * time and draw a new nonce, so each payload gets its own time stamp and nonce. The nonce alone is
 * final and has no setter.
 */
package com.selmevik.automate.utils.models.internal.user;

import com.selmevik.automate.utils.models.api.user.LoginLinkScope;
import com.selmevik.automate.utils.utils.security.SecurityUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LoginLinkPayload {
	
	private String userId;

	private String legalHoldId;

	private String redirectUrl;

	private LoginLinkScope scope;

	private long createdDate;

	private final int nonce;
	
	/**
	 * Copies the ids, scope and redirect URL but not createdDate or nonce, giving a renewed
	 * payload for the same user and hold.
	 */
	public LoginLinkPayload(LoginLinkPayload linkPayload) {
		this.userId = linkPayload.getUserId();
		this.legalHoldId = linkPayload.getLegalHoldId();
		this.scope = linkPayload.getScope();
		this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
		this.nonce = SecurityUtils.getSecureRandomInt();
		this.redirectUrl = linkPayload.getRedirectUrl();
	}

	/**
	 * redirectUrl stays null with this constructor until setRedirectUrl is called.
	 */
	public LoginLinkPayload(String userId, String legalHoldId, LoginLinkScope scope) {
		this.userId = userId;
		this.legalHoldId = legalHoldId;
		this.scope = scope;
		this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
		this.nonce = SecurityUtils.getSecureRandomInt();
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getLegalHoldId() {
		return legalHoldId;
	}

	public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public LoginLinkScope getScope() {
		return scope;
	}

	public void setScope(LoginLinkScope scope) {
		this.scope = scope;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.createdDate = createdDate;
	}

	public int getNonce() {
		return nonce;
	}
}
