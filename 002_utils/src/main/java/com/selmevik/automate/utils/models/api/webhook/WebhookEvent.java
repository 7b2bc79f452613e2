/*
 * Represents one event sent to a webhook, with the list of its WebhookCall attempts, its own id,
 * the webhook's id and the event type that triggered it. clone gives a field-level copy, so a
 * copy's scalar fields can be changed without touching the original.
 */
package com.selmevik.automate.utils.models.api.webhook;

import com.selmevik.automate.utils.models.internal.event.EventType.Type;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;

/**
 * An event sent to a webhook, with its delivery attempts.
 */
public class WebhookEvent implements Serializable, Cloneable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Webhook Id")
    private String webhookId;

    @Schema(description = "Trigger Type")
    private Type triggerType;

    @Schema(description = "Body")
    private String body;

    @Schema(description = "Calls")
    private List<WebhookCall> calls;

    @Override
    public WebhookEvent clone() {
        // Object.clone copies fields only, so the clone and the original share the same calls list
        // and the same WebhookCall objects.
        try {
            return (WebhookEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not expected; wrapping it keeps
            // the checked exception out of clone's signature.
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWebhookId() {
        return webhookId;
    }

    public void setWebhookId(String webhookId) {
        this.webhookId = webhookId;
    }

    public Type getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(Type triggerType) {
        this.triggerType = triggerType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public List<WebhookCall> getCalls() {
        return calls;
    }

    public void setCalls(List<WebhookCall> calls) {
        this.calls = calls;
    }
}
