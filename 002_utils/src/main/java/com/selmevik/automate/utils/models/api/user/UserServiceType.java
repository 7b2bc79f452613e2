package com.selmevik.automate.utils.models.api.user;

/**
 * Kind of user service.
 */
public enum UserServiceType {

    INTERNAL,
    MANAGED,
    LDAP,
    MICROSOFT,
    OIDC,
    UMS
}
