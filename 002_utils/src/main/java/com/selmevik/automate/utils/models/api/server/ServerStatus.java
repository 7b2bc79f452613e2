/*
 * Server lifecycle states; Server.setStatus starts or clears its online-since time from these.
 */
package com.selmevik.automate.utils.models.api.server;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Server Status Type.
 */
public enum ServerStatus {
    @JsonProperty INITIALIZING,
    @JsonProperty INITIALIZED,
    @JsonProperty ERROR

    ;
}
