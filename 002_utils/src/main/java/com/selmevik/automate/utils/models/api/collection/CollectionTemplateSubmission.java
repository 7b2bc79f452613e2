/*
 * Request model for creating or editing a collection template, carrying only caller-supplied
 * settings. The identifier, creator and timestamps found on CollectionTemplate are absent here.
 * Unlike CollectionSubmission, it is not Cloneable.
 */
package com.selmevik.automate.utils.models.api.collection;

import com.selmevik.automate.utils.models.api.collection.ecc.LogStrategy;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Represents a Collection Template submission.
 */
public class CollectionTemplateSubmission implements Serializable {

	@Schema(description="Collection Template Name", example="Sample Collection Template")
	private String name;

	@Schema(description="Collection Template Description", example="Sample description")
	private String description;

	@Schema(description="Collection Type")
	private CollectionType collectionType;

	/**
	 * These three ECC settings use the same types as the matching CollectionTemplate fields, so
	 * values can be carried across without conversion.
	 */
	@Schema(description="Log Strategy")
	private LogStrategy logStrategy;

	/**
	 * The configuration ID is a string whose schema example is numeric; the setter stores it as
	 * given, without parsing.
	 */
	@Schema(description="ECC Configuration ID", example="1")
	private String eccConfigurationId;

	@Schema(description="ECC Profile ID", example="11111111-1111-1111-1111-111111111111")
	private String eccProfileId;
	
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
	
	public CollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(CollectionType collectionType) {
		this.collectionType = collectionType;
	}

	public LogStrategy getLogStrategy() {
		return logStrategy;
	}

	public void setLogStrategy(LogStrategy logStrategy) {
		this.logStrategy = logStrategy;
	}

	public String getEccConfigurationId() {
		return eccConfigurationId;
	}

	public void setEccConfigurationId(String eccConfigurationId) {
		this.eccConfigurationId = eccConfigurationId;
	}

	public String getEccProfileId() {
		return eccProfileId;
	}

	public void setEccProfileId(String eccProfileId) {
		this.eccProfileId = eccProfileId;
	}
}
