/*
 * Holds a subset of NotificationRule's fields: name, description, trigger events and rule type. It
 * has no id, status or inherited permission data, and it applies no defaults.
 * WebhookNotificationRuleSubmission extends it with webhook settings.
 */
package com.selmevik.automate.utils.models.api.notificationrule;

import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.SortedSet;

public class NotificationRuleSubmission implements Serializable, Cloneable {

    @Schema(description = "Notification Rule Name",
            example = "Notify submitters")
    private String name;

    @Schema(description = "Notification Rule Description",
            example = "Send a notification to submitters when the job finishes")
    private String description;

    /**
     * Every field, this SortedSet included, is stored and returned as the same reference, with no
     * copy and no null check.
     */
    @Schema(description = "Notification Rule Triggers",
            example = "11111111-1111-1111-1111-111111111111")
    private SortedSet<JobEvent> triggers;

    @Schema(description = "Notification Rule Type",
            example = "11111111-1111-1111-1111-111111111111")
    private RuleType ruleType;

    public NotificationRuleSubmission() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SortedSet<JobEvent> getTriggers() {
        return triggers;
    }

    public void setTriggers(SortedSet<JobEvent> triggers) {
        this.triggers = triggers;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

}
