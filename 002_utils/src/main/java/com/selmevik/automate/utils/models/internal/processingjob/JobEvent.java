package com.selmevik.automate.utils.models.internal.processingjob;

/**
 * Job events that can trigger a schedule or a notification.
 */
public enum JobEvent {

    JOB_QUEUED,
    JOB_STARTED,
    JOB_MODIFIED,
    JOB_PAUSED,
    JOB_STOPPED,
    JOB_CANCELED,
    JOB_INFO,
    JOB_WARNING,
    JOB_WARNING_RESOLVED,
    JOB_SOFT_ERROR,
    JOB_ERROR,
    JOB_FINISHED_SUCCESSFULLY,
    JOB_FINISHED_WITH_WARNINGS,
    JOB_FINISHED_WITH_SOFT_ERRORS,
    TRIGGER_TEST
}
