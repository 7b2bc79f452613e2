/*
 * Two target type constants, COMPUTERS and USERS, each serialized under its name.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EccCollectionTargetType
{
	@JsonProperty
	COMPUTERS,
	@JsonProperty
	USERS;
}
