package com.selmevik.automate.utils.models.api.server;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Maintenance states of a server, from none through entering to under maintenance.
 */
public enum MaintenanceStatus {
    @JsonProperty NONE,
    @JsonProperty ENTERING_MAINTENANCE,
    @JsonProperty UNDER_MAINTENANCE

    ;
}
