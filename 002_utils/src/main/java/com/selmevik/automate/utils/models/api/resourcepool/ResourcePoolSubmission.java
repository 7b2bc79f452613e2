package com.selmevik.automate.utils.models.api.resourcepool;

import com.selmevik.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Schema of a resource pool as submitted (documentation only: the endpoints read a ResourcePoolModel).
 */
public class ResourcePoolSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Type")
    private Type type;

    @Schema(description = "Active")
    private Boolean active;

    @Schema(description = "Cloud Settings")
    private CloudResourcePoolSettings cloudSettings;

    @Schema(description = "Engine Ids")
    private Set<String> engineIds;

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

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public CloudResourcePoolSettings getCloudSettings() {
        return cloudSettings;
    }

    public void setCloudSettings(CloudResourcePoolSettings cloudSettings) {
        this.cloudSettings = cloudSettings;
    }

    public Set<String> getEngineIds() {
        return engineIds;
    }

    public void setEngineIds(Set<String> engineIds) {
        this.engineIds = engineIds;
    }
}
