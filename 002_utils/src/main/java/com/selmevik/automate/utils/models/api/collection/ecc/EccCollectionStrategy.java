/*
 * Two collection strategy constants, each serialized by Jackson under its own name.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EccCollectionStrategy
{
	@JsonProperty
	CONFIGURATION_PREDEFINED,
	@JsonProperty
	CONFIGURATION_CUSTOM;
}
