/*
 * Holds the settings for a notification rule delivered by email through an SMTP server. It adds
 * sender, recipient, server and login fields to the common rule fields. Each field is a plain
 * value with accessors and no checks between them. toString builds a short label from the
 * inherited name and id.
 */
package com.selmevik.automate.utils.models.api.notificationrule;

import io.swagger.v3.oas.annotations.media.Schema;

public class EmailNotificationRule extends NotificationRule {

    @Schema(description = "Email From",
            example = "jsmith@example.com")
    private String from;

    /**
     * to and cc are each a single String; nothing here splits or validates several addresses.
     */
    @Schema(description = "Email To",
            example = "jsmith@example.com")
    private String to;

    @Schema(description = "Email CC",
            example = "jsmith@example.com")
    private String cc;

    @Schema(description = "SMTP Server Name",
            example = "mail.outlook.com")
    private String smtpServer;

    /**
     * Boxed Integer, so an unset port stays null rather than 0.
     */
    @Schema(description = "SMTP Server Port",
            example = "587")
    private Integer smtpPort;

    @Schema(description = "SMTP Server Username",
            example = "jsmith@example.com")
    private String smtpUsername;

    @Schema(description = "SMTP Server Password}",
            example = "SMTP_PASSWORD_PLACEHOLDER")
    private String smtpPassword;

    /**
     * This flag and the two boxed flags below are null until set, which is distinct from false.
     */
    @Schema(description = "Is the SMTP Server Authentication Enabled?",
            example = "true")
    private Boolean smtpAuthentication;

    @Schema(description = "Is the SMTP Server Connection over TLS?",
            example = "true")
    private Boolean tls;

    @Schema(description = "Is the Message in HTML Format?",
            example = "true")
    private Boolean htmlFormat;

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

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public Integer getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(Integer smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = smtpPassword;
    }

    public Boolean getSmtpAuthentication() {
        return smtpAuthentication;
    }

    public void setSmtpAuthentication(Boolean smtpAuthentication) {
        this.smtpAuthentication = smtpAuthentication;
    }

    public Boolean getTls() {
        return tls;
    }

    public void setTls(Boolean tls) {
        this.tls = tls;
    }

    public Boolean getHtmlFormat() {
        return htmlFormat;
    }

    public void setHtmlFormat(Boolean htmlFormat) {
        this.htmlFormat = htmlFormat;
    }

    @Override
    public String toString() {
        try {
            // Cuts the id at its first hyphen, so an id of 11111111-2222-... gives
            // emailNotificationRule Notify submitters (11111111). A null id throws
            // NullPointerException. An id with no hyphen makes indexOf return -1, so substring(0,
            // -1) throws. Both cases land in the catch.
            return "emailNotificationRule " + getName() + " (" + getId().substring(0, getId().indexOf('-')) + ")";
        } catch (Exception ex) {
            // Fallback label for a missing or hyphen-free id; the name is still printed, as null
            // if unset.
            return "emailNotificationRule " + getName() + " (N/A)";
        }
    }
}
