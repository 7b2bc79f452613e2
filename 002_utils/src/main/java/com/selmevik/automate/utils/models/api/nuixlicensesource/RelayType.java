/*
 * Relay options for a license source, written by Jackson under each constant's name.
 */
package com.selmevik.automate.utils.models.api.nuixlicensesource;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RelayType {
    @JsonProperty NONE,
    @JsonProperty RELAY_CLS_AUTH,
    @JsonProperty RELAY_NMS_AUTH
}
