package com.selmevik.automate.utils.models.api.userservice;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of a Microsoft 365 user service as submitted (documentation only).
 */
public class MicrosoftUserServiceSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Enabled")
    private Boolean enabled;

    @Schema(description = "Client Id")
    private String clientId;

    @Schema(description = "Client Secret")
    private String clientSecret;

    @Schema(description = "Well Known Configuration")
    private String wellKnownConfiguration;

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

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getWellKnownConfiguration() {
        return wellKnownConfiguration;
    }

    public void setWellKnownConfiguration(String wellKnownConfiguration) {
        this.wellKnownConfiguration = wellKnownConfiguration;
    }
}
