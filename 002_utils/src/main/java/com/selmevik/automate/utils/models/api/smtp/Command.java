package com.selmevik.automate.utils.models.api.smtp;

/**
 * Commands for an SMTP server.
 */
public enum Command {

    SEND_TEST_EMAIL,
    FLUSH_QUEUE,
    PURGE_FAILED
}
