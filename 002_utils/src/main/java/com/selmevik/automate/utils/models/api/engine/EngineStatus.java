/*
 * Lists the states an engine reports, from NOT_INITIALIZED through RUNNING to FINISHED.
 */
package com.selmevik.automate.utils.models.api.engine;

/**
 * Status of an engine.
 */
public enum EngineStatus {

    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZED,
    STANDBY,
    PENDING,
    RUNNING,
    WARNING,
    ERROR,
    FINISHED
}
