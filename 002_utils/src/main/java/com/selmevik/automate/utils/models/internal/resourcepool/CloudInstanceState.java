package com.selmevik.automate.utils.models.internal.resourcepool;

/**
 * State of a cloud instance, as the pool worker sees it.
 */
public enum CloudInstanceState {

    PENDING,
    RUNNING,
    STOPPED,
    TERMINATED,
    OTHER
}
