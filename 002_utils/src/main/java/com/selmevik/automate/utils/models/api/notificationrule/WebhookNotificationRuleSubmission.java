/*
 * Adds the same url and webhookPlatform fields as WebhookNotificationRule to
 * NotificationRuleSubmission. It has plain accessors, with no checks, defaults or label.
 */
package com.selmevik.automate.utils.models.api.notificationrule;

import io.swagger.v3.oas.annotations.media.Schema;

public class WebhookNotificationRuleSubmission extends NotificationRuleSubmission {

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

}
