package com.selmevik.automate.utils.models.api.nuixlicensesource;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of a Nuix licence source as submitted (documentation only: the endpoints read a NuixLicenseSourceModel).
 */
public class NuixLicenseSourceSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Source Type")
    private SourceType sourceType;

    @Schema(description = "Relay Type")
    private RelayType relayType;

    @Schema(description = "Server Name")
    private String serverName;

    @Schema(description = "Server Port")
    private Integer serverPort;

    @Schema(description = "Username")
    private String username;

    @Schema(description = "Password")
    private String password;

    @Schema(description = "Filter")
    private String filter;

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

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public RelayType getRelayType() {
        return relayType;
    }

    public void setRelayType(RelayType relayType) {
        this.relayType = relayType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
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

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
