package com.selmevik.automate.utils.models.api.user;

/**
 * Where a user account comes from.
 */
public enum UserAccountPlatform {

    INTERNAL,
    MANAGED,
    LDAP,
    AZURE_AD,
    UMS
}
