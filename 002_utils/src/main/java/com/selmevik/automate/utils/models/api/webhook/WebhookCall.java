/*
 * Holds what was sent and received in one delivery attempt of a webhook event. It is a set of
 * plain serializable fields with getters and setters and no logic of its own, and a WebhookEvent
 * keeps a list of these. Request and response headers are each kept as a single string, not as a
 * map.
 */
package com.selmevik.automate.utils.models.api.webhook;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * One delivery attempt of a webhook event.
 */
public class WebhookCall implements Serializable {

    /**
     * Plain int, so it reads 0 until a setter runs.
     */
    @Schema(description = "Attempt Number")
    private int attemptNumber;

    @Schema(description = "Request Headers")
    private String requestHeaders;

    /**
     * An int, so it reads 0 rather than null when no response status was recorded.
     */
    @Schema(description = "Response Status")
    private int responseStatus;

    @Schema(description = "Response Headers")
    private String responseHeaders;

    @Schema(description = "Response Body")
    private String responseBody;

    /**
     * A boxed Long, so it stays null until set, unlike the int fields above.
     */
    @Schema(description = "Response Epoch")
    private Long responseEpoch;

    public int getAttemptNumber() {
        return attemptNumber;
    }

    public void setAttemptNumber(int attemptNumber) {
        this.attemptNumber = attemptNumber;
    }

    public String getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(String requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(String responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public Long getResponseEpoch() {
        return responseEpoch;
    }

    public void setResponseEpoch(Long responseEpoch) {
        this.responseEpoch = responseEpoch;
    }
}
