package com.selmevik.automate.utils.models.api.notice;

/**
 * Notice HTML element IDs.
 */
public final class HtmlIdLocators {
    /**
     * Icon subtitle.
     */
    public static final String iconSubtitle = "userNoticeHeaderIconSubtitle";

    /**
     * Table spacer.
     */
    public static final String tableSpacer = "userNoticeTableSpacer";

    /**
     * Subject value.
     */
    public static final String subjectValue = "userNoticeSubjectValue";

    /**
     * Type label.
     */
    public static final String typeLabel = "userNoticeTypeLabel";

    /**
     * Sent date label.
     */
    public static final String sentDateLabel = "userNoticeSentLabel";

    /**
     * Sent date value.
     */
    public static final String sentDateValue = "userNoticeSentValue";

    /**
     * Recipient to label.
     */
    public static final String recipientToLabel = "userNoticeToLabel";

    /**
     * Recipient user icon container.
     */
    public static final String recipientUserIconContainer = "userNoticeRecipientUserIconContainer";

    /**
     * Recipient user icon.
     */
    public static final String recipientUserIcon = "userNoticeRecipientUserIcon";

    /**
     * Recipient name value.
     */
    public static final String recipientNameValue = "userNoticeRecipientNameValue";

    /**
     * Legal hold name label.
     */
    public static final String legalHoldNameLabel = "userNoticeLegalHoldNameLabel";

    /**
     * Legal hold name value.
     */
    public static final String legalHoldNameValue = "userNoticeLegalHoldNameValue";

    /**
     * Respond by date row.
     */
    public static final String respondByDateRow = "userNoticeRespondByRow";

    /**
     * Respond by date label.
     */
    public static final String respondByDateLabel = "userNoticeRespondByLabel";

    /**
     * Respond by date value.
     */
    public static final String respondByDateValue = "userNoticeRespondByValue";

    /**
     * Responded date row.
     */
    public static final String respondedDateRow = "userNoticeRespondedRow";

    /**
     * Responded date label.
     */
    public static final String respondedDateLabel = "userNoticeRespondedLabel";

    /**
     * Responded date value.
     */
    public static final String respondedDateValue = "userNoticeRespondedValue";

    /**
     * Last reminded date row.
     */
    public static final String lastRemindedDateRow = "userNoticeLastRemindedRow";

    /**
     * Last reminded date label.
     */
    public static final String lastRemindedDateLabel = "userNoticeLastRemindedLabel";

    /**
     * Last reminded date value.
     */
    public static final String lastRemindedDateValue = "userNoticeLastRemindedValue";

    /**
     * Escalated date row.
     */
    public static final String escalatedDateRow = "userNoticeEscalatedRow";

    /**
     * Escalated date label.
     */
    public static final String escalatedDateLabel = "userNoticeEscalatedLabel";

    /**
     * Escalated date value.
     */
    public static final String escalatedDateValue = "userNoticeEscalatedValue";

    /**
     * Message container.
     */
    public static final String messageContainer = "userNoticeMessageContainer";

    /**
     * Survey container.
     */
    public static final String surveyContainer = "userNoticeSurveyContainer";

    /**
     * Checkbox template.
     */
    public static final String checkboxTemplate = "checkboxTemplate";

    /**
     * Data upload template.
     */
    public static final String dataUploadTemplate = "dataUploadTemplate";

    /**
     * Comment display.
     */
    public static final String commentDisplay = "userNoticeCommentDisplay";

    /**
     * Comment container.
     */
    public static final String commentContainer = "userNoticeCommentContainer";

    /**
     * Comment class.
     */
    public static final String commentClass = "notice-comment__background";
}
