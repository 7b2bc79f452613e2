/*
 * Holds one API key's fields for the API schema, without any secret value. It is built either
 * empty and filled through the setters, or copied from an ApiKeyWithSecret. The day fields count
 * whole days since the epoch, not milliseconds like AuditEvent's date.
 */
package com.selmevik.automate.utils.models.api.apikey;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

public class ApiKey extends UserPermissionModel {
	
	private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	@Schema(description = "Api Key ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;
	
	@Schema(description = "Api Key Name", example = "Platform A Integration Key")
	private String name;
	
	@Schema(description = "Api Key User")
	private Identifier user;
	
	@Schema(description = "User ID", example = "11111111-1111-1111-1111-111111111111")
	private String userId;
	
	/**
	 * An int, so it is 0 when never set.
	 */
	@Schema(description = "Validity Days", example = "365")
	private int validityDays;
	
	/**
	 * Counted in whole days, so the example 18994 equals 18994 × 86,400,000 = 1,641,081,600,000
	 * milliseconds since the epoch.
	 */
	@Schema(description = "Last Used Day (Days Since Epoch)", example = "18994")
	private long lastUsedDay;
	
	@Schema(description = "Created Day (Days Since Epoch)", example = "18994")
	private long createdDay;
	
	@Schema(description = "Api Key Status")
	private Status status;
	
	public ApiKey() { }
	
	/**
	 * Reads exactly nine values from the source: the eight instance fields declared here, plus its
	 * user permissions, which go through the inherited setter. Nothing else the source carries is
	 * copied, so anything beyond these fields stays behind.
	 */
	public ApiKey(ApiKeyWithSecret apiKeyWithSecret) {
		this.id = apiKeyWithSecret.getId();
		this.name = apiKeyWithSecret.getName();
		this.user = apiKeyWithSecret.getUser();
		this.validityDays = apiKeyWithSecret.getValidityDays();
		this.lastUsedDay = apiKeyWithSecret.getLastUsedDay();
		this.createdDay = apiKeyWithSecret.getCreatedDay();
		this.status = apiKeyWithSecret.getStatus();
		this.userId = apiKeyWithSecret.getUserId();
		this.setUserPermissions(apiKeyWithSecret.getUserPermissions());
	}
	
	/**
	 * The inherited clone's result is cast to ApiKey. The inherited clone must therefore return an
	 * instance of this runtime class, or the cast throws ClassCastException.
	 */
	public ApiKey clone() {
		return (ApiKey) super.clone();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Identifier getUser() {
		return user;
	}

	public void setUser(Identifier user) {
		this.user = user;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValidityDays() {
		return validityDays;
	}

	public void setValidityDays(int validityDays) {
		this.validityDays = validityDays;
	}

	public long getLastUsedDay() {
		return lastUsedDay;
	}

	public void setLastUsedDay(long lastUsedDay) {
		this.lastUsedDay = lastUsedDay;
	}

	public long getCreatedDay() {
		return createdDay;
	}

	public void setCreatedDay(long createdDay) {
		this.createdDay = createdDay;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
