/*
 * Pairs a version string with a set of T models; getModels returns the stored set itself, so
 * changing that set changes this object.
 */
package com.selmevik.automate.utils.api.internal.configuration;

import java.io.Serializable;
import java.util.Set;

public class VersionedModel<T> implements Serializable {
	private String version;
	private Set<T> models;
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public Set<T> getModels() {
		return models;
	}
	public void setModels(Set<T> models) {
		this.models = models;
	}
}
