package com.selmevik.automate.utils.models.api.purview;

/**
 * Whether a review set is created or an existing one is used.
 */
public enum ReviewSetOptionMode {

    CREATE_NEW,
    USE_EXISTING
}
