/*
 * Serializable bean carrying one custodian of a legal hold schedule event: user id, status, hold
 * issued date, name, email, platform, platform id and an open map of further attributes. Every
 * accessor is a plain get or set with no validation or defaults, so any field may be null.
 */
package com.selmevik.automate.utils.workflow;

import java.io.Serializable;
import java.util.Map;

/**
 * A custodian affected by a legal hold schedule event
 */
public class LegalHoldCustodian implements Serializable {

	private String userId;
	private String status;
	private Long holdIssuedDate;
	private String name;
	private String email;
	private String platform;
	private String platformId;
	private Map<String, Object> attributes;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Long getHoldIssuedDate() {
		return holdIssuedDate;
	}

	public void setHoldIssuedDate(Long holdIssuedDate) {
		this.holdIssuedDate = holdIssuedDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Keeps the caller's map itself rather than a copy, so later changes to that map show through
	 * getAttributes.
	 */
	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}
}
