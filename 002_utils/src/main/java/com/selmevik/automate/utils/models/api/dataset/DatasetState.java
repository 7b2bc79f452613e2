package com.selmevik.automate.utils.models.api.dataset;

/**
 * State of a dataset. Declaration order fixes each ordinal.
 */
public enum DatasetState {

    DRAFT,
    ACTIVE_COLLECTION,
    FINALIZED,
    HIDDEN,
    ARCHIVED,
    EXPIRED,
    DELETED
}
