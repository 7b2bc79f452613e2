/*
 * Serializable holder for one dataset's name, base path, per-file metadata and hashes, metadata
 * field names, custodian and MetadataAssignMode; it has only field accessors and a toString for
 * logs.
 */
package com.selmevik.automate.utils.workflow;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DatasetMetadata implements Serializable {
	
	private String name;
	private String basePath;
	/**
	 * Maps each String key to a List of values; the getter and setter hand over the same map
	 * instance with no copying, so callers share it.
	 */
	private Map<String, List<String>> filesMetadata;
	/**
	 * Two-level map in which each outer String key has its own String-to-String map.
	 */
	private Map<String, Map<String,String>> filesHashes;
	private List<String> metadataFieldNames;
	private String datasetCustodian;
	private MetadataAssignMode metadataAssignMode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public Map<String, List<String>> getFilesMetadata() {
		return filesMetadata;
	}

	public void setFilesMetadata(Map<String, List<String>> filesMetadata) {
		this.filesMetadata = filesMetadata;
	}

	public List<String> getMetadataFieldNames() {
		return metadataFieldNames;
	}

	public void setMetadataFieldNames(List<String> metadataFieldNames) {
		this.metadataFieldNames = metadataFieldNames;
	}

	public Map<String, Map<String, String>> getFilesHashes() {
		return filesHashes;
	}

	public void setFilesHashes(Map<String, Map<String, String>> filesHashes) {
		this.filesHashes = filesHashes;
	}
	
	public String getDatasetCustodian() {
		return datasetCustodian;
	}

	public void setDatasetCustodian(String datasetCustodian) {
		this.datasetCustodian = datasetCustodian;
	}
	
	public MetadataAssignMode getMetadataAssignMode() {
		return metadataAssignMode;
	}
	
	public void setMetadataAssignMode(MetadataAssignMode modes) {
		this.metadataAssignMode = modes;
	}

	@Override
	public String toString() {
		// Prints name, base path, both maps and the field names, but leaves out datasetCustodian
		// and metadataAssignMode.
		return "DataSetMetadata{" + "name='" + name + '\'' + ", basePath='" + basePath + '\''
				+ ", filesMetadata=" + filesMetadata + ", filesHashes=" + filesHashes
				+ ", metadataFieldNames=" + metadataFieldNames + '}';
	}

}
