package com.selmevik.automate.utils.models.internal.logging.history;

/**
 * Kind of object whose versions are kept in the history.
 */
public enum HistoryComponentType {

    WORKFLOW,
    WORKFLOW_DYNAMIC_UPDATE,
    FILE
}
