/*
 * Three log handling choices, serialised by constant name through Jackson.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum LogStrategy {
  @JsonProperty DELETE, @JsonProperty MOVE, @JsonProperty INCLUDE
}
