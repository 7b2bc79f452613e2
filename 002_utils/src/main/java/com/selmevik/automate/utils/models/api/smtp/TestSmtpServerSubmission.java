package com.selmevik.automate.utils.models.api.smtp;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * An SMTP server to test, with the address to send the test email to.
 */
public class TestSmtpServerSubmission extends SmtpServerSubmission {

    @Schema(description = "To")
    private String to;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
