/*
 * Delivery types a notification rule can have; NotificationRule.setDefaults falls back to WEBHOOK.
 */
package com.selmevik.automate.utils.models.api.notificationrule;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RuleType {
    @JsonProperty EMAIL_SMTP,
    @JsonProperty WEBHOOK
}
