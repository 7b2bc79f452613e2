/*
 * Notification rule delivered to a webhook. It adds the target URL and a WebhookPlatform value to
 * the common rule fields, and gives a short label built from the name and id.
 */
package com.selmevik.automate.utils.models.api.notificationrule;

import io.swagger.v3.oas.annotations.media.Schema;

public class WebhookNotificationRule extends NotificationRule {

    @Schema(description = "Webhook URL",
            example = "https://notifications.local/webhook?id=12")
    private String url;

    @Schema(description = "Webhook Platform")
    private WebhookPlatform webhookPlatform;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public WebhookPlatform getWebhookPlatform() {
        return webhookPlatform;
    }

    public void setWebhookPlatform(WebhookPlatform webhookPlatform) {
        this.webhookPlatform = webhookPlatform;
    }

    @Override
    public String toString() {
        try {
            // Same label scheme as the email rule: the text before the first hyphen of the id, or
            // N/A when the id is null or has no hyphen.
            return "webhookRule " + getName() + " (" + getId().substring(0, getId().indexOf('-')) + ")";
        } catch (Exception ex) {
            return "webhookRule " + getName() + " (N/A)";
        }
    }
}
