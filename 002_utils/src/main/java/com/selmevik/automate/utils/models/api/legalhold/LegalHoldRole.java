/*
 * Roles a user can hold in a legal hold: administrator or custodian.
 */
package com.selmevik.automate.utils.models.api.legalhold;

public enum LegalHoldRole {
    ADMINISTRATOR,
    CUSTODIAN;
}
