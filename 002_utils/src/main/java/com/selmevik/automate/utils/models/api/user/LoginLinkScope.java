package com.selmevik.automate.utils.models.api.user;

/**
 * What a login link gives access to.
 */
public enum LoginLinkScope {

    LEGAL_HOLD
}
