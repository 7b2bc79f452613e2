/*
 * Carries one email as a serializable bean: its server id, addresses, body, state, creation time
 * in epoch milliseconds and send attempt count. The one-argument constructor makes a new email
 * with a fresh id, PENDING state and the current creation time. The no-argument constructor leaves
 * those fields for setters to fill. clone gives a shallow copy whose plain fields can change apart
 * from the original, and incrementAttempts counts each try.
 */
package com.selmevik.automate.utils.models.internal.smtp;

import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.smtp.EmailState;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.UUID;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An email queued for an SMTP server.
 */
public class SmtpEmailModel implements Serializable, Cloneable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Smtp Server Id")
    private String smtpServerId;

    @Schema(description = "Type")
    private EmailType type;

    @Schema(description = "State")
    private EmailState state;

    @Schema(description = "From")
    private String from;

    @Schema(description = "To")
    private String to;

    @Schema(description = "Cc")
    private String cc;

    @Schema(description = "Subject")
    private String subject;

    @Schema(description = "Message")
    private String message;

    @Schema(description = "Html Format")
    private boolean htmlFormat;

    @Schema(description = "Created Date")
    private Long createdDate;

    @Schema(description = "Sent Date")
    private Long sentDate;

    @Schema(description = "Attempts")
    private int attempts;

    /**
     * This initializer runs for both constructors, so status is non-null after either one.
     */
    @Schema(description = "Status")
    private Status status = new Status();

    /**
     * Leaves id, state, createdDate and every other field null, false or zero; only status is set,
     * by its field initializer.
     */
    public SmtpEmailModel() {
    }

    public SmtpEmailModel(String smtpServerId) {
        // A random type-4 UUID in its 36-character text form.
        this.id = UUID.randomUUID().toString();
        this.smtpServerId = smtpServerId;
        this.state = EmailState.PENDING;
        // Milliseconds since the epoch. The UTC zone does not change this number, only how the
        // DateTime would print.
        this.createdDate = DateTime.now(DateTimeZone.UTC).getMillis();
    }

    /**
     * Object.clone copies each field as it is, so the clone and the original share one status
     * object. Calling setStatus on one leaves the other alone, but changing the shared Status is
     * seen by both.
     */
    @Override
    public SmtpEmailModel clone() {
        try {
            return (SmtpEmailModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch cannot run; it only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSmtpServerId() {
        return smtpServerId;
    }

    public void setSmtpServerId(String smtpServerId) {
        this.smtpServerId = smtpServerId;
    }

    public EmailType getType() {
        return type;
    }

    public void setType(EmailType type) {
        this.type = type;
    }

    public EmailState getState() {
        return state;
    }

    public void setState(EmailState state) {
        this.state = state;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean getHtmlFormat() {
        return htmlFormat;
    }

    public void setHtmlFormat(boolean htmlFormat) {
        this.htmlFormat = htmlFormat;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public Long getSentDate() {
        return sentDate;
    }

    public void setSentDate(Long sentDate) {
        this.sentDate = sentDate;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * attempts starts at 0 from the field default, so after the first call it is 1. Nothing here
     * limits it.
     */
    public void incrementAttempts() {
        attempts++;
    }
}
