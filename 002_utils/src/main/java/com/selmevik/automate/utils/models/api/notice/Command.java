/*
 * Six command constants; their declared order fixes each one's ordinal.
 */
package com.selmevik.automate.utils.models.api.notice;

/**
 * Command Enum
 */
public enum Command {
    ENABLE,
    DISABLE,
    DISABLE_COMMENTS,
    ENABLE_COMMENTS,
    CREATE_DATASET,
    RESET_SUBMISSION
}
