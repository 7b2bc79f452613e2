/*
 * Commands that can be issued for a processing job, from pausing, stopping and skipping to
 * archiving, resubmitting and switching metrics inclusion. Jackson writes each one as its constant
 * name.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public enum Command implements Serializable {
    @JsonProperty CANCEL,
    @JsonProperty STOP,
    @JsonProperty RESUME,
    @JsonProperty PAUSE,
    @JsonProperty HARD_PAUSE,
    @JsonProperty ABORT,
    @JsonProperty SKIP,
    @JsonProperty ARCHIVE,
    @JsonProperty METRICS_EXCLUDE,
    @JsonProperty METRICS_INCLUDE,
    @JsonProperty RESUBMIT_JOB
}
