/*
 * Describes a client: its identity, an enabled flag, default resource pool and execution profile
 * IDs, a reference, and two maps of parameter and metadata rules. clone gives the copy its own
 * maps and lists, so editing them leaves the original's alone. setDefaults fills the name,
 * description and enabled flag only when they are null.
 */
package com.selmevik.automate.utils.models.api.client;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Client extends UserPermissionModel implements Serializable, Cloneable  {
	
	@Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;
	
	@Schema(description = "Client Name", example = "Project Lemon")
	private String name;
	
	@Schema(description = "Client Description", example = "This client has a description")
	private String description;
	
	/**
	 * Boxed so it can be null; setDefaults turns a null into false.
	 */
	@Schema(description = "Is Client Enabled?", example = "true")
	private Boolean enabled;
	
	@Schema(description = "Default Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String defaultResourcePoolId;
	
	@Schema(description = "Default Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String defaultExecutionProfileId;
	
	@Schema(description = "Reference", example = "Internal reference")
	private String reference;
	
	/**
	 * Maps a parameter name to the list of values allowed for it.
	 */
	@Schema(description = "Allowed Parameter Values", example = "\"{sample_param}\":[\"Value 1\",\"Value 2\"]")
	private Map<String, List<String>> allowedParameterValues;
	
	/**
	 * The Java escapes in the example make it the JSON text {"Custodian":"\\w+"}, whose value a
	 * JSON reader yields as \w+.
	 */
	@Schema(description = "Required Metadata Headers", example = "{\"Custodian\":\"\\\\w+\"}")
	private Map<String, String> requiredMetadataHeaders;	
	
	/**
	 * Starts from the inherited clone, then swaps in new collections for the two maps. Strings
	 * inside them stay shared, and the other fields are whatever the inherited clone produced.
	 */
	public Client clone() {
		Client clonedObject = (Client) super.clone();
		
		// Assigned before the null check, so a null map in the original becomes an empty map in
		// the copy. The TreeMap also sorts the keys, whatever map type the original used.
		clonedObject.allowedParameterValues = new TreeMap<String, List<String>>();
		if (this.allowedParameterValues != null) {
			for (String allowedParameterName : allowedParameterValues.keySet()) {
				List<String> allowedValues = allowedParameterValues.get(allowedParameterName);
				List<String> clonedAllowedValues = new ArrayList<String>();
				// Each list must be non-null, since addAll throws NullPointerException on a null
				// collection.
				clonedAllowedValues.addAll(allowedValues);
				clonedObject.allowedParameterValues.put(allowedParameterName, clonedAllowedValues);
			}
		}
		
		// Copied into a new HashMap only when non-null. Otherwise the copy keeps whatever the
		// inherited clone gave this field.
		if (this.requiredMetadataHeaders != null) {
			clonedObject.requiredMetadataHeaders = new HashMap<String, String>(this.requiredMetadataHeaders);
		}

		return clonedObject;
	}

	public Boolean getEnabled() {		
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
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

	/**
	 * Fills only null fields and keeps set ones. With id "abc" a null name becomes "Client abc",
	 * and with a null id it becomes "Client null". The IDs, reference and maps are not touched.
	 */
	public void setDefaults() {
		if (this.getName() == null) {
			this.setName("Client " + this.getId());
		}
		if (this.getDescription() == null) {
			this.setDescription("");
		}
		if (this.getEnabled() == null) {
			this.setEnabled(false);
		}
	}
	
}
