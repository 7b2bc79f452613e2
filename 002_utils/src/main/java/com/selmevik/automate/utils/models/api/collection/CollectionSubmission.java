/*
 * Mutable request model with the naming, typing and ownership fields common to creating any
 * collection, each documented for Swagger and exposed through unchecked getters and setters.
 * EccCollectionSubmission extends it with ECC-specific settings.
 */
package com.selmevik.automate.utils.models.api.collection;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Represents a Collection submission.
 */
public class CollectionSubmission implements Serializable, Cloneable {

	@Schema(description="Collection Name", example="Sample Collection")
	private String name;

	@Schema(description="Collection Description", example="Sample description")
	private String description;

	/**
	 * Takes one of the CollectionType constants, ECC or PURVIEW; a null value stays null, since
	 * nothing here supplies a default.
	 */
	@Schema(description="Collection Type")
	private CollectionType collectionType;

	/**
	 * Matter and data repository are referenced only by identifier strings, shown in UUID form in
	 * the schema; nothing here checks the format.
	 */
	@Schema(description="Matter ID", example="11111111-1111-1111-1111-111111111111")
	private String matterId;

	@Schema(description="Data Repository ID", example="11111111-1111-1111-1111-111111111111")
	private String dataRepositoryId;
	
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

	public String getMatterId() {
		return matterId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	public String getDataRepositoryId() {
		return dataRepositoryId;
	}

	public void setDataRepositoryId(String dataRepositoryId) {
		this.dataRepositoryId = dataRepositoryId;
	}
}
