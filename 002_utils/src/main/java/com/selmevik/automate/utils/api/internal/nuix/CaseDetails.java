/*
 * Serializable bean describing a case by name, GUID, investigator, three timestamps, a version
 * string and a map of named Long volumes. Each field is read and written through a plain accessor,
 * with no checks or derived values.
 */
package com.selmevik.automate.utils.api.internal.nuix;

import java.io.Serializable;
import java.util.Map;

public class CaseDetails implements Serializable, Cloneable{
	private String name;
	private String guid;
	/**
	 * Timestamps are boxed Longs, so an unknown time stays null instead of defaulting to zero.
	 */
	private Long createdEpoch;
	private String investigator;
	private Long lastOpenedEpoch;
	private Long lastModifiedEpoch;
	
	private String nuixVersion;
	
	/**
	 * The getter and setter pass this same map instance through without copying, so outside edits
	 * change these case details.
	 */
	private Map<String, Long> volumes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getCreatedEpoch() {
		return createdEpoch;
	}

	public void setCreatedEpoch(Long createdEpoch) {
		this.createdEpoch = createdEpoch;
	}

	public String getInvestigator() {
		return investigator;
	}

	public void setInvestigator(String investigator) {
		this.investigator = investigator;
	}

	public Long getLastOpenedEpoch() {
		return lastOpenedEpoch;
	}

	public void setLastOpenedEpoch(Long lastOpenedEpoch) {
		this.lastOpenedEpoch = lastOpenedEpoch;
	}
	
	public Long getLastModifiedEpoch() {
		return lastModifiedEpoch;
	}

	public void setLastModifiedEpoch(Long lastModifiedEpoch) {
		this.lastModifiedEpoch = lastModifiedEpoch;
	}

	public Map<String, Long> getVolumes() {
		return volumes;
	}

	public void setVolumes(Map<String, Long> volumes) {
		this.volumes = volumes;
	}

	public String getNuixVersion() {
		return nuixVersion;
	}

	public void setNuixVersion(String nuixVersion) {
		this.nuixVersion = nuixVersion;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

}
