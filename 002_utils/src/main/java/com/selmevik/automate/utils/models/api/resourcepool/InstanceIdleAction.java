package com.selmevik.automate.utils.models.api.resourcepool;

/**
 * What is done with a cloud instance that is idle.
 */
public enum InstanceIdleAction {

    STOP,
    TERMINATE
}
