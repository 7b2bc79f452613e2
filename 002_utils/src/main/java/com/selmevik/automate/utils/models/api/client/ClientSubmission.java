/*
 * Carries a client's name, description, enabled flag, default pool and profile IDs, reference and
 * two rule maps. These are the same fields as Client apart from its id. Every accessor only stores
 * or returns its field, and nothing fills defaults or copies the maps, so a map passed to a setter
 * is held by reference.
 */
package com.selmevik.automate.utils.models.api.client;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ClientSubmission implements Serializable, Cloneable  {
	
	@Schema(description = "Client Name", example = "Project Lemon")
	private String name;
	
	@Schema(description = "Client Description", example = "This client has a description")
	private String description;
	
	/**
	 * Boxed, so an unset value is null rather than false, unlike a primitive boolean.
	 */
	@Schema(description = "Is Client Enabled?", example = "true")
	private Boolean enabled;
	
	/**
	 * Only an ID string is held; nothing here checks what it refers to.
	 */
	@Schema(description = "Default Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String defaultResourcePoolId;
	
	@Schema(description = "Default Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String defaultExecutionProfileId;
	
	@Schema(description = "Reference", example = "Internal reference")
	private String reference;
	
	/**
	 * Maps a parameter name to the list of values allowed for it; null when never set.
	 */
	@Schema(description = "Allowed Parameter Values", example = "\"{sample_param}\":[\"Value 1\",\"Value 2\"]")
	private Map<String, List<String>> allowedParameterValues;
	
	/**
	 * The Java escapes in the example give the JSON text {"Custodian":"\\w+"}, which a JSON parser
	 * turns into the value \w+.
	 */
	@Schema(description = "Required Metadata Headers", example = "{\"Custodian\":\"\\\\w+\"}")
	private Map<String, String> requiredMetadataHeaders;	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getDefaultResourcePoolId() {
		return defaultResourcePoolId;
	}

	public void setDefaultResourcePoolId(String defaultResourcePoolId) {
		this.defaultResourcePoolId = defaultResourcePoolId;
	}

	public String getDefaultExecutionProfileId() {
		return defaultExecutionProfileId;
	}

	public void setDefaultExecutionProfileId(String defaultExecutionProfileId) {
		this.defaultExecutionProfileId = defaultExecutionProfileId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public Map<String, List<String>> getAllowedParameterValues() {
		return allowedParameterValues;
	}

	public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
		this.allowedParameterValues = allowedParameterValues;
	}

	public Map<String, String> getRequiredMetadataHeaders() {
		return requiredMetadataHeaders;
	}

	public void setRequiredMetadataHeaders(Map<String, String> requiredMetadataHeaders) {
		this.requiredMetadataHeaders = requiredMetadataHeaders;
	}

}
