/*
 * Two constants, QUEUED and SCHEDULED, with no fields or methods.
 */
package com.selmevik.automate.utils.models.api.schedule;

public enum SubmissionMechanism
{
    QUEUED,
    SCHEDULED
}
