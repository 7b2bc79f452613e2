package com.selmevik.automate.utils.models.api.webhook;

import java.io.Serializable;

/**
 * Schema of a webhook as submitted (documentation only: the endpoints read a Webhook).
 */
public class WebhookSubmission implements Serializable {
}
