/*
 * Lists the agent deployment methods; Jackson maps the constant by name.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EccRemoteAgentDeploymentMethod {
  @JsonProperty CMD
}
