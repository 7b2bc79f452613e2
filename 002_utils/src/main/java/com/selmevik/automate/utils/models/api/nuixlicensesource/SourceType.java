/*
 * Kinds of license source, including NONE, written by Jackson under each constant's name.
 */
package com.selmevik.automate.utils.models.api.nuixlicensesource;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SourceType {
    @JsonProperty NMS,
    @JsonProperty CLS,
    @JsonProperty DONGLE,
    @JsonProperty NONE
}
