package com.selmevik.automate.utils.models.api.notificationrule;

import java.io.Serializable;

/**
 * Schema of an email notification rule as submitted (documentation only).
 */
public class EmailNotificationRuleSubmission implements Serializable {
}
