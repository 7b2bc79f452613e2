package com.selmevik.automate.utils.models.api.legalhold;

/**
 * Survey Notices Trigger Enum
 */
public enum SurveyNoticesTrigger {
    /**
     * Read from LegalHoldSubmission.surveyNoticesTrigger. Null there means neither value was
     * chosen.
     */
    ON_HOLD,
    ON_HOLD_RESPONSE;
}
