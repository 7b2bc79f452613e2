/*
 * Fixed set of permission flags; the JsonProperty annotation on each constant makes Jackson read
 * and write it by its constant name.
 */
package com.selmevik.automate.utils.api.internal.permission;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Permission { 
	@JsonProperty
	VIEW,
	@JsonProperty
	VIEW_NON_RECURSIVE,
	@JsonProperty
	VIEW_CONFIDENTIAL,
	@JsonProperty
	VIEW_SENSITIVE,
	@JsonProperty
	MODIFY,
	@JsonProperty
	MODIFY_CHILDREN,
	@JsonProperty
	CREATE,
	@JsonProperty
	SUBMIT_JOB,
	@JsonProperty
	EXCLUDE_METRICS,
	@JsonProperty
	DOWNLOAD_LOGS,
	@JsonProperty
	MANAGE,
	@JsonProperty
	RESPOND
}
