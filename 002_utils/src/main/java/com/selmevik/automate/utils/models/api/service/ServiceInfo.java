package com.selmevik.automate.utils.models.api.service;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Payload of service events: the service that started.
 */
public class ServiceInfo implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Version")
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
