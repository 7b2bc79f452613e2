package com.selmevik.automate.utils.models.api.engine;

/**
 * Role of an engine in a job: the main engine, or a remote worker agent.
 */
public enum EngineRole {

    MAIN,
    REMOTE
}
