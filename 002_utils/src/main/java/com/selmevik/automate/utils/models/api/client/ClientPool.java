/*
 * A named group of client IDs that carries the same parameter-value and metadata-header maps as a
 * client. clone gives the copy its own maps, lists and ID set. setDefaults fills the name,
 * description and ID set when they are null.
 */
package com.selmevik.automate.utils.models.api.client;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ClientPool extends UserPermissionModel implements Serializable, Cloneable {
	
	@Schema(description = "Client Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;
	
	@Schema(description = "Client Pool Name", example = "Category A Clients")
	private String name;
	
	@Schema(description = "Client Pool Description", example = "This client pool is for clients of category A")
	private String description;
	
	/**
	 * A set, so each client ID appears at most once. setDefaults replaces null with an empty
	 * HashSet.
	 */
	@Schema(description = "Client IDs")
	private Set<String> clientIds;
	
	@Schema(description = "Allowed Parameter Values", example = "\"{sample_param}\":[\"Value 1\",\"Value 2\"]")
	private Map<String, List<String>> allowedParameterValues;
	
	@Schema(description = "Required Metadata Headers", example = "{\"Custodian\":\"\\\\w+\"}")
	private Map<String, String> requiredMetadataHeaders;	
	
	/**
	 * Copies down to the collections: every map, list and the set are new, while the strings
	 * inside are shared.
	 */
	public ClientPool clone() {
		ClientPool clonedObject = (ClientPool) super.clone();
		
		// Assigned before the null check, so a null map becomes an empty, key-sorted TreeMap in
		// the copy. Every list value must be non-null, or addAll throws NullPointerException.
		clonedObject.allowedParameterValues = new TreeMap<String, List<String>>();
		if (this.allowedParameterValues != null) {
			for (String allowedParameterName : allowedParameterValues.keySet()) {
				List<String> allowedValues = allowedParameterValues.get(allowedParameterName);
				List<String> clonedAllowedValues = new ArrayList<String>();
				clonedAllowedValues.addAll(allowedValues);
				clonedObject.allowedParameterValues.put(allowedParameterName, clonedAllowedValues);
			}
		}
		
		// Only replaced when non-null; a null map keeps whatever the inherited clone put in this
		// field.
		if (this.requiredMetadataHeaders != null) {
			clonedObject.requiredMetadataHeaders = new HashMap<String, String>(this.requiredMetadataHeaders);
		}

		// As with allowedParameterValues, a null set becomes an empty HashSet in the copy, not
		// null.
		clonedObject.clientIds = new HashSet<String>();
		if (this.clientIds != null) {
			clonedObject.clientIds.addAll(this.clientIds);
		}
		
		return clonedObject;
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

	public Set<String> getClientIds() {
		return clientIds;
	}

	public void setClientIds(Set<String> clientIds) {
		this.clientIds = clientIds;
	}
	
	/**
	 * Prints the name only, so a null name gives "Client Pool null".
	 */
	public String toString() {
		return "Client Pool " + this.name;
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
	 * With id "p1", a null name becomes "Client Pool p1". Fields already set are kept, and the
	 * maps are left as they are.
	 */
	public void setDefaults() {
		if (this.getName() == null) {
			this.setName("Client Pool " + this.getId());
		}
		if (this.getDescription() == null) {
			this.setDescription("");
		}
		if (this.getClientIds() == null) {
			this.setClientIds(new HashSet<String>());
		}
	}
	
}
