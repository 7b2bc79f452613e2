package com.selmevik.automate.utils.models.api.smtp;

/**
 * State of a queued email.
 */
public enum EmailState {

    PENDING,
    SENT,
    ERROR,
    PURGED
}
