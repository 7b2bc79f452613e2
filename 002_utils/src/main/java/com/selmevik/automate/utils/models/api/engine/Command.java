package com.selmevik.automate.utils.models.api.engine;

/**
 * Commands sent to an engine. Serialized by constant name.
 */
public enum Command {

    RUN_BOOTSTRAPPED_JOB,
    PAUSE,
    HARD_PAUSE,
    SKIP,
    STOP,
    ABORT,
    CANCEL,
    ARCHIVE,
    RESUBMIT_JOB,
    SLEEP,
    SHUTDOWN
}
