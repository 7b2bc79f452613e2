/*
 * Platforms a webhook rule can target, written by Jackson under their constant names.
 */
package com.selmevik.automate.utils.models.api.notificationrule;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum WebhookPlatform {
    @JsonProperty SLACK,
    @JsonProperty MICROSOFT_TEAMS,
    @JsonProperty DISCORD
}
