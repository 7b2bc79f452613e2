/*
 * Request body carrying the fields used to create or update a matter, held as plain mutable
 * properties with Swagger schema metadata for the API docs. Each getter returns the stored value
 * itself, and each setter replaces it without checks, so any validation or defaulting happens
 * wherever the object is consumed.
 */
package com.selmevik.automate.utils.models.api.client;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MatterSubmission implements Serializable, Cloneable {

	@Schema(description="Matter Name", example="Project Lemon")
	private String name;

	@Schema(description="Client ID", example="11111111-1111-1111-1111-111111111111")
	private String clientId;

	@Schema(description="Matter Description", example="This matter has a description")
	private String description;
	
	/**
	 * A Boolean wrapper rather than a primitive, so a submission can leave it null, which is
	 * distinct from an explicit false; the same holds for synchronizeJobs.
	 */
	@Schema(description="Is Matter Enabled?", example="true")
	private Boolean enabled;
	
	@Schema(description="Default Resource Pool ID", example="11111111-1111-1111-1111-111111111111")
	private String defaultResourcePoolId;

	@Schema(description="Default Execution Profile ID", example="11111111-1111-1111-1111-111111111111")
	private String defaultExecutionProfileId;
	
	@Schema(description="Reference", example="Internal reference")
	private String reference;
	
	@Schema(description="Are Jobs Synchronized on Matter?", example="false")
	private Boolean synchronizeJobs;

	/**
	 * Maps each parameter name to the list of values it may take, for example the key
	 * {sample_param} with the two values "Value 1" and "Value 2".
	 */
	@Schema(description="Allowed Parameter Values", example="{\"{sample_param}\":[\"Value 1\",\"Value 2\"]}")
	private Map<String, List<String>> allowedParameterValues;
	
	/**
	 * Maps a metadata header name to a pattern string; the schema example pairs Custodian with a
	 * word-character regular expression.
	 */
	@Schema(description="Required Metadata Headers", example="{\"Custodian\":\"\\\\w+\"}")
	private Map<String, String> requiredMetadataHeaders;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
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

	public Boolean getSynchronizeJobs() {
		return synchronizeJobs;
	}

	public void setSynchronizeJobs(Boolean synchronizeJobs) {
		this.synchronizeJobs = synchronizeJobs;
	}

	/**
	 * Returns the map itself rather than a copy, so changes made through the result alter this
	 * submission; the same applies to the setter and to requiredMetadataHeaders.
	 */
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
