/*
 * Names the kinds of user work that utilization records such as Activity and ActivityDetails tag
 * with a type.
 */
package com.selmevik.automate.utils.utilization;

public enum ActivityType {
    WORKFLOW_DESIGN,
    JOB_SETUP,
    JOB_MONITORING,
    DATA_UPLOAD,
    DATA_COLLECTION,
    COLLECTION_SETUP,
    LEGAL_HOLD_SETUP,
    LEGAL_HOLD_ISSUED,
    LEGAL_HOLD_NOTICE_SENT,
    LEGAL_HOLD_UPLOAD
}
