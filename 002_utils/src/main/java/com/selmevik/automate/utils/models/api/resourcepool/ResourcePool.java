/*
 * Builds the API read view of a resource pool from a ResourcePoolModel. Plain fields are copied
 * across as the model's getters return them. Only the cloud settings get a new
 * CloudResourcePoolSettings, from which the secrets are then cleared. Permission data comes from
 * the UserPermissionModel superclass, which the constructors here do not set.
 */
package com.selmevik.automate.utils.models.api.resourcepool;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.internal.resourcepool.AwsResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.AzureResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.CloudResourcePoolSettings;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import io.swagger.v3.oas.annotations.media.Schema;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Read view of a resource pool; the cloud secrets are left out.
 */
public class ResourcePool extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    /**
     * Type is LOCAL, AWS or AZURE, from the Type enum of this package.
     */
    @Schema(description = "Type")
    private Type type;

    /**
     * This is a boxed Boolean, so active may be null as well as true or false.
     */
    @Schema(description = "Active")
    private Boolean active;

    @Schema(description = "Reference Id")
    private String referenceId;

    /**
     * Null when the model has none; otherwise the model constructor fills it with a copy whose
     * secret fields are cleared.
     */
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

    /**
     * Leaves every field declared here null; the setters fill the bean in.
     */
    public ResourcePool() {
    }

    /**
     * Copies the model; the cloud settings are copied without the AWS secret keys, Azure keys and
     * VM passwords.
     */
    public ResourcePool(ResourcePoolModel model) {
        // A null model throws NullPointerException at getId, before any field is set.
        this.id = model.getId();
        this.name = model.getName();
        this.description = model.getDescription();
        this.type = model.getType();
        this.active = model.getActive();
        this.referenceId = model.getReferenceId();
        // The engine ID sets and the log list are taken as the model's getters return them, and no
        // copy is made here.
        this.engineIds = model.getEngineIds();
        this.remoteEngineIds = model.getRemoteEngineIds();
        this.status = model.getStatus();
        this.log = model.getLog();
        if (model.getCloudSettings() != null) {
            // Secrets are cleared through this new object's getters, not through
            // model.getCloudSettings() directly.
            cloudSettings = new CloudResourcePoolSettings(model.getCloudSettings());
            // Arrays.asList accepts null entries. For example, a pool with AWS settings but no
            // remote AWS settings gives a two-element list with one null, and only the first
            // element has its secret key cleared.
            for (AwsResourcePoolSettings aws : Arrays.asList(cloudSettings.getAwsSettings(), cloudSettings.getRemoteAwsSettings())) {
                if (aws != null) {
                    aws.setSecretKey(null);
                }
            }
            // Azure follows the same pattern: each of the local and remote Azure settings that
            // exists loses both its key and its custom VM password.
            for (AzureResourcePoolSettings azure : Arrays.asList(cloudSettings.getAzureSettings(), cloudSettings.getRemoteAzureSettings())) {
                if (azure != null) {
                    azure.setKey(null);
                    azure.setCustomVmPassword(null);
                }
            }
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
}
