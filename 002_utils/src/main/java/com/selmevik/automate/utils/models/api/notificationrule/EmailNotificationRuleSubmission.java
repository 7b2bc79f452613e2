package com.selmevik.automate.utils.models.api.notificationrule;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Schema of an email notification rule as submitted (documentation only).
 */
public class EmailNotificationRuleSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Smtp Server Id")
    private String smtpServerId;

    @Schema(description = "To")
    private Set<String> to;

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

    public String getSmtpServerId() {
        return smtpServerId;
    }

    public void setSmtpServerId(String smtpServerId) {
        this.smtpServerId = smtpServerId;
    }

    public Set<String> getTo() {
        return to;
    }

    public void setTo(Set<String> to) {
        this.to = to;
    }
}
