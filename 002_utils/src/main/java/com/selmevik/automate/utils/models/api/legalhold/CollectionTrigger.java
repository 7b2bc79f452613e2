/*
 * Trigger kinds; ON_RESPONSE ties collection to notice survey answers.
 */
package com.selmevik.automate.utils.models.api.legalhold;

public enum CollectionTrigger {
    ON_HOLD, ON_RESPONSE;
}
