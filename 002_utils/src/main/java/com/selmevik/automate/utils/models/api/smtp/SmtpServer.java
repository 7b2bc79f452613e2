/*
 * Outgoing view of an SMTP server. It is either built from the stored SmtpServerModel by the
 * copying constructor, or created empty and filled through setters. It extends
 * UserPermissionModel, so it carries that parent's permission data alongside the connection
 * settings, the sender address and two Status values. It has no password field, and the copying
 * constructor reads no password from the model, so no password can reach a caller through this
 * type.
 */
package com.selmevik.automate.utils.models.api.smtp;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Read view of an SMTP server; the password is left out.
 */
public class SmtpServer extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Host")
    private String host;

    /**
     * Boxed Integer, so an unset port is null rather than 0.
     */
    @Schema(description = "Port")
    private Integer port;

    @Schema(description = "Tls")
    private Boolean tls;

    @Schema(description = "Authentication")
    private Boolean authentication;

    @Schema(description = "Username")
    private String username;

    @Schema(description = "From")
    private String from;

    /**
     * Status and emailStatus are two separate Status values, filled from separate model getters.
     */
    @Schema(description = "Status")
    private Status status;

    @Schema(description = "Email Status")
    private Status emailStatus;

    /**
     * Leaves every field null, for callers that fill the object through setters.
     */
    public SmtpServer() {
    }

    /**
     * Copies eleven fields one by one from the model, keeping each value as the getter returns it.
     * The model must be non-null, or the first getter call throws NullPointerException. A new
     * field added to this class is not copied unless a line is added here.
     */
    public SmtpServer(SmtpServerModel model) {
        this.id = model.getId();
        this.name = model.getName();
        this.description = model.getDescription();
        this.host = model.getHost();
        this.port = model.getPort();
        this.tls = model.getTls();
        this.authentication = model.getAuthentication();
        this.username = model.getUsername();
        this.from = model.getFrom();
        this.status = model.getStatus();
        this.emailStatus = model.getEmailStatus();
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
}
