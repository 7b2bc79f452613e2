/*
 * A single collection type constant, BY_PATH, serialized under its own name.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EccCollectionType
{
	@JsonProperty
	BY_PATH;
}
