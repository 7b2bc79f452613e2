package com.selmevik.automate.utils.models.api.webhook;

import java.io.Serializable;

/**
 * Schema of a webhook registered for one event type given by the endpoint (documentation only).
 */
public class WebhookWithImplicitTriggerSubmission implements Serializable {
}
