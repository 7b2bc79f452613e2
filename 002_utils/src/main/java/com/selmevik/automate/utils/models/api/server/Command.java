package com.selmevik.automate.utils.models.api.server;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Commands that move a server into or out of maintenance.
 */
public enum Command {
    @JsonProperty ENTER_MAINTENANCE,
    @JsonProperty EXIT_MAINTENANCE

    ;
}
