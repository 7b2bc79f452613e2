package com.selmevik.automate.utils.models.api.user;

/**
 * State of a user account.
 */
public enum UserAccountState {

    ACTIVE,
    DELETED
}
