/*
 * Three custodian states, declared in order DRAFT, ON_HOLD, RELEASED.
 */
package com.selmevik.automate.utils.models.api.legalhold;

public enum CustodianState {
    DRAFT, ON_HOLD, RELEASED;
}
