/*
 * Kinds of collection; Jackson reads and writes each constant by its name.
 */
package com.selmevik.automate.utils.models.api.collection;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Collection Types
 */
public enum CollectionType {
	
	@JsonProperty
	ECC, 
	
	PURVIEW
}
