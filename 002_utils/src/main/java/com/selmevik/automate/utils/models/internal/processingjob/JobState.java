/*
 * Lists the four job states, each marked @JsonProperty for Jackson serialization.
 */
package com.selmevik.automate.utils.models.internal.processingjob;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum JobState {
    @JsonProperty BACKLOG, @JsonProperty RUNNING, @JsonProperty FINISHED, @JsonProperty ARCHIVED
}
