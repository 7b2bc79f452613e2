/*
 * Declares three authentication kinds as enum constants: UMS, LDAP and INTERNAL.
 */
package com.selmevik.scheduler.security;

public enum AuthType {
    UMS,
    LDAP,
    INTERNAL
}
