/*
 * Describes a matter that belongs to a client through clientId. It carries its own defaults,
 * reference, job synchronization flag, parameter and metadata rule maps, and a lifetime dataset
 * count. clone gives the copy its own maps and lists, and normalizeRequiredMetadataHeaders swaps
 * the header map for one with no blank keys. setDefaults fills the name, description and enabled
 * flag when they are null.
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

public class Matter extends UserPermissionModel implements Serializable, Cloneable  {
	
	@Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;
	
	@Schema(description = "Matter Name", example = "Project Orange")
	private String name;
	
	/**
	 * Links the matter to its client by that client's id string.
	 */
	@Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
	private String clientId;	
	
	@Schema(description = "Matter Description", example = "This matter has a description")
	private String description;
	
	@Schema(description = "Is Matter Enabled?", example = "true")
	private Boolean enabled;
	
	@Schema(description = "Default Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String defaultResourcePoolId;
	
	@Schema(description = "Default Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String defaultExecutionProfileId;
	
	@Schema(description = "Reference", example = "Internal reference")
	private String reference;
	
	/**
	 * Boxed, and setDefaults does not touch it, so an unset value stays null.
	 */
	@Schema(description = "Are Jobs Synchronized on Matter?", example = "false")
	private Boolean synchronizeJobs;
	
	@Schema(description = "Allowed Parameter Values", example = "{\"{sample_param}\":[\"Value 1\",\"Value 2\"]}")
	private Map<String, List<String>> allowedParameterValues;
	
	@Schema(description = "Required Metadata Headers", example = "{\"Custodian\":\"\\\\w+\"}")
	private Map<String, String> requiredMetadataHeaders;
	
	/**
	 * An int, so it starts at 0, and only setDatasetCounter changes it here.
	 */
	@Schema(description = "Lifetime Datasets Count", example = "5")
	private int datasetCounter; // Lifetime number of datasets in this matter
	
	/**
	 * Gives the copy a new TreeMap of new lists and, when present, a new header map. All other
	 * fields come from the inherited clone as they are.
	 */
	public Matter clone() {
		Matter clonedObject = (Matter) super.clone();
		
		// Assigned before the null check, so a null map becomes an empty, key-sorted TreeMap in
		// the copy.
		clonedObject.allowedParameterValues = new TreeMap<String, List<String>>();
		if (this.allowedParameterValues != null) {
			for (String allowedParameterName : allowedParameterValues.keySet()) {
				List<String> allowedValues = allowedParameterValues.get(allowedParameterName);
				List<String> clonedAllowedValues = new ArrayList<String>();
				// addAll throws NullPointerException if any list value in the map is null.
				clonedAllowedValues.addAll(allowedValues);
				clonedObject.allowedParameterValues.put(allowedParameterName, clonedAllowedValues);
			}
		}
		
		// A null header map stays as the inherited clone left it.
		if (this.requiredMetadataHeaders != null) {
			clonedObject.requiredMetadataHeaders = new HashMap<String, String>(this.requiredMetadataHeaders);
		}

		return clonedObject;
	}
	
	/**
	 * Always installs a new HashMap, even when the current map is null. Afterwards the field is
	 * non-null, and the previous map object is left unmodified. Keys are stored exactly as given,
	 * because trim only decides whether a key counts as blank.
	 */
	public void normalizeRequiredMetadataHeaders() {
		Map<String, String> normalizedMap = new HashMap<String, String>();
		if (this.requiredMetadataHeaders != null) {
			for (String key : this.requiredMetadataHeaders.keySet()) {
				// Example: {"":"a", "  ":"b", " Custodian ":"\\w+"} keeps only " Custodian " with
				// its value. A null key throws NullPointerException at trim.
				if (key.trim().length() > 0) {
					normalizedMap.put(key, this.requiredMetadataHeaders.get(key));
				}
			}
		}
		this.setRequiredMetadataHeaders(normalizedMap);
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
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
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

	public Boolean getSynchronizeJobs() {
		return synchronizeJobs;
	}

	public void setSynchronizeJobs(Boolean synchronizeJobs) {
		this.synchronizeJobs = synchronizeJobs;
	}

	public Map<String, List<String>> getAllowedParameterValues() {
		return allowedParameterValues;
	}

	public void setAllowedParameterValues(Map<String, List<String>> allowedParameterValues) {
		this.allowedParameterValues = allowedParameterValues;
	}

	public int getDatasetCounter() {
		return datasetCounter;
	}

	public void setDatasetCounter(int datasetCounter) {
		this.datasetCounter = datasetCounter;
	}

	public Map<String, String> getRequiredMetadataHeaders() {
		return requiredMetadataHeaders;
	}

	public void setRequiredMetadataHeaders(Map<String, String> requiredMetadataHeaders) {
		this.requiredMetadataHeaders = requiredMetadataHeaders;
	}

	/**
	 * With id "m1", a null name becomes "Matter m1". synchronizeJobs, the maps and datasetCounter
	 * are left as they are.
	 */
	public void setDefaults() {
		if (this.getName() == null) {
			this.setName("Matter " + this.getId());
		}
		if (this.getDescription() == null) {
			this.setDescription("");
		}
		if (this.getEnabled() == null) {
			this.setEnabled(false);
		}
	}
	
}
