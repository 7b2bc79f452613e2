/*
 * Five command constants; no behaviour is attached to them here.
 */
package com.selmevik.automate.utils.models.api.legalhold;

public enum Command {
    ACTIVATE, RELEASE, ARCHIVE, ISSUE_HOLD, RELEASE_HOLD
}
