/*
 * Abstract base for collection details that Jackson reads polymorphically, using a type-name
 * property where the name ECC selects EccCollectionDetails.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({ @JsonSubTypes.Type(value = EccCollectionDetails.class, name = "ECC"), })
public abstract class CollectionDetails implements Cloneable
{

}
