/*
 * Carries a client pool's name, description, client ID set and the two rule maps, the same fields
 * ClientPool has apart from its id. Every accessor only stores or returns its field.
 */
package com.selmevik.automate.utils.models.api.client;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClientPoolSubmission implements Serializable, Cloneable {
	
	@Schema(description = "Client Pool Name", example = "Category A Clients")
	private String name;
	
	@Schema(description = "Client Pool Description", example = "This client pool is for clients of category A")
	private String description;
	
	/**
	 * Null until set; nothing here defaults it, unlike ClientPool.setDefaults.
	 */
	@Schema(description = "Client IDs")
	private Set<String> clientIds;
	
	@Schema(description = "Allowed Parameter Values", example = "\"{sample_param}\":[\"Value 1\",\"Value 2\"]")
	private Map<String, List<String>> allowedParameterValues;
	
	/**
	 * The example's Java escapes yield the JSON text {"Custodian":"\\w+"}, which a JSON parser
	 * reads as the value \w+.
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

	public Set<String> getClientIds() {
		return clientIds;
	}

	public void setClientIds(Set<String> clientIds) {
		this.clientIds = clientIds;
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
