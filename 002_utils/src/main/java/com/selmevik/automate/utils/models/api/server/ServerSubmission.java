package com.selmevik.automate.utils.models.api.server;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of an engine server as submitted (documentation only).
 */
public class ServerSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Url")
    private String url;

    @Schema(description = "Description")
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
