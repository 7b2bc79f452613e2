/*
 * Holds the connection settings of one SMTP server (host, port, TLS and login), plus a sender
 * address and two Status objects, as a serializable bean. There is no constructor, so every field
 * starts null. setDefaults fills the optional fields, and host, port and the login fields are left
 * for the caller. clone gives a shallow copy in which both Status objects stay shared with the
 * original.
 */
package com.selmevik.automate.utils.models.internal.smtp;

import com.selmevik.automate.utils.api.response.Status;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * An SMTP server the scheduler sends email through.
 */
public class SmtpServerModel implements Serializable, Cloneable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Host")
    private String host;

    /**
     * Boxed, so an unset port is null, and setDefaults does not give it a value.
     */
    @Schema(description = "Port")
    private Integer port;

    @Schema(description = "Tls")
    private Boolean tls;

    @Schema(description = "Authentication")
    private Boolean authentication;

    @Schema(description = "Username")
    private String username;

    @Schema(description = "Password")
    private String password;

    @Schema(description = "From")
    private String from;

    @Schema(description = "Status")
    private Status status;

    @Schema(description = "Email Status")
    private Status emailStatus;

    /**
     * Object.clone copies fields as they are. Strings and Booleans cannot change, but status and
     * emailStatus are the same objects in the clone and in the original.
     */
    @Override
    public SmtpServerModel clone() {
        try {
            return (SmtpServerModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot run, since the class implements Cloneable; it wraps the checked exception so
            // that callers need not catch it.
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Boolean getTls() {
        return tls;
    }

    public void setTls(Boolean tls) {
        this.tls = tls;
    }

    public Boolean getAuthentication() {
        return authentication;
    }

    public void setAuthentication(Boolean authentication) {
        this.authentication = authentication;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(Status emailStatus) {
        this.emailStatus = emailStatus;
    }

    /**
     * Sets only null fields: description to empty text, tls and authentication to false, and each
     * status to a new Status object. A server saved with tls true keeps it. host, port, username,
     * password, from, id and name are not touched.
     */
    public void setDefaults() {
        if (description == null) {
            description = "";
        }
        if (tls == null) {
            tls = false;
        }
        if (authentication == null) {
            authentication = false;
        }
        if (status == null) {
            status = new Status();
        }
        if (emailStatus == null) {
            emailStatus = new Status();
        }
    }
}
