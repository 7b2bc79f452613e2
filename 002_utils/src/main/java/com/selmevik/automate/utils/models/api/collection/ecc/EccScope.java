/*
 * Scope choices AD, ECC or both, serialised by constant name.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EccScope {
  @JsonProperty AD, @JsonProperty ECC, @JsonProperty AD_ECC
}
