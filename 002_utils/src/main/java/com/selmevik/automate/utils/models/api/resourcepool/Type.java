package com.selmevik.automate.utils.models.api.resourcepool;

/**
 * Kind of resource pool: local engines, or engines on AWS or Azure instances.
 */
public enum Type {

    LOCAL,
    AWS,
    AZURE
}
