/*
 * The kinds of collection, as plain constants with no fields or behavior.
 */
package com.selmevik.automate.utils.utils.ecc.responses;

public enum CollectionType {
    SIMPLE,
    COLLECT_RELOCATE,
    DEPLOY_LAUNCH,
    DEPLOY_COLLECT_RELOCATE,
    DEPLOY_LAUNCH_COLLECT_RELOCATE,
    CUSTOM_TWO,
    CUSTOM_THREE,
    CUSTOM_FOUR
}
