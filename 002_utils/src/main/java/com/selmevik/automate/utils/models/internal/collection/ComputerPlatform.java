/*
 * The two possible platform values of a ComputerModel are LDAP and ECC.
 */
package com.selmevik.automate.utils.models.internal.collection;

public enum ComputerPlatform {
    LDAP, ECC
}
