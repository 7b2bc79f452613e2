/*
 * Holds one resource pool's settings, engine id sets, status and a timestamped log as a
 * serializable bean, which Jackson and the OpenAPI schema read through its getters and setters.
 * The no-argument constructor sets only status, so every other field may be null until setDefaults
 * fills the optional ones. The copy constructor gives a copy whose sets, log list and cloud
 * settings are new objects, while status stays shared. isCloud is derived from type alone, and
 * addLog and clearLog manage the log list, creating it when needed.
 */
package com.selmevik.automate.utils.models.internal.resourcepool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.resourcepool.Type;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A resource pool: the engines that jobs of a pool run on, local or on cloud instances.
 */
public class ResourcePoolModel implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Type")
    private Type type;

    @Schema(description = "Active")
    private Boolean active;

    @Schema(description = "Reference Id")
    private String referenceId;

    @Schema(description = "Cloud Settings")
    private CloudResourcePoolSettings cloudSettings;

    @Schema(description = "Engine Ids")
    private Set<String> engineIds;

    @Schema(description = "Remote Engine Ids")
    private Set<String> remoteEngineIds;

    @Schema(description = "Status")
    private Status status;

    @Schema(description = "Log")
    private List<String> log;

    /** A pool read from the store gets its status here: the store keeps none. */
    public ResourcePoolModel() {
        status = new Status();
    }

    /**
     * Copies field by field. engineIds, remoteEngineIds and log become new collections holding the
     * same elements, and cloudSettings is rebuilt through its own copy constructor, so adding to a
     * set or to the log of the copy leaves the original unchanged. status is the very same object
     * in both, so a change made through one is seen by the other. A null collection or a null
     * cloudSettings stays null.
     */
    public ResourcePoolModel(ResourcePoolModel other) {
        this.id = other.id;
        this.name = other.name;
        this.description = other.description;
        this.type = other.type;
        this.active = other.active;
        this.referenceId = other.referenceId;
        this.cloudSettings = other.cloudSettings == null ? null : new CloudResourcePoolSettings(other.cloudSettings);
        this.engineIds = other.engineIds == null ? null : new HashSet<>(other.engineIds);
        this.remoteEngineIds = other.remoteEngineIds == null ? null : new HashSet<>(other.remoteEngineIds);
        this.status = other.status;
        this.log = other.log == null ? null : new ArrayList<>(other.log);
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

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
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

    public Set<String> getRemoteEngineIds() {
        return remoteEngineIds;
    }

    public void setRemoteEngineIds(Set<String> remoteEngineIds) {
        this.remoteEngineIds = remoteEngineIds;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<String> getLog() {
        return log;
    }

    public void setLog(List<String> log) {
        this.log = log;
    }

    @JsonIgnore
    public boolean isCloud() {
        // True only for AWS or AZURE. LOCAL, any other type and a null type all give false, so a
        // pool read with no type before setDefaults is not cloud.
        return type == Type.AWS || type == Type.AZURE;
    }

    /**
     * Fills only fields that are null and keeps any value already set. For example, a pool with
     * type null and active false ends with type LOCAL and active still false. id, name,
     * referenceId, cloudSettings and log are left as they are.
     */
    public void setDefaults() {
        if (description == null) {
            description = "";
        }
        if (type == null) {
            type = Type.LOCAL;
        }
        if (active == null) {
            active = true;
        }
        if (engineIds == null) {
            engineIds = new HashSet<>();
        }
        if (remoteEngineIds == null) {
            remoteEngineIds = new HashSet<>();
        }
        if (status == null) {
            status = new Status();
        }
    }

    /**
     * Swaps in a new empty list instead of emptying the old one, so a list taken earlier from
     * getLog keeps its lines.
     */
    public void clearLog() {
        log = new ArrayList<>();
    }

    public void addLog(String line) {
        if (log == null) {
            log = new ArrayList<>();
        }
        // Each entry is the ISO 8601 text of the current UTC time, then a space, then the given
        // line.
        log.add(DateTime.now(DateTimeZone.UTC) + " " + line);
    }
}
