/*
 * Stored collection template combining identity, descriptive fields, collection type, audit stamps
 * and ECC settings. It inherits permission data from UserPermissionModel, and its own fields are
 * plain mutable properties. Cloning delegates entirely to the superclass copy.
 */
package com.selmevik.automate.utils.models.api.collection;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.models.api.collection.ecc.LogStrategy;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class CollectionTemplate extends UserPermissionModel implements Serializable, Cloneable {

	@Schema(description="Collection Template ID", example="11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description="Collection Template Name", example="Sample Collection Template")
	private String name;

	@Schema(description="Collection Template Description", example="Sample description")
	private String description;

	@Schema(description="Collection Type")
	private CollectionType collectionType;

	/**
	 * Change and creation times are stored as epoch numbers in Long wrappers, so null means the
	 * time was never recorded.
	 */
	@Schema(description="Collection Template Last Changed Date (Epoch)", example="1641034800000")
	private Long lastStateChangedDate;

	@Schema(description="Collection Template Created By", example="jsmith@example.com")
	private String createdBy;

	@Schema(description="Collection Template Created Date (Epoch)", example="1641034800000")
	private Long createdDate;

	@Schema(description="Log Strategy")
	private LogStrategy logStrategy;

	/**
	 * The configuration ID is held as a string even though the schema example is numeric, while
	 * the profile ID uses UUID form.
	 */
	@Schema(description="ECC Configuration ID", example="1")
	private String eccConfigurationId;

	@Schema(description="ECC Profile ID", example="11111111-1111-1111-1111-111111111111")
	private String eccProfileId;
	
	/**
	 * Returns whatever super.clone() produces, cast to CollectionTemplate; no field is copied or
	 * replaced afterwards, so the depth of the copy is decided entirely by the superclass. Because
	 * no CloneNotSupportedException is caught here, the superclass clone cannot declare that
	 * checked exception.
	 */
	@Override
	public CollectionTemplate clone() {
		CollectionTemplate cloned = (CollectionTemplate)super.clone();
		
		return cloned;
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

	public CollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(CollectionType collectionType) {
		this.collectionType = collectionType;
	}

	public Long getLastStateChangedDate() {
		return lastStateChangedDate;
	}

	public void setLastStateChangedDate(Long lastStateChangedDate) {
		this.lastStateChangedDate = lastStateChangedDate;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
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
